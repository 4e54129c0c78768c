/*
 * Creates a volume block by reading the volume index and site id from the request, calling the
 * database function DBCreateVolBlock in one transaction, and building an XML reply from its single
 * text result. That result is a Char255-separated list that starts with a status. Status 0 commits
 * and copies eight more fields into the reply. Any other status rolls back and adds an error text.
 * Parse, SQL and other failures become a negative main code that the finally block rethrows as
 * JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGOISCreateVolBlock extends NGOServerInterface {
	public String execute(Connection conn, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		PreparedStatement stmt = null;
		StringBuffer outputBuf = null;
		ResultSet rs = null;
		int status = 0, mainCode = 0;
		String sOutputXML = new String();
		String sVolIndex = null;
		short nSiteId = 0;
		StringTokenizer strTemp = null;

		String sErrDesc = null;

		try {
			mainCode = 0;
			xmlParser.getValueOf("CabinetName");
			sVolIndex = xmlParser.getValueOf("VolumeIndex");
			// Short.parseShort accepts only -32768 to 32767, so a SiteId of 40000 or a non-numeric
			// value goes to the NumberFormatException handler with code -1012.
			nSiteId = Short.parseShort(xmlParser.getValueOf("SiteId"));
			short nVolIndex = Short.parseShort(sVolIndex);

			// Auto-commit is off so the function's changes stay pending until the returned status
			// decides between commit and rollback.
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement("Select DBCreateVolBlock(?,?)");
			stmt.setShort(1, nVolIndex);
			stmt.setShort(2, nSiteId);
			stmt.execute();
			sOutputXML = null;
			rs = stmt.getResultSet();
			if (rs != null) {
				if (rs.next()) {
					sOutputXML = rs.getString(1);
				}
			}
			outputBuf = new StringBuffer(500);
			outputBuf
					.append(xmlGen.createOutputFile("NGOISCreateVolBlock"));

			// result fields are separated by Char255, status first
			if (!sOutputXML.equals("")) {
				// StringTokenizer merges adjacent Char255 separators, so an empty field is skipped
				// rather than returned and every later field shifts one place left.
				strTemp = new StringTokenizer(sOutputXML,
						JTSConstant.Char255);
				if (strTemp.hasMoreTokens()) {

					status = Integer.parseInt(strTemp.nextToken().trim());
					outputBuf.append(xmlGen.writeValueOf("Status",
							String.valueOf(status)));

					// A nonzero status is not an exception: mainCode stays 0, so the reply
					// carrying Status and Error is still returned after the rollback.
					if (status != 0) {
						sErrDesc = JTSDBError.getMessage(status);
						outputBuf.append(xmlGen.writeValueOf("Error",
								sErrDesc));
						conn.rollback();
					} else {
						// The eight fields are read in a fixed order. With fewer than eight after
						// the status, nextToken throws NoSuchElementException, the commit is
						// skipped, and the generic handler sets -1000.
						if (strTemp.hasMoreTokens()) {
							outputBuf
									.append(xmlGen.writeValueOf(
											"VolBlockPath", strTemp
													.nextToken().trim()));
							outputBuf.append(xmlGen.writeValueOf(
									"VolumeName", strTemp.nextToken().trim()));
							outputBuf.append(xmlGen.writeValueOf(
									"VolBlockSize",
									strTemp.nextToken().trim()));
							outputBuf.append(xmlGen.writeValueOf(
									"ReplicateType", strTemp.nextToken()
											.trim()));
							outputBuf.append(xmlGen.writeValueOf("NewBlockId",
									strTemp.nextToken().trim()));
							outputBuf.append(xmlGen.writeValueOf("SiteAdd",
									strTemp.nextToken().trim()));
							outputBuf.append(xmlGen.writeValueOf("PortId",
									strTemp.nextToken().trim()));
							outputBuf.append(xmlGen.writeValueOf("HomeSite",
									strTemp.nextToken().trim()));
						}
						conn.commit();
					}
				} else {
					conn.rollback();
				}
			}
			outputBuf.append(xmlGen.closeOutputFile("NGOISCreateVolBlock"));

		} catch (SQLException e) {
			// Code -1003 carries the driver message. If the rollback itself fails, the code
			// becomes -1000 and the description is the original SQL exception's toString.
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
				// Rolls back again for any nonzero mainCode while auto-commit is off. This covers
				// the number, null and generic failures, whose handlers do not roll back.
				if (mainCode != 0 && !conn.getAutoCommit())
					conn.rollback();
			} catch (SQLException ex) {
			}
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException ex) {
			}
			// The exception is raised only after the statement is closed, so a caller gets either
			// the finished reply or a JTSException.
			if (mainCode != 0)
				throw new JTSException(mainCode, sErrDesc);
		}
		return outputBuf.toString();
	}
}
