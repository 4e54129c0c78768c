/*
 * Checks the stored user limits against their encrypted copies and, only if all three match, calls
 * PRTProcessUserLicense for a list of users. The limits for fixed, external portal and internal
 * portal users come from the first row read from PDBLicense. A mismatch yields status -50199
 * without calling the procedure. On a non-negative status the reply lists, from two result-set
 * outputs, the users modified and the users that failed with their status codes. Errors map to
 * negative codes, thrown as JTSException after the callable statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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

public class NGOProcessUserLicense extends NGOServerInterface {

	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGenerator) throws JTSException {
		CallableStatement cstmt = null;
		int psErrorCode = 0;
		String psErrorMessage = null;

		String sOutputXML = null;
		StringBuffer outputSB = null;

		int noOfFixedUsers = 0;
		int noOfExternalPortalUsers = 0;
		int noOfInternalPortalUsers = 0;

		ResultSet userListRS = null;
		Statement stmt = null;

		String sEncrFixedUsers = "";
		String sEncrExternalPortalUsers = "";
		String sEncrInternalPortalUsers = "";

		try {
			// A non-numeric UserDBId makes parseInt throw, which ends the call with -1012.
			int userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));

			stmt = con.createStatement();
			// Locale stays 0; it is only passed through to the encryption comparisons.
			int locale = 0;
			try {
				userListRS = stmt.executeQuery(
						"select MaxNoOfFixedUsers, EncrFixedUsers,MaxNoOfExternalPortalUsers,EncrExternalPortalUsers, MaxNoOfInternalPortalUsers,EncrInternalPortalUsers from PDBLicense");
				// Only the first PDBLicense row is used. With no row the counts stay 0 and the
				// encrypted strings stay empty, and the checks below compare those values.
				if (userListRS.next()) {
					noOfFixedUsers = userListRS.getInt(1);
					sEncrFixedUsers = userListRS.getString(2);

					noOfExternalPortalUsers = userListRS.getInt(3);
					sEncrExternalPortalUsers = userListRS.getString(4);

					noOfInternalPortalUsers = userListRS.getInt(5);
					sEncrInternalPortalUsers = userListRS.getString(6);
					userListRS.close();
				}

			} catch (Exception e) {
				userListRS.close();
			}

			stmt.close();

			// Verify each licensed user count against its encrypted value
			JTSEncryption sEnc = new JTSEncryption();
			// Each count is checked against its encrypted counterpart under the server character
			// set; a result of 1 counts as a match. A NULL encrypted column makes trim throw
			// NullPointerException, which is reported as -1001 "Invalid License Information".
			int noOfFixedUsersStatus = sEnc.compareLocaleString(locale, noOfFixedUsers, sEncrFixedUsers.trim(),
					ServerProperty.getReference().getCharacterSet());
			int noOfExternalPortalUsersStatus = sEnc.compareLocaleString(locale, noOfExternalPortalUsers,
					sEncrExternalPortalUsers.trim(), ServerProperty.getReference().getCharacterSet());
			int noOfInternalPortalUsersStatus = sEnc.compareLocaleString(locale, noOfInternalPortalUsers,
					sEncrInternalPortalUsers.trim(), ServerProperty.getReference().getCharacterSet());

			int status;
			// If any one of the three checks is not 1, the status is -50199 and the procedure is
			// never called, so cstmt stays null.
			if ((noOfFixedUsersStatus != 1) || (noOfExternalPortalUsersStatus != 1)
					|| (noOfInternalPortalUsersStatus != 1)) {
				status = -50199;
			} else {
				String sProcessType = sXMLParser.getValueOf("ProcessType");
				String sUserList = sXMLParser.getValueOf("UserList");
				String sUserType = sXMLParser.getValueOf("UserType");

				// An empty UserType defaults to 'U'; otherwise only its first character is sent,
				// so "External" becomes 'E'.
				char cUserType = sUserType.equals("") ? 'U' : sUserType.charAt(0);

				cstmt = con.prepareCall("{call PRTProcessUserLicense(?,?,?,?,?,?,?,?)}");
				cstmt.setInt(1, userDBId);
				cstmt.setString(2, DatabaseTransactionServer.hostName);
				cstmt.setString(3, sProcessType);
				cstmt.setString(4, sUserList);
				cstmt.setString(6, String.valueOf(cUserType));

				// Slot 5 returns the status as an integer (type code 4). Slots 7 and 8 are read
				// back below as ResultSet objects of modified and failed users. Slot 6 is input
				// only.
				cstmt.registerOutParameter(5, 4);
				cstmt.registerOutParameter(7, -10);
				cstmt.registerOutParameter(8, -10);

				cstmt.setQueryTimeout(
						ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName")));

				cstmt.execute();
				status = cstmt.getInt(5);
			}

			outputSB = new StringBuffer(500);
			outputSB.append(sXMLGenerator.createOutputFile("NGOProcessUserLicense"));
			outputSB.append(sXMLGenerator.writeValueOf("Status", String.valueOf(status)));
			// Any non-zero status, positive ones included, adds an Error message looked up for
			// this user.
			if (status != 0) {
				outputSB.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			}

			// The user lists are read only for non-negative statuses, which also implies the
			// procedure ran and cstmt is set.
			if (status >= 0) {
				ResultSet usersModifiedRS = (ResultSet) cstmt.getObject(7);

				outputSB.append("<UsersModified>\n");
				if (usersModifiedRS != null) {
					String tempStr;
					// Each row writes UserIndex, UserName and UserType. wasNull is checked after
					// getString, so a NULL column is written as null instead of being trimmed.
					while (usersModifiedRS.next()) {
						tempStr = usersModifiedRS.getString(1);
						outputSB.append(sXMLGenerator.writeValueOf("UserIndex",
								usersModifiedRS.wasNull() ? null : tempStr.trim()));
						tempStr = usersModifiedRS.getString(2);
						outputSB.append(sXMLGenerator.writeValueOf("UserName",
								usersModifiedRS.wasNull() ? null : tempStr.trim()));
						tempStr = usersModifiedRS.getString(3);
						outputSB.append(sXMLGenerator.writeValueOf("UserType",
								usersModifiedRS.wasNull() ? null : tempStr.trim()));
					}
					outputSB.append("</UsersModified>\n");
					usersModifiedRS.close();
					usersModifiedRS = null;
				}

				// Failed users follow the same pattern, with column 3 reported as StatusCode.
				ResultSet prohibitedUsersRS = (ResultSet) cstmt.getObject(8);
				outputSB.append("<FailedUsers>\n");
				if (prohibitedUsersRS != null) {
					String tempStr;
					while (prohibitedUsersRS.next()) {
						tempStr = prohibitedUsersRS.getString(1);
						outputSB.append(sXMLGenerator.writeValueOf("UserIndex",
								prohibitedUsersRS.wasNull() ? null : tempStr.trim()));
						tempStr = prohibitedUsersRS.getString(2);
						outputSB.append(sXMLGenerator.writeValueOf("UserName",
								prohibitedUsersRS.wasNull() ? null : tempStr.trim()));
						tempStr = prohibitedUsersRS.getString(3);
						outputSB.append(sXMLGenerator.writeValueOf("StatusCode",
								prohibitedUsersRS.wasNull() ? null : tempStr.trim()));
					}
					outputSB.append("</FailedUsers>\n");
					prohibitedUsersRS.close();
					prohibitedUsersRS = null;
				}
			}

			outputSB.append(sXMLGenerator.closeOutputFile("NGOProcessUserLicense"));
		} catch (SQLException sqlException) {
			DatabaseTransactionServer.errorlog.debug("", sqlException);
			psErrorCode = -1003;
			if (sqlException.getErrorCode() == 0) {
				psErrorMessage = new JTSSQLError(sqlException.getSQLState()).getMessage();
				psErrorMessage = (psErrorMessage + "(SQL State : " + sqlException.getSQLState() + ")");
			} else {
				psErrorMessage = sqlException.getMessage();
			}
		} catch (NumberFormatException ae) {
			psErrorCode = -1012;
		} catch (NullPointerException nf1) {
			DatabaseTransactionServer.errorlog.debug("", nf1);
			// A NullPointerException anywhere in the try block is reported as invalid license
			// information.
			psErrorCode = -1001;
			psErrorMessage = "Invalid License Information";
		} catch (Exception e) {
			psErrorCode = -1000;
			psErrorMessage = e.toString();
		} catch (Error e1) {
			psErrorCode = -1000;
			psErrorMessage = e1.toString();
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch (Exception e) {
				// ignored
			}
			if (psErrorCode != 0) {
				throw new JTSException(psErrorCode, psErrorMessage);
			}
			// This is reached only when no error code was set, so outputSB then holds the full
			// reply.
			sOutputXML = outputSB.toString();
		}
		return sOutputXML;

	}
}
