/*
 * Creates a user table through the PRTCreateUserTable database function. The request's UserDBId,
 * TableName and Field blocks are packed into call parameters. The function returns a cursor name,
 * and the first row of that cursor holds a status that is written into an XML response. The call
 * runs in a manual transaction that is committed for a status of zero or more and rolled back
 * otherwise. Any failure becomes a JTSException with a negative code, after the finally block has
 * rolled back and closed both statements.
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

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOCreateUserTable extends NGOServerInterface {
    public NGOCreateUserTable() {
    }

    /**
     * Returns the XML response text built by generator. It turns off auto-commit on the caller's
     * connection and then ends the transaction itself.
     */
    public String execute(Connection connection, XMLParser parser, XMLGenerator generator) throws JTSException {
        int errorCode = 0;
        String errorMessage = null;
        StringBuffer outputBuffer = null;
        PreparedStatement statement = null;
        Statement cursorStatement = null;

        String fieldList;
        try {
            // A missing or non-numeric UserDBId raises NumberFormatException, which is reported as
            // code -1012 with no message.
            int userDbId = Integer.parseInt(parser.getValueOf("UserDBId"));
            String tableName = parser.getValueOf("TableName");
            StringBuffer fieldBuffer = new StringBuffer();
            int fieldCount = parser.getNoOfFields("Field");
            if (fieldCount > 0) {
                int endIndex = 0;
                int startIndex = 0;
                int fieldIndex = 0;

                // Each field is packed as Name, Type, FieldLength, Attribute, Default separated by Char255
                // and terminated by Char252.
                for(fieldIndex = 0; fieldIndex < fieldCount; ++fieldIndex) {
                    // Each search starts at the previous block's end index, so the blocks are read
                    // in document order and none is visited twice.
                    startIndex = parser.getStartIndex("FIELD", endIndex, 0);
                    endIndex = parser.getEndIndex("FIELD", startIndex, 0);
                    fieldBuffer.append(parser.getValueOf("Name", startIndex, endIndex));
                    fieldBuffer.append(JTSConstant.Char255);
                    String fieldType = parser.getValueOf("Type", startIndex, endIndex);
                    fieldBuffer.append(fieldType);
                    fieldBuffer.append(JTSConstant.Char255);
                    // The length slot is left empty for smallint and int, so every field still
                    // keeps five slots. For example, Name Age, Type int, Attribute N, Default 0
                    // packs as Age, int, empty, N, 0, with Char255 between the slots and Char252
                    // after.
                    if (!fieldType.equalsIgnoreCase("smallint") && !fieldType.equalsIgnoreCase("int")) {
                        fieldBuffer.append(parser.getValueOf("FieldLength", startIndex, endIndex));
                    }

                    fieldBuffer.append(JTSConstant.Char255);
                    fieldBuffer.append(parser.getValueOf("Attribute", startIndex, endIndex));
                    fieldBuffer.append(JTSConstant.Char255);
                    fieldBuffer.append(parser.getValueOf("Default", startIndex, endIndex));
                    fieldBuffer.append(JTSConstant.Char252);
                }

                fieldList = fieldBuffer.toString();
            } else {
                fieldList = "";
            }

            // Auto-commit is turned off so that the commit or rollback below decides whether the
            // function's work is kept.
            connection.setAutoCommit(false);
            statement = connection.prepareStatement("Select PRTCreateUserTable(?,?,?,?,?)");
            statement.setInt(1, userDbId);
            statement.setString(2, DatabaseTransactionServer.hostName);
            // An empty table name is sent as SQL NULL of type CHAR rather than as an empty string.
            if (tableName.equals("")) {
                statement.setNull(3, Types.CHAR);
            } else {
                statement.setString(3, tableName);
            }

            // The field count travels alongside the packed list. With no fields, the list itself
            // goes as SQL NULL of type VARCHAR.
            statement.setInt(4, fieldCount);
            if (fieldList.equals("")) {
                statement.setNull(5, Types.VARCHAR);
            } else {
                // A non-empty list is bound as a character stream of exactly its own length.
                statement.setCharacterStream(5, new StringReader(fieldList), fieldList.length());
            }

            statement.execute();
            ResultSet resultSet = statement.getResultSet();
            // The status stays -1 unless a status row is read. A missing cursor, an empty cursor
            // or a blank status therefore leads to rollback with no Status element written.
            int dbStatus = -1;
            outputBuffer = new StringBuffer(500);
            ResultSet cursorSet = statement.getResultSet();
            outputBuffer.append(generator.createOutputFile("NGOCreateUserTable"));

            // The procedure returns a cursor name; the status is fetched from that cursor.
            if (cursorSet != null && cursorSet.next()) {
                cursorStatement = connection.createStatement();
                // The cursor name is wrapped in double quotes so PostgreSQL matches it with its
                // exact case.
                resultSet = cursorStatement.executeQuery("Fetch All In \"" + cursorSet.getString(1) + "\"");
                if (resultSet != null && resultSet.next()) {
                    String statusValue = resultSet.getString(1);
                    if (!statusValue.equals("")) {
                        // The status text is trimmed before parsing. For example, " 3 " becomes 3,
                        // writes Status 3 and later commits, while -5 also adds the JTSDBError
                        // message for -5.
                        dbStatus = Integer.parseInt(statusValue.trim());
                        outputBuffer.append(generator.writeValueOf("Status", String.valueOf(dbStatus)));
                    }

                    if (dbStatus < 0) {
                        outputBuffer.append(generator.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
                    }
                }
            }

            // Closing the statement here and nulling the reference keeps the finally block from
            // closing it a second time.
            statement.close();
            statement = null;
            if (dbStatus >= 0) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } catch (SQLException sqlException) {
            DatabaseTransactionServer.errorlog.debug("", sqlException);
            errorCode = -1003;

            // A vendor code of 0 means the driver gave only an SQLState. Only 08S01, a
            // communication link failure, gets a mapped message. Other states keep the driver
            // message.
            if(sqlException.getErrorCode() == 0){
                if (sqlException.getSQLState().equalsIgnoreCase("08S01")) {
                    errorMessage = new JTSSQLError(sqlException.getSQLState()).getMessage() + "(SQL State : " + sqlException.getSQLState() + ")";
                } else {
                    errorMessage = sqlException.getMessage();
                }
            }else {
                errorMessage = sqlException.getMessage();
            }

        } catch (NumberFormatException numberFormatException) {
            // A bad number gives code -1012 and leaves the message null.
            errorCode = -1012;
        } catch (NullPointerException nullPointerException) {
            // A null value met anywhere in the try block gives code -1001 with no message.
            errorCode = -1001;
        } catch (Exception exception) {
            errorCode = -1000;
            errorMessage = exception.toString();
        } catch (Error error) {
            errorCode = -1000;
            errorMessage = error.toString();
        } finally {
            try {
                // Rollback runs only when an error was recorded, because on success the commit or
                // rollback above has already ended the transaction.
                if (errorCode != 0) {
                    connection.rollback();
                }

                if (statement != null) {
                    statement.close();
                    statement = null;
                }

                if (cursorStatement != null) {
                    cursorStatement.close();
                }
            } catch (Exception cleanupException) {
                // A failure during cleanup replaces any earlier code and message with -1000 and
                // the cleanup exception's text.
                DatabaseTransactionServer.errorlog.debug("", cleanupException);
                errorCode = -1000;
                errorMessage = cleanupException.toString();
            }

            // Throwing here skips the closing tag, so outputBuffer is not touched after a failure,
            // including one that left it null.
            if (errorCode != 0) {
                throw new JTSException(errorCode, errorMessage);
            }

            // The closing tag is appended only when no error was recorded, after any Status and
            // Error elements.
            outputBuffer.append(generator.closeOutputFile("NGOCreateUserTable"));
        }

        return outputBuffer.toString();
    }
}
