/*
 * Calls the database function DBDeleteVolBlock with the request's VolumeIndex and SiteId as shorts
 * and VolBlockIndex as an int, with auto-commit off. The returned string is split on the
 * JTSConstant.Char255 delimiters. The first token is the status written to the response XML. On
 * status 0 the next three tokens, when present, are added as Version, DiskId and OldVolumeId, and
 * the connection commits; any other status adds the mapped error text and rolls back. Failures
 * become JTSException codes, raised after the statement is closed.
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

public class NGOISDeleteVolBlock extends NGOServerInterface {

    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
        int outputResult = 0;
        String outputError = null;
        StringBuffer outputXml = null;
        PreparedStatement ps = null;
        try {
            xmlParser.getValueOf("CabinetName");
            short volumeIndex = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
            short siteId = Short.parseShort(xmlParser.getValueOf("SiteId"));
            // VolBlockIndex is parsed as an int and the other two values as shorts. A missing or
            // unparsable value, or a short outside -32768 to 32767, gives NumberFormatException
            // and code -1012.
            int volblockIndex = Integer.parseInt(xmlParser.getValueOf("VolBlockIndex"));
            outputResult = 0;
            connection.setAutoCommit(false);
            ps = connection.prepareStatement("Select DBDeleteVolBlock(?,?,?)");
            ps.setShort(1, volumeIndex);
            ps.setShort(2, siteId);
            ps.setInt(3, volblockIndex);
            ps.execute();
            String results = new String();
            // Only the first column of the first row is read. With no row, results stays empty and
            // the response holds just its opening and closing parts.
            ResultSet rs = ps.getResultSet();
            if (rs != null && rs.next()) {
                results = rs.getString(1);
            }
            outputXml = new StringBuffer(500);
            outputXml.append(xmlGenerator.createOutputFile("NGOISDeleteVolBlock"));
            if (!results.equals("")) {
                // StringTokenizer treats each character of the delimiter string as a separator and
                // skips empty tokens, so adjacent delimiters never produce an empty field.
                StringTokenizer parsedMessage = new StringTokenizer(results, JTSConstant.Char255);
                if (parsedMessage.hasMoreTokens()) {
                    // The status token is trimmed before parsing. A non-numeric status is reported
                    // as -1012.
                    int status = Integer.parseInt(parsedMessage.nextToken().trim());
                    outputXml.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
                    if (status != 0) {
                        outputXml.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
                        connection.rollback();
                    } else {
                        // The three extra fields are read only when at least one token follows the
                        // status, and they are read in the fixed order Version, DiskId,
                        // OldVolumeId.
                        if (parsedMessage.hasMoreTokens()) {
                            outputXml.append(xmlGenerator.writeValueOf("Version", parsedMessage.nextToken().trim()));
                            outputXml.append(xmlGenerator.writeValueOf("DiskId", parsedMessage.nextToken().trim()));
                            outputXml.append(xmlGenerator.writeValueOf("OldVolumeId", parsedMessage.nextToken().trim()));
                        }
                        connection.commit();
                    }
                } else {
                    // A result made only of delimiters yields no tokens. It is rolled back and no
                    // Status is written.
                    connection.rollback();
                }
            }
            outputXml.append(xmlGenerator.closeOutputFile("NGOISDeleteVolBlock"));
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
            // In this handler a failed rollback is only logged, so the code stays -1000 with the
            // original exception's text.
            try {
                connection.rollback();
            } catch (Exception rbExc) {
                ErrorLogger.getError(rbExc);
            }
        } catch (Error error) {
            outputResult = -1000;
            outputError = error.toString();
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (SQLException sex) {
            }
            // The statement is closed first, with close errors ignored. Any non-zero code is then
            // thrown, so the return is reached only on success.
            if (outputResult != 0) {
                throw new JTSException(outputResult, outputError);
            }
        }
        return outputXml.toString();
    }
}
