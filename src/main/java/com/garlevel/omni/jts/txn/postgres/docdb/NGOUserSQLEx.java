/*
 * Passes a free-form query from the XML request to the PRTUserSQLEx database function, then runs
 * the query text that the function hands back. The column descriptions and values of that result
 * are written into the XML response. The function's result is a cursor name, and fetching that
 * cursor gives a row with a status in column 1 and the query to run in column 2. A negative status
 * adds an Error element from JTSDBError instead. No commit or rollback is issued here, and
 * failures become JTSException codes.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class implements method <code>execute</code>. Sends the SQL Queries to
 * the PRTUserSQLEx database function and sends the results obtained to the
 * client.
 */

public class NGOUserSQLEx extends NGOServerInterface {
    /**
     * Returns the response XML; the finally block throws JTSException when a catch block has set a
     * non-zero code.
     */
    public String execute(Connection con, XMLParser parser, XMLGenerator generator)
            throws JTSException {
        String funcName = "PRTUserSQLEx";
        int statusCode = 0;
        String errorMessage = null;
        StringBuffer sbOutput = null;
        PreparedStatement pstmt = null;
        Statement stmt = null;
        ResultSet rsCursor1 = null;
        ResultSet rsCursor2 = null;
        ResultSet rsFunction = null;
        String initialQuery;
        // Keeps -1 unless the cursor's status column is non-empty.
        int status = -1;
        String outString;
        String ErrorMsg; 
        try {
            // Auto-commit is off so the cursor named by the function stays open for the FETCH,
            // since PostgreSQL closes such cursors when a transaction ends.
            con.setAutoCommit(false);

            // Extract all the tags related to NGOUserSQLEx from the input xml
            int iDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            String query = parser.getValueOf("Query");
            query = query.replaceAll("'", "'");

            // The three placeholders carry the database id, the host name and the query text.
            initialQuery = "Select " + funcName + "(?,?,?)";
            pstmt = con.prepareStatement(initialQuery);

            pstmt.setInt(1, iDBId);
            pstmt.setString(2, DatabaseTransactionServer.hostName);
            // An empty query is bound as SQL NULL of type CHAR.
            if (query.equals(""))
                pstmt.setNull(3, java.sql.Types.CHAR);
            else
                pstmt.setString(3, query);

            pstmt.execute();
            /*******************
             * The first column of the function's result holds the name of the
             * refcursor. Its row carries the status of execution in the first
             * column and the query to run in the second.
             *******************/

            sbOutput = new StringBuffer(500);
            sbOutput.append(generator.createOutputFile("NGOUserSQLEx"));

            rsFunction = pstmt.getResultSet();
            if (rsFunction != null && rsFunction.next()) {
                stmt = con.createStatement();
                // The cursor name is placed into the command inside double quotes, so a plain
                // Statement is used and the name's case is kept.
                rsCursor1 = stmt.executeQuery("Fetch All In \"" + rsFunction.getString(1) + "\"");
                if (rsCursor1 != null && rsCursor1.next()) {
                    outString = rsCursor1.getString(1);
                    if (!outString.equals("")) {
                        // A non-numeric status raises NumberFormatException, which is reported as
                        // -1012; an empty one writes no Status element.
                        status = Integer.parseInt(outString.trim());
                        sbOutput.append(generator.writeValueOf("Status", String.valueOf(status)));

                        if (status < 0) {
                            ErrorMsg = JTSDBError.getMessage(status);
                            sbOutput.append(generator.writeValueOf("Error", ErrorMsg));
                        } else {
                            // Procedure returned success, so the second column
                            // holds the query whose results are sent back.

                            String outQuery = rsCursor1.getString(2);
                            // When the returned query is empty, only the status is written.
                            if (!outQuery.equals("")) {
                                {
                                    // Running a new query on stmt closes rsCursor1 under JDBC
                                    // rules, and nothing reads rsCursor1 after this point.
                                    rsCursor2 = stmt.executeQuery(outQuery);
                                    if (rsCursor2 != null) {
                                        {
                                            ResultSetMetaData rsmd = rsCursor2
                                                    .getMetaData();
                                            sbOutput.append("<Columns>\n");
                                            // Columns are numbered from 1; each one writes its
                                            // name, its database type name and its display size as
                                            // Length.
                                            for (int i = 1; i <= rsmd
                                                    .getColumnCount(); i++) {
                                                sbOutput.append("<Column>\n");
                                                sbOutput.append(generator.writeValueOf(
                                                        "Name", rsmd
                                                                .getColumnName(i)));
                                                sbOutput.append(generator.writeValueOf(
                                                        "Type", rsmd
                                                                .getColumnTypeName(i)));
                                                sbOutput.append(generator.writeValueOf(
                                                        "Length", String
                                                                .valueOf(rsmd
                                                                        .getColumnDisplaySize(i))));
                                                sbOutput
                                                        .append("</Column>\n");
                                            }
                                            sbOutput.append("</Columns>\n");

                                            // Each result row writes one Rows element holding one
                                            // Row per column, and each Row has a single Value.
                                            // Example: two rows of three columns give two Rows
                                            // elements with three Row each.
                                            while (rsCursor2.next()) {
                                                sbOutput.append("<Rows>\n");
                                                for (int i = 1; i <= rsmd
                                                        .getColumnCount(); i++) {
                                                    sbOutput.append("<Row>\n");
                                                    // Values are read as objects and converted to text;
                                                    // SQL NULL is written as the literal string "null",
                                                    // not as a null value.
                                                    String data = String.valueOf(rsCursor2.getObject(i));
                                                    sbOutput
                                                            .append(generator.writeValueOf(
                                                                    "Value",
                                                                    rsCursor2
                                                                            .wasNull() ? "null"
                                                                            : data
                                                                                    .trim()));
                                                    sbOutput
                                                            .append("</Row>\n");
                                                }
                                                sbOutput.append("</Rows>\n");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            if (rsFunction != null) {
                // Closes the server-side cursor by name, using the row that rsFunction is still
                // on.
                stmt.execute("CLOSE \"" + rsFunction.getString(1).trim() + "\"");
                rsFunction.close();
                rsFunction = null;
            }

            if (rsCursor1 != null) {
                rsCursor1.close();
                rsCursor1 = null;
            }

            if (rsCursor2 != null) {
                rsCursor2.close();
                rsCursor2 = null;
            }
            // The closing tag is written only when no exception occurred.
            sbOutput.append(generator.closeOutputFile("NGOUserSQLEx"));
        } catch (SQLException e1) {
            DatabaseTransactionServer.errorlog.debug("", e1);
            // A driver error code of 0 takes its text from JTSSQLError for the SQL state; any
            // other code uses the driver's message.
            statusCode = -1003;
            if (e1.getErrorCode() == 0) {
                errorMessage = new JTSSQLError(e1.getSQLState()).getMessage() + "(SQL State : "+e1.getSQLState()+")";
            } else
                errorMessage = e1.getMessage();
        } catch (NumberFormatException e1) {
            DatabaseTransactionServer.errorlog.debug("", e1);
            // No message is set for this code, so the exception carries null.
            statusCode = -1012;
        }catch (NullPointerException e2) {
            DatabaseTransactionServer.errorlog.debug("", e2);
            statusCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            statusCode = -1000;
            errorMessage = e.toString();
        } catch (Error e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            statusCode = -1000;
            errorMessage = e.toString();
        } finally {
            try {
                // Each statement is closed in its own try, so a failure closing one neither skips
                // the other nor replaces the status code.
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception ee) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
            }
            // Throwing from finally means the return below is reached only on success, when
            // sbOutput is set.
            if (statusCode != 0)
                throw new JTSException(statusCode, errorMessage);
        }
        return sbOutput.toString();
    }
}
