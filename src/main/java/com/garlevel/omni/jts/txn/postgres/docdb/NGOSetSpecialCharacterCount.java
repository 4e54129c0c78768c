/*
 * Sets the minimum special-character count in PDBUserConfig and returns an XML reply. execute
 * parses SpecialCharacterCount, checks the caller through PRTCheckUser with the UserDBId and host
 * name, and for code 0 requires the user to be in group 2 of PDBGroupMember. With a non-negative
 * code it updates every PDBUserConfig row and echoes the value read back. The finally block then
 * commits or rolls back depending on the final codes.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSetSpecialCharacterCount extends NGOServerInterface {

    public NGOSetSpecialCharacterCount() {
    }

    public String execute(Connection jtsCon, XMLParser parser, XMLGenerator gen) throws JTSException {
        StringBuffer outputXml = null;
        CallableStatement stmt = null;
        String jtsErrStr = null;
        Object[] connectAry = null;
        ResultSet rs = null;
        Statement currentStmt = null;
        int errCode = 0;
        int iMainCode = 0;
        Object currentConnection = null;
        Object[] inputMessageAry = null;
        String strUserIndex = null;
        try {
            // Auto-commit is off so the update stays pending until the finally block chooses
            // between commit and rollback.
            jtsCon.setAutoCommit(false);
            stmt = jtsCon.prepareCall("select PRTCheckUser(?,?)");
            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            String strSpecChar = parser.getValueOf(
                    "SpecialCharacterCount").trim();
            short spChar = 0;
            // A blank value means 0; otherwise the value must fit a short. For example ' 3 ' gives
            // 3, while '40000' or 'abc' throws NumberFormatException and fails the request with
            // -1012.
            if (strSpecChar.equals("")) {
                spChar = 0;
            } else {
                spChar = Short.parseShort(strSpecChar);
            }
            stmt.setInt(1, userDBId);
            stmt.setString(2, DatabaseTransactionServer.hostName);
            stmt.execute();
            rs = stmt.getResultSet();
            outputXml = new StringBuffer(100);
            outputXml.append(gen
                    .createOutputFile("NGOSetSpecialCharacterCount"));
            if (rs != null) {
                if (rs.next()) {
                    String outMsg = rs.getString(1);
                    // An empty message leaves iMainCode at 0 and strUserIndex null.
                    if (!outMsg.equals("")) {
                        StringTokenizer strToken = new StringTokenizer(outMsg,
                                JTSConstant.Char255);
                        String token2 = "";
                        if (strToken.hasMoreTokens()) {
                            iMainCode = Integer.parseInt(strToken.nextToken()
                                    .trim());
                            // A negative check code writes its Error here through the one-argument
                            // JTSDBError lookup.
                            if (iMainCode < 0) {
                                outputXml.append(gen.writeValueOf(
                                        "Error",
                                        JTSDBError.getMessage(iMainCode)));
                            } else {
                                // Once a second token exists, a third is also required. With
                                // exactly two tokens, the second nextToken throws and the request
                                // fails with -1000.
                                if (strToken.hasMoreTokens()) {
                                    strUserIndex = strToken.nextToken();
                                    token2 = strToken.nextToken();
                                }
                            }
                        }
                    }
                }
            }
            // A non-negative code needs strUserIndex to be set. If the check returned no row, an
            // empty message or a single token, trim throws and the request fails with -1001.
            int iUserIndex = iMainCode < 0 ? 0 : Integer.parseInt(strUserIndex.trim());
            currentStmt = jtsCon.createStatement();
            if (iMainCode == 0) {
                rs = currentStmt
                        .executeQuery("SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = "
                                + iUserIndex + " AND GroupIndex = 2");
                if (!rs.next()) {
                    // A user with no group-2 row gets -50012, which is reported through the
                    // three-argument message lookup below.
                    iMainCode = -50012;
                } else {
                    rs.close();
                }
            }
            if (iMainCode < 0) {
                // A failed user check wrote its Error above and left strUserIndex null.
                if (strUserIndex != null)
                    outputXml.append(gen.writeValueOf("Error",
                            JTSDBError.getMessage(iMainCode, jtsCon, userDBId)));
            } else {
                // With no WHERE clause every PDBUserConfig row gets the new count. The reply
                // echoes the first row read back; for example input 3 returns 3, and an empty
                // table keeps the parsed input.
                currentStmt
                        .executeUpdate("Update PDBUserConfig set MinSpecialCharCount = "
                                + spChar);
                rs = currentStmt
                        .executeQuery(" SELECT MinSpecialCharCount FROM PDBUserConfig ");
                if (rs.next()) {
                    spChar = rs.getShort(1);
                }
                outputXml.append(gen.writeValueOf("SpecialCharacterCount",
                        String.valueOf(spChar)));
            }
            connectAry = null;
            currentConnection = null;
            jtsErrStr = null;
            if (rs != null) {
                rs.close();
            }
            if (currentStmt != null) {
                currentStmt.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException sqle) {
            DatabaseTransactionServer.errorlog.debug("", sqle);
            // SQLException maps to -1003, using the SQLState-based text when the driver gives no
            // vendor code. NumberFormatException maps to -1012, NullPointerException to -1001, and
            // anything else, including Error, to -1000 with its text.
            errCode = -1003;
            if (sqle.getErrorCode() == 0) {
                jtsErrStr = new JTSSQLError(sqle.getSQLState()).getMessage()
                        + "(SQL State : " + sqle.getSQLState() + ")";
            } else
                jtsErrStr = sqle.getMessage();
        } catch (NumberFormatException nfe) {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            errCode = -1012;
        } catch (NullPointerException nfe) {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            errCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            jtsErrStr = e.toString();
        } catch (Error e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            jtsErrStr = e.toString();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (currentStmt != null) {
                    currentStmt.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                // A non-negative code with no error commits and writes Status. Otherwise the work
                // is rolled back and the output is closed without a Status element. Exceptions
                // raised here on the commit path become an error; others are swallowed.
                if (iMainCode >= 0 && errCode == 0) {
                    jtsCon.commit();
                    outputXml.append(gen.writeValueOf("Status", String
                            .valueOf(iMainCode)));
                    outputXml.append(gen
                            .closeOutputFile("NGOSetSpecialCharacterCount"));
                } else {
                    jtsCon.rollback();
                    outputXml.append(gen
                            .closeOutputFile("NGOSetSpecialCharacterCount"));
                }
            } catch (Exception e) {
                if (errCode == 0 && iMainCode >= 0) {
                    errCode = -1000;
                    jtsErrStr = e.toString();
                }
            }
            if (errCode != 0) {
                // Any non-zero errCode is thrown after cleanup, so the caller never receives the
                // partial reply.
                throw new JTSException(errCode, jtsErrStr);
            }
        }
        return outputXml.toString();
    }
}
