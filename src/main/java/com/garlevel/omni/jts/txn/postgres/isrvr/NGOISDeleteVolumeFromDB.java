/*
 * Calls the database function DBDeleteVolumeFromDB with the request's VolumeIndex as a short, on a
 * connection with auto-commit off. The returned string is split on the JTSConstant.Char255
 * delimiters, and only its first token is used, as the status written to the response XML. Status
 * 0 commits; any other status adds the mapped error text and rolls back. Failures become
 * JTSException codes, raised after the statement is closed.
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

public class NGOISDeleteVolumeFromDB extends NGOServerInterface {

    private static final String PROCEDURE_NAME = "DBDeleteVolumeFromDB";
    /**
     * Built from PROCEDURE_NAME, this gives "Select DBDeleteVolumeFromDB(?)", so a rename needs
     * only the one constant changed.
     */
    private static final String FUNCTION_QUERY = "Select " + PROCEDURE_NAME + "(?)";

    @Override
    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
        int outputResult = 0;
        String outputError = null;
        StringBuffer outputXml = null;
        PreparedStatement ps = null;
        try {
            xmlParser.getValueOf("CabinetName");
            // A missing, non-numeric or out-of-range VolumeIndex (outside -32768 to 32767) throws
            // NumberFormatException. It is reported as -1012 before any database call.
            short volumeIndex = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
            outputResult = 0;
            connection.setAutoCommit(false);
            ps = connection.prepareStatement(FUNCTION_QUERY);
            ps.setShort(1, volumeIndex);
            ps.execute();
            String results = new String();
            // Only the first column of the first row is read. With no row, results stays empty,
            // and the response holds just its opening and closing parts with no commit or
            // rollback.
            ResultSet rs = ps.getResultSet();
            if (rs != null && rs.next()) {
                results = rs.getString(1);
            }
            outputXml = new StringBuffer(500);
            outputXml.append(xmlGenerator.createOutputFile("NGOISDeleteVolumeFromDB"));
            if (!results.equals("")) {
                // Each character of the delimiter string acts as a separator, and empty tokens are
                // skipped. Any tokens after the status are ignored.
                StringTokenizer parsedMessage = new StringTokenizer(results, JTSConstant.Char255);
                if (parsedMessage.hasMoreTokens()) {
                    /* The first token is the error code */
                    int status = Integer.parseInt(parsedMessage.nextToken().trim());
                    outputXml.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
                    if (status != 0) {
                        outputXml.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
                        connection.rollback();
                    } else {
                        connection.commit();
                    }
                } else {
                    // A result made only of delimiters yields no token. It is rolled back and no
                    // Status is written.
                    connection.rollback();
                }
            }
            outputXml.append(xmlGenerator.closeOutputFile("NGOISDeleteVolumeFromDB"));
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
            // A NullPointerException is reported as -1000 with no error text.
            outputResult = -1000;
        } catch (Exception exc) {
            outputResult = -1000;
            outputError = exc.toString();
        } catch (Error error) {
            outputResult = -1000;
            outputError = error.toString();
        } finally {
            // Close errors are ignored. Any non-zero code is thrown after the close, so the return
            // below is reached only on success.
            try {
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (SQLException sqE) {
            }
            if (outputResult != 0) {
                throw new JTSException(outputResult, outputError);
            }
        }
        return outputXml.toString();
    }
}
