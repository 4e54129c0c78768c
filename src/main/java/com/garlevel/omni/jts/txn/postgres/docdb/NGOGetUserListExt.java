/*
 * Lists users for a paged request by calling the database function PRTGetUserList2 and turning its
 * rows into XML. execute reads paging, sorting, group and exclusion values from the parsed request
 * and binds them as nine parameters. It runs the function, then opens the cursor the function
 * names and walks that cursor's rows. The first row's first column carries a status: a negative
 * one becomes an Error element, otherwise rows up to the capped fetch count become User elements
 * while every row is counted. Caught failures are logged and rethrown as a JTSException carrying a
 * numeric code.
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

public class  NGOGetUserListExt extends NGOServerInterface
{
	public NGOGetUserListExt()
	{

	}

	/**
	 * Returns the finished XML string; when any failure was caught it throws instead, so a caller
	 * never gets partial output.
	 */
	public String execute(Connection con, XMLParser inputParser, XMLGenerator outputGenerator) throws JTSException
	{
		int jtsError = 0;
		String errorDescription = null;
		Object colParam1 = null, colParam2 = null;
		int colParam3 = 0;
		int userIndex = 0;
		int prevIndex = 0;
		StringBuffer outputXml = null;
		Statement s = null;
	    PreparedStatement pstmtGetUserList = null;	

	     try
		 {
			// Autocommit is off because a cursor returned by a PostgreSQL function lasts only
			// until its transaction ends; with autocommit on, the FETCH below would find no open
			// cursor.
			con.setAutoCommit(false);
			
			pstmtGetUserList = con.prepareStatement("select PRTGetUserList2(?,?,?,?,?,?,?,?,?)");
			pstmtGetUserList.setInt(1, Integer.parseInt(inputParser.getValueOf("UserDBId")));
			pstmtGetUserList.setString(2, DatabaseTransactionServer.hostName);

			// A group index of zero or less is sent as NULL rather than as a value.
			int groupIndex = Integer.parseInt(inputParser.getValueOf("GroupIndex"));
			if(groupIndex > 0)
				pstmtGetUserList.setInt(3, groupIndex);
			else
				pstmtGetUserList.setNull(3, Types.INTEGER);

			pstmtGetUserList.setShort(4, Short.parseShort(inputParser.getValueOf("OrderBy")));

			String temp1 = inputParser.getValueOf("SortOrder");
			// Only the first character is sent, for example "Desc" becomes 'D'; an empty value
			// defaults to 'A'.
			pstmtGetUserList.setString(5, String.valueOf(temp1.equals("") ? 'A' : temp1.charAt(0)));

			prevIndex = Integer.parseInt(inputParser.getValueOf("PreviousIndex"));
			// Unlike the group index, a previous index of 0 is bound as a value; only negative
			// numbers become NULL.
			if(prevIndex >= 0)
				pstmtGetUserList.setInt(6, prevIndex);
			else
				pstmtGetUserList.setNull(6, Types.INTEGER);

			String lastValue = inputParser.getValueOf("LastSortField");
			if(lastValue.equals(""))
				pstmtGetUserList.setNull(7, Types.CHAR);
			else
				pstmtGetUserList.setString(7, lastValue);

			short fetchTemp = Short.parseShort(inputParser.getValueOf("NoOfRecordsToFetch"));
			// The request is capped at the server batch size, for example 200 requested with a
			// batch size of 100 binds 100, and 30 requested binds 30.
			short noOfRecordsToFetch = fetchTemp < (short)DatabaseTransactionServer.batchSize ? fetchTemp : (short)DatabaseTransactionServer.batchSize;
			// A count of zero or less is sent as NULL, and the row loop then writes no User
			// element while still counting every row.
			if(noOfRecordsToFetch > 0)
				pstmtGetUserList.setInt(8, noOfRecordsToFetch);
			else
				pstmtGetUserList.setNull(8, Types.SMALLINT);

			// The trimmed list is wrapped in parentheses, so "3,5" is sent as "(3,5)"; blank input
			// becomes NULL.
			String excludeList = inputParser.getValueOf("ExcludeGroupList").trim();
			if(excludeList.equals(""))
				pstmtGetUserList.setNull(9, Types.CHAR);
			else
			{
				StringBuffer excludeListBuf = new StringBuffer();
				excludeListBuf.append("(");
				excludeListBuf.append(excludeList);
				excludeListBuf.append(")");
				pstmtGetUserList.setString(9, excludeListBuf.toString());
			}

			pstmtGetUserList.execute();

			ResultSet rsTemp;
			ResultSet rs;

			int natUserExtFetched = 0;
			int natUserExtTotal = 0;

			// Stays -1 unless a status is read from the cursor, and any negative value makes the
			// end of the try roll back instead of commit.
			int otherDBError = -1;

			rs = pstmtGetUserList.getResultSet();

			lastValue = "";
						
			outputXml = new StringBuffer(500);
			outputXml.append(outputGenerator.createOutputFile("NGOGetUserListExt"));

			if(rs != null && rs.next())
			{
				// the function returns a cursor name; its rows are read with FETCH
				String rsprtName = rs.getString(1);
				// The cursor name is double-quoted so PostgreSQL keeps its exact case when
				// resolving it.
				String getUserListQuery= "Fetch All In \""+rsprtName+"\"";
				s= con.createStatement();
				rsTemp=s.executeQuery(getUserListQuery);
				
				if(rsTemp != null && rsTemp.next())
				{
					lastValue = rsTemp.getString(1);
					if(!lastValue.equals(""))
					{
						// A status that is not a number throws NumberFormatException, which is
						// reported as -1012.
						otherDBError = Integer.parseInt(lastValue.trim());
						outputXml.append(outputGenerator.writeValueOf("Status", String.valueOf(otherDBError)));
						if(otherDBError < 0)
						{
							outputXml.append(outputGenerator.writeValueOf("Error", JTSDBError.getMessage(otherDBError)));
						}
						else
						{
							outputXml.append("<Users>\n");
							// A do-while is used because the status row is already current and
							// also carries the first user's columns.
							do
							{
								// Rows past the cap are only counted, for example a cap of 10 over
								// 25 rows gives NoOfRecordsFetched 10 and TotalNoOfRecords 25.
								if(natUserExtFetched < noOfRecordsToFetch)
								{
									natUserExtFetched++;	
									natUserExtTotal++;
									
									outputXml.append("<User>\n");
									outputXml.append(outputGenerator.writeValueOf("UserIndex", rsTemp.getString(2)));
									String userName = rsTemp.getString(3);
									// wasNull is checked right after getString so a NULL column is
									// written as null instead of failing on trim.
									outputXml.append(outputGenerator.writeValueOf("Name", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(4);
									outputXml.append(outputGenerator.writeValueOf("PersonalName", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(5);
									outputXml.append(outputGenerator.writeValueOf("FamilyName", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(6);
									outputXml.append(outputGenerator.writeValueOf("CreationDateTime", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(7);
									outputXml.append(outputGenerator.writeValueOf("ExpiryDateTime", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(8);
									outputXml.append(outputGenerator.writeValueOf("Privileges", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(11);
									outputXml.append(outputGenerator.writeValueOf("Comment", rsTemp.wasNull() ? null : userName.trim()));
									outputXml.append(outputGenerator.writeValueOf("Account", rsTemp.getString(10)));
									userName = rsTemp.getString(12);
									outputXml.append(outputGenerator.writeValueOf("DeletedDateTime", rsTemp.wasNull() ? null : userName.trim()));
									
									userName = rsTemp.getString(13);
								
									// A NULL alive flag is written as '0'.
									outputXml.append(outputGenerator.writeValueOf("UserAlive", String.valueOf(rsTemp.wasNull() ? '0' : userName.charAt(0))));
									outputXml.append(outputGenerator.writeValueOf("UserInbox", rsTemp.getString(18)));
									outputXml.append(outputGenerator.writeValueOf("UserSentItem", rsTemp.getString(19)));
									outputXml.append(outputGenerator.writeValueOf("UserTrash", rsTemp.getString(20)));
									outputXml.append(outputGenerator.writeValueOf("Mail", rsTemp.getString(15)));
									outputXml.append(outputGenerator.writeValueOf("Fax", rsTemp.getString(16)));
									outputXml.append(outputGenerator.writeValueOf("NoteColor", rsTemp.getString(17)));
									userName = rsTemp.getString(21);
									outputXml.append(outputGenerator.writeValueOf("ParentGroupIndex", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(22);
									// A NULL flag writes none of SuperiorFlag, SuperiorIndex or
									// GroupRoleIndex; "G" in any case writes both indexes, and any
									// other flag writes only SuperiorIndex.
									if(!rsTemp.wasNull())
									{
										outputXml.append(outputGenerator.writeValueOf("SuperiorFlag",userName.trim()));
										if((userName.trim()).equalsIgnoreCase("G"))
										{
											userName = rsTemp.getString(23);
									outputXml.append(outputGenerator.writeValueOf("SuperiorIndex", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(24);
									outputXml.append(outputGenerator.writeValueOf("GroupRoleIndex", rsTemp.wasNull() ? null : userName.trim()));
										}	
											else
										{
											userName = rsTemp.getString(23);
									outputXml.append(outputGenerator.writeValueOf("SuperiorIndex", rsTemp.wasNull() ? null : userName.trim()));
										}
									}
									
									userName = rsTemp.getString(25);									
									outputXml.append(outputGenerator.writeValueOf("PasswordNeverExpire", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(26);									
									outputXml.append(outputGenerator.writeValueOf("PasswordExpiryTime", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(27);									
									outputXml.append(outputGenerator.writeValueOf("UserLock", rsTemp.wasNull() ? null : userName.trim()));
									userName = rsTemp.getString(28);									
									outputXml.append(outputGenerator.writeValueOf("UserType", rsTemp.wasNull() ? null : userName.trim()));

									outputXml.append("</User>\n");
								}
								else
									natUserExtTotal++;
							}while(rsTemp.next());
							outputXml.append("</Users>\n");

							outputXml.append(outputGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(natUserExtFetched)));
							outputXml.append(outputGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(natUserExtTotal)));

							rsTemp.close();
						}
					}				
				}
				else
				{
					// An empty cursor still reports status 0 with zero counts, but otherDBError is
					// still -1, so this path ends in rollback.
					outputXml.append(outputGenerator.writeValueOf("Status", "0"));
					
					outputXml.append(outputGenerator.writeValueOf("NoOfRecordsFetched", "0"));
					outputXml.append(outputGenerator.writeValueOf("TotalNoOfRecords", "0"));
					
					con.rollback();
				}
			}
			outputXml.append(outputGenerator.closeOutputFile("NGOGetUserListExt"));

			// Commit happens only for a non-negative status; when the function returned no row at
			// all, the output holds just the opening and closing wrapper and is rolled back.
			if(otherDBError >= 0)
			{
				con.commit();
			}
			else
				con.rollback();
		 }
   		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			jtsError = -1001;
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			jtsError = -1012;
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			jtsError = -1003;
			errorDescription = e.getMessage();
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			jtsError = -1000;
			errorDescription = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			jtsError = -1000;
			errorDescription = e.toString();
		}
		finally
		{
			try
			{
				// The rollback ends any transaction an exception left open before the commit was
				// reached.
				con.rollback();
				if(pstmtGetUserList != null)
					pstmtGetUserList.close();
				if(s != null)
					s.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				// A failure during cleanup replaces any earlier error code and description.
				jtsError = -1000;
				errorDescription = e.toString();
			}
		}
		// The error code is checked only after cleanup so statements are closed before the
		// exception leaves this method.
		if(jtsError != 0)
			throw new JTSException(jtsError, errorDescription);
		return outputXml.toString();
	}
}
