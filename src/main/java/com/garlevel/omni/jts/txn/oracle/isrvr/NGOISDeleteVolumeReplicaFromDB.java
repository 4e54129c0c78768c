/*
 * Deletes one volume replica record through ISOraVolumePkg.DBDeleteVolumeReplicaFromDB, keyed by
 * VolumeIndex and RemoteSite, and reports the procedure's status in an XML reply. execute binds
 * the two parsed shorts, registers the status output, runs the call under the cabinet's query
 * timeout, and writes Status plus an Error text when the status is non-zero. Failures are logged,
 * mapped to numeric codes and thrown as JTSException from the finally block once the statement is
 * closed.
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

public class NGOISDeleteVolumeReplicaFromDB extends NGOServerInterface
{

    public String execute(Connection con, XMLParser xmlParserObject, XMLGenerator xmlGenObject)
        throws JTSException
    {
        int errCode = 0;
        String errDescription = null;
        StringBuffer xmlOutputBuffer = null;
        CallableStatement stmt = null;
        try
        {
            int status=0;
            int errOccured=0;
            String cabinetName = xmlParserObject.getValueOf("CabinetName");
            stmt=con.prepareCall("{call ISOraVolumePkg.DBDeleteVolumeReplicaFromDB(?,?,?)}");
            // Both VolumeIndex and RemoteSite must fit in a short. For example, RemoteSite "70000"
            // throws NumberFormatException and ends as code -1012, before any database call is
            // made.
            stmt.setShort(1,Short.parseShort(xmlParserObject.getValueOf("VolumeIndex")));
            stmt.setShort(2,Short.parseShort(xmlParserObject.getValueOf("RemoteSite")));
            stmt.registerOutParameter(3,java.sql.Types.INTEGER);
            // The timeout comes from the per-cabinet server setting, so it is applied before
            // execute.
            stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            stmt.execute();
            xmlOutputBuffer = new StringBuffer(500);
            xmlOutputBuffer.append(xmlGenObject.createOutputFile("NGOISDeleteVolumeReplicaFromDB"));
            // The status is read from parameter 3, the only registered output. Its position must
            // stay in step with the three placeholders in the call string.
            status=stmt.getInt(3);
            xmlOutputBuffer.append(xmlGenObject.writeValueOf("Status",String.valueOf(status)));
            if(status!=0)
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("Error",JTSDBError.getMessage(status)));
            xmlOutputBuffer.append(xmlGenObject.closeOutputFile("NGOISDeleteVolumeReplicaFromDB"));
        }
        catch(SQLException se)
        {
            ErrorLogger.getError(se);
            // Driver failures keep the SQLException message as the description. The parse and
            // null-pointer cases below pass no description.
            errCode = -1003;
            errDescription = se.getMessage();
        }
        catch(NumberFormatException ne)
        {
            ErrorLogger.getError(ne);
            errCode = -1012;
        }
        catch(NullPointerException ne)
        {
            ErrorLogger.getError(ne);
            errCode = -1001;
        }
        catch(Exception e)
        {
            ErrorLogger.getError(e);
            errCode = -1000;
            errDescription = e.toString();
        }
        catch(Error e)
        {
            ErrorLogger.getError(e);
            errCode = -1000;
            errDescription = e.toString();
        }
        finally
        {
            try
            {
                if(stmt != null)
                    stmt.close();
                {
                    stmt = null;
                }
            }
            catch(SQLException se1) { }
            // Any non-zero code is thrown here, so the return that follows only runs after a
            // complete reply has been built.
            if(errCode != 0)
                throw new JTSException(errCode,errDescription);
        }
        return xmlOutputBuffer.toString();
    }
}
