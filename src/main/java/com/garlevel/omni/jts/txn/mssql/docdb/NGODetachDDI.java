/*
 * Detaches an object by calling PRTDetachDDI with the user's database id, the host name, the
 * object type and the object index, then returns the integer out parameter as Status in an XML
 * reply. An Error text is added when that status is negative. Every failure is turned into a
 * JTSException code, thrown only after the statement is closed.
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
import java.sql.SQLException;
import java.sql.Types;

public class NGODetachDDI extends NGOServerInterface {
	public String execute(Connection con, XMLParser parser,
			XMLGenerator generator) throws JTSException {

		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int errCode = 0;
		String errMsg = null;
		char objectType = '\0';

		try {
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			// Only the first character of ObjectType is kept; a null value from the parser throws
			// NullPointerException here, which gives code -1001.
			objectType = parser.getValueOf("ObjectType").charAt(0);
			String str1 = parser.getValueOf("ObjectIndex");
			int index = Integer.parseInt(str1);

			cstmt = con.prepareCall("exec PRTDetachDDI ?,?,?,?,?,?,?,?");

			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			// The type goes out as two characters, the letter plus a space, so "D" becomes "D ".
			// It is sent as NULL only when the parsed character is '\0'.
			if (objectType != '\0')
				cstmt.setString(3, String.valueOf(objectType) + " ");
			else
				cstmt.setNull(3, Types.CHAR);

			// Zero and negative indexes are sent as NULL, so "0" and "-5" both reach the procedure
			// as NULL while "12" is bound as 12.
			if (index > 0)
				cstmt.setInt(4, index);
			else
				cstmt.setNull(4, Types.INTEGER);

			cstmt.setNull(5, Types.INTEGER);
			cstmt.setNull(6, Types.CHAR);
			cstmt.setNull(7, Types.CHAR);
			// Parameter 8 is the procedure's integer result, read after execute() as the Status.
			cstmt.registerOutParameter(8, Types.INTEGER);
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
			cstmt.execute();
			int output = cstmt.getInt(8);

			outputXML = new StringBuffer(100);
			outputXML.append(generator.createOutputFile("NGODetachDDI"));
			outputXML.append(generator.writeValueOf("Status", String
					.valueOf(output)));
			if (output < 0)
				outputXML.append(generator.writeValueOf("Error", JTSDBError
						.getMessage(output, con, userDBId)));
			outputXML.append(generator.closeOutputFile("NGODetachDDI"));
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			// When there is no vendor error code, the message is built from the SQL state instead.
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
			} catch (Exception e1) {
			}
			// The throw sits in finally, so it happens after the statement is closed; when it does
			// not fire, outputXML is fully built and the return below is reached.
			if (errCode != 0)
				throw new JTSException(errCode, errMsg);
		}

		return outputXML.toString();
	}
}
