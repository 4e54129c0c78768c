/*
 * Fetches a bounded page of group records through the PRTGetGroupList2 database function and
 * returns them as an XML response. execute binds ten positional parameters from request values,
 * mapping empty values to SQL NULL or to defaults, and runs the function. It reads a cursor name
 * from the function's result and fetches every row of that cursor over a second statement. The
 * first column of the first row holds a status: a negative status yields an Error element, while
 * otherwise up to maxRec rows become Group elements and the rest are only counted. Any caught
 * exception becomes a JTSException carrying a numeric code.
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

/**
*
*   This class queries the list of groups
*       
*/
public class NGOGetGroupListExt extends NGOServerInterface
{
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{									
		int status=0;
		int dbError=0;
		String dbErrorMsg=null;
		ResultSet rs=null;
		ResultSet rs1;
		Statement stmt1 = null;
		StringBuffer outputXML = null;
		int paramIndex = 0;
		PreparedStatement ps = null;
		try
		{
			// In PostgreSQL a cursor returned by a function can only be fetched until its
			// transaction ends, so autocommit must be off before both the call and the later
			// FETCH.
			con.setAutoCommit(false);
			ps=con.prepareStatement("select PRTGetGroupList2(?,?,?,?,?,?,?,?,?,?)");
			// paramIndex is advanced before each bind so positions follow the ten placeholders in
			// order; moving a block shifts every later parameter.
			paramIndex++;
			ps.setInt(paramIndex, Integer.parseInt(parser.getValueOf("UserDBId")));		//UserDBID
			paramIndex++;
			ps.setString(paramIndex, DatabaseTransactionServer.hostName);	//Client HostName
			// Preset to -1 so that, when no status row is read, the later check rolls back instead
			// of committing.
			status = -1;

			int userIndex = 0;
			String temp = parser.getValueOf("UserIndex");
			// An empty UserIndex means 0; a non-numeric value throws NumberFormatException, which
			// is reported as -1012.
			if(temp.equals(""))
			{
				userIndex = 0;
			}
			else
			{
				userIndex = Integer.parseInt(temp);
			}

			paramIndex++;
			// Only a positive user index is bound; zero or a negative value is sent as NULL.
			if(userIndex > 0)
			{
				ps.setInt(paramIndex, userIndex);	// user Index
			}
			else
			{
				ps.setNull(paramIndex, java.sql.Types.INTEGER);
			}
			temp = parser.getValueOf("OrderBy");
			paramIndex++;
			if(temp.equals(""))
			{
				ps.setNull(paramIndex, java.sql.Types.SMALLINT);
			} 
			else
			{
				ps.setShort(paramIndex, Short.parseShort(temp));
			}
			temp = parser.getValueOf("SortOrder");
			paramIndex++;
			if(temp.equals(""))
			{
				// An empty SortOrder defaults to "A"; any other value is sent trimmed.
				ps.setString(paramIndex, "A");
			}
			else
			{
				ps.setString(paramIndex, temp.trim());
			}

			temp = parser.getValueOf("PreviousIndex");
			paramIndex++;
			if(temp.equals(""))
			{
				ps.setNull(paramIndex, java.sql.Types.INTEGER);
			}
			else
			{
				ps.setInt(paramIndex, Integer.parseInt(temp));
			}

			temp = parser.getValueOf("LastSortField");
			paramIndex++;
			if(!temp.equals(""))
			{
				ps.setString(paramIndex, temp);
			}
			else
			{
				ps.setNull(paramIndex, java.sql.Types.CHAR);
			}

			int nRec = 0, maxRec = 0;
			temp = parser.getValueOf("NoOfRecordsToFetch");
			paramIndex++;
			if(temp.equals(""))
			{
				ps.setShort(paramIndex, (short)DatabaseTransactionServer.batchSize);
				maxRec = DatabaseTransactionServer.batchSize;
			}
			else
			{
				nRec = Integer.parseInt(temp);
				// The page size is capped at batchSize: with batchSize 100, a request for 250
				// binds 100 and a request for 20 binds 20. The value is cast to short for the
				// SMALLINT parameter.
				if (nRec < DatabaseTransactionServer.batchSize)
				{
					maxRec = nRec;
				}
				else
				{
					maxRec = DatabaseTransactionServer.batchSize;
				}
				ps.setShort(paramIndex, (short)maxRec);
			}

			temp = parser.getValueOf("MainGroupIndex");
			paramIndex++;

			if(temp.equals(""))
			{
				ps.setNull(paramIndex, java.sql.Types.INTEGER);
			}
			else
			{
				ps.setInt(paramIndex, Integer.parseInt(temp));
			}

			temp = parser.getValueOf("GroupType");
			paramIndex++;
			if(temp.equals(""))
			{
				ps.setNull(paramIndex, java.sql.Types.CHAR);
			}
			else
			{
				ps.setString(paramIndex, temp.trim());
			}
			// Writes the bound statement to standard output before it runs.
			System.out.println(ps.toString());
			ps.execute();
			
			//now start generating output XML which server will send to client
			outputXML = new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGOGetGroupListExt"));

			String record;
			String cursorName;
			// The function returns one row whose first column names a cursor; the name is
			// double-quoted in the FETCH so its case is kept.
			rs = ps.getResultSet(); //get cursor from database
			if(rs != null && rs.next()) //fetch cursorName
			{
				cursorName = rs.getString(1);
				stmt1 = con.createStatement();
				rs1 = stmt1.executeQuery("Fetch All In \"" + cursorName + "\""); //fetch rows from database
				if(rs1 != null && rs1.next())
				{
					// The loop starts on the status row itself, so that row also supplies the
					// first group's data.
					boolean boolFirst = true;
					int recCount=0, fetchCount=0;
					// An empty status string writes no Status element and no group data, and
					// leaves status at -1.
					record = rs1.getString(1);//the first column holds the status
					if(!record.equals(""))
					{
						status = Integer.parseInt(record.trim());
						// -50112 is reported to the client as Status 0, but status keeps its
						// value, so an Error element is still written and the transaction is
						// rolled back.
						if(status == -50112)
						{
							outputXML.append(generator.writeValueOf("Status", "0"));
						}
						else
						{
							outputXML.append(generator.writeValueOf("Status", String.valueOf(status)));
						}
						if(status < 0)
						{
							outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
						}
						else
						{
							outputXML.append("<Groups>\n");
							// rows beyond maxRec are only counted
							while(boolFirst)
							{
								
								// Every row raises recCount, but only the first maxRec rows are
								// written: with maxRec 2 and five rows, fetchCount ends at 2 and
								// recCount at 5.
								if(fetchCount < maxRec)
								{
									fetchCount++;
									recCount++;
									outputXML.append("<Group>\n");
									outputXML.append(generator.writeValueOf("GroupIndex", rs1.getString(2)));
									outputXML.append(generator.writeValueOf("MainGroupIndex", rs1.getString(3)));
									
									record = rs1.getString(4);
									// wasNull refers to the getString call just before it, so a
									// SQL NULL is passed on as null and trim is applied only to
									// non-null values.
									outputXML.append(generator.writeValueOf("GroupName", rs1.wasNull()?null:record.trim()));
									
									record = rs1.getString(5);
									outputXML.append(generator.writeValueOf("CreationDateTime", rs1.wasNull() ? null : record.trim()));
									record = rs1.getString(6);
									outputXML.append(generator.writeValueOf("ExpiryDateTime", rs1.wasNull() ? null : record.trim()));
									record = rs1.getString(7);
									outputXML.append(generator.writeValueOf("Privileges", rs1.wasNull() ? null : record.trim()));
									outputXML.append(generator.writeValueOf("OwnerIndex", rs1.getString(8)));
									record = rs1.getString(9);
									outputXML.append(generator.writeValueOf("Comment", rs1.wasNull()?null:record.trim()));
									record = rs1.getString(10);
									outputXML.append(generator.writeValueOf("GroupType", rs1.wasNull()?null:record.trim()));
									record = rs1.getString(11);
									outputXML.append(generator.writeValueOf("OwnerName", rs1.wasNull()?null:record.trim()));
									record = rs1.getString(12);
									outputXML.append(generator.writeValueOf("ParentGroupIndex", rs1.wasNull()?null:record.trim()));
									
									outputXML.append("</Group>\n");
									boolFirst = rs1.next();
								}
								else
								{
									recCount++;
									boolFirst = rs1.next();	
								}
							}
							
							outputXML.append("</Groups>\n");
							outputXML.append(generator.writeValueOf("TotalNoOfRecords", String.valueOf(recCount)));
							outputXML.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(fetchCount)));
							rs1.close();
						}
					}
				}
				else
				{
					// A cursor with no rows gives Status 0 and zero counts, though status stays -1
					// and the transaction is rolled back.
					outputXML.append(generator.writeValueOf("Status", "0"));
					outputXML.append(generator.writeValueOf("TotalNoOfRecords", String.valueOf(0)));
					outputXML.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(0)));
				}
			}
			outputXML.append(generator.closeOutputFile("NGOGetGroupListExt"));
			// Commits only for a non-negative status; any negative code, including -50112, rolls
			// back.
			if (status >= 0)
		        con.commit();
	        else
	            con.rollback();		
		}
		catch (SQLException exe)
		{
				// SQL failures map to -1003, parse failures to -1012, null dereferences to -1001,
				// and anything else to -1000.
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
				if(stmt1 != null)
					stmt1.close();
				// The rollback runs on every path; after a commit it leaves the committed work
				// untouched, and on an error path it ends the open transaction.
				con.rollback();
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
		// outputXML is returned only when no error code was set, including one set while closing
		// resources in the finally block.
		if(dbError == 0)
			return outputXML.toString();
		else
			throw new JTSException(dbError, dbErrorMsg);	
	}	// end of execute
}
