/*
 * Turns the GroupRole entries of the request into one delimited list of group and role index
 * pairs, passes it with the OperationType to the stored procedure PRTProcessRoleGroup, and builds
 * an NGOProcessRoleGroup response from its status and two ref cursors. When the PDBLicense flag
 * IsMakerCheckerEnabled is Y, the same loop also collects group and role names. After a
 * non-negative status an audit row then goes into PDBMakerCheckerInfo under a new action id, which
 * is returned as ActionId. Processed pairs are listed as added when OperationType is A and as
 * deleted otherwise, followed by the failed pairs with their status codes.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

// ------------------------------------------------
// Procedure Name	: PRTProcessRoleGroup
// Description		: Inherit Roles from Group/De Inherit Roles from Group
// ------------------------------------------------

public class NGOProcessRoleGroup extends NGOServerInterface {

	public NGOProcessRoleGroup() {
		super();
	}

	public String execute(Connection connection, XMLParser xmlParser,
			XMLGenerator xmlGenerator) throws JTSException {

		StringBuffer outputXML = null;

		CallableStatement statement = null;
		String mainErrorMessage = null;
		int mainCode = 0;

		ResultSet addedRights = null, failedRights = null;
		int currentIndex = 0, mainIndex = 0, endOfMainIndex = 0;
		// Stays 1 throughout and is bound as parameter 5 of the procedure.
		int actionType = 1;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmtSelect1 = null;
		PreparedStatement pstmtSelect2 = null;
		int insertedActionId = -1;
		ResultSet rs = null;
		String des = null;
		// Comma lists for the audit row: each GroupRole adds exactly one comma to each of the four
		// buffers, even when an index is empty or has no name, so the nth entries of the index and
		// name lists belong together.
		StringBuffer roleIndexes = new StringBuffer();
		StringBuffer roleName = new StringBuffer();
		StringBuffer groupIndexes = new StringBuffer();
		StringBuffer groupName = new StringBuffer();

		try {
			int UserID = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			statement = connection
					.prepareCall("{call PRTProcessRoleGroup(?,?,?,?,?,?,?,?)}");

			// Set values to the Insert Query

			statement.setInt(1, UserID);

			statement.setString(2, DatabaseTransactionServer.hostName);

			mainIndex = 0;
			endOfMainIndex = 0; // Temp Use
			String groupSqlstr = "SELECT GroupName FROM PDBGroup WHERE GroupIndex = ?";
			String roleSqlstr = "SELECT RoleName FROM PDBRoles WHERE RoleIndex = ?";
			pstmtSelect1 = connection.prepareStatement(groupSqlstr);
			pstmtSelect2 = connection.prepareStatement(roleSqlstr);
			// Maker-checker stays off unless PDBLicense returns Y; a failed query, no row, or a
			// NULL value (whose trim throws inside the inner try) all leave it at N without
			// failing the request.
			String MakerCheckerEnabled = "N";
			try {
				stmt = connection.createStatement();
				rs = stmt
						.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
				if (rs.next()) {
					MakerCheckerEnabled = rs.getString(1).trim();
				}
				rs.close();
				stmt.close();
			} catch (Exception exx) {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			}

			// Group Role
			mainIndex = xmlParser.getStartIndex("GroupRoles", mainIndex,
					endOfMainIndex);
			endOfMainIndex = xmlParser.getEndIndex("GroupRoles", mainIndex,
					endOfMainIndex);
			int noOfFields = xmlParser.getNoOfFields("GroupRole", mainIndex,
					endOfMainIndex);
			if (noOfFields > 0) {
				currentIndex = 0;
				StringBuffer tempBuffer = new StringBuffer(250);
				// Each pass finds the next GroupRole from mainIndex, then moves mainIndex to that
				// element's end so the following pass starts past it.
				while (noOfFields > 0) {
					currentIndex = xmlParser.getStartIndex("GroupRole",
							mainIndex, endOfMainIndex);
					int endOfCurrentIndex = xmlParser.getEndIndex("GroupRole",
							currentIndex, endOfMainIndex);
					String temp = xmlParser.getValueOf("GroupIndex",
							currentIndex, endOfCurrentIndex);
					// For Audit Trail
					if (MakerCheckerEnabled.equalsIgnoreCase("Y")) {
						// With pairs (5, 7) and (empty, 9), groupIndexes becomes "5,," and
						// groupName gets a name then an empty slot; after the trailing comma is
						// cut, "5," is stored.
						if (!temp.equalsIgnoreCase("")) {
							// The index is parsed only under maker-checker, where a non-numeric
							// value fails the request with -1012; with maker-checker off the text
							// is sent to the procedure unchecked.
							int groupIndex = Integer.parseInt(temp);
							groupIndexes.append(groupIndex + ",");
							pstmtSelect1.setInt(1, groupIndex);
							rs = pstmtSelect1.executeQuery();
							if (rs != null) {
								if (rs.next()) {
									groupName.append(rs.getString(1).trim()
											+ ",");
									rs.close();
								} else {
									groupName.append(",");
								}
							} else {
								groupName.append(",");
							}
						} else {
							groupIndexes.append(",");
							groupName.append(",");
						}
					}
					// Each pair is written as group index, Char255, role index, Char252; pairs (5,
					// 7) and (6, 8) give 5 Char255 7 Char252 6 Char255 8 Char252.
					tempBuffer.append(temp); // Group Index
					tempBuffer.append(JTSConstant.Char255);

					temp = xmlParser.getValueOf("RoleIndex", currentIndex,
							endOfCurrentIndex);
					// For Audit Trail
					if (MakerCheckerEnabled.equalsIgnoreCase("Y")) {
						if (!temp.equalsIgnoreCase("")) {
							int roleIndex = Integer.parseInt(temp);
							roleIndexes.append(roleIndex + ",");
							pstmtSelect2.setInt(1, roleIndex);
							rs = pstmtSelect2.executeQuery();
							if (rs != null) {
								if (rs.next()) {
									roleName.append(rs.getString(1).trim() + ",");
									rs.close();
								} else {
									roleName.append(",");
								}
							} else {
								roleName.append(",");
							}
						} else {
							roleIndexes.append(",");
							roleName.append(",");
						}
					}
					tempBuffer.append(temp); // Role Index
					tempBuffer.append(JTSConstant.Char252);

					--noOfFields;
					mainIndex = endOfCurrentIndex;
				}

				// The whole list goes in as one character stream whose length is the built text's
				// length.
				statement.setCharacterStream(3, new StringReader(tempBuffer
						.toString()),
						(tempBuffer.toString()).length());
			} else
				statement.setNull(3, Types.LONGVARCHAR);
			// The lookup statements are closed and set to null here so the finally block does not
			// close them again.
			pstmtSelect1.close();
			pstmtSelect1 = null;
			pstmtSelect2.close();
			pstmtSelect2 = null;
			// Group Role Rights Ended

			String temp = xmlParser.getValueOf("OperationType").trim().toUpperCase();
			if (temp.equals(""))
				statement.setNull(4, Types.CHAR);
			else
				statement.setString(4, temp);
			statement.setInt(5, actionType);

			// Ref cursors for the processed and the failed entries
			statement.registerOutParameter(6, oracle.jdbc.OracleTypes.CURSOR);
			statement.registerOutParameter(7, oracle.jdbc.OracleTypes.CURSOR);

			statement.registerOutParameter(8, Types.INTEGER);

			statement.setQueryTimeout(ServerProperty
					.getReference().getQueryTimeout(xmlParser
							.getValueOf("CabinetName")));

			statement.execute();

			// Status comes from parameter 8; a negative value skips the audit insert and both
			// cursors.
			int status = statement.getInt(8);

			// Set values to the XML
			outputXML = new StringBuffer(500);
			outputXML.append(xmlGenerator
					.createOutputFile("NGOProcessRoleGroup"));
			outputXML.append(xmlGenerator.writeValueOf("Status", String
					.valueOf(status)));
			if (status < 0) {
				outputXML.append(xmlGenerator.writeValueOf("Error",
						JTSDBError.getMessage(status, connection, UserID)));
			} else {
				if (MakerCheckerEnabled.equalsIgnoreCase("Y")) {
					String roleIndex = "";
					String groupIndex = "";
					String rolename = "";
					String groupname = "";
					try {
						stmt = connection.createStatement();
						// UserDBId is matched against RANDOMNUMBER and replaced by that row's
						// USERINDEX for the audit row; with no match the original value is kept.
						rs = stmt
								.executeQuery("SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = "
										+ UserID);
						if (rs.next()) {
							UserID = rs.getInt(1);
							rs.close();
						}
						// insertedActionId stays -1 if the sequence query returns no row.
						rs = stmt
								.executeQuery("SELECT MakerCheckerActionId.NEXTVAL FROM DUAL");
						if (rs.next()) {
							insertedActionId = rs.getInt(1);
							rs.close();
						}
						// Strip the trailing comma from the collected lists
						String sqlstr = "";
						// The name list is cut under the index list's test because both grow by
						// one comma per pair; "5,6," becomes "5,6".
						if (!((roleIndexes.toString()).equalsIgnoreCase(""))) {
							roleIndex = (roleIndexes).substring(0,
									roleIndexes.length() - 1);
							rolename = (roleName).substring(0,
									roleName.length() - 1);
						}
						if (!((groupIndexes.toString()).equalsIgnoreCase(""))) {
							groupIndex = (groupIndexes).substring(0,
									groupIndexes.length() - 1);
							groupname = (groupName).substring(0,
									groupName.length() - 1);
						}
						// Do Insert for Audit Trail
						stmt.close();
						// Binds the action id, the request text, the user index, then group
						// indexes, group names, role indexes and role names; the constant 13, 'P'
						// and sysdate are fixed in the statement.
						sqlstr = "INSERT INTO PDBMakerCheckerInfo VALUES (?, 13, ?, ?, NULL, NULL,'P',sysdate, NULL, NULL, NULL, ?, ?, ?, ?)";
						pstmt = connection.prepareStatement(sqlstr);
						pstmt.setInt(1, insertedActionId);
						// Stores the request from "<NGO" onward. Without that tag, substring(-1)
						// throws and the request fails with -1000.
						des = xmlParser.toString(); // everything except the <? > tag
						des = des.substring(des.indexOf("<NGO"));
						pstmt.setString(2, des);
						pstmt.setInt(3, UserID);
						// Empty lists, as when no GroupRole was sent, are stored as NULL.
						if (!groupIndex.equalsIgnoreCase("")) {
							pstmt.setString(4, groupIndex);
						} else
							pstmt.setNull(4, Types.VARCHAR);
						if (!groupname.equalsIgnoreCase("")) {
							pstmt.setString(5, groupname);
						} else
							pstmt.setNull(5, Types.VARCHAR);
						if (!roleIndex.equalsIgnoreCase("")) {
							pstmt.setString(6, roleIndex);
						} else
							pstmt.setNull(6, Types.VARCHAR);
						if (!rolename.equalsIgnoreCase("")) {
							pstmt.setString(7, rolename);
						} else
							pstmt.setNull(7, Types.VARCHAR);

						pstmt.executeUpdate();
						pstmt.close();
						// ActionId is written only after the insert succeeds; any failure in this
						// block is logged and rethrown, so the outer handlers report the whole
						// request as failed.
						outputXML.append(xmlGenerator.writeValueOf("ActionId",
								String.valueOf(insertedActionId)));
					} catch (Exception exx) {
						DatabaseTransactionServer.errorlog.debug("", exx);
						rs.close();
						stmt.close();
						throw exx;
					}
				}
				// Added successfully
				addedRights = (ResultSet) statement.getObject(6);
				if (addedRights != null) {
					// Only A gives the added section; every other OperationType value, empty
					// included, gives the deleted section, each row carrying a group and a role
					// index.
					if (temp.equalsIgnoreCase("A")) {
						outputXML.append("\n<AddedGroupRoles>\n");
						while (addedRights.next()) {
							outputXML.append("<AddedGroupRole>");

							temp = addedRights.getString(1);
							outputXML.append(xmlGenerator.writeValueOf(
									"GroupIndex", addedRights.wasNull() ? null
											: temp.trim()));
							temp = addedRights.getString(2);
							outputXML.append(xmlGenerator.writeValueOf(
									"RoleIndex", addedRights.wasNull() ? null
											: temp.trim()));

							outputXML.append("</AddedGroupRole>\n");
						}
						outputXML.append("</AddedGroupRoles>\n");
					} else {
						outputXML.append("<DeletedGroupRoles>\n");
						while (addedRights.next()) {
							outputXML.append("<DeletedGroupRole>");

							temp = addedRights.getString(1);
							outputXML.append(xmlGenerator.writeValueOf(
									"GroupIndex", addedRights.wasNull() ? null
											: temp.trim()));
							temp = addedRights.getString(2);
							outputXML.append(xmlGenerator.writeValueOf(
									"RoleIndex", addedRights.wasNull() ? null
											: temp.trim()));

							outputXML.append("</DeletedGroupRole>\n");
						}
						outputXML.append("</DeletedGroupRoles>\n");
					}
					addedRights.close();
				}
				// Failed rights
				failedRights = (ResultSet) statement.getObject(7);
				if (failedRights != null) {
					outputXML.append("<FailedGroupRoles>\n");
					while (failedRights.next()) {
						outputXML.append("<FailedGroupRole>");

						temp = failedRights.getString(1);
						outputXML.append(xmlGenerator.writeValueOf("GroupIndex",
								failedRights.wasNull() ? null : temp.trim()));
						temp = failedRights.getString(2);
						outputXML.append(xmlGenerator.writeValueOf("RoleIndex",
								failedRights.wasNull() ? null : temp.trim()));
						temp = failedRights.getString(3);
						outputXML.append(xmlGenerator.writeValueOf(
								"StatusCode", failedRights.wasNull() ? null
										: temp.trim()));
						outputXML.append("</FailedGroupRole>\n");
					}
					outputXML.append("</FailedGroupRoles>\n");
					failedRights.close();
				}
			}
			outputXML
					.append(xmlGenerator.closeOutputFile("NGOProcessRoleGroup"));
			mainErrorMessage = null;
			if (addedRights != null)
				addedRights.close();
			if (statement != null)
				statement.close();
		} catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			// SQL errors map to -1003; with vendor code 0 the message comes from the SQL state,
			// which is appended in brackets.
			mainCode = -1003;
			if (sqle.getErrorCode() == 0) {
				JTSSQLError sqlError = new JTSSQLError(sqle.getSQLState());
				mainErrorMessage = sqlError.getMessage();
				mainErrorMessage += "(SQL State : " + sqle.getSQLState() + ")";
			} else
				mainErrorMessage = sqle.getMessage();
		} catch (NumberFormatException nfe) {
			// -1012 covers non-numeric indexes or UserDBId, -1001 null values, and -1000 with the
			// exception text anything else.
			DatabaseTransactionServer.errorlog.debug("", nfe);
			mainCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			mainCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			mainErrorMessage = e.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			mainCode = -1000;
			mainErrorMessage = err.toString();
		} finally {
			// Close failures are ignored so they cannot hide the recorded mainCode.
			try {
				if (rs != null)
					rs.close();
				if (statement != null)
					statement.close();
				if (pstmt != null)
					pstmt.close();
				if (pstmtSelect1 != null)
					pstmtSelect1.close();
				if (pstmtSelect2 != null)
					pstmtSelect2.close();
			} catch (Exception expti) {
			}
			if (mainCode != 0)
				throw new JTSException(mainCode, mainErrorMessage);
		}
		// Reached only with mainCode 0, so outputXML is set.
		return (outputXML.toString());

	}
}
