/*
 * Runs the PRTChangeFolderVolume stored procedure with the user, host, old and new image volume
 * indexes and RunAsJob value taken from the request XML, and returns an XML reply holding the
 * procedure's integer status. Empty request values are bound as SQL NULL. The status arrives
 * through an output parameter rather than a result set. On failure the exception is mapped to an
 * error code by its type, the statement is closed, and a JTSException is thrown instead of
 * returning XML.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOChangeFolderVolume extends NGOServerInterface {

    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator)
            throws JTSException {
        // Declared outside the try so the finally block can close it whichever path the method
        // takes.
        CallableStatement callableStatement = null;

        int status = 0;
        StringBuffer outputXMLBuff = null;

        // A nonzero errCode set by any catch block makes the finally block throw; zero means
        // success and lets the built XML be returned.
        int errCode = 0;
        String errDesc = null;

        try {

            // The six placeholders are, in order: user id, host name, old volume index, new volume
            // index, RunAsJob value and the integer output status.
            callableStatement = connection
                    .prepareCall("exec PRTChangeFolderVolume ?,?,?,?,?,?");

            // Set the input params ...
            int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
            // UserDBId must be numeric; an empty or non-numeric value raises
            // NumberFormatException, reported as error code -1012.
            callableStatement.setInt(1, userDBId);
            callableStatement.setString(2, DatabaseTransactionServer.hostName);

            String oldImgVolIndex = xmlParser.getValueOf("OldImageVolIndex");
            // An empty index is bound as SQL NULL; for example OldImageVolIndex "12" binds 12,
            // while "" binds NULL.
            if (oldImgVolIndex.equalsIgnoreCase(""))
                callableStatement.setNull(3, java.sql.Types.INTEGER);
            else
                callableStatement.setInt(3, Integer.parseInt(oldImgVolIndex));

            String newImgVolIndex = xmlParser.getValueOf("NewImageVolIndex");
            if (newImgVolIndex.equalsIgnoreCase(""))
                callableStatement.setNull(4, java.sql.Types.INTEGER);
            else
                callableStatement.setInt(4, Integer.parseInt(newImgVolIndex));

            String runAsJob = xmlParser.getValueOf("RunAsJob");
            // RunAsJob is trimmed before binding, so " Y " is sent as "Y"; an empty value sends a
            // CHAR NULL.
            if (runAsJob.equalsIgnoreCase(""))
                callableStatement.setNull(5, java.sql.Types.CHAR);
            else
                callableStatement.setString(5, runAsJob.trim());

            // Set the out param
            callableStatement.registerOutParameter(6, java.sql.Types.INTEGER);

            // Query timeout configured for the cabinet
            callableStatement.setQueryTimeout(ServerProperty.getReference()
                    .getQueryTimeout(
                            xmlParser.getValueOf("CabinetName")));
            // execute the procedure
            callableStatement.execute();

            ResultSet rsetValues = callableStatement.getResultSet();

            // The status is read from output parameter 6, not from a result set; a negative value
            // marks a failure.
            status = callableStatement.getInt(6);

            // Construct the xml ....
            outputXMLBuff = new StringBuffer(500);
            outputXMLBuff.append(xmlGenerator
                    .createOutputFile("NGOChangeFolderVolume"));

            outputXMLBuff.append(xmlGenerator.writeValueOf(
                    "Status", String.valueOf(status)));

            // Status is always written; a negative status also adds an Error element carrying the
            // message JTSDBError gives for that code and user.
            if (status < 0)
                outputXMLBuff.append(xmlGenerator.writeValueOf(
                        "Error", JTSDBError.getMessage(
                                status, connection, userDBId)));

            if (rsetValues != null)
                rsetValues.close();

            outputXMLBuff.append(xmlGenerator
                    .closeOutputFile("NGOChangeFolderVolume"));

        }

        catch (SQLException sqle) {
            DatabaseTransactionServer.errorlog.debug("", sqle);
            errCode = -1003;
            // With a zero vendor code the description is built from JTSSQLError for the SQL state
            // plus the state itself; otherwise the driver's message is used.
            if (sqle.getErrorCode() == 0) {
                errDesc = new JTSSQLError(sqle.getSQLState()).getMessage()
                        + "(SQL State : " + sqle.getSQLState() + ")";

            } else
                errDesc = sqle.getMessage();

        }

        catch (NumberFormatException nfe) {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            // Number parse failures carry only the code, with a null description.
            errCode = -1012;
        } catch (NullPointerException npe) {
            DatabaseTransactionServer.errorlog.debug("", npe);
            errCode = -1001;
        } catch (Exception e) {

            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errDesc = e.toString();
        } catch (Error err) {
            // Errors are converted without logging, so the caller receives a JTSException for them
            // too.
            errCode = -1000;
            errDesc = err.toString();
        } finally {
            try {
                if (callableStatement != null)
                    callableStatement.close();
            } catch (Exception ignored) {
            }

            // Throwing here, after the close, means the return below runs only when no catch block
            // set a code.
            if (errCode != 0)
                throw new JTSException(errCode, errDesc);

        }

        return outputXMLBuff.toString();
    }

}
