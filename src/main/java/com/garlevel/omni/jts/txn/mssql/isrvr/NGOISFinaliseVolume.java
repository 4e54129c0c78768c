/*
 * Runs the SQLFinaliseVolume stored procedure for the VolumeIndex given in the request and turns
 * its status row into an XML reply. execute reads CabinetName and VolumeIndex from the parser and
 * runs the call under that cabinet's query timeout. It builds the reply between createOutputFile
 * and closeOutputFile. Any failure is logged, mapped to a negative error code and thrown as
 * JTSException from the finally block once the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISFinaliseVolume extends NGOServerInterface {

	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException {
		CallableStatement cStmt = null;
		int errorCode = 0;
		String errorMsg = null;
		StringBuffer outputBuf = null;
		String outputStr = new String("");
		String cabName = null;
		int status = 0;
		ResultSet rs = null;
		try {
			cabName = parser.getValueOf("CabinetName");
			cStmt = con.prepareCall("exec SQLFinaliseVolume ?");
			// Short.parseShort rejects a missing (null) or out-of-range value such as "40000" with
			// NumberFormatException, which ends the call with code -1012 and no message.
			short VolumeIndex = Short.parseShort(parser.getValueOf("VolumeIndex"));
			cStmt.setShort(1, VolumeIndex);
			// The timeout has to be set before execute for it to apply to this call.
			cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabName));
			cStmt.execute();
			rs = cStmt.getResultSet();
			outputBuf = new StringBuffer(500);
			outputBuf.append(gen.createOutputFile("NGOISFinaliseVolume"));
			// Only the first column of the first row is read; with no row, status stays 0, so
			// neither Status nor Error is written.
			if (rs != null && rs.next()) {
				status = rs.getInt(1);
				outputBuf.append(gen.writeValueOf("Status", String.valueOf(status)));
			}
			if (status != 0)
				outputBuf.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
			outputBuf.append(gen.closeOutputFile("NGOISFinaliseVolume"));

		} catch (SQLException e) {
			ErrorLogger.getError(e);
			errorCode = -1003;
			errorMsg = e.getMessage();
		} catch (NumberFormatException e) {
			ErrorLogger.getError(e);
			errorCode = -1012;
		} catch (NullPointerException e) {
			ErrorLogger.getError(e);
			errorCode = -1001;
		} catch (Exception e) {
			ErrorLogger.getError(e);
			errorCode = -1000;
			errorMsg = e.toString();
		} catch (Error e) {
			ErrorLogger.getError(e);
			errorCode = -1000;
			errorMsg = e.toString();
		} finally {
			try {
				if (cStmt != null) {
					cStmt.close();
					cStmt = null;
				}
			} catch (SQLException e) {
			}
			// outputBuf is read only on success, because a failure before its allocation leaves it
			// null.
			if (errorCode != 0) {
				// throw errorCode as Exception
				throw new JTSException(errorCode, errorMsg);
			} else {
				outputStr = outputBuf.toString();
			}

		}
		return outputStr;
	}
}
