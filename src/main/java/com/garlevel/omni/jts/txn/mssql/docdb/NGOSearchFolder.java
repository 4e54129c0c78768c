/*
 * Searches folders by calling the stored procedure PRTSearchFolder with values read from an XML
 * request, and returns the result as an XML folder list or as a tab- or comma-separated report
 * file. execute binds the request fields to the procedure's 47 parameters, spreading list and
 * criteria values over several fixed-width string parameters. It then reads the returned result
 * sets in a fixed order. While each folder is written, execute records the position where it
 * stands in the output. Afterwards it looks up that folder's data fields in a DDT_ table and
 * inserts them at that position. Failures become numeric codes and are rethrown as JTSException
 * once the statements and the report writer are closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This is the implementation class for NGOSearchFolder. To search any folder and
 * all its subfolders for system and user defined keywords.
 */
public class NGOSearchFolder extends NGOServerInterface 
{
		
	/**
	 * Builds the response for one search request. UserDBId, StartFrom and NoOfRecordsToFetch are
	 * parsed with no empty check, so each must be present and numeric; a missing one raises
	 * NumberFormatException, which ends as JTSException code -1012. The returned string is the XML
	 * collected in outputXml; on any caught failure the finally block throws instead, so the
	 * return is reached only on success.
	 */
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException 
	{
		StringBuffer outputXml = null;
		CallableStatement callableStatement1 = null;
		int iMainCode = 0; 		// to hold the main return status
		String subMsg = null; 	// to hold the sub return message
		// Maps a folder's sequence number (column 31 of the folder rows) to the offset in
		// outputXml just inside its DataDefinition element, where that folder's Fields block is
		// inserted later.
		Hashtable ddtLengthHt = new Hashtable();
		int noOfRecs = 0;
		// Maps a folder's sequence number to one packed string of document index, data definition
		// index, column list and field descriptors, built from the data-field result set.
		Hashtable ddtFieldsHt = new Hashtable();
		PreparedStatement pStmtFolderCount = null;
		Statement stmtDataFields = null;
		int iNoOfRecordsFetched = 0;
		String reportName = null;
		BufferedWriter bWriter = null;
		// Report-mode counterpart of ddtLengthHt: maps the 1-based row number to the offset in
		// folderRowBuffer just before that row's newline, so data values are appended at the end
		// of the row.
		Hashtable folderRowsMap = new Hashtable();
		// Used as the buffer size of the report writer.
		int reportStringLength = 100000;		// 100Kb Default 
		int folderRowOffset = 0;
		StringBuffer folderRowBuffer = null;
		int iCount = 0;
		// Total characters already inserted into folderRowBuffer; added to each stored row offset
		// because every insertion shifts all later rows.
		int offSet1 = 0;
		// Tab separates report values by default; it is switched to a comma when ReportType is
		// csv.
		String strSeparator="\t";
		try 
		{
			/**  The stored procedure to be executed
			 *   exec PRTSearchFolder --  To Execute the stored procedure.
			 *   ?		-- User Database Index
			 *   ?		-- Host Name
			 *   ?		-- LookInFolder
			 *   ?		-- LookInFolder
			 *   ?		-- LookInFolder
			 *   ?		-- LookInFolder
			 *   ?		-- LookInFolder
			 *   ?		-- IncludeSubFolder
			 *   ?		-- Name
			 *   ?		-- Owner
			 *   ?		-- CreationDateRange
			 *   ?		-- ExpiryDateRange
			 *   ?		-- AccessDateRange
			 *   ?		-- RevisedDateRange
			 *   ?		-- DataDefIndex
			 *   ?		-- DataDefIndex
			 *   ?		-- DataDefinitionIndex
			 *   ?		-- DataDefCriteria
			 *   ?		-- DataDefCriteria
			 *   ?		-- DataDefCriteria
			 *   ?		-- DataDefCriteria
			 *   ?		-- DataDefCriteria
			 *   ?		-- SearchScope
			 *   ?		-- PrevFolderList
			 *   ?		-- PrevFolderList
			 *   ?		-- PrevFolderList
			 *   ?		-- PrevFolderList
			 *   ?		-- PrevFolderList
			 *   ?		-- OrderBy
			 *   ?		-- SortOrder
			 *   ?		-- ReferenceFlag
			 *   ?		-- StartFrom
			 *   ?		-- NoOfRecordsToFetch
			 *   ?		-- MaximumHitCountFlag
			 *   ?		-- FolderType
			 *   ?		-- GlobalIndexCriteria
			 *   ?		-- GlobalIndexCriteria
			 *   ?		-- GlobalIndexCriteria
			 *   ?		-- GlobalIndexCriteria
			 *   ?		-- GlobalIndexCriteria
			 *   ?		-- DataAlsoFlag
			 *   ?		-- ShowPath
			 *   ?		-- SearchLockedFolder
			 *   ?		-- IncludeTrashFlag
			 *   ?		-- SortDDTfield
			 *   ?		-- ReportFlag
			 *   ?		-- ReportBatchSize
			 */
				callableStatement1 = con.prepareCall("exec PRTSearchFolder ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
				// Parsed before anything else is bound; a missing or non-numeric UserDBId ends the
				// call with code -1012.
				int iUserDbIndex = Integer.parseInt(parser.getValueOf("UserDBId"));
				
				callableStatement1.setInt(1, iUserDbIndex);
				callableStatement1.setString(2, DatabaseTransactionServer.hostName);
				
				int length=0;
				// Width of each string parameter chunk; lists longer than one parameter are spread
				// over consecutive parameters of about this many characters.
				int columnSize = 255;
				
				//Look in only
				int countGFolder = parser.getNoOfFields("LookInFolder");
				// Counts only the characters added after the first value; the first value and its
				// comma are not included.
				int count = 0;
				// Next parameter slot for LookInFolder chunks; slots 3 to 7 are reserved for them.
				int index = 3;
				StringBuffer strBufInner = new StringBuffer(columnSize);
				StringBuffer strBufOutter = new StringBuffer(columnSize);
				int i = 0;

				// Values are joined with commas and cut into chunks. For values 12 and 345 the
				// buffer starts as "12,", then "345," (length 4) fits, so parameter 3 gets
				// "12,345,-1" and parameters 4 to 7 are bound as null.
				if(countGFolder > 0)
				{
					strBufInner.append(parser.getFirstValueOf("LookInFolder"));
					strBufInner.append(",");
					
					for(i = 1; i < countGFolder; ++i)
					{
						strBufOutter = new StringBuffer(columnSize);
						strBufOutter.append(parser.getNextValueOf("LookInFolder"));
						strBufOutter.append(",");

						length = strBufOutter.length();

						if((count + length) <= columnSize)
						{
							strBufInner.append(strBufOutter);
							count = count + length;
						}
						else
						{
							// When a chunk overflows while slot 7 is next, the loop stops: the
							// remaining values are left out and the current chunk goes to slot 7.
							if(index == 7)
								break;
							callableStatement1.setString(index++, strBufInner.toString());
							strBufInner = new StringBuffer(columnSize);
							strBufInner.append(strBufOutter);
							count = length;
						}
					}

					// The -1 suffix ends the last chunk; earlier chunks end with a comma.
					strBufInner.append("-1");
					callableStatement1.setString(index++, strBufInner.toString());
				}
				
				if(index<8)
				{
					// Unused LookInFolder slots up to 7 are bound as null so none is left unset.
					while(index < 8)
					{
						callableStatement1.setNull(index++, Types.CHAR);					
					}
				}
				
				//Include sub folders
				String tmpValue = parser.getValueOf("IncludeSubFolder");
				// An empty request value is sent as SQL NULL rather than as an empty string; most
				// optional fields below follow the same rule.
				if(tmpValue.equals(""))
				{
					callableStatement1.setNull(8, Types.CHAR);
				}
				else
				{
					callableStatement1.setString(8, String.valueOf(tmpValue));
				}
				
				//Name
				tmpValue = parser.getValueOf("Name");
				if(tmpValue.equals(""))
				{
					callableStatement1.setNull(9, Types.CHAR);
				}
				else
				{
					// The name is escaped by convertToSQLString and each * becomes %, so "inv*" is
					// sent as "inv%".
					callableStatement1.setString(9, parser.convertToSQLString(tmpValue).replace('*','%'));
				}
				
				//Owner (Username)
				tmpValue = parser.getValueOf("Owner");
				if(tmpValue.equals(""))
				{
					callableStatement1.setNull(10, Types.CHAR);
				}
				else
				{
					callableStatement1.setString(10, parser.convertToSQLString(tmpValue).replace('*','%'));
				}
				
				//Creation date
				tmpValue = parser.getValueOf("CreationDateRange");
				// Date ranges are passed as given, without any parsing here.
				if(tmpValue.equals(""))
				{
					callableStatement1.setNull(11, Types.CHAR);
				}
				else
				{
					callableStatement1.setString(11, tmpValue);
				}
				
				//Expiry date
				tmpValue = parser.getValueOf("ExpiryDateRange");
				if(tmpValue.equals(""))
				{
					callableStatement1.setNull(12, Types.CHAR);
				}
				else
				{
					callableStatement1.setString(12, tmpValue);
				}
				
				//Last Accessed date
				tmpValue = parser.getValueOf("AccessDateRange");
				if(tmpValue.equals(""))
				{
					callableStatement1.setNull(13, Types.CHAR);
				}
				else
				{
					callableStatement1.setString(13, tmpValue);
				}
				
				//Revised date
				tmpValue = parser.getValueOf("RevisedDateRange");
				if(tmpValue.equals(""))
				{
					callableStatement1.setNull(14, Types.CHAR);
				}
				else
				{
					callableStatement1.setString(14, tmpValue);
				}

				//DataDefinitionIndex list
				countGFolder = parser.getNoOfFields("DataDefIndex", parser.getStartIndex("DataDefinitions",0,0), parser.getEndIndex("DataDefinitions",0,0));
				count = 0;
				index = 15;
				strBufInner = new StringBuffer(columnSize);
				strBufOutter = new StringBuffer(columnSize);
				i = 0;
				if(countGFolder > 0)
				{
					strBufInner.append(parser.getFirstValueOf("DataDefIndex"));
					strBufInner.append(",");
					
					for(i = 1; i < countGFolder; ++i)
					{
						strBufOutter = new StringBuffer(columnSize);
						strBufOutter.append(parser.getNextValueOf("DataDefIndex"));
						strBufOutter.append(",");

						length = strBufOutter.length();

						if((count + length) <= columnSize)
						{
							strBufInner.append(strBufOutter);
							count = count + length;
						}
						else
						{
							// Slot 16 is the last one for this list; further overflowing values
							// are dropped and the current chunk goes to slot 16.
							if(index == 16)
								break;
							callableStatement1.setString(index++, strBufInner.toString());
							strBufInner = new StringBuffer(columnSize);
							strBufInner.append(strBufOutter);
							count = length;
						}
					}
					
					strBufInner.append("-1");
					callableStatement1.setString(index++, strBufInner.toString());
				}
				
				if(index<17)
				{
					while(index < 17)
					{
						callableStatement1.setNull(index++, Types.CHAR);					
					}
				}

				//DataDefinitionIndex
				tmpValue = parser.getValueOf("DataDefIndex");
				// Parameter 17 takes a single DataDefIndex value read without a range, separate
				// from the list above; spaces are trimmed before parsing.
				if(tmpValue.equals(""))
				{
					callableStatement1.setNull(17, Types.INTEGER);
				}
				else
				{
					callableStatement1.setInt(17, Integer.parseInt(tmpValue.trim()));
				}
				
				//Data definition criteria
				int globalSubQueryPos;
				int globalSubQueryEnd = 0;
				int globalQueryPos = parser.getStartIndex("DataDefCriterion", 0, 0);
				int globalIndexEnd = parser.getEndIndex("DataDefCriterion", 0, 0);
				int globalQueryCount = parser.getNoOfFields("DataDefCriteria", globalQueryPos, globalSubQueryEnd);
				StringBuffer dataDef = new StringBuffer(255);
				
				// Each criterion becomes DataDefIndex, IndexId, Operator, IndexValue and
				// JoinCondition separated by JTSConstant.Char255 and closed by
				// JTSConstant.Char252; IndexValue is escaped and its * turned into %.
				if(globalQueryCount > 0)
				{
					for(i = 0; i < globalQueryCount; ++i)
					{
						globalSubQueryPos = parser.getStartIndex("DataDefCriteria", globalSubQueryEnd, globalIndexEnd);
						globalSubQueryEnd = parser.getEndIndex("DataDefCriteria", globalSubQueryPos, globalIndexEnd);
						dataDef.append(parser.getValueOf("DataDefIndex", globalSubQueryPos, globalSubQueryEnd));
						dataDef.append(JTSConstant.Char255);
						dataDef.append(parser.getValueOf("IndexId", globalSubQueryPos, globalSubQueryEnd));
						dataDef.append(JTSConstant.Char255);
						dataDef.append(parser.getValueOf("Operator", globalSubQueryPos, globalSubQueryEnd));
						dataDef.append(JTSConstant.Char255);
						dataDef.append(parser.convertToSQLString(parser.getValueOf("IndexValue", globalSubQueryPos, globalSubQueryEnd)).replace('*','%'));
						dataDef.append(JTSConstant.Char255);
						dataDef.append(parser.getValueOf("JoinCondition", globalSubQueryPos, globalSubQueryEnd));
						dataDef.append(JTSConstant.Char252);
					}
				}

				// criteria are split into 255 character chunks over parameters 18 to 22
				String s=dataDef.toString();
				// A 600-character string goes out as 255, 255 and 90 characters in parameters 18
				// to 20, with 21 and 22 null; text beyond 1275 characters is not sent.
				for(int pos=18;pos<23;++pos)
				{
					if(s.length() > 255)
					{
						callableStatement1.setString(pos, s.substring(0,255));
						s = s.substring(255);
					}
					else if(s.length() > 0)
					{
						callableStatement1.setString(pos, s);
						s = "";
					}
					else
					{
						callableStatement1.setNull(pos, Types.CHAR);
					}
				}
				
				//Search scope
				tmpValue = parser.getValueOf("SearchScope");
				// An empty SearchScope is sent as NULL; any other value must parse as an int or
				// the call fails with -1012.
				if(tmpValue.equals(""))
				{
					callableStatement1.setNull(23, Types.INTEGER);
				}
				else
				{
					callableStatement1.setInt(23, Integer.parseInt(tmpValue));
				}
				
				//Previous Folder list
				index=24;
				// The comma-separated PrevFolderList is re-chunked into slots 24 to 28 with the
				// same -1 suffix as the other lists.
				String tmpValue1 = parser.getValueOf("PrevFolderList");
				StringTokenizer prevFolderList=new StringTokenizer(tmpValue1, ",");
				strBufInner = new StringBuffer(columnSize);

				if(prevFolderList.hasMoreElements())
				{
					while(prevFolderList.hasMoreElements())
					{
						String str = prevFolderList.nextToken();
						
						String strTemp = strBufInner.toString() + str;
						// The fit test measures the chunk plus the new token without its comma and
						// needs fewer than 255 characters.
						if(strTemp.length() < 255)
						{
							strBufInner.append(str).append(",");
						}
						else
						{
							// Slot 28 is the last; once it is next and a token does not fit, the
							// remaining tokens are dropped.
							if(index == 28)
								break;
							callableStatement1.setString(index++, strBufInner.toString());
							strBufInner = new StringBuffer(columnSize);
							strBufInner.append(str).append(",");
						}
					}
					strBufInner.append("-1");
					callableStatement1.setString(index++, strBufInner.toString());
				}
				if(index<29)
				{
					while(index < 29)
					{
						callableStatement1.setNull(index++, Types.CHAR);					
					}
				}

				//Order by field
				String orderByName = new String();
				tmpValue = parser.getValueOf("OrderBy");
				if(!tmpValue.equals(""))
				{
					int orderByField = Integer.parseInt(tmpValue);
					switch(orderByField)
					{
						case 1: orderByName = "FolderIndex";
							break;
						case 2: orderByName = "Name";
							break;
						case 3: orderByName = "Owner";  
							break;
						case 4: orderByName = "CreatedDatetime";
							break;
						case 5: orderByName = "RevisedDateTime";
							break;
						case 6: orderByName = "AccessedDateTime";
							break;
						case 7: orderByName = "DataDefinitionIndex";
							break;
						case 8: orderByName = "FolderType";
							break;
						case 9: orderByName = "FolderLock";
							break;
						case 10: orderByName = "ExpiryDateTime";
							break;
						case 11: orderByName = "FinalisedFlag";
							break;
						default: orderByName = "FolderIndex";
							break;
					}
				}
				if(!orderByName.equals(""))
					callableStatement1.setString(29, orderByName);
				else
					callableStatement1.setNull(29, Types.CHAR);

				tmpValue = parser.getValueOf("SortOrder");
				if(!tmpValue.equals(""))
				{ 
					// Only the first character of SortOrder is sent.
					callableStatement1.setString(30, String.valueOf(tmpValue.charAt(0)));
				}
				else
				{
					callableStatement1.setNull(30, Types.CHAR);
				}

				tmpValue = parser.getValueOf("ReferenceFlag");
				// Character 0 marks an absent flag; a present flag is sent as its first character
				// followed by a space, so "Y" becomes "Y ".
				char chReferenceFlag;
				if(tmpValue.equals(""))
				{
					chReferenceFlag = 0;
				}
				else
				{
					chReferenceFlag = (tmpValue.charAt(0));
				}
				if(chReferenceFlag != 0)
				{
					callableStatement1.setString(31, String.valueOf(chReferenceFlag)+" ");
				}
				else
				{
					callableStatement1.setNull(31, Types.CHAR);
				}

				//Start From
				short sStartFrom = Short.parseShort(parser.getValueOf("StartFrom"));
				// StartFrom is parsed as a short with no empty check, so it must be present and
				// between -32768 and 32767; zero or negative values are sent as NULL.
				if(sStartFrom > 0)
				{
					callableStatement1.setShort(32, sStartFrom);
				}
				else
				{
					callableStatement1.setNull(32, Types.INTEGER);
				}

				// Also required and parsed as a short, with the same range.
				short sNoOfRecordsToFetch = Short.parseShort(parser.getValueOf("NoOfRecordsToFetch"));
				
				// To limit the records fetched with the batchsize in one go.
				int iNoOfRecordsToFetch = (sNoOfRecordsToFetch < DatabaseTransactionServer.batchSize ? sNoOfRecordsToFetch : DatabaseTransactionServer.batchSize);
		
				//No of records to fetch
				if(iNoOfRecordsToFetch > 0)
				{
					// The requested count is capped at DatabaseTransactionServer.batchSize: asking
					// for 500 with a batch size of 100 sends 100. A count of zero or less sends
					// NULL.
					callableStatement1.setInt(33, iNoOfRecordsToFetch);
				}
				else
				{
					callableStatement1.setNull(33, Types.INTEGER);
				}

				// Kept after binding because it decides later whether the maximum-hit-count result
				// set is read.
				char chRetrieveMaxCount = 0;
				tmpValue = parser.getValueOf("MaximumHitCountFlag");
				if(tmpValue.equals(""))
				{
					chRetrieveMaxCount = 0;
				}
				else
				{
					chRetrieveMaxCount = (tmpValue.charAt(0));
				}
				if(chRetrieveMaxCount != 0)
				{
					callableStatement1.setString(34, chRetrieveMaxCount+" ");
				}  
				else
				{
					callableStatement1.setNull(34, Types.CHAR);
				} 

				tmpValue = parser.getValueOf("FolderType");
				char chFolderType = 0;
				if(tmpValue.equals(""))
				{
					chFolderType = 0;
				}
				else
				{
					chFolderType = (tmpValue.charAt(0));
				}
				// Unlike ReferenceFlag and MaximumHitCountFlag, FolderType is sent without a
				// trailing space.
				if(chFolderType != 0) 
				{
					callableStatement1.setString(35, String.valueOf(chFolderType)); 
				}  
				else
				{
					callableStatement1.setNull(35, Types.CHAR);
				} 

				//Global index criteria
				int globalIndexPos = parser.getStartIndex("GlobalIndexCriterion", 0, 0);
				globalIndexEnd = parser.getEndIndex("GlobalIndexCriterion", 0, 0);
				globalQueryCount = parser.getNoOfFields("GlobalIndexCriteria", globalIndexPos, globalIndexEnd);
				
				// Slots 36 to 40 receive the global index criteria.
				int iGlobalStart = 36;
				StringBuffer queryNodeInfo1 = null;
				// Each criterion is written as IndexType=IndexId, Char255, Operator, Char255,
				// IndexValue, Char248, JoinCondition and Char252. Whenever the buffer reaches 255
				// characters, its first 255 go to the next slot and the rest stays buffered for
				// the following criterion.
				if(globalQueryCount>0)
				{
					queryNodeInfo1 = new StringBuffer(255);
					while(globalQueryCount-->0)
					{
						globalSubQueryPos = parser.getStartIndex("GlobalIndexCriteria", globalSubQueryEnd, globalIndexEnd);
						globalSubQueryEnd = parser.getEndIndex("GlobalIndexCriteria", globalSubQueryPos, globalIndexEnd);
						queryNodeInfo1.append(parser.getValueOf("IndexType", globalSubQueryPos, globalSubQueryEnd));
						queryNodeInfo1.append("=");
						queryNodeInfo1.append(parser.getValueOf("IndexId", globalSubQueryPos, globalSubQueryEnd));
						queryNodeInfo1.append(JTSConstant.Char255);
						queryNodeInfo1.append(parser.getValueOf("Operator", globalSubQueryPos, globalSubQueryEnd));
						queryNodeInfo1.append(JTSConstant.Char255);
						queryNodeInfo1.append(parser.convertToSQLString(parser.getValueOf("IndexValue", globalSubQueryPos, globalSubQueryEnd)).replace('*','%'));
						queryNodeInfo1.append(JTSConstant.Char248);
						queryNodeInfo1.append(parser.getValueOf("JoinCondition", globalSubQueryPos, globalSubQueryEnd));
						queryNodeInfo1.append(JTSConstant.Char252);
						
						String valSet = queryNodeInfo1.toString();

						// At most one chunk is emitted per criterion, and only while a slot below
						// 41 is free.
						if(valSet.length() >= 255 && iGlobalStart < 41)
						{
							try 
							{
								callableStatement1.setString(iGlobalStart++, valSet.substring(0, 255));
								queryNodeInfo1 = new StringBuffer(255);
								queryNodeInfo1.append(valSet.substring(255));
							} 
							catch ( StringIndexOutOfBoundsException se) 
							{
								queryNodeInfo1 = new StringBuffer(255);
							}
						}
					}
				}
						
				// Leftover text after the loop goes to the next free slot and slots still unused
				// become NULL; if all five were filled, the leftover is not sent.
				if (iGlobalStart < 41)
				{
					if (queryNodeInfo1 != null && queryNodeInfo1.length()>0) // to handle single qry node
					{ 
						callableStatement1.setString(iGlobalStart++, queryNodeInfo1.toString());
					}
					
					while(iGlobalStart < 41)
					{
						callableStatement1.setNull(iGlobalStart++, Types.CHAR);
					}
				}
				
				//Show Content
				String tmpValue3 = parser.getValueOf("DataAlsoFlag");
				// Defaults to N; its first character later decides whether the data-field result
				// set is read.
				String strData = "N";
				
				if(!tmpValue3.equals(""))
					strData = tmpValue3;
				else
					strData = "N";
				
				callableStatement1.setString(41, strData);
				char cDataAlsoFlag = strData.charAt(0);
		
				//Show Path
				String tmpValue2 = parser.getValueOf("ShowPath");
				String strPath = "N";
				
				if(!tmpValue2.equals(""))
					strPath = String.valueOf(tmpValue2.charAt(0));
				else
					strPath = "N";

				callableStatement1.setString(42, strPath);

				tmpValue = parser.getValueOf("SearchLockedFolder");
				if(tmpValue.equals(""))
					callableStatement1.setNull(43, Types.CHAR);
				else
					callableStatement1.setString(43, String.valueOf(tmpValue) );
	
				// An empty IncludeTrashFlag defaults to Y, so parameter 44 is never bound as NULL.
				tmpValue = parser.getValueOf("IncludeTrashFlag");
				if(tmpValue.equals(""))
					tmpValue = "Y";
				if(tmpValue.equals(""))
					callableStatement1.setNull(44, Types.CHAR);
				else
					callableStatement1.setString(44, tmpValue.trim());

				tmpValue = parser.getValueOf("SortDDTfield");
				if(tmpValue.equals(""))
					callableStatement1.setNull(45, Types.CHAR);
				else
					callableStatement1.setString(45, String.valueOf(tmpValue));

				tmpValue = parser.getValueOf("ReportFlag");
				String strReportFlag = "N"; 
				
				if(!tmpValue.equals(""))
					strReportFlag = tmpValue;
				callableStatement1.setString(46, strReportFlag.trim());
				// The first character of ReportFlag selects the mode: Y or y writes a report file,
				// and any other value builds the XML folder list.
				char cReportFlag = strReportFlag.charAt(0);
				// The report batch size comes from server properties, not from the request.
				callableStatement1.setInt(47, ServerProperty.getReference().getReportBatchSize());
												
				// The Timeout value is set in the Callable Statement Object. The processing time exceeding this value throws an exception.
				if(cReportFlag == 'Y' || cReportFlag == 'y')								
				{
					// Report runs use the report timeout; other searches use the timeout
					// configured for the request's CabinetName.
					callableStatement1.setQueryTimeout(ServerProperty.getReference().getReportQueryTimeout());
				}
				else
				{
					callableStatement1.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
				}
				// The procedure returns several result sets, read strictly in order with
				// getMoreResults: status, header line, folder rows, counts, then an optional
				// maximum hit count and optional data-field rows. Skipping one would shift every
				// later read.
				callableStatement1.execute();
				ResultSet rsOpenCabinet = null;
				int iState = 0;

				// First ResultSet object which gets the status code of the stored procedure
				rsOpenCabinet = callableStatement1.getResultSet();
				// A missing or empty first result set leaves iState at 0, which is handled as
				// success.
				if (rsOpenCabinet != null && rsOpenCabinet.next())       
					iState = rsOpenCabinet.getInt(1); 

				if(rsOpenCabinet != null)
				{
					rsOpenCabinet.close();
					rsOpenCabinet=null;
				}

				outputXml = new StringBuffer(500);
				outputXml.append(generator.createOutputFile("NGOSearchFolder"));
		
				// -50112 is written as status 0, but being negative it still takes the branch
				// below, which writes an Error element and no folder list.
				if(iState == -50112) // reported as a successful status
					outputXml.append(generator.writeValueOf("Status","0"));
				else
					outputXml.append(generator.writeValueOf("Status",String.valueOf(iState)));
		
				if(iState<0)
					outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(iState,con,iUserDbIndex)));
				else
				{
					String strHeader = "";
					// The second result set holds a single header string, used as the first line
					// of a report file.
					if (callableStatement1.getMoreResults())
					{
						rsOpenCabinet = callableStatement1.getResultSet();
						if(rsOpenCabinet.next())
							strHeader = rsOpenCabinet.getString(1);
					}
				 
					if(rsOpenCabinet != null)
					{
						rsOpenCabinet.close();
						rsOpenCabinet = null ;
					}
					// An empty ReportType defaults to xls; the value also becomes the report file
					// extension.
					String reportType = parser.getValueOf("ReportType").trim().toLowerCase();
                    
					if(reportType.equals(""))
						reportType = "xls";

					if(reportType.equalsIgnoreCase("csv"))
					{
						strSeparator = ",";
						// The header comes tab separated, so for csv its tabs are turned into
						// commas to match the row separator.
						strHeader=strHeader.replace('\t',',');					
					}
					if(cReportFlag != 'Y' && cReportFlag != 'y')
					{
						outputXml.append("<Folders>\n");
					
						// The third result set has one row per folder, each written as a Folder
						// element.
						if(callableStatement1.getMoreResults())
						{
							rsOpenCabinet = callableStatement1.getResultSet();
							while(rsOpenCabinet.next())
							{
								outputXml.append("<Folder>\n");
								// FolderIndex 
								outputXml.append(generator.writeValueOf("FolderIndex",String.valueOf(rsOpenCabinet.getInt(1))));

								// ParentFolderIndex 
								outputXml.append(generator.writeValueOf("ParentFolderIndex",String.valueOf(rsOpenCabinet.getInt(2))));

								// FolderName 
								String strValue = rsOpenCabinet.getString(3);
								// wasNull is checked before trim so a SQL NULL column passes null
								// to writeValueOf instead of raising a NullPointerException.
								outputXml.append(generator.writeValueOf("FolderName",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// OwnerIndex 
								outputXml.append(generator.writeValueOf("OwnerIndex",String.valueOf(rsOpenCabinet.getInt(4))));

								// CreationDateTime 
								strValue = rsOpenCabinet.getString(5);
								outputXml.append(generator.writeValueOf("CreationDateTime",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// RevisedDateTime 
								strValue = rsOpenCabinet.getString(6);
								outputXml.append(generator.writeValueOf("RevisedDateTime",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// AccessDateTime 
								strValue = rsOpenCabinet.getString(7);
								outputXml.append(generator.writeValueOf("AccessDateTime",rsOpenCabinet.wasNull()?null:strValue.trim()));
									
								outputXml.append("<DataDefinition>\n");
								// DataDefIndex 
								outputXml.append(generator.writeValueOf("DataDefIndex",String.valueOf(rsOpenCabinet.getInt(8))));
								// Offset just before the DataDefinition closing tag; DataDefName
								// and later the Fields block are inserted here so they end up
								// inside that element.
								int iDataDefEndIndex = outputXml.length();
								outputXml.append("</DataDefinition>\n");

								// AccessType 
								strValue = rsOpenCabinet.getString(9);
								outputXml.append(generator.writeValueOf("AccessType",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// ImageVolumeIndex
								outputXml.append(generator.writeValueOf("ImageVolumeIndex",String.valueOf(rsOpenCabinet.getInt(10))));

								// FolderType 
								strValue = rsOpenCabinet.getString(11);
								outputXml.append(generator.writeValueOf("FolderType",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// FolderLock 
								strValue = rsOpenCabinet.getString(12);
								outputXml.append(generator.writeValueOf("FolderLock",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// Location 
								strValue = rsOpenCabinet.getString(14);
								// Column 13 is not read; Location comes from column 14, and
								// columns 19 and 23 are skipped further on.
								outputXml.append(generator.writeValueOf("Location",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// DeletedDateTime 
								strValue = rsOpenCabinet.getString(15);
								outputXml.append(generator.writeValueOf("DeletedDateTime",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// VersionFlag 
								strValue = rsOpenCabinet.getString(16);
								outputXml.append(generator.writeValueOf("VersionFlag",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// ExpiryDateTime 
								strValue = rsOpenCabinet.getString(17);
								outputXml.append(generator.writeValueOf("ExpiryDateTime",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// Comment 
								strValue = rsOpenCabinet.getString(18);
								outputXml.append(generator.writeValueOf("Comment",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// ACL 
								strValue = rsOpenCabinet.getString(20);
								outputXml.append(generator.writeValueOf("ACL",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// FinalizedFlag
								strValue = rsOpenCabinet.getString(21);
								outputXml.append(generator.writeValueOf("FinalizedFlag",rsOpenCabinet.wasNull()?null:strValue.trim()));
								
								// FinalizedDateTime 
								strValue = rsOpenCabinet.getString(22);
								outputXml.append(generator.writeValueOf("FinalizedDateTime",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// ACLMoreFlag 
								strValue = rsOpenCabinet.getString(24);
								outputXml.append(generator.writeValueOf("ACLMoreFlag", rsOpenCabinet.wasNull()?null:strValue.trim()));
									
								// LoginUserRights 
								strValue = rsOpenCabinet.getString(25);
								outputXml.append(generator.writeValueOf("LoginUserRights", rsOpenCabinet.wasNull()?null:strValue.trim()));

								// ReferenceFlag 
								strValue = rsOpenCabinet.getString(26);
								outputXml.append(generator.writeValueOf("ReferenceFlag",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// USER_FULL_NAME 
								strValue = rsOpenCabinet.getString(27);
								outputXml.append(generator.writeValueOf("Owner",rsOpenCabinet.wasNull()?null:strValue.trim()));

								//  LockByUser 
								strValue = rsOpenCabinet.getString(28);
								outputXml.append(generator.writeValueOf("LockByUser",rsOpenCabinet.wasNull()?null:strValue.trim()));

								//  FinalizedBy 
								strValue = rsOpenCabinet.getString(29);
								outputXml.append(generator.writeValueOf("FinalizedBy",rsOpenCabinet.wasNull()?null:strValue.trim()));

								// DataDefName is inserted inside the DataDefinition element
								String strDataDefName = rsOpenCabinet.getString(30);
								strDataDefName = rsOpenCabinet.wasNull()?null:strDataDefName.trim();
								// Inserting shifts everything after the offset. The offset is then
								// advanced by the name length plus 27 characters of markup, so a
								// later Fields block lands after DataDefName; a null name leaves
								// it unchanged.
								outputXml.insert(iDataDefEndIndex,generator.writeValueOf("DataDefName",strDataDefName));
								iDataDefEndIndex+=(strDataDefName!=null?(strDataDefName.length()+27):0);

								// Column 31 is the folder's sequence number, the key under which
								// this offset is stored and later looked up as 1 to noOfRecs.
								int detailIndex = rsOpenCabinet.getInt(31);

								// FolderPath
								strValue = rsOpenCabinet.getString(32);
								outputXml.append(generator.writeValueOf("FolderPath",rsOpenCabinet.wasNull()?null:strValue.trim()));

								outputXml.append("</Folder>\n");
								// position where the data fields of this row are inserted later
								ddtLengthHt.put(new Integer(detailIndex),new Integer(iDataDefEndIndex));
							}
						}
						if(rsOpenCabinet != null)
						{
							rsOpenCabinet.close();
							rsOpenCabinet = null ;
						}
					}	
					else
					{
						// Report
						final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy hh:mma");

						StringBuffer reportFileName = new StringBuffer();
						// Reports are written to SystemReports under the process working
						// directory, created on first use.
						reportFileName.append(System.getProperty("user.dir"));

						File reportFileDir = new File(reportFileName.toString(), "SystemReports");
						if(!reportFileDir.exists())
							reportFileDir.mkdir();

						reportFileName.append(File.separatorChar).append("SystemReports");
						reportFileName.append(File.separatorChar);

						GregorianCalendar calendar = new GregorianCalendar();
						// Calendar.MONTH is zero-based, so 1 is added to it. Seconds and
						// milliseconds are apart, so second 7 and millisecond 45 give "7-45".
						String str =   "" + calendar.get(Calendar.YEAR)
										+ "-"
										+ (calendar.get(Calendar.MONTH) + 1)
										+ "-"
										+ calendar.get(Calendar.DATE)
										+ "-"
										+ calendar.get(Calendar.HOUR_OF_DAY)
										+ "-"
										+ calendar.get(Calendar.MINUTE)
										+ "-"
										+ calendar.get(Calendar.SECOND)
										+ "-"
										+ calendar.get(Calendar.MILLISECOND);

						// The file name combines the timestamp text, the user database index and
						// the ReportType as extension.
						reportName = reportFileName.toString() + "Omni_SearchReport_" + str + "_" + iUserDbIndex + "." + reportType;

						File reportFile = new File(reportName);
						// Comparing the canonical parent with SystemReports rejects any ReportType
						// that would place the file elsewhere, such as one containing a path
						// separator; the IllegalArgumentException ends as code -1000.
						File reportParentDir = reportFile.getCanonicalFile().getParentFile();
						if(reportParentDir == null || !reportParentDir.equals(reportFileDir.getCanonicalFile()))
							throw new IllegalArgumentException("Invalid ReportType : " + reportType);

						// The file uses the server's configured charset. The header and an empty
						// line are written first; folder rows stay in folderRowBuffer until data
						// fields have been added to them.
						bWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFile),DatabaseTransactionServer.charSet),reportStringLength);
						bWriter.write(strHeader, 0, strHeader.length());        
						bWriter.newLine();
						bWriter.newLine();
						bWriter.flush();
						iNoOfRecordsFetched = 0;
						folderRowBuffer = new StringBuffer();
						if(callableStatement1.getMoreResults())
						{
							rsOpenCabinet = callableStatement1.getResultSet();
							//to fetch the number of sub folders of each folder selected
							pStmtFolderCount = con.prepareCall("SELECT Count(FolderIndex) FROM PDBFOLDER WHERE ParentFolderIndex = ? ");

							// Each folder becomes one row of quoted values: name, path, owner
							// name, three formatted dates, subfolder count and data definition
							// name.
							while(rsOpenCabinet.next())
							{
								iNoOfRecordsFetched++;
								/* FolderIndex */
								int iFIndex = rsOpenCabinet.getInt(1);
								
								/* FolderName */
								String strFirstFolder = rsOpenCabinet.getString(3);
								strFirstFolder = rsOpenCabinet.wasNull()?"":"\""+strFirstFolder.trim()+"\"";
								folderRowBuffer.append(strFirstFolder).append(strSeparator);
						
								/* FolderPath */
								strFirstFolder = rsOpenCabinet.getString(32);
								strFirstFolder = rsOpenCabinet.wasNull() ? "" : ("\""+strFirstFolder.trim()+"\"");
								folderRowBuffer.append(strFirstFolder).append(strSeparator);
						
								/* User Name */
								strFirstFolder = rsOpenCabinet.getString(27);
								strFirstFolder = rsOpenCabinet.wasNull()?"":("\""+strFirstFolder.trim()+"\"");
								folderRowBuffer.append(strFirstFolder).append(strSeparator);
						
								/* CreationDateTime */
								Timestamp ts = rsOpenCabinet.getTimestamp(5);
								// Timestamps use the MMM dd yyyy hh:mma pattern; a null timestamp
								// gives an empty field.
								strFirstFolder = ts == null ? "" : sdf.format(new Date(ts.getTime()));
								strFirstFolder = rsOpenCabinet.wasNull()?"":("\""+strFirstFolder.trim()+"\"");
								folderRowBuffer.append(strFirstFolder).append(strSeparator);
							
								/* RevisedDateTime */
								ts = rsOpenCabinet.getTimestamp(6);
								strFirstFolder = ts == null ? "" : sdf.format(new Date(ts.getTime()));
								strFirstFolder = rsOpenCabinet.wasNull()?"":("\""+strFirstFolder.trim()+"\"");
								folderRowBuffer.append(strFirstFolder).append(strSeparator);
							
								/* AccessDateTime */
								ts = rsOpenCabinet.getTimestamp(7);
								strFirstFolder = ts == null ? "" : sdf.format(new Date(ts.getTime()));
								strFirstFolder = rsOpenCabinet.wasNull()?"":("\""+strFirstFolder.trim()+"\"");
								folderRowBuffer.append(strFirstFolder).append(strSeparator);

								//now fetches the no of sub folders
								pStmtFolderCount.setInt(1,iFIndex);
								// One count query per folder row against PDBFOLDER by
								// ParentFolderIndex gives the subfolder count, reusing the
								// prepared statement.
								ResultSet rsFolderCount=pStmtFolderCount.executeQuery();
								if(rsFolderCount!=null)
								{
									if(rsFolderCount.next())
									{
										iCount=rsFolderCount.getInt(1);
										rsFolderCount.close();
									}
								}
								else
								{
									iCount = 0;
								}
								strFirstFolder =String.valueOf(iCount);
								strFirstFolder = rsOpenCabinet.wasNull()?"":("\""+strFirstFolder.trim()+"\"");
								folderRowBuffer.append(strFirstFolder).append(strSeparator);
									
								strFirstFolder = rsOpenCabinet.getString(30);
								strFirstFolder = rsOpenCabinet.wasNull()?"":("\""+strFirstFolder.trim()+"\"");
								folderRowBuffer.append(strFirstFolder);
								// The offset is taken before the newline, so data field values
								// inserted here later extend the same row.
								int rowLength = folderRowBuffer.length();
								// position where the data fields of this row are inserted later
								folderRowsMap.put(new Integer(iNoOfRecordsFetched), new Integer(rowLength));	
								folderRowBuffer.append("\n");
							}
						}
					}

					// Fourth result set: column 1 is the number of folders returned, which also
					// bounds the data-field loop below, and column 2 the total match count, read
					// as a short.
					if(callableStatement1.getMoreResults())
					{
						rsOpenCabinet = callableStatement1.getResultSet();
						if(rsOpenCabinet.next())
						{
							noOfRecs=rsOpenCabinet.getInt(1);
							if(cReportFlag == 'N' || cReportFlag == 'n')
							{
								outputXml.append(generator.writeValueOf("noOfRecordsFetched",String.valueOf(noOfRecs)));
								outputXml.append(generator.writeValueOf("TotalNoOfRecords",String.valueOf(rsOpenCabinet.getShort(2))));
							}
						}
					}
						
					if(rsOpenCabinet != null)
					{
						rsOpenCabinet.close();
						rsOpenCabinet = null ;
					}
					
					if(cReportFlag == 'N' || cReportFlag == 'n')
					{
						// The maximum hit count set is read only in XML mode and only when
						// MaximumHitCountFlag starts with Y or y.
						if((chRetrieveMaxCount=='Y'||chRetrieveMaxCount=='y') && callableStatement1.getMoreResults())
						{
							rsOpenCabinet = callableStatement1.getResultSet();
							if(rsOpenCabinet.next())
							{
								outputXml.append(generator.writeValueOf("MaximumHitCount",String.valueOf(rsOpenCabinet.getInt(1))));
							}
						}
						if(rsOpenCabinet != null)
						{
							rsOpenCabinet.close();
							rsOpenCabinet = null ;
						}  
					}

					if(cDataAlsoFlag == 'Y' || cDataAlsoFlag == 'y')
					{
						boolean ddtFlag = false;
						// Data-field rows carry folder sequence number, document index, data
						// definition index, field index and a packed value. Consecutive rows with
						// the same folder number form one ddtFieldsHt entry, so rows are expected
						// to arrive grouped by folder.
						if(callableStatement1.getMoreResults())
						{
							rsOpenCabinet = callableStatement1.getResultSet();
							
							int docIndex=0;
							int folderIndex=0;
							int ddtIndex=0;
							ddtFieldsHt.clear();
							StringBuffer fieldValue=new StringBuffer(255),fieldName=new StringBuffer(255);
						
							while(rsOpenCabinet.next())
							{
								ddtFlag = true;
								int folderIndexValue = rsOpenCabinet.getInt(1);	
								int docIndexValue = rsOpenCabinet.getInt(2);
								int ddtIndexValue = rsOpenCabinet.getInt(3);
								int fieldIndex = rsOpenCabinet.getInt(4);
								String value = rsOpenCabinet.getString(5);

								if(folderIndexValue != folderIndex)
								{
									// Folder number 0 means no group has started yet, so nothing
									// is stored for it.
									if(folderIndex!=0)
									{
										// The finished entry starts with docIndex, ddtIndex and
										// the column list, followed by the collected values.
										// substring(1) removes the leading comma: fields 3 and 5
										// give "Field_3,Field_5".
										fieldValue.insert(0, docIndex + JTSConstant.Char255 + ddtIndex + JTSConstant.Char255 + fieldName.toString().substring(1) + JTSConstant.Char255);
										ddtFieldsHt.put(new Integer(folderIndex), fieldValue.toString());
										fieldValue = new StringBuffer(255);
										fieldName = new StringBuffer(255);
									}
									folderIndex = folderIndexValue;
									ddtIndex = ddtIndexValue;
									docIndex = docIndexValue;
								}
								// Each value ends with a Char255 separator; the reading loop later
								// takes eight tokens per field, in the order IndexId, IndexName,
								// IndexType, IndexLength, IndexFlag, UsefulInfoFlag,
								// UsefulInfosize and IndexAttribute.
								fieldValue.append(value.trim() + JTSConstant.Char255);
								fieldName.append(",Field_"+fieldIndex);
							}
							// Stores the last group, which has no later folder change to flush it.
							if(folderIndex!=0 && fieldValue.length() != 0)
							{
								fieldValue.insert(0, docIndex + JTSConstant.Char255 + ddtIndex + JTSConstant.Char255 + fieldName.toString().substring(1) + JTSConstant.Char255);
								ddtFieldsHt.put(new Integer(folderIndex), fieldValue.toString());
							}
						}
						// The procedure statement is closed and nulled here, so the finally block
						// does not close it again.
						callableStatement1.close();
						callableStatement1=null;

						if(ddtFlag==true)
						{
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd yyyy");
							int folderCount = 0;
							int dataDefRowOffset = 0;
							stmtDataFields=con.createStatement();
							int offSet = 0;
							// Folders are visited in sequence order 1 to noOfRecs. Each insertion
							// shifts later text, so offSet (XML) or offSet1 (report) adds up the
							// inserted lengths and is added to each stored offset; this holds only
							// while offsets increase with the sequence number.
							while(folderCount < noOfRecs)
							{
								folderCount++;
								if(ddtFieldsHt.containsKey(new Integer(folderCount)))
								{
									String dataString = (String)ddtFieldsHt.get(new Integer(folderCount));
									StringTokenizer dataSTStr = new StringTokenizer(dataString, JTSConstant.Char255);
									// Tokens come out in the order they were packed: document
									// index, data definition index, then the column list used in
									// the SELECT below.
									int folddocIndex = Integer.parseInt(dataSTStr.nextToken());//Folddoc index value
									int ddtIndex = Integer.parseInt(dataSTStr.nextToken());//dataDefIndex
									if(cReportFlag != 'Y' && cReportFlag != 'y')
										dataDefRowOffset = ((Integer)ddtLengthHt.get(new Integer(folderCount))).intValue();
									else
										folderRowOffset = ((Integer)folderRowsMap.get(new Integer(folderCount))).intValue();

									// The column list and table suffix come from the data-field
									// result set; only the first row matching the folder's
									// FolddocIndex with FoldDocFlag F is used.
									ResultSet rsDataFields = stmtDataFields.executeQuery("SELECT " + dataSTStr.nextToken() + " FROM DDT_" + ddtIndex + " WHERE FolddocIndex  = " + folddocIndex + " AND FoldDocFlag = 'F'");
								
									if(rsDataFields != null && rsDataFields.next())
									{
										StringBuffer fieldValueFromDdt = new StringBuffer(255);
										fieldValueFromDdt.append("<Fields>\n");
										String folderRow = "";
										
										// Each pass consumes eight descriptor tokens for one
										// field.
										while(dataSTStr.hasMoreTokens())
										{
											if(cReportFlag != 'Y' && cReportFlag != 'y')
											{
												fieldValueFromDdt.append("<Field>\n");
												String fname = dataSTStr.nextToken();
												fieldValueFromDdt.append(generator.writeValueOf("IndexId", fname));
												fieldValueFromDdt.append(generator.writeValueOf("IndexName", dataSTStr.nextToken()));
												String indexType = dataSTStr.nextToken();
												fieldValueFromDdt.append(generator.writeValueOf("IndexType", indexType));
												fieldValueFromDdt.append(generator.writeValueOf("IndexLength", dataSTStr.nextToken()));
												fieldValueFromDdt.append(generator.writeValueOf("IndexFlag", dataSTStr.nextToken()));
												fieldValueFromDdt.append(generator.writeValueOf("UsefulInfoFlag", dataSTStr.nextToken()));
												fieldValueFromDdt.append(generator.writeValueOf("UsefulInfosize", dataSTStr.nextToken()));
												fieldValueFromDdt.append(generator.writeValueOf("IndexAttribute", dataSTStr.nextToken()));

												//text fields are read as character streams
												if(indexType.equalsIgnoreCase("T"))
												{
													// Text fields are read through a character stream in
													// 512-character blocks until read returns -1.
													Reader in1 = rsDataFields.getCharacterStream("Field_"+fname);
													if(in1 != null)
													{
														StringBuffer tempArray = new StringBuffer(1000);
														while(true)
														{
															char[] charArray = new char[512];
															int charsRead = (short) in1.read(charArray);
															if(charsRead == -1)
															{
																in1.close();
																fieldValueFromDdt.append(generator.writeValueOf("IndexValue", tempArray.toString()));
																break;
															}
															tempArray.append(charArray, 0, charsRead);
														}
													}
												}
												else if(indexType.equalsIgnoreCase("F"))
												{
													// Float values are formatted by writefloatValue.
													fieldValueFromDdt.append(generator.writefloatValue("IndexValue", rsDataFields.getString("Field_"+fname)));
												}
												else
												{
													fieldValueFromDdt.append(generator.writeValueOf("IndexValue", rsDataFields.getString("Field_"+fname)));
												}
												fieldValueFromDdt.append("</Field>\n");
											}
											else
											{
												// Report rows need only IndexId and IndexType; the
												// other six descriptor tokens are read and discarded
												// to keep the tokenizer aligned.
												String fname = dataSTStr.nextToken();
												dataSTStr.nextToken();
												String indexType = dataSTStr.nextToken();
												dataSTStr.nextToken();
												dataSTStr.nextToken();
												dataSTStr.nextToken();
												dataSTStr.nextToken();
												dataSTStr.nextToken();
												String fieldValueForReport = "";

												if(indexType.equalsIgnoreCase("T"))
												{
													Reader in1 = rsDataFields.getCharacterStream("Field_"+fname);
													if(in1 != null)
													{
														StringBuffer tempArray = new StringBuffer(1000);
														while(true)
														{
															char[] charArray = new char[512];
															int charsRead = (short) in1.read(charArray);
															if(charsRead == -1)
															{
																in1.close();
																fieldValueForReport = tempArray.toString();
																break;
															}
															tempArray.append(charArray, 0, charsRead);
														}
													}
												}
												else if(indexType.equalsIgnoreCase("F"))
												{
													String fetchValueStr = rsDataFields.getString("Field_"+fname);
													if(fetchValueStr!=null&&!fetchValueStr.equalsIgnoreCase(""))
													{
														String temp1 = generator.writefloatValue("IndexValue", fetchValueStr);
														// The formatted number is cut out of the generated
														// element: 12 is the length of "<IndexValue>", so
														// only the text between the opening and closing tags
														// is kept.
														fieldValueForReport = temp1.substring(temp1.indexOf("<IndexValue>")+12,temp1.indexOf("</IndexValue>"));
													}
													else
														fieldValueForReport = "";
												}
												else if(indexType.equalsIgnoreCase("D"))
												{
													// Date fields use the MMM dd yyyy pattern, or an
													// empty value for NULL.
													fieldValueForReport = rsDataFields.getDate("Field_"+fname) == null ? "" : simpleDateFormat.format(rsDataFields.getDate("Field_"+fname));
												}
												else
													fieldValueForReport = rsDataFields.getString("Field_"+fname);

												//reportfile logic
												if(rsDataFields.wasNull())
													folderRow = folderRow + strSeparator+"\"\"";
												else
													folderRow = folderRow + strSeparator+"\""+fieldValueForReport.trim()+"\"";
											}
										}	
										
										fieldValueFromDdt.append("</Fields>\n");
			
										if(cReportFlag != 'Y' && cReportFlag != 'y')
										{
											// Fields go at the saved DataDefinition offset plus
											// all text inserted for earlier folders.
											outputXml.insert((dataDefRowOffset + offSet), fieldValueFromDdt);
											offSet += fieldValueFromDdt.length();
										}
										else
										{
											// Values are appended at the end of the saved row,
											// before its newline, with earlier insertions added to
											// the offset.
											folderRowBuffer.insert((folderRowOffset + offSet1), folderRow);
											offSet1 += (folderRow).length();
										}
									}
								}
							}//end of while
							if(stmtDataFields!=null)
							{
								stmtDataFields.close();
								stmtDataFields = null;
							}
						}
					}
			
					// In report mode the completed rows follow the header. The writer is closed
					// and nulled so finally does not close it again, and the response names the
					// file and the number of rows.
					if(cReportFlag != 'N' && cReportFlag != 'n')
					{
						bWriter.write(folderRowBuffer.toString());
						bWriter.newLine();
						bWriter.flush();
						bWriter.close();					
						bWriter = null;
						outputXml.append(generator.writeValueOf("ReportFileName", reportName));
						outputXml.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(iNoOfRecordsFetched)));  
					}
					else
					{  
						// Closes the Folders element opened before the folder rows.
						outputXml.append("</Folders>\n");
					}
				}
									
				// Closes the response element opened by createOutputFile.
				outputXml.append(generator.closeOutputFile("NGOSearchFolder"));
		}
		catch(SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);
			iMainCode = -1003;
			// A zero vendor error code gets a message looked up from the SQL state, with the state
			// appended; otherwise the driver's message is used.
			if(sqle.getErrorCode()==0)
			{
				subMsg = new JTSSQLError(sqle.getSQLState()).getMessage() + "(SQL State : "+ sqle.getSQLState()+")";
			}
			else
			{
				subMsg = sqle.getMessage();
			}
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			// Raised by any parseInt or parseShort of a missing or non-numeric field.
			iMainCode = -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			iMainCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			// Also covers the IllegalArgumentException from the report path check and I/O failures
			// while writing the report.
			iMainCode = -1000;
			subMsg = e.toString();
		}
		catch(Error e)
		{
			// Errors are logged and reported the same way as exceptions.
			DatabaseTransactionServer.errorlog.debug("", e);
			iMainCode = -1000;
			subMsg = e.toString();
		}
		finally
		{
			// Each resource is closed in its own try so a failing close does not skip the others;
			// close errors are ignored.
			try
			{
				if(callableStatement1 != null)
				{
					callableStatement1.close();
				}
			}
			catch(Exception e)
			{}

			try
			{ 
				if(pStmtFolderCount != null)
				{
					pStmtFolderCount.close();
				}
			}
			catch(Exception e)
			{}

			try
			{
				if(stmtDataFields != null)
				{
					stmtDataFields.close();
				}
			}
			catch(Exception e)
			{}
				
			try
			{
				if(bWriter != null)
				{
					bWriter.close();
					bWriter = null;
				}
			}
			catch(Exception e)
			{}
	
			// Throwing from finally replaces the return below, so a caught failure always reaches
			// the caller as JTSException with its code and an optional message.
			if(iMainCode != 0)
				throw new JTSException(iMainCode, subMsg);
		}

		return outputXml.toString();
	}
}
