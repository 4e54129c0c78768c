/*
 * Registers a global index by calling the PRTAddGlobalIndex stored procedure with eight parameters
 * taken from the request. It returns an XML reply holding the status and the new index id.
 * Optional inputs are sent as NULL or given defaults, and the last row of the procedure's result
 * set supplies both status and id. The statement is closed before any failure is rethrown as a
 * JTSException code.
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
import java.sql.Types;

public class NGOAddGlobalIndex extends NGOServerInterface  {


    @Override
	public String execute(Connection con,XMLParser sXMLParser,XMLGenerator sXMLGenerator) throws JTSException {

		int mainCode = 0;
		String subCode = null;
        ResultSet res = null;
        CallableStatement proc = null;
		StringBuffer outputXml = null;
		String sIndexName = null;

		try {

			// Placeholder order: user DB id, host name, index name, type, length, flag,
			// existence-check flag, pickable flag.
			String query = "exec PRTAddGlobalIndex ?,?,?,?,?,?,?,?";
			proc = con.prepareCall(query);

			int i = 1;
			int userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
			proc.setInt(i++, userDBId);
			proc.setString(i++,DatabaseTransactionServer.hostName);

			// '\0' marks that CheckExistenceOnly was not supplied, and such a value is sent as
			// NULL. Only the first character of a supplied value is used, so "Yes" is sent as "Y".
			char checkExistenceOnly = '\0';
			String sCheckExistenceOnly = sXMLParser.getValueOf("CheckExistenceOnly");

			if (!sCheckExistenceOnly.equals(""))
				checkExistenceOnly = sCheckExistenceOnly.charAt(0);

			sIndexName = sXMLParser.getValueOf("IndexName");

            // An empty IndexName is passed as SQL NULL.
            if (!sIndexName.equals(""))
                proc.setString(i++, sIndexName);
            else
                proc.setNull(i++, Types.CHAR);

			proc.setString(i++, sXMLParser.getValueOf("IndexType"));
			// An empty or non-numeric IndexLength throws NumberFormatException, which is reported
			// as -1012.
			proc.setInt(i++, Integer.parseInt(sXMLParser.getValueOf("IndexLength")));
			proc.setString(i++, sXMLParser.getValueOf("IndexFlag"));

			if (checkExistenceOnly == '\0')
				proc.setNull(i++, Types.CHAR);
			else
				proc.setString(i++, String.valueOf(checkExistenceOnly));

			String sPickable = sXMLParser.getValueOf("Pickable");
			// Pickable defaults to N and is cut to its first character.
			char chPickable = (sPickable.equals("") ? 'N' : sPickable.charAt(0));

			proc.setString(i++, String.valueOf(chPickable));

			int queryTimeOut = ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName"));
			proc.setQueryTimeout(queryTimeOut);
			proc.execute();

			// Both start at -1, so if there is no result set or no rows the reply shows Status -1
			// and IndexId -1, and an Error message is looked up for -1.
			int status = -1;
			int index = -1;

			res = proc.getResultSet();

            if (res != null) {

                // If several rows come back, the values from the last row are kept.
                while (res.next()) {
                    status = res.getInt(1);
                    index = res.getInt(2);
                }

            }

			outputXml = new StringBuffer(500);

            outputXml.append(sXMLGenerator.createOutputFile("NGOAddGlobalIndex"));
            outputXml.append(sXMLGenerator.writeValueOf("Status", String.valueOf(status)));

            // Only a negative status adds an Error element; positive statuses are reported without
            // one.
            if (status < 0) {
                outputXml.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
            }
            outputXml.append(sXMLGenerator.writeValueOf("IndexId", String.valueOf(index)));
            outputXml.append(sXMLGenerator.closeOutputFile("NGOAddGlobalIndex"));

            // Closing here on success and nulling proc makes the finally block skip a second
            // close.
            proc.close();
            proc = null;

        } catch (SQLException sqlEx) {
            DatabaseTransactionServer.errorlog.debug("", sqlEx);
            mainCode = -1003;

            // SQL failures map to -1003. The driver message becomes the subcode when the vendor
            // error code is non-zero; otherwise only state 08S01 gets a text.
            if (sqlEx.getErrorCode() != 0) {
                subCode = sqlEx.getMessage();
            } else {
                if (sqlEx.getSQLState().equalsIgnoreCase("08S01"))
                    subCode = new JTSSQLError(sqlEx.getSQLState()).getMessage() + "(SQL State : " + sqlEx.getSQLState() + ")";
            }
        } catch (NumberFormatException nFEx) {
            DatabaseTransactionServer.errorlog.debug("", nFEx);
            mainCode = -1012;
        } catch (NullPointerException nPEx) {
            DatabaseTransactionServer.errorlog.debug("", nPEx);
            mainCode = -1001;
        } catch (Exception exc) {
            DatabaseTransactionServer.errorlog.debug("", exc);
            mainCode = -1000;
            subCode = exc.toString();
        } catch (Error err) {
            mainCode = -1000;
            subCode = err.toString();
        } finally {
            try {
                if (proc != null) {
                    proc.close();
                    proc = null;
                }
            } catch (Exception exc) {
            }
        }

        // The error is thrown only after the finally block has released the statement.
        if (mainCode != 0)
            throw new JTSException(mainCode, subCode);

        return outputXml.toString();
    }
}
