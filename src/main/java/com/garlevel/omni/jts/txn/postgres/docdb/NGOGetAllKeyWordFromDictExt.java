/*
 * Calls PRTGetAllKeyWordFromDict2, which takes ordering and resume arguments (OrderBy, SortOrder,
 * PreviousIndex, LastSortField) on top of the group, name and authorization filters, and builds
 * the XML reply in a StringBuffer. The function's single text result is split on
 * JTSConstant.Char255 into a status code and optional keyword and alias table names. For a
 * non-negative status, keyword rows up to the fetch limit become KeywordProperty elements, their
 * indexes are collected into a comma-delimited string, and the keyword table is emptied. Alias
 * rows are inserted into the KeywordProperty elements whose indexes appear in that string, and the
 * alias table is dropped. The work is committed only for a non-negative status, and failures
 * become a JTSException thrown from the finally block.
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

public class NGOGetAllKeyWordFromDictExt extends NGOServerInterface 
{	
	/**
	 * Switches the caller's connection to manual commit and returns the finished reply only when
	 * no status code was set.
	 */
	public String execute(Connection jtsConn, XMLParser inputXML, XMLGenerator outputXML) throws JTSException
	{
		int status = 0;
		String languageID = null,errorMessage = null;
		StringBuffer outputXMLBuff = null;
		PreparedStatement prepStmt = null;
        Statement stmt = null; 
		try
		{
			// Manual commit makes the function call, the keyword-table delete and the alias-table
			// drop commit or roll back together.
			jtsConn.setAutoCommit(false);
			String query = "select PRTGetAllKeyWordFromDict2(?,?,?,?,?,?,?,?,?,?)";
			prepStmt = jtsConn.prepareStatement(query);
			prepStmt.setInt(1,Integer.parseInt(inputXML.getValueOf("UserDBId")));	
			prepStmt.setString(2,DatabaseTransactionServer.hostName);
			String GIndex = inputXML.getValueOf("GroupIndex");
			// An empty GroupIndex or PreviousIndex is sent as 0, while an empty OrderBy is sent as
			// a SMALLINT NULL.
			if(!GIndex.equals(""))
				prepStmt.setInt(3,Integer.parseInt(GIndex));
			else	
				prepStmt.setInt(3,0);
			String Str = inputXML.getValueOf("OrderBy");
			if(!Str.equals(""))
				prepStmt.setInt(4,Integer.parseInt(Str));
			else
				prepStmt.setNull(4,Types.SMALLINT);
			String sortOrder = inputXML.getValueOf("SortOrder");
			// SortOrder defaults to "A" when absent; any other text is passed on trimmed and
			// unchecked.
			if(!sortOrder.equals(""))
				prepStmt.setString(5,sortOrder.trim());
			else
				prepStmt.setString(5,"A");
			Str = inputXML.getValueOf("PreviousIndex");
			if(!Str.equals(""))
				prepStmt.setInt(6,Integer.parseInt(Str));
			else
				prepStmt.setInt(6,0);
			String lastSortField = inputXML.getValueOf("LastSortField");
			if(!lastSortField.equals(""))
				prepStmt.setString(7,lastSortField.trim());
			else
				prepStmt.setNull(7,Types.CHAR);
			Str = inputXML.getValueOf("QueryOnName");
			// After convertToSQLString, every * becomes the SQL LIKE wildcard %.
			if(!Str.equals(""))
				prepStmt.setString(8,inputXML.convertToSQLString(Str).replace('*','%'));
			else
				prepStmt.setNull(8,Types.CHAR);
			Str = inputXML.getValueOf("AuthorizationFlag");
			if(!Str.equals(""))
				prepStmt.setString(9,Str.trim());
			else
				prepStmt.setNull(9,Types.CHAR);
			Str = inputXML.getValueOf("NoOfRecordsToFetch");
			// The fetch limit is capped at batchSize: with batchSize 100, a request of 30 gives
			// 30, a request of 300 gives 100, and no request gives 100.
			int noOfRecordsToFetch = DatabaseTransactionServer.batchSize;
			if(!Str.equals("")) 	
			{
				noOfRecordsToFetch = Integer.parseInt(Str);
				noOfRecordsToFetch = noOfRecordsToFetch<DatabaseTransactionServer.batchSize
						?noOfRecordsToFetch
						:DatabaseTransactionServer.batchSize;
			}
				
			prepStmt.setShort(10,(short)noOfRecordsToFetch);
			prepStmt.execute();
			
			outputXMLBuff = new StringBuffer(500);
			outputXMLBuff.append( outputXML.createOutputFile("NGOGetAllKeyWordFromDictExt") );
			
			int count = 0,retCode = -1;
			/*
			 * Result set will contain one row in following format :
			 * First Token : Status
			 * Second Token(optional) : TableName containing keyword information.
			 * Third Token(optional) : TableName containing alias information.
			 */
			String resultOfCall = null;
			ResultSet rs = prepStmt.getResultSet();
			// If there is no result row, retCode stays -1, no Status element is written, and the
			// transaction is rolled back.
			if ( rs != null && rs.next())
			{
				resultOfCall = rs.getString( 1 );
				StringTokenizer dataTokenizer = new StringTokenizer(resultOfCall, JTSConstant.Char255);
				retCode = Integer.parseInt( dataTokenizer.nextToken().trim() );
				// -50112 is reported as Status 0, but retCode stays negative, so the table reads
				// are skipped and the call is rolled back.
				if (retCode == -50112 || retCode == 0)
					outputXMLBuff.append(outputXML.writeValueOf("Status", "0"));
				else
				{	
					outputXMLBuff.append( outputXML.writeValueOf("Status", String.valueOf(retCode)) );
					outputXMLBuff.append( outputXML.writeValueOf("Error", JTSDBError.getMessage(retCode)) );
				}
				if (retCode >= 0 && dataTokenizer.hasMoreTokens())
				{
					String ITEMkeywordTab = dataTokenizer.nextToken();
					Statement keywordStmt = jtsConn.createStatement();
					ResultSet keywordResult = keywordStmt.executeQuery(" SELECT * FROM  "+ITEMkeywordTab);
					int i=0,iKeywordIndex,iTempCntrIdx = 0;
					outputXMLBuff.append("<Keywords>\n");
					// Maps each keyword index to the buffer length just before its closing
					// KeywordProperty tag, which is the insertion point for its Aliases block.
					Hashtable indexCntrInfo = new Hashtable();
					StringBuffer strKeywords = new StringBuffer(500);
					// Collects the output indexes as "(,3,15,)". Every index is wrapped in commas,
					// so indexOf(",1,") cannot match inside ",15,".
					strKeywords.append("(");
					// The limit is tested before next(), so no row past the limit is read in the
					// loop.
					while (noOfRecordsToFetch > i && keywordResult.next())
					{
						count++;
						i++;
						outputXMLBuff.append("<KeywordProperty>\n");
						iKeywordIndex= keywordResult.getInt(1);
						strKeywords.append(",");
						strKeywords.append(String.valueOf(iKeywordIndex));
						outputXMLBuff.append(outputXML.writeValueOf("KeywordIndex",String.valueOf(iKeywordIndex)));
						outputXMLBuff.append(outputXML.writeValueOf("GroupIndex",keywordResult.getString(2)));
						outputXMLBuff.append(outputXML.writeValueOf("KeywordValue",keywordResult.getString(3).trim()));
						outputXMLBuff.append(outputXML.writeValueOf("AuthorizationFlag",keywordResult.getString(4)));
						indexCntrInfo.put(new Integer(iKeywordIndex),new Integer(outputXMLBuff.length()));
						outputXMLBuff.append("</KeywordProperty>\n");
					}
					strKeywords.append(",)");
					String strKeywordIndex =strKeywords.toString();
					outputXMLBuff.append("</Keywords>\n");
					// One extra read makes TotalNoOfRecords equal NoOfRecordsFetched plus one when
					// rows remain; with a limit of 10 and 40 rows, the reply reports 10 and 11.
					if(keywordResult.next())
						count++;

					keywordResult.close();
					// The keyword table is emptied here, while the alias table is dropped further
					// down.
					keywordStmt.execute("Delete from "+ITEMkeywordTab);
					outputXMLBuff.append(outputXML.writeValueOf("NoOfRecordsFetched",String.valueOf(i)));
					outputXMLBuff.append(outputXML.writeValueOf("TotalNoOfRecords", String.valueOf(count)));
					if(dataTokenizer.hasMoreTokens())
					{
						String ITEMaliasTab = dataTokenizer.nextToken();
						ResultSet aliasResult = keywordStmt.executeQuery(" SELECT * FROM  "+ITEMaliasTab);
						int iOffSet=0,iAliasPrevIndex = 0;
						StringBuffer aliasBuff = new StringBuffer(300);
						// Alias rows are grouped by runs of the same keyword index, and a group is
						// written when the index changes, so rows must arrive grouped by index.
						while (aliasResult.next())
						{
						   int aliasKeywordIndex = aliasResult.getInt(1);
						   if(iAliasPrevIndex != aliasKeywordIndex)
						   {
								// A group is inserted only when its keyword was in the output;
								// otherwise its aliases carry over into the next group's buffer,
								// because aliasBuff is reset only after an insertion.
								if(iAliasPrevIndex != 0 && strKeywordIndex.indexOf ( "," + String.valueOf(iAliasPrevIndex) +",") != -1 )
								{
									aliasBuff.insert(0,"<Aliases>\n");
									aliasBuff.append("</Aliases>\n");	
									// The stored offsets predate all insertions, so iOffSet adds
									// the lengths already inserted; for example, after a
									// 40-character block goes in at 200, a stored offset of 350
									// becomes 390, provided alias groups follow the keyword output
									// order.
									int offSet =((Integer)indexCntrInfo.get(new Integer (iAliasPrevIndex))).intValue();
									outputXMLBuff.insert(offSet+iOffSet,aliasBuff);
									iOffSet=iOffSet+aliasBuff.length();
									aliasBuff=new StringBuffer(300);
								}
								iAliasPrevIndex = aliasKeywordIndex;
							}
							aliasBuff.append(outputXML.writeValueOf("Alias",aliasResult.getString(3).trim()));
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
			
			outputXMLBuff.append( outputXML.closeOutputFile("NGOGetAllKeyWordFromDictExt") );
			// A negative status discards the function's work for this call.
			if ( retCode >= 0 )
				jtsConn.commit();
			else
				jtsConn.rollback();
			
		}
		catch(SQLException se)
		{
			// SQLException becomes -1003 with its message, NumberFormatException becomes -1012,
			// NullPointerException becomes -1001, and any other Exception or Error becomes -1000;
			// only the first and last kinds carry a message.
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
				// The rollback runs on every path: after a commit it has nothing to undo, and
				// after a failure it discards the work before the JTSException is thrown.
				jtsConn.rollback();				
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
