/*
 * Reads the properties of one group through the PRTGetGroupProperty database function and returns
 * them as XML. execute binds the user id, host name and group index, runs the function, reads a
 * cursor name from its result and fetches every row of that cursor. The first token of the first
 * column, split on the JTSConstant.Char255 delimiters, is the status. A negative status yields an
 * Error element; otherwise each row's fields are appended inside a single Group element. A
 * non-negative status commits, and any caught exception becomes a JTSException with a numeric
 * code.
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
import java.util.StringTokenizer;

/**
*
*   This class is for getting group properties
*       
*/
public class NGOGetGroupProperty extends NGOServerInterface
{
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{							
		int paramIndex = 0;		
		int status = 0;
		int dbError = 0;
		String dbErrorMsg = null;									
		PreparedStatement ps = null;
		Statement fetchStmt = null;
		StringBuffer outputXML = null;
		try
		{
			// Autocommit is off because the returned PostgreSQL cursor can only be fetched within
			// the transaction that opened it.
			con.setAutoCommit(false);
			ps =con.prepareStatement("Select PRTGetGroupProperty(?,?,?)");
			paramIndex++;
			ps.setInt(paramIndex, Integer.parseInt(parser.getValueOf("UserDBId")));		//UserDBID
			paramIndex++;
			ps.setString(paramIndex, DatabaseTransactionServer.hostName);	//Client HostName
			// GroupIndex is required: an empty or non-numeric value throws NumberFormatException,
			// reported as -1012. A zero or negative index is bound as NULL.
			int grpIndex = Integer.parseInt(parser.getValueOf("GroupIndex"));
			paramIndex++;
			if(grpIndex > 0)
			{
				ps.setInt(paramIndex, grpIndex); //GroupIndex
			}
			else
			{
				ps.setNull(paramIndex, java.sql.Types.INTEGER);
			}
			ps.execute();
			String cursorName = null;
			String record  = null;
			// Preset to -1 so that, when no status row is read, the transaction is rolled back.
			status = -1;
			ResultSet rs = ps.getResultSet();
			String delims = JTSConstant.Char255;
			StringTokenizer st = null;
			outputXML =new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGOGetGroupProperty"));			
			if(rs != null && rs.next())
			{
				cursorName = rs.getString(1);
				fetchStmt = con.createStatement();
				ResultSet rs1 = fetchStmt.executeQuery("Fetch All In \"" + cursorName + "\"");
				boolean boolFirst = true;
				if(rs1 != null && rs1.next())
				{
					record = rs1.getString(1); //status
					if(!record.equals(""))
					{
						// Only the first token counts as the status. If the column holds only
						// delimiters, no Status element is written, and status stays -1, which
						// writes an Error element for -1.
						st = new StringTokenizer(record, delims);
						if(st.hasMoreTokens())
						{
							status = Integer.parseInt(st.nextToken().trim());
							outputXML.append(generator.writeValueOf("Status", String.valueOf(status)));
						}
						if(status < 0)
						{
							outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
						}
						else
						{
							outputXML.append("<Group>\n");
							// Every row is written with no limit, all inside the one Group
							// element. Here column 9 is OwnerName and column 10 is Comment, the
							// reverse of PRTGetGroupList2's layout.
							while(boolFirst)
							{
								outputXML.append(generator.writeValueOf("GroupIndex", rs1.getString(2)));
								outputXML.append(generator.writeValueOf("MainGroupIndex", rs1.getString(3)));
								record = rs1.getString(4);
								outputXML.append(generator.writeValueOf("GroupName", rs1.wasNull() ? null : record.trim()));
								record = rs1.getString(5);
								outputXML.append(generator.writeValueOf("CreationDateTime", rs1.wasNull() ? null : record.trim()));
								record = rs1.getString(6);
								outputXML.append(generator.writeValueOf("ExpiryDateTime", rs1.wasNull() ? null : record.trim()));
								record = rs1.getString(7);
								outputXML.append(generator.writeValueOf("Privileges", rs1.wasNull() ? null : record.trim()));
								outputXML.append(generator.writeValueOf("OwnerIndex", rs1.getString(8)));
								record = rs1.getString(9);
								outputXML.append(generator.writeValueOf("OwnerName", rs1.wasNull() ? null : record.trim()));
								record = rs1.getString(10);
								outputXML.append(generator.writeValueOf("Comment", rs1.wasNull()?null:record.trim()));
								record = rs1.getString(11);
								outputXML.append(generator.writeValueOf("GroupType", rs1.wasNull()?null:record.trim()));
								record = rs1.getString(12);
								outputXML.append(generator.writeValueOf("ParentGroupIndex", rs1.wasNull() ? null : record.trim()));
								outputXML.append("</Group>\n");
								boolFirst = rs1.next();
							}
							rs1.close();
						}
					}
				}	
			}
			outputXML.append(generator.closeOutputFile("NGOGetGroupProperty"));
			// Commits only for a non-negative status; a missing cursor or status row leaves -1 and
			// rolls back.
			if (status >= 0)
				con.commit();
			else
				con.rollback();									
		}	
		catch (SQLException exe)
		{
				DatabaseTransactionServer.errorlog.debug("", exe);
				dbError = -1003;
				dbErrorMsg = exe.getMessage();		
		}
		catch (NumberFormatException e)
		{
				DatabaseTransactionServer.errorlog.debug("", e);
				dbError = -1012;
		}
		catch (NullPointerException e)
		{
				DatabaseTransactionServer.errorlog.debug("", e);
				dbError = -1001;
		}
		catch (Exception e)
		{
				DatabaseTransactionServer.errorlog.debug("", e);
				dbError = -1000;
				dbErrorMsg = e.toString();
		}
		catch (Error e)
		{
				DatabaseTransactionServer.errorlog.debug("", e);
				dbError = -1000;
				dbErrorMsg = e.toString();
		}
		finally
		{
			try
			{
				// The rollback runs on every path and ends the transaction before the fetch and
				// call statements are closed; after a commit it changes nothing already committed.
				con.rollback();
				if(fetchStmt != null)
					fetchStmt.close();
				if(ps != null)
					ps.close();
			}	
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				dbError = -1000;
				dbErrorMsg = e.toString();
			}
		}
		// An error code set while cleaning up in the finally block also causes a throw, even if
		// the query itself succeeded.
		if(dbError == 0)
			return outputXML.toString();
		else
			throw new JTSException(dbError, dbErrorMsg);	
	}	// end of execute
}
