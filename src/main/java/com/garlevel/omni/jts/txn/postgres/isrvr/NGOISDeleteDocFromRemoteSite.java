/*
 * Deletes a document's copy at a remote site. It reads the volume index, document index and client
 * site, calls DBDeleteDocFromRemoteSite in one transaction, and writes the returned integer status
 * into an XML reply. Status 0 commits, and any other status rolls back and adds an error text.
 * Exceptions are turned into negative codes and thrown as JTSException from the finally block.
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

public class NGOISDeleteDocFromRemoteSite extends NGOServerInterface {
	public String execute(Connection conn, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sOutputXML = new String();
		StringBuffer outputBuf = null;
		short nVolIndex = 0, nClientSite = 0;
		int nDocumentIndex = 0, status = 0;

		int mainCode = 0;

		String sErrDesc = null;

		try {

			xmlParser.getValueOf("CabinetName");
			// Each index is parsed before auto-commit is changed. Bad input such as a ClientSite
			// of 40000 stops with -1012 before any database work.
			nVolIndex = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
			nDocumentIndex = Integer.parseInt(xmlParser
					.getValueOf("DocumentIndex"));
			nClientSite = Short.parseShort(xmlParser.getValueOf("ClientSite"));

			mainCode = 0;

			conn.setAutoCommit(false);
			// execute function
			stmt = conn.prepareStatement("Select DBDeleteDocFromRemoteSite(?,?,?)");
			stmt.setShort(1, nVolIndex);
			stmt.setInt(2, nDocumentIndex);
			// The short client site is widened and bound as an int. Its value is unchanged, but
			// the bound SQL type is integer.
			stmt.setInt(3, nClientSite);

			stmt.execute();
			sOutputXML = new String();
			rs = stmt.getResultSet();

			if (rs != null) {
				if (rs.next()) {
					sOutputXML = rs.getString(1);
				}
			}

			outputBuf = new StringBuffer(500);
			outputBuf.append(xmlGen
					.createOutputFile("NGOISDeleteDocFromRemoteSite"));

			if (!sOutputXML.equals("")) {
				// The function returns only a status. Trimming allows surrounding spaces, so " 0"
				// commits, while an unparseable result ends in -1012.
				status = Integer.parseInt(sOutputXML.trim());
				outputBuf.append(xmlGen.writeValueOf("Status",
						String.valueOf(status)));
				// A nonzero status is reported inside the reply, and the method returns normally
				// after the rollback.
				if (status != 0) {
					sErrDesc = JTSDBError.getMessage(status);
					outputBuf.append(xmlGen.writeValueOf("Error", sErrDesc));
					conn.rollback();
				} else
					conn.commit();
			}

			outputBuf.append(xmlGen.closeOutputFile("NGOISDeleteDocFromRemoteSite"));

		} catch (SQLException e) {
			// The SQL exception is logged and mapped to -1003. If the rollback also fails, the
			// code becomes -1000 with the SQL exception's toString.
			ErrorLogger.getError(e);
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
				// The statement is always closed before the pending main code is checked, and
				// close errors are ignored.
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
