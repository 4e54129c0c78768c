/*
 * Calls SQLSalvageDoc for one document in one volume and returns an XML reply holding the status
 * code from the procedure's first row. A non-zero status adds an Error element with the matching
 * message from JTSDBError. Exceptions are logged and rethrown as a JTSException after the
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

public class NGOISSalvageDoc extends NGOServerInterface {
	public NGOISSalvageDoc() {
	} 

	public String execute(java.sql.Connection con, XMLParser objParser, XMLGenerator objGenerator) throws JTSException {

		CallableStatement cstmt = null;
		int jtsErrCode = 0;
		String jtsErrMsg = null;
		int sqlRet = 0;
		ResultSet rs = null;
		StringBuffer opXML = null;
		String strCabinetName = null;
		try {
			sqlRet = 0;
			strCabinetName = objParser.getValueOf("CabinetName");
			cstmt = con.prepareCall("exec SQLSalvageDoc ?,?");
			// VolumeIndex must fit a short and DocumentIndex an int; a value that fails to parse
			// ends as error -1012 before the procedure runs.
			cstmt.setShort(1, Short.parseShort(objParser.getValueOf("VolumeIndex")));
			cstmt.setInt(2, Integer.parseInt(objParser.getValueOf	("DocumentIndex")));
			rs = null;
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(strCabinetName));
			cstmt.execute();
			rs = cstmt.getResultSet();
			opXML = new StringBuffer(500);
			opXML.append(objGenerator.createOutputFile("NGOISSalvageDoc"));
			sqlRet = 0;
			if (rs != null) {
				// An empty result leaves no Status element and sqlRet at 0, so the reply then
				// holds only the envelope.
				if (rs.next()) {
					sqlRet = rs.getInt(1);
					opXML.append(objGenerator.writeValueOf("Status", String.valueOf(sqlRet)));
				}
			}
			// Any non-zero status, positive or negative, counts as an error here and gets a
			// message.
			if(sqlRet != 0)
				opXML.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(sqlRet)));
			opXML.append(objGenerator.closeOutputFile("NGOISSalvageDoc"));
		} 
		catch (SQLException sqlErr) {
			ErrorLogger.getError(sqlErr);
			jtsErrCode = -1003;
			jtsErrMsg = sqlErr.getMessage();
		} catch (NumberFormatException nFe) {
			ErrorLogger.getError(nFe);
			jtsErrCode = -1012;
		} catch (NullPointerException npe) {
			ErrorLogger.getError(npe);
			jtsErrCode = -1001;
		} catch (Exception e) {
			ErrorLogger.getError(e);
			jtsErrCode = -1000;
			jtsErrMsg = e.toString();
		} catch (Error err) {
			ErrorLogger.getError(err);
			jtsErrCode = -1000;
			jtsErrMsg = err.toString();
		} finally {
			// Close failures are ignored so they cannot replace the error code thrown just below.
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch (SQLException  sqe) { }
			if (jtsErrCode != 0)
				throw new JTSException(jtsErrCode, jtsErrMsg);
		}
		return opXML.toString();
	}
}
