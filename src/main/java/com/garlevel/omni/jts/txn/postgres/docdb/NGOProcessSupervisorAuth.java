/*
 * Runs the database function PRTProcessSupervisorAuth for one user and this server's host inside a
 * manual transaction, and wraps its answer in an XML reply. The single execute method reads
 * UserDBId and AuthorizationFlag from the parsed request and binds them with the host name. It
 * then splits the returned text into a status and a flag, committing on a non-negative status and
 * rolling back otherwise. Failures become numeric codes, are rolled back in finally and rethrown
 * as JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOProcessSupervisorAuth extends NGOServerInterface {

	public String execute(Connection con, XMLParser inputXMLParser, XMLGenerator outputXMLGenerator) throws JTSException
	{
		StringBuffer outputXMLStringBuffer = null;
		PreparedStatement preparedStatement = null;
		int mainCode = 0;
		String mainMessage = null;

		try {
			// Autocommit is off so the function's changes stay pending until the returned status
			// decides between commit and rollback.
			con.setAutoCommit(false);

			// A missing or non-numeric UserDBId throws NumberFormatException, which is reported as
			// code -1012.
			int userDBId = Integer.parseInt(inputXMLParser.getValueOf("UserDBId"));
			String authorizationFlag = inputXMLParser.getValueOf("AuthorizationFlag");


			preparedStatement = con.prepareStatement("Select PRTProcessSupervisorAuth(?,?,?)");
			preparedStatement.setInt(1, userDBId);
			preparedStatement.setString(2, DatabaseTransactionServer.hostName);
			// An empty flag is bound as SQL NULL instead of an empty string; a null flag throws
			// NullPointerException here, reported as -1001.
			if (authorizationFlag.equals(""))
				preparedStatement.setNull(3, Types.CHAR);
			else
				preparedStatement.setString(3, authorizationFlag);

			preparedStatement.execute();
			ResultSet rs = preparedStatement.getResultSet();

			int dbStatus = -1;
			String dbMessage = null;

			outputXMLStringBuffer = new StringBuffer(500);
			outputXMLStringBuffer.append(outputXMLGenerator.createOutputFile("NGOProcessSupervisorAuth"));

			// With no row or an empty result text, the reply holds only the opening and closing
			// elements and neither commit nor rollback is issued.
			if (rs != null && rs.next())
			{           
				dbMessage = rs.getString(1);

				if (!dbMessage.equals("")) {
					// Result is "<status><Char255><authorizationFlag>"
					StringTokenizer stringTokenizer = new StringTokenizer(dbMessage, JTSConstant.Char255);

					dbStatus = Integer.parseInt(stringTokenizer.nextToken().trim());

					outputXMLStringBuffer.append(outputXMLGenerator.writeValueOf("Status", String.valueOf(dbStatus)));

					// A negative status rolls back and reports the JTSDBError text for that status
					// instead of a flag.
					if (dbStatus < 0)
					{
						con.rollback();
						outputXMLStringBuffer.append(outputXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
					}
					else
					{
						con.commit();
						outputXMLStringBuffer.append(outputXMLGenerator.writeValueOf("AuthorizationFlag", stringTokenizer.nextToken().trim()));
					}
				}
			}
			outputXMLStringBuffer.append(outputXMLGenerator.closeOutputFile("NGOProcessSupervisorAuth"));
		}
		catch (SQLException sqlException)
		{
			DatabaseTransactionServer.errorlog.debug("", sqlException);
			mainCode = -1003;
			// An error code of 0 means the driver gave no vendor code, so the message is built
			// from the SQLState.
			if (sqlException.getErrorCode() == 0)
				mainMessage = (new JTSSQLError(sqlException.getSQLState())).getMessage() + "(SQL State : "+sqlException.getSQLState()+")";
			else
				mainMessage = sqlException.getMessage();
		}
		catch (NumberFormatException numberFormatException)
		{
			DatabaseTransactionServer.errorlog.debug("", numberFormatException);
			mainCode = -1012;
		}
		catch (NullPointerException nullPointerException)
		{
			DatabaseTransactionServer.errorlog.debug("", nullPointerException);
			mainCode = -1001;
		}
		catch (Exception exception)
		{
			DatabaseTransactionServer.errorlog.debug("", exception);
			mainCode = -1000;
			mainMessage = exception.toString();
		}
		catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			mainMessage = e.toString();
		}
		finally 
		{
			try 
			{
				if (mainCode != 0)
					con.rollback();
			}
			catch (Exception exception)
			{
				DatabaseTransactionServer.errorlog.debug("", exception);
			}
			try
			{
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch (Exception exception) 
			{
				// A close failure is raised only when no earlier error was recorded, so it never
				// hides the original code.
				if (mainCode == 0)
					throw new JTSException(-1001, exception.toString());
			}
			if (mainCode != 0)
				throw new JTSException(mainCode, mainMessage);
		}
		return (outputXMLStringBuffer.toString());
	}
}
