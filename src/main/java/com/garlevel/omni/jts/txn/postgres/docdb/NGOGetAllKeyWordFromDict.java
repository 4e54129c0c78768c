/*
 * Calls the database function PRTGetAllKeyWordFromDict with filter and paging values read from the
 * input XML and builds the XML reply in a StringBuffer. The function returns one text value, which
 * is split on JTSConstant.Char255 into a status code and up to two table names. When the status is
 * not negative and a keyword table is named, its rows up to the fetch limit become KeywordProperty
 * elements and the table is emptied. Rows from a named alias table are then inserted into the
 * matching KeywordProperty elements, and that table is dropped. The work is committed only for a
 * non-negative status, and every failure is turned into a JTSException from the finally block.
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

public class NGOGetAllKeyWordFromDict extends NGOServerInterface 
{	
	/**
	 * Switches the caller's connection to manual commit and leaves it that way; the result is the
	 * complete reply, and it is only returned when no status code was set.
	 */
	public String execute(Connection jtsConn, XMLParser inputXML, XMLGenerator outputXML) throws JTSException
	{
		int status = 0;
		String languageID = null;
		String errorMessage = null;
		StringBuffer outputXMLBuff = null;
		PreparedStatement prepStmt = null;
		Statement keywordStmt = null;
		try
		{
			// Manual commit makes the function call, the keyword-table delete and the alias-table
			// drop commit or roll back as one unit at the end.
			jtsConn.setAutoCommit(false);
			String query = "select PRTGetAllKeyWordFromDict(?,?,?,?,?,?,?)";
			prepStmt = jtsConn.prepareStatement(query);
			// UserDBId has no fallback, so an empty or non-numeric value raises
			// NumberFormatException and ends as status -1012.
			prepStmt.setInt(1,Integer.parseInt(inputXML.getValueOf("UserDBId")));	
			prepStmt.setString(2,DatabaseTransactionServer.hostName);
			String GIndex = inputXML.getValueOf("GroupIndex");
			if(!GIndex.equals(""))
				prepStmt.setInt(3,Integer.parseInt(GIndex));
			else	
				prepStmt.setInt(3,0);
			String Str = inputXML.getValueOf("StartPos");
			// StartPos of 0 or below is sent as NULL, the same as an absent value; for example "5"
			// sends 5 and "0" sends NULL.
			if(!Str.equals("") && Integer.parseInt(Str) > 0)
				prepStmt.setInt(4,Integer.parseInt(Str));
			else
				prepStmt.setNull(4,Types.INTEGER);
			Str = inputXML.getValueOf("QueryOnName");
			if(!Str.equals(""))
				prepStmt.setString(5, inputXML.convertToSQLString(Str).replace('*','%'));
			else
				prepStmt.setNull(5,Types.CHAR);
			Str = inputXML.getValueOf("AuthorizationFlag");
			if(!Str.equals(""))
				prepStmt.setString(6,Str.trim());
			else
				prepStmt.setNull(6,Types.CHAR);
			Str = inputXML.getValueOf("NoOfRecordsToFetch");
			// The fetch limit is capped at batchSize: with batchSize 100, a request of 50 gives
			// 50, a request of 500 gives 100, and no request gives 100.
			int noOfRecordsToFetch = DatabaseTransactionServer.batchSize;
			if(!Str.equals("")) 	
			{
				noOfRecordsToFetch = Integer.parseInt(Str);
				noOfRecordsToFetch = noOfRecordsToFetch<DatabaseTransactionServer.batchSize
						?noOfRecordsToFetch
						:DatabaseTransactionServer.batchSize;
			}
				
			// The same capped limit also bounds the keyword loop below.
			prepStmt.setShort(7,(short)noOfRecordsToFetch);
			prepStmt.execute();
			
			outputXMLBuff = new StringBuffer(500);
			outputXMLBuff.append( outputXML.createOutputFile("NGOGetAllKeyWordFromDict") );
			int count = 0;
				
			/*
			 * Result set will contain one row in following format :
			 * First Token : Status
			 * Second Token(optional) : TableName containing keyword information.
			 * Third Token(optional) : TableName containing alias information.
			 */
			int retCode = -1;
			String resultOfCall = null;
			ResultSet rs = prepStmt.getResultSet();
			// If there is no result row, retCode stays -1, no Status element is written, and the
			// transaction is rolled back.
			if ( rs != null && rs.next())
			{
				resultOfCall = rs.getString( 1 );
				StringTokenizer dataTokenizer = new StringTokenizer(
						resultOfCall, JTSConstant.Char255);
				
				retCode = Integer.parseInt( dataTokenizer.nextToken().trim() );
				
				// -50112 is reported as Status 0 with no Error element, but retCode keeps its
				// negative value, so no tables are read and the work is rolled back.
				if (retCode == -50112 || retCode == 0)
				{	
					outputXMLBuff.append(outputXML.writeValueOf("Status", "0"));
				}
				else
				{	
					outputXMLBuff.append( outputXML.writeValueOf("Status", String.valueOf(retCode)) );
					outputXMLBuff.append( outputXML.writeValueOf("Error", JTSDBError.getMessage(retCode)) );
				}
				
				if (retCode >= 0 && dataTokenizer.hasMoreTokens())
				{
					String ITEMkeywordTab = dataTokenizer.nextToken();
					keywordStmt = jtsConn.createStatement();
					ResultSet keywordResult = keywordStmt.executeQuery
					(" SELECT * FROM  "+ITEMkeywordTab);
					int i=0;
					outputXMLBuff.append("<Keywords>\n");
					int iKeywordIndex,iTempCntrIdx = 0;
					// Maps each keyword index to the buffer length just before its closing
					// KeywordProperty tag, which is where its Aliases block is inserted later.
					Hashtable indexCntrInfo = new Hashtable();
					// The limit is checked before next(), so the loop never reads a row past the
					// limit.
					while (noOfRecordsToFetch > i&& keywordResult.next())
					{
						count++;
						i++;
						outputXMLBuff.append("<KeywordProperty>\n");
						iKeywordIndex= keywordResult.getInt(1);
						outputXMLBuff.append(outputXML.writeValueOf("KeywordIndex",
							String.valueOf(iKeywordIndex)));
						outputXMLBuff.append(outputXML.writeValueOf("GroupIndex",
							keywordResult.getString(2)));
						outputXMLBuff.append(outputXML.writeValueOf("Keyword",
							keywordResult.getString(3).trim()));
						outputXMLBuff.append(outputXML.writeValueOf("AuthorizationFlag",
							keywordResult.getString(4)));
						indexCntrInfo.put(new Integer(iKeywordIndex),new Integer(outputXMLBuff.length()));
						outputXMLBuff.append("</KeywordProperty>\n");
					}
					outputXMLBuff.append("</Keywords>\n");
					
					// One extra read makes count equal i+1 when rows remain, so the totals signal
					// more data rather than the true total; with a limit of 10 and 25 rows,
					// NoOfRecordsFetched is 10 and TotalNoOfRecords is 11.
					if(keywordResult.next())
						count++;
					keywordResult.close();
					// The keyword table is emptied rather than dropped, unlike the alias table
					// below.
					keywordStmt.execute("Delete from "+ITEMkeywordTab);
					outputXMLBuff.append(outputXML.writeValueOf("NoOfRecordsFetched",String.valueOf(i)));
					outputXMLBuff.append(outputXML.writeValueOf("TotalNoOfRecords", String.valueOf(count)));
					
					if(dataTokenizer.hasMoreTokens())
					{
						String ITEMaliasTab = dataTokenizer.nextToken();
						ResultSet aliasResult = keywordStmt.executeQuery
						(" SELECT * FROM  "+ITEMaliasTab);
						int iOffSet=0;
						int iAliasPrevIndex = 0;
						StringBuffer aliasBuff = new StringBuffer(300);
						// Aliases are grouped by runs of the same keyword index in column 1, and a
						// group is written out when the index changes; rows must arrive grouped by
						// index for each keyword to get a single Aliases block.
						while (aliasResult.next())
						{
						   int aliasKeywordIndex = aliasResult.getInt(1);
						   if(iAliasPrevIndex != aliasKeywordIndex)
						   {
								if(iAliasPrevIndex != 0)
								{
									aliasBuff.insert(0,"<Aliases>\n");
									aliasBuff.append("</Aliases>\n");					   						
									int offSet = 0;
									// The stored offsets were taken before any insertion, so
									// iOffSet adds the length of every block already inserted; for
									// example, after a 40-character block goes in at 200, a stored
									// offset of 350 becomes 390. This holds only when alias groups
									// follow the keyword output order.
									offSet =((Integer)indexCntrInfo.get(new Integer (iAliasPrevIndex))).intValue();
									outputXMLBuff.insert(offSet+iOffSet,aliasBuff);
									iOffSet=iOffSet+aliasBuff.length();
									aliasBuff=new StringBuffer(300);
								}
								iAliasPrevIndex = aliasKeywordIndex;
							}
							aliasBuff.append(outputXML.writeValueOf("Alias",
							aliasResult.getString(3).trim()));
						}
						// The last group is written after the loop, and only if its keyword was
						// output.
						if(iAliasPrevIndex != 0 && indexCntrInfo.containsKey(new Integer (iAliasPrevIndex)))
						{
							aliasBuff.insert(0,"<Aliases>\n");
							aliasBuff.append("</Aliases>\n");					   						
							int offSet =((Integer)indexCntrInfo.get(new Integer (iAliasPrevIndex))).intValue();
							outputXMLBuff.insert(offSet+iOffSet,aliasBuff);
						}				
						keywordStmt.execute( " DROP TABLE " + ITEMaliasTab );
						keywordStmt.close();
					}
				}
			}
			
			outputXMLBuff.append( outputXML.closeOutputFile("NGOGetAllKeyWordFromDict") );
			
			// A negative status rolls back, which undoes the function's work for that call.
			if ( retCode >= 0 )
				jtsConn.commit();
			else
				jtsConn.rollback();
		}
		catch(SQLException se)
		{
			// SQLException becomes -1003 with its message, NumberFormatException becomes -1012,
			// NullPointerException becomes -1001, and anything else becomes -1000; only the first
			// and last kinds carry a message.
			DatabaseTransactionServer.errorlog.debug("",se);
			status = -1003;
			errorMessage = se.getMessage();
		}
		catch ( NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			status = -1012;
		}	
		catch ( NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			status = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			status = -1000;
			errorMessage = e.toString();	
		}
		catch(Error error)
		{
			DatabaseTransactionServer.errorlog.debug("",error);
			status = -1000;
			errorMessage = error.toString();	
		}
		finally
		{
			try
			{
				// The rollback runs on every path; after a commit there is nothing left to undo,
				// while after an exception it discards the call's work before any JTSException is
				// thrown.
				jtsConn.rollback();				
				if(keywordStmt != null)
					keywordStmt.close();
				if(prepStmt != null)
					prepStmt.close();		
			}
			catch(Exception ex)
			{
				DatabaseTransactionServer.errorlog.debug("",ex);
				status = -1000;
				errorMessage = ex.toString();	
			}
			if( status != 0 )
				throw new JTSException(status, errorMessage);
		}
		return outputXMLBuff.toString();
	}
}
