/*
 * Changes a user's password through a database function and returns that user's record as XML. The
 * request's Name, Password and OldPassword values drive it. Policy settings are read from the
 * license and config tables, and the new password is checked against the user's names, a strength
 * rule and each stored history salt. It is then encoded with a fresh salt and passed with the
 * encoded old password to the function, whose cursor is fetched and written out field by field.
 * The work commits only for a non-negative status, and each caught failure is rethrown as a
 * JTSException carrying an error code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.CheckPasswdStr;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Has no fields, so each call works only on its own locals and the connection passed in.
 */
public class NGOChangeUserPassword extends NGOServerInterface {
	/**
	 * Returns the generator's XML document built inside one transaction on the caller's
	 * connection; any error ends as a thrown JTSException instead of a return value.
	 */
	public String execute(Connection connection, XMLParser parserObject, XMLGenerator generatorObject)
			throws JTSException {
		PreparedStatement preparedStatement = null;
		byte[] bytePassword = null;
		String password = null;
		String personalName = null;
		String familyName = null;
		String userName = null;
		int userIndex = 0;
		String passwordSaltOrKey = null;
		String previousPasswordSaltOrKey = null;

		int errorCode = 0;
		String errorMessage = null;
		int passStrWeakCode = 0;
		int minSpecialChar = 0;
		int minPwdlen = 8;

		ResultSet resultSet = null;
		ResultSet rsDBPass = null;

		StringBuffer outputXmlBuffer = null;
		Statement stmt = null;
		String pwdSensitive = null;

		String passwordHistorySaltOrKey = null;
		String passwordSaltOrKeyHistory = null;
		String passwordAlgo = null;

		try {
			// Auto-commit is off so the function call and the fetch of its cursor share one
			// transaction, which PostgreSQL needs for a cursor to be read after the call, and so
			// the change can be rolled back on a negative status.
			connection.setAutoCommit(false);
			// Four parameters bound below in order: user name, encoded new password, encoded old
			// password and the new salt.
			preparedStatement = connection.prepareCall("Select PRTChangeUserPassword(?,?,?,?)");
			String nameValue = parserObject.getValueOf("Name");
			// The trimmed name is used for lookups, while the untrimmed value is what goes to
			// parameter 1; a missing Name would make this throw and end with code -1001.
			userName = nameValue.trim();

			if (nameValue.equals("")) {
				preparedStatement.setNull(1, java.sql.Types.CHAR);
			} else {
				preparedStatement.setString(1, nameValue);
			}
			password = parserObject.getValueOf("Password");
			stmt = connection.createStatement();
			// Stays Y if the license row is absent or the query fails, and passwordAlgo then stays
			// null.
			pwdSensitive = "Y";
			try {
				// Failures in these three settings queries are swallowed, so the defaults hold:
				// sensitivity Y, minimum length 8, no special characters required.
				rsDBPass = stmt.executeQuery("select PwdSensitivity, PasswordAlgorithm  from PDBLicense");
				if (rsDBPass.next()) {
					pwdSensitive = rsDBPass.getString(1).trim();
					passwordAlgo = rsDBPass.getString(2).trim();
					rsDBPass.close();
					rsDBPass = null;
				}
			} catch (Exception n) {
			}

			try {
				rsDBPass = stmt.executeQuery("SELECT Passwordlen FROM PDBUserConfig");
				if (rsDBPass.next()) {
					minPwdlen = rsDBPass.getInt(1);
					rsDBPass.close();
					rsDBPass = null;
				}
			} catch (Exception e1) {
			}

			try {
				rsDBPass = stmt.executeQuery("SELECT MinSpecialCharCount FROM PDBUserConfig");
				if (rsDBPass.next()) {
					minSpecialChar = rsDBPass.getInt(1);
					rsDBPass.close();
					rsDBPass = null;
				}
			} catch (Exception e3) {
			}

			// The lookup, checks and encoding run only for a nonempty new password; an empty one
			// sends SQL null as parameter 2 and leaves the new salt null.
			if (!password.equals("")) {
				// Trimmed, case-insensitive match on the user name; the first matching row gives
				// names, index and current salt.
				PreparedStatement userStmt = connection
						.prepareStatement("Select PersonalName, FamilyName, UserIndex, PasswordSaltOrKey from PDBUser"
								+ " WHERE UPPER(UserName) = UPPER(LTRIM(RTRIM(?)))");
				try {
					userStmt.setString(1, userName);
					resultSet = userStmt.executeQuery();
					if (resultSet.next()) {
						personalName = resultSet.getString(1);
						personalName = personalName != null ? personalName.trim() : null;
						familyName = resultSet.getString(2);
						familyName = familyName != null ? familyName.trim() : null;
						userIndex = resultSet.getInt(3);
						previousPasswordSaltOrKey = resultSet.getString(4);
						resultSet.close();
						resultSet = null;
					} else {
						// An unknown user stops the call with this code before any password check
						// runs.
						int dbErrCode = -50003;
						if (dbErrCode != 0) {
							throw new JTSException(dbErrCode, JTSDBError.getMessage(dbErrCode));
						}
					}
				} finally {
					userStmt.close();
				}

				// User name should not be kept as password for Security Reason
				if (password.trim().equalsIgnoreCase(userName) || password.trim().equalsIgnoreCase(personalName)
						|| password.trim().equalsIgnoreCase(familyName)) {
					errorCode = -50214;
					throw new JTSException(errorCode, JTSDBError.getMessage(errorCode));
				}

				// checking length and special character of password
				passStrWeakCode = new CheckPasswdStr(password.trim()).checkPasswordStrength(minPwdlen, minSpecialChar);
				// A nonzero strength result is used directly as the error code.
				if (passStrWeakCode != 0) {
					throw new JTSException(passStrWeakCode, JTSDBError.getMessage(passStrWeakCode));
				}

				// If several rows come back, the loop below keeps only the last row's history
				// string.
				resultSet = stmt.executeQuery("SELECT PasswordSaltOrKeyHistory FROM UserSecurity WHERE UserIndex = '"
						+ userIndex + "'");

				if (resultSet != null) {
					while (resultSet.next())
						passwordSaltOrKeyHistory = resultSet.getString(1);
					resultSet.close();
					resultSet = null;
				}

				int pos = 0;
				int start = 0;
				// Each entry is the text before a separator, so text after the last separator is
				// not checked; for s1, separator, s2, separator, the new password is encoded and
				// verified first with salt s1, then with s2.
				if (passwordSaltOrKeyHistory != null) {
					// history entries are separated by character code 21
					while ((pos = passwordSaltOrKeyHistory.indexOf(21, start)) != -1) {
						passwordHistorySaltOrKey = passwordSaltOrKeyHistory.substring(start, pos);
						start = pos + 1;
						byte[] Temp = new JTSSecurity().encode(password.trim(), passwordAlgo, passwordHistorySaltOrKey,
								pwdSensitive, ServerProperty.getReference().getCharacterSet());

						PreparedStatement ps = null;
						ResultSet rs = null;
						try {
							// The result is one string split on Char255: the first token is a
							// code, and when it is zero a second token of Y turns it into -50209;
							// any nonzero code is thrown, stopping the change.
							ps = connection.prepareStatement("SELECT VerifyPassword(?,?,?)");
							ps.setInt(1, userIndex);
							ps.setBytes(2, Temp);
							ps.setString(3, "H");
							ps.execute();
							rs = ps.getResultSet();

							if (rs != null && rs.next()) {
								String errorStatus = rs.getString(1);
								StringTokenizer stokenizer = new StringTokenizer(errorStatus, JTSConstant.Char255);
								String value = stokenizer.nextToken().trim();
								int dbErrCode = Integer.parseInt(value);
								if (dbErrCode == 0) {
									value = stokenizer.nextToken().trim();
									if (value.equalsIgnoreCase("Y")) {
										dbErrCode = -50209;
									}
								}
								if (dbErrCode != 0) {
									throw new JTSException(dbErrCode, JTSDBError.getMessage(dbErrCode));
								}
							}
						} finally {
							if (rs != null) {
								ps.close();
								rs = null;
							}
							if (ps != null) {
								ps.close();
								ps = null;
							}
						}
					}
				}

				// A null salt is passed so the encoder picks one, read back with
				// getPasswordSaltOrKey and sent as parameter 4.
				JTSSecurity objPassword = new JTSSecurity();
				bytePassword = objPassword.encode(password.trim(), passwordAlgo, null, pwdSensitive,
						ServerProperty.getReference().getCharacterSet());
				passwordSaltOrKey = objPassword.getPasswordSaltOrKey();
				objPassword = null;
			}

			if (password.equals("")) {
				preparedStatement.setNull(2, java.sql.Types.VARBINARY);
			} else {
				preparedStatement.setBytes(2, bytePassword);
			}
			byte[] byteOldPassword = null;
			String oldPassword = parserObject.getValueOf("OldPassword");
			// The old password is encoded with the salt read from PDBUser, which is loaded only
			// when the new password is nonempty; otherwise that salt is null.
			if (!oldPassword.equals(JTSConstant.Char22)) {
				JTSSecurity objOldPwd = new JTSSecurity();
				byteOldPassword = objOldPwd.encode(oldPassword.trim(), passwordAlgo, previousPasswordSaltOrKey,
						pwdSensitive, ServerProperty.getReference().getCharacterSet());
				objOldPwd = null;
			}
			// An empty OldPassword sends SQL null as parameter 3.
			if (oldPassword.equals("")) {
				preparedStatement.setNull(3, java.sql.Types.VARBINARY);
			} else {
				preparedStatement.setBytes(3, byteOldPassword);
			}

			if (passwordSaltOrKey == null) {
				preparedStatement.setNull(4, java.sql.Types.CHAR);
			} else {
				preparedStatement.setString(4, passwordSaltOrKey);
			}

			preparedStatement.execute();
			outputXmlBuffer = new StringBuffer(500);
			outputXmlBuffer.append(generatorObject.createOutputFile("NGOChangeUserPassword"));

			// Stays -1 unless a status is read, so every path that reads no row ends in rollback.
			int status = -1;
			ResultSet rs = preparedStatement.getResultSet();
			if (rs != null) {
				if (rs.next()) {
					// The function's first column names a cursor; FETCH ALL reads its rows through
					// the shared statement, and only the first row is used.
					ResultSet rs1 = stmt
							.executeQuery("Fetch All In " + "\"" + rs.getString(1) + "\"");

					if (rs1 != null) {
						if (rs1.next()) {
							if (!(rs1.getString(1).equals(""))) {
								// A status that is not a number throws NumberFormatException,
								// reported as -1012.
								status = Integer.parseInt(rs1.getString(1).trim());
								outputXmlBuffer.append(
										generatorObject.writeValueOf("Status", String.valueOf(status)));
								
								if (status < 0) {
									outputXmlBuffer.append(generatorObject.writeValueOf("Error",
											JTSDBError.getMessage(status)));
								} else {
									// The User element is built from fixed column positions 2 to
									// 26; wasNull after each read makes a SQL null write null
									// instead of failing on trim.
									outputXmlBuffer.append("<User>\n");
									String value = rs1.getString(2);
									outputXmlBuffer.append(generatorObject.writeValueOf("UserIndex",
											(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(3);
									outputXmlBuffer.append(generatorObject.writeValueOf("Name",
											(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(4);
									outputXmlBuffer.append(generatorObject.writeValueOf("PersonalName",
											(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(5);
									outputXmlBuffer.append(generatorObject.writeValueOf("FamilyName",
											(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(6);
									outputXmlBuffer
											.append(generatorObject.writeValueOf("CreationDateTime",
													(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(7);
									outputXmlBuffer.append(generatorObject.writeValueOf("ExpiryDateTime",
											(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(8);
									outputXmlBuffer.append(generatorObject.writeValueOf("Privileges",
											(rs1.wasNull()) ? null : value.trim()));
									rs1.getString(9);
									outputXmlBuffer.append(generatorObject.writeValueOf("Account",
											rs1.getString(10)));
									value = rs1.getString(11);
									outputXmlBuffer.append(generatorObject.writeValueOf("Comment",
											(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(12);
									outputXmlBuffer
											.append(generatorObject.writeValueOf("DeletedDateTime",
													(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(13);
									outputXmlBuffer.append(generatorObject.writeValueOf("UserAlive",
											(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(14);
									outputXmlBuffer.append(generatorObject.writeValueOf("MailID",
											(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(15);
									outputXmlBuffer.append(generatorObject.writeValueOf("Fax",
											(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(16);
									outputXmlBuffer.append(generatorObject.writeValueOf("NoteColor",
											(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(17);
									outputXmlBuffer
											.append(generatorObject.writeValueOf("ParentGroupIndex",
													(rs1.wasNull()) ? null : value.trim()));
									value = rs1.getString(18);
									// Columns 19, 21, 22 and 23 are written only when the superior
									// flag is not null, and a flag of G also adds GroupRoleIndex
									// from column 20.
									if (!rs1.wasNull()) {
										outputXmlBuffer.append(
												generatorObject.writeValueOf("SuperiorFlag", "" + value));

										if (value.trim().equalsIgnoreCase("G")) {
											value = rs1.getString(19);
											outputXmlBuffer
													.append(generatorObject.writeValueOf("SuperiorIndex",
															(rs1.wasNull()) ? null : value.trim()));
											value = rs1.getString(20);
											outputXmlBuffer
													.append(generatorObject.writeValueOf("GroupRoleIndex",
															(rs1.wasNull()) ? null : value.trim()));
											value = rs1.getString(21);
											outputXmlBuffer.append(generatorObject.writeValueOf("PasswordNeverExpire", (rs1.wasNull()) ? null : value.trim()));
											value = rs1.getString(22);
											outputXmlBuffer.append(generatorObject.writeValueOf("PasswordExpiryTime", (rs1.wasNull()) ? null : value.trim()));
											value = rs1.getString(23);
                                            outputXmlBuffer.append(generatorObject.writeValueOf("UserLock", (rs1.wasNull()) ? null : value.trim()));
										} else {
											value = rs1.getString(19);
                                            outputXmlBuffer.append(generatorObject.writeValueOf("SuperiorIndex", (rs1.wasNull()) ? null : value.trim()));
                                            value = rs1.getString(21);
                                            outputXmlBuffer.append(generatorObject.writeValueOf("PasswordNeverExpire", (rs1.wasNull()) ? null : value.trim()));
                                            value = rs1.getString(22);
                                            outputXmlBuffer.append(generatorObject.writeValueOf("PasswordExpiryTime", (rs1.wasNull()) ? null : value.trim()));
                                            value = rs1.getString(23);
                                            outputXmlBuffer.append(generatorObject.writeValueOf("UserLock", (rs1.wasNull()) ? null : value.trim()));
										}
									}
									// These three columns are written untrimmed and with no null
									// check.
									outputXmlBuffer.append(
											generatorObject.writeValueOf("UserInbox", rs1.getString(24)));
									outputXmlBuffer.append(
											generatorObject.writeValueOf("UserSentItem", rs1.getString(25)));
									outputXmlBuffer.append(
											generatorObject.writeValueOf("UserTrash", rs1.getString(26)));

									outputXmlBuffer.append("</User>\n");
									rs1.close();
									rs1 = null;
								}
							} else {
								// An empty status rolls back; status stays -1, so the later check
								// rolls back again and no commit happens.
								connection.rollback();
							}
						} else {
							connection.rollback();
						}
					} else {
						connection.rollback();
					}
				} else {
					connection.rollback();
				}
			} else {
				connection.rollback();
			}
			outputXmlBuffer.append(generatorObject.closeOutputFile("NGOChangeUserPassword"));
			// The commit must happen here, before the rollback in finally, which then finds
			// nothing pending.
			if (status < 0)
				connection.rollback();
			else
				connection.commit();
		} catch (JTSException error) {
			// Keeps the exception's own code and message, as raised for unknown users, weak
			// passwords and history matches.
			JTSException propErrObj = error;
			DatabaseTransactionServer.errorlog.debug("", propErrObj);
			errorCode = propErrObj.getErrorCode();
			errorMessage = propErrObj.getMessage();
		} catch (SQLException error) {
			SQLException propErrObj = error;
			DatabaseTransactionServer.errorlog.debug("", propErrObj);
			// Database errors are reported as -1003 with the driver's message.
			errorCode = -1003;
			errorMessage = propErrObj.getMessage();
		} catch (NumberFormatException error) {
			NumberFormatException propErrObj = error;
			DatabaseTransactionServer.errorlog.debug("", propErrObj);
			// No message is set here, so the thrown exception carries a null message.
			errorCode = -1012;
		} catch (NullPointerException error) {
			NullPointerException propErrObj = error;
			DatabaseTransactionServer.errorlog.debug("", propErrObj);
			errorCode = -1001;
		} catch (Exception error) {
			Exception propErrObj = error;
			DatabaseTransactionServer.errorlog.debug("", propErrObj);
			errorCode = -1000;
			errorMessage = propErrObj.toString();
		} catch (Error error) {
			Error propErrObj = error;
			DatabaseTransactionServer.errorlog.debug("", propErrObj);
			errorCode = -1000;
			errorMessage = propErrObj.toString();
		} finally {
			try {
				// Runs on every path and undoes whatever was not committed, including work left
				// when an exception escaped before the commit.
				connection.rollback();
				if (preparedStatement != null)
					preparedStatement.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				// A failure during cleanup replaces any earlier code and message.
				errorCode = -1000;
				errorMessage = e.toString();
			}
			if (errorCode != 0) {
				// Any nonzero code replaces the XML result with an exception; only a clean run
				// reaches the return.
				throw (new JTSException(errorCode, errorMessage));
			}
			return outputXmlBuffer.toString();
		}
	}
}
