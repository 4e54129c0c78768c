/*
 * Reads a lock request from the parsed input, calls the stored procedure PRTProcessLocks with it
 * and the server host name, and turns the procedure's out parameters into an NGOProcessLocks
 * response. Parameter 5 carries the requested Type in and the resulting type back out. A negative
 * status yields an error message, plus the locking user and lock message for a fixed set of codes;
 * otherwise the response holds the returned type. Every caught failure becomes a JTSException in
 * the finally block after the statement is closed, so callers get either XML or that exception.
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

public class NGOProcessLocks extends NGOServerInterface {

	public NGOProcessLocks() {
	}

	public String execute(Connection connection, XMLParser xmlParser,
			XMLGenerator xmlGenerator) throws JTSException {
		StringBuffer outputXML = null;
		int mainCode = 0;
		int status = 0;
		String type = null;

		CallableStatement statement = null;

		int lockByUser = 0;

		String mainErrorMessage = null;

		try {
			// UserDBId and ObjectIndex must be integers; a value such as "12a" throws
			// NumberFormatException, which is reported as -1012.
			int userId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			String lockTime = xmlParser.getValueOf("CurrentDateTime");
			String inputType = xmlParser.getValueOf("Type");
			String versionNoString = xmlParser.getValueOf("VersionNo");
			// An empty VersionNo is sent as 0.0; otherwise it keeps one digit after the first '.',
			// e.g. "2.345" becomes 2.3. A value with no '.' is kept whole.
			if (versionNoString.equals(""))
				versionNoString = "0.0";
			else if (versionNoString.indexOf('.') >= 0)
				versionNoString = versionNoString.substring(0, Math.min(versionNoString
						.indexOf('.') + 2, versionNoString.length()));
			BigDecimal versionNo = new BigDecimal(versionNoString);
			// Only the first character of ObjectType is sent; an empty value throws
			// StringIndexOutOfBoundsException, which lands in the generic catch as -1000.
			char objectType = xmlParser.getValueOf("ObjectType").charAt(0);
			int objectIndex = Integer.parseInt(xmlParser
					.getValueOf("ObjectIndex"));
			String messageIn = xmlParser.getValueOf("LockMessage");

			statement = connection
					.prepareCall("{call PRTProcessLocks(?,?,?,?,?,?,?,?,?,?,?)}");
			statement.setInt(1, userId);
			statement.setString(2, DatabaseTransactionServer.hostName);
			// An empty CurrentDateTime is bound as SQL NULL instead of an empty string.
			if (!lockTime.equals("")) {
				statement.setString(3, lockTime);
			} else
				statement.setNull(3, Types.CHAR);
			statement.setBigDecimal(4, versionNo);
			// Parameter 5 is bound with the requested type and then registered as an out
			// parameter, so the same slot returns the type after execution.
			statement.setString(5, String.valueOf(inputType));
			statement.registerOutParameter(5, Types.CHAR);
			statement.setString(6, String.valueOf(objectType));
			statement.setInt(7, objectIndex);
			statement.registerOutParameter(8, Types.INTEGER);
			statement.setString(9, messageIn);
			statement.registerOutParameter(10, Types.INTEGER);
			statement.registerOutParameter(11, Types.CHAR);

			statement.setQueryTimeout(ServerProperty
			.getReference().getQueryTimeout(xmlParser
					.getValueOf("CabinetName")));

			statement.execute();

			status = statement.getInt(8);
			String output = statement.getString(5);
			// wasNull refers to the getString just before it, so each wasNull check must directly
			// follow its own getString.
			type = statement.wasNull() ? null : output.trim();
			lockByUser = statement.getInt(10);
			String inMessage = statement.getString(11);
			String outMessage = statement.wasNull() ? null : inMessage.trim();

			outputXML = new StringBuffer(500);
			outputXML.append(xmlGenerator.createOutputFile("NGOProcessLocks"));
			outputXML.append(xmlGenerator.writeValueOf("Status", String
					.valueOf(status)));
			if (status < 0) {
				outputXML.append(xmlGenerator.writeValueOf("Error", JTSDBError
						.getMessage(status, connection, userId)));

				// Status codes for which the locking user and message are reported
				if (status == -50021
						|| status == -50026
						|| status == -50147
						|| status == -50190
						|| status == -50192) {
					outputXML.append(xmlGenerator.writeValueOf("LockByUser",
							String.valueOf(lockByUser)));
					outputXML.append(xmlGenerator.writeValueOf("LockMessage",
							outMessage));
				}
			} else {
				outputXML.append(xmlGenerator.writeValueOf("Type", type.trim()));
			}
			outputXML.append(xmlGenerator.closeOutputFile("NGOProcessLocks"));
		} catch (SQLException sqle) {
			mainCode = -1003;
			// A vendor error code of 0 gives no usable message, so the text is looked up from the
			// SQL state and the state is appended in brackets.
			if (sqle.getErrorCode() == 0) {
				JTSSQLError sqlError = new JTSSQLError(sqle.getSQLState());
				mainErrorMessage = sqlError.getMessage();
				mainErrorMessage += "(SQL State : " + sqle.getSQLState() + ")";
			} else
				mainErrorMessage = sqle.getMessage();
		} catch (NumberFormatException nfe) {
			mainCode = -1012;
		} catch (NullPointerException npe) {
			mainCode = -1001;
		} catch (Exception e) {
			mainCode = -1000;
			mainErrorMessage = e.toString();
		} catch (Error err) {
			mainCode = -1000;
			mainErrorMessage = err.toString();
		} finally {
			// Close failures are ignored so they cannot replace the error already recorded in
			// mainCode.
			try {
				if (statement != null)
					statement.close();
			} catch (Exception e) {
			}

			if (mainCode != 0)
				throw new JTSException(mainCode, mainErrorMessage);
		}
		// Reached only when mainCode is 0, which means the try block finished and outputXML is
		// set.
		return outputXML.toString();
	}

}
