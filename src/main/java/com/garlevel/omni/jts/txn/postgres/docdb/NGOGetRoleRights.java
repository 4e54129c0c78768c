/*
 * Lists the access-control entries granted to a role by calling the PRTGetRoleRights database
 * function and renders them as XML. Request values are parsed with defaults, the record count is
 * capped by the server batch size, and each value is bound to one of nine parameters or to SQL
 * NULL. The function returns a cursor name. Fetching that cursor gives a status row carrying the
 * counts and a second cursor, whose rows become RoleACL elements. Both fetches run on one
 * Statement inside the open transaction, which is committed for a nonnegative status and rolled
 * back otherwise or on any exception.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOGetRoleRights extends NGOServerInterface {
	
	public String execute(Connection con, XMLParser parser, XMLGenerator gen)
	throws JTSException {
		StringBuffer outputXML=null;
		PreparedStatement psmt=null;
		Statement stmt=null;
		int errCode=0;
		String desc=null;
		String temp=null;
		int RoleIndex=0;
		String ObjectType=null;
		int PrevIndex=0;
		String PreviousName=null;
		short OrderBy;
		char SortOrder;
		short NoOfRecordsToFetch;
		int UserDBId=0;
		int iReturn=0;
		try{
			// Auto-commit is turned off first because PostgreSQL closes the cursors a function
			// returns when the transaction ends, and both cursors are fetched after the call.
			con.setAutoCommit(false);
			temp = parser.getValueOf("UserDBId");
			UserDBId = temp.equals("") ? 0 : Integer.parseInt(temp);
			
			temp = parser.getValueOf("RoleIndex");
			RoleIndex = temp.equals("") ? 0 : Integer
					.parseInt(temp);
			// ObjectType is trimmed and upper-cased, so "doc " is bound as "DOC". An empty result
			// is bound as NULL.
			ObjectType = parser.getValueOf("ObjectType").trim().
			toUpperCase();
			temp = parser.getValueOf("PrevIndex");
			PrevIndex =
				temp.equals("") ? 0 : Integer
						.parseInt(temp);
			PreviousName = parser.getValueOf("PreviousName");
			temp = parser.getValueOf("OrderBy");
			// An empty OrderBy defaults to 1 and an empty SortOrder to 'A'. Only the first
			// character of SortOrder is sent, so "Desc" becomes 'D'.
			OrderBy = temp.equals("") ? 1 : Short.parseShort(temp);
			temp = parser.getValueOf("SortOrder");
			SortOrder = temp.equals("") ? 'A' : temp.charAt(0);
			temp = parser.getValueOf("NoOfRecordsToFetch");
			NoOfRecordsToFetch =
				temp.equals("") ? 0 : Short.parseShort(temp);
			// Example with a batch size of 100: a request for 500 or for -5 becomes 100, while 0
			// stays 0 and is bound as NULL below. A value outside the short range already fails
			// parsing with -1012.
			if (NoOfRecordsToFetch > ServerProperty.getReference()
			.getBatchSize()
			|| NoOfRecordsToFetch < 0)
				NoOfRecordsToFetch = ServerProperty.getReference().getBatchSize();
			psmt = con.prepareCall("SELECT PRTGetRoleRights( ?,?,?,?,?,?,?,?,?)");
			psmt.setInt(1, UserDBId);
			psmt.setString(2, DatabaseTransactionServer.hostName);
			if (RoleIndex > 0)
				psmt.setInt(3, RoleIndex);
			else
				psmt.setNull(3, java.sql.Types.INTEGER);
			if (!ObjectType.equals(""))
				psmt.setString(4, ObjectType);
			else
				psmt.setNull(4, java.sql.Types.VARCHAR);
			// An empty PrevIndex defaults to 0, which passes this test and is sent as 0. NULL is
			// bound only for a negative input.
			if (PrevIndex >= 0)
				psmt.setInt(5, PrevIndex);
			else
				psmt.setNull(5, java.sql.Types.INTEGER);
			if (!PreviousName.equals(""))
				psmt.setString(6, PreviousName);
			else
				psmt.setNull(6, java.sql.Types.VARCHAR);
			psmt.setShort(7, OrderBy);
			psmt.setString(8, String.valueOf(SortOrder));
			if (NoOfRecordsToFetch > 0)
				psmt.setShort(9, NoOfRecordsToFetch);
			else
				psmt.setNull(9, java.sql.Types.SMALLINT);
			psmt.setFetchSize(50);
			psmt.execute();
			ResultSet rs = null;
			outputXML = new StringBuffer(500);
			outputXML.append(gen.createOutputFile("NGOGetRoleRights"));
			rs = psmt.getResultSet();
			if( rs != null){   
				if(rs.next()){
					// The function returns a cursor name whose rows hold the status and a second cursor
					stmt=con.createStatement();
					temp=rs.getString(1);
					rs.close();
					// The cursor name is double-quoted so the fetch treats it as a quoted
					// identifier and keeps its exact case.
					rs = stmt.executeQuery("Fetch All In \"" + temp + "\"");
					if(rs != null){
						if(rs.next()){
							// Columns 1 to 4 of the status row hold the status, the fetched count,
							// the total count and the name of the second cursor.
							iReturn=rs.getInt(1);
							outputXML.append(gen.writeValueOf("Status",String.valueOf(iReturn)));
							if(iReturn < 0)
								outputXML.append(gen.writeValueOf("Error",JTSDBError.getMessage(iReturn,con,UserDBId)));
							else {
								outputXML.append(gen.writeValueOf("NoOfRecordsFetched",String.valueOf(rs.getInt(2))));
								outputXML.append(gen.writeValueOf("TotalNoOfRecords",String.valueOf(rs.getInt(3))));
								temp=rs.getString(4);
								// The status result set is closed before the same Statement is
								// reused for the second fetch.
								rs.close();
								rs = stmt.executeQuery("Fetch All In \"" + temp + "\"");
								if(rs != null ){ 
									outputXML.append("\n<RoleACLS>\n");
									while(rs.next()){
										outputXML.append("<RoleACL>");
										temp=rs.getString(1);
										outputXML.append(gen.writeValueOf("RoleIndex", rs.wasNull() ? null : temp.trim()));
										temp=rs.getString(2);
										outputXML.append(gen.writeValueOf("ObjectName", rs.wasNull() ? null : temp.trim()));
										temp=rs.getString(3);
										outputXML.append(gen.writeValueOf("ObjectType", rs.wasNull() ? null : temp.trim()));
										temp=rs.getString(4);
										outputXML.append(gen.writeValueOf("ObjectIndex", rs.wasNull() ? null : temp.trim()));
										temp=rs.getString(5);
										outputXML.append(gen.writeValueOf("Rights", rs.wasNull() ? null : temp.trim()));
										temp=rs.getString(6);
										outputXML.append(gen.writeValueOf("FromDateTime", rs.wasNull() ? null : temp.trim()));
										temp=rs.getString(7);
										outputXML.append(gen.writeValueOf("ToDateTime", rs.wasNull() ? null : temp.trim()));
										outputXML.append("</RoleACL>\n");
									}
									outputXML.append("</RoleACLS>\n");
									rs.close();
								}
							}
						}
					}
				}
			}
			// rs may already be closed here, and closing it again is a no-op under JDBC.
			if(rs != null){
				rs.close();
			}
			outputXML.append(gen.closeOutputFile("NGOGetRoleRights"));
			// iReturn starts at 0, so a call that returns no cursor row is committed and not
			// rolled back.
			if (iReturn >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch(SQLException sqle){
			DatabaseTransactionServer.errorlog.debug("",sqle);
			errCode = -1003;
			// A vendor code of 0 means the description comes from the SQLState lookup, with the
			// state appended.
			if (sqle.getErrorCode() == 0) {
				desc = new JTSSQLError(sqle.getSQLState()).getMessage()
						+ "(SQL State : " + sqle.getSQLState() + ")";
			}
			else {
				desc = sqle.getMessage();
			}

		}
		catch(NumberFormatException nfe){
			DatabaseTransactionServer.errorlog.debug("",nfe);
			// Parse failures and null dereferences get fixed codes and leave desc null.
			errCode=-1012;
		}
		catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("",npe);
			errCode=-1001;
		}
		catch(Exception exp){
			DatabaseTransactionServer.errorlog.debug("",exp);
			errCode=-1000;
			desc=exp.toString();
		}
		catch(Error err){
			// Errors are converted into a JTSException with code -1000 instead of propagating.
			DatabaseTransactionServer.errorlog.debug("",err);
			errCode=-1000;
			desc=err.toString();
		}
		finally{
			try{
				// Errors while closing are ignored here, so they never change errCode. A failed
				// request is rolled back below.
				if (stmt != null){
					stmt.close();
					stmt = null;
				}
				if (psmt != null){
					psmt.close();
					psmt = null;
				}
			}
			catch(Exception exp){
			}
			// The rollback has its own try so that a failed close cannot skip it. A failed
			// rollback is ignored, so the original code is still the one thrown.
			try{
				if (errCode != 0)
					con.rollback();
			}
			catch(Exception exp){
			}
			if(errCode != 0)
				throw ( new JTSException(errCode,desc));
		}
		return outputXML.toString();
	}
}
