/*
 * Writes the system audit trail as a CSV file for a user who passes two stored-function checks,
 * then returns an XML reply naming the file and the row count. PRTCheckUser1 validates the session
 * and yields a user index, which PRTCheckPriviledge then checks. On success the code builds a
 * filtered query over PDBAuditTrail and writes a header line plus one line per row into a new file
 * under SystemReports in the working directory. Auto-commit is turned off, and every failure is
 * mapped to a numeric JTSException code after cleanup.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

public class NGOExportSystemAuditTrail extends NGOServerInterface {
	public String execute(Connection connection, XMLParser sJPDBParentXmlParser, XMLGenerator sJPDBXmlGenerator)
			throws JTSException {
		StringBuffer outputXML = null;
		StringBuffer input = new StringBuffer(500);
		StringBuffer headerLine = new StringBuffer(500);
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		PreparedStatement statementLocal = null;
		ServerProperty serverProperty = ServerProperty.getReference();
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		String fileName = null;
		String columnValue = null;
		int bufferSize = 100000;
		String m_strFileDelimiter = ",";
		int m_iColumnCount = 10;
		String newLine = "\n";
		int noOfRecordsFetched = 0;
		int error = 0;
		String message = null;

		try {
			// Auto-commit is off so all the calls share one transaction, which is committed only
			// once the reply XML has been built.
			connection.setAutoCommit(false);
			// A missing or non-numeric UserDBId raises NumberFormatException, which is reported as
			// error -1012 with no message.
			int userDBID = Integer.parseInt(sJPDBParentXmlParser.getValueOf("UserDBId"));
			statement = connection.prepareStatement("SELECT PRTCheckUser1(?,?)");
			statement.setInt(1, userDBID);
			statement.setString(2, DatabaseTransactionServer.hostName);
			statement.execute();
			resultSet = statement.getResultSet();
			int loginStatus = 0;
			if (resultSet != null && resultSet.next()) {
				String resultSetString = resultSet.getString(1);

				// The function returns fields separated by JTSConstant.Char255: the first is a
				// status, and when that is non-negative the second is the user index used for the
				// privilege check.
				StringTokenizer checkResultSetString = new StringTokenizer(resultSetString,
						JTSConstant.Char255);
				if (checkResultSetString.hasMoreTokens())
					loginStatus = Integer.parseInt(checkResultSetString.nextToken().trim());
				if (loginStatus >= 0) {
					int userIndex = Integer.parseInt(checkResultSetString.nextToken().trim());
					PreparedStatement privilegeStatement = connection
							.prepareStatement("SELECT PRTCheckPriviledge (?,?)");
					privilegeStatement.setInt(1, userIndex);
					privilegeStatement.setInt(2, 12);
					DatabaseTransactionServer.errorlog.debug("PRTCheckPriviledge + ngoexportsystemaudittrail "
							+ privilegeStatement.toString());
					privilegeStatement.execute();
					resultSet = privilegeStatement.getResultSet();
					if (resultSet != null && resultSet.next()) {
						String priviledgeString = resultSet.getString(1);
						// An empty privilege string leaves loginStatus at the value returned by
						// the user check. Otherwise its first token replaces that value, and a
						// negative token blocks the export.
						if (!priviledgeString.equals("")) {
							StringTokenizer excludePriviledgeSet = new StringTokenizer(priviledgeString,
									JTSConstant.Char255);
							loginStatus = Integer.parseInt(excludePriviledgeSet.nextToken().trim());
						}
						if (loginStatus >= 0) {
							String cabinetName = sJPDBParentXmlParser.getValueOf("CabinetName");
							serverProperty.getUserId(cabinetName);
							serverProperty.getUserPwd(cabinetName);
							// The SystemReports directory is created beside the working directory
							// if it is absent. mkdir creates only that one level.
							File sourceFile = null;
							StringBuffer item = new StringBuffer(25);
							item.append(System.getProperty("user.dir"));
							sourceFile = new File(item.toString(), "SystemReports");
							if (!sourceFile.exists())
								sourceFile.mkdir();
							sourceFile = null;
							// From here on, item holds the directory path with a trailing
							// separator, so file names can be appended to it directly.
							item.append(File.separatorChar);
							item.append("SystemReports");
							item.append(File.separatorChar);
							GregorianCalendar calendar = new GregorianCalendar();
							// Fields are not zero-padded; Calendar.MONTH is zero-based, so 1 is
							// added to it. A numeric suffix is added when a file of that name
							// already exists.
							String date = "" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
									+ calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.HOUR_OF_DAY)
									+ "-" + calendar.get(Calendar.MINUTE) + "-" + calendar.get(Calendar.SECOND);
							fileName = item.toString() + "SystemAuditTrail_" + date + "_" + userDBID + ".csv";
							// For example, if SystemAuditTrail_2024-3-5-9-7-2_4.csv exists, the
							// loop tries ..._4_1.csv, then ..._4_2.csv, and so on until a name is
							// free.
							for (int suffix = 1; new File(fileName).exists(); suffix++)
								fileName = item.toString() + "SystemAuditTrail_" + date + "_" + userDBID + "_" + suffix + ".csv";
							fileOutputStream = new FileOutputStream(fileName);
							bufferedOutputStream = new BufferedOutputStream(fileOutputStream, bufferSize);
							// ActionName and Comment are taken from PDBActionLog by correlated
							// subqueries, so an audit row with no matching log entry still
							// appears, with those columns NULL.
							input.append(" SELECT ActionId ,");
							input.append("  ActionLogId ,");
							input.append(
									" (SELECT ActionName FROM PDBActionLog WHERE ActionLogId = adt.ActionLogId)  as ActionName ,");
							input.append(" UserName,");
							input.append(" ObjectType,");
							input.append(" ObjectIndex as ObjectId,");
							input.append(" ObjectName,");
							input.append(
									" (SELECT Comment FROM PDBActionLog WHERE ActionLogId = adt.ActionLogId)  as Comment ,");
							input.append(" TO_CHAR(ActionDateTime, 'YYYY-MM-DD HH24:MI:SS') as ActionDateTime ,");
							input.append(" UserIndex ");
							input.append(" FROM PDBAuditTrail adt");
							// The always-true WHERE (1 = 1) lets every optional filter below be
							// appended uniformly as " AND ...".
							input.append(" WHERE (1 = 1)");
							// filter values are bound as parameters in the order they are appended
							List<String> queryParams = new ArrayList<String>();
							String category = sJPDBParentXmlParser.getValueOf("Category").trim();
							if (!category.equals("")) {
								input.append(" AND ObjectType = ?");
								// Only the first character of the trimmed Category is bound. For
								// example, "Document" filters on ObjectType = 'D'.
								queryParams.add(String.valueOf(category.trim().charAt(0)));
							}
							String dateFrom = sJPDBParentXmlParser.getValueOf("DateFrom");
							if (!dateFrom.equals("")) {
								// The date bounds are inclusive and are parsed by PostgreSQL with
								// the given pattern, so input in any other layout fails as an
								// SQLException (-1003).
								input.append(" AND ActionDateTime >= to_timestamp(?, 'YYYY-MM-DD HH24:MI:SS')");
								queryParams.add(dateFrom.trim());
							}
							String dateTo = sJPDBParentXmlParser.getValueOf("DateTo");
							if (!dateTo.equals("")) {
								input.append(" AND ActionDateTime <= to_timestamp(?, 'YYYY-MM-DD HH24:MI:SS')");
								queryParams.add(dateTo.trim());
							}

							int actionListSize = sJPDBParentXmlParser.getNoOfFields("ActionId");
							if (actionListSize > 0) {
								// Each ActionId becomes its own placeholder. For example, three
								// ActionId fields yield "IN (CAST(? AS INTEGER),CAST(? AS
								// INTEGER),CAST(? AS INTEGER))", filled by getFirstValueOf and
								// then getNextValueOf in document order.
								input.append(" AND ActionLogId IN ");
								input.append("(");
								input.append("CAST(? AS INTEGER)");
								queryParams.add(sJPDBParentXmlParser.getFirstValueOf("ActionId", 0));
								while (actionListSize > 1) {
									input.append(",");
									input.append("CAST(? AS INTEGER)");
									queryParams.add(sJPDBParentXmlParser.getNextValueOf("ActionId"));
									actionListSize--;
								}
								input.append(")");
							}
							int usrGroupSize = sJPDBParentXmlParser.getNoOfFields("GroupUserIndex");
							if (usrGroupSize > 0) {

								// The group/user list is built separately because the same
								// placeholders serve two different filters, chosen below by
								// GroupUserFlag.
								StringBuffer stringBufferLocal = new StringBuffer(500);
								List<String> groupParams = new ArrayList<String>();
								stringBufferLocal.append("(");
								stringBufferLocal.append("CAST(? AS INTEGER)");
								groupParams.add(sJPDBParentXmlParser.getFirstValueOf("GroupUserIndex"));
								int i = 1;
								while (i < usrGroupSize) {
									stringBufferLocal.append(",");
									stringBufferLocal.append("CAST(? AS INTEGER)");
									groupParams.add(sJPDBParentXmlParser.getNextValueOf("GroupUserIndex"));
									i++;
								}
								stringBufferLocal.append(")");
								String groupUserFlag = sJPDBParentXmlParser.getValueOf("GroupUserFlag");
								// With "U" the indexes are matched directly as users. With "G"
								// they are treated as group indexes expanded through
								// PDBGroupMember. With any other flag the list is discarded and no
								// user filter is applied.
								if (groupUserFlag.equalsIgnoreCase("U")) {
									input.append(" AND UserIndex IN " + stringBufferLocal.toString().trim());
									queryParams.addAll(groupParams);
								} else if (groupUserFlag.equalsIgnoreCase("G")) {
									input.append(
											" AND UserIndex IN ( SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex IN "
													+ stringBufferLocal.toString().trim() + " ) ");
									queryParams.addAll(groupParams);
								}
								stringBufferLocal = null;
							}
							headerLine.append(
									"ActionId,ActionLogId,ActionName,UserName,ObjectType,ObjectId,ObjectName,Comment,");
							headerLine.append("ActionDateTime,UserIndex");
							// The header has no trailing newline, because each data row writes its
							// own leading newline.
							bufferedOutputStream
									.write(headerLine.toString().getBytes(DatabaseTransactionServer.charSet));
							bufferedOutputStream.flush();
							statementLocal = connection.prepareStatement(input.toString());
							// Parameters are bound by position in the order they were appended to
							// queryParams, all as strings. The CAST and to_timestamp wrappers in
							// the SQL do the type conversion.
							for (int paramIndex = 0; paramIndex < queryParams.size(); paramIndex++) {
								statementLocal.setString(paramIndex + 1, queryParams.get(paramIndex));
							}
							resultSet = statementLocal.executeQuery();
							if (resultSet != null) {
								while (resultSet.next()) {
									++noOfRecordsFetched;
									// Writing the newline before each row keeps the header as the
									// first line and leaves no newline after the last row.
									bufferedOutputStream.write(newLine.getBytes(DatabaseTransactionServer.charSet));
									// Columns 1 to 9 are each followed by the delimiter. A NULL
									// value becomes an empty field; any other value is trimmed,
									// its double quotes doubled, and wrapped in double quotes.
									for (int i = 1; i < m_iColumnCount; ++i) {
										columnValue = resultSet.getString(i);
										bufferedOutputStream.write(((resultSet.wasNull()) ? "" : "\"" + columnValue.trim().replace("\"", "\"\"") + "\"")
												.getBytes(DatabaseTransactionServer.charSet));
										bufferedOutputStream.write(m_strFileDelimiter.getBytes(DatabaseTransactionServer.charSet));
									}
									// The tenth column, UserIndex, is handled outside the loop;
									// like the others, it is followed by the delimiter, so each
									// data row ends with a comma.
									columnValue = resultSet.getString(m_iColumnCount);
									bufferedOutputStream.write(((resultSet.wasNull()) ? "" : "\"" + columnValue.trim() + "\"")
											.getBytes(DatabaseTransactionServer.charSet));
									bufferedOutputStream.write(m_strFileDelimiter.getBytes(DatabaseTransactionServer.charSet));
								}// end of while
								bufferedOutputStream.flush();
								columnValue = null;
							}// end of if
						}
					}
					privilegeStatement.close();
				}
			}

			// The reply is built whether or not the checks passed. A negative loginStatus yields
			// an Error element instead of the file name and count.
			outputXML = new StringBuffer(100);
			outputXML.append(sJPDBXmlGenerator.createOutputFile("NGOExportSystemAuditTrail"));
			outputXML.append(sJPDBXmlGenerator.writeValueOf("Status", String.valueOf(loginStatus)));
			if (loginStatus < 0) {
				outputXML.append(sJPDBXmlGenerator.writeValueOf("Error",
						JTSDBError.getMessage(loginStatus, connection, userDBID)));
			} else {
				outputXML.append(sJPDBXmlGenerator.writeValueOf("SystemAuditReportFileName", fileName));
				outputXML.append(
						sJPDBXmlGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecordsFetched)));
			}

			outputXML.append(sJPDBXmlGenerator.closeOutputFile("NGOExportSystemAuditTrail"));

			connection.commit();
			if (resultSet != null) {
				resultSet.close();
			}
			if (statementLocal != null) {
				statementLocal.close();
			}
			if (statement != null) {
				statement.close();
			}
			statement.close();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			if (bufferedOutputStream != null) {
				bufferedOutputStream.close();
			}
		} catch (SQLException exception) {
			DatabaseTransactionServer.errorlog.debug("", exception);
			error = -1003;
			// When the driver supplies no vendor error code, the message is looked up from the
			// SQLState through JTSSQLError and the state is appended in brackets.
			if (exception.getErrorCode() == 0) {
				message = (new JTSSQLError(exception.getSQLState())).getMessage()
						+ "(SQL State : " + exception.getSQLState() + ")";
			} else {
				message = exception.getMessage();
			}
		} catch (NumberFormatException numberformatexception) {
			DatabaseTransactionServer.errorlog.debug("", numberformatexception);
			error = -1012;
		} catch (NullPointerException nullpointerexception) {
			DatabaseTransactionServer.errorlog.debug("", nullpointerexception);
			error = -1001;
		} catch (Exception exception) {
			DatabaseTransactionServer.errorlog.debug("", exception);
			error = -1000;
			message = exception.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			error = -1000;
			message = err.toString();
		} finally {
			try {
				try {
					// The rollback runs on every path. After the successful commit it has nothing
					// left to undo, and on failure it discards any partial work.
					connection.rollback();
				} catch (Exception rollbackException) {
				}

				if (resultSet != null) {
					resultSet.close();
				}
				if (statementLocal != null) {
					statementLocal.close();
				}
				if (statement != null) {
					statement.close();
				}

				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}

			} catch (Exception ex) {
			}
			// The exception is raised only after cleanup, so the return below is reached only when
			// no error code was set.
			if (error != 0) {

				throw new JTSException(error, message);
			}

		}

		return outputXML.toString();
	}
}
