/*
 * Describes one role as XML by calling the PRTGetRole procedure with nine arguments, filling
 * omitted sort and paging values with defaults. The first result set holds status rows. A zero
 * status leads to the role's own row and, when DataAlsoFlag is Y, a result set of group and user
 * memberships, optionally capped on this side by NoOfRecordsToFetch, followed by fetched and total
 * counts. A nonzero status writes an error message. Failures are mapped to JTSException codes in
 * the finally block, as in NGOGetRights.
 */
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

/**
 * NGOGetRole server side class
 **/
public class NGOGetRole extends NGOServerInterface {

    /**
     * This method is used to get information about Roles (Each role name can have one or more users
     * who are actually having this role). Takes parameters roleID (required),
     * dataAlsoFlag (optional), orderBy (optional), sortOrder (optional), previousIndex (optional),
     * lastSortField (optional) and noOfRecordsToFetch (optional). Returns role ID, role name, role description
     * and many user flag, and optionally the groups and users having the role.
     **/
    public String execute(Connection dbConn, XMLParser objXMLParser, XMLGenerator objXMLGen) throws JTSException {

        StringBuffer sbOutXML = null;
        CallableStatement cstmt = null;
        int returnCode = 0;
        String errorDescription = null;
        // Holds the normalised flag; only the value Y makes the membership result set get read.
        String dataAlsoFlag = null;
        String tempValue = null;


        try {
            int userID = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
            String strOrderBy = objXMLParser.getValueOf("OrderBy");
            // An empty OrderBy defaults to 2; text that is not a number or is outside short range,
            // such as 40000, throws NumberFormatException and gives -1012.
            short orderBy = strOrderBy.equals("") ? 2 : Short.parseShort(strOrderBy);
            String strSortOrder = objXMLParser.getValueOf("SortOrder");
            // An empty SortOrder defaults to 'A', and otherwise only the first character is sent.
            char sortOrder = strSortOrder.equals("") ? 'A' : strSortOrder.charAt(0);
            String strPrevIndex = objXMLParser.getValueOf("PreviousIndex");
            int prevIndex = strPrevIndex.equals("") ? 0 : Integer.parseInt(strPrevIndex);
            // LastSortField is passed as given, including when it is empty.
            String sortField = objXMLParser.getValueOf("LastSortField");
            String noOfRecordsToFetch = objXMLParser.getValueOf("NoOfRecordsToFetch");
            // Zero means no limit, so every membership row gets written.
            short noOfRecsToFetch = noOfRecordsToFetch.equals("") ? 0 : Short.parseShort(noOfRecordsToFetch);

            // PRTGetRole arguments: userID, hostName, roleID, dataAlsoFlag, orderBy, sortOrder,
            // previousIndex, lastSortField, noOfRecordsToFetch
            cstmt = dbConn.prepareCall("exec PRTGetRole ?,?,?,?,?,?,?,?,?");
            cstmt.setInt(1, userID);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            // RoleId is required; an empty or non-numeric value throws NumberFormatException
            // (-1012), and a parsed value of 0 or less is sent as SQL NULL.
            int roleID = Integer.parseInt(objXMLParser.getValueOf("RoleId").trim());
            if (roleID > 0) {
                cstmt.setInt(3, roleID);
            } else {
                cstmt.setNull(3, java.sql.Types.INTEGER);
            }
            // The value is trimmed and upper-cased, so " y " becomes "Y" and an empty value
            // becomes "N".
            tempValue = objXMLParser.getValueOf("DataAlsoFlag").trim().toUpperCase();
            dataAlsoFlag = tempValue.equals("") ? "N" : tempValue;
            cstmt.setString(4, dataAlsoFlag);
            cstmt.setShort(5, orderBy);
            cstmt.setString(6, String.valueOf(sortOrder));
            cstmt.setInt(7, prevIndex);
            cstmt.setString(8, sortField);
            cstmt.setShort(9, noOfRecsToFetch);
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));
            cstmt.execute();
            ResultSet rs = null;
            int statusCode = 0;
            int noOfRecFetched = 0;
            int totalRecs = 0;
            sbOutXML = new StringBuffer(500);
            sbOutXML.append(objXMLGen.createOutputFile("NGOGetRole"));
            // Every status row writes a Status element, and the last row's value decides the
            // branch below.
            rs = cstmt.getResultSet();
            if (rs != null) {
                while (rs.next()) {
                    statusCode = rs.getInt(1);
                    sbOutXML.append(objXMLGen.writeValueOf("Status", String.valueOf(statusCode)));
                }
            }
            // Any nonzero status, positive ones included, is reported as an error.
            if (statusCode != 0) {
                sbOutXML.append(objXMLGen.writeValueOf("Error", JTSDBError.getMessage(statusCode, dbConn, userID)));
            } else {
                boolean bMore = cstmt.getMoreResults();
                if (bMore) {	// Parsing of first result set.
                    rs = cstmt.getResultSet();
                    // Only the first row of the role result set is read.
                    if (rs.next()) {
                        String strTemp = rs.getString(1);
                        sbOutXML.append(objXMLGen.writeValueOf("RoleId", rs.wasNull() ? null : strTemp.trim()));
                        strTemp = rs.getString(2);
                        sbOutXML.append(objXMLGen.writeValueOf("RoleName", rs.wasNull() ? null : strTemp.trim()));
                        strTemp = rs.getString(3);
                        sbOutXML.append(objXMLGen.writeValueOf("RoleDescription", rs.wasNull() ? null : strTemp.trim()));
                        strTemp = rs.getString(4);
                        sbOutXML.append(objXMLGen.writeValueOf("ManyUserFlag", rs.wasNull() ? null : strTemp.trim()));

                        //For second result set
                        if (dataAlsoFlag.equalsIgnoreCase("Y")) {
                            bMore = cstmt.getMoreResults();
                            if (bMore) {
                                rs = cstmt.getResultSet();
                                sbOutXML.append("<RoleInfo>");
                                // Without a limit, the fetched and total counters rise together
                                // and end equal.
                                if (noOfRecsToFetch == 0) {
                                    while (rs.next()) {
                                        totalRecs++;
                                        noOfRecFetched++;
                                        sbOutXML.append("<Role>");
                                        strTemp = rs.getString(1);
                                        sbOutXML.append(objXMLGen.writeValueOf("GroupIndex", rs.wasNull() ? null : strTemp.trim()));
                                        strTemp = rs.getString(2);
                                        sbOutXML.append(objXMLGen.writeValueOf("GroupName", rs.wasNull() ? null : strTemp.trim()));
                                        strTemp = rs.getString(3);
                                        sbOutXML.append(objXMLGen.writeValueOf("UserIndex", rs.wasNull() ? null : strTemp.trim()));
                                        strTemp = rs.getString(4);
                                        sbOutXML.append(objXMLGen.writeValueOf("UserName", rs.wasNull() ? null : strTemp.trim()));
                                        strTemp = rs.getString(5);
                                        sbOutXML.append(objXMLGen.writeValueOf("GroupRoleId", rs.wasNull() ? null : strTemp.trim()));
                                        strTemp = rs.getString(6);
                                        sbOutXML.append(objXMLGen.writeValueOf("RoleId", rs.wasNull() ? null : strTemp.trim()));
                                        sbOutXML.append("</Role>");
                                    }
                                }
                                else {
                                    // Every row is still read so the total is complete, but only
                                    // the first noOfRecsToFetch rows are written; with a limit of
                                    // 10 and 25 rows, 10 Role elements are written,
                                    // NoOfRecordsFetched is 10 and TotalNoOfRecords is 25.
                                    while (rs.next()) {
                                        totalRecs++;
                                        if (totalRecs <= noOfRecsToFetch) {
                                            noOfRecFetched++;
                                            sbOutXML.append("<Role>");
                                            strTemp = rs.getString(1);
                                            sbOutXML.append(objXMLGen.writeValueOf("GroupIndex", rs.wasNull() ? null : strTemp.trim()));
                                            strTemp = rs.getString(2);
                                            sbOutXML.append(objXMLGen.writeValueOf("GroupName", rs.wasNull() ? null : strTemp.trim()));
                                            strTemp = rs.getString(3);
                                            sbOutXML.append(objXMLGen.writeValueOf("UserIndex", rs.wasNull() ? null : strTemp.trim()));
                                            strTemp = rs.getString(4);
                                            sbOutXML.append(objXMLGen.writeValueOf("UserName", rs.wasNull() ? null : strTemp.trim()));
                                            strTemp = rs.getString(5);
                                            sbOutXML.append(objXMLGen.writeValueOf("GroupRoleId", rs.wasNull() ? null : strTemp.trim()));
                                            strTemp = rs.getString(6);
                                            sbOutXML.append(objXMLGen.writeValueOf("RoleId", rs.wasNull() ? null : strTemp.trim()));
                                            sbOutXML.append("</Role>");
                                        }
                                    }
                                }
                                // Both counts are written only inside this branch, so they are
                                // absent when the flag is not Y.
                                sbOutXML.append("</RoleInfo>");
                                sbOutXML.append(objXMLGen.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecFetched)));
                                sbOutXML.append(objXMLGen.writeValueOf("TotalNoOfRecords", String.valueOf(totalRecs)));
                            }
                        }//If DataAlsoFlag = Y
                    }
                }
            }
            // Closes the last result set read before the statement that produced it.
            rs.close();
            rs = null;
            // Nulling marks the statement as already closed for the finally block.
            cstmt.close();
            cstmt = null;
            // The closing tag depends only on the buffer, so it can follow the statement's close.
            sbOutXML.append(objXMLGen.closeOutputFile("NGOGetRole"));
        } //try
        catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1003;
            // Unlike the other two classes, vendor code 0 always gets the mapped description,
            // whatever the SQL state.
            if (e.getErrorCode() == 0) {
                errorDescription = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
            } else {
                errorDescription = e.getMessage();
            }
        } catch (NumberFormatException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1012;
        } catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1000;
            errorDescription = e.toString();
        } //catch
        catch (Error e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1000;
            errorDescription = e.toString();
        } finally {
            try {
                if (cstmt != null) {
                    cstmt.close();
                }
            } catch (Exception e) {
            }
            if (returnCode != 0) {
                // Throwing from finally means the method returns XML only when no handler ran.
                throw new JTSException(returnCode, errorDescription);
            }
        }
        return sbOutXML.toString();
    }
}//NGOGetRole
