/*
 * Turns the option that disables idle users on or off, together with its login period, and returns
 * an XML reply. PRTCheckUser validates the caller's session and gives the user index and a return
 * code. The request values are then normalized, and the caller must belong to PDBGroupMember group
 * 2. If the resulting code is non-negative, both columns of PDBUserConfig are updated and read
 * back into the reply; otherwise an Error message is returned. The finally block appends Status
 * and the closing tag, and any caught failure is rethrown as a JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOSetDisableIdleUser extends NGOServerInterface {
	public NGOSetDisableIdleUser() {
	}

	/**
	 * Transaction method to set the idle user disabling option and login period.  
	 * @param connection java.sql.Connection
	 * @param xmlParser XMLParser
	 * @param xmlGen XMLGenerator
	 * @return java.lang.String
	 */
	public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException {
		StringBuffer outputTagBuffer = null;
		CallableStatement callableStatement = null;
		int errorCode = 0;
		int returnCode = 0;
		String errorDescription = null;
		String outputXML = null;
		ResultSet resultSet = null;
		Statement tmpStatement = null;
		try {
			String functionName="{call PRTCheckUser(?,?,?,?,?)}";
			callableStatement = connection.prepareCall(functionName);
			int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			callableStatement.setInt(1, userDBId);
			callableStatement.setString(2, DatabaseTransactionServer.hostName);
			callableStatement.registerOutParameter(3, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(4, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(5, java.sql.Types.INTEGER);
			callableStatement.execute();
			// Out parameter 3 feeds the group lookup, parameter 4 is discarded, and parameter 5 is
			// the session check's code: zero runs the group check and a negative value leads to
			// the Error reply.
			int userIndex = callableStatement.getInt(3);
			callableStatement.getInt(4);
			returnCode = callableStatement.getInt(5);

			// Any value other than Y, in any case, becomes N; for example "y" gives Y and "no"
			// gives N.
			String disableIdleUser = xmlParser.getValueOf("DisableIdleUser").trim().toUpperCase();
			if(!disableIdleUser.equalsIgnoreCase("Y"))
				disableIdleUser = "N";
			String loginPeriodStr = xmlParser.getValueOf("LoginPeriod");
			// An empty LoginPeriod counts as 0; a non-numeric one throws NumberFormatException,
			// which is reported as -1012.
			int loginPeriod = loginPeriodStr.equals("") ? 0 : Integer.parseInt(loginPeriodStr);
			// When the option is off, the period is forced to 0 whatever was sent, so "N" with
			// "30" stores N and 0.
			if(disableIdleUser.equalsIgnoreCase("N"))
				loginPeriod = 0;

			// Enabling the option requires a login period
			if(disableIdleUser.equalsIgnoreCase("Y") && loginPeriod == 0)
				returnCode = - 50074;

			outputTagBuffer = new StringBuffer(100);
			outputTagBuffer.append(xmlGen.createOutputFile("NGOSetDisableIdleUser"));
			tmpStatement = connection.createStatement();
			if(returnCode == 0){
				// Only members of group 2 may change this setting
				resultSet = tmpStatement.executeQuery( " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = "+ userIndex );
				if( !resultSet.next() ) 
				{
					returnCode = - 50012;
				}
				// Closed here so the variable can hold the read-back result below.
				if(resultSet != null)
					resultSet.close();
			}
			if(returnCode < 0)
			{
				outputTagBuffer.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(returnCode, connection, userDBId)));
			}
			else
			{
				// There is no WHERE clause, so every row of PDBUserConfig receives both values.
				tmpStatement.executeUpdate("Update PDBUserConfig set DisableIdleUser = '"+disableIdleUser+"'"+","+"LoginPeriod="+loginPeriod); 
				resultSet = tmpStatement.executeQuery(" SELECT DisableIdleUser,LoginPeriod FROM PDBUserConfig ");
				// With no rows in PDBUserConfig, the reply falls back to the normalized request
				// values.
				if(resultSet.next() == true){
					disableIdleUser = resultSet.getString(1);
					loginPeriod = resultSet.getInt(2);
				}
				outputTagBuffer.append(xmlGen.writeValueOf("DisableIdleUser",String.valueOf(disableIdleUser)));
				outputTagBuffer.append(xmlGen.writeValueOf("LoginPeriod",String.valueOf(loginPeriod)));
			}
			outputXML = null;
			errorDescription = null;
			if(resultSet!=null)
					resultSet.close();
			if(tmpStatement!=null)
				tmpStatement.close();
			if (callableStatement != null)
				callableStatement.close();
		} catch (SQLException excp){
			DatabaseTransactionServer.errorlog.debug("", excp);
			errorCode = -1003;
			// A vendor error code of 0 produces a description looked up by SQLState, with the
			// state appended; otherwise the driver's message is used.
			if(excp.getErrorCode() == 0)
			{
				errorDescription = new JTSSQLError(excp.getSQLState()).getMessage() + "(SQL State : " + excp.getSQLState() + ")";
			}
			else
			{
				errorDescription = excp.getMessage();
			}
		} catch (NumberFormatException Err) {
			DatabaseTransactionServer.errorlog.debug("", Err);
			errorCode = -1012;
		} catch (NullPointerException excp) {
			DatabaseTransactionServer.errorlog.debug("", excp);
			errorCode = -1001;
		} catch (Exception Excp) {
			DatabaseTransactionServer.errorlog.debug("", Excp);
			errorCode = -1000;
			errorDescription = Excp.toString();
		} catch (Error er) {
			DatabaseTransactionServer.errorlog.debug("", er);
			errorCode = -1000;
			errorDescription = er.toString();
		} finally {
			
			try {
					if (resultSet != null)
						resultSet.close();
					if (tmpStatement != null)
						tmpStatement.close();
					if (callableStatement != null)
						callableStatement.close();

					// Status reports the final returnCode: the PRTCheckUser value on success, or
					// the negative code that blocked the update.
					outputTagBuffer.append(xmlGen.writeValueOf(
							"Status", String.valueOf(returnCode)));
					outputTagBuffer.append(xmlGen.closeOutputFile("NGOSetDisableIdleUser"));
					resultSet = null;
					tmpStatement = null;
					callableStatement = null;
					outputXML = null;
			
			} catch (Exception excp) {}
			// The exception thrown here replaces the normal return, so a failed call never hands
			// back the partial reply.
			if (errorCode != 0){
				throw new JTSException(errorCode, errorDescription);
			}
		}
		return outputTagBuffer.toString();
	}
}
