/*
 * Lists, for every volume, each replica site with its address, port and default volume path.
 * DBGetSitesForAllVolumes returns the name of a PostgreSQL cursor, which is read with FETCH ALL on
 * a second statement inside the same transaction. Column 1 of the first fetched row is a status;
 * when it is 0, every row becomes an ISVolReplica element, and otherwise an Error message is
 * written. The transaction is committed when the status is not negative and rolled back otherwise
 * or on any failure.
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
import java.sql.Statement;

public class NGOISGetSitesForAllVolumes extends NGOServerInterface {
	public String execute(Connection con, XMLParser p_objXMLParser,
			XMLGenerator p_objXMLGenerator) throws JTSException {
		int mainCode = 0;
		String subCode = null;
		StringBuffer sOutputXML = null;
		PreparedStatement stmt = null;
		Statement fetchStmt = null;
		try {

			p_objXMLParser.getValueOf("CabinetName");
			con.setAutoCommit(false);
			String query = "Select DBGetSitesForAllVolumes()";
			stmt = con.prepareStatement(query);
			stmt.execute();
			ResultSet rs = stmt.getResultSet();
			int status = 0;
			// If the function returns no row, the buffer is never created, so the closeOutputFile
			// append below throws NullPointerException and the request ends as -1001.
			if (rs != null)
				if (rs.next()) {
					fetchStmt = con.createStatement();
					ResultSet rsSites = fetchStmt.executeQuery(
							"Fetch All In \"" + rs.getString(1) + "\"");
					sOutputXML = new StringBuffer(500);
					String op;
					sOutputXML
							.append(p_objXMLGenerator
									.createOutputFile("NGOISGetSitesForAllVolumes"));
					if (rsSites != null && rsSites.next()) {
						boolean hasRow = true;
						op = rsSites.getString(1);
						// An empty status column writes nothing but the document frame, and the
						// request commits.
						if (!op.equals("")) {
							status = Integer.parseInt(op.trim());
							sOutputXML.append(p_objXMLGenerator.writeValueOf(
									"Status", String.valueOf(status)));
							if (status != 0) {
								sOutputXML.append(p_objXMLGenerator.writeValueOf(
										"Error", JTSDBError.getMessage(status)));
							} else {

								String PortId = null;
								String SiteAddress = null;
								String SiteID = null;
								String DefVolPath = null;
								String VolumeIndex = null;

								// the row carrying the status is listed as well
								for (; hasRow; hasRow = rsSites.next()) {
									sOutputXML.append("<ISVolReplica>\n");
									VolumeIndex = String.valueOf(rsSites
											.getShort(2));
									sOutputXML.append(p_objXMLGenerator
											.writeValueOf("VolumeIndex",
													VolumeIndex));

									SiteID = String
											.valueOf(rsSites.getShort(3));
									sOutputXML.append(p_objXMLGenerator
											.writeValueOf("SiteId", SiteID));

									// A NULL address or path makes trim throw, which ends the
									// request as -1001.
									SiteAddress = rsSites.getString(4);
									sOutputXML.append(p_objXMLGenerator
											.writeValueOf("SiteAddress",
													SiteAddress.trim()));

									PortId = String
											.valueOf(rsSites.getShort(5));
									sOutputXML.append(p_objXMLGenerator
											.writeValueOf("PortId", PortId));

									DefVolPath = rsSites.getString(6);
									sOutputXML.append(p_objXMLGenerator
											.writeValueOf(
													"DefaultVolumePath",
													DefVolPath.trim()));
									sOutputXML.append("</ISVolReplica>\n");
								}
							}
						}
					} else
						sOutputXML.append(p_objXMLGenerator.writeValueOf(
								"Status", String.valueOf("0")));
				}
			sOutputXML.append(p_objXMLGenerator
					.closeOutputFile("NGOISGetSitesForAllVolumes"));

			// A positive status still commits; only a negative one rolls back.
			if (status >= 0) {
				con.commit();
			} else {
				con.rollback();
			}
		} catch (SQLException se) {
			// -1003 carries the driver message; if the rollback also fails, the code becomes -1000
			// with the full exception text.
			mainCode = -1003;
			subCode = se.getMessage();
			try {
				con.rollback();
			} catch (Exception e) {
				ErrorLogger.getError(e);
				mainCode = -1000;
				subCode = se.toString();
			}
		} catch (NumberFormatException se) {
			mainCode = -1012;
			ErrorLogger.getError(se);
		} catch (NullPointerException ne) {
			mainCode = -1001;
		} catch (Exception ex) {
			mainCode = -1000;
			subCode = ex.toString();
		} catch (Error er) {
			mainCode = -1000;
			subCode = er.toString();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException unexpected) {
				}
			}
			if (fetchStmt != null) {
				try {
					fetchStmt.close();
				} catch (SQLException unexpected) {
				}
			}
			// Every failure rolls back here before throwing, whether or not its catch block
			// already did; a failing rollback is ignored.
			if (mainCode != 0) {
				try {
					con.rollback();
				} catch (Exception unexpected) {
				}
				throw new JTSException(mainCode, subCode);
			}
		}

		return sOutputXML.toString();
	}
}
