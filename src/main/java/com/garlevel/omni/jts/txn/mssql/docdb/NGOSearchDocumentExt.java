/*
 * Runs a document search through the PRTSearchDocument1 stored procedure and turns its result sets
 * into either an XML search response or a delimited report file on disk. Request values read from
 * sin are bound to the procedure's parameters, through index 73, in a fixed order. List-valued
 * criteria are packed into fixed-size string slices spread over several parameter slots. After
 * execution the result sets are read strictly in sequence: status, header text, document rows,
 * then optional hits, counts, maximum hit count, keywords and data-field values. The later sets
 * are inserted into XML already built, at character positions recorded while the document rows
 * were written. Exceptions and errors are logged and turned into a JTSException carrying a numeric
 * code when the method exits.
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
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Declares no fields, so each call of execute works only on its own locals and on the connection
 * and parser objects it is given.
 */
public class NGOSearchDocumentExt extends NGOServerInterface {

	/**
	 * Reads criteria from sin, runs the search procedure on con and returns the response text
	 * assembled with sout. Report requests also write a file under the working directory's
	 * SystemReports folder. The statements and report writer opened here are closed in the finally
	 * block, while con itself is never closed by this method.
	 */
	public String execute(Connection con, XMLParser sin, XMLGenerator sout) throws JTSException {

		int mainCode = 0;
		String subError = null;

		StringBuffer mainBuff = null;
		CallableStatement pst = null;

		int userDBId = 0;

		boolean alsoData = false;
		boolean alsoKeyword = false;
		boolean alsoThumbNail = false;
		boolean alsoMaxCount = false;
		// Holds the first character of ReportFlag. 'Y' or 'y' selects the report-file path. Any
		// other value builds XML, but only 'N' or 'n' also reads the hits, counts, maximum hit
		// count and keyword result sets into that XML.
		char reportInd = '\0';

		int retval = 0;
		int sp = 0;
		int i = 0, j = 0, length = 0;
		// Current parameter index while slices are bound. Several criteria share it to know which
		// slot comes next.
		short incr = 0;
		// position right after </Document> of each result row; reused later for data field details
		Hashtable docHash = new Hashtable();
		// position where the <Fields> block of each result row is inserted
		Hashtable fieldPosHash = new Hashtable();
		// position right before </Document> of each result row
		Hashtable keywordPosHash = new Hashtable();
		// Number of document rows written to the report buffer, returned as NoOfRecordsFetched in
		// report mode.
		int retRecords = 0;
		// Row count taken from the counts result set. It bounds the keyword shifting loop and the
		// data-field insertion loop.
		int noOfRecordsFetched = 0;
		String fileName = null;
		BufferedWriter fileOutStream = null;
		int READER_BUFFER_SIZE = 100000;
		StringBuffer fileBuff = null;
		// Consulted in report mode for the offset in fileBuff where a row's data-field text is
		// inserted.
		Hashtable pointerHash = new Hashtable();
		// Running total of characters inserted into mainBuff during the current pass. Positions
		// saved before the pass are shifted by this amount to stay valid.
		int pointer = 0;
		StringBuffer structBuff = null;
		String fieldValue = null;
		String keyword = null;
		ResultSet srs = null;
		String FdelimReal = "\t";
		// Caches, per data definition index, the select list used to read that definition's DDT_
		// table. The field metadata query then runs once per definition in a call.
		Hashtable ddtQueryHash = new Hashtable();
		PreparedStatement psDDT = null;
		try {
			String cabName = sin.getValueOf("CabinetName");

			pst = con
					.prepareCall("exec PRTSearchDocument1 ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");

			// A missing or non-numeric UserDBId makes parseInt throw NumberFormatException, which
			// is reported as code -1012.
			userDBId = Integer.parseInt(sin.getValueOf("UserDBId"));
			pst.setInt(1, userDBId);
			pst.setString(2, DatabaseTransactionServer.hostName);

			/*************** For folders **********/
			retval = sin.getNoOfFields("LookInFolder");
			// Folder indexes are joined into a parenthesised list such as (12,15,40). The list is
			// bound as 255-character slices in parameters 3 to 7.
			if (retval > 0) {
				mainBuff = new StringBuffer(500);
				mainBuff.append("(");
				mainBuff.append(sin.getFirstValueOf("LookInFolder", 0));

				while (--retval > 0) {
					mainBuff.append(",");
					mainBuff.append(sin.getNextValueOf("LookInFolder"));
				}
				mainBuff.append(")");

				try {
					i = 0;
					length = mainBuff.length();
					// Each pass binds the next 255 characters. For a 300-character list, slot 3
					// gets 0..255 and slot 4 gets 255..300. For slot 5 the begin index 510 exceeds
					// the end 300, so substring throws and the catch block nulls the remaining
					// slots. Only the first five slices, 1275 characters, can be bound.
					for (incr = 3; incr < 8; incr++) {
						pst.setString(
								incr,
								mainBuff.substring(i, (length - i < 255) ? length
										: i + 255));
						i = i + 255;
					}

				} catch (StringIndexOutOfBoundsException e) {
					// Nulls the slots from the failing one up to 24. Parameters 8 onward are bound
					// again further down, and a later set on the same index replaces the earlier
					// value.
					for (; incr < 25; incr++) {
						pst.setNull(incr, Types.INTEGER);
					}
				}
			} else {
				for (incr = 3; incr < 8; incr++) {
					pst.setNull(incr, Types.CHAR);
				}
			}

			/***************** For Include_Subfolder **************/
			keyword = sin.getValueOf("IncludeSubFolder");
			// The pattern here repeats for each scalar criterion: an empty request value binds SQL
			// NULL of the slot's type, and any other value is bound as given.
			if (keyword.equals("")) {
				pst.setNull(8, Types.CHAR);
			} else {
				pst.setString(8, keyword);
			}

			/****************** For name ************************ */
			keyword = sin.getValueOf("Name");
			if (keyword.equals("")) {
				pst.setNull(9, Types.CHAR);
			} else {
				// Replacing '*' with '%' turns the user's wildcard into the SQL LIKE wildcard, so
				// "inv*" is sent as "inv%".
				pst.setString(9, sin.convertToSQLString(keyword).replace('*', '%'));
			}

			/*************** For Owner ****************************/
			keyword = sin.getValueOf("Owner");
			if (keyword.equals("")) {
				pst.setNull(10, Types.CHAR);
			} else {
				pst.setString(10, sin.convertToSQLString(keyword).replace('*', '%'));
			}
			/********** For CreationDateRange *****************************/
			keyword = sin.getValueOf("CreationDateRange");
			if (keyword.equals("")) {
				pst.setNull(11, Types.CHAR);
			} else {
				pst.setString(11, keyword);
			}
			/******************** For ExpiryDateRange *********************/
			keyword = sin.getValueOf("ExpiryDateRange");
			if (keyword.equals("")) {
				pst.setNull(12, Types.CHAR);
			} else {
				pst.setString(12, keyword);
			}
			/********************* For AccessedDateRange ***************/
			keyword = sin.getValueOf("AccessedDateRange");
			if (keyword.equals("")) {
				pst.setNull(13, Types.CHAR);
			} else {
				pst.setString(13, keyword);
			}
			/********************* For RevisedDateRange ***************/
			keyword = sin.getValueOf("RevisedDateRange");
			if (keyword.equals("")) {
				pst.setNull(14, Types.CHAR);
			} else {
				pst.setString(14, keyword);
			}

			// Start and end offsets of the DataDefinitions block. DataDefIndex values are counted
			// and read only inside that range, and only when the end lies past the start.
			retval = sin.getStartIndex("DataDefinitions", 0, 0);
			sp = sin.getEndIndex("DataDefinitions", 0, 0);
			/********************** FOR DATADEFINITIONS **********************/
			if (sp > retval) {
				int noOfDefs = sin.getNoOfFields("DataDefIndex", retval, sp);
				if (noOfDefs > 0) {
					mainBuff = new StringBuffer(255);
					mainBuff.append("(");
					// Builds a parenthesised list of definition indexes, for example (3,9), in one
					// parameter. Unlike the folder list, it is not sliced.
					mainBuff.append(sin.getFirstValueOf("DataDefIndex", retval));

					while (--noOfDefs > 0) {
						mainBuff.append(",");
						mainBuff.append(sin.getNextValueOf("DataDefIndex"));
					}
					mainBuff.append(")");
					pst.setString(15, mainBuff.toString());
				} else {
					pst.setNull(15, Types.CHAR);
				}
			} else {
				pst.setNull(15, Types.CHAR);
			}
			/********************** FOR DATADEFCRITERION **********************/
			retval = sin.getStartIndex("DataDefCriterion", 0, 0);
			sp = sin.getEndIndex("DataDefCriterion", 0, 0);

			// With a DataDefCriterion block present, parameter 16 carries a DataDefIndex and 17 to
			// 21 carry the criteria. Without the block, all of 16 to 21 are null.
			if (sp > retval) {
				keyword = sin.getValueOf("DataDefIndex");
				if (keyword.equals("")) {
					pst.setNull(16, Types.INTEGER);
				} else {
					pst.setInt(16, Integer.parseInt(keyword.trim()));
				}

				int noOfCriteria = sin.getNoOfFields("DataDefCriteria", retval, sp);

				// Each criterion is encoded as index, field id, operator, value and join condition
				// separated by Char255, and closed with Char252. The records are concatenated into
				// one buffer.
				if (noOfCriteria > 0) {
					incr = 0;
					mainBuff = new StringBuffer(500);
					for (; noOfCriteria > 0; noOfCriteria--) {
						int startIndex = sin.getStartIndex("DataDefCriteria", retval, sp);
						int endIndex = sin.getEndIndex("DataDefCriteria", startIndex, sp);

						mainBuff.append(sin.getValueOf("DataDefIndex", startIndex, endIndex));
						mainBuff.append(JTSConstant.Char255);
						mainBuff.append(sin.getValueOf("IndexId", startIndex, endIndex));
						mainBuff.append(JTSConstant.Char255);
						mainBuff.append(sin.getValueOf("Operator", startIndex, endIndex));
						mainBuff.append(JTSConstant.Char255);
						mainBuff
								.append(sin.convertToSQLString(
										sin.getValueOf("IndexValue", startIndex,
												endIndex)).replace('*', '%'));
						mainBuff.append(JTSConstant.Char255);
						mainBuff.append(sin.getValueOf("JoinCondition",
								startIndex, endIndex));
						mainBuff.append(JTSConstant.Char252);
						// Moving retval to the end of this criterion makes the next getStartIndex
						// call find the following DataDefCriteria element instead of the same one.
						retval = endIndex;
					}

					try {
						i = 0;
						length = mainBuff.length();
						// Binds 255-character slices into 17 to 21. For 600 characters: 17 gets
						// 0..255, 18 gets 255..510 and 19 gets 510..600. At slot 20,
						// substring(765, 600) throws and the catch nulls 20 and 21.
						for (incr = 17; incr < 22; incr++) {
							pst.setString(incr, mainBuff.substring(i,
									(length - i > 255) ? i + 255 : length));
							i = i + 255;
						}
					} catch (StringIndexOutOfBoundsException e) {
						for (; incr < 22; incr++) {
							pst.setNull(incr, Types.CHAR);
						}
					}
				} else {
					for (incr = 17; incr < 22; incr++) {
						pst.setNull(incr, Types.CHAR);
					}
				}
			} else {
				for (incr = 16; incr < 22; incr++) {
					pst.setNull(incr, Types.CHAR);
				}
			}
			/*** For Search Scope *********/
			keyword = sin.getValueOf("SearchScope");
			if (keyword.equals("")) {
				pst.setNull(22, Types.INTEGER);
			} else {
				pst.setInt(22, Integer.parseInt(keyword.trim()));
			}
			/************** For PreviousList *******************************************/
			retval = sin.getStartIndex("PreviousList", 0, 0);
			sp = sin.getEndIndex("PreviousList", 0, 0);
			// Previous-result documents, taken only from inside the PreviousList block, each
			// become DocumentIndex#ParentFolderIndex#Reference followed by a comma, and are packed
			// into parameters 23 to 27.
			int noOfDocs = sin.getNoOfFields("Document", retval, sp);
			if (noOfDocs > 0) {
				incr = 23;
				mainBuff = new StringBuffer(8000);
				structBuff = new StringBuffer(8000);
				for (; noOfDocs > 0; noOfDocs--) {
					i = sin.getStartIndex("Document", retval, sp);
					j = sin.getEndIndex("Document", i, sp);

					structBuff.append(sin.getValueOf("DocumentIndex", i, j));
					structBuff.append("#");
					structBuff.append(sin.getValueOf("ParentFolderIndex", i, j));
					structBuff.append("#");
					structBuff.append(sin.getValueOf("Reference", i, j));
					structBuff.append(",");

					retval = j;

					// A document entry is never split. When adding it would push the buffer past
					// 8000 characters, the current buffer is bound to the next slot and the entry
					// starts a fresh buffer.
					if (((mainBuff.length() + structBuff.length()) > 8000)) {
						pst.setString(incr++, mainBuff.toString());
						mainBuff = new StringBuffer(structBuff.toString());
						structBuff = new StringBuffer(8000);

					} else {
						mainBuff.append(structBuff);
						structBuff = new StringBuffer(8000);
					}
				}
				pst.setString(incr, mainBuff.toString());
				// Slots after the last bound one, up to 27, are set to null.
				for (incr++; incr < 28; incr++) {
					pst.setNull(incr, Types.CHAR);
				}
			} else {
				for (incr = 23; incr < 28; incr++) {
					pst.setNull(incr, Types.CHAR);
				}
			}

			/********************* For globalindexcriterion *******************/
			i = sin.getStartIndex("GlobalIndexCriterion", 0, 0);
			j = sin.getEndIndex("GlobalIndexCriterion", 0, 0);
			// Global criteria are read between the GlobalIndexCriterion start and end offsets i
			// and j. Each record is IndexType=IndexId, operator, value and join condition, with
			// Char255, Char248 and Char252 as separators.
			retval = sin.getNoOfFields("GlobalIndexCriteria");
			if (retval > 0) {
				incr = 28;
				mainBuff = new StringBuffer(255);

				for (; retval > 0; retval--) {
					i = sin.getStartIndex("GlobalIndexCriteria", i, j);
					int tempindex = sin.getEndIndex("GlobalIndexCriteria", i, j);

					mainBuff.append(sin.getValueOf("IndexType", i, tempindex));
					mainBuff.append("=");
					mainBuff.append(sin.getValueOf("IndexId", i, tempindex));
					mainBuff.append(JTSConstant.Char255);
					mainBuff.append(sin.getValueOf("Operator", i, tempindex));
					mainBuff.append(JTSConstant.Char255);
					mainBuff
							.append(sin
									.convertToSQLString(
											sin.getValueOf("IndexValue", i,
													tempindex)).replace('*',
											'%'));
					mainBuff.append(JTSConstant.Char248);
					mainBuff.append(sin.getValueOf("JoinCondition", i,
							tempindex));
					mainBuff.append(JTSConstant.Char252);
					// Advancing i past this criterion lets the next getStartIndex find the next
					// one within the same block.
					i = tempindex;

					String dummyStructBuff = mainBuff.toString();
					// Once the buffer reaches 255 characters, the first 255 are bound to the next
					// slot from 28 up and the rest is carried over. A 300-character buffer binds
					// 255 and keeps 45 for the next criterion.
					if (dummyStructBuff.length() >= 255) {
						try {
							pst.setString(incr++, dummyStructBuff.substring(0,
									255));
							mainBuff = new StringBuffer(255);
							mainBuff.append(dummyStructBuff.substring(255));
						} catch (StringIndexOutOfBoundsException e) {
							mainBuff = new StringBuffer(255);
						}
					}
				}

				// Binds any leftover text to the next free slot and nulls the rest up to 32. This
				// step runs only while slots below 33 remain.
				if (incr < 33) {
					// To complete remaining last string
					if ((mainBuff != null) && (mainBuff.length() > 0)) {
						pst.setString(incr++, mainBuff.toString());
					}
					for (; incr < 33; incr++) {
						pst.setNull(incr, Types.CHAR);
					}
				}
			} else {
				for (incr = 28; incr < 33; incr++) {
					pst.setNull(incr, Types.CHAR);
				}
			}
			/***************** For Search on Alias *********************** */
			keyword = sin.getValueOf("SearchOnAlias");
			if (keyword.equals("")) {
				pst.setNull(33, Types.CHAR);
			} else {
				pst.setString(33, keyword);
			}

			/***************** For MainGroupId **************************** */
			keyword = sin.getValueOf("MainGroupId");
			if (keyword.equals("")) {
				pst.setNull(34, Types.SMALLINT);
			} else {
				pst.setShort(34, Short.parseShort(keyword.trim()));
			}

			/***************** FOR KEYWORDS ********************************** */
			retval = sin.getNoOfFields("Keyword");
			// Keywords are wildcard-converted, each followed by Char255, and packed into buffers
			// kept under 255 characters. These are bound across parameters 35 to 45.
			if (retval > 0) {
				incr = 35;
				mainBuff = new StringBuffer(255);
				for (; retval > 0; retval--) {
					keyword = sin.convertToSQLString(
							sin.getNextValueOf("Keyword")).replace('*', '%');
					// Flushing before appending keeps each keyword whole within one slot. A
					// keyword that would take the buffer to 255 or more starts the next slot.
					if ((mainBuff.length() + keyword.length()) >= 255) {
						pst.setString(incr++, mainBuff.toString());
						mainBuff = new StringBuffer(255);
					}
					mainBuff.append(keyword);
					mainBuff.append(JTSConstant.Char255);
				}
				pst.setString(incr, mainBuff.toString());
				for (incr++; incr < 46; incr++) {
					pst.setNull(incr, Types.CHAR);
				}
			} else {
				for (incr = 35; incr < 46; incr++) {
					pst.setNull(incr, Types.CHAR);
				}
			}
			/***************** FOR START FROM **************************** */
			keyword = sin.getValueOf("StartFrom");
			if (keyword.equals("")) {
				pst.setNull(46, Types.INTEGER);
			} else {
				pst.setInt(46, Integer.parseInt(keyword.trim()));
			}
			/*************** FOR NoOfRecordsToFetch **************************** */
			keyword = sin.getValueOf("NoOfRecordsToFetch");
			if (keyword.equals("")) {
				// With no requested count, the server-wide batch size is used as the page size.
				pst.setInt(47, DatabaseTransactionServer.batchSize);
			} else {
				pst.setInt(47, Integer.parseInt(keyword.trim()));
			}
			/*************** FOR OrderBy **************************** */
			keyword = sin.getValueOf("OrderBy");
			// OrderBy is a number mapped to a sort column name. An empty value becomes 0 and falls
			// to the default, while non-numeric text throws NumberFormatException.
			retval = (!keyword.equals("")) ? Integer.parseInt(keyword.trim())
					: 0;
			switch (retval) {
			case 1: {
				pst.setString(48, "DocumentIndex");
				break;
			}
			case 2: {
				pst.setString(48, "Name");
				break;
			}
			case 3: {
				pst.setString(48, "Owner");
				break;
			}
			case 4: {
				pst.setString(48, "CreatedDatetime");
				break;
			}
			case 5: {
				pst.setString(48, "RevisedDateTime");
				break;
			}
			case 6: {
				pst.setString(48, "AccessedDateTime");
				break;
			}
			case 7: {
				pst.setString(48, "DataDefinitionIndex");
				break;
			}
			case 8: {
				pst.setString(48, "DocumentType");
				break;
			}
			case 9: {
				pst.setString(48, "AppName");
				break;
			}
			case 10: {
				pst.setString(48, "NoOfPages");
				break;
			}
			case 11: {
				pst.setString(48, "DocumentSize");
				break;
			}
			case 12: {
				pst.setString(48, "DocumentLock");
				break;
			}
			case 13: {
				pst.setString(48, "DocStatus");
				break;
			}
			case 14: {
				pst.setString(48, "ExpiryDateTime");
				break;
			}
			case 15: {
				pst.setString(48, "FinalizedFlag");
				break;
			}
			case 16: {
				pst.setString(48, "FinalizedDateTime");
				break;
			}
			case 17: {
				pst.setString(48, "CheckOutStatus");
				break;
			}
			case 18: {
				pst.setString(48, "DocumentOrderNo");
				break;
			}
			case 19: {
				pst.setString(48, "FieldValues");
				break;
			}
			case 20: {
				pst.setString(48, "LuceneRank");
				break;
			}
			// Zero and any code outside 1 to 20 sort by DocumentIndex.
			default: {
				pst.setString(48, "DocumentIndex");
				break;
			}
			}
			/*************** FOR SortOrder **********************/
			keyword = sin.getValueOf("SortOrder");
			if (keyword.equals("")) {
				pst.setNull(49, Types.CHAR);
			} else {
				pst.setString(49, keyword);
			}

			/***************** FOR ReferenceFlag ********************* */
			keyword = sin.getValueOf("ReferenceFlag");
			if (keyword.equals("")) {
				pst.setNull(50, Types.CHAR);
			} else {
				pst.setString(50, keyword);
			}
			/******************* FOR DocumentType *********************** */
			keyword = sin.getValueOf("DocumentType");
			if (keyword.equals("")) {
				pst.setNull(51, Types.CHAR);
			} else {
				pst.setString(51, keyword);
			}
			/********************* FOR AppName ************************** */
			keyword = sin.getValueOf("CreatedByAppName");
			if (keyword.equals("")) {
				pst.setNull(52, Types.CHAR);
			} else {
				pst.setString(52, keyword);
			}
			/********************* FOR NoOfPagesCriteria ************************ */
			keyword = sin.getValueOf("NoOfPagesCriteria");
			if (keyword.equals("")) {
				pst.setNull(53, Types.CHAR);
			} else {
				pst.setString(53, keyword);
			}
			/********************* FOR DocumentSizeCriteria ************************* */
			keyword = sin.getValueOf("DocumentSizeCriteria");
			if (keyword.equals("")) {
				pst.setNull(54, Types.CHAR);
			} else {
				pst.setString(54, keyword);
			}
			/************************** FOR Author ****************************** */
			keyword = sin.getValueOf("Author");
			if (keyword.equals("")) {
				pst.setNull(55, Types.CHAR);
			} else {
				pst.setString(55, sin.convertToSQLString(keyword).replace('*', '%'));
			}
			/*********************** FOR CheckOutStatus ************************** */
			keyword = sin.getValueOf("CheckOutStatus");
			if (keyword.equals("")) {
				pst.setNull(56, Types.CHAR);
			} else {
				pst.setString(56, keyword);
			}
			/********************** FOR MaximumHitCountFlag ********************** */
			keyword = sin.getValueOf("MaximumHitCountFlag");
			if (keyword.equals("")) {
				pst.setNull(57, Types.CHAR);
			} else {
				// Only a value starting with Y or y makes the method later read the
				// maximum-hit-count result set.
				alsoMaxCount = (keyword.charAt(0) == 'Y' || keyword.charAt(0) == 'y');
				pst.setString(57, keyword);
			}

			/*********************** FOR CheckOutByuser ****************************** */
			keyword = sin.getValueOf("CheckOutByUser");
			if (keyword.equals("")) {
				pst.setNull(58, Types.CHAR);
			} else {
				pst.setString(58, keyword);
			}
			/*********************** FOR SearchonPrevious Versions ****************************** */
			keyword = sin.getValueOf("SearchOnPreviousVersions");
			// An empty value is sent as "N", so this parameter is never null.
			pst.setString(59, (keyword.equals("") ? "N" : keyword));

			/***************** FOR SearchText **************************** */
			keyword = sin.getValueOf("SearchText");
			if (keyword.equals("")) {
				pst.setNull(60, Types.CHAR);
			} else {
				pst.setString(60, keyword);
			}

			/***************** FOR Rank **************************** */
			keyword = sin.getValueOf("Rank");
			if (keyword.equals("")) {
				pst.setNull(61, Types.CHAR);
			} else {
				pst.setString(61, keyword);
			}

			/***************** FOR ObjectType **************************** */
			retval = sin.getNoOfFields("ObjectType");
			if (retval > 0) {
				mainBuff = new StringBuffer(500);
				mainBuff.append("(");
				mainBuff.append(sin.getFirstValueOf("ObjectType", 0));
				// The first value is already appended, so the loop runs count minus one times.
				// Three object types give (a,b,c).
				for (; retval > 1; retval--) {
					mainBuff.append(",");
					mainBuff.append(sin.getNextValueOf("ObjectType"));
				}
				mainBuff.append(")");
				pst.setString(62, mainBuff.toString());
			} else {
				pst.setNull(62, Types.CHAR);
			}
			/*********************** FOR DataAlsoFlag ****************************** */
			keyword = sin.getValueOf("DataAlsoFlag");
			// Defaults to "N" before binding, so alsoData is false unless the request sends a
			// value starting with Y or y. alsoData decides whether data-field values are read
			// later.
			keyword = keyword.equals("") ? "N" : keyword;
			pst.setString(63, keyword);
			alsoData = (keyword.charAt(0) == 'Y' || keyword.charAt(0) == 'y');
			/*********************** FOR ThumbNailAlsoFlag ****************************** */
			keyword = sin.getValueOf("ThumbNailAlsoFlag");
			if (keyword.equals("")) {
				pst.setNull(64, Types.CHAR);
			} else {
				alsoThumbNail = (keyword.charAt(0) == 'Y' || keyword.charAt(0) == 'y');
				pst.setString(64, keyword);
			}
			/*********************** FOR AnnotationFlag ****************************** */
			keyword = sin.getValueOf("AnnotationFlag");
			if (keyword.equals("")) {
				pst.setNull(65, Types.CHAR);
			} else {
				pst.setString(65, keyword.trim());
			}
			/*********************** FOR LinkDocFlag ****************************** */
			keyword = sin.getValueOf("LinkDocFlag");
			if (keyword.equals("")) {
				pst.setNull(66, Types.CHAR);
			} else {
				pst.setString(66, keyword.trim());
			}
			/*********************** FOR KeywordAlsoFlag ****************************** */
			keyword = sin.getValueOf("KeywordAlsoFlag");
			keyword = keyword.equals("") ? "N" : keyword;
			// alsoKeyword decides whether the keyword result set is read and inserted into each
			// document.
			alsoKeyword = (keyword.charAt(0) == 'Y' || keyword.charAt(0) == 'y');
			if (keyword.equals("")) {
				pst.setNull(67, Types.CHAR);
			} else {
				pst.setString(67, keyword.trim());
			}

			/******************* FOR SortDDTfield ********************************* */
			keyword = sin.getValueOf("SortDDTfield");
			if (keyword.equals("")) {
				pst.setNull(68, Types.CHAR);
			} else {
				pst.setString(68, keyword);
			}
			/******************** FOR Location ************************************* */
			keyword = sin.getValueOf("Location");
			if (keyword.equals("")) {
				pst.setNull(69, Types.CHAR);
			} else {
				pst.setString(69, keyword);
			}
			/******************** FOR IncludeTrashFlag and System Folder ************************************** */
			String trashFlag = sin.getValueOf("IncludeTrashFlag").toUpperCase();
			if (trashFlag.equals("")) {
				trashFlag = "Y";
			}

			keyword = sin.getValueOf("IncludeSystemFolder");
			// Without an explicit value, parameter 70 becomes the trash flag followed by "Y". The
			// default is therefore "YY", or "NY" when IncludeTrashFlag is n.
			if (keyword.equals("")) {
				keyword = trashFlag + "Y";
			}

			if (keyword.equals("")) {
				pst.setNull(70, Types.CHAR);
			} else {
				pst.setString(70, keyword.trim());
			}
			/*********************** FOR ReportFlag ****************************** */
			keyword = sin.getValueOf("ReportFlag");
			// Defaults to "N". Its first character, kept in reportInd, chooses between XML output
			// and a report file for the rest of the method.
			keyword = keyword.equals("") ? "N" : keyword;

			pst.setString(71, keyword.trim());
			reportInd = keyword.charAt(0);

			// FOR ReportLimit
			pst.setInt(72, ServerProperty.getReference()
					.getReportBatchSize());

			keyword = sin.getValueOf("ThesaurusFlag");
			pst.setString(73, (keyword.equals("") ? "N" : keyword).trim());

			// Report runs use the report timeout. Other runs use the timeout configured for the
			// cabinet named in the request.
			if (reportInd != 'Y' && reportInd != 'y') {
				pst.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabName));
			} else {
				pst.setQueryTimeout(ServerProperty.getReference().getReportQueryTimeout());
			}

