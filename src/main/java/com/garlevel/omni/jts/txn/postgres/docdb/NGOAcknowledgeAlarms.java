/*
 * Acknowledges a set of alarms for a user. It calls a database function with the user id, this
 * server's host name and the alarm indexes from the request, then writes the function's numeric
 * return code to the XML as Status, adding an Error message when the code is negative. The work
 * runs in a manual transaction that is committed only for a non-negative code, and failures are
 * mapped to JTSException codes.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOAcknowledgeAlarms extends NGOServerInterface
{
	public NGOAcknowledgeAlarms()
	{
		
	}
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		String tag = "AlarmIndex";
		int errCode = 0;
		String errDescription = null;
		int Retcode =-1;
		String result = null;
		StringBuffer outputXml = null;
		PreparedStatement pstmt=null;
		
		try
		{
			con.setAutoCommit(false);
			
			// The three placeholders take, in order, the numeric UserDBId, the server host name
			// and the alarm index list as a single text value.
			pstmt = con.prepareStatement("Select PRTACKNOWLEDGEALARMLIST(?,?,?)");
			pstmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
			pstmt.setString(2,DatabaseTransactionServer.hostName);
			
			int alarmIndexNum=parser.getNoOfFields(tag);
			
			// Example: AlarmIndex values 5 and 9 produce the string (5::int8,9::int8). With no
			// AlarmIndex fields, the third argument is sent as SQL NULL.
			if(alarmIndexNum>0)
			{
				// alarm indexes are passed as a list of the form (a::int8,b::int8,...)
				StringBuffer alarmIndexArray = new StringBuffer();
				alarmIndexArray.append("(");
				alarmIndexArray.append(parser.getFirstValueOf(tag));
				alarmIndexArray.append("::int8");
				for(int i=1;i<alarmIndexNum;i++)
				{
					alarmIndexArray.append(",");
					alarmIndexArray.append(parser.getNextValueOf(tag));
					alarmIndexArray.append("::int8");
				}
				alarmIndexArray.append(")");
				pstmt.setString(3,alarmIndexArray.toString());
				alarmIndexArray=null;
			}
			else
				pstmt.setNull(3,Types.VARCHAR);
			
			pstmt.execute();
			Retcode=-1;
			ResultSet rs = pstmt.getResultSet();
			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOAcknowledgeAlarms"));
			if(rs != null && rs.next()){
				result = rs.getString(1);
			} 
			// The function's single text column is trimmed and parsed as the return code. An empty
			// string writes no Status and leaves Retcode at -1, so the transaction is rolled back.
			if(!result.equals(""))
			{
				Retcode = Integer.parseInt(result.trim());
				outputXml.append(generator.writeValueOf("Status",String.valueOf(Retcode)));
				if(Retcode < 0){
					outputXml.append(generator.writeValueOf("Error",JTSDBError.getMessage(Retcode)));
				}
			}
			outputXml.append(generator.closeOutputFile("NGOAcknowledgeAlarms"));

			if(Retcode >= 0)
				con.commit();
			else
				con.rollback();
			
		}
		
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1003;			
			errDescription = e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1012;
		}		
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1001;
		}
		
		catch (Exception e) 
		{			
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errDescription=e.toString();			
		}
		
		catch (Error e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;

			errDescription=e.toString();			
		}
		
		finally
		{
			try
			{
				// The rollback runs on every path. After a commit it has nothing left to undo,
				// while after an exception it discards partial work. A failure here overwrites any
				// earlier error code with -1000.
				con.rollback();
				if(pstmt!=null)
					pstmt.close();
				
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				errCode = -1000;
				errDescription=e.toString();
			}
			if (errCode != 0)
			{
				throw new JTSException(errCode,errDescription);
			}
			return outputXml.toString();
		}
	}
}
