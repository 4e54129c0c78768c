/*
 * Sets the FTLCheck column of PDBLICENSE and returns an XML reply. UserDBId and the host name go
 * to the PRTCheckUser procedure, whose third output is taken as the user index and fifth as the
 * status. A zero status leads to a PDBGroupMember lookup for group 2, and a missing row sets
 * -50012. Any negative status writes an Error element in place of the update. Status is appended
 * in the finally block, and a caught exception is rethrown as JTSException with a code chosen by
 * its type.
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

public class NGOSetFTLCheck extends NGOServerInterface 
{
	public String execute(Connection con, XMLParser parser,XMLGenerator generator) throws JTSException 
	{
		StringBuffer outputXML=null;
		CallableStatement cstmt=null;
		String sMessage = null;
		String FTLCheck=null;
		ResultSet rs=null, rs2=null; 		
		Statement stmt = null;
		XMLParser xmlParser=null;
		int nUserDBId=0;
		int nError = 0;
		int err = 0;
		int sUserIndex=0;
		try
		{					
			cstmt=con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			nUserDBId=Integer.parseInt(parser.getValueOf("UserDBId"));
			// After trimming, any value other than Y or y, blank included, is stored as N, so the
			// update only writes 'Y' or 'N'.
			FTLCheck=parser.getValueOf("FTLCheck").trim().toUpperCase();
			if (!FTLCheck.equalsIgnoreCase("Y")) FTLCheck="N";
			cstmt.setInt(1,nUserDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);			
			cstmt.registerOutParameter(3,Types.INTEGER);
			cstmt.registerOutParameter(4,Types.INTEGER);
			cstmt.registerOutParameter(5,Types.INTEGER);
			cstmt.execute();
			sUserIndex=cstmt.getInt(3);
			err = cstmt.getInt(5);
			outputXML=new StringBuffer(100);
			outputXML.append(generator.createOutputFile("NGOSetFTLCheck"));			
			stmt = con.createStatement();
			// Only a zero status runs the membership check. A positive status skips it and still
			// reaches the update, because only negative values take the error branch.
			if(err==0)
			{				
				rs=stmt.executeQuery("SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = " + sUserIndex + " AND GroupIndex = 2" );
				if (!rs.next())
					err = -50012;                                  // User not Supervisor
				else
					rs.close();
			}
			if(err<0)
				outputXML.append(generator.writeValueOf("Error", com.garlevel.omni.jts.excp.JTSDBError.getMessage(err,con,nUserDBId)));
			else		
				stmt.executeUpdate("Update PDBLICENSE set FTLCheck = '"+ FTLCheck +"'");
			xmlParser = null;						
			sMessage=null;
			if(rs!=null) rs.close();
			if(rs2!=null) rs2.close();
			if(stmt!=null) stmt.close();
			if(cstmt!=null) cstmt.close();
		} 
		catch (SQLException e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1003;
			// With a vendor code of 0, the message comes from JTSSQLError keyed by SQLState, with
			// the state appended, e.g. "...(SQL State : 08006)". Otherwise the driver's own
			// message is kept.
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
				if(rs2!=null) rs2.close();
				if(stmt!=null) stmt.close();				
				if(cstmt!=null) cstmt.close();	
				// Status carries err, the procedure or membership result, not nError. When nError
				// is set, the exception thrown below discards this output.
				outputXML.append(generator.writeValueOf("Status", String.valueOf(err)));
				outputXML.append(generator.closeOutputFile("NGOSetFTLCheck"));
			}
			catch(Exception ex){}  			
			if(nError != 0) 
				throw new JTSException(nError, sMessage);
			}
		return outputXML.toString();
	}
}
