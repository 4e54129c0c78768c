/*
 * Calls PRTSetPickList to change the pick-list values of a data-definition field and reports that
 * field and its values as XML. Request fields map onto the procedure's eleven parameters, and
 * blank strings are sent as SQL NULL. Parameter 8 returns a status, and parameters 9 and 10 return
 * cursors holding the field details and the value list. Status -50112 is reported as an empty
 * success, while other negative statuses produce an error message. Exceptions are mapped to
 * JTSException codes after the statement and the result set are closed in finally.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOSetPickList extends NGOServerInterface {
	@Override
	public String execute(Connection sqlConn, XMLParser reader, XMLGenerator generator) throws JTSException {

		int error = 0;
		CallableStatement cstmt = null;
		String errStr = null;
		ResultSet rs;

		StringBuffer outputXml = null;
		rs = null;

		try {
			cstmt = sqlConn.prepareCall("{call PRTSetPickList(?,?,?,?,?,?,?,?,?,?,?)}");
			int primaryKey, status;
			int userDBId = Integer.parseInt(reader.getValueOf("UserDBId"));
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			String objDefIdx = (reader.getValueOf("DataDefIndex"));
			// A blank DataDefIndex becomes 0, but FieldIndex below has no default, so a blank
			// value there throws NumberFormatException and is reported as -1012.
			primaryKey = objDefIdx.equals("") ? 0 : Integer.parseInt(objDefIdx);
			cstmt.setInt(3, primaryKey);

			// The variable primaryKey is reused for the field index after parameter 3 has already
			// been bound.
			primaryKey = Integer.parseInt(reader.getValueOf("FieldIndex"));
			cstmt.setInt(4, primaryKey);

			String fieldValueList = reader.getValueOf("FieldValuesList");
			if (fieldValueList.equals("")) {
				// An empty list is bound as a CHAR NULL rather than as an empty string, and the
				// same rule applies to OperationType, ObjectType and TransactionRequired.
				cstmt.setNull(5, Types.CHAR);
			} else {
				cstmt.setString(5, fieldValueList);
			}

			String operationType = reader.getValueOf("OperationType");
			if (operationType.equals("")) {
				cstmt.setNull(6, Types.CHAR);
			} else {
				cstmt.setString(6, operationType);
			}

			String objectType = reader.getValueOf("ObjectType");
			if (objectType.equals("")) {
				cstmt.setNull(7, Types.CHAR);
			} else {
				cstmt.setString(7, objectType);
			}

			cstmt.registerOutParameter(8, Types.SMALLINT);
			cstmt.registerOutParameter(9, OracleTypes.CURSOR);
			cstmt.registerOutParameter(10, OracleTypes.CURSOR);

			String strTr = reader.getValueOf("TransactionRequired");
			// Only the first character is sent, so "Yes" is sent as "Y"; '\0' marks a blank value,
			// which is bound as NULL.
			char transactionRequired = strTr.equals("") ? '\0' : strTr.charAt(0);
			if (transactionRequired != '\0') {
				cstmt.setString(11, String.valueOf(transactionRequired));
			} else {
				cstmt.setNull(11, Types.CHAR);
			}

			// The timeout is looked up for each cabinet named in the request.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(reader.getValueOf("CabinetName")));
			cstmt.execute();

			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOSetPickList"));
			status = cstmt.getInt(8);
			if (status < 0) {
				// A status of -50112 is reported to the client as Status 0 with both record counts
				// at 0, and no Error element is written.
				if (status == -50112) {
					outputXml.append(generator.writeValueOf("Status", "0"));
					outputXml.append(generator.writeValueOf("NoOfRecordsFetched", "0"));
					outputXml.append(generator.writeValueOf("TotalNoOfRecords", "0"));
				} else {
					outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
					outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, sqlConn, userDBId)));
				}
			} else {
				outputXml.append(generator.writeValueOf("Status", "0"));
				rs = (ResultSet) cstmt.getObject(9);
				// Only the first row of cursor 9 is read. The wasNull checks come before trim so
				// that a NULL column yields "" instead of a call on null.
				if (rs != null && rs.next()) {
					String str = rs.getString(1);
					outputXml.append(generator.writeValueOf("FieldName", rs.wasNull() ? "" : str.trim()));
					str = rs.getString(2);
					outputXml.append(generator.writeValueOf("FieldType", rs.wasNull() ? "" : str.trim()));
					outputXml.append(generator.writeValueOf("FieldIndex", String.valueOf(rs.getInt(3))));
				}

				// The value list from cursor 10 is sent only for operation types A or M, compared
				// without regard to case; other types return the field details alone.
				if (operationType.equalsIgnoreCase("A") || operationType.equalsIgnoreCase("M")) {
					// Cursor 9 is closed before the variable is reused, so it is not left open
					// when rs points at cursor 10.
					if (rs != null)
						rs.close();
					rs = (ResultSet) cstmt.getObject(10);
					if (rs != null) {
						// The FieldValues wrapper is appended as literal text, and each value
						// inside it is written through the generator.
						outputXml.append("\n<FieldValues>\n");
						while (rs.next()) {
							String str = rs.getString(1);
							outputXml.append(generator.writeValueOf("FieldValue", rs.wasNull() ? "" : str.trim()));
						}
						outputXml.append("\n</FieldValues>\n");
					}
				}

				rs.close();
				rs = null;
			}
			outputXml.append(generator.closeOutputFile("NGOSetPickList"));

			cstmt.close();
			cstmt = null;
		} catch (SQLException sqlE) {
			DatabaseTransactionServer.errorlog.debug("", sqlE);
			error = -1003;
			if (sqlE.getErrorCode() == 0) {
				// When the error code is 0, errStr is set only for SQLState 08S01; any other state
				// leaves the message null.
				if (sqlE.getSQLState().equalsIgnoreCase("08S01"))
					errStr = new JTSSQLError(sqlE.getSQLState()).getMessage() + "(SQL State : " + sqlE.getSQLState() + ")";
			} else {
				errStr = sqlE.getMessage();
			}
		} catch (NumberFormatException nfE) {
			DatabaseTransactionServer.errorlog.debug("", nfE);
			error = -1012;
			errStr = nfE.toString();
		} catch (NullPointerException npE) {
			DatabaseTransactionServer.errorlog.debug("", npE);
			error = -1001;
			errStr = npE.toString();
		} catch (java.lang.Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			error = -1000;
			errStr = exp.toString();
		} catch (java.lang.Error err) {
			error = -1000;
			errStr = err.toString();
		} finally {
			try {
				// Close failures are swallowed so that the JTSException below is still thrown with
				// the original code.
				if (cstmt != null)
					cstmt.close();
				cstmt = null;
				if (rs != null)
					rs.close();
				rs = null;
			} catch (Exception exp) {
			}
			if (error != 0)
				throw new JTSException(error, errStr);
		}
		return outputXml.toString();
	}
}
