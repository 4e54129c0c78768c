/*
 * Exports filtered audit-trail rows to a CSV report, or counts them, for a user that passes two
 * stored-procedure checks. execute first runs PRTCheckUser and then PRTCheckPriviledge, and a
 * negative status from either skips all querying. It then builds one SELECT on
 * PDBNewAuditTrail_Table, appending each placeholder to the SQL text and its value to queryParams
 * in the same order, so both grow in step. With DisplayCount Y it reads a single count; otherwise
 * it writes a header and one quoted line per row to a timestamped file under SystemReports in the
 * working directory. The reply is an XML block holding Status and either Error, Count, or the file
 * name and row count; failures map to negative codes, delete the partial report and end in a
 * JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class NGOExportAuditTrail extends NGOServerInterface {

    /**
     * outputXML first holds the SQL text and is later reused for the XML reply, while statement
     * and callablestatement are closed both on the success path and again in finally.
     */
    public String execute(Connection dbConnection, XMLParser xmlParsedInput, XMLGenerator xmlGen) throws JTSException {
        StringBuffer outputXML = null;
        CallableStatement callablestatement = null;
        int errorCode = 0;
        String errorMessage = null;
        ServerProperty sp = null;
        ResultSet resultset = null;
        Statement statement = null;
        sp = ServerProperty.getReference();
        int userDBId = 0;
        String cabinetName = null;
        String userName = null;
        String password = null;
        String reportFile = null;
        FileOutputStream fileOutputStream = null;
        StringBuffer headerBuffer = new StringBuffer(500);
        int noOfRecords = 0;
        BufferedOutputStream bufOutputStream = null;
        int bufSize = 100000;
        // Must equal the 18 columns in the detail SELECT and the 18 names in the CSV header; the
        // row loop writes columns 1 to 17 and then column 18 on its own.
        int noOfColumns = 18;
        String delimeter = ",";
        String newline = "\n";
        String category = null;
        String displayCount = null;
        String countValue = null;

        try {
            // Inputs are UserDBId and this server's host name; out parameters 3, 4 and 5 return a
            // user index, a session tag and a status, and a negative status is reported through
            // the Error branch.
            callablestatement = dbConnection.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
            // A non-numeric UserDBId throws NumberFormatException here, which ends with code -1012
            // and no message text.
            userDBId = Integer.parseInt(xmlParsedInput.getValueOf("UserDBId"));
            callablestatement.setInt(1, userDBId);
            callablestatement.setString(2, DatabaseTransactionServer.hostName);
            callablestatement.registerOutParameter(3, Types.INTEGER);
            callablestatement.registerOutParameter(4, Types.INTEGER);
            callablestatement.registerOutParameter(5, Types.INTEGER);
            callablestatement.execute();
            int userIdx = callablestatement.getInt(3);
            int sessionTag = callablestatement.getInt(4);
            int userExists = callablestatement.getInt(5);
            if (callablestatement != null) {
                callablestatement.close();
            }

            // The privilege check runs only after a non-negative user status, and its out
            // parameter 4 then replaces that status, so a negative value from either step skips
            // the query.
            if (userExists >= 0) {
                // This plain statement runs no query; it is closed and replaced by the prepared
                // query below so the shared close steps release the query instead.
                statement = dbConnection.createStatement();
                callablestatement = dbConnection.prepareCall("{call PRTCheckPriviledge(?,?,?,?)}");
                callablestatement.setInt(1, userIdx);
                callablestatement.setInt(2, 12);
                callablestatement.registerOutParameter(3, Types.CHAR);
                callablestatement.registerOutParameter(4, Types.INTEGER);
                callablestatement.execute();

                // the privilege check result becomes the reported status
                userExists = callablestatement.getInt(4);

                if (userExists >= 0) {
                    outputXML = new StringBuffer(100);
                    // bind values for the query placeholders, in order
                    List<String> queryParams = new ArrayList<String>();
                    cabinetName = xmlParsedInput.getValueOf("CabinetName");
                    displayCount = xmlParsedInput.getValueOf("DisplayCount");
                    userName = sp.getUserId(cabinetName);
                    password = sp.getUserPwd(cabinetName);
                    File file = null;
                    // The report file is created only in export mode, so with DisplayCount Y
                    // reportFile stays null and nothing is deleted on error.
                    if (!displayCount.equalsIgnoreCase("Y")) {
                        StringBuffer reportPath = new StringBuffer(25);

                        reportPath.append(System.getProperty("user.dir"));
                        file = new File(reportPath.toString(), "SystemReports");
                        if (!file.exists()) {
                            // Creates SystemReports under the working directory when it is absent.
                            file.mkdir();
                        }

                        file = null;
                        reportPath.append(File.separatorChar);
                        reportPath.append("SystemReports");
                        reportPath.append(File.separatorChar);
                        GregorianCalendar gCal = new GregorianCalendar();
                        // Fields are not zero-padded; Calendar.MONTH counts from 0, so 1 is added
                        // to it. March yields 3 and a time of 09:05:07 yields 9-5-7.
                        String dtStr = "" + gCal.get(Calendar.YEAR) + '-' + (gCal.get(Calendar.MONTH) + 1) + '-'
                                + gCal.get(Calendar.DATE) + '-' + gCal.get(Calendar.HOUR_OF_DAY) + '-'
                                + gCal.get(Calendar.MINUTE) + '-' + gCal.get(Calendar.SECOND);

                        // The name holds the time to the second plus UserDBId, and a numeric
                        // suffix is added when a file of that name already exists.
                        reportFile = reportPath.toString() + "Audit_Report_" + dtStr + "_" + userDBId + ".csv";
                        // For UserDBId 42, if Audit_Report_<time>_42.csv already exists the loop
                        // tries _42_1.csv, then _42_2.csv, and so on until a name is free.
                        for (int suffix = 1; new File(reportFile).exists(); suffix++)
                            reportFile = reportPath.toString() + "Audit_Report_" + dtStr + "_" + userDBId + "_" + suffix + ".csv";

                        fileOutputStream = new FileOutputStream(reportFile);
                        bufOutputStream = new BufferedOutputStream(fileOutputStream, bufSize);
                    }

                    // Count mode and export mode share the FROM and WHERE parts built below, so
                    // the same filters apply to both.
                    if (displayCount.equalsIgnoreCase("Y")) {
                        outputXML.append(" SELECT count(*)");
                    } else {
                        outputXML.append(" SELECT TO_CHAR(AuditLogIndex) AuditLogIndex,");
                        outputXML.append(" TO_CHAR(ActionId) ActionId,");
                        outputXML.append(" (SELECT ActionName FROM PDBAuditAction WHERE ActionId = nadt.ActionId) ActionName,");
                        outputXML.append(" UserName,");
                        // Category codes C, D, F and A are shown as words; any other code passes
                        // through unchanged.
                        outputXML.append(" DECODE (Category, 'C', 'Cabinet', 'D', 'Document', 'F', 'Folder', 'A', 'Action Item', Category) Category,");
                        outputXML.append(" GetNameOrPath(ActiveObjectType, ActiveObjectId, ActionId, 'A') ActiveObjectType,");
                        outputXML.append(" TO_CHAR(ActiveObjectId) ActiveObjectId,");
                        outputXML.append(" ActiveObjectName,");
                        outputXML.append(" GetNameOrPath(ActiveObjectType, ActiveObjectId, ActionId, 'P') ActiveObjectPath,");
                        outputXML.append(" GetNameOrPath(SubsdiaryObjectType, SubsdiaryObjectId, ActionId, 'A') SubsdiaryObjectType,");
                        // A SubsdiaryObjectId of -1 is turned into NULL, which the row loop writes
                        // as an empty field.
                        outputXML.append(" DECODE (SubsdiaryObjectId, -1, NULL, TO_CHAR(SubsdiaryObjectId)) SubsdiaryObjectId,");
                        outputXML.append(" SubsdiaryObjectName,");
                        outputXML.append(" GetNameOrPath(SubsdiaryObjectType, SubsdiaryObjectId, ActionId, 'P') SubsdiaryObjectPath,");
                        outputXML.append(" Commnt,");
                        outputXML.append(" TO_CHAR(DateTime, 'YYYY-MM-DD HH24:MI:SS') DateTime,");
                        outputXML.append(" TO_CHAR(UserIndex) UserIndex,");
                        outputXML.append(" OldValue,");
                        outputXML.append(" NewValue");
                    }
                    outputXML.append(" FROM PDBNewAuditTrail_Table nadt");
                    // The (1 = 1) term lets every optional filter below start with AND, whichever
                    // of them are present.
                    outputXML.append(" WHERE (1 = 1)");

                    category = xmlParsedInput.getValueOf("Category");

                    // Only the first character of the trimmed value is bound, so Document binds D,
                    // matching the codes decoded in the select list; a value of only spaces makes
                    // charAt throw and ends with code -1000.
                    if (!category.equals("")) {
                        outputXML.append(" AND Category = ?");
                        queryParams.add(String.valueOf(category.trim().charAt(0)));
                    }

                    String dateFrom = xmlParsedInput.getValueOf("DateFrom");

                    // DateFrom and DateTo must follow the YYYY-MM-DD HH24:MI:SS pattern passed to
                    // TO_DATE, and both bounds are inclusive.
                    if (!dateFrom.equals("")) {
                        outputXML.append(" AND DateTime >= TO_DATE(?, 'YYYY-MM-DD HH24:MI:SS')");
                        queryParams.add(dateFrom.trim());
                    }

                    String dataTo = xmlParsedInput.getValueOf("DateTo");

                    if (!dataTo.equals("")) {
                        outputXML.append(" AND DateTime <= TO_DATE(?, 'YYYY-MM-DD HH24:MI:SS')");
                        queryParams.add(dataTo.trim());
                    }

                    int noOfActionIds = xmlParsedInput.getNoOfFields("ActionId");

                    // One placeholder per ActionId value: three values give IN (?,?,?), the first
                    // read by getFirstValueOf and the loop running twice as the count falls from 3
                    // to 1.
                    if (noOfActionIds > 0) {
                        outputXML.append(" AND ActionId IN ");
                        outputXML.append("("); // brace open
                        outputXML.append("?");
                        queryParams.add(xmlParsedInput.getFirstValueOf("ActionId", 0));

                        while (noOfActionIds > 1) {
                            outputXML.append(",");
                            outputXML.append("?");
                            queryParams.add(xmlParsedInput.getNextValueOf("ActionId"));
                            noOfActionIds--;
                        }

                        outputXML.append(")"); // brace closed
                    }

                    String objType = xmlParsedInput.getValueOf("ObjectType");

                    if (!objType.equals("")) {
                        outputXML.append(" AND ActiveObjectType = ?");
                        queryParams.add(String.valueOf(objType.trim().charAt(0)));
                    }

                    String objId = xmlParsedInput.getValueOf("ObjectId");

                    if (!objId.equals("")) {
                        outputXML.append(" AND ActiveObjectId = ?");
                        queryParams.add(objId.trim());
                    }

                    int noOfGroupUsers = xmlParsedInput.getNoOfFields("GroupUserIndex");

                    // Placeholders and values are gathered apart and merged only when
                    // GroupUserFlag is U or G; with any other flag neither the clause nor its
                    // values are added, so placeholders and bound values stay equal in number.
                    if (noOfGroupUsers > 0) {
                        StringBuffer userIndex = new StringBuffer(500);
                        List<String> userIndexParams = new ArrayList<String>();
                        userIndex.append("("); // braces open
                        userIndex.append("?");
                        userIndexParams.add(xmlParsedInput.getFirstValueOf("GroupUserIndex"));

                        for (int j = 1; j < noOfGroupUsers; j++) {
                            userIndex.append(",");
                            userIndex.append("?");
                            userIndexParams.add(xmlParsedInput.getNextValueOf("GroupUserIndex"));
                        }

                        userIndex.append(")"); // braces closed
                        String groupUserFlag = "";
                        groupUserFlag = xmlParsedInput.getValueOf("GroupUserFlag");

                        // U matches the listed user indexes directly; G matches every member of
                        // the listed groups through PDBGroupMember.
                        if (groupUserFlag.equalsIgnoreCase("U")) {
                            outputXML.append(" AND UserIndex IN " + userIndex.toString().trim());
                            queryParams.addAll(userIndexParams);
                        } else if (groupUserFlag.equalsIgnoreCase("G")) {
                            outputXML.append(" AND UserIndex IN ( SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex IN "
                                    + userIndex.toString().trim() + " ) ");
                            queryParams.addAll(userIndexParams);
                        }

                        userIndex = null;
                    }

                    if (!displayCount.equalsIgnoreCase("Y")) {
                        //------------------------------Csv file----------------
                        headerBuffer.append("AuditLogIndex,ActionId,ActionName,UserName,Category,ActiveObjectType,ActiveObjectId,ActiveObjectName,");
                        headerBuffer.append("ActiveObjectPath,SubsdiaryObjectType,SubsdiaryObjectId,SubsdiaryObjectName,SubsdiaryObjectPath,Comment,DateTime,UserIndex,");
                        headerBuffer.append("OldValue,NewValue");
                        // The header ends without a newline because each data row writes its own
                        // leading newline, so there is no blank line after the header and none at
                        // the end of the file.
                        bufOutputStream.write(headerBuffer.toString().getBytes(DatabaseTransactionServer.charSet));
                        bufOutputStream.flush();
                    }

                    statement.close();
                    PreparedStatement queryStatement = dbConnection.prepareStatement(outputXML.toString());
                    statement = queryStatement;

                    // JDBC parameters are 1-based, so queryParams index j binds placeholder j + 1,
                    // and every value is bound as a string.
                    for (int j = 0; j < queryParams.size(); j++) {
                        queryStatement.setString(j + 1, queryParams.get(j));
                    }

                    queryStatement.execute();
                    resultset = queryStatement.getResultSet();

                    if (resultset != null) {
                        if (displayCount.equalsIgnoreCase("Y")) {
                            // count(*) returns one row; if no row came back countValue would stay
                            // null in the reply.
                            if (resultset.next()) {
                                countValue = String.valueOf(resultset.getInt(1));
                            }
                        } else {
                            // Each row writes a newline and then 18 fields, each followed by the
                            // delimiter, so a line also ends with a comma after its last field.
                            while (resultset.next()) {
                                noOfRecords++;
                                bufOutputStream.write(newline.getBytes(DatabaseTransactionServer.charSet));

                                for (int j = 1; j < noOfColumns; j++) {
                                    String columnValueStr = resultset.getString(j);

                                    // NULL gives an empty field; otherwise the value is trimmed,
                                    // inner double quotes are doubled and the whole is wrapped in
                                    // quotes, so He said "hi" becomes "He said ""hi""".
                                    if (!resultset.wasNull()) {
                                        columnValueStr = "\"" + columnValueStr.trim().replace("\"", "\"\"") + "\"";
                                    } else {
                                        columnValueStr = "";
                                    }

                                    bufOutputStream.write(columnValueStr.getBytes(DatabaseTransactionServer.charSet));
                                    bufOutputStream.write(delimeter.getBytes(DatabaseTransactionServer.charSet));
                                }

                                // Column 18, NewValue, is handled outside the loop with the same
                                // quoting rules.
                                String columnValueStr = resultset.getString(noOfColumns);

                                if (!resultset.wasNull()) {
                                    columnValueStr = "\"" + columnValueStr.trim().replace("\"", "\"\"") + "\"";
                                } else {
                                    columnValueStr = "";
                                }

                                bufOutputStream.write(columnValueStr.getBytes(DatabaseTransactionServer.charSet));
                                bufOutputStream.write(delimeter.getBytes(DatabaseTransactionServer.charSet));
                            }

                            // Flushed so every buffered row reaches the file before the streams
                            // are closed below.
                            bufOutputStream.flush();
                        }
                    }
                }
            }

            // The buffer that held the SQL text is replaced and now collects the XML reply.
            outputXML = new StringBuffer(100);
            outputXML.append(xmlGen.createOutputFile("NGOExportAuditTrail"));
            // Status is the privilege result when the user check passed, else the negative
            // user-check result itself.
            outputXML.append(xmlGen.writeValueOf("Status", String.valueOf(userExists)));

            if (userExists < 0) {
                // The message for the negative status is looked up with the connection and the
                // requesting UserDBId.
                outputXML.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(userExists, dbConnection, userDBId)));
            } else {
                if (displayCount.equalsIgnoreCase("Y")) {
                    outputXML.append(xmlGen.writeValueOf("Count", countValue));
                } else {
                    outputXML.append(xmlGen.writeValueOf("AuditReportFileName", reportFile));
                    outputXML.append(xmlGen.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecords)));
                }
            }

            outputXML.append(xmlGen.closeOutputFile("NGOExportAuditTrail"));
            errorMessage = null;

            if (resultset != null) {
                resultset.close();
            }

            if (statement != null) {
                statement.close();
            }

            if (callablestatement != null) {
                callablestatement.close();
            }

            if (fileOutputStream != null) {
                fileOutputStream.close();
            }

            if (bufOutputStream != null) {
                bufOutputStream.close();
            }
        } catch (SQLException sqle) {
            DatabaseTransactionServer.errorlog.debug("", sqle);
            errorCode = -1003;

            // A vendor error code of 0 takes its message from the SQL-state lookup, with the state
            // appended; otherwise the driver's own message is used.
            if (sqle.getErrorCode() == 0) {
                errorMessage = new JTSSQLError(sqle.getSQLState()).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
            } else {
                errorMessage = sqle.getMessage();
            }
        } catch (java.lang.NumberFormatException nf) {
            DatabaseTransactionServer.errorlog.debug("", nf);
            // The -1012 and -1001 codes carry no message text, since errorMessage stays null.
            errorCode = -1012;
        } catch (java.lang.NullPointerException n) {
            DatabaseTransactionServer.errorlog.debug("", n);
            errorCode = -1001;
        } catch (Exception exception) {
            DatabaseTransactionServer.errorlog.debug("", exception);
            errorCode = -1000;
            errorMessage = exception.toString();
        } catch (Error error) {
            DatabaseTransactionServer.errorlog.debug("", error);
            // Errors as well as exceptions are caught, so they too surface as code -1000 with
            // their text.
            errorCode = -1000;
            errorMessage = error.toString();
        } finally {
            // The closes repeat those on the success path, and any exception from them is ignored
            // so it cannot replace the recorded code.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

                if (resultset != null) {
                    resultset.close();
                }

                if (statement != null) {
                    statement.close();
                }

                if (callablestatement != null) {
                    callablestatement.close();
                }
            } catch (Exception ex) {
            }

            // A nonzero code means a catch ran; the partly written report, if one was named, is
            // deleted before the JTSException is thrown.
            if (errorCode != 0) {
                if (reportFile != null) {
                    new File(reportFile).delete();
                }
                throw new JTSException(errorCode, errorMessage);
            }
        }

        // Reached only when no catch ran, so outputXML holds the finished XML reply.
        return outputXML.toString();
    }
}
