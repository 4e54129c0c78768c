/*
 * Answers a request for one data definition's properties and its field list as XML. The stored
 * function PRTGetDataDefProperty is called with the user database id, this server's host name and
 * the requested index, and it returns one delimited string. The later tokens of that string name
 * tables, which are then read with plain statements, copied into the XML and emptied. The function
 * call and the deletes share one transaction that commits when the status is zero or more, and
 * every failure is rethrown as a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOGetDataDefProperty extends NGOServerInterface {

	public String execute(Connection con, XMLParser parser, XMLGenerator gen)
			throws JTSException {

		int status = 0;
		String errorMessage = null;
		StringBuffer output = null;
		PreparedStatement stmt = null;
		Statement stmt1 = null;

		try {
			// A request value that does not parse as an int ends in code -1012 through the catch
			// blocks below.
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			int iDatadefIndex = Integer.parseInt(parser
					.getValueOf("DataDefIndex"));
			// Auto-commit is off so the function call and the DELETE statements below commit or
			// roll back together.
			con.setAutoCommit(false);

			stmt = con.prepareStatement("select PRTGetDataDefProperty(?,?,?)");
			stmt.setInt(1, userDBId);
			stmt.setString(2, DatabaseTransactionServer.hostName);
			stmt.setInt(3, iDatadefIndex);
			stmt.execute();

			output = new StringBuffer(500);
			output.append(gen.createOutputFile("NGOGetDataDefProperty"));
			// Stays -1 when the function returns no row or an empty string; in that case no Status
			// element is written and the work rolls back.
			int procStatus = -1;
			ResultSet rs = stmt.getResultSet();
			if (rs != null) {
				if (rs.next()) {

					// Result: status, user rights, then names of the temporary tables holding the rows
					String outputStr = rs.getString(1);
					if (!outputStr.equals("")) {
						StringTokenizer st1 = new StringTokenizer(outputStr,
								JTSConstant.Char255);
						procStatus = Integer.parseInt(st1.nextToken().trim());

						output.append(gen.writeValueOf("Status",
								String.valueOf(procStatus)));
						// Any nonzero status writes only the Error element, but a positive one
						// still reaches the commit below, because only a negative status rolls
						// back.
						if (procStatus != 0) {
							output.append(gen.writeValueOf("Error",
									JTSDBError.getMessage(procStatus)));
						} else {
							if (st1.hasMoreTokens()) {

								output.append("<DataDefinition>\n");
								output.append(gen.writeValueOf("LoginUserRights", st1.nextToken()));
								// A missing table token throws NoSuchElementException, which the
								// generic catch maps to -1000.
								String sDataDefTable = st1.nextToken();
								stmt1 = con.createStatement();
								ResultSet resultset1 = stmt1
										.executeQuery(" SELECT * FROM "
												+ sDataDefTable);

								// Only the first row is read, and columns 4 and 6 are not written.
								// Through wasNull, a SQL NULL is passed on as null and only
								// present strings are trimmed.
								if (resultset1.next()) {
									output.append(gen.writeValueOf("DataDefIndex", resultset1.getString(1)));
									String temp = resultset1.getString(2);
									output.append(gen.writeValueOf("DataDefName",resultset1.wasNull() ? null : temp.trim()));
									temp = resultset1.getString(3);
									output.append(gen.writeValueOf("Comment",resultset1.wasNull() ? null : temp.trim()));
									temp = resultset1.getString(5);
									output.append(gen.writeValueOf("EnableLogFlag",resultset1.wasNull() ? null : temp.trim()));
									temp = resultset1.getString(7);
									output.append(gen.writeValueOf("Type",resultset1.wasNull() ? null : temp.trim()));
									output.append(gen.writeValueOf("GroupId",resultset1.getString(8)));
									temp = resultset1.getString(9);
									output.append(gen.writeValueOf("Extra",resultset1.wasNull() ? null : temp.trim()));
								}
								resultset1.close();

								// The table is emptied after its row is read, in the same
								// transaction, so the commit below makes the deletion final.
								stmt1.execute(" DELETE FROM " + sDataDefTable);
								if (st1.hasMoreTokens()) {
									sDataDefTable = st1.nextToken();

									resultset1 = stmt1
											.executeQuery(" SELECT * FROM "
													+ sDataDefTable);
									output.append("<Fields>\n");
									// Each row of the second table becomes one Field element; an
									// empty table yields an empty Fields element.
									while (resultset1.next()) {
										output.append("<Field>\n");
										
										output.append(gen.writeValueOf("IndexName",resultset1.getString(1)));
										output.append(gen.writeValueOf("IndexId",resultset1.getString(2)));
										String temp = resultset1.getString(3);
										output.append(gen.writeValueOf("IndexType", resultset1.wasNull() ? null : temp.trim()));
										output.append(gen.writeValueOf("IndexLength",resultset1.getString(4)));
										temp = resultset1.getString(5);
										output.append(gen.writeValueOf("IndexFlag",resultset1.wasNull() ? null : temp.trim()));
										temp = resultset1.getString(6);
										output.append(gen.writeValueOf("UsefulInfoFlag",resultset1.wasNull() ? null : temp.trim()));
										output.append(gen.writeValueOf("UsefulInfoSize",resultset1.getString(7)));
										output.append(gen.writeValueOf("IndexAttribute",resultset1.getString(8)));
										output.append(gen.writeValueOf("UserUpdatable",resultset1.getString(9)));
										output.append(gen.writeValueOf("Pickable",resultset1.getString(10)));

										output.append("</Field>\n");

									}
									output.append("</Fields>\n");
									resultset1.close();
									stmt1.execute(" DELETE FROM "
											+ sDataDefTable);
								}
								output.append("</DataDefinition>\n");
								stmt1.close();
							}
						}
					}
				}
			}

			output.append(gen.closeOutputFile("NGOGetDataDefProperty"));

			if (procStatus >= 0) {
				con.commit();
			} else {
				con.rollback();
			}
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1003;
			errorMessage = e.getMessage();
		} catch (java.lang.NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1012;
		} catch (java.lang.NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1000;
			errorMessage = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1000;
			errorMessage = e.toString();
		} finally {
			// Runs on every path, so this rollback also follows a successful commit. Both
			// statements are closed even if the rollback throws, and any failure here replaces the
			// status with -1000.
			try {
				try {
					con.rollback();
				} finally {
					if (stmt != null) {
						stmt.close();
					}
					if (stmt1 != null) {
						stmt1.close();
					}
				}

			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				status = -1000;
				errorMessage = e.toString();
			}

			// A nonzero status is thrown from the finally block, so the return below runs only on
			// success.
			if (status != 0) {
				throw new JTSException(status, errorMessage);
			}

		}
		return output.toString();

	}
}
