/*
 * Lists all sites with their path, address and port. DBGetSitesList returns one Char255-separated
 * string holding a status, the number of sites and the name of a table that lists the sites. When
 * the status is 0 and the count is positive, that table is read into ISAddress elements and then
 * dropped by name. Status 0 is committed, other statuses are rolled back, and any failure becomes
 * a JTSException thrown from the finally block.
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
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOISGetSitesList extends NGOServerInterface {
	public String execute(Connection con, XMLParser p_objXMLParser,
			XMLGenerator p_objXMLGenerator) throws JTSException {
		int mainCode = 0;
		String subCode = null;
		StringBuffer sOutputXML = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		int status = -1;
		try {
			p_objXMLParser.getValueOf("CabinetName");
			con.setAutoCommit(false);
			String query = "Select DBGetSitesList()";
			stmt = con.prepareStatement(query);
			stmt.execute();

			ResultSet rs = stmt.getResultSet();
			String res = null;
			if (rs != null)
				if (rs.next()) {
					res = rs.getString(1);
				}

			sOutputXML = new StringBuffer(500);
			sOutputXML.append(p_objXMLGenerator
					.createOutputFile("NGOISGetSitesList"));
			status = 0;
			// A missing row leaves res null, so equals throws NullPointerException and the request
			// ends as -1001 after a rollback.
			if (!res.equals("")) {
				// result is a Char255-separated list: status, number of sites, temporary table name
				StringTokenizer stTokenizer = new StringTokenizer(res,
						JTSConstant.Char255);
				if (stTokenizer.hasMoreTokens()) {
					status = Integer.parseInt(stTokenizer.nextToken().trim());
					sOutputXML.append(p_objXMLGenerator.writeValueOf("Status",
							String.valueOf(status)));
					if (status != 0) {
						sOutputXML.append(p_objXMLGenerator.writeValueOf(
								"Error", JTSDBError.getMessage(status)));
						con.rollback();
					} else {
						if (stTokenizer.hasMoreTokens()) {
							String tableName;
							// NoOfSites is written before it is parsed; a non-numeric count still
							// fails with -1012, and the throw discards the partial document.
							String sNoOfSites = stTokenizer.nextToken().trim();
							sOutputXML.append(p_objXMLGenerator.writeValueOf(
									"NoOfSites", sNoOfSites));
							int noOfSites = Integer.parseInt(sNoOfSites);
							if (noOfSites > 0) {
								// With a positive count the table name token must follow; if it is
								// absent, nextToken throws NoSuchElementException, which is
								// reported as -1000.
								tableName = stTokenizer.nextToken().trim();

								stmt1 = con.prepareStatement(" SELECT * FROM "
										+ tableName);
								ResultSet rsSites = stmt1.executeQuery();
								System.out.println(122);
								if (rsSites != null) {
									while (rsSites.next()) {
										// The columns are id, path, address and port; a NULL path
										// or address makes trim throw, which ends the request as
										// -1001.
										sOutputXML.append("  <ISAddress>\n");
										sOutputXML.append(p_objXMLGenerator
												.writeValueOf("Id",
														String.valueOf(rsSites
																.getShort(1))));
										sOutputXML.append(p_objXMLGenerator
												.writeValueOf("Path",
														rsSites.getString(2).trim()));
										sOutputXML.append(p_objXMLGenerator
												.writeValueOf("Address",
														rsSites.getString(3).trim()));
										sOutputXML.append(p_objXMLGenerator
												.writeValueOf("PortId",
														String.valueOf(rsSites
																.getShort(4))));
										sOutputXML.append("</ISAddress>\n");
									}
								}
								Statement stmt2 = null;
								try {
									System.out.println(122);
									stmt2 = con.createStatement();
									// The table dropped is the one named in the result, and a failing
									// drop is ignored. A successful drop is committed at once
									// together with the function's changes.
									stmt2.execute("DROP TABLE " + tableName);
									con.commit();
								} catch (SQLException unexp) {
								} finally {
									if (stmt2 != null) {
										try {
											stmt2.close();
										} catch (SQLException unexpected) {
										}
									}
								}

							}
							// stmt1 is closed here on success; the finally block closes it only if
							// an exception skipped this step.
							if (stmt1 != null) {
								stmt1.close();
								stmt1 = null;
							}

						}
					}
				}

			}

			sOutputXML.append(p_objXMLGenerator
					.closeOutputFile("NGOISGetSitesList"));
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			// For status 0, this commits whatever the drop's commit has not already covered, such
			// as the function's work when no table was read or the drop failed.
			if (status == 0) {
				con.commit();
			}

			else {
				con.rollback();
			}
			if (rs != null) {
				rs.close();
				rs = null;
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
			ErrorLogger.getError(se);
			mainCode = -1012;
			try {
				con.rollback();
			} catch (SQLException e) {
				ErrorLogger.getError(e);
			}
		} catch (NullPointerException ne) {
			mainCode = -1001;
			try {
				con.rollback();
			} catch (SQLException e) {
				ErrorLogger.getError(e);
			}
		} catch (Exception ex) {
			// Other exceptions and Errors are not rolled back here; they only set -1000 with the
			// exception text.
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
			if (stmt1 != null) {
				try {
					stmt1.close();
				} catch (SQLException unexpected) {
				}
			}

			if (mainCode != 0) {
				System.out.println(mainCode);
				throw new JTSException(mainCode, subCode);
			}
		}

		return sOutputXML.toString();
	}
}
