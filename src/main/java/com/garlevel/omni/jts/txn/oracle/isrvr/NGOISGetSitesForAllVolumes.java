/*
 * Lists, for every volume, the sites that hold it and builds an XML reply from the rows. A stored
 * procedure returns a status and a cursor. The execute method sets a per-cabinet timeout, runs the
 * call and writes the status. It reads the cursor only when that status is 0. Failures are logged
 * and, after the statement is closed, rethrown as a JTSException with a numeric code.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISGetSitesForAllVolumes extends NGOServerInterface
{

    public NGOISGetSitesForAllVolumes()
    {
    }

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
            callablestatement = connection.prepareCall("{call ISOraReportPkg.DBGetSitesForAllVolumes(?,?)}");
            callablestatement.registerOutParameter(1, Types.INTEGER);
           callablestatement.registerOutParameter(2, oracle.jdbc.OracleTypes.CURSOR);
            callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            callablestatement.execute();
            stringbuffer = new StringBuffer(500);
            stringbuffer.append(xmlgenerator.createOutputFile("NGOISGetSitesForAllVolumes"));
            // Output 1 is the status. A non-zero value writes an Error message in place of the
            // list, and no rows are read.
            status = callablestatement.getInt(1);
            stringbuffer.append(xmlgenerator.writeValueOf("Status", String.valueOf(status)));
            if(status != 0)
            {
                stringbuffer.append(xmlgenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
            } else
            {
                ResultSet resultset =(ResultSet) callablestatement.getObject(2);
                // If the cursor is null, the reply has no VolumeReplicas element at all. An empty
                // cursor gives an empty one.
                if(resultset != null)
                {
                    stringbuffer.append("<VolumeReplicas>\n");
                    while(resultset.next())
                    {
                        stringbuffer.append("<ISVolReplica>\n");
                        // getShort returns 0 for SQL NULL, so a null volume index, site id or port
                        // id appears as "0".
                        stringbuffer.append(xmlgenerator.writeValueOf("VolumeIndex", String.valueOf(resultset.getShort(1))));
                        stringbuffer.append(xmlgenerator.writeValueOf("SiteId", String.valueOf(resultset.getShort(2))));
                        String value = resultset.getString(3);
                        // wasNull refers to the getString call just before it, which is why each
                        // string column is first read into value. A null address or path becomes
                        // an empty string.
                        stringbuffer.append(xmlgenerator.writeValueOf("SiteAddress", resultset.wasNull() ? "" : value.trim()));
                        stringbuffer.append(xmlgenerator.writeValueOf("PortId", String.valueOf(resultset.getShort(4))));
                        value = resultset.getString(5);
                        stringbuffer.append(xmlgenerator.writeValueOf("DefaultVolumePath", resultset.wasNull() ? "" : value.trim()));
                        stringbuffer.append("</ISVolReplica>\n");
                    }
                    stringbuffer.append("</VolumeReplicas>\n");
                    resultset.close();
                }
            }
            stringbuffer.append(xmlgenerator.closeOutputFile("NGOISGetSitesForAllVolumes"));
        }
        catch(SQLException sqlexception)
        {
            // SQL errors give -1003 with the driver message. Bad numbers give -1012 and null
            // references give -1001, both with no message. Anything else gives -1000 with the
            // exception text.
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
                    // Close failures are swallowed so that the recorded error code is the one
                    // reported.
                    callablestatement.close();
                }
            }
            catch(SQLException sqlexception1) { }
            // Because this throws, the return below is reached only on success, when the buffer is
            // non-null.
            if(errorCode != 0)
                throw new JTSException(errorCode, errorMessage);
        }
        return stringbuffer.toString();
    }
}
