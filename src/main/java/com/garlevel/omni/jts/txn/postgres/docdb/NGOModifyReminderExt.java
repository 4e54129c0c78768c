/*
 * Modifies a batch of reminders through the PostgreSQL function PRTModifyReminderExt and returns
 * the resulting reminders as XML. execute flattens every Reminder element of the request into one
 * delimited string and calls the function inside a manual transaction. It then follows two levels
 * of returned cursor names: the first cursor yields a status and, when that status is not
 * negative, the name of a second cursor whose rows become Reminder elements. The transaction
 * commits only when the status is zero or more, and any caught exception or error becomes a
 * JTSException carrying a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOModifyReminderExt extends NGOServerInterface {
	/**
	 * Returns the output document only on success; every failure sets a non-zero errCode, so the
	 * finally block throws instead of reaching the return.
	 */
	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
		StringBuffer outputXML = null;
		PreparedStatement cstmt = null;
		Statement stmt = null;
		int errCode = 0;
		String errDesc = null;
		int delStatus = 0;
		int outStatus = 0;
		try {
			cstmt = null;
			ResultSet rs = null;
			// A missing or non-numeric UserDBId makes parseInt throw NumberFormatException, which
			// the handler reports as code -1012.
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			int nofReminder = parser.getNoOfFields("Reminder");
			// Autocommit must be off because cursors returned by a PostgreSQL function stay open
			// only until the transaction ends, and both cursors below are fetched before the
			// commit.
			con.setAutoCommit(false);
			cstmt = con.prepareCall("SELECT PRTModifyReminderExt(?,?,?)");
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			String value = null;
			if (nofReminder > 0) {
				int startindex = 0;
				int endindex = 0;
				int loop = 0;
				outputXML = new StringBuffer(255);
				while (loop < nofReminder) {
					// Each search starts at the previous block's end index, so every pass of the
					// loop moves on to the next Reminder element instead of rereading the first
					// one.
					startindex = parser.getStartIndex("Reminder", endindex, 0);
					endindex = parser.getEndIndex("Reminder", startindex, 0);
					outputXML.append(parser.getValueOf("ReminderIndex", startindex, endindex));
					outputXML.append(JTSConstant.Char255);

					String docIndex = parser.getValueOf("DocumentIndex", startindex, endindex);

					// An empty DocumentIndex means the reminder targets an object given by
					// ObjectIndex and ObjectType; otherwise the document index is sent with the
					// fixed type "D", so both branches add exactly two fields.
					if (docIndex.equals(""))// Folder Association
					{
						outputXML.append(parser.getValueOf("ObjectIndex", startindex, endindex));
						outputXML.append(JTSConstant.Char255);
						outputXML.append(parser.getValueOf("ObjectType", startindex, endindex));
						outputXML.append(JTSConstant.Char255);

					} else // Document Association
					{
						outputXML.append(docIndex);
						outputXML.append(JTSConstant.Char255);
						outputXML.append("D");
						outputXML.append(JTSConstant.Char255);
					}
					outputXML.append(parser.getValueOf("ReminderType", startindex, endindex));
					outputXML.append(JTSConstant.Char255);
					outputXML.append(parser.getValueOf("UserIndex", startindex, endindex));
					outputXML.append(JTSConstant.Char255);
					outputXML.append(parser.getValueOf("Comment", startindex, endindex));
					outputXML.append(JTSConstant.Char255);
					outputXML.append(parser.getValueOf("ReminderDateTime", startindex, endindex));
					outputXML.append(JTSConstant.Char255);
					outputXML.append(parser.getValueOf("MailFlag", startindex, endindex));
					outputXML.append(JTSConstant.Char255);
					outputXML.append(parser.getValueOf("FaxFlag", startindex, endindex));
					// Fields are separated by Char255 and each record ends with Char252. For
					// example, one document reminder produces nine fields: eight Char255
					// separators followed by one Char252.
					outputXML.append(JTSConstant.Char252);
					loop++;

				}
				cstmt.setString(3, outputXML.toString());
			} else {
				// With no Reminder elements the function still runs, receiving SQL NULL as its
				// record list.
				cstmt.setNull(3, Types.VARCHAR);
			}
			cstmt.execute();
			outputXML = new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGOModifyReminderExt"));
			rs = cstmt.getResultSet();
			char docType = 'D';
			if (rs != null) {
				if (rs.next()) {
					stmt = con.createStatement();
					// The function's single column is a cursor name rather than data, so a second
					// statement is needed to fetch its rows.
					String cursorName = rs.getString(1);
					rs.close();
					// The name is double-quoted so PostgreSQL uses it with its exact case.
					rs = stmt.executeQuery("Fetch All In \"" + cursorName + "\"");
					if (rs != null) {
						if (rs.next()) {
							outStatus = rs.getInt(1);
							outputXML.append(generator.writeValueOf("Status", String.valueOf(outStatus)));
							// A negative status gets an Error element and no reminder list, and it
							// also blocks the commit further down.
							if (outStatus < 0) {
								outputXML.append(generator.writeValueOf("Error",
										JTSDBError.getMessage(outStatus, con, userDBId)));
							} else {
								// Column 2 of the status row names a second cursor, which holds
								// the reminder rows.
								String reminderCursorName = rs.getString(2);
								rs.close();
								rs = stmt.executeQuery("Fetch All In \"" + reminderCursorName + "\"");
								if (rs != null) {
									outputXML.append("<Reminders>\n");
									while (rs.next()) {
										outputXML.append("<Reminder>\n");
										value = rs.getString(1);
										outputXML.append(generator.writeValueOf("ReminderIndex",
												rs.wasNull() ? null : value.trim()));
										value = rs.getString(2);
										outputXML.append(generator.writeValueOf("UserIndex",
												rs.wasNull() ? null : value.trim()));
										// Column 13 selects the association kind; an empty value
										// is replaced by a space so charAt(0) does not fail, and
										// it then falls to the default case, writing neither
										// folder nor document fields.
										String tmp = rs.getString(13);
										if (tmp.equals(""))
											tmp = " ";
										docType = tmp.charAt(0);
										switch (docType) {
										case 'F':
										case 'f':
											value = rs.getString(3);
											outputXML.append(generator.writeValueOf("FolderIndex",
													rs.wasNull() ? null : value.trim()));

											value = rs.getString(4);
											outputXML.append(generator.writeValueOf("FolderName",
													rs.wasNull() ? null : value.trim()));
											break;
										case 'D':
										case 'd':
											value = rs.getString(3);
											outputXML.append(generator.writeValueOf("DocumentIndex",
													rs.wasNull() ? null : value.trim()));

											value = rs.getString(4);
											outputXML.append(generator.writeValueOf("DocumentName",
													rs.wasNull() ? null : value.trim()));
											break;
										default:
											break;
										}
										// Columns 5 to 12 are written for every row whatever the
										// association kind, each as null when the column was SQL
										// NULL.
										value = rs.getString(5);
										outputXML.append(generator.writeValueOf("ReminderDateTime",
												rs.wasNull() ? null : value.trim()));

										value = rs.getString(6);
										outputXML.append(generator.writeValueOf("Comment",
												rs.wasNull() ? null : value.trim()));

										value = rs.getString(7);
										outputXML.append(generator.writeValueOf("SetByUser",
												rs.wasNull() ? null : value.trim()));

										value = rs.getString(8);
										outputXML.append(generator.writeValueOf("InformMode",
												rs.wasNull() ? null : value.trim()));
										value = rs.getString(9);
										outputXML.append(generator.writeValueOf("ReminderType",
												rs.wasNull() ? null : value.trim()));

										value = rs.getString(10);
										outputXML.append(generator.writeValueOf("MailFlag",
												rs.wasNull() ? null : value.trim()));

										value = rs.getString(11);
										outputXML.append(generator.writeValueOf("FaxFlag",
												rs.wasNull() ? null : value.trim()));
										value = rs.getString(12);
										outputXML.append(generator.writeValueOf("UserName",
												rs.wasNull() ? null : value.trim()));
										outputXML.append("</Reminder>\n");
									}
									outputXML.append("</Reminders>\n");
								}
							}
						}
					}
				}
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			outputXML.append(generator.closeOutputFile("NGOModifyReminderExt"));
			// outStatus starts at 0, so the transaction also commits when the function returns no
			// cursor row.
			if (outStatus >= 0)
				con.commit();
		} catch (SQLException sqle) {
			errCode = -1003;
			// A driver error code of 0 gives no vendor detail, so the SQLState is turned into a
			// message through JTSSQLError instead.
			if (sqle.getErrorCode() == 0) {
				JTSSQLError dbError = new JTSSQLError(sqle.getSQLState());
				errDesc = dbError.getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
			} else {
				errDesc = sqle.getMessage();
			}
		} catch (NumberFormatException nfe) {
			// errDesc stays null for this case and the next, so the exception carries only the
			// code.
			errCode = -1012;
		} catch (NullPointerException npe) {
			errCode = -1001;
		} catch (Exception exp) {
			errCode = -1000;
			errDesc = exp.toString();
		} catch (Error err) {
			errCode = -1000;
			errDesc = err.toString();
		} finally {
			// Statements are closed even on failure; errors while closing are ignored so they
			// cannot replace the original error code.
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch (Exception exp) {
			}
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception exp) {
			}
			if (errCode != 0) {
				throw new JTSException(errCode, errDesc);
			}
		}
		return outputXML.toString();
	}
}
