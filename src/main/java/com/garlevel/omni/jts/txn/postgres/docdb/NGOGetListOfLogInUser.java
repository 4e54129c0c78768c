/*
 * Returns one page of logged-in users by calling the database function PRTGetListOfLogInUser with
 * the user's database id, the host name and optional group, ordering, sort direction,
 * previous-position and row-limit values. Empty request values are sent as SQL NULL parameters.
 * The function's text output, split on JTSConstant.Char255, holds a status, a total record count
 * and the name of a table with the rows. Up to Fetch rows of that table become User elements, and
 * then the table is dropped. The transaction commits only for a non-negative status.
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

public class NGOGetListOfLogInUser extends NGOServerInterface
{
	public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator) throws JTSException
	{		
		int errFlag = 0;
		String str = null;
		String longTableName = null;
		short Fetch	= 0;
		StringBuffer XMLBuffer = null;
		PreparedStatement stmt = null;
	
		try
		{
			con.setAutoCommit(false);
			stmt = con.prepareStatement("Select PRTGetListOfLogInUser(?,?,?,?,?,?,?,?)");
		
			stmt.setInt(1, Integer.parseInt(objParser.getValueOf("UserDBId")));	
			stmt.setString(2, DatabaseTransactionServer.hostName);

			// Each optional field follows one rule: an empty string sends SQL NULL of the matching
			// type, and anything else is parsed. Non-numeric text raises NumberFormatException,
			// which is reported as -1012.
			String strTmp = objParser.getValueOf("GroupIndex");
			if (!strTmp.equals(""))
				stmt.setInt(3, Integer.parseInt(strTmp));
			else
				stmt.setNull(3, Types.INTEGER);

			

			strTmp = objParser.getValueOf("OrderBy");
			if(!strTmp.equals(""))
				stmt.setShort(4, Short.parseShort(strTmp));
			else
				stmt.setNull(4, Types.SMALLINT);

			strTmp = objParser.getValueOf("SortOrder");
			if(!strTmp.equals(""))
				stmt.setString(5, strTmp);
			else
				stmt.setNull(5, Types.CHAR);

			strTmp = objParser.getValueOf("PreviousIndex");
			if(!strTmp.equals(""))
				stmt.setInt(6, Integer.parseInt(strTmp));
			else
				stmt.setNull(6, Types.INTEGER);

			String LstSrtField = objParser.getValueOf("LastSortField");
			if (LstSrtField.equals(""))
				stmt.setNull(7, Types.CHAR);
			else
				stmt.setString(7,LstSrtField);

			// The requested count is capped at the server batch size, so asking for 50 with a
			// batch size of 20 gives 20, while asking for 5 gives 5. An empty value fails
			// Short.parseShort and ends in -1012.
			Fetch = Short.parseShort(objParser.getValueOf("NoOfRecordsToFetch"));
			Fetch = (Fetch < (short)DatabaseTransactionServer.batchSize)?Fetch:(short)DatabaseTransactionServer.batchSize;

			// A limit of zero or less is sent to the function as NULL.
			if (Fetch > 0) 
				stmt.setShort(8, Fetch);
			else
				stmt.setNull(8, Types.SMALLINT);
			

			stmt.execute();
			
			// Output starts as empty text, so a missing result set or row leaves Status at -1. No
			// Status element is written and the transaction is rolled back.
			String Output = "";
			int Status = -1;

			ResultSet resultSet = stmt.getResultSet();
			XMLBuffer = new StringBuffer(500);
			XMLBuffer.append(objGenerator.createOutputFile("NGOGetListOfLogInUser"));
			
			if (resultSet != null)
				if (resultSet.next())
					Output = resultSet.getString(1);

			if (!Output.equals("")) 
			{
				
				StringTokenizer objStringTokens = new StringTokenizer(Output, JTSConstant.Char255);

				if (objStringTokens.hasMoreTokens())
				{
					// The status token is trimmed before parsing, so spaces around the number do
					// not cause -1012.
					Status = Integer.parseInt(objStringTokens.nextToken().trim());
					XMLBuffer.append(objGenerator.writeValueOf("Status", String.valueOf(Status)));
				}

				if (Status < 0)
				{
					XMLBuffer.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(Status)));
				}
				else if (objStringTokens.hasMoreTokens())
				{				
					Statement statement = con.createStatement();
					ResultSet rs1 = null;
					// Tokens are read in a fixed order: the total count, then the table name. If
					// the table-name token is missing, nextToken throws NoSuchElementException,
					// which is reported as -1000.
					XMLBuffer.append(objGenerator.writeValueOf("TotalNoOfRecords", objStringTokens.nextToken().trim()));

					longTableName = objStringTokens.nextToken();

					if(! longTableName.equals(""))
					{
						rs1 = statement.executeQuery("SELECT * FROM " + longTableName);
					
						if (rs1 != null)
						{
							int count = 0;

							XMLBuffer.append("<Users>\n");
							// rs1.next() is called before the count test, and the loop stops once
							// Fetch rows are written. With Fetch at zero or below, the test fails
							// at once and no User element is written.
							while (rs1.next() && count < Fetch)
							{
								count++;
								XMLBuffer.append("<User>\n");
									XMLBuffer.append(objGenerator.writeValueOf("UserIndex", rs1.getString(1)));

									String tmp = rs1.getString(2);
									// Each text column is trimmed only when it is not NULL,
									// because wasNull after getString stops a NULL value from
									// being trimmed.
									XMLBuffer.append(objGenerator.writeValueOf("Name", (rs1.wasNull())?null:tmp.trim()));

									tmp = rs1.getString(3);
									XMLBuffer.append(objGenerator.writeValueOf("PersonalName", (rs1.wasNull())?null:tmp.trim()));

									tmp = rs1.getString(4);
									XMLBuffer.append(objGenerator.writeValueOf("FamilyName", (rs1.wasNull())?null:tmp.trim()));

									tmp = rs1.getString(5);
									XMLBuffer.append(objGenerator.writeValueOf("CreationDateTime", (rs1.wasNull())?null:tmp.trim()));

									tmp = rs1.getString(6);
									XMLBuffer.append(objGenerator.writeValueOf("ExpiryDateTime", (rs1.wasNull())?null:tmp.trim()));

									tmp = rs1.getString(7);
									XMLBuffer.append(objGenerator.writeValueOf("Privileges", (rs1.wasNull())?null:tmp.trim()));
									
									// Column 8 is not read. Account comes from column 9 and is
									// written untrimmed.
									XMLBuffer.append(objGenerator.writeValueOf("Account", rs1.getString(9)));

									tmp = rs1.getString(10);
									XMLBuffer.append(objGenerator.writeValueOf("Comment", (rs1.wasNull())?null:tmp.trim()));										

								XMLBuffer.append("</User>\n");
					
							}

							XMLBuffer.append("</Users>\n");
							XMLBuffer.append(objGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(count)));
						}
						rs1.close();
						// The table is dropped inside the same transaction, so the drop is kept
						// only if the commit below runs.
						statement.execute("DROP TABLE " + longTableName);
						statement.close();
					}
					
				}
			}

			XMLBuffer.append(objGenerator.closeOutputFile("NGOGetListOfLogInUser"));

			// A negative status rolls back, and the finally block rolls back again on every path,
			// which undoes only uncommitted work.
			if (Status >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch (SQLException e)
		{
			// SQL errors give -1003 with the driver message, while -1012 and -1001 carry no
			// message text.
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag	= -1003;			
			str = e.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag	= -1012;			
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag	= -1001;			
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag	= -1000;
			str	= e.toString();
		}
		catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag	= -1000;
			str	= e.toString();
		}
		finally
		{
			try
			{
				// Rollback runs on every path, and a failure while closing replaces any earlier
				// code with -1000.
				con.rollback();	
				if(stmt != null)
				stmt.close();
			}
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				errFlag = -1000;
				str = e.toString();
			}	
			if(errFlag != 0)
				throw new JTSException(errFlag, str);
		}
		return XMLBuffer.toString();
	}
}
