/*
 * Calls SQLGetCompactionReport for a volume block and renders the result as XML. execute parses
 * five numeric inputs and binds them in the procedure's order, then reads two result sets. The
 * first row of the first set supplies a status plus eleven more columns, each written as a single
 * element. Each row of the optional second set becomes an ISDoc element holding DocIndex, DocSize
 * and VolBlockOffset. Failures are logged, converted to a JTSException code and thrown after the
 * statement is closed.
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

public class NGOISGetCompactionReport extends NGOServerInterface {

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
			// Placeholders are positional, so VolumeIndex, SiteId, VolBlockId, UserId and
			// ProcessId must be bound in exactly this order.
			cStmt = con.prepareCall("exec SQLGetCompactionReport ?,?,?,?,?");
			// All five values are parsed before any binding, so one bad number, such as an empty
			// ProcessId, aborts with code -1012 before the procedure runs.
			short VolumeIndex = Short.parseShort(parser.getValueOf("VolumeIndex"));
			short SiteId = Short.parseShort(parser.getValueOf("SiteId"));
			int VolBlockId = Integer.parseInt(parser.getValueOf("VolBlockId"));
			int UserId = Integer.parseInt(parser.getValueOf("UserId"));
			short ProcessId = Short.parseShort(parser.getValueOf("ProcessId"));
			cStmt.setShort(1, VolumeIndex);
			cStmt.setShort(2, SiteId);
			cStmt.setInt(3, VolBlockId);
			cStmt.setInt(4, UserId);
			cStmt.setShort(5, ProcessId);
			cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabName));
			cStmt.execute();
			rs = cStmt.getResultSet();
			outputBuf = new StringBuffer(500);
			outputBuf.append(gen.createOutputFile("NGOISGetCompactionReport"));

			if (rs != null && rs.next()) {
				status = rs.getInt(1);
				outputBuf.append(gen.writeValueOf("Status", String.valueOf(status)));
			}
			if (status != 0)
				outputBuf.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
			// Columns 2 to 12 come from the same row that held the status, so they rely on the
			// cursor still being on that first row.
			String VolBlockPath = rs.getString(2);
			// wasNull reports on the column just read, so it is checked right after getString and
			// before trim; an SQL NULL becomes an empty element instead of reaching trim.
			outputBuf.append(gen.writeValueOf("VolBlockPath", rs.wasNull()? "" : VolBlockPath.trim()));
			outputBuf.append(gen.writeValueOf("TotalDocs", String.valueOf(rs.getInt(3))));
			String SiteAddress = rs.getString(4);
			outputBuf.append(gen.writeValueOf("SiteAddress", rs.wasNull()? "" : SiteAddress.trim()));
			outputBuf.append(gen.writeValueOf("PortId", String.valueOf(rs.getShort(5))));
			String version = rs.getString(6);
			outputBuf.append(gen.writeValueOf("Version", rs.wasNull()? "" : version.trim()));
			outputBuf.append(gen.writeValueOf("OldVolumeId", String.valueOf(rs.getShort(7))));
			outputBuf.append(gen.writeValueOf("DiskId", String.valueOf(rs.getShort(8))));
			outputBuf.append(gen.writeValueOf("DocHeader", String.valueOf(rs.getShort(9))));
			outputBuf.append(gen.writeValueOf("VolBlockHeader", String.valueOf(rs.getShort(10))));
			outputBuf.append(gen.writeValueOf("LockByUser", String.valueOf(rs.getInt(11))));
			outputBuf.append(gen.writeValueOf("ProcessId", String.valueOf(rs.getShort(12))));
			// getMoreResults returns true only if the next result is a result set, and by JDBC
			// default it closes the current one, so every column of the first set must be read
			// before this point.
			if (cStmt.getMoreResults()) {
				rs = cStmt.getResultSet();
				while (rs.next()) {
					// The ISDoc wrapper tags are appended as raw text, not through the generator,
					// giving one wrapper per document row.
					outputBuf.append("<ISDoc>\n");
					outputBuf.append(gen.writeValueOf("DocIndex", String.valueOf(rs.getInt(1))));
					outputBuf.append(gen.writeValueOf("DocSize", String.valueOf(rs.getInt(2))));
					outputBuf.append(gen.writeValueOf("VolBlockOffset", String.valueOf(rs.getInt(3))));
					outputBuf.append("</ISDoc>\n");
				}
			}
			outputBuf.append(gen.closeOutputFile("NGOISGetCompactionReport"));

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
			// Closing the statement also releases its result sets; an SQLException from close is
			// swallowed, so the error code set in the catch blocks is the one thrown.
			try {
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
