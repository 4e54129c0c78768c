/*
 * Sets the STypeLogout flag in PDBLICENSE and returns an XML reply. execute runs PRTCheckUser1
 * with the caller's UserDBId and this server's host name. It splits the returned message on
 * JTSConstant.Char255 into a status code and a user index, and for code 0 it also requires the
 * user to be in group 2 of PDBGroupMember. Only a non-negative code leads to the update. The
 * stored value is read back into the reply, while failures end as an Error element or a thrown
 * JTSException.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSetSTypeLogout extends NGOServerInterface {
    public String execute(Connection jtsCon, XMLParser parser, XMLGenerator gen) throws JTSException {
        StringBuffer outputXml = null;
        CallableStatement stmt = null;
        String jtsErrStr = null;
        Object[] connectAry = null;
        ResultSet rs = null;
        Statement currentStmt = null;
        PreparedStatement checkStmt = null;
        String flag = null;
        int errCode = 0;
        int iMainCode = 0;
        int userIndex = -1;
        Object currentConnection = null;
        Object[] inputMessageAry = null;
        try {
            // A non-numeric UserDBId throws NumberFormatException here, which is reported as
            // -1012.
            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            checkStmt = jtsCon.prepareStatement("SELECT PRTCheckUser1(?,?)");
            checkStmt.setInt(1, userDBId);
            checkStmt.setString(2, DatabaseTransactionServer.hostName);
            checkStmt.execute();
            rs = checkStmt.getResultSet();
            if (rs != null) {
                // If the check returns no row, iMainCode stays 0 and userIndex stays -1, so the
                // group query below looks for user -1.
                if (rs.next()) {
                    String outMsg = rs.getString(1);
                    StringTokenizer strToken = new StringTokenizer(outMsg,
                            JTSConstant.Char255);
                    if (strToken.hasMoreTokens())
                        iMainCode = Integer
                                .parseInt(strToken.nextToken().trim());
                    // The user index is read only for a non-negative code, and it is used only
                    // when that code is exactly 0.
                    if (iMainCode >= 0) {
                        userIndex = Integer.parseInt(strToken.nextToken()
                                .trim());
                    }
                }
            }
            // Any value other than Y in any case becomes N; for example ' y ' trims and uppercases
            // to Y, while 'yes' becomes N.
            flag = (parser.getValueOf("EnableSTypeFlag")).trim().toUpperCase();
            if (!flag.equalsIgnoreCase("Y"))
                flag = "N";
            outputXml = new StringBuffer(100);
            outputXml.append(gen
                    .createOutputFile("NGOSetSTypeLogout"));
            currentStmt = jtsCon.createStatement();
            // Only code 0 triggers the group-2 check, so a positive code goes straight to the
            // update.
            if (iMainCode == 0) {
                String querystring = " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = ";
                querystring = querystring + userIndex;
                rs = currentStmt.executeQuery(querystring);
                if (!rs.next()) {
                    iMainCode = -50012;
                }
                if (rs != null) {
                    rs.close();
                }
            }
            if (iMainCode < 0) {
                outputXml.append(gen.writeValueOf(
                        "Error",
                        JTSDBError.getMessage(iMainCode, jtsCon,
                                userDBId)));
            } else {
                // With no WHERE clause every PDBLICENSE row is updated. The SELECT then echoes the
                // first row's value, or keeps the requested flag if the table is empty.
                currentStmt.executeUpdate("Update PDBLICENSE set STypeLogout = '" + flag + "'");
                rs = currentStmt.executeQuery(" SELECT STypeLogout FROM PDBLICENSE ");
                if (rs.next()) {
                    flag = rs.getString(1);
                }
                outputXml.append(gen.writeValueOf("EnableSTypeFlag", flag)
                        + "\n");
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
            // SQL failures become -1003. When the driver gives no vendor error code, the text
            // comes from JTSSQLError for the SQLState with the state appended; otherwise the
            // driver's message is used.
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
                if (checkStmt != null) {
                    checkStmt.close();
                }
                // Status is appended here so that both the Error reply and the success reply carry
                // the final iMainCode. Anything thrown while closing or writing is swallowed, so
                // the errCode check below still runs.
                outputXml.append(gen.writeValueOf("Status", String
                        .valueOf(iMainCode))
                        + "\n");
                outputXml.append(gen
                        .closeOutputFile("NGOSetSTypeLogout"));
            } catch (Exception e) {
            }
            if (errCode != 0) {
                throw new JTSException(errCode, jtsErrStr);
            }
        }
        return outputXml.toString();
    }
}
