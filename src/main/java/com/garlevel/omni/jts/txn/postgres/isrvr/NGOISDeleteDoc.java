/*
 * Deletes a document from a volume. It reads the volume and document indexes, calls DBDeleteDoc in
 * one transaction, and writes the integer status it returns into an XML reply. Status 0 commits
 * the deletion, and any other status rolls back and adds an error text. Failures become negative
 * codes thrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISDeleteDoc extends NGOServerInterface {
	public String execute(Connection conn, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer outputBuf = null;
		String sOutputXML = new String();
		int nDocIndex = 0;
		short nVolumeId = 0;
		int mainCode = 0, status = 0;
		String sErrDesc = null;

		try {

			xmlParser.getValueOf("CabinetName");
			nVolumeId = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
			// VolumeIndex must fit a short and DocumentIndex an int. Input such as "12x" raises
			// NumberFormatException and code -1012 before any SQL runs.
			nDocIndex = Integer.parseInt(xmlParser.getValueOf("DocumentIndex"));

			mainCode = 0;
			conn.setAutoCommit(false);
			// execute function

			stmt = conn.prepareStatement("Select DBDeleteDoc(?,?)");

			stmt.setShort(1, nVolumeId);
			stmt.setInt(2, nDocIndex);

			stmt.execute();
			sOutputXML = new String();
			rs = stmt.getResultSet();

			if (rs != null) {
				if (rs.next()) {
					sOutputXML = rs.getString(1);
				}
			}

			outputBuf = new StringBuffer(500);
			outputBuf.append(xmlGen.createOutputFile("NGOISDeleteDoc"));

			if (!sOutputXML.equals("")) {
				// The entire trimmed result is the status. For example, "0" commits, and "-3"
				// rolls back with the error text for -3.
				status = Integer.parseInt(sOutputXML.trim());
				outputBuf.append(xmlGen.writeValueOf("Status",
						String.valueOf(status)));
				// mainCode stays 0 on this path, so a failed deletion is reported inside the reply
				// rather than thrown.
				if (status != 0) {
					sErrDesc = JTSDBError.getMessage(status);
					outputBuf.append(xmlGen.writeValueOf("Error", sErrDesc));
					conn.rollback();
				} else
					conn.commit();
			}
			outputBuf.append(xmlGen.closeOutputFile("NGOISDeleteDoc"));

		} catch (SQLException e) {
			ErrorLogger.getError(e);
			// The SQL error is logged, then given code -1003 and the driver message. A failing
			// rollback changes the code to -1000.
			mainCode = -1003;
			sErrDesc = e.getMessage();
			try {
				conn.rollback();
			} catch (Exception e1) {
				ErrorLogger.getError(e1);
				mainCode = -1000;
				sErrDesc = e.toString();
			}
		} catch (NumberFormatException nfe) {
			mainCode = -1012;
		} catch (NullPointerException npe) {
			mainCode = -1001;
		} catch (Exception e) {
			mainCode = -1000;
			sErrDesc = e.toString();
		} catch (Error e) {
			mainCode = -1000;
			sErrDesc = e.toString();
		} finally {
			try {
				// Closing the statement happens on every path before the exception is thrown.
				// Errors from closing it are swallowed.
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException ex) {
			}
			if (mainCode != 0)
				throw new JTSException(mainCode, sErrDesc);
		}
		return outputBuf.toString();
	}
}
