/*
 * Finalises a document on a volume by calling ISOraDocPkg.DBFinaliseDoc with seven request values,
 * and returns the procedure's status together with the current lock owner and process id. execute
 * parses and binds the inputs in placeholder order, registers three outputs, runs the call under
 * the cabinet's query timeout, and writes the outputs through the generator. Exceptions are
 * logged, mapped to numeric codes, and thrown as JTSException from the finally block after the
 * statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class NGOISFinaliseDoc extends NGOServerInterface {
	
/**
 * The ten placeholders are seven inputs (1-7) followed by three outputs: 8 is the status, 9 is the
 * locking user and 10 is the process id.
 */
private static final String PROC_TO_EXECUTE ="{call ISOraDocPkg.DBFinaliseDoc(?,?,?,?,?,?,?,?,?,?)}";
    public String execute(Connection con, XMLParser xmlParserObject, XMLGenerator xmlGenObject) throws JTSException {
        int errCode = 0;
        String errDescription = null;
        StringBuffer xmlOutputBuffer = null;
        CallableStatement stmt = null;
        try {
            int status = 0;
            int errOccured = 0;
            String cabinetName = xmlParserObject.getValueOf("CabinetName");
            stmt = con.prepareCall(PROC_TO_EXECUTE);
            // The short inputs (VolumeIndex, ClientSite, CheckLock, ProcessId) must lie in
            // -32768..32767, and the int inputs (DocumentIndex, UserId) in the int range. For
            // example, DocumentIndex "3000000000" overflows int, throws NumberFormatException, and
            // is reported as -1012.
            stmt.setShort(1, Short.parseShort(xmlParserObject.getValueOf("VolumeIndex")));
            stmt.setShort(2, Short.parseShort(xmlParserObject.getValueOf("ClientSite")));
            stmt.setInt(3, Integer.parseInt(xmlParserObject.getValueOf("DocumentIndex")));
            // DocumentFlag is passed as raw text with no parsing or validation on this side.
            stmt.setString(4, xmlParserObject.getValueOf("DocumentFlag"));
            stmt.setShort(5, Short.parseShort(xmlParserObject.getValueOf("CheckLock")));
            stmt.setInt(6, Integer.parseInt(xmlParserObject.getValueOf("UserId")));
            stmt.setShort(7, Short.parseShort(xmlParserObject.getValueOf("ProcessId")));
            stmt.registerOutParameter(8, java.sql.Types.INTEGER);
            stmt.registerOutParameter(9, java.sql.Types.INTEGER);
            stmt.registerOutParameter(10, java.sql.Types.SMALLINT);
            stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            stmt.execute();
            xmlOutputBuffer = new StringBuffer(500);
            // The reply's root name is spelled NGOISFinalizeDoc, which differs from the class
            // name. The closing call below uses the same string, so the two stay matched.
            xmlOutputBuffer.append(xmlGenObject.createOutputFile("NGOISFinalizeDoc"));
            // A non-zero status adds an Error element, but it does not stop the lock outputs below
            // from being written.
            status = stmt.getInt(8);
            xmlOutputBuffer.append(xmlGenObject.writeValueOf("Status", String.valueOf(status)));
            if (status != 0)
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("Error", JTSDBError.getMessage(status)));

            // LockByUser and ProcessId are written for every status, so a caller can see who holds
            // the lock even when finalising was refused. Parameter 10 is read with getShort to
            // match its SMALLINT registration.
            xmlOutputBuffer.append(xmlGenObject.writeValueOf("LockByUser", String.valueOf(stmt.getInt(9))));
            xmlOutputBuffer.append(xmlGenObject.writeValueOf("ProcessId", String.valueOf(stmt.getShort(10))));
            xmlOutputBuffer.append(xmlGenObject.closeOutputFile("NGOISFinalizeDoc"));
        } catch (SQLException se) {
            ErrorLogger.getError(se);
            // Only the -1003 and -1000 paths supply a description. The -1012 and -1001 paths leave
            // it null.
            errCode = -1003;
            errDescription = se.getMessage();
        } catch (NumberFormatException ne) {
            ErrorLogger.getError(ne);
            errCode = -1012;
        } catch (NullPointerException ne) {
            ErrorLogger.getError(ne);
            errCode = -1001;
        } catch (Exception e) {
            ErrorLogger.getError(e);
            errCode = -1000;
            errDescription = e.toString();
        } catch (Error e) {
            ErrorLogger.getError(e);
            errCode = -1000;
            errDescription = e.toString();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException se1) {
            }
            // This throw after the close means the return only runs on the success path, where the
            // buffer exists.
            if (errCode != 0)
                throw new JTSException(errCode, errDescription);
        }
        return xmlOutputBuffer.toString();
    }
}
