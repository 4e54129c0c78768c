/*
 * Registers a new user by binding request values from the parsed XML to the fifteen arguments of
 * the PRTRegisterUser database function, then turning the single string it returns into an XML
 * reply. The password is encoded using a case rule read from PDBLicense, and empty optional fields
 * are passed as SQL NULL. The returned string is split on JTSConstant.Char255: the first token is
 * a status, and on success eight more tokens give the new indexes. The work runs in one
 * transaction that is committed only for a non-negative status, and every caught failure becomes a
 * JTSException carrying a numeric code.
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
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGORegisterUser extends NGOServerInterface {

	/**
	 * The reply is built in this order: open tag, Status, then either Error or the eight index
	 * tags, then the close tag. If the function returns no result set, no row or an empty string,
	 * statusFlag stays -1, the reply holds only the open and close tags, and the transaction is
	 * rolled back.
	 */
	public String execute(Connection connection, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		PreparedStatement pstmtRegistrUser = null;
		int mainCode = 0;
		String subCode = null;
		StringBuffer sbOutputXml = null;

		ResultSet rsLicense = null;
		Statement stmtLicense = null;
		String targetUserName = null;
		String targetUserPassword = null;
		String mainGroupName = null;
		int imageVolumeIndex = 0;
		String personalName = null;
		String familyName = null;
		String mailId = null;
		String fax = null;
		String output = null;
		int statusFlag = -1;

		String strNoteColor = null;
		String strRoleId = null;
		String strSuperior = null;
		String strSuperiorFlag = null;
		String strParentGroupIndex = null;

		int roleId = -1;
		int superiorInt = -1;
		int parentGroupIndex = -1;

		String pwdSensitivity = "N";
		byte byteTargetPassword[] = null;

		try {
			// Autocommit is turned off so the function's changes can be kept or discarded below
			// according to the returned status.
			connection.setAutoCommit(false);

			pstmtRegistrUser = connection
					.prepareStatement("select PRTRegisterUser(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			pstmtRegistrUser.setString(1, xmlParser.getValueOf("UserName")); // 1
			targetUserName = xmlParser.getValueOf("TargetUserName");
			pstmtRegistrUser.setString(2, targetUserName); // 2

			targetUserPassword = xmlParser.getValueOf("TargetUserPassword");

			// Password case sensitivity comes from the license table
			stmtLicense = connection.createStatement();
			try {
				rsLicense = stmtLicense
						.executeQuery("select PwdSensitivity from PDBLicense");

				// With no license row, pwdSensitivity keeps its default N, so the password is
				// upper-cased before encoding.
				if (rsLicense.next()) {
					pwdSensitivity = rsLicense.getString(1).trim();
					rsLicense.close();
				}
			} catch (Exception e) {
				rsLicense.close();
			}
			stmtLicense.close();
			rsLicense = null;
			stmtLicense = null;
			// Only Y keeps the password's case; any other value upper-cases it. Both branches trim
			// first, so a request password of " Abc " is encoded from the bytes of Abc when
			// case-sensitive and of ABC otherwise, in the server character set.
			if (pwdSensitivity.equalsIgnoreCase("Y")) {
				byteTargetPassword = JTSSecurity.encode(targetUserPassword
						.trim().getBytes(
								ServerProperty.getReference()
										.getCharacterSet()));
			} else {
				byteTargetPassword = JTSSecurity.encode(targetUserPassword
						.trim()
						.toUpperCase()
						.getBytes(
								ServerProperty.getReference()
										.getCharacterSet()));
			}
			// The check is on the untrimmed request value, so only a truly empty password becomes
			// NULL; a password of blanks is sent as the encoding of zero bytes.
			if ("".equals(targetUserPassword))
				pstmtRegistrUser
						.setNull(3, java.sql.Types.VARBINARY);
			else
				pstmtRegistrUser.setBytes(3, byteTargetPassword);

			mainGroupName = xmlParser.getValueOf("MainGroupName");
			pstmtRegistrUser.setString(4, mainGroupName); // 4

			if (((xmlParser.getValueOf("CurrentDateTime")).equals("")))
				pstmtRegistrUser.setNull(5, Types.CHAR); // 5
			else
				pstmtRegistrUser.setString(5, xmlParser
						.getValueOf("CurrentDateTime"));

			// ImageVolumeIndex has no empty check, so an empty or non-numeric value raises
			// NumberFormatException and ends in code -1012.
			imageVolumeIndex = Integer.parseInt(xmlParser
					.getValueOf("ImageVolumeIndex"));
			pstmtRegistrUser.setInt(6, imageVolumeIndex); // 6

			personalName = xmlParser.getValueOf("PersonalName");
			if ((personalName.equals("")))
				pstmtRegistrUser.setNull(7, Types.CHAR); // 7
			else
				pstmtRegistrUser.setString(7, personalName);

			familyName = xmlParser.getValueOf("FamilyName");
			if ((familyName.equals("")))
				pstmtRegistrUser.setNull(8, Types.CHAR); // 8
			else
				pstmtRegistrUser.setString(8, familyName);

			mailId = xmlParser.getValueOf("MailId");
			if (mailId.equals(""))
				pstmtRegistrUser.setNull(9, Types.CHAR); // 9
			else
				pstmtRegistrUser.setString(9, mailId);

			fax = xmlParser.getValueOf("Fax");
			if (fax.equals(""))
				pstmtRegistrUser.setNull(10, Types.CHAR); // 10
			else
				pstmtRegistrUser.setString(10, fax);

			strNoteColor = xmlParser.getValueOf("NoteColor");
			if (strNoteColor.equals(""))
				pstmtRegistrUser.setNull(11, Types.INTEGER); // 11
			else
				pstmtRegistrUser.setInt(11, Integer.parseInt(strNoteColor));

			strRoleId = xmlParser.getValueOf("RoleId");
			// An empty RoleId maps to -1, and any negative value, given or defaulted, is passed as
			// NULL, while 0 is bound as a real id. Superior and ParentGroupIndex below follow the
			// same rule.
			roleId = (strRoleId.equals("") ? -1 : Integer.parseInt(strRoleId));
			if (roleId >= 0)
				pstmtRegistrUser.setInt(12, roleId); // 12
			else
				pstmtRegistrUser.setNull(12, Types.INTEGER);

			strSuperior = xmlParser.getValueOf("Superior");
			superiorInt = (strSuperior.equals("") ? -1 : Integer
					.parseInt(strSuperior));
			if (superiorInt >= 0)
				pstmtRegistrUser.setInt(13, superiorInt); // 13
			else
				pstmtRegistrUser.setNull(13, Types.INTEGER);

			strSuperiorFlag = xmlParser.getValueOf("SuperiorFlag");
			if ((strSuperiorFlag.equals("")))
				pstmtRegistrUser.setNull(14, Types.CHAR); // 14
			else
				pstmtRegistrUser.setString(14, strSuperiorFlag);

			strParentGroupIndex = xmlParser.getValueOf("ParentGroupIndex");
			parentGroupIndex = (strParentGroupIndex.equals("") ? -1
					: Integer.parseInt(strParentGroupIndex));
			if (parentGroupIndex >= 0)
				pstmtRegistrUser.setInt(15, parentGroupIndex); // 15
			else
				pstmtRegistrUser.setNull(15, Types.INTEGER);

			pstmtRegistrUser.execute();

			String strTmpMainTag = new String("NGORegisterUser");
			sbOutputXml = new StringBuffer();
			sbOutputXml.append(xmlGen.createOutputFile(strTmpMainTag));

			String strResult = "";
			statusFlag = -1;
			ResultSet regRes = pstmtRegistrUser.getResultSet();
			if (regRes != null) {
				if (regRes.next()) {
					strResult = regRes.getString(1);
					if (!strResult.equals("")) {
						StringTokenizer st = new StringTokenizer(strResult,
								JTSConstant.Char255);

						// The first token is the status. If the string holds fewer tokens than the
						// success branch reads, nextToken throws and the call ends in code -1000.
						statusFlag = Integer.parseInt(st.nextToken().trim());
						sbOutputXml.append(xmlGen.writeValueOf("Status",
								String.valueOf(statusFlag)));
						// A negative status is turned into text by JTSDBError, and no index tokens
						// are read.
						if (statusFlag < 0) {
							output = JTSDBError.getMessage(statusFlag);
							sbOutputXml.append(xmlGen.writeValueOf("Error",
									output));
						}

						if (statusFlag >= 0) {
							int mainGroupIndex = Integer.parseInt(st
									.nextToken().trim());
							sbOutputXml.append(xmlGen.writeValueOf(
									"MainGroupIndex", String
											.valueOf(mainGroupIndex)));
							int targetUserIndex1 = Integer.parseInt(st
									.nextToken().trim());
							sbOutputXml.append(xmlGen.writeValueOf(
									"TargetUserIndex", String
											.valueOf(targetUserIndex1)));
							int userFolderIndex = Integer.parseInt(st
									.nextToken().trim());
							sbOutputXml.append(xmlGen.writeValueOf(
									"HomeFolderIndex", String
											.valueOf(userFolderIndex)));
							int userInbox = Integer.parseInt(st
									.nextToken().trim());
							sbOutputXml.append(xmlGen.writeValueOf(
									"UserInbox", String.valueOf(userInbox)));
							int userSentItem = Integer.parseInt(st
									.nextToken().trim());
							sbOutputXml.append(xmlGen.writeValueOf(
									"UserSentItem", String
											.valueOf(userSentItem)));
							int userTrash = Integer.parseInt(st
									.nextToken().trim());
							sbOutputXml.append(xmlGen.writeValueOf(
									"UserTrash", String.valueOf(userTrash)));
							int startFolderIndex = Integer
									.parseInt(st.nextToken().trim());
							sbOutputXml.append(xmlGen.writeValueOf(
									"StartFolderIndex", String
											.valueOf(startFolderIndex)));
							int actionItemsFolderIndex = Integer
									.parseInt(st.nextToken().trim());
							sbOutputXml.append(xmlGen.writeValueOf(
									"ActionItemFolderIndex", String
											.valueOf(actionItemsFolderIndex)));
						}
					}
				}
			}

			sbOutputXml.append(xmlGen.closeOutputFile("NGORegisterUser"));
			// The commit comes only after the whole reply is built, so a parse failure in the
			// tokens above leaves the registration uncommitted.
			if (statusFlag >= 0) {
				connection.commit();
			} else {
				connection.rollback();
			}

		} catch (SQLException e) {
			// Each exception type maps to its own main code: -1003 for SQL errors with the driver
			// message, -1012 for bad numbers, -1001 for null values, and -1000 for anything else,
			// Errors included.
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1003;
			subCode = e.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		} finally {
			// This block runs on every path: the rollback discards anything left uncommitted,
			// including failed work, and then the call statement is closed. A failure here
			// overrides mainCode with -1000.
			try {
				connection.rollback();
				if (pstmtRegistrUser != null)
					pstmtRegistrUser.close();
			} catch (Exception ex) {
				DatabaseTransactionServer.errorlog.debug("", ex);
				mainCode = -1000;
				subCode = ex.toString();
			}
			// Because this throw and the return sit in finally, they decide the method's outcome;
			// on success the built XML is returned.
			if (mainCode != 0) {
				throw new JTSException(mainCode, subCode);
			}
			return sbOutputXml.toString();
		}
	}

}
