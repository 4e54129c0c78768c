/*
 * Adds a document through the DBAddDocWithVolBlockCreation database function and reports the
 * result as XML. execute calls executeInLoop again and again, each time with a new buffer, until
 * the database status it returns is not 60010, so only the last attempt's XML is returned.
 * executeInLoop reads the volume, size, block and user values from the parser and runs the
 * function with auto-commit off. It splits the function's single text result on the
 * JTSConstant.Char255 delimiter, writes Status and then either Error or ten location fields, and
 * rolls back or commits. Java-side failures become a JTSException with a negative code, thrown
 * from the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGOISAddDocWithVolBlockCreation extends NGOServerInterface {
    /**
     * The loop's exit test uses the database status returned by executeInLoop, not an error code;
     * a Java-side failure leaves the loop at once as a JTSException.
     */
    @Override
    public String execute(Connection connection, XMLParser XMLParserObj, XMLGenerator XMLGeneratorObj) throws JTSException {
        int statusCode = 0;
        StringBuffer outputXMLStrBuffer = null;

        // Retry with a fresh buffer while the database reports status 60010
        do {
            outputXMLStrBuffer = new StringBuffer();
            statusCode = executeInLoop(connection, XMLParserObj, XMLGeneratorObj, outputXMLStrBuffer);
        } while (statusCode == 60010);

        return outputXMLStrBuffer.toString();
    }

    /**
     * Runs one attempt and returns the leading status token of the function result, or 0 when the
     * result is empty or has no tokens; the caller's buffer receives the whole XML reply for this
     * attempt.
     */
    public int executeInLoop(Connection connection, XMLParser XMLParserObj, XMLGenerator XMLGeneratorObj, StringBuffer outputXMLStrBuffer)
    throws JTSException{
        PreparedStatement preparedstatement = null;
        String input = null;
        int statusCode = 0;
        int nStatusCode = 0;

        String failureMessage = null; 
        String savedSQLString = null; 

        try
        {
            // The cabinet name is read but its value is not used by this method.
            XMLParserObj.getValueOf("CabinetName");

            // A non-numeric or out-of-range VolumeIndex, DocumentSize or VolBlockId raises
            // NumberFormatException, which becomes code -1012 with a null message.
            short volIndex = Short.parseShort(XMLParserObj.getValueOf("VolumeIndex"));
            int DBDocSize = Integer.parseInt(XMLParserObj.getValueOf("DocumentSize"));
             int volBlockId = Integer.parseInt(XMLParserObj.getValueOf("VolBlockId"));

            String userIndex = XMLParserObj.getValueOf("UserIndex");

            ResultSet resultSet = null;
            statusCode = 0;

            // With auto-commit off, the explicit commit or rollback below decides whether the
            // function's changes are kept.
            connection.setAutoCommit(false);

            savedSQLString = "Select DBAddDocWithVolBlockCreation(?,?,?,?)";

            preparedstatement = connection.prepareStatement(savedSQLString);

            preparedstatement.setShort(1, volIndex);
            preparedstatement.setInt(2, DBDocSize);
            // Both an empty UserIndex and the literal text null, in any letter case, are bound as
            // SQL NULL.
            if (!(userIndex.equals("")) && !(userIndex.equalsIgnoreCase("null")))
                preparedstatement.setString(3, userIndex);
            else
                preparedstatement.setNull(3, java.sql.Types.CHAR);

            preparedstatement.setInt(4, volBlockId);

            preparedstatement.execute();
            resultSet = preparedstatement.getResultSet();

            // When no row comes back, input stays null and the equals test below throws
            // NullPointerException, reported as -1001.
            if (resultSet != null && resultSet.next())
                input = resultSet.getString(1);
            outputXMLStrBuffer.append(XMLGeneratorObj.createOutputFile("NGOISAddDocWithVolBlockCreation"));
            if (!(input.equals("")))
            {
                String str = null;
                StringTokenizer strTokens = new StringTokenizer(input, JTSConstant.Char255);
                if (strTokens.hasMoreTokens())
                {
                    str = strTokens.nextToken();
                    // For example, a first token of ' 60040 ' trims and parses to 60040, which is
                    // written as Status and then takes the success branch.
                    nStatusCode = Integer.parseInt(str.trim());
                    outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("Status", String.valueOf(nStatusCode)));
                    // Status 60040 is handled the same as 0; any other non-zero status, including
                    // 60010, gets an Error message and a rollback.
                    if ((nStatusCode != 0) && (nStatusCode != 60040) )
                    {
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("Error", JTSDBError.getMessage(nStatusCode)));
                        connection.rollback();
                    }
                    else if (strTokens.hasMoreTokens())
                    {
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("DocumentIndex", strTokens.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("VolBlockIndex", strTokens.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("VolBlockPath", strTokens.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("DocumentOffset", strTokens.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("VolumeName", strTokens.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("VolBlockSize", strTokens.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("ReplicateType", strTokens.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("SiteId", strTokens.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("SiteAddress", strTokens.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("PortId", strTokens.nextToken().trim()));
                        connection.commit();
                    }
                }
            }
            // The closing element is appended on every path that gets this far, including the
            // error branch.
            outputXMLStrBuffer.append(XMLGeneratorObj.closeOutputFile("NGOISAddDocWithVolBlockCreation"));
        }
        catch (SQLException sqle)
        {
            // SQL failures are rolled back; if the rollback itself throws, the code becomes -1000
            // and the message uses the full exception text.
            statusCode = -1003;
            failureMessage = sqle.getMessage();
            try
            {
                connection.rollback();
            }
            catch (Exception rollexception)
            {
                ErrorLogger.getError(rollexception);
                statusCode = -1000;
                failureMessage = sqle.toString();
            }
        }
        catch (NumberFormatException nfe)
        {
            statusCode = -1012;
        }
        catch (NullPointerException npe)
        {
            statusCode = -1001;
        }
        catch (Exception exception)
        {
            statusCode = -1000;
            failureMessage = exception.toString();
        }
        catch (java.lang.Error err)
        {
            statusCode = -1000;
            failureMessage = err.toString();
        }
        finally
        {
            // The statement is closed before any exception is raised, and a close failure is
            // ignored so it cannot replace the status set by a catch block.
            try
            {
                if (preparedstatement != null)
                    preparedstatement.close();
                preparedstatement = null;
            }
            catch (SQLException sq)
            {
                // ignore......
            }
            if (statusCode != 0)
            {
                // This throw happens only after a catch block set a non-zero code; normal runs and
                // database-reported errors return normally.
                throw new JTSException(statusCode, failureMessage);
            }
        }

        // The database status goes back to execute, where 60010 starts another attempt and any
        // other value ends the loop.
        return nStatusCode;
    }
}
