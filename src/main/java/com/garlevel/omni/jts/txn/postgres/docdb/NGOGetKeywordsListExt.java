/*
 * Lists dictionary keywords as XML through the PRTGetAllKeyWordFromDict2 database function, which
 * adds sort field, sort direction and previous-position inputs for paging. Its text result, split
 * on JTSConstant.Char255, gives a status code and, when present, a keyword work table and an alias
 * table; keyword rows become KeywordProperty elements and each keyword's aliases are spliced into
 * its element afterwards. The work table is emptied and the alias table dropped through one
 * statement, and the finally block always rolls back and closes both statements.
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
import java.util.Hashtable;
import java.util.StringTokenizer;

public class NGOGetKeywordsListExt extends NGOServerInterface
{
	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		int errorCode = 0;

		StringBuffer output = null;
		PreparedStatement ps = null;
		Statement st = null;
        String sqlErrMsg = null;
		
		try
		{
			con.setAutoCommit(false);
			String str = "select PRTGetAllKeyWordFromDict2(?,?,?,?,?,?,?,?,?,?)";
			ps = con.prepareStatement(str);
			ps.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			ps.setString(2, DatabaseTransactionServer.hostName);

			// Unlike the other optional inputs, an empty GroupIndex or PreviousIndex is sent as 0
			// and an empty SortOrder as A, not NULL.
			String strPrevGroupIndex = parser.getValueOf("GroupIndex");
			if (!strPrevGroupIndex.equals("")){
				ps.setInt(3, Integer.parseInt(strPrevGroupIndex));
			}else{
				ps.setInt(3, 0);
			}

			String strOrderBy = parser.getValueOf("OrderBy");
			if (!strOrderBy.equals("")){
				ps.setInt(4, Integer.parseInt(strOrderBy));
			}else{
				ps.setNull(4, Types.SMALLINT);
			}

			String strSortOrder = parser.getValueOf("SortOrder");
			if (!strSortOrder.equals("")){
				ps.setString(5, strSortOrder.trim());
			}else{
				ps.setString(5, "A");
			}

			String strPrevIndex = parser.getValueOf("PreviousIndex");
			if (!strPrevIndex.equals("")){
				ps.setInt(6, Integer.parseInt(strPrevIndex));
			}else{
				ps.setInt(6, 0);
			}

			String strLastSortField = parser.getValueOf("LastSortField");
			if (!strLastSortField.equals("")){
				ps.setString(7, strLastSortField.trim());
			}else{
				ps.setNull(7, Types.CHAR);
			}

			String strQueryOn = parser.getValueOf("QueryOnName");
			if(!strQueryOn.equals("")){
				// Wildcard * becomes %, so ab* is sent as ab%.
				ps.setString(8, parser.convertToSQLString(strQueryOn).replace('*', '%'));
			}else{
				ps.setNull(8, Types.CHAR);
			}

			String strAuthFlag= parser.getValueOf("AuthorizationFlag");
			if (!strAuthFlag.equals(""))
				ps.setString(9, strAuthFlag.trim());
			else
				ps.setNull(9, Types.CHAR);

			String strFetchCount = parser.getValueOf("NoOfRecordsToFetch");

			// An empty NoOfRecordsToFetch falls back to batchSize, and a larger request is capped
			// at it, so 50 with a batchSize of 20 gives 20.
			int fetchCount = DatabaseTransactionServer.batchSize;			
			if (!strFetchCount.equals(""))
			{
				int FetchCount = Integer.parseInt(strFetchCount);
				if(FetchCount < DatabaseTransactionServer.batchSize)
					fetchCount = FetchCount;
 			}
 			
			ps.setShort(10, (short) fetchCount);
			ps.execute();

			output = new StringBuffer(500);
			output.append(generator.createOutputFile("NGOGetKeywordsListExt"));
			int code = -1;
			String str1;
			ResultSet rs = ps.getResultSet();
			if(rs != null)
			{
				if ( rs.next() )
				{
					str1 = rs.getString(1);
					StringTokenizer tokens = new StringTokenizer(str1, JTSConstant.Char255);
					// The status token is trimmed before parsing; any code other than 0 and -50112
					// writes both its Status and an Error message, while -50112 shows Status 0
					// but, being negative, skips the listing and rolls back.
					code = Integer.parseInt(tokens.nextToken().trim());
					if (code != -50112 && code != 0){
						output.append(generator.writeValueOf("Status", String.valueOf(code)));
						output.append(generator.writeValueOf("Error", JTSDBError.getMessage(code)));
					}
					else{
						output.append(generator.writeValueOf("Status", "0"));
					}
			
					if(code < 0){}
					else if(tokens.hasMoreTokens())
					{
						str1 = tokens.nextToken();
						st=con.createStatement();
						ResultSet res=st.executeQuery( " SELECT * FROM  " +str1 );
						int recordCount = 0;
						output.append("<Keywords>\n");
						int diff=0;
						Hashtable ht=new Hashtable();

						while( fetchCount > recordCount && res.next())
						{
							recordCount++;
							output.append("<KeywordProperty>\n");
							int key=res.getInt(1);
							output.append(generator.writeValueOf("KeywordIndex",String.valueOf(key) ));
							output.append(generator.writeValueOf("GroupIndex",res.getString(2)));
							output.append(generator.writeValueOf("Keyword",res.getString(3).trim()));
							output.append(generator.writeValueOf("AuthorizationFlag",res.getString(4) ));
							// Maps the keyword index to the offset just before its closing tag,
							// where its Aliases element will later be inserted.
							ht.put(new Integer(key), new Integer(output.length()) );
							output.append("</KeywordProperty>\n");
						}
						output.append("</Keywords>\n");
						// Reads one row past the page before the delete, so 10 fetched with more
						// rows waiting reports 11 total; this must precede res.close and the
						// delete.
						int totalCount = res.next() ? recordCount + 1 : recordCount;
						res.close();
						st.execute("Delete from "+str1);

						output.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(recordCount)));
						output.append(generator.writeValueOf("TotalNoOfRecords",String.valueOf(totalCount)));
					
						// The alias table is optional; without a third token nothing is dropped
						// and st stays open until the finally block.
						if(tokens.hasMoreTokens()){
							str1=tokens.nextToken();
							res=st.executeQuery(" SELECT * FROM  " +str1);
							StringBuffer sbAlias=new StringBuffer(300);
							int rcKey=0,key=0;
							while(res.next()){
								
								key=res.getInt(1);
								// Alias rows are grouped by keyword index in column 1, with 0
								// meaning no group yet; a group is flushed on the next change of
								// index, and groups for keywords off this page are discarded.
								if(rcKey!=key)
								{
									if(rcKey != 0 && ht.containsKey(new Integer(rcKey)))
									{
										sbAlias.insert(0,"<Aliases>\n");
										sbAlias.append("</Aliases>\n");
										int pos=((Integer)ht.get(new Integer(rcKey))).intValue();
										output.insert(pos+diff, sbAlias);
										// diff sums earlier insertions so stored offsets stay
										// correct, which depends on groups arriving in the order
										// their keywords were written.
										diff+=sbAlias.length();
									}
									rcKey=key;
									sbAlias=new StringBuffer(300);
								}
								sbAlias.append(generator.writeValueOf("Alias",res.getString(3).trim()));
							}
							
							// Flushes the final group, which no index change triggers.
							if(rcKey != 0 && ht.containsKey(new Integer(rcKey)))
							{
								sbAlias.insert(0,"<Aliases>\n");
								sbAlias.append("</Aliases>\n");
								int pos=((Integer)ht.get(new Integer(rcKey))).intValue();
								output.insert(pos+diff, sbAlias);
							}

							st.execute(" DROP TABLE "+str1);
							st.close();
						}
					}
				}
			} 
			output.append(generator.closeOutputFile("NGOGetKeywordsListExt"));

			// Commits for a non-negative status; the -1 left when no row came back rolls back.
			if(code >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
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
			try {
				// Rollback runs on every path, after a commit too; a failure while rolling back or
				// closing sets -1000 and replaces any earlier code and message.
				con.rollback();
				if(ps != null){
					ps.close();
				}
				if(st != null){
					st.close();
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				errorCode = -1000;
				sqlErrMsg = e.toString();
			}
			if(errorCode != 0){
				throw new JTSException(errorCode, sqlErrMsg);
			}
		}
		return output.toString();
	}
}
