/*
 * Pages through the blocks of one volume and returns each block's id, path, free fragment space
 * and current offset as XML. Request values are bound to the seven parameters of
 * SQLGetVolBlocksList, and empty or non-positive paging values become SQL NULL. The results are
 * read in order: a status row, which may also carry the block count, then one Fragment element per
 * block, then an optional row of fetched and total counts. A nonzero status or any caught failure
 * ends in a JTSException from finally.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Overrides the execute function of NGOServerInterface and calls the
 * SQLGetVolBlocksList stored procedure to get the information.
 * Creates the output string from the information fetched and returns the same
 *
 *
 */

public class NGOISGetVolBlocksList extends NGOServerInterface {

    public String execute(Connection con, XMLParser inputObj, XMLGenerator out) throws JTSException {

        CallableStatement cstmt = null; // Stored procedure call
        int rc = 0; // Return Code
        String errText = null; // Error text string
        StringBuffer outBuf = null; // Buffer for response XML
        String strIndex = null; // volblock Index value string
        String strFetch = null; // records to fetch value string
        ResultSet rs1 = null, rs2 = null; // ResultSet instances

        int cnt; // VolBlock count

        String strValue, CabinetName ;

        try {
            int no_of_records_to_fetch=0;

            outBuf = null;
            cnt = 0;

            CabinetName = inputObj.getValueOf("CabinetName");
            // Positional parameters: 1 volume index, 2 client site, 3 start date, 4 end date, 5
            // start index, 6 fetch count, 7 sort order.
            cstmt = con.prepareCall("exec SQLGetVolBlocksList ?,?,?,?,?,?,?");
            cstmt.setShort(1, Short.parseShort(inputObj.getValueOf("VolumeIndex")));
            cstmt.setShort(2, Short.parseShort(inputObj.getValueOf("ClientSite")));
            int intValue; // int attribute placeholder

            // strIndex is kept because it is checked again after execution to decide where the
            // block count comes from.
            strIndex = inputObj.getValueOf("StartIndex");
            if (strIndex.equals("")) {
                cstmt.setNull(5, Types.INTEGER);
            } else {

                intValue = Integer.parseInt(inputObj.getValueOf("StartIndex"));
                // A start index of 0 or a negative one is sent as NULL. For example, "0" is sent
                // as NULL and "25" is sent as 25. A non-numeric value such as "x" throws and maps
                // to -1012.
                if (intValue > 0) {
                    cstmt.setInt(5, intValue);
                } else {
                    cstmt.setNull(5, Types.INTEGER);
                }
            }
            // strFetch is also kept for the check after execution. An empty value is sent as NULL
            // and skips the batch-size cap.
            strFetch = inputObj.getValueOf("NoOfRecordsToFetch");
            if (strFetch.equals("")){
                cstmt.setNull(6,Types.INTEGER);
            }
            else{
                no_of_records_to_fetch = Integer.parseInt(inputObj.getValueOf("NoOfRecordsToFetch"));
                // The fetch count is capped at the batch size. For example, with a batch size of
                // 100, a request of 250 is sent as 100. A capped value of 0 or less is sent as
                // NULL.
                int records_fetch_value = no_of_records_to_fetch<DatabaseTransactionServer.batchSize?no_of_records_to_fetch:DatabaseTransactionServer.batchSize;
                if ( records_fetch_value >0)
                    cstmt.setInt(6,records_fetch_value);
                else
                    cstmt.setNull(6, Types.INTEGER);
            }
            strValue = inputObj.getValueOf("StartDate");
            if (strValue.equals(""))
                cstmt.setNull(3, Types.CHAR);
            else
                cstmt.setString(3, strValue);
            strValue = inputObj.getValueOf("EndDate");
            if (strValue.equals(""))
                cstmt.setNull(4, Types.CHAR);
            else
                cstmt.setString(4, strValue);
            // This key is read as the lower-case "sortorder", unlike the other request keys.
            strValue = inputObj.getValueOf("sortorder");
            if (strValue.equals(""))
                cstmt.setNull(7, Types.INTEGER);
            else
                cstmt.setString(7, strValue);
            strValue = null;
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));
            cstmt.execute();

