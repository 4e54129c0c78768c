/*
 * Purges audit trail entries through the PRTPurgeAuditTrail database function inside a transaction
 * and returns the status that the function reports, as XML. execute reads the user database id,
 * the date range, the category and every ActionId field from the request and binds them as six
 * parameters. It commits when the returned status is non-negative and rolls back otherwise.
 * Exceptions are logged, and the finally block turns them into a JTSException code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOPurgeAuditTrail extends NGOServerInterface {
    public NGOPurgeAuditTrail() {
    }

    /**
     * Returns the reply XML on success and throws JTSException with the recorded code on any
     * caught failure. Unlike NGOProcessUserLicense, its catch blocks do not roll back; the finally
     * block does that instead.
     */
    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
        StringBuffer outputXML = null;
        PreparedStatement statement = null;
        int currentLevel = 0;
        String msg1 = null;
        ResultSet resultSet = null;

        try {
            // A non-numeric UserDBId fails here with NumberFormatException, reported as -1012 with
            // a null message.
            int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
            String fromDate = xmlParser.getValueOf("DateFrom");
            String toDate = xmlParser.getValueOf("DateTo");

            connection.setAutoCommit(false);

            // The date, category and action parameters are sent as SQL NULL when the input is
            // empty.
            statement = connection.prepareStatement("select PRTPurgeAuditTrail(?,?,?,?,?,?)");
            statement.setInt(1, userDBId);
            statement.setString(2, DatabaseTransactionServer.hostName);
            if(fromDate.equals("")) {
                statement.setNull(3, java.sql.Types.CHAR);
            } else {
                statement.setString(3, fromDate);
            }

            if(toDate.equals("")) {
                statement.setNull(4, java.sql.Types.CHAR);
            } else {
                statement.setString(4, toDate);
            }

            String category = xmlParser.getValueOf("Category");
            // Only an exactly empty category becomes NULL; a non-empty one is trimmed before
            // binding, so a value of spaces alone is bound as an empty string.
            if(category.equals("")) {
                statement.setNull(5, java.sql.Types.CHAR);
            } else {
                statement.setString(5, category.trim());
            }

            // Action ids are passed as a parenthesised, comma-separated list
            int numActions = xmlParser.getNoOfFields("ActionId");
            StringBuffer actionString;

            String actionStr;
            // For example, three ActionId fields 4, 7 and 9 give "(4,7,9)": the first value comes
            // from getFirstValueOf, and the loop counts numActions down from 3 to 1, appending one
            // value per pass.
            if(numActions > 0) {
                actionString = new StringBuffer(500);
                actionString.append("(");
                actionString.append(xmlParser.getFirstValueOf("ActionId", 0));

                while(numActions > 1) {
                    actionString.append(",");
                    actionString.append(xmlParser.getNextValueOf("ActionId"));
                    --numActions;
                }

                actionString.append(")");
                actionStr = actionString.toString();
                actionString = null;
                statement.setString(6, actionStr);
            } else {
                statement.setNull(6, java.sql.Types.CHAR);
            }

            statement.execute();
            // status starts at -1, so if the function returns no row the reply has no Status
            // element and the transaction is rolled back.
            int status = -1;
            outputXML = new StringBuffer(500);
            outputXML.append(xmlGenerator.createOutputFile("NGOPurgeAuditTrail"));
            resultSet = statement.getResultSet();
            if(resultSet != null && resultSet.next()) {
                // The first column is read as a string and parsed; a non-numeric value makes the
                // call fail with -1012.
                status = Integer.parseInt(resultSet.getString(1));
                outputXML.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
                if(status < 0) {
                    outputXML.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
                }
            }

            outputXML.append(xmlGenerator.closeOutputFile("NGOPurgeAuditTrail"));
            if(status >= 0) {
                connection.commit();
            } else {
                connection.rollback();
            }


        } catch(SQLException excep) {
            DatabaseTransactionServer.errorlog.debug("", excep);
            currentLevel = -1003;
            msg1 = excep.getMessage();
        } catch(NumberFormatException excep) {
            DatabaseTransactionServer.errorlog.debug("", excep);
            currentLevel = -1012;
        } catch(NullPointerException excep) {
            DatabaseTransactionServer.errorlog.debug("", excep);
            currentLevel = -1001;
        } catch(Exception excep) {
            DatabaseTransactionServer.errorlog.debug("", excep);
            currentLevel = -1000;
            msg1 = excep.toString();
        } catch(Error error) {
            DatabaseTransactionServer.errorlog.debug("", error);
            currentLevel = -1000;
            msg1 = error.toString();
        } finally {
            try {
                // This rollback runs on every path and any failure in it is ignored; after a
                // successful commit there is nothing left to undo.
                connection.rollback();
            } catch(Exception excep) {
            }
            try {
                if(statement != null) {
                    statement.close();
                    statement = null;
                }
            } catch(Exception excep) {
            }
            // msg1 stays null for the NumberFormatException and NullPointerException cases, so
            // those errors are rethrown with only their code.
            if(currentLevel != 0) {
                throw new JTSException(currentLevel, msg1);
            }
            return outputXML.toString();
        }
    }

}
