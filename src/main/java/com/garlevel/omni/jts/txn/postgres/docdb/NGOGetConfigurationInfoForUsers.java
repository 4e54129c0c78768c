/*
 * Builds a login-settings response. It checks the user through the PRTCheckUser database function
 * and, on a non-negative status, reads the PwdSensitivity and FTLCHECK columns of PDBLicense and
 * the password and login rules of PDBUserConfig. Each value is written as its own XML element,
 * followed by a Status element; a negative status writes Status and an error message instead.
 * Failures are mapped to numeric codes and raised as a JTSException after the statements are
 * closed.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

//This class is used for making procedure call for method "NGOGetConfigurationInfoForUsers" 
public class NGOGetConfigurationInfoForUsers extends NGOServerInterface{

	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException {
		StringBuffer outputXML = null;
		CallableStatement callableStatement = null;
		int retCode = 0;
		String errorDescription = null;
		ResultSet resObj = null;
		Statement objStatement = null;
		// mainCode starts at 0, so if PRTCheckUser returns no row or an empty string, the settings
		// are still read and Status 0 is reported.
		int mainCode = 0;
		String outputMessage = null;
		String strUserIndex = null;
		String strGroupIndex = null;
		try {
			con.setAutoCommit(false);
			// A non-numeric UserDBId has no dedicated handler in this method and is reported
			// through the general Exception branch as code -1000.
			int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			callableStatement = con.prepareCall("select PRTCheckUser(?,?)");
			callableStatement.setInt(1, userDBId);
			callableStatement.setString(2, DatabaseTransactionServer.hostName);
			callableStatement.execute();
			resObj = callableStatement.getResultSet();
			outputXML = new StringBuffer(500);
			outputXML.append(xmlGen.createOutputFile("NGOGetConfigurationInfoForUsers"));
			if (resObj != null && resObj.next()) {
				outputMessage = resObj.getString(1);
				if (! outputMessage.equals("")) {
					StringTokenizer st = new StringTokenizer(outputMessage, JTSConstant.Char255);
					strUserIndex = "";
					if(st.hasMoreTokens()){
						mainCode =  Integer.parseInt((st.nextToken()).trim());
						if (mainCode >= 0) {
							if (st.hasMoreTokens()) {
								// The user and group indexes are parsed but not written to the
								// response. If only one token follows the status, the second
								// nextToken throws NoSuchElementException, giving code -1000.
								strUserIndex = st.nextToken();
								strGroupIndex = st.nextToken();
							}
						}
					}
				}
			}
			if (mainCode >= 0) {
				objStatement = con.createStatement();
				resObj = objStatement.executeQuery("SELECT PwdSensitivity,FTLCHECK FROM PDBLicense");
				// Only the first row of PDBLicense is read, and wasNull keeps trim from being
				// called on a SQL NULL.
				if (resObj != null && resObj.next()) {
					String strPwdSensitivity = resObj.getString(1);
					outputXML.append(xmlGen.writeValueOf("Sensitivity", resObj.wasNull()?null:strPwdSensitivity.trim()));
					outputXML.append("\n");
					String strFTLCheck = resObj.getString(2);
					outputXML.append(xmlGen.writeValueOf("FTLCheck", resObj.wasNull()?null:strFTLCheck.trim()));
					outputXML.append("\n");
				}
				resObj = objStatement.executeQuery("SELECT PasswordLen, PasswordHistoryCount, "
						+ "LoggedinAttemptCount, MinSpecialCharCount, PasswordExpiryWarnTime, "
						+ "PasswordDisable, PasswordDisableTime, DisableIdleUser, LoginPeriod"
						+ ",DormantWarnTime,DormantWarnTimeFlag FROM PDBUserConfig");
				if (resObj != null && resObj.next()) {
					// Columns read with getShort or getInt turn a SQL NULL into 0, while
					// String.valueOf turns a NULL from getString into the text "null".
					outputXML.append(xmlGen.writeValueOf("PasswordLength", String.valueOf(resObj.getShort(1))));
					outputXML.append("\n");
					outputXML.append(xmlGen.writeValueOf("PasswordHistoryCount", String.valueOf(resObj.getShort(2))));
					outputXML.append("\n");
					outputXML.append(xmlGen.writeValueOf("LoggedinAttemptCount", String.valueOf(resObj.getShort(3))));
					outputXML.append("\n");
					outputXML.append(xmlGen.writeValueOf("SpecialCharacterCount", String.valueOf(resObj.getShort(4))));
					outputXML.append("\n");
					outputXML.append(xmlGen.writeValueOf("ExpiryWarnTime", String.valueOf(resObj.getInt(5))));
					outputXML.append("\n");
					outputXML.append(xmlGen.writeValueOf("PasswordDisableFlag", String.valueOf(resObj.getString(6))));
					outputXML.append("\n");
					outputXML.append(xmlGen.writeValueOf("PasswordDisableTime", String.valueOf(resObj.getInt(7))));
					outputXML.append("\n");
					outputXML.append(xmlGen.writeValueOf("DisableIdleUser", String.valueOf(resObj.getString(8))));
					outputXML.append("\n");
					outputXML.append(xmlGen.writeValueOf("LoginPeriod", String.valueOf(resObj.getInt(9))));
					outputXML.append("\n");
					outputXML.append(xmlGen.writeValueOf("DormantWarnTime", String.valueOf(resObj.getInt(10))));
					outputXML.append("\n");
					outputXML.append(xmlGen.writeValueOf("DormantWarnTimeFlag", String.valueOf(resObj.getString(11))));
					outputXML.append("\n");
				}
				// On success Status is written after the settings, whereas the failure branch
				// writes it first.
				outputXML.append(xmlGen.writeValueOf("Status", String.valueOf(mainCode)));
				outputXML.append("\n");
				resObj.close();
				objStatement.close();
			} else {
				outputXML.append(xmlGen.writeValueOf("Status", String.valueOf(mainCode)));
				// This form of JTSDBError.getMessage receives the connection and userDBId along
				// with the status code.
				outputXML.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(mainCode, con, userDBId)));
			}
			outputXML.append(xmlGen.closeOutputFile("NGOGetConfigurationInfoForUsers"));
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			retCode = -1003;
			// A zero vendor error code makes the message come from JTSSQLError for the SQLState,
			// with the state appended in parentheses.
			if (e.getErrorCode() == 0) {
				errorDescription = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			} else {
				errorDescription = e.getMessage();
			}
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			retCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			retCode = -1000;
			errorDescription = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			retCode = -1000;
			errorDescription = e.toString();
		} finally {
			// Close failures are swallowed so they never replace the result or the error code set
			// above.
			try {
				if (callableStatement != null) {
					callableStatement.close();
				}
				if (resObj != null) {
					resObj.close();
				}
				if (objStatement != null) {
					objStatement.close();
				}
			} catch (Exception e) {}
			// Throwing here is the only way a failure reaches the caller; outputXML is returned
			// only when retCode stayed 0.
			if (retCode != 0) {
				throw new JTSException(retCode, errorDescription);
			}
		}
		return outputXML.toString();
	}
}
