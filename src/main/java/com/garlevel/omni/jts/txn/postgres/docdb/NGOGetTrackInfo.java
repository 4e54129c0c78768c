/*
 * Reads tracking information for an optional TrackNumber through PRTGetTrackInfo, which returns a
 * cursor name. The same statement variable is then reused to FETCH ALL from that cursor. The first
 * row yields a status and a character column that is read through a Reader in 512-character chunks
 * into TrackInfo. The transaction commits when the status is non-negative and rolls back
 * otherwise. Caught exceptions become JTSException codes in the finally block, which rolls back
 * only on error.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOGetTrackInfo extends NGOServerInterface {

    public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
        StringBuffer outputXml = null;
        PreparedStatement stmt = null;
        int iMainCode = 0;
        String sMainMessage = null;

        try {
            con.setAutoCommit(false);
            ResultSet rs1 = null;
            // result stays -1 when no row comes back, which leads to the rollback at the end.
            int result = -1;

            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            String buff = parser.getValueOf("TrackNumber");
            String sTrackInfo;

            Reader rdrTrackInfo;
            char[] charTrackInfo = null;

            stmt = con.prepareStatement("select PRTGetTrackInfo(?,?,?)");
            stmt.setInt(1, userDBId);
            stmt.setString(2, DatabaseTransactionServer.hostName);
            // An empty TrackNumber is bound as SQL NULL of type CHAR.
            if (buff.equals("")) {
                stmt.setNull(3, java.sql.Types.CHAR);
            } else {
                stmt.setString(3, buff);
            }
            stmt.execute();
            buff = null;
            result = -1;
            sTrackInfo = null;
            rs1 = stmt.getResultSet();

            outputXml = new StringBuffer(500);
            charTrackInfo = new char[512];
            outputXml.append(generator.createOutputFile("NGOGetTrackInfo"));
            if (rs1 != null) {
                if (rs1.next()) {
                    // the function returns the name of a cursor holding status and track info
                    String cursorName = rs1.getString(1);
                    stmt.close();
                    // Reusing stmt keeps one statement open at a time, and the finally block
                    // closes whichever statement it holds last. The cursor lives only within this
                    // transaction, which is why auto-commit is off.
                    stmt = con.prepareStatement("Fetch All In \"" + cursorName + "\"");
                    rs1 = stmt.executeQuery();
                    if (rs1 != null) {
                        if (rs1.next()) {
                            // The status is parsed without trimming. Non-numeric text aborts with
                            // -1012.
                            result = Integer.parseInt(rs1.getString(1));
                            outputXml.append(generator.writeValueOf("Status", String.valueOf(result)));
                            if (result < 0) {
                                // TrackInfo is still read and written after an Error.
                                outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(result)));
                            }
                            StringBuffer sbBuff = new StringBuffer();
                            rdrTrackInfo = rs1.getCharacterStream(2);
                            charTrackInfo = new char[512];
                            while ((rdrTrackInfo.read(charTrackInfo) != -1)) {
                                sbBuff.append(new String(charTrackInfo));
                                charTrackInfo = new char[512];
                            }
                            // An empty stream yields null rather than an empty string.
                            sTrackInfo = (sbBuff.length() > 0 ? sbBuff.toString() : null);
                        }
                    }
                } else {
                    sTrackInfo = null;
                }
            }
            outputXml.append(generator.writeValueOf("TrackInfo", (sTrackInfo != null) ? sTrackInfo.trim() : sTrackInfo));
            if (rs1 != null) {
                rs1.close();
                rs1 = null;
            }
            outputXml.append(generator.closeOutputFile("NGOGetTrackInfo"));
            sMainMessage = null;
            // Commit only for a non-negative status. A missing row or a negative status rolls
            // back.
            if (result >= 0) {
                con.commit();
            } else {
                con.rollback();
            }
        } catch (SQLException ex) {
            iMainCode = -1003;
            // When the driver reports error code 0, the message comes from JTSSQLError for the SQL
            // state, with the state appended in parentheses. These catch blocks do not log.
            if (ex.getErrorCode() == 0) {
                sMainMessage = (new JTSSQLError(ex.getSQLState()).getMessage())
                        + "(SQL State : " + ex.getSQLState() + ")";
            } else {
                sMainMessage = ex.getMessage();
            }
        } catch (NumberFormatException nfe) {
            iMainCode = -1012;
        } catch (NullPointerException nex) {
            iMainCode = -1001;
        } catch (Exception exception) {
            iMainCode = -1000;
            sMainMessage = exception.toString();
        } catch (java.lang.Error error) {
            iMainCode = -1000;
            sMainMessage = error.toString();
        } finally {
            try {
                if (iMainCode != 0) {
                    con.rollback();
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
                // A failed rollback or close replaces any earlier code and message with -1000.
                DatabaseTransactionServer.errorlog.debug("", e);
                iMainCode = -1000;
                sMainMessage = e.toString();
            }
            if (iMainCode != 0) {
                throw (new JTSException(iMainCode, sMainMessage));
            }
        }
        return outputXml.toString();
    }
}
