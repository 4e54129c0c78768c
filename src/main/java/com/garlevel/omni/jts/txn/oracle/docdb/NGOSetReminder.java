/*
 * Adds one or more reminders through the PRTAddReminder procedure and returns the indexes and
 * date-times that the procedure reports. Each Reminder element in the request is flattened into
 * one string: its nine fields are joined by JTSConstant.Char255 and each record ends with Char252,
 * so all reminders travel in a single parameter. When the return code is not negative, the cursor
 * in parameter 5 is listed as Reminder elements; a negative code produces an error message
 * instead. Exceptions become JTSException codes after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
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

public class NGOSetReminder extends NGOServerInterface {

	@Override
	public String execute(Connection sqlConn, XMLParser reader, XMLGenerator generator) throws JTSException {
		int error = 0;
		String errorStr = null;
		StringBuffer outputXml = null, paramValueList = null;
		CallableStatement cstmt = null;

		try {
			ResultSet rs = null;

			// Build the delimited reminder list passed to the procedure

			int UserDBId = Integer.parseInt(reader.getValueOf("UserDBId"));
			// The count of Reminder elements sets the number of loop passes, and zero leaves the
			// list empty.
			int recCount = reader.getNoOfFields("Reminder");

			paramValueList = new StringBuffer(200);

			int lastIndex = 0, startIndex = 0, endIndex = 0;

			// lastIndex takes the previous endIndex, so each search starts after the reminder just
			// read and finds the next one.
			for (int i = 0; i < recCount; i++, lastIndex = endIndex) {
				// startIndex and endIndex bound one Reminder element, so the getValueOf calls
				// below read fields only from that element.
				startIndex = reader.getStartIndex("Reminder", lastIndex, 0);
				endIndex = reader.getEndIndex("Reminder", startIndex, 0);

				paramValueList.append(reader.getValueOf("UserIndex", startIndex, endIndex));
				paramValueList.append(JTSConstant.Char255);

				paramValueList.append(reader.getValueOf("DocumentIndex", startIndex, endIndex));
				paramValueList.append(JTSConstant.Char255);

				paramValueList.append(reader.getValueOf("ReminderDateTime", startIndex, endIndex));
				paramValueList.append(JTSConstant.Char255);

				paramValueList.append(reader.getValueOf("InformMode", startIndex, endIndex));
				paramValueList.append(JTSConstant.Char255);

				paramValueList.append(reader.getValueOf("Comment", startIndex, endIndex));
				paramValueList.append(JTSConstant.Char255);

				paramValueList.append(reader.getValueOf("ReminderType", startIndex, endIndex));
				paramValueList.append(JTSConstant.Char255);

				paramValueList.append(reader.getValueOf("SetByUser", startIndex, endIndex));
				paramValueList.append(JTSConstant.Char255);

				paramValueList.append(reader.getValueOf("MailFlag", startIndex, endIndex));
				paramValueList.append(JTSConstant.Char255);

				// FaxFlag is the last field and has no Char255 after it. Char252 then closes the
				// record, so two reminders give fields, Char252, fields, Char252.
				paramValueList.append(reader.getValueOf("FaxFlag", startIndex, endIndex));

				paramValueList.append(JTSConstant.Char252);
			}

			String str = reader.getValueOf("RightsFlag");
			// A blank RightsFlag defaults to 'Y'; otherwise only its first character is sent.
			char rightsFlag = str.equals("") ? 'Y' : str.charAt(0);
			cstmt = sqlConn.prepareCall("{call PRTAddReminder(?,?,?,?,?,?)}");

			cstmt.setInt(1, UserDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			// A request with no reminders sends NULL instead of an empty string.
			if (paramValueList.length() == 0)
				cstmt.setNull(3, java.sql.Types.CHAR);
			else
				cstmt.setString(3, paramValueList.toString());
			cstmt.registerOutParameter(4, Types.INTEGER);
			cstmt.registerOutParameter(5, OracleTypes.CURSOR);
			cstmt.setString(6, String.valueOf(rightsFlag));

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(reader.getValueOf("CabinetName")));
			cstmt.execute();
			// Parameter 4 carries the return code, which decides between the error branch and
			// reading the cursor.
			int retCode = cstmt.getInt(4);
			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOSetReminder"));
			outputXml.append(generator.writeValueOf("Status", String.valueOf(retCode)));
			if (retCode < 0) {
				outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(retCode, sqlConn, UserDBId)));
			} else {
				rs = (ResultSet) cstmt.getObject(5);

				// The Reminders wrapper is literal text, and each cursor row supplies column 1 as
				// ReminderIndex and column 2 as ReminderDateTime.
				outputXml.append("<Reminders>\n");
				while (rs.next()) {
					outputXml.append("<Reminder>\n");
					outputXml.append(generator.writeValueOf("ReminderIndex", rs.getString(1)));
					outputXml.append(generator.writeValueOf("ReminderDateTime", rs.getString(2)));
					outputXml.append("</Reminder>\n");
				}

				outputXml.append("</Reminders>\n");

				rs.close();
				rs = null;
			}
			outputXml.append(generator.closeOutputFile("NGOSetReminder"));

		} catch (SQLException sqlE) {
			// These handlers do not log. A non-numeric UserDBId (-1012) or a null value (-1001)
			// leaves errorStr null.
			error = -1003;
			if (sqlE.getErrorCode() == 0) {
				errorStr = new JTSSQLError(sqlE.getSQLState()).getMessage() + "(SQL State : " + sqlE.getSQLState() + ")";
			} else {
				errorStr = sqlE.getMessage();
			}
		} catch (NumberFormatException nfE) {
			error = -1012;
		} catch (NullPointerException npE) {
			error = -1001;
		} catch (Exception exp) {
			error = -1000;
			errorStr = exp.toString();
		} catch (Error err) {
			error = -1000;
			errorStr = err.toString();
		} finally {
			try {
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
