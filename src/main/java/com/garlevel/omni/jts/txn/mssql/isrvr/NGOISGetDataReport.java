/*
 * Calls SQLGetDataReport with VolumeIndex and ClientSite and writes one row of its result as XML.
 * Column 1 is a status code, written as Status and, when it is nonzero, followed by its Error
 * message. Column 2 is written as DocSum. Errors are logged, mapped to a code and thrown as
 * JTSException once the statement is closed.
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

public class NGOISGetDataReport extends NGOServerInterface {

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
			// Parameters bind by position: VolumeIndex first, ClientSite second.
			cStmt = con.prepareCall("exec SQLGetDataReport ?,?");
			short VolumeIndex = Short.parseShort(parser.getValueOf("VolumeIndex"));
			short ClientSite = Short.parseShort(parser.getValueOf("ClientSite"));
			cStmt.setShort(1, VolumeIndex);
			cStmt.setShort(2, ClientSite);
			cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabName));
			cStmt.execute();
			rs = cStmt.getResultSet();
			outputBuf = new StringBuffer(500);
			outputBuf.append(gen.createOutputFile("NGOISGetDataReport"));
			if (rs != null && rs.next()) {
				status = rs.getInt(1);
				outputBuf.append(gen.writeValueOf("Status", String.valueOf(status)));
			}
			if (status != 0)
				outputBuf.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
			// DocSum is read from the same row as the status and is written even when the status
			// is nonzero, after the Error element.
			outputBuf.append(gen.writeValueOf("DocSum", String.valueOf(rs.getInt(2))));
			outputBuf.append(gen.closeOutputFile("NGOISGetDataReport"));
		} catch (SQLException e) {
			// SQL failures keep the driver's message; the number and null handlers below pass no
			// message, so the caller sees only the code.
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
