/*
 * Runs the PRTGetRoutesList stored procedure for the session's user database and returns the route
 * names as an output XML document. execute binds UserDBId and the server host name, registers a
 * status, two integers and a cursor, applies the cabinet's query timeout, and executes. A status
 * of -50188 is rewritten as success with zero counts, and any other negative status gets an Error
 * element. A non-negative status lists each row's trimmed first column as a RouteName inside
 * Routes. Exceptions become numeric codes, which are thrown as JTSException after the statement is
 * closed in finally.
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

public class NGOGetRoutesList extends NGOServerInterface
{
    public String execute(Connection con, XMLParser sessionParser,XMLGenerator sessionGenerator)throws JTSException
   {	
		StringBuffer outputXmlBuffer = null;
		CallableStatement callableStatement=null;
		int mErrorCode=0;
		String mErrorDescription=null;
		try
		{
			int DBId = Integer.parseInt(sessionParser.getValueOf("UserDBId"));
			// Six placeholders: two inputs followed by four outputs.
			callableStatement = con.prepareCall("{call PRTGetRoutesList(?,?,?,?,?,?)}");
			
			//Input
			callableStatement.setInt(1, DBId);          
			callableStatement.setString(2,  DatabaseTransactionServer.hostName);

			//Output
			callableStatement.registerOutParameter(3,Types.INTEGER);
			// Outputs 4 and 5 match the procedure's parameter list but are not read.
			callableStatement.registerOutParameter(4,Types.INTEGER);          
			callableStatement.registerOutParameter(5,Types.INTEGER); 
			callableStatement.registerOutParameter(6,OracleTypes.CURSOR); 

			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sessionParser.getValueOf("CabinetName")));

			callableStatement.execute();

			int status = callableStatement.getInt(3);
			// The counters are short, so they hold up to 32767 rows before wrapping.
			short TotalNoOfRecords, NoOfRecordsFetched;
			ResultSet resultSet=null;

	        NoOfRecordsFetched = 0;
	        resultSet = null;

			outputXmlBuffer = new StringBuffer(100);
			outputXmlBuffer.append(sessionGenerator.createOutputFile("NGOGetRoutesList"));
			
			if(status < 0)
			{
				// no routes defined is reported as an empty list
				if(status == -50188)
				{
					// The reported status is 0 rather than the original code, and no Routes
					// element is written.
					outputXmlBuffer.append(sessionGenerator.writeValueOf("Status", "0"));
					outputXmlBuffer.append(sessionGenerator.writeValueOf("NoOfRecordsFetched", "0"));
					outputXmlBuffer.append(sessionGenerator.writeValueOf("TotalNoOfRecords", "0"));
				}
				else
				{
					outputXmlBuffer.append(sessionGenerator.writeValueOf("Status", String.valueOf(status)));
					// Other negative statuses keep their code and add the message looked up by
					// status, connection and DBId.
					outputXmlBuffer.append(sessionGenerator.writeValueOf("Error", JTSDBError.getMessage(status,con,DBId)));
				}
			}
			else
			{
				outputXmlBuffer.append(sessionGenerator.writeValueOf("Status", String.valueOf(status)));
				resultSet = (ResultSet)callableStatement.getObject(6);

				if(resultSet != null)
				{
					outputXmlBuffer.append("<Routes>\n");
					while(resultSet.next())
					{
						NoOfRecordsFetched++;
						// A null first column makes trim throw NullPointerException, which maps to
						// code -1001.
						outputXmlBuffer.append(sessionGenerator.writeValueOf("RouteName", resultSet.getString(1).trim()));
					}
					outputXmlBuffer.append("</Routes>\n");
					resultSet.close();
				}
				// The total is simply the number of rows fetched, because no separate total is
				// read.
				TotalNoOfRecords = NoOfRecordsFetched;
				outputXmlBuffer.append(sessionGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(NoOfRecordsFetched)));
				outputXmlBuffer.append(sessionGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(TotalNoOfRecords)));
			}
			outputXmlBuffer.append(sessionGenerator.closeOutputFile("NGOGetRoutesList"));
           }
			catch(SQLException e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mErrorCode=-1003;
				// A vendor error code of 0 means the message is built from the SQLState through
				// JTSSQLError.
				if(e.getErrorCode()==0)
				{
					JTSSQLError sqlerror=new JTSSQLError(e.getSQLState());
					mErrorDescription=sqlerror.getMessage()+"(SQL State : "+e.getSQLState()+")";
					sqlerror=null;
				}
				else
				mErrorDescription=e.getMessage();
			}
			catch(NumberFormatException e){
				DatabaseTransactionServer.errorlog.debug("",e);
				// This handler and the next set only a code, so the exception's description stays
				// null.
				mErrorCode=-1012;
			}		
			catch(NullPointerException e){
				DatabaseTransactionServer.errorlog.debug("",e);
				mErrorCode=-1001;
			}
			catch(Exception e){
				DatabaseTransactionServer.errorlog.debug("",e);
				mErrorCode=-1000;
				mErrorDescription=e.toString();
			}
			catch(Error e){
				DatabaseTransactionServer.errorlog.debug("",e);
				mErrorCode=-1000;
				mErrorDescription=e.toString();
			}
			finally{
				try{
					if(callableStatement!=null){
						callableStatement.close();
					}
				}catch(Exception ignored){
				}
				// On error, the throw here ends the method, so the return below runs only on
				// success.
				if(mErrorCode!=0)
					throw new JTSException(mErrorCode,mErrorDescription);
			}
            return outputXmlBuffer.toString();
	}
}
