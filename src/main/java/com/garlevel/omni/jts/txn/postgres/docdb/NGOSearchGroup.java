/*
 * Searches groups through the PRTSearchGroup database function and writes one page of matches as
 * XML. Request values become the eleven function arguments; empty or out-of-range values are sent
 * as NULL, and the page size is capped at the server batch size. The function hands back a cursor
 * name, and fetching that cursor gives a status row that in turn names a second cursor holding the
 * group rows. Both fetches must run inside the same open transaction. The method then closes the
 * outer cursor, commits and returns the XML, or on failure rolls back and throws a JTSException
 * with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOSearchGroup extends NGOServerInterface {

	/**
	 * The reply is built in this order: open tag, Status, then either Error or a Groups block
	 * followed by NoOfRecordsFetched and TotalNoOfRecords, then the close tag. If the function
	 * yields no result set or no row, only the open and close tags are returned and nothing is
	 * committed.
	 */
	public String execute(Connection connection, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		StringBuffer sbOutputXml = null;

		int groupIndex = -1;
		String groupName = null;
		String creationDateTime = null;
		String expiryDateTime = null;
		int parentGroupIndex = -1;
		short orderby = -1;
		char sorderby = 'A';
		int startfrom = -1;
		int noofRecords = 10;
		int userDbId = 0;
		PreparedStatement pstmtSearchGroup = null;
		int mainCode = 0;
		String subCode = null;

		ResultSet rsSearchGroup = null;
		ResultSet rsFetch = null;
		ResultSet rsGroups = null;
		Statement stmtSearchGroup = null;

		String strGroupIndex = null;
		String strParentGroupIndex = null;
		String strOrderby = null;
		String strSorderby = null;
		String strStartFrom = null;
		String strNoofRecords = null;

		try {
			// Autocommit is off so the PostgreSQL cursors returned by the function stay open until
			// the commit below; they close when a transaction ends, so the FETCH statements need
			// this transaction still open.
			connection.setAutoCommit(false);

			pstmtSearchGroup = connection
					.prepareStatement("Select PRTSearchGroup(?,?,?,?,?,?,?,?,?,?,?)");

			// UserDBId has no empty check, so a missing value ends in code -1012; the same id is
			// reused later to look up error text.
			userDbId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			pstmtSearchGroup.setInt(1, userDbId);
			pstmtSearchGroup.setString(2, DatabaseTransactionServer.hostName);

			strGroupIndex = xmlParser.getValueOf("GroupIndex");
			groupIndex = (strGroupIndex.equals("") ? -1 : Integer
					.parseInt(strGroupIndex));
			// A group index of 0 is sent as NULL here, whereas ParentGroupIndex below accepts 0.
			if (groupIndex > 0)
				pstmtSearchGroup.setInt(3, groupIndex);
			else
				pstmtSearchGroup.setNull(3, Types.INTEGER);

			groupName = xmlParser.getValueOf("GroupName");
			// A non-empty name is escaped by convertToSQLString and every * becomes %, so a
			// request for Fin* is passed as the pattern Fin%.
			if (groupName.equals(""))
				pstmtSearchGroup.setNull(4, Types.CHAR);
			else
				pstmtSearchGroup.setString(4, xmlParser
						.convertToSQLString(groupName).replace('*', '%'));

			creationDateTime = xmlParser.getValueOf("CreationDateTime");
			if (creationDateTime.equals(""))
				pstmtSearchGroup.setNull(5, Types.CHAR);
			else
				pstmtSearchGroup.setString(5, creationDateTime);

			expiryDateTime = xmlParser.getValueOf("ExpiryDateTime");
			if (expiryDateTime.equals(""))
				pstmtSearchGroup.setNull(6, Types.CHAR);
			else
				pstmtSearchGroup.setString(6, expiryDateTime);

			strParentGroupIndex = xmlParser.getValueOf("ParentGroupIndex");
			parentGroupIndex = (strParentGroupIndex.equals("") ? -1
					: Integer.parseInt(strParentGroupIndex));

			if (parentGroupIndex >= 0)
				pstmtSearchGroup.setInt(7, parentGroupIndex);
			else
				pstmtSearchGroup.setNull(7, Types.INTEGER);

			strOrderby = xmlParser.getValueOf("OrderBy");
			orderby = (strOrderby.equals("") ? -1 : Short
					.parseShort(strOrderby));
			// OrderBy is sent only when positive, and 0, negative or empty values become NULL.
			// SortOrder keeps only its first character and defaults to A.
			if (orderby > 0)
				pstmtSearchGroup.setShort(8, orderby);
			else
				pstmtSearchGroup.setNull(8, Types.SMALLINT);

			strSorderby = xmlParser.getValueOf("SortOrder");
			sorderby = (strSorderby.equals("") ? 'A' : strSorderby.charAt(0));
			pstmtSearchGroup.setString(9, String.valueOf(sorderby));

			strStartFrom = xmlParser.getValueOf("StartFrom");
			startfrom = (strStartFrom.equals("") ? -1 : Integer
					.parseInt(strStartFrom));
			if (startfrom >= 0)
				pstmtSearchGroup.setInt(10, startfrom);
			else
				pstmtSearchGroup.setNull(10, Types.INTEGER);

			strNoofRecords = xmlParser.getValueOf("NoOfRecordsToFetch");
			// An empty count defaults to 10, and the cap below then limits it: with a batch size
			// of 100, a request for 500 becomes 100 while 40 stays 40.
			noofRecords = (strNoofRecords.equals("") ? 10 : Integer
					.parseInt(strNoofRecords));

			// Never fetch more than the server batch size
			if((noofRecords < DatabaseTransactionServer.batchSize))
				noofRecords=noofRecords;
			else
				noofRecords=DatabaseTransactionServer.batchSize;
			// A negative count stays below the cap, is sent as NULL, and makes the fetch loop
			// below return no rows.
			if (noofRecords >= 0)
				pstmtSearchGroup.setInt(11, noofRecords);
			else
				pstmtSearchGroup.setNull(11, Types.INTEGER);

			pstmtSearchGroup.execute();

			int status = 0;
			String searchGroupId = null;
			String fetchGroupId = null;
			rsSearchGroup = pstmtSearchGroup.getResultSet();
			stmtSearchGroup = connection.createStatement();

			rsFetch = null;
			sbOutputXml = new StringBuffer(500);
			sbOutputXml.append(xmlGen.createOutputFile("NGOSearchGroup"));
			if (rsSearchGroup != null) {
				if (rsSearchGroup.next()) {
					// The procedure returns a cursor name; its first row holds the status and the cursor of groups
					searchGroupId = (rsSearchGroup.getString(1)).trim();

					// The cursor name is put in double quotes so the FETCH matches it exactly,
					// case included.
					rsFetch = stmtSearchGroup.executeQuery("FETCH ALL IN  \""
							+ searchGroupId + "\"");
					if (rsFetch != null) {
						if (rsFetch.next()) {
							status = rsFetch.getInt(1);

							if (status < 0) {
								// This status means no groups matched, and it is reported as
								// success with zero counts.
								if (status == -50112){
									sbOutputXml.append(xmlGen.writeValueOf(
											"Status", "0"));
									sbOutputXml.append(xmlGen.writeValueOf(
											"NoOfRecordsFetched", "0"));
									sbOutputXml.append(xmlGen.writeValueOf(
									"TotalNoOfRecords", "0"));									
								} else {
									// Other negative statuses are reported with the text
									// JTSDBError finds for that code, connection and user.
									sbOutputXml.append(xmlGen.writeValueOf(
											"Status", String.valueOf(status)));
									sbOutputXml.append(xmlGen.writeValueOf(
											"Error", JTSDBError
													.getMessage(status,
															connection,
															userDbId)));
								}
							} else {
								int i = 0;
								int numberofRecord = -1;
								sbOutputXml.append(xmlGen.writeValueOf("Status",
											String.valueOf(status)));
								fetchGroupId = rsFetch.getString(2).trim();
								rsGroups = stmtSearchGroup
										.executeQuery("FETCH ALL IN  \""
												+ fetchGroupId + "\"");
								if (rsGroups != null) {
									sbOutputXml.append("<Groups>\n");
									// The count is tested before next(), so once noofRecords rows
									// are written no further row is consumed here, and the check
									// after the loop then sees the first unreturned row.
									while ((i < noofRecords)
											&& (rsGroups.next())) {
										i++;
										sbOutputXml.append("<Group>\n");
										int tempGroupIndex = rsGroups
												.getInt(1);
										sbOutputXml.append(xmlGen.writeValueOf(
												"GroupIndex", String
														.valueOf(tempGroupIndex)));
										String strGroupName = (rsGroups
												.getString(2));
										// wasNull is read right after getString of the same
										// column, so a NULL column passes null to writeValueOf
										// instead of calling trim on it.
										sbOutputXml.append(xmlGen.writeValueOf(
												"GroupName",
												(rsGroups.wasNull() ? null: strGroupName.trim())));
										String tempCreationDateTime = (rsGroups
												.getString(3));
										sbOutputXml.append(xmlGen.writeValueOf(
												"CreationDateTime",
												(rsGroups.wasNull() ? null: tempCreationDateTime.trim())));
										String tempExpiryDateTime = (rsGroups
												.getString(4));
										sbOutputXml.append(xmlGen.writeValueOf(
												"ExpiryDateTime",
												(rsGroups.wasNull() ? null: tempExpiryDateTime.trim())));
										String tempPrivileges = (rsGroups
												.getString(5));
										sbOutputXml.append(xmlGen.writeValueOf(
												"Privileges",
												(rsGroups.wasNull() ? null: tempPrivileges.trim())));
										String tempComment = (rsGroups
												.getString(6));

										sbOutputXml.append(xmlGen.writeValueOf(
												"Comment",
												(rsGroups.wasNull() ? null: tempComment.trim())));
										String tempOwner = (rsGroups
												.getString(7));
										sbOutputXml.append(xmlGen.writeValueOf(
												"Owner",
												(rsGroups.wasNull() ? null: tempOwner.trim())));
										String tempGroupType = (rsGroups
												.getString(8));
										sbOutputXml.append(xmlGen.writeValueOf(
												"GroupType",
												(rsGroups.wasNull() ? null: tempGroupType.trim())));

										String tempParentGroupIndex = (rsGroups
												.getString(9));
										sbOutputXml.append(xmlGen.writeValueOf(
												"ParentGroupIndex",
												(rsGroups.wasNull() ? null: tempParentGroupIndex.trim())));
										sbOutputXml.append("</Group>\n");
									}
									sbOutputXml.append("</Groups>\n");
									sbOutputXml.append(xmlGen.writeValueOf(
												"NoOfRecordsFetched",
												String.valueOf(i)));

									// One extra row means more records are available
									if (rsGroups.next())
										numberofRecord = i + 1;
									else {
										numberofRecord =i;
									}
									// TotalNoOfRecords is at most one past the page rather than a
									// full count: with a page of 10 and 25 matches it reports 11,
									// and with 7 matches it reports 7.
									sbOutputXml.append(xmlGen.writeValueOf(
												"TotalNoOfRecords",
												String.valueOf(numberofRecord)));

									rsGroups.close();
									rsGroups = null;
								}
							}
							rsFetch.close();
							rsFetch = null;
							// The outer cursor is closed by name, which is read again from the
							// first result set.
							stmtSearchGroup.execute("CLOSE \""
									+ ((rsSearchGroup.getString(1)).trim()) + "\"");
						}
					}

					rsSearchGroup.close();
					rsSearchGroup = null;

					fetchGroupId = null;
					searchGroupId = null;

					// The commit ends the transaction, and with it any cursor still open.
					connection.commit();
				}

			}
			sbOutputXml.append(xmlGen
					.closeOutputFile("NGOSearchGroup"));
		}

		catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1003;
			subCode = e.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1012;
			subCode = e.getMessage();
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1001;
			subCode = e.getMessage();
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.getMessage();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.getMessage();

		} finally {
			try {

				// On failure both statements are closed, with close errors only logged, before the
				// rollback and the throw; on success they are simply closed and the XML is
				// returned.
				if (mainCode != 0) {
					try {
						if (stmtSearchGroup != null)
							stmtSearchGroup.close();
						if (pstmtSearchGroup != null)
							pstmtSearchGroup.close();
					} catch (SQLException e) {
						DatabaseTransactionServer.errorlog.debug("", e);
					}
					connection.rollback();
					throw new JTSException(mainCode, subCode);
				} else {
					if (pstmtSearchGroup != null)
						pstmtSearchGroup.close();
					if (stmtSearchGroup != null)
						stmtSearchGroup.close();
				}

			} catch (JTSException ex) {
				throw ex;
			} catch (Exception ex) {
				mainCode = -1001;
				subCode = ex.toString();
				throw new JTSException(mainCode, subCode);
			}

			return sbOutputXml.toString();
		}

	}

}
