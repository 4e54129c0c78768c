/*
 * Changes a cabinet's properties by passing ten request values to the PRTChangeCabinetProperty
 * database function, then builds the response XML from what the function returns. The function
 * returns a single string that holds a status code and, optionally, the name of a temporary table.
 * When the status is non-negative, the first row of that table is written as a Cabinet element,
 * and the table is then dropped. All of this runs in one manual transaction, which is committed
 * only on a non-negative status. Each exception is mapped to a numeric code and rethrown as a
 * JTSException once the statement has been closed.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOChangeCabinetProperty extends NGOServerInterface {

    public String execute(Connection con, XMLParser ip, XMLGenerator op) throws JTSException {

        // mainCode stays 0 on success; each catch block sets a negative code, and a non-zero value
        // at the end turns into a JTSException instead of returned XML.
        int mainCode = 0;
        String subCode = null;
        int totalRecords = 0;
        int cabinetCount = 32;

        StringBuffer outputXML = null;
        String spName = "PRTChangeCabinetProperty";
        PreparedStatement objPrTChangeCabinetProperty = null;
        try {
            // Auto-commit is turned off so the function's changes and the later temp table drop
            // are committed or rolled back together.
            con.setAutoCommit(false);

            // The ten placeholders match the ten parameters bound below; the function is called
            // through a SELECT, so its return value arrives as a one-column result set.
            objPrTChangeCabinetProperty = con.prepareStatement("select " + spName + "(?,?,?,?,?,?,?,?,?,?)");

            // A missing or non-numeric UserDBId raises NumberFormatException before anything runs,
            // which is reported as -1012.
            objPrTChangeCabinetProperty.setInt(1, Integer.parseInt(ip.getValueOf("UserDBId")));
            objPrTChangeCabinetProperty.setString(2, DatabaseTransactionServer.hostName);

            String cabinetName = ip.getValueOf("CabinetName");
            // An empty field is sent as SQL NULL rather than as an empty string, and each optional
            // parameter below follows the same pattern.
            if (cabinetName.equals("")) {
                objPrTChangeCabinetProperty.setNull(3, Types.CHAR);
            } else {
                objPrTChangeCabinetProperty.setString(3, cabinetName);
            }

            String securityLevel = ip.getValueOf("SecurityLevel");
            if (!securityLevel.equals("")) {
                // A non-numeric SecurityLevel or ImageVolumeIndex fails here with
                // NumberFormatException (-1012) before the function is called.
                objPrTChangeCabinetProperty.setInt(4, Integer.parseInt(securityLevel));
            } else {
                objPrTChangeCabinetProperty.setNull(4, Types.INTEGER);
            }

            String versionFlag = ip.getValueOf("VersionFlag");
            if (!versionFlag.equals("")) {
                objPrTChangeCabinetProperty.setString(5, versionFlag);
            } else {
                objPrTChangeCabinetProperty.setNull(5, Types.CHAR);
            }

            String volumeIndex = ip.getValueOf("ImageVolumeIndex");
            if (!volumeIndex.equals("")) {
                objPrTChangeCabinetProperty.setInt(6, Integer.parseInt(volumeIndex));
            } else {
                objPrTChangeCabinetProperty.setNull(6, Types.INTEGER);
            }

            String ftsDatabasePath = ip.getValueOf("FTSDatabasePath");
            if (!ftsDatabasePath.equals("")) {
                objPrTChangeCabinetProperty.setString(7, ftsDatabasePath);
            } else {
                objPrTChangeCabinetProperty.setNull(7, Types.CHAR);
            }

            String cabinetLockFlag = ip.getValueOf("CabinetLockFlag");
            if (!cabinetLockFlag.equals("")) {
                objPrTChangeCabinetProperty.setString(8, cabinetLockFlag);
            } else {
                objPrTChangeCabinetProperty.setNull(8, Types.CHAR);
            }

            String ftsFlag = ip.getValueOf("EnableFTSFlag");
            if (!ftsFlag.equals("")) {
                objPrTChangeCabinetProperty.setString(9, ftsFlag);
            } else {
                objPrTChangeCabinetProperty.setNull(9, Types.CHAR);
            }

            String ownerInheritance = ip.getValueOf("OwnerInheritanceFlag");
            // Only the first character is sent, so "Yes" passes "Y"; empty input becomes char 0,
            // which selects the NULL branch.
            char flagChar = (ownerInheritance.equals("")) ? 0 : ownerInheritance.charAt(0);
            if (flagChar != 0) {
                objPrTChangeCabinetProperty.setString(10, String.valueOf(flagChar));
            } else {
                objPrTChangeCabinetProperty.setNull(10, Types.CHAR);
            }

            objPrTChangeCabinetProperty.execute();

            // returnCode starts at -1, so if no status token is parsed the work is rolled back
            // below.
            int returnCode = -1;
            ResultSet rs = objPrTChangeCabinetProperty.getResultSet();

            outputXML = new StringBuffer(500);
            // The header is written before any status, so error responses are wrapped in the same
            // envelope as successful ones.
            outputXML.append(op.createOutputFile("NGOChangeCabinetProperty"));

            if (rs != null && rs.next()) {
                // Result holds the return code and the temp table name, separated by Char255
                ownerInheritance = rs.getString(1);
            }

            if (!ownerInheritance.equals("")) {
                // For example, "0" + Char255 + "tmp1" yields the tokens "0" and "tmp1"; the status
                // is trimmed before parsing, so surrounding spaces are accepted.
                StringTokenizer st = new StringTokenizer(ownerInheritance, JTSConstant.Char255);
                if (st.hasMoreTokens()) {
                    returnCode = Integer.parseInt(st.nextToken().trim());
                    outputXML.append(op.writeValueOf("Status", String.valueOf(returnCode)));
                }

                if (returnCode < 0) {
                    // A negative status is turned into a message through JTSDBError, and no
                    // cabinet data is read.
                    outputXML.append(op.writeValueOf("Error", JTSDBError.getMessage(returnCode)));
                } else {
                    if (st.hasMoreTokens()) {
                        String tempTableName = st.nextToken();
                        if (!tempTableName.equals("")) {
                            Statement stmt = con.createStatement();
                            try {
                            // The table name comes from the function's result, and only its first
                            // row is used.
                            ResultSet rsTableData = stmt.executeQuery("SELECT * FROM " + tempTableName);
                            if (rsTableData != null && rsTableData.next()) {
                                outputXML.append("<Cabinet>\n");

                                // Columns are read by fixed position (1 rights, 2 user index, 3
                                // lock user, 4 name, 5 type, 6 creation time, 7 version, 8
                                // security, 9 FTS path, 10 lock flag, 12 volume, 13 inheritance),
                                // so the temp table's column order must stay in step with these.
                                String tempStr = rsTableData.getString(4);
                                // wasNull is checked after getString, so a NULL column writes null
                                // and trim is never called on a null value.
                                outputXML.append(op.writeValueOf("CabinetName", rsTableData.wasNull() ? null : tempStr.trim()));

                                tempStr = rsTableData.getString(5);
                                outputXML.append(op.writeValueOf("CabinetType",
                                        String.valueOf(rsTableData.wasNull() ? 0 : tempStr.charAt(0))));

                                // Columns 8, 12, 2 and 13 are passed through as returned, with no
                                // trimming and no null mapping.
                                outputXML.append(op.writeValueOf("SecurityLevel", rsTableData.getString(8)));

                                tempStr = rsTableData.getString(7);
                                outputXML.append(op.writeValueOf("VersionFlag",
                                        String.valueOf(rsTableData.wasNull() ? 0 : tempStr.charAt(0))));

                                outputXML.append(op.writeValueOf("ImageVolumeIndex", rsTableData.getString(12)));

                                tempStr = rsTableData.getString(6);
                                outputXML.append(op.writeValueOf("CreationDateTime", rsTableData.wasNull() ? null : tempStr.trim()));

                                tempStr = rsTableData.getString(1);
                                outputXML.append(op.writeValueOf("LoginUserRights", rsTableData.wasNull() ? null : tempStr.trim()));

                                tempStr = rsTableData.getString(9);
                                outputXML.append(op.writeValueOf("FTSDatabasePath", rsTableData.wasNull() ? null : tempStr.trim()));

                                tempStr = rsTableData.getString(10);
                                outputXML.append(op.writeValueOf("CabinetLockFlag",
                                        String.valueOf(rsTableData.wasNull() ? 0 : tempStr.charAt(0))));

                                tempStr = rsTableData.getString(3);
                                outputXML.append(op.writeValueOf("LockByUser", rsTableData.wasNull() ? null : tempStr.trim()));

                                outputXML.append(op.writeValueOf("LoginUserIndex", rsTableData.getString(2)));
                                outputXML.append(op.writeValueOf("OwnerInheritance", rsTableData.getString(13)));

                                outputXML.append("</Cabinet>\n");
                            }

                            rsTableData.close();

                            // The temp table is dropped inside the same transaction, so the drop
                            // is committed or rolled back together with the property change.
                            stmt.execute("DROP TABLE " + tempTableName);

                            } finally {
                            // The statement is closed even when the query or the drop throws.
                            stmt.close();
                            }
                        }
                    }
                }
            }

            outputXML.append(op.closeOutputFile("NGOChangeCabinetProperty"));

            // The commit depends only on the parsed status; a negative or missing status rolls
            // back the function's changes.
            if (returnCode >= 0) {
                con.commit();
            } else {
                con.rollback();
            }

        } catch (SQLException e) {
            // SQL failures map to -1003, and the driver's message is kept as the subCode.
            DatabaseTransactionServer.errorlog.debug("", e);
            mainCode = -1003;
            subCode = e.getMessage();
        } catch (NumberFormatException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            mainCode = -1012;
        } catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            mainCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            mainCode = -1000;
            subCode = e.toString();
        } catch (Error e) {
            // Errors are caught as well, so they too are reported as a JTSException with code
            // -1000.
            DatabaseTransactionServer.errorlog.debug("", e);
            mainCode = -1000;
            subCode = e.toString();
        } finally {
            try {
                // This rollback runs on every path; after a commit it has nothing left to undo,
                // while after an exception it discards the partial work.
                con.rollback();
                if (objPrTChangeCabinetProperty != null) {
                    objPrTChangeCabinetProperty.close();
                }
            } catch (Exception e) {
                DatabaseTransactionServer.errorlog.debug("", e);
                // A failure during cleanup replaces any earlier code with -1000.
                mainCode = -1000;
                subCode = e.toString();
            }
        }
        if (mainCode != 0) {
            throw new JTSException(mainCode, subCode);
        }
        // This line is reached only when mainCode is 0, which means the try block finished and
        // outputXML was built.
        return outputXML.toString();
    }
}
