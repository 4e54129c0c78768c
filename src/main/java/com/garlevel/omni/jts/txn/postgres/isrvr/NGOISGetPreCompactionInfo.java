/*
 * Reports, per site and volume, the total and free storage in megabytes, for use before
 * compaction. DBGetPreCompactionInfo is expected to return two rows, each holding the name of a
 * PostgreSQL cursor: the first over total sizes, the second over free sizes. Each cursor is read
 * with FETCH ALL on a second statement of the same connection. Auto-commit is off because such
 * cursors last only until the transaction ends. The commit comes after both lists are written, and
 * any failure becomes a JTSException thrown from the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOISGetPreCompactionInfo extends NGOServerInterface {
	public String execute(Connection con, XMLParser p_objXMLParser,
			XMLGenerator p_objXMLGenerator) throws JTSException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sFetchQuery = null;
		int mainCode = 0;
		String subCode = null;
		StringBuffer sbfOutputXML = null;
		ResultSet rTotalSizeSet = null;
		ResultSet rFreeSizeSet = null;
		Statement fetch_stmt = null;
		try {
			int volid = 0;
			short siteid = 0;
			p_objXMLParser.getValueOf("CabinetName");
			con.setAutoCommit(false);
			String query = " select * from DBGetPreCompactionInfo()";
			stmt = con.prepareStatement(query);
			stmt.execute();
			sbfOutputXML = new StringBuffer(500);
			sbfOutputXML.append(p_objXMLGenerator
					.createOutputFile("NGOISGetPreCompactionInfo"));
			// Status 0 is written before any data is read; if the function yields no row, the
			// document holds only this status.
			sbfOutputXML.append(p_objXMLGenerator.writeValueOf("Status", String
					.valueOf(0)));
			rs = stmt.getResultSet();
			// the function returns two cursors: total sizes, then free sizes
			if (rs != null)
				if (rs.next()) {
					String strTotalSize = rs.getString(1);
					fetch_stmt = con.createStatement();
					// The cursor name is quoted so that a mixed-case name is matched exactly.
					sFetchQuery = "FETCH ALL IN  \"" + strTotalSize.trim()
							+ "\"";
					rTotalSizeSet = fetch_stmt.executeQuery(sFetchQuery);
					int count = 0;
					sbfOutputXML.append("<VolsTotalSizeInfo>\n");
					if (rTotalSizeSet != null) {
						while (rTotalSizeSet.next()) {
							sbfOutputXML.append("<VolTotalSizeInfo>\n");
							// The columns are site id, volume id and size as text, in that order.
							siteid = rTotalSizeSet.getShort(1);
							sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
									"SiteId", String.valueOf(siteid)));
							volid = rTotalSizeSet.getShort(2);
							sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
									"VolumeId", String.valueOf(volid)));
							String TmpSize = rTotalSizeSet.getString(3);
							// The divisions are on double values, so Math.ceil rounds up to whole
							// megabytes: 5,242,880 bytes gives 5, and 5,767,168 bytes gives 6. A
							// NULL size becomes "" and fails parseLong, so the request ends as -1012.
							sbfOutputXML
									.append(p_objXMLGenerator
											.writeValueOf(
													"TotalSize",
													String.valueOf((int) (Math
															.ceil(Long
																	.parseLong((rTotalSizeSet
																			.wasNull()) ? ""
																			: TmpSize
																					.trim())
																	/ (double) 1024 / 1024)))));// size in MB, not in bytes
							sbfOutputXML.append("</VolTotalSizeInfo>\n");
							count++;
						}
						// The count element follows the closing list tag rather than sitting
						// inside it.
						sbfOutputXML.append("</VolsTotalSizeInfo>\n");
						sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
								"NoOfRecordsforTotalSize", String.valueOf(count)));
					}
					int fCount = 0;
					// The result of next is not checked; if there is no second row, getString
					// throws SQLException and the request ends as -1003.
					rs.next();
					String strFreeSize = rs.getString(1);
					sFetchQuery = "FETCH ALL IN  \"" + strFreeSize.trim()
							+ "\"";
					// Reusing fetch_stmt implicitly closes rTotalSizeSet, which has been read
					// completely by this point.
					rFreeSizeSet = fetch_stmt.executeQuery(sFetchQuery);
					sbfOutputXML.append("<VolsFreeSizeInfo>\n");
					if (rFreeSizeSet != null) {
						while (rFreeSizeSet.next()) {
							sbfOutputXML.append("<VolFreeSizeInfo>\n");
							siteid = rFreeSizeSet.getShort(1);
							sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
									"SiteId", String.valueOf(siteid)));
							volid = rFreeSizeSet.getShort(2);
							sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
									"VolumeId", String.valueOf(volid)));
							String strFreeSize2 = rFreeSizeSet.getString(3);
							// This uses the same rounding up to whole megabytes as the total size.
							sbfOutputXML
									.append(p_objXMLGenerator
											.writeValueOf(
													"FreeSize",
													String.valueOf((int) (Math
															.ceil(Long
																	.parseLong((rFreeSizeSet
																			.wasNull()) ? ""
																			: strFreeSize2
																					.trim())
																	/ (double) 1024 / 1024)))));// size in MB, not in bytes
							sbfOutputXML.append("</VolFreeSizeInfo>\n");
							fCount++;
						}
						sbfOutputXML.append("</VolsFreeSizeInfo>\n");
						sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
								"NoOfRecordsforFreeSize", String.valueOf(fCount)));
					}
				}
			// The commit also ends the transaction, and with it the two cursors.
			con.commit();
			sbfOutputXML.append(p_objXMLGenerator
					.closeOutputFile("NGOISGetPreCompactionInfo"));

		} catch (SQLException se) {
			// Only this SQL branch rolls back here.
			mainCode = -1003;
			subCode = se.getMessage();
			ErrorLogger.getError(se);
			try {
				con.rollback();
			} catch (SQLException e) {
			}
		} catch (NumberFormatException se) {
			mainCode = -1012;
			ErrorLogger.getError(se);
		} catch (NullPointerException ne) {
			mainCode = -1001;
			ErrorLogger.getError(ne);
		} catch (Exception ex) {
			mainCode = -1000;
			subCode = ex.toString();
			ErrorLogger.getError(ex);
		} catch (Error er) {
			mainCode = -1000;
			subCode = er.toString();
			ErrorLogger.getError(er);
		}

		finally {
			// Both statements are closed even on failure, and close errors are ignored so they
			// cannot replace the original error code.
			try {
				if (fetch_stmt != null) {
					fetch_stmt.close();
					fetch_stmt = null;
				}
			} catch (SQLException se) {
			}
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException se) {
			}
			if (mainCode != 0)
				throw new JTSException(mainCode, subCode);
		}
		return sbfOutputXML.toString();
	}
}
