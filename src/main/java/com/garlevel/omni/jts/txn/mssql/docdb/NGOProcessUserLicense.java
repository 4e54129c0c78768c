/*
 * Checks the licence limits stored in PDBLicense against their encrypted copies and, only when all
 * three agree, runs PRTProcessUserLicense for a list of users. The procedure's first result set
 * gives the status. When that status is not negative, the next two result sets are written out as
 * the users modified and the users that failed. Any non-zero status adds an Error element.
 * Database, number-parsing and other failures are turned into a JTSException after the callable
 * statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.JTSEncryption;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOProcessUserLicense extends NGOServerInterface
{

	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
	{
		CallableStatement cStmt = null;
		String Error = null;
		int mainCode = 0;
		
		StringBuffer sOutputBuffer = null;
		
		int userDBId=0;
		// This status is reported when the procedure returns no status row. Otherwise it is
		// overwritten by the licence check or by the procedure's result.
		int status=-44;
		try{
			userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			// Stays zero, so each comparison below is made with zero as its first argument.
			int nFixedUsed=0;
			ResultSet recordset = null;
			Statement prepStmt=con.createStatement();
			int internalUsers = 0 ;
			int externalUserCount = 0 ;
			int maxNoOfFixedUsers = 0;
			String strFixedUser = "";
			String strExternalUser = "";
			String strInternalUser = "";
			try{
				recordset = prepStmt.executeQuery("select MaxNoOfFixedUsers, EncrFixedUsers,MaxNoOfExternalPortalUsers," +
						"EncrExternalPortalUsers, MaxNoOfInternalPortalUsers,EncrInternalPortalUsers from PDBLicense");
				// Only the first row of PDBLicense is read. If the table is empty, the counts stay
				// zero and the strings stay empty.
				if(recordset.next())
				{
					maxNoOfFixedUsers = recordset.getInt(1); 	
					strFixedUser = recordset.getString(2);
					externalUserCount= recordset.getInt(3) ; 
					strExternalUser = recordset.getString(4);
					internalUsers = recordset.getInt(5) ; 
					strInternalUser = recordset.getString(6);
					recordset.close();
				}
			}
			catch(Exception e)
			{
				recordset.close();
			}
			prepStmt.close();
	
			// Each licence count has to agree with its encrypted value
			JTSEncryption encrpt = new JTSEncryption();
			int compareClient = encrpt.compareLocaleString(nFixedUsed,maxNoOfFixedUsers , strFixedUser.trim(),ServerProperty.getReference().getCharacterSet());
			int compareexternal = encrpt.compareLocaleString(nFixedUsed,externalUserCount , strExternalUser.trim(),ServerProperty.getReference().getCharacterSet());
			int compareInternal = encrpt.compareLocaleString(nFixedUsed,internalUsers , strInternalUser.trim(),ServerProperty.getReference().getCharacterSet());
			// Any comparison returning something other than 1 sets status -50199 and skips the
			// stored procedure, so cStmt stays null on this path.
			if ((compareClient != 1) || (compareexternal != 1) || (compareInternal != 1)){
				status = -50199;
			}
			else{
				String processType	= xmlParser.getValueOf("ProcessType");
				String userList		= xmlParser.getValueOf("UserList");
				String userType		= xmlParser.getValueOf("UserType");
				
				// An empty UserType defaults to U. Only the first character is sent, so a value
				// like ABC goes to the procedure as A.
				if(userType.equals(""))
					userType	= "U";
		
				int ctr = 0;
				cStmt = con.prepareCall("exec PRTProcessUserLicense ?,?,?,?,?");
				
				cStmt.setInt(ctr+1,userDBId);
				cStmt.setString(ctr+2,DatabaseTransactionServer.hostName);			
				cStmt.setString(ctr+3,processType);
				cStmt.setString(ctr+4,userList);
				cStmt.setString(ctr+5,String.valueOf(userType.charAt(0)));
				cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
				
				cStmt.execute();
		
				ResultSet rs = cStmt.getResultSet();
			
				if(rs != null)
				{
					// If several rows come back, the first column of the last row is kept.
					while(rs.next())
						status = rs.getInt(1);
				}
			}
			
			sOutputBuffer = new StringBuffer(500);
			sOutputBuffer.append(xmlGen.createOutputFile("NGOProcessUserLicense"));
			sOutputBuffer.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
				
			// Positive statuses also get an Error element and still reach the user lists below.
			if(status != 0)
				sOutputBuffer.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
				
			if(status >= 0)
			{
				// The second result set, when present, lists modified users. Each column is
				// trimmed unless the database returned NULL, in which case a null value is
				// written.
				if(cStmt.getMoreResults())
				{	
					ResultSet rs = cStmt.getResultSet();
					String strValue = null;
				
					sOutputBuffer.append("<UsersModified>\n");
					while(rs.next())
					{
						strValue = rs.getString(1);
						sOutputBuffer.append(xmlGen.writeValueOf("UserIndex",(rs.wasNull() ? null : strValue.trim())));
						strValue = rs.getString(2);
						sOutputBuffer.append(xmlGen.writeValueOf("UserName",(rs.wasNull() ? null : strValue.trim())));
						strValue = rs.getString(3);
						sOutputBuffer.append(xmlGen.writeValueOf("UserType",(rs.wasNull() ? null : strValue.trim())));
					}
					sOutputBuffer.append("</UsersModified>\n");
					rs.close();
				}
			
				// A third result set, if any, lists users the procedure could not process, with a
				// per-user status code in place of the type.
				if(cStmt.getMoreResults())
				{
					ResultSet rs = cStmt.getResultSet();
					String strValue = null;
				
					sOutputBuffer.append("<FailedUsers>\n");
					while(rs.next())
					{
						strValue = rs.getString(1);
						sOutputBuffer.append(xmlGen.writeValueOf("UserIndex",(rs.wasNull() ? null : strValue.trim())));
						strValue = rs.getString(2);
						sOutputBuffer.append(xmlGen.writeValueOf("UserName",(rs.wasNull() ? null : strValue.trim())));
						strValue = rs.getString(3);
						sOutputBuffer.append(xmlGen.writeValueOf("StatusCode",(rs.wasNull() ? null : strValue.trim())));
					}
					sOutputBuffer.append("</FailedUsers>\n");
					rs.close();
				}
			}
			sOutputBuffer.append(xmlGen.closeOutputFile("NGOProcessUserLicense"));
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1003;
			if(e.getErrorCode() == 0)
			{
				Error = new JTSSQLError(e.getSQLState()).getMessage();
				Error = Error + "(SQL State : " + e.getSQLState() + ")";
			}
			else
			{
				Error = e.getMessage();
			}
		}
		catch(NumberFormatException e)
		{
			mainCode = -1012;
		}	
		catch(NullPointerException e)
		{
			// A null licence string, for example, makes trim throw, so this case is reported as
			// invalid licence information.
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1001;
			Error = "Invalid License Information";
		}
		catch(Exception e)
		{
			mainCode = -1000;
			Error = e.toString();
		}
		catch (java.lang.Error err)
		{
			mainCode = -1000;
			Error = err.toString();
		}
		finally
		{
			try
			{
				if(cStmt!=null)
				{
					cStmt.close();
					cStmt=null;
				}
			}
			catch(Exception ignored){}
			if(mainCode != 0)
				throw new JTSException(mainCode,Error);
		}
		return sOutputBuffer.toString();				
	}
}
