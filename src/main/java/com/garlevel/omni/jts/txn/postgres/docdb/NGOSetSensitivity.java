/*
 * Sets the password-sensitivity flag kept in PDBLICENSE and returns an XML reply, all within one
 * transaction. execute checks the caller with PRTCheckUser1 and, for code 0, checks membership of
 * group 2. For a non-negative code it queries the PostgreSQL catalogs to make sure PDBLICENSE and
 * its PWDSENSITIVITY column exist, then updates or inserts the flag. When the stored flag is Y and
 * the new one is N, every PDBUSER password is decoded, uppercased, re-encoded and written back
 * before the flag is saved.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOSetSensitivity extends NGOServerInterface {
    public String execute(Connection jtsCon, XMLParser parser, XMLGenerator gen) throws JTSException {
        StringBuffer outputXml = null;
        PreparedStatement stmt = null;
        String jtsErrStr = null;
        Object[] connectAry = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        Statement currentStmt = null;
        String flag = null;
        String curFlag = null;
        int errCode = 0;
        int iMainCode = 0;
        Object currentConnection = null;
        Object[] inputMessageAry = null;
        try {
            // Auto-commit is off so the schema changes, password rewrites and flag write commit
            // together. The finally block always calls rollback; after a successful commit there
            // is nothing left to undo, and on failure it discards the uncommitted work.
            jtsCon.setAutoCommit(false);
            stmt = jtsCon.prepareStatement("SELECT PRTCheckUser1 (?,?)");
            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            // Only Y in any case stays Y; anything else, such as 'n' or 'true', becomes N.
            flag = (parser.getValueOf("Sensitivity")).trim().toUpperCase();
            if (!flag.equalsIgnoreCase("Y"))
                flag = "N";
            stmt.setInt(1, userDBId);
            stmt.setString(2, DatabaseTransactionServer.hostName);
            stmt.execute();
            rs1 = stmt.getResultSet();
            if (rs1 != null) {
                // The reply is begun only when the check returns a row. Without one, outputXml
                // stays null, and the Status append after this block throws and ends as -1001.
                if (rs1.next()) {
                    String outMsg = rs1.getString(1);
                    StringTokenizer strToken = new StringTokenizer(outMsg,
                            JTSConstant.Char255);
                    if (strToken.hasMoreTokens())
                        iMainCode = Integer
                                .parseInt(strToken.nextToken().trim());
                    outputXml = new StringBuffer(100);
                    outputXml.append(gen
                            .createOutputFile("NGOSetSensitivity"));
                    currentStmt = jtsCon.createStatement();
                    if (iMainCode == 0) {
                        // For code 0 the second token holds the user index. If the message has
                        // only one token, nextToken throws and the request fails with -1000.
                        String userIndexStr = strToken.nextToken().trim();
                        int userIndex = Integer.parseInt(userIndexStr);
                        rs2 = currentStmt
                                .executeQuery("SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = "
                                        + userIndex + " AND GroupIndex = 2");
                        if (!rs2.next()) {
                            iMainCode = -50012;
                        } else {
                            rs2.close();
                        }
                    }
                    // For a negative code, Status is written here ahead of Error, which is why the
                    // later Status append is limited to non-negative codes.
                    if (iMainCode < 0) {
                        outputXml.append(gen.writeValueOf("Status", String
                                .valueOf(iMainCode)));
                        outputXml.append(gen.writeValueOf(
                                "Error",
                                JTSDBError.getMessage(iMainCode, jtsCon,
                                        userDBId)));
                    } else {
                        // PostgreSQL stores unquoted identifiers in lower case, so the catalog
                        // lookups compare UPPER of the name to match either case.
                        rs2 = currentStmt
                                .executeQuery("SELECT TABLENAME FROM PG_TABLES WHERE UPPER(TABLENAME) = 'PDBLICENSE'");
                        if (rs2 != null && rs2.next()) {
                            // The column is found through PG_ATTRIBUTE rows whose ATTRELID equals
                            // the OID of the PG_CLASS entry named PDBLICENSE.
                            rs1 = currentStmt
                                    .executeQuery("SELECT ATTNAME FROM PG_ATTRIBUTE "
                                            + "WHERE UPPER(ATTNAME) = 'PWDSENSITIVITY'"
                                            + " AND ATTRELID =  " +
                                            "(SELECT OID FROM PG_CLASS " +
                                            "WHERE UPPER(RELNAME) ='PDBLICENSE')");
                            if (rs1 != null && rs1.next()) {
                                rs1.close();
                            } else {
                                // Adding the column keeps an existing table's rows. The new column
                                // starts as NULL, which the read below treats as N.
                                currentStmt
                                        .executeUpdate("ALTER TABLE PDBLICENSE ADD PWDSENSITIVITY CHAR(1)");
                            }
                            rs2.close();
                        } else // license table does not exist
                        {
                            // A missing table is created with PWDSENSITIVITY already present and
                            // no rows, so the COUNT below leads to the insert.
                            currentStmt
                                    .executeUpdate("CREATE TABLE PDBLICENSE ( MAXNOOFFIXEDUSERS\tint8 ," +
                                            "\t" +
                                            "ENCRFIXEDUSERS\tVARCHAR(255), " +
                                            " " +
                                            "PWDSENSITIVITY\tCHAR(1))");
                        }
                        rs2 = currentStmt
                                .executeQuery("SELECT COUNT(*) FROM PDBLICENSE");
                        if (rs2 != null && rs2.next()) {
                            // An existing row is updated, and an empty table receives a single row
                            // holding only the flag.
                            if (rs2.getInt(1) > 0) {
                                /**
                                 *Check if Previous Password sensitivity is not N.
                                 *If previous Password Sensitivity is not N, then check for current changed Password Sensitivity 
                                 *if it is N means its value is changed from Y to N and so in that case password of each 
                                 *user need to be uppercase.
                                 *else no Password changing required as password will already be of uppercase
                                 **/
                                if (flag.equalsIgnoreCase("N")) {
                                    rs1 = currentStmt
                                            .executeQuery("SELECT PWDSENSITIVITY FROM PDBLICENSE");
                                    // A NULL stored value counts as N, and a stored 'y ' trims and
                                    // uppercases to Y. Only stored Y with requested N rewrites
                                    // passwords; Y to Y, N to N and N to Y leave them unchanged.
                                    if (rs1 != null && rs1.next()) {
                                        curFlag = rs1.getString(1);
                                        if (curFlag == null)
                                            curFlag = "N";
                                        curFlag = curFlag.trim().toUpperCase();
                                        rs1.close();
                                        if (curFlag.equalsIgnoreCase("Y")) {
                                            byte data[] = null;
                                            String password = "";
                                            byte encodedByteArray[] = null;
                                            int iUserIndex = 0;
                                            String myCharSet = ServerProperty
                                                    .getReference()
                                                    .getCharacterSet();
                                            // The user rows are read through currentStmt before
                                            // stmt is closed and replaced. Reusing the stmt
                                            // variable for the update lets the finally block close
                                            // it.
                                            rs1 = currentStmt
                                                    .executeQuery("SELECT USERINDEX , PASSWORD FROM PDBUSER");
                                            stmt.close();
                                            stmt = jtsCon
                                                    .prepareStatement("Update PDBUSER set password = ? where userindex =?");
                                            while (rs1.next()) {
                                                iUserIndex = rs1.getInt(1);
                                                // Each password is decoded with the configured
                                                // character set, trimmed, uppercased, re-encoded and
                                                // written back for its userindex; for example
                                                // 'Secret ' is saved as 'SECRET'.
                                                password = JTSSecurity.decode(rs1.getBytes(2), myCharSet);
                                                data = null;
                                                data = password.trim().toUpperCase().getBytes(myCharSet);
                                                encodedByteArray = JTSSecurity.encode(data);
                                                // A password that decodes to an empty string is
                                                // stored as SQL NULL rather than as an encoded
                                                // value.
                                                if (password.equals(""))
                                                    stmt.setNull(1, Types.VARBINARY);
                                                else
                                                    stmt.setBytes(1,
                                                            encodedByteArray);
                                                stmt.setInt(2, iUserIndex);
                                                stmt.execute();
                                            }
                                            rs1.close();
                                            stmt.close();
                                        }
                                    }
                                }
                                // The flag is written after the rewrite in the same transaction.
                                // If any password update fails, the commit is never reached and
                                // the rollback leaves both the passwords and the flag unchanged.
                                currentStmt
                                        .executeUpdate("Update PDBLICENSE set PWDSENSITIVITY = '"
                                                + flag + "'");
                            } else {
                                currentStmt
                                        .executeUpdate("Insert into PDBLICENSE(PWDSENSITIVITY) values ('"
                                                + flag + "')");
                            }
                        }
                    }
                }
            }
            // A negative code already wrote Status alongside its Error, so Status is appended here
            // only for non-negative codes.
            if (iMainCode >= 0)
                outputXml.append(gen.writeValueOf("Status", String
                        .valueOf(iMainCode)));
            outputXml.append(gen.closeOutputFile("NGOSetSensitivity"));
            // The commit comes only after the reply is complete, and any exception on an earlier
            // step skips it.
            jtsCon.commit();
            connectAry = null;
            currentConnection = null;
            jtsErrStr = null;
        } catch (SQLException sqle) {
            DatabaseTransactionServer.errorlog.debug("", sqle);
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
                jtsCon.rollback();
                if (rs1 != null) {
                    rs1.close();
                }
                if (rs2 != null) {
                    rs2.close();
                }
                if (currentStmt != null) {
                    currentStmt.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                // A failure during rollback or closing replaces any earlier code with -1001 and is
                // thrown at once.
                errCode = -1001;
                jtsErrStr = e.toString();
                throw new JTSException(errCode, jtsErrStr);
            }
            if (errCode != 0) {
                // Any non-zero errCode is thrown, so the caller never receives the partial reply.
                throw new JTSException(errCode, jtsErrStr);
            }
        }
        return outputXml.toString();
    }
}
