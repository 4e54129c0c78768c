/*
 * Finalises a volume through the stored procedure ISOraVolumePkg.DBFinaliseVolume, keyed by
 * VolumeIndex, and returns the procedure's status as an XML reply. execute binds the parsed index,
 * registers one integer output, runs the call under the cabinet's query timeout, and writes Status
 * plus an Error text for a non-zero result. Failures are logged, mapped to numeric codes and
 * thrown as JTSException from the finally block once the statement is closed.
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

public class NGOISFinaliseVolume extends NGOServerInterface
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
            stmt=con.prepareCall("{call ISOraVolumePkg.DBFinaliseVolume(?,?)}");
            // VolumeIndex must parse as a short. Input such as "32768" is one past the maximum,
            // throws NumberFormatException, and ends as code -1012.
            stmt.setShort(1,Short.parseShort(xmlParserObject.getValueOf("VolumeIndex")));
            stmt.registerOutParameter(2,java.sql.Types.INTEGER);
            // The query timeout is chosen by CabinetName and must be set before execute to take
            // effect for this call.
            stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            stmt.execute();
            xmlOutputBuffer = new StringBuffer(500);
            xmlOutputBuffer.append(xmlGenObject.createOutputFile("NGOISFinaliseVolume"));
            // Parameter 2 is the procedure's result code, where 0 means success. For any other
            // value, JTSDBError supplies the text of the Error element.
            status = stmt.getInt(2);
            xmlOutputBuffer.append(xmlGenObject.writeValueOf("Status",String.valueOf(status)));
            if(status != 0)
                xmlOutputBuffer.append(xmlGenObject.writeValueOf("Error",JTSDBError.getMessage(status)));
            xmlOutputBuffer.append(xmlGenObject.closeOutputFile("NGOISFinaliseVolume"));
        }
        catch(SQLException se)
        {
            ErrorLogger.getError(se);
            // Database errors keep the driver's message as the description. The number-format and
            // null-pointer cases pass none.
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
            // The code is thrown only after the statement is closed, so the return below runs only
            // when the reply was fully built.
            if(errCode != 0)
                throw new JTSException(errCode,errDescription);
        }
        return xmlOutputBuffer.toString();
    }
}
