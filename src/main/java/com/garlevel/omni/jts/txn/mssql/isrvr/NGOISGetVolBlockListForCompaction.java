/*
 * Looks up the blocks of one volume that are candidates for compaction and returns them as an XML
 * response. Request values are read from the parsed input and bound to the eight parameters of the
 * SQLGetVolBlockListForCompaction procedure. The procedure's results are then read in a fixed
 * order: a status row, one Fragment element per block, and a row holding the fetched and total
 * record counts. Any nonzero status, and any caught exception or error, is turned into a
 * JTSException in the finally block, so the XML is returned only on success.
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
 * Overrides the execute function of NGOServerInterface and calls the stored
 * procedure SQLGetVolBlockListForCompaction to get the information.
 * Creates the output string from the information fetched and returns the same
 *
 */

public class NGOISGetVolBlockListForCompaction extends NGOServerInterface {

    public String execute(Connection con, XMLParser inputObj, XMLGenerator out) throws JTSException {

        CallableStatement cstmt = null; // Stored procedure call
        int rc = 0; // Return Code
        String errText = null; // Error text string
        StringBuffer outBuf = null; // Buffer for response XML

        ResultSet rs1 = null, rs2 = null; // ResultSet instances

        int cnt = 0; // VolBlock count
        int TotalCnt = 0; // Total VolBlock count

        String CabinetName = null;

        try {
            int no_of_records_to_fetch = 0;

            outBuf = null;
            cnt = 0;
            TotalCnt = 0;

            CabinetName = inputObj.getValueOf("CabinetName");
            // The parameters are bound by position and out of order: 1 volume index, 2 client
            // site, 3 start date, 4 end date, 5 start index, 6 fetch count, 7 sort order, 8 order
            // type.
            cstmt = con.prepareCall("exec SQLGetVolBlockListForCompaction ?,?,?,?,?,?,?,?");
            // Short.parseShort throws NumberFormatException for an empty or out-of-range value
            // such as "40000", and the catch maps that to -1012.
            cstmt.setShort(1, Short.parseShort(inputObj.getValueOf("VolumeIndex")));
            cstmt.setShort(2, Short.parseShort(inputObj.getValueOf("ClientSite")));
            cstmt.setInt(5, Integer.parseInt(inputObj.getValueOf("StartIndex")));
            no_of_records_to_fetch = Integer.parseInt(inputObj.getValueOf("NoOfRecordsToFetch"));
            // The requested count is capped at the server batch size. For example, with a batch
            // size of 100, a request for 500 sends 100 and a request for 40 sends 40. A result of
            // 0 or less is sent as SQL NULL.
            int records_fetch_value = no_of_records_to_fetch<DatabaseTransactionServer.batchSize?no_of_records_to_fetch:DatabaseTransactionServer.batchSize;
            if ( records_fetch_value >0)
                cstmt.setInt(6, records_fetch_value);
            else
                cstmt.setNull(6, Types.INTEGER);
            // An empty date string is sent as SQL NULL instead of an empty string.
            String strValue = inputObj.getValueOf("StartDate");
            if (strValue.equals(""))
                cstmt.setNull(3, Types.CHAR);
            else
                cstmt.setString(3, strValue);
            strValue = inputObj.getValueOf("EndDate");
            if (strValue.equals(""))
                cstmt.setNull(4, Types.CHAR);
            else
                cstmt.setString(4, strValue);
            strValue = inputObj.getValueOf("SortOrder");
            if (strValue.equals(""))
                cstmt.setNull(7, Types.INTEGER);
            else
                cstmt.setString(7, strValue);
            cstmt.setString(8, inputObj.getValueOf("OrderType").trim());
            strValue = null;
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));
            cstmt.execute();

            // Retrieve first result set
            rs1 = cstmt.getResultSet();

            int intValue; // int attribute placeholder

            outBuf = new StringBuffer(500);
            outBuf.append(out.createOutputFile("NGOISGetVolBlockListForCompaction"));

            // The first result set carries the procedure's status in column 1. If that set is
            // missing or empty, rc stays 0.
            if (rs1 != null && rs1.next()) {
                rc = rs1.getInt(1);
                outBuf.append(out.writeValueOf("Status", String.valueOf(rc)));
            }

            // The Error element is written here, but the nonzero rc also triggers the throw in
            // finally, so this buffer is never returned.
            if (rc != 0) {
                outBuf.append(out.writeValueOf("Error", JTSDBError.getMessage(rc)));
            }

            // getMoreResults closes the current result set and returns false when the next result
            // is not a result set. In that case no Fragment elements are written.
            if (cstmt.getMoreResults()) {
                // Retrieve second result set
                rs2 = cstmt.getResultSet();
                outBuf.append("\n");

                // Append each row as XMLItem to the output buffer
                while (rs2.next()) {
                    outBuf.append("<Fragment>\n");

                    intValue = rs2.getInt(1);
                    outBuf.append(out.writeValueOf("Id", String.valueOf(intValue)));

                    strValue = rs2.getString(2);
                    // wasNull is checked right after getString so that trim is never called on a
                    // NULL path.
                    outBuf.append(out.writeValueOf("Path", rs2.wasNull() ? "" : strValue.trim()));

                    intValue = rs2.getInt(3);
                    outBuf.append(out.writeValueOf("SpaceFragment", String.valueOf(intValue)));

                    intValue = rs2.getInt(4);
                    outBuf.append(out.writeValueOf("CurrentOffset", String.valueOf(intValue)));

                    outBuf.append("</Fragment>\n");
                }
            }

            // The third result set holds the number of rows fetched in column 1 and the total
            // number of matching rows in column 2.
            if (cstmt.getMoreResults()) {
                rs2 = cstmt.getResultSet();

                if (rs2.next()) {
                    cnt=rs2.getInt(1);
                    outBuf.append(out.writeValueOf("NoOfRecordsFetched", String.valueOf(cnt)));
                    TotalCnt=rs2.getInt(2);
                    outBuf.append("\n");
                    outBuf.append(out.writeValueOf("TotalNoOfRecords", String.valueOf(TotalCnt)));
                }
            }


            outBuf.append("\n");
            // NoOfBlocks repeats the fetched count. It stays 0 when the third result set is absent
            // or has no row.
            outBuf.append(out.writeValueOf("NoOfBlocks", String.valueOf(cnt)));
            outBuf.append("\n");

            outBuf.append(out.closeOutputFile("NGOISGetVolBlockListForCompaction"));
        } // try
        catch (SQLException sqe) {

             // The catch order runs from specific to general. NumberFormatException has to come
             // before Exception because it is a subclass. The -1012 and -1001 paths leave errText
             // null.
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
            // Closing the statement also releases its open result set. A failure to close is
            // ignored so that it cannot replace the rc already set.
            try {
                if (cstmt != null) {
                    cstmt.close();
                    cstmt = null;
                }
            } catch (SQLException ign) {

            }

            // Throwing from finally turns both procedure errors and caught exceptions into the one
            // JTSException type that callers see.
            if (rc != 0) {
                throw new JTSException(rc, errText);
            }
        } // finally{
        return outBuf.toString();
    }  //execute
} // NGOISGetVolBlockListForCompaction
