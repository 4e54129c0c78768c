/*
 * Lists dictionary keywords as XML by calling the PRTGetAllKeyWordFromDict database function,
 * whose single text result is split on JTSConstant.Char255 into a status code, a work table of
 * keyword rows and a table of alias rows. execute reads up to the fetch limit of keyword rows into
 * KeywordProperty elements, empties the work table, then splices each keyword's Alias elements
 * into its element before dropping the alias table. A non-negative status commits and any other
 * rolls back, and every caught failure becomes a JTSException with a numeric code.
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
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class NGOGetKeywordsList extends NGOServerInterface
{
	/**
	 * Auto-commit is off, so the function call, the work-table delete and the alias-table drop
	 * commit or roll back together; the XML is returned only when no error code was set.
	 */
	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		int errorCode = 0;

		StringBuffer output = null;
		PreparedStatement ps = null;
		Statement keywordsListTable = null;
        String sqlErrMsg = null;
                
		try
		{
			con.setAutoCommit(false);
			
			String str = " select PRTGetAllKeyWordFromDict(?,?,?,?,?,?,?) ";
      		ps = con.prepareStatement(str);
			
			
			ps.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			ps.setString(2, DatabaseTransactionServer.hostName);
			
            String strPrevGroupIndex = parser.getValueOf("GroupIndex");
			// An empty GroupIndex or StartPos is sent as SQL NULL rather than parsed, since
			// parsing an empty string would throw NumberFormatException.
			if (!strPrevGroupIndex.equals(""))
				ps.setInt(3, Integer.parseInt(strPrevGroupIndex.trim()));
			else
				ps.setNull(3, Types.INTEGER);

			String strStartPos = parser.getValueOf("StartPos");
			if (!strStartPos.equals(""))
				ps.setShort(4, Short.parseShort(strStartPos.trim()));
			else
				ps.setNull(4, Types.SMALLINT);

			String strQueryOn = parser.getValueOf("QueryOnName");
			if(strQueryOn.equals("")){
				ps.setNull(5, Types.CHAR);
			}else{
				strQueryOn = parser.convertToSQLString(strQueryOn);
				// Turns the * wildcard into the SQL % wildcard after convertToSQLString, so a
				// QueryOnName of ab* is sent as ab%.
				strQueryOn = strQueryOn.replace('*', '%');
				ps.setString(5, strQueryOn);
			}

			strStartPos=null;
			// strStartPos is reused here to hold AuthorizationFlag; an empty flag goes as NULL.
			strStartPos=new String(parser.getValueOf("AuthorizationFlag"));

			if (!strStartPos.equals(""))
				ps.setString(6, strStartPos.trim());
			else
				ps.setNull(6, Types.CHAR);

			int fetchCount = 0;
			// NoOfRecordsToFetch is required here: an empty value throws NumberFormatException and
			// ends with error -1012. The limit is the smaller of it and batchSize, so 50 with a
			// batchSize of 20 sends 20.
			short noOfRecordstoFetch = Short.parseShort(parser.getValueOf("NoOfRecordsToFetch"));
			if (noOfRecordstoFetch < DatabaseTransactionServer.batchSize) { fetchCount = noOfRecordstoFetch; }
			else { fetchCount = DatabaseTransactionServer.batchSize; }
			ps.setShort(7, (short) fetchCount);
			
			ps.execute();

			output = new StringBuffer(500);
			output.append(generator.createOutputFile("NGOGetKeywordsList"));

			int code = -1;

			ResultSet rs = ps.getResultSet();
			String str1;
			if (rs != null)
			{
				if ( rs.next() )
				{
					str1 = rs.getString(1);
					// An empty result string, like a null or empty result set, leaves code at -1,
					// so no Status is written and the transaction is rolled back.
					if (!str1.equals(""))
					{
						StringTokenizer tokens = new StringTokenizer(str1, JTSConstant.Char255);
						code = Integer.parseInt(tokens.nextToken());

						// Status -50112 is reported as 0, yet being negative it still gets an
						// Error element and a rollback.
						if (code != -50112 && code != 0)
							output.append(generator.writeValueOf("Status", String.valueOf(code)));
						else
							output.append(generator.writeValueOf("Status", "0"));

						if (code < 0 )
							output.append(generator.writeValueOf("Error", JTSDBError.getMessage(code)));
						else
						{
							String workTable = tokens.nextToken();
							short recordCount = 0;
							int context = 0;

							Map keywordMap = new HashMap();
							StringBuffer sbAliases = null;
							keywordsListTable = con.createStatement();

							ResultSet res1 = keywordsListTable.executeQuery("SELECT * FROM " + workTable ); 

							output.append("<Keywords>\n");

							while( fetchCount > recordCount )
							{
								if(!res1.next())
									break;
								recordCount++;

								output.append("<KeywordProperty>\n");

								str1 = res1.getString(1);
								output.append(generator.writeValueOf("KeywordIndex", str1));

								output.append(generator.writeValueOf("GroupIndex",res1.getString(2)));
								output.append(generator.writeValueOf("Keyword",res1.getString(3)));
								output.append(generator.writeValueOf("AuthorizationFlag",res1.getString(4)));
								// Records where this keyword's closing tag starts, keyed by its
								// KeywordIndex text, so aliases read later land inside its
								// KeywordProperty.
								keywordMap.put(str1, new Integer(output.length()));
								output.append("</KeywordProperty>\n");
							}

							output.append("</Keywords>\n");
							output.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(recordCount)));
							// The work table holds one row past the page when there are more; TotalNoOfRecords
							// then counts it, e.g. a page of 10 with 25 matching rows reports 10 and 11.
							output.append(generator.writeValueOf("TotalNoOfRecords", String.valueOf(res1.next() ? recordCount + 1 : recordCount)));
							// The work table is emptied, not dropped, after the page and the
							// look-ahead row are read.
							keywordsListTable.executeUpdate( " DELETE FROM " + workTable); 
							str1 = tokens.nextToken();
							ResultSet res = keywordsListTable.executeQuery( "SELECT * FROM " + str1 );
							sbAliases = new StringBuffer(100);
							int currrcKey = 0;
							int key = 0;
							int diff = 0;
							// Alias rows are taken as grouped by keyword index in column 1; a
							// group is flushed when the index changes, with 0 as the no-group-yet
							// marker. Aliases for keywords not on this page are built but
							// discarded.
							while (res.next())
							{
									key = res.getInt(1);
									if (currrcKey != key)
									{
										if (currrcKey != 0 && keywordMap.containsKey(String.valueOf(currrcKey)))
										{
											sbAliases.insert(0,"<Aliases>\n");
											sbAliases.append("</Aliases>\n");
											int position = ((Integer)keywordMap.get(String.valueOf(currrcKey))).intValue();
											output.insert(position + diff, sbAliases);
											// Every insertion shifts all later text, so diff adds
											// up inserted lengths; this holds only while alias
											// groups arrive in the same order their keywords were
											// written.
											diff += sbAliases.length();
										}
										currrcKey = key;
										sbAliases = new StringBuffer(100);
									}
									sbAliases.append(generator.writeValueOf("Alias", res.getString(3)));
							}
							// aliases of the last keyword are still pending
							if (currrcKey != 0 && keywordMap.containsKey(String.valueOf(currrcKey)))
							{
								sbAliases.insert(0,"<Aliases>\n");
								sbAliases.append("</Aliases>\n");
								int position = ((Integer)keywordMap.get(String.valueOf(currrcKey))).intValue();
								output.insert(position + diff, sbAliases);
							}
							keywordsListTable.executeUpdate( " Drop table " + str1);
							keywordsListTable.close();
						}
					}
				}
        	}

			if( code < 0 )
				con.rollback();
			else
				con.commit();

			output.append(generator.closeOutputFile("NGOGetKeywordsList"));
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			// Each failure type maps to its own code: SQL errors -1003 with the driver message,
			// bad numbers -1012, null values -1001, anything else -1000.
			errorCode = -1003;
			sqlErrMsg = e.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1012;
		}
		catch (NullPointerException ne)
		{
			DatabaseTransactionServer.errorlog.debug("", ne);
			errorCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			sqlErrMsg = e.toString();
		}
		catch ( Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			sqlErrMsg = e.toString();
		}
		finally
		{
			try
			{
				// Rollback and statement close run only when an error was recorded; a failure here
				// becomes -1001 only if nothing failed before, so the first error's code wins.
				if ( errorCode != 0 )
				{
					con.rollback();
					if (keywordsListTable != null)
						keywordsListTable.close();
				}
				if(ps != null){
					ps.close();
				}
			}
			catch (Exception e){
				if ( errorCode == 0 )
				{
					errorCode = -1001;
					sqlErrMsg = e.toString();
				}
			}
			if ( errorCode != 0 )
				throw new JTSException(errorCode, sqlErrMsg);
		}
		return output.toString();
	}
}
