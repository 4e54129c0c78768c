/*
 * Changes the default volume path for a volume and site through the DBChangeDefVolumePath database
 * function and returns the resulting status as XML. Four inputs are read from the parser and bound
 * in order, and the function's one text value is parsed as an integer status. Status 0 commits,
 * while any other status adds an Error and rolls back. Failures are mapped to negative codes and
 * thrown as JTSException once the statement is closed.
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

public class NGOISChangeDefVolumePath extends NGOServerInterface {
    @Override
    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
        StringBuffer outputBuffer = null;
        // Because it starts as an empty string, the message passed to JTSException is empty rather
        // than null in the -1012 and -1001 cases.
        String failureMessage = new String();
        PreparedStatement preparedStatement = null;
        String procedureName = null;
        int statusCode = 0;

        try {
            xmlParser.getValueOf("CabinetName");

            // VolumeIndex and SiteIndex must fit a short and CurrentVolumeBlock an int; otherwise
            // the code is -1012.
            short volumeIndex = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
            short siteIndex = Short.parseShort(xmlParser.getValueOf("SiteIndex"));
            int volumeBlock = Integer.parseInt(xmlParser.getValueOf("CurrentVolumeBlock"));
            String defVolumePath = xmlParser.getValueOf("NewDefVolumePath");

            ResultSet resultSet = null;
            statusCode = 0;
            // Auto-commit is disabled so the explicit commit or rollback below controls the
            // change.
            connection.setAutoCommit(false);
            procedureName = "Select DBChangeDefVolumePath(?,?,?,?)";

            preparedStatement = connection.prepareStatement(procedureName);
            preparedStatement.setShort(1, volumeIndex);
            preparedStatement.setShort(2, siteIndex);
            preparedStatement.setInt(3, volumeBlock);
            // The new path is bound as given; empty text is not turned into SQL NULL.
            preparedStatement.setString(4, defVolumePath);

            preparedStatement.execute();
            resultSet = preparedStatement.getResultSet();

            String str = null;
            // If no row is returned, str stays null and the equals check throws
            // NullPointerException, giving -1001.
            if (resultSet != null && resultSet.next())
                str = resultSet.getString(1);

            outputBuffer = new StringBuffer(500);
            outputBuffer.append(xmlGenerator.createOutputFile("NGOISChangeDefVolumePath"));
            // An empty result produces the wrapper with no Status, and neither commit nor rollback
            // runs.
            if (!(str.equals(""))) {
                // For example, '5' parses to 5, which is non-zero, so the reply carries Status 5
                // and the mapped Error text, and the change is rolled back.
                int dbStatus = Integer.parseInt(str.trim());
                outputBuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(dbStatus)));
                if (dbStatus == 0) {
                    connection.commit();
                } else {
                    outputBuffer.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
                    connection.rollback();
                }
            }
            outputBuffer.append(xmlGenerator.closeOutputFile("NGOISChangeDefVolumePath"));
        } catch (SQLException sqle) {
            ErrorLogger.getError(sqle);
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
            // The statement is closed before the status check, so it is released on both the
            // normal and the failing path.
            try {
                if (preparedStatement != null)
                    preparedStatement.close();
                preparedStatement = null;
            } catch (SQLException sq) {
                // ignore......
            }
            if (statusCode != 0) {
                throw new JTSException(statusCode, failureMessage);
            }
        }

        // outputBuffer is null only when an exception occurred, and the finally block has already
        // thrown in that case.
        return outputBuffer.toString();
    }
}
