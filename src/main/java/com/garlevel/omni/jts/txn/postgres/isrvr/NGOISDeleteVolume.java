/*
 * Calls the database function DBDeleteVolume with the request's VolumeIndex as a short, on a
 * connection with auto-commit off. The single value it returns is parsed as a status code and
 * written to the response XML. Status 0 commits; any other status adds the mapped error text and
 * rolls back. Failures become JTSException codes, raised after the statement is closed.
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

public class NGOISDeleteVolume extends NGOServerInterface {

    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
        int outputResult = 0;
        String outputError = null;
        StringBuffer outputXml = null;
        PreparedStatement ps = null;
        try {
            xmlParser.getValueOf("CabinetName");
            // A missing, non-numeric or out-of-range VolumeIndex (outside -32768 to 32767) throws
            // NumberFormatException. It is reported as -1012 before the database is touched.
            short volumeIndex = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
            outputResult = 0;
            connection.setAutoCommit(false);
            ps = connection.prepareStatement("Select DBDeleteVolume(?)");
            ps.setShort(1, volumeIndex);
            ps.execute();
            String results = new String();
            // Only the first column of the first row is read. If no row is returned, results stays
            // an empty string.
            ResultSet rs = ps.getResultSet();
            if (rs != null && rs.next()) {
                results = rs.getString(1);
            }
            outputXml = new StringBuffer(500);
            outputXml.append(xmlGenerator.createOutputFile("NGOISDeleteVolume"));
            // An empty result writes no Status and issues neither a commit nor a rollback.
            if (!results.equals("")) {
                // The value is trimmed before parsing, so surrounding spaces are allowed.
                // Non-numeric text is reported as -1012.
                int status = Integer.parseInt(results.trim());
                outputXml.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
                if (status != 0) {
                    outputXml.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
                    connection.rollback();
                } else {
                    connection.commit();
                }
            }
            outputXml.append(xmlGenerator.closeOutputFile("NGOISDeleteVolume"));
        } catch (SQLException sqlExc) {
            ErrorLogger.getError(sqlExc);
            // SQL failures report -1003 with the driver's message. If the rollback also fails, the
            // code becomes -1000 with the full exception text.
            outputResult = -1003;
            outputError = sqlExc.getMessage();
            try {
                connection.rollback();
            } catch (Exception exc) {
                ErrorLogger.getError(exc);
                outputResult = -1000;
                outputError = sqlExc.toString();
            }
        } catch (NumberFormatException nfe) {
            outputResult = -1012;
        } catch (NullPointerException npe) {
            // A NullPointerException is reported as -1001 with no error text.
            outputResult = -1001;
        } catch (Exception exc) {
            outputResult = -1000;
            outputError = exc.toString();
        } catch (Error error) {
            outputResult = -1000;
            outputError = error.toString();
        } finally {
            // Close errors are ignored. The exception is thrown after the close, so the return is
            // reached only when outputResult is still 0.
            try {
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (SQLException sex) {
            }
            if (outputResult != 0) {
                throw new JTSException(outputResult, outputError);
            }
        }
        return outputXml.toString();
    }
}
