/*
 * Builds an XML reply carrying the user-group privilege flag from PDBUserConfig, gated on a user
 * check. execute calls the PRTCheckUser database function with the request's UserDBId and the
 * server host name, and takes a status from the first token of its result. Only when that status
 * is not negative does it read the flag; otherwise it writes the status and an error message.
 * Failures caught along the way become a JTSException, thrown from the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOGetUserGroupPrivilegeFlag extends NGOServerInterface
{
	public String execute(Connection con, XMLParser input, XMLGenerator output) throws JTSException
	{
		StringBuffer outputXML = null;
		CallableStatement callableStmt = null;
		PreparedStatement pstmt = null;
		int errCode = 0;
		int stgStatus = 0;
		String errString = null;
		String UserGroupPreviledgeFlag = null;
		String strValue=null;
		ResultSet rs = null;
		Statement stmt = null;

		String userDbId = null;
		int usrDbId=0;
		
		try
		{
			con.setAutoCommit(false);
			
			userDbId = input.getValueOf("UserDBId");
			// A missing or non-numeric UserDBId makes parseInt throw NumberFormatException, which
			// the generic Exception handler reports as -1000.
			usrDbId = Integer.parseInt(userDbId);
			
			pstmt = con.prepareStatement("select PRTCheckUser(?,?)");
			pstmt.setInt(1, usrDbId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			pstmt.execute();
			rs= pstmt.getResultSet();
			outputXML = new StringBuffer(500);
			outputXML.append( output.createOutputFile("NGOGetUserGroupPrivilegeFlag"));
			
			// If the function returns no row or an empty string, stgStatus stays 0 and the flag is
			// read as if the check passed.
			if(rs != null && rs.next()){
				strValue=rs.getString(1);
				if(!strValue.equals(""))
				{
					// The result's fields are separated by JTSConstant.Char255 and the first is
					// the status; a first token of -5 would select the error branch below.
					StringTokenizer st=new StringTokenizer(strValue,JTSConstant.Char255);
					String OPstringVal="";
					if(st.hasMoreTokens()) {
						stgStatus=Integer.parseInt(st.nextToken().trim());
					
						if(stgStatus >= 0){
							if(st.hasMoreTokens()) {
								// skip the remaining two tokens of the check result
								st.nextToken();
								st.nextToken();
							}
						}
					}
				}
			}
			if(stgStatus >= 0)
			{
					stmt = con.createStatement();
					rs	= stmt.executeQuery("SELECT UserGroupPreviledgeFlag FROM PDBUserConfig");
					
					// Only the first row is used; with an empty table the reply holds just the
					// Status element.
					if(rs != null && rs.next()) {
						UserGroupPreviledgeFlag 	= 	rs.getString(1);
						// wasNull is tested so that a SQL NULL writes null instead of calling trim
						// on a null string.
						outputXML.append(output.writeValueOf("UserGroupPreviledgeFlag",rs.wasNull()? null:UserGroupPreviledgeFlag.trim() ));
						outputXML.append("\n");
					}
					outputXML.append(output.writeValueOf("Status", String.valueOf(stgStatus)));
					outputXML.append("\n");
					rs.close();
					stmt.close();
				}
			else{
				outputXML.append(output.writeValueOf("Status", String.valueOf(stgStatus)));
				outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(stgStatus,con,usrDbId)));
			}
			outputXML.append( output.closeOutputFile("NGOGetUserGroupPrivilegeFlag"));
		}
		catch (SQLException sqlex)
		{
			DatabaseTransactionServer.errorlog.debug("", sqlex);
			errCode = -1003;

			// A vendor error code of 0 means the message is built from the SQLState through
			// JTSSQLError instead.
			if( sqlex.getErrorCode() == 0)
				errString = new JTSSQLError(sqlex.getSQLState()).getMessage()+"(SQL State : "+sqlex.getSQLState()+")";
			else
				errString = sqlex.getMessage();
		}
		catch (NullPointerException nullex)
		{
			DatabaseTransactionServer.errorlog.debug("", nullex);
			errCode	=	-1001;
		}
		catch (Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("", ex);
			errCode	= -1000;
			errString = ex.toString();
		}
		catch (Error ex)
		{
			DatabaseTransactionServer.errorlog.debug("", ex);
			errCode	= -1000;
			errString = ex.toString();
		}
		finally
		{
			try
			{
				if(callableStmt != null)
					callableStmt.close();
				if(rs !=null)
					rs.close();
				if(stmt!=null)
					stmt.close();
				if(pstmt != null)
					pstmt.close();
			}
			catch (Exception ignoreEx) {}
			
			// Because this throw runs in finally, the XML is returned only when no handler set
			// errCode.
			if(errCode != 0)
				throw new JTSException(errCode,errString);
		}
		return outputXML.toString();
	}
}
