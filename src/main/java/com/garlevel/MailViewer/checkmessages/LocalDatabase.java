/*
 * Reads the mail accounts and the message UIDs already stored for a user from a JDBC connection
 * supplied by the caller, which neither method closes. getServAccounts turns each Mail row into a
 * POP3ServerInfo. It returns null on a SQL error and a one-entry marker array when no row matches.
 * getAllMessageIds appends the stored UIDs of one server to the caller's Vector and reports "1" or
 * "0". The methods share no state and can be called in any order.
 */
package com.garlevel.MailViewer.checkmessages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

public class LocalDatabase
{
	/*
	POP3ServerInfo class used to store server details like servername , mailid, mail passwd & serverno
	*/

	// Public Methods for LocalDatabase class

	public static POP3ServerInfo[] getServAccounts(Connection connObj,String userName)
	{
		PreparedStatement stmtObj 	= null;
		ResultSet resultSetObj 	= null;
		String sQuery			= "";
		// The four arrays are filled in parallel, one slot per Mail row, indexed by hit. They start
		// with room for 10 rows and grow as needed.
		long  lServerNo[]		= new long[10];
		String sServerIp[]		= new String[10];
		String sMailId[]		= new String[10];
		String sMailPasswd[]	= new String[10];
		int hit					= 0;
		sQuery="SELECT * FROM Mail where UserName=?";
		try
		{
			stmtObj=connObj.prepareStatement(sQuery);
			stmtObj.setString(1,userName);
			resultSetObj=stmtObj.executeQuery();
			while(resultSetObj.next())
			{
				// When every slot is full, all four arrays double together so indices stay
				// aligned. For example, the 11th row finds hit==10 and grows each array to 20.
				if(hit==lServerNo.length)
				{
					lServerNo=Arrays.copyOf(lServerNo,hit*2);
					sServerIp=Arrays.copyOf(sServerIp,hit*2);
					sMailId=Arrays.copyOf(sMailId,hit*2);
					sMailPasswd=Arrays.copyOf(sMailPasswd,hit*2);
				}
				lServerNo[hit]=resultSetObj.getLong("ServerNo");
				sServerIp[hit]=resultSetObj.getString("ServerIp");
				sMailId[hit]=resultSetObj.getString("MailId");
				sMailPasswd[hit]=resultSetObj.getString("MailPasswd");
				hit++;
			}
		    // Closing here and again in finally is harmless, because closing an already closed
		    // JDBC object does nothing.
		    resultSetObj.close();
			stmtObj.close();
		}
		catch(SQLException e)
		{
			// The finally block still runs before null is returned, so callers must check for null
			// before using the array.
			return null;
		}
		finally
		{
			try { if(resultSetObj!=null) resultSetObj.close(); } catch(SQLException e) {}
			try { if(stmtObj!=null) stmtObj.close(); } catch(SQLException e) {}
		}
		// With no rows the caller still gets an array, holding one entry whose first field is a
		// message and whose server number is 0. Found rows carry "1" there, so callers can tell
		// the cases apart by that field.
		if(hit==0)
		{
			POP3ServerInfo[] servListObj = new POP3ServerInfo[1];
			servListObj[0] = new POP3ServerInfo("DB:No such record exists",0,null,null,null);
			return servListObj;
		}
		else
		{
			POP3ServerInfo[] servListObj = new POP3ServerInfo[hit];
			for(int x=0;x<hit;x++) servListObj[x] = new POP3ServerInfo("1",lServerNo[x],sServerIp[x],sMailId[x],sMailPasswd[x]);
			return servListObj;
		}
	}
	public static String getAllMessageIds(Connection connObj, long lServerNo,Vector dbMsgIdList)
	{
		ResultSet resultSetObj = null;
		Statement stmtObj = null;
		String sQuery="";
		try
		{
			sQuery="Select MsgUid from MessageUidList where ServerNo="+lServerNo;
			stmtObj = connObj.createStatement();
			resultSetObj = stmtObj.executeQuery(sQuery);
			while(resultSetObj.next())
			{
				// Rows are appended to whatever the vector already holds. Nothing is cleared
				// first.
				dbMsgIdList.addElement(resultSetObj.getString("MsgUid"));
			}
			resultSetObj.close();
			resultSetObj = null;
			stmtObj.close();
			stmtObj = null;
			dbMsgIdList.trimToSize();
		}
		catch(SQLException e)
    	{
        	// On error "0" is returned, and any ids added before the failure stay in the vector.
        	return "0";
        }
		return "1";
	}
}
