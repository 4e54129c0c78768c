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
import java.sql.SQLException;

public class NGOSetDivert extends NGOServerInterface 
{
	public NGOSetDivert() {
	}

	/**
	 * Transaction method to set a divert from one user to another 
	 * @param connection java.sql.Connection
	 * @param xmlParser XMLParser
	 * @param xmlGen XMLGenerator
	 * @return java.lang.String
	 */
	public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
	{
		//Declare the variables required for processing.
		StringBuffer outputTagBuffer = null;
		CallableStatement callableStatement = null;
		int errorCode = 0;
		int returnCode = 0;
		String errorDescription = null;
		String outputXML = null;
		try 
		{
			String tmpStr = xmlParser.getValueOf("UserDBId");
			int userDBId = Integer.parseInt(tmpStr);

			//Prepare the query to process further
			callableStatement = connection.prepareCall("{call PRTSetDivert(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			callableStatement.setInt(1, userDBId);
			callableStatement.setString(2, DatabaseTransactionServer.hostName);

			tmpStr = xmlParser.getValueOf("UserIndex");
			callableStatement.setInt(3, ((tmpStr.equals("")) ? 0 : Integer.parseInt(tmpStr)));
			tmpStr = xmlParser.getValueOf("DataDefIndex");
			callableStatement.setInt(4, ((tmpStr.equals("")) ? 0 : Integer.parseInt(tmpStr)));
			
			tmpStr = xmlParser.getValueOf("DivertedUserIndex");
			callableStatement.setInt(5, ((tmpStr.equals("")) ? 0 : Integer.parseInt(tmpStr)));

			callableStatement.setString(6, xmlParser.getValueOf("DurationFlag"));

			tmpStr = xmlParser.getValueOf("FromDate");
			if(!tmpStr.equals("")) {
				callableStatement.setString(7, tmpStr);
			} else {
				callableStatement.setNull(7, java.sql.Types.CHAR);
			}
			tmpStr = xmlParser.getValueOf("ToDate");
			if(!tmpStr.equals("")) {
				callableStatement.setString(8, tmpStr);
			} else {
				callableStatement.setNull(8, java.sql.Types.CHAR);
			}

			tmpStr = xmlParser.getValueOf("IncludeCurrent");
			callableStatement.setString(9, String.valueOf((tmpStr.equals("")) ? '\u0000' : tmpStr.charAt(0)));

			tmpStr = xmlParser.getValueOf("LeaveCopy");
			callableStatement.setString(10, String.valueOf((tmpStr.equals("")) ? '\u0000' : tmpStr.charAt(0)));

			tmpStr = xmlParser.getValueOf("Confidential");
			callableStatement.setString(11, String.valueOf((tmpStr.equals("")) ? '\u0000' : tmpStr.charAt(0)));
			tmpStr = xmlParser.getValueOf("InformByEmail");
			callableStatement.setString(12, String.valueOf((tmpStr.equals("")) ? '\u0000' : tmpStr.charAt(0)));
			callableStatement.registerOutParameter(13, java.sql.Types.INTEGER);

			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			callableStatement.execute();
			
			//Prepare the output XML 
			outputTagBuffer = new StringBuffer(500);			
			outputTagBuffer.append(xmlGen.createOutputFile("NGOSetDivert"));
			returnCode = 0;
			returnCode =  callableStatement.getInt(13);
			outputTagBuffer.append(xmlGen.writeValueOf("Status", String.valueOf(returnCode)));
			if (returnCode < 0) {
				String errorMsg = JTSDBError.getMessage(returnCode, connection, userDBId);
				outputTagBuffer.append(xmlGen.writeValueOf("Error",errorMsg));
			}
			outputTagBuffer.append(xmlGen.closeOutputFile("NGOSetDivert"));
			callableStatement.close();
			callableStatement = null;
		} 
		catch (SQLException excp) 
		{
			DatabaseTransactionServer.errorlog.debug("", excp);
			errorCode = -1003;
			if (excp.getErrorCode() == 0) 
			{
				if (excp.getSQLState().equalsIgnoreCase("08S01"))
					errorDescription = new JTSSQLError(excp.getSQLState()).getMessage()+ "(SQL State : " + excp.getSQLState() + ")";
			} 
			else 
			{
				errorDescription = excp.getMessage();
			}
		} 
		catch (NumberFormatException Err) 
		{
			DatabaseTransactionServer.errorlog.debug("", Err);
			errorCode = -1012;
		} 
		catch (NullPointerException excp) 
		{
			errorCode = -1001;
		} 
		catch (Exception Excp) 
		{
			errorCode = -1000;
			errorDescription = Excp.toString();
		} 
		catch (Error er) 
		{
			errorCode = -1000;
			errorDescription = er.toString();
		} 
		finally 
		{
			try 
			{
				if(callableStatement != null)
				{
					callableStatement.close();
					callableStatement = null;
				}
			} 
			catch (Exception Excp) 
			{
			}
			
			outputXML = null;
			returnCode = 0;
			if (errorCode != 0)
			{
				throw new JTSException(errorCode, errorDescription);
			}
		}
		return outputTagBuffer.toString();
	}
}
