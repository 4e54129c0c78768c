/*
 * Runs the PRTGetRequests database function with filter, sort and paging values taken from the
 * request XML, and returns an NGOGetRequests XML reply. The function answers with one string whose
 * fields are split by JTSConstant.Char255. In order, these are a status code, the IsChecker value,
 * the fetched and total record counts, and an SQL query. That query is then run on the same
 * connection, and each of its rows becomes a Request element. Failures are logged and rethrown as
 * a JTSException whose code tells the kind of error.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetRequests extends NGOServerInterface {
	public String execute(Connection con, XMLParser xmlParser,
			XMLGenerator xmlGen) throws JTSException {
		StringBuffer sBuffXML = null;
		CallableStatement callStmt = null;
		int retVal = 0;
		String errorMsg = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String sTmp = null;
		int nUserDBId = 0;
		String sIsChecker = null;
		int nNoOfRecordsFetched = 0, nTotalNoOfRecords = 0, nRetCode = 0;
		String sRequestQuery = null, sTmpLength = null;
		StringTokenizer stringToken = null;
		Statement stmt = null;
		try {
			// Call PRTGetRequests() function
			nUserDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			// The 15 parameters are bound by position. Each optional request value that is empty
			// becomes an SQL NULL, except SelectMakersList and SortOrder, which fall back to 'N'
			// and 'A'.
			callStmt = con
					.prepareCall(" SELECT PRTGetRequests(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			callStmt.setInt(1, nUserDBId);
			callStmt.setString(2, DatabaseTransactionServer.hostName);
			sTmp = xmlParser.getValueOf("SelectMakersList");
			// Only the first character is sent, so "Yes" becomes 'Y'. The test below is
			// case-sensitive, so "yes" gives 'y' and the makers list goes as NULL.
			char cSelectMakers = 'N';
			if (!sTmp.equals("")) {
				cSelectMakers = sTmp.charAt(0);
			}
			callStmt.setString(3, String.valueOf(cSelectMakers));

			sTmp = xmlParser.getValueOf("RequestIdList");
			if (sTmp.equals("")) {
				callStmt.setNull(4, Types.VARCHAR);
			} else {
				callStmt.setString(4, sTmp);
			}

			// MakersList is read only when makers are selected; otherwise parameter 5 is NULL even
			// if a list was supplied.
			if (cSelectMakers == 'Y') {
				sTmp = xmlParser.getValueOf("MakersList");
				if (sTmp.equals("")) {
					callStmt.setNull(5, Types.VARCHAR);
				} else {
					callStmt.setString(5, sTmp);
				}
			} else {
				callStmt.setNull(5, Types.VARCHAR);
			}

			// Only the first character of the status is passed, e.g. "AB" is sent as "A".
			sTmp = xmlParser.getValueOf("RequestStatus");
			if (!sTmp.equals("")) {
				callStmt.setString(6, String.valueOf(sTmp.charAt(0)));
			} else {
				callStmt.setNull(6, Types.CHAR);
			}

			sTmp = xmlParser.getValueOf("RequestDateFrom");
			if (!sTmp.equals("")) {
				callStmt.setString(7, sTmp);
			} else {
				callStmt.setNull(7, Types.VARCHAR);
			}

			sTmp = xmlParser.getValueOf("RequestDateTo");
			if (!sTmp.equals("")) {
				callStmt.setString(8, sTmp);
			} else {
				callStmt.setNull(8, Types.CHAR);
			}

			sTmp = xmlParser.getValueOf("ActionDateFrom");
			if (!sTmp.equals("")) {
				callStmt.setString(9, sTmp);
			} else {
				callStmt.setNull(9, Types.VARCHAR);
			}

			sTmp = xmlParser.getValueOf("ActionDateTo");
			if (!sTmp.equals("")) {
				callStmt.setString(10, sTmp);
			} else {
				callStmt.setNull(10, Types.VARCHAR);
			}

			// Short.parseShort accepts only -32768 to 32767. A value such as "40000", or any
			// non-number, throws NumberFormatException and fails the request with -1012. The same
			// holds for PreviousIndex and NoOfRecordsToFetch.
			sTmp = xmlParser.getValueOf("OrderBy");
			if (sTmp.equalsIgnoreCase("")) {
				callStmt.setNull(11, Types.SMALLINT);
			} else {
				callStmt.setShort(11, Short.parseShort(sTmp));
			}

			sTmp = xmlParser.getValueOf("SortOrder");
			char cSortOrder = 'A';
			if (!sTmp.equals("")) {
				cSortOrder = sTmp.charAt(0);
			}
			callStmt.setString(12, String.valueOf(cSortOrder));

			sTmp = xmlParser.getValueOf("PreviousIndex");
			if (sTmp.equalsIgnoreCase("")) {
				callStmt.setNull(13, Types.SMALLINT);
			} else {
				callStmt.setShort(13, Short.parseShort(sTmp));
			}

			sTmp = xmlParser.getValueOf("NoOfRecordsToFetch");
			if (sTmp.equalsIgnoreCase("")) {
				callStmt.setNull(14, Types.SMALLINT);
			} else {
				callStmt.setShort(14, Short.parseShort(sTmp));
			}

			sTmp = xmlParser.getValueOf("IsMakerOrChecker");
			if (!sTmp.equals("")) {
				// Unlike the other character fields, the whole trimmed value is sent here, not
				// just its first character.
				callStmt.setString(15, sTmp.trim());
			} else {
				callStmt.setNull(15, Types.CHAR);
			}
			callStmt.execute();

			// Get the Output
			sBuffXML = new StringBuffer(500);
			// The reply header is written before the result is read; the finally block appends the
			// matching closing part.
			sTmp = xmlGen.createOutputFile("NGOGetRequests");
			sBuffXML.append(sTmp);
			rs = callStmt.getResultSet();
			if (rs != null) {
				if (rs.next()) {
					String sTokens = rs.getString(1);
					if (!sTokens.equals("")) {
						// Tokens come in the fixed order status, IsChecker, fetched count, total
						// count, query. StringTokenizer skips empty fields, so a blank field
						// shifts every later value forward by one.
						stringToken = new StringTokenizer(sTokens,
								JTSConstant.Char255);
						nRetCode = Integer.parseInt(stringToken.nextToken()
								.trim());
						sTmp = xmlGen.writeValueOf("Status",
								String.valueOf(nRetCode));
						sBuffXML.append(sTmp);
						// A negative status writes only Status and the message looked up for that
						// code; no RequestList is produced and the query is not run.
						if (nRetCode < 0) {
							sBuffXML.append(xmlGen.writeValueOf("Error",
									JTSDBError.getMessage(nRetCode)));
						} else {
							// Any missing trailing token keeps its default: IsChecker null, both
							// counts 0, and the query null.
							if (stringToken.hasMoreTokens()) {
								sIsChecker = stringToken.nextToken().trim();
							}
							if (stringToken.hasMoreTokens()) {
								sTmpLength = stringToken.nextToken();
								nNoOfRecordsFetched = Integer.parseInt(sTmpLength
										.trim());
							}
							if (stringToken.hasMoreTokens()) {
								sTmpLength = stringToken.nextToken();
								nTotalNoOfRecords = Integer.parseInt(sTmpLength
										.trim());
							}
							if (stringToken.hasMoreTokens()) {
								sRequestQuery = stringToken.nextToken()
										.trim();
							}
							sBuffXML.append(xmlGen.writeValueOf("IsChecker",
									sIsChecker));
							sBuffXML.append(xmlGen.writeValueOf(
									"NoOfRecordsFetched",
									String.valueOf(nNoOfRecordsFetched)));
							sBuffXML.append(xmlGen.writeValueOf(
									"TotalNoOfRecords",
									String.valueOf(nTotalNoOfRecords)));

							sBuffXML.append("<RequestList>\n");

							// The query text comes from the function's output and is run as
							// returned on a plain Statement, with no parameters bound.
							stmt = con.createStatement();
							rs2 = stmt.executeQuery(sRequestQuery);

							if (rs2 != null) {
								while (rs2.next()) {
									sBuffXML.append("<Request>\n");

									sBuffXML.append(xmlGen.writeValueOf(
											"ActionId",
											String.valueOf(rs2.getInt(1))));
									sBuffXML.append(xmlGen.writeValueOf(
											"OperationId",
											String.valueOf(rs2.getInt(2))));

									// wasNull reports on the most recent get call, so each
									// getString must come right before its wasNull check. A NULL
									// column is passed to writeValueOf as null instead of being
									// trimmed.
									sTmp = rs2.getString(3);
									sBuffXML.append(xmlGen.writeValueOf(
											"OperationXML",
											rs2.wasNull() ? null : sTmp
													.trim()));
									sBuffXML.append(xmlGen.writeValueOf(
											"MakerId",
											String.valueOf(rs2.getInt(4))));
									sTmp = rs2.getString(5);
									sBuffXML.append(xmlGen.writeValueOf(
											"MakerName",
											rs2.wasNull() ? null : sTmp
													.trim()));

									// getInt returns 0 for SQL NULL, so a missing checker and any
									// id of 0 or below are both written as null.
									int nCheckerId = rs2.getInt(6);
									sBuffXML.append(xmlGen
											.writeValueOf(
													"CheckerId",
													nCheckerId <= 0 ? null : String
															.valueOf(nCheckerId)));

									sTmp = rs2.getString(7);
									sBuffXML.append(xmlGen.writeValueOf(
											"CheckerName",
											rs2.wasNull() ? null : sTmp
													.trim()));
									sTmp = rs2.getString(8);
									sBuffXML.append(xmlGen.writeValueOf(
											"Comments",
											rs2.wasNull() ? null : sTmp
													.trim()));
									sTmp = rs2.getString(9);
									sBuffXML.append(xmlGen.writeValueOf(
											"Status",
											rs2.wasNull() ? null : sTmp
													.trim()));
									sTmp = rs2.getString(10);
									sBuffXML.append(xmlGen.writeValueOf(
											"RequestDateTime",
											rs2.wasNull() ? null : sTmp
													.trim()));
									sTmp = rs2.getString(11);
									sBuffXML.append(xmlGen.writeValueOf(
											"ActionDateTime",
											rs2.wasNull() ? null : sTmp
													.trim()));
									// Columns 12 to 17 form a nested UserGroupRoleInfo element
									// holding the index and name of the user, the group and the
									// role.
									sBuffXML.append("<UserGroupRoleInfo>");
									sTmp = rs2.getString(12);
									sBuffXML.append(xmlGen.writeValueOf(
											"UserIndex",
											rs2.wasNull() ? null : sTmp
													.trim()));
									sTmp = rs2.getString(13);
									sBuffXML.append(xmlGen.writeValueOf(
											"UserName",
											rs2.wasNull() ? null : sTmp
													.trim()));

									sTmp = rs2.getString(14);
									sBuffXML.append(xmlGen.writeValueOf(
											"GroupIndex",
											rs2.wasNull() ? null : sTmp
													.trim()));
									sTmp = rs2.getString(15);
									sBuffXML.append(xmlGen.writeValueOf(
											"GroupName",
											rs2.wasNull() ? null : sTmp
													.trim()));

									sTmp = rs2.getString(16);
									sBuffXML.append(xmlGen.writeValueOf(
											"RoleIndex",
											rs2.wasNull() ? null : sTmp
													.trim()));
									sTmp = rs2.getString(17);
									sBuffXML.append(xmlGen.writeValueOf(
											"RoleName",
											rs2.wasNull() ? null : sTmp
													.trim()));
									sBuffXML.append("</UserGroupRoleInfo>");

									sBuffXML.append("</Request>\n");
								}
							}
							sBuffXML.append("</RequestList>\n");
							rs2.close();
						}
						sTokens = null;
					}
				}
			}
			rs.close();
		} catch (SQLException sqlExp) {
			DatabaseTransactionServer.errorlog.debug("", sqlExp);
			retVal = -1003;
			errorMsg = sqlExp.getMessage();
		} catch (NumberFormatException eExp) {
			DatabaseTransactionServer.errorlog.debug("", eExp);
			retVal = -1012;
		} catch (NullPointerException npexp) {
			DatabaseTransactionServer.errorlog.debug("", npexp);
			retVal = -1001;
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			retVal = -1000;
			errorMsg = exp.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			retVal = -1000;
			errorMsg = err.toString();
		} finally {
			try {
				if (rs2 != null) {
					rs2.close();
					rs2 = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
				if (callStmt != null) {
					callStmt.close();
					callStmt = null;
				}

				// stringToken stays null when there was no result row, the result string was
				// empty, or a failure came before parsing. A Status of 0 is then written here so
				// the reply still carries a status.
				if (stringToken == null) {
					sTmp = xmlGen.writeValueOf("Status", String.valueOf(nRetCode))
							+ "\n";
					sBuffXML.append(sTmp);
				}
				sTmp = xmlGen.closeOutputFile("NGOGetRequests");
				sBuffXML.append(sTmp);

			} catch (Exception e) {
			}
			// Throwing here discards the built reply, so callers get either the XML string or a
			// JTSException carrying retVal and the message, never both.
			if (retVal != 0) {
				throw new JTSException(retVal, errorMsg);
			}
		}
		return sBuffXML.toString();
	}
}
