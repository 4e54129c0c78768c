/*
 * Reads a user, object, paging and sort request, calls the PRTGetGroupRoles database function and
 * returns its rows as XML. The function yields a cursor name; fetching that cursor gives a status
 * and, when the status is non-negative, a second cursor name whose rows are the records. Object
 * type "G" writes Role elements inside RoleInfo, and any other type writes Group elements inside
 * GroupInfo. A non-negative status commits and a negative one rolls back. A caught exception rolls
 * back, closes both statements and is rethrown as a JTSException carrying a negative code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOGetGroupRoles extends NGOServerInterface {

    /**
     * Returns the whole response document as a string; on any caught failure it throws a
     * JTSException from the finally block instead, so the return is reached only when errCode is
     * still 0.
     */
    public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGen) throws JTSException {

        StringBuffer sXML = null;
        PreparedStatement ps = null;
        int errCode = 0;
        String errMsg = null;
        ResultSet result = null;
        Statement stmt = null;
        int iUserDBId = 0;
        int iStatus = 0;
        int iIndex = 0;
        int iPrevIndex = 0;
        short iNoOfRecordsToFetch = 0;
        short iOrderBy = 0;
        char sortOrder = 'A';
        // iRetrievalCount counts every row read from the data cursor, while nRecords counts only
        // the rows written to the response.
        int iRetrievalCount = 0;
        short nRecords = 0;
        String sObjType, sPrevName, outStr = null;
        try {
            // The cursors named by the function stay open only until the transaction ends, so
            // auto-commit must be off for the later FETCH statements to find them.
            con.setAutoCommit(false);
            //Start:Retrieving Input_Data
            outStr = sXMLParser.getValueOf("UserDBId");
            // An empty UserDBId becomes 0; text that is not a number throws NumberFormatException,
            // which is reported as -1012.
            if (outStr.equals("")) {
                iUserDBId = 0;
            } else {
                iUserDBId = Integer.parseInt(outStr);
            }

            outStr = sXMLParser.getValueOf("ObjectIndex");
            if (outStr.equals("")) {
                iIndex = 0;
            } else {
                iIndex = Integer.parseInt(outStr);
            }

            sObjType = sXMLParser.getValueOf("ObjectType");
            // Trimming and upper-casing make " g " and "G" the same; the empty string stays empty
            // and is sent as NULL.
            sObjType = sObjType.trim().toUpperCase();

            outStr = sXMLParser.getValueOf("PrevIndex");
            if (outStr.equals("")) {
                iPrevIndex = 0;
            } else {
                iPrevIndex = Integer.parseInt(outStr);
            }

            sPrevName = sXMLParser.getValueOf("PreviousName");

            // An empty OrderBy becomes 1; a value outside the short range fails with
            // NumberFormatException.
            outStr = sXMLParser.getValueOf("OrderBy");
            if (outStr.equals("")) {
                iOrderBy = 1;
            } else {
                iOrderBy = Short.parseShort(outStr);
            }

            // Only the first character of SortOrder is kept, so "Desc" is sent as "D"; an empty
            // value becomes 'A'.
            outStr = sXMLParser.getValueOf("SortOrder");
            if (outStr.equals("")) {
                sortOrder = 'A';
            } else {
                sortOrder = outStr.charAt(0);
            }

            outStr = sXMLParser.getValueOf("NoOfRecordsToFetch");
            if (outStr.equals("")) {
                iNoOfRecordsToFetch = 0;
            } else {
                iNoOfRecordsToFetch = Short.parseShort(outStr);
            }
            // An empty, zero or negative count or one above the batch size becomes the batch size.
            // For example, a batch size of 100 turns a request for 500 into 100.
            if (iNoOfRecordsToFetch > ServerProperty.getReference().getBatchSize() || iNoOfRecordsToFetch <= 0) {
                iNoOfRecordsToFetch = ServerProperty.getReference().getBatchSize();
            }
            //End:Retrieving Input_Data

            //Prepare Statement For Execution
            ps = con.prepareStatement("SELECT PRTGetGroupRoles (?,?,?,?,?,?,?,?,?) ");
            ps.setInt(1, iUserDBId);
            ps.setString(2, DatabaseTransactionServer.hostName);

            // Zero, whether given or defaulted, and negative indexes are sent as SQL NULL rather
            // than as a number.
            if (iIndex > 0) {
                ps.setInt(3, iIndex);
            } else {
                ps.setNull(3, java.sql.Types.INTEGER);
            }

            //object type
            if (!sObjType.equals("")) {
                ps.setString(4, sObjType);
            } else {
                ps.setNull(4, java.sql.Types.VARCHAR);
            }

            // Unlike ObjectIndex, a PrevIndex of 0 (also the default) is sent as the value 0, and
            // only a negative one becomes NULL.
            if (iPrevIndex >= 0) {
                ps.setInt(5, iPrevIndex);
            } else {
                ps.setNull(5, java.sql.Types.INTEGER);
            }

            // An empty PreviousName is sent as NULL.
            if (!sPrevName.equals("")) {
                ps.setString(6, sPrevName);
            } else {
                ps.setNull(6, java.sql.Types.VARCHAR);
            }

            ps.setShort(7, iOrderBy);
            ps.setString(8, String.valueOf(sortOrder));

            // After the clamp above, the count is positive whenever the batch size is positive, so
            // NULL is sent only for a batch size of zero or less.
            if (iNoOfRecordsToFetch > 0) {
                ps.setShort(9, iNoOfRecordsToFetch);
            } else {
                ps.setNull(9, java.sql.Types.SMALLINT);
            }

            // Asks the driver to fetch rows in groups of 50; this does not limit how many rows are
            // returned.
            ps.setFetchSize(50);
            ps.execute();
            sXML = new StringBuffer(500);
            sXML.append(sXMLGen.createOutputFile("NGOGetGroupRoles"));
            result = ps.getResultSet();
            String sVal;
            if (result != null) {
                if (result.next()) {
                    stmt = con.createStatement();
                    // The function returns one row whose first column is the name of an open
                    // cursor, read with FETCH ALL below.
                    sVal = result.getString(1);
                    // The first result is closed before the same variable is reused. Putting the
                    // name in double quotes keeps its exact case when PostgreSQL reads it.
                    result.close();
                    result = stmt.executeQuery("Fetch All In \"" + sVal + "\"");
                    if (result != null) {
                        if (result.next()) {
                            // The status cursor row holds the status in column 1 and, for a
                            // non-negative status, the name of the data cursor in column 2.
                            iStatus = result.getInt(1);
                            sXML.append(sXMLGen.writeValueOf("Status", String.valueOf(iStatus)));
                            if (iStatus < 0) {
                                // A negative status writes only Status and Error, with no record
                                // elements and no counts, and leads to a rollback below.
                                sXML.append(sXMLGen.writeValueOf("Error", JTSDBError.getMessage(iStatus, con, iUserDBId)));
                            } else {
                                sVal = result.getString(2);
                                result.close();
                                result = stmt.executeQuery("Fetch All In \"" + sVal + "\"");
                                if (result != null) {

                                    // Only "G" lists roles; every other type, including an empty
                                    // one, lists groups with the same three columns.
                                    if (sObjType.equalsIgnoreCase("G")) {
                                        sXML.append("\n<RoleInfo>\n");

                                        while (result.next()) {
                                            // Every row is read and counted, but only the first
                                            // iNoOfRecordsToFetch are written. For example, 130
                                            // rows with a limit of 100 give 100 Role elements,
                                            // NoOfRecordsFetched 100 and TotalNoOfRecords 130.
                                            iRetrievalCount++;
                                            if (iRetrievalCount <= iNoOfRecordsToFetch) {
                                                nRecords++;
                                                sXML.append("<Role>");

                                                sVal = result.getString(1);
                                                // wasNull must be checked right after getString on
                                                // the same column. A SQL NULL is passed to
                                                // writeValueOf as null, and any other value is
                                                // trimmed.
                                                sXML.append(sXMLGen.writeValueOf("RoleId", result.wasNull() ? null : sVal.trim()));

                                                sVal = result.getString(2);
                                                sXML.append(sXMLGen.writeValueOf("RoleName", result.wasNull() ? null : sVal.trim()));

                                                sVal = result.getString(3);
                                                sXML.append(sXMLGen.writeValueOf("GroupRoleId", result.wasNull() ? null : sVal.trim()));
                                                sXML.append("</Role>\n");
                                            }
                                        }
                                        sXML.append("</RoleInfo>\n");
                                    } else {
                                        sXML.append("\n<GroupInfo>\n");
                                        while (result.next()) {
                                            iRetrievalCount++;
                                            if (iRetrievalCount <= iNoOfRecordsToFetch) {
                                                nRecords++;
                                                sXML.append("<Group>");

                                                sVal = result.getString(1);
                                                sXML.append(sXMLGen.writeValueOf("GroupId", result.wasNull() ? null : sVal.trim()));

                                                sVal = result.getString(2);
                                                sXML.append(sXMLGen.writeValueOf("GroupName", result.wasNull() ? null : sVal.trim()));

                                                sVal = result.getString(3);
                                                sXML.append(sXMLGen.writeValueOf("GroupRoleId", result.wasNull() ? null : sVal.trim()));
                                                sXML.append("</Group>\n");
                                            }
                                        }

                                        sXML.append("</GroupInfo>\n");
                                    }
                                    result.close();
                                }
                                // Both counts are written even when the data cursor had no rows,
                                // and then both are 0.
                                sXML.append(sXMLGen.writeValueOf("NoOfRecordsFetched", String.valueOf(nRecords)));
                                sXML.append(sXMLGen.writeValueOf("TotalNoOfRecords", String.valueOf(iRetrievalCount)));
                            }
                        }
                    }
                }
            }
            // The closing tag is always appended, so a successful call returns a complete document
            // even when the cursors gave no rows.
            sXML.append(sXMLGen.closeOutputFile("NGOGetGroupRoles"));
            if (result != null) {
                result.close();
                result = null;
            }
            // The cursors are only read here, so commit or rollback mainly ends the transaction
            // and releases them. A negative status rolls back anything the function did.
            if (iStatus >= 0) {
                con.commit();
            } else {
                con.rollback();
            }
        } catch (SQLException e) {
            // Each catch maps the failure to a code: SQLException -1003, NumberFormatException
            // -1012, NullPointerException -1001 and any other Exception -1000. It then rolls back
            // and ignores any failure of the rollback itself.
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1003;
            errMsg = e.getMessage();
            try {
                con.rollback();
            } catch (Exception excp) {
            }
        } catch (NumberFormatException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1012;
            errMsg = e.getMessage();
            try {
                con.rollback();
            } catch (Exception excp) {
            }
        } catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1001;
            errMsg = e.getMessage();
            try {
                con.rollback();
            } catch (Exception excp) {
            }
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errMsg = e.getMessage();
            try {
                con.rollback();
            } catch (Exception excp) {
            }
        } catch (Error e) {
            // Errors such as OutOfMemoryError are also caught and reported as -1000 instead of
            // spreading past this method.
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errMsg = e.getMessage();
            try {
                con.rollback();
            } catch (Exception excp) {
            }
        } finally {
            // Both statements are closed in every case, and close failures are ignored so they
            // cannot hide the error code set above.
            try {
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (Exception excp) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception excp) {
            }
            // Throwing here replaces the normal return, so a caller never sees a partly built
            // sXML.
            if (errCode != 0) {
                throw new JTSException(errCode, errMsg);
            }
        }
        return sXML.toString();
    }
}
