/*
 * Creates a volume from the client site, volume name, block size, block path and replication type
 * in the request. It calls DBCreateVolume in one transaction and turns its Char255-separated
 * result into an XML reply. A leading status of 0 commits and adds the new volume id, site address
 * and port. Any other status rolls back and adds the matching error text. Failures map to negative
 * codes that the finally block throws as JTSException.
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

public class NGOISCreateVolume extends NGOServerInterface {
	public String execute(Connection conn, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sOutputXML = new String();
		StringBuffer outputBuf = null;
		String sVolName = null, sVolBlockPath = null;
		short nClientSite = 0, nVolBlockSize = 0;
		char chRepType;
		int mainCode = 0, status = 0;
		StringTokenizer strTemp = null;

		String sErrDesc = null;

		try {
			mainCode = 0;
			xmlParser.getValueOf("CabinetName");
			// Both short fields must parse within -32768 to 32767; otherwise the
			// NumberFormatException handler sets -1012 with no description.
			nClientSite = Short.parseShort(xmlParser.getValueOf("ClientSite"));
			sVolName = xmlParser.getValueOf("VolumeName");
			nVolBlockSize = Short.parseShort(xmlParser
					.getValueOf("VolBlockSize"));
			sVolBlockPath = xmlParser.getValueOf("VolBlockPath");
			// Only the first character of ReplicationType is kept, so "Sync" binds as "S". An
			// empty value throws StringIndexOutOfBoundsException, which the generic handler turns
			// into -1000.
			chRepType = xmlParser.getValueOf("ReplicationType").charAt(0);

			conn.setAutoCommit(false);
			stmt = conn.prepareStatement("Select DBCreateVolume(?,?,?,?,?)");
			stmt.setShort(1, nClientSite);
			// An empty volume name is sent as SQL NULL instead of an empty string; the block path
			// below follows the same rule.
			if (sVolName.equals("")) {
				stmt.setNull(2, java.sql.Types.CHAR);
			} else
				stmt.setString(2, sVolName);

			stmt.setShort(3, nVolBlockSize);

			if (sVolBlockPath.equals("")) {
				stmt.setNull(4, java.sql.Types.CHAR);
			} else
				stmt.setString(4, sVolBlockPath);

			stmt.setString(5, String.valueOf(chRepType));
			stmt.execute();
			sOutputXML = new String();
			rs = stmt.getResultSet();
			if (rs != null) {
				if (rs.next()) {
					sOutputXML = rs.getString(1);
				}
			}
			outputBuf = new StringBuffer(500);
			outputBuf.append(xmlGen.createOutputFile("NGOISCreateVolume"));
			// result fields are separated by Char255, status first
			if (!sOutputXML.equals("")) {
				// Adjacent Char255 separators count as one, so an empty field in the result is
				// dropped and the fields after it move up.
				strTemp = new StringTokenizer(sOutputXML,
						JTSConstant.Char255);
				if (strTemp.hasMoreTokens()) {
					status = Integer.parseInt(strTemp.nextToken().trim());
					outputBuf.append(xmlGen.writeValueOf("Status",
							String.valueOf(status)));
					// A nonzero status is reported inside the reply, not thrown. mainCode stays 0
					// and the caller receives Status and Error after the rollback.
					if (status != 0) {
						sErrDesc = JTSDBError.getMessage(status);
						outputBuf.append(xmlGen.writeValueOf("Error",
								sErrDesc));
						conn.rollback();
					} else {
						// Reads three fields in order. If fewer remain, nextToken throws
						// NoSuchElementException before the commit, and the result is code -1000.
						if (strTemp.hasMoreTokens()) {
							outputBuf.append(xmlGen.writeValueOf(
									"NewVolumeId", strTemp.nextToken().trim()));
							outputBuf.append(xmlGen.writeValueOf(
									"SiteAddress", strTemp.nextToken().trim()));
							outputBuf.append(xmlGen.writeValueOf("PortId",
									strTemp.nextToken().trim()));
						}

						conn.commit();
					}
				} else {
					conn.rollback();
				}
			}
			outputBuf.append(xmlGen.closeOutputFile("NGOISCreateVolume"));
		} catch (SQLException e) {
			// A database error gives -1003 with the driver message. A failed rollback replaces it
			// with -1000 and the SQL exception's toString.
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
			// Only the statement is closed here. Rolling back after a failure is left to the SQL
			// handler above.
			try {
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
