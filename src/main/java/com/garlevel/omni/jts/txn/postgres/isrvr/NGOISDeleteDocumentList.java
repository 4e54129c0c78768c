/*
 * Deletes a batch of documents named in the request by the database function DBDeleteDocumentList.
 * Each Document element's VolumeIndex and DocumentIndex are packed as "volume#document," entries
 * into comma-separated lists held in a StringBuffer array. One prepared statement is then rerun
 * for each group of three lists, with auto-commit off. The status from the last call decides
 * whether the connection commits or rolls back, and it is written to the response XML. Failures
 * become JTSException codes, raised only after the statement is closed.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISDeleteDocumentList extends NGOServerInterface {

    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
        int outputResult = 0;
        String outputError = null;
        StringBuffer outputXml = null;
        PreparedStatement ps = null;
        try {
            xmlParser.getValueOf("CabinetName");
            // docCount sizes both the packing loop and the list array. With zero documents the
            // loop is skipped, list 0 stays empty and a single call is made with three NULLs.
            int docCount = xmlParser.getNoOfFields("Document");
            int startIndex = 0, endIndex = 0;
            int bufferIndex = 0;
            int bufferPos = 0;
            // Each list holds at least one entry, so docCount lists and two unused ones are enough.
            StringBuffer[] arrayOfDocs = new StringBuffer[docCount + 3];
            StringBuffer docBuffer = null;
            String volIndex = null;

            /*
             * Pack the VolumeIndex#DocumentIndex pairs into comma-separated
             * lists of up to 255 characters each, three to a call.
             */
            arrayOfDocs[bufferIndex] = new StringBuffer(255);
            for (int i = 0; i < docCount; i++) {
                // The search starts at the previous Document's end index, so each pass moves on to
                // the next Document element. The first search starts at 0.
                startIndex = xmlParser.getStartIndex("Document", endIndex, 0);
                endIndex = xmlParser.getEndIndex("Document", startIndex, 0);
                volIndex = xmlParser.getValueOf("VolumeIndex", startIndex, endIndex);
                docBuffer = new StringBuffer(20);
                // For example, VolumeIndex 12 and DocumentIndex 3456 give "12#3456,", which is 8
                // characters. The trailing comma counts toward the 255 limit.
                docBuffer.append(volIndex).append("#").append(xmlParser.getValueOf("DocumentIndex", startIndex, endIndex)).append(',');

                /* Start the next list when this one would exceed 255 characters, dropping its trailing comma */
                if ((bufferPos + docBuffer.length()) <= 255) {
                    arrayOfDocs[bufferIndex].append(docBuffer.toString());
                    bufferPos += docBuffer.length();
                } else {
                    // For example, with bufferPos 250 and an 8-character entry, 258 is over 255.
                    // The list is cut to 249 characters, which drops its comma, and the next list
                    // starts with the entry, so bufferPos becomes 8. Only lists closed here lose
                    // the trailing comma; the last list is passed as built.
                    arrayOfDocs[bufferIndex].setLength(bufferPos - 1);
                    bufferIndex++;
                    // Only list 0 is created before the loop, so later lists are created when
                    // first needed.
                    if (arrayOfDocs[bufferIndex] == null) {
                        arrayOfDocs[bufferIndex] = new StringBuffer(255);
                    }
                    arrayOfDocs[bufferIndex].append(docBuffer.toString());
                    bufferPos = docBuffer.length();
                }
            }
            outputResult = 0;
            // With auto-commit off, every call in the batch is covered by the single commit or
            // rollback below.
            connection.setAutoCommit(false);
            ps = connection.prepareStatement("Select DBDeleteDocumentList(?,?,?)");
            String results = new String();
            // Every three lists make one call; the calls stop after one that does not return 0.
            for (int first = 0; first <= bufferIndex && (first == 0 || results.trim().equals("0")); first += 3) {
            for (int i = 0; i < 3; i++) {
                // Slots past the last filled list are bound as SQL NULL of type CHAR. For example,
                // with bufferIndex 4 the second call binds lists 3 and 4 and NULL for slot 5. The
                // docCount + 3 array size keeps first + i in range.
                if ((arrayOfDocs[first + i] == null) || (arrayOfDocs[first + i].length() == 0)) {
                    ps.setNull(i + 1, Types.CHAR);
                } else {
                    ps.setString(i + 1, arrayOfDocs[first + i].toString());
                }
            }
            ps.execute();
            ResultSet rs = ps.getResultSet();
            // If no row comes back, results keeps its earlier value, which starts as an empty
            // string.
            if (rs != null && rs.next()) {
                results = rs.getString(1);
            }
            }
            outputXml = new StringBuffer(500);
            outputXml.append(xmlGenerator.createOutputFile("NGOISDeleteDocumentList"));
            // An empty result writes no Status and issues neither a commit nor a rollback here, so
            // the response holds only the opening and closing parts.
            if (!results.equals("")) {
                // A non-numeric result throws NumberFormatException, which is reported as -1012.
                int status = Integer.parseInt(results.trim());
                outputXml.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
                if (status != 0) {
                    outputXml.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
                    // The rollback also undoes the earlier calls of the batch, because they share
                    // the one transaction.
                    connection.rollback();
                } else {
                    connection.commit();
                }
            }
            outputXml.append(xmlGenerator.closeOutputFile("NGOISDeleteDocumentList"));
        } catch (SQLException sqlExc) {
            ErrorLogger.getError(sqlExc);
            // SQL failures report -1003 with the driver's message. If the rollback fails as well,
            // the code becomes -1000 with the full exception text.
            outputResult = -1003;
            outputError = sqlExc.getMessage();
            try {
                connection.rollback();
            } catch (Exception exc) {
                ErrorLogger.getError(exc);
                outputResult = -1000;
                outputError = sqlExc.toString();
            }
        } catch (NumberFormatException nfe) {
            ErrorLogger.getError(nfe);
            outputResult = -1012;
        } catch (NullPointerException npe) {
            ErrorLogger.getError(npe);
            outputResult = -1001;
        } catch (Exception exc) {
            ErrorLogger.getError(exc);
            outputResult = -1000;
            outputError = exc.toString();
        } catch (Error error) {
            outputResult = -1000;
            outputError = error.toString();
        } finally {
            // Errors while closing are ignored. The exception is thrown after the close, so the
            // return below is reached only when outputResult stayed 0.
            try {
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (SQLException sex) {
            }
            if (outputResult != 0) {
                throw new JTSException(outputResult, outputError);
            }
        }
        return outputXml.toString();
    }
}
