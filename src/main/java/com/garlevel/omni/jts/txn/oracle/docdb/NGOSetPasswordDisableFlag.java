/*
 * Sets the password-disable flag and its time in PDBUserConfig, then echoes back the stored pair.
 * UserDBId and the host name go to PRTCheckUser, whose third output is the user index and fifth
 * the status. The input is normalised and cross-checked afterwards: a Y flag needs a non-zero
 * time, else the status becomes -50074. A zero status then runs the group 2 membership check, with
 * -50012 on failure. A negative status yields an Error element; otherwise both columns are updated
 * and read back. Status is appended last, in the finally block.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOSetPasswordDisableFlag extends NGOServerInterface 
{
	public String execute(Connection con, XMLParser parser,XMLGenerator generator) throws JTSException 
	{
		StringBuffer outputXML=null;
		CallableStatement cstmt=null;
		String sMessage = null;
		String sInput = null;		
		ResultSet rs=null; 		
		Statement stmt = null;
		XMLParser xmlParser=null;
		String sPasswordDisableFlag = null;
		int nPasswordDisableTime=0;
		int nUserDBId=0;
		int nError = 0;
		int err = 0;
		int sUserIndex=0;
		int sGroupIndex=0;
		try
		{			
			cstmt=con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			nUserDBId=Integer.parseInt(parser.getValueOf("UserDBId"));
			cstmt.setInt(1,nUserDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);			
			cstmt.registerOutParameter(3,Types.INTEGER);
			cstmt.registerOutParameter(4,Types.INTEGER);
			cstmt.registerOutParameter(5,Types.INTEGER);
			cstmt.execute();
			sUserIndex=cstmt.getInt(3);
			sGroupIndex=cstmt.getInt(4);
			err = cstmt.getInt(5);
			sPasswordDisableFlag=parser.getValueOf("PasswordDisableFlag").trim().toUpperCase();
			// After trim and upper-case, anything but Y becomes N, so only 'Y' or 'N' is written.
			if(!sPasswordDisableFlag.equalsIgnoreCase("Y")) sPasswordDisableFlag = "N";
			sInput=parser.getValueOf("PasswordDisableTime");
			// Only the empty string maps to 0. The value is not trimmed, so " 30" throws
			// NumberFormatException, which maps to -1012.
			nPasswordDisableTime=(sInput.equals(""))?0:Integer.parseInt(sInput);			
			// An N flag forces the time to 0, e.g. N with 30 stores 0.
			if (sPasswordDisableFlag.equalsIgnoreCase("N")) nPasswordDisableTime=0;
			// Y with an empty or zero time replaces whatever status the procedure returned, even a
			// negative one, with -50074. Y with 30 keeps the procedure status.
			if (sPasswordDisableFlag.equalsIgnoreCase("Y") && nPasswordDisableTime==0) err=-50074;
			outputXML=new StringBuffer(100);
			outputXML.append(generator.createOutputFile("NGOSetPasswordDisableFlag"));			
			stmt = con.createStatement();
			// Only a zero status reaches the membership check. A positive status skips it and goes
			// straight to the update.
			if(err==0)
			{				
				rs=stmt.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = "+sUserIndex );
				if (!rs.next())
					err = -50012; // User not Supervisor
				if(rs!=null)
					rs.close();
			}
			if(err<0)
				outputXML.append(generator.writeValueOf("Error", com.garlevel.omni.jts.excp.JTSDBError.getMessage(err,con,nUserDBId)));
			else
			{	
				// Both columns are set in one statement with no WHERE clause. For example, Y and
				// 30 give PasswordDisable = 'Y',PasswordDisableTime=30 on every row.
				stmt.executeUpdate("Update PDBUserConfig set PasswordDisable = '"+ sPasswordDisableFlag +"'"+","+"PasswordDisableTime="+nPasswordDisableTime);
				rs=stmt.executeQuery(" SELECT PasswordDisable,PasswordDisableTime FROM PDBUserConfig ");
				// With no row, the normalised input is echoed. A null stored flag is written as
				// the text null by String.valueOf.
				if (rs.next()) 
				{
					sPasswordDisableFlag = rs.getString(1);
					nPasswordDisableTime = rs.getInt(2);
				}
				outputXML.append(generator.writeValueOf("PasswordDisableFlag", String.valueOf(sPasswordDisableFlag)));
				outputXML.append(generator.writeValueOf("PasswordDisableTime", String.valueOf(nPasswordDisableTime)));
			}
			xmlParser = null;						
			sMessage=null;
			if(rs!=null) rs.close();
			if(stmt!=null) stmt.close();
			if(cstmt!=null) cstmt.close();
		} 
		catch (SQLException e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1003;
			// A vendor code of 0 means the message comes from JTSSQLError for the SQLState, with
			// the state appended. Otherwise the driver text is kept.
			if(e.getErrorCode()==0)
				sMessage = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			else
				sMessage = e.getMessage();
		} 
		catch (NumberFormatException e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1012;
		} 
		catch (NullPointerException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1001; 
		}
		catch (Exception e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1000; 
			sMessage = e.toString();
		}
		catch (Error e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1000; 
			sMessage = e.toString();
		} 
		finally
		{	  	  	  	  	  	  	  	  
			try
			{	
				if(rs!=null) rs.close();				
				if(stmt!=null) stmt.close();
				if(cstmt!=null) cstmt.close();
				// Status holds err, not nError. When nError is set, the throw below discards this
				// output.
				outputXML.append(generator.writeValueOf("Status", String.valueOf(err)));
				outputXML.append(generator.closeOutputFile("NGOSetPasswordDisableFlag"));
			}
			catch(Exception ex){}  			
			if(nError != 0) 
				throw new JTSException(nError, sMessage);
		}
		return outputXML.toString();
	}
}