			pst.execute();
			srs = pst.getResultSet();

			mainBuff = new StringBuffer(500);
			mainBuff.append(sout.createOutputFile("NGOSearchDocumentExt"));
			if (srs != null) {
				// The first column of the first row of the first result set is the procedure's
				// status code.
				if (srs.next()) {
					retval = srs.getInt(1);
				}
			}

			int resultFlag;
			// Status -50112 produces status 0 with an empty SearchResults block and counts of
			// zero. No further result sets are read.
			if (retval == -50112) {
				mainBuff.append(sout.writeValueOf("Status", "0"));
				mainBuff.append("<SearchResults>");
				mainBuff.append("<NoOfRecordsFetched>0</NoOfRecordsFetched>");
				mainBuff.append("<TotalNoOfRecords>0</TotalNoOfRecords>");
				mainBuff.append("<MaximumHitCount>0</MaximumHitCount>");
				mainBuff.append("</SearchResults>");
				resultFlag = -1;
			} else {
				resultFlag = 0;
				mainBuff.append(sout.writeValueOf("Status",
						String.valueOf(retval)));
			}

			// Other negative codes add an Error element, with text looked up by JTSDBError for
			// this user, and also skip reading the remaining result sets.
			if (retval < 0) {
				resultFlag = -1;
				if (retval != -50112) {
					mainBuff
							.append(sout.writeValueOf("Error", JTSDBError
									.getMessage(retval, con, userDBId)));
				}
			}
			if (resultFlag >= 0) {
				String headerText = "";
				// The second result set carries the report header line, used only when a file is
				// written.
				if (pst.getMoreResults()) {
					srs = pst.getResultSet();
					if (srs.next()) {
						headerText = srs.getString(1);
					}
				}
				if (srs != null) {
					srs.close();
					srs = null;
				}
				// Report type defaults to xls. csv switches the field delimiter from tab to comma
				// and rewrites the header's tabs to match.
				String reportType = sin.getValueOf("ReportType").trim().toLowerCase();
				if (reportType.equals("")) {
					reportType = "xls";
				}
				if (reportType.equalsIgnoreCase("csv")) {
					FdelimReal = ",";
					headerText = headerText.replace('\t', ',');
				}

				if (reportInd != 'Y' && reportInd != 'y') {
					mainBuff.append("<SearchResults>\n");
					// The third result set holds one row per document. Each row becomes a
					// SearchResult element whose child order matches the column reads below.
					if (pst.getMoreResults()) {
						srs = pst.getResultSet();
						while (srs.next()) { // rows from document table
							mainBuff.append("<SearchResult>\n");
							mainBuff.append("<Document>\n");
							mainBuff
									.append(sout.writeValueOf("ParentFolderIndex",
											String.valueOf(srs.getInt(1))));

							// wasNull reports on the column read last, so each string is fetched
							// into keyword first and then tested before it is trimmed. A SQL NULL
							// is passed to writeValueOf as null.
							keyword = (srs.getString(2));
							mainBuff.append(sout
									.writeValueOf("ReferenceFlag",
											(srs.wasNull() ? null : keyword
													.trim())));
							keyword = (srs.getString(3));
							mainBuff.append(sout.writeValueOf("LoginUserRights",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = String.valueOf(srs.getInt(4));
							mainBuff.append(sout
									.writeValueOf("DocumentIndex", keyword));
							keyword = String.valueOf(srs.getFloat(5));
							mainBuff.append(sout.writeValueOf("DocumentVersionNo",
									keyword));
							keyword = (srs.getString(7));
							mainBuff.append(sout.writeValueOf("DocumentName",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = String.valueOf(srs.getInt(8));
							mainBuff.append(sout.writeValueOf("OwnerIndex",
									keyword));
							keyword = (srs.getString(9));
							mainBuff.append(sout.writeValueOf("CreationDateTime",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(10));
							mainBuff.append(sout.writeValueOf("RevisedDateTime",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(11));
							mainBuff.append(sout.writeValueOf("AccessDateTime",
									(srs.wasNull() ? null : keyword.trim())));
							mainBuff.append("<DataDefinition>\n");
							keyword = String.valueOf(srs.getInt(12));
							mainBuff
									.append(sout.writeValueOf("DataDefIndex", keyword));
							// Marks the spot inside DataDefinition, before its closing tag, where
							// DataDefName is inserted once column 42 has been read.
							int dataDefNamePos = mainBuff.length();
							mainBuff.append("</DataDefinition>\n");
							keyword = (srs.getString(13));
							mainBuff.append(sout.writeValueOf("VersionFlag",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(14));
							mainBuff.append(sout.writeValueOf("DocumentType",
									(srs.wasNull() ? null : keyword.trim())));
							// ISIndex combines columns 16 and 17 as "index#part". Values 7 and 2
							// give "7#2", a null part gives "7#", and a null index gives just the
							// part.
							int isIndex = srs.getInt(16);
							keyword = srs.wasNull() ? "" : (isIndex + "#");
							int isIndexPart = srs.getInt(17);
							keyword = keyword
									+ (srs.wasNull() ? "" : (isIndexPart + ""));
							mainBuff.append(sout.writeValueOf("ISIndex", keyword));
							keyword = String.valueOf(srs.getInt(18));
							mainBuff
									.append(sout.writeValueOf("NoOfPages", keyword));
							keyword = String.valueOf(srs.getInt(19));
							mainBuff.append(sout.writeValueOf("DocumentSize",
									keyword));
							keyword = (srs.getString(22));
							mainBuff.append(sout.writeValueOf("EnableLog",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(23));
							mainBuff.append(sout.writeValueOf("DocumentLock",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(24));
							mainBuff.append(sout.writeValueOf("Comment",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(25));
							mainBuff.append(sout.writeValueOf("Author",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(28));
							mainBuff.append(sout.writeValueOf("FTSFlag",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(29));
							mainBuff.append(sout.writeValueOf("DocStatus",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(30));
							mainBuff.append(sout.writeValueOf("ExpiryDateTime",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(31));
							mainBuff.append(sout.writeValueOf("FinalizedFlag",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(32));
							mainBuff.append(sout.writeValueOf("FinalizedDateTime",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(33));
							mainBuff.append(sout.writeValueOf("CheckoutStatus",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(34));
							mainBuff.append(sout.writeValueOf("UsefulInfo",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(36));
							mainBuff.append(sout.writeValueOf("Owner",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(38));
							mainBuff.append(sout.writeValueOf("LockByUser",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(39));
							mainBuff.append(sout.writeValueOf("FinalizedBy",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(40));
							mainBuff.append(sout.writeValueOf("CheckoutBy",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(41));
							mainBuff.append(sout.writeValueOf("CreatedByAppName",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(42));
							keyword = srs.wasNull() ? null : keyword.trim();
							// DataDefName is inserted at the saved position, and the Fields block
							// later goes right after it. For a name of "Invoice", fieldPos is the
							// position plus 7 plus 27, the length of the empty tag pair. A null
							// name adds nothing.
							mainBuff
									.insert(dataDefNamePos, sout.writeValueOf(
											"DataDefName", keyword));
							// the <Fields> block goes after the inserted DataDefName
							int fieldPos = dataDefNamePos + ((keyword != null) ? keyword.length()
									+ "<DataDefName></DataDefName>".length()
									: 0);
							keyword = String.valueOf(srs.getInt(43));
							mainBuff.append(sout.writeValueOf("DocOrderNo",
									keyword));
							keyword = (srs.getString(44));
							mainBuff.append(sout.writeValueOf("FiledByUser",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(46));
							mainBuff.append(sout.writeValueOf("Data",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = (srs.getString(47));
							mainBuff.append(sout.writeValueOf("PullPrintFlag",
									(srs.wasNull() ? null : keyword.trim())));
							keyword = String.valueOf(srs.getInt(50));
							mainBuff
									.append(sout.writeValueOf("NoOfPages", keyword));

							keyword = (srs.getString(51));
							mainBuff.append(sout.writeValueOf("ThumbnailFlag",
									(srs.wasNull() ? null : keyword.trim())));
							// The thumbnail bytes are read in 512-byte chunks, decoded with the
							// server charset and written as ImageData of page 1. A null stream
							// leaves an empty Thumbnail element.
							if (alsoThumbNail) {
								mainBuff.append("<Thumbnail>\n");
								mainBuff.append(sout.writeValueOf("PageNo", "1"));

								InputStream stream = srs.getBinaryStream(52);
								if (stream != null) {
									StringBuffer binBuff = new StringBuffer(
											1000);
									while (true) {
										byte[] binData = new byte[512];
										int bytes = stream.read(binData);
										if (bytes == -1) {
											stream.close();
											mainBuff
													.append(sout.writeValueOf("ImageData",
															binBuff.toString()));
											break;
										}

										binBuff.append(new String(binData, 0, bytes,
												DatabaseTransactionServer.charSet));
									}
								}
								mainBuff.append("</Thumbnail>\n");
							}
							mainBuff
									.append(sout.writeValueOf("OriginalFolderLocation",
											srs.getString(53)));
							mainBuff.append(sout.writeValueOf("AnnotationFlag",
									srs.getString(54)));
							mainBuff.append(sout.writeValueOf("LinkDocFlag",
									srs.getString(55)));
							// Column 56 numbers the rows. Later result sets name documents by this
							// number, so it keys the three position tables filled here.
							int rowIndex = srs.getInt(56);
							// The position before </Document> is where the keyword blocks go. The
							// position after it, kept in docHash, is where the hits blocks go.
							keywordPosHash.put(new Integer(rowIndex), new Integer(mainBuff
									.length()));
							mainBuff.append("</Document>\n");
							docHash.put(new Integer(rowIndex), new Integer(mainBuff
									.length()));
							fieldPosHash.put(new Integer(rowIndex), new Integer(fieldPos));
							mainBuff.append("</SearchResult>\n");
						}
					}
				} else {
					// Report path. Each document row becomes one delimited, double-quoted line in
					// fileBuff, and the buffer is written to the file at the end of the method.
					SimpleDateFormat format = new SimpleDateFormat(
							"MMM dd yyyy hh:mma");
					StringBuffer filePathBuff = new StringBuffer();
					filePathBuff.append(System.getProperty("user.dir"));
					File files = new File(filePathBuff.toString(),
							"SystemReports");
					if (!files.exists()) {
						files.mkdir();
					}
					files = null;
					filePathBuff.append(File.separatorChar);
					filePathBuff.append("SystemReports");
					filePathBuff.append(File.separatorChar);
					GregorianCalendar glc = new GregorianCalendar();
					// Timestamp fields are unpadded and joined with '-', with a 1-based month and
					// milliseconds last. Together with userDBId, they make the file name distinct
					// between calls.
					String timeStamp = "" + glc.get(GregorianCalendar.YEAR) + "-"
							+ (glc.get(GregorianCalendar.MONTH) + 1) + "-" + glc.get(GregorianCalendar.DATE)
							+ "-" + glc.get(GregorianCalendar.HOUR_OF_DAY) + "-"
							+ glc.get(GregorianCalendar.MINUTE) + "-" + glc.get(GregorianCalendar.SECOND) + "-"
							+ glc.get(GregorianCalendar.MILLISECOND);
					fileName = filePathBuff.toString()
							+ "Omni_SearchReport_" + timeStamp + "_"
							+ userDBId + "." + reportType;
					File reportFile = new File(fileName);
					// Compares canonical paths so that the file is created only directly inside
					// SystemReports. A reportType containing path separators or ".." resolves to
					// another parent, and the IOException is then reported as code -1000.
					if (!new File(filePathBuff.toString()).getCanonicalFile().equals(
							reportFile.getCanonicalFile().getParentFile())) {
						throw new IOException("Invalid report type: " + reportType);
					}
					// The writer encodes with the server charset and buffers 100000 characters.
					// The header and two blank lines are flushed before any rows.
					fileOutStream = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(
									fileName), DatabaseTransactionServer.charSet),
							READER_BUFFER_SIZE);
					fileOutStream.write(headerText, 0, headerText
							.length());
					fileOutStream.newLine();
					fileOutStream.newLine();
					fileOutStream.flush();
					retRecords = 0;
					fileBuff = new StringBuffer();
					int oldIndex = 0;

					if (pst.getMoreResults()) {
						srs = pst.getResultSet();
						while (srs.next()) {
							retRecords++;
							int docindex = srs.getInt(1);

							// Report columns come out in this order: columns 2 and 9, three
							// timestamps formatted as e.g. "Mar 05 2019 02:30PM", the size in KB,
							// column 10, column 7 and column 11. Each is quoted, and null values
							// are written as nothing between delimiters.
							keyword = (srs.getString(2));
							fileBuff.append(srs.wasNull() == true ? ""
									: ("\"" + keyword.trim() + "\""));
							fileBuff.append(FdelimReal);
							keyword = (srs.getString(9));
							fileBuff.append(srs.wasNull() == true ? ""
									: ("\"" + keyword.trim() + "\""));
							fileBuff.append(FdelimReal);
							Timestamp ts = srs.getTimestamp(3);
							keyword = (ts == null ? "" : format.format(new Date(ts.getTime())));
							fileBuff.append(srs.wasNull() == true ? "" : ("\""
									+ keyword.trim() + "\""));
							fileBuff.append(FdelimReal);

							ts = srs.getTimestamp(4);
							keyword = (ts == null ? "" : format.format(new Date(ts.getTime())));
							fileBuff.append(srs.wasNull() == true ? "" : ("\""
									+ keyword.trim() + "\""));
							fileBuff.append(FdelimReal);

							ts = srs.getTimestamp(5);
							keyword = (ts == null ? "" : format.format(new Date(ts.getTime())));
							fileBuff.append(srs.wasNull() == true ? "" : ("\""
									+ keyword.trim() + "\""));
							fileBuff.append(FdelimReal);

							// wasNull still refers to the getInt(8) call inside this line, so a
							// null size writes an empty field. Otherwise a value such as 0 is
							// written as "0KB".
							keyword = getSizeInKB(String.valueOf(srs.getInt(8)));
							fileBuff.append(srs.wasNull() == true ? "" : ("\""
									+ keyword.trim() + "\""));
							fileBuff.append(FdelimReal);

							keyword = (srs.getString(10));
							fileBuff.append(srs.wasNull() == true ? "" : ("\""
									+ keyword.trim() + "\""));
							fileBuff.append(FdelimReal);

							keyword = String.valueOf(srs.getInt(7));
							fileBuff.append(srs.wasNull() == true ? "" : ("\""
									+ keyword.trim() + "\""));
							fileBuff.append(FdelimReal);
							keyword = (srs.getString(11));
							fileBuff.append(srs.wasNull() == true ? "" : ("\""
									+ keyword.trim() + "\""));
							if (alsoData == true) {
								// Column 6 is the document's data definition index. Only positive
								// values lead to a lookup of that definition's field values.
								retval = srs.getInt(6);

								if (retval > 0) {
									int colCount = 0;
									ResultSet rsDDT = null;
									try {
										// The DDT_ statement is kept while consecutive rows share
										// a data definition. It is prepared again, closing the old
										// one, only when the definition changes.
										if (oldIndex != retval) {

											if (!ddtQueryHash.containsKey(new Integer(retval))) {
												PreparedStatement psFields = null;
												ResultSet rsFields = null;
												try {
													psFields = con
															.prepareStatement("SELECT A.DataFieldIndex, DataFieldType FROM PDBDataFieldsTable A, PDBGlobalIndex B WHERE A.DATAFIELDINDEX = B.DATAFIELDINDEX AND A.DATADEFINDEX = ? ORDER BY B.DATAFIELDINDEX");
													psFields.setInt(1, retval);

													psFields.execute();
													rsFields = psFields.getResultSet();
													StringBuffer colBuff = new StringBuffer(100);

													// each field selects its type literal followed by its value
													if (rsFields != null) {
														while (rsFields.next()) {
															colCount++;
															colCount++;
															colBuff.append(",'");
															colBuff.append(rsFields.getString(2));
															colBuff.append("'");
															colBuff.append(",Field_");
															colBuff.append(String.valueOf(rsFields
																	.getInt(1)));
														}
														rsFields.close();
														rsFields = null;
													}

													psFields.close();
													psFields = null;
													// The cached select list starts with twice the field
													// count and then gives a type literal and a column
													// for each field. Fields 3 of type T and 7 of type F
													// give "4,'T',Field_3,'F',Field_7".
													keyword = colCount + colBuff.toString();
													ddtQueryHash.put(new Integer(retval), keyword);
												} finally {
													try {
														if (rsFields != null) {
															rsFields.close();
														}
													} catch (Exception e) {
													}
													try {
														if (psFields != null) {
															psFields.close();
														}
													} catch (Exception e) {
													}
												}
											} else {
												keyword = (String) ddtQueryHash.get(new Integer(
														retval));
											}
											if (oldIndex != 0) {
												psDDT.close();
												psDDT = null;
											}
											// Selects from the definition's DDT_ table the row for
											// this document, marked with folder-document flag 'D'.
											// The document index is bound per row.
											psDDT = con
													.prepareStatement("SELECT "
															+ keyword
															+ " FROM DDT_"
															+ retval
															+ " WHERE FOLDDOCFLAG = 'D' AND FOLDDOCINDEX = ?");
											oldIndex = retval;
										}

										psDDT.setInt(1, docindex);
										psDDT.execute();
										rsDDT = psDDT.getResultSet();
										if (rsDDT.next()) {
											// The first column gives how many columns follow. They
											// are read in pairs, type then value, so a count of 4
											// reads types from columns 2 and 4 and values from 3
											// and 5.
											int fieldCount = rsDDT.getInt(1);
											int colIndex = 2;
											while (colIndex <= fieldCount + 1) {
												char fieldtype = rsDDT.getString(colIndex++).charAt(0);
												// Type 'T' values are read through a character
												// stream in 512-character chunks. A null stream
												// gives an empty value.
												if (fieldtype == 'T') {
													fieldValue = "";
													Reader stream = rsDDT
															.getCharacterStream(colIndex++);
													if (stream != null) {
														StringBuffer binBuff = new StringBuffer(
																1000);
														while (true) {
															char[] binData = new char[512];
															int chars = (short) stream.read(binData);
															if (chars == -1) {
																stream.close();
																fieldValue = binBuff.toString();
																break;
															}
															binBuff.append(new String(binData, 0, chars));
														}
													}
												} else if (fieldtype == 'F') {
													keyword = (rsDDT
															.getString(colIndex++));
													if ((keyword != null)
															&& !(keyword.equalsIgnoreCase(""))) {
														keyword = sout.writefloatValue(
																"IndexValue", keyword);
														// The float is formatted by writefloatValue and the
														// text between its tags is cut out. The offset 12 is
														// the length of "<IndexValue>".
														fieldValue = keyword
																.substring(
																		(keyword
																				.indexOf("<IndexValue>") + 12),
																		keyword
																				.indexOf("</IndexValue>"));
													} else {
														fieldValue = "";
													}
												} else {
													fieldValue = rsDDT.getString(colIndex++);
													if (rsDDT.wasNull()) {
														fieldValue = "";
													}
												}

												// Every data value is trimmed, quoted and appended
												// after a delimiter, so each data field adds one
												// column to the line.
												fieldValue = "\"" + fieldValue.trim() + "\"";

												fileBuff.append(FdelimReal);
												fileBuff.append(fieldValue);
											}
										}
										rsDDT.close();
										rsDDT = null;
									} finally {
										try {
											if (rsDDT != null) {
												rsDDT.close();
											}
										} catch (Exception d) {
										}
									}
								}
							}
							fileBuff.append("\n");
						}
					}
				}
				if (srs != null) {
					srs.close();
					srs = null;
				}

				// The per-definition statement is no longer needed after the row pass. It is
				// closed here so that the finally block finds it null.
				if (psDDT != null) {
					psDDT.close();
					psDDT = null;
				}
				// The hits result set is read only in XML mode. Its rows, grouped by document row
				// number in column 1, become a Hits block placed after that document's
				// </Document>.
				if (reportInd == 'N' || reportInd == 'n') {
					if (pst.getMoreResults()) {
						srs = pst.getResultSet();
						StringBuffer hitsBuff = new StringBuffer(255);
						pointer = 0;
						retval = 0;
						while (srs.next()) {
							int keyIndex = srs.getInt(1);

							// When the row number changes, the collected hits are flushed. This
							// relies on rows arriving grouped by document in ascending order,
							// because positions are only shifted forward.
							if (keyIndex != retval) {
								if (retval != 0) {
									hitsBuff.insert(0, "<Hits>\n");
									hitsBuff.append("</Hits>\n");
									// Earlier inserts moved all later text, so each stored
									// position is corrected by pointer, the total inserted so far.
									mainBuff.insert(((Integer) docHash.get(new Integer(
											retval))).intValue()
											+ pointer, hitsBuff);

									pointer = pointer + hitsBuff.length();
									// shift the stored positions of the following documents
									for (i = retval + 1; i <= keyIndex; i++) {
										keywordPosHash.put(new Integer(i),
												new Integer(
														((Integer) keywordPosHash.get(
																new Integer(i)))
																.intValue()
																+ pointer));
										fieldPosHash.put(new Integer(i),
												new Integer(
														((Integer) fieldPosHash.get(
																new Integer(i)))
																.intValue()
																+ pointer));
									}
									hitsBuff = new StringBuffer(300);
								}
								retval = keyIndex;
							}
							hitsBuff.append("<Hit>");
							keyword = String.valueOf(srs.getInt(3));
							hitsBuff.append(sout.writeValueOf("Rank", keyword));
							keyword = String.valueOf(srs.getInt(5));
							hitsBuff.append(sout.writeValueOf("ObjectType", keyword));
							keyword = String.valueOf(srs.getInt(6));
							hitsBuff.append(sout.writeValueOf("ObjectIndex", keyword));
							keyword = srs.getString(7);
							hitsBuff.append(sout.writeValueOf("TextValue", keyword));
							hitsBuff.append("</Hit>");
						}
						// Flushes the last document's hits, which the loop never reaches.
						if (retval != 0 && hitsBuff.length() != 0) {
							hitsBuff.insert(0, "<Hits>\n");
							hitsBuff.append("</Hits>\n");
							mainBuff.insert(((Integer) docHash.get(new Integer(
									retval))).intValue()
									+ pointer, hitsBuff);
							pointer = pointer + hitsBuff.length();

							// Shifts every later document that has a stored position, since no
							// next hits row marks the end of the range.
							for (i = retval + 1; keywordPosHash.containsKey(new Integer(i)); i++) {
								keywordPosHash.put(new Integer(i), new Integer(
										((Integer) keywordPosHash.get(new Integer(i)))
												.intValue()
												+ pointer));
								fieldPosHash.put(new Integer(i), new Integer(
										((Integer) fieldPosHash.get(new Integer(i)))
												.intValue()
												+ pointer));
							}
						}
					}

					if (srs != null) {
						srs.close();
						srs = null;
					}
				}

				// The counts result set gives the number of rows fetched and the total number of
				// matches. In XML mode both are written out, and the fetched count bounds later
				// loops.
				if (pst.getMoreResults()) {
					srs = pst.getResultSet();
					if (srs.next()) {
						noOfRecordsFetched = srs.getInt(1);
						if (reportInd == 'N' || reportInd == 'n') {
							mainBuff
									.append(sout.writeValueOf("NoOfRecordsFetched",
											String.valueOf(noOfRecordsFetched)));
							mainBuff.append(sout.writeValueOf("TotalNoOfRecords",
									String.valueOf(srs.getInt(2))));
						}
					}

				}
				if (srs != null) {
					srs.close();
					srs = null;
				}
				if (reportInd == 'N' || reportInd == 'n') {
					// This set is read only when the maximum-hit-count flag was sent. Reading
					// result sets in sequence depends on the flags here matching the sets the
					// procedure returns.
					if (alsoMaxCount && pst.getMoreResults()) {
						srs = pst.getResultSet();
						if (srs.next()) {
							keyword = String.valueOf(srs.getInt(1));
							mainBuff.append(sout.writeValueOf("MaximumHitCount",
									keyword));
						}
					}
					if (srs != null) {
						srs.close();
						srs = null;
					}

					if ((alsoKeyword == true) && pst.getMoreResults()) {
						srs = pst.getResultSet();
						StringBuffer keywordBuff = new StringBuffer(300);
						// The keyword positions already include the hit shifts, so the running
						// offset restarts at zero for this pass. Only fieldPosHash entries still
						// need adjusting for keyword inserts.
						pointer = 0;
						retval = 0;

						while (srs.next()) {
							int keyIndex = srs.getInt(1);
							srs.getInt(2);
							srs.getFloat(3);
							if (keyIndex != retval) {
								if (retval != 0) {
									keywordBuff.insert(0, "<Keywords>\n");
									keywordBuff.append("</Keywords>\n");
									// Keyword blocks go just before each document's </Document>.
									// Since the Fields position lies earlier in the same document,
									// only later documents are shifted.
									mainBuff.insert(((Integer) keywordPosHash.get(new Integer(
											retval))).intValue()
											+ pointer, keywordBuff);
									pointer = pointer + keywordBuff.length();
									for (i = retval + 1; i <= keyIndex; i++) {
										fieldPosHash
												.put(
														new Integer(i),
														new Integer(
																((Integer) fieldPosHash
																		.get(new Integer(i)))
																		.intValue()
																		+ pointer));
									}
									keywordBuff = new StringBuffer(300);
								}
								retval = keyIndex;
							}
							keywordBuff.append("<KeywordProperty>");
							keywordBuff
									.append(sout.writeValueOf("Keyword", srs.getString(5).trim()));
							keywordBuff.append("</KeywordProperty>");
						}
						if (retval != 0 && keywordBuff.length() != 0) {
							keywordBuff.insert(0, "<Keywords>\n");
							keywordBuff.append("</Keywords>\n");
							mainBuff.insert(((Integer) keywordPosHash.get(new Integer(
									retval))).intValue()
									+ pointer, keywordBuff);
							pointer = pointer + keywordBuff.length();
							// After the last keyword block, field positions up to the fetched row
							// count are shifted by the running total.
							for (i = retval + 1; i <= noOfRecordsFetched; i++) {
								fieldPosHash.put(new Integer(i), new Integer(
										((Integer) fieldPosHash.get(new Integer(i)))
												.intValue()
												+ pointer));
							}
						}
					}
					if (srs != null) {
						srs.close();
						srs = null;
					}
				}
				// The data-value result set has one row per field. Rows are grouped by document
				// row number into docHash, which is cleared and reused for this purpose.
				if (alsoData == true) {
					boolean dataFound = false;
					if (pst.getMoreResults()) {
						srs = pst.getResultSet();
						int folderDocIndex = 0;
						int lastIndex = 0;
						int dataDefIndex = 0;
						docHash.clear();
						StringBuffer tempBuff = new StringBuffer(255);
						structBuff = new StringBuffer(255);
						while (srs.next()) {
							dataFound = true;
							int keyIndex = srs.getInt(1);
							int folddocIndex = srs.getInt(2);
							int ddIndex = srs.getInt(3);
							int fieldIndex = srs.getInt(4);
							keyword = srs.getString(5);
							srs.getFloat(6);
							if (keyIndex != lastIndex) {
								if (lastIndex != 0) {
									// Each document's entry becomes folder-document index, data
									// definition index and the column list, e.g. Field_3,Field_7,
									// followed by the collected values, all separated by Char255.
									// substring(1) drops the leading comma of the column list.
									tempBuff.insert(0, folderDocIndex + JTSConstant.Char255
											+ dataDefIndex + JTSConstant.Char255
											+ structBuff.toString().substring(1)
											+ JTSConstant.Char255);
									docHash.put(new Integer(lastIndex), tempBuff
											.toString());
									tempBuff = new StringBuffer(255);
									structBuff = new StringBuffer(255);
								}
								lastIndex = keyIndex;
								dataDefIndex = ddIndex;
								folderDocIndex = folddocIndex;
							}

							tempBuff.append(keyword.trim() + JTSConstant.Char255);

							structBuff.append(",Field_" + fieldIndex);
						}
						// Stores the last group, which the loop itself never flushes.
						if (lastIndex != 0 && tempBuff.length() != 0) {
							tempBuff.insert(0, folderDocIndex + JTSConstant.Char255
									+ dataDefIndex + JTSConstant.Char255
									+ structBuff.toString().substring(1) + JTSConstant.Char255);
							docHash.put(new Integer(lastIndex), tempBuff
									.toString());
						}
					}
					if (srs != null) {
						srs.close();
						srs = null;
					}
					// The procedure statement is closed here, and pst is set to null so that the
					// finally block does not close it again.
					pst.close();
					pst = null;
					if (dataFound) {
						SimpleDateFormat format = new SimpleDateFormat(
								"MMM dd yyyy");
						int fileobjectPointer = 0;
						int insertPos = 0;
						int insertedLength = 0;
						int insertedReportLength = 0;

						Statement stDDT = con.createStatement();
						// Visits row numbers 1 to noOfRecordsFetched in ascending order. This
						// order lets insertedLength correct each later insert position by the text
						// already inserted.
						while (fileobjectPointer < noOfRecordsFetched) {
							fileobjectPointer++;
							if (docHash.containsKey(new Integer(fileobjectPointer))) {
								keyword = (String) docHash.get(new Integer(
										fileobjectPointer));
								StringTokenizer tokenizer = new StringTokenizer(keyword, JTSConstant.Char255);
								int keyIndex = Integer.parseInt(tokenizer.nextToken());
								int dataDefIndex = Integer.parseInt(tokenizer.nextToken());
								if (reportInd != 'Y' && reportInd != 'y') {
									insertPos = ((Integer) fieldPosHash.get(new Integer(
											fileobjectPointer))).intValue();
								} else {
									pointer = ((Integer) pointerHash.get(new Integer(
											fileobjectPointer))).intValue();
								}

								// The first three tokens give the document index, the definition
								// whose DDT_ table is queried, and the column list to select.
								ResultSet rsDDT = stDDT
										.executeQuery("SELECT "
												+ tokenizer.nextToken()
												+ " FROM DDT_"
												+ dataDefIndex
												+ " WHERE FolddocIndex  = "
												+ keyIndex + " AND FoldDocFlag = 'D'");

								if (rsDDT != null) {
									if (rsDDT.next()) {
										StringBuffer keywordBuff = new StringBuffer(255);
										keyword = "";
										keywordBuff.append("<Fields>\n");
										// Each field consumes eight tokens: id, name, type,
										// length, flag, useful-info flag, useful-info size and
										// attribute. In report mode only the id and type are used.
										while (tokenizer.hasMoreTokens()) {
											if (reportInd == 'Y' || reportInd == 'y') {
												String indexId = tokenizer.nextToken();
												tokenizer.nextToken();
												String indexType = tokenizer.nextToken();
												tokenizer.nextToken();
												tokenizer.nextToken();
												tokenizer.nextToken();
												tokenizer.nextToken();
												tokenizer.nextToken();
												if (indexType.equalsIgnoreCase("T")) {
													Reader stream = rsDDT.getCharacterStream("Field_" + indexId);
													if (stream != null) {
														StringBuffer binBuff = new StringBuffer(
																1000);
														while (true) {
															char[] binData = new char[512];
															int chars = (short) stream.read(binData);
															if (chars == -1) {
																stream.close();
																fieldValue = binBuff.toString();
																break;
															}
															binBuff.append(new String(binData, 0, chars));
														}
													}
												} else if (indexType.equalsIgnoreCase("F")) {
													String floatValue = rsDDT.getString("Field_" + indexId);
													if (floatValue != null && !floatValue.equalsIgnoreCase("")) {
														floatValue = sout.writefloatValue("IndexValue", floatValue);
														fieldValue = floatValue.substring(
																floatValue.indexOf("<IndexValue>") + 12,
																floatValue.indexOf("</IndexValue>"));
													} else {
														fieldValue = "";
													}
												} else if (indexType.equalsIgnoreCase("D")) {
													// Type 'D' values are formatted as e.g. "Mar 05
													// 2019". A null date gives an empty field.
													fieldValue = ((rsDDT.getDate("Field_" + indexId)) == null ? ""
															: format.format(rsDDT.getDate("Field_" + indexId)));
												} else {
													fieldValue = rsDDT.getString("Field_" + indexId);
												}
												// wasNull refers to the last column read for this
												// field. Report values are quoted, and appended with
												// a leading delimiter to the text inserted into
												// fileBuff.
												fieldValue = rsDDT.wasNull() == true ? "\"\""
														: ("\"" + fieldValue.trim() + "\"");
												keyword = keyword + FdelimReal + fieldValue;
											} else {
												keywordBuff.append("<Field>\n");
												String indexId = tokenizer.nextToken();
												keywordBuff.append(sout.writeValueOf("IndexId",
														indexId));
												keywordBuff.append(sout.writeValueOf("IndexName",
														tokenizer.nextToken()));
												String indexType = tokenizer.nextToken();
												keywordBuff.append(sout.writeValueOf(
														"IndexType", indexType));
												keywordBuff
														.append(sout.writeValueOf("IndexLength",
																tokenizer.nextToken()));
												keywordBuff.append(sout.writeValueOf("IndexFlag",
														tokenizer.nextToken()));
												keywordBuff.append(sout.writeValueOf(
														"UsefulInfoFlag", tokenizer
																.nextToken()));
												keywordBuff.append(sout.writeValueOf(
														"UsefulInfosize", tokenizer
																.nextToken()));
												keywordBuff.append(sout.writeValueOf(
														"IndexAttribute", tokenizer
																.nextToken()));
												if (indexType.equalsIgnoreCase("T")) {
													Reader stream = rsDDT.getCharacterStream("Field_"
															+ indexId);

													if (stream != null) {
														StringBuffer binBuff = new StringBuffer(
																1000);
														while (true) {
															char[] binData = new char[512];
															int chars = (short) stream.read(binData);
															if (chars == -1) {
																stream.close();
																keywordBuff.append(sout.writeValueOf(
																		"IndexValue", binBuff.toString()));
																break;
															}
															binBuff.append(new String(binData, 0, chars));
														}
													}
												} else if (indexType.equalsIgnoreCase("F")) {
													keywordBuff.append(sout.writefloatValue(
															"IndexValue", rsDDT.getString("Field_"
																	+ indexId)));
												} else {
													keywordBuff.append(sout.writeValueOf(
															"IndexValue", rsDDT.getString("Field_"
																	+ indexId)));
												}
												keywordBuff.append("</Field>\n");
											}

										}
										keywordBuff.append("</Fields>\n");
										if (reportInd != 'Y' && reportInd != 'y') {
											// insertedLength adds the length of Fields blocks
											// already inserted, because each insert moves the text
											// behind it.
											mainBuff.insert(insertPos + insertedLength, keywordBuff);
											insertedLength = insertedLength + keywordBuff.length();
										} else {
											// In report mode, the field text is inserted into
											// fileBuff at the stored offset, corrected by earlier
											// report inserts.
											fileBuff.insert(pointer + insertedReportLength,
													keyword);
											insertedReportLength += keyword.length();
										}
									}
									if (rsDDT != null) {
										rsDDT.close();
									}
								}
							}
						}
						if (stDDT != null) {
							stDDT.close();
						}
					}
				}

				// Any reportInd other than N or n writes fileBuff to the file and closes the
				// writer. It then returns the file path and the row count instead of closing
				// SearchResults.
				if (reportInd != 'N' && reportInd != 'n') {
					fileOutStream.write(fileBuff.toString());
					fileOutStream.newLine();
					fileOutStream.flush();
					fileOutStream.close();
					fileOutStream = null;
					mainBuff.append(sout.writeValueOf("ReportFileName", fileName));
					mainBuff.append(sout.writeValueOf("NoOfRecordsFetched", String
							.valueOf(retRecords)));
				} else {
					mainBuff.append("</SearchResults>");
				}
			}

			mainBuff.append(sout.closeOutputFile("NGOSearchDocumentExt"));
		} catch (SQLException e) {
			// Vendor code 0 means the driver gave only a SQL state, so the message comes from
			// JTSSQLError with the state appended. Other errors keep the driver's message. Either
			// way the code is -1003.
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1003;
			if (e.getErrorCode() == 0) {
				subError = (new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			} else {
				subError = e.getMessage();
			}
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			// Non-numeric values passed to the parse calls on request fields end up here as -1012.
			mainCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			// Remaining exceptions, such as the IOException from the report path check, report
			// -1000 with their text.
			subError = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subError = e.toString();
		} finally {
			try {
				if (pst != null) {
					pst.close();
				}
			} catch (Exception e) {
			}
			try {
				if(fileOutStream != null){
					fileOutStream.close();
					fileOutStream = null;
				}
			} catch (Exception e) {
			}
			try {
				if (psDDT != null) {
					psDDT.close();
					psDDT = null;
				}
			} catch (Exception e) {
			}

			// The exception is thrown from finally after cleanup, so a failed call never reaches
			// the return below.
			if (mainCode != 0) {

				throw new JTSException(mainCode, subError);
			}

		}
		return mainBuff.toString();
	}

	/**
	 * Converts a byte count in text form to a whole number of kilobytes, rounded up. A value that
	 * Long cannot parse throws NumberFormatException.
	 */
	public String getSizeInKB(String docSize) {
		String fileSize = "";
		long size = (new Long(docSize)).longValue();
		// Zero gives "0KB" without a space, while every other size gives "n KB".
		if (size == 0) {
			fileSize = "0KB";
		} else {
			long noOfKb = size / 1024;
			// Rounds any remainder up. 1500 bytes gives 1 and then 2, so "2 KB". 2048 gives
			// exactly "2 KB", and -500 gives "0 KB", since its remainder is not positive.
			if (size % 1024 > 0)
				noOfKb++;
			fileSize = "" + noOfKb + " KB";
		}
		return fileSize;
	}
}
