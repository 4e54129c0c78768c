/*
 * Reads the access rights on one object through the PRTGetUserRights database function and returns
 * them as an NGOGetRights XML reply of UserGroupACL entries. The function answers with one string
 * split by JTSConstant.Char255: a status code, a flag saying whether to also read the object's
 * stored ACL rows, and a comma-separated list of user, group and role entries. Names for those
 * entries are fetched with three lookup statements that are reused for every entry. When the flag
 * is Y, three more queries over PDBRights add each user, group and role row stored for the object
 * type and index. The work runs with auto-commit off and ends in a commit when the status is zero
 * or more, otherwise in a rollback.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;
import java.util.StringTokenizer;

public class NGOGetRights extends NGOServerInterface {
	public String execute(Connection con, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		int retVal = 0;
		String errorMsg = null;
		String sTmp = null;
		int retCode = 0;
		StringBuffer sBuffXML = null;
		String sTokens = null;
		ResultSet rs = null;
		PreparedStatement oPrepStmt = null;
		String sUserGroupTokens = null;
		StringTokenizer stringToken = null;
		PreparedStatement aclUserStmt = null;
		PreparedStatement aclGroupStmt = null;
		PreparedStatement aclRoleStmt = null;

		try {
			// Auto-commit is switched off so the work can be committed or rolled back explicitly
			// at the end, depending on the status code.
			con.setAutoCommit(false);

			oPrepStmt = con.prepareStatement("select PRTGetUserRights(?,?,?,?)");
			int nUserDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			oPrepStmt.setInt(1, nUserDBId);

			oPrepStmt.setString(2, DatabaseTransactionServer.hostName);

			// The object type is upper-cased with the English locale so the result does not depend
			// on the server's default locale, e.g. "doc" becomes "DOC". The same value is reused
			// for the PDBRights queries.
			String objectType = xmlParser.getValueOf("ObjectType".trim())
					.toUpperCase(Locale.ENGLISH);
			if (!objectType.equals("")) {
				oPrepStmt.setString(3, objectType);
			} else {
				oPrepStmt.setNull(3, Types.CHAR);
			}

			// ObjectIndex must be numeric or the call fails with -1012. A negative index is sent
			// to the function as NULL, but the later PDBRights queries still bind the raw negative
			// value.
			int objectIndex = Integer.parseInt(xmlParser
					.getValueOf("ObjectIndex"));
			if (objectIndex >= 0) {
				oPrepStmt.setInt(4, objectIndex);
			} else {
				oPrepStmt.setNull(4, Types.INTEGER);
			}
			oPrepStmt.execute();
			// retCode starts at -1 so that a call returning no row, or an empty string, writes no
			// Status and ends in a rollback.
			sTokens = "";
			retCode = -1;
			sTmp = "";
			sUserGroupTokens = "";
			sBuffXML = new StringBuffer(500);
			sTmp = xmlGen.createOutputFile("NGOGetRights");
			sBuffXML.append(sTmp);
			rs = oPrepStmt.getResultSet();
			if (rs != null) {
				if (rs.next()) {
					sTokens = rs.getString(1);
				}
				rs.close();
				rs = null;
			}
			// The statement is closed and cleared here so the finally block does not close it a
			// second time.
			oPrepStmt.close();
			oPrepStmt = null;
			if (!sTokens.equals("")) {
				stringToken = new StringTokenizer(sTokens,
						JTSConstant.Char255);
				if (stringToken.hasMoreTokens()) {
					retCode = Integer.parseInt(stringToken.nextToken().trim());
					sTmp = xmlGen.writeValueOf("Status",
							String.valueOf(retCode));
					sBuffXML.append(sTmp);
				}
				// A negative status writes only Status and the message for that code; the
				// UserGroupACLs element is never opened.
				if (retCode < 0) {
					sTmp = xmlGen.writeValueOf("Error",
							JTSDBError.getMessage(retCode));
					sBuffXML.append(sTmp);
				} else if (stringToken.hasMoreTokens()) {
					// This flag is compared exactly with "Y" below, so any other value, including
					// lowercase or padded text, skips the stored-ACL queries.
					String sIncludeObjectACLs = stringToken.nextToken();

					sBuffXML.append("<UserGroupACLs>\n");

					// The three lookup statements are prepared only when an entry list is present.
					// Each is reused for every entry, with clearParameters before each new
					// binding.
					if (stringToken.hasMoreTokens()) {
						int nIndex;
						String userGroupType, sRights;
						int userGroupIndex;

						aclUserStmt = con
								.prepareStatement("SELECT UserName FROM PDBUser WHERE UserIndex = ? ");

						aclGroupStmt = con
								.prepareStatement("SELECT GroupName FROM PDBGroup WHERE GroupIndex = ? ");

						aclRoleStmt = con
								.prepareStatement("SELECT C.RoleName || '.' || B.GroupName FROM PDBRoleGroup A, PDBGroup B, PDBRoles C WHERE GroupRoleId = ? AND A.GroupIndex = B.GroupIndex AND A.RoleIndex = C.RoleIndex");

						sUserGroupTokens = stringToken.nextToken();

						StringTokenizer tokens = new StringTokenizer(
								sUserGroupTokens, ",");
						while (tokens.hasMoreTokens()) {
							// Each entry has the form <type><index>#<rights>
							String userGroup = tokens.nextToken();
							nIndex = 0;
							sRights = null;
							// For "U12#1010", userGroupInfo is "U12", the type is "U", the index
							// is 12 and the rights are "1010". An entry without '#' makes
							// substring throw, ending the request with -1000, while "U#1010"
							// leaves an empty index and gives -1012.
							nIndex = userGroup.indexOf("#");
							String userGroupInfo = userGroup.substring(0, nIndex);
							userGroupType = userGroupInfo.substring(0, 1);
							userGroupIndex = Integer
									.parseInt(userGroupInfo.substring(1));

							nIndex = userGroup.indexOf("#");
							sRights = userGroup.substring(nIndex + 1);
							// Type letters match case-insensitively, but the reply always writes
							// the upper-case letter. Entries of any other type are skipped, and an
							// entry whose lookup finds no row is left out of the reply.
							if (userGroupType.equalsIgnoreCase("U")) {
								aclUserStmt.clearParameters();
								aclUserStmt.setInt(1, userGroupIndex);
								rs = aclUserStmt.executeQuery();
								if (rs != null) {
									if (rs.next()) {
										sBuffXML.append("<UserGroupACL>\n");
										sBuffXML.append(xmlGen.writeValueOf(
												"UserGroupIndex",
												String.valueOf(userGroupIndex)));
										sTmp = rs.getString(1);
										sBuffXML.append(xmlGen.writeValueOf(
												"UserGroupName",
												rs.wasNull() ? null
														: sTmp.trim()));
										sBuffXML.append(xmlGen.writeValueOf(
												"UserGroupType", "U"));
										sBuffXML.append(xmlGen.writeValueOf(
												"Rights", sRights));
										sBuffXML.append("</UserGroupACL>\n");
									}
									rs.close();
								}
							} else if (userGroupType.equalsIgnoreCase("G")) {
								aclGroupStmt.clearParameters();
								aclGroupStmt.setInt(1, userGroupIndex);
								rs = aclGroupStmt.executeQuery();
								if (rs != null) {
									if (rs.next()) {
										sBuffXML.append("<UserGroupACL>\n");
										sBuffXML.append(xmlGen.writeValueOf(
												"UserGroupIndex",
												String.valueOf(userGroupIndex)));
										sTmp = rs.getString(1);
										sBuffXML.append(xmlGen.writeValueOf(
												"UserGroupName",
												rs.wasNull() ? null
														: sTmp.trim()));
										sBuffXML.append(xmlGen.writeValueOf(
												"UserGroupType", "G"));
										sBuffXML.append(xmlGen.writeValueOf(
												"Rights", sRights));
										sBuffXML.append("</UserGroupACL>\n");
									}
									rs.close();
								}
							} else if (userGroupType.equalsIgnoreCase("R")) {
								// The role lookup returns the role name and group name joined by a
								// dot, e.g. role "R1" in group "G1" gives "R1.G1".
								aclRoleStmt.clearParameters();
								aclRoleStmt.setInt(1, userGroupIndex);
								rs = aclRoleStmt.executeQuery();
								if (rs != null) {
									if (rs.next()) {
										sBuffXML.append("<UserGroupACL>\n");
										sBuffXML.append(xmlGen.writeValueOf(
												"UserGroupIndex",
												String.valueOf(userGroupIndex)));
										sTmp = rs.getString(1);
										sBuffXML.append(xmlGen.writeValueOf(
												"UserGroupName",
												rs.wasNull() ? null
														: sTmp.trim()));
										sBuffXML.append(xmlGen.writeValueOf(
												"UserGroupType", "R"));
										sBuffXML.append(xmlGen.writeValueOf(
												"Rights", sRights));
										sBuffXML.append("</UserGroupACL>\n");
									}
									rs.close();
								}

							}
						}
						// Each closed statement is set to null so the finally block skips it.
						aclUserStmt.close();
						aclUserStmt = null;

						aclGroupStmt.close();
						aclGroupStmt = null;

						aclRoleStmt.close();
						aclRoleStmt = null;

					}
					// These three queries reuse aclUserStmt, closing each statement before the
					// next is prepared. Their rows carry their own ACL and date range from
					// PDBRights, and UserGroupIndex is the row's ObjectIndex1.
					if (sIncludeObjectACLs.equals("Y")) {
						aclUserStmt = con
								.prepareStatement("SELECT UserName, ObjectIndex1, ACL, FromDate, ToDate FROM PDBRights A, PDBUser B WHERE Flag1 = 'U' AND A.ObjectIndex1 = B.UserIndex AND A.Flag2 = ? AND A.ObjectIndex2 = ? ");
						aclUserStmt.setString(1, objectType);
						aclUserStmt.setInt(2, objectIndex);
						rs = aclUserStmt.executeQuery();
						if (rs != null) {

							while (rs.next()) {
								sBuffXML.append("<UserGroupACL>\n");
								sBuffXML.append(xmlGen.writeValueOf(
										"UserGroupIndex", rs.getString(2)));
								sTmp = rs.getString(1);
								sBuffXML.append(xmlGen.writeValueOf(
										"UserGroupName", rs.wasNull() ? null
												: sTmp.trim()));
								sBuffXML.append(xmlGen.writeValueOf(
										"UserGroupType", "U"));

								sTmp = rs.getString(3);
								sBuffXML.append(xmlGen.writeValueOf("Rights",
										rs.wasNull() ? null : sTmp.trim()));

								sTmp = rs.getString(4);
								sBuffXML.append(xmlGen.writeValueOf(
										"FromDateTime", rs.wasNull() ? null
												: sTmp.trim()));
								sTmp = rs.getString(5);
								sBuffXML.append(xmlGen.writeValueOf(
										"ToDateTime", rs.wasNull() ? null
												: sTmp.trim()));
								sBuffXML.append("</UserGroupACL>\n");
							}
							rs.close();
						}

						aclUserStmt.close();
						// Same row layout as the user query, but joined to PDBGroup for rows
						// flagged 'G'.
						aclUserStmt = con
								.prepareStatement("SELECT GroupName, ObjectIndex1, ACL, FromDate, ToDate FROM PDBRights A, PDBGroup B WHERE Flag1 = 'G' AND A.ObjectIndex1 = B.GroupIndex AND A.Flag2 = ? AND A.ObjectIndex2 = ?");

						aclUserStmt.setString(1, objectType);
						aclUserStmt.setInt(2, objectIndex);
						rs = aclUserStmt.executeQuery();
						if (rs != null) {
							while (rs.next()) {
								sBuffXML.append("<UserGroupACL>\n");
								sBuffXML.append(xmlGen.writeValueOf(
										"UserGroupIndex", rs.getString(2)));
								sTmp = rs.getString(1);
								sBuffXML.append(xmlGen.writeValueOf(
										"UserGroupName", rs.wasNull() ? null
												: sTmp.trim()));
								sBuffXML.append(xmlGen.writeValueOf(
										"UserGroupType", "G"));

								sTmp = rs.getString(3);
								sBuffXML.append(xmlGen.writeValueOf("Rights",
										rs.wasNull() ? null : sTmp.trim()));

								sTmp = rs.getString(4);
								sBuffXML.append(xmlGen.writeValueOf(
										"FromDateTime", rs.wasNull() ? null
												: sTmp.trim()));
								sTmp = rs.getString(5);
								sBuffXML.append(xmlGen.writeValueOf(
										"ToDateTime", rs.wasNull() ? null
												: sTmp.trim()));
								sBuffXML.append("</UserGroupACL>\n");
							}
							rs.close();
						}

						aclUserStmt.close();
						// Role rows are flagged 'R' and join through PDBRoleGroup, so ObjectIndex1
						// here is a GroupRoleId, and the name is built as role name, dot, group
						// name.
						aclUserStmt = con
								.prepareStatement("SELECT C.RoleName || '.' || B.GroupName, D.ObjectIndex1, D.ACL, D.FromDate, D.ToDate FROM PDBRoleGroup A, PDBGroup B, PDBRoles C, PDBRights D WHERE D.Flag2 = ? AND D.ObjectIndex2 = ? AND D.Flag1 = 'R' AND D.ObjectIndex1 = A.GroupRoleId AND A.GroupIndex = B.GroupIndex AND A.RoleIndex = C.RoleIndex");
						aclUserStmt.setString(1, objectType);
						aclUserStmt.setInt(2, objectIndex);
						rs = aclUserStmt.executeQuery();
						if (rs != null) {
							while (rs.next()) {
								sBuffXML.append("<UserGroupACL>\n");
								sBuffXML.append(xmlGen.writeValueOf(
										"UserGroupIndex", rs.getString(2)));
								sTmp = rs.getString(1);
								sBuffXML.append(xmlGen.writeValueOf(
										"UserGroupName", rs.wasNull() ? null
												: sTmp.trim()));
								sBuffXML.append(xmlGen.writeValueOf(
										"UserGroupType", "R"));

								sTmp = rs.getString(3);
								sBuffXML.append(xmlGen.writeValueOf("Rights",
										rs.wasNull() ? null : sTmp.trim()));

								sTmp = rs.getString(4);
								sBuffXML.append(xmlGen.writeValueOf(
										"FromDateTime", rs.wasNull() ? null
												: sTmp.trim()));
								sTmp = rs.getString(5);
								sBuffXML.append(xmlGen.writeValueOf(
										"ToDateTime", rs.wasNull() ? null
												: sTmp.trim()));
								sBuffXML.append("</UserGroupACL>\n");

							}
							rs.close();
						}

						aclUserStmt.close();
					}
					sBuffXML.append("</UserGroupACLs>\n");
				}
			}
			sTmp = xmlGen.closeOutputFile("NGOGetRights");

			sBuffXML.append(sTmp);

			// A status of zero or more commits; a negative status, or no status at all, rolls
			// back.
			if (retCode >= 0) {
				con.commit();
			} else {
				con.rollback();
			}
			// aclUserStmt was already closed above, so clearing it keeps the finally block from
			// closing it again.
			rs = null;
			aclUserStmt = null;

		} catch (SQLException sqlExp) {
			DatabaseTransactionServer.errorlog.debug("", sqlExp);
			retVal = -1003;
			errorMsg = sqlExp.getMessage();
		} catch (NumberFormatException eExp) {
			DatabaseTransactionServer.errorlog.debug("", eExp);
			retVal = -1012;
			errorMsg = eExp.getMessage();
		} catch (NullPointerException npexp) {
			DatabaseTransactionServer.errorlog.debug("", npexp);
			retVal = -1001;
			errorMsg = npexp.getMessage();
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			retVal = -1000;
			errorMsg = exp.getMessage();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			retVal = -1000;
			errorMsg = err.getMessage();
		} finally {
			// Each resource is closed in its own try, so one failed close is logged and does not
			// stop the others from closing.
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
			}
			try {
				if(oPrepStmt!= null){
					oPrepStmt.close();
				}
			} catch(Exception e){
				DatabaseTransactionServer.errorlog.debug("", e);	
			}
			try {
				if (aclUserStmt != null) {
					aclUserStmt.close();
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
			}
			try {
				if (aclGroupStmt != null) {
					aclGroupStmt.close();
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
			}
			try {
				if (aclRoleStmt != null) {
					aclRoleStmt.close();
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
			}

			// On any caught failure the transaction is rolled back before the JTSException is
			// thrown, and the partly built reply is discarded.
			if (retVal != 0) {
				try {
					con.rollback();
				} catch (Exception rexp) {
					DatabaseTransactionServer.errorlog.debug("", rexp);
				}
				throw new JTSException(retVal, errorMsg);
			}
		}
		return sBuffXML.toString();
	}
}
