/*
 * Calls SQLGetDeleteVolumeReplicaInfo with VolumeIndex and ReplicationSite. It writes the status,
 * block count, remote site address and port from the first row of the first result set. It then
 * wraps each row of an optional second result set in an ISIdPath element. Any exception or Error
 * is logged, mapped to a code and thrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISGetDeleteVolumeReplicaInfo extends NGOServerInterface {

	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException {
		CallableStatement cStmt = null;
		int errorCode = 0;
		String errorMsg = null;
		StringBuffer outputBuf = null;
		String outputStr = new String("");
		String cabName = null;
		int status = 0;
		ResultSet rs = null;
		try {
			cabName = parser.getValueOf("CabinetName");
			cStmt = con.prepareCall("exec SQLGetDeleteVolumeReplicaInfo ?,?");
			short VolumeIndex = Short.parseShort(parser.getValueOf("VolumeIndex"));
			// Both inputs are shorts, so a value outside -32768 to 32767 fails parsing and ends
			// the call with code -1012.
			short ReplicationSite = Short.parseShort(parser.getValueOf("ReplicationSite"));
			cStmt.setShort(1, VolumeIndex);
			cStmt.setShort(2, ReplicationSite);
			cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabName));
			cStmt.execute();
			rs = cStmt.getResultSet();
			outputBuf = new StringBuffer(500);
			outputBuf.append(gen.createOutputFile("NGOISGetDeleteVolumeReplicaInfo"));
			if (rs != null && rs.next()) {
				status = rs.getInt(1);
				outputBuf.append(gen.writeValueOf("Status", String.valueOf(status)));
			}
			if (status != 0)
				outputBuf.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
			// Column order differs from the volume-info report: here column 2 is NoOfBlocks,
			// column 3 RemoteSiteAddress and column 4 PortId.
			outputBuf.append(gen.writeValueOf("NoOfBlocks", String.valueOf(rs.getInt(2))));
			String RemoteSiteAddress = rs.getString(3);
			// The null check has to come directly after getString(3), because reading another
			// column would change what wasNull reports.
			outputBuf.append(gen.writeValueOf("RemoteSiteAddress", rs.wasNull()? "" : RemoteSiteAddress.trim()));
			outputBuf.append(gen.writeValueOf("PortId", String.valueOf(rs.getShort(4))));
			// getMoreResults closes the first result set by default, so all of its columns are
			// read above.
			if (cStmt.getMoreResults()) {
				rs = cStmt.getResultSet();
				// Rows are written in the order the procedure returns them, and an empty second
				// set adds nothing between the status fields and the closing tag.
				while (rs.next()) {
					outputBuf.append("<ISIdPath>\n");
					outputBuf.append(gen.writeValueOf("Id", String.valueOf(rs.getInt(1))));
					String Path = rs.getString(2);
					outputBuf.append(gen.writeValueOf("Path", rs.wasNull()? "" : Path.trim()));
					outputBuf.append("</ISIdPath>\n");
				}
			}
			outputBuf.append(gen.closeOutputFile("NGOISGetDeleteVolumeReplicaInfo"));

		} catch (SQLException e) {
			ErrorLogger.getError(e);
			errorCode = -1003;
			errorMsg = e.getMessage();
		} catch (NumberFormatException e) {
			ErrorLogger.getError(e);
			errorCode = -1012;
		} catch (NullPointerException e) {
			ErrorLogger.getError(e);
			errorCode = -1001;
		} catch (Exception e) {
			ErrorLogger.getError(e);
			errorCode = -1000;
			errorMsg = e.toString();
		} catch (Error e) {
			ErrorLogger.getError(e);
			errorCode = -1000;
			errorMsg = e.toString();
		} finally {
			try {
				// The statement is closed before the error is thrown, so it is released on both
				// the success path and the failure path.
				if (cStmt != null) {
					cStmt.close();
					cStmt = null;
				}
			} catch (SQLException e) {
			}
			if (errorCode != 0) {
				// throw errorCode as Exception
				throw new JTSException(errorCode, errorMsg);
			} else {
				outputStr = outputBuf.toString();
			}

		}
		return outputStr;
	}
}
