/*
 * Adds one user to a list of groups through the stored procedure PRTAddaMemberToGroups and reports
 * the outcome as XML. The request's Group elements are packed into one delimited string. When
 * PDBLicense enables maker-checker, the same loop also looks up group and role names into comma
 * lists. After the call, a status of 0 or above lets maker-checker mode write a pending row to
 * PDBMakerCheckerInfo and return its ActionId. The two returned cursors then become AddedGroups
 * and FailedGroups. Every failure is mapped to a negative code and thrown as JTSException from the
 * finally block.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOAddaMemberToGroups extends NGOServerInterface {

	/**
	 * Returns the response XML only when the final code is 0. Any other code, whether from the
	 * procedure or from a caught exception, leaves as a JTSException carrying that code and
	 * subCode.
	 */
	public String execute(Connection con, XMLParser xmlParserInput,
			XMLGenerator xmlGeneratorOutput) throws JTSException {

		StringBuffer outputXml = null;
		CallableStatement cstmt = null;
		ResultSet rsltset1 = null;
		ResultSet rsltset2 = null;
		ResultSet rsltset3 = null;
		int mainCode = 0;
		String subCode = null;
		String buff = "";
		Statement stmt = null;
		String query = null;
		ResultSet srchRslt = null;
		int actionId = -1, msgRows = 0;
		// These are comma-terminated lists built per group. groupNames, grpRoles and roleNames are
		// filled only in maker-checker mode and get an empty slot when a lookup misses, so their
		// entries stay aligned with groupsIndex.
		StringBuffer groupsIndex = new StringBuffer();
		StringBuffer groupNames = new StringBuffer();
		String username = new String();
		String userIndex2 = new String();
		StringBuffer grpRoles = new StringBuffer();
		StringBuffer roleNames = new StringBuffer();
		String oldGroups = "";
		String oldRoles = "";
		String newRoles = "";
		String newGroups = "";
		PreparedStatement pstmtGroupName = null;
		PreparedStatement pstmtGrpRole = null;

		try {
			String groups2add = "";
			StringBuffer grpDetails = new StringBuffer();
			int userDBID = Integer.parseInt(xmlParserInput
					.getValueOf("UserDBId"));
			String temp = xmlParserInput.getValueOf("UserIndex");
			// An empty UserIndex becomes -1, which is later bound as SQL NULL in procedure
			// parameter 4.
			int userIndex = (temp.equals("")) ? -1 : Integer.parseInt(temp);
			int mode = 1;
			rsltset1 = null;

			int groupsCount = xmlParserInput.getNoOfFields("Group");
			String groups = "";
			pstmtGroupName = con
					.prepareStatement("SELECT GroupName FROM PDBGroup WHERE GroupIndex = ?");
			pstmtGrpRole = con
					.prepareStatement("SELECT RoleName FROM PDBRoles WHERE RoleIndex = ?");
			// Defaults to N. Any failure reading the license flag, such as an empty table or a
			// null column hitting trim, leaves it N. The group loop then skips the name lookups
			// and no maker-checker row is written.
			String isMakerChecker = "N";
			try {
				stmt = con.createStatement();
				rsltset3 = stmt
						.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
				if (rsltset3.next()) {
					isMakerChecker = rsltset3.getString(1).trim();
					rsltset3.close();
				}
			} catch (Exception ex) {
				DatabaseTransactionServer.errorlog.debug("", ex);
				if (rsltset3 != null)
					rsltset3.close();
			}
			// Closed whether or not the license read succeeded, because stmt is created again
			// later for the maker-checker queries.
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}

			// Packs each group as GroupIndex, Char255, RoleIndex, Char252. For group 5 with role 3
			// and group 7 with no role, grpDetails is 5 Char255 3 Char252 7 Char255 Char252, and
			// groupsIndex is "5,7,". In maker-checker mode grpRoles is "3,,".
			if (groupsCount > 0) // for first group
			{
				XMLParser xmlParserAddGP = new XMLParser(xmlParserInput
						.getFirstValueOf("Group"));
				int group_Index = Integer.parseInt(xmlParserAddGP
						.getFirstValueOf("GroupIndex"));
				groupsIndex.append(group_Index + ",");
				String tempGroupName = null;
				grpDetails.append(group_Index);

				if (isMakerChecker.equalsIgnoreCase("Y")) {
					pstmtGroupName.setInt(1, group_Index); // for adding group
															// name into
															// groupNames.
					rsltset1 = pstmtGroupName.executeQuery();

					// A group with no PDBGroup row still adds a lone comma, so the name list keeps
					// one slot per group.
					if (rsltset1 != null && rsltset1.next()) {
						tempGroupName = rsltset1.getString(1).trim() + ",";
						groupNames.append(tempGroupName);
						rsltset1.close();
					} else {
						groupNames.append(",");
					}
				}
				grpDetails.append(JTSConstant.Char255);
				String group_Role = xmlParserAddGP.getValueOf("RoleIndex");
				String tempRoleName = null;
				if (isMakerChecker.equalsIgnoreCase("Y")) {
					// An empty RoleIndex is kept as an empty slot in both role lists. A
					// non-numeric one throws NumberFormatException and the request fails with
					// -1012.
					if (!group_Role.equalsIgnoreCase("")) {
						int tempRoleIndex = Integer.parseInt(group_Role);
						grpRoles.append(tempRoleIndex + ",");
						pstmtGrpRole.setInt(1, tempRoleIndex); // for adding
																// role name
																// into
																// roleNames
						rsltset2 = pstmtGrpRole.executeQuery();

						if (rsltset2 != null && rsltset2.next()) {
							tempRoleName = rsltset2.getString(1).trim() + ",";
							roleNames.append(tempRoleName);
							rsltset2.close();
						} else {
							roleNames.append(",");
						}
					} else {
						grpRoles.append(",");
						roleNames.append(",");
					}
				}

				grpDetails.append(group_Role);
				grpDetails.append(JTSConstant.Char252);

				// Starts at 1 because the first Group was read with getFirstValueOf; each
				// getNextValueOf call moves to the next Group element in order.
				for (int i = 1; i < groupsCount; i++) // for remaining group Ids
				{
					XMLParser xmlParserAddGPs = new XMLParser(xmlParserInput
							.getNextValueOf("Group"));
					int groupIndexi = Integer.parseInt(xmlParserAddGPs
							.getValueOf("GroupIndex"));
					groupsIndex.append(groupIndexi + ",");
					grpDetails.append(groupIndexi);
					tempGroupName = null;

					if (isMakerChecker.equalsIgnoreCase("Y")) {
						pstmtGroupName.setInt(1, groupIndexi); // for adding
																// group name
																// into
																// groupNames
						rsltset1 = pstmtGroupName.executeQuery();
						if (rsltset1 != null && rsltset1.next()) {
							tempGroupName = rsltset1.getString(1).trim() + ",";
							groupNames.append(tempGroupName);
							rsltset1.close();
						} else {
							groupNames.append(",");
						}
					}
					grpDetails.append(JTSConstant.Char255);
					String group_Rolei = xmlParserAddGPs.getValueOf("RoleIndex");
					tempRoleName = null;

					if (isMakerChecker.equalsIgnoreCase("Y")) {
						if (!group_Rolei.equalsIgnoreCase("")) {
							int tempRoleIndex = Integer.parseInt(group_Rolei);
							grpRoles.append(tempRoleIndex + ",");
							pstmtGrpRole.setInt(1, tempRoleIndex); // for adding
																	// role
																	// name into
																	// roleNames
							rsltset2 = pstmtGrpRole.executeQuery();

							if (rsltset2 != null && rsltset2.next()) {
								tempRoleName = rsltset2.getString(1).trim()
										+ ",";
								roleNames.append(tempRoleName);
								rsltset2.close();
							} else {
								roleNames.append(",");
							}
						} else {
							grpRoles.append(",");
							roleNames.append(",");
						}
					}

					grpDetails.append(group_Rolei);
					grpDetails.append(JTSConstant.Char252);
				}
				groups2add = grpDetails.toString();
			}
			// The lookup statements are no longer needed once the loop ends. The finally block
			// closes them again in case an exception skipped this.
			pstmtGroupName.close();
			pstmtGrpRole.close();
			cstmt = con.prepareCall("{call PRTAddaMemberToGroups(?,?,?,?,?,?,?,?)}");
			cstmt.setInt(1, userDBID);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			// The packed string is empty only when there are no Group elements, and it is then
			// sent as SQL NULL.
			if (groups2add.equals(""))
				cstmt.setNull(3, java.sql.Types.VARCHAR);
			else
				cstmt.setString(3, groups2add);
			if (userIndex != -1)
				cstmt.setInt(4, userIndex);
			else
				cstmt.setNull(4, java.sql.Types.INTEGER);
			cstmt.setInt(5, mode);
			// Parameter 6 returns the status code. Parameters 7 and 8 return the added-group and
			// failed-group cursors read below.
			cstmt.registerOutParameter(6, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(7, oracle.jdbc.OracleTypes.CURSOR);
			cstmt.registerOutParameter(8, oracle.jdbc.OracleTypes.CURSOR);
			cstmt.setQueryTimeout(ServerProperty.getReference()
					.getQueryTimeout(xmlParserInput.getValueOf("CabinetName")));
			cstmt.execute();
			rsltset1 = null;
			rsltset2 = null;
			rsltset3 = null;
			mainCode = cstmt.getInt(6);

			outputXml = new StringBuffer(500);
			outputXml.append(xmlGeneratorOutput.createOutputFile("NGOAddaMemberToGroups"));
			outputXml.append(xmlGeneratorOutput.writeValueOf("Status", String.valueOf(mainCode)));
			// Only a nonzero status gets an Error element, whose message is looked up with the
			// original session id.
			if (mainCode != 0)
				outputXml.append(xmlGeneratorOutput.writeValueOf("Error", JTSDBError.getMessage(mainCode, con, userDBID)));

			// A positive status also enters this block. The finally block still throws because
			// mainCode is nonzero, so the XML built here is returned only for status 0.
			if (mainCode >= 0) {
				if (isMakerChecker.equalsIgnoreCase("Y")) {
					String groupNameList = "";
					String groupIndexList = "";
					String roleNameList = "";
					String roleIndexList = "";
					PreparedStatement pstmtMChkr = null;
					try {
						stmt = con.createStatement();
						// Replaces userDBID, the connection's random number, with that
						// connection's USERINDEX. The insert below records this value as parameter
						// 3, and userDBID is left unchanged if no row matches.
						query = "SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = " + userDBID;
						srchRslt = stmt.executeQuery(query);
						if (srchRslt.next()) {
							userDBID = srchRslt.getInt(1);
							srchRslt.close();
						}
						
						// Takes a fresh id from the MakerCheckerActionId sequence; actionId stays
						// -1 if no row comes back.
						query = "SELECT MakerCheckerActionId.NEXTVAL FROM DUAL";
						srchRslt = stmt.executeQuery(query);
						if (srchRslt.next()) {
							actionId = srchRslt.getInt(1);
							srchRslt.close();
						}
						
						// Drops the trailing comma, so "5,7," becomes "5,7" and the role list
						// "3,," becomes "3,". The name lists are cut the same way because each has
						// one entry per group.
						if (!groupsIndex.toString().equalsIgnoreCase("")) {
							groupIndexList = groupsIndex.substring(0,
									groupsIndex.length() - 1);
							groupNameList = groupNames.substring(0,
									groupNames.length() - 1);
						}
						
						if (!grpRoles.toString().equalsIgnoreCase("")) {
							roleIndexList = grpRoles.substring(0,
									grpRoles.length() - 1);
							roleNameList = roleNames.substring(0,
									roleNames.length() - 1);

						}

						// Looks up the name of the user being added. With no UserIndex the query
						// uses -1, and username stays empty when no row matches, which binds NULL
						// below.
						query = "SELECT UserName FROM PDBUser WHERE UserIndex = "
								+ userIndex;
						srchRslt = stmt.executeQuery(query);
						if (srchRslt.next()) {
							username = srchRslt.getString(1);
							srchRslt.close();
						}

						userIndex2 = String.valueOf(userIndex);
						username = username.trim();

						stmt.close();
						stmt = null;
						rsltset3 = null;
						// Records the request as pending. The row holds the action id, the fixed
						// value 5, the stored request text, the user index, status 'P' and
						// sysdate. It then holds the member's index and name and the group and
						// role index and name lists.
						pstmtMChkr = con
								.prepareStatement("INSERT INTO PDBMakerCheckerInfo VALUES (?, 5, ?, ?, NULL, NULL,"
										+ "'P',sysdate, NULL, ?, ?, ?, ?, ?, ?)");
						pstmtMChkr.setInt(1, actionId);
						buff = xmlParserInput.toString();
						// Stores the request text from its first "<NGO" onward. If that marker is
						// missing, substring throws and the request fails with -1000.
						buff = buff.substring(buff.indexOf("<NGO"));
						pstmtMChkr.setString(2, buff);
						pstmtMChkr.setInt(3, userDBID);
						if (!userIndex2.equalsIgnoreCase("")) {
							pstmtMChkr.setString(4, userIndex2);
						} else {
							pstmtMChkr.setNull(4, java.sql.Types.VARCHAR);
						}
						if (!username.equalsIgnoreCase("")) {
							pstmtMChkr.setString(5, username);
						} else {
							pstmtMChkr.setNull(5, java.sql.Types.VARCHAR);
						}

						if (!groupIndexList.equalsIgnoreCase("")) {
							pstmtMChkr.setString(6, groupIndexList);
						} else {
							pstmtMChkr.setNull(6, java.sql.Types.VARCHAR);
						}

						if (!groupNameList.equalsIgnoreCase("")) {
							pstmtMChkr.setString(7, groupNameList);
						} else {
							pstmtMChkr.setNull(7, java.sql.Types.VARCHAR);
						}

						if (!roleIndexList.equalsIgnoreCase("")) {
							pstmtMChkr.setString(8, roleIndexList);
						} else {
							pstmtMChkr.setNull(8, java.sql.Types.VARCHAR);
						}

						if (!roleNameList.equalsIgnoreCase("")) {
							pstmtMChkr.setString(9, roleNameList);
						} else {
							pstmtMChkr.setNull(9, java.sql.Types.VARCHAR);
						}
						msgRows = pstmtMChkr.executeUpdate();
						pstmtMChkr.close();
						pstmtMChkr = null;
						outputXml.append(xmlGeneratorOutput.writeValueOf(
								"ActionId", String.valueOf(actionId)));
					} catch (Exception ex) {
						DatabaseTransactionServer.errorlog.debug("", ex);
						if (pstmtMChkr != null)
							pstmtMChkr.close();
						pstmtMChkr = null;
						if (srchRslt != null)
							srchRslt.close();
						srchRslt = null;
						if (stmt != null)
							stmt.close();
						stmt = null;
						rsltset3 = null;
						throw ex;
					}
				}

				// Each row of cursor 7 becomes an AddedGroup with GroupIndex and RoleIndex. A NULL
				// column is written as null instead of being trimmed.
				rsltset1 = (ResultSet) cstmt.getObject(7);
				if (rsltset1 != null) {
					outputXml.append("<AddedGroups>\n");
					while (rsltset1.next()) {
						outputXml.append("<AddedGroup>\n");
						temp = rsltset1.getString(1);
						outputXml.append(xmlGeneratorOutput.writeValueOf("GroupIndex",
								(rsltset1.wasNull()) ? null : temp.trim()));
						temp = rsltset1.getString(2);
						outputXml.append(xmlGeneratorOutput.writeValueOf("RoleIndex",
								(rsltset1.wasNull()) ? null : temp.trim()));
                                                outputXml.append("</AddedGroup>\n");
					}
                                        outputXml.append("</AddedGroups>\n");
					rsltset1.close();
				}

				// Cursor 8 lists the groups that were not added, each with its own StatusCode from
				// the third column.
				rsltset2 = (ResultSet) cstmt.getObject(8);
				if (rsltset2 != null) {
					outputXml.append("<FailedGroups>\n");
					while (rsltset2.next()) {
						outputXml.append("<FailedGroup>\n");
						temp = rsltset2.getString(1);
						outputXml.append(xmlGeneratorOutput.writeValueOf("GroupIndex",
								(rsltset2.wasNull()) ? null : temp.trim()));
						temp = rsltset2.getString(2);
						outputXml.append(xmlGeneratorOutput.writeValueOf("RoleIndex",
								(rsltset2.wasNull()) ? null : temp.trim()));
						temp = rsltset2.getString(3);
						outputXml.append(xmlGeneratorOutput.writeValueOf("StatusCode",
								(rsltset2.wasNull()) ? null : temp.trim()));
						outputXml.append("</FailedGroup>\n");
					}
                                        outputXml.append("</FailedGroups>\n");
					rsltset2.close();
				}
			}
			outputXml.append(xmlGeneratorOutput.closeOutputFile("NGOAddaMemberToGroups"));
			rsltset1 = null;
			rsltset2 = null;
			rsltset3 = null;
		}

		catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// SQL errors map to -1003. With vendor code 0 the subCode is built from the SQLState
			// text; otherwise it is the driver's message.
			mainCode = -1003;
			if (e.getErrorCode() == 0)
				subCode = new JTSSQLError(e.getSQLState()).getMessage()
						+ "(SQL State : " + e.getSQLState() + ")";
			else
				subCode = e.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// A NullPointerException, such as a null name column reaching trim, maps to -1001 with
			// no subCode.
			mainCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		} catch (Error e) {
			mainCode = -1000;
			subCode = e.toString();
		} finally {
			// Closing errors are ignored so they cannot replace the real result; the throw below
			// runs after every close.
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch (Exception ex) {
			}
			try {
				if (pstmtGroupName != null)
					pstmtGroupName.close();
				if (pstmtGrpRole != null)
					pstmtGrpRole.close();
			} catch (Exception ex) {
			}
			if (mainCode != 0)
				throw new JTSException(mainCode, subCode);
		}
		return (outputXml.toString());

	}

}
