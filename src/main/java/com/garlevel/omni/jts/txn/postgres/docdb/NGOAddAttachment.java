/*
 * Adds an attachment object to a document page by calling the PRTAddAttachment database function
 * with nine parameters built from the request XML, then builds the NGOAddAttachment response XML.
 * The function returns a cursor name, and all of its rows are fetched. Column 1 of the first row
 * holds a '#'-separated record whose tokens give the status and, depending on that status, either
 * lock details or owner, object count and user rights. Each row then supplies the details of one
 * attachment object. The transaction is committed only for a non-negative status, and caught
 * exceptions are rethrown as JTSException codes.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAddAttachment extends NGOServerInterface
{
	public NGOAddAttachment()
	{
	}
 
	public String execute(Connection con, XMLParser inputXMLParser, XMLGenerator generator) throws JTSException 
	{
		int cabId;
		String hostName=null;
		int returnCode = 0;
		String errMsg=null;
		StringBuffer opXml=null;
		String value=null;
		PreparedStatement pstmt=null;
		ResultSet rsIn=null;
		ResultSet rsOut=null;
		Statement stmt=null;
		try
		{
		
		String query = "Select PRTAddAttachment(?,?,?,?,?,?,?,?,?)";
		int status = -1;
		
		// Autocommit is off so the function call and the fetch of the returned refcursor share one
		// transaction, which the cursor needs to stay readable.
		con.setAutoCommit(false);
		pstmt=con.prepareStatement(query);

		cabId = Integer.parseInt(inputXMLParser.getValueOf("UserDBId"));
		pstmt.setInt(1, cabId);

		hostName = DatabaseTransactionServer.hostName;
		pstmt.setString(2, hostName);
		
		// An empty value for an optional field binds SQL NULL; a numeric value is trimmed before
		// it is parsed.
		value = inputXMLParser.getValueOf("DocumentIndex");
		if(!value.equals(""))
			pstmt.setInt(3, Integer.parseInt(value.trim()));
		else
	 		pstmt.setNull(3, Types.INTEGER);
	 						 
	 	value = inputXMLParser.getValueOf("PageNo");
				  
		if (value.equals("")) 
			pstmt.setNull(4, Types.INTEGER);
		else 
			pstmt.setInt(4, Integer.parseInt(value.trim()));
			
		value = inputXMLParser.getValueOf("ObjectType");
		if (value.equals(""))
			pstmt.setNull(5, Types.VARCHAR);
		else
			pstmt.setString(5, value.trim());
									 
	 	// ISIndex has the form "a#b". For example, "15#3" binds 15 and 3, "15" leaves b at 0 so
	 	// parameter 7 is NULL, and "-1#0" binds NULL for both. A zero first part is kept, while a
	 	// zero second part becomes NULL. Tokens are not trimmed, so any embedded space makes the
	 	// parse fail with code -1012.
	 	value = inputXMLParser.getValueOf("ISIndex");
		if (!value.equals("")) 
		{
			StringTokenizer st = new StringTokenizer(value, "#");
			
			int imgIndex1 = 0;
			int imgIndex2 = 0;
				  
			if (st.hasMoreElements())
				imgIndex1 = Integer.parseInt(st.nextToken());
				  
			if (st.hasMoreElements())
				imgIndex2 = Integer.parseInt(st.nextToken());
			
			if (imgIndex1 >= 0)
				pstmt.setInt(6, imgIndex1);
			else
				pstmt.setNull(6, Types.INTEGER);
				  
			if (imgIndex2 > 0)
				pstmt.setInt(7, imgIndex2);
			else
				pstmt.setNull(7, Types.INTEGER);
		} 
		else
		{
			   pstmt.setNull(6, Types.INTEGER);
			   pstmt.setNull(7, Types.INTEGER);
		}
										 
		value = inputXMLParser.getValueOf("AttachmentName");
		if (value.equals("")) 
			pstmt.setNull(8, Types.LONGVARCHAR);
		else 
			pstmt.setString(8, value);
																
		value = inputXMLParser.getValueOf("CurrentDateTime");
		if (value.equals("")) 
			pstmt.setNull(9, Types.LONGVARCHAR);
		else 
			pstmt.setString(9, value);
		
		pstmt.execute();

		// Resetting status to -1 means a call with no cursor row, or with an empty record, ends in
		// rollback.
		status = -1;
		opXml = new StringBuffer(500);
		opXml.append(generator.createOutputFile("NGOAddAttachment"));
		
		// the procedure returns a cursor name; fetch its rows
		rsIn = pstmt.getResultSet();
		if (rsIn != null && rsIn.next()) 
		{
			// The cursor name is double-quoted so its case is preserved in the FETCH.
			String temp = "Fetch All In \""+rsIn.getString(1)+"\"";
			stmt = con.createStatement();
			rsOut = stmt.executeQuery(temp);

			boolean attachFlag = true;

			if (rsOut != null && rsOut.next()) 
			{
				String committedRecords = rsOut.getString(1);
				if (!committedRecords.equals("")) 
				{
					StringTokenizer st = new StringTokenizer(committedRecords, "#");
					
					if (st.hasMoreTokens()) 
					{
						status = Integer.parseInt((st.nextToken()).trim());
						
						opXml.append(generator.writeValueOf("Status", String.valueOf(status)));
						if (status < 0) 
						{
							opXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
							
							// For these lock statuses, the second and third record tokens give the
							// locking user and the lock message. A record with fewer tokens throws
							// NoSuchElementException, which is reported as -1000.
							if ( status == -50021 || status == -50026 || status == -50147 || status == -50190) 
							{
								opXml.append(generator.writeValueOf("LockByUser", (st.nextToken())));
								opXml.append(generator.writeValueOf("LockMessage", (st.nextToken())));
							}
						} 
						else 
						{
							opXml.append("<Attachment>");
							// On success, record tokens 2 to 4 give the owner, object count and
							// login user rights.
							opXml.append(generator.writeValueOf("Owner", (st.nextToken())));
							opXml.append(generator.writeValueOf("NoOfObjects", (st.nextToken())));
							opXml.append(generator.writeValueOf("LoginUserRights", (st.nextToken())));
							
							while (attachFlag) 
							{
								value = rsOut.getString(2);
								// wasNull is checked right after each getString, so a NULL column
								// is written as null rather than trimmed, which would fail.
								opXml.append(generator.writeValueOf("DocumentIndex", rsOut.wasNull() ? null : value.trim()));

								value = rsOut.getString(3);
								opXml.append(generator.writeValueOf("ObjectIndex", rsOut.wasNull() ? null : value.trim()));
																															
								value = rsOut.getString(4);
								opXml.append(generator.writeValueOf("ObjectType", rsOut.wasNull() ? null : value.trim()));
																
								value = rsOut.getString(5);
								opXml.append(generator.writeValueOf("PageNo", rsOut.wasNull() ? null : value.trim()));
																
								// getInt returns 0 for NULL, so a row with no image indexes is
								// written as "0#0".
								opXml.append(generator.writeValueOf("ISIndex", rsOut.getInt(6) + "#" + rsOut.getInt(7)));
																
								value = rsOut.getString(8);
								opXml.append(generator.writeValueOf("AttachmentName", rsOut.wasNull() ? null : value.trim()));
																

								opXml.append("</Attachment>");
								// The loop stops once the cursor has no more rows.
								attachFlag = rsOut.next();
							}// while end
							rsOut.close();
							rsOut = null;
						}
					}
				}
			}
		}
		// The closing tag is appended on every path, including error statuses and an empty cursor.
		opXml.append(generator.closeOutputFile("NGOAddAttachment"));
		
		
		// If status is negative, roll back
		if (status >= 0) 
			con.commit();
		else 
			con.rollback();
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			// Exception types map to codes: -1003 for SQL errors, -1012 for bad numbers, -1001 for
			// null access and -1000 otherwise. Only the SQL and generic cases carry a message.
			returnCode = -1003;
			errMsg = e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1000;
			errMsg = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1000;
			errMsg = e.toString();
		}
		finally
		{
			try
			{
				// This rollback runs on every path. It discards any uncommitted work when an
				// exception skipped the commit, and it then closes both statements.
				con.rollback();
				if(pstmt!=null)
					pstmt.close();
				if(stmt!=null)
					stmt.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				returnCode = -1000;
				errMsg = e.toString();
			}
		}
		// On success the accumulated XML is returned; otherwise the recorded code is thrown.
		if(returnCode!=0)
			throw new JTSException(returnCode, errMsg);
		else
			return(opXml.toString());
    }
}
