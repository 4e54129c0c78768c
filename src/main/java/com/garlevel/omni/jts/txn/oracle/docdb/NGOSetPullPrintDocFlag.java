/*
 * Sets a document's pull-print flag for a given version through the PRTSetDocFlag procedure and
 * returns the procedure status as XML. The request supplies a user, a document index, a
 * one-character flag and a version string, and the version is cut to one decimal place before it
 * becomes a BigDecimal. A negative status adds an error message to the reply. Exceptions are
 * mapped to JTSException codes after the statement is closed.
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

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOSetPullPrintDocFlag extends NGOServerInterface {

	@Override
	public String execute(Connection sqlConn, XMLParser reader, XMLGenerator generator) throws JTSException {
		CallableStatement cstmt = null;

		int error = 0;
		String errorStr = null;
		StringBuffer outputXml = null;

		try {
			int userDBId = Integer.parseInt(reader.getValueOf("UserDBId"));
			int primaryKey = Integer.parseInt(reader.getValueOf("DocumentIndex"));

			// Only the first character is used. An empty flag throws
			// StringIndexOutOfBoundsException, which the generic handler reports as -1000.
			char pullPrint = (reader.getValueOf("PullPrintFlag")).charAt(0);
			String versionNo = (reader.getValueOf("VersionNo"));
			// Truncation, not rounding, is applied here: "2.19" becomes "2.1". An empty version is
			// sent as 0.00. A value ending in a bare point, such as "3.", is kept as it is.
			if (versionNo.equals(""))
				versionNo = "0.00";
			else if (versionNo.indexOf('.') >= 0)
				// keep a single digit after the decimal point
				versionNo = versionNo.substring(0, Math.min(versionNo.length(), versionNo.indexOf('.') + 2));

			// Non-numeric text such as "abc" makes the BigDecimal constructor throw
			// NumberFormatException (-1012) before any statement is prepared.
			BigDecimal verNo = new BigDecimal(versionNo);

			cstmt = sqlConn.prepareCall("{call PRTSetDocFlag(?,?,?,?,?,?)}");
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			cstmt.setInt(3, primaryKey);
			cstmt.setString(4, String.valueOf(pullPrint));
			cstmt.setBigDecimal(5, verNo);

			// Parameter 6 returns the status, where negative values mean the procedure refused the
			// change.
			cstmt.registerOutParameter(6, Types.INTEGER);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(reader.getValueOf("CabinetName")));
			cstmt.execute();
			int status = cstmt.getInt(6);
			outputXml = new StringBuffer();
			outputXml.append(generator.createOutputFile("NGOSetPullPrintDocFlag"));
			outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
			// A procedure failure is reported inside the XML as a Status and Error pair, not as an
			// exception.
			if (status < 0)
				outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, sqlConn, userDBId)));
			outputXml.append(generator.closeOutputFile("NGOSetPullPrintDocFlag"));

		} catch (SQLException sqlE) {
			DatabaseTransactionServer.errorlog.debug("", sqlE);
			error = -1003;
			if (sqlE.getErrorCode() == 0) {
				errorStr = new JTSSQLError(sqlE.getSQLState()).getMessage() + "(SQL State : " + sqlE.getSQLState() + ")";
			} else {
				errorStr = sqlE.getMessage();
			}
		} catch (NumberFormatException nfE) {
			// A NumberFormatException from either parseInt or the BigDecimal conversion leaves
			// errorStr null.
			DatabaseTransactionServer.errorlog.debug("", nfE);
			error = -1012;
		} catch (NullPointerException npE) {
			DatabaseTransactionServer.errorlog.debug("", npE);
			error = -1001;
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			error = -1000;
			errorStr = exp.toString();
		} catch (Error err) {
			error = -1000;
			errorStr = err.toString();
		} finally {
			try {
				// Only the callable statement needs closing, because this transaction opens no
				// result set.
				if (cstmt != null)
					cstmt.close();
			} catch (Exception exp) {
			}
			if (error != 0)
				throw new JTSException(error, errorStr);
		}
		return outputXml.toString();
	}

}
