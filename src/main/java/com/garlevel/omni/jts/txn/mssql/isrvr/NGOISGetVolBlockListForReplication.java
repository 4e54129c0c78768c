/*
 * Lists the block ids of one volume that take part in replication between a home site and a
 * replica site, and returns them as XML. The three request values are parsed as shorts and passed
 * to SQLGetVolBlockListForReplication. The results are then read in a fixed order: a status row,
 * one VolBlock element per id inside a VolBlocks wrapper, and a row holding the block count. A
 * nonzero status or any caught failure ends in a JTSException thrown from finally.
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
 * procedure SQLGetVolBlockListForReplication to get the information.
 * Creates the output string from the information fetched and returns the same
 *
 *
 */

public class NGOISGetVolBlockListForReplication extends NGOServerInterface {

    public String execute(Connection con, XMLParser inputObj, XMLGenerator out) throws JTSException {

        CallableStatement cstmt = null; // Stored procedure call
        int rc = 0; // Return Code
        String errText = null; // Error text string
        StringBuffer outBuf = null; // Buffer for response XML

        ResultSet rs1 = null,  rs2 = null; // ResultSet instances

        int cnt; // VolBlock count

        String CabinetName ;

        try {

            outBuf = null;
            cnt = 0;

            CabinetName = inputObj.getValueOf("CabinetName");
            // The three positional parameters are the volume index, the home site and the replica
            // site, in that order. An empty or out-of-range value fails in parseShort and maps to
            // -1012.
            cstmt = con.prepareCall("exec SQLGetVolBlockListForReplication ?,?,?");
            cstmt.setShort(1, Short.parseShort(inputObj.getValueOf("VolumeIndex")));
            cstmt.setShort(2, Short.parseShort(inputObj.getValueOf("HomeSite")));
            cstmt.setShort(3, Short.parseShort(inputObj.getValueOf("ReplicaSite")));
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));
            cstmt.execute();

            // Retrieve first result set
            rs1 = cstmt.getResultSet();

            int intValue; // int attribute placeholder

            outBuf = new StringBuffer(500);
            outBuf.append(out.createOutputFile("NGOISGetVolBlockListForReplication"));

            // The status comes from column 1 of the first result set. It stays 0 if that set is
            // missing or has no row.
            if (rs1 != null && rs1.next()) {
                rc = rs1.getInt(1);
                outBuf.append(out.writeValueOf("Status", String.valueOf(rc)));
            }

            // The Error element is appended, but a nonzero rc makes the finally block throw, so
            // this XML is discarded.
            if (rc != 0) {
                outBuf.append(out.writeValueOf("Error", JTSDBError.getMessage(rc)));
            }

            // Whenever a second result set exists, the VolBlocks wrapper is written even if it has
            // no rows, giving an empty "<VolBlocks>\n</VolBlocks>\n" pair.
            if (cstmt.getMoreResults()) {
                // Retrieve second result set
                rs2 = cstmt.getResultSet();
                outBuf.append("<VolBlocks>\n");

                // Append each row as XMLItem to the output buffer
                while (rs2.next()) {
                    outBuf.append("<VolBlock>\n");
                    intValue = rs2.getInt(1);
                    outBuf.append(out.writeValueOf("Id", String.valueOf(intValue)));
                    outBuf.append("</VolBlock>\n");
                }

                outBuf.append("</VolBlocks>\n");
            }

            // getMoreResults closes the id list and moves on to the count row. NoOfBlocks is
            // omitted entirely when that set is missing or empty.
            if (cstmt.getMoreResults()) {
                // Retrieve third result set
                rs2 = cstmt.getResultSet();
                if (rs2.next()) {
                    cnt = rs2.getInt(1);
                    outBuf.append(out.writeValueOf("NoOfBlocks", String.valueOf(cnt)));
                }
            }

            outBuf.append(out.closeOutputFile("NGOISGetVolBlockListForReplication"));
        } // try
        catch (SQLException sqe) {


            // SQL failures map to -1003 with the driver message, bad numbers map to -1012, null
            // dereferences map to -1001, and everything else maps to -1000 with its toString text.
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
            // Any error while closing is swallowed so that it cannot hide the rc already set.
            try {
                if (cstmt != null) {
                    cstmt.close();
                    cstmt = null;
                }
            } catch (SQLException ign) {

            }

            // The result is returned below only when rc is 0. In that case outBuf was fully built,
            // because every failure path sets rc to a nonzero value.
            if (rc != 0) {
                throw new JTSException(rc, errText);
            }
        } // finally{

	return outBuf.toString();
    }  //execute
} // NGOISGetVolBlockListForReplication
