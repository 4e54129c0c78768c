/*
 * Runs an extended document search through one stored-procedure call and turns its results into
 * either an XML response or a delimited report file. execute reads each search criterion from the
 * request parser and binds it to the procedure's 58 parameters. It then reads back a status,
 * counts and cursors for documents, hits, keywords and data fields. Document XML is written first.
 * Hits, keywords and data fields are then spliced into that XML at offsets held in shared hash
 * tables, and each insertion shifts the offsets of later documents. In report mode the rows
 * collect in a buffer that receives field values the same way and is written under SystemReports.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OracleTypes;

/**
 * Declares no fields, so every value an execute call needs lives in its locals.
 */
public class NGOSearchDocumentExt extends NGOServerInterface {

	/**
	 * Builds and returns the whole response in outputBuff. A caught exception or Error is logged
	 * and mapped to retCode, and the finally block then throws JTSException, so a caller gets
	 * either a complete response or an exception. The statements, cursors and report writer opened
	 * here are closed here; the connection passed in is never closed.
	 */
	public String execute(Connection con, XMLParser sin, XMLGenerator sout) throws JTSException {
		int retCode = 0;
		String errStr = null;
		StringBuffer outputBuff = null;
        CallableStatement cstmt = null;
        PreparedStatement pstmt = null;
		// Status from out parameter 39, narrowed to short before it is written as the Status
		// element.
		short resFlag = 0;
		// Server-wide default row count, bound to parameter 21 only when the request gives no
		// NoOfRecordsToFetch.
		int batchSize = 0;
		// Holds the requested fetch count at first and is later overwritten by out parameter 40.
		// From then on it is the highest document number used when shifting offsets and when
		// walking the data-field map.
		int noOfRecs = 0;
		// Counts report rows. It keys reportOffsets and is returned as NoOfRecordsFetched in
		// report mode.
		int noOfRecsSeen = 0;
		// Stays 0 unless thumbnailAlsoFlag is present, which keeps thumbnails out of the response.
		char thumbnailAlsoFlagChar = 0;
		// Reused: a cursor column value while ISIndex is built, then the insertion point just
		// after DataDefName, then the per-document field insertion point.
		int offset = 0;
		//map1 = maps document number to the offset in the result buffer just after
		//	  its </Document> element, where hits are inserted.
		//map2 = maps document number to the offset in the result buffer just before
		//	  its </Document> element, where keywords are inserted.
		Hashtable map1 = new Hashtable();
		Hashtable map2 = new Hashtable();
		String dataDefName = null;
		// Document number of the current row, taken from column 1 in report mode and from column
		// 56 otherwise. It is the key for the offset maps.
		int docIndex = 0;
		// Reused: first the buffer length where DataDefName is inserted, then the running total of
		// characters spliced in by the hits or keywords pass.
		int len = 0;
		char thumbnailFlagChar = 0;
		//map3 = maps document number to the offset in the result buffer
		//		 just after DataDefName, at which data fields will be inserted.
		Hashtable map3 = new Hashtable();
		ResultSet rs = null;
		/*-- various variables used for report -- */
		int j = 0;					
		String filename = null;
		StringBuffer reportBuffer=null;
		BufferedWriter bw = null;
		int dataDefIndex = 0;
		String data = null;
		PreparedStatement rpstmt = null;	
		String separator = "\t";
		// Used only as the character buffer size of the report writer. Parameter 55 takes its
		// batch size from ServerProperty instead.
		int reportBatchSize = 100000;
		// Caches, per data definition index, the select list built for its DDT query, so the
		// field-type lookup runs once per definition.
		Hashtable map4 = new Hashtable();
		// Maps a report row number to the length of reportBuffer just before that row's newline,
		// where values from the data-field cursor are inserted later.
		Hashtable reportOffsets = new Hashtable();
		// Number of heading columns from out parameter 54, then doubled to give the count of
		// cursor columns that carry field data.
		int tempCount = 0;
		String data1 = null;
		PreparedStatement pstmt2 = null;
	//lastDataDefIndex stores the data definition index of the last document used 
	//	 while generating report. It can be used as a check for execution of query
	//   on ddt.  
		int lastDataDefIndex = 0;
		
		/*-------------------------------------------*/
		
		try {
			int noOfFields = 0;
			
			String reportFlag = null;
			String dataAlsoFlag=null;

			// Has 58 placeholders. Each one is bound or registered below before execute, and the
			// positions must match the procedure's parameter order.
			cstmt = con.prepareCall("{call PRTSearchDocument1(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			// parseInt throws NumberFormatException on an empty or non-numeric UserDBId, and the
			// catch turns that into -1012.
			int userDbId = Integer.parseInt(sin.getValueOf("UserDBId"));
			cstmt.setInt(1, userDbId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			String lookInFolder = null;
			noOfFields = sin.getNoOfFields("LookInFolder");
			// Folders are sent as one parenthesised list; for example three LookInFolder values
			// 12, 40 and 7 give "(12,40,7)".
			if (noOfFields > 0) {
				outputBuff = new StringBuffer(500);
				outputBuff.append("(");
				outputBuff.append(sin.getFirstValueOf("LookInFolder", 0));
				// The first value has already been read, so the pre-decrement fetches exactly
				// noOfFields - 1 more.
				while (--noOfFields > 0) {
					outputBuff.append(",");
					outputBuff.append(sin.getNextValueOf("LookInFolder"));
				}
				outputBuff.append(")");
				lookInFolder = outputBuff.toString();
				cstmt.setString(3, lookInFolder);
			} else {
				cstmt.setNull(3, Types.CHAR);
			}
			String incSubFolder = sin.getValueOf("IncludeSubFolder");
			// An empty string is the "not given" case for every optional criterion here and binds
			// SQL NULL.
			if (incSubFolder.equals("")) {
				cstmt.setNull(4, Types.CHAR);
			} else {
				cstmt.setString(4, incSubFolder);
			}
			String name = sin.getValueOf("Name");
			if (name.equals("")) {
				cstmt.setNull(5, Types.CHAR);
			} else {
				// After convertToSQLString, each '*' in the request is replaced with '%' before
				// binding; Owner, Author, keywords and index values get the same treatment.
				name = sin.convertToSQLString(name);
				name = name.replace('*', '%');
				cstmt.setString(5, name);
			}
			String owner = sin.getValueOf("Owner");
			if (owner.equals("")) {
				cstmt.setNull(6, Types.CHAR);
			} else {
				owner = sin.convertToSQLString(owner);
				owner = owner.replace('*', '%');
				cstmt.setString(6, owner);
			}
			int rangeType = 0;
			String createRange = sin.getValueOf("CreationDateRange");
			if (createRange.equals("")) {
				cstmt.setNull(7, Types.CHAR);
			} else {
				rangeType = 1;
				cstmt.setString(7, createRange);
			}

			String expRange = sin.getValueOf("ExpiryDateRange");
			if (expRange.equals("")) {
				cstmt.setNull(8, Types.CHAR);
			} else {
				cstmt.setString(8, expRange);
			}

			String accRange = sin.getValueOf("AccessedDateRange");
			if (accRange.equals("")) {
				cstmt.setNull(9, Types.CHAR);
			} else {
				rangeType = 2;
				cstmt.setString(9, accRange);
			}

			String revRange = sin.getValueOf("RevisedDateRange");
			if (revRange.equals("")) {
				cstmt.setNull(10, Types.CHAR);
			} else {
				rangeType = 3;
				cstmt.setString(10, revRange);
			}
			String dataDefIndexes = null;

			int startIndex1 = sin.getStartIndex("DataDefinitions", 0, 0);
			int endIndex1 = sin.getEndIndex("DataDefinitions", 0, 0);
			// Only a DataDefinitions block with content produces a list such as "(3,5)"; an empty
			// or absent block binds NULL.
			if (endIndex1 > startIndex1) {
				noOfFields = sin.getNoOfFields("DataDefIndex", startIndex1, endIndex1);
				if (noOfFields > 0) {
					outputBuff = new StringBuffer(255);
					outputBuff.append("(");
					outputBuff.append(sin.getFirstValueOf("DataDefIndex", startIndex1));
					while (--noOfFields > 0) {
						outputBuff.append(",");
						outputBuff.append(sin.getNextValueOf("DataDefIndex"));
					}
					outputBuff.append(")");
					dataDefIndexes = outputBuff.toString();
					cstmt.setString(11, dataDefIndexes);
				} else {
					cstmt.setNull(11, Types.CHAR);
				}
			} else {
				cstmt.setNull(11, Types.CHAR);
			}

			String dataDefIndex1 = null;

			int startIndex2 = sin.getStartIndex("DataDefCriterion", 0, 0);
			int endIndex2 = sin.getEndIndex("DataDefCriterion", 0, 0);
			String indexId = null;
			String indexValues = null;
			// Parameters 12 and 13 are both NULL unless a DataDefCriterion block is present.
			if (endIndex2 > startIndex2) {
				dataDefIndex1 = sin.getValueOf("DataDefIndex");

				if (dataDefIndex1.equals("")) {
					cstmt.setNull(12, Types.INTEGER);
				} else {
					cstmt.setInt(12, Integer.parseInt(dataDefIndex1.trim()));
				}
				noOfFields = sin.getNoOfFields("DataDefCriteria", startIndex2, endIndex2);
				if (noOfFields > 0) {
					outputBuff = new StringBuffer(500);
					// Each DataDefCriteria becomes DataDefIndex, IndexId, Operator, IndexValue and
					// JoinCondition separated by Char255 and closed by Char252. startIndex2 moves
					// to the end of the block just read, so the next search finds the following
					// block.
					while (noOfFields-- > 0) {
						int startIndex3 = sin.getStartIndex("DataDefCriteria", startIndex2, endIndex2);
						int endIndex3 = sin.getEndIndex("DataDefCriteria", startIndex3, endIndex2);
						indexId = sin.getValueOf("DataDefIndex", startIndex3, endIndex3);
						outputBuff.append(indexId);
						outputBuff.append(JTSConstant.Char255);
						indexId = sin.getValueOf("IndexId", startIndex3, endIndex3);
						outputBuff.append(indexId);
						outputBuff.append(JTSConstant.Char255);
						indexValues = sin.getValueOf("Operator", startIndex3, endIndex3);
						outputBuff.append(indexValues);
						outputBuff.append(JTSConstant.Char255);
						indexValues = sin.getValueOf("IndexValue", startIndex3, endIndex3);
						indexValues = sin.convertToSQLString(indexValues);
						indexValues = indexValues.replace('*', '%');
						outputBuff.append(indexValues);
						outputBuff.append(JTSConstant.Char255);
						indexValues = sin.getValueOf("JoinCondition", startIndex3, endIndex3);
						outputBuff.append(indexValues);
						outputBuff.append(JTSConstant.Char252);
						startIndex2 = endIndex3;
					}
					String dataDefCriterions = outputBuff.toString();
					if (outputBuff.length() > 0) {
						cstmt.setString(13, dataDefCriterions);
					} else {
						cstmt.setNull(13, Types.CHAR);
					}
				} else {
					cstmt.setNull(13, Types.CHAR);
				}
			} else {
				cstmt.setNull(12, Types.INTEGER);
				cstmt.setNull(13, Types.CHAR);
			}
			String searchScope = sin.getValueOf("SearchScope");
			if (searchScope.equals("")) {
				cstmt.setNull(14, Types.INTEGER);
			} else {
				cstmt.setInt(14, Integer.parseInt(searchScope.trim()));
			}
			String previousDocList = null;
			int startIndex4 = sin.getStartIndex("PreviousList", 0, 0);
			int endIndex4 = sin.getEndIndex("PreviousList", 0, 0);
			noOfFields = sin.getNoOfFields("Document", startIndex4, endIndex4);
			String docIndex4 = null;
			String folderIndex4 = null;
			String reference4 = null;
			// Each Document in PreviousList becomes "DocumentIndex#ParentFolderIndex#Reference,";
			// for example 15, 2 and N give "15#2#N,", and every entry, the last included, ends
			// with a comma.
			if (noOfFields > 0) {
				int startIndex5 = 0;
				int endIndex5 = 0;
				outputBuff = new StringBuffer(255);
				while (noOfFields-- > 0) {
					startIndex5 = sin.getStartIndex("Document", startIndex4, endIndex4);
					endIndex5 = sin.getEndIndex("Document", startIndex5, endIndex4);
					docIndex4 = sin.getValueOf("DocumentIndex", startIndex5, endIndex5);
					outputBuff.append(docIndex4);
					outputBuff.append("#");
					folderIndex4 = sin.getValueOf("ParentFolderIndex", startIndex5, endIndex5);
					outputBuff.append(folderIndex4);
					outputBuff.append("#");
					reference4 = sin.getValueOf("Reference", startIndex5, endIndex5);
					outputBuff.append(reference4);
					outputBuff.append(",");
					startIndex4 = endIndex5;
				}
				previousDocList = outputBuff.toString();
				cstmt.setString(15, previousDocList);
			} else {
				cstmt.setNull(15, Types.CHAR);
			}
			String globalIndexAttrs = null;
			int startIndex6 = sin.getStartIndex("GlobalIndexCriterion", 0, 0);
			int endIndex6 = sin.getEndIndex("GlobalIndexCriterion", 0, 0);
			noOfFields = sin.getNoOfFields("GlobalIndexCriteria", startIndex6, endIndex6);
			String indexId6 = null;
			String indexValue6 = null;
			if (noOfFields > 0) {
				int startIndex7 = 0;
				int endIndex7 = 0;
				outputBuff = new StringBuffer(255);
				// Each GlobalIndexCriteria is encoded as IndexType=IndexId, then the operator and
				// value after Char255 separators. Char248 separates the value from JoinCondition,
				// and Char252 closes the entry.
				while (noOfFields-- > 0) {
					startIndex7 = sin.getStartIndex("GlobalIndexCriteria", startIndex6, endIndex6);
					endIndex7 = sin.getEndIndex("GlobalIndexCriteria", startIndex7, endIndex6);
					indexId6 = sin.getValueOf("IndexType", startIndex7, endIndex7);
					outputBuff.append(indexId6);
					outputBuff.append("=");
					indexId6 = sin.getValueOf("IndexId", startIndex7, endIndex7);
					outputBuff.append(indexId6);
					outputBuff.append(JTSConstant.Char255);
					indexId6 = sin.getValueOf("Operator", startIndex7, endIndex7);
					outputBuff.append(indexId6);
					outputBuff.append(JTSConstant.Char255);
					indexValue6 = sin.getValueOf("IndexValue", startIndex7, endIndex7);
					indexValue6 = sin.convertToSQLString(indexValue6);
					indexValue6 = indexValue6.replace('*', '%');
					outputBuff.append(indexValue6);
					outputBuff.append(JTSConstant.Char248);
					indexId6 = sin.getValueOf("JoinCondition", startIndex7, endIndex7);
					outputBuff.append(indexId6);
					outputBuff.append(JTSConstant.Char252);
					startIndex6 = endIndex7;
				}
				globalIndexAttrs = outputBuff.toString();
				cstmt.setString(16, globalIndexAttrs);
			} else {
				cstmt.setNull(16, Types.CHAR);
			}
			String searchOnAlias = sin.getValueOf("SearchOnAlias");
			if (searchOnAlias.equals("")) {
				cstmt.setNull(17, Types.CHAR);
			} else {
				cstmt.setString(17, searchOnAlias);
			}
			String mainGroupId = sin.getValueOf("MainGroupId");
			if (mainGroupId.equals("")) {
				cstmt.setNull(18, Types.SMALLINT);
			} else {
				cstmt.setShort(18, Short.parseShort(mainGroupId.trim()));
			}
			String field19 = null;
			noOfFields = sin.getNoOfFields("Keyword");
			// Every keyword, the last included, is followed by Char255, so two keywords a and b
			// give a, Char255, b, Char255.
			if (noOfFields > 0) {
				outputBuff = new StringBuffer(255);
				field19 = sin.getFirstValueOf("Keyword");
				field19 = sin.convertToSQLString(field19);
				field19 = field19.replace('*', '%');
				outputBuff.append(field19);
				outputBuff.append(JTSConstant.Char255);
				while (--noOfFields > 0) {
					field19 = sin.getNextValueOf("Keyword");
					field19 = sin.convertToSQLString(field19);
					field19 = field19.replace('*', '%');
					outputBuff.append(field19);
					outputBuff.append(JTSConstant.Char255);
				}
				field19 = outputBuff.toString();
				cstmt.setString(19, field19);
			} else {
				cstmt.setNull(19, Types.CHAR);
			}
			int startFrom = 0;
			String startFrom20 = sin.getValueOf("StartFrom");
			if (startFrom20.equals("")) {
				cstmt.setNull(20, Types.INTEGER);
			} else {
				startFrom = Integer.parseInt(startFrom20.trim());
				cstmt.setInt(20, startFrom);
			}
			// Only used when NoOfRecordsToFetch is empty; otherwise the requested count is bound.
			batchSize = DatabaseTransactionServer.batchSize;
			String noOfRecToFetch = sin.getValueOf("NoOfRecordsToFetch");
			if (noOfRecToFetch.equals("")) {
				cstmt.setInt(21, batchSize);
			} else {
				noOfRecs = Integer.parseInt(noOfRecToFetch.trim());
				cstmt.setInt(21, noOfRecs);
			}
			String orderBy22 = sin.getValueOf("OrderBy");
			// An empty OrderBy counts as 0. Codes 1 to 19 pick a column name, and anything else,
			// such as 0 or 25, sorts by DocumentIndex.
			int orderBy = (orderBy22.equals("")) ? 0 : Integer.parseInt(orderBy22.trim());
			switch (orderBy) {
				case 1 :
					cstmt.setString(22, "DocumentIndex");
					break;
				case 2 :
					cstmt.setString(22, "Name");
					break;
				case 3 :
					cstmt.setString(22, "Owner");
					break;
				case 4 :
					cstmt.setString(22, "CreatedDatetime");
					break;
				case 5 :
					cstmt.setString(22, "RevisedDateTime");
					break;
				case 6 :
					cstmt.setString(22, "AccessedDateTime");
					break;
				case 7 :
					cstmt.setString(22, "DataDefinitionIndex");
					break;
				case 8 :
					cstmt.setString(22, "DocumentType");
					break;
				case 9 :
					cstmt.setString(22, "AppName");
					break;
				case 10 :
					cstmt.setString(22, "NoOfPages");
					break;
				case 11 :
					cstmt.setString(22, "DocumentSize");
					break;
				case 12 :
					cstmt.setString(22, "DocumentLock");
					break;
				case 13 :
					cstmt.setString(22, "DocStatus");
					break;
				case 14 :
					cstmt.setString(22, "ExpiryDateTime");
					break;
				case 15 :
					cstmt.setString(22, "FinalizedFlag");
					break;
				case 16 :
					cstmt.setString(22, "FinalizedDateTime");
					break;
				case 17 :
					cstmt.setString(22, "CheckOutStatus");
					break;
				case 18 :
					cstmt.setString(22, "DocumentOrderNo");
					break;
				case 19 :
					cstmt.setString(22, "FieldValues");
					break;
				default :
					cstmt.setString(22, "DocumentIndex");
					break;
			}
			String sortOrder = sin.getValueOf("SortOrder");
			if (sortOrder.equals("")) {
				cstmt.setNull(23, Types.CHAR);
			} else {
				cstmt.setString(23, sortOrder);
			}
			String refFlag = sin.getValueOf("ReferenceFlag");
			if (refFlag.equals("")) {
				cstmt.setNull(24, Types.CHAR);
			} else {
				cstmt.setString(24, refFlag);
			}
			String docType = sin.getValueOf("DocumentType");
			if (docType.equals("")) {
				cstmt.setNull(25, Types.CHAR);
			} else {
				cstmt.setString(25, docType);
			}

			String appName = sin.getValueOf("CreatedByAppName");
			if (appName.equals("")) {
				cstmt.setNull(26, Types.CHAR);
			} else {
				cstmt.setString(26, appName);
			}

			String noOfPages = sin.getValueOf("NoOfPages");
			if (noOfPages.equals("")) {
				cstmt.setNull(27, Types.CHAR);
			} else {
				cstmt.setString(27, noOfPages);
			}
			String docSizeCriteria = sin.getValueOf("DocumentSizeCriteria");
			if (docSizeCriteria.equals("")) {
				cstmt.setNull(28, Types.CHAR);
			} else {
				cstmt.setString(28, docSizeCriteria);
			}
			String author = sin.getValueOf("Author");
			if (author.equals("")) {
				cstmt.setNull(29, Types.CHAR);
			} else {
				author = sin.convertToSQLString(author);
				author = author.replace('*', '%');
				cstmt.setString(29, author);
			}
			String chkOutStatus = sin.getValueOf("CheckOutStatus");
			if (chkOutStatus.equals("")) {
				cstmt.setNull(30, Types.CHAR);
			} else {
				cstmt.setString(30, chkOutStatus);
			}
			String MaxHitCntFlag = sin.getValueOf("MaximumHitCountFlag");
			if (MaxHitCntFlag.equals("")) {
				cstmt.setNull(31, Types.CHAR);
			} else {
				cstmt.setString(31, MaxHitCntFlag);
			}
			String CheckOutByUser = sin.getValueOf("CheckOutByUser");
			if (CheckOutByUser.equals("")) {
				cstmt.setNull(32, Types.CHAR);
			} else {
				cstmt.setString(32, CheckOutByUser);
			}
			// Previous versions are excluded by default: an empty value binds "N" rather than
			// NULL.
			String searchOnAllVersion = sin.getValueOf("searchOnPreviousVersions");
			if (searchOnAllVersion.equals("")) {
				cstmt.setString(33, "N");
			} else {
				cstmt.setString(33, searchOnAllVersion);
			}
			String searchText = sin.getValueOf("SearchText");
			if (searchText.equals("")) {
				cstmt.setNull(34, Types.CHAR);
			} else {
				cstmt.setString(34, searchText);
			}
			String field35 = sin.getValueOf("Rank");
			if (field35.equals("")) {
				cstmt.setNull(35, Types.CHAR);
			} else {
				cstmt.setString(35, field35);
			}
			String objecttype36 = null;
			noOfFields = sin.getNoOfFields("ObjectType");
			if (noOfFields > 0) {
				outputBuff = new StringBuffer(500);
				outputBuff.append("(");
				objecttype36 = sin.getFirstValueOf("ObjectType", 0);
				outputBuff.append(objecttype36);
				while (--noOfFields > 0) {
					outputBuff.append(",");
					objecttype36 = sin.getNextValueOf("ObjectType");
					outputBuff.append(objecttype36);
				}
				outputBuff.append(")");
				objecttype36 = outputBuff.toString();
				cstmt.setString(36, objecttype36);
			} else {
				cstmt.setNull(36, Types.CHAR);
			}
			// Defaults to "N", so the charAt(0) below always has a character to read.
			dataAlsoFlag = sin.getValueOf("DataAlsoFlag");
			if (dataAlsoFlag.equals("")) {
				dataAlsoFlag = "N";
			}
			cstmt.setString(37, dataAlsoFlag);
			char dataAlsoFlagChar = dataAlsoFlag.charAt(0);
			String thumbnailAlsoFlag = sin.getValueOf("thumbnailAlsoFlag");
			if (thumbnailAlsoFlag.equals("")) {
				cstmt.setNull(38, Types.CHAR);
			} else {
				thumbnailAlsoFlagChar = thumbnailAlsoFlag.charAt(0);
				cstmt.setString(38, thumbnailAlsoFlag);
			}
			// Outputs: 39 is the status, 40 the records fetched, 41 the total records, 42 the
			// maximum hit count, and 43 to 45 the document, hit and keyword cursors.
			cstmt.registerOutParameter(39, Types.INTEGER);
			cstmt.registerOutParameter(40, Types.INTEGER);
			cstmt.registerOutParameter(41, Types.INTEGER);
			cstmt.registerOutParameter(42, Types.INTEGER);
			cstmt.registerOutParameter(43, OracleTypes.CURSOR);
			cstmt.registerOutParameter(44, OracleTypes.CURSOR);
			cstmt.registerOutParameter(45, OracleTypes.CURSOR);
			String field46 = sin.getValueOf("AnnotationFlag");
			if (field46.equals("")) {
				cstmt.setNull(46, Types.CHAR);
			} else {
				cstmt.setString(46, field46);
			}
			String field47 = sin.getValueOf("LinkDocFlag");
			if (field47.equals("")) {
				cstmt.setNull(47, Types.CHAR);
			} else {
				cstmt.setString(47, field47);
			}
			//-------------------- KEYWORD ALSO FLAG------------------
			String keywordAlsoFlag = sin.getValueOf("KeywordAlsoFlag");
			// Defaulting to "N" means the empty check below never binds NULL for parameter 48.
			if (keywordAlsoFlag.equals("")) {
				keywordAlsoFlag = "N";
			}
			char keywordAlsoFlagChar = keywordAlsoFlag.charAt(0);
			if (keywordAlsoFlag.equals("")) {
				cstmt.setNull(48, Types.CHAR);
			} else {
				cstmt.setString(48, keywordAlsoFlag.trim());
			}
			// Data-field cursor, read in the fourth pass only when DataAlsoFlag is Y.
			cstmt.registerOutParameter(49, OracleTypes.CURSOR);
			String sortFieldDDT = sin.getValueOf("SortDDTfield");
			if (sortFieldDDT.equals("")) {
				cstmt.setNull(50, Types.CHAR);
			} else {
				cstmt.setString(50, sortFieldDDT);
			}
			String folderLocation = sin.getValueOf("Location");
			if (folderLocation.equals("")) {
				cstmt.setNull(51, Types.CHAR);
			} else {
				cstmt.setString(51, folderLocation);
			}
			reportFlag = sin.getValueOf("ReportFlag");
			if (reportFlag.equals(""))
				reportFlag = "N";
			// ReportFlag defaults to "N"; its first character decides report mode, query timeout,
			// and whether the hits and keywords passes run.
			cstmt.setString(52, reportFlag.trim());
			char reportFlagChar = reportFlag.charAt(0);
			// Out parameter 53 returns the report heading line and 54 the number of heading
			// fields.
			cstmt.registerOutParameter(53, Types.CHAR);
			cstmt.registerOutParameter(54, Types.INTEGER);
			cstmt.setInt(55, ServerProperty.getReference().getReportBatchSize());

			// Upper-cased before the default, so "n" becomes "N"; an empty flag becomes "Y".
			String trashflag = sin.getValueOf("IncludeTrashFlag").toUpperCase();
			if (trashflag.equals(""))
				trashflag = "Y";

			String includeSystemFolder = sin.getValueOf("IncludeSystemFolder");
			// An empty IncludeSystemFolder becomes the trash flag followed by Y; for example
			// IncludeTrashFlag "n" gives "NY", and no flag at all gives "YY".
			if (includeSystemFolder.equals(""))
				includeSystemFolder = trashflag + "Y";
			if (includeSystemFolder.equals("")) {
				cstmt.setNull(56, Types.CHAR);
			} else {
				cstmt.setString(56, includeSystemFolder.trim());
			}

			String thesaurusFlag = sin.getValueOf("ThesaurusFlag");
			if (thesaurusFlag.equals(""))
				thesaurusFlag = "N";
			cstmt.setString(57, thesaurusFlag.trim());
			String dictionaryAlias = ServerProperty.getReference().getThesaurusName();
			// NULL is bound when the server has no thesaurus name configured.
			if (dictionaryAlias.equals(""))
				cstmt.setNull(58, Types.CHAR);
			else
				cstmt.setString(58, dictionaryAlias);
			// Report runs use the server's report timeout; other searches use the timeout
			// configured for the request's CabinetName.
			if (reportFlagChar == 'Y' || reportFlagChar == 'y') {
				cstmt.setQueryTimeout(ServerProperty.getReference().getReportQueryTimeout());
			} else {
				cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sin.getValueOf("CabinetName")));
			}
			cstmt.execute();
			outputBuff = new StringBuffer(500);
			// Read before any cursor is opened, because it decides whether the result cursors are
			// touched at all.
			int searchStatus = cstmt.getInt(39);
			resFlag = (short) searchStatus;
			outputBuff.append(sout.createOutputFile("NGOSearchDocumentExt"));
			// Status is negative, so none of the cursors are read. Instead the response carries
			// Status 0 with all three counts set to zero.
			if (searchStatus == -50112) { //No Record Found
				outputBuff.append(sout.writeValueOf("Status", "0"));
				outputBuff.append("<SearchResults><NoOfRecordsFetched>");
				outputBuff.append("0");
				outputBuff.append("</NoOfRecordsFetched>");
				outputBuff.append("<TotalNoOfRecords>");
				outputBuff.append("0");
				outputBuff.append("</TotalNoOfRecords>");
				outputBuff.append("<MaximumHitCount>");
				outputBuff.append("0");
				outputBuff.append("</MaximumHitCount>");
				outputBuff.append("</SearchResults>");
			} else {
				outputBuff.append(sout.writeValueOf("Status", String.valueOf(resFlag)));
			}
			// Any other negative status is written as Status together with an Error text resolved
			// by JTSDBError for that code and user.
			if (searchStatus < 0) {
				if (searchStatus != -50112) {
					outputBuff.append(sout.writeValueOf("Error", JTSDBError.getMessage(searchStatus, con, userDbId)));
				}
			}//end if
			else {
				// Records actually fetched; this replaces the requested count as the bound for the
				// offset and data-field loops.
				noOfRecs = cstmt.getInt(40);
				// Used both as the file extension and to pick the separator; an empty value gives
				// "xls" with tab separators.
				String reportType = sin.getValueOf("ReportType").trim().toLowerCase();
				if (reportType.equals(""))
					reportType = "xls";
				SimpleDateFormat sdf = null;
				if (reportFlagChar == 'Y' || reportFlagChar == 'y') {
					sdf = new SimpleDateFormat("MMM dd yyyy hh:mma");
					StringBuffer fileBuff = new StringBuffer();
					fileBuff.append(System.getProperty("user.dir"));
					// The report directory sits under the process working directory and is created
					// on first use.
					File file = new File(fileBuff.toString(), "SystemReports");
					if (!file.exists())
						file.mkdir();
					file = null;
					fileBuff.append(File.separatorChar);
					fileBuff.append("SystemReports");
					fileBuff.append(File.separatorChar);
					GregorianCalendar gCalendar = new GregorianCalendar();
					// Year, month (plus one because Calendar months start at zero), day, hour,
					// minute, second and millisecond, not zero-padded and joined by hyphens; the
					// user id is added after it in the file name.
					String timeStamp = "" + gCalendar.get(Calendar.YEAR) + "-" + (gCalendar.get(Calendar.MONTH) + 1) + "-" + gCalendar.get(Calendar.DAY_OF_MONTH) + "-" + gCalendar.get(Calendar.HOUR_OF_DAY) + "-" + gCalendar.get(Calendar.MINUTE) + "-" + gCalendar.get(Calendar.SECOND) + "-" + gCalendar.get(Calendar.MILLISECOND);
					filename = fileBuff.toString() + "Omni_SearchReport_" + timeStamp + "_" + userDbId + "." + reportType;
					// ReportType is part of the file name, so a value whose canonical path
					// resolves outside SystemReports is rejected. The IllegalArgumentException
					// reaches the generic catch and becomes -1000.
					if (!new File(filename).getCanonicalPath().startsWith(new File(fileBuff.toString()).getCanonicalPath() + File.separator))
						throw new IllegalArgumentException("Invalid ReportType: " + reportType);
					// The file is encoded in the server character set; the writer buffers up to
					// reportBatchSize characters.
					bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), DatabaseTransactionServer.charSet), reportBatchSize);
					data = cstmt.getString(53);
					//get heading
					tempCount = cstmt.getInt(54);
					tempCount = tempCount * 2; // each field has a type column and a value column
					data = data.trim();
					// For CSV the tab-separated heading from the procedure is converted to commas,
					// and every later cell uses a comma separator.
					if (reportType.equalsIgnoreCase("csv")) {
						separator = ",";
						data = data.replace('\t', ',');
					}
					bw.write(data, 0, data.length());
					// One blank line separates the heading from the data rows.
					bw.newLine();
					bw.newLine();
					bw.flush();
					noOfRecsSeen = 0;
					reportBuffer = new StringBuffer();
				} else {
					outputBuff.append(sout.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecs)));
					outputBuff.append(sout.writeValueOf("TotalNoOfRecords", String.valueOf(cstmt.getInt(41))));
					outputBuff.append(sout.writeValueOf("MaximumHitCount", String.valueOf(cstmt.getInt(42))));
					outputBuff.append("<SearchResults>\n");
				}
				//1.Get Folder/Documents
				lastDataDefIndex = 0;
				rs = (ResultSet) cstmt.getObject(43);
				// One cursor row is one document. In report mode it becomes one line of
				// reportBuffer; otherwise it becomes one SearchResult element.
				while (rs.next()) {
					if (reportFlagChar == 'Y' || reportFlagChar == 'y') {
						noOfRecsSeen++;
						docIndex = rs.getInt(1);
						data = rs.getString(2);
						// Every cell is trimmed and wrapped in double quotes, and a SQL NULL gives
						// an empty unquoted cell. Columns are written in the order 2, 9, 4, 3, 5,
						// 8, 10, 7, 11.
						reportBuffer.append((rs.wasNull()) ? "" : "\"" + data.trim() + "\"");
						reportBuffer.append(separator);
						data = rs.getString(9);
						reportBuffer.append((rs.wasNull()) ? "" : "\"" + data.trim() + "\"");
						reportBuffer.append(separator);
						// Timestamps are formatted as, for example, "Mar 04 2019 02:15PM"; wasNull
						// then refers to the getTimestamp just made.
						Timestamp ts4 = rs.getTimestamp(4);
						data = ts4 == null ? "" : sdf.format(new Date(ts4.getTime()));
						reportBuffer.append((rs.wasNull()) ? "" : "\"" + data.trim() + "\"");
						reportBuffer.append(separator);
						Timestamp ts3 = rs.getTimestamp(3);
						data = ts3 == null ? "" : sdf.format(new Date(ts3.getTime()));
						reportBuffer.append((rs.wasNull()) ? "" : "\"" + data.trim() + "\"");
						reportBuffer.append(separator);
						Timestamp ts5 = rs.getTimestamp(5);
						data = ts5 == null ? "" : sdf.format(new Date(ts5.getTime()));
						reportBuffer.append((rs.wasNull()) ? "" : "\"" + data.trim() + "\"");
						reportBuffer.append(separator);
						int docSize = rs.getInt(8);
						// Column 8 is a byte count turned into rounded-up kilobytes by
						// getSizeInKB, for example 1500 gives "2 KB".
						data = getSizeInKB(String.valueOf(docSize));
						reportBuffer.append((rs.wasNull()) ? "" : "\"" + data.trim() + "\"");
						reportBuffer.append(separator);
						data = rs.getString(10);
						reportBuffer.append((rs.wasNull()) ? "" : "\"" + data.trim() + "\"");
						reportBuffer.append(separator);
						data = String.valueOf(rs.getInt(7));
						reportBuffer.append((rs.wasNull()) ? "" : "\"" + data.trim() + "\"");
						reportBuffer.append(separator);
						data = rs.getString(11);
						reportBuffer.append((rs.wasNull()) ? "" : "\"" + data.trim() + "\"");
						if (dataAlsoFlagChar == 'Y' || dataAlsoFlagChar == 'y') {
							dataDefIndex = rs.getInt(6);
							// Field data comes inline from the same row when the heading lists
							// fields; otherwise it is fetched per document from its DDT table.
							if (tempCount > 0) { // means fields wanted in the report
								// Columns from 13 onward alternate type and value. With out
								// parameter 54 equal to 3, tempCount is 6: types are read at 13,
								// 15 and 17, and values at 14, 16 and 18.
								for (j = 13; j <= tempCount + 12; j++) {
									//datatype="T" means Text data type so fetch data using getCharacterStream 
									//and convert it into String data type for using it.
									char dataStoreType =(rs.getString(j)).charAt(0);
									// Moves j from the type column onto its value column; together
									// with the loop's own increment, j advances two columns per
									// field.
									j++;
									// Text fields are streamed in 512-character chunks and joined,
									// and a null reader leaves an empty string.
									if (dataStoreType == 'T') {
										data1 = "";
										Reader reader = rs.getCharacterStream(j);
										if (reader != null){
											char charBuffer[] = null;
											StringBuffer strBuff = new StringBuffer(1000);
											while (true) {
												charBuffer = new char[512];
												int read = reader.read(charBuffer);
												if (read == -1)
													break;
												strBuff.append(charBuffer, 0, read);
											}
											reader.close();
											data1 = strBuff.toString();
										}
									}
									else if (dataStoreType == 'F'){
										data1 = rs.getString(j);
										if(data1!=null && !data1.equalsIgnoreCase("")){
											String floatXml=sout.writefloatValue("IndexValue",data1);
											int startIndex=floatXml.indexOf("<IndexValue>")+12;
											int endInd=floatXml.indexOf("</IndexValue>");
											data1=floatXml.substring(startIndex,endInd);
										}
										else
											data1="";	
									}
									else {
										data1 = rs.getString(j);
										if(rs.wasNull()){
											data1="";
										}
									}
									// Every field cell is quoted and preceded by the separator, so
									// field cells follow the fixed columns on the same line.
									data1 = "\"" + data1.trim() + "\"";
									reportBuffer.append(separator);
									reportBuffer.append(data1);
								}//end for
							}//end if ( tempCount > 0 )
							else if (dataDefIndex > 0) {
								int colCount = 0;
								ResultSet rdatas = null;
								String Select_Cols = null;
								try {
									// The prepared DDT statement is kept while consecutive rows
									// share a data definition and is rebuilt only when the index
									// changes.
									if (dataDefIndex != lastDataDefIndex) {
										if (!(map4.containsKey(new Integer(dataDefIndex)))) {
											ResultSet rs_uncommon = null;
											pstmt2 = null;
											try {
												// Lists the field indexes and types of the
												// definition's fields that also appear in
												// PDBGlobalIndex, in field-index order.
												pstmt2 = con.prepareStatement("SELECT A.DataFieldIndex, DataFieldType FROM PDBDataFieldsTable A, PDBGlobalIndex B WHERE A.DATAFIELDINDEX = B.DATAFIELDINDEX AND A.DATADEFINDEX = ? ORDER BY B.DATAFIELDINDEX");
												pstmt2.setInt(1, dataDefIndex);
												pstmt2.execute();
												rs_uncommon = pstmt2.getResultSet();
												StringBuffer selectColumns = new StringBuffer(100);
												if (rs_uncommon != null) {
													while (rs_uncommon.next()) {
														// Two result columns are counted per field: a quoted
														// type literal and the field value.
														colCount++;
														colCount++;
														selectColumns.append(",'");
														selectColumns.append(rs_uncommon.getString(2));
														selectColumns.append("'");
														selectColumns.append(",Field_");
														selectColumns.append(String.valueOf(rs_uncommon.getInt(1)));
													}
													rs_uncommon.close();
													rs_uncommon = null;
												}
												pstmt2.close();
												pstmt2 = null;
												// The count leads the list. For example, fields 5
												// (type T) and 9 (type I) give
												// "4,'T',Field_5,'I',Field_9", so the DDT query
												// returns 4 in its first column.
												Select_Cols = colCount + selectColumns.toString();
												map4.put(new Integer(dataDefIndex), Select_Cols);
											}
											finally {
												try {
													if (rs_uncommon != null)
														rs_uncommon.close();
													rs_uncommon = null;
												}
												catch (Exception ex) {
												}
												;
												try {
													if (pstmt2 != null)
														pstmt2.close();
													pstmt2 = null;
												}
												catch (Exception ex) {
												}
												;
											}
										} else {
											Select_Cols = (String) map4.get(new Integer(dataDefIndex));
										}
										// A non-zero lastDataDefIndex means an earlier DDT
										// statement exists and must be closed before it is
										// replaced.
										if (lastDataDefIndex != 0) {
											rpstmt.close();
											rpstmt = null;
										}
										rpstmt = con.prepareStatement("SELECT " + Select_Cols + " FROM DDT_" + dataDefIndex + " WHERE FOLDDOCFLAG = 'D' AND FOLDDOCINDEX = ?");
										lastDataDefIndex = dataDefIndex;
									}// if (dataDefIndex != lastDataDefIndex)
									rpstmt.setInt(1, docIndex);
									rpstmt.execute();
									rdatas = rpstmt.getResultSet();
									// Only the first matching DDT row is used; a document with no
									// row gets no field cells.
									if (rdatas.next()) {
										colCount = rdatas.getInt(1);
										// Column 1 holds the count, so type/value pairs occupy
										// columns 2 to colCount + 1; with a count of 4, types are
										// at 2 and 4 and values at 3 and 5.
										for (j = 2; j <= colCount+1; j++) {
											//datatype="T" means Text data type so fetch data using getCharacterStream 
											//and convert it into String data type for using it.
											char dataStoreType =(rdatas.getString(j)).charAt(0);
											j++;
											if (dataStoreType == 'T') {
												data1 = "";
												Reader reader = rdatas.getCharacterStream(j);
												if (reader != null){
													char charBuffer[] = null;
													StringBuffer strBuff = new StringBuffer(1000);
													while (true) {
														charBuffer = new char[512];
														int read = reader.read(charBuffer);
														if (read == -1)
															break;
														strBuff.append(charBuffer, 0, read);
													}
													reader.close();
													data1 = strBuff.toString();
												}
											}
											else if (dataStoreType == 'F'){
												data1 = rdatas.getString(j);
												if(data1!=null && !data1.equalsIgnoreCase("")){
													String floatXml=sout.writefloatValue("IndexValue",data1);
													int startIndex=floatXml.indexOf("<IndexValue>")+12;
													int endInd=floatXml.indexOf("</IndexValue>");
													data1=floatXml.substring(startIndex,endInd);
												}
												else
													data1="";	
											}
											else {
												data1 = rdatas.getString(j);
												if(rdatas.wasNull()){
													data1="";
												}
											}
											data1 = "\"" + data1.trim() + "\"";
											reportBuffer.append(separator);
											reportBuffer.append(data1);
										}//end for
									}// endif
									rdatas.close();
									rdatas = null;
								}// end try block
								finally {
									try {
										if (rdatas != null)
											rdatas.close();
										rdatas = null;
									}
									catch (Exception ex) {
									};
								}
							} // else if (dataDefIndex > 0) {
						}// end if (dataAlsoFlagChar == 'Y' || dataAlsoFlagChar == 'y')
						// Records where this row's text ends, before its newline, so data fields
						// from the fourth pass can be spliced in at that point.
						reportOffsets.put(new Integer(noOfRecsSeen), new Integer(reportBuffer.length()));
						reportBuffer.append("\n");
					}//end if ( reportFlagChar == 'Y' || reportFlagChar == 'y' )
					else {
						// A SearchResult holds one Document; hits, keywords and fields are
						// inserted into it later by offset, so the order of appends here fixes
						// those offsets.
						outputBuff.append("<SearchResult>\n");
						outputBuff.append("<Document>\n");
						data = String.valueOf(rs.getInt(1));
						outputBuff.append(sout.writeValueOf("ParentFolderIndex", data));
						data = rs.getString(2);
						outputBuff.append(sout.writeValueOf("ReferenceFlag", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(3);
						outputBuff.append(sout.writeValueOf("LoginUserRights", (rs.wasNull()) ? null : data.trim()));
						data = String.valueOf(rs.getInt(4));
						outputBuff.append(sout.writeValueOf("DocumentIndex", data));
						data = String.valueOf(rs.getFloat(5));
						outputBuff.append(sout.writeValueOf("DocumentVersionNo", data));
						data = rs.getString(7);
						outputBuff.append(sout.writeValueOf("DocumentName", (rs.wasNull()) ? null : data.trim()));
						data = String.valueOf(rs.getInt(8));
						outputBuff.append(sout.writeValueOf("OwnerIndex", data));
						data = rs.getString(9);
						outputBuff.append(sout.writeValueOf("CreationDateTime", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(10);
						outputBuff.append(sout.writeValueOf("RevisedDateTime", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(11);
						outputBuff.append(sout.writeValueOf("AccessDateTime", (rs.wasNull()) ? null : data.trim()));
						outputBuff.append("<DataDefinition>\n");
						data = String.valueOf(rs.getInt(12));
						outputBuff.append(sout.writeValueOf("DataDefIndex", data));
						// DataDefName comes from column 42, read further down, so its insertion
						// point inside DataDefinition is remembered here.
						len = outputBuff.length();
						// DataDefName is inserted here once it has been read
						outputBuff.append("</DataDefinition>\n");
						data = rs.getString(13);
						outputBuff.append(sout.writeValueOf("VersionFlag", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(14);
						outputBuff.append(sout.writeValueOf("DocumentType", (rs.wasNull()) ? null : data.trim()));
						// ISIndex joins columns 16 and 17 as "16#17"; for example 45 and 3 give
						// "45#3", a NULL column 16 gives "3", and both NULL give "".
						offset = rs.getInt(16);
						data = (rs.wasNull()) ? "" : offset + "#";
						offset = rs.getInt(17);
						data += (rs.wasNull()) ? "" : offset + "";
						outputBuff.append(sout.writeValueOf("ISIndex", data));
						data = String.valueOf(rs.getInt(18));
						outputBuff.append(sout.writeValueOf("NoOfPages", data));
						data = String.valueOf(rs.getInt(19));
						outputBuff.append(sout.writeValueOf("DocumentSize", data));
						data = rs.getString(22);
						outputBuff.append(sout.writeValueOf("EnableLog", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(23);
						outputBuff.append(sout.writeValueOf("DocumentLock", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(24);
						outputBuff.append(sout.writeValueOf("Comment", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(25);
						outputBuff.append(sout.writeValueOf("Author", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(28);
						outputBuff.append(sout.writeValueOf("FTSFlag", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(29);
						outputBuff.append(sout.writeValueOf("DocStatus", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(30);
						outputBuff.append(sout.writeValueOf("ExpiryDateTime", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(31);
						outputBuff.append(sout.writeValueOf("FinalizedFlag", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(32);
						outputBuff.append(sout.writeValueOf("FinalizedDateTime", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(33);
						outputBuff.append(sout.writeValueOf("CheckoutStatus", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(34);
						outputBuff.append(sout.writeValueOf("UsefulInfo", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(36);
						outputBuff.append(sout.writeValueOf("Owner", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(38);
						outputBuff.append(sout.writeValueOf("LockByUser", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(39);
						outputBuff.append(sout.writeValueOf("FinalizedBy", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(40);
						outputBuff.append(sout.writeValueOf("CheckoutBy", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(41);
						outputBuff.append(sout.writeValueOf("CreatedByAppName", (rs.wasNull()) ? null : data.trim()));
						dataDefName = rs.getString(42);
						dataDefName = (rs.wasNull()) ? null : dataDefName.trim();
						// Inserting here pushes everything appended since DataDefIndex to the
						// right, which is why the later map offsets are taken from the buffer
						// length only after this insert.
						outputBuff.insert(len, sout.writeValueOf("DataDefName", dataDefName));
						// offset just after the DataDefName element (27 = length of its tags)
						offset = len;
						if (dataDefName != null) {
							len = dataDefName.length();
							offset = offset + 27 + len;
						}
						data = String.valueOf(rs.getInt(43));
						outputBuff.append(sout.writeValueOf("DocOrderNo", data));
						data = rs.getString(44);
						outputBuff.append(sout.writeValueOf("FiledByUser", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(46);
						outputBuff.append(sout.writeValueOf("Data", (rs.wasNull()) ? null : data.trim()));
						data = rs.getString(47);
						outputBuff.append(sout.writeValueOf("PullPrintFlag", (rs.wasNull()) ? null : data.trim()));
						data = String.valueOf(rs.getInt(50));
						outputBuff.append(sout.writeValueOf("NoOfPages", data));
						data = rs.getString(51);
						thumbnailFlagChar = (data == null) ? 0 : data.charAt(0);
						outputBuff.append(sout.writeValueOf("ThumbnailFlag", (rs.wasNull()) ? null : data.trim()));
						// A thumbnail is only added when the request asked for one and the
						// document's ThumbnailFlag is Y or P; PageNo is always 1.
						if ((thumbnailAlsoFlagChar == 'Y' || thumbnailAlsoFlagChar == 'y') && (thumbnailFlagChar == 'Y' || thumbnailFlagChar == 'P')) {
							int thumbPage = 1;
							outputBuff.append("<Thumbnail>\n");
							outputBuff.append(sout.writeValueOf("PageNo", String.valueOf(thumbPage)));
							StringBuffer buf = new StringBuffer();
							// The blob is read 512 bytes at a time, and each chunk is decoded with
							// the server character set.
							InputStream in = rs.getBlob(52).getBinaryStream();
							if (in != null) {
								int read = -1;
								byte[] bytes = null;
								while (true) {
									bytes = new byte[512];
									read = in.read(bytes);
									if (read == -1)
										break;
									buf.append(new String(bytes, 0, read, DatabaseTransactionServer.charSet));
								}
							}
							in.close();
							in = null;
							data = buf.toString();
							buf = null;
							outputBuff.append(sout.writeValueOf("ImageData", data));
							data = null;
							outputBuff.append("</Thumbnail>\n");
						}
						data = rs.getString(53);
						outputBuff.append(sout.writeValueOf("OriginalFolderLocation", data));
						data = rs.getString(54);
						outputBuff.append(sout.writeValueOf("AnnotationFlag", data));
						data = rs.getString(55);
						outputBuff.append(sout.writeValueOf("LinkDocFlag", data));
						// Column 56 is the document's number within this result. map2 takes the
						// offset before </Document> and map1 the offset after it.
						docIndex = rs.getInt(56);
						map2.put(new Integer(docIndex), new Integer(outputBuff.length()));
						outputBuff.append("</Document>\n");
						map1.put(new Integer(docIndex), new Integer(outputBuff.length()));
						map3.put(new Integer(docIndex), new Integer(offset));
						outputBuff.append("</SearchResult>\n");
					}// end folder documents for else block
				}
				//------>> 1st Cursor Closed
				rs.close();
				rs = null;
				if (rpstmt != null) {
					rpstmt.close();
					rpstmt = null;
				}
				//2.Hits
				if (reportFlagChar == 'N' || reportFlagChar == 'n') {
					int docIndex2 = 0;
					int rank = 0;
					int objectType = 0;
					int objectIndex = 0;
					String textValue = null;
					len = 0;
					int preDocID = 0;
					// Hit rows must arrive grouped by document number in ascending order. Each
					// group is wrapped in Hits and inserted when the next number appears.
					rs = (ResultSet) cstmt.getObject(44);
					StringBuffer outputBuff2 = new StringBuffer(255);
					while (rs.next()) {
						docIndex2 = rs.getInt(1);
						if (docIndex2 != preDocID) {
							if (preDocID != 0) {
								outputBuff2.insert(0, "<Hits>\n");
								outputBuff2.append("</Hits>\n");
								// Insertion point is the original map1 offset plus all text
								// inserted so far. For example, if 120 characters went in for
								// document 1, document 3's hits go at map1[3] + 120.
								outputBuff.insert(((Integer) map1.get(new Integer(preDocID))).intValue() + len, outputBuff2);
								len += outputBuff2.length();
								// Every document after the previous one, up to the current one,
								// has its keyword and field offsets raised by the running total.
								// This relies on map2 and map3 holding an entry for each number
								// from 1 to noOfRecs; a missing one gives a NullPointerException,
								// mapped to -1001.
								for (int k = preDocID + 1; k <= docIndex2; k++) {
									map2.put(new Integer(k), new Integer(((Integer) map2.get(new Integer(k))).intValue() + len));
									map3.put(new Integer(k), new Integer(((Integer) map3.get(new Integer(k))).intValue() + len));
								}
								outputBuff2 = new StringBuffer(300);
							} //end if
							preDocID = docIndex2;
						} //end if
						outputBuff2.append("<Hit>");
						rank = rs.getInt(3);
						data = String.valueOf(rank);
						outputBuff2.append(sout.writeValueOf("Rank", data));
						objectType = rs.getInt(5);
						data = String.valueOf(objectType);
						outputBuff2.append(sout.writeValueOf("ObjectType", data));
						objectIndex = rs.getInt(6);
						data = String.valueOf(objectIndex);
						outputBuff2.append(sout.writeValueOf("ObjectIndex", data));
						textValue = rs.getString(7);
						outputBuff2.append(sout.writeValueOf("TextValue", textValue));
						outputBuff2.append("</Hit>");
					}
					rs.close();
					rs = null; //----->>> 2nd cursor is closed.
					// The last group is still in outputBuff2 after the loop and is inserted here;
					// the shift then runs to noOfRecs.
					if (preDocID != 0 && outputBuff2.length() != 0) {
						outputBuff2.insert(0, "<Hits>\n");
						outputBuff2.append("</Hits>\n");
						outputBuff.insert(((Integer) map1.get(new Integer(preDocID))).intValue() + len, outputBuff2);
						len += outputBuff2.length();
						for (int k = preDocID + 1; k <= noOfRecs; k++) {
							map2.put(new Integer(k), new Integer(((Integer) map2.get(new Integer(k))).intValue() + len));
							map3.put(new Integer(k), new Integer(((Integer) map3.get(new Integer(k))).intValue() + len));
						}
						outputBuff2 = null;
					}
					//3.Keyword data
					if (keywordAlsoFlagChar == 'Y' || keywordAlsoFlagChar == 'y') {
						int docIndex3 = 0;
						int offset2 = 0;
						float revNo3 = 0.0f;
						len = 0;
						preDocID = 0;
						rs = (ResultSet) cstmt.getObject(45);
						outputBuff2 = new StringBuffer(300);
						while (rs.next()) {
							docIndex3 = rs.getInt(1);
							offset2 = rs.getInt(2);
							revNo3 = rs.getFloat(3);
							if (docIndex3 != preDocID) {
								if (preDocID != 0) {
									outputBuff2.insert(0, "<Keywords>\n");
									outputBuff2.append("</Keywords>\n");
									// Keywords go just before </Document>, after any hits inserted
									// for the same document, and only map3 needs shifting because
									// map1 is not used again.
									outputBuff.insert(((Integer) map2.get(new Integer(preDocID))).intValue() + len, outputBuff2);
									len += outputBuff2.length();
									for (int k = preDocID + 1; k <= docIndex3; k++) {
										map3.put(new Integer(k), new Integer(((Integer) map3.get(new Integer(k))).intValue() + len));
									}
									outputBuff2 = new StringBuffer(300);
								}//end if
								preDocID = docIndex3;
							}// end if
							outputBuff2.append("<KeywordProperty>");
							// Column 5 is trimmed directly, so a NULL keyword raises
							// NullPointerException and ends the call with -1001.
							outputBuff2.append(sout.writeValueOf("Keyword", (rs.getString(5)).trim()));
							outputBuff2.append("</KeywordProperty>");
						}
						rs.close();
						rs = null;
						if (preDocID != 0 && outputBuff2.length() != 0) {
							outputBuff2.insert(0, "<Keywords>\n");
							outputBuff2.append("</Keywords>\n");
							outputBuff.insert(((Integer) map2.get(new Integer(preDocID))).intValue() + len, outputBuff2);
							len += outputBuff2.length();
							for (int k = preDocID + 1; k <= noOfRecs; k++) {
								map3.put(new Integer(k), new Integer(((Integer) map3.get(new Integer(k))).intValue() + len));
							}
							outputBuff2 = null;
						}
					} //endif( keywords)
				} //end if( hits )
				//4.DataFields
				if (dataAlsoFlagChar == 'Y' || dataAlsoFlagChar == 'y') {
					int docIndex5 = 0;
					int folddocIndex5 = 0;
					int ddtIndex5 = 0;
					float revNo5 = 0.0f;
					int uniqueListIndex5 = 0;
					String fieldInfo = null;
					int preDocID = 0;
					dataDefIndex = 0;
					int fwt_data_def_index = 0;
					// Rows come grouped by document number; columns 2 and 3 feed the DDT key and
					// table index, column 4 the field column, and column 5 the field description.
					rs = (ResultSet) cstmt.getObject(49);
					boolean anyData = false;// setting this to true if any data found meaning table entry found or not
					// map1 now maps document number to its data field description
					map1.clear();
					StringBuffer outputBuff2 = new StringBuffer(255);
					StringBuffer outputBuff3 = new StringBuffer(255);
					while (rs.next()) {
						//if we get a single entry in the table then anyData is set to true
						anyData = true;
						docIndex5 = rs.getInt(1);
						folddocIndex5 = rs.getInt(2);
						ddtIndex5 = rs.getInt(3);
						uniqueListIndex5 = rs.getInt(4);
						fieldInfo = rs.getString(5);
						revNo5 = rs.getFloat(6);
						if (docIndex5 != preDocID) {
							if (preDocID != 0) {
								// Each document's entry becomes: column 2, Char255, column 3,
								// Char255, the comma-joined column list with its leading comma
								// cut, Char255, then the field descriptions. For example fields 5
								// and 9 give "Field_5,Field_9".
								outputBuff2.insert(0, dataDefIndex + JTSConstant.Char255 + fwt_data_def_index + JTSConstant.Char255 + outputBuff3.toString().substring(1) + JTSConstant.Char255);
								map1.put(new Integer(preDocID), outputBuff2.toString());
								outputBuff2 = new StringBuffer(255);
								outputBuff3 = new StringBuffer(255);
							} //for the start of new document's dataDefIndex
							preDocID = docIndex5;
							fwt_data_def_index = ddtIndex5;
							dataDefIndex = folddocIndex5;
						}
						// Each description is appended whole and read back later as eight
						// Char255-separated tokens.
						outputBuff2.append(fieldInfo.trim() + JTSConstant.Char255);
						outputBuff3.append(",Field_" + uniqueListIndex5);
					}
					rs.close();
					rs = null;
					if (preDocID != 0 && outputBuff2.length() != 0) {
						outputBuff2.insert(0, dataDefIndex + JTSConstant.Char255 + fwt_data_def_index + JTSConstant.Char255 + outputBuff3.toString().substring(1) + JTSConstant.Char255);
						map1.put(new Integer(preDocID), outputBuff2.toString());
						outputBuff2 = null;
						outputBuff3 = null;
					}
					// Every cursor has been read, so the callable statement is closed before the
					// per-document queries start.
					cstmt.close();
					cstmt = null;
					if (anyData) {
						SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd yyyy");
						String fwt_data_type = null;
						int n = 0;
						pstmt = null;
						int reportOffset = 0;
						int j_temp = 0;
						int j_temp2 = 0;
						/*
						 * This provides the field wise table data
						 */
						while (n < noOfRecs) {
							n++;
							if (map1.containsKey(new Integer(n))) {
								fwt_data_type = (String) map1.get(new Integer(n));
								// StringTokenizer skips empty tokens between adjacent Char255
								// delimiters, so an empty part of a field description shifts every
								// later token.
								StringTokenizer stz = new StringTokenizer(fwt_data_type, JTSConstant.Char255);
								int folddocIndex = Integer.parseInt(stz.nextToken());
								int data_def_index = Integer.parseInt(stz.nextToken());
								if (reportFlagChar == 'Y' || reportFlagChar == 'y') {
									reportOffset = ((Integer) reportOffsets.get(new Integer(n))).intValue();
								} else {
									offset = ((Integer) map3.get(new Integer(n))).intValue();
								}
								// The third token is the column list, so only this document's
								// fields are selected from the DDT table.
								pstmt = con.prepareCall("SELECT " + stz.nextToken() + " FROM DDT_" + data_def_index + " WHERE FolddocIndex  = ?  AND FoldDocFlag = ?");
								pstmt.setInt(1, folddocIndex);
								pstmt.setString(2, "D");
								rs = pstmt.executeQuery();
								if (rs != null) {
									if (rs.next()) {
										outputBuff2 = new StringBuffer(255);
										String reportFields = "";
										outputBuff2.append("<Fields>\n");
										// Each field consumes eight tokens: id, name, type,
										// length, flag, useful-info flag, useful-info size and
										// attribute. The report only uses the id and type.
										while (stz.hasMoreTokens()) {
											if (reportFlagChar == 'Y' || reportFlagChar == 'y') {
												String fwt_index_id = stz.nextToken();
												stz.nextToken();
												fwt_data_type = stz.nextToken();
												stz.nextToken();
												stz.nextToken();
												stz.nextToken();
												stz.nextToken();
												stz.nextToken();
												if (fwt_data_type.equalsIgnoreCase("T")) {
													Reader reader = rs.getCharacterStream("Field_" + fwt_index_id);
													if (reader != null){
														char charBuffer[] = null;
														StringBuffer strBuff = new StringBuffer(1000);
														while (true) {
															charBuffer = new char[512];
															int read = reader.read(charBuffer);
															if (read == -1)
																break;
															strBuff.append(charBuffer, 0, read);
														}
														reader.close();
														data1 = strBuff.toString();
													}
												} else if(fwt_data_type.equalsIgnoreCase("F")){
													data = rs.getString("Field_" + fwt_index_id);
													if(data!=null && !data.equalsIgnoreCase("")){
														String floatXml=sout.writefloatValue("IndexValue",data);
														int startIndex=floatXml.indexOf("<IndexValue>")+12;
														int endInd=floatXml.indexOf("</IndexValue>");
														data1=floatXml.substring(startIndex,endInd);
													}
													else
														data1="";	
												} else if (fwt_data_type.equalsIgnoreCase("D")) {
													// Date fields are formatted as, for example, "Mar 04
													// 2019" without a time.
													data1 = rs.getDate("Field_" + fwt_index_id) == null ? "" : sdf2.format(rs.getDate("Field_" + fwt_index_id));
												} else {
													data1 = rs.getString("Field_" + fwt_index_id);
												}
												// A NULL column becomes an empty quoted cell
												// whatever its type, because wasNull checks the last
												// value read.
												if(rs.wasNull()){
													data1="\"\"";
												}
												else{
													data1 = "\"" + data1.trim() + "\"";
												}
												reportFields = reportFields + separator + data1;
											}//end if ( reportFlagChar == 'Y' || reportFlagChar == 'y')
											else {
												outputBuff2.append("<Field>\n");
												String fwt_index_id = stz.nextToken();
												outputBuff2.append(sout.writeValueOf("IndexId", fwt_index_id));
												outputBuff2.append(sout.writeValueOf("IndexName", stz.nextToken()));
												fwt_data_type = stz.nextToken();
												outputBuff2.append(sout.writeValueOf("IndexType", fwt_data_type));
												outputBuff2.append(sout.writeValueOf("IndexLength", stz.nextToken()));
												outputBuff2.append(sout.writeValueOf("IndexFlag", stz.nextToken()));
												outputBuff2.append(sout.writeValueOf("UsefulInfoFlag", stz.nextToken()));
												outputBuff2.append(sout.writeValueOf("UsefulInfosize", stz.nextToken()));
												outputBuff2.append(sout.writeValueOf("IndexAttribute", stz.nextToken()));
												if (fwt_data_type.equalsIgnoreCase("T")) {
													Reader reader = rs.getCharacterStream("Field_" + fwt_index_id);
													if (reader != null) {
														char charBuffer[] = null;
														StringBuffer strBuff = new StringBuffer(1000);
														int read = -1;
														while (true) {
															charBuffer = new char[512];
															read = reader.read(charBuffer);
															if (read == -1)
																break;
															strBuff.append(charBuffer, 0, read);
														}
														reader.close();
														reader = null;
														data = strBuff.toString();
														outputBuff2.append(sout.writeValueOf("IndexValue", data));
													}
												}else if (fwt_data_type.equalsIgnoreCase("F")) {
													data = rs.getString("Field_" + fwt_index_id);
													// Float values are written through writefloatValue,
													// while every other non-text type goes out as the
													// raw string.
													outputBuff2.append(sout.writefloatValue("IndexValue", data));
												} else {
													data = rs.getString("Field_" + fwt_index_id);
													outputBuff2.append(sout.writeValueOf("IndexValue", data));
												}
												outputBuff2.append("</Field>\n");
											}// end else if report is not to be generated.
										}//end of loop which retrieves fields from available tokens.
										outputBuff2.append("</Fields>\n");
										if (reportFlagChar == 'Y' || reportFlagChar == 'y') {
											// The report offset plus all field text inserted so
											// far gives this row's end. For example, if 30
											// characters went into row 1, row 2's fields go at its
											// recorded offset + 30.
											reportBuffer.insert((reportOffset + j_temp2), reportFields);
											j_temp2 += reportFields.length();
										} else {
											// map3 already includes the hit and keyword shifts, so
											// j_temp only counts the Fields blocks inserted during
											// this pass.
											outputBuff.insert(offset + j_temp, outputBuff2);
											j_temp += outputBuff2.length();
										}
									}// endif rs.next
									rs.close();
									rs = null;
								}
								if (pstmt != null) {
									pstmt.close();
									pstmt = null;
								}
							}//end if map1.containsKey
						}//end while
					} //end if anydata
				}//endif getDataField
				// Any flag other than N or n is treated as report mode here, and the finished
				// buffer goes to the file after the heading.
				if (reportFlagChar != 'N' && reportFlagChar != 'n') {
					bw.write(reportBuffer.toString());
					bw.newLine();
					bw.flush();
					bw.close();
					bw = null;
					// In report mode the response carries the file path and the row count instead
					// of search results.
					outputBuff.append(sout.writeValueOf("ReportFileName", filename));
					outputBuff.append(sout.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecsSeen)));
				} //end if
				else {
					outputBuff.append("</SearchResults>");
				}
			} // end searchStatus < 0 if else
			// Reached on every successful path, including the no-record and error-status cases.
			outputBuff.append(sout.closeOutputFile("NGOSearchDocumentExt"));
		} // Main Try Catch Block

		catch (SQLException se) {
			// SQL errors return -1003 with the driver message, and NumberFormatException returns
			// -1012, for example from a non-numeric UserDBId, StartFrom or OrderBy.
			DatabaseTransactionServer.errorlog.debug("", se);
			retCode = -1003;
			errStr = se.getMessage();
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			retCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			retCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			retCode = -1000;
			errStr = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			retCode = -1000;
			errStr = e.toString();
		} // Main Finally Clause
		finally {
			// Each close has its own try, so a failure closing one resource does not stop the
			// others from closing.
			try {
				if (cstmt != null)
					cstmt.close();
			} catch (Exception ex) {
			};
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception ex) {
			};
			try {
				if (bw != null) {
					bw.close();
					bw = null;
				}
			} catch (Exception ex) {
			};
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception ex) {
			};
			try {
				if (rpstmt != null) {
					rpstmt.close();
					rpstmt = null;
				}
			} catch (Exception ex) {
			};
			// Thrown after cleanup, so the return below only runs when no exception was caught.
			if (retCode != 0)
				throw new JTSException(retCode, errStr);
		}
		return outputBuff.toString();
	}//end execute
	/**
	 * Rounds a byte count up to whole kilobytes: 0 gives "0KB" with no space, 1024 gives "1 KB",
	 * and 1500 gives 1 + 1 = "2 KB".
	 */
	public String getSizeInKB(String docSize){
		String result = null;
		// A non-numeric string throws NumberFormatException from the Long constructor.
		long lngDocSize = new Long(docSize);
		if (lngDocSize == 0)
			result = "0KB";
		else {
			long sizeInKB = lngDocSize / 1024;
			if (lngDocSize % 1024 > 0) {
				sizeInKB = sizeInKB + 1;
			}
			result = String.valueOf(sizeInKB) + " KB";
		}
		return result;
	}//end getSizeInKB
}//end class NGOSearchDocumentExt
