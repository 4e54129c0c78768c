package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOGetUserListExt extends NGOServerInterface
{
    public NGOGetUserListExt() {
    }
    
    public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
        StringBuffer output = null;
        CallableStatement stmt = null;
        int errCode = 0;
        String errString = null;
        try {
            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            int groupIndex = Integer.parseInt(parser.getValueOf("GroupIndex"));
            short orderBy = Short.parseShort(parser.getValueOf("OrderBy"));
            String columnOrder = parser.getValueOf("SortOrder");
            if (columnOrder.equals("")) {
                columnOrder = "A";
            }
            char sortOrder = columnOrder.charAt(0);
            int prevIndex = Integer.parseInt(parser.getValueOf("PreviousIndex"));
            String lastSortField = parser.getValueOf("LastSortField");
            short noOfRecordsToFetch = Short.parseShort(parser.getValueOf("NoOfRecordsToFetch"));
            columnOrder = parser.getValueOf("ExcludeGroupList");
            String excludeGroupList = columnOrder.trim();
            stmt = con.prepareCall("exec PRTGetUserList2 ?,?,?,?,?,?,?,?,?");
            stmt.setInt(1, userDBId);
            stmt.setString(2, DatabaseTransactionServer.hostName);
            if (groupIndex > 0) {
                stmt.setInt(3, groupIndex);
            } else {
                stmt.setNull(3, Types.INTEGER);
            }
            stmt.setShort(4, orderBy);
            stmt.setString(5, String.valueOf(sortOrder));
            if (prevIndex >= 0) {
                stmt.setInt(6, prevIndex);
            } else {
                stmt.setNull(6, Types.INTEGER);
            }
            stmt.setString(7, lastSortField);
            if (noOfRecordsToFetch > 0) {
                stmt.setShort(8, noOfRecordsToFetch);
            } else {
                stmt.setNull(8, Types.SMALLINT);
            }
            if (excludeGroupList.equals("")) {
                stmt.setNull(9, Types.CHAR);
            } else {
                stmt.setString(9, "(" + excludeGroupList + ")");
            }
            stmt.setFetchSize(50);
            stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
            stmt.execute();
            String userName = "";
            int retCode = 0;
            int recordCount = 0;
            int totalRecords = 0;
            output = new StringBuffer(500);
            output.append(generator.createOutputFile("NGOGetUserListExt"));
            ResultSet rs = null;
            rs = stmt.getResultSet();
            if (rs != null)
            {
                while (rs.next()) {
                    retCode = rs.getInt(1);
                    if (retCode == -50112) {
                        retCode = 0;
                    }
                    output.append(generator.writeValueOf("Status", String.valueOf(retCode)));
                }
            }
            if ((retCode >= 0) && (stmt.getMoreResults())) {
                rs = stmt.getResultSet();
                output.append("<Users>\n");
                while (rs.next()) {
                    if (++totalRecords <= noOfRecordsToFetch) {
                        ++recordCount;
                        output.append("<User>\n");
                        output.append(generator.writeValueOf("UserIndex", String.valueOf(rs.getInt(1))));
                        userName = rs.getString(2);
                        output.append(generator.writeValueOf("Name", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(3);
                        output.append(generator.writeValueOf("PersonalName", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(4);
                        output.append(generator.writeValueOf("FamilyName", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(5);
                        output.append(generator.writeValueOf("CreationdDateTime", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(6);
                        output.append(generator.writeValueOf("ExpiryDateTime", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(7);
                        output.append(generator.writeValueOf("Privileges", rs.wasNull() ? null : userName.trim()));
                        output.append(generator.writeValueOf("Account", String.valueOf(rs.getInt(9))));
                        userName = rs.getString(10);
                        output.append(generator.writeValueOf("Comment", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(11);
                        output.append(generator.writeValueOf("DeletedDateTime", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(12);
                        output.append(generator.writeValueOf("UserAlive", String.valueOf(rs.wasNull() ? '0' : userName.charAt(0))));
                        output.append(generator.writeValueOf("UserInbox", String.valueOf(rs.getInt(13))));
                        output.append(generator.writeValueOf("UserSentItem", String.valueOf(rs.getInt(14))));
                        output.append(generator.writeValueOf("UserTrash", String.valueOf(rs.getInt(15))));
                        userName = rs.getString(16);
                        output.append(generator.writeValueOf("Mail", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(17);
                        output.append(generator.writeValueOf("Fax", rs.wasNull() ? null : userName.trim()));
                        output.append(generator.writeValueOf("NoteColor", String.valueOf(rs.getInt(18))));
                        userName = rs.getString(19);
                        output.append(generator.writeValueOf("ParentGroupIndex", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(20);
                        if (!rs.wasNull()) {
                            output.append(generator.writeValueOf("SuperiorFlag", userName.trim()));
                            if (userName.trim().equalsIgnoreCase("G")) {
                                userName = rs.getString(21);
                                output.append(generator.writeValueOf("SuperiorIndex", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(22);
                                output.append(generator.writeValueOf("GroupRoleIndex", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(23);
                                output.append(generator.writeValueOf("PasswordNeverExpire", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(24);
                                output.append(generator.writeValueOf("PasswordExpiryTime", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(25);
                                output.append(generator.writeValueOf("UserLock", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(26);
                                output.append(generator.writeValueOf("UserType", rs.wasNull() ? null : userName.trim()));
                            }
                            else {
                                userName = rs.getString(22);
                                output.append(generator.writeValueOf("SuperiorIndex", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(23);
                                output.append(generator.writeValueOf("PasswordNeverExpire", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(24);
                                output.append(generator.writeValueOf("PasswordExpiryTime", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(25);
                                output.append(generator.writeValueOf("UserLock", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(26);
                                output.append(generator.writeValueOf("UserType", rs.wasNull() ? null : userName.trim()));
                            }
                        } else {
                            userName = rs.getString(23);
                            output.append(generator.writeValueOf("PasswordNeverExpire", rs.wasNull() ? null : userName.trim()));
                            userName = rs.getString(24);
                            output.append(generator.writeValueOf("PasswordExpiryTime", rs.wasNull() ? null : userName.trim()));
                            userName = rs.getString(25);
                            output.append(generator.writeValueOf("UserLock", rs.wasNull() ? null : userName.trim()));
                            userName = rs.getString(26);
                            output.append(generator.writeValueOf("UserType", rs.wasNull() ? null : userName.trim()));
                        }
                        output.append("</User>\n");
                    }
                }
                output.append("</Users>\n");
            }
            if (retCode >= 0) {
                if ((orderBy == 1) || (orderBy == 2)) {
                    output.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(recordCount)));
                    output.append(generator.writeValueOf("TotalNoOfRecords", String.valueOf(totalRecords)));
                } else if (stmt.getMoreResults()) {
                    rs = stmt.getResultSet();
                    while (rs.next()) {
                        output.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(rs.getShort(1))));
                        output.append(generator.writeValueOf("TotalNoOfRecords", String.valueOf(rs.getInt(2))));
                    }
                } else {
                    output.append(generator.writeValueOf("NoOfRecordsFetched", "0"));
                    output.append(generator.writeValueOf("TotalNoOfRecords", "0"));
                }
            }
            if (retCode < 0) {
                output.append(generator.writeValueOf("Error", JTSDBError.getMessage(retCode, con, userDBId)));
            }
            output.append(generator.closeOutputFile("NGOGetUserListExt"));
            stmt.close();
            stmt = null;
        } catch (SQLException ex_SQL_En) {
            DatabaseTransactionServer.errorlog.debug("", ex_SQL_En);
            errCode = -1003;
            if (ex_SQL_En.getErrorCode() == 0) {
                String errStr = ex_SQL_En.getSQLState();
                if (errStr.equalsIgnoreCase("08S01")) {
                    errString = new JTSSQLError(ex_SQL_En.getSQLState()).getMessage() + "(SQL State : " + ex_SQL_En.getSQLState() + ")";
                }
            }
            else {
                errString = ex_SQL_En.getMessage();
            }
        }
        catch (NumberFormatException nfx) {
            DatabaseTransactionServer.errorlog.debug("", nfx);
            errCode = -1012;
        }
        catch (NullPointerException nx) {
            DatabaseTransactionServer.errorlog.debug("", nx);
            errCode = -1001;
        }
        catch (Exception excp) {
            DatabaseTransactionServer.errorlog.debug("", excp);
            errCode = -1000;
            errString = excp.toString();
        }
        catch (Error error) {
            DatabaseTransactionServer.errorlog.debug("", error);
            errCode = -1000;
            errString = error.toString();
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception excp) {}
            if (errCode != 0) {
                throw new JTSException(errCode, errString);
            }
            return output.toString();
        }
    }
}
