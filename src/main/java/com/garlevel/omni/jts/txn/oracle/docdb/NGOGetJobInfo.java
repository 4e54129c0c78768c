/*
 * Fetches the details of one job through the stored procedure PRTGetJobInfo and writes them as
 * XML. execute parses JobType and binds it, or a fixed default, as the only input. It runs the
 * call and reads the status from out parameter 2. For a status of zero or above, it copies the
 * first row of the cursor in out parameter 3 into JobName, RepeatType, RepeatInterval and JobType
 * elements. UserDBId is not sent to the procedure and is used only to look up the error text for a
 * negative status.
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

public class NGOGetJobInfo extends NGOServerInterface 
{

	public String execute(Connection dbConnection, XMLParser InputXml, XMLGenerator OutputXml) throws JTSException
	{
		ResultSet JobCursor = null;
		int iStatus = 0;
		int iCount = 0;
		StringBuffer OutBuf = null;
		CallableStatement _GetJobInfoQuery = null;
		int _JobType = 0;
		int _UserDBId = 0;
		int iErrCode = 0;
		String sErrMsg = null;
		
		try 
		{
			_UserDBId = Integer.parseInt(InputXml.getValueOf("UserDBId"));
		
			String sJobType = InputXml.getValueOf("JobType");
			// An empty JobType becomes 0, which the check below replaces with the default; text
			// that is not a number ends in code -1012.
			_JobType = (sJobType.equals("") ? 0 : Integer.parseInt(sJobType));
		
			_GetJobInfoQuery = dbConnection.prepareCall("{call PRTGetJobInfo(?,?,?)}");	
		
			// A JobType that is empty, zero or negative is replaced by 5, so JobType "" and
			// JobType "-3" both send 5.
			if(_JobType > 0)
				_GetJobInfoQuery.setInt(1,_JobType);
			else
				_GetJobInfoQuery.setInt(1,5);
			
			_GetJobInfoQuery.registerOutParameter(2,java.sql.Types.INTEGER);
			_GetJobInfoQuery.registerOutParameter(3,oracle.jdbc.OracleTypes.CURSOR);
			
			_GetJobInfoQuery.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(InputXml.getValueOf("CabinetName")));
			_GetJobInfoQuery.execute();
					
			iCount = 0;
			iStatus = _GetJobInfoQuery.getInt(2);
			
			OutBuf = new StringBuffer(500);
			OutBuf.append(OutputXml.createOutputFile("NGOGetJobInfo"));
			OutBuf.append(OutputXml.writeValueOf("Status", String.valueOf(iStatus)));
			if(iStatus < 0)
				OutBuf.append(OutputXml.writeValueOf("Error",JTSDBError.getMessage(iStatus,dbConnection,_UserDBId)));
			else
			{
				JobCursor = (ResultSet)_GetJobInfoQuery.getObject(3);
				
				if(JobCursor != null)
				{
					// The break exits after the first row, so at most one job is written even if
					// the cursor holds more; with no rows the reply carries only Status.
					while(JobCursor.next())
					{
						OutBuf.append(OutputXml.writeValueOf("JobName", JobCursor.getString(1)));
						OutBuf.append(OutputXml.writeValueOf("RepeatType", JobCursor.getString(2)));
						// getInt returns 0 for a NULL column, so a NULL interval or job type is
						// written as 0, while NULL string columns are passed to writeValueOf as
						// null.
						OutBuf.append(OutputXml.writeValueOf("RepeatInterval", String.valueOf(JobCursor.getInt(3))));
						OutBuf.append(OutputXml.writeValueOf("JobType", String.valueOf(JobCursor.getInt(4))));
						break;
					}
					JobCursor.close();
					JobCursor = null;
				}
			}
			OutBuf.append(OutputXml.closeOutputFile("NGOGetJobInfo"));		
		}
		
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrCode = -1003;
			if(e.getErrorCode()==0)
				sErrMsg = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			else
				sErrMsg = e.getMessage();
		}
		catch(NumberFormatException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrCode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrCode = -1000;
			sErrMsg = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrCode = -1000;
			sErrMsg = e.toString();
		}
		finally 
		{
			try
			{
				if(_GetJobInfoQuery != null) 
				{					
					_GetJobInfoQuery.close();
					_GetJobInfoQuery = null;
				}
			}
			catch(Exception ex){}
			// The exception is thrown after the statement is closed, so the return below is
			// reached only on success.
			if(iErrCode != 0)
				throw(new JTSException(iErrCode,sErrMsg));
		}
		
	return OutBuf.toString();
}
}
