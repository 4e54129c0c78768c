/*
 * Calls PRTPurgeLog with filters taken from the request and returns the procedure's status as XML.
 * Four repeated fields (ActionId, GroupUserIndex, ActionLogId, ObjectIndex) are each joined into
 * one parenthesised, comma-separated string. The scalar filters GroupUserFlag, ObjectType,
 * DateFrom and DateTo are trimmed. A list with no fields, or an empty scalar value, is bound as
 * SQL NULL. One buffer is reused for each list and then for the reply, and failures become
 * negative codes thrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOPurgeLog extends NGOServerInterface {
	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGenerator) throws JTSException {
		int psErrorCode = 0;
		int status = 0;
		String psErrorMessage = null;
		String sXML = null;
		StringBuffer sOutputXML = null;
		CallableStatement cstmt = null;
		try {
			// The call is prepared before UserDBId is parsed, so a non-numeric id still leaves a
			// statement for the finally block to close.
			cstmt = con.prepareCall("{call PRTPurgeLog(?,?,?,?,?,?,?,?,?,?,?)}");
			String sTemp = null;
			int fieldCount = 0;
			int userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);

			fieldCount = sXMLParser.getNoOfFields("ActionId");
			if (fieldCount > 0) {
				sOutputXML = new StringBuffer(500);
				sOutputXML.append("(");
				// A comma is added only while more ids remain, so ids 4 and 6 give "(4,6)".
				while (fieldCount > 0) {
					sOutputXML.append(sXMLParser.getNextValueOf("ActionId"));
					if (fieldCount > 1) {
						sOutputXML.append(",");
					}
					--fieldCount;
				}
				sOutputXML.append(")");
				sTemp = sOutputXML.toString();
				cstmt.setString(3, sTemp);
			} else {
				cstmt.setNull(3, Types.CHAR);
			}

			fieldCount = sXMLParser.getNoOfFields("GroupUserIndex");
			if (fieldCount > 0) {
				sOutputXML = new StringBuffer(500);
				sOutputXML.append("(");
				while (fieldCount > 0) {
					sOutputXML.append(sXMLParser.getNextValueOf("GroupUserIndex"));
					sOutputXML.append(",");
					--fieldCount;
				}
				// Here every value is followed by a comma and then the last comma is removed, so 3
				// and 8 build "(3,8," and then "(3,8)".
				sOutputXML = sOutputXML.deleteCharAt(sOutputXML.lastIndexOf(","));
				sOutputXML.append(")");
				sTemp = sOutputXML.toString();
				cstmt.setString(4, sTemp);
			} else {
				cstmt.setNull(4, Types.CHAR);
			}

			String groupUserFlage = sXMLParser.getValueOf("GroupUserFlag");
			if (groupUserFlage.equals("")) {
				cstmt.setNull(5, Types.CHAR);
			} else {
				cstmt.setString(5, groupUserFlage.trim());
			}

			// ActionLogId and ObjectIndex below are joined the same way into slots 6 and 7.
			fieldCount = sXMLParser.getNoOfFields("ActionLogId");
			if (fieldCount > 0) {
				sOutputXML = new StringBuffer(500);
				sOutputXML.append("(");
				while (fieldCount > 0) {
					sOutputXML.append(sXMLParser.getNextValueOf("ActionLogId"));
					sOutputXML.append(",");
					--fieldCount;
				}
				sOutputXML = sOutputXML.deleteCharAt(sOutputXML.lastIndexOf(","));
				sOutputXML.append(")");
				sTemp = sOutputXML.toString();
				cstmt.setString(6, sTemp);
			} else {
				cstmt.setNull(6, Types.CHAR);
			}

			fieldCount = sXMLParser.getNoOfFields("ObjectIndex");
			if (fieldCount > 0) {
				sOutputXML = new StringBuffer(500);
				sOutputXML.append("(");
				while (fieldCount > 0) {
					sOutputXML.append(sXMLParser.getNextValueOf("ObjectIndex"));
					sOutputXML.append(",");
					--fieldCount;
				}
				sOutputXML = sOutputXML.deleteCharAt(sOutputXML.lastIndexOf(","));
				sOutputXML.append(")");
				sTemp = sOutputXML.toString();
				cstmt.setString(7, sTemp);
			} else {
				cstmt.setNull(7, Types.CHAR);
			}

			String ObjectType = sXMLParser.getValueOf("ObjectType");
			if (ObjectType.equals("")) {
				cstmt.setNull(8, Types.CHAR);
			} else {
				cstmt.setString(8, ObjectType.trim());
			}

			// Dates, like the other scalar filters, are trimmed before binding, and empty ones
			// become NULL.
			String sDateFrom = sXMLParser.getValueOf("DateFrom");
			if (sDateFrom.equals("")) {
				cstmt.setNull(9, Types.CHAR);
			} else {
				cstmt.setString(9, sDateFrom.trim());
			}

			String sDateTo = sXMLParser.getValueOf("DateTo");
			if (sDateTo.equals("")) {
				cstmt.setNull(10, Types.CHAR);
			} else {
				cstmt.setString(10, sDateTo.trim());
			}

			// Slot 11 is the only output and carries the status read after execute.
			cstmt.registerOutParameter(11, Types.INTEGER);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName")));

			cstmt.execute();
			// The buffer holding the last list is replaced here by a fresh one for the reply.
			sOutputXML = new StringBuffer(500);
			sOutputXML.append(sXMLGenerator.createOutputFile("NGOPurgeLog"));
			status = cstmt.getInt(11);
			sOutputXML.append(sXMLGenerator.writeValueOf("Status", String.valueOf(status)));
			if (status < 0) {
				sOutputXML.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			}
			sOutputXML.append(sXMLGenerator.closeOutputFile("NGOPurgeLog"));

		} catch (SQLException sqlExe) {
			// Every SQLException reports the driver's own message, without a SQLSTATE lookup.
			DatabaseTransactionServer.errorlog.debug("", sqlExe);
			psErrorCode = -1003;
			psErrorMessage = sqlExe.getMessage();
		} catch (NumberFormatException ae) {
			DatabaseTransactionServer.errorlog.debug("", ae);
			// A non-numeric UserDBId lands here with code -1012 and no message.
			psErrorCode = -1012;
		} catch (NullPointerException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			psErrorCode = -1001;
		} catch (Exception exe) {
			DatabaseTransactionServer.errorlog.debug("", exe);
			psErrorCode = -1000;
			psErrorMessage = exe.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			psErrorCode = -1000;
			psErrorMessage = err.toString();
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch (Exception e) {
			}
			// Throwing after the close releases the statement on every path, so the return below
			// is reached only on success.
			if (psErrorCode != 0) {
				throw new JTSException(psErrorCode, psErrorMessage);

			}
		}
		sXML = sOutputXML.toString();
		return sXML;
	}
}
