/*
 * Deletes note-object links by calling PRTDelLinkObjects with the user database id, host name and
 * every LinkObject block packed into one string. The first Char255-separated token of the returned
 * value is the status, which is written into the XML response. A status of zero or more commits;
 * otherwise the transaction is rolled back. Any failure becomes a JTSException with a negative
 * code after the finally block rolls back and closes the statement.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODelLinkObjects extends NGOServerInterface {
    public NGODelLinkObjects() {
    }

    /**
     * Returns the XML response text. Auto-commit is switched off right after the statement is
     * prepared.
     */
    public String execute(Connection connection, XMLParser parser, XMLGenerator generator) throws JTSException {
        StringBuffer linkBuffer = null;
        PreparedStatement statement = null;
        int errorCode = 0;
        String errorMessage = null;
        StringBuffer outputBuffer = null;

        try {
            statement = connection.prepareStatement(" select PRTDelLinkObjects(?,?,?)");
            connection.setAutoCommit(false);
            statement.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
            statement.setString(2, DatabaseTransactionServer.hostName);
            int linkCount = parser.getNoOfFields("LinkObject");
            // value first holds each block's start index, and it is later reused for the returned
            // status.
            int value;
            if (linkCount > 0) {
                linkBuffer = new StringBuffer(500);
                value = 0;
                int endIndex = 0;

                // Each link is packed as NoteIndex, ObjectIndex, ObjectType, NoteNumber separated by Char255
                // and terminated by Char252.
                for(int linkIndex = 0; linkIndex < linkCount; ++linkIndex) {
                    // Each search begins at the previous block's end, so blocks are read in order.
                    // For example, NoteIndex 10, ObjectIndex 20, ObjectType D, NoteNumber 1 packs
                    // as 10, 20, D, 1, with Char255 between the values and Char252 after.
                    value = parser.getStartIndex("LinkObject", endIndex, 0);
                    endIndex = parser.getEndIndex("LinkObject", value, 0);
                    linkBuffer.append(parser.getValueOf("NoteIndex", value, endIndex));
                    linkBuffer.append(JTSConstant.Char255);
                    linkBuffer.append(parser.getValueOf("ObjectIndex", value, endIndex));
                    linkBuffer.append(JTSConstant.Char255);
                    linkBuffer.append(parser.getValueOf("ObjectType", value, endIndex));
                    linkBuffer.append(JTSConstant.Char255);
                    linkBuffer.append(parser.getValueOf("NoteNumber", value, endIndex));
                    linkBuffer.append(JTSConstant.Char252);
                }

                statement.setString(3, linkBuffer.toString());
            } else {
                // With no links, the third parameter is SQL NULL of type LONGVARCHAR.
                statement.setNull(3, Types.LONGVARCHAR);
            }

            statement.execute();
            // The status is reset to -1, so a missing row or a blank result leads to rollback with
            // no Status element.
            value = -1;
            outputBuffer = new StringBuffer(200);
            outputBuffer.append(generator.createOutputFile("NGODelLinkObjects"));
            ResultSet resultSet = statement.getResultSet();
            if (resultSet != null && resultSet.next()) {
                String result = resultSet.getString(1);
                if (!result.equals("")) {
                    // Only the first token counts. For example, a result of -2, then Char255, then
                    // text gives status -2, adds the JTSDBError message for -2 and later rolls
                    // back.
                    value = Integer.parseInt((new StringTokenizer(result, JTSConstant.Char255)).nextToken().trim());
                    outputBuffer.append(generator.writeValueOf("Status", String.valueOf(value)));
                    if (value < 0) {
                        outputBuffer.append(generator.writeValueOf("Error", JTSDBError.getMessage(value)));
                    }
                }
            }

            // The closing tag is added before the commit decision, so the response is complete for
            // negative statuses too.
            outputBuffer.append(generator.closeOutputFile("NGODelLinkObjects"));
            if (resultSet != null) {
                resultSet.close();
            }

            resultSet = null;
            if (value >= 0) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } catch (SQLException sqlException) {
            DatabaseTransactionServer.errorlog.debug("", sqlException);
            errorCode = -1003;
            errorMessage = sqlException.getMessage();
        } catch (NumberFormatException numberFormatException) {
            DatabaseTransactionServer.errorlog.debug("", numberFormatException);
            // A non-numeric UserDBId or status gives code -1012 with no message.
            errorCode = -1012;
        } catch (NullPointerException nullPointerException) {
            DatabaseTransactionServer.errorlog.debug("", nullPointerException);
            DatabaseTransactionServer.errorlog.debug("", nullPointerException);
            errorCode = -1001;
        } catch (Exception exception) {
            DatabaseTransactionServer.errorlog.debug("", exception);
            errorCode = -1000;
            errorMessage = exception.toString();
        } catch (Error error) {
            DatabaseTransactionServer.errorlog.debug("", error);
            errorCode = -1000;
            errorMessage = error.toString();
        } finally {
            try {
                // Rollback runs on every path, whether or not an error was recorded, before the
                // statement is closed.
                connection.rollback();
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception cleanupException) {
                DatabaseTransactionServer.errorlog.debug("", cleanupException);
                // A failure during cleanup overrides any earlier error with -1000 and the cleanup
                // exception's text.
                errorCode = -1000;
                errorMessage = cleanupException.toString();
            }

            // Any recorded error is thrown instead of returning, so outputBuffer is only read when
            // it was built.
            if (errorCode != 0) {
                throw new JTSException(errorCode, errorMessage);
            }

            return outputBuffer.toString();
        }
    }
}
