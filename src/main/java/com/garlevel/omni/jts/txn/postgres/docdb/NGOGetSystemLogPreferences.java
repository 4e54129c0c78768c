/*
 * Returns action-log settings from PDBActionLog after two checks. PRTCheckUser1 validates the
 * caller for the user DB id and host and yields a status and a user id. PRTCheckPriviledge then
 * checks that user id against privilege code 12. If the result is non-negative, the rows are
 * selected, either all of them or only the request's ActionId values, and written as ActionLog
 * elements followed by record counts. A negative result at either check writes Status and Error
 * instead. The normal path commits and closes every statement, and the caught exceptions are
 * mapped to JTSException codes in the finally block.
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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOGetSystemLogPreferences extends NGOServerInterface {

    /**
     * Returns the response XML. The SQLException branch builds its message from the SQL state when
     * the driver gives error code 0.
     */
    public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
        StringBuffer outputXml = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        Statement stmt3 = null;
        String buff = null;
        int iMainCode = 0;
        String sMainMessage = null;
        ResultSet rs = null;
        // result starts at 0, so a reply with no tokens counts as passing the user check.
        int result = 0;

        try {
            con.setAutoCommit(false);

            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            StringBuilder sp = new StringBuilder("SELECT PRTCheckUser1(?,?)");

            stmt1 = con.prepareStatement(sp.toString());
            stmt1.setInt(1, userDBId);
            stmt1.setString(2, DatabaseTransactionServer.hostName);
            stmt1.execute();

            rs = stmt1.getResultSet();

            outputXml = new StringBuffer(100);

            if (rs != null) {
                if (rs.next()) {
                    String outputStr = rs.getString(1);
                    // A SQL NULL reply makes the StringTokenizer constructor throw
                    // NullPointerException, reported as -1001.
                    StringTokenizer tokens = new StringTokenizer(outputStr, JTSConstant.Char255);
                    if (tokens.hasMoreTokens()) {
                        result = Integer.parseInt(tokens.nextToken().trim());
                    }
                    if (result >= 0) {
                        // The user id is the second token. A reply that carries only a
                        // non-negative status makes nextToken throw NoSuchElementException, which
                        // falls to the generic catch as -1000.
                        int userId = Integer.parseInt(tokens.nextToken().trim());

                        // stmt3 is a plain Statement reserved for the PDBActionLog query, which is
                        // built as text.
                        stmt3 = con.createStatement();
                        stmt2 = con.prepareStatement("SELECT PRTCheckPriviledge (?,?)");
                        stmt2.setInt(1, userId);
                        stmt2.setInt(2, 12);
                        stmt2.execute();
                        // rs is reused for the privilege result, and later for the action-log
                        // rows, so only the last result set is closed by name.
                        rs = stmt2.getResultSet();
                        if (rs != null) {
                            if (rs.next()) {
                                String privOutStr = rs.getString(1);
                                // An empty privilege reply leaves result at the user-check value,
                                // so the query still runs.
                                if (!privOutStr.equals("")) {
                                    StringTokenizer tokens1 = new StringTokenizer(privOutStr, JTSConstant.Char255);
                                    result = Integer.parseInt(tokens1.nextToken().trim());
                                }

                                // The output header is written here for a passed user check and
                                // below for a failed one. If a query returns no row, the response
                                // holds just the closing tag and no Status.
                                outputXml.append(generator.createOutputFile("NGOGetSystemLogPreferences"));
                                outputXml.append(generator.writeValueOf("Status", String.valueOf(result)));

                                if (result < 0) {
                                    // This error lookup passes the connection and userDBId, unlike
                                    // the single-argument getMessage used by the other
                                    // transactions.
                                    outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(result, con, userDBId)));
                                }
                                if (result >= 0) {
                                    StringBuilder sbBuild = new StringBuilder(100);
                                    sbBuild.append(" SELECT ActionLogId, Category, ActionName, EnableLog, Comment FROM PDBActionLog");

                                    // With no ActionId fields no WHERE clause is added, and every
                                    // PDBActionLog row is returned.
                                    int noOfActionIds = parser.getNoOfFields("ActionId");
                                    if (noOfActionIds > 0) {
                                        // ids are numeric; parsing them keeps request text out of the SQL
                                        sbBuild.append(" WHERE ActionLogId IN ");
                                        sbBuild.append("(");
                                        // Ids 3 and 7 give "WHERE ActionLogId IN (3,7)". The first
                                        // id is read here, and the loop reads the remaining
                                        // noOfActionIds - 1 ids.
                                        sbBuild.append(Long.parseLong(parser.getFirstValueOf("ActionId", 0).trim()));

                                        while (noOfActionIds > 1) {
                                            sbBuild.append(",").append(Long.parseLong(parser.getNextValueOf("ActionId").trim()));
                                            --noOfActionIds;
                                        }
                                        sbBuild.append(")");
                                    }

                                    int noOfRecords = 0;
                                    // Runs on stmt3. The IN list contains only parsed longs, so a
                                    // non-numeric ActionId aborts with -1012 before this query.
                                    rs = stmt3.executeQuery(sbBuild.toString());

                                    if (rs != null) {
                                        outputXml.append("<ActionLogs>\n");
                                        while (rs.next()) {
                                            noOfRecords++;
                                            outputXml.append("<ActionLog>\n");
                                            outputXml.append(generator.writeValueOf("ActionId", rs.getString(1)));
                                            outputXml.append(generator.writeValueOf("Category", rs.getString(2)));
                                            outputXml.append(generator.writeValueOf("ActionName", rs.getString(3)));
                                            outputXml.append(generator.writeValueOf("EnableLog", rs.getString(4)));
                                            buff = rs.getString(5);
                                            // Comment is checked with wasNull so a SQL NULL is
                                            // written as null instead of being trimmed. The other
                                            // columns are written as returned.
                                            outputXml.append(generator.writeValueOf("Comment",
                                                    ((rs.wasNull()) ? null : buff.trim())));
                                            outputXml.append("</ActionLog>\n");
                                        }
                                        outputXml.append("</ActionLogs>\n");
                                    }
                                    // Both counts hold the number of rows read, because the query
                                    // has no paging. Three matching rows give 3 and 3.
                                    outputXml.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecords)));
                                    outputXml.append(generator.writeValueOf("TotalNoOfRecords", String.valueOf(noOfRecords)));
                                }
                            }
                        }
                    } else {
                        // A failed user check writes the header, the negative Status and its
                        // Error, and the privilege check never runs.
                        outputXml.append(generator.createOutputFile("NGOGetSystemLogPreferences"));
                        outputXml.append(generator.writeValueOf("Status", String.valueOf(result)));
                        outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(result, con, userDBId)));
                    }
                }
            }

            // The closing tag is written on every path, including those where no header was
            // written.
            outputXml.append(generator.closeOutputFile("NGOGetSystemLogPreferences"));
            buff = null;
            // Commit happens before the closes. The rollback in the finally block then has nothing
            // pending.
            con.commit();
            // Each closed resource is set to null so the finally block does not close it a second
            // time.
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (stmt3 != null) {
                stmt3.close();
                stmt3 = null;
            }
            if (stmt2 != null) {
                stmt2.close();
                stmt2 = null;
            }
            if (stmt1 != null) {
                stmt1.close();
                stmt1 = null;
            }
        } catch (SQLException ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            iMainCode = -1003;
            // When the driver reports error code 0, the message comes from JTSSQLError for the SQL
            // state, with the state appended in parentheses. For example, "(SQL State : 42P01)".
            if (ex.getErrorCode() == 0) {
                sMainMessage = (new JTSSQLError(ex.getSQLState()).getMessage())
                + "(SQL State : " + ex.getSQLState() + ")";
            } else {
                sMainMessage = ex.getMessage();
            }
        } catch (NumberFormatException nfe) {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            iMainCode = -1012;
        } catch (NullPointerException nex) {
            DatabaseTransactionServer.errorlog.debug("", nex);
            iMainCode = -1001;
        } catch (Exception exception) {
            DatabaseTransactionServer.errorlog.debug("", exception);
            iMainCode = -1000;
            sMainMessage = exception.toString();
        } catch (java.lang.Error error) {
            DatabaseTransactionServer.errorlog.debug("", error);
            iMainCode = -1000;
            sMainMessage = error.toString();
        } finally {
            // Failures during the rollback or the closes are ignored here and do not change
            // iMainCode.
            try {
                con.rollback();
                if (stmt1 != null) {
                    stmt1.close();
                    stmt1 = null;
                }
                if (stmt2 != null) {
                    stmt2.close();
                    stmt2 = null;
                }

                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt3 != null) {
                    stmt3.close();
                    stmt3 = null;
                }
            } catch (Exception e) {
            }
            // Only a code set by one of the catch blocks reaches this throw, because close
            // failures were swallowed.
            if (iMainCode != 0) {
                throw (new JTSException(iMainCode, sMainMessage));
            }
        }
        return outputXml.toString();
    }
}
