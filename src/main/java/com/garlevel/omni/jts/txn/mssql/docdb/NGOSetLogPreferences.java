/*
 * Lets a member of group 2 turn audit logging on or off for a list of action ids in
 * PDBAuditAction. A stored-procedure call checks the session and returns the user index and a
 * status, and a non-negative status leads to the group membership query. Each ActionLog element is
 * then sorted into an enable list or a disable list, and each non-empty list is applied with a
 * single UPDATE ... IN statement. The whole reply, Status first and then an Error element when the
 * status is negative, is built inside the try.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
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

public class NGOSetLogPreferences extends NGOServerInterface {

	// Input XML : <NGOSetLogPreferences><UserDBId></UserDBId>
	// <ActionLog><EnableLog></EnableLog><ActionId>-4</ActionId></ActionLog>
	// <ActionLog><EnableLog></EnableLog><ActionId>-5</ActionId></ActionLog>
	// </NGOSetLogPreferences>
	// Output Root Tag : NGOSetLogPreferences
	// Input Params :
	// EnableLog - Y - Enable Log , any other value - Disable Log
	// ActionId : Specifies which action log to be enabled / disabled

	// Database Operation : Update
	// Description : Sets the EnableLog flag of the given actions in PDBAuditAction;
	// only members of group 2 may do so

	public String execute(Connection con, XMLParser objParser, XMLGenerator objGen) throws JTSException {
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int errCode = 0;
		String errorDesc = null;
		String sbsqry = null;
		int iUserIndex = 0;
		Statement stmt = null;
		int userDBId = 0;
		int param = 0,status=0;
		
		ResultSet rs = null;
		try {

			// The five parameters are UserDBId, the server host name and three integer outputs; a
			// UserDBId that is not an integer is reported as -1012.
			cstmt = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			userDBId = Integer.parseInt(objParser.getValueOf("UserDBId"));
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);

			cstmt.registerOutParameter(param + 3, Types.INTEGER);
			cstmt.registerOutParameter(param + 4, Types.INTEGER);
			cstmt.registerOutParameter(param + 5, Types.INTEGER);
			cstmt.execute();

			// Output 3 is the user index, output 4 is read and dropped, and output 5 is the status
			// that gates the membership query and the updates.
			iUserIndex = cstmt.getInt(param + 3);
			cstmt.getInt(param + 4);
			status = cstmt.getInt(param + 5);
			
			// if status>=0 then check user is a member of group 2
			if (status >= 0) {
				// The statement is created only on this path, so stmt stays null when the session
				// check fails and the later closes skip it.
				stmt = con.createStatement();
				sbsqry = " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + iUserIndex;
				rs = stmt.executeQuery(sbsqry);
				if (rs.next() == false) {
					status = -50078;
				}
				if (rs != null) {
					rs.close();
				}

				if(status>=0){
					// With no ActionLog elements nothing is updated, and the reply still reports
					// the status.
					int iNoOfFields = objParser.getNoOfFields("ActionLog");

					if (iNoOfFields > 0) {
						int iStartIndex = 0;
						int iEndIndex = 0;
						char cEnableLog = '\0';
						int iActionId = 78;

						StringBuffer actionIdsToEnable = new StringBuffer(255);
						StringBuffer actionIdsToDisable = new StringBuffer(255);

						for (int i = 0; i < iNoOfFields; i++) {
							// Each search starts at the previous element's end index, so the loop
							// walks the ActionLog elements in order instead of finding the first
							// one again.
							iStartIndex = objParser.getStartIndex("ActionLog", iEndIndex, 0);
							iEndIndex = objParser.getEndIndex("ActionLog", iStartIndex, 0);
							// Only the first character of the trimmed EnableLog counts, so Y, y or
							// Yes enable; an empty EnableLog makes charAt(0) throw, which the
							// generic catch reports as -1000.
							cEnableLog = (objParser.getValueOf("EnableLog", iStartIndex, iEndIndex).trim()).charAt(0);
							// ids are parsed as numbers so that only numeric values reach the SQL text
							int actionId = Integer.parseInt(objParser.getValueOf("ActionId", iStartIndex, iEndIndex).trim());
							// Every id is appended after a comma; for (Y,-4), (N,-5) and (y,7) the
							// lists become ",-4,7" and ",-5".
							if (cEnableLog == 'Y' || cEnableLog == 'y') {
								actionIdsToEnable.append("," + actionId);
							} else {
								actionIdsToDisable.append("," + actionId);
							}
						}

						if (actionIdsToEnable.length() > 0) {
							// substring(1) drops the leading comma, so the example gives "WHERE
							// ActionId IN (-4,7)".
							sbsqry = "UPDATE PDBAuditAction SET EnableLog = 'Y' " + "WHERE ActionId IN ("
									+ actionIdsToEnable.toString().substring(1) + ")";
							stmt.executeUpdate(sbsqry);
						}
						// The disable update runs after the enable update, so an id given once
						// with Y and once with N ends up as N.
						if (actionIdsToDisable.length() > 0) {
							sbsqry = "UPDATE PDBAuditAction SET EnableLog = 'N' " + "WHERE ActionId IN ("
									+ actionIdsToDisable.toString().substring(1) + ")";
							stmt.executeUpdate(sbsqry);
						}

						sbsqry = null;
					}
				}
			}
			
			outputXML = new StringBuffer(100);
			outputXML.append(objGen.createOutputFile("NGOSetLogPreferences"));
			// Status is written here, ahead of any Error element; the finally block only closes
			// statements and adds nothing to the reply.
			outputXML.append(objGen.writeValueOf("Status", String.valueOf(status)));
			if (status < 0) {
				outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			}
			outputXML.append(objGen.closeOutputFile("NGOSetLogPreferences"));

			sbsqry = null;
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (cstmt != null) {
				cstmt.close();
			}
			
		} catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errCode = -1003;
			// With a vendor error code of 0 the description is looked up from the SQL state;
			// otherwise the driver's message is used as it is.
			if (sqle.getErrorCode() == 0) {
				errorDesc = (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : "
						+ sqle.getSQLState() + ")";
			} else {
				errorDesc = sqle.getMessage();
			}
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			errCode = -1001;
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			errCode = -1000;
			errorDesc = exp.toString();
		} catch (Error exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			errCode = -1000;
			errorDesc = exp.toString();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (cstmt != null) {
					cstmt.close();
				}

			} catch (Exception e) {
			}
			// A non-zero errCode replaces the reply with a thrown JTSException.
			if (errCode != 0) {

				throw new JTSException(errCode, errorDesc);

			}
		}
		return outputXML.toString();

	}
}
