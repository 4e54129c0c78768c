/*
 * Resolves a volume name to its volume index through SQLGetVolumeId and returns the status and
 * index as XML. The name is the only parameter. It is sent as SQL NULL when empty and padded to
 * two characters when it has just one. Both the status and the index are read from the first row
 * of the first result set. A nonzero status or any caught failure becomes a JTSException in
 * finally.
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
import java.sql.Types;

/**
 * Overrides the execute function of NGOServerInterface and calls the stored
 * procedure SQLGetVolumeId to get the information.
 * Creates the output string from the information fetched and returns the same
 *
 *
 */

public class NGOISGetVolumeId extends NGOServerInterface {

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
            cstmt = con.prepareCall("exec SQLGetVolumeId ?");
            String voln = inputObj.getValueOf("VolumeName");
            // An empty name is sent as NULL. A one-character name such as "A" is sent as "A ". Any
            // longer name is sent unchanged.
            if (voln.equals(""))
                cstmt.setNull(1, Types.CHAR);
            else if (voln.length() != 1)
                cstmt.setString(1, voln);
            else
                cstmt.setString(1, voln + " ");
            voln = null;
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));
            cstmt.execute();

            // Retrieve first result set
            rs1 = cstmt.getResultSet();

            int intValue; // int attribute placeholder

            outBuf = new StringBuffer(500);
            outBuf.append(out.createOutputFile("NGOISGetVolumeId"));

            // The status comes from column 1 of the first row and stays 0 if there is no row.
            if (rs1 != null && rs1.next()) {
                rc = rs1.getInt(1);
                outBuf.append(out.writeValueOf("Status", String.valueOf(rc)));
            }

            if (rc != 0) {
                outBuf.append(out.writeValueOf("Error", JTSDBError.getMessage(rc)));
            }

            // The index is read from column 2 of that same row and widened from short to int.
            intValue = rs1.getShort(2);
            outBuf.append(out.writeValueOf("VolumeIndex", String.valueOf(intValue)));
            outBuf.append(out.closeOutputFile("NGOISGetVolumeId"));
        } // try
        catch (SQLException sqe) {


            // Each failure type sets its own negative rc. The -1012 and -1001 cases carry no error
            // text.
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
            // The statement is closed before any throw. A close failure is ignored so that rc is
            // preserved.
            try {
                if (cstmt != null) {
                    cstmt.close();
                    cstmt = null;
                }

            } catch (SQLException ign) {

            }

            // Only an rc of 0 reaches the return. A nonzero procedure status is reported as a
            // JTSException even though an Error element was already written.
            if (rc != 0) {
                throw new JTSException(rc, errText);
            }
        } // finally{
	return outBuf.toString();
    }  //execute
} // NGOISGetVolumeId
