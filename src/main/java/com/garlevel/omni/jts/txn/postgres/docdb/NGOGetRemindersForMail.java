/*
 * Fetches reminders for mail through the stored function PRTGetRemindersForMail, which reports a
 * status and the name of a table holding the reminder rows. execute passes the user id, host name
 * and an optional list of reminder indexes, reads that table into Reminder elements and drops it.
 * It commits when the status is not negative. A negative status is written into the XML as Status
 * and Error, and the transaction is rolled back instead of throwing. Exceptions are mapped to
 * error codes, and the finally block rolls back, closes statements and throws a JTSException if
 * any code was set.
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

public class NGOGetRemindersForMail extends NGOServerInterface {
	public String execute(Connection conn, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		String errorMsg = null;
		PreparedStatement pstmtValDBList = null;
		Statement stmt = null;
		int returnCode = 0;
		StringBuffer jtsReturn = null;

		try {
			// Autocommit is off so the function's work and the table drop below are kept or undone
			// together by the commit or rollback.
			conn.setAutoCommit(false);

			pstmtValDBList = conn
					.prepareStatement("Select PRTGetRemindersForMail(?,?,?)");

			pstmtValDBList.setInt(1, Integer.parseInt(xmlParser
					.getValueOf("UserDBId")));
			pstmtValDBList.setString(2, DatabaseTransactionServer.hostName);

			int i = 0;
			int noOfFields = xmlParser.getNoOfFields("ReminderIndex");

			StringBuffer strRIndexList = new StringBuffer();

			// The ReminderIndex values are joined into a parenthesised list of int8 literals;
			// indexes 5 and 9 give (5::int8,9::int8). Each value is parsed as a long first, so
			// non-numeric input fails with -1012 before anything is executed.
			if (noOfFields > 0) {
				strRIndexList.append("(");
				strRIndexList
						.append(Long.parseLong(xmlParser.getFirstValueOf("ReminderIndex")
								.trim()));
				strRIndexList.append("::int8");
				for (i = 1; i < noOfFields; i++) {
					strRIndexList.append(",");
					strRIndexList.append(Long.parseLong(xmlParser
							.getNextValueOf("ReminderIndex").trim()));
					strRIndexList.append("::int8");
				}
				strRIndexList.append(")");
			}
			// With no ReminderIndex fields the third argument is SQL null rather than an empty
			// list.
			if (strRIndexList.length() == 0) {
				pstmtValDBList.setNull(3, java.sql.Types.CHAR);
			} else {
				pstmtValDBList.setString(3, strRIndexList.toString());
			}

			// Execute the Procedure
			pstmtValDBList.execute();

			// Writing to JTS
			String wrapperElement = new String("NGOGetRemindersForMail");
			jtsReturn = new StringBuffer();
			jtsReturn.append(xmlGen.createOutputFile(wrapperElement));
			String result = null;

			// Get the Output
			ResultSet rs;
			StringTokenizer tokenizer;
			String sqlStatement;
			String ValRTableName = null;

			// status starts at -1, so if no row or an empty string comes back, no Status element
			// is written and the transaction is rolled back.
			int status = -1;
			result = new String();

			rs = pstmtValDBList.getResultSet();

			if (rs != null && rs.next()) {
				result = rs.getString(1);

				// The result tokens are split on JTSConstant.Char255: the first is the status and
				// the second is the table name.
				if (!result.equals("")) {
					tokenizer = new StringTokenizer(result,
							JTSConstant.Char255);
					status = Integer.parseInt(tokenizer.nextToken().trim());

					jtsReturn.append(xmlGen.writeValueOf("Status",
							String.valueOf(status)));
					// A negative status raises no exception; the caller gets a normal reply
					// carrying Status and the JTSDBError message.
					if (status < 0) {
						jtsReturn.append(xmlGen.writeValueOf("Error",
								JTSDBError.getMessage(status)));
					} else {
						stmt = conn.createStatement();

						ValRTableName = tokenizer.nextToken();
                        // An empty table name leaves out the Reminders element altogether.
                        if(!ValRTableName.equals("")) {
                            sqlStatement = " SELECT * FROM " + " " + ValRTableName;
                            ResultSet rsValRList = stmt.executeQuery(sqlStatement);

                            if (rsValRList != null)
                            {
                                jtsReturn.append("<Reminders>\n");

                                // Each nullable column is checked with wasNull right after it is
                                // read. Null text is written as null, a null single-character
                                // column becomes (char)0, and a null size or page count becomes
                                // -1.
                                while(rsValRList.next()) {
                                    jtsReturn.append("<Reminder>\n");
                                    jtsReturn.append(xmlGen.writeValueOf("ReminderIndex", String.valueOf(rsValRList.getInt(1))));
                                    jtsReturn.append(xmlGen.writeValueOf("UserIndex", String.valueOf(rsValRList.getInt(2))));
                                    jtsReturn.append(xmlGen.writeValueOf("DocumentIndex", String.valueOf(rsValRList.getInt(3))));
                                    String strDocName = rsValRList.getString(4);
                                    jtsReturn.append(xmlGen.writeValueOf("DocumentName", (rsValRList.wasNull() ? null : strDocName.trim())));
                                    String strRemDate = rsValRList.getString(5);
                                    jtsReturn.append(xmlGen.writeValueOf("ReminderDateTime", (rsValRList.wasNull() ? null : strRemDate.trim())));
                                    String strComment = rsValRList.getString(6);
                                    jtsReturn.append(xmlGen.writeValueOf("Comment", (rsValRList.wasNull() ? null : strComment.trim())));
                                    jtsReturn.append(xmlGen.writeValueOf("SetByUser", String.valueOf(rsValRList.getInt(7))));
                                    String strInformMode = rsValRList.getString(8);
                                    jtsReturn.append(xmlGen.writeValueOf("InformMode", String.valueOf(rsValRList.wasNull() ? (char)0 : strInformMode.charAt(0))));
                                    String strUserName = rsValRList.getString(9);
                                    jtsReturn.append(xmlGen.writeValueOf("UserName", (rsValRList.wasNull() ? null : strUserName.trim())));
                                    String strDocType = rsValRList.getString(10);
                                    jtsReturn.append(xmlGen.writeValueOf("DocumentType", String.valueOf(rsValRList.wasNull() ?  (char)0 : strDocType.charAt(0))));
                                    String strDocImgIndex1 = rsValRList.getString(11);
                                    // DocImageIndex joins columns 11 and 12 with #, so 12 and 3
                                    // give 12#3, and a missing part is written as the word null,
                                    // as in null#3.
                                    String _DocImgIndex1 = (rsValRList.wasNull() ?  "null#" : strDocImgIndex1.trim() + "#");
                                    String strDocImgIndex2 = rsValRList.getString(12);
                                    String _DocImgIndex2 = (rsValRList.wasNull() ? "null" : strDocImgIndex2.trim());
                                    jtsReturn.append(xmlGen.writeValueOf("DocImageIndex", String.valueOf(_DocImgIndex1 + _DocImgIndex2)));
                                    String strDocSize = rsValRList.getString(13);
                                    // Size and page count are read as text and parsed, so a
                                    // non-numeric value fails the whole request with -1012.
                                    jtsReturn.append(xmlGen.writeValueOf("DocumentSize", String.valueOf(rsValRList.wasNull() ?  -1 : Integer.parseInt(strDocSize.trim()))));
                                    String strPages = rsValRList.getString(14);
                                    jtsReturn.append(xmlGen.writeValueOf("NoOfPages", String.valueOf(rsValRList.wasNull() ?  -1 : Integer.parseInt(strPages.trim()))));
                                    String strCreatedAppName = rsValRList.getString(15);
                                    jtsReturn.append(xmlGen.writeValueOf("CreatedByAppName", (rsValRList.wasNull() ?  null : strCreatedAppName.trim())));
                                    // getFloat returns 0 for SQL null, so a missing version is
                                    // written as 0.0.
                                    jtsReturn.append(xmlGen.writeValueOf("VersionNo", String.valueOf(rsValRList.getFloat(16))));

                                    jtsReturn.append("</Reminder>\n");
                                }

                                // The result table is dropped once it has been read, inside the
                                // same transaction that the commit below makes permanent.
                                rsValRList.close();

                                // Drop the table
                                stmt.execute(" DROP TABLE " + " " + ValRTableName);

                                stmt.close();
                            }
                            jtsReturn.append("</Reminders>\n");
                        }
					}
				}

			}
			jtsReturn.append(xmlGen.closeOutputFile("NGOGetRemindersForMail"));
			// Commit depends only on the status; the XML is already complete at this point.
			if (status >= 0) {
				conn.commit();
			} else {
				conn.rollback();
			}

		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1003;
			errorMsg = e.getMessage();
		} catch (NumberFormatException e) {
			// For number format and null pointer failures errorMsg stays null, so the exception
			// thrown below carries only the code.
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1000;
			errorMsg = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1000;
			errorMsg = e.toString();
		} finally {
			try {
				// The rollback runs on every path. After a commit it has nothing left to undo, and
				// after a failure it discards the function's work and any table drop.
				conn.rollback();
				if (pstmtValDBList != null) {
					pstmtValDBList.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception x) {
				// A failure during cleanup replaces any earlier code and message with -1000.
				DatabaseTransactionServer.errorlog.debug("", x);
				returnCode = -1000;
				errorMsg = x.toString();
			}
			if (returnCode != 0) {
				throw new JTSException(returnCode, errorMsg);
			}
		}

		// Reached only when returnCode is 0, in which case jtsReturn is set, including for the
		// negative-status reply.
		return jtsReturn.toString();
	}
}
