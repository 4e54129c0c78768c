/*
 * Runs the PostgreSQL function PRTGetAliasList and turns its result into the NGOGetAliasList XML
 * response. The function takes a user, an optional group index, an optional keyword list, a start
 * position and a record count, and returns the name of a refcursor. Fetching that cursor gives one
 * row with a status, the fetched and total counts, and the name of a second cursor. The second
 * cursor is then walked, and runs of rows with the same keyword are grouped into one
 * KeywordProperty holding its Aliases. All of this happens in one transaction, which is committed
 * when status is non-negative and rolled back otherwise; any exception becomes an error code
 * thrown as JTSException.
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

public class NGOGetAliasList extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		int errorCode=0;
		ResultSet rs_Cursor2=null;
		String error=null;
		StringBuffer outputBuffer=null;
		String cursorName=null;
		PreparedStatement pStmt=null;
		Statement st2=null;
		StringBuffer keyword=null;
		int status=0;

		try
		{
			// Auto-commit is turned off because refcursors returned by a PostgreSQL function only
			// live until the transaction ends, so the FETCH statements below need the same open
			// transaction.
			con.setAutoCommit(false);

			//querying from the stored procedure PRTGetAliasList passing to function arguments and getting two cursor references
			//querying from stored procedure
			String stmtStr= "select PRTGetAliasList(?,?,?,?,?,?)";
			pStmt=con.prepareStatement(stmtStr);
			pStmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
			pStmt.setString(2,DatabaseTransactionServer.hostName);

			// An empty GroupIndex is sent as SQL NULL; a non-numeric value raises
			// NumberFormatException, which is reported as -1012.
			String tempStr=parser.getValueOf("GroupIndex");
			if(!tempStr.equals(""))
				pStmt.setInt(3,Integer.parseInt(tempStr));
			else pStmt.setNull(3,Types.INTEGER);
			// Each keyword is followed by JTSConstant.Char255, so keywords a and b become a,
			// separator, b, separator in one string; with no Keyword fields, parameter 4 is NULL.
			int count=parser.getNoOfFields("Keyword");
			String keywordStr=null;
			if(count>0)
			{
				keyword=new StringBuffer(500);
				keyword.append(parser.getFirstValueOf("Keyword"));
				keyword.append(JTSConstant.Char255);
				for(int i=1;i<count;++i)
				{
					keyword.append(parser.getNextValueOf("Keyword"));
					keyword.append(JTSConstant.Char255);
				}

				//Setting the keywords
				pStmt.setString(4,keyword.toString());
			}
			else pStmt.setNull(4,Types.LONGVARCHAR);

			tempStr=parser.getValueOf("StartPos");
			if(!tempStr.equals(""))
				pStmt.setInt(5,Integer.parseInt(tempStr));
			else pStmt.setNull(5,Types.INTEGER);

			tempStr=parser.getValueOf("NoOfRecordsToFetch");
			// The requested count is clamped to the batch size: an empty value, a negative one or
			// one above batchSize sends batchSize. For example, with batchSize 100, a request of
			// 250 sends 100 and a request of 40 sends 40.
			int maxNoOfRecords = DatabaseTransactionServer.batchSize;
			if (tempStr.equals(""))
				pStmt.setInt(6,maxNoOfRecords);
			else
			{
				int noOfRecords = Integer.parseInt(tempStr);
				if(noOfRecords <0 || noOfRecords >maxNoOfRecords)
					noOfRecords = DatabaseTransactionServer.batchSize;
				pStmt.setInt(6,noOfRecords);
			}

			pStmt.execute();

			//constructing String from xml file output to be returned
			status=-1;
			// status is set to -1 before reading, so if the cursor yields no row the transaction
			// is rolled back and no Status element is written.
			outputBuffer=new StringBuffer(1000);
			outputBuffer.append(generator.createOutputFile("NGOGetAliasList"));
			int noOfRecordsFetched=0;
			String totalNoOfRecords=null;
			ResultSet rs_Cursor1=pStmt.getResultSet();
			String keywordProperty = null;
			st2 = con.createStatement();
			ResultSet arrayRs=null;
			if(rs_Cursor1!=null && rs_Cursor1.next())
			{
				// The function's single row holds a cursor name; it is double-quoted in FETCH so
				// PostgreSQL keeps its exact case.
				cursorName = (rs_Cursor1.getString(1)).trim();
				arrayRs = st2.executeQuery("FETCH ALL IN  \""+cursorName+"\"");
				if(arrayRs!=null && arrayRs.next())
				{
					// The fetched row holds status in column 1, fetched count in 2, total count in
					// 3 (written as null when NULL) and the second cursor's name in 4.
					status=arrayRs.getInt(1);
					outputBuffer.append(generator.writeValueOf("Status",String.valueOf(status)));
					if(status<0)
					{
						outputBuffer.append(generator.writeValueOf("Error",JTSDBError.getMessage(status)));
					}
					else
					{
						noOfRecordsFetched=Integer.parseInt((arrayRs.getString(2)).trim());
						outputBuffer.append(generator.writeValueOf("NoOfRecordsFetched",String.valueOf(noOfRecordsFetched)));
						totalNoOfRecords=arrayRs.getString(3);
						outputBuffer.append(generator.writeValueOf("TotalNoOfRecords",arrayRs.wasNull()?null:totalNoOfRecords.trim()));
						if(noOfRecordsFetched>0)
						{
							// The alias cursor is only read when at least one record was fetched,
							// so the Keywords element is absent otherwise.
							rs_Cursor2 = st2.executeQuery("FETCH ALL IN  \""+(arrayRs.getString(4)).trim()+"\"");
							outputBuffer.append("<Keywords>\n");
							if(rs_Cursor2.wasNull())
							{
								//do nothing
							}
							else
							{
								//First Keyword
								if(rs_Cursor2.next())
								{
									// Column 1 is the keyword and column 3 the alias; the first
									// row opens the first KeywordProperty and Aliases.
									outputBuffer.append("<KeywordProperty>\n");
									keywordProperty = (rs_Cursor2.getString(1)).trim();
									outputBuffer.append(generator.writeValueOf("Keyword",rs_Cursor2.wasNull()?null:keywordProperty));
									outputBuffer.append("<Aliases>\n");
									outputBuffer.append(generator.writeValueOf("Alias",rs_Cursor2.wasNull()?null:rs_Cursor2.getString(3)));
								}

								//Middle Keyword(s)
								while(rs_Cursor2.next())
								{
									keywordStr=rs_Cursor2.getString(1).trim();
									// Grouping only compares with the previous row's keyword. For
									// example, rows (k1,a), (k1,b), (k2,c) give k1 with aliases a
									// and b, then k2 with alias c.
									if(keywordStr.equals(keywordProperty))
									{
										outputBuffer.append(generator.writeValueOf("Alias",rs_Cursor2.wasNull()?null:rs_Cursor2.getString(3)));
									}
									else
									{
										keywordProperty = keywordStr;
										outputBuffer.append("</Aliases>\n</KeywordProperty>\n");
										outputBuffer.append("<KeywordProperty>\n");
										outputBuffer.append(generator.writeValueOf("Keyword",rs_Cursor2.wasNull()?null:keywordStr));
										outputBuffer.append("<Aliases>\n");
										outputBuffer.append(generator.writeValueOf("Alias",rs_Cursor2.wasNull()?null:rs_Cursor2.getString(3)));
									}
								};

								//Last Keyword
								outputBuffer.append("</Aliases>\n");
								// Closes the group that the loop left open, then the Keywords
								// element.
								outputBuffer.append("</KeywordProperty>\n");
								outputBuffer.append("</Keywords>\n");
							}
							rs_Cursor2.close();
						}
					}
					arrayRs.close();
				}
			}
			// The first cursor is closed by name before the transaction ends.
			st2.execute("CLOSE \""+(rs_Cursor1.getString(1)).trim()+"\"");
			rs_Cursor1.close();
			st2.close();

			outputBuffer.append(generator.closeOutputFile("NGOGetAliasList"));
			// The response is built whatever the status; only the commit or rollback depends on
			// it.
			if(status>=0)
			{ con.commit(); }
			else
			{ con.rollback(); }

			if(rs_Cursor1!=null) { rs_Cursor1.close(); rs_Cursor1=null; }
		}
		catch(SQLException e)
		{
			// Exceptions map to codes: SQL errors -1003 with their message, bad numbers -1012,
			// null pointers -1001, anything else -1000.
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1003;
			error=e.getMessage();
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
			error=e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1000;
			error=e.toString();
		}
		finally
		{
			try
			{
                // On any error the transaction is rolled back before the statements are closed; a
                // failure in this cleanup also sets -1000.
                if(errorCode!=0)
                    con.rollback();
                if(st2!=null)
                    st2.close();
                if(pStmt!=null)
                    pStmt.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				errorCode=-1000;
				error=e.toString();
			}
		}
		// Thrown only after the finally block, so the statements are already closed.
		if(errorCode!=0)
			throw new JTSException(errorCode,error);

		return outputBuffer.toString();
	}
}
