/*
 * Creates a replica of a volume on a remote site. It sends the volume index, remote site and
 * remote path to DBCreateVolumeReplica inside one transaction. The Char255-separated result begins
 * with a status. A status of 0 commits and adds the remote site address and port to the XML reply,
 * and any other status rolls back and adds an error text. Exceptions become negative codes thrown
 * as JTSException once the statement is closed.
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

public class NGOISCreateVolumeReplica extends NGOServerInterface {
	public String execute(Connection conn, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer outputBuf = null;
		String sOutputXML = new String();
		String sReplicatePath = null;
		int mainCode = 0, status = 0;
		short nVolIndex = 0, nRemoteSite = 0;
		StringTokenizer strTemp = null;

		String sErrDesc = null;

		try {
			mainCode = 0;
			xmlParser.getValueOf("CabinetName");
			// VolumeIndex and RemoteSite must fit a short. A value such as "abc" or 70000 ends in
			// the NumberFormatException handler with -1012.
			nVolIndex = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
			nRemoteSite = Short
					.parseShort(xmlParser.getValueOf("RemoteSite"));
			sReplicatePath = xmlParser.getValueOf("RemotePath");

			conn.setAutoCommit(false);
			stmt = conn.prepareStatement("Select DBCreateVolumeReplica(?,?,?)");

			stmt.setShort(1, nVolIndex);
			stmt.setShort(2, nRemoteSite);

			// An empty RemotePath is bound as SQL NULL rather than as an empty string.
			if (sReplicatePath.equals("")) {
				stmt.setNull(3, java.sql.Types.CHAR);
			} else
				stmt.setString(3, sReplicatePath);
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
					.createOutputFile("NGOISCreateVolumeReplica"));

			// result fields are separated by Char255, status first
			if (!sOutputXML.equals("")) {
				strTemp = new StringTokenizer(sOutputXML,
						JTSConstant.Char255);
				if (strTemp.hasMoreTokens()) {

					// The status must be an integer after trimming; " 0 " becomes 0, while text
					// such as "ok" gives NumberFormatException and -1012.
					status = Integer.parseInt(strTemp.nextToken().trim());
					outputBuf.append(xmlGen.writeValueOf("Status",
							String.valueOf(status)));
					// A nonzero status is returned to the caller inside the reply rather than
					// thrown, because mainCode remains 0.
					if (status != 0) {
						sErrDesc = JTSDBError.getMessage(status);
						outputBuf.append(xmlGen.writeValueOf("Error",
								sErrDesc));
						conn.rollback();
					} else {
						// Expects exactly two more fields after the status. A missing port throws
						// NoSuchElementException before the commit, and the result is code -1000.
						if (strTemp.hasMoreTokens()) {
							outputBuf.append(xmlGen.writeValueOf(
									"RemoteSiteAddress", strTemp.nextToken()
											.trim()));
							outputBuf.append(xmlGen.writeValueOf("PortId",
									strTemp.nextToken().trim()));
						}
						conn.commit();
					}
				} else {
					conn.rollback();
				}
			}
			outputBuf.append(xmlGen
					.closeOutputFile("NGOISCreateVolumeReplica"));

		} catch (SQLException e) {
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
			// In this class a NullPointerException maps to -1000, not -1001, and carries no
			// description.
			mainCode = -1000;
		} catch (Exception e) {
			mainCode = -1000;
			sErrDesc = e.toString();
		} catch (Error e) {
			mainCode = -1000;
			sErrDesc = e.toString();
		} finally {
			// Closing the statement comes before the throw, so it runs on both the success and
			// failure paths.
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
