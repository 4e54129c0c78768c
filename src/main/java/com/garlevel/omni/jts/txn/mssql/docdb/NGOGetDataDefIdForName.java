/*
 * Resolves a data definition name to its index by calling PRTGetDataDefIdForName with the user id,
 * this server's host name and the requested name. The reply always contains Status, followed by
 * either an Error message for a negative status or the trimmed DataDefIndex. Failures are turned
 * into numeric codes and rethrown from finally as JTSException, so XML is returned only on
 * success.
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

public class NGOGetDataDefIdForName extends NGOServerInterface {

	public String execute(Connection con, XMLParser parser,XMLGenerator generator) throws JTSException {
		StringBuffer outXML = null;
		CallableStatement cs = null;

		int errorCode = 0;
		String errorMsg = null;
		
		try {
			 
			
			String dataDefIndex = null;
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
 
			String dataDefName = parser.getValueOf("DataDefName");
  
			cs = con.prepareCall("exec PRTGetDataDefIdForName ?,?,?");
			cs.setInt(1, userDBId);
			cs.setString(2, DatabaseTransactionServer.hostName);
			cs.setString(3, dataDefName + " ");

			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
			cs.execute();
			ResultSet rs = cs.getResultSet();
			
			int status = 0;
			if (rs != null) {

				// Each row overwrites status and dataDefIndex, so with several rows the last one
				// wins; with no rows, status stays 0 and DataDefIndex is written as null.
				while (rs.next()) {

					status = rs.getInt(1);
					dataDefIndex = rs.getString(2);

				}
			}

			outXML = new StringBuffer(50);
			outXML.append(generator.createOutputFile("NGOGetDataDefIdForName"));
			 
			outXML.append(generator.writeValueOf("Status", String
					.valueOf(status)));
			
			if(status < 0)
				outXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			else
				outXML.append(generator.writeValueOf("DataDefIndex", dataDefIndex == null ? null : dataDefIndex.trim()));

			// The result set is closed here because finally closes only the statement.
			if (rs != null)
				rs.close();
			rs = null;
			outXML.append(generator.closeOutputFile("NGOGetDataDefIdForName"));
			
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1003;
			if (e.getErrorCode() == 0)
				errorMsg = (new JTSSQLError(e.getSQLState())).getMessage()
						+ "(SQL State : " + e.getSQLState() + ")";
			else
				errorMsg = e.getMessage();
		} catch (NumberFormatException e2) {
			DatabaseTransactionServer.errorlog.debug("", e2);
			// A non-numeric UserDBId maps to -1012, and the thrown exception carries no message.
			errorCode = -1012;
		} catch (NullPointerException e1) {
			DatabaseTransactionServer.errorlog.debug("", e1);
			errorCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			errorMsg = e.toString();
		} catch (Error err) {
			errorCode = -1000;
			errorMsg = err.toString();
		} finally {
			try {
				if (cs != null)
					cs.close();
			} catch (Exception ignored) {
			}
			// The return below is reached only when no handler set a code, so outXML has been
			// built by then.
			if (errorCode != 0)
				throw new JTSException(errorCode, errorMsg);
		}
		return outXML.toString();

	}
}
