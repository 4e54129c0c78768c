/*
 * Lists the address lists available to a user as XML by calling a database function that returns a
 * cursor name. execute fetches that cursor, reads the status from the first row, and writes every
 * row's list index and name. It commits only on a non-negative status and rolls back otherwise.
 * Failures become JTSException codes in the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOGetAddressLists extends NGOServerInterface
{
public NGOGetAddressLists()
{
}

public String execute(Connection con,XMLParser inputParser,XMLGenerator outputGenerator) throws JTSException
{
	PreparedStatement pstmt=null;
	Statement stmt=null;
	int errorCode=0, userDBId=0, recordCount=0, status=-1;
	char sortOrder=0;
	int orderBy;
	String errorDescription=null;
	ResultSet rsStatus=null,rsIndices=null;
	StringBuffer buffer=null;
	try
	{
		userDBId=Integer.parseInt(inputParser.getValueOf("UserDBId"));
		String orderByValue=inputParser.getValueOf("OrderBy");
		// OrderBy defaults to 2 and SortOrder to 'A'; only the first character of SortOrder is
		// sent, so "Descending" becomes 'D'.
		orderBy=orderByValue.equals("")?2:Integer.parseInt(orderByValue);
		String tempchar=inputParser.getValueOf("SortOrder");
		sortOrder=(tempchar.equals("")?'A':tempchar.charAt(0));

		con.setAutoCommit(false);
		pstmt=con.prepareStatement("select PRTGetAddressLists(?,?,?,?)");
		pstmt.setInt(1,userDBId);
		pstmt.setString(2,DatabaseTransactionServer.hostName);
		pstmt.setInt(3,orderBy);
		pstmt.setString(4, String.valueOf(sortOrder));
		pstmt.execute();
		rsIndices=null;
		boolean record=true;
		buffer=new StringBuffer(500);
		buffer.append(outputGenerator.createOutputFile("NGOGetAddressLists"));
		rsStatus=pstmt.getResultSet(); //first result set
		if(rsStatus!=null && rsStatus.next())
		{
			stmt=con.createStatement();
			// Autocommit is off so that the named cursor is still open when it is fetched here.
			rsIndices=stmt.executeQuery("Fetch All In \""+rsStatus.getString(1)+"\"");//cursor name
			if(rsIndices!=null && rsIndices.next())
			{
				String value=rsIndices.getString(1);
				// A NULL status column makes equals throw NullPointerException (-1001); an empty
				// one writes no Status and leaves status at -1, which leads to rollback.
				if(!value.equals(""))
				{
					status=Integer.parseInt(value.trim());
					buffer.append(outputGenerator.writeValueOf("Status", String.valueOf(status)));
					if(status<0)
					{
						buffer.append(outputGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
					}
					else
					{
						buffer.append("<AddressLists>\n");
						// The loop starts with record true, so the row that carries the status
						// also supplies the first list. With three fetched rows, three AddressList
						// entries are written and NoOfRecordsFetched is 3.
						while(record)
						{
							recordCount++;
							buffer.append("<AddressList>\n");
							String tempVal=rsIndices.getString(2);
							// wasNull is checked right after getString, and a NULL column is
							// written as a null value without calling trim.
							buffer.append(outputGenerator.writeValueOf("ListIndex", rsIndices.wasNull()?null:tempVal.trim()));
							tempVal=rsIndices.getString(3);
							buffer.append(outputGenerator.writeValueOf("ListName", rsIndices.wasNull()?null:tempVal.trim()));
							buffer.append("</AddressList>\n");
							record=rsIndices.next();
						}
						buffer.append("</AddressLists>\n");
					}
					buffer.append(outputGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(recordCount)));
				}
			}
		}
		if(rsIndices!=null)
		{
			rsIndices.close();
			rsIndices=null;
		}
		buffer.append(outputGenerator.closeOutputFile("NGOGetAddressLists"));
		rsStatus=null;
		// status stays -1 when no cursor row arrives, so that case is also rolled back.
		if(status>=0)
		{
			con.commit();
		}
		else
		{
			con.rollback();
		}
	}
	catch(SQLException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		errorCode=-1003;
		if (e.getErrorCode() == 0)
			errorDescription=new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
		else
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
       		// Rolls back only when an exception was caught; the try block has already committed or
       		// rolled back on the normal path.
       		if(errorCode!=0)
       			con.rollback();
        	if(pstmt!=null)
				pstmt.close();
        	if(stmt!=null)
				stmt.close();
        }
        catch(Exception exception)
        {
    		// A failure while rolling back or closing replaces any earlier code with -1000 and is
    		// thrown even if the request itself succeeded.
    		DatabaseTransactionServer.errorlog.debug("",exception);
            errorCode=-1000;
            errorDescription=exception.toString();
        }
		if(errorCode!=0)
	    	throw new JTSException(errorCode, errorDescription);
	}
	return buffer.toString();
}

}
