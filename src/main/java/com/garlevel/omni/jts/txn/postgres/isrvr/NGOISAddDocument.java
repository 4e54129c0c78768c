/*
 * Adds a document by calling the DBAddDocument database function with a volume index, document
 * size and user index, and builds an XML reply from its delimited result. execute keeps calling
 * executeInLoop with a new buffer until the database status it returns differs from 60010, and
 * returns the XML from the final attempt. Each attempt disables auto-commit and parses the leading
 * status token. A failure code gets an Error and a rollback, while 0 or 60040 gets ten location
 * fields and a commit. Exceptions are mapped to negative codes and rethrown as JTSException after
 * the statement is closed.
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

public class NGOISAddDocument extends NGOServerInterface {
    /**
     * Only a database status of 60010 repeats the call; an exception thrown by executeInLoop ends
     * the loop immediately.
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
     * Returns the parsed leading status, or 0 when the function returns an empty string or no
     * tokens, and writes this attempt's XML into the given buffer.
     */
    public int executeInLoop(Connection connection, XMLParser XMLParserObj, XMLGenerator XMLGeneratorObj, StringBuffer outputXMLStrBuffer)
            throws JTSException {
        String failureMessage = null;
        PreparedStatement preparedstatement = null;
        String savedSQLString = null;
        String input = null;
        int statusCode = 0;
        int nStatusCode = 0;
        try {
            // The cabinet name value is fetched and discarded.
            XMLParserObj.getValueOf("CabinetName");

            // Values that do not parse as short or int become code -1012; the
            // NumberFormatException handler logs the exception before setting that code.
            short volIndex = Short.parseShort(XMLParserObj.getValueOf("VolumeIndex"));
            int DBDocSize = Integer.parseInt(XMLParserObj.getValueOf("DocumentSize"));

            String userIndex = XMLParserObj.getValueOf("UserIndex");

            ResultSet resultSet = null;
            statusCode = 0;
            failureMessage = null;

            // Auto-commit is switched off so that the function's work is kept only by the commit
            // in the success branch.
            connection.setAutoCommit(false);

            savedSQLString = "Select DBAddDocument(?,?,?)";

            preparedstatement = connection.prepareStatement(savedSQLString);

            preparedstatement.setShort(1, volIndex);
            preparedstatement.setInt(2, DBDocSize);
            // An empty UserIndex, or one reading null in any letter case, is sent as SQL NULL of
            // type CHAR.
            if (!(userIndex.equals("")) && !(userIndex.equalsIgnoreCase("null")))
                preparedstatement.setString(3, userIndex);
            else
                preparedstatement.setNull(3, java.sql.Types.CHAR);

            preparedstatement.execute();
            resultSet = preparedstatement.getResultSet();

            // A missing row leaves input null, so input.equals below throws NullPointerException
            // and the attempt fails with -1001.
            if (resultSet != null && resultSet.next())
                input = resultSet.getString(1);
            // The output element is opened before the status is known, so error and success
            // replies share the same wrapper.
            outputXMLStrBuffer.append(XMLGeneratorObj.createOutputFile("NGOISAddDocument"));
            if (!(input.equals(""))) {
                String str1 = null;
                StringTokenizer strTokens1 = new StringTokenizer(input, JTSConstant.Char255);
                if (strTokens1.hasMoreTokens()) {
                    str1 = strTokens1.nextToken();
                    nStatusCode = Integer.parseInt(str1.trim());
                    outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("Status", String.valueOf(nStatusCode)));
                    // For example, a result whose first token is 60010 gets the mapped Error text
                    // and a rollback, and execute then retries with a new buffer.
                    if ((nStatusCode != 0) && (nStatusCode != 60040)) {
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("Error", JTSDBError.getMessage(nStatusCode)));
                        connection.rollback();
                    } else if (strTokens1.hasMoreTokens()) {
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("DocumentIndex", strTokens1.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("VolBlockIndex", strTokens1.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("VolBlockPath", strTokens1.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("DocumentOffset", strTokens1.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("VolumeName", strTokens1.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("VolBlockSize", strTokens1.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("ReplicateType", strTokens1.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("SiteId", strTokens1.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("SiteAddress", strTokens1.nextToken().trim()));
                        outputXMLStrBuffer.append(XMLGeneratorObj.writeValueOf("PortId", strTokens1.nextToken().trim()));
                        connection.commit();
                    }
                }
            }
            outputXMLStrBuffer.append(XMLGeneratorObj.closeOutputFile("NGOISAddDocument"));
        } catch (SQLException sqle) {
            // A rollback is attempted after an SQL failure; if that rollback throws, the code
            // becomes -1000 and the message is the SQL exception's full text instead of just its
            // message.
            statusCode = -1003;
            failureMessage = sqle.getMessage();
            try {
                connection.rollback();
            } catch (Exception rollexception) {
                ErrorLogger.getError(rollexception);
                statusCode = -1000;
                failureMessage = sqle.toString();
            }
        } catch (NumberFormatException nfe) {
            ErrorLogger.getError(nfe);
            statusCode = -1012;
        } catch (NullPointerException npe) {
            statusCode = -1001;
        } catch (Exception exception) {
            statusCode = -1000;
            failureMessage = exception.toString();
        } catch (java.lang.Error err) {
            statusCode = -1000;
            failureMessage = err.toString();
        } finally {
            // Closing happens first so the statement is released even when a JTSException is
            // thrown just after.
            try {
                if (preparedstatement != null)
                    preparedstatement.close();

                preparedstatement = null;
            } catch (SQLException sq) {
                // ignore......
            }
            if (statusCode != 0) {
                throw new JTSException(statusCode, failureMessage);
            }
        }

        // Returned so that execute can decide whether to run another attempt.
        return nStatusCode;
    }
}
