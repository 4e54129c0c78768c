/*
 * Dissociates a volume by calling PRTDissociateVolume with the user's database id, the host name
 * and the volume index. The first column of the returned row becomes Status in an XML reply, with
 * an Error text for negative values. Each kind of failure maps to its own JTSException code,
 * thrown after the statement is closed.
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

//----------------------------------------------------------------------------------------------------
//MODULE			: JTS Server
//PURPOSE			: To Dissociate Volume
//----------------------------------------------------------------------------------------------------

public class NGODissociateVolume extends NGOServerInterface {
	public String execute(Connection con, XMLParser objXMLParser,
			XMLGenerator objXMLGenerator) throws JTSException {

		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int errCode = 0;
		String errMsg = null;
		ResultSet rs = null;

		try {
			// The statement is prepared before any input is parsed, so a bad UserDBId or
			// VolumeIndex still leaves an open statement for finally to close.
			cstmt = con.prepareCall("exec PRTDissociateVolume ?,?,?");

			int userDBId = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			int volIndex = Integer.parseInt(objXMLParser.getValueOf("VolumeIndex"));
			cstmt.setInt(3, volIndex);
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));
			cstmt.execute();
			// If the procedure returns no result set, rs is null and the next call throws
			// NullPointerException, giving code -1001; if it returns no row, getInt throws
			// SQLException, giving code -1003.
			rs = cstmt.getResultSet();
			rs.next();
			int output = rs.getInt(1);

			outputXML = new StringBuffer(500);
			outputXML
					.append(objXMLGenerator.createOutputFile("NGODissociateVolume"));
			outputXML.append(objXMLGenerator.writeValueOf("Status", String
					.valueOf(output)));
			if (output < 0)
				
				outputXML.append(objXMLGenerator.writeValueOf("Error",
						JTSDBError.getMessage(output, con, userDBId)));
			outputXML
					.append(objXMLGenerator.closeOutputFile("NGODissociateVolume"));
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			if (e.getErrorCode() == 0)
				errMsg = (new JTSSQLError(e.getSQLState())).getMessage()
						+ "(SQL State : " + e.getSQLState() + ")";
			else
				errMsg = e.getMessage();
		} catch (NumberFormatException e) {
			// Here the parse and null cases pass e.toString() as the message, so these two codes
			// always carry text.
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1012;
			errMsg = e.toString();
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1001;
			errMsg = e.toString();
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
				if (cstmt != null) {
					cstmt.close();
				}
				cstmt = null;
			} catch (Exception e) {
			}
			// Thrown only after the close above; when errCode stays 0, outputXML has been built
			// and is returned.
			if (errCode != 0)
				throw new JTSException(errCode, errMsg);
		}
		return outputXML.toString();
	}
}
