/*
 * Sends one role's ACL entries to the stored procedure PRTProcessRoleRights and reports the
 * outcome as an NGOProcessRoleRights response. The ObjectType, ObjectIndex and Rights of every
 * RoleACL element are joined into one delimited text, passed as a character stream together with
 * the RoleIndex. The procedure returns a status in parameter 7 and two ref cursors: added entries
 * as object and role index, and failed entries with a status code as well. Failures become a
 * JTSException in the finally block after the cursors and statement are closed.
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

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOProcessRoleRights extends NGOServerInterface {

	public NGOProcessRoleRights() {
		super();
	}

	public String execute(Connection connection, XMLParser xmlParser,
			XMLGenerator xmlGenerator) throws JTSException {

		StringBuffer outputXML = null;

		CallableStatement statement = null;
		String mainErrorMessage = null;
		int mainCode = 0;

		ResultSet addedRights = null, failedRights = null;
		int currentIndex = 0, mainIndex = 0, endOfMainIndex = 0;

		try {
			int UserID = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			statement = connection
					.prepareCall("{call PRTProcessRoleRights(?,?,?,?,?,?,?)}");

			// Set values to the Insert Query

			statement.setInt(1, UserID);

			statement.setString(2, DatabaseTransactionServer.hostName);

			
			mainIndex = 0;
			endOfMainIndex = 0; // Temp Use

			// Role ACLs
			mainIndex = xmlParser.getStartIndex("RoleACLs", mainIndex,
					endOfMainIndex);
			endOfMainIndex = xmlParser.getEndIndex("RoleACLs", mainIndex,
					endOfMainIndex);
			int noOfFields = xmlParser.getNoOfFields("RoleACL", mainIndex,
					endOfMainIndex);
			// RoleIndex must be an integer; otherwise the request fails with -1012 before the
			// procedure runs.
			statement.setInt(3, Integer.parseInt(xmlParser
					.getValueOf("RoleIndex")));
			if (noOfFields > 0) {
				currentIndex = 0;
				StringBuffer tempBuffer = new StringBuffer(250);
				// Each pass finds the next RoleACL from mainIndex and then moves mainIndex to its
				// end, so the following pass starts past it.
				while (noOfFields > 0) {
					currentIndex = xmlParser.getStartIndex("RoleACL",
							mainIndex, endOfMainIndex);
					int endOfCurrentIndex = xmlParser.getEndIndex("RoleACL",
							currentIndex, endOfMainIndex);
					// ObjectType is trimmed and upper-cased and ObjectIndex parsed, so a
					// non-numeric index fails with -1012; Rights is passed as written.
					String tempObjectType = xmlParser.getValueOf("ObjectType",
							currentIndex, endOfCurrentIndex).trim()
							.toUpperCase();
					int tempObjectindex = Integer.parseInt(xmlParser.getValueOf(
							"ObjectIndex", currentIndex, endOfCurrentIndex));
					String tempRights = xmlParser.getValueOf("Rights",
							currentIndex, endOfCurrentIndex);
					// Fields are separated by Char255 and each entry ends with Char252; type d,
					// index 12 and rights text R give D Char255 12 Char255 R Char252.
					tempBuffer.append(tempObjectType);
					tempBuffer.append(JTSConstant.Char255);
					tempBuffer.append(tempObjectindex);
					tempBuffer.append(JTSConstant.Char255);
					tempBuffer.append(tempRights);
					tempBuffer.append(JTSConstant.Char252);

					--noOfFields;
					mainIndex = endOfCurrentIndex;
				}

				// The stream length is the length of the built text.
				statement.setCharacterStream(4, new StringReader(tempBuffer
						.toString()),
						(tempBuffer.toString()).length());
			} else
				statement.setNull(4, Types.LONGVARCHAR);
			// Role Rights Ended

			// Ref cursors for the added and the failed entries
			statement.registerOutParameter(5, oracle.jdbc.OracleTypes.CURSOR);
			statement.registerOutParameter(6, oracle.jdbc.OracleTypes.CURSOR);

			statement.registerOutParameter(7, Types.INTEGER);

			statement.setQueryTimeout(ServerProperty
					.getReference().getQueryTimeout(xmlParser
							.getValueOf("CabinetName")));

			statement.execute();

			int status = statement.getInt(7);

			// Set values to the XML
			outputXML = new StringBuffer(500);
			outputXML.append(xmlGenerator
					.createOutputFile("NGOProcessRoleRights"));
			outputXML.append(xmlGenerator.writeValueOf("Status", String
					.valueOf(status)));
			// A negative status yields only the error text; neither cursor is read.
			if (status < 0) {
				outputXML.append(xmlGenerator.writeValueOf("Error",
						JTSDBError.getMessage(status, connection, UserID)));
			} else {
				// Added successfully
				addedRights = (ResultSet) statement.getObject(5);
				if (addedRights != null) {
					outputXML.append("\n<AddedRoleRights>\n");
					while (addedRights.next()) {
						outputXML.append("<AddedRoleRight>");

						String tempValue = addedRights.getString(1);
						outputXML.append(xmlGenerator.writeValueOf(
								"ObjectIndex", addedRights.wasNull() ? null
										: tempValue.trim()));
						tempValue = addedRights.getString(2);
						outputXML.append(xmlGenerator.writeValueOf(
								"RoleIndex", addedRights.wasNull() ? null
										: tempValue.trim()));
						outputXML.append("</AddedRoleRight>\n");
					}
					outputXML.append("</AddedRoleRights>\n");
					addedRights.close();
				}
				// Failed rights
				failedRights = (ResultSet) statement.getObject(6);
				if (failedRights != null) {
					outputXML.append("<FailedRoleRights>\n");
					while (failedRights.next()) {
						outputXML.append("<FailedRoleRight>");

						String tempValue = failedRights.getString(1);
						outputXML.append(xmlGenerator.writeValueOf(
								"ObjectIndex", failedRights.wasNull() ? null
										: tempValue.trim()));
						tempValue = failedRights.getString(2);
						outputXML.append(xmlGenerator.writeValueOf("RoleIndex",
								failedRights.wasNull() ? null : tempValue
										.trim()));
						tempValue = failedRights.getString(3);
						outputXML.append(xmlGenerator.writeValueOf(
								"StatusCode", failedRights.wasNull() ? null
										: tempValue.trim()));
						outputXML.append("</FailedRoleRight>\n");
					}
					outputXML.append("</FailedRoleRights>\n");
					failedRights.close();
				}
			}
			outputXML
					.append(xmlGenerator.closeOutputFile("NGOProcessRoleRights"));
			mainErrorMessage = null;
			if (addedRights != null)
				addedRights.close();
			if (statement != null)
				statement.close();
		} catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			// SQL errors map to -1003; with vendor code 0 the message is built from the SQL state.
			mainCode = -1003;
			if (sqle.getErrorCode() == 0) {
				JTSSQLError sqlError = new JTSSQLError(sqle.getSQLState());
				mainErrorMessage = sqlError.getMessage();
				mainErrorMessage += "(SQL State : " + sqle.getSQLState() + ")";
			} else
				mainErrorMessage = sqle.getMessage();
		} catch (NumberFormatException nfe) {
			// -1012 covers non-numeric input, -1001 null values, and -1000 with the exception text
			// anything else.
			DatabaseTransactionServer.errorlog.debug("", nfe);
			mainCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			mainCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			mainErrorMessage = e.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			mainCode = -1000;
			mainErrorMessage = err.toString();
		} finally {
			// Close failures are ignored so they cannot replace the recorded mainCode.
			try {
				if (addedRights != null)
					addedRights.close();
				if (failedRights != null)
					failedRights.close();
				if (statement != null)
					statement.close();
			} catch (Exception expti) {
			}
			if (mainCode != 0)
				throw new JTSException(mainCode, mainErrorMessage);
		}
		// Reached only with mainCode 0, so outputXML is set.
		return (outputXML.toString());

	}

}
