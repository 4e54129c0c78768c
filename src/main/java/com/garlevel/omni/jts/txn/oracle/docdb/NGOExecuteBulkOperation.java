/*
 * Starts a bulk job by calling PRTExecuteBulkJob with a duration in minutes taken from the
 * request, and reports the outcome as the Status of an XML reply. Unlike its neighbours in this
 * package, it sets no per-cabinet query timeout and adds no Error element. Every failure becomes a
 * JTSException whose description is prefixed with the class name.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOExecuteBulkOperation extends NGOServerInterface {
	public NGOExecuteBulkOperation() {}

	public String execute(Connection con, XMLParser sarParser, XMLGenerator sarGenerator)
			throws JTSException {
		StringBuffer sb = null;
		CallableStatement cs = null;
		int mainCode = 0;
		String description = null;

		try {
			String minutes = sarParser.getValueOf("Duration");

			cs = con.prepareCall("{call PRTExecuteBulkJob(?, ?)}");

			// Duration is trimmed before parsing, so " 15 " becomes 15; a blank or non-numeric
			// value raises NumberFormatException and main code -1012.
			cs.setInt(1, Integer.parseInt(minutes.trim()));
			cs.registerOutParameter(2, Types.INTEGER);

			cs.execute();

			sb = new StringBuffer(500);
			// With an out-parameter of 42 the Status written below is 0; with -7 it is -7.
			sb.append(sarGenerator.createOutputFile("NGOExecuteBulkOperation"));
			// Out parameter 2 is the new job's id, or a negative status when the job could not
			// start; Status is that status, else 0.
			sb.append(sarGenerator.writeValueOf("Status", String.valueOf(Math.min(cs.getInt(2), 0))));
			sb.append(sarGenerator.closeOutputFile("NGOExecuteBulkOperation"));

		} catch (SQLException sq) {
			DatabaseTransactionServer.errorlog.debug("", sq);
			mainCode = -1003;
			// SQL errors here always use the driver message, without the SQL-state lookup used in
			// the other handlers.
			description = sq.getMessage();
		} catch (NumberFormatException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1012;
		} catch (NullPointerException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1001;
		} catch (Exception ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			mainCode = -1000;
			description = ex.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			mainCode = -1000;
			description = err.toString();
		} finally {
			try {
				if (cs != null)
					cs.close();
			} catch (Exception e) {
			}
			if (mainCode != 0) {
				// Every non-zero code is thrown with the class-name prefix; for codes that set no
				// description, such as -1012, string concatenation yields "NGOExecuteBulkOperation
				// : null".
				switch (mainCode) {
				case -1003:
					throw new JTSException(mainCode, "NGOExecuteBulkOperation : " + description);

				default:
					throw new JTSException(mainCode, "NGOExecuteBulkOperation : " + description);
				}
			}
		}

		return sb.toString();
	}
}
