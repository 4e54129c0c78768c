/*
 * Calls the PRTGenerateReport stored procedure with search criteria built from the request XML and
 * writes the rows it selects to a CSV file in a SystemReports folder under the working directory.
 * Repeated criteria elements are flattened into single strings using the JTSConstant separator
 * characters. The procedure returns a status, a column count, a header line and the text of a
 * query. That query is then run on a second Statement, and each row is written as quoted CSV
 * fields. The response carries Status and, on success, ReportFileName and NoOfRecordsFetched.
 * Errors become a JTSException thrown after cleanup.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class NGOGenerateReport extends NGOServerInterface {
	public String execute(Connection con, XMLParser xmlParserData,
			XMLGenerator xmlGen) throws JTSException {
		StringBuffer strBuff = null;
		CallableStatement cstmt = null;
		Statement stmt = null;
		int errCode = 0;
		String errDesc = null;

		ResultSet rs = null;

		ServerProperty prop = ServerProperty.getReference();
		StringBuffer userWhereClause = null;

		StringBuffer indexBuff = null;
		BufferedWriter buffWriter = null;
		// The CSV writer buffers 10000 characters before writing to the file.
		int bufferSize = 10000;
		File reportDir = null;
		try {

			String cabinetName = xmlParserData.getValueOf("CabinetName");
			// Positions 1 to 13 are inputs, 14 is the status, 15 the column count, 16 the header
			// text and 17 the query text to run afterwards.
			cstmt = con
					.prepareCall("{call PRTGenerateReport(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			int userId = Integer.parseInt(xmlParserData.getValueOf("UserDBId"));

			cstmt.setInt(1, userId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);

			String DateFrom = xmlParserData.getValueOf("DateFrom");
			if (!DateFrom.equals(""))
				cstmt.setString(3, DateFrom);
			else
				cstmt.setNull(3, Types.CHAR);
			String DateTo = xmlParserData.getValueOf("DateTo");
			if (!DateTo.equals(""))
				cstmt.setString(4, DateTo);
			else
				cstmt.setNull(4, Types.CHAR);
			String ObjectType = xmlParserData.getValueOf("ObjectType");
			if (!ObjectType.equals(""))
				cstmt.setString(5, ObjectType);
			else
				cstmt.setNull(5, Types.CHAR);
			// Unlike the other optional fields, an empty LookInFolder is sent as 0 instead of
			// NULL; a non-numeric value ends as error -1012.
			String LookInFolder = xmlParserData.getValueOf("LookInFolder");
			if (!LookInFolder.equals(""))
				cstmt.setInt(6, Integer.parseInt(LookInFolder));
			else
				cstmt.setInt(6, 0);
			String IncludeSubFolder = xmlParserData
					.getValueOf("IncludeSubFolder");
			if (IncludeSubFolder.equals(""))
				cstmt.setNull(7, Types.CHAR);
			else
				cstmt.setString(7, IncludeSubFolder);
			// Passing 0,0 locates the GlobalIndexCriterion block in the whole request. Each
			// GlobalIndexCriteria inside it is appended as IndexType=IndexId, Char255, Operator,
			// Char255, the value, Char248, JoinCondition, Char252; the value-to-join separator
			// here is Char248, while the DataDef encoding below uses Char255.
			int startIndex = xmlParserData.getStartIndex(
					"GlobalIndexCriterion", 0, 0);
			int endIndex = xmlParserData.getEndIndex("GlobalIndexCriterion", 0,
					0);
			int fieldCount = xmlParserData.getNoOfFields(
					"GlobalIndexCriteria", startIndex, endIndex);
			if (fieldCount > 0) {
				strBuff = new StringBuffer(255);
				while (fieldCount-- > 0) {
					int criteriaStart = xmlParserData.getStartIndex(
							"GlobalIndexCriteria", startIndex, endIndex);
					int criteriaEnd = xmlParserData.getEndIndex("GlobalIndexCriteria",
							criteriaStart, endIndex);
					strBuff.append(xmlParserData.getValueOf("IndexType",
							criteriaStart, criteriaEnd));
					strBuff.append("=");
					strBuff.append(xmlParserData.getValueOf("IndexId",
							criteriaStart, criteriaEnd));
					strBuff.append(JTSConstant.Char255);
					strBuff.append(xmlParserData.getValueOf("Operator",
							criteriaStart, criteriaEnd));
					strBuff.append(JTSConstant.Char255);
					// After convertToSQLString, every '*' becomes '%', so a star typed in the
					// request acts as the SQL LIKE wildcard.
					strBuff.append(xmlParserData.convertToSQLString(
							xmlParserData.getValueOf("IndexValue", criteriaStart,
									criteriaEnd)).replace('*', '%'));
					strBuff.append(JTSConstant.Char248);
					strBuff.append(xmlParserData.getValueOf("JoinCondition",
							criteriaStart, criteriaEnd));
					strBuff.append(JTSConstant.Char252);
					// Moving the start to the end of the current element makes the next
					// getStartIndex find the following criteria instead of rereading the first.
					startIndex = criteriaEnd;
				}
				cstmt.setString(8, strBuff.toString());
			} else
				cstmt.setNull(8, Types.CHAR);
			String dataDefIndex = xmlParserData.getValueOf("DataDefIndex");

			if (dataDefIndex.equals(""))
				cstmt.setNull(9, Types.INTEGER);
			else
				cstmt.setInt(9, Integer.parseInt(dataDefIndex.trim()));
			int userDefStartIndex = xmlParserData.getStartIndex(
					"DataDefCriterion", 0, 0);
			int userDefEndIndex = xmlParserData.getEndIndex("DataDefCriterion",
					0, 0);
			// The DataDefCriterion block counts as present only when its end index is past its
			// start.
			if (userDefEndIndex > userDefStartIndex) {
				int count = xmlParserData.getNoOfFields("DataDefCriteria",
						userDefStartIndex, userDefEndIndex);
				if (count > 0) {
					userWhereClause = new StringBuffer(500);

					while (count-- > 0) {
						int criteriaStart = xmlParserData.getStartIndex(
								"DataDefCriteria", userDefStartIndex,
								userDefEndIndex);
						int criteriaEnd = xmlParserData.getEndIndex(
								"DataDefCriteria", criteriaStart,
								userDefEndIndex);

						userWhereClause.append(xmlParserData.getValueOf(
								"IndexId", criteriaStart, criteriaEnd));
						userWhereClause.append(JTSConstant.Char255);
						userWhereClause.append(xmlParserData.getValueOf(
								"Operator", criteriaStart, criteriaEnd));
						userWhereClause.append(JTSConstant.Char255);
						userWhereClause.append(xmlParserData
								.convertToSQLString(
										xmlParserData.getValueOf("IndexValue",
												criteriaStart, criteriaEnd))
								.replace('*', '%'));
						userWhereClause.append(JTSConstant.Char255);
						userWhereClause.append(xmlParserData.getValueOf(
								"JoinCondition", criteriaStart,
								criteriaEnd));
						userWhereClause.append(JTSConstant.Char252);
						userDefStartIndex = criteriaEnd;
					}
				}
				// userWhereClause is still null when no DataDefCriteria were found, hence the null
				// check before binding position 10.
				if (userWhereClause != null && userWhereClause.length() > 0)
					cstmt.setString(10, userWhereClause.toString());
				else
					cstmt.setNull(10, Types.CHAR);
			} else
				cstmt.setNull(10, Types.CHAR);
			int denStartIndex = xmlParserData.getStartIndex(
					"OutputFields", 0, 0);
			int denEndIndex = xmlParserData.getEndIndex(
					"OutputFields", 0, 0);
			// The buffer is reused for the output field list; position 10 already holds its own
			// string from toString, so overwriting the buffer does not change that argument.
			if (denEndIndex > denStartIndex) {
				int count = 0;
				userWhereClause = new StringBuffer(500);
				count = xmlParserData
						.getNoOfFields("IndexId", denStartIndex, denEndIndex);
				if (count > 0) {
					// getFirstValueOf starts at the block, and each getNextValueOf continues from
					// the parser's last position, so the order of these calls matters. With three
					// ids 5, 7 and 9 the result is 5, Char255, 7, Char255, 9, Char255.
					userWhereClause.append(xmlParserData.getFirstValueOf(
							"IndexId", denStartIndex));
					userWhereClause.append(JTSConstant.Char255);
					while (count-- > 1) {
						userWhereClause.append(xmlParserData
								.getNextValueOf("IndexId"));
						userWhereClause.append(JTSConstant.Char255);
					}
				}
				if (userWhereClause.length() > 0)
					cstmt.setString(11, userWhereClause.toString());
				else
					cstmt.setNull(11, Types.CHAR);
			} else {
				cstmt.setNull(11, Types.CHAR);
			}
			String FoldPathFlag = xmlParserData.getValueOf("FolderPathFlag");
			if (!FoldPathFlag.equals(""))
				cstmt.setString(12, FoldPathFlag);
			else
				cstmt.setNull(12, Types.CHAR);
			String ReportType = xmlParserData.getValueOf("ReportType");
			if (!ReportType.equals(""))
				cstmt.setString(13, ReportType);
			else
				cstmt.setNull(13, Types.CHAR);
			cstmt.registerOutParameter(14, Types.INTEGER);
			cstmt.registerOutParameter(15, Types.INTEGER);
			cstmt.registerOutParameter(16, Types.CHAR);
			cstmt.registerOutParameter(17, Types.CHAR);
			cstmt.execute();
			int MainCode = cstmt.getInt(14);
			// columnCount sets how many fields each CSV row reads, so it must match the columns of
			// the query returned in parameter 17.
			int columnCount = cstmt.getInt(15);
			/*
			 * Create output xml
			 */
			strBuff = new StringBuffer(500);
			strBuff.append(xmlGen.createOutputFile("NGOGenerateReport"));
			strBuff.append(xmlGen.writeValueOf("Status",
					String.valueOf(MainCode)));
			String reportFileName = null;
			StringBuffer reportFilePath = null;
			int NoOfRecordsFetched = 0;
			if (MainCode < 0) {
				strBuff.append(xmlGen.writeValueOf("Error", JTSDBError
						.getMessage(MainCode, con, userId)));
			} else {
				reportFilePath = new StringBuffer();
				reportFilePath.append(System.getProperty("user.dir"));
				reportDir = new File(reportFilePath.toString(), "SystemReports");
				if (!reportDir.exists())
					reportDir.mkdir();
				reportDir = null;
				reportFilePath.append(File.separatorChar);
				reportFilePath.append("SystemReports");
				reportFilePath.append(File.separatorChar);

				GregorianCalendar calDt = new GregorianCalendar();
				// Calendar.MONTH counts from zero, hence the +1; fields are not zero-padded. The
				// file name is Omni_Report_, then this stamp, then _userId.csv.
				String timeStamp = "" + calDt.get(Calendar.YEAR) + "-"
						+ (calDt.get(Calendar.MONTH) + 1) + "-"
						+ calDt.get(Calendar.DAY_OF_MONTH) + "-"
						+ calDt.get(Calendar.HOUR_OF_DAY) + "-"
						+ calDt.get(Calendar.MINUTE) + "-"
						+ calDt.get(Calendar.SECOND) + "-"
						+ calDt.get(Calendar.MILLISECOND);
				reportFileName = reportFilePath.toString()
						+ "Omni_Report_"+timeStamp+"_"+ userId
						+ ".csv";
				// The file is encoded with the server's configured character set.
				buffWriter = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(reportFileName),
								DatabaseTransactionServer.charSet), bufferSize);

				String tmp = "";
				stmt = con.createStatement();
				// Rows are fetched ten per round trip from the query text returned by the
				// procedure.
				stmt.setFetchSize(10);
				tmp = cstmt.getString(16);

				// The header is written exactly as returned, with no line break, because every
				// data row begins with newLine.
				buffWriter.write(tmp, 0, tmp.length());
				buffWriter.flush();
				rs = stmt.executeQuery(cstmt.getString(17));
				indexBuff = new StringBuffer();
				while (rs.next()) {
					buffWriter.newLine();
					NoOfRecordsFetched += 1;
					// Fields 1 to columnCount-1 are each followed by a comma and the last one is
					// not. A non-null value is trimmed, its quotes are doubled and it is wrapped
					// in quotes, so He said "hi" becomes "He said ""hi""". A SQL NULL leaves the
					// field empty.
					for (int i = 1; i < columnCount; i++) {
						tmp = rs.getString(i);
						buffWriter
								.write((rs.wasNull()) ? ""
										: "\"" + tmp.trim().replace("\"", "\"\"") + "\"");
						buffWriter.write(",");
					}
					tmp = rs.getString(columnCount);
					buffWriter.write((rs.wasNull()) ? "" : "\"" + tmp.trim().replace("\"", "\"\"")
							+ "\"");
				}
				buffWriter.newLine();
				rs.close();
				buffWriter.flush();
				buffWriter.close();
				buffWriter = null;
				strBuff.append(xmlGen.writeValueOf("ReportFileName",
						reportFileName));
				strBuff.append(xmlGen.writeValueOf("NoOfRecordsFetched",
						String.valueOf(NoOfRecordsFetched)));
				// Run on the same Statement once the result set is closed, this empties
				// TempSearchFoldersList after the report is written.
				stmt.executeUpdate("Truncate Table TempSearchFoldersList");
			}

			strBuff.append(xmlGen.closeOutputFile("NGOGenerateReport"));

			con = null;
			errDesc = null;
			// These closes run only on the success path; the finally block closes the same
			// resources again.
			if (rs != null)
				rs.close();
			if (cstmt != null)
				cstmt.close();
			if (stmt != null)
				stmt.close();
		}
		/*
		 * General exceptions
		 */
		catch (SQLException sqle) {
			// SQL errors are reported as -1003, with the message chosen the same way as in the
			// other report handlers.
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errCode = -1003;
			if (sqle.getErrorCode() == 0)
				errDesc = new JTSSQLError(sqle.getSQLState()).getMessage()
						+ "(SQL State : " + sqle.getSQLState() + ")";
			else
				errDesc = sqle.getMessage();
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			errCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errDesc = e.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			errDesc = err.toString();
		} finally {
			// The writer is also closed here, so an error partway through the rows still releases
			// the file; the partly written file is not deleted.
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (cstmt != null)
					cstmt.close();
				if (buffWriter != null) {
					buffWriter.close();
					buffWriter = null;
				}
			} catch (Exception e) {
			}

			if (errCode != 0) {
				throw new JTSException(errCode, errDesc);
			}
		}
		// This is reached only when errCode stayed 0, so strBuff holds the full response.
		return strBuff.toString();

	}
}
