/*
 * Deletes a created volume block identified by volume index, client site and block index. It calls
 * DBDeleteCreatedVolBlock in one transaction and reports the result as XML. The whole function
 * result is read as a single integer status: 0 commits, and any other value rolls back and adds an
 * error text. Parse, SQL and other failures are rethrown as JTSException with a negative code.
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

public class NGOISDeleteCreatedVolBlock extends NGOServerInterface {
	public String execute(Connection conn, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		PreparedStatement stmt = null;
		StringBuffer outputBuf = null;
		ResultSet rs = null;
		short nVolIndex = 0;
		int nVolBlockIndex = 0;
		short nClientSite = 0;
		String sOutputXML = new String();
		int mainCode = 0, status = 0;

		String sErrDesc = null;

		try {

			xmlParser.getValueOf("CabinetName");
			nVolIndex = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
			nClientSite = Short.parseShort(xmlParser.getValueOf("ClientSite"));
			// VolBlockIndex is parsed as an int, so it allows a far wider range than the two short
			// fields before it.
			nVolBlockIndex = Integer.parseInt(xmlParser
					.getValueOf("VolBlockIndex"));

			mainCode = 0;

			conn.setAutoCommit(false);
			// execute function
			stmt = conn
					.prepareStatement(" Select DBDeleteCreatedVolBlock(?,?,?)");
			stmt.setShort(1, nVolIndex);
			stmt.setShort(2, nClientSite);
			stmt.setInt(3, nVolBlockIndex);

			stmt.execute();
			sOutputXML = new String();
			rs = stmt.getResultSet();

			// getResultSet returns null when the statement produced no rows. In that case
			// sOutputXML keeps its empty value and only the open and close elements are written.
			if (rs != null) {
				if (rs.next()) {
					sOutputXML = rs.getString(1);
				}
			}

			outputBuf = new StringBuffer(500);
			outputBuf.append(xmlGen
					.createOutputFile("NGOISDeleteCreatedvolBlock"));

			if (!sOutputXML.equals("")) {
				// The result carries no separators. " 5 " trims to status 5, which rolls back and
				// adds the error text for code 5, while non-numeric text leads to -1012.
				status = Integer.parseInt(sOutputXML.trim());
				outputBuf.append(xmlGen.writeValueOf("Status",
						String.valueOf(status)));
				// A nonzero status is not thrown; the reply carrying Status and Error is returned
				// normally.
				if (status != 0) {
					sErrDesc = JTSDBError.getMessage(status);
					outputBuf.append(xmlGen.writeValueOf("Error", sErrDesc));
					conn.rollback();
				} else
					conn.commit();
			}
			outputBuf.append(xmlGen
					.closeOutputFile("NGOISDeleteCreatedvolBlock"));

		} catch (SQLException e) {
			// A database error becomes -1003. If the rollback then fails, -1000 is used with the
			// SQL exception's toString.
			mainCode = -1003;
			sErrDesc = e.getMessage();
			try {
				conn.rollback();
			} catch (Exception ne) {
				ErrorLogger.getError(ne);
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
				// The statement is closed before any exception is thrown. Errors from closing it
				// are ignored, so they cannot hide the main code.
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
