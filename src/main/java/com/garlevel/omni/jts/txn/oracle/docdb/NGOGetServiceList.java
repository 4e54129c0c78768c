/*
 * Answers a service-list request by reading search, sort and paging fields from the request XML
 * and returning matching registered services, joined with their service type, as an XML response.
 * When a user id is supplied, the caller is first checked through the PRTCheckUser procedure and a
 * group-membership query, and the request stops early with an error status if either check fails.
 * The filters are assembled into one WHERE clause whose "?" placeholders are kept in step with a
 * parameter list; bindStrings fills them, and convertToSQLString with replaceString turns user
 * wildcards into LIKE patterns. An optional count query, built from the filters before paging
 * conditions are added, reports the total number of matches.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NGOGetServiceList extends NGOServerInterface {
	public String execute(Connection p_con, XMLParser p_xmlParser, XMLGenerator p_xmlGen) throws JTSException {
		StringBuffer outputXML = null;
		CallableStatement callableStmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int errorCode = 0;
		String errorMsg = null;
		String query = null;
		int rCode = 0;
		double duration = 0;
		int serviceId = 0;
		String serviceName = null;
		String serviceType = null;
		String serviceDescription = null;
		String serviceStatus = null;
		String schedulerLoc = null;
		String schedulerName = null;
		int noOfRecordsToFetch = 0;
		// Every filter is appended with a leading AND after this join condition, and each "?"
		// added here must have a matching entry added to whereParams in the same order, because
		// bindStrings binds them by position.
		StringBuffer whereClauseTmp = new StringBuffer("WHERE A.ServiceType = B.ServiceTypeId");
		List<String> whereParams = new ArrayList<String>();
		try {
			boolean counted = false;
			String userDBId = p_xmlParser.getValueOf("UserDBId");
			outputXML = new StringBuffer(100);
			outputXML.append(p_xmlGen.createOutputFile("NGOGetServiceList"));
			// The user check runs only when UserDBId is non-blank; a blank id skips both the
			// procedure call and the group test.
			if (!userDBId.trim().equals("")) {
				int userIdInt = Integer.parseInt(userDBId);
				// Out parameter 3 gives the user index used in the group query and out parameter 5
				// gives the return code; parameter 4 is registered but not read.
				callableStmt = p_con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
				callableStmt.setInt(1, userIdInt);
				callableStmt.setString(2, DatabaseTransactionServer.hostName);
				callableStmt.registerOutParameter(3, Types.INTEGER);
				callableStmt.registerOutParameter(4, Types.INTEGER);
				callableStmt.registerOutParameter(5, Types.INTEGER);
				callableStmt.execute();
				int userIndex = callableStmt.getInt(3);
				rCode = callableStmt.getInt(5);
				// A negative return code ends the request with a normal response carrying that
				// status and its message from JTSDBError, not with an exception.
				if (rCode < 0) {
					outputXML.append(p_xmlGen.writeValueOf("Status", String.valueOf(rCode)));
					outputXML.append(p_xmlGen.writeValueOf("Error", JTSDBError.getMessage(rCode)));
					outputXML.append(p_xmlGen.closeOutputFile("NGOGetServiceList"));
					return outputXML.toString();
				}
				// The user must belong to group index 2; with no matching row the response carries
				// status -50012 instead of results.
				String sqlChkUser = new String("SELECT 1 FROM PDBGroupMember WHERE UserIndex = ? AND GroupIndex = 2");
				pstmt = p_con.prepareStatement(sqlChkUser);
				pstmt.setInt(1, userIndex);
				rs = pstmt.executeQuery();
				if (rs != null) {
					if (!rs.next()) {
						rCode = -50012;
						outputXML.append(p_xmlGen.writeValueOf("Status", String.valueOf(rCode)));
						outputXML.append(p_xmlGen.writeValueOf("Error", JTSDBError.getMessage(rCode)));
						outputXML.append(p_xmlGen.closeOutputFile("NGOGetServiceList"));
						return outputXML.toString();
					}
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			}
			/**********************************************************
			 * SEARCH PARAMETERS
			 */
			// APPEND SERVICE ID.
			StringBuffer serviceIdListBuf = new StringBuffer();
			// The loop walks every ServiceId field using getFirstValueOf and then getNextValueOf,
			// skipping blanks. Each value is parsed as an int before being inlined into the IN
			// list, so a non-numeric id ends in NumberFormatException and code -1012. Example:
			// values "3", "" and "7" build ", 3, 7", and removing the leading ", " leaves "3, 7".
			int serviceIdListSize = p_xmlParser.getNoOfFields("ServiceId");
			if (serviceIdListSize > 0) {
				String sId = p_xmlParser.getFirstValueOf("ServiceId");
				int count = 1;
				while (count <= serviceIdListSize) {
					if (!sId.trim().equals("")) {
						serviceIdListBuf.append(", ");
						serviceIdListBuf.append(Integer.parseInt(sId.trim()));
					}
					sId = p_xmlParser.getNextValueOf("ServiceId");
					count++;
				}
				if (serviceIdListBuf.toString().trim().length() >= 2)
					serviceIdListBuf.delete(0, 2);
			}
			if (!serviceIdListBuf.toString().trim().equalsIgnoreCase(""))
				whereClauseTmp.append(" AND A.ServiceId IN (" + serviceIdListBuf.toString() + ")");
			// APPEND SERVICE NAME
			String sName = p_xmlParser.getValueOf("ServiceName").trim();
			// Blank or a bare "*" means no filter on the name. Otherwise the value is escaped and
			// its wildcards converted. If no % or _ remains, an exact comparison is used;
			// otherwise LIKE with backslash as escape. Example: "ab*" becomes "ab%", so the filter
			// is UPPER(A.Name) LIKE 'AB%'.
			if (!sName.equalsIgnoreCase("") && !sName.equalsIgnoreCase("*")) {
				sName = convertToSQLString(sName);
				if (sName.indexOf("%") < 0 && sName.indexOf("_") < 0)
					whereClauseTmp.append(" AND UPPER(A.Name) = ?");
				else
					whereClauseTmp.append(" AND UPPER(A.Name) LIKE ? ESCAPE '\\'");
				// Upper-cased so it compares against UPPER(A.Name), making the match
				// case-insensitive.
				whereParams.add(sName.toUpperCase());
			}
			// APPEND SERVICE TYPE ID.
			StringBuffer sTypeIdListBuf = new StringBuffer();
			// Same list handling as for ServiceId, producing an inlined numeric IN list on
			// A.ServiceType.
			int sTypeIdListSize = p_xmlParser.getNoOfFields("ServiceType");
			if (sTypeIdListSize > 0) {
				String sId = p_xmlParser.getFirstValueOf("ServiceType");
				int count = 1;
				while (count <= sTypeIdListSize) {
					if (!sId.trim().equals("")) {
						sTypeIdListBuf.append(", ");
						sTypeIdListBuf.append(Integer.parseInt(sId.trim()));
					}
					sId = p_xmlParser.getNextValueOf("ServiceType");
					count++;
				}
				if (sTypeIdListBuf.toString().trim().length() >= 2)
					sTypeIdListBuf.delete(0, 2);
			}
			if (!sTypeIdListBuf.toString().trim().equalsIgnoreCase(""))
				whereClauseTmp.append(" AND A.ServiceType IN (" + sTypeIdListBuf.toString() + ")");
			// APPEND SCHEDULER LOC.
			String sLoc = p_xmlParser.getValueOf("SchedulerLoc").trim();
			// Follows the same blank, "*", exact-or-LIKE rule as the service name filter, against
			// SchedulerLoc.
			if (!sLoc.equalsIgnoreCase("") && !sLoc.equalsIgnoreCase("*")) {
				sLoc = convertToSQLString(sLoc);
				if (sLoc.indexOf("%") < 0 && sLoc.indexOf("_") < 0)
					whereClauseTmp.append(" AND UPPER(A.SchedulerLoc) = ?");
				else
					whereClauseTmp.append(" AND UPPER(A.SchedulerLoc) LIKE ? ESCAPE '\\'");
				whereParams.add(sLoc.toUpperCase());
			}
			// APPEND SCHEDULER NAME
			String sSchedName = p_xmlParser.getValueOf("SchedulerName").trim();
			// Same rule as the service name filter, applied to SchedulerName.
			if (!sSchedName.equalsIgnoreCase("") && !sSchedName.equalsIgnoreCase("*")) {
				sSchedName = convertToSQLString(sSchedName);
				if (sSchedName.indexOf("%") < 0 && sSchedName.indexOf("_") < 0)
					whereClauseTmp.append(" AND UPPER(A.SchedulerName) = ?");
				else
					whereClauseTmp.append(" AND UPPER(A.SchedulerName) LIKE ? ESCAPE '\\'");
				whereParams.add(sSchedName.toUpperCase());
			}
			// APPEND SERVICE STATUS
			String servStatus = p_xmlParser.getValueOf("ServiceStatus").trim();
			// Same rule as the service name filter, applied to Status.
			if (!servStatus.equalsIgnoreCase("") && !servStatus.equalsIgnoreCase("*")) {
				servStatus = convertToSQLString(servStatus);
				if (servStatus.indexOf("%") < 0 && servStatus.indexOf("_") < 0)
					whereClauseTmp.append(" AND UPPER(A.Status) = ?");
				else
					whereClauseTmp.append(" AND UPPER(A.Status) LIKE ? ESCAPE '\\'");
				whereParams.add(servStatus.toUpperCase());
			}
			// APPEND ORDERBY, SORT, LASTSORTEDVALUE.
			int orderBy = 0;
			String orderByVal = p_xmlParser.getValueOf("OrderBy").trim();
			// Without OrderBy the list is sorted by service name, the same column as case 2 and
			// the default branch.
			orderBy = orderByVal.equals("") ? 2 : Integer.parseInt(orderByVal);
			char sortOrder = 'A';
			String sortOrderVal = p_xmlParser.getValueOf("SortOrder").trim();
			// Only the first character counts; any value not starting with A or a gives descending
			// order.
			sortOrder = sortOrderVal.equals("") ? 'A' : sortOrderVal.toUpperCase().charAt(0);
			int prevIndex = 0;
			String prevIndexVal = p_xmlParser.getValueOf("PreviousIndex").trim();
			prevIndex = prevIndexVal.equals("") ? 0 : Integer.parseInt(prevIndexVal);
			// Upper-cased to compare against the UPPER(...) sort columns in the paging conditions
			// below.
			String lastSortedValue = p_xmlParser.getValueOf("LastSortField").trim().toUpperCase();
			String noOfRecordsToFetchVal = p_xmlParser.getValueOf("NoOfRecordsToFetch");
			// A missing limit means Integer.MAX_VALUE, so every row is returned; this value is not
			// trimmed before parsing.
			noOfRecordsToFetch = noOfRecordsToFetchVal.equals("") ? Integer.MAX_VALUE : Integer.parseInt(noOfRecordsToFetchVal);
			char maxCountReqFlag = 'N';
			String maxCountReqFlagVal = p_xmlParser.getValueOf("MaximumHitCountFlag").trim();
			maxCountReqFlag = maxCountReqFlagVal.equals("") ? 'N' : maxCountReqFlagVal.toUpperCase().charAt(0);
			String countQuery = null;
			List<String> countParams = null;
			if (maxCountReqFlag == 'Y') {
				// The count query is taken here, before the paging conditions are appended, so it
				// counts all rows matching the filters regardless of page. whereParams is copied
				// so that later additions do not change the count parameters.
				countQuery = "SELECT count(1) FROM PDBRegisteredService A, PDBServiceType B " + whereClauseTmp.toString();
				countParams = new ArrayList<String>(whereParams);
				counted = true;
			}
			String orderByClause = null;
			String oprNotEqual = null, oprGreaterThan = null, tmp = null;
			// Both operators point in the sort direction, so the paging conditions select rows
			// that come after the last row of the previous page.
			if (sortOrder == 'A') {
				oprNotEqual = " > ";
				oprGreaterThan = " > ";
				tmp = " ASC ";
			} else {
				oprNotEqual = " < ";
				oprGreaterThan = " < ";
				tmp = " DESC ";
			}
			// Paging continues after the previous page's last row: a row qualifies if it has the
			// same sort value and a ServiceId past PreviousIndex, or a sort value strictly past
			// it. ServiceId is the second ORDER BY key, so ties keep a stable order. Example:
			// ascending by name, with a last row of "ALPHA" and id 12, the next page holds rows
			// with (Name = 'ALPHA' AND id > 12) OR Name > 'ALPHA'.
			switch (orderBy) {
				case 1: // SORT BY ServiceId
					// Sorting by id alone needs only the id bound, and only when PreviousIndex is
					// positive.
					if (prevIndex > 0)
						whereClauseTmp.append(" AND A.ServiceId" + oprNotEqual + prevIndex);
					orderByClause = " ORDER BY A.ServiceId" + tmp;
					break;
				case 2: // SORT BY ServiceName
					if (!lastSortedValue.equals("")) {
						whereClauseTmp.append(" AND ((A.ServiceId" + oprNotEqual + prevIndex + " AND UPPER(A.Name) = ?) OR (UPPER(A.Name)" + oprGreaterThan + "?))");
						whereParams.add(lastSortedValue);
						whereParams.add(lastSortedValue);
					}
					orderByClause = " ORDER BY UPPER(A.Name)" + tmp + ", A.ServiceId" + tmp;
					break;
				case 3: // SORT BY Service Type.
					// Service type is compared as a number, so LastSortField is parsed and
					// inlined; a non-numeric value ends in code -1012.
					if (!lastSortedValue.equals(""))
						whereClauseTmp.append(" AND ((A.ServiceId" + oprNotEqual + prevIndex + " AND A.ServiceType = " + Integer.parseInt(lastSortedValue) + ") OR (A.ServiceType" + oprGreaterThan
								+ Integer.parseInt(lastSortedValue) + "))");
					orderByClause = " ORDER BY A.ServiceType" + tmp + ", A.ServiceId" + tmp;
					break;
				case 4: // SORT BY SchedulerLoc.
					if (!lastSortedValue.equals("")) {
						whereClauseTmp.append(" AND ((A.ServiceId" + oprNotEqual + prevIndex + " AND UPPER(A.SchedulerLoc) = ?) OR (UPPER(A.SchedulerLoc)" + oprGreaterThan + "?))");
						whereParams.add(lastSortedValue);
						whereParams.add(lastSortedValue);
					}
					orderByClause = " ORDER BY UPPER(A.SchedulerLoc)" + tmp + ", A.ServiceId" + tmp;
					break;
				case 5: // SORT BY SchedulerName.
					if (!lastSortedValue.equals("")) {
						whereClauseTmp.append(" AND ((A.ServiceId" + oprNotEqual + prevIndex + " AND UPPER(A.SchedulerName) = ?) OR (UPPER(A.SchedulerName)" + oprGreaterThan + "?))");
						whereParams.add(lastSortedValue);
						whereParams.add(lastSortedValue);
					}
					orderByClause = " ORDER BY UPPER(A.SchedulerName)" + tmp + ", A.ServiceId" + tmp;
					break;
				case 6: // SORT BY ServiceStatus.
					if (!lastSortedValue.equals("")) {
						whereClauseTmp.append(" AND ((A.ServiceId" + oprNotEqual + prevIndex + " AND UPPER(A.Status) = ?) OR (UPPER(A.Status)" + oprGreaterThan + "?))");
						whereParams.add(lastSortedValue);
						whereParams.add(lastSortedValue);
					}
					orderByClause = " ORDER BY UPPER(A.Status)" + tmp + ", A.ServiceId" + tmp;
					break;
				case 7: // SORT BY ServiceStartTime.
					if (!lastSortedValue.equals("")) {
						whereClauseTmp.append(" AND ((A.ServiceId" + oprNotEqual + prevIndex + " AND UPPER(A.StartTime) = ?) OR (UPPER(A.StartTime)" + oprGreaterThan + "?))");
						whereParams.add(lastSortedValue);
						whereParams.add(lastSortedValue);
					}
					orderByClause = " ORDER BY UPPER(A.StartTime)" + tmp + ", A.ServiceId" + tmp;
					break;
				case 8: // SORT BY Duration.
					// Duration is parsed as a double and inlined into the condition, and a
					// non-numeric value ends in code -1012.
					if (!lastSortedValue.equals(""))
						whereClauseTmp.append(" AND ((A.ServiceId" + oprNotEqual + prevIndex + " AND A.Duration = " + Double.parseDouble(lastSortedValue) + ") OR (A.Duration" + oprGreaterThan + Double.parseDouble(lastSortedValue) + "))");
					orderByClause = " ORDER BY A.Duration" + tmp + ", A.ServiceId" + tmp;
					break;
				case 9: // SORT BY ServiceTypeName.
					if (!lastSortedValue.equals("")) {
						whereClauseTmp.append(" AND ((A.ServiceId" + oprNotEqual + prevIndex + " AND UPPER(B.Name) = ?) OR (UPPER(B.Name)" + oprGreaterThan + "?))");
						whereParams.add(lastSortedValue);
						whereParams.add(lastSortedValue);
					}
					orderByClause = " ORDER BY UPPER(B.Name)" + tmp + ", A.ServiceId" + tmp;
					break;
				// Any OrderBy outside 1 to 9 falls back to sorting by service name.
				default: // SORT BY ServiceName.
					if (!lastSortedValue.equals("")) {
						whereClauseTmp.append(" AND ((A.ServiceId" + oprNotEqual + prevIndex + " AND UPPER(A.Name) = ?) OR (UPPER(A.Name)" + oprGreaterThan + "?))");
						whereParams.add(lastSortedValue);
						whereParams.add(lastSortedValue);
					}
					orderByClause = " ORDER BY UPPER(A.Name)" + tmp + ", A.ServiceId" + tmp;
					break;
			}
			// The result reader below fetches columns by position 1 to 17, so any change to this
			// select list must be matched there.
			query = "SELECT A.ServiceId, A.Name, A.ServiceType, " + "A.Description, A.SchedulerLoc, A.SchedulerName, " + "A.StartTime, A.Duration, A.CronExpression, "
					+ "A.LastExecutionTime, A.Status, A.ServiceData, " + "B.Name, B.Description, B.Class, " + "B.CommonInfo, B.ClientData "
					+ "FROM PDBRegisteredService A, PDBServiceType B " + whereClauseTmp.toString() + orderByClause;
			int cntr = 0;
			pstmt = p_con.prepareStatement(query);
			// Binds the filter values first and then any pair of paging values, which is the order
			// their placeholders appear in the clause.
			bindStrings(pstmt, whereParams);
			rs = pstmt.executeQuery();
			// rCode is 0 when no user check ran; otherwise it holds the non-negative code returned
			// by PRTCheckUser.
			outputXML.append(p_xmlGen.writeValueOf("Status", String.valueOf(rCode)));
			if (rs != null) {
				outputXML.append("\n<Services>\n");
				while (rs.next()) {
					++cntr;
					// cntr is incremented before the test, so the loop stops on the first row past
					// the limit. Example: with a limit of 10, the 11th row makes cntr 11 and
					// breaks without being written.
					if (noOfRecordsToFetch < cntr)
						break;
					outputXML.append("<ServiceInfo>\n");
					serviceId = rs.getInt(1);
					outputXML.append(p_xmlGen.writeValueOf("ServiceId", String.valueOf(serviceId)));
					serviceName = rs.getString(2);
					// wasNull is checked straight after getString, so a NULL column writes a null
					// value instead of calling trim on null.
					outputXML.append(p_xmlGen.writeValueOf("ServiceName", rs.wasNull() ? null : serviceName.trim()));
					serviceType = String.valueOf(rs.getInt(3));
					outputXML.append(p_xmlGen.writeValueOf("ServiceTypeId", serviceType));
					serviceDescription = rs.getString(4);
					outputXML.append(p_xmlGen.writeValueOf("ServiceDescription", rs.wasNull() ? null : serviceDescription.trim()));
					schedulerLoc = rs.getString(5);
					outputXML.append(p_xmlGen.writeValueOf("SchedulerLoc", rs.wasNull() ? null : schedulerLoc.trim()));
					schedulerName = rs.getString(6);
					outputXML.append(p_xmlGen.writeValueOf("SchedulerName", rs.wasNull() ? null : schedulerName.trim()));
					String startTime = rs.getString(7);
					outputXML.append(p_xmlGen.writeValueOf("StartTime", rs.wasNull() ? null : startTime.trim()));
					// getDouble returns 0 for a NULL duration, so the output shows "0.0".
					duration = rs.getDouble(8);
					outputXML.append(p_xmlGen.writeValueOf("Duration", String.valueOf(duration)));
					String cronExpr = rs.getString(9);
					outputXML.append(p_xmlGen.writeValueOf("CronExpression", rs.wasNull() ? null : cronExpr.trim()));
					// cronExpr is reused to hold the formatted timestamp. The following wasNull
					// still refers to column 10, so a NULL time writes null.
					Timestamp ts = rs.getTimestamp(10);
					if (ts != null) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						cronExpr = sdf.format(new java.util.Date(ts.getTime()));
					}
					outputXML.append(p_xmlGen.writeValueOf("LastExecutionTime", rs.wasNull() ? null : cronExpr.trim()));
					serviceStatus = rs.getString(11);
					outputXML.append(p_xmlGen.writeValueOf("ServiceStatus", rs.wasNull() ? null : serviceStatus.trim()));
					String serviceData = null;
					// The column is read as a character stream in 512-character chunks until read
					// returns -1, then closed.
					Reader srDataReader = rs.getCharacterStream(12);
					StringBuffer sBuf = new StringBuffer();
					if (srDataReader != null) {
						while (true) {
							char[] buf = new char[512];
							int x = srDataReader.read(buf);
							if (x == -1) {
								srDataReader.close();
								break;
							}
							sBuf.append(buf, 0, x);
						}
						serviceData = sBuf.toString();
					}
					outputXML.append(p_xmlGen.writeValueOf("ServiceData", rs.wasNull() ? null : serviceData.trim()));
					String serviceTypeName = rs.getString(13);
					outputXML.append(p_xmlGen.writeValueOf("ServiceTypeName", rs.wasNull() ? null : serviceTypeName.trim()));
					String serviceTypeDescription = rs.getString(14);
					outputXML.append(p_xmlGen.writeValueOf("ServiceTypeDescription", rs.wasNull() ? null : serviceTypeDescription.trim()));
					String servClass = rs.getString(15);
					outputXML.append(p_xmlGen.writeValueOf("Class", rs.wasNull() ? null : servClass.trim()));
					String commonInfo = rs.getString(16);
					outputXML.append(p_xmlGen.writeValueOf("CommonInfo", rs.wasNull() ? null : commonInfo.trim()));
					String clientData = rs.getString(17);
					outputXML.append(p_xmlGen.writeValueOf("ClientData", rs.wasNull() ? null : clientData.trim()));
					outputXML.append("</ServiceInfo>\n");
				}
				rs.close();
				rs = null;
				outputXML.append("</Services>\n");
				// Reports the smaller of the rows seen and the limit, which is the number of
				// ServiceInfo elements written.
				if (cntr > noOfRecordsToFetch)
					outputXML.append(p_xmlGen.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecordsToFetch)));
				else
					outputXML.append(p_xmlGen.writeValueOf("NoOfRecordsFetched", String.valueOf(cntr)));
				outputXML.append(p_xmlGen.writeValueOf("TotalNoOfRecords", String.valueOf(cntr)));
			}
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
			// The count runs on its own statement after the main statement is closed, using the
			// parameters copied before paging.
			if (counted) {
				pstmt = p_con.prepareStatement(countQuery);
				bindStrings(pstmt, countParams);
				rs = pstmt.executeQuery();
				if (rs != null) {
					while (rs.next())
						outputXML.append(p_xmlGen.writeValueOf("MaximumHitCount", String.valueOf(rs.getInt(1))));
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			}
			outputXML.append(p_xmlGen.closeOutputFile("NGOGetServiceList"));
			return outputXML.toString();
		} catch (SQLException se) {
			DatabaseTransactionServer.errorlog.debug("", se);
			errorCode = -1003;
			if (se.getErrorCode() == 0)
				errorMsg = new JTSSQLError(se.getSQLState()).getMessage() + "(SQL State : " + se.getSQLState() + ")";
			else
				errorMsg = se.getMessage();
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errorCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			errorCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			errorMsg = e.toString();
		} catch (Error er) {
			DatabaseTransactionServer.errorlog.debug("", er);
			errorCode = -1000;
			errorMsg = er.toString();
		} finally {
			// Closes whatever an early return or exception left open. Close failures are swallowed
			// so they do not replace the error being reported.
			try {
				if (callableStmt != null) {
					callableStmt.close();
					callableStmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception ignored) {
			}
			// Each catch sets a non-zero code, so any caught failure surfaces here as a
			// JTSException; successful paths have already returned from the try block.
			if (errorCode != 0)
				throw new JTSException(errorCode, errorMsg);
		}
		return outputXML.toString();
	}

	/**
	 * Binds each value as a string at its 1-based position in list order. The list must hold
	 * exactly one entry per "?" in the statement.
	 */
	private void bindStrings(PreparedStatement p_stmt, List<String> p_values) throws SQLException {
		for (int i = 0; i < p_values.size(); i++)
			p_stmt.setString(i + 1, p_values.get(i));
	}

	/**
	 * Backslashes are escaped first, so the backslashes added in front of % and _ are not doubled.
	 * The user wildcards * and ? are converted last, so the % and _ they produce stay unescaped.
	 * Example: "a*_?" becomes "a*\_?", then "a%\_?", then "a%\__".
	 */
	private String convertToSQLString(String p_value) {
		String values = p_value;
		values = replaceString(values, "\\", "\\\\");
		values = replaceString(values, "%", "\\%");
		values = replaceString(values, "_", "\\_");
		// REPLACE WILD CHARACTER.
		values = replaceString(values, "*", "%");
		values = replaceString(values, "?", "_");
		return values;
	}

	/**
	 * Replaces every occurrence from left to right. The search resumes after the inserted text, so
	 * a replacement that contains the search string, such as one backslash becoming two, is not
	 * matched again. Example: "a\b" becomes "a\\b", and the search continues from index 3.
	 */
	private String replaceString(String value, String p_replace, String p_by) {
		int index = 0;
		int begin = 0;
		while (index != -1) {
			index = value.indexOf(p_replace, begin);
			if (index >= 0) {
				value = value.substring(0, index) + p_by + value.substring(index + p_replace.length());
				begin = index + p_by.length();
			}
		}
		return value;
	}
}
