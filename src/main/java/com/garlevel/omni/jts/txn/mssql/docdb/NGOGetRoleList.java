/*
 * Lists roles as XML by calling the PRTGetRoleList procedure with the user id, host name and five
 * optional paging and sort values, each sent as SQL NULL when the request leaves it empty. Only
 * the first row of the first result set is read as the status, and exactly one Status element is
 * written. A nonzero status writes an error. Otherwise the next result set fills a RoleList, and
 * the one after it supplies the fetched and total counts computed by the procedure. Exceptions map
 * to JTSException codes in the finally block.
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
import java.sql.Types;

/**
 * NGOGetRoleList server side class
 **/
public class NGOGetRoleList extends NGOServerInterface {

    /**
     * Returns the response XML on success; failures leave this method only as a JTSException
     * carrying a negative code.
     */
    @Override
    public String execute(Connection dbConn, XMLParser objXMLParser, XMLGenerator objXMLGen) throws JTSException {

        StringBuffer sbOutXML = null;
        CallableStatement cstmt = null;
        int returnCode = 0;
        String errorDescription = null;

        String tempValue = null;
        try {
            int userID = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
            cstmt = dbConn.prepareCall("exec PRTGetRoleList ?,?,?,?,?,?,?");
            // The counter rises after each bind, so the binding order below must match the
            // procedure's seven positions: user, host, PrevIndex, LastRoleName, OrderBy,
            // SortOrder, NoOfRecordsToFetch.
            int inputParamNo = 1;
            cstmt.setInt(inputParamNo++, userID);
            cstmt.setString(inputParamNo++, DatabaseTransactionServer.hostName);
            tempValue = objXMLParser.getValueOf("PrevIndex");
            // The empty check comes before trim, so a whitespace-only value trims to "" and makes
            // parseInt throw NumberFormatException, giving -1012.
            if (tempValue.equals("")) {
                cstmt.setNull(inputParamNo++, Types.INTEGER);
            } else {
                cstmt.setInt(inputParamNo++, Integer.parseInt(tempValue.trim()));
            }
            tempValue = objXMLParser.getValueOf("LastRoleName");
            if (tempValue.equals("")) {
                cstmt.setNull(inputParamNo++, Types.CHAR);
            } else {
                // LastRoleName is sent untrimmed, unlike the other optional values.
                cstmt.setString(inputParamNo++, tempValue);
            }
            tempValue = objXMLParser.getValueOf("OrderBy");
            if (tempValue.equals("")) {
                cstmt.setNull(inputParamNo++, Types.SMALLINT);
            } else {
                cstmt.setShort(inputParamNo++, Short.parseShort(tempValue.trim()));
            }
            tempValue = objXMLParser.getValueOf("SortOrder");
            if (tempValue.equals("")) {
                cstmt.setNull(inputParamNo++, Types.CHAR);
            } else {
                cstmt.setString(inputParamNo++, tempValue.trim());
            }
            tempValue = objXMLParser.getValueOf("NoOfRecordsToFetch");
            if (tempValue.equals("")) {
                cstmt.setNull(inputParamNo++, Types.INTEGER);
            } else {
                cstmt.setInt(inputParamNo++, Integer.parseInt(tempValue.trim()));
            }
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));
            cstmt.execute();
            ResultSet rs = null;
            int statusCode = 0;
            tempValue = "";

            // With no result set, or no row in it, the status stays 0 and the role list is still
            // read.
            rs = cstmt.getResultSet();
            if (rs != null) {
                if (rs.next()) {
                    statusCode = rs.getInt(1);
                }
            }
            sbOutXML = new StringBuffer(500);
            sbOutXML.append(objXMLGen.createOutputFile("NGOGetRoleList"));
            sbOutXML.append(objXMLGen.writeValueOf("Status", String.valueOf(statusCode)));
            if (statusCode != 0) {
                sbOutXML.append(objXMLGen.writeValueOf("Error", JTSDBError.getMessage(statusCode, dbConn, userID)));
            } else {
                // The RoleList element is written even when no roles come back.
                sbOutXML.append("<RoleList>\n");
                boolean bMore = cstmt.getMoreResults();
                if (bMore) {	// Parsing of first result set.
                    rs = cstmt.getResultSet();
                    while (rs.next()) {
                        sbOutXML.append("<Role>\n");
                        tempValue = rs.getString(1);
                        sbOutXML.append(objXMLGen.writeValueOf("RoleId", rs.wasNull() ? null : tempValue.trim()));
                        tempValue = rs.getString(2);
                        sbOutXML.append(objXMLGen.writeValueOf("RoleName", rs.wasNull() ? null : tempValue.trim()));
                        tempValue = rs.getString(3);
                        sbOutXML.append(objXMLGen.writeValueOf("RoleDescription", rs.wasNull() ? null : tempValue.trim()));
                        tempValue = rs.getString(4);
                        sbOutXML.append(objXMLGen.writeValueOf("ManyUserFlag", rs.wasNull() ? null : tempValue.trim()));
                        sbOutXML.append("</Role>\n");
                    }
                }
                sbOutXML.append("</RoleList>\n");
                if (cstmt.getMoreResults()) {
                    // Second result set holds the record counts.
                    rs = cstmt.getResultSet();
                    if (rs.next()) {
                        tempValue = rs.getString(1);
                        // The counts are copied as text from the procedure rather than counted
                        // here; without a row, both elements are omitted.
                        sbOutXML.append(objXMLGen.writeValueOf("NoOfRecordsFetched", rs.wasNull() ? null : tempValue.trim()));
                        tempValue = rs.getString(2);
                        sbOutXML.append(objXMLGen.writeValueOf("TotalNoOfRecords", rs.wasNull() ? null : tempValue.trim()));
                    }
                }
            }
            sbOutXML.append(objXMLGen.closeOutputFile("NGOGetRoleList"));
            cstmt.close();
            cstmt = null;
        } //try
        catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1003;
            // With vendor error code 0 and SQL state 08S01 the description is the mapped one;
            // any other failure carries the driver's message.
            if (e.getErrorCode() == 0 && "08S01".equalsIgnoreCase(e.getSQLState())) {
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
            // Close failures are ignored so they cannot hide the recorded return code.
            try {
                if (cstmt != null) {
                    cstmt.close();
                    cstmt = null;
                }
            } catch (Exception e) {
            }
            if (returnCode != 0) {
                // Any nonzero code raised here stops the return below from running.
                throw new JTSException(returnCode, errorDescription);
            }
        }
        return sbOutXML.toString();
    }
}//NGOGetRoleList
