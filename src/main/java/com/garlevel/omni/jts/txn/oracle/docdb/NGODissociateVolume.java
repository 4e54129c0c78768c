/*
 * Detaches a volume by calling PRTDissociateVolume with the user id, server host name and
 * VolumeIndex, then reports the procedure's integer out-parameter as the Status of an XML reply.
 * The call is prepared before any request value is parsed, so a bad UserDBId or VolumeIndex still
 * leaves a statement for the finally block to close. Errors become a JTSException whose main code
 * depends on the exception type.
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

public class NGODissociateVolume extends NGOServerInterface {
	public NGODissociateVolume() {
	}
	public String execute(Connection con, XMLParser sarParser, XMLGenerator sarGenerator) throws JTSException {
		StringBuffer sb = null;
		CallableStatement cs = null;
		int mainCode = 0;
		String description = null;

		try {
			cs = con.prepareCall("{call PRTDissociateVolume(?,?,?,?)}");
			int currentUserID = Integer.parseInt(sarParser.getValueOf("UserDBId"));
			cs.setInt(1, currentUserID);
			cs.setString(2, DatabaseTransactionServer.hostName);
			// VolumeIndex must parse as an int; unlike the user id it is not kept in a variable,
			// so only the procedure sees it.
			cs.setInt(3, Integer.parseInt(sarParser.getValueOf("VolumeIndex")));
			cs.registerOutParameter(4, Types.INTEGER);
			// query timeout is configured per cabinet
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sarParser.getValueOf("CabinetName")));
			cs.execute();
			int retCode = cs.getInt(4);
			sb = new StringBuffer(500);
			sb.append(sarGenerator.createOutputFile("NGODissociateVolume"));
			sb.append(sarGenerator.writeValueOf("Status", String.valueOf(retCode)));
			// A negative status adds an Error element resolved by JTSDBError for this connection
			// and user, so status -5 yields Status -5 plus that message.
			if (retCode < 0)
				sb.append(sarGenerator.writeValueOf("Error", JTSDBError.getMessage(retCode, con, currentUserID)));
			sb.append(sarGenerator.closeOutputFile("NGODissociateVolume"));
		} catch (SQLException sq) {
			DatabaseTransactionServer.errorlog.debug("", sq);
			mainCode = -1003;
			if (sq.getErrorCode() == 0) {
				description = new JTSSQLError(sq.getSQLState()).getMessage() + "(SQL State : " + sq.getSQLState()
						+ ")";
			} else {
				description = sq.getMessage();
			}
		} catch (NumberFormatException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1012;
			// The number-format and null-pointer branches here also keep the exception text as the
			// description, so the thrown JTSException shows which input failed.
			description = ne.toString();
		} catch (NullPointerException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1001;
			description = ne.toString();
		} catch (Exception ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			mainCode = -1000;
			description = ex.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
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
