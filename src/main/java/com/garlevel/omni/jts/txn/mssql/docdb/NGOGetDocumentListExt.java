/*
 * Lists the documents of a folder or a single document by calling the stored procedure
 * PRTGetDocumentList3 with 23 parameters taken from the request XML, and returns the reply as XML.
 * The statement's result sets are read strictly in order through getMoreResults: a return code,
 * the document rows, fetched and total counts, then folder references and their counts only when
 * references are requested, then data-field rows only when DataAlsoFlag is Y. For each document
 * with a positive data definition, the buffer position inside its DataDefinition element is
 * remembered. Later, each document's DDT_ table is queried and a Fields block is inserted at that
 * position. Any failure becomes a JTSException carrying a numeric code.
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

import java.io.InputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Transaction handler whose only entry point is execute; it keeps no fields, so each call works
 * only on the connection, parser and generator passed in.
 */
public class NGOGetDocumentListExt extends NGOServerInterface {

	/**
	 * Returns the reply XML on success; on any failure it returns nothing and the finally block
	 * throws a JTSException instead.
	 */
	public String execute(Connection p_objDBCon, XMLParser p_objXMLParser, XMLGenerator p_objXMLGen) throws JTSException {

		// The output buffer stays null until the first result set has been read, so every error
		// path has to throw rather than return.
		StringBuffer l_objOutputXml = null;
		CallableStatement l_objStmt = null;
		int returnCode = 0, l_iErrCode = 0;
		String l_strErrDetail = null;

		try {
			String cabinetName = p_objXMLParser.getValueOf("CabinetName");
			// UserDBId is required: an empty or non-numeric value throws NumberFormatException,
			// which ends the call with code -1012.
			int l_iUserDBId = Integer.parseInt(p_objXMLParser.getValueOf("UserDBId"));
			String l_iCurrentDateTime = p_objXMLParser.getValueOf("CurrentDateTime");
			String l_sFolderIndex = p_objXMLParser.getValueOf("FolderIndex");
			// A missing index becomes 0, and the binding below turns any value that is not
			// positive into SQL NULL.
			int l_iFolderIndex = l_sFolderIndex.equals("") ? 0 : Integer.parseInt(l_sFolderIndex);
			String l_sDocumentIndex = p_objXMLParser.getValueOf("DocumentIndex");
			int l_iDocumentIndex = l_sDocumentIndex.equals("") ? 0 : Integer.parseInt(l_sDocumentIndex);
			String l_sPreviousIndex = p_objXMLParser.getValueOf("PreviousIndex");
			int l_iPreviousIndex = l_sPreviousIndex.equals("") ? 0 : Integer.parseInt(l_sPreviousIndex);
			String l_strLastSortField = p_objXMLParser.getValueOf("LastSortField");
			String l_sStartPos = p_objXMLParser.getValueOf("StartPos");
			short l_shStartPos = l_sStartPos.equals("") ? 0 : Short.parseShort(l_sStartPos.trim());
			// NoOfRecordsToFetch is required and must fit in a short, so "40000" fails with code
			// -1012.
			short l_shNoOfRecordsToFetch = Short.parseShort(p_objXMLParser.getValueOf("NoOfRecordsToFetch"));
			// Out-of-range requests fall back to the batch size. With a batch size of 100, a
			// request of 500 or of -5 becomes 100, while 0 passes unchanged.
			if (l_shNoOfRecordsToFetch > ServerProperty.getReference().getBatchSize() || l_shNoOfRecordsToFetch < 0)
				l_shNoOfRecordsToFetch = ServerProperty.getReference().getBatchSize();
			// OrderBy is required; 0 or a negative value is bound as NULL further down.
			short l_shOrderBy = Short.parseShort(p_objXMLParser.getValueOf("OrderBy"));
			String l_sSortOrder = p_objXMLParser.getValueOf("SortOrder");
			// Only the first character is kept, so "Desc" becomes 'D'; an empty value defaults to
			// ascending 'A'.
			char l_cSortOrder = l_sSortOrder.equals("") ? 'A' : l_sSortOrder.charAt(0);
			// DataAlsoFlag is required. An empty string makes charAt(0) throw, and the general
			// handler reports code -1000.
			char l_cDataAlsoFlag = p_objXMLParser.getValueOf("DataAlsoFlag").charAt(0);
			String l_sReferenceFlag = p_objXMLParser.getValueOf("ReferenceFlag");
			// (char) 0 marks an absent flag; each flag holding that value is bound as SQL NULL
			// below.
			char l_cReferenceFlag = l_sReferenceFlag.equals("") ? (char) 0 : l_sReferenceFlag.charAt(0);
			String l_sAnnotationFlag = p_objXMLParser.getValueOf("AnnotationFlag");
			char l_cAnnotationFlag = l_sAnnotationFlag.equals("") ? (char) 0 : l_sAnnotationFlag.charAt(0);
			String l_sLinkDocFlag = p_objXMLParser.getValueOf("LinkDocFlag");
			char l_cLinkDocFlag = l_sLinkDocFlag.equals("") ? (char) 0 : l_sLinkDocFlag.charAt(0);
			String l_sPreviousRefIndex = p_objXMLParser.getValueOf("PreviousRefIndex");
			int l_iPreviousRefIndex = l_sPreviousRefIndex.equals("") ? 0 : Integer.parseInt(l_sPreviousRefIndex);
			String l_sLastRefField = p_objXMLParser.getValueOf("LastRefField");
			String temp = p_objXMLParser.getValueOf("RefOrderBy");
			// Parsed as a short but held in an int, then cast back to short when it is bound to
			// parameter 19.
			int l_iRefOrderBy = temp.equals("") ? 0 : Short.parseShort(temp.trim());
			String l_sRefSortOrder = p_objXMLParser.getValueOf("RefSortOrder");
			char l_cRefSortOrder = l_sRefSortOrder.equals("") ? 'A' : l_sRefSortOrder.charAt(0);
			temp = p_objXMLParser.getValueOf("NoOfReferenceToFetch");
			short l_shNoOfReferenceToFetch = temp.equals("") ? 0 : Short.parseShort(temp.trim());
			// At most 50 references are requested: 80 becomes 50 and 20 stays 20. A negative value
			// stays negative and is bound as NULL at parameter 21.
			short l_shNoOfReferenceToFetchTemp = l_shNoOfReferenceToFetch < 50 ? l_shNoOfReferenceToFetch : (short) 50;

			String sRecursiveFlag = p_objXMLParser.getValueOf("RecursiveFlag");
			char chRecursiveFlag = sRecursiveFlag.equals("") ? 0 : sRecursiveFlag.charAt(0);

			String docType = p_objXMLParser.getValueOf("DocumentType");

			String SendThumbNail = p_objXMLParser.getValueOf("ThumbNailAlsoFlag");
			char ThumbNailAlsoFlag = SendThumbNail.equals("") ? 0 : SendThumbNail.charAt(0);

			// The 23 placeholders are bound below in the order the procedure declares them; adding
			// a parameter means changing this string and every later index.
			l_objStmt = p_objDBCon.prepareCall("exec PRTGetDocumentList3 ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
					+ "?,?,?,?,?");
			l_objStmt.setInt(1, l_iUserDBId);
			// Parameter 2 is the server's host name, not a value from the request.
			l_objStmt.setString(2, DatabaseTransactionServer.hostName);
			if (l_iCurrentDateTime.equals(""))
				l_objStmt.setNull(3, java.sql.Types.CHAR);
			else
				l_objStmt.setString(3, l_iCurrentDateTime);
			if (l_iFolderIndex > 0)
				l_objStmt.setInt(4, l_iFolderIndex);
			else
				l_objStmt.setNull(4, java.sql.Types.INTEGER);
			if (l_iDocumentIndex > 0)
				l_objStmt.setInt(5, l_iDocumentIndex);
			else
				l_objStmt.setNull(5, java.sql.Types.INTEGER);

			// Like most character parameters here, a non-empty value is sent with one trailing
			// space appended.
			if (docType.equals(""))
				l_objStmt.setNull(6, java.sql.Types.CHAR);
			else
				l_objStmt.setString(6, docType + " ");

			if (l_shStartPos > 0)
				l_objStmt.setShort(7, l_shStartPos);
			else
				l_objStmt.setNull(7, java.sql.Types.SMALLINT);
			if (l_shOrderBy > 0)
				l_objStmt.setShort(8, l_shOrderBy);
			else
				l_objStmt.setNull(8, java.sql.Types.SMALLINT);
			// The else branch runs only when the request's first character is NUL itself, because
			// an empty SortOrder has already become 'A'.
			if (l_cSortOrder != '\0')
				l_objStmt.setString(9, String.valueOf(l_cSortOrder) + " ");
			else
				l_objStmt.setString(9, "A ");
			// PreviousIndex is always sent as a number, 0 when absent, unlike the folder and
			// document indexes, which become NULL.
			l_objStmt.setInt(10, l_iPreviousIndex);
			if (l_strLastSortField.equals(""))
				l_objStmt.setNull(11, java.sql.Types.CHAR);
			else
				l_objStmt.setString(11, l_strLastSortField + " ");
			if (l_cDataAlsoFlag != '\0')
				l_objStmt.setString(12, String.valueOf(l_cDataAlsoFlag) + " ");
			else
				l_objStmt.setNull(12, java.sql.Types.CHAR);
			// The possibly clamped fetch count is always bound, even when it is 0.
			l_objStmt.setShort(13, l_shNoOfRecordsToFetch);
			if (l_cReferenceFlag != '\0')
				l_objStmt.setString(14, String.valueOf(l_cReferenceFlag) + " ");
			else
				l_objStmt.setNull(14, java.sql.Types.CHAR);
			if (l_cAnnotationFlag != '\0')
				l_objStmt.setString(15, String.valueOf(l_cAnnotationFlag) + " ");
			else
				l_objStmt.setNull(15, java.sql.Types.CHAR);
			if (l_cLinkDocFlag != '\0')
				l_objStmt.setString(16, String.valueOf(l_cLinkDocFlag) + " ");
			else
				l_objStmt.setNull(16, java.sql.Types.CHAR);
			l_objStmt.setInt(17, l_iPreviousRefIndex);
			if (l_sLastRefField.equals(""))
				l_objStmt.setNull(18, java.sql.Types.CHAR);
			else
				l_objStmt.setString(18, l_sLastRefField + " ");
			if (l_iRefOrderBy > 0)
				l_objStmt.setShort(19, (short) l_iRefOrderBy);
			else
				l_objStmt.setNull(19, java.sql.Types.SMALLINT);
			if (l_cRefSortOrder != '\0')
				l_objStmt.setString(20, String.valueOf(l_cRefSortOrder) + " ");
			else
				l_objStmt.setString(20, "A ");
			if (l_shNoOfReferenceToFetchTemp > 0)
				l_objStmt.setShort(21, l_shNoOfReferenceToFetchTemp);
			else
				l_objStmt.setNull(21, java.sql.Types.SMALLINT);
			if (chRecursiveFlag != '\0')
				l_objStmt.setString(22, String.valueOf(chRecursiveFlag) + " ");
			else
				l_objStmt.setNull(22, java.sql.Types.CHAR);

			// Unlike the other flags, the thumbnail flag is sent without a trailing space.
			if (ThumbNailAlsoFlag != '\0') {
				l_objStmt.setString(23, String.valueOf(ThumbNailAlsoFlag));
			} else {
				l_objStmt.setNull(23, java.sql.Types.CHAR);
			}

			// The timeout is looked up per cabinet, so different cabinets can have different
			// limits.
			l_objStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			l_objStmt.execute();

			// The first result set carries the procedure's return code in column 1. If it is
			// missing or empty, returnCode stays 0 and the call is treated as a success.
			ResultSet l_objRS = l_objStmt.getResultSet();
			if (l_objRS != null) {
				if (l_objRS.next())
					returnCode = l_objRS.getInt(1);
			}

			int indValue = returnCode;

			// A return code of -50112 is shown as Status 0. returnCode itself keeps the negative
			// value, though, so the check below still writes an Error element and skips the
			// document sets.
			if (indValue == -50112)
				indValue = 0;

			l_objOutputXml = new StringBuffer(500);
			l_objOutputXml.append(p_objXMLGen.createOutputFile("NGOGetDocumentListExt"));
			l_objOutputXml.append(p_objXMLGen.writeValueOf("Status", String.valueOf(indValue)));

			StringBuffer l_sTempBuf = null;
			String l_strDocLocation = null;
			Hashtable l_objDocHashtable = null;

			// On a negative code, only the message from JTSDBError is added and no further result
			// sets are read.
			if (returnCode < 0)
				l_objOutputXml.append(p_objXMLGen.writeValueOf("Error", JTSDBError.getMessage(returnCode, p_objDBCon, l_iUserDBId)));
			else {
				int l_iDocIndex = 0;
				int l_iDataDefIndex = 0;
				l_objDocHashtable = new Hashtable();
				String l_sTempStr = null;

				// For every document in embeded resultset will fetch the
				// indexvalues and populate same
				class Obj {
					/**
					 * Each Obj holds one document that has a data definition: its index, its
					 * definition index, the output length captured right after DataDefName (where
					 * its Fields block belongs), and the field string built later from the data
					 * rows.
					 */
					private int docid;
					private int datadefindex;
					private int insert;
					String fields;
					public Obj(int docid, int datadefindex, int insert, String fields) {
						this.docid = docid;
						this.datadefindex = datadefindex;
						this.insert = insert;
						this.fields = fields;
					}
					
					public void setString(String fields) {
						this.fields = fields;
					}
					
					private String getFields() {
						return fields;
					}
					
					private int getDatadefIndex() {
						return datadefindex;
					}
					
					private int getInsert() {
						return insert;
					}
					
					private int getDocIndex() {
						return docid;
					}
				}

				// Each getMoreResults call moves to the next result set and closes the previous
				// one. If the procedure returns no document set, the Documents element is left out
				// entirely.
				if (l_objStmt.getMoreResults()) {
					ResultSet l_objRS1 = l_objStmt.getResultSet();
					l_objOutputXml.append("<Documents>\n");
					while (l_objRS1.next()) {
						l_objOutputXml.append("<Document>\n");
						l_iDocIndex = l_objRS1.getInt(1);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("DocumentIndex", String.valueOf(l_iDocIndex)));
						// The version is read as a float, so a stored value of 1 is written as
						// "1.0".
						l_objOutputXml.append(p_objXMLGen.writeValueOf("DocumentVersionNo", String.valueOf(l_objRS1.getFloat(2))));
						// Column 3 is never read. wasNull always refers to the column fetched just
						// before, so each check must stay directly after its getString.
						l_sTempStr = l_objRS1.getString(4);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("DocumentName", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_objOutputXml.append(p_objXMLGen.writeValueOf("OwnerIndex", String.valueOf(l_objRS1.getInt(5))));
						l_sTempStr = l_objRS1.getString(6);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("CreationDateTime", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(7);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("RevisedDateTime", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(8);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("AccessDateTime", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_iDataDefIndex = l_objRS1.getInt(9);
						l_sTempStr = l_objRS1.getString(10);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("VersionFlag", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(11);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("DocumentType", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_objOutputXml.append(p_objXMLGen.writeValueOf("CreatedByApp", String.valueOf(l_objRS1.getInt(12))));
						l_sTempStr = l_objRS1.getString(13);
						// ISIndex joins columns 13 and 14, each followed by '#'. Values "12" and
						// "3" give "12#3#", and two NULLs give "##".
						l_sTempBuf = new StringBuffer();
						l_sTempBuf.append(l_objRS1.wasNull() ? "" : l_sTempStr.trim());
						l_sTempBuf.append("#");
						l_sTempStr = l_objRS1.getString(14);
						l_sTempBuf.append(l_objRS1.wasNull() ? "" : l_sTempStr.trim());
						l_sTempBuf.append("#");
						l_objOutputXml.append(p_objXMLGen.writeValueOf("ISIndex", l_sTempBuf.toString()));
						l_objOutputXml.append(p_objXMLGen.writeValueOf("NoOfPages", String.valueOf(l_objRS1.getInt(15))));
						l_objOutputXml.append(p_objXMLGen.writeValueOf("DocumentSize", String.valueOf(l_objRS1.getInt(16))));
						l_objOutputXml.append(p_objXMLGen.writeValueOf("FTSDocumentIndex", String.valueOf(l_objRS1.getInt(17))));
						l_sTempStr = l_objRS1.getString(18);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("ODMADocumentIndex", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(19);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("EnableLog", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(20);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("DocumentLock", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(21);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("Comment", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(22);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("Author", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						// FTSFlag is written untrimmed and without a NULL check; columns 23 and 24
						// are skipped.
						l_objOutputXml.append(p_objXMLGen.writeValueOf("FTSFlag", l_objRS1.getString(25)));
						l_sTempStr = l_objRS1.getString(26);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("DocStatus", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(27);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("ExpiryDateTime", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(28);
						// FinalizedFlag is the one text column written without trimming.
						l_objOutputXml.append(p_objXMLGen.writeValueOf("FinalizedFlag", l_objRS1.wasNull() ? null : l_sTempStr));
						l_sTempStr = l_objRS1.getString(29);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("FinalizedDateTime", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(30);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("CheckoutStatus", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(31);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("UsefulInfo", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_strDocLocation = l_objRS1.getString(32);
						if (l_objRS1.wasNull())
							l_strDocLocation = null;
						l_objOutputXml.append(p_objXMLGen.writeValueOf("Location", l_strDocLocation != null ? l_strDocLocation.trim() : null));
						l_objOutputXml.append(p_objXMLGen.writeValueOf("ParentFolderIndex", String.valueOf(l_objRS1.getInt(33))));
						l_objOutputXml.append(p_objXMLGen.writeValueOf("DocOrderNo", String.valueOf(l_objRS1.getInt(34))));
						String l_sFileDateTime = l_objRS1.getString(35);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("FiledDateTime", l_objRS1.wasNull() ? null : l_sFileDateTime.trim()));
						l_sTempStr = l_objRS1.getString(36);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("ReferenceFlag", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(37);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("LoginUserRights", l_objRS1.wasNull() ? null : l_sTempStr.trim()));

						l_sTempStr = l_objRS1.getString(38);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("Owner", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(39); // filedbyuser
						l_objOutputXml.append(p_objXMLGen.writeValueOf("FiledByUser", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(40); // lockbyuser
						l_objOutputXml.append(p_objXMLGen.writeValueOf("LockByUser", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(41); // finalizedby
						l_objOutputXml.append(p_objXMLGen.writeValueOf("FinalizedBy", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(42); // CheckoutBy
						l_objOutputXml.append(p_objXMLGen.writeValueOf("CheckoutBy", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(43); // Created By App
																// Name
						l_objOutputXml.append(p_objXMLGen.writeValueOf("CreatedByAppName", l_objRS1.wasNull() ? null : l_sTempStr.trim()));

						l_objOutputXml.append("<DataDefinition>\n");
						l_objOutputXml.append(p_objXMLGen.writeValueOf("DataDefIndex", String.valueOf(l_iDataDefIndex)));
						l_sTempStr = l_objRS1.getString(44);

						if (l_objRS1.wasNull())
							l_sTempStr = null;
						l_objOutputXml.append(p_objXMLGen.writeValueOf("DataDefName", l_sTempStr != null ? l_sTempStr.trim() : null));

						// Marking the document's position for appending its
						// data fields later
						if (l_iDataDefIndex > 0) {
							// The position saved is the length of the buffer at this point, after
							// DataDefName and before the closing tag, so the Fields block lands
							// inside DataDefinition. A repeated document index replaces the
							// earlier entry.
							l_objDocHashtable.put(new Integer(l_iDocIndex), new Obj(l_iDocIndex, l_iDataDefIndex,
									l_objOutputXml.length(), null));
						}

						l_objOutputXml.append("</DataDefinition>\n");
						l_sTempStr = l_objRS1.getString(45);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("PullPrintFlag", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(46);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("AnnotationFlag", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(47);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("LinkDocFlag", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(48);
						// A NULL original folder is reported as "-2" rather than being omitted.
						l_objOutputXml.append(p_objXMLGen.writeValueOf("OriginalFolderIndex", l_objRS1.wasNull() ? String.valueOf(-2) : l_sTempStr.trim()));
						l_sTempStr = l_objRS1.getString(49);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("OriginalFolderLocation", l_objRS1.wasNull() ? null : l_sTempStr.trim()));
						char cFlagValue = '\0';
						l_sTempStr = l_objRS1.getString(50);
						// A null or empty ThumbNailFlag column leaves cFlagValue as '\0'.
						cFlagValue = (l_sTempStr == null || l_sTempStr.length() == 0) ? '\0' : l_sTempStr.charAt(0);
						l_objOutputXml.append(p_objXMLGen.writeValueOf("ThumbNailFlag", l_objRS1.wasNull() ? null : l_sTempStr.trim()));

						// Thumbnails are read only when the request asked for them with Y or y.
						// Column 51 is read in 512-byte chunks, each decoded with the server
						// character set; a NULL stream yields an empty ImageData.
						if (ThumbNailAlsoFlag == 'Y' || ThumbNailAlsoFlag == 'y') {
							l_objOutputXml.append("<Thumbnail>\n");
							// PageNo is always 1, because one image per document is returned.
							l_objOutputXml.append(p_objXMLGen.writeValueOf("PageNo", String.valueOf(1)));

							StringBuffer sbReturnBuffer = new StringBuffer();
							InputStream dataStream = l_objRS1.getBinaryStream(51);

							if (dataStream != null) {
								byte[] fileBuffer;

								while (true) {
									fileBuffer = new byte[512];
									int nBytesRead = dataStream.read(fileBuffer);
									if (nBytesRead == -1)
										break;

									sbReturnBuffer.append(new String(fileBuffer, 0, nBytesRead, DatabaseTransactionServer.charSet));
								}

								dataStream.close();
							}

							l_objOutputXml.append(p_objXMLGen.writeValueOf("ImageData", sbReturnBuffer.toString()));
							l_objOutputXml.append("</Thumbnail>\n");
						}
						l_objOutputXml.append("</Document>\n");
					}
					l_objOutputXml.append("</Documents>\n");
				}

				// Fetched and total record counts
				if (l_objStmt.getMoreResults()) {
					ResultSet l_rsRecordCount = l_objStmt.getResultSet();
					if (l_rsRecordCount.next()) {
						l_objOutputXml.append(p_objXMLGen.writeValueOf("NoOfRecordsFetched", String.valueOf(l_rsRecordCount.getShort(1))));
						l_objOutputXml.append(p_objXMLGen.writeValueOf("TotalNoOfRecords", String.valueOf(l_rsRecordCount.getShort(2))));
					}
				}

				// When the capped reference count is zero or less, no result sets are consumed
				// here. The data-field read below then takes whatever set follows the counts.
				if (l_shNoOfReferenceToFetchTemp > 0) {
					// To get References of Folders
					if (l_objStmt.getMoreResults()) {
						ResultSet l_objRS1 = l_objStmt.getResultSet();
						l_objOutputXml.append("<FolderReferences>\n");
						while (l_objRS1.next()) {
							l_objOutputXml.append("<Reference>\n");
							l_objOutputXml.append(p_objXMLGen.writeValueOf("FolderIndex", String.valueOf(l_objRS1.getInt(1))));
							l_objOutputXml.append(p_objXMLGen.writeValueOf("FolderName", l_objRS1.getString(2)));
							l_objOutputXml.append(p_objXMLGen.writeValueOf("FileDatetime", l_objRS1.getString(3)));
							String rights = l_objRS1.getString(4);
							l_objOutputXml.append(p_objXMLGen.writeValueOf("Rights", rights));
							l_objOutputXml.append(p_objXMLGen.writeValueOf("LoginUserRights", rights));
							l_objOutputXml.append("</Reference>\n");
						}
						l_objOutputXml.append("</FolderReferences>\n");
					}

					// Reference counts come from columns 2 and 3. Every row writes both elements,
					// so several rows produce repeated elements.
					if (l_objStmt.getMoreResults()) {
						ResultSet l_objRS1 = l_objStmt.getResultSet();
						while (l_objRS1.next()) {
							l_objOutputXml.append(p_objXMLGen.writeValueOf("NoOfReferenceFetched", String.valueOf(l_objRS1.getShort(2))));
							l_objOutputXml.append(p_objXMLGen.writeValueOf("TotalNoOfReference", String.valueOf(l_objRS1.getShort(3))));
						}
					}
				}

				// retrieving data from DDTs
				if (l_cDataAlsoFlag == 'Y' || l_cDataAlsoFlag == 'y') {
					// Data rows are grouped by document index. A group is closed only when the
					// index changes, so rows for one document must arrive next to each other.
					String l_strFields = "";
					String l_strFieldValues = "";
					ArrayList bufarray = new ArrayList();
					if (l_objStmt.getMoreResults()) {
						int l_iStoredDocIndex = 0;
						ResultSet l_rsDatadefinition = l_objStmt.getResultSet();
						while (l_rsDatadefinition.next()) {
							l_iDocIndex = l_rsDatadefinition.getInt(1);
							// When a new document index appears, the previous document is flushed.
							// Its Obj must already be in the table, meaning it had a positive data
							// definition; otherwise obj is null and the call fails with code
							// -1001.
							if (l_iDocIndex != l_iStoredDocIndex) {
								if (l_iStoredDocIndex != 0) {
									Obj obj = (Obj)l_objDocHashtable.get(new Integer(l_iStoredDocIndex));
									// The field string takes the form "Field_3,Field_4", then a
									// Char255 separator, then each value followed by Char255.
									// substring(1) removes the leading comma from
									// ",Field_3,Field_4".
									obj.setString(l_strFields.substring(1) + JTSConstant.Char255	+ l_strFieldValues);
									bufarray.add(obj);
									l_strFieldValues = "";
									l_strFields = "";
								}
								l_iStoredDocIndex = l_iDocIndex;
							}
							// Column 2 supplies the field number. A non-NULL column 3 supplies
							// that field's '#'-separated description, while a NULL adds nothing.
							l_strFields += ",Field_" + l_rsDatadefinition.getString(2);
							l_sTempStr = l_rsDatadefinition.getString(3);
							if (l_rsDatadefinition.wasNull())
								l_strFieldValues += "";
							else
								l_strFieldValues += l_sTempStr.trim() + JTSConstant.Char255;
						}
						// The loop flushes only on a change of index, so the last document's group
						// is flushed here.
						if (l_iStoredDocIndex != 0) {
							Obj obj = (Obj)l_objDocHashtable.get(new Integer(l_iStoredDocIndex));
							obj.setString(l_strFields.substring(1) + JTSConstant.Char255 + l_strFieldValues);
							bufarray.add(obj);
						}
					}
					
					// The main statement is closed and set to null here, so the outer finally does
					// not close it again.
					l_objDocHashtable.clear();
					l_objDocHashtable = null;
					l_objStmt.close();
					l_objStmt = null;
					PreparedStatement l_stmtGetDDT = null;
					ResultSet l_rsGetDDT = null;
					StringBuffer l_sbIndexDetail = new StringBuffer(300);
					StringBuffer l_sbIndexDetailTemp = null;
					StringTokenizer l_stLFields = null;
					int l_iIndexId = 0;
					char l_cIndexType = '\0';
					int l_iOffset = 0;
					// This finally block closes whichever per-document query is still open if an
					// exception leaves the loop early.
					try {
					for (Iterator iter = bufarray.iterator(); iter.hasNext();) {
						Obj element = (Obj) iter.next();
						
						l_iDocIndex = element.getDocIndex();
						l_iDataDefIndex = element.getDatadefIndex();
						l_strFields = element.getFields();
						
						if (l_strFields != null) {
							l_stLFields = new StringTokenizer(l_strFields,
									JTSConstant.Char255);
							// The first Char255 token is the column list. For definition 12 the
							// query reads "Select Field_3,Field_4 from DDT_12 WHERE FOLDDOCINDEX =
							// ? AND FOLDDOCFLAG = ?", with the flag fixed to "D".
							l_stmtGetDDT = p_objDBCon
									.prepareStatement("Select "
											+ l_stLFields.nextToken()
											+ " from DDT_" + l_iDataDefIndex
											+ "  WHERE FOLDDOCINDEX = ?"
											+ " AND FOLDDOCFLAG = ?");
							l_stmtGetDDT.setInt(1, l_iDocIndex);
							l_stmtGetDDT.setString(2, "D");
							l_rsGetDDT = l_stmtGetDDT.executeQuery();
							// Only the first matching row is used. If no row matches, nothing is
							// inserted for this document.
							if (l_rsGetDDT.next()) {
								l_sbIndexDetail.append("<Fields>\n");
								while (l_stLFields.hasMoreTokens()) {
									l_sbIndexDetail.append("<Field>\n");
									l_sbIndexDetailTemp = new StringBuffer();
									l_sbIndexDetailTemp.append(l_stLFields
											.nextToken());
									// Each token must contain eight '#'-separated parts: id, name,
									// type, length, flag, useful-info flag, useful-info size and
									// attribute. StringTokenizer skips empty parts, so an empty
									// part shifts the remaining values, and a short token throws,
									// which gives code -1000.
									StringTokenizer l_stFieldValues = new StringTokenizer(
											l_sbIndexDetailTemp.toString(), "#");
									l_iIndexId = Integer
											.parseInt(l_stFieldValues
													.nextToken().trim());
									l_sbIndexDetail.append(p_objXMLGen
											.writeValueOf("IndexId", String
													.valueOf(l_iIndexId)));
									l_sbIndexDetail.append(p_objXMLGen
											.writeValueOf("IndexName",
													l_stFieldValues.nextToken()));
									l_cIndexType = l_stFieldValues.nextToken()
											.charAt(0);
									l_sbIndexDetail.append(p_objXMLGen
											.writeValueOf("IndexType", String
													.valueOf(l_cIndexType)));
									l_sbIndexDetail.append(p_objXMLGen
											.writeValueOf("IndexLength",
													l_stFieldValues.nextToken()));
									l_sbIndexDetail.append(p_objXMLGen
											.writeValueOf("IndexFlag",
													l_stFieldValues.nextToken()));
									l_sbIndexDetail
											.append(p_objXMLGen.writeValueOf(
													"UsefulInfoFlag",
													l_stFieldValues.nextToken()));
									l_sbIndexDetail
											.append(p_objXMLGen.writeValueOf(
													"UsefulInfoSize",
													l_stFieldValues.nextToken()));
									l_sbIndexDetail
											.append(p_objXMLGen.writeValueOf(
													"IndexAttribute",
													l_stFieldValues.nextToken()));
									// Type T columns are read as a character stream in
									// 1024-character chunks. A NULL T value writes no IndexValue
									// at all, while other types write an empty string.
									if (l_cIndexType == 'T'
											|| l_cIndexType == 't') {
										Reader charStream = l_rsGetDDT
												.getCharacterStream("Field_"
														+ l_iIndexId);
										if (!l_rsGetDDT.wasNull()) {
											StringBuffer l_strBuf = new StringBuffer();
											while (true) {
												char buf[] = new char[1024];
												int nRead = charStream.read(buf);
												if (nRead == -1)
													break;
												l_strBuf.append(new String(buf,
														0, nRead));
											}
											l_sbIndexDetail
													.append(p_objXMLGen
															.writeValueOf(
																	"IndexValue",
																	l_strBuf
																			.toString()));
											charStream.close();
										}
									} else {
										l_sTempStr = l_rsGetDDT
												.getString("Field_"
														+ l_iIndexId);
										l_sbIndexDetail.append(p_objXMLGen
												.writeValueOf("IndexValue",
														l_rsGetDDT.wasNull() ? ""
																: l_sTempStr
																		.trim()));
									}
									l_sbIndexDetail.append("</Field>\n");
								}
								l_sbIndexDetail.append("</Fields>\n");
								// Each earlier insertion pushes later saved positions to the right
								// by its own length. With saved positions 400 and 900, a
								// 150-character block inserted at 400 moves the second target to
								// 1050. This is correct only when the data rows follow the same
								// document order as the document rows.
								l_objOutputXml.insert(element.getInsert() + l_iOffset,
										l_sbIndexDetail);
								l_iOffset += l_sbIndexDetail.length();
								// A fresh buffer is started for each document, because the whole
								// block has just been inserted and counted into the offset.
								l_sbIndexDetail = new StringBuffer(300);
							}
						}
						// Each document's query is closed before the next one is prepared, so only
						// one stays open at a time.
						if (l_rsGetDDT != null) {
							l_rsGetDDT.close();
							l_rsGetDDT = null;
						}
						if (l_stmtGetDDT != null) {
							l_stmtGetDDT.close();
							l_stmtGetDDT = null;
						}
						
					}
					} finally {
					try {
					if (l_rsGetDDT != null) {
						l_rsGetDDT.close();
						l_rsGetDDT = null;
					}
					} catch (Exception e) {
					}
					try {
					if (l_stmtGetDDT != null) {
						l_stmtGetDDT.close();
						l_stmtGetDDT = null;
					}
					} catch (Exception e) {
					}
					}
				}
			}

			// Written only on success; an exception jumps past it into the handlers.
			l_objOutputXml.append(p_objXMLGen.closeOutputFile("NGOGetDocumentListExt"));

		} catch (SQLException e) {
			// SQL failures become code -1003. When the driver gives no vendor code, the detail
			// text comes from JTSSQLError looked up by SQLState, followed by the state itself.
			DatabaseTransactionServer.errorlog.debug("", e);
			l_iErrCode = -1003;

			if (e.getErrorCode() == 0)
				l_strErrDetail = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			else
				l_strErrDetail = e.getMessage();

		} catch (NumberFormatException e) {
			// Unparseable numbers in the request or in the data-field descriptions become code
			// -1012, with no detail text.
			DatabaseTransactionServer.errorlog.debug("", e);
			l_iErrCode = -1012;

		} catch (NullPointerException e) {
			// A null anywhere, such as a missing Obj for a data row, becomes code -1001.
			DatabaseTransactionServer.errorlog.debug("", e);
			l_iErrCode = -1001;
		} catch (Exception e) {
			// Any other exception, such as an empty required flag, becomes code -1000, with its
			// toString as the detail.
			DatabaseTransactionServer.errorlog.debug("", e);
			l_iErrCode = -1000;
			l_strErrDetail = e.toString();
		} catch (Error e) {
			// Errors are caught here as well, so they also reach the client as a JTSException with
			// code -1000.
			DatabaseTransactionServer.errorlog.debug("", e);
			l_iErrCode = -1000;
			l_strErrDetail = e.toString();
		} finally {
			// Errors while closing are ignored. Any recorded error code is then thrown from here,
			// which replaces the normal return.
			try {
				if (l_objStmt != null)
					l_objStmt.close();

			} catch (Exception e) {

			}

			if (l_iErrCode != 0)
				throw new JTSException(l_iErrCode, l_strErrDetail);
		}

		// Reached only when no error code was recorded, so the buffer is non-null here.
		return l_objOutputXml.toString();
	}

}
