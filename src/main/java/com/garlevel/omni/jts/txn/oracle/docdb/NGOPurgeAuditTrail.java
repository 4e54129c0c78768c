/*
 * Calls PRTPurgeAuditTrail with a date range, a category and a list of action ids, and returns its
 * status as XML. Empty filters go to the procedure as SQL NULL, and the action ids are joined into
 * one parenthesised string. A negative status adds an Error message. Failures are thrown as
 * JTSException after the statement is closed.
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

public class NGOPurgeAuditTrail extends NGOServerInterface {
	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGenerator) throws JTSException {
		StringBuffer sOutputXML = null;
		CallableStatement cstmt = null;
		int psErrorCode = 0;
		String psErrorMessage = null;
		try {
			sXMLParser.getValueOf("CabinetName");
			int userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
			String sDateFrom = sXMLParser.getValueOf("DateFrom");
			String sDateTo = sXMLParser.getValueOf("DateTo");
			int indx = 0;
			int fieldCount = 0;

			cstmt = con.prepareCall("{call PRTPurgeAuditTrail(?,?,?,?,?,?,?)}");
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			// Empty DateFrom and DateTo values are sent as SQL NULL; non-empty dates are passed
			// untrimmed, in whatever text form the request holds.
			if (sDateFrom.equals("")) {
				cstmt.setNull(3, Types.CHAR);
			} else {
				cstmt.setString(3, sDateFrom);
			}
			if (sDateTo.equals("")) {
				cstmt.setNull(4, Types.CHAR);
			} else {
				cstmt.setString(4, sDateTo);
			}

			// Slot 5 is the only output and carries back the status that is read after execute.
			cstmt.registerOutParameter(5, Types.INTEGER);

			String sCategory = sXMLParser.getValueOf("Category");
			if (sCategory.equals("")) {
				cstmt.setNull(6, Types.CHAR);
			} else {
				cstmt.setString(6, sCategory.trim());
			}

			// Action ids are joined into one list string: getFirstValueOf reads the first id, then
			// getNextValueOf reads each remaining one, so ids 5, 7 and 9 give "(5,7,9)".
			fieldCount = sXMLParser.getNoOfFields("ActionId");
			if (fieldCount > 0) {
				sOutputXML = new StringBuffer(500);
				sOutputXML.append("(");
				sOutputXML.append(sXMLParser.getFirstValueOf("ActionId", indx));
				while (fieldCount > 1) {
					sOutputXML.append(",");
					sOutputXML.append(sXMLParser.getNextValueOf("ActionId"));
					--fieldCount;
				}
				sOutputXML.append(")");
				String tempStr = sOutputXML.toString();
				cstmt.setString(7, tempStr);
				sOutputXML = null;
			} else {
				// With no ActionId fields, slot 7 is NULL rather than "()".
				cstmt.setNull(7, Types.CHAR);
			}

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName")));

			cstmt.execute();

			int status = cstmt.getInt(5);

			sOutputXML = new StringBuffer(100);
			sOutputXML.append(sXMLGenerator.createOutputFile("NGOPurgeAuditTrail"));
			sOutputXML.append(sXMLGenerator.writeValueOf("Status", String.valueOf(status)));
			// Only a negative status adds an Error; zero or positive returns Status alone.
			if (status < 0) {
				sOutputXML.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			}
			sOutputXML.append(sXMLGenerator.closeOutputFile("NGOPurgeAuditTrail"));
		} catch (SQLException sqlException) {
			DatabaseTransactionServer.errorlog.debug("", sqlException);
			psErrorCode = -1003;
			// With no vendor error code, the message comes from the SQLSTATE lookup, with the
			// state appended.
			if (sqlException.getErrorCode() == 0) {
				psErrorMessage = new JTSSQLError(sqlException.getSQLState()).getMessage();
				psErrorMessage = (psErrorMessage + "(SQL State : " + sqlException.getSQLState() + ")");
			} else {
				psErrorMessage = sqlException.getMessage();
			}
		} catch (NumberFormatException ae) {
			DatabaseTransactionServer.errorlog.debug("", ae);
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
			// Throwing after the close releases the statement on every path; on success control
			// reaches the return below.
			if (psErrorCode != 0) {
				throw new JTSException(psErrorCode, psErrorMessage);
			}
		}
		String sXML = sOutputXML.toString();
		return sXML;
	}
}
