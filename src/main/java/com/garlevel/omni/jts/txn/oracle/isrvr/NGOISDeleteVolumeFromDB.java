/*
 * Deletes a volume's database record by calling the stored procedure
 * ISOraVolumePkg.DBDeleteVolumeFromDB with the request's VolumeIndex, and returns the procedure's
 * integer status as an XML reply. execute reads the inputs from the parser, binds them, runs the
 * call under the cabinet's query timeout, then builds the reply through the generator. Any
 * exception is logged and turned into a numeric code, and the finally block closes the statement
 * before throwing JTSException with that code.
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

public class NGOISDeleteVolumeFromDB extends NGOServerInterface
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
            int status = 0;
            int errOccured = 0;
            String cabinetName = xmlParserObject.getValueOf("CabinetName");
            stmt=con.prepareCall("{call ISOraVolumePkg.DBDeleteVolumeFromDB(?,?)}");
            // VolumeIndex must parse as a short (-32768..32767). A value such as "40000" or "abc"
            // throws NumberFormatException, which is reported as code -1012.
            stmt.setShort(1,Short.parseShort(xmlParserObject.getValueOf("VolumeIndex")));
            stmt.registerOutParameter(2,java.sql.Types.INTEGER);
            // The timeout is looked up by cabinet name, so CabinetName picks which configured
            // limit applies to this call.
            stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            stmt.execute();
            xmlOutputBuffer = new StringBuffer(500);
            xmlOutputBuffer.append(xmlGenObject.createOutputFile("NGOISDeleteVolumeFromDB"));
            // Out parameter 2 can only be read after execute. A status of 0 means success, and any
            // other value adds an Error element with the text JTSDBError gives for that status.
            status = stmt.getInt(2);
            xmlOutputBuffer.append(xmlGenObject.writeValueOf("Status",String.valueOf(status)));
            if(status != 0)
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("Error",JTSDBError.getMessage(status)));
            xmlOutputBuffer.append(xmlGenObject.closeOutputFile("NGOISDeleteVolumeFromDB"));
        }
        catch(SQLException se)
        {
            ErrorLogger.getError(se);
            // Only this code and -1000 carry a description. -1012 and -1001 reach JTSException
            // with a null description.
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
                {
                    stmt.close();
                    stmt = null;
                }
            }
            catch(SQLException se1) { }
            // The throw comes after the close, so the statement is released on every path. The
            // return below runs only when no catch ran, which is also the only case in which
            // xmlOutputBuffer was built.
            if(errCode != 0)
                throw new JTSException(errCode,errDescription);
        }
        return xmlOutputBuffer.toString();
    }
}
