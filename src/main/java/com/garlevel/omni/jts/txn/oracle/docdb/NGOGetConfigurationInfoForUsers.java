/*
 * Returns password and login configuration after first calling the PRTCheckUser procedure, whose
 * status in parameter 5 gates the rest. When the status is non-negative, two plain queries on a
 * separate Statement read PDBLicense and PDBUserConfig. The first row of each becomes XML
 * elements, followed by Status. When the status is negative, only Status and an error message are
 * written. Exceptions are logged, mapped to numeric codes and thrown as JTSException once the
 * statements and result set are closed.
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
import java.sql.Statement;

public class NGOGetConfigurationInfoForUsers extends NGOServerInterface {
	public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
		CallableStatement callableStatement = null;
		Statement statement = null;
		ResultSet resultSet = null;
		StringBuffer outputBuffer = null;
		String error = null;
		int errorCode = 0;

		try {			
			int userDbId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			String cabinetName = xmlParser.getValueOf("CabinetName");

			callableStatement = connection.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");

			callableStatement.setInt(1, userDbId);
			callableStatement.setString(2,  DatabaseTransactionServer.hostName);
			callableStatement.registerOutParameter(3, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(4, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(5, java.sql.Types.INTEGER);
			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));			
			callableStatement.execute();
			// resultSet is reused for every query that follows, so at any moment it holds the
			// latest result, which is the one finally will close.
			resultSet = callableStatement.getResultSet();

			// Output 3 is read and discarded and output 4 is never read; only output 5 decides the
			// branch.
			callableStatement.getInt(3);
			int status = callableStatement.getInt(5);

			outputBuffer = new StringBuffer(500);
			outputBuffer.append(xmlGenerator.createOutputFile("NGOGetConfigurationInfoForUsers"));

			if (status >= 0) {
				// A plain Statement is used for the two fixed queries because neither takes
				// parameters.
				statement = connection.createStatement();
				resultSet = statement.executeQuery("SELECT PwdSensitivity,FTLCHECK FROM PDBLicense");

				// Only the first row of each table is used. An empty table just leaves its
				// elements out, and Status is still written afterwards.
				if (resultSet != null && resultSet.next()) {
					String pwdSensitivity = resultSet.getString(1);
					// wasNull is checked after getString so that a NULL column is written as null
					// instead of failing on trim.
					outputBuffer.append(xmlGenerator.writeValueOf("Sensitivity", resultSet.wasNull() ? null : pwdSensitivity.trim()));
					outputBuffer.append("\n");
					String ftlCheck = resultSet.getString(2);					
					outputBuffer.append(xmlGenerator.writeValueOf("FTLCheck", resultSet.wasNull() ? null : ftlCheck.trim()));
					outputBuffer.append("\n");
				}

				resultSet = statement.executeQuery("SELECT PasswordLen, PasswordHistoryCount, LoggedinAttemptCount, MinSpecialCharCount, PasswordExpiryWarnTime,PasswordDisable,PasswordDisableTime,DisableIdleUser,LoginPeriod FROM PDBUserConfig");

				if (resultSet != null && resultSet.next()) {
					// These numeric reads do not check wasNull, and getShort and getInt return 0
					// for NULL, so an unset column appears as 0.
					outputBuffer.append(xmlGenerator.writeValueOf("PasswordLength", String.valueOf(resultSet.getShort(1))));
					outputBuffer.append("\n");
					outputBuffer.append(xmlGenerator.writeValueOf("PasswordHistoryCount", String.valueOf(resultSet.getShort(2))));
					outputBuffer.append("\n");
					outputBuffer.append(xmlGenerator.writeValueOf("LoggedinAttemptCount", String.valueOf(resultSet.getShort(3))));
					outputBuffer.append("\n");
					outputBuffer.append(xmlGenerator.writeValueOf("SpecialCharacterCount", String.valueOf(resultSet.getShort(4))));
					outputBuffer.append("\n");
					outputBuffer.append(xmlGenerator.writeValueOf("ExpiryWarnTime", String.valueOf(resultSet.getInt(5))));
					outputBuffer.append("\n");					
					// Password disable and idle-user settings: PasswordDisableFlag, PasswordDisableTime and DisableIdleUser
					outputBuffer.append("\n");
					// String.valueOf of a null string yields the text "null", so a NULL flag is
					// written as that literal word.
					outputBuffer.append(xmlGenerator.writeValueOf("PasswordDisableFlag", String.valueOf(resultSet.getString(6))));
					outputBuffer.append("\n");
					outputBuffer.append("\n");
					outputBuffer.append(xmlGenerator.writeValueOf("PasswordDisableTime", String.valueOf(resultSet.getInt(7))));
					outputBuffer.append("\n");
					outputBuffer.append("\n");
					outputBuffer.append(xmlGenerator.writeValueOf("DisableIdleUser", String.valueOf(resultSet.getString(8))));
					outputBuffer.append("\n");
					outputBuffer.append("\n");
					outputBuffer.append(xmlGenerator.writeValueOf("LoginPeriod", String.valueOf(resultSet.getInt(9))));
					outputBuffer.append("\n");
				}

				outputBuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
				outputBuffer.append("\n");

				// These closes run only on the success path. finally closes the same objects
				// again, which JDBC treats as a no-op for closed objects.
				resultSet.close();
				statement.close();
			} else {
				outputBuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
				// JTSDBError turns the negative status into a message for this user's database.
				outputBuffer.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status, connection, userDbId)));
			}
			outputBuffer.append(xmlGenerator.closeOutputFile("NGOGetConfigurationInfoForUsers"));
			error = null;
		} catch(java.sql.SQLException sqlException){		
			DatabaseTransactionServer.errorlog.debug("", sqlException);
			// SQL failures use -1003. When the vendor code is 0, the message comes from the
			// SQLState through JTSSQLError with the state appended; otherwise the driver's message
			// is used.
			errorCode = -1003;
			int tmp = sqlException.getErrorCode();
			if (tmp == 0) {
				JTSSQLError localError = new JTSSQLError(sqlException.getSQLState());
				error = localError.getMessage();
				error += "(SQL State : " + sqlException.getSQLState() + ")";
			} else {
				error = sqlException.getMessage();
			}
		} catch (NullPointerException nullPointerException) {
			DatabaseTransactionServer.errorlog.debug("", nullPointerException);
			errorCode = -1001;
		} catch (Exception exception) {			
			DatabaseTransactionServer.errorlog.debug("", exception);
			// A non-numeric UserDBId lands here as -1000, because no NumberFormatException handler
			// comes earlier.
			errorCode = -1000;
			error = exception.toString();
		} catch (Error err) {	
			DatabaseTransactionServer.errorlog.debug("", err);
			errorCode = -1000;
			error = err.toString();
		} finally {
			// The objects are closed in the order callable statement, result set, plain statement.
			// A failure while closing is ignored, so it cannot replace the code already chosen.
			try {
				if (callableStatement != null)
					callableStatement.close();
				if (resultSet != null)
					resultSet.close();
				if (statement != null)
					statement.close();
			} catch (Exception exception) {
			}
			// The JTSException is thrown only after cleanup, so outputBuffer is read below only
			// when no handler ran.
			if (errorCode != 0)
				throw new JTSException(errorCode, error);
		}
		String outputXML = outputBuffer.toString();
		return outputXML;
	}
}
