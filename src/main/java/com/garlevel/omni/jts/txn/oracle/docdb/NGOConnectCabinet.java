/*
 * Logs a user into a cabinet through the PRTConnectCabinet stored procedure and builds the XML
 * reply with the supplied XMLGenerator. execute first reads eight count and encoded-value pairs
 * from PDBCabinet and PDBLicense, and goes on only if JTSEncryption.compareLocaleString returns 1
 * for every pair; otherwise the reply carries status -50199. It then fetches the user's salt or
 * key, encodes the password with JTSSecurity, binds request fields from the XMLParser, runs the
 * procedure, and turns its out parameters and four cursors into Folders, Cabinet and Services
 * elements. A procedure-reported id clash is retried with a fresh random id, and other failures
 * become JTSException codes in the outer catches.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.JTSEncryption;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.security.SecureRandom;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The class declares no fields, so all working state lives in the locals of execute.
 */
public class NGOConnectCabinet extends NGOServerInterface {
	public NGOConnectCabinet() {
	}

	/**
	 * Returns the reply text for one connect request on con. Three outcomes are written into the
	 * reply as Status and Error elements rather than thrown: the license mismatch, a negative
	 * procedure status, and an exhausted id retry. Every other failure is thrown as a JTSException
	 * from the finally block.
	 */
	public String execute(Connection con, XMLParser cabinetNode,
			XMLGenerator xmlGen) throws JTSException {
		// Declared outside the retry loop so that both the retry branch and the finally block can
		// close it.
		CallableStatement pstmtUser = null;
		int errorCode = 0;
		String errorMessage = null;
		StringBuffer output = null;
		// These defaults are used when PDBLicense returns no row or its read fails part-way;
		// pwdSensitivity then stays "Y".
		String passwordAlgorithm = "";
		String probableEncryptionKey = "";
		String pwdSensitivity = "Y";
		String loc = null;
		int iLeftLoginAttempt = 0;
		// trial counts id clashes across passes of the loop, and maxTrial caps how many extra
		// passes are allowed.
		short trial = 0;
		int maxTrial = 5;
		boolean retryTransaction = true;
		try {
			// Each pass repeats the whole sequence, including the PDBCabinet and PDBLicense reads
			// and the salt lookup, before calling the procedure again.
			while (retryTransaction) {
				try {
					// Cleared at the start of each pass, so only the clash branch of the inner
					// catch can cause another pass.
					retryTransaction = false;
					iLeftLoginAttempt = 0;
					loc = cabinetNode.getValueOf("Locale");
					Statement stmtTemp = con.createStatement();
					int loginCount = 0;
					int nosers = 0;
					int nonsusers = 0;
					int externalPortalcount = 0;
					int internalPortalcount = 0;
					int defaultCount = 0;
					int loginScount = 0;
					int loginexternalPortalcount = 0;
					int logininternalPortalcount = 0;

					String encrLoginValue = "";
					String encrSValue = "";
					String encrnsValue = "";
					String encrexternalPortalValue = "";
					String encrinternalPortalValue = "";
					String encrloginsValue = "";
					String encrLoginexternalPortalValue = "";
					String encrLogininternalPortalValue = "";
					String loginValue = "";

					JTSEncryption jtsEncryption = new JTSEncryption();

					// Only the first PDBCabinet row is used; with no row, loginCount stays 0 and
					// loginValue stays "".
					ResultSet rsTemp = stmtTemp
							.executeQuery("select MaxNoOfLoginUsers,EncrLogin from PDBCabinet");

					if (rsTemp.next()) {
						loginCount = rsTemp.getInt(1);
						loginValue = rsTemp.getString(2);
						rsTemp.close();
					}

					// Any failure while reading PDBLicense is swallowed here. For example, a NULL
					// PwdSensitivity makes trim throw before anything else is assigned, so every
					// license field keeps its default and the checks below run on 0 and "".
					try {
						rsTemp = stmtTemp
								.executeQuery("select PwdSensitivity, MaxNoOfSUsers, EncrSUsers,PasswordAlgorithm, MaxNoOfExternalPortalUsers,EncrExternalPortalUsers,MaxNoOfInternalPortalUsers,EncrInternalPortalUsers,DefaultSystemUsers,EncrDefaultSystemUsers, MaxLoginSUsers, EncrLoginSUsers, MaxLoginExternalPortalUsers, EncrLoginExtPortalUsers, MaxLoginInternalPortalUsers, EncrLoginIntPortalUsers from PDBLicense");

						if (rsTemp.next()) {
							pwdSensitivity = rsTemp.getString(1).trim();
							nosers = rsTemp.getInt(2);
							encrSValue = rsTemp.getString(3);
							passwordAlgorithm = rsTemp.getString(4).trim();
							externalPortalcount = rsTemp.getInt(5);
							encrexternalPortalValue = rsTemp.getString(6);
							internalPortalcount = rsTemp.getInt(7);
							encrinternalPortalValue = rsTemp.getString(8);
							defaultCount = rsTemp.getInt(9);
							encrnsValue = rsTemp.getString(10);
							loginScount = rsTemp.getInt(11);
							encrloginsValue = rsTemp.getString(12);
							loginexternalPortalcount = rsTemp.getInt(13);
							encrLoginexternalPortalValue = rsTemp.getString(14);
							logininternalPortalcount = rsTemp.getInt(15);
							encrLogininternalPortalValue = rsTemp.getString(16);
							rsTemp.close();
						}
					} catch (Exception exc) {
						rsTemp.close();
					}
					stmtTemp.close();
					// Created before the check so that the mismatch branch has a buffer to append
					// to.
					output = new StringBuffer(500);

					// Each call pairs a count with the encoded string read beside it: n1 covers
					// the cabinet login count, n2 to n5 the system, default, external portal and
					// internal portal user counts, and n6 to n8 the three login counts.
					int n1 = jtsEncryption
							.compareLocaleString(
									0,
									loginCount,
									loginValue.trim(),
									ServerProperty.getReference()
											.getCharacterSet());
					int n2 = jtsEncryption
							.compareLocaleString(
									0,
									nosers,
									encrSValue.trim(),
									ServerProperty.getReference()
											.getCharacterSet());
					int n3 = jtsEncryption
							.compareLocaleString(
									0,
									defaultCount,
									encrnsValue.trim(),
									ServerProperty.getReference()
											.getCharacterSet());
					int n4 = jtsEncryption
							.compareLocaleString(
									0,
									externalPortalcount,
									encrexternalPortalValue.trim(),
									ServerProperty.getReference()
											.getCharacterSet());
					int n5 = jtsEncryption
							.compareLocaleString(
									0,
									internalPortalcount,
									encrinternalPortalValue.trim(),
									ServerProperty.getReference()
											.getCharacterSet());
					int n6 = jtsEncryption
							.compareLocaleString(
									0,
									loginScount,
									encrloginsValue.trim(),
									ServerProperty.getReference()
											.getCharacterSet());
					int n7 = jtsEncryption
							.compareLocaleString(
									0,
									loginexternalPortalcount,
									encrLoginexternalPortalValue.trim(),
									ServerProperty.getReference()
											.getCharacterSet());
					int n8 = jtsEncryption
							.compareLocaleString(
									0,
									logininternalPortalcount,
									encrLogininternalPortalValue.trim(),
									ServerProperty.getReference()
											.getCharacterSet());
					// All eight results must equal 1. Any other value, for example n4 == 0,
					// produces a -50199 reply without querying PDBUser or calling the procedure.
					if (!(n1 == 1 && n2 == 1 && n3 == 1 && n4 == 1 && n5 == 1
							&& n6 == 1 && n7 == 1 && n8 == 1)) {
						output.append(xmlGen.createOutputFile("NGOConnectCabinet"));
						output.append(xmlGen.writeValueOf("Status",
								String.valueOf(-50199)));
						output.append(xmlGen.writeValueOf("Error",
								JTSDBError.getMessage(-50199, loc)));
					} else {

						String uName = cabinetNode.getValueOf("UserName");
						String uPass = cabinetNode.getValueOf("UserPassword");
						probableEncryptionKey = null;

						// Both sides are upper-cased, so a request for "jdoe" matches a stored
						// "JDoe".
						PreparedStatement pstmtUserPswdKey = con
								.prepareStatement("SELECT PasswordSaltOrKey FROM PDBUser WHERE Upper(UserName) = ?");
						pstmtUserPswdKey.setString(1, uName.toUpperCase());

						ResultSet rs = pstmtUserPswdKey.executeQuery();

						// When several rows match, only the first row's key is used.
						if (rs.next()) {
							probableEncryptionKey = rs.getString(1);
						} else {
							// An unknown user raises -50003. The inner catch only handles
							// SQLException, so this reaches the outer JTSException catch and is
							// rethrown from finally.
							rs.close();
							pstmtUserPswdKey.close();
							throw new JTSException(-50003,
									JTSDBError.getMessage(-50003, loc));
						}

						rs.close();
						pstmtUserPswdKey.close();

						// The password is encoded even when empty, but an empty password is later
						// bound as NULL instead of these bytes.
						byte[] userPassword = new JTSSecurity().encode(
								uPass.trim(), passwordAlgorithm,
								probableEncryptionKey, pwdSensitivity,
								ServerProperty.getReference().getCharacterSet());

						String currentTime = cabinetNode
								.getValueOf("CurrentDateTime");
						String userExistance = cabinetNode
								.getValueOf("UserExist");
						// Only the first character is sent, so "Yes" becomes 'Y'. An empty value
						// becomes 0, which is bound as NULL below.
						char cUserExistance = userExistance.equals("") ? (char) 0
								: userExistance.charAt(0);
						String mainGroupIndex = cabinetNode
								.getValueOf("MainGroupIndex");
						// A value outside the short range, such as "40000", or a non-number throws
						// NumberFormatException, which the outer catch maps to -1012.
						short mainGroupIndexValue = mainGroupIndex.equals("") ? (short) 0
								: Short.parseShort(mainGroupIndex);
						String userType = cabinetNode.getValueOf("UserType");
						// An empty UserType defaults to 'U'.
						char cUserType = userType.equals("") ? (char) 'U'
								: userType.charAt(0);
						String sAppServerIP = cabinetNode
								.getValueOf("ApplicationInfo");
						String sAppServerName = cabinetNode
								.getValueOf("ApplicationName");
						String listSysFolder = cabinetNode
								.getValueOf("ListSysFolder").trim();
						// An empty ListSysFolder defaults to 'Y'; otherwise only its first
						// character is kept.
						char listSysfolderValue = listSysFolder.equals("") ? (char) 'Y'
								: listSysFolder.charAt(0);

						// Any first character other than Y, y, N or n is forced to 'Y'. For
						// example, "X" becomes 'Y', while "no" keeps 'n'.
						if (listSysfolderValue != 'N' && listSysfolderValue != 'n'
								&& listSysfolderValue != 'Y'
								&& listSysfolderValue != 'y')
							listSysfolderValue = (char) 'Y';

						// Parameters 1 to 8, 16, 17, 19 and 20 are inputs. Parameters 9, 10, 11
						// and 18 return values, and 12 to 15 return cursors.
						pstmtUser = con
								.prepareCall("{call PRTConnectCabinet(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
						pstmtUser.setString(1, uName);
						// An empty input string is sent as SQL NULL here and for parameters 3, 16,
						// 17 and 19.
						if (uPass.equals(""))
							pstmtUser.setNull(2, java.sql.Types.VARBINARY);
						else
							pstmtUser.setBytes(2, userPassword);

						if (currentTime.equals(""))
							pstmtUser.setNull(3, java.sql.Types.CHAR);
						else
							pstmtUser.setString(3, currentTime);

						if (cUserExistance != 0)
							pstmtUser.setString(4,
									String.valueOf(cUserExistance));
						else
							pstmtUser.setNull(4, java.sql.Types.CHAR);

						// A new value is drawn on every pass and may be negative. It is sent as
						// parameter 5 and echoed back as UserDBId on success.
						int iUserDBId = new SecureRandom().nextInt();

						pstmtUser.setInt(5, iUserDBId);
						// The static server host name is sent with the login.
						pstmtUser.setString(6, DatabaseTransactionServer.hostName);

						pstmtUser.setShort(7, mainGroupIndexValue);
						pstmtUser.setString(8, String.valueOf(cUserType));
						// Parameters 9 and 10 are read back as Privileges and LockByUser.
						pstmtUser.registerOutParameter(9,
								java.sql.Types.CHAR);
						pstmtUser.registerOutParameter(10,
								java.sql.Types.CHAR);
						// Parameter 11 is the procedure's status code; a negative value means
						// failure.
						pstmtUser.registerOutParameter(11,
								oracle.jdbc.OracleTypes.INTEGER);
						// Cursor 12 lists folders and cursor 13 system folders; 14 and 15 hold the
						// cabinet row and the services.
						pstmtUser.registerOutParameter(12,
								oracle.jdbc.OracleTypes.CURSOR);
						pstmtUser.registerOutParameter(13,
								oracle.jdbc.OracleTypes.CURSOR);
						pstmtUser.registerOutParameter(14,
								oracle.jdbc.OracleTypes.CURSOR);
						pstmtUser.registerOutParameter(15,
								oracle.jdbc.OracleTypes.CURSOR);

						if (loc.equals(""))
							pstmtUser.setNull(16, java.sql.Types.CHAR);
						else
							pstmtUser.setString(16, loc);

						if (sAppServerIP.equals(""))
							pstmtUser.setNull(17, java.sql.Types.CHAR);
						else
							pstmtUser.setString(17, sAppServerIP);

						// Parameter 18 returns the remaining login attempts.
						pstmtUser.registerOutParameter(18,
								oracle.jdbc.OracleTypes.INTEGER);

						if (sAppServerName.equals(""))
							pstmtUser.setNull(19, java.sql.Types.CHAR);
						else
							pstmtUser.setString(19, sAppServerName);
						pstmtUser.setString(20,
								String.valueOf(listSysfolderValue));

						// The timeout is looked up per cabinet, using the CabinetName from the
						// request.
						pstmtUser.setQueryTimeout(ServerProperty
								.getReference().getQueryTimeout(
										cabinetNode.getValueOf("CabinetName")));
						pstmtUser.execute();

						ResultSet foldlist = null;
						ResultSet cablist = null;
						ResultSet srvcList = null;

						// This replaces the buffer created before the license check, which is
						// still empty on this branch.
						output = new StringBuffer(500);
						output.append(xmlGen.createOutputFile("NGOConnectCabinet"));

						String privliges = pstmtUser.getString(9);
						String locByUser = pstmtUser.getString(10);
						int iReturnValue = pstmtUser.getInt(11);
						iLeftLoginAttempt = pstmtUser.getInt(18);
						output.append(xmlGen.writeValueOf("Status",
								String.valueOf(iReturnValue)));

						// LeftLoginAttempts is left out only when the status is -50003.
						if (iReturnValue != -50003)
							output.append(xmlGen.writeValueOf(
									"LeftLoginAttempts",
									String.valueOf(iLeftLoginAttempt)));

						if (iReturnValue < 0) {
							// The clash status is turned into an SQLException carrying the marker
							// text, so the inner catch handles it the same way as a clash raised
							// by the database.
							if (iReturnValue == -50141) {
								throw new SQLException("PK_RANDOMNUMBER");
							}
							// Any other negative status produces only Status, LeftLoginAttempts
							// and Error, with no folder, cabinet or service data.
							output.append(xmlGen.writeValueOf("Error",
									JTSDBError.getMessage(iReturnValue, loc)));
						} else {
							output.append(xmlGen.writeValueOf("UserDBId",
									String.valueOf(iUserDBId)));

							String temp = null;

							// The Oracle cursor out parameter arrives as a ResultSet.
							foldlist = (ResultSet) pstmtUser.getObject(12);
							if (foldlist != null) {
								output.append("<Folders>\n");
								// Only the first row of cursor 12 is read.
								if (foldlist.next()) {
									output.append("<Folder>\n");
									output.append(xmlGen.writeValueOf(
											"FolderIndex",
											foldlist.getString(1)));
									output.append(xmlGen.writeValueOf(
											"ParentFolderIndex",
											foldlist.getString(2)));
									// getString followed by wasNull sends null for an SQL NULL
									// column instead of calling trim on null. The same pattern is
									// used for the other nullable columns.
									temp = foldlist.getString(3);
									output.append(xmlGen.writeValueOf("FolderName",
											foldlist.wasNull() ? null : temp
													.trim()));
									output.append(xmlGen.writeValueOf("OwnerIndex",
											foldlist.getString(4)));
									temp = foldlist.getString(5);
									output.append(xmlGen.writeValueOf(
											"CreationDateTime",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(6);
									output.append(xmlGen.writeValueOf(
											"RevisedDateTime",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(7);
									output.append(xmlGen.writeValueOf(
											"AccessDateTime",
											foldlist.wasNull() ? null : temp
													.trim()));
									output.append(xmlGen.writeValueOf(
											"DataDefIndex",
											foldlist.getString(8)));
									temp = foldlist.getString(9);
									output.append(xmlGen.writeValueOf("AccessType",
											foldlist.wasNull() ? null : temp
													.trim()));
									// getInt returns 0 for SQL NULL, so a missing index is written
									// as "0".
									output.append(xmlGen.writeValueOf(
											"ImageVolumeIndex",
											String.valueOf(foldlist.getInt(10))));

									temp = foldlist.getString(11);
									output.append(xmlGen.writeValueOf("FolderType",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(12);
									output.append(xmlGen.writeValueOf("FolderLock",
											foldlist.wasNull() ? null : temp
													.trim()));
									// Column 13 is skipped, and columns 19, 23 and 27 to 29 are
									// also not written.
									temp = foldlist.getString(14);
									output.append(xmlGen.writeValueOf("Location",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(15);
									output.append(xmlGen.writeValueOf(
											"DeletedDateTime",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(16);
									output.append(xmlGen.writeValueOf(
											"VersionFlag",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(17);
									output.append(xmlGen.writeValueOf(
											"ExpiryDateTime",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(18);
									output.append(xmlGen.writeValueOf("Comment",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(20);
									output.append(xmlGen.writeValueOf(
											"ACL",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(21);
									output.append(xmlGen.writeValueOf(
											"FinalizedFlag",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(22);
									output.append(xmlGen.writeValueOf(
											"FinalizedDateTime",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(24);
									output.append(xmlGen.writeValueOf(
											"ACLMoreFlag",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(25);
									output.append(xmlGen.writeValueOf(
											"LoginUserRights",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(26);
									output.append(xmlGen.writeValueOf(
											"Owner",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(30);
									output.append(xmlGen.writeValueOf(
											"NoOfDocuments",
											foldlist.wasNull() ? null : temp
													.trim()));
									temp = foldlist.getString(31);
									output.append(xmlGen.writeValueOf(
											"NoOfSubFolders",
											foldlist.wasNull() ? null : temp
													.trim()));

									output.append("</Folder>\n");
								}
								foldlist.close();

								// Cursor 13 is fetched only for Y or y; with N or n it is never
								// read.
								if (listSysfolderValue == 'Y'
										|| listSysfolderValue == 'y') {
									// Writing the lists of system folders into
									// the same foldlist result set.
									foldlist = (ResultSet) pstmtUser
											.getObject(13);

									// Every row is written, using the same column layout as cursor
									// 12, inside the same Folders element.
									while (foldlist.next()) {
										output.append("<Folder>\n");
										output.append(xmlGen.writeValueOf(
												"FolderIndex",
												foldlist.getString(1)));
										output.append(xmlGen.writeValueOf(
												"ParentFolderIndex",
												foldlist.getString(2)));
										temp = foldlist.getString(3);
										output.append(xmlGen.writeValueOf("FolderName",
												foldlist.wasNull() ? null
														: temp.trim()));
										output.append(xmlGen.writeValueOf("OwnerIndex",
												foldlist.getString(4)));
										temp = foldlist.getString(5);
										output.append(xmlGen.writeValueOf(
												"CreationDateTime",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(6);
										output.append(xmlGen.writeValueOf(
												"RevisedDateTime",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(7);
										output.append(xmlGen.writeValueOf(
												"AccessDateTime",
												foldlist.wasNull() ? null
														: temp.trim()));
										output.append(xmlGen.writeValueOf(
												"DataDefIndex",
												foldlist.getString(8)));
										temp = foldlist.getString(9);
										output.append(xmlGen.writeValueOf("AccessType",
												foldlist.wasNull() ? null
														: temp.trim()));
										output.append(xmlGen.writeValueOf(
												"ImageVolumeIndex",
												String.valueOf(foldlist
														.getInt(10))));

										temp = foldlist.getString(11);
										output.append(xmlGen.writeValueOf("FolderType",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(12);
										output.append(xmlGen.writeValueOf("FolderLock",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(14);
										output.append(xmlGen.writeValueOf("Location",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(15);
										output.append(xmlGen.writeValueOf(
												"DeletedDateTime",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(16);
										output.append(xmlGen.writeValueOf(
												"VersionFlag",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(17);
										output.append(xmlGen.writeValueOf(
												"ExpiryDateTime",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(18);
										output.append(xmlGen.writeValueOf("Comment",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(20);
										output.append(xmlGen.writeValueOf(
												"ACL",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(21);
										output.append(xmlGen.writeValueOf(
												"FinalizedFlag",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(22);
										output.append(xmlGen.writeValueOf(
												"FinalizedDateTime",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(24);
										output.append(xmlGen.writeValueOf(
												"ACLMoreFlag",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(25);
										output.append(xmlGen.writeValueOf(
												"LoginUserRights",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(26);
										output.append(xmlGen.writeValueOf(
												"Owner",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(30);
										output.append(xmlGen.writeValueOf(
												"NoOfDocuments",
												foldlist.wasNull() ? null
														: temp.trim()));
										temp = foldlist.getString(31);
										output.append(xmlGen.writeValueOf(
												"NoOfSubFolders",
												foldlist.wasNull() ? null
														: temp.trim()));
										output.append("</Folder>\n");
									}
									foldlist.close();
								}
								output.append("</Folders>\n");
							}

							// Unlike cursor 12, this cursor is used without a null check.
							cablist = (ResultSet) pstmtUser.getObject(14);

							// Only the first cabinet row is written.
							if (cablist.next()) {
								output.append("<Cabinet>\n");

								temp = cablist.getString(1);
								output.append(xmlGen.writeValueOf(
										"CabinetName",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(2);
								output.append(xmlGen.writeValueOf(
										"CabinetType",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(3);
								output.append(xmlGen.writeValueOf(
										"CreationDateTime",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(4);
								output.append(xmlGen.writeValueOf(
										"VersionFlag",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(5);
								output.append(xmlGen.writeValueOf(
										"SecurityLevel",
										cablist.wasNull() ? null : temp.trim()));

								temp = cablist.getString(6);
								output.append(xmlGen.writeValueOf(
										"FTSDatabasePath",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(7);
								output.append(xmlGen.writeValueOf(
										"CabinetLockFlag",
										cablist.wasNull() ? null : temp.trim()));

								// The value is converted before wasNull is checked. A NULL gives 0
								// and "0", and wasNull then makes the written value null; a stored
								// 7 is written as "7".
								temp = String.valueOf(cablist.getInt(9));
								output.append(xmlGen.writeValueOf(
										"ImageVolumeIndex",
										cablist.wasNull() ? null : temp.trim()));

								temp = cablist.getString(10);
								output.append(xmlGen.writeValueOf("LoginUserIndex",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(11);
								output.append(xmlGen.writeValueOf(
										"UserPasswordExpire",
										cablist.wasNull() ? null : temp.trim()));
								temp = String.valueOf(cablist.getInt(12));
								output.append(xmlGen.writeValueOf(
										"PasswordExpiryDaysLeft",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(13);
								output.append(xmlGen.writeValueOf("LastLoginTime",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(14);
								output.append(xmlGen.writeValueOf(
										"LastLoginFailureTime",
										cablist.wasNull() ? null : temp.trim()));
								temp = String.valueOf(cablist.getInt(15));
								output.append(xmlGen.writeValueOf(
										"FailureAttemptCount",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(16);
								output.append(xmlGen.writeValueOf("IsMakerCheckerEnabled",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(17);
								output.append(xmlGen.writeValueOf("IsAdmin",
										cablist.wasNull() ? null : temp.trim()));

								temp = cablist.getString(18);
								output.append(xmlGen.writeValueOf("EnableDDTFTS",
										cablist.wasNull() ? null : temp.trim()));
								temp = cablist.getString(19);
								output.append(xmlGen.writeValueOf("AutoPassword",
										cablist.wasNull() ? null : temp.trim()));

								temp = cablist.getString(21);
								output.append(xmlGen.writeValueOf("UserType",
										cablist.wasNull() ? null : temp.trim()));

								// The out-parameter values sit inside Cabinet, so they are missing
								// from the reply when cursor 14 has no row.
								output.append(xmlGen.writeValueOf("Privileges",
										privliges));
								output.append(xmlGen.writeValueOf("LockByUser",
										locByUser));
								output.append("</Cabinet>\n");
							}
							cablist.close();
							srvcList = (ResultSet) pstmtUser.getObject(15);

							// The Services element is written even when the cursor has no rows.
							output.append("<Services>\n");

							while (srvcList.next()) {
								output.append("<Service>\n");

								output.append(xmlGen.writeValueOf("Comment",
										srvcList.getString(1)));
								output.append(xmlGen.writeValueOf("ServiceType",
										srvcList.getString(2)));

								temp = srvcList.getString(3);
								output.append(xmlGen.writeValueOf("HostName",
										srvcList.wasNull() ? null : temp.trim()));
								temp = srvcList.getString(4);
								output.append(xmlGen.writeValueOf("DBName",
										srvcList.wasNull() ? null : temp.trim()));
								output.append(xmlGen.writeValueOf("ServiceIndex",
										srvcList.getString(5)));

								output.append("</Service>\n");
							}
							srvcList.close();
							output.append("</Services>\n");
						}
						userPassword = null;
					}
					// Closes the reply for both the license-mismatch branch and the procedure
					// branch.
					output.append(xmlGen.closeOutputFile("NGOConnectCabinet"));

					retryTransaction = false;

					// The statement is closed on success here; finally repeats the null check, so
					// it is not closed twice.
					if (pstmtUser != null) {
						pstmtUser.close();
						pstmtUser = null;
					}
				} catch (SQLException sqle) {
					// Every SQLException from a pass is logged before it is classified.
					DatabaseTransactionServer.errorlog
							.debug("", sqle);

					// A clash on the generated user DB id is retried a limited number of times
					if (sqle.getMessage() != null
							&& sqle.getMessage().toUpperCase()
									.indexOf("PK_RANDOMNUMBER") > -1) {

						// Because of the pre-increment, clashes 1 to 5 each start a new pass and
						// the sixth produces the -50141 reply, so the procedure runs at most six
						// times.
						if (++trial <= maxTrial) {
							retryTransaction = true;
							// Closed so that the next pass prepares a fresh call with a new random
							// id.
							if (pstmtUser != null) {
								pstmtUser.close();
								pstmtUser = null;
							}
						} else {

							retryTransaction = false;
							// Any partial reply is discarded. errorCode stays 0, so the method
							// returns this reply normally.
							output = new StringBuffer(500);

							output.append(xmlGen
									.createOutputFile("NGOConnectCabinet"));

							output.append(xmlGen.writeValueOf("Status", String
									.valueOf(-50141)));

							output.append(xmlGen.writeValueOf("Error",
									JTSDBError.getMessage(-50141, loc)));

							output.append(xmlGen
									.closeOutputFile("NGOConnectCabinet"));
						}
					} else {
						// Other SQL failures go to the outer catch, which maps them to -1003.
						throw sqle;
					}
				}
			}
		} catch (JTSException jtse) {
			errorCode = jtse.getErrorCode();
			errorMessage = jtse.getMessage();
		} catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errorCode = -1003;
			// Vendor code 0 with SQLState 08S01 gives the JTSSQLError text plus the state. Vendor
			// code 0 with any other state leaves the message null, and a nonzero code uses the
			// driver's message.
			if (sqle.getErrorCode() == 0) {
				if (sqle.getSQLState().equalsIgnoreCase("08S01")) {
					errorMessage = new JTSSQLError(sqle.getSQLState())
							.getMessage()
							+ "(SQL State : " + sqle.getSQLState() + ")";
				}
			} else
				errorMessage = sqle.getMessage();
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			// No message is set, so the JTSException carries a null message.
			errorCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			errorCode = -1001;
		} catch (Exception ex) {
			// Any other exception, for example a NullPointerException subclass not matched above
			// or a runtime failure, is reported as -1000 with its text.
			DatabaseTransactionServer.errorlog.debug("", ex);
			errorCode = -1000;
			errorMessage = ex.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			errorCode = -1000;
			errorMessage = err.toString();
		} finally {
			// Close failures are ignored so that they cannot replace the error being reported.
			try {
				if (pstmtUser != null) {
					pstmtUser.close();
					pstmtUser = null;
				}
			} catch (Exception exp) {
			}
			// Throwing from finally turns any recorded code into the caller's exception, so the
			// return below is reached only when errorCode is 0.
			if (errorCode != 0) {
				throw new JTSException(errorCode, errorMessage);
			}
		}
		// Holds the success reply, the -50199 or negative-status reply, or the exhausted-retry
		// reply.
		return output.toString();
	}
}
