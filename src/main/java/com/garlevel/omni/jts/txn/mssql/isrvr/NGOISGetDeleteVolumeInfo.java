/*
 * Calls SQLGetDeleteVolumeInfo with the request's VolumeIndex. The first row of the first result
 * set gives the status, home site, site address, port and block count. An optional second result
 * set lists id and path pairs, each wrapped in an ISIdPath element. Output is built between
 * createOutputFile and closeOutputFile. Every failure is logged and thrown as JTSException with a
 * negative code after the statement is closed.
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

public class NGOISGetDeleteVolumeInfo extends NGOServerInterface {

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
			cStmt = con.prepareCall("exec SQLGetDeleteVolumeInfo ?");
			short VolumeIndex = Short.parseShort(parser.getValueOf("VolumeIndex"));
			cStmt.setShort(1, VolumeIndex);
			cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabName));
			cStmt.execute();
			rs = cStmt.getResultSet();
			outputBuf = new StringBuffer(500);
			outputBuf.append(gen.createOutputFile("NGOISGetDeleteVolumeInfo"));

			if (rs != null && rs.next()) {
				status = rs.getInt(1);
				outputBuf.append(gen.writeValueOf("Status", String.valueOf(status)));
			}
			if (status != 0)
				outputBuf.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
			// Columns are read by index, so this order has to match the procedure's select list: 2
			// HomeSite, 3 SiteAddress, 4 PortId, 5 NoOfBlocks.
			outputBuf.append(gen.writeValueOf("HomeSite", String.valueOf(rs.getShort(2))));
			String SiteAddress = rs.getString(3);
			// wasNull must directly follow getString(3). It turns an SQL NULL address into an
			// empty string and otherwise trims padding, so "host  " becomes "host".
			outputBuf.append(gen.writeValueOf("SiteAddress", rs.wasNull()? "" : SiteAddress.trim()));
			outputBuf.append(gen.writeValueOf("PortId", String.valueOf(rs.getShort(4))));
			outputBuf.append(gen.writeValueOf("NoOfBlocks", String.valueOf(rs.getInt(5))));
			// When the next result is an update count or there is none, the path list is left out
			// and the reply ends after NoOfBlocks.
			if (cStmt.getMoreResults()) {
				rs = cStmt.getResultSet();
				while (rs.next()) {
					outputBuf.append("<ISIdPath>\n");
					outputBuf.append(gen.writeValueOf("Id", String.valueOf(rs.getInt(1))));
					String Path = rs.getString(2);
					// Path gets the same null-to-empty and trim handling as SiteAddress.
					outputBuf.append(gen.writeValueOf("Path", rs.wasNull()? "" : Path.trim()));
					outputBuf.append("</ISIdPath>\n");
				}
			}
			outputBuf.append(gen.closeOutputFile("NGOISGetDeleteVolumeInfo"));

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
				if (cStmt != null) {
					cStmt.close();
					cStmt = null;
				}
			} catch (SQLException e) {
			}
			// A nonzero code from any catch block wins over partial output, and whatever was
			// already appended is discarded.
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
