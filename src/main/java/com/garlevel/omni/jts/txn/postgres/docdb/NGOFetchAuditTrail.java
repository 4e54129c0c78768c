/*
 * Fetches one page of audit-trail records. The request filters are bound to the database function
 * PRTFetchAuditTrail, which returns one string holding a status and, when the status is not
 * negative, an SQL query, separated by JTSConstant.Char255. That query runs on a second statement,
 * and up to one batch of its rows is written as AuditLog elements. The reply also gives the number
 * of rows written and a total that shows whether more remain. A negative status adds its error
 * message, and exceptions become a JTSException with a main code.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOFetchAuditTrail extends NGOServerInterface
{
	
	public NGOFetchAuditTrail()
	{
		super();
	}
	
	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
	{
		StringBuffer outputXML							=	null;
		PreparedStatement stmt_FetchAuditTrails			=	null;
		int			 Status								=	-1;
		ResultSet resultSet								=	null;
		ResultSet resultSet_AuditTrails					=	null;
		Statement stmt_AuditTrails						=	null;
		int mainCode									=	0;
		String subCode									=	null;

		
		try
		{	
		
		// UserDBId must be numeric; an empty or missing value fails parseInt and ends with main
		// code -1012.
		int userDbId										=	Integer.parseInt(xmlParser.getValueOf("UserDBId"));						

		String strCategory									=	xmlParser.getValueOf("Category");
		// Empty char filters become '\0', and only the first character is kept, so a Category of
		// "Folder" sends "F".
		char Category										=	(strCategory.equals("")?'\0':strCategory.charAt(0));

		String strObjectId									=	xmlParser.getValueOf("ObjectIndex");
		int ObjectId										=	(strObjectId.equals("")?0:Integer.parseInt(strObjectId));

		String strObjectType								=	xmlParser.getValueOf("ObjectType");
		char ObjectType										=	(strObjectType.equals("")?'\0':strObjectType.charAt(0));

		String DateFrom										=	xmlParser.getValueOf("DateFrom");

		String DateTo										=	xmlParser.getValueOf("DateTo");
		
		String ActionId										=	xmlParser.getValueOf("ActionID");

		String strUserId		 							=	xmlParser.getValueOf("UserIndex");
		int UserId											=	(strUserId.equals("")?0:Integer.parseInt(strUserId));

		String strAuditLogId								=	xmlParser.getValueOf("AuditLogIndex");
		int AuditLogId										=	(strAuditLogId.equals("")?0:Integer.parseInt(strAuditLogId));

		String strNoOfRecordsToFetch						=	xmlParser.getValueOf("NoOfRecordsToFetch");
		// An empty count becomes 0, and after the cap below a count of 0 or less writes no
		// AuditLog elements.
		int nNoOfRecordsToFetch								=	(strNoOfRecordsToFetch.equals("")?0:Integer.parseInt(strNoOfRecordsToFetch));
		// Requested count, capped at the server batch size
		int			nBatchSize								=	(nNoOfRecordsToFetch < DatabaseTransactionServer.batchSize ? nNoOfRecordsToFetch : DatabaseTransactionServer.batchSize);

		// Sort order for the result set
		String strSortBy									=	xmlParser.getValueOf("SortOrder");
		// The sort order defaults to 'A', and only its first character is sent as parameter 11.
		char				SortBy							=	(strSortBy.equals("")?'A':strSortBy.charAt(0));

		con.setAutoCommit(false);
		stmt_FetchAuditTrails								=	con.prepareStatement("select PRTFetchAuditTrail(?,?,?,?,?,?,?,?,?,?,?,?)");
		stmt_FetchAuditTrails.setInt(1, userDbId);
		stmt_FetchAuditTrails.setString(2, DatabaseTransactionServer.hostName);

		// Absent filters are bound as SQL NULL. Ids of 0 or below also count as absent, so an
		// ObjectIndex of -5 sends NULL.
		if(Category=='\0')
			stmt_FetchAuditTrails.setNull(3, Types.CHAR);
		else
			stmt_FetchAuditTrails.setString(3, String.valueOf(Category));
		
		if(ObjectId<=0)
			stmt_FetchAuditTrails.setNull(4, Types.INTEGER);
		else
			stmt_FetchAuditTrails.setInt(4, ObjectId);
		
		if(ObjectType=='\0')
			stmt_FetchAuditTrails.setNull(5, Types.CHAR);
		else
			stmt_FetchAuditTrails.setString(5, String.valueOf(ObjectType));
		
		if(UserId<=0)
			stmt_FetchAuditTrails.setNull(6, Types.INTEGER);
		else
			stmt_FetchAuditTrails.setInt(6, UserId);

		if(DateFrom.equals(""))
			stmt_FetchAuditTrails.setNull(7, Types.CHAR);
		else
			stmt_FetchAuditTrails.setString(7, DateFrom);

		if(DateTo.equals(""))
			stmt_FetchAuditTrails.setNull(8, Types.CHAR);
		else
			stmt_FetchAuditTrails.setString(8, DateTo);

		// Unlike the other filters, AuditLogIndex is always bound as an integer, using 0 when it
		// is empty.
		stmt_FetchAuditTrails.setInt(9, AuditLogId);
		stmt_FetchAuditTrails.setInt(10, nBatchSize);
		stmt_FetchAuditTrails.setString(11, String.valueOf(SortBy));
		if(ActionId.equals(""))
			stmt_FetchAuditTrails.setNull(12, Types.CHAR);
		else
			stmt_FetchAuditTrails.setString(12, ActionId);
	
		stmt_FetchAuditTrails.execute();
		
		String strAuditTrail							=	new String();
		
		outputXML										=	new StringBuffer(500);
		outputXML.append(xmlGen.createOutputFile("NGOFetchAuditTrail"));
		
		resultSet = stmt_FetchAuditTrails.getResultSet();
		int col=1;
		int cnt=0;
		int fetchedCount=0;
		String temp;

		// If no row comes back or the string is empty, Status stays -1, no Status element is
		// written, and the transaction is rolled back.
		if(resultSet != null && resultSet.next())
		{
			strAuditTrail= resultSet.getString(1);
			if(!strAuditTrail.equals(""))
			{
				StringTokenizer stToken		=	new StringTokenizer(strAuditTrail,JTSConstant.Char255);
				// The first token is the numeric status. A non-numeric token yields -1012, and a
				// missing token throws, which the generic Exception handler catches.
				Status							=	Integer.parseInt(stToken.nextToken());
				outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(Status)));
				if (Status < 0)
				{
					outputXML.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(Status))); 
				}
				else
				{
					// Second token is the query that lists the audit records
					strAuditTrail			=	stToken.nextToken();
					// The returned text is executed as plain SQL on a separate Statement with no
					// bound parameters.
					stmt_AuditTrails		= con.createStatement();
					resultSet_AuditTrails	=	stmt_AuditTrails.executeQuery(strAuditTrail);
					outputXML.append("  <AuditLogs>\n");
					
					// The loop calls next() nBatchSize times even after the rows run out, and
					// fetchedCount counts only the rows actually read. Columns are read in a fixed
					// order from 1 to 15, so they must match the select list of the returned
					// query.
					for(cnt=0;cnt<nBatchSize;cnt++)
					{
						if(resultSet_AuditTrails.next())
						{
							outputXML.append("  <AuditLog>\n");
							col=1;
							outputXML.append(xmlGen.writeValueOf("AuditLogId",resultSet_AuditTrails.getString(col++)));
							outputXML.append(xmlGen.writeValueOf("ActionId",resultSet_AuditTrails.getString(col++)));
							// For text columns, wasNull() is checked after getString so that a
							// NULL value writes null instead of calling trim() on it. Id and user
							// columns are written as they are, without trimming.
							temp =resultSet_AuditTrails.getString(col++);
							outputXML.append(xmlGen.writeValueOf("Category",resultSet_AuditTrails.wasNull()?null:temp.trim()));
							outputXML.append(xmlGen.writeValueOf("ActiveObjectId",resultSet_AuditTrails.getString(col++)));
							temp =resultSet_AuditTrails.getString(col++);
							outputXML.append(xmlGen.writeValueOf("ActiveObjectType",resultSet_AuditTrails.wasNull()?null:temp.trim()));
							temp =resultSet_AuditTrails.getString(col++);
							outputXML.append(xmlGen.writeValueOf("ActiveObjectName",resultSet_AuditTrails.wasNull()?null:temp.trim()));
							outputXML.append(xmlGen.writeValueOf("SubsdiaryObjectId",resultSet_AuditTrails.getString(col++)));
							temp =resultSet_AuditTrails.getString(col++);
							outputXML.append(xmlGen.writeValueOf("SubsdiaryObjectType",resultSet_AuditTrails.wasNull()?null:temp.trim()));
							temp =resultSet_AuditTrails.getString(col++);
							outputXML.append(xmlGen.writeValueOf("Comment",resultSet_AuditTrails.wasNull()?null:temp.trim()));
							temp =resultSet_AuditTrails.getString(col++);
							outputXML.append(xmlGen.writeValueOf("ActionDateTime",resultSet_AuditTrails.wasNull()?null:temp.trim()));
							outputXML.append(xmlGen.writeValueOf("UserIndex",resultSet_AuditTrails.getString(col++)));
							outputXML.append(xmlGen.writeValueOf("UserName",resultSet_AuditTrails.getString(col++)));
							temp =resultSet_AuditTrails.getString(col++);
							outputXML.append(xmlGen.writeValueOf("SubsdiaryObjectName",resultSet_AuditTrails.wasNull()?null:temp.trim()));
							temp =resultSet_AuditTrails.getString(col++);
							outputXML.append(xmlGen.writeValueOf("OldValue",resultSet_AuditTrails.wasNull()?null:temp.trim()));
							temp =resultSet_AuditTrails.getString(col++);
							outputXML.append(xmlGen.writeValueOf("NewValue",resultSet_AuditTrails.wasNull()?null:temp.trim()));
							outputXML.append("  </AuditLog>\n");
							fetchedCount++;
						}
					}
					outputXML.append("</AuditLogs>\n");
					outputXML.append(xmlGen.writeValueOf("NoOfRecordsFetched",fetchedCount+""));
					// One extra next() checks for remaining rows. TotalNoOfRecords is
					// fetchedCount+1 when at least one more row exists, so 20 fetched with more
					// left gives 21; otherwise it equals fetchedCount.
					if(resultSet_AuditTrails.next())
					{
						outputXML.append(xmlGen.writeValueOf("TotalNoOfRecords",(fetchedCount+1)+""));
					}
					else
					{
						outputXML.append(xmlGen.writeValueOf("TotalNoOfRecords",(fetchedCount)+""));
					}
						
					stmt_AuditTrails.close();
				}
			}
		}
		
		outputXML.append(xmlGen.closeOutputFile("NGOFetchAuditTrail"));
		// Only a status of zero or above is committed.
		if(Status >= 0)
			con.commit();
		else
			con.rollback();
		}
		catch (SQLException sqe)
		{
			DatabaseTransactionServer.errorlog.debug("", sqe);
			mainCode = -1003;
			subCode = sqe.getMessage();
		}
		catch (NumberFormatException ne)
		{
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1012;
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1001;
			subCode = e.toString();
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		}
		finally
		{
			try 
			{
				// Rollback runs on every path, including after a successful commit, when there is
				// nothing left to undo. Errors while closing are ignored so they cannot replace
				// the main code.
				con.rollback();
				if(stmt_FetchAuditTrails != null)
					stmt_FetchAuditTrails.close();
				if(stmt_AuditTrails != null)
					stmt_AuditTrails.close();
			} 
			catch(Exception e)
			{
			}
			// Because the throw is in finally, the return below is reached only when mainCode
			// stays 0.
			if(mainCode!=0)
				throw new JTSException(mainCode,subCode);
		}
		return outputXML.toString();
		
	}

}
