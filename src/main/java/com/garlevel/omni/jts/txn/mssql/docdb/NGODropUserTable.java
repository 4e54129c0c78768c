/*
 * Drops a user table through PRTDropUserTable, sending the user's database id, the host name, the
 * table name and a one-character flag taken from DataAlsoFlag. The first column of the first
 * returned row becomes Status in the XML reply. Any nonzero status, positive or negative, adds an
 * Error text. Failures map to JTSException codes thrown after the statement is closed.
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

public class NGODropUserTable extends NGOServerInterface {
	public String execute(Connection con, XMLParser parser,
			XMLGenerator generator) throws JTSException {

		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int errCode = 0;
		String errMsg = null;
		ResultSet rs = null;

		try {
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));

			String sTableName = parser.getValueOf("TableName");

			String sDFlag = parser.getValueOf("DataAlsoFlag");
			// An empty flag defaults to 'N'; otherwise only its first character is sent, so "Yes"
			// becomes 'Y'. A null value fails on equals with code -1001.
			char dataFlag = sDFlag.equals("") ? 'N' : sDFlag.charAt(0);

			cstmt = con.prepareCall("exec PRTDropUserTable ?,?,?,?");
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);

			// An empty table name is passed as SQL NULL rather than as an empty string; a null
			// name throws NullPointerException, giving code -1001.
			if (sTableName.equals(""))
				cstmt.setNull(3, Types.CHAR);
			else
				cstmt.setString(3, sTableName);

			cstmt.setString(4, String.valueOf(dataFlag));
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
			cstmt.execute();

			rs = cstmt.getResultSet();
			int output = 0;

			// Only the first row is read; with no result set or no rows the status stays 0 and no
			// Error is written.
			if (rs != null && rs.next())
				output = rs.getInt(1);

			outputXML = new StringBuffer();
			outputXML.append(generator.createOutputFile("NGODropUserTable"));

			outputXML.append(generator.writeValueOf("Status", String
					.valueOf(output)));
			if (output != 0)
				outputXML.append(generator.writeValueOf("Error", JTSDBError
						.getMessage(output, con, userDBId)));

			outputXML.append(generator.closeOutputFile("NGODropUserTable"));

			// Dropping the reference leaves closing to the statement close in finally, which under
			// JDBC also closes the statement's current result set.
			rs = null;
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			if (e.getErrorCode() == 0)
				errMsg = (new JTSSQLError(e.getSQLState())).getMessage()
						+ "(SQL State : " + e.getSQLState() + ")";
			else
				errMsg = e.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errMsg = e.toString();
		} catch (Error err) {
			errCode = -1000;
			errMsg = err.toString();
		} finally {
			try {
				if (cstmt != null)
					cstmt.close();
				cstmt = null;
			} catch (Exception e) {
			}
			// Thrown from finally, so it follows the statement close; outputXML is built and
			// returned only when errCode stays 0.
			if (errCode != 0)
				throw new JTSException(errCode, errMsg);

		}
		return outputXML.toString();
	}
}
