/*
 * Lists all known sites and writes them as an XML reply. A stored procedure returns a site count,
 * a cursor of sites and a status. The execute method sets a per-cabinet timeout, runs the call,
 * and writes Status and NoOfSites. It reads the cursor into a List element only when the status is
 * 0 and the count is positive. Failures are logged and rethrown as a JTSException with a numeric
 * code once the statement is closed.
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

public class NGOISGetSitesList extends NGOServerInterface
{

    public NGOISGetSitesList()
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
            callablestatement = connection.prepareCall("{call ISOraReportPkg.DBGetSitesList(?,?,?)}");
            // The outputs are the count (1), the cursor (2) and the status (3). The reads below
            // use these positions, so they must match the procedure.
            callablestatement.registerOutParameter(1, Types.INTEGER); 
            callablestatement.registerOutParameter(2, oracle.jdbc.OracleTypes.CURSOR);
            callablestatement.registerOutParameter(3, Types.INTEGER);
            callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            callablestatement.execute();
            stringbuffer = new StringBuffer(500);
            stringbuffer.append(xmlgenerator.createOutputFile("NGOISGetSitesList"));
            status = callablestatement.getInt(3);
            stringbuffer.append(xmlgenerator.writeValueOf("Status", String.valueOf(status)));
            // A non-zero status adds an Error message, and NoOfSites is still written from output
            // 1.
            if(status != 0)
                stringbuffer.append(xmlgenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
            siteCount = callablestatement.getInt(1);
            stringbuffer.append(xmlgenerator.writeValueOf("NoOfSites", String.valueOf(siteCount)));
            // With status 0 and a count of 0, no List element is written even if the cursor has
            // rows. A null cursor also leaves it out.
            if(status == 0 && siteCount > 0)
            {
                ResultSet resultset = (ResultSet)callablestatement.getObject(2);
                if(resultset != null)
                {
                    stringbuffer.append("<List>\n");
                    while(resultset.next())
                    {
                        stringbuffer.append("<ISAddress>\n");
                        // Each row gives an Id, Path, Address and PortId. getShort turns SQL NULL
                        // into "0". The wasNull checks, each straight after its getString, turn
                        // null strings into empty ones.
                        stringbuffer.append(xmlgenerator.writeValueOf("Id", String.valueOf(resultset.getShort(1))));
                        String value = resultset.getString(2);
                        stringbuffer.append(xmlgenerator.writeValueOf("Path", resultset.wasNull() ? "" : value.trim()));
                        value = resultset.getString(3);
                        stringbuffer.append(xmlgenerator.writeValueOf("Address", resultset.wasNull() ? "" : value.trim()));
                        stringbuffer.append(xmlgenerator.writeValueOf("PortId", String.valueOf(resultset.getShort(4))));
                        stringbuffer.append("</ISAddress>\n");
                    }
                    stringbuffer.append("</List>\n");
                    resultset.close();
                }
            }
            stringbuffer.append(xmlgenerator.closeOutputFile("NGOISGetSitesList"));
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
            // The return below runs only if no code was recorded, so the buffer is non-null there.
            if(errorCode != 0)
                throw new JTSException(errorCode, errorMessage);
        }
        return stringbuffer.toString();
    }
}
