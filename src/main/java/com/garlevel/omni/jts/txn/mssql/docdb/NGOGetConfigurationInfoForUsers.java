/*
 * Answers a user-configuration request by running the PRTCheckUser procedure for the caller's
 * UserDBId and this server's host name. When the procedure's status is zero or more, it copies the
 * first row of PDBLicense and of PDBUserConfig into output elements and ends with a Status
 * element. A negative status instead yields Status plus an Error message looked up through
 * JTSDBError. Every failure is mapped to a numeric code in the catch blocks and rethrown as
 * JTSException from finally, so the XML is returned only on success.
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
import java.sql.Statement;

public class NGOGetConfigurationInfoForUsers extends NGOServerInterface {

	@Override
	public String execute(Connection con, XMLParser parser,
			XMLGenerator generator) throws JTSException {
		StringBuffer outXML = null;
		CallableStatement cs1 = null;
		int errorCode = 0;
		String errorMsg = null;
		ResultSet rs = null;
		Statement stmt = null;

		try {
			// A non-numeric UserDBId raises NumberFormatException, which in this class falls to
			// the generic Exception handler and becomes -1000 rather than a separate code.
			int userDBId = Integer.parseInt(parser
					.getValueOf("UserDBId"));
			cs1 = con
					.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			cs1.setInt(1, userDBId);
			cs1
					.setString(2,
							DatabaseTransactionServer.hostName);
			// Parameters 3 to 5 are integer outputs; the fifth is read after execution as the
			// status that decides the rest of the reply.
			cs1.registerOutParameter(3, java.sql.Types.INTEGER);
			cs1.registerOutParameter(4, java.sql.Types.INTEGER);
			cs1.registerOutParameter(5, java.sql.Types.INTEGER);
			// The timeout is looked up by CabinetName, so each cabinet can have its own limit.
			cs1
					.setQueryTimeout(ServerProperty.getReference()
							.getQueryTimeout(parser
									.getValueOf("CabinetName")));
			cs1.execute();
			rs = cs1.getResultSet();
			cs1.getInt(3);
			int status = cs1.getInt(5);

			outXML = new StringBuffer(500);
			 outXML.append(generator
					.createOutputFile("NGOGetConfigurationInfoForUsers"));
 
			// Zero counts as success here, so only a negative status skips the two configuration
			// queries.
			if (status >= 0) 
			{
				stmt = con.createStatement();
				rs = stmt
						.executeQuery("SELECT PwdSensitivity,FTLCHECK FROM PDBLicense");
				if (rs != null) {
 
					// Only the first PDBLicense row is read; with no rows, neither Sensitivity nor
					// FTLCheck is written, but Status still follows. wasNull is checked right
					// after each getString, so trim is never called on a SQL NULL, which is passed
					// on as null.
					if (rs.next()) {
						String value = rs.getString(1);
						outXML.append(generator.writeValueOf("Sensitivity",
								rs.wasNull() ? null : value.trim()));
						outXML.append("\n");
						value = rs.getString(2);
						outXML.append(generator.writeValueOf("FTLCheck",
								rs.wasNull() ? null : value.trim()));
						outXML.append("\n");

					}
				}
				rs = stmt
						.executeQuery("SELECT PasswordLen, PasswordHistoryCount, LoggedinAttemptCount, MinSpecialCharCount, PasswordExpiryWarnTime,PasswordDisable,PasswordDisableTime,DisableIdleUser,LoginPeriod FROM PDBUserConfig");
				if (rs != null) {
					if (rs.next()) {
						// getShort and getInt return 0 for a SQL NULL, so a NULL numeric column
						// shows up as 0 in the reply.
						outXML.append(generator.writeValueOf("PasswordLength",
								String.valueOf(rs.getShort(1))));
						outXML.append("\n");
						outXML.append(generator.writeValueOf(
								"PasswordHistoryCount", String.valueOf(rs
										.getShort(2))));
						outXML.append("\n");
						outXML.append(generator.writeValueOf(
								"LoggedinAttemptCount", String.valueOf(rs
										.getShort(3))));
						outXML.append("\n");
						outXML.append(generator.writeValueOf(
								"SpecialCharacterCount", String.valueOf(rs
										.getShort(4))));
						outXML.append("\n");
						outXML.append(generator.writeValueOf("ExpiryWarnTime",
								String.valueOf(rs.getInt(5))));
						outXML.append("\n"); 
						outXML.append("\n");
						// String.valueOf on a NULL text column writes the literal text null,
						// unlike the trimmed columns above.
						outXML.append(generator.writeValueOf("PasswordDisableFlag",
								String.valueOf(rs.getString(6))));
						outXML.append("\n"); 
						outXML.append("\n");
						outXML.append(generator.writeValueOf("PasswordDisableTime",
								String.valueOf(rs.getInt(7))));
						outXML.append("\n");
						outXML.append("\n");
						outXML.append(generator.writeValueOf("DisableIdleUser",
								String.valueOf(rs.getString(8))));
						outXML.append("\n");
						outXML.append("\n");
						outXML.append(generator.writeValueOf("LoginPeriod",
								String.valueOf(rs.getInt(9))));
						 outXML.append("\n"); 

					}
				}
			 	outXML.append(generator.writeValueOf("Status",
						String.valueOf(status)));
			 	outXML.append("\n");
				
				// These objects are closed again in finally, which does no harm because JDBC close
				// on an already closed object has no effect.
				rs.close();
				stmt.close();
			} 		
			 else  {
				outXML.append(generator.writeValueOf("Status",
						String.valueOf(status)));
				outXML.append(generator.writeValueOf("Error", JTSDBError
						.getMessage(status, con, userDBId)));
			}
			
			 outXML.append(generator
					.closeOutputFile("NGOGetConfigurationInfoForUsers"));
		
				
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1003;
			// A vendor error code of 0 means the driver gave none, so the message is built from
			// the SQLState through JTSSQLError; otherwise the driver's own message is used.
			if (e.getErrorCode() == 0)
				errorMsg = (new JTSSQLError(e.getSQLState())).getMessage()
						+ "(SQL State : " + e.getSQLState() + ")";
			else
				errorMsg = e.getMessage();
		} catch (NullPointerException e1) {
			DatabaseTransactionServer.errorlog.debug("", e1);
			// No message is set, so the JTSException for -1001 carries a null message.
			errorCode = -1001;
		} catch (Exception e1) {
			DatabaseTransactionServer.errorlog.debug("", e1);
			errorCode = -1000;
			errorMsg = e1.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			errorCode = -1000;
			errorMsg = err.toString();
		}

		finally {
			try {

				if (cs1 != null)
					cs1.close();
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception ignored) {
			}
			// Because the exception is thrown here after cleanup, the return below runs only when
			// the try block completed, so outXML is set by then.
			if (errorCode != 0)
				throw new JTSException(errorCode, errorMsg);
		}

		return outXML.toString();

	}

}
