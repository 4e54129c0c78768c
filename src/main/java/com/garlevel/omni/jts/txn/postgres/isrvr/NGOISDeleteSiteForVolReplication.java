/*
 * Calls the database function DBDeleteSiteForVolReplication with the request's VolumeIndex and
 * RemoteSite as shorts, on a connection with auto-commit off. The single value it returns is
 * parsed as a status code and written to the response XML. The connection commits on status 0; on
 * any other status it rolls back and the mapped error text is added. Failures become JTSException
 * codes, raised after the statement is closed.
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

public class NGOISDeleteSiteForVolReplication extends NGOServerInterface {

    public String execute(Connection connection, XMLParser ngXMLParser, XMLGenerator ngXMLGen) throws JTSException {
        int outputResult = 0;
        String outputError = null;
        StringBuffer outputXml = null;
        PreparedStatement ps = null;
        short volIndex = 0;
        short remoteSite = 0;

        try {
            ngXMLParser.getValueOf("CabinetName");
            // Short.parseShort throws NumberFormatException for a missing (null) or non-numeric
            // value, or one outside -32768 to 32767. That is reported as -1012 before any database
            // work.
            volIndex = Short.parseShort(ngXMLParser.getValueOf("VolumeIndex"));
            remoteSite = Short.parseShort(ngXMLParser.getValueOf("RemoteSite"));
            outputResult = 0;
            connection.setAutoCommit(false);
            ps = connection.prepareStatement("Select DBDeleteSiteForVolReplication(?,?)");
            ps.setShort(1, volIndex);
            ps.setShort(2, remoteSite);
            ps.execute();
            String results = new String();
            // Only the first column of the first row is read. If no row is returned, results stays
            // an empty string.
            ResultSet rs = ps.getResultSet();
            if (rs != null && rs.next()) {
                results = rs.getString(1);
            }
            outputXml = new StringBuffer(500);
            outputXml.append(ngXMLGen.createOutputFile("NGOISDeleteSiteForVolReplication"));
            // With an empty result, no Status is written and neither a commit nor a rollback is
            // issued here.
            if (!results.equals("")) {
                // The value is trimmed before parsing, so " 0 " counts as success and commits.
                int status = Integer.parseInt(results.trim());
                outputXml.append(ngXMLGen.writeValueOf("Status", String.valueOf(status)));
                if (status != 0) {
                    outputXml.append(ngXMLGen.writeValueOf("Error", JTSDBError.getMessage(status)));
                    connection.rollback();
                } else {
                    connection.commit();
                }
            }
            outputXml.append(ngXMLGen.closeOutputFile("NGOISDeleteSiteForVolReplication"));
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
            // Errors while closing the statement are ignored. The exception is thrown only after
            // the close, so outputXml is returned only when every step succeeded.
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
