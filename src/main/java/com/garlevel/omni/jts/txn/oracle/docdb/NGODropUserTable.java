/*
 * Drops a user-defined table through PRTDropUserTable, passing the user id, server host name,
 * table name and a one-character flag, and returns the procedure's out-parameter as Status in an
 * XML reply. Blank request values are normalised before the call: an empty TableName becomes SQL
 * NULL and an empty DataAlsoFlag becomes 'N'. Failures are mapped to negative main codes and
 * rethrown as a JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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
import java.sql.SQLException;
import java.sql.Types;

public class NGODropUserTable extends NGOServerInterface {
	public String execute(Connection con, XMLParser sarParser, XMLGenerator sarGenerator) throws JTSException {
		StringBuffer sb = null;
		CallableStatement cs = null;
		int mainCode = 0;
		String description = null;
		try {
			int userDBId = Integer.parseInt(sarParser.getValueOf("UserDBId"));
			String tableName = sarParser.getValueOf("TableName");
			String dataAlsoFlag = sarParser.getValueOf("DataAlsoFlag");
			// Only the first character of DataAlsoFlag is kept, so "Yes" is sent as "Y" and "" as
			// "N".
			char dataFlag = dataAlsoFlag.equals("") ? 'N' : dataAlsoFlag.charAt(0);
			cs = con.prepareCall("{call PRTDropUserTable(?,?,?,?,?)}");
			cs.setInt(1, userDBId);
			cs.setString(2, DatabaseTransactionServer.hostName);
			// An empty TableName is sent as a CHAR NULL, which leaves it to the procedure to
			// decide what a missing name means.
			if (tableName.equals("")) {
				cs.setNull(3, Types.CHAR);
			} else {
				cs.setString(3, tableName);
			}
			cs.setString(4, String.valueOf(dataFlag));
			cs.registerOutParameter(5, Types.INTEGER);
			// query timeout is configured per cabinet
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sarParser.getValueOf("CabinetName")));
			cs.execute();
			int retCode = cs.getInt(5);
			sb = new StringBuffer(100);
			sb.append(sarGenerator.createOutputFile("NGODropUserTable"));
			sb.append(sarGenerator.writeValueOf("Status", String.valueOf(retCode)));
			// A negative status gains an Error element from JTSDBError, looked up with this
			// connection and user id.
			if (retCode < 0)
				sb.append(sarGenerator.writeValueOf("Error", JTSDBError.getMessage(retCode, con, userDBId)));
			sb.append(sarGenerator.closeOutputFile("NGODropUserTable"));
			JTSException jts = null;
		} catch (SQLException sq) {
			DatabaseTransactionServer.errorlog.debug("", sq);
			mainCode = -1003;
			if (sq.getErrorCode() == 0) {
				description = new JTSSQLError(sq.getSQLState()).getMessage() + "(SQL State : " + sq.getSQLState() + ")";
			} else {
				description = sq.getMessage();
			}
		} catch (NumberFormatException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1012;
		} catch (NullPointerException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1001;
		} catch (Exception ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			mainCode = -1000;
			description = ex.toString();
		} catch (Error err) {
			// An Error is not logged in this branch; it is only mapped to -1000, with its text as
			// the description.
			mainCode = -1000;
			description = err.toString();
		} finally {
			try {
				if (cs != null)
					cs.close();
			} catch (Exception e) {
			}
			if (mainCode != 0) {
				throw new JTSException(mainCode, description);
			}
		}
		return sb.toString();
	}
}
