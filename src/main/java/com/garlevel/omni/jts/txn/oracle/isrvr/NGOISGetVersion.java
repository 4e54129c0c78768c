/*
 * Reads the build version number from the iserrcodes table with a plain query and returns it in an
 * XML reply. The execute method sets a per-cabinet timeout, runs the query, and writes a Status of
 * 0 and a BuildVersion for each matching row. Failures are logged and rethrown as a JTSException
 * with a numeric code once the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOISGetVersion extends NGOServerInterface
{

    public NGOISGetVersion()
    {
    }

    public String execute(Connection connection, XMLParser xmlparser, XMLGenerator xmlgenerator)
        throws JTSException
    {
        int errorCode = 0;
        String errorMessage = null;
        StringBuffer stringbuffer = null;
        Statement statement = null;
        try
        {
            statement = connection.createStatement();
            String cabinetName = xmlparser.getValueOf("CabinetName");
            // The timeout is set on the statement before the query runs, so that it applies to the
            // query.
            statement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            ResultSet resultset = statement.executeQuery("select errorcode from iserrcodes where errormessage = 'BUILDVERSION'");
            stringbuffer = new StringBuffer(500);
            stringbuffer.append(xmlgenerator.createOutputFile("NGOISGetVersion"));
            // Status and BuildVersion are written once per row. No matching row gives a reply with
            // neither tag, and two rows give two pairs. getInt reads a NULL errorcode as 0.
            while(resultset.next()) 
                if(resultset != null)
                {
                    int status = 0;
                    stringbuffer.append(xmlgenerator.writeValueOf("Status", String.valueOf(status)));
                    stringbuffer.append(xmlgenerator.writeValueOf("BuildVersion", String.valueOf(resultset.getInt(1))));
                }
            stringbuffer.append(xmlgenerator.closeOutputFile("NGOISGetVersion"));
        }
        catch(SQLException sqlexception)
        {
            // SQL errors give -1003 with the driver message. Other failures give -1012, -1001 or
            // -1000 as in the catches below.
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
                if(statement != null)
                {
                    // Under JDBC, closing the statement also closes its result set. A close
                    // failure is ignored so that the recorded code is kept.
                    statement.close();
                }
            }
            catch(SQLException sqlexception1) { }
            if(errorCode != 0)
                throw new JTSException(errorCode, errorMessage);
        }
        return stringbuffer.toString();
    }
}
