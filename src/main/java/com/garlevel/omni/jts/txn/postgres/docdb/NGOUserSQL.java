/*
 * Turns an XML request describing a table operation into a call of the PRTUserSql database
 * function with seven parameters, then turns the function's reply into an XML response. Value rows
 * and where criteria from the request are flattened into strings using the JTSConstant separators
 * before they are bound. The function returns a cursor name, and the code fetches that cursor and
 * reads a status from its first column. For a select ('S'), it also writes the remaining columns
 * of every row. A non-negative status commits and a negative one rolls back, while any caught
 * failure becomes a JTSException carrying a numeric code.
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class implements API to execute User SQL Queries.
 */

public class NGOUserSQL extends NGOServerInterface {
    /**
     * Returns the response XML on success; otherwise the finally block throws JTSException with
     * the code chosen by the matching catch block.
     */
    public String execute(Connection con, XMLParser parser, XMLGenerator generator)
            throws JTSException {
        int statusCode = 0;
        String errorMessage = null;
        StringBuffer sbOutput = null;
        PreparedStatement pstmt = null;
        Statement stmt = null;
        String funcName = "PRTUserSql";
        try {
            // Auto-commit is off so that the commit or rollback at the end decides the outcome,
            // and so that the cursor returned by the function stays open for the FETCH below,
            // since PostgreSQL closes such cursors when a transaction ends.
            con.setAutoCommit(false);
            
            // Extract all the tags related to NGOUserSQL from the input xml      

            StringBuffer sbTemp = null;
            String valueList=null;
            ResultSet rsFunction;
            String initialQuery = "Select " + funcName + "(?,?,?,?,?,?,?)";
            int status = -1;
            String outString;
            String ErrorMsg;
            // A missing or non-numeric UserDBId raises NumberFormatException, which is reported as
            // -1012.
            int iDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            String tableName = parser.getValueOf("TableName");
            String temp1 = parser.getValueOf("Operation");
            // Only the upper-cased first letter of Operation is kept, so "insert" and "I" both
            // give 'I'; an empty tag gives '\0', which is later bound as SQL NULL.
            char operation = temp1.equals("") ? '\0' : temp1.toUpperCase().charAt(0);
            String columnList = parser.getValueOf("ColumnList").replace(',', '\u0015');
            int noofvalues = parser.getNoOfFields("ValueList");
            int startIndex =0; int endIndex=0; int valuesCount = 0;

            if (noofvalues > 0 && (operation=='I' || operation=='M')) {
                sbTemp = new StringBuffer();
                for (int i = 0; i < noofvalues; i++) {
                    // Each ValueList block is searched for from the end of the previous one, so
                    // blocks are read in document order. Within a block, startIndex moves past the
                    // end of each Value before the next one is read.
                    startIndex = parser.getStartIndex("VALUELIST", endIndex, 0);
                    endIndex = parser.getEndIndex("VALUELIST", startIndex, 0);
                    valuesCount = parser.getNoOfFields("Value", startIndex, endIndex);
                    for (int j = 0; j < valuesCount; j++) {
                    	String strValue = parser.getValueOf("Value", startIndex, endIndex);
                        sbTemp.append(strValue);
                        startIndex = parser.getEndIndex("Value", startIndex, endIndex);
                        startIndex++;
                        // Values in a row are joined by Char255 and every row ends with Char252.
                        // Example: rows (a,b) and (c) give a Char255 b Char252 c Char252.
                        if(j < valuesCount-1)
                        	sbTemp.append(JTSConstant.Char255);
                    }    
                    sbTemp.append(JTSConstant.Char252);
                    // Reassigned after every row, so it holds all rows once the loop ends.
                    valueList = sbTemp.toString();
                }
            } else {
                valueList = "";
            }

            /*----WHERECRITERIA-----*/
            sbTemp = new StringBuffer();
            String whereCriteria = null;
            int whereCount = parser.getNoOfFields("WhereCriteria");
            startIndex =0; endIndex=0;
            // Inserts send no criteria. Each criterion becomes Expression1, Operator and
            // Expression2 joined by Char255 and ended by Char252. A JoinCondition plus Char252
            // follows every criterion but the last; for example, x=1 AND y>2 gives x,=,1 then AND
            // then y,>,2.
            if (whereCount > 0 && operation!='I') {
                for (int i = 0; i < whereCount; i++) {
                    startIndex = parser.getStartIndex("WHERECRITERIA", startIndex, 0);
                    endIndex = parser.getEndIndex("WHERECRITERIA", startIndex, 0);
                    sbTemp.append(parser.getValueOf("Expression1", startIndex, endIndex));
                    sbTemp.append(JTSConstant.Char255);
                    sbTemp.append(parser.getValueOf("Operator", startIndex, endIndex));
                    sbTemp.append(JTSConstant.Char255);
                    sbTemp.append(parser.getValueOf("Expression2", startIndex, endIndex));
                    sbTemp.append(JTSConstant.Char252);
                    if(i<whereCount-1) {
                    sbTemp.append(parser.getValueOf("JoinCondition", startIndex, endIndex));
                    sbTemp.append(JTSConstant.Char252);
                    }
                    // The search for the next criterion starts at the end of this one.
                    startIndex =endIndex;
                }
                whereCriteria = sbTemp.toString();
            } else
                whereCriteria = "";

            // The placeholders are bound in this order: database id, host name, table, operation,
            // column list, value list and where criteria.
            pstmt = con.prepareStatement(initialQuery);
            pstmt.setInt(1, iDBId);
            pstmt.setString(2, DatabaseTransactionServer.hostName);

            // Empty strings are bound as SQL NULL rather than as empty text, using CHAR for the
            // table and the operation and VARCHAR for the rest.
            if (tableName.equals(""))
                pstmt.setNull(3, java.sql.Types.CHAR);
            else
                pstmt.setString(3, tableName);

            if (operation != '\0')
                pstmt.setString(4, String.valueOf(operation));
            else
                pstmt.setNull(4, java.sql.Types.CHAR);

            if (columnList.equals(""))
                pstmt.setNull(5, java.sql.Types.VARCHAR);
            else
                pstmt.setString(5, columnList);

            if (valueList.equals(""))
                pstmt.setNull(6, java.sql.Types.VARCHAR);
            else
                pstmt.setString(6, valueList);

            if (whereCriteria.equals(""))
                pstmt.setNull(7, java.sql.Types.VARCHAR);
            else
                pstmt.setString(7, whereCriteria);

            pstmt.execute();

            sbOutput = new StringBuffer(500);
            sbOutput.append(generator.createOutputFile("NGOUserSQL"));
            rsFunction = pstmt.getResultSet();
            if (rsFunction != null && rsFunction.next()) {
                stmt = con.createStatement();
                // The function's single value is a cursor name, quoted so its case is kept when it
                // is fetched.
                ResultSet rsCursor = stmt.executeQuery("Fetch All In \"" + rsFunction.getString(1) + "\"");
                if (rsCursor != null && rsCursor.next()) {
                    outString = rsCursor.getString(1);
                    if (!outString.equals("")) {
                        // The first column holds the status. An empty value leaves status at -1,
                        // so no Status element is written and the transaction rolls back.
                        status = Integer.parseInt(outString.trim());
                        sbOutput.append(generator.writeValueOf("Status", String.valueOf(status)));
                        if (status < 0) {
                            ErrorMsg = JTSDBError.getMessage(status);
                            sbOutput.append(generator.writeValueOf("Error", ErrorMsg));
                        } else if (operation == 'S') {
                            ResultSetMetaData rsmd = rsCursor.getMetaData();
                            // Column 1 carries the status, so data columns are 2 to n. Example:
                            // four columns give three names, taken from columns 2, 3 and 4.
                            String[] columnArray = new String[rsmd.getColumnCount() - 1];
                            for (int i = 0; i < rsmd.getColumnCount() - 1; i++) {
                                columnArray[i] = rsmd.getColumnName(i + 2);
                            }
                            sbOutput.append("<Rows>\n");
                            if (rsmd.getColumnCount() > 1) {
                                // A do-while is used because the row already reached by next()
                                // above is also the first data row.
                                do {
                                    sbOutput.append("<Row>\n");
                                    for (int i = 0; i < rsmd.getColumnCount() - 1; i++) {
                                        String data = rsCursor.getString(i + 2);
                                        // SQL NULL is passed as null and other values are trimmed.
                                        sbOutput.append(generator.writeValueOf(columnArray[i], rsCursor.wasNull() ? null : data.trim()));
                                    }
                                    sbOutput.append("</Row>\n");
                                } while (rsCursor.next());
                            }
                            sbOutput.append("</Rows>\n");
                            rsmd = null;
                            columnArray = null;
                        }
                    }
                }
            }
            sbOutput.append(generator.closeOutputFile("NGOUserSQL"));
            rsFunction = null;
            // Status stays -1 unless the cursor supplied one, so a missing reply also rolls back.
            if (status >= 0)
                con.commit();
            else
                con.rollback();
        } catch (SQLException e1) {
            DatabaseTransactionServer.errorlog.debug("", e1);
            // A driver error code of 0 takes its text from JTSSQLError for the SQL state; any
            // other code uses the driver's message.
            statusCode = -1003;
            if (e1.getErrorCode() == 0) {
                errorMessage = new JTSSQLError(e1.getSQLState()).getMessage() + "(SQL State : " + e1.getSQLState() + ")";
            } else
                errorMessage = e1.getMessage();
        } catch (NumberFormatException e1) {
            DatabaseTransactionServer.errorlog.debug("", e1);
            // No message is set for this code, so the exception carries null.
            statusCode = -1012;
        } catch (NullPointerException e2) {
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
                // Rollback always runs: after a commit nothing is pending, and after a failure it
                // discards partial work. Errors while closing are ignored.
                con.rollback();
                if (stmt != null)
                    stmt.close();
                if (pstmt != null)
                    pstmt.close();
            } catch (Exception e) {
            }
            // Throwing here means the return below is reached only on success, when sbOutput is
            // set.
            if (statusCode != 0)
                throw new JTSException(statusCode, errorMessage);
        }
        return sbOutput.toString();
    }
}
