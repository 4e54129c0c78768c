/*
 * Changes one folder's properties by calling the PRTChangeFolderProperty database function, then
 * builds an XML reply that describes the folder after the change. The request XML is read field by
 * field into 24 bound parameters. Empty values are sent as SQL NULL, and index fields are packed
 * into delimited strings. The function returns a cursor name; its rows become Status, Folder and
 * DataDefinition elements, and a second query lists the data definition's fields. Text index
 * values are then written straight into the folder's DDT_ table row, the work is committed or
 * rolled back by status, and any failure becomes a JTSException with a negative code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * Declares no fields of its own; every statement, result set and buffer of a call lives in locals
 * of execute.
 */
public class NGOChangeFolderProperty extends NGOServerInterface {

	public NGOChangeFolderProperty() {
	}

	/**
	 * Delegates with generation flag 'Y', which reaches the database function as parameter 21.
	 */
	public String execute(Connection con, XMLParser inputXml,
			XMLGenerator generator) throws JTSException {
		return execute(con, inputXml, generator, 'Y');
	}

	/**
	 * Returns the reply XML built with generator, or throws JTSException when any step fails. The
	 * caller supplies con; this method may change its auto-commit mode, always ends with commit
	 * and/or rollback, and closes only the statements it opened.
	 */
	public String execute(Connection con, XMLParser inputXml,
			XMLGenerator generator, char generation_flag) throws JTSException {
		// retCode stays 0 unless a catch block sets it; a nonzero value at the end of finally is
		// what turns the call into a JTSException.
		int retCode = 0;
		String errDescription = null;
		ResultSet cfpRs = null;
		ResultSet folderRs = null;
		int noOfFields = 0;
		StringBuffer outputXml = null;
		PreparedStatement cfpPstmt = null;
		Statement fetchStmt = null;
		Statement defTableStmt = null;
		ResultSet defTableRs = null;
		// Holds where the previous Field element ended, so each search for the next Field starts
		// after it and the fields are walked in document order.
		int fieldEndIndex = 0;

		try {

			// An empty TransactionRequired or Y turns auto-commit off, so the function call and
			// the later DDT_ updates share one transaction; any other value leaves the
			// connection's mode as it was.
			String transactionRequired = inputXml
					.getValueOf("TransactionRequired");

			if (transactionRequired.equals("")
					|| transactionRequired.equalsIgnoreCase("Y")) {
				con.setAutoCommit(false);
			}

			// The 24 placeholders are bound in order below, and each one must get a value or a
			// typed NULL before execute.
			cfpPstmt = con
					.prepareStatement("select PRTChangeFolderProperty(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// UserDBId must parse as an int; a missing or non-numeric value throws
			// NumberFormatException and the call ends with code -1012 before the function runs.
			cfpPstmt.setInt(1, Integer.parseInt(inputXml
					.getValueOf("UserDBId")));
			cfpPstmt.setString(2, DatabaseTransactionServer.hostName);

			String accessDateTime = inputXml
					.getValueOf("AccessDateTime");
			// Optional text inputs here and below follow one rule: an empty string is sent as SQL
			// NULL, never as an empty string.
			if (accessDateTime.equals("")) {
				cfpPstmt.setNull(3, Types.VARCHAR);
			} else
				cfpPstmt.setString(3, accessDateTime);
			// FolderIndex must parse, but zero or a negative number is sent as NULL; for example
			// FolderIndex 0 gives NULL in parameter 4.
			int iFolderIndex = Integer.parseInt(inputXml
					.getValueOf("FolderIndex"));
			if (iFolderIndex > 0)
				cfpPstmt.setInt(4, iFolderIndex);
			else
				cfpPstmt.setNull(4, Types.INTEGER);

			String folderName = inputXml.getValueOf("FolderName");
			if (folderName.equals(""))
				cfpPstmt.setNull(5, Types.VARCHAR);
			else
				cfpPstmt.setString(5, folderName);

			String owner = inputXml.getValueOf("Owner");
			if (owner.equals(""))
				cfpPstmt.setNull(6, Types.VARCHAR);
			else
				cfpPstmt.setString(6, owner);

			// Flag-like inputs are trimmed before binding, so whitespace around the value in the
			// XML does not reach the function.
			String accessType = inputXml
					.getValueOf("AccessType");
			if (!accessType.equals(""))
				cfpPstmt.setString(7, accessType.trim());
			else
				cfpPstmt.setNull(7, Types.VARCHAR);

			String versionFlag = inputXml
					.getValueOf("VersionFlag");
			if (!versionFlag.equals(""))
				cfpPstmt.setString(8, versionFlag.trim());
			else
				cfpPstmt.setNull(8, Types.VARCHAR);

			String expiryDateTime = inputXml
					.getValueOf("ExpiryDateTime");
			if (expiryDateTime.equals(""))
				cfpPstmt.setNull(9, Types.VARCHAR);
			else
				cfpPstmt.setString(9, expiryDateTime);

			String comment = inputXml.getValueOf("Comment");
			if (comment.equals(""))
				cfpPstmt.setNull(10, Types.VARCHAR);
			else
				cfpPstmt.setString(10, comment);

			String finalizedFlag = inputXml
					.getValueOf("FinalizedFlag");
			if (!finalizedFlag.equals(""))
				cfpPstmt.setString(11, finalizedFlag.trim());
			else
				cfpPstmt.setNull(11, Types.CHAR);

			// An empty ImageVolumeIndex is sent as NULL; any other value must parse as an int or
			// the call ends with -1012.
			String imageVolumeIndex = inputXml
					.getValueOf("ImageVolumeIndex");
			if (!imageVolumeIndex.equals(""))
				cfpPstmt.setInt(12, Integer.parseInt(imageVolumeIndex));
			else
				cfpPstmt.setNull(12, Types.INTEGER);

			String dataDefName = inputXml
					.getValueOf("DataDefName");
			if (dataDefName.equals(""))
				cfpPstmt.setNull(13, Types.VARCHAR);
			else
				cfpPstmt.setString(13, dataDefName);

			// An empty DataDefIndex becomes 0 and, like any value not above zero, is sent as NULL.
			String strDataDefIndex = inputXml
					.getValueOf("DataDefIndex");
			int dataDefIndex = 0;
			if (!strDataDefIndex.equals(""))
				dataDefIndex = Integer.parseInt(strDataDefIndex);
			if (dataDefIndex > 0)
				cfpPstmt.setInt(14, dataDefIndex);
			else
				cfpPstmt.setNull(14, Types.INTEGER);

			// Counts the Field elements of the request; the count goes to parameter 15 and decides
			// whether parameter 16 carries index values.
			noOfFields = inputXml.getNoOfFields("Field");
			if (noOfFields > 0)
				cfpPstmt.setInt(15, noOfFields);
			else
				cfpPstmt.setNull(15, Types.INTEGER);
			// indexValue collects every field for parameter 16, while textIndexValue keeps only
			// the real values of text fields for the DDT_ update after the function returns. Both
			// start empty, so tempTextIndexValue stays empty unless a text field is read.
			StringBuffer indexValue = new StringBuffer();
			indexValue.append("");
			StringBuffer textIndexValue = new StringBuffer();
			textIndexValue.append("");
			String tempIndexValue = indexValue.toString();
			String tempTextIndexValue = textIndexValue.toString();

			// When the first IndexId in the request is -1, parameter 16 is the Char22 marker alone
			// and no field is read, so no text index update follows.
			if (noOfFields > 0) {
				String indexId = inputXml
						.getFirstValueOf("IndexId");
				if (Integer.parseInt(indexId) == -1) {
					cfpPstmt.setString(16, String
							.valueOf(JTSConstant.Char22));
				} else {
					for (int i = 0; i < noOfFields; ++i) {

						int fieldStartIndex = inputXml.getStartIndex(
								"Field", fieldEndIndex, 0);
						fieldEndIndex = inputXml.getEndIndex(
								"Field", fieldStartIndex, 0);
						indexId = inputXml.getValueOf("IndexId",
								fieldStartIndex, fieldEndIndex);
						int tempIndexId = Integer.parseInt(indexId);
						String strIndexType = inputXml.getValueOf(
								"IndexType", fieldStartIndex,
								fieldEndIndex);
						// An empty IndexType makes charAt(0) throw
						// StringIndexOutOfBoundsException, which the generic catch turns into code
						// -1000.
						char indexType = strIndexType.charAt(0);
						// Text indexes are sent as a blank here and written to the data table afterwards
						if ((indexType == 'T') || (indexType == 't')) {
							indexValue.append(tempIndexId);
							indexValue.append(JTSConstant.Char255);
							indexValue.append(" ");
							indexValue.append(JTSConstant.Char252);

							textIndexValue.append(tempIndexId);
							textIndexValue.append(JTSConstant.Char255);
							textIndexValue.append(inputXml.getValueOf(
									"IndexValue", fieldStartIndex,
									fieldEndIndex));
							textIndexValue.append(JTSConstant.Char252);
						} else {
							indexValue.append(tempIndexId);
							indexValue.append(JTSConstant.Char255);
							indexValue.append(inputXml.getValueOf(
									"IndexValue", fieldStartIndex,
									fieldEndIndex));
							indexValue.append(JTSConstant.Char252);
						}
					}
					// If the loop appended nothing, parameter 16 falls back to NULL.
					tempIndexValue = indexValue.toString();
					tempTextIndexValue = textIndexValue.toString();
					if (!tempIndexValue.equals(""))
						cfpPstmt.setString(16, tempIndexValue);
					else {
						cfpPstmt.setNull(16, Types.LONGVARCHAR);
					}

				}
			} else {
				cfpPstmt.setNull(16, Types.LONGVARCHAR);
			}
			// Only the first character of LogGeneration is sent; an empty value leaves it '\0',
			// which is sent as NULL.
			String strLogGeneration = inputXml
					.getValueOf("LogGeneration");
			char logGeneration = '\0';
			if (!strLogGeneration.equals(""))
				logGeneration = strLogGeneration.charAt(0);
			if (logGeneration != 0)
				cfpPstmt.setString(17, String.valueOf(logGeneration));
			else
				cfpPstmt.setNull(17, Types.CHAR);

			// An empty, zero or negative NameLength is sent as NULL; a non-numeric one ends the
			// call with -1012.
			String strNameLen = inputXml
					.getValueOf("NameLength");
			int nameLength = 0;
			if (!strNameLen.equals(""))
				nameLength = Integer.parseInt(strNameLen);
			if (nameLength <= 0)
				cfpPstmt.setNull(18, Types.INTEGER);
			else
				cfpPstmt.setInt(18, nameLength);
			String enableFTSFlag = inputXml
					.getValueOf("EnableFTSFlag");
			if (!enableFTSFlag.equals(""))
				cfpPstmt.setString(19, enableFTSFlag.trim());
			else
				cfpPstmt.setNull(19, Types.CHAR);
			String duplicateName = inputXml
					.getValueOf("DuplicateName");
			if (duplicateName.equals(""))
				cfpPstmt.setNull(20, Types.CHAR);
			else
				cfpPstmt.setString(20, duplicateName.trim());
			// Parameter 21 always carries the caller's generation flag, 'Y' when the
			// three-argument execute is used.
			cfpPstmt.setString(21, String.valueOf(generation_flag));
			String ownerInheritance = inputXml
					.getValueOf("OwnerInheritanceFlag");
			if (ownerInheritance.equals(""))
				cfpPstmt.setNull(22, Types.CHAR);
			else
				cfpPstmt.setString(22, ownerInheritance);
			// Field elements are counted only between the GlobalIndexes start and end positions;
			// that count goes to parameter 23 and bounds the loop below.
			int fstartIndex = inputXml.getStartIndex(
					"GlobalIndexes", 0, 0);
			int fendIndex = inputXml.getEndIndex("GlobalIndexes", 0, 0);
			int noOfFields1 = inputXml.getNoOfFields("Field",
					fstartIndex, fendIndex);

			// With no global index fields, parameters 23 and 24 are both NULL.
			if (noOfFields1 > 0) {
				cfpPstmt.setInt(23, noOfFields1);
				StringBuffer globalIndex = new StringBuffer(100);
				String value = null;
				// The loop runs once per Field inside GlobalIndexes. fstartIndex moves to the end
				// of each Field. An IndexId of -1 stops the loop and parameter 24 is the Char22
				// marker alone, which takes all the folder's global index values off.
				do {
					int istartIndex = inputXml.getStartIndex(
							"Field", fstartIndex, fendIndex);
					int iendIndex = inputXml.getEndIndex("Field",
							istartIndex, fendIndex);
					value = inputXml.getValueOf("IndexId",
							istartIndex, iendIndex);
					if (value.equals("-1")) {
						cfpPstmt.setString(24, JTSConstant.Char22);
						break;
					} else {
						globalIndex.append(value);
						globalIndex.append(JTSConstant.Char255);
						globalIndex.append(inputXml.getValueOf(
								"IndexValue", istartIndex,
								iendIndex));
						globalIndex.append(JTSConstant.Char252);
					}
					fstartIndex = iendIndex;
				} while (--noOfFields1 > 0);
				// value cannot be null here because the do-while body runs at least once. When the
				// loop stopped on -1, parameter 24 already holds Char22, and anything appended by
				// earlier fields is not sent. Example: fields 7 with x and 9 with y stream 7
				// Char255 x Char252 9 Char255 y Char252.
				if (!value.equals("-1"))
					cfpPstmt.setCharacterStream(24, new StringReader(globalIndex
							.toString()), globalIndex.length());
			} else {
				cfpPstmt.setNull(23, Types.INTEGER);
				cfpPstmt.setNull(24, Types.CHAR);
			}
			// When auto-commit was turned off above, the function's changes stay pending until the
			// commit or rollback near the end.
			cfpPstmt.execute();

			String loginUserRights = "";
			// status starts at -1, so a missing result, an empty cursor or an empty summary ends
			// in rollback. defIndex and folderIndx start at -2 and take the values of the last
			// folder row read.
			int status = -1;
			boolean inheritanceFlag = false;
			int defIndex = -2;
			int folderIndx = -2;

			cfpRs = cfpPstmt.getResultSet();

			// The reply's opening is written before any result is checked, so a call with no rows
			// returns just the opening and closing with no Status.
			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOChangeFolderProperty"));

			if (cfpRs != null) {
				if (cfpRs.next()) {
					// Only the first row of the function's result is used, and the cursor name is
					// double-quoted in the FETCH so its exact case is kept.
					fetchStmt = con.createStatement();
					// The procedure returns a cursor name; fetch its rows
					folderRs = fetchStmt.executeQuery("Fetch All In \""
							+ cfpRs.getString(1)
							+ "\"");
					if (folderRs != null) {
						if (folderRs.next()) {
							// The first column of the first fetched row is a Char255-delimited
							// summary. It holds the status first; on success it then holds login
							// user rights, an inheritance flag and a data definition name, and for
							// some errors it holds extra details.
							String prelimResult = folderRs.getString(1);
							boolean moreLeft = true;
							// An empty summary writes nothing further, leaves status at -1 and so
							// leads to rollback.
							if (prelimResult.equals(""))
								moreLeft = false;
							else {
								StringTokenizer tokenizer = new StringTokenizer(
										prelimResult, JTSConstant.Char255);
								if (tokenizer.hasMoreTokens()) {
									status = Integer.parseInt(tokenizer
											.nextToken().trim());
									outputXml.append(generator.writeValueOf(
											"Status", String
													.valueOf(status)));
								}
								// Status 60000 takes the error branch just like a negative status.
								if ((status >= 0) && (status != 60000)) {
									if (tokenizer.hasMoreTokens()) {
										defTableStmt = con.createStatement();

										outputXml.append("<Folder>\n");
										// Tokens are consumed strictly in order: rights here, then
										// the inheritance flag, then the data definition name
										// further down.
										loginUserRights = tokenizer.nextToken();
										outputXml
												.append(generator
														.writeValueOf(
																"LoginUserRights",
																(loginUserRights
																		.equals("")) ? null
																		: loginUserRights
																				.trim()));
										// Only Y, in any case, sets inheritanceFlag, and that flag
										// gates the DDT_ update after the reply is built.
										if (tokenizer.hasMoreTokens()) {
											inheritanceFlag = (tokenizer
													.nextToken()
													.equalsIgnoreCase("Y")) ? true
													: false;
										} else
											inheritanceFlag = false;
										// Each cursor row, starting with the one that carried the
										// summary, describes one folder, with columns 2 to 36 read
										// by position and columns 14, 20, 24 and 32 skipped. Each
										// wasNull refers to the getString just before it, so a
										// NULL text column is written as null.
										if (!(loginUserRights.equals(""))) {
											while (moreLeft) {
												folderIndx = folderRs.getInt(2);
												outputXml
														.append(generator
																.writeValueOf(
																		"FolderIndex",
																		String.valueOf(folderIndx)));

												outputXml
														.append(generator
																.writeValueOf(
																		"ParentFolderIndex",
																		folderRs.getString(3)));
												String strFolderName = folderRs
														.getString(4);
												outputXml
														.append(generator
																.writeValueOf(
																		"FolderName",
																		(folderRs
																				.wasNull()) ? null
																				: strFolderName
																						.trim()));
												outputXml
														.append(generator
																.writeValueOf(
																		"OwnerIndex",
																		folderRs.getString(5)));
												String strCreationDateTime = folderRs
														.getString(6);
												outputXml
														.append(generator
																.writeValueOf(
																		"CreationDateTime",
																		(folderRs
																				.wasNull()) ? null
																				: strCreationDateTime
																						.trim()));
												String strRevisedDateTime = folderRs
														.getString(7);
												outputXml
														.append(generator
																.writeValueOf(
																		"RevisedDateTime",
																		(folderRs
																				.wasNull()) ? null
																				: strRevisedDateTime
																						.trim()));
												String strAccessDateTime = folderRs
														.getString(8);

												outputXml
														.append(generator
																.writeValueOf(
																		"AccessDateTime",
																		(folderRs
																				.wasNull()) ? null
																				: strAccessDateTime
																						.trim()));

												// defIndex feeds the DataDefIndex element, the data
												// definition query and the DDT_ table name; with
												// several rows, the last row's value wins.
												defIndex = folderRs.getInt(9);

												String accesstypevalue = folderRs
														.getString(10);
												// Single-character columns keep only their first
												// character; a NULL column gives
												// String.valueOf((char) 0) instead.
												outputXml
														.append(generator
																.writeValueOf(
																		"AccessType",
																		String.valueOf(((folderRs
																				.wasNull()) ? ((char) 0)
																				: accesstypevalue
																						.charAt(0)))));
												outputXml
														.append(generator
																.writeValueOf(
																		"ImageVolumeIndex",
																		folderRs.getString(11)));

												String strFolderType = folderRs
														.getString(12);
												outputXml
														.append(generator
																.writeValueOf(
																		"FolderType",
																		String.valueOf(((folderRs
																				.wasNull()) ? ((char) 0)
																				: strFolderType
																						.charAt(0)))));

												String strFolderLock = folderRs
														.getString(13);

												outputXml
														.append(generator
																.writeValueOf(
																		"FolderLock",
																		String.valueOf(((folderRs
																				.wasNull()) ? ((char) 0)
																				: strFolderLock
																						.charAt(0)))));

												String strLocation = folderRs
														.getString(15);

												outputXml
														.append(generator
																.writeValueOf(
																		"Location",
																		String.valueOf(((folderRs
																				.wasNull()) ? ((char) 0)
																				: strLocation
																						.charAt(0)))));

												String strDeletedDateTime = folderRs
														.getString(16);

												outputXml
														.append(generator
																.writeValueOf(
																		"DeletedDateTime",
																		(folderRs
																				.wasNull()) ? null
																				: strDeletedDateTime
																						.trim()));

												String strVersionFlag = folderRs
														.getString(17);

												outputXml
														.append(generator
																.writeValueOf(
																		"VersionFlag",
																		String.valueOf(((folderRs
																				.wasNull()) ? ((char) 0)
																				: strVersionFlag
																						.charAt(0)))));

												String strExpiryDateTime = folderRs
														.getString(18);
												outputXml
														.append(generator
																.writeValueOf(
																		"ExpiryDateTime",
																		(folderRs
																				.wasNull()) ? null
																				: strExpiryDateTime
																						.trim()));
												String strFolderComment = folderRs
														.getString(19);

												outputXml
														.append(generator
																.writeValueOf(
																		"Comment",
																		(folderRs
																				.wasNull()) ? null
																				: strFolderComment
																						.trim()));

												String acl = folderRs
														.getString(21);

												outputXml
														.append(generator
																.writeValueOf(
																		"ACL",
																		folderRs.wasNull() ? null
																				: acl.trim()));

												String strFinalizedFlag = folderRs
														.getString(22);

												outputXml
														.append(generator
																.writeValueOf(
																		"FinalizedFlag",
																		String.valueOf(((folderRs
																				.wasNull()) ? ((char) 0)
																				: strFinalizedFlag
																						.charAt(0)))));
												String strFinalizedDateTime = folderRs
														.getString(23);
												outputXml
														.append(generator
																.writeValueOf(
																		"FinalizedDateTime",
																		(folderRs
																				.wasNull()) ? null
																				: strFinalizedDateTime
																						.trim()));
												String strAclMoreFlag = folderRs
														.getString(25);

												outputXml
														.append(generator
																.writeValueOf(
																		"ACLMoreFlag",
																		String.valueOf(((folderRs
																				.wasNull()) ? ((char) 0)
																				: strAclMoreFlag
																						.charAt(0)))));
												String strEnableFTS = folderRs
														.getString(26);

												outputXml
														.append(generator
																.writeValueOf(
																		"EnableFTSFlag",
																		(folderRs
																				.wasNull()) ? null
																				: strEnableFTS
																						.trim()));
												String lockMessage = folderRs
														.getString(27);

												outputXml
														.append(generator
																.writeValueOf(
																		"LockMessage",
																		folderRs.wasNull() ? null
																				: lockMessage
																						.trim()));
												String strOwnerInheritance = folderRs
														.getString(28);

												outputXml
														.append(generator
																.writeValueOf(
																		"OwnerInheritance",
																		(folderRs
																				.wasNull()) ? null
																				: strOwnerInheritance
																						.trim()));
												String strOwner = folderRs
														.getString(29);

												outputXml
														.append(generator
																.writeValueOf(
																		"Owner",
																		(folderRs
																				.wasNull()) ? null
																				: strOwner
																						.trim()));
												String ostrLockByUser = folderRs
														.getString(30);

												outputXml
														.append(generator
																.writeValueOf(
																		"LockByUser",
																		(folderRs
																				.wasNull()) ? null
																				: ostrLockByUser
																						.trim()));
												String strFinalizedBy = folderRs
														.getString(31);

												outputXml
														.append(generator
																.writeValueOf(
																		"FinalizedBy",
																		(folderRs
																				.wasNull()) ? null
																				: strFinalizedBy
																						.trim()));

												// The four counts are written exactly as fetched,
												// with no trimming or null check.
												outputXml
														.append(generator
																.writeValueOf(
																		"NoOfSubFolders",
																		folderRs.getString(33)));
												outputXml
														.append(generator
																.writeValueOf(
																		"NoOfDocuments",
																		folderRs.getString(34)));
												outputXml
														.append(generator
																.writeValueOf(
																		"NoOfReferencedDocuments",
																		folderRs.getString(35)));
												outputXml
														.append(generator
																.writeValueOf(
																		"NoOfReferencedFolders",
																		folderRs.getString(36)));

												// Rows are read until next returns false, and
												// folderRs is closed here only when this loop ran.
												moreLeft = folderRs.next();
											}
											folderRs.close();
										}
										// The DataDefinition element appears only when the summary
										// has a further token; its DataDefIndex comes from column
										// 9 of the last folder row.
										if (tokenizer.hasMoreTokens()) {
											outputXml
													.append("<DataDefinition>\n");

											outputXml
													.append(generator
															.writeValueOf(
																	"DataDefIndex",
																	String.valueOf(defIndex)));

											String tempDataDefName = tokenizer
													.nextToken();

											if (!tempDataDefName.equals("")) {
												// defIndex is an int from the cursor, placed into
												// the query text and cast to bigint. Rows are
												// ordered by field index, so the fields come out in
												// that order. Column 8 is the literal NULL, so every
												// IndexValue written below is null.
												String strQuery = "SELECT A.DataDefName, A.DataDefComment, C.DataFieldIndex, C.DataFieldName,"
														+ "\tC.DataFieldType, C.DataFieldlength,"
														+ "\tB.FieldAttribute, NULL as nul, C.GlobalOrDataFlag, b.Pickable "
														+ "FROM PDBDataDefinition a, PDBDataFieldsTable b, PDBglobalindex c"
														+ "\tWHERE a.DataDefIndex = b.DataDefIndex "
														+ "AND b.DatafieldIndex = c.DatafieldIndex "
														+ "AND a.DataDefIndex  ="
														+ defIndex
														+ "::bigint ORDER BY C.DataFieldIndex";
												defTableRs = defTableStmt
														.executeQuery(strQuery);
												if (defTableRs != null) {
													// The first row also supplies DataDefName and opens
													// Fields; the while loop below carries on from the
													// second row with the same Field layout.
													if (defTableRs.next()) {
														String strDataDefName = defTableRs
																.getString(1);
														outputXml
																.append(generator.writeValueOf(
																		"DataDefName",
																		(defTableRs
																				.wasNull()) ? null
																				: strDataDefName
																						.trim()));
														outputXml
																.append("<Fields>\n");

														outputXml
																.append("<Field>\n");
														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexId",
																				defTableRs
																						.getString(3)));
														String strIndexName = defTableRs
																.getString(4);
														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexName",
																				(defTableRs
																						.wasNull()) ? null
																						: strIndexName
																								.trim()));
														// A NULL IndexType column throws
														// NullPointerException here, which gives -1001; an
														// empty one gives -1000.
														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexType",
																				String.valueOf(defTableRs
																						.getString(5)
																						.charAt(
																								0))));

														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexLength",
																				defTableRs
																						.getString(6)));

														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexAttribute",
																				defTableRs
																						.getString(7)));

														String strIndexValue = defTableRs
																.getString(8);
														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexValue",
																				(defTableRs
																						.wasNull()) ? null
																						: strIndexValue
																								.trim()));
														outputXml
																.append(generator
																		.writeValueOf(
																				"Pickable",
																				defTableRs
																						.getString(10)));
														outputXml
																.append("</Field>\n");
													}

													String strIndexValue = null;
													// Continues from the cursor position left by the if
													// above, so no row is written twice.
													while (defTableRs.next()) {
														outputXml
																.append("<Field>\n");
														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexId",
																				defTableRs
																						.getString(3)));
														String strIndexName = defTableRs
																.getString(4);
														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexName",
																				(defTableRs
																						.wasNull()) ? null
																						: strIndexName
																								.trim()));
														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexType",
																				String.valueOf(defTableRs
																						.getString(5)
																						.charAt(
																								0))));
														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexLength",
																				defTableRs
																						.getString(6)));

														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexAttribute",
																				defTableRs
																						.getString(7)));

														strIndexValue = defTableRs
																.getString(8);
														outputXml
																.append(generator
																		.writeValueOf(
																				"IndexValue",
																				(defTableRs
																						.wasNull()) ? null
																						: strIndexValue
																								.trim()));
														outputXml
																.append(generator
																		.writeValueOf(
																				"Pickable",
																				defTableRs
																						.getString(10)));
														outputXml
																.append("</Field>\n");
													}
													outputXml
															.append("</Fields>\n");
												}

												defTableRs.close();
											}

											outputXml.append(
													"</DataDefinition>\n");
										}

										outputXml.append("</Folder>\n");
										// defTableStmt serves the whole Folder block and is closed
										// here; finally closes it again, which JDBC treats as a
										// no-op on a closed statement.
										defTableStmt.close();
									}
								} else {
									// For a negative status or 60000, the JTSDBError message for
									// that code is written as Error and no Folder element is
									// produced.
									outputXml.append(generator.writeValueOf(
											"Error", JTSDBError
													.getMessage(status)));
									// For these four codes, the summary carries two more tokens,
									// LockByUser then LockMessage. If they are missing, nextToken
									// throws NoSuchElementException and the call ends with -1000.
									if ((status == -50021) || (status == -50026)
											|| (status == -50147)
											|| (status == -50190)) {
										outputXml
												.append(generator
														.writeValueOf(
																"LockByUser",
																tokenizer
																		.nextToken()));
										outputXml
												.append(generator
														.writeValueOf(
																"LockMessage",
																tokenizer
																		.nextToken()));
									}

									// For -50137, the next token is a field name, written trimmed.
									if (status == -50137) {
										outputXml.append(generator
												.writeValueOf(
														"FieldName",
														tokenizer
																.nextToken()
																.trim()));
									}
								}
							}
						}
					}
				}
			}
			// The reply is closed before the DDT_ update; if the update fails, the exception path
			// discards this reply.
			outputXml
					.append(generator
							.closeOutputFile("NGOChangeFolderProperty"));

			// Text index values are written directly into the data definition table
			if ((!tempTextIndexValue.equals("")) && (status == 0)
					&& (defIndex != 0) && (inheritanceFlag)) {
				// Runs only when there are text fields, status is exactly 0, defIndex is nonzero
				// and the inheritance flag was Y. Each Char252-separated entry splits on Char255
				// into field id and value, so 5 Char255 abc sets FIELD_5 to abc in DDT_ followed
				// by defIndex.
				StringTokenizer indexTokens = new StringTokenizer(
						tempTextIndexValue, JTSConstant.Char252);
				String column = null, value = "";
				while (indexTokens.hasMoreTokens()) {
					StringTokenizer indxToken = new StringTokenizer(indexTokens
							.nextToken(), JTSConstant.Char255);
					if (indxToken.hasMoreTokens()) {
						column = "FIELD_"
								+ indxToken.nextToken();
					}
					if (indxToken.hasMoreTokens()) {
						value = indxToken.nextToken();
					}
					// A new statement is prepared per entry because the column name is part of the
					// SQL. The previous statement, first the function call itself, is closed
					// before the variable is reused, leaving only the latest one for finally to
					// close.
					if (cfpPstmt != null)
						cfpPstmt.close();
					cfpPstmt = con.prepareStatement("UPDATE DDT_" + defIndex
							+ " SET " + column
							+ " = ? WHERE foldDocFlag = 'F'  AND "
							+ "foldDocIndex = ?::int8");
					// A value that is empty or equal to the Char22 marker is written as NULL.
					if (!value.equals("")
							&& !(value.equals(JTSConstant.Char22 + "")))
						cfpPstmt.setString(1, value);
					else
						cfpPstmt.setNull(1, Types.LONGVARCHAR);

					// folderIndx is the FolderIndex of the last cursor row; together with
					// foldDocFlag F, it picks the folder's row in the DDT_ table.
					cfpPstmt.setInt(2, folderIndx);

					cfpPstmt.execute();
				}
			}

			// Commit depends on status alone, so a status of 60000, reported under Error above, is
			// still committed.
			if (status >= 0)
				con.commit();
			else
				con.rollback();
		} catch (SQLException sqe) {
			// SQL failures become -1003 and carry the driver's message.
			DatabaseTransactionServer.errorlog.debug("", sqe);
			retCode = -1003;
			errDescription = sqe.getMessage();
		} catch (NumberFormatException nfe) {
			// Unparsable numeric input becomes -1012, with no description.
			DatabaseTransactionServer.errorlog.debug("", nfe);
			retCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			// A null dereference becomes -1001, with no description.
			retCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// Any other exception, and any Error caught below, becomes -1000 with its toString as
			// the description.
			retCode = -1000;
			errDescription = e.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			retCode = -1000;
			errDescription = err.toString();
		} finally {
			// Cleanup runs whether or not a step failed.
			try {
				if (fetchStmt != null)
					fetchStmt.close();
				if (defTableStmt != null)
					defTableStmt.close();
				// Undoes any work left uncommitted, such as when an exception skipped the commit
				// above; after a commit, nothing is pending for it to undo.
				con.rollback();

				if (cfpPstmt != null)
					cfpPstmt.close();
			} catch (Exception ex) {
				DatabaseTransactionServer.errorlog.debug("", ex);
				// A failure during cleanup sets -1000 even when the main work succeeded, so the
				// call still throws.
				retCode = -1000;
				errDescription = ex.toString();
			}
			// Throwing from finally means callers get a JTSException instead of the reply whenever
			// any step, cleanup included, set a code.
			if (retCode != 0)
				throw new JTSException(retCode, errDescription);
		}
		// Reached only when retCode stayed 0, so outputXml has been built.
		return outputXml.toString();
	}
}
