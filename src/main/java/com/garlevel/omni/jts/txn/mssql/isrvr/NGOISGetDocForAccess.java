/*
 * Calls SQLGetDocForAccess with VolumeIndex, ClientSite, DocumentIndex and UserIndex. It writes
 * the first row of the result as a status followed by DocOnRemoteSite, VolBlockId, VolBlockPath,
 * DocumentOffset, DocumentSize and SiteName, taken from columns 2 to 7. The elements are built
 * between createOutputFile and closeOutputFile. Failures are logged, mapped to a negative code and
 * thrown as JTSException after the statement is closed.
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
import java.sql.Types;

public class NGOISGetDocForAccess extends NGOServerInterface {

	@Override
	public String execute(Connection con, XMLParser org_parser, XMLGenerator gen) throws JTSException {
		CallableStatement cStmt = null;
		int errorCode = 0;
		String errorMsg = null;
		StringBuffer outputBuf = null;
		String outputStr = new String("");
		String cabName = null;
		int status = 0;
		ResultSet rs = null;
		try {
			cabName = org_parser.getValueOf("CabinetName");
			cStmt = con.prepareCall("exec SQLGetDocForAccess ?,?,?,?");
			short VolumeIndex = Short.parseShort(org_parser.getValueOf("VolumeIndex"));
			short ClientSite = Short.parseShort(org_parser.getValueOf("ClientSite"));
			int DocumentIndex = Integer.parseInt(org_parser.getValueOf("DocumentIndex"));
			// UserIndex is bound as text: an empty value is sent as an SQL NULL of type CHAR, "7"
			// is sent as "7 ", and "12" is sent unchanged. A missing value makes the equals call
			// throw NullPointerException, which maps to -1001.
			String UserIndex = org_parser.getValueOf("UserIndex");
			cStmt.setShort(1, VolumeIndex);
			cStmt.setShort(2, ClientSite);
			cStmt.setInt(3, DocumentIndex);
			// a single-character user index is padded with a blank
			if (UserIndex.equals("")) 
				cStmt.setNull(4, Types.CHAR);
			else if (!(UserIndex.length() != 1))
				cStmt.setString(4, UserIndex + " ");
			else
				cStmt.setString(4, UserIndex);
			// The timeout is applied before execute so it covers the procedure call.
			cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabName));
			cStmt.execute();
			rs = cStmt.getResultSet();
			outputBuf = new StringBuffer(500);
			outputBuf.append(gen.createOutputFile("NGOISGetDocForAccess"));
			if (rs != null && rs.next()) {
				status = rs.getInt(1);
				outputBuf.append(gen.writeValueOf("Status", String.valueOf(status)));
			}
			if (status != 0)
				outputBuf.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
			// These fields come from the same row as the status and are written even when the
			// status is nonzero.
			outputBuf.append(gen.writeValueOf("DocOnRemoteSite", String.valueOf(rs.getInt(2))));
			outputBuf.append(gen.writeValueOf("VolBlockId", String.valueOf(rs.getInt(3))));
			String VolBlockPath = rs.getString(4);
			// For VolBlockPath and SiteName, an SQL NULL becomes an empty element; otherwise
			// leading and trailing blanks are trimmed.
			outputBuf.append(gen.writeValueOf("VolBlockPath", rs.wasNull()? "" : VolBlockPath.trim()));
			outputBuf.append(gen.writeValueOf("DocumentOffset", String.valueOf(rs.getInt(5))));
			outputBuf.append(gen.writeValueOf("DocumentSize", String.valueOf(rs.getInt(6))));
			String SiteName = rs.getString(7);
			outputBuf.append(gen.writeValueOf("SiteName", rs.wasNull()? "" : SiteName.trim()));
			outputBuf.append(gen.closeOutputFile("NGOISGetDocForAccess"));

		} catch (SQLException e) {
			ErrorLogger.getError(e);
			errorCode = -1003;
			errorMsg = e.getMessage();
		} catch (NumberFormatException e) {
			// A parse failure, such as DocumentIndex "abc", carries no message here; only code
			// -1012 reaches the caller.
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
