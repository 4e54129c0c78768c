/*
 * Changes one user's password-history count through the stored procedure
 * PRTChangePasswordHistoryCount and returns an XML reply with the resulting status. The request
 * supplies the user id and the new count. The procedure's fourth parameter returns the status, and
 * its third parameter is sent in and read back as the count to report. Every failure is turned
 * into a numeric code and rethrown as a JTSException from the finally block, so the method returns
 * text only on success.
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
import java.sql.SQLException;

public class NGOChangePasswordHistoryCount extends NGOServerInterface 
{
	public String execute( Connection con,XMLParser parser, XMLGenerator generator) throws JTSException
	{
		CallableStatement cstmt=null;

		int errorCode=0;
		int statusFlag=0;
		String errorDescription=null;
		
		StringBuffer outputBuffer=null;
		
		try
		{
			// A non-numeric UserDBId raises NumberFormatException, which is reported as -1012.
			int userDBId=Integer.parseInt(parser.getValueOf("UserDBId"));
			String passwordHistoryCount = parser.getValueOf("PasswordHistoryCount");
						
			cstmt = con.prepareCall( "{call PRTChangePasswordHistoryCount(?,?,?,?)}");

			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			// An empty count is sent to the procedure as SQL NULL; otherwise it must fit in a
			// short, so "40000" fails parsing and ends as -1012.
			if(passwordHistoryCount.equals(""))cstmt.setNull(3,java.sql.Types.SMALLINT);
			else cstmt.setShort(3,Short.parseShort(passwordHistoryCount));

			// Parameter 3 is both input and output, and its value after execution is what the
			// reply reports as PasswordHistoryCount.
			cstmt.registerOutParameter(3,java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(4,java.sql.Types.INTEGER);

			cstmt.setQueryTimeout(ServerProperty. getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
				
			cstmt.execute();			
			statusFlag=cstmt.getInt(4);

			outputBuffer = new StringBuffer(500);
			outputBuffer.append(generator.createOutputFile("NGOChangePasswordHistoryCount"));
			outputBuffer.append(generator.writeValueOf("Status",String.valueOf(statusFlag)));

			// A negative status replaces the count with an error message looked up for that
			// status, connection and user.
			if(statusFlag<0)
				outputBuffer.append(generator.writeValueOf("Error",JTSDBError.getMessage(statusFlag,con,userDBId)));
			else
				outputBuffer.append(generator.writeValueOf("PasswordHistoryCount",String.valueOf(cstmt.getShort(3))));		
			
			outputBuffer.append(generator.closeOutputFile("NGOChangePasswordHistoryCount"));

		}
		catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			// When the driver error code is 0, the description comes from the SQL state; otherwise
			// the driver's message is used.
			errorCode=-1003;
			if(e.getErrorCode()==0)
				errorDescription = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			else
				errorDescription = e.getMessage();
		}
		catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1012;
		}
		catch (NullPointerException e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1000;
			errorDescription=e.toString();
		}
		catch(Error er){
			DatabaseTransactionServer.errorlog.debug("",er);
			errorCode=-1000;
			errorDescription=er.toString();
		}
		finally {
			// Errors while closing are ignored so they cannot replace the error code set by a
			// catch.
			try {
				if (cstmt != null) { cstmt.close(); cstmt=null; }
			} catch (Exception ex){
			}
			if (errorCode != 0)
				throw new JTSException(errorCode, errorDescription);
		}	
		return outputBuffer.toString() ;
	}}
