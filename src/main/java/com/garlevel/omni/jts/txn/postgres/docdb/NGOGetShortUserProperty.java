/*
 * Looks up brief details for a list of users. The request's UserIndex values are joined into one
 * comma-separated argument and passed to PRTGetShortUserProperty with the user DB id and host
 * name. The Char255-separated reply gives a status, a list of found indexes and a list of
 * not-found indexes. Found indexes are queried again from PDBUser to write name fields inside
 * Users, and not-found indexes are echoed inside UsersNotFound. The transaction commits on a
 * non-negative status and rolls back otherwise, and each caught exception becomes a JTSException
 * code in the finally block.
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
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOGetShortUserProperty extends NGOServerInterface {

    /**
     * Returns the response XML. A negative database status is reported inside the XML as Status
     * and Error rather than thrown. Only caught exceptions become a JTSException.
     */
    public String execute(Connection con, XMLParser objXMLParser, XMLGenerator objXMLGen) throws com.garlevel.omni.jts.excp.JTSException {
        // resultCode starts at -1, so an empty reply from the function still ends in a rollback.
        int iMainCode = 0, resultCode = -1;
        String sMainMessage = null, buff = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;
        Statement stmt2 = null;
        ResultSet rs = null;
        StringBuffer outputXml = null;
        try {
            // Auto-commit is off so the commit or rollback at the end decides the outcome of the
            // function call.
            con.setAutoCommit(false);
            // A missing or non-numeric UserDBId throws NumberFormatException, which is reported as
            // -1012.
            int userDBId = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));

            stmt1 = con.prepareStatement("Select PRTGetShortUserProperty(?,?,?)");
            stmt1.setInt(1, userDBId);
            stmt1.setString(2, DatabaseTransactionServer.hostName);

            int no = objXMLParser.getNoOfFields("UserIndex");
            String userIndex = null;

            // For indexes 5, 9 and 12 the argument becomes "5,9,12". The first value comes from
            // getFirstValueOf and the remaining no - 1 values come from getNextValueOf.
            if (no > 0) {
                StringBuilder indices = new StringBuilder();
                indices.append(objXMLParser.getFirstValueOf("UserIndex"));
                for (int i = 1; i < no; i++) {
                    indices.append(",").append(objXMLParser.getNextValueOf("UserIndex"));
                }
                userIndex = indices.toString();
            } else {
                userIndex = "";
            }
            // With no UserIndex fields the third argument is bound as SQL NULL of type CHAR
            // instead of an empty string.
            if (!userIndex.equals("")) {
                stmt1.setString(3, userIndex);
            } else {
                stmt1.setNull(3, java.sql.Types.CHAR);
            }
            stmt1.execute();
            // buff is reset to "" so that, when no row comes back, the parsing block is skipped. A
            // SQL NULL reply instead makes the equals call throw NullPointerException, reported as
            // -1001.
            buff = "";
            resultCode = -1;
            rs1 = stmt1.getResultSet();
            outputXml = new StringBuffer(500);
            outputXml.append(objXMLGen.createOutputFile("NGOGetShortUserProperty"));
            if (rs1 != null) {
                if (rs1.next()) {
                    buff = rs1.getString(1);
                }
            }
            if (!buff.equals("")) {
                // status, found user indexes and not-found user indexes, separated by Char255
                StringTokenizer tokens = new StringTokenizer(buff, JTSConstant.Char255);
                // StringTokenizer never returns empty tokens between adjacent delimiters, so
                // status, found list and not-found list are taken by position among the non-empty
                // tokens. For example, status 0 with found "5,9" and not-found "12".
                if (tokens.hasMoreTokens()) {
                    resultCode = Integer.parseInt(tokens.nextToken().trim());
                    outputXml.append(objXMLGen.writeValueOf("Status", String.valueOf(resultCode)));
                }
                // On a negative status only Status and Error are written, and any user lists in
                // the reply are ignored.
                if (resultCode < 0) {
                    outputXml.append(objXMLGen.writeValueOf("Error", JTSDBError.getMessage(resultCode)));
                } else {
                    if (tokens.hasMoreTokens()) {
                        String foundUsers = tokens.nextToken();
                        if (!foundUsers.equals("")) {
                            StringBuilder sbBuff = new StringBuilder(100);
                            stmt2 = con.createStatement();
                            sbBuff.append(" SELECT UserIndex, UserName,PersonalName, FamilyName ");
                            sbBuff.append("FROM PDBUser ");
                            sbBuff.append("WHERE USERINDEX In ( ");
                            // indexes are numeric; parsing them keeps returned text out of the SQL
                            StringTokenizer foundTokens = new StringTokenizer(foundUsers, ",");
                            while (foundTokens.hasMoreTokens()) {
                                // Each token is trimmed and parsed, so found list "5, 9" yields
                                // "IN ( 5,9)". A non-numeric token aborts with -1012.
                                sbBuff.append(Long.parseLong(foundTokens.nextToken().trim()));
                                if (foundTokens.hasMoreTokens()) {
                                    sbBuff.append(",");
                                }
                            }
                            sbBuff.append(")");
                            rs = stmt2.executeQuery(sbBuff.toString());
                            if (rs != null) {
                                outputXml.append("<Users>\n");
                                while (rs.next()) {
                                    outputXml.append("<User>\n");
                                    outputXml.append(objXMLGen.writeValueOf("UserIndex", rs.getString(1)));
                                    outputXml.append(objXMLGen.writeValueOf("Name", rs.getString(2).trim()));
                                    // PersonalName and FamilyName are checked with wasNull, so a
                                    // SQL NULL is written as null instead of being trimmed.
                                    buff = rs.getString(3);
                                    outputXml.append(objXMLGen.writeValueOf("PersonalName", (rs.wasNull() ? null : buff.trim())));
                                    buff = rs.getString(4);
                                    outputXml.append(objXMLGen.writeValueOf("FamilyName", (rs.wasNull() ? null : buff.trim())));
                                    outputXml.append("</User>\n");
                                }
                                outputXml.append("</Users>\n");
                            }
                            rs.close();
                            stmt2.close();
                        }
                        // The not-found list is read only when the status is non-negative, and it
                        // is always the token after the found list.
                        if (tokens.hasMoreTokens()) {
                            String notFoundUsers = tokens.nextToken();
                            if (!notFoundUsers.equals("")) {
                                outputXml.append("<UsersNotFound>");
                                StringTokenizer tokens1 = new StringTokenizer(notFoundUsers, ",");
                                while (tokens1.hasMoreTokens()) {
                                    // Each not-found index is written untrimmed as its own
                                    // UserNotFound element.
                                    outputXml.append(objXMLGen.writeValueOf("UserNotFound", tokens1.nextToken()));
                                }
                                outputXml.append("</UsersNotFound>");
                            }
                        }
                    }
                }
            }
            outputXml.append(objXMLGen.closeOutputFile("NGOGetShortUserProperty"));
            // Commit only on a non-negative status. An empty or missing reply leaves resultCode at
            // -1 and rolls back.
            if (resultCode >= 0) {
                con.commit();
            } else {
                con.rollback();
            }
        } catch (SQLException ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            iMainCode = -1003;
            sMainMessage = ex.getMessage();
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
            // The rollback runs on every path, and after a commit it has nothing pending. A
            // failure here or while closing replaces any earlier code with -1000.
            try {
                con.rollback();
                if (rs != null) {
                    rs.close();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (Exception e) {
                DatabaseTransactionServer.errorlog.debug("", e);
                iMainCode = -1000;
                sMainMessage = e.toString();
            }
            if (iMainCode != 0) {
                throw (new JTSException(iMainCode, sMainMessage));
            }
        }
        // outputXml is set on every path that reaches this return, because any failure before its
        // creation throws from the finally block.
        return outputXml.toString();
    }
}
