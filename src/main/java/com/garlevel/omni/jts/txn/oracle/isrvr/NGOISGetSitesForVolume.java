/*
 * Lists the sites that hold one volume, given its index in the request, and writes them as an XML
 * reply. A stored procedure returns a site count, a cursor and a status. The execute method parses
 * the index, sets a per-cabinet timeout, runs the call, and writes Status and NoOfSites before
 * reading any rows. Failures are logged and rethrown as a JTSException with a numeric code once
 * the statement is closed.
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

public class NGOISGetSitesForVolume extends NGOServerInterface
{

    public NGOISGetSitesForVolume()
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
            int siteCount = 0;
            int status = 0;
            String cabinetName = xmlparser.getValueOf("CabinetName");
            callablestatement = connection.prepareCall("{call ISOraReportPkg.DBGetSitesForVolume(?,?,?,?)}");
            // An index that is null, non-numeric or outside the short range, such as 40000, throws
            // NumberFormatException, and the call fails with -1012.
            callablestatement.setShort(1, Short.parseShort(xmlparser.getValueOf("VolumeIndex")));
            callablestatement.registerOutParameter(2, Types.INTEGER);
            callablestatement.registerOutParameter(3, oracle.jdbc.OracleTypes.CURSOR);
            callablestatement.registerOutParameter(4, Types.INTEGER);
            callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            callablestatement.execute();
            stringbuffer = new StringBuffer(500);
            stringbuffer.append(xmlgenerator.createOutputFile("NGOISGetSitesForVolume"));
            // Status is output 4 and the count is output 2, and both are read by position.
            // NoOfSites is written even when the status is non-zero.
            status = callablestatement.getInt(4);
            stringbuffer.append(xmlgenerator.writeValueOf("Status", String.valueOf(status)));
            if(status != 0)
                stringbuffer.append(xmlgenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
            siteCount = callablestatement.getInt(2);
            stringbuffer.append(xmlgenerator.writeValueOf("NoOfSites", String.valueOf(siteCount)));
            // Rows are read only when the status is 0 and the count is positive. With status 0 and
            // a count of 0, no ISSite element is written, whatever the cursor holds. When rows are
            // read, the cursor sets how many there are, not siteCount.
            if(status == 0 && siteCount > 0)
            {
                ResultSet resultset =(ResultSet) callablestatement.getObject(3);
                if(resultset != null)
                {
                    while(resultset.next())
                    {
                        // ISSite elements are appended directly, with no enclosing list element.
                        stringbuffer.append("<ISSite>\n");
                        stringbuffer.append(xmlgenerator.writeValueOf("Id", String.valueOf(resultset.getShort(1))));
                        String value = resultset.getString(2);
                        // Each wasNull check must directly follow the getString it refers to. Null
                        // strings become empty, and null numbers read by getShort become "0".
                        stringbuffer.append(xmlgenerator.writeValueOf("Path", resultset.wasNull() ? "" : value.trim()));
                        stringbuffer.append(xmlgenerator.writeValueOf("PortId", String.valueOf(resultset.getShort(3))));
                        value = resultset.getString(4);
                        stringbuffer.append(xmlgenerator.writeValueOf("DefaultVolPath", resultset.wasNull() ? "" : value.trim()));
                        stringbuffer.append("</ISSite>\n");
                    }
                    resultset.close();
                }
            }
            stringbuffer.append(xmlgenerator.closeOutputFile("NGOISGetSitesForVolume"));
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
