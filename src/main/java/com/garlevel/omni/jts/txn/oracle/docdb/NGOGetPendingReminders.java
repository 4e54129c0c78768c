/*
 * Runs the PRTGetPendingReminders stored procedure with request values read from the parser, and
 * turns its status, its counts and its reminder cursor into an XML reply built with the generator.
 * When DataAlsoFlag is Y or y, each reminder also gets global index fields, queried per document
 * from six typed tables. A second cursor of per reminder field descriptors then drives one query
 * on a DDT_ table per data definition. Each resulting Fields block is spliced back into the reply
 * at an offset recorded while that reminder was written, and the local class Obj carries the
 * document index, data definition index and offset from the first pass to the second. Exceptions
 * and errors raised in the body are logged and turned into a JTSException code, after the finally
 * block has closed the callable and field statements.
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

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Has no fields, so each call to execute works only on its own locals and on the connection,
 * parser and generator it is given.
 */
public class NGOGetPendingReminders extends NGOServerInterface {
    /**
     * Returns the whole XML reply as one string. It returns only when no catch block ran;
     * otherwise the finally block throws a JTSException carrying the code and message set by that
     * catch.
     */
    public String execute(Connection connection, XMLParser parser, XMLGenerator generator) throws JTSException {
        StringBuffer output = null;
        CallableStatement callStatement = null;
        int errorCode = 0;
        String errorMessage = null;


        // Declared outside the try so that the finally block can close a field query left open by
        // an exception in the second pass.
        PreparedStatement fieldStatement = null;
        ResultSet fieldResultSet = null;

        try {
            // UserDBId has no default: empty or non-numeric text makes parseInt throw, and the
            // request ends with code -1012.
            int userDbId = Integer.parseInt(parser.getValueOf("UserDBId"));
            String currentDateTime = parser.getValueOf("CurrentDateTime");
            String lastReminderIndexText = parser.getValueOf("LastReminderIndex");
            // Empty text becomes 0, and 0 is later bound as SQL NULL rather than as a value.
            // Non-numeric text fails with -1012, as for UserDBId.
            int lastReminderIndex = lastReminderIndexText.equals("") ? 0 : Integer.parseInt(lastReminderIndexText);
            String noOfRecordsToFetchText = parser.getValueOf("NoOfRecordsToFetch");
            int noOfRecordsToFetch = noOfRecordsToFetchText.equals("") ? 0 : Integer.parseInt(noOfRecordsToFetchText);
            // Caps the page size at the server batch size. For example, asking for 500 with a
            // batchSize of 100 sends 100, while an empty or 0 request stays 0 and is bound as
            // NULL.
            int fetchCount = noOfRecordsToFetch < DatabaseTransactionServer.batchSize ? noOfRecordsToFetch : DatabaseTransactionServer.batchSize;
            String getAllForUserText = parser.getValueOf("GetAllForUser");
            // For single character flags only the first character of the text is kept, and (char)
            // 0 marks an absent value that is later bound as NULL.
            char getAllForUser = getAllForUserText.equals("") ? (char) 0 : getAllForUserText.charAt(0);
            String sortOrderText = parser.getValueOf("SortOrder");
            char sortOrder = sortOrderText.equals("") ? (char) 0 : sortOrderText.charAt(0);
            String userIndexText = parser.getValueOf("UserIndex");
            int userIndex = userIndexText.equals("") ? 0 : Integer.parseInt(userIndexText);
            String documentTypeText = parser.getValueOf("DocumentType");
            char documentType = documentTypeText.equals("") ? (char) 0 : documentTypeText.charAt(0);
            String documentIndexText = parser.getValueOf("DocumentIndex");
            int documentIndex = documentIndexText.equals("") ? 0 : Integer.parseInt(documentIndexText);
            String informModeText = parser.getValueOf("InformMode");
            char informMode = informModeText.equals("") ? (char) 0 : informModeText.charAt(0);
            String reminderCountOnlyText = parser.getValueOf("ReminderCountOnly");
            char reminderCountOnly = reminderCountOnlyText.equals("") ? (char) 0 : reminderCountOnlyText.charAt(0);
            // Any value other than N, n, Y or y, including an empty one, becomes 'N', so parameter
            // 12 always receives a value.
            if (reminderCountOnly != 'N' && reminderCountOnly != 'n' && reminderCountOnly != 'Y' && reminderCountOnly != 'y') {
                reminderCountOnly = 'N';
            }

            String reminderTypeText = parser.getValueOf("ReminderType");
            char reminderType = reminderTypeText.equals("") ? (char) 0 : reminderTypeText.charAt(0);
            String mailFlagText = parser.getValueOf("MailFlag");
            char mailFlag = mailFlagText.equals("") ? (char) 0 : mailFlagText.charAt(0);
            String faxFlagText = parser.getValueOf("FaxFlag");
            char faxFlag = faxFlagText.equals("") ? (char) 0 : faxFlagText.charAt(0);
            String rightsFlagText = parser.getValueOf("RightsFlag");
            // RightsFlag defaults to 'Y' when empty, so parameter 20 is always bound without a
            // NULL check.
            char rightsFlag = rightsFlagText.equals("") ? 'Y' : rightsFlagText.charAt(0);
            String lastReminderDate = parser.getValueOf("LastReminderDate");
            String dataAlsoFlagText = parser.getValueOf("DataAlsoFlag");
            // DataAlsoFlag defaults to 'N'. Only Y or y turns on the data definition, global index
            // and field sections below, but any other non-zero character is still passed to
            // parameter 23.
            char dataAlsoFlag = dataAlsoFlagText.equals("") ? 'N' : dataAlsoFlagText.charAt(0);
            // The 24 placeholders must follow the procedure's parameter order. Positions 13 to 16
            // and 24 are outputs (status, fetched count, total count, reminder cursor and data
            // cursor), and all the rest are inputs.
            callStatement = connection.prepareCall("{call PRTGetPendingReminders(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            callStatement.setInt(1, userDbId);
            callStatement.setString(2, DatabaseTransactionServer.hostName);
            if (currentDateTime.equals("")) {
                callStatement.setNull(3, Types.CHAR);
            } else {
                callStatement.setString(3, currentDateTime);
            }
            // Only a positive index is sent; 0 or a negative value is bound as NULL.
            if (lastReminderIndex > 0) {
                callStatement.setInt(4, lastReminderIndex);
            } else {
                callStatement.setNull(4, Types.INTEGER);
            }
            if (fetchCount > 0) {
                callStatement.setInt(5, fetchCount);
            } else {
                callStatement.setNull(5, Types.INTEGER);
            }
            if (getAllForUser == 0) {
                callStatement.setNull(6, Types.CHAR);
            } else {
                callStatement.setString(6, String.valueOf(getAllForUser));
            }
            if (sortOrder == 0) {
                callStatement.setNull(7, Types.CHAR);
            } else {
                callStatement.setString(7, String.valueOf(sortOrder));
            }
            if (userIndex > 0) {
                callStatement.setInt(8, userIndex);
            } else {
                callStatement.setNull(8, Types.INTEGER);
            }
            if (documentType == 0) {
                callStatement.setNull(9, Types.CHAR);
            } else {
                callStatement.setString(9, String.valueOf(documentType));
            }
            // Unlike the other indexes, only exactly 0 becomes NULL here, so a negative document
            // index is passed through as given.
            if (documentIndex == 0) {
                callStatement.setNull(10, Types.INTEGER);
            } else {
                callStatement.setInt(10, documentIndex);
            }
            if (informMode != 0) {
                callStatement.setString(11, String.valueOf(informMode));
            } else {
                callStatement.setNull(11, Types.CHAR);
            }
            if (reminderCountOnly != 0) {
                callStatement.setString(12, String.valueOf(reminderCountOnly));
            } else {
                callStatement.setNull(12, Types.CHAR);
            }
            callStatement.registerOutParameter(13, Types.INTEGER);
            callStatement.registerOutParameter(14, Types.INTEGER);
            callStatement.registerOutParameter(15, Types.INTEGER);
            // Registers a ref cursor, which is read back after execution with getObject(16) and
            // cast to ResultSet.
            callStatement.registerOutParameter(16, oracle.jdbc.OracleTypes.CURSOR);
            if (reminderType != 0) {
                callStatement.setString(17, String.valueOf(reminderType));
            } else {
                callStatement.setNull(17, Types.CHAR);
            }
            if (mailFlag != 0) {
                callStatement.setString(18, String.valueOf(mailFlag));
            } else {
                callStatement.setNull(18, Types.CHAR);
            }
            if (faxFlag != 0) {
                callStatement.setString(19, String.valueOf(faxFlag));
            } else {
                callStatement.setNull(19, Types.CHAR);
            }
            callStatement.setString(20, String.valueOf(rightsFlag));

            if (lastReminderDate.equals("")) {
                callStatement.setNull(21, Types.CHAR);
            } else {
                // A non-empty LastReminderDate is sent with one space appended.
                callStatement.setString(21, lastReminderDate + " ");
            }

            // Unlike the other flags, FlatReminderAlso is passed as its whole text, not just its
            // first character.
            String flatReminderAlsoText = parser.getValueOf("FlatReminderAlso");
            if (flatReminderAlsoText.equals("")) {
                callStatement.setNull(22, Types.CHAR);
            } else {
                callStatement.setString(22, flatReminderAlsoText);
            }

            if (dataAlsoFlag != 0) {
                callStatement.setString(23, String.valueOf(dataAlsoFlag));
            } else {
                callStatement.setNull(23, Types.CHAR);
            }
            callStatement.registerOutParameter(24, oracle.jdbc.OracleTypes.CURSOR);
            // The timeout is looked up per cabinet named in the request, so it must be set before
            // execute.
            callStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
            callStatement.execute();
            ResultSet resultSet = null;

            int countOrIndex = 0;
            float fieldSize = 0;
            String nameString = null;
            String catchString = null;

            int totalNoOfRecords;
            int noOfRecordsFetched;
            // Output parameters can be read only after execute has run.
            int status = callStatement.getInt(13);
            noOfRecordsFetched = callStatement.getInt(14);
            totalNoOfRecords = callStatement.getInt(15);
            output = new StringBuffer(500);
            output.append(generator.createOutputFile("NGOGetPendingReminders"));
            // For a negative status, -50112 is reported as status 0 with both counts 0. Any other
            // negative status is reported with its error text from JTSDBError. In both cases no
            // Reminders element is written and the data section is skipped.
            if (status < 0) {
                if (status == -50112) {
                    output.append(generator.writeValueOf("Status", "0"));
                    output.append(generator.writeValueOf("NoOfRecordsFetched", "0"));
                    output.append(generator.writeValueOf("TotalNoOfRecords", "0"));
                } else {
                    output.append(generator.writeValueOf("Status", String.valueOf(status)));
                    output.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, connection, userDbId)));
                }
            } else {
                output.append(generator.writeValueOf("Status", String.valueOf(status)));
                output.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecordsFetched)));
                output.append(generator.writeValueOf("TotalNoOfRecords", String.valueOf(totalNoOfRecords)));
                int docIdAsInt = 0;
                int dataDefIdAsInt = 0;
                int globalIndexIndexId = 0;
                // Maps each reminder index, boxed as an Integer, to the Obj that records where its
                // fields belong. It is filled in the first pass and read when the data cursor rows
                // are grouped.
                Hashtable objectsByReminder = new Hashtable();
                Object obj = null;

                // Per reminder: document index, data definition index, insert position in output and field data
                class Obj {
                    int docIndex;
                    int datadefIndex;
                    /**
                     * Length of output just after DataDefName was written, so the Fields block is
                     * inserted inside DataDefinition, before its closing tag.
                     */
                    int insertOffset;
                    String fields;

                    /**
                     * Fields starts as null, and setFields fills it only for reminders that have
                     * rows in the data cursor.
                     */
                    public Obj(int docIndex, int datadefIndex, int insertOffset, String fields) {
                        this.docIndex = docIndex;
                        this.datadefIndex = datadefIndex;
                        this.insertOffset = insertOffset;
                        this.fields = fields;
                    }

                    public void setFields(String fields) {
                        this.fields = fields;
                    }

                    private String getFields() {
                        return fields;
                    }

                    private int getDatadefIndex() {
                        return datadefIndex;
                    }

                    private int getInsert() {
                        return insertOffset;
                    }

                    private int getDocIndex() {
                        return docIndex;
                    }
                }

                // The reminder cursor is read only when counts alone were not requested.
                if (reminderCountOnly != 'Y' && reminderCountOnly != 'y') {
                    resultSet = (ResultSet) callStatement.getObject(16);
                    // A null cursor leaves out the Reminders element entirely, while the counts
                    // written above remain.
                    if (resultSet != null) {
                        output.append("<Reminders>\n");
                        while (resultSet.next()) {
                            output.append("<Reminder>\n");
                            // Columns are read by position, so their order must match the cursor's
                            // select list. getInt returns 0 for a NULL integer column, so such
                            // values are written as "0".
                            int integerValue = resultSet.getInt(1);

                            output.append(generator.writeValueOf("ReminderIndex", String.valueOf(integerValue)));
                            int reminderIndex = integerValue;
                            String stringValue;
                            integerValue = resultSet.getInt(2);
                            output.append(generator.writeValueOf("UserIndex", String.valueOf(integerValue)));
                            integerValue = resultSet.getInt(3);
                            output.append(generator.writeValueOf("DocumentIndex", String.valueOf(integerValue)));
                            int docIndex = integerValue;
                            stringValue = resultSet.getString(4);
                            // wasNull refers to the column read just before, so each check must
                            // come directly after its getString. A NULL column passes null to
                            // writeValueOf instead of a trimmed string.
                            output.append(generator.writeValueOf("DocumentName", resultSet.wasNull() ? null : stringValue.trim()));
                            stringValue = resultSet.getString(5);
                            output.append(generator.writeValueOf("ReminderDateTime", resultSet.wasNull() ? null : stringValue.trim()));
                            stringValue = resultSet.getString(6);
                            output.append(generator.writeValueOf("Comment", resultSet.wasNull() ? null : stringValue.trim()));
                            integerValue = resultSet.getInt(7);
                            output.append(generator.writeValueOf("SetByUser", String.valueOf(integerValue)));
                            stringValue = resultSet.getString(8);
                            output.append(generator.writeValueOf("InformMode", resultSet.wasNull() ? null : stringValue.trim()));
                            stringValue = resultSet.getString(9);
                            output.append(generator.writeValueOf("UserName", resultSet.wasNull() ? null : stringValue.trim()));
                            stringValue = resultSet.getString(10);
                            output.append(generator.writeValueOf("DocumentType", resultSet.wasNull() ? null : stringValue.trim()));
                            stringValue = resultSet.getString(11);
                            stringValue = resultSet.wasNull() ? null : stringValue.trim();
                            stringValue = stringValue + "#";
                            String isIndexPart = resultSet.getString(12);
                            // ISIndex joins columns 11 and 12 with '#'; for example "12" and "3"
                            // give "12#3".
                            output.append(generator.writeValueOf("ISIndex", stringValue + (resultSet.wasNull() ? null : isIndexPart.trim())));
                            stringValue = (resultSet.getString(13));
                            output.append(generator.writeValueOf("DocumentSize", resultSet.wasNull() ? null : stringValue.trim()));

                            stringValue = (resultSet.getString(14));
                            output.append(generator.writeValueOf("NoOfPages", resultSet.wasNull() ? null : stringValue.trim()));

                            stringValue = resultSet.getString(15);
                            output.append(generator.writeValueOf("CreatedByAppName", resultSet.wasNull() ? null : stringValue.trim()));
                            float floatValue = resultSet.getFloat(16);
                            // The version is written through String.valueOf of a float, so a
                            // stored 1 appears as "1.0".
                            output.append(generator.writeValueOf("VersionNo", String.valueOf(floatValue)));
                            if ((dataAlsoFlag == 'Y') || (dataAlsoFlag == 'y')) {
                                output.append("<DataDefinition>\n");
                                integerValue = resultSet.getInt(17);
                                output.append(generator.writeValueOf("DataDefIndex", String.valueOf(integerValue)));
                                stringValue = resultSet.getString(18);
                                output.append(generator.writeValueOf("DataDefName", resultSet.wasNull() ? null : stringValue.trim()));
                                // Only a positive data definition index registers the reminder for
                                // the second pass, keyed by reminder index. A reminder without one
                                // gets no Fields block.
                                if (integerValue > 0) {
                                    objectsByReminder.put(new Integer(reminderIndex), new Obj(docIndex, integerValue, output.length(), null));
                                }
                                output.append("</DataDefinition>\n");
                                output.append("<GlobalIndexes>\n");
                                String tableName = null;
                                String dataCol = null;
                                String pickCol = null;
                                ResultSet rs = null;
                                Statement stmt = null;
                                // Six passes, one per typed global index table. Each pass picks
                                // the table and its value column, then joins it to PDBGlobalIndex
                                // on DataFieldIndex for this document.
                                for (int ii = 1; ii <= 6; ii++) {
                                    if (ii == 1) {
                                        tableName = " PDBIntGlobalIndex b ";
                                        dataCol = " b.IntValue";
                                    }
                                    if (ii == 2) {
                                        tableName = " PDBLongGlobalIndex b ";
                                        dataCol = " b.LongValue";
                                    }
                                    if (ii == 3) {
                                        tableName = " PDBBoolglobalIndex b ";
                                        dataCol = " b.BoolValue";
                                    }
                                    if (ii == 4) {
                                        tableName = " PDBFloatglobalIndex b ";
                                        dataCol = " b.FloatValue";
                                    }
                                    if (ii == 5) {
                                        tableName = " PDBDateglobalIndex b ";
                                        dataCol = " b.DateValue";
                                    }
                                    if (ii == 6) {
                                        tableName = " PDBStringglobalIndex b ";
                                        dataCol = " b.StringValue";
                                    }
                                    // The finally block closes each pass's statement and result
                                    // set before the next pass, so at most one of them is open per
                                    // reminder at a time.
                                    try {
                                    stmt = connection.createStatement();
                                    rs = stmt.executeQuery("SELECT a.DataFieldIndex,a.DataFieldName,a.DataFieldType,a.DataFieldLength, a.GlobalOrDataFlag ," + dataCol + ",a.Pickable From PDBGlobalIndex a," + tableName + "WHERE b.DocumentIndex =" + docIndex + " AND a.DataFieldIndex = b.DataFieldIndex");
                                    while (rs.next()) {
                                        output.append("<Field>\n");
                                        output.append(generator.writeValueOf("IndexId", String.valueOf(rs.getInt(1))));
                                        stringValue = rs.getString(2);
                                        output.append(generator.writeValueOf("IndexName", rs.wasNull() ? null : stringValue.trim()));
                                        stringValue = rs.getString(3);
                                        // The type character is kept to choose the value
                                        // formatting below; a NULL type gives 0, which never
                                        // matches 'F'.
                                        char ch = rs.wasNull() ? 0 : stringValue.charAt(0);
                                        // wasNull still refers to column 3 here, so a NULL type is
                                        // written as "0".
                                        output.append(generator.writeValueOf("IndexType", String.valueOf(rs.wasNull() ? '0' : stringValue.charAt(0))));
                                        output.append(generator.writeValueOf("IndexLength", String.valueOf(rs.getInt(4))));
                                        stringValue = rs.getString(5);
                                        output.append(generator.writeValueOf("IndexFlag", String.valueOf(rs.wasNull() ? '0' : stringValue.charAt(0))));
                                        // Values of type 'F' are formatted by
                                        // generator.getfloatValue, and all others are trimmed.
                                        if (ch == 'F') {
                                            String globalIndexValue = (rs.getString(6));
                                            stringValue = rs.wasNull() ? null : generator.getfloatValue(globalIndexValue);
                                        } else {
                                            String globalIndexValue = (rs.getString(6));
                                            stringValue = rs.wasNull() ? null : globalIndexValue.trim();
                                        }
                                        output.append(generator.writeValueOf("IndexValue", stringValue));
                                        stringValue = rs.getString(7);
                                        output.append(generator.writeValueOf("Pickable", rs.wasNull() ? null : stringValue.trim()));
                                        output.append("</Field>\n");
                                    }
                                    } finally {
                                    if (rs != null) {
                                        rs.close();
                                        rs = null;
                                    }
                                    if (stmt != null) {
                                        stmt.close();
                                        stmt = null;
                                    }
                                    }
                                }
                                output.append("</GlobalIndexes>\n");
                            }
                            // Columns 19 to 21 are read in every mode. Columns 17 and 18 are
                            // skipped when data is off, because positions stay fixed.
                            stringValue = resultSet.getString(19);
                            output.append(generator.writeValueOf("ReminderType", resultSet.wasNull() ? null : stringValue.trim()));
                            stringValue = resultSet.getString(20);
                            output.append(generator.writeValueOf("MailFlag", resultSet.wasNull() ? null : stringValue.trim()));
                            stringValue = resultSet.getString(21);
                            output.append(generator.writeValueOf("FaxFlag", resultSet.wasNull() ? null : stringValue.trim()));
                            // Folder columns 22 to 25 are written only in data mode, after the
                            // mail and fax flags.
                            if ((dataAlsoFlag == 'Y') || (dataAlsoFlag == 'y')) {
                                stringValue = resultSet.getString(22);
                                output.append(generator.writeValueOf("ParentFolderIndex", resultSet.wasNull() ? null : stringValue.trim()));
                                stringValue = resultSet.getString(23);
                                output.append(generator.writeValueOf("ParentFolderName", resultSet.wasNull() ? null : stringValue.trim()));
                                stringValue = resultSet.getString(24);
                                output.append(generator.writeValueOf("FolderDataDefIndex", resultSet.wasNull() ? null : stringValue.trim()));
                                stringValue = resultSet.getString(25);
                                output.append(generator.writeValueOf("FolderDataDefName", resultSet.wasNull() ? null : stringValue.trim()));
                            }
                            output.append("</Reminder>\n");
                        }
                        output.append("</Reminders>\n");
                        resultSet.close();
                        resultSet = null;
                    }
                }
                // This runs even in count only mode, so any row in the data cursor then reaches an
                // empty objectsByReminder.
                if ((dataAlsoFlag == 'Y') || (dataAlsoFlag == 'y')) {
                    // Groups consecutive rows of the data cursor by the reminder index in column
                    // 1, so all rows for one reminder need to be adjacent. Index 0 serves as the
                    // "no group yet" marker, so cursor reminder indexes need to be non-zero.
                    int previousReminderIndex = 0, currentReminderIndex;
                    String tempFields = "";
                    String tempValues = "";
                    obj = null;
                    ArrayList arrlst = new ArrayList();
                    // In data mode, cursor 24 has to be a non-null ResultSet, because next is
                    // called on it without a check.
                    resultSet = (ResultSet) callStatement.getObject(24);
                    while (resultSet.next()) {
                        currentReminderIndex = resultSet.getInt(1);
                        if (currentReminderIndex != previousReminderIndex) {
                            if (previousReminderIndex != 0) {
                                // Every reminder index in the data cursor must have been
                                // registered in objectsByReminder with its reminder. If it was not (count only, or a data
                                // definition index of 0 or less), get returns null and setFields
                                // throws a NullPointerException, reported as -1001.
                                Obj obObj = (Obj) objectsByReminder.get(new Integer(previousReminderIndex));
                                // Packs the group as "<column list>" + Char255 + "<value>" +
                                // Char255 + ..., and substring(1) drops the leading comma. For
                                // example, ",Field_5,Field_7" becomes "Field_5,Field_7" followed
                                // by the two '#' separated descriptors, each ending in Char255.
                                // The tokenizers that write the fields split it back in that order.
                                obObj.setFields((tempFields.substring(1) + JTSConstant.Char255 + tempValues));
                                arrlst.add(obObj);
                                tempFields = "";
                                tempValues = "";
                            }
                            previousReminderIndex = currentReminderIndex;
                        }
                        // Each row adds one ",Field_<n>" column name from column 3. Its descriptor
                        // from column 4 is trimmed and followed by Char255, and a NULL descriptor
                        // adds nothing to tempValues.
                        tempFields += ((",Field_" + resultSet.getString(3)));
                        String stringValue = resultSet.getString(4);
                        tempValues += resultSet.wasNull() ? "" : (stringValue.trim() + JTSConstant.Char255);
                    }
                    // Flushes the last group, which the loop itself never reaches because no later
                    // row changes the index.
                    if (previousReminderIndex != 0) {
                        Obj obObj = (Obj) objectsByReminder.get(new Integer(previousReminderIndex));
                        obObj.setFields((tempFields.substring(1) + JTSConstant.Char255 + tempValues));
                        arrlst.add(obObj);
                    }
                    objectsByReminder.clear(); //clearing the hashtable as values are stored in ArrayList
                    objectsByReminder = null;
                    // The callable statement is closed once both cursors are consumed, and nulling
                    // it stops the finally block from closing it again.
                    callStatement.close();
                    callStatement = null;
                    resultSet = null;
                    obj = null;
                    StringBuffer docObjectBuffer = new StringBuffer(300);
                    Obj obObj = null;
                    String str = null;
                    int insertPosition = 0;
                    StringBuffer bufferRef = null;

                    // Processes Objs in the order their groups appeared in the data cursor.
                    // insertPosition adds up the lengths of earlier inserts, which shifts later
                    // offsets correctly only when that order matches the order of the reminders in
                    // the output. For example, offsets 100 and 400 with a first block of 250
                    // characters place the second block at 650.
                    for (Iterator it = arrlst.iterator(); it.hasNext(); ) {
                        obObj = (Obj) it.next();
                        int docId = obObj.getDocIndex();
                        int dataDefIndex = obObj.getDatadefIndex();
                        String fieldValues = obObj.getFields();
                        // A reminder with no rows in the data cursor keeps null fields and is
                        // skipped, though its statements are still checked for closing below.
                        if (fieldValues != null) {
                            // The first Char255 token is the column list, and each later token is
                            // one field descriptor in the same order.
                            StringTokenizer fieldNameTokens = new StringTokenizer(fieldValues, JTSConstant.Char255);
                            // For example, data definition 7 with columns "Field_5,Field_7" gives
                            // "Select Field_5,Field_7 from DDT_7 WHERE FOLDDOCINDEX = ? AND
                            // FOLDDOCFLAG = ?", bound to this document and 'D'.
                            fieldStatement = connection.prepareStatement("Select " + fieldNameTokens.nextToken() + " from DDT_" + dataDefIndex + "  WHERE FOLDDOCINDEX = ? AND FOLDDOCFLAG = ?");
                            fieldStatement.setInt(1, docId);
                            fieldStatement.setString(2, "D");
                            fieldResultSet = fieldStatement.executeQuery();
                            // Only the first row is used. When there is no row, nothing is
                            // inserted for this reminder.
                            if (fieldResultSet.next()) {
                                docObjectBuffer.append("<Fields>\n");
                                while (fieldNameTokens.hasMoreTokens()) {
                                    docObjectBuffer.append("<Field>\n");
                                    // Each descriptor splits on '#' into eight tokens: id, name,
                                    // type, length, flag, useful info flag, useful info size and
                                    // attribute. Fewer tokens end the request with -1000, and a
                                    // non-numeric id ends it with -1012.
                                    StringTokenizer globIndexTokens = new StringTokenizer(fieldNameTokens.nextToken(), "#");
                                    int convertedValue = Integer.parseInt(globIndexTokens.nextToken().trim());
                                    docObjectBuffer.append(generator.writeValueOf("IndexId", String.valueOf(convertedValue)));
                                    docObjectBuffer.append(generator.writeValueOf("IndexName", globIndexTokens.nextToken()));
                                    char tempType = globIndexTokens.nextToken().charAt(0);
                                    docObjectBuffer.append(generator.writeValueOf("IndexType", String.valueOf(tempType)));
                                    docObjectBuffer.append(generator.writeValueOf("IndexLength", globIndexTokens.nextToken()));
                                    docObjectBuffer.append(generator.writeValueOf("IndexFlag", globIndexTokens.nextToken()));
                                    docObjectBuffer.append(generator.writeValueOf("UsefulInfoFlag", globIndexTokens.nextToken()));
                                    docObjectBuffer.append(generator.writeValueOf("UsefulInfoSize", globIndexTokens.nextToken()));
                                    docObjectBuffer.append(generator.writeValueOf("IndexAttribute", globIndexTokens.nextToken()));
                                    // The id picks the column Field_<id>, which must be in the
                                    // select list. Types other than T or t are read as trimmed
                                    // strings, with NULL written as an empty value.
                                    if (tempType != 'T' && tempType != 't') {
                                        String globalIndexIndexValue = fieldResultSet.getString("Field_" + convertedValue);
                                        globalIndexIndexValue = fieldResultSet.wasNull() ? "" : globalIndexIndexValue.trim();
                                        docObjectBuffer.append(generator.writeValueOf("IndexValue", globalIndexIndexValue));
                                    } else {
                                        // T and t columns are read as a character stream in 1024
                                        // character chunks until read returns -1. A NULL value
                                        // writes no IndexValue element at all.
                                        Reader d = fieldResultSet.getCharacterStream("Field_" + convertedValue);
                                        if (fieldResultSet.wasNull() != true) {
                                            bufferRef = new StringBuffer();
                                            while (true) {
                                                char[] chs = new char[1024];
                                                int i = d.read(chs);
                                                if (i == -1)
                                                    break;
                                                bufferRef.append(new String(chs, 0, i));
                                            }
                                            docObjectBuffer.append(generator.writeValueOf("IndexValue", bufferRef.toString()));
                                            d.close();
                                        }
                                    }
                                    docObjectBuffer.append("</Field>\n");
                                }
                                docObjectBuffer.append("</Fields>\n");
                                // The insert position is the offset recorded in the first pass
                                // plus the total length already inserted before it.
                                output.insert(obObj.getInsert() + insertPosition, docObjectBuffer);
                                insertPosition += docObjectBuffer.length();
                                // A fresh buffer per reminder keeps one block from being carried
                                // into the next insert.
                                docObjectBuffer = new StringBuffer(300);
                            }
                        }
                        //prepared statement closing code
                        if (fieldResultSet != null) {
                            // Closed per reminder, so the next prepared statement is opened only
                            // after the previous one is released.
                            fieldResultSet.close();
                            fieldResultSet = null;
                        }
                        if (fieldStatement != null) {
                            fieldStatement.close();
                            fieldStatement = null;
                        }
                    }
                    //closing the resultsets if open
                    if (fieldResultSet != null) {
                        fieldResultSet.close();
                        fieldResultSet = null;
                    }
                    if (fieldStatement != null) {
                        fieldStatement.close();
                        fieldStatement = null;
                    }
                }
            }
            // The closing element is appended on every path that finishes the try, including the
            // negative status replies.
            output.append(generator.closeOutputFile("NGOGetPendingReminders"));
            resultSet = null;
            fieldStatement = null;
            fieldResultSet = null;
        } catch (SQLException sqlException) {
            DatabaseTransactionServer.errorlog.debug("", sqlException);
            // SQL failures use code -1003. When the driver gives no vendor error code, the message
            // comes from JTSSQLError for the SQLState, with the state appended; otherwise the
            // driver's own message is used.
            errorCode = -1003;
            if (sqlException.getErrorCode() == 0)
                errorMessage = new JTSSQLError(sqlException.getSQLState()).getMessage() + "(SQL State : " + sqlException.getSQLState() + ")";
            else
                errorMessage = sqlException.getMessage();
        } catch (NumberFormatException numberFormatException) {
            DatabaseTransactionServer.errorlog.debug("", numberFormatException);
            // Bad numeric input uses code -1012 with no message.
            errorCode = -1012;
        } catch (NullPointerException nullPointerException) {
            DatabaseTransactionServer.errorlog.debug("", nullPointerException);
            // A null dereference, such as an unregistered reminder or a missing data cursor, uses
            // code -1001 with no message.
            errorCode = -1001;
        } catch (Exception exception) {
            DatabaseTransactionServer.errorlog.debug("", exception);
            // Any other exception uses -1000, and its toString becomes the message.
            errorCode = -1000;
            errorMessage = exception.toString();
        } catch (Error error) {
            DatabaseTransactionServer.errorlog.debug("", error);
            // Errors such as OutOfMemoryError are also caught and reported as -1000, not left to
            // propagate.
            errorCode = -1000;
            errorMessage = error.toString();
        } finally {
            // Each close sits in its own try, so a failure closing one statement does not stop the
            // others from being closed.
            try {
                if (fieldResultSet != null)
                    fieldResultSet.close();
            } catch (Exception exception) { //do nothing
            }
            try {
                if (fieldStatement != null)
                    fieldStatement.close();
            } catch (Exception exception) { //do nothing
            }
            try {
                if (callStatement != null)
                    callStatement.close();
            } catch (Exception exception) { //do nothing
            }
            // The exception is thrown only after every close has been attempted.
            if (errorCode != 0)
                throw new JTSException(errorCode, errorMessage);
        }
        // Reached only when no catch block ran, so output has been assigned by then.
        return output.toString();
    }
}
