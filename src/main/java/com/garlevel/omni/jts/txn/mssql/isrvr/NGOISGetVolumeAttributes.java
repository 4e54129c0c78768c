/*
 * Fetches the attributes of one volume, selected by its index, from SQLGetVolumeAttributes and
 * returns them as XML. The status and all of the attributes are read from the single row of the
 * first result set. Text columns are trimmed, and NULL text columns are mapped through wasNull. A
 * nonzero status or any caught failure leads to a JTSException from finally.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Overrides the execute function of NGOServerInterface and calls the stored
 * procedure SQLGetVolumeAttributes to get the information.
 * Creates the output string from the information fetched and returns the same
 *
 *
 */

public class NGOISGetVolumeAttributes extends NGOServerInterface {

    public String execute(Connection con, XMLParser inputObj, XMLGenerator out) throws JTSException {

        CallableStatement cstmt = null; // Stored procedure call
        int rc = 0; // Return Code
        String errText = null; // Error text string
        StringBuffer outBuf = null; // Buffer for response XML

        ResultSet rs1 = null;   // ResultSet instances

        String CabinetName ;

        try {

            outBuf = null;

            CabinetName = inputObj.getValueOf("CabinetName");
            cstmt = con.prepareCall("exec SQLGetVolumeAttributes ?");
            // VolumeIndex must parse as a short. An empty or out-of-range value throws
            // NumberFormatException and maps to -1012.
            cstmt.setShort(1, Short.parseShort(inputObj.getValueOf("VolumeIndex")));

            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));
            cstmt.execute();

            // Retrieve first result set
            rs1 = cstmt.getResultSet();

            int intValue; // int attribute placeholder
            String strValue; // String attribute placeholder

            outBuf = new StringBuffer(500);
            outBuf.append(out.createOutputFile("NGOISGetVolumeAttributes"));

            if (rs1 != null && rs1.next()) {
                rc = rs1.getInt(1);
                outBuf.append(out.writeValueOf("Status", String.valueOf(rc)));
            }

            if (rc != 0) {
                outBuf.append(out.writeValueOf("Error", JTSDBError.getMessage(rc)));
            }

            // Columns 2 to 7 are read from the same row that next() positioned for the status, so
            // no further result set is consulted. The short columns are widened to int before they
            // are written.
            intValue = rs1.getShort(2);
            outBuf.append(out.writeValueOf("PreferredSiteId", String.valueOf(intValue)));

            strValue = rs1.getString(3);
            // wasNull refers to the column just read, so each check has to follow its own
            // getString call directly.
            outBuf.append(out.writeValueOf("SiteName", rs1.wasNull() ? "" : strValue.trim()));

            strValue = rs1.getString(4);
            outBuf.append(out.writeValueOf("VolumeName", rs1.wasNull() ? "" : strValue.trim()));

            intValue = rs1.getShort(5);
            outBuf.append(out.writeValueOf("VolBlockSize", String.valueOf(intValue)));

            strValue = rs1.getString(6);
            // Unlike the other text columns, a NULL replication type is passed to writeValueOf as
            // null rather than as an empty string.
            outBuf.append(out.writeValueOf("ReplicationType", rs1.wasNull() ? null :  strValue.trim()));
            strValue = rs1.getString(7);
            outBuf.append(out.writeValueOf("DefaultVolumePath", rs1.wasNull() ? "" : strValue.trim()));
            outBuf.append(out.closeOutputFile("NGOISGetVolumeAttributes"));
        } // try
        catch (SQLException sqe) {


            // SQL errors map to -1003, bad numbers to -1012, null dereferences to -1001, and other
            // exceptions and errors to -1000.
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
            // The statement is closed on every path. A failure to close is ignored so that it
            // cannot override rc.
            try {
                if (cstmt != null) {
                    cstmt.close();
                    cstmt = null;
                }

            } catch (SQLException ign) {

            }

            // A nonzero procedure status also throws here, so callers receive either a full
            // success response or a JTSException.
            if (rc != 0) {
                throw new JTSException(rc, errText);
            }
        } // finally{

	return outBuf.toString();
    }  //execute
} // NGOISGetVolumeAttributes
