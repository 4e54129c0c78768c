/*
 * Sets the license-wide DDTFTS flag to Y or N and returns an XML reply. The PRTCheckUser procedure
 * first validates the caller's session and yields the caller's user index and a return code. A
 * zero code then also needs the caller to be listed in PDBGroupMember group 2. With a non-negative
 * code the flag is written to PDBLICENSE and read back, so the reply shows the stored value;
 * otherwise the reply carries an Error message. The finally block appends Status and closes the
 * document, then rethrows any caught failure as a JTSException with a numeric code.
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

public class NGOSetDDTFTS extends NGOServerInterface {
	public NGOSetDDTFTS() {
	
	}

	/**
	 * Transaction method to set the DDTFTS flag in the license table.  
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
			// A UserDBId that is not a plain integer makes parseInt throw NumberFormatException,
			// which is reported as error -1012 with no description.
			int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			callableStatement.setInt(1, userDBId);
			callableStatement.setString(2, DatabaseTransactionServer.hostName);
			callableStatement.registerOutParameter(3, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(4, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(5, java.sql.Types.INTEGER);
			callableStatement.execute();
			// Out parameter 3 is the index used in the group lookup, parameter 4 is read but
			// discarded, and parameter 5 decides the path: zero runs the group check, negative
			// goes straight to the Error reply.
			int userIndex = callableStatement.getInt(3);
			callableStatement.getInt(4);
			returnCode = callableStatement.getInt(5);

			// Anything other than Y, in any case, becomes N, so only Y or N is ever written; for
			// example " y " gives Y and "yes" gives N.
			String enableDDTFTS = xmlParser.getValueOf("EnableDDTFTS").trim().toUpperCase();
			if(!enableDDTFTS.equalsIgnoreCase("Y"))
				enableDDTFTS = "N";
			outputTagBuffer = new StringBuffer(100);
			outputTagBuffer.append(xmlGen.createOutputFile("NGOSetDDTFTS"));		
			tmpStatement = connection.createStatement() ;
			if(returnCode == 0){
				// Only members of group 2 may change this setting
				resultSet = tmpStatement.executeQuery( " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = "+ userIndex );
				if( !resultSet.next() ) 
				{
					returnCode = - 50012;
				}
				// Closed here because the same variable is reused for the read-back query below.
				if(resultSet != null)
					resultSet.close();
			}
			
			// A negative code may come from PRTCheckUser or from the group check above; a positive
			// code from PRTCheckUser still reaches the update.
			if(returnCode < 0)
			{
				outputTagBuffer.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(returnCode, connection, userDBId)));
			}
			else
			{
				// There is no WHERE clause, so every row of PDBLICENSE receives the value.
				tmpStatement.executeUpdate("Update PDBLICENSE set DDTFTS = '"+enableDDTFTS+"'");
				resultSet = tmpStatement.executeQuery(" SELECT DDTFTS FROM PDBLICENSE ");
				// If PDBLICENSE has no rows, the reply echoes the normalized request value instead
				// of a stored one.
				if(resultSet.next() == true)
					enableDDTFTS = resultSet.getString(1);
				outputTagBuffer.append(xmlGen.writeValueOf("EnableDDTFTS",enableDDTFTS) + "\n");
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
			// A vendor error code of 0 gives a description looked up by SQLState, with the state
			// appended; otherwise the driver's message is used.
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

				// Status carries the final returnCode, which on success is the value PRTCheckUser
				// returned.
				outputTagBuffer.append(xmlGen.writeValueOf(
						"Status", String.valueOf(returnCode)) + "\n");

				outputTagBuffer.append(xmlGen.closeOutputFile("NGOSetDDTFTS"));
				resultSet = null;
				tmpStatement = null;
				callableStatement = null;
				outputXML = null;
			} catch (Exception excp) {}
			// Throwing from finally discards the reply built so far; the caller gets only the code
			// and description.
			if (errorCode != 0){
				throw new JTSException(errorCode, errorDescription);
			}
		}
		return outputTagBuffer.toString();
	}
}
