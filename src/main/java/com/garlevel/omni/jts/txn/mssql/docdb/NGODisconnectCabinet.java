/*
 * Ends a user's cabinet session by running PRTDisconnectCabinet with the host name and the user's
 * database id. The procedure's numeric result goes into an XML reply as Status, with an Error text
 * when it is negative. SQL, parse and other failures become JTSException codes once the statement
 * is closed.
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

//------------------------------------------------------------------------------
//	Class Name: NGODisconnectCabinet
//	Function	: Disconnects the user from the cabinet via PRTDisconnectCabinet
//------------------------------------------------------------------------------

public class NGODisconnectCabinet extends NGOServerInterface {
	public String execute(Connection con, XMLParser parser,
			XMLGenerator generator) throws JTSException {

		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int errCode = 0;
		String errMsg = null;

		try {
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));

			cstmt = con.prepareCall("exec PRTDisconnectCabinet ?,?");
			// This procedure takes the host name first and the user id second, the reverse of the
			// order PRTDetachDDI uses.
			cstmt.setString(1, DatabaseTransactionServer.hostName);
			cstmt.setInt(2, userDBId);
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
			cstmt.execute();
			rs = cstmt.getResultSet();
			// Status defaults to 0 when the call yields no result set or no rows. Otherwise every
			// row is read and the first column of the last row wins, so rows 5 then -2 give -2.
			int output = 0;
			if (rs != null)
				while (rs.next())
					output = rs.getInt(1);

			outputXML = new StringBuffer();
			outputXML.append(generator.createOutputFile("NGODisconnectCabinet"));
			outputXML.append(generator.writeValueOf("Status", String
					.valueOf(output)));
			if (output < 0)
				outputXML.append(generator.writeValueOf("Error", JTSDBError
						.getMessage(output, con, userDBId)));
			// The result set is closed here only on success; after an exception it is left to the
			// statement close in finally, which under JDBC also closes the statement's current
			// result set.
			if (rs != null) {
				rs.close();
				rs = null;
			}
			outputXML.append(generator.closeOutputFile("NGODisconnectCabinet"));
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
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			errMsg = err.toString();
		} finally {
			try {
				if (cstmt != null)
					cstmt.close();
				cstmt = null;
			} catch (Exception e) {
			}
			// Thrown from finally, so the statement is closed first; the NumberFormatException and
			// NullPointerException branches leave errMsg null.
			if (errCode != 0)
				throw new JTSException(errCode, errMsg);
		}
		return outputXML.toString();
	}
}
