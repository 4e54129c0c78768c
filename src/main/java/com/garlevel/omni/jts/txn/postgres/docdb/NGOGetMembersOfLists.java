/*
 * Reads the members of one or more address lists through the PostgreSQL function
 * PRTGetMembersOfLists and renders them as XML. The request's AddressList entries are packed into
 * one delimited string, the function returns a cursor name, and a second statement fetches all
 * rows from that cursor. Rows are grouped into AddressListMembers blocks by the list index in
 * column 2, so each list's rows need to arrive together; a list index that comes back later opens
 * a new block. The status in the first fetched row picks commit or rollback, and any caught
 * failure becomes a JTSException with a numeric code.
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

public class NGOGetMembersOfLists extends NGOServerInterface {

	public String execute(Connection con, XMLParser objXMLParser, XMLGenerator objXMLGenerator) throws JTSException {

		StringBuffer outputXML = null;
		PreparedStatement objPrepStmt = null;
		Statement objStmnt = null;
		int MainCode = 0;
		String SubErrorDesc = null;

		try {
			// Auto-commit is off because a cursor returned by a PostgreSQL function lives only
			// inside the open transaction, and the FETCH below must run in that same transaction.
			con.setAutoCommit(false);

			// Collect all required data from XMLParser Object
			int iUserDBId = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
			String sOrderBy = objXMLParser.getValueOf("OrderBy");
			// An empty OrderBy defaults to 2; a non-numeric value throws NumberFormatException,
			// which is reported as -1012.
			int iOrderBy = sOrderBy.equals("") ? 2 : Integer.parseInt(sOrderBy);
			String sSortOrder = objXMLParser.getValueOf("SortOrder");
			// Only the first character of SortOrder is sent, so "Desc" is passed as "D"; an empty
			// value defaults to 'A'.
			char cSortOrder = sSortOrder.equals("") ? 'A' : sSortOrder.charAt(0);
			int iAddressListCount = objXMLParser.getNoOfFields("AddressList");

			// Call Stored Procedure to Get Members of Lists
			objPrepStmt = con.prepareStatement("select PRTGetMembersOfLists(?,?,?,?,?)");
			// nextIndex holds the end position of the previous AddressList, so each search starts
			// after the list just read.
			int index = 0, nextIndex = 0;
			objPrepStmt.setInt(1, iUserDBId);
			objPrepStmt.setString(2, DatabaseTransactionServer.hostName);
			// Forming AddressListIndices string to be sent to Procedure
			StringBuffer objListIndices = new StringBuffer();
			int iTempIndex = 0;
			for (; index < iAddressListCount; index++) {
				// Each pass finds one AddressList span and reads ListIndex and ListName only
				// inside it; for lists 5/"A" and 9/"B" the string is 5, Char255, A, Char252, 9,
				// Char255, B, Char252.
				iTempIndex = objXMLParser.getStartIndex("AddressList", nextIndex, 0);
				nextIndex = objXMLParser.getEndIndex("AddressList", iTempIndex, 0);
				objListIndices.append(objXMLParser.getValueOf("ListIndex", iTempIndex, nextIndex));
				objListIndices.append(JTSConstant.Char255);
				objListIndices.append(objXMLParser.getValueOf("ListName", iTempIndex, nextIndex));
				objListIndices.append(JTSConstant.Char252);

			}
			// With no AddressList elements the buffer stays empty, and parameter 3 is bound as SQL
			// NULL instead of an empty string.
			if (objListIndices.length() == 0) {
				objPrepStmt.setNull(3, Types.LONGVARCHAR);
			} else {
				objPrepStmt.setString(3, objListIndices.toString());
			}

			objPrepStmt.setInt(4, iOrderBy);
			objPrepStmt.setString(5, String.valueOf(cSortOrder));
			objPrepStmt.execute();
			// ~ Call Stored Procedure to Get Members of Lists

			// Process Boolean Result, Fetch resultset and build OutputXML
			int iStatus = -1;
			int iCount = 0;
			int iTempCount = 0;
			int iFetchedRecordCount = 0;
			ResultSet objResultSet = null;
			objResultSet = objPrepStmt.getResultSet();

			outputXML = new StringBuffer(500);
			outputXML.append(objXMLGenerator.createOutputFile("NGOGetMembersOfLists"));

			// The select returns one row holding the cursor name; the name is double-quoted so its
			// exact case is matched.
			if (objResultSet != null && objResultSet.next()) {
				objStmnt = con.createStatement();
				objResultSet = objStmnt.executeQuery("Fetch All In \"" + objResultSet.getString(1) + "\"");

				if (objResultSet != null && objResultSet.next()) {

					String tempResultSetString = objResultSet.getString(1);

					// An empty first column leaves iStatus at -1 and writes no Status tag, so the
					// output is only the envelope.
					if (!tempResultSetString.equals("")) {

						// Only the first row's status in column 1 is read; a negative status
						// writes its message and skips all member rows.
						iStatus = (Integer.parseInt(tempResultSetString.trim()));
						outputXML.append(objXMLGenerator.writeValueOf("Status", String.valueOf(iStatus)));

						if (iStatus < 0) {
							SubErrorDesc = JTSDBError.getMessage(iStatus);
							outputXML.append(objXMLGenerator.writeValueOf("Error", SubErrorDesc));
						} else {
							// Add Opening Root Tag
							outputXML.append("<AddressListMembers>\n");

							// We are reading First Record Outside of Loop and
							// so have Status and Count Variables AS common

							int iListIndex = objResultSet.getInt(2);
							// The first row is written before the loop so iListIndex holds a value
							// for the loop to compare against.
							outputXML.append(objXMLGenerator.writeValueOf("ListIndex", String.valueOf(iListIndex)));

							// wasNull is checked after each getString so a NULL column writes a
							// null value instead of calling trim on null.
							tempResultSetString = objResultSet.getString(3);
							outputXML.append(objXMLGenerator.writeValueOf("ListName",
									objResultSet.wasNull() ? null : tempResultSetString.trim()));

							// iFetchedRecordCount counts members of the current list only and is
							// reset to 1 when a new list starts.
							iFetchedRecordCount = 1;

							outputXML.append("<Members>\n");
							outputXML.append("<Member>\n");

							tempResultSetString = objResultSet.getString(4);
							outputXML.append(objXMLGenerator.writeValueOf("ObjectType",
									objResultSet.wasNull() ? null : tempResultSetString.trim()));

							tempResultSetString = objResultSet.getString(5);
							outputXML.append(objXMLGenerator.writeValueOf("ObjectIndex",
									objResultSet.wasNull() ? null : tempResultSetString.trim()));

							tempResultSetString = objResultSet.getString(6);
							outputXML.append(objXMLGenerator.writeValueOf("ObjectOrderNo",
									objResultSet.wasNull() ? null : tempResultSetString.trim()));

							tempResultSetString = objResultSet.getString(7);
							outputXML.append(objXMLGenerator.writeValueOf("ObjectName",
									objResultSet.wasNull() ? null : tempResultSetString.trim()));

							outputXML.append("</Member>\n");
							while (objResultSet.next()) {
								// A change in column 2 closes the current Members and
								// AddressListMembers and opens a new block; list indices 5, 5, 9
								// give a block for 5 with count 2 and one for 9 with count 1.
								if (iListIndex != objResultSet.getInt(2)) {

									// Add Closing Tag For Members
									outputXML.append("</Members>\n");

									// A Action to be performed when Member Count
									// finishes for a List
									outputXML.append(
											objXMLGenerator.writeValueOf("NoOfRecordsFetched",
													String.valueOf(iFetchedRecordCount)));

									// Add Closing Root Tag
									outputXML.append("</AddressListMembers>\n");

									// Add Opening Root tag For new List
									outputXML.append("<AddressListMembers>\n");

									iListIndex = objResultSet.getInt(2);
									outputXML
											.append(objXMLGenerator.writeValueOf("ListIndex", String.valueOf(iListIndex)));

									tempResultSetString = objResultSet.getString(3);
									outputXML.append(objXMLGenerator.writeValueOf("ListName",
											objResultSet.wasNull() ? null : tempResultSetString.trim()));

									outputXML.append("<Members>\n");
									outputXML.append("<Member>\n");
									iFetchedRecordCount = 1;

									tempResultSetString = objResultSet.getString(4);
									outputXML.append(objXMLGenerator.writeValueOf("ObjectType",
											objResultSet.wasNull() ? null : tempResultSetString.trim()));

									tempResultSetString = objResultSet.getString(5);
									outputXML.append(objXMLGenerator.writeValueOf("ObjectIndex",
											objResultSet.wasNull() ? null : tempResultSetString.trim()));

									tempResultSetString = objResultSet.getString(6);
									outputXML.append(objXMLGenerator.writeValueOf("ObjectOrderNo",
											objResultSet.wasNull() ? null : tempResultSetString.trim()));

									tempResultSetString = objResultSet.getString(7);
									outputXML.append(objXMLGenerator.writeValueOf("ObjectName",
											objResultSet.wasNull() ? null : tempResultSetString.trim()));

									outputXML.append("</Member>\n");
								} else {
									outputXML.append("<Member>\n");

									tempResultSetString = objResultSet.getString(4);
									outputXML.append(objXMLGenerator.writeValueOf("ObjectType",
											objResultSet.wasNull() ? null : tempResultSetString.trim()));

									tempResultSetString = objResultSet.getString(5);
									outputXML.append(objXMLGenerator.writeValueOf("ObjectIndex",
											objResultSet.wasNull() ? null : tempResultSetString.trim()));

									tempResultSetString = objResultSet.getString(6);
									outputXML.append(objXMLGenerator.writeValueOf("ObjectOrderNo",
											objResultSet.wasNull() ? null : tempResultSetString.trim()));

									tempResultSetString = objResultSet.getString(7);
									outputXML.append(objXMLGenerator.writeValueOf("ObjectName",
											objResultSet.wasNull() ? null : tempResultSetString.trim()));

									outputXML.append("</Member>\n");
									// Same list as the previous row, so only a Member element is
									// added and the count grows.
									iFetchedRecordCount++;
								}
							}

							// Add Closing Tag For Members
							outputXML.append("</Members>\n");

							// When Loop finishes ,add NoOfRecordsFetched for
							// last
							// List
							outputXML.append(
									objXMLGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(iFetchedRecordCount)));

							// Add Closing Root Tag
							outputXML.append("</AddressListMembers>\n");

						}
					}
				}

			}

			// Closes the rows fetched from the cursor; both statements are closed in finally.
			if (objResultSet != null) {
				objResultSet.close();
				objResultSet = null;
			}
			
			outputXML.append(objXMLGenerator.closeOutputFile("NGOGetMembersOfLists"));

			// Commits only for a non-negative status; a negative or unread status rolls back.
			if (iStatus >= 0) {
				con.commit();
			} else
				con.rollback();

		} catch (SQLException ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			MainCode = -1003;
			// An error code of 0 means the driver gave only a SQLState, so the text is looked up
			// from the state and the state appended; otherwise the driver's own message is used.
			if (ex.getErrorCode() == 0) {
				SubErrorDesc = new JTSSQLError(ex.getSQLState()).getMessage() + "(SQL State : " + ex.getSQLState() + ")";
			}

			else {
				SubErrorDesc = ex.getMessage();
			}
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			MainCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			MainCode = -1001;
		} catch (Exception e) {
			MainCode = -1000;
			SubErrorDesc = e.toString();
		} catch (Error er) {
			MainCode = -1000;
			SubErrorDesc = er.toString();
		} finally {

			try {
				// Close the Statement
				con.rollback();
				if (objPrepStmt != null)
					objPrepStmt.close();
			} catch (Exception ex) {
			}
			try {
				if (objStmnt != null)
					objStmnt.close();
			} catch (Exception ex) {
			}

			// If Error then throw the Exception
			if (MainCode != 0)
				throw new JTSException(MainCode, SubErrorDesc);

		}

		// return the outputXML to the calling function
		return outputXML.toString();

	}

}
