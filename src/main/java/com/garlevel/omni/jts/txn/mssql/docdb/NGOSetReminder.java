/*
 * Adds reminders by packing every Reminder element of the request into one delimited string. That
 * string is passed to PRTAddReminder together with the user, host and a rights flag. The first
 * result set carries the status. When the status is not negative, a second result set, if present,
 * lists each created reminder's index and date-time, and these are echoed back inside a Reminders
 * element. Failures are logged, mapped to error codes and rethrown from finally as a JTSException
 * after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOSetReminder extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		// Status stays -1 unless the first result set has a row, so a call that returns no status
		// is reported with an Error element.
		int status				= -1;
		String errMsg				= null;
		CallableStatement cstmt		= null; 
		ResultSet rs				= null;
		StringBuffer outputXML		= null;
		int errCode					= 0;
		try
		{
			cstmt = con.prepareCall("exec PRTAddReminder ?,?,?,?");
			
			int userDBId	= Integer.parseInt(parser.getValueOf("UserDBId"));//Mandatory

			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			int count = 0;
			int startIndex = 0;
			int endIndex = 0;
			status = -1;

			String cabinetNameStr = parser.getValueOf("CabinetName");//Mandatory				
			
			int noOfReminders	= parser.getNoOfFields("Reminder");
			if(noOfReminders>0)
			{
				StringBuffer reminderData	= new StringBuffer(800);
				// Each pass searches from the previous end index, so startIndex and endIndex step
				// through the Reminder elements in document order.
				for(count=0;count<noOfReminders;count++)
				{
					startIndex = parser.getStartIndex("Reminder",endIndex,0);
					endIndex = parser.getEndIndex("Reminder",startIndex,0);					
					
					// Fields go in a fixed order: UserIndex, DocumentIndex, ReminderDateTime,
					// InformMode, Comment, ReminderType, SetByUser, MailFlag and FaxFlag. Each
					// field is followed by Char255, except FaxFlag, which Char252 ends. Two
					// reminders therefore give two such records back to back, each with eight
					// Char255 separators.
					reminderData.append(parser.getValueOf("UserIndex",startIndex,endIndex));
					reminderData.append(JTSConstant.Char255);
					
					reminderData.append(parser.getValueOf("DocumentIndex",startIndex,endIndex));
					reminderData.append(JTSConstant.Char255);
					
					reminderData.append(parser.getValueOf("ReminderDateTime",startIndex,endIndex));
					reminderData.append(JTSConstant.Char255);
					
					reminderData.append(parser.getValueOf("InformMode",startIndex,endIndex));
					reminderData.append(JTSConstant.Char255);
					
					reminderData.append(parser.getValueOf("Comment",startIndex,endIndex));
					reminderData.append(JTSConstant.Char255);

					reminderData.append(parser.getValueOf("ReminderType",startIndex,endIndex));
					reminderData.append(JTSConstant.Char255);
					
					reminderData.append(parser.getValueOf("SetByUser",startIndex,endIndex));
					reminderData.append(JTSConstant.Char255);

					reminderData.append(parser.getValueOf("MailFlag",startIndex,endIndex));
					reminderData.append(JTSConstant.Char255);

					reminderData.append(parser.getValueOf("FaxFlag",startIndex,endIndex));
					reminderData.append(JTSConstant.Char252);//Close the record
				}
				// The string is sent as a character stream with its exact length; with no Reminder
				// elements, parameter 3 is set to SQL NULL instead.
				cstmt.setCharacterStream(3,new StringReader(reminderData.toString()),reminderData.length());
			}
			else
			{
				cstmt.setNull(3,Types.CHAR);
			}

			String rightsFlagStr = parser.getValueOf("RightsFlag");
			// RightsFlag defaults to 'Y' when empty; otherwise only its first character is sent.
			char rightsFlag = (rightsFlagStr.equals("") ? 'Y' : rightsFlagStr.charAt(0));
			
			cstmt.setString(4,String.valueOf(rightsFlag));

//	Formulate and execute query.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetNameStr));						

			cstmt.execute();
			rs = cstmt.getResultSet();
			if(rs != null)
			{				
				if (rs.next())
				status		= rs.getInt(1);
			}
			outputXML = new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGOSetReminder"));
			outputXML.append(generator.writeValueOf("Status",String.valueOf(status)));
			// On a negative status the second result set is never read, so no Reminders element
			// appears.
			if(status<0)
			{
				outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
			}
			else if(cstmt.getMoreResults())
			{
				rs = cstmt.getResultSet();
				int reminderIndexTmp;					
				String reminderDateTimeStr;

				outputXML.append("<Reminders>\n");
				while(rs.next())
				{
					reminderIndexTmp		= rs.getInt(1);
					reminderDateTimeStr		= rs.getString(2);
					reminderDateTimeStr		= (rs.wasNull() ? null : reminderDateTimeStr.trim());
					outputXML.append("<Reminder>\n");
					// A negative index is left out of the Reminder element, and a NULL date-time
					// is skipped too, so a row can produce an empty Reminder element.
					if(reminderIndexTmp>=0)
					{
						outputXML.append(generator.writeValueOf("ReminderIndex",String.valueOf(reminderIndexTmp)));
					}
					if(reminderDateTimeStr != null)
					{
						outputXML.append(generator.writeValueOf("ReminderDateTime",reminderDateTimeStr));
					}
					outputXML.append("</Reminder>\n");
				}
				outputXML.append("</Reminders>\n");
			}//end of else if
			outputXML.append(generator.closeOutputFile("NGOSetReminder"));
		}	
		catch(SQLException sqlExc)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlExc);
			errCode		= -1003;
			// A zero vendor code falls back to a message built from the SQL state, with the state
			// appended.
			if(sqlExc.getErrorCode() == 0)
			{
				errMsg = new JTSSQLError(sqlExc.getSQLState()).getMessage()+"(SQL State : "+sqlExc.getSQLState()+")";
			}
			else
			{
				errMsg		= sqlExc.getMessage();
			}
		}
		catch(NumberFormatException numExc)
		{
			DatabaseTransactionServer.errorlog.debug("",numExc);
			errCode		= -1012;
		}
		catch(NullPointerException nullExc)
		{
			DatabaseTransactionServer.errorlog.debug("",nullExc);
			errCode		= -1001;
		}		
		catch(Exception allExc)
		{
			DatabaseTransactionServer.errorlog.debug("",allExc);
			errCode		= -1000;
			errMsg = allExc.toString();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			errCode		= -1000;
			errMsg		= err.toString();
		}
		finally//Finally should not return anything.
		{
			try
			{
				//Close Statement.
				if(cstmt!= null)
				{
					cstmt.close();
				}
			}
			catch(Exception exp)
			{}
			
			if (errCode != 0)
			{
				// This is thrown from finally after the statement is closed, so no XML is returned
				// for any caught failure.
				throw new JTSException(errCode,errMsg);
			}
		}
		return outputXML.toString();
	}
}
