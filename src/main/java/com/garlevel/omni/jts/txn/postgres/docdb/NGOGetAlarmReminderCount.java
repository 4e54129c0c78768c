/*
 * Counts the alarms and/or reminders that match the request filters through one database function.
 * The function returns its answer as one string in the first column, with no cursor: a status,
 * then the counts, separated by Char255. CountType selects which counts are read from that string
 * and written to the XML. The finally block rolls back on every path and rethrows any recorded
 * error as JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetAlarmReminderCount extends NGOServerInterface	
{
public NGOGetAlarmReminderCount()
{
}
public String execute(Connection con,XMLParser inputParser,XMLGenerator outputGenerator) throws JTSException
{
	PreparedStatement pstmt=null;
	int errorCode=0;
	String errorDescription=null;
	StringBuffer buffer=null;
	ResultSet rsStatus=null;
	try
	{
		con.setAutoCommit(false);
		pstmt=con.prepareStatement("Select PRTGetAlarmReminderCount(?,?,?,?,?,?,?,?,?,?,?,?)");
		pstmt.setInt(1,Integer.parseInt(inputParser.getValueOf("UserDBId")));
		pstmt.setString(2,DatabaseTransactionServer.hostName);
		// Text filters are trimmed before they are sent, and an empty value becomes SQL NULL.
		// CurrentDateTime is the only one sent as it was received.
		String setForUser=inputParser.getValueOf("SetForUser");
		if(!setForUser.equals(""))
			pstmt.setString(3,setForUser.trim());
		else
			pstmt.setNull(3,Types.CHAR);
		String documentType=inputParser.getValueOf("DocumentType");
		if(!documentType.equals(""))
			pstmt.setString(4,documentType.trim());
		else
			pstmt.setNull(4,Types.CHAR);
		String informMode=inputParser.getValueOf("InformMode");
		if(!informMode.equals(""))
			pstmt.setString(5,informMode.trim());
		else
			pstmt.setNull(5,Types.CHAR);
		String objectIndex1=inputParser.getValueOf("ObjectIndex");
		if(!objectIndex1.equals(""))	
			pstmt.setInt(6,Integer.parseInt(objectIndex1.trim()));
		else
			pstmt.setNull(6,Types.INTEGER);
		String objectType=inputParser.getValueOf("ObjectType");
		if(!objectType.equals(""))
			pstmt.setString(7,objectType.trim());
		else
			pstmt.setNull(7,Types.CHAR);
		String alarmGenerated=inputParser.getValueOf("AlarmGenerated");
		if(!alarmGenerated.equals(""))	
			pstmt.setString(8,alarmGenerated.trim());
		else
			pstmt.setNull(8,Types.CHAR);
		String userIndex=inputParser.getValueOf("UserIndex");
		if(!userIndex.equals(""))	
			pstmt.setInt(9,Integer.parseInt(userIndex.trim()));
		else
			pstmt.setNull(9,Types.INTEGER);
		String currentDateTime=inputParser.getValueOf("CurrentDateTime");
		if(!currentDateTime.equals(""))	
			pstmt.setString(10,currentDateTime);
		else
			pstmt.setNull(10,Types.CHAR);
		String getAllForUser=inputParser.getValueOf("GetAllForUser");
		if(!getAllForUser.equals(""))	
			pstmt.setString(11,getAllForUser.trim());
		else
			pstmt.setNull(11,Types.CHAR);
		// flag selects the output: 1 when CountType starts with "A" (alarms only), 2 when it
		// starts with "R" (reminders only), 0 otherwise (both). The test uses the untrimmed text,
		// so " A" gives 0.
		int flag=0;
		String countType=inputParser.getValueOf("CountType");
		if(!countType.equals(""))	
		{
			pstmt.setString(12,countType.trim());
			if(countType.startsWith("A"))
				flag=1;
			else if(countType.startsWith("R"))
				flag=2;
		}
		else
			pstmt.setNull(12,Types.CHAR);
	
		pstmt.execute();
		rsStatus=null;
		int status=-1;
		buffer=new StringBuffer(500);
		buffer.append(outputGenerator.createOutputFile("NGOGetAlarmReminderCount"));
		rsStatus=pstmt.getResultSet();
		if(rsStatus!=null && rsStatus.next())
		{
            String value=rsStatus.getString(1);	
			if(!value.equals(""))
			{
				// For a reply made of 0, 4 and 2 joined by Char255, with flag 0, the status is 0,
				// AlarmCount is 4 and ReminderCount is 2. With flag 2 only one count is read, so
				// the second token becomes ReminderCount.
				StringTokenizer tokenizer=new StringTokenizer(value,JTSConstant.Char255);
				status=Integer.parseInt(tokenizer.nextToken().trim());
				buffer.append(outputGenerator.writeValueOf("Status", String.valueOf(status)));
				if(status>=0)
				{
                    if(tokenizer.hasMoreTokens())
					{
						if(flag<2)
                        	buffer.append(outputGenerator.writeValueOf("AlarmCount", tokenizer.nextToken().trim()));
                        // With flag 0 and only one count token, this nextToken throws
                        // NoSuchElementException, which is reported as -1000.
                        if(flag!=1)
							buffer.append(outputGenerator.writeValueOf("ReminderCount", tokenizer.nextToken().trim()));
					}
				}
				else
					buffer.append(outputGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
			}
		}
		buffer.append(outputGenerator.closeOutputFile("NGOGetAlarmReminderCount"));
		// status stays -1 when no row or an empty value is returned, so those cases are rolled
		// back and produce no Status element.
		if(status>=0)
			con.commit();
		else
			con.rollback();
	}
	catch(SQLException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);		
		errorCode=-1003;
		// Unlike the SQLException handlers of the other methods here, this one uses the driver
		// message directly, without a lookup by SQL state.
		errorDescription=e.getMessage();
	}
	catch(NumberFormatException e)
{
		DatabaseTransactionServer.errorlog.debug("",e);
		errorCode=-1012;
	}
	catch(NullPointerException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		errorCode=-1001;
	}
	catch(Exception e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		errorCode=-1000;
		errorDescription=e.toString();
	}
	catch(Error e)
    {
		DatabaseTransactionServer.errorlog.debug("",e);
        errorCode=-1000;
        errorDescription=e.toString();
    }
	finally
	{
		try
		{
			// The rollback runs on every path; after a successful commit it has no pending work to
			// undo.
			con.rollback();
			if(pstmt!=null)
				pstmt.close();
		}
		catch(Exception exception)
		{
			DatabaseTransactionServer.errorlog.debug("",exception);
			errorCode=-1000;
			// A failure while rolling back or closing sets -1000, and that code is thrown even
			// when the request had succeeded.
			errorDescription=exception.toString();
		}
		if(errorCode!=0 )
			throw new JTSException(errorCode,errorDescription);
	}
	return buffer.toString();
}

}
