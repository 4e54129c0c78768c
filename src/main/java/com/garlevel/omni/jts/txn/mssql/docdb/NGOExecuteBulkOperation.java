package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

//------------------------------------------------------------------------------
//	Class Name	: NGOExecuteBulkOperation
//	Function	: Runs the bulk job procedure PRTExecuteBulkJob
//------------------------------------------------------------------------------

public class NGOExecuteBulkOperation extends NGOServerInterface {
	/**
	 * Runs PRTExecuteBulkJob for the given Duration and reports Status 0 if the job starts, else
	 * the procedure's negative status.
	 */
	public String execute(Connection con, XMLParser parser,
			XMLGenerator generator) throws JTSException {

		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int errCode = 0;
		String errMsg = null;

		try {
			String duration = parser.getValueOf("Duration");
			cstmt = con.prepareCall("exec PRTExecuteBulkJob ?,?");
			// Duration is trimmed before parsing, so " 30 " is read as 30; empty or non-numeric
			// input ends as -1012.
			cstmt.setInt(1, Integer.parseInt(duration.trim()));
			cstmt.registerOutParameter(2, Types.INTEGER);
			cstmt.execute();

			outputXML = new StringBuffer(500);
			outputXML
					.append(generator.createOutputFile("NGOExecuteBulkOperation"));
			// Out parameter 2 is the new job's id, or a negative status when the job could not
			// start; Status is that status, else 0.
			outputXML.append(generator.writeValueOf("Status", String
					.valueOf(Math.min(cstmt.getInt(2), 0))));
			outputXML
					.append(generator.closeOutputFile("NGOExecuteBulkOperation"));
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			// The driver message is passed on as is, with no SQL-state lookup.
			errMsg = e.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errMsg = e.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			errMsg = err.toString();
		} finally {
			try {
				if (cstmt != null)
					cstmt.close();
				cstmt = null;
			} catch (Exception e) {
			}
			// Both branches prefix the class name; where errMsg is null the text ends in "null".
			if (errCode != 0) {
				if (errCode == -1003)
					throw new JTSException(errCode,
							"NGOExecuteBulkOperation : " + errMsg);
				else
					throw new JTSException(errCode,
							"NGOExecuteBulkOperation : " + errMsg);
			}
		}
		return outputXML.toString();
	}
}
