/*
 * Ends a user's cabinet session by calling PRTDisconnectCabinet with the server host name and the
 * request's UserDBId, under the query timeout configured for the request's CabinetName. The
 * procedure has no output parameter, so success is judged only by the call returning without an
 * exception. Failures are logged and mapped to main codes: -1003 for SQL errors, -1012 for a bad
 * number, -1001 for a null reference and -1000 for anything else. Each is thrown as a JTSException
 * once the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class NGODisconnectCabinet extends NGOServerInterface {
    public NGODisconnectCabinet() {}
    
    public String execute(Connection con, XMLParser sarParser, XMLGenerator sarGenerator) throws JTSException {
        StringBuffer sb = null;
        CallableStatement cs = null;
        int mainCode = 0;
        String description = null;

        try {
            int currentUserID = Integer.parseInt(sarParser.getValueOf("UserDBId"));
            cs = con.prepareCall("{call PRTDisconnectCabinet(?,?)}");
            cs.setString(1,DatabaseTransactionServer.hostName);
            cs.setInt(2,currentUserID);
            
            // query timeout is configured per cabinet
    		cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sarParser.getValueOf("CabinetName")));
    		
            cs.execute();
            // Status is always reported as 0 here, because nothing is read back from the
            // procedure.
            int retCode = 0;

            sb = new StringBuffer();
            sb.append(sarGenerator.createOutputFile("NGODisconnectCabinet"));
            sb.append(sarGenerator.writeValueOf("Status", String.valueOf(retCode)));
            sb.append(sarGenerator.closeOutputFile("NGODisconnectCabinet"));

        }catch (SQLException sq) {
            DatabaseTransactionServer.errorlog.debug("", sq);
            mainCode = -1003;
            // An SQLException with vendor error code 0 is described by JTSSQLError from its SQL
            // state, giving text shaped like "<message>(SQL State : <state>)"; otherwise the
            // driver's own message is used.
            if (sq.getErrorCode() == 0) {
                description = new JTSSQLError(sq.getSQLState()).getMessage()+ "(SQL State : "+ sq.getSQLState() + ")";
            } else {
                description = sq.getMessage();
            }
        } catch (NumberFormatException ne) {
            DatabaseTransactionServer.errorlog.debug("", ne);
            mainCode = -1012;
        } catch (NullPointerException ne) {
            DatabaseTransactionServer.errorlog.debug("", ne);
            mainCode = -1001;
        } catch (Exception ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            mainCode = -1000;
            description = ex.toString();
        }catch (Error err) {
            DatabaseTransactionServer.errorlog.debug("", err);
            mainCode = -1000;
            description = err.toString();
        } finally {
            try {
                if (cs != null) {
                    cs.close();
                }
            } catch (Exception e) {}
            // The throw runs after close, so the statement is released on both paths; when it
            // fires, sb may still be null and the return below is never reached.
            if (mainCode != 0) {
                throw new JTSException(mainCode, description);
            }
        }
        return sb.toString();
    }
}
