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
import java.sql.Types;

/**
<b>NGOScheduleJob</b> transaction API is used to schedule various jobs. 
	
<p>
<b>INPUT:</b><br>
<b>DOCUMENTDB:</b>
<pre>
	&lt;NGOScheduleJob_Input&gt;
			&lt;Option&gt;NGOScheduleJob&lt;/Option&gt;
			&lt;Action&gt;&lt;/Action&gt;
			&lt;RepeatType&gt;&lt;/RepeatType&gt;
			&lt;RepeatInterval&gt;&lt;/RepeatInterval&gt;
			&lt;JobType&gt;&lt;/JobType&gt;
			&lt;StartDate&gt;&lt;/StartDate&gt;
			&lt;CabinetName&gt;/CabinetName&gt;
			&lt;UserDBId&gt;UserDBId&lt;/UserDBId&gt;
	&lt;/NGOScheduleJob_Input&gt;
</pre>
		
<p>
<b>OUTPUT:</b><br>
<b>DOCUMENTDB:</b>
<pre>
		&lt;NGOScheduleJob&gt;
			&lt;MainRecord&gt;
			&lt;Status&gt;0&lt;/Status&gt;
			&lt;Error&gt;ERROR_MESSAGE&lt;/Error&gt;
			&lt;/MainRecord&gt;
		&lt;/NGOScheduleJob&gt;
</pre>
</p>

<p> <b>ERROR CODES:</b><pre>
	-1003		: SQL Exception
</pre>
</p>
*/
public class NGOScheduleJob extends NGOServerInterface
{
	/**
	 * This method executes the transaction NGOScheduleJob.
	 *
	 * @param UserDbConnection	Connection object of the current transaction
	 * @param xmlParserInput	XMLParser object containing the input XML
	 * @param generator 		XMLGenerator used to build the output XML
	 * @exception JTSException whenever any error occurs in the normal processes	 
	 * @return String the output XML
	 */
	public String execute(Connection UserDbConnection, XMLParser xmlParserInput, XMLGenerator generator) throws JTSException
	{
		StringBuffer sb = null;
		CallableStatement callableStatement = null;
		
    	int errCode = 0;
		String errMsg = null;
		
		try
		{
			String Action = "";
			String RepeatType = "";
			int RepeatInterval = 0;
			int JobType = 0;
			String StartDate = "";
			// UserDBId is required. It is parsed without an empty check and is used only to look
			// up error text.
			int UserDBId = Integer.parseInt(xmlParserInput.getValueOf("UserDBId"));
			Action = xmlParserInput.getValueOf("Action");
			RepeatType = xmlParserInput.getValueOf("RepeatType");
			String strValue = xmlParserInput.getValueOf("RepeatInterval");
			// An empty RepeatInterval or JobType stays 0. The checks below then send NULL and 5
			// for them.
			if(!strValue.equals(""))
				RepeatInterval = Integer.parseInt(xmlParserInput.getValueOf("RepeatInterval"));
			strValue = xmlParserInput.getValueOf("JobType");
			if(!strValue.equals(""))
				JobType = Integer.parseInt(xmlParserInput.getValueOf("JobType"));
			StartDate = xmlParserInput.getValueOf("StartDate");
			callableStatement = UserDbConnection.prepareCall("{call PRTScheduleJob(?,?,?,?,?,?)}");
			// Empty Action, RepeatType and StartDate are sent as SQL NULL.
			if(Action.equals(""))
				callableStatement.setNull(1, Types.CHAR);
			else 
				callableStatement.setString(1, Action);
			if(RepeatType.equals(""))
				callableStatement.setNull(2, Types.CHAR);
			else 
				callableStatement.setString(2, RepeatType);
			// Only a positive interval is sent. Zero, a negative value or a missing value goes as
			// SQL NULL typed SMALLINT.
			if(RepeatInterval > 0)
				callableStatement.setInt(3, RepeatInterval);
			else
				callableStatement.setNull(3, Types.SMALLINT);
			// A missing or non-positive job type is passed as 5
			if(JobType > 0)
				callableStatement.setInt(4, JobType);
			else 
				callableStatement.setInt(4, 5);
			if(StartDate.equals(""))
				callableStatement.setNull(5, Types.CHAR);
			else 
				callableStatement.setString(5, StartDate);
			callableStatement.registerOutParameter(6,Types.INTEGER);
			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParserInput.getValueOf("CabinetName")));
			callableStatement.execute();
			int iStatus = callableStatement.getInt(6);
			sb = new StringBuffer(500);
			sb.append(generator.createOutputFile("NGOScheduleJob"));
			sb.append(generator.writeValueOf("Status", String.valueOf(iStatus)));
			// Only a negative status adds an Error, whose text is looked up with the connection
			// and UserDBId.
			if(iStatus < 0)
				sb.append(generator.writeValueOf("Error", JTSDBError.getMessage(iStatus, UserDbConnection,UserDBId)));
			sb.append(generator.closeOutputFile("NGOScheduleJob"));
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			// An error code of 0 means there is no vendor code, so the SQLState is used to build
			// the message.
			if ((e.getErrorCode()) == 0)
                errMsg = (new JTSSQLError(e.getSQLState())).getMessage() + ("(SQL State : " + e.getSQLState()) + ")";
			else
				errMsg = e.getMessage();
		}
		catch(NumberFormatException E)
		{
			DatabaseTransactionServer.errorlog.debug("", E);
			errCode = -1012;
		}
		catch(NullPointerException Np)
		{
			DatabaseTransactionServer.errorlog.debug("", Np);
			errCode = -1001;  
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errMsg = e.toString();
		}
		catch (Error err)
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			errMsg = err.toString();
		}
		finally
		{
		    try
    		{
			    if (callableStatement != null)
    			{
				    callableStatement.close();
				    callableStatement = null;
			     }
		    } catch (Exception e){}

			// Thrown after the statement is closed. The return below is then skipped.
			if(errCode != 0)
					throw new JTSException(errCode, errMsg);
		}

		return sb.toString();
	}
}
