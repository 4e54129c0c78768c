/*
 * Fetches the details of one volume block and returns them as an XML reply. The request supplies
 * the volume, client site, block, user and process ids, and these feed a stored procedure with
 * five inputs and ten outputs. The execute method parses the inputs, sets a per-cabinet query
 * timeout, runs the call, then reads the outputs by position into tagged values. Any failure is
 * logged and turned into a JTSException with a numeric code, thrown only after the statement is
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
import java.sql.Types;

public class NGOISGetMoveVolBlockInfo extends NGOServerInterface
{
    public NGOISGetMoveVolBlockInfo()
    {
    }

    /**
     * Returns the reply text only on success. The finally block throws whenever errorCode was set,
     * so the return is reached only when the try block finished and the buffer is non-null.
     */
    public String execute(Connection connection, XMLParser xmlparser, XMLGenerator xmlgenerator)
        throws JTSException
    {
        int errorCode = 0;
        String errorMessage = null;
        StringBuffer stringbuffer = null;
        CallableStatement callablestatement = null;
        try
        {
            int status = 0;
            String cabinetName = xmlparser.getValueOf("CabinetName");
            callablestatement = connection.prepareCall("{call ISOraReportPkg.DBGetMoveVolBlockInfo(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            // A value that is null, is not a number, or does not fit a short throws
            // NumberFormatException and becomes -1012 with no message. For example, 40000 for
            // VolumeIndex does not fit a short.
            callablestatement.setShort(1, Short.parseShort(xmlparser.getValueOf("VolumeIndex")));
            callablestatement.setShort(2, Short.parseShort(xmlparser.getValueOf("ClientSite")));
            callablestatement.setInt(3, Integer.parseInt(xmlparser.getValueOf("VolBlockId")));
            callablestatement.setInt(4, Integer.parseInt(xmlparser.getValueOf("UserId")));
            callablestatement.setShort(5, Short.parseShort(xmlparser.getValueOf("ProcessId")));
            // The order of out parameters 6 to 15 must match the procedure signature, because the
            // reads below go by position.
            callablestatement.registerOutParameter(6, Types.CHAR);
            callablestatement.registerOutParameter(7, Types.CHAR);
            callablestatement.registerOutParameter(8, Types.SMALLINT);
            callablestatement.registerOutParameter(9, Types.CHAR);
            callablestatement.registerOutParameter(10, Types.SMALLINT);
            callablestatement.registerOutParameter(11, Types.SMALLINT);
            callablestatement.registerOutParameter(12, Types.SMALLINT);
            callablestatement.registerOutParameter(13, Types.INTEGER);
            callablestatement.registerOutParameter(14, Types.INTEGER);
            callablestatement.registerOutParameter(15, Types.SMALLINT);
            // The timeout, in seconds under JDBC, is set before execute so that it applies to this
            // call.
            callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            callablestatement.execute();
            stringbuffer = new StringBuffer(500);
            stringbuffer.append(xmlgenerator.createOutputFile("NGOISGetMoveVolBlockInfo"));
            // Status comes from output 13. A non-zero status adds an Error tag, but the other
            // outputs are still written, so they mean little unless Status is 0.
            status = callablestatement.getInt(13);
            stringbuffer.append(xmlgenerator.writeValueOf("Status", String.valueOf(status)));
            if(status != 0)
                stringbuffer.append(xmlgenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
            String value = callablestatement.getString(6);
            // wasNull reports on the most recent getter, so it must directly follow getString(6).
            // A null path is passed on as null, while a null Version below becomes an empty
            // string.
            stringbuffer.append(xmlgenerator.writeValueOf("OldVolumeBlockPath", callablestatement.wasNull() ? null : value.trim()));
            value = callablestatement.getString(7);
            stringbuffer.append(xmlgenerator.writeValueOf("SiteAddress", callablestatement.wasNull() ? null : value.trim()));
            // getShort and getInt return 0 for SQL NULL, so a null port, header, disk, volume or
            // user id shows as "0".
            stringbuffer.append(xmlgenerator.writeValueOf("PortId", String.valueOf(callablestatement.getShort(8))));
            value = callablestatement.getString(9);
            stringbuffer.append(xmlgenerator.writeValueOf("Version", callablestatement.wasNull() ? "" : value.trim()));
            stringbuffer.append(xmlgenerator.writeValueOf("VolBlockHeader", String.valueOf(callablestatement.getShort(10))));
            stringbuffer.append(xmlgenerator.writeValueOf("DiskId", String.valueOf(callablestatement.getShort(11))));
            stringbuffer.append(xmlgenerator.writeValueOf("OldVolumeId", String.valueOf(callablestatement.getShort(12))));
            stringbuffer.append(xmlgenerator.writeValueOf("LockByUser", String.valueOf(callablestatement.getInt(14))));
            stringbuffer.append(xmlgenerator.writeValueOf("ProcessId", String.valueOf(callablestatement.getShort(15))));
            stringbuffer.append(xmlgenerator.closeOutputFile("NGOISGetMoveVolBlockInfo"));
        }
        catch(SQLException sqlexception)
        {
            // Failures map to codes. SQL errors give -1003 with the driver message. Bad numbers
            // give -1012 and null references give -1001, both with no message. Anything else,
            // including Errors, gives -1000 with the exception text.
            ErrorLogger.getError(sqlexception);
            errorCode = -1003;
            errorMessage = sqlexception.getMessage();
        }
        catch(NumberFormatException numberformatexception)
        {
            ErrorLogger.getError(numberformatexception);
            errorCode = -1012;
        }
        catch(NullPointerException nullpointerexception)
        {
            ErrorLogger.getError(nullpointerexception);
            errorCode = -1001;
        }
        catch(Exception exception)
        {
            ErrorLogger.getError(exception);
            errorCode = -1000;
            errorMessage = exception.toString();
        }
        catch(Error error)
        {
            ErrorLogger.getError(error);
            errorCode = -1000;
            errorMessage = error.toString();
        }
        finally
        {
            try
            {
                if(callablestatement != null)
                {
                    // A failure while closing is ignored so that it cannot replace the code
                    // recorded above.
                    callablestatement.close();
                }
            }
            catch(SQLException sqlexception1) { }
            if(errorCode != 0)
                throw new JTSException(errorCode, errorMessage);
        }
        return stringbuffer.toString();
    }
}
