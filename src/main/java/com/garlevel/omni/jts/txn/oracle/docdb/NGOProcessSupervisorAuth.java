/*
 * Calls the PRTProcessSupervisorAuth stored procedure for one user and returns the outcome as XML.
 * The request supplies UserDBId, AuthorizationFlag and CabinetName. The reply holds Status plus
 * either an Error text or the flag the procedure returns. Failures become negative codes, thrown
 * as JTSException once the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOProcessSupervisorAuth extends NGOServerInterface {
	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGenerator) throws JTSException {
		StringBuffer sOutputXML = null;
		CallableStatement cstmt = null;
		int psErrorCode = 0;
		String psErrorMessage = null;
		try {
			int userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
			String sAuthorizationFlag = sXMLParser.getValueOf("AuthorizationFlag");

			cstmt = con.prepareCall("{call PRTProcessSupervisorAuth(?,?,?,?)}");
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			// An empty AuthorizationFlag is passed as SQL NULL rather than as an empty string.
			if (sAuthorizationFlag.equals("")) {
				cstmt.setNull(3, Types.CHAR);
			} else {
				cstmt.setString(3, sAuthorizationFlag);
			}

			// Slot 3 is both input and output: the procedure can overwrite the flag, and that
			// returned value is what the reply reports on success.
			cstmt.registerOutParameter(3, Types.CHAR);
			cstmt.registerOutParameter(4, Types.INTEGER);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName")));

			cstmt.execute();

			int status = cstmt.getInt(4);

			sOutputXML = new StringBuffer(500);
			sOutputXML.append(sXMLGenerator.createOutputFile("NGOProcessSupervisorAuth"));
			sOutputXML.append(sXMLGenerator.writeValueOf("Status", String.valueOf(status)));
			// A negative status is turned into a message for this user; zero or positive instead
			// reports the flag read back from slot 3.
			if (status < 0) {
				sOutputXML.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			} else {
				sOutputXML.append(sXMLGenerator.writeValueOf("AuthorizationFlag", cstmt.getString(3)));
			}
			sOutputXML.append(sXMLGenerator.closeOutputFile("NGOProcessSupervisorAuth"));
		} catch (SQLException sqlException) {
			DatabaseTransactionServer.errorlog.debug("", sqlException);
			psErrorCode = -1003;
			// A vendor error code of 0 means there is no database-specific code, so the text comes
			// from the SQLSTATE lookup with the state appended; otherwise the driver's own message
			// is used.
			if (sqlException.getErrorCode() == 0) {
				psErrorMessage = new JTSSQLError(sqlException.getSQLState()).getMessage();
				psErrorMessage = (psErrorMessage + "(SQL State : " + sqlException.getSQLState() + ")");
			} else {
				psErrorMessage = sqlException.getMessage();
			}
		} catch (NumberFormatException ae) {
			DatabaseTransactionServer.errorlog.debug("", ae);
			// A non-numeric UserDBId ends here, with code -1012 and no message.
			psErrorCode = -1012;
		} catch (NullPointerException nf1) {
			DatabaseTransactionServer.errorlog.debug("", nf1);
			psErrorCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			psErrorCode = -1000;
			psErrorMessage = e.toString();
		} catch (Error e1) {
			DatabaseTransactionServer.errorlog.debug("", e1);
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
			// Throwing here, after the close, releases the statement on every path; on success
			// control falls through to return the built XML.
			if (psErrorCode != 0) {
				throw new JTSException(psErrorCode, psErrorMessage);
			}
		}
		String sXML = sOutputXML.toString();

		return sXML;
	}
}