            // Retrieve first result set
            rs1 = cstmt.getResultSet();



            outBuf = new StringBuffer(500);
            // The root element is named NGOISGetVolBlockList, not after this class.
            outBuf.append(out.createOutputFile("NGOISGetVolBlockList"));

            if (rs1 != null && rs1.next()) {
                rc = rs1.getInt(1);
                outBuf.append(out.writeValueOf("Status", String.valueOf(rc)));
            }

            if (rc != 0) {
                outBuf.append(out.writeValueOf("Error", JTSDBError.getMessage(rc)));
            }

            // Without paging input the block count comes with the status row
            if (strIndex.equals("") || strFetch.equals(""))
                cnt = rs1.getInt(2);

            // Each row of the second result set becomes one Fragment element. getMoreResults
            // closes the status row before moving on.
            if (cstmt.getMoreResults()) {
                // Retrieve second result set
                rs2 = cstmt.getResultSet();

                // Append each row as XMLItem to the output buffer
                while (rs2.next()) {
                    outBuf.append("<Fragment>\n");
                    intValue = rs2.getInt(1);
                    outBuf.append(out.writeValueOf("Id", String.valueOf(intValue)));
                    strValue = rs2.getString(2);
                    // wasNull guards the trim call against a NULL path, which is written as an
                    // empty string.
                    outBuf.append(out.writeValueOf("Path", rs2.wasNull() ? "" :  strValue.trim()));
                    intValue = rs2.getInt(3);
                    outBuf.append(out.writeValueOf("SpaceFragment", String.valueOf(intValue)));
                    intValue = rs2.getInt(4);
                    outBuf.append(out.writeValueOf("CurrentOffset", String.valueOf(intValue)));

                    outBuf.append("</Fragment>\n");
                }
            }
            // When the third result set has a row, the fetched count replaces any count taken from
            // the status row. For example, a status-row count of 40 followed by a fetched count of
            // 10 produces NoOfBlocks of 10.
            if (cstmt.getMoreResults()) {
                rs2 = cstmt.getResultSet();

                if (rs2.next()) {
                    cnt = rs2.getInt(1);
                    outBuf.append(out.writeValueOf("NoOfRecordsFetched", String.valueOf(cnt)));
                    int TotalCnt = rs2.getInt(2);
                    outBuf.append("\n");
                    outBuf.append(out.writeValueOf("TotalNoOfRecords", String.valueOf(TotalCnt)));
                }
            }
            outBuf.append("\n");
            // NoOfBlocks is 0 when neither source supplied a count.
            outBuf.append(out.writeValueOf("NoOfBlocks", String.valueOf(cnt)));
            outBuf.append("\n");
            outBuf.append(out.closeOutputFile("NGOISGetVolBlockList"));
        } // try
        catch (SQLException sqe) {


            // The catches run from specific to general. NumberFormatException and
            // NullPointerException leave errText null, and the other paths keep the message text.
            ErrorLogger.getError(sqe);
            rc = -1003;
            errText = sqe.getMessage();
        } catch (NumberFormatException ne) {

            ErrorLogger.getError(ne);
            rc = -1012;
        } catch (NullPointerException npe) {

            ErrorLogger.getError(npe);
            rc = -1001;
        } catch (Exception e) {

            ErrorLogger.getError(e);
            rc = -1000;
            errText = e.toString();
        } catch (Error e) {

            ErrorLogger.getError(e);
            rc = -1000;
            errText = e.toString();

        } finally {
            // Closing the statement also releases its result sets. A failure to close is ignored
            // so that rc is kept.
            try {
                if (cstmt != null) {
                    cstmt.close();
                    cstmt = null;
                }

            } catch (SQLException ign) {

            }

            // A nonzero status from the procedure also ends here in a JTSException, so only a
            // successful call reaches the return below.
            if (rc != 0) {
                throw new JTSException(rc, errText);
            }
        } // finally{

	return outBuf.toString();
    }  //execute
} // NGOISGetVolBlocksList
