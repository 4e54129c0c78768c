/*
 * Adds a remote site to a volume's replication through the DBAddSiteForVolReplication database
 * function and returns an XML reply. The volume index, remote site and replicate path come from
 * the parser, and the function's single text result is parsed as an integer status. Status 0
 * commits, and any other value writes an Error and rolls back. Exceptions are mapped to negative
 * codes and thrown as JTSException from the finally block after the statement is closed.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISAddSiteForVolReplication extends NGOServerInterface {
    @Override
    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
        StringBuffer outputBuffer = null;
        String failureMessage = null;
        PreparedStatement preparedStatement = null;
        int statusCode = 0;
        String procedureName = null;

        try {
            // The cabinet name is read but not used.
            xmlParser.getValueOf("CabinetName");

            // Both indexes must parse as short values; anything else yields code -1012 with no
            // message.
            short volumeIndex = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
            short remoteSite = Short.parseShort(xmlParser.getValueOf("RemoteSite"));
            String replicatePath = xmlParser.getValueOf("ReplicatePath");

            ResultSet resultSet = null;
            // Auto-commit is turned off so the commit or rollback below decides the outcome.
            connection.setAutoCommit(false);
            procedureName = "Select DBAddSiteForVolReplication(?,?,?)";
            preparedStatement = connection.prepareStatement(procedureName);
            preparedStatement.setShort(1, volumeIndex);
            preparedStatement.setShort(2, remoteSite);
            // Only an empty path is bound as SQL NULL; any other text, including the word null, is
            // passed as a string.
            if (replicatePath.equals(""))
                preparedStatement.setNull(3, java.sql.Types.CHAR);
            else
                preparedStatement.setString(3, replicatePath);

            preparedStatement.execute();
            resultSet = preparedStatement.getResultSet();
            String str = null;
            // With no row, str stays null and str.equals throws NullPointerException, reported as
            // -1001.
            if (resultSet != null && resultSet.next())
                str = resultSet.getString(1);

            outputBuffer = new StringBuffer(500);
            outputBuffer.append(xmlGenerator.createOutputFile("NGOISAddSiteForVolumeReplication"));
            // An empty result writes no Status, and neither commit nor rollback runs.
            if (!(str.equals(""))) {
                // The whole result is one status value and is not split on a delimiter; for
                // example ' 0 ' trims to 0 and commits.
                int dbStatus = Integer.parseInt(str.trim());
                outputBuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(dbStatus)));
                if (dbStatus == 0) {
                    connection.commit();
                } else {
                    outputBuffer.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
                    connection.rollback();
                }
            }
            outputBuffer.append(xmlGenerator.closeOutputFile("NGOISAddSiteForVolumeReplication"));
        }
        catch (SQLException sqle) {
            // SQL errors are logged and rolled back; a failing rollback changes the code to -1000
            // with the full exception text.
            ErrorLogger.getError(sqle);
            statusCode = -1003;
            failureMessage = sqle.getMessage();
            try {
                connection.rollback();
            }
            catch (Exception rollexception) {
                ErrorLogger.getError(rollexception);
                statusCode = -1000;
                failureMessage = sqle.toString();
            }
        }
        catch (NumberFormatException nfe) {
            statusCode = -1012;
        }
        catch (NullPointerException npe) {
            statusCode = -1001;
        }
        catch (Exception exception) {
            statusCode = -1000;
            failureMessage = exception.toString();
        }
        catch (java.lang.Error err) {
            statusCode = -1000;
            failureMessage = err.toString();
        }
        finally {
            // A close error is ignored, so the status set by the catch blocks is what gets thrown.
            try {
                if (preparedStatement != null)
                    preparedStatement.close();
                preparedStatement = null;
            }
            catch (SQLException sq) {
                // ignore......
            }
            if (statusCode != 0) {
                throw new JTSException(statusCode, failureMessage);
            }
        }

        // outputBuffer is null only when an exception occurred, and in that case the finally block
        // has already thrown.
        return outputBuffer.toString();
    }
}
