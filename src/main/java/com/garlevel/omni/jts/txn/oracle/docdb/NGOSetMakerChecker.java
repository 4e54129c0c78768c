/*
 * Switches the maker-checker flag in PDBLICENSE and reports the resulting stored value. After
 * PRTCheckUser returns the user index and status, a zero status runs the group 2 membership check
 * (-50012 on failure). It then compares the stored flag with the request. Any negative status
 * writes an Error element; otherwise the flag is updated and read back. Status, followed by a
 * newline, is appended in the finally block before the closing tag.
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

public class NGOSetMakerChecker extends NGOServerInterface 
{	
	public String execute(Connection con, XMLParser parser,XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXML=null;
		CallableStatement cstmt=null;    				
		String sMessage = null;
		ResultSet rs=null, rs2=null; 		
		Statement stmt = null;
		XMLParser xmlParser=null;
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
			String sIsEnableMakerChecker = parser.getValueOf("EnableMakerChecker").trim().toUpperCase();
			// Trimmed and upper-cased, then anything but Y becomes N, so the value written below
			// is always 'Y' or 'N'.
			if(!sIsEnableMakerChecker.equalsIgnoreCase("Y")) sIsEnableMakerChecker = "N";
			outputXML=new StringBuffer(100);
			outputXML.append(generator.createOutputFile("NGOSetMakerChecker"));			
			stmt = con.createStatement();
			if(err==0)
			{				
				rs=stmt.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = "+sUserIndex  );
				if (!rs.next())
					err = -50012; // User not Supervisor
				else
				{
					// Running a new query on the same Statement closes the membership result set,
					// as JDBC requires, so no explicit close is needed before reassigning rs.
					rs=stmt.executeQuery(" SELECT IsMakerCheckerEnabled FROM PDBLICENSE ");
					if(rs!=null)
					{					
						if (rs.next()) 
						{							
							// A stored Y with a requested N is refused with -50051, and every
							// other pair passes. Y can always be set, but once stored it is not
							// cleared by this path. A null stored value makes trim throw, which
							// maps to -1001.
							if(rs.getString(1).trim().equalsIgnoreCase("Y") && sIsEnableMakerChecker.equalsIgnoreCase("N")) 
								err = -50051;
						}
						rs.close();
					}
				}
				// On the failed-membership path this closes the membership result. Otherwise the
				// set is already closed, and closing it again has no effect.
				if(rs!=null)
					rs.close();
			}	
			if(err<0)
				outputXML.append(generator.writeValueOf("Error", com.garlevel.omni.jts.excp.JTSDBError.getMessage(err,con,nUserDBId)));
			else
			{	
						
				// No WHERE clause, so every PDBLICENSE row takes the new flag.
				stmt.executeUpdate("Update PDBLICENSE set IsMakerCheckerEnabled = '"+ sIsEnableMakerChecker +"'");
				rs=stmt.executeQuery(" SELECT IsMakerCheckerEnabled FROM PDBLICENSE ");
				// The stored value is echoed untrimmed. If no row exists, the normalised request
				// is echoed instead.
				if (rs.next()) 
					sIsEnableMakerChecker = rs.getString(1);
				outputXML.append(generator.writeValueOf("EnableMakerChecker", sIsEnableMakerChecker)+"\n");
			}			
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
			// A vendor code of 0 builds the message from JTSSQLError for the SQLState, plus the
			// state itself. Any other code keeps the driver message.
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
				// Status holds err, the procedure or validation result. A set nError makes the
				// throw below discard this output.
				outputXML.append(generator.writeValueOf("Status", String.valueOf(err))+"\n");
				outputXML.append(generator.closeOutputFile("NGOSetMakerChecker"));
			}
			catch(Exception ex){}  			
			if(nError != 0) 
				throw new JTSException(nError, sMessage);
		}
		return outputXML.toString();
	}
}
