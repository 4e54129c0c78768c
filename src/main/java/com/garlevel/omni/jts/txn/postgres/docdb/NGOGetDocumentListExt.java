/*
 * Lists the documents filed in a folder, or the documents linked to a given document, as XML for
 * the request parsed by xmlParser. The single execute method first checks the user through a
 * database function, then reads the ACL row of the folder or document and, when the cabinet has a
 * security level, the caller's rights on it; each failed check writes a Status and Error pair and
 * stops further work. It then builds one paged SQL query from the requested sort column, order and
 * last-seen values. It runs that query in passes at growing offsets and filters each row by the
 * caller's rights until a batch of visible documents is written, each with user details, flags,
 * data-definition fields and an optional thumbnail. Reference folders and record counts follow,
 * the connection is always rolled back at the end, and any exception becomes a JTSException
 * carrying a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.LargeObjectInterface;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/**
 * Keeps no fields, so all state lives in locals of execute and one instance can serve repeated
 * calls.
 */
public class NGOGetDocumentListExt extends NGOServerInterface {
	public NGOGetDocumentListExt() {
	}

	/**
	 * Normalizes an index that is concatenated into SQL text: an empty string is returned
	 * unchanged to mean "not given", anything else must parse as a long, so " 0042 " becomes "42"
	 * and "12a" throws NumberFormatException, which execute reports as -1012.
	 */
	private static String toIndex(String value) {
		return value.equals("") ? value : String.valueOf(Long.parseLong(value.trim()));
	}

	/**
	 * Turns LastSortField into a plain decimal literal for the numeric continuation ranges:
	 * "1.5E+3" becomes "1500" and " 7 " becomes "7"; an empty or non-numeric value throws
	 * NumberFormatException, reported as -1012.
	 */
	private static String toNumericLiteral(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}

	/**
	 * Returns the whole XML response built in outputBuf. Checks run in a fixed order (user check,
	 * folder or document given, ACL row, cabinet rights) and each later one is guarded by lSwitch,
	 * so only the first failure's Status and Error are written; the envelope is still closed and
	 * returned normally in that case. Only exceptions make the method throw.
	 */
	public String execute(Connection dbCon, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException {

		// Stays 0 unless a catch block sets it; the finally block throws a JTSException whenever
		// it is non-zero, so the partial output is then discarded.
		int errorCode = 0;
		String errMsg = null;
		PreparedStatement cstat = null;
		PreparedStatement stmt = null;
		ResultSet resultSet = null;
		// Created right after the user-check query runs, before any Status is written, and
		// returned as the result.
		StringBuffer outputBuf = null;

		String loginUserIndex = null;
		String mainGroupId = null;
		String buffer = "";
		String userIndex = "";
		String filterString = "";
		// Reused for every Char255-separated string that the database functions return.
		StringTokenizer st = null;

		int mainCode = 0;

		// Data-definition index of the current row, shared by the rights checks, the
		// DataDefinition output and the field-value query.
		int docDefId1 = 0;
		String sqlString = "";
		// Set to 0 wherever an error Status is written, so it alone tells whether to go on: while
		// it is 1, mainCode is 0, -50112 or a non-negative rights status.
		int lSwitch = 1;
		// Cabinet security level read from PDBCabinet; it stays 0 when no row is found, which
		// gives every row an all-ones rights string in folder mode and skips the per-row checks in
		// document mode.
		int CabSecLevel = 0;
		// Rights string returned for the listed folder or document; set only when CabSecLevel is
		// positive, and used as the fallback rights for rows in folder mode.
		String cabinetRights = null;
		// "Y" or "N" from the same rights call; "Y" bypasses the per-row rights checks.
		String adminRightsFlag = "N";

		// Counts rows read in the current query pass; after the loop it is set to -2000 to mark
		// that a batch ended on a full page, which triggers the look-ahead query at the end.
		// pfetchData also counts rows but only tells whether a pass returned any.
		int fetchData = 0;
		int pfetchData = 0;
		// Number of visible documents to return, capped at the server's batch size; each page read
		// from the database holds twice this plus two rows.
		short batchSize = 0;
		// 1-based position among visible documents of the first one to return; only applied when
		// no folder is given.
		int startPos = 1;
		// Name of the class whose instance unwraps the connection for large-object access when a
		// thumbnail is read.
		String binClassName = "";
		// Visible documents written so far; it stops the row loop at batchSize and is reported as
		// NoOfRecordsFetched.
		int curNoOfRecordsFetched = 0;
		String referenceFlag = "";
		// SQL clause built from ReferenceFlag; only the folder query uses it.
		String referenceFlagStr = "";

		// Document index of the last row the client received; together with LastSortField it
		// positions the next page.
		String previousIndex = null;

		String sortType = null;

		// ORDER BY expression; orderings whose switch case sets no sortIndex keep this default.
		String sortIndex = " A.DocumentIndex ";
		try {

			// With auto-commit off, the rollback in the finally block undoes anything done during
			// the request, and the large-object reads for thumbnails run inside a transaction,
			// which the PostgreSQL large-object API requires.
			dbCon.setAutoCommit(false);
			// get the bin class name
			binClassName = ServerProperty.getReference().getBinClassName(xmlParser.getValueOf("CabinetName"));
			// PRTCheckUser1 takes the session's UserDBId and this server's host name and returns
			// one string whose Char255-separated tokens are read as status, login user index and
			// main group id.
			stmt = dbCon.prepareStatement("SELECT PRTCheckUser1(?,?)");
			stmt.setInt(1, Integer.parseInt(xmlParser.getValueOf("UserDBId")));
			stmt.setString(2, DatabaseTransactionServer.hostName);
			stmt.execute();
			resultSet = stmt.getResultSet();
			// The envelope is opened before any check, so every Status and Error written later
			// sits inside it.
			outputBuf = new StringBuffer(500);
			outputBuf.append(xmlGen.createOutputFile("NGOGetDocumentListExt"));
			// When the check function returns no row, only the opened and closed envelope is
			// produced, with no Status element.
			if (resultSet != null && resultSet.next()) {
				buffer = resultSet.getString(1);
				st = new StringTokenizer(buffer, JTSConstant.Char255);

				// A result with no tokens leaves mainCode at 0 and is treated as success.
				if (st.hasMoreTokens()) {
					mainCode = Integer.parseInt(st.nextToken().trim());
				}
				// any status other than -50112 or 0 is reported as an error
				if (mainCode != -50112 && mainCode != 0) {
					outputBuf.append(xmlGen.writeValueOf("Status", String.valueOf(mainCode)));
					outputBuf.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(mainCode)));
					lSwitch = 0;
				}

				// Either index may be given; when both are, the folder one decides the ACL lookup
				// and the per-row rights path, while the document one decides which listing query
				// is built.
				String folder = xmlParser.getValueOf("FolderIndex");
				String document = xmlParser.getValueOf("DocumentIndex");
				// -50074 is raised only if the user check passed, so the first error found is the
				// one reported.
				if (folder.equals("") && document.equals("") && lSwitch != 0) {
					// neither a folder nor a document was given
					mainCode = -50074;
					outputBuf.append(xmlGen.writeValueOf("Status", String.valueOf(mainCode)));
					outputBuf.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(mainCode)));
					lSwitch = 0;
				}
				// Empty excludes documents of type 'A', "A" lists only them, and any other value
				// adds no type condition.
				String docType = xmlParser.getValueOf("DocumentType").trim();

				if (docType.equals("")) {
					filterString = " AND A.DocumentType <> 'A'";
				} else if (docType.equals("A")) {
					filterString = " AND A.DocumentType = 'A'";
				}

				// Runs only when both earlier checks passed.
				if (lSwitch != 0) {
					// The second and third tokens of the check result; if either is missing,
					// nextToken throws and the request fails with -1000.
					loginUserIndex = st.nextToken().trim();
					mainGroupId = st.nextToken().trim();
					// Normalized here because both are concatenated into the ACL and listing
					// queries.
					folder = toIndex(folder);
					document = toIndex(document);
					resultSet.close();
					stmt.close();

					// Reads owner, access type, more-ACL flag and ACL of the folder, or of the
					// document when no folder is given; a main group id of 0 matches any group,
					// otherwise the row must carry that group.
					Statement aclStmt = dbCon.createStatement();
					if (!folder.equals("")) {
						resultSet = aclStmt.executeQuery("SELECT Owner, AccessType, ACLMoreFlag, ACL FROM PDBFolder WHERE FolderIndex = " + folder + "::bigint AND (" + mainGroupId + "::int = 0 OR MainGroupId = " + mainGroupId + "::int)");
					} else {
						resultSet = aclStmt.executeQuery("SELECT Owner, AccessType, ACLMoreFlag, ACL FROM PDBDocument WHERE DocumentIndex =" + document + "::bigint AND (" + mainGroupId + "::bigint = 0 OR MainGroupId =" + mainGroupId + "::bigint)");
					}
					int ownerId = 0;
					String accessType = null;
					String acl = null;
					String moreAcl = null;

					// No row means the object is absent or outside the caller's group; the folder
					// case reports -50017 and the document case -50023.
					if (resultSet != null && resultSet.next()) {
						ownerId = resultSet.getInt(1);
						accessType = resultSet.getString(2);
						moreAcl = resultSet.getString(3);
						acl = resultSet.getString(4);
					} else {
						if (lSwitch != 0) {
							// set the proper error code
							if (!folder.equals("")) {
								mainCode = -50017;
								outputBuf.append(xmlGen.writeValueOf("Status", String.valueOf(mainCode)));
								outputBuf.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(mainCode)));
								lSwitch = 0;
							} else {
								mainCode = -50023;
								outputBuf.append(xmlGen.writeValueOf("Status", String.valueOf(mainCode)));
								outputBuf.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(mainCode)));
								lSwitch = 0;
							}
						}
					}
					// The ACL values are already copied into locals, so the statement can close
					// before they are used.
					aclStmt.close();
					if (lSwitch != 0) {

						String folDocRights = null;
						// Parsed once here for the owner comparison in the per-row checks of
						// folder mode.
						int loginUserId = Integer.parseInt(loginUserIndex);
						resultSet.close();
						stmt.close();
						// Only the first row of PDBCabinet is read.
						stmt = dbCon.prepareStatement("SELECT SecurityLevel FROM PDBCabinet");
						stmt.execute();
						resultSet = stmt.getResultSet();
						if (resultSet != null && resultSet.next()) {
							CabSecLevel = resultSet.getInt(1);
							// With a positive security level the caller's rights on the listed
							// object are fetched: type "F" for a folder, "D" for a document,
							// passing the ACL values read above.
							if (CabSecLevel > 0) {
								stmt.close();
								// PRTGetRights2 answers with a Char255-separated string read below
								// as status, admin flag and rights string.
								stmt = dbCon.prepareStatement("SELECT PRTGetRights2(?,?,?,?,?,?,?)");
								stmt.setInt(1, Integer.parseInt(loginUserIndex));
								stmt.setString(2, folder.equals("") ? "D" : "F");
								stmt.setInt(3, Integer.parseInt(folder.equals("") ? document : folder));
								stmt.setInt(4, ownerId);
								stmt.setString(5, accessType);
								stmt.setString(6, moreAcl);
								stmt.setString(7, acl);
								resultSet.close();
								resultSet = null;
								stmt.execute();
								resultSet = stmt.getResultSet();

								// No row or no token leaves mainCode, the admin flag and the
								// rights unchanged, and the listing goes ahead.
								if (resultSet != null && resultSet.next()) {
									String output = resultSet.getString(1);
									st = new StringTokenizer(output, JTSConstant.Char255);
									if (st.hasMoreTokens()) {
										mainCode = Integer.parseInt(st.nextToken().trim());
										// A negative status is reported as it is and stops the
										// request.
										if (mainCode < 0) {
											outputBuf.append(xmlGen.writeValueOf("Status", String.valueOf(mainCode)));
											outputBuf.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(mainCode)));
											lSwitch = 0;
										} else {
											adminRightsFlag = st.nextToken().trim();
											cabinetRights = st.nextToken().trim();
											// The second character of the rights string must be
											// '1', so "11000" passes while "10000" fails with
											// -50018 for a folder or -50022 for a document.
											if (!cabinetRights.substring(1, 2).equals("1")) {
												mainCode = folder.equals("") ? -50022 : -50018;
												outputBuf.append(xmlGen.writeValueOf("Status", String.valueOf(mainCode)));
												outputBuf.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(mainCode)));
												lSwitch = 0;
											}
										}
									}
								}
							}
						}
						// Reached only when every check passed. Status 0 is written only when
						// mainCode is 0 or -50112, so a positive status from the rights call
						// leaves the response without a Status element.
						if (lSwitch != 0) {
							// write the message
							if (mainCode == -50112 || mainCode == 0) {
								outputBuf.append(xmlGen.writeValueOf("Status", "0"));
							}
							// now prepare the query for the document
							// id index range
							String range = "";
							String columnName = null;
							String noOfRecords = null;
							String sortValue = null;
							String orderBy = null;

							// Empty or "A" means ascending, where continuation ranges compare with
							// ">"; any other value means descending with "<".
							sortType = xmlParser.getValueOf("SortOrder");

							sortType = sortType.equals("") ? "A" : sortType.trim();

							if (sortType.equals("A")) {
								orderBy = ">";
								sortType = "ASC";
							} else {
								orderBy = "<";
								sortType = "DESC";
							}

							// A PreviousIndex of 0 or empty marks the first page, for which every
							// case below leaves range empty; parsing through Long keeps only
							// digits in the SQL.
							previousIndex = xmlParser.getValueOf("PreviousIndex");
							previousIndex = previousIndex.equals("") ? "0" : String.valueOf(Long.parseLong(previousIndex.trim()));

							// Sort-column value of the last row the client received, used as the
							// tie key next to PreviousIndex.
							sortValue = xmlParser.getValueOf("LastSortField").trim();
							// the value is embedded in quoted SQL literals below
							sortValue = sortValue.replace("'", "''");

							// OrderBy is required: an empty or non-numeric value throws
							// NumberFormatException (-1012). Each case that builds a range returns
							// only rows strictly after the pair (LastSortField, PreviousIndex) in
							// the chosen order; cases that only set columnName leave sortIndex at
							// A.DocumentIndex and range empty.
							switch (Integer.parseInt(xmlParser.getValueOf("OrderBy").trim())) {
							case 1:
								columnName = "A.DocumentIndex";
								sortIndex = " A.DocumentIndex ";
								// With PreviousIndex 120 and ascending order the condition is "
								// AND A.DocumentIndex >120".
								range = previousIndex.equals("0") ? "" : " AND A.DocumentIndex " + orderBy + previousIndex;
								break;
							case 2:
								columnName = "A.Name";
								sortIndex = " A.Name ";
								// Names compare case-insensitively; with LastSortField "Report",
								// PreviousIndex 120 and ascending order, a row passes if its name
								// equals "REPORT" with an index above 120, or its name sorts after
								// "REPORT".
								range = previousIndex.equals("0") ? "" : " AND ((UPPER(" + columnName + ") = '" + sortValue.toUpperCase() + "' AND A.DocumentIndex " + orderBy + previousIndex + ") OR UPPER(" + columnName + ") " + orderBy + " '" + sortValue.toUpperCase() + "')";
								break;
							case 3:
								// Owner order compares user indexes, so the user name in
								// LastSortField is first turned into an index, matched
								// case-insensitively after trimming trailing spaces.
								if (!sortValue.equals("")) {
									Statement stat = dbCon.createStatement();
									ResultSet result = stat.executeQuery("SELECT UserIndex FROM PDBUser Where UPPER(RTRIM(UserName)) = UPPER(RTRIM('" + sortValue + "'))");
									if (result != null && result.next()) {
										userIndex = String.valueOf(result.getInt(1));
										result.close();
										result = null;
									}
									stat.close();
									stat = null;
								}
								columnName = " A.owner";
								sortIndex = " A.owner ";
								range = previousIndex.equals("0") ? "" : " AND ((" + sortIndex + " = " + userIndex + " AND A.DocumentIndex " + orderBy + " " + previousIndex + ") OR (" + sortIndex + " " + orderBy + " " + userIndex + " ))";
								break;

							case 4:
								columnName = " A.CreatedDateTime ";
								sortIndex = columnName;
								// Timestamps are compared through TO_TIMESTAMP: a LastSortField
								// longer than 20 characters is parsed with the microsecond
								// pattern, a shorter one to whole seconds, in both halves of the
								// condition.
								range = previousIndex.equals("0") ? "" : " AND (( " + columnName + " = TO_TIMESTAMP('" + sortValue + (sortValue.length() > 20 ? "','YYYY MM DD HH24:MI:SS.US') AND A.DocumentIndex " : "','YYYY MM DD HH24:MI:SS') AND A.DocumentIndex ") + orderBy + previousIndex + ") OR " + columnName + orderBy + "TO_TIMESTAMP('" + sortValue + (sortValue.length() > 20 ? "','YYYY MM DD HH24:MI:SS.US'))" : "','YYYY MM DD HH24:MI:SS'))");
								break;
							// Cases 5 and 6 build the same condition as case 4 on the revised and
							// accessed times.
							case 5:
								columnName = " A.RevisedDateTime ";
								sortIndex = columnName;
								range = previousIndex.equals("0") ? "" : " AND (( " + columnName + " = TO_TIMESTAMP('" + sortValue + (sortValue.length() > 20 ? "','YYYY MM DD HH24:MI:SS.US') AND A.DocumentIndex " : "','YYYY MM DD HH24:MI:SS') AND A.DocumentIndex ") + orderBy + previousIndex + ") OR " + columnName + orderBy + "TO_TIMESTAMP('" + sortValue + (sortValue.length() > 20 ? "','YYYY MM DD HH24:MI:SS.US'))" : "','YYYY MM DD HH24:MI:SS'))");
								break;
							case 6:
								columnName = " A.AccessedDateTime ";
								sortIndex = columnName;
								range = previousIndex.equals("0") ? "" : " AND (( " + columnName + " = TO_TIMESTAMP('" + sortValue + (sortValue.length() > 20 ? "','YYYY MM DD HH24:MI:SS.US') AND A.DocumentIndex " : "','YYYY MM DD HH24:MI:SS') AND A.DocumentIndex ") + orderBy + previousIndex + ") OR " + columnName + orderBy + "TO_TIMESTAMP('" + sortValue + (sortValue.length() > 20 ? "','YYYY MM DD HH24:MI:SS.US'))" : "','YYYY MM DD HH24:MI:SS'))");
								break;
							// Cases like this one set no sortIndex or range, so the listing stays
							// ordered by document index without a continuation condition.
							case 7:
								columnName = "DataDefName";
								break;
							case 8:
								columnName = "DocumentType";
								break;
							case 9:
								columnName = " AppName ";
								sortIndex = columnName;
								// Application name uses the same case-insensitive tie condition as
								// case 2.
								range = previousIndex.equals("0") ? "" : " AND ((UPPER(" + columnName + ") = '" + sortValue.toUpperCase() + "' AND A.DocumentIndex " + orderBy + previousIndex + ") OR UPPER(" + columnName + ") " + orderBy + " '" + sortValue.toUpperCase() + "')";
								break;
							case 10:
								columnName = " NoOfPages ";
								sortIndex = columnName;
								// The literal from toNumericLiteral keeps the condition free of
								// quotes; LastSortField "12", PreviousIndex 120 and descending
								// order give NoOfPages=12 with an index below 120, or
								// NoOfPages<12.
								range = previousIndex.equals("0") ? "" : " AND ((" + columnName + "=" + toNumericLiteral(sortValue) + " AND A.DocumentIndex " + orderBy + previousIndex + ") OR (" + columnName + orderBy + toNumericLiteral(sortValue) + "))";
								break;
							case 11:
								columnName = " A.DocumentSize ";
								sortIndex = columnName;
								range = previousIndex.equals("0") ? "" : " AND ((" + columnName + "=" + toNumericLiteral(sortValue) + " AND A.DocumentIndex " + orderBy + previousIndex + ") OR (" + columnName + orderBy + toNumericLiteral(sortValue) + "))";
								break;
							case 12:
								columnName = "DocumentLock";
								break;
							case 13:
								columnName = "DocStatus";
								break;
							case 14:
								columnName = "ExpiryDateTime";
								break;
							case 15:
								columnName = "FinalizedFlag";
								break;
							case 16:
								columnName = "FinalizedDateTime";
								break;
							case 17:
								columnName = "CheckOutStatus";
								break;
							case 18:
								columnName = " DocumentOrderNo ";
								sortIndex = columnName;
								range = previousIndex.equals("0") ? "" : " AND ((" + columnName + "=" + toNumericLiteral(sortValue) + " AND A.DocumentIndex " + orderBy + previousIndex + ") OR (" + columnName + orderBy + toNumericLiteral(sortValue) + "))";
								break;
							case 19:
								columnName = "UseFulData";
								break;
							case 20:
								columnName = " UserName ";
								sortIndex = " D.UserName ";
								// Through the join B.FiledBy = D.UserIndex, UserName is the name
								// of the user who filed the document, and the sort uses
								// D.UserName.
								range = previousIndex.equals("0") ? "" : " AND ((UPPER(" + columnName + ") = '" + sortValue.toUpperCase() + "' AND A.DocumentIndex " + orderBy + previousIndex + ") OR UPPER(" + columnName + ") " + orderBy + " '" + sortValue.toUpperCase() + "')";
								break;
							case 21:
								columnName = " FiledDatetime ";
								sortIndex = columnName;
								// Filed time always uses the whole-seconds pattern, unlike cases 4
								// to 6.
								range = previousIndex.equals("0") ? "" : " AND (( " + columnName + " = TO_TIMESTAMP('" + sortValue + "','YYYY MM DD HH24:MI:SS') AND A.DocumentIndex " + orderBy + previousIndex + ") OR " + columnName + orderBy + "TO_TIMESTAMP('" + sortValue + "','YYYY MM DD HH24:MI:SS'))";
								break;
							default:
								columnName = "DocumentIndex";
								break;
							}
							// get the number the record to be fetched
							noOfRecords = xmlParser.getValueOf("NoOfRecordsToFetch");
							// An empty NoOfRecordsToFetch takes the server batch size, and larger
							// requests are cut down to it, so with a server value of 100 a request
							// for 250 returns at most 100; a value beyond the short range throws
							// NumberFormatException.
							batchSize = noOfRecords.equals("") ? (short) DatabaseTransactionServer.batchSize : Short.parseShort(noOfRecords);
							batchSize = batchSize > (short) DatabaseTransactionServer.batchSize ? (short) DatabaseTransactionServer.batchSize : batchSize;

							// get the start position if the start
							// position is not given,
							// then start position is set to
							// "1",
							// which is the first one
							startPos = xmlParser.getValueOf("StartPos").equals("") ? 1 : Integer.parseInt(xmlParser.getValueOf("StartPos"));
							// see if there is any reference flag
							referenceFlag = xmlParser.getValueOf("ReferenceFlag");
							// reassign the reference flag
							referenceFlag = referenceFlag.equalsIgnoreCase("B") ? "" : referenceFlag;
							// Only "R" or "O", in any case, filter by the filing's reference flag;
							// "B" was mapped to empty above, and empty or other values add no
							// filter.
							referenceFlagStr = "";
							if (referenceFlag.equalsIgnoreCase("R") || referenceFlag.equalsIgnoreCase("O")) {
								referenceFlagStr = " AND RefereceFlag = '" + referenceFlag.trim().toUpperCase() + "'";
							}

							boolean lEndSearch = false;
							// number of visible documents passed, used to skip up to the start position
							int recordsFetched = 0;
							// A document index of 0 counts as not given.
							document = document.equals("0") ? "" : document;
							// The folder query lists the folder's filings with the filters and
							// range above, ordered by the sort column then document index, in
							// pages of batchSize*2+2 rows, e.g. 22 for a batch of 10. The document
							// query lists documents that PDBDocIdGlobalIndex links from the given
							// document, only through original ('O') filings, with no range and a
							// limit of StartPos plus twice the batch size, e.g. 25 for StartPos 5
							// and a batch of 10. Both end in "Offset " so each pass appends its
							// own offset.
							String queryString = document.equals("") ? "SELECT A.DocumentIndex, A.Owner, A.AccessType, A.ACLMoreFlag, A.ACL, A.DataDefinitionIndex, A.VersionNumber, A.VersionComment, A.Name,  A.CreatedDateTime, A.RevisedDateTime, A.AccessedDateTime, A.Versioning, A.DocumentType, A.ImageIndex, A.VolumeId, A.NoOfPages, A.DocumentSize, A.FTSDocumentIndex, A.HistoryEnableFlag, A.DocumentLock, A.Comment, A.Author, A.FTSFlag, A.ExpiryDateTime, A.CheckOutstatus, A.UseFulData, A.PhysicalLocation,A.AppName,A.PullPrintFlag, A.ThumbNailFlag,B.DocStatus, B.ParentFolderIndex, B.DocumentOrderNo, B.FiledDatetime, B.RefereceFlag,  A.LockByUser, A.FinalizedBy, A.CheckOutbyUser,B.FiledBy "
							+ "From PDBDocument as A, PDBDocumentContent as B, PDBUser as D "
							+ "Where A.DocumentIndex = B.DocumentIndex AND B.FiledBy = D.UserIndex AND B.ParentFolderIndex = " + folder + "::int8"
							+ referenceFlagStr
							+ filterString
							+ range
							+ " ORDER BY "
							+ sortIndex + sortType + ", A.DocumentIndex " + sortType + " Limit "
							+ ((batchSize * 2) + 2)
							+ " Offset " : "SELECT A.DocumentIndex, A.Owner, A.AccessType, A.ACLMoreFlag, A.ACL, A.DataDefinitionIndex, A.VersionNumber, A.VersionComment, A.Name,  A.CreatedDateTime, A.RevisedDateTime, A.AccessedDateTime, A.Versioning, A.DocumentType, A.ImageIndex, A.VolumeId, A.NoOfPages, A.DocumentSize, A.FTSDocumentIndex, A.HistoryEnableFlag, A.DocumentLock, A.Comment, A.Author, A.FTSFlag, A.ExpiryDateTime, A.CheckOutstatus, A.UseFulData, A.PhysicalLocation,A.AppName,A.PullPrintFlag, A.ThumbNailFlag,B.DocStatus, B.ParentFolderIndex, B.DocumentOrderNo, B.FiledDatetime, B.RefereceFlag, A.LockByUser, A.FinalizedBy, A.CheckOutbyUser, B.FiledBy "
							+ " From PDBDocument as A, PDBDocumentContent as B LEFT JOIN PDBUser as D ON B.FiledBy = D.UserIndex, PDBDocIdGlobalIndex C Where C.FoldDocFlag = 'D' AND C.FoldDocIndex = " + document + "::int8 " + filterString + " AND A.DocumentIndex = B.DocumentIndex AND C.DocIdValue = A.DocumentIndex AND B.RefereceFlag = 'O' ORDER BY " + sortIndex + sortType + " Limit " + (startPos + (batchSize * 2)) + " Offset ";
							// Offset of the current pass; each pass that yields too few visible
							// documents moves it forward by one page.
							int fromOffset = 0;
							recordsFetched = 0;
							outputBuf.append("<Documents>\n");
							// The rights-check result set and statement are closed here; from now
							// on stmt holds the current listing pass until the reference lookup
							// reuses it.
							resultSet.close();
							resultSet = null;
							stmt.close();
							stmt = null;

							// Each pass reads one page; the loop ends after one pass unless that
							// pass ran out of rows before batchSize documents were written and the
							// page was full, in which case the next page is read.
							while (!lEndSearch) {
								fetchData = 0;
								if (stmt != null) {
									stmt.close();
								}
								stmt = dbCon.prepareStatement(queryString + fromOffset);
								stmt.execute();
								resultSet = stmt.getResultSet();

								// A statement with no result set ends the search with no output
								// for this pass.
								if (resultSet == null) {
									lEndSearch = true;
									continue;
								}
								PreparedStatement sequrity_stmt = null;
								// In document mode with cabinet security and a non-admin caller,
								// one rights statement is prepared per pass and re-bound for every
								// row.
								if (folder.equals("") && CabSecLevel > 0 && adminRightsFlag.equals("N")) {
									sequrity_stmt = dbCon.prepareStatement("SELECT PRTGetRights2(?,?,?,?,?,?,?)");
								}

								// Both counters rise for every row read, visible or not, so the
								// page-fullness tests below use raw row counts.
								while (resultSet.next()) {
									pfetchData++;
									fetchData++;

									// The index stays text for output and concatenated queries;
									// the owner is read as an int for the owner comparison.
									String documentIndex = resultSet.getString(1);
									int ownerIndex = resultSet.getInt(2);
									// Document mode: each document's rights come from
									// PRTGetRights2; the status must be non-negative and the
									// rights token's second character '1'. For a document with a
									// data definition, a second call for type "T" that returns a
									// row must have '1' as the second or third character of its
									// rights token, so "1010" passes and "1000" is skipped. A
									// negative status or no row leaves folDocRights null and the
									// row is skipped.
									if (folder.equals("")) {
										if (CabSecLevel > 0 && adminRightsFlag.equals("N")) {
											sequrity_stmt.setInt(1, Integer.parseInt(loginUserIndex));
											sequrity_stmt.setString(2, "D");
											sequrity_stmt.setInt(3, Integer.parseInt(documentIndex));
											sequrity_stmt.setInt(4, ownerIndex);
											sequrity_stmt.setString(5, resultSet.getString(3));
											sequrity_stmt.setString(6, resultSet.getString(4));
											sequrity_stmt.setString(7, resultSet.getString(5));
											docDefId1 = resultSet.getInt(6);
											sequrity_stmt.execute();
											ResultSet rightsResult = sequrity_stmt.getResultSet();
											folDocRights = null;

											if (rightsResult != null && rightsResult.next()) {
												buffer = rightsResult.getString(1);
												st = new StringTokenizer(buffer, JTSConstant.Char255);

												if (st.hasMoreTokens()) {
													mainCode = Integer.parseInt(st.nextToken().trim());
													if (mainCode >= 0) {
														// The admin-flag token is not needed per row.
														st.nextToken().trim();
														folDocRights = st.nextToken().trim();

														if (folDocRights.substring(1, 2).equals("1")) {
															// Data-definition rights are checked only for
															// documents that have one.
															if (docDefId1 > 0) {
																// check the rights on the document's data definition
																PreparedStatement stmt1 = dbCon.prepareStatement("SELECT PRTGetRights2(?,?,?,?,?,?,?)");
																stmt1.setInt(1, Integer.parseInt(loginUserIndex));
																stmt1.setString(2, "T");
																stmt1.setInt(3, docDefId1);
																stmt1.setNull(4, Types.INTEGER);
																stmt1.setNull(5, Types.VARCHAR);
																stmt1.setNull(6, Types.VARCHAR);
																stmt1.setNull(7, Types.VARCHAR);
																stmt1.execute();
																ResultSet groupResult = stmt1.getResultSet();

																if (groupResult != null && groupResult.next()) {
																	buffer = groupResult.getString(1);
																	st = new StringTokenizer(buffer, JTSConstant.Char255);
																	st.nextToken();
																	st.nextToken();
																	String groupRight = st.nextToken().trim();
																	if (groupRight.charAt(1) != '1' && (groupRight.length() <= 2 || groupRight.charAt(2) != '1')) {
																		stmt1.close();
																		continue;
																	}
																}

																// Not reached for a skipped row, since that path
																// closes stmt1 before continuing.
																if (stmt1 != null) {
																	stmt1.close();
																}
															}
														} else {
															continue;
														}
													}
												}
											}
											if (folDocRights == null) {
												continue;
											}
										} else {
											// Without cabinet security, or for an admin, every
											// document is visible with an all-ones rights string.
											folDocRights = "1111111";
											docDefId1 = resultSet.getInt(6);
										}
										// Only visible documents count toward StartPos, so with
										// StartPos 3 the first two visible documents are passed
										// over without output.
										recordsFetched++;
										if (recordsFetched <= startPos - 1) {
											continue;
										}
									} else {
										// Folder mode: rights come from the row's own ACL columns,
										// using the first character of AccessType and of
										// ACLMoreFlag.
										char accessFlag = resultSet.getString(3).charAt(0);
										char moreAclFlag = resultSet.getString(4).charAt(0);
										acl = resultSet.getString(5);
										// ACL is kept null when the column is SQL null, which
										// rules out the cache lookup below.
										acl = resultSet.wasNull() ? null : acl;
										docDefId1 = resultSet.getInt(6);
										folDocRights = null;

										// get the rights for the
										// document
										if (loginUserId == ownerIndex || CabSecLevel == 0 || adminRightsFlag.equals("Y")) {
											// The owner, a cabinet with no security level, and an
											// admin all get full rights.
											folDocRights = "1111111111";
										} else if (CabSecLevel == 1 || accessFlag == 'I') {
											// Security level 1 or access type 'I' takes the rights
											// read for the folder.
											folDocRights = cabinetRights;
										} else if (accessFlag == 'P') {
											// Access type 'P' gives no rights, so the check below
											// skips the row.
											folDocRights = "0000000000";
										} else if (accessFlag == 'S') {
											// check for the more acl
											if (moreAclFlag == 'N' && acl != null && folDocRights == null) {
												// get the rights from the
												// catche, if available
												cstat = dbCon.prepareStatement("SELECT PRTGetUserRightsFromCatche(?,?,?)");
												// With more-ACL 'N' and an ACL present, the rights
												// come from PRTGetUserRightsFromCatche for this
												// user, ACL and data definition.
												cstat.setInt(1, loginUserId);
												cstat.setString(2, acl);
												cstat.setInt(3, docDefId1);
												cstat.execute();
												ResultSet rightsResult = cstat.getResultSet();
												if (rightsResult != null && rightsResult.next()) {
													folDocRights = rightsResult.getString(1).trim();
													// A result of two characters or fewer counts as no
													// answer, so the next source is tried.
													if (folDocRights.length() <= 2) {
														folDocRights = null;
													}
												}

												if (cstat != null) {
													cstat.close();
												}
											}

											// Tried for more-ACL 'Y' when no rights were found
											// yet, passing the document index and data definition
											// as well.
											if (moreAclFlag == 'Y' && folDocRights == null) {

												// get the shared rights
												cstat = dbCon.prepareStatement("SELECT PRTGetUserSharedRights(?,?,?,?,?)");
												cstat.setInt(1, loginUserId);
												cstat.setString(2, acl);

												cstat.setString(3, "D");
												cstat.setInt(4, Integer.parseInt(documentIndex.trim()));
												cstat.setInt(5, docDefId1);
												cstat.execute();
												ResultSet rightsResult = cstat.getResultSet();
												if (rightsResult != null && rightsResult.next()) {
													folDocRights = rightsResult.getString(1).trim();
													// The rights string follows the first Char255 in the
													// result; with no Char255, indexOf gives -1 and the
													// whole string is kept.
													folDocRights = folDocRights.substring(folDocRights.indexOf(JTSConstant.Char255) + 1);
													if (folDocRights.length() <= 2) {
														folDocRights = null;
													}
												}

												if (cstat != null) {
													cstat.close();
												}
											}
											// Access type 'S' falls back to the folder's rights
											// when neither lookup gave a usable string.
											if (folDocRights == null) {
												folDocRights = cabinetRights;
											}
										}
										// The second character must be '1' for the row to be
										// listed.
										if (!folDocRights.substring(1, 2).equals("1")) {
											continue;
										} else {
											// check the rights on the document's data definition
											if (docDefId1 > 0 && adminRightsFlag.equals("N") && CabSecLevel == 2) {
												// In folder mode the data-definition check applies
												// only at security level 2 and for a non-admin, with
												// the same second-or-third-character rule as in
												// document mode.
												PreparedStatement stmt1 = dbCon.prepareStatement("SELECT PRTGetRights2(?,?,?,?,?,?,?)");
												stmt1.setInt(1, Integer.parseInt(loginUserIndex));
												stmt1.setString(2, "T");
												stmt1.setInt(3, docDefId1);
												stmt1.setNull(4, Types.INTEGER);
												stmt1.setNull(5, Types.VARCHAR);
												stmt1.setNull(6, Types.VARCHAR);
												stmt1.setNull(7, Types.VARCHAR);
												stmt1.execute();
												ResultSet groupResult = stmt1.getResultSet();

												// Without a row from this call the document stays
												// visible.
												if (groupResult != null && groupResult.next()) {
													buffer = groupResult.getString(1);
													st = new StringTokenizer(buffer, JTSConstant.Char255);
													st.nextToken();
													st.nextToken();
													String groupRight = st.nextToken().trim();
													if (groupRight.charAt(1) != '1' && (groupRight.length() <= 2 || groupRight.charAt(2) != '1')) {
														stmt1.close();
														continue;
													}
												}

												if (stmt1 != null) {
													stmt1.close();
												}
											}
										}
									}

									// setup the document
									// output
									outputBuf.append("<Document>\n");
									// append the document
									// index
									outputBuf.append(xmlGen.writeValueOf("DocumentIndex", documentIndex));
									// append the document
									// version
									// number
									outputBuf.append(xmlGen.writeValueOf("DocumentVersionNo", resultSet.getString(7)));
									// append the document
									// name

									String documentName = resultSet.getString(9);
									// The name and most text columns below are trimmed, and
									// written as null when the column is SQL null.
									documentName = resultSet.wasNull() ? null : documentName.trim();
									outputBuf.append(xmlGen.writeValueOf("DocumentName", documentName));

									// append the owner index
									outputBuf.append(xmlGen.writeValueOf("OwnerIndex", String.valueOf(ownerIndex)));
									// append the created dt
									String createdDatetime = null;
									createdDatetime = resultSet.getString(10);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("CreationDateTime", createdDatetime));
									// append the revised date
									// and
									// time
									createdDatetime = resultSet.getString(11);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("RevisedDateTime", createdDatetime));
									// append the accessed date
									// and
									// time
									createdDatetime = resultSet.getString(12);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("AccessDateTime", createdDatetime));
									// append the version flag
									createdDatetime = resultSet.getString(13);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("VersionFlag", createdDatetime));
									// append the document
									// type
									createdDatetime = resultSet.getString(14);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();

									outputBuf.append(xmlGen.writeValueOf("DocumentType", createdDatetime));
									// append the image index
									outputBuf.append(xmlGen.writeValueOf("ISIndex", resultSet.getInt(15) + "#" + resultSet.getInt(16) + "#"));
									// append the page count
									outputBuf.append(xmlGen.writeValueOf("NoOfPages", resultSet.getString(17)));
									// append the document size
									outputBuf.append(xmlGen.writeValueOf("DocumentSize", resultSet.getString(18)));
									// append the FTS document index
									outputBuf.append(xmlGen.writeValueOf("FTSDocumentIndex", resultSet.getString(19)));
									// append the docment lock
									String lockValue = null;
									// Column 20 is selected but not written, so the lock is read
									// from column 21.
									lockValue = resultSet.getString(21);
									lockValue = resultSet.wasNull() ? null : lockValue.trim();
									outputBuf.append(xmlGen.writeValueOf("DocumentLock", lockValue));

									String comment = null;
									comment = resultSet.getString(22);
									comment = resultSet.wasNull() ? null : comment.trim();
									outputBuf.append(xmlGen.writeValueOf("Comment", comment));
									// append the author of the
									// document
									createdDatetime = resultSet.getString(23);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("Author", createdDatetime));
									// When an author name is present, the user with that name,
									// matched case-insensitively, is looked up and, if found, an
									// AuthorInfo block is added whose Name repeats the author text
									// from the document row.
									if (createdDatetime != null) {
										// get the details of the
										// user from the user table
										PreparedStatement psStmt = dbCon.prepareStatement("SELECT UserIndex, PersonalName, FamilyName FROM PDBUser WHERE UPPER(UserName) = ?");
										ResultSet authorResult = null;
										try {
											psStmt.setString(1, createdDatetime.toUpperCase());
											psStmt.execute();
											authorResult = psStmt.getResultSet();
											if (authorResult != null && authorResult.next()) {
												outputBuf.append("<AuthorInfo>");
												outputBuf.append(xmlGen.writeValueOf("Index", String.valueOf(authorResult.getInt(1))));
												outputBuf.append(xmlGen.writeValueOf("Name", authorResult.wasNull() ? null : createdDatetime.trim()));
												lockValue = authorResult.getString(2);
												outputBuf.append(xmlGen.writeValueOf("PersonalName", authorResult.wasNull() ? null : lockValue.trim()));
												lockValue = authorResult.getString(3);
												outputBuf.append(xmlGen.writeValueOf("FamilyName", authorResult.wasNull() ? null : lockValue.trim()));
												outputBuf.append("</AuthorInfo>");
											}
										} finally {
											// Closes the lookup even if reading its row throws.
											if (authorResult != null) {
												authorResult.close();
												authorResult = null;
											}
											if (psStmt != null) {
												psStmt.close();
												psStmt = null;
											}
										}
									}
									// append the FTS Flag
									createdDatetime = resultSet.getString(24);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("FTSFlag", createdDatetime));
									// append the ExpiryDate and
									// Time
									createdDatetime = resultSet.getString(25);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("ExpiryDateTime", createdDatetime));
									// append the Check out
									// Status
									createdDatetime = resultSet.getString(26);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("CheckoutStatus", createdDatetime));
									// append the most usefull
									// info.
									createdDatetime = resultSet.getString(27);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("UsefulInfo", createdDatetime));
									// append the Physical
									// Location
									createdDatetime = resultSet.getString(28);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("Location", createdDatetime));
									// append the creating application name
									createdDatetime = resultSet.getString(29);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("CreatedByAppName", createdDatetime));
									// append the pull print flag
									createdDatetime = resultSet.getString(30);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("PullPrintFlag", createdDatetime));
									// append the thumb nail flag
									createdDatetime = resultSet.getString(31);
									// The untrimmed thumbnail flag is kept for the
									// ThumbNailAlsoFlag test further down.
									String thumbNailFlag = createdDatetime;
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("ThumbNailFlag", createdDatetime));

									// append the document
									// status
									createdDatetime = resultSet.getString(32);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("Docstatus", createdDatetime));
									// append the Parent folder
									// Index
									createdDatetime = resultSet.getString(33);
									outputBuf.append(xmlGen.writeValueOf("ParentFolderIndex", createdDatetime));

									// append the document order no
									createdDatetime = resultSet.getString(34);
									outputBuf.append(xmlGen.writeValueOf("DocOrderNo", createdDatetime));
									// append the File date time
									createdDatetime = resultSet.getString(35);
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("FiledDateTime", createdDatetime));
									// append the Referance Flag of
									// the document
									createdDatetime = resultSet.getString(36);
									// For an 'R' filing, the document's original ('O') filing is
									// looked up to report its folder index and that folder's
									// location.
									String curReferenceFlag = createdDatetime;
									createdDatetime = resultSet.wasNull() ? null : createdDatetime.trim();
									outputBuf.append(xmlGen.writeValueOf("ReferenceFlag", createdDatetime));
									// get the orignal folder
									// details
									if (curReferenceFlag.equals("R")) {
										// fire the query and get
										// the
										// folder index
										Statement stmt1 = dbCon.createStatement();
										ResultSet resultSet1 = stmt1.executeQuery("SELECT A.ParentFolderIndex, B.Location From PDBDocumentContent A, PDBFolder B where A.ParentFolderIndex = B.FolderIndex And A.RefereceFlag = 'O' And A.documentIndex = " + documentIndex + "::bigint");

										if (resultSet1 != null && resultSet1.next()) {
											outputBuf.append(xmlGen.writeValueOf("OriginalFolderIndex", resultSet1.getString(1)));
											outputBuf.append(xmlGen.writeValueOf("OriginalFolderLocation", resultSet1.getString(2)));
										}
										if (stmt1 != null) {
											stmt1.close();
											stmt1 = null;
										}
									}

									Statement stmt1 = dbCon.createStatement();
									// Owner and OwnerInfo are written only when a PDBUser row
									// exists for the owner index.
									ResultSet resultSet1 = stmt1.executeQuery(" SELECT UserName, PersonalName, FamilyName From PDBUser Where UserIndex = " + ownerIndex + "::int");
									if (resultSet1 != null && resultSet1.next()) {
										lockValue = resultSet1.getString(1);
										outputBuf.append(xmlGen.writeValueOf("Owner", resultSet1.wasNull() ? null : lockValue.trim()));
										outputBuf.append("<OwnerInfo>");
										outputBuf.append(xmlGen.writeValueOf("Index", String.valueOf(ownerIndex)));
										outputBuf.append(xmlGen.writeValueOf("Name", resultSet1.wasNull() ? null : lockValue.trim()));
										lockValue = resultSet1.getString(2);
										outputBuf.append(xmlGen.writeValueOf("PersonalName", resultSet1.wasNull() ? null : lockValue.trim()));
										lockValue = resultSet1.getString(3);
										outputBuf.append(xmlGen.writeValueOf("FamilyName", resultSet1.wasNull() ? null : lockValue.trim()));
										outputBuf.append("</OwnerInfo>");
									}
									resultSet1.close();
									stmt1.close();
									String userRights;
									userRights = folDocRights;
									// The rights string that let this row through, e.g. all ones
									// for the owner.
									outputBuf.append(xmlGen.writeValueOf("LoginUserRights", userRights));

									// LockByUser holds text whose part before the first '#' is a
									// user index; the SQL takes that prefix and converts it, so
									// "42#x" looks up user 42. A null column writes no lock
									// details.
									String lockByUserName = resultSet.getString(37);
									if (!resultSet.wasNull()) {
										stmt1 = dbCon.createStatement();
										resultSet1 = stmt1.executeQuery(" SELECT UserIndex, UserName, PersonalName, FamilyName From PDBUser Where UserIndex = TO_NUMBER(RTRIM(SUBSTR('" + lockByUserName.trim() + "', 1, STRPOS('" + lockByUserName + "', '#')-1)), '9999999999')");
										if (resultSet1 != null && resultSet1.next()) {
											lockByUserName = resultSet1.getString(2);
											outputBuf.append(xmlGen.writeValueOf("LockByUser", lockByUserName));
											outputBuf.append("<LockByUserInfo>");
											outputBuf.append(xmlGen.writeValueOf("Index", String.valueOf(resultSet1.getInt(1))));
											lockByUserName = resultSet1.getString(2);
											outputBuf.append(xmlGen.writeValueOf("Name", lockByUserName.trim()));
											lockByUserName = resultSet1.getString(3);
											outputBuf.append(xmlGen.writeValueOf("PersonalName", resultSet1.wasNull() ? null : lockByUserName.trim()));
											lockByUserName = resultSet1.getString(4);
											outputBuf.append(xmlGen.writeValueOf("FamilyName", resultSet1.wasNull() ? null : lockByUserName.trim()));
											outputBuf.append("</LockByUserInfo>");
										}
										resultSet1.close();
										stmt1.close();
									}
									// append the finalized by
									int finalizedBy = resultSet.getInt(38);
									// getInt returns 0 for SQL null, so finalizer, checker-out and
									// filer details are looked up only for a positive user index.
									if (finalizedBy > 0) {
										stmt1 = dbCon.createStatement();
										resultSet1 = stmt1.executeQuery(" SELECT UserName, PersonalName, FamilyName  From PDBUser Where UserIndex = " + finalizedBy + "::int");
										if (resultSet1 != null && resultSet1.next()) {
											// userInfo
											lockByUserName = resultSet1.getString(1);
											outputBuf.append(xmlGen.writeValueOf("FinalizedBy", lockByUserName));
											outputBuf.append("<FinalizedByUserInfo>");
											outputBuf.append(xmlGen.writeValueOf("Index", String.valueOf(finalizedBy)));
											lockByUserName = resultSet1.getString(1);
											outputBuf.append(xmlGen.writeValueOf("Name", lockByUserName.trim()));
											lockByUserName = resultSet1.getString(2);
											outputBuf.append(xmlGen.writeValueOf("PersonalName", resultSet1.wasNull() ? null : lockByUserName.trim()));
											lockByUserName = resultSet1.getString(3);
											outputBuf.append(xmlGen.writeValueOf("FamilyName", resultSet1.wasNull() ? null : lockByUserName.trim()));
											outputBuf.append("</FinalizedByUserInfo>");
										}
										resultSet1.close();
										stmt1.close();
									}

									// append the check out by
									int checkOutBy = resultSet.getInt(39);
									if (checkOutBy > 0) {
										stmt1 = dbCon.createStatement();
										resultSet1 = stmt1.executeQuery(" SELECT UserName,PersonalName, FamilyName From PDBUser Where UserIndex = " + checkOutBy + "::int");
										if (resultSet1 != null && resultSet1.next()) {
											// userInfo
											lockByUserName = resultSet1.getString(1);
											outputBuf.append(xmlGen.writeValueOf("CheckOutBy", lockByUserName));
											outputBuf.append("<CheckoutByUserInfo>");
											outputBuf.append(xmlGen.writeValueOf("Index", String.valueOf(checkOutBy)));
											lockByUserName = resultSet1.getString(1);
											outputBuf.append(xmlGen.writeValueOf("Name", lockByUserName.trim()));
											lockByUserName = resultSet1.getString(2);
											outputBuf.append(xmlGen.writeValueOf("PersonalName", resultSet1.wasNull() ? null : lockByUserName.trim()));
											lockByUserName = resultSet1.getString(3);
											outputBuf.append(xmlGen.writeValueOf("FamilyName", resultSet1.wasNull() ? null : lockByUserName.trim()));
											outputBuf.append("</CheckoutByUserInfo>");
										}
										resultSet1.close();
										stmt1.close();
									}
									// append the filed by
									int filedBy = resultSet.getInt(40);
									if (filedBy > 0) {
										stmt1 = dbCon.createStatement();
										resultSet1 = stmt1.executeQuery(" SELECT UserName, PersonalName, FamilyName From PDBUser Where UserIndex = " + filedBy + "::int");
										if (resultSet1 != null && resultSet1.next()) {
											// userInfo
											outputBuf.append(xmlGen.writeValueOf("FiledByUser", resultSet1.getString(1)));
											outputBuf.append("<FiledByUserInfo>");
											outputBuf.append(xmlGen.writeValueOf("Index", String.valueOf(filedBy)));
											lockByUserName = resultSet1.getString(1);
											outputBuf.append(xmlGen.writeValueOf("Name", resultSet1.wasNull() ? null : lockByUserName.trim()));
											lockByUserName = resultSet1.getString(2);
											outputBuf.append(xmlGen.writeValueOf("PersonalName", resultSet1.wasNull() ? null : lockByUserName.trim()));
											lockByUserName = resultSet1.getString(3);
											outputBuf.append(xmlGen.writeValueOf("FamilyName", resultSet1.wasNull() ? null : lockByUserName.trim()));
											outputBuf.append("</FiledByUserInfo>");
										}
										resultSet1.close();
										stmt1.close();
									}

									// check for the annotation
									if (xmlParser.getValueOf("AnnotationFlag").equals("Y")) {
										// Each of these three flags is computed only when the
										// request sets it to "Y"; any matching row gives "Y".
										stmt1 = dbCon.createStatement();
										resultSet1 = stmt1.executeQuery("SELECT 1 FROM PDBAnnotation WHERE DocumentIndex = " + documentIndex + "::bigint");

										if (resultSet1 != null && resultSet1.next() && resultSet1.getInt(1) == 1) {
											outputBuf.append(xmlGen.writeValueOf("AnnotationFlag", "Y"));
										} else {
											outputBuf.append(xmlGen.writeValueOf("AnnotationFlag", "N"));
										}
										stmt1.close();
									}

									// check for the attachment
									if (xmlParser.getValueOf("AttachmentFlag").equals("Y")) {
										stmt1 = dbCon.createStatement();
										resultSet1 = stmt1.executeQuery("SELECT 1 FROM PDBAnnotationObject WHERE DocumentIndex = " + documentIndex + "::bigint");

										if (resultSet1 != null && resultSet1.next() && resultSet1.getInt(1) == 1) {
											outputBuf.append(xmlGen.writeValueOf("AttachmentFlag", "Y"));
										} else {
											outputBuf.append(xmlGen.writeValueOf("AttachmentFlag", "N"));
										}
										stmt1.close();
									}
									// check for linked documents
									if (xmlParser.getValueOf("LinkDocFlag").equals("Y")) {
										stmt1 = dbCon.createStatement();
										// SQL binds AND before OR, so this matches rows that link
										// from the document with flag 'D' or link to it under any
										// flag.
										resultSet1 = stmt1.executeQuery("SELECT 1 FROM PDBDocIdGlobalIndex WHERE FoldDocIndex = " + documentIndex + "::bigint AND FoldDocFlag = 'D'" + " OR DocIdValue = " + documentIndex + "::bigint");
										if (resultSet1 != null && resultSet1.next() && resultSet1.getInt(1) == 1) {
											outputBuf.append(xmlGen.writeValueOf("LinkDocFlag", "Y"));
										} else {
											outputBuf.append(xmlGen.writeValueOf("LinkDocFlag", "N"));
										}
										stmt1.close();
									}
									outputBuf.append("<DataDefinition>\n");
									// DataDefIndex is always written, 0 when the document has
									// none, and DataDefName only for a positive index.
									outputBuf.append(xmlGen.writeValueOf("DataDefIndex", String.valueOf(docDefId1)));
									if (docDefId1 > 0) {
										// write out the data def
										// name
										stmt1 = dbCon.createStatement();
										resultSet1 = stmt1.executeQuery("SELECT DataDefName FROM PDBDataDefinition WHERE DataDefIndex = " + docDefId1 + "::bigint");
										if (resultSet1 != null && resultSet1.next()) {
											outputBuf.append(xmlGen.writeValueOf("DataDefName", resultSet1.getString(1)));
										}
										stmt1.close();

									}
									// Field values come from the table named after the definition
									// index, e.g. DDT_7 for index 7, reading only the first row
									// for this document with flag 'D'.
									if (docDefId1 > 0 && xmlParser.getValueOf("DataAlsoFlag").equals("Y")) {

										PreparedStatement psStat1 = null;
										// read the data values of the document
										sqlString = "SELECT * From " + "DDT_" + docDefId1 + " WHERE FOLDDOCINDEX = " + documentIndex + "::bigint AND FOLDDOCFLAG = 'D'";
										psStat1 = dbCon.prepareStatement(sqlString);

										psStat1.execute();

										ResultSet dataResult = psStat1.getResultSet();

										// Used as a flag: 1 when the document has a data row;
										// without one the fields are listed with no IndexValue.
										int dataFieldCount = 0;
										if (dataResult != null && dataResult.next()) {
											dataFieldCount = 1;
										}
										// Sorting by DatafieldIndex is what pairs the n-th field
										// with the (3+n)-th column of the data row.
										String queryGlobal = "Select B.DatafieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag, FieldAttribute, UseFulInfoFlag, UseFulInfoSize " + "FROM PDBGlobalindex A, PDBDataFieldsTable B  WHERE A.DataFieldIndex = B.DataFieldIndex And B.DataDefIndex = " + docDefId1 + "::int8 ORDER BY B.DatafieldIndex";

										stmt1 = dbCon.createStatement();
										resultSet1 = stmt1.executeQuery(queryGlobal);

										int countDataField = 0;
										outputBuf.append("<Fields>");
										if (resultSet1 != null) {
											while (resultSet1.next()) {
												outputBuf.append("<Field>");
												outputBuf.append(xmlGen.writeValueOf("IndexId", resultSet1.getString(1)));
												outputBuf.append(xmlGen.writeValueOf("IndexName", resultSet1.getString(2)));
												outputBuf.append(xmlGen.writeValueOf("IndexType", resultSet1.getString(3)));
												outputBuf.append(xmlGen.writeValueOf("IndexLength", resultSet1.getString(4)));
												outputBuf.append(xmlGen.writeValueOf("IndexFlag", resultSet1.getString(5)));
												outputBuf.append(xmlGen.writeValueOf("IndexAttribute", resultSet1.getString(6)));
												outputBuf.append(xmlGen.writeValueOf("UsefulInfoFlag", resultSet1.getString(7)));
												outputBuf.append(xmlGen.writeValueOf("UsefulInfoSize", resultSet1.getString(8)));

												if (dataFieldCount != 0) {
													// data values start at the third column of the DDT table
													outputBuf.append(xmlGen.writeValueOf("IndexValue", dataResult.getString(3 + countDataField)));
													countDataField++;
												}
												outputBuf.append("</Field>");
											}
										}

										outputBuf.append("</Fields>");
										if (psStat1 != null) {
											psStat1.close();
										}

										stmt1.close();

									}
									outputBuf.append("</DataDefinition>\n");
									// now check if the user
									// wanted to fetch the
									// thumbnail also
									if (xmlParser.getValueOf("ThumbNailAlsoFlag").equalsIgnoreCase("Y")) {

										// Read only when the document's flag is 'Y' or 'P'; the
										// Thumbnail element is written even when no page-1 row
										// exists.
										if (thumbNailFlag.equalsIgnoreCase("Y") || thumbNailFlag.equalsIgnoreCase("P")) {
											outputBuf.append("<Thumbnail>");
											stmt1 = dbCon.createStatement();
											resultSet1 = stmt1.executeQuery("Select ThumbNailData From PDBThumbNail Where DocumentIndex = " + documentIndex + "::bigint And PageNumber = 1::int8");
											if (resultSet1 != null && resultSet1.next()) {
												// append the page
												// details
												outputBuf.append("<PageNo>");
												outputBuf.append("1");
												outputBuf.append("</PageNo>");
												// ThumbNailData holds the OID of a PostgreSQL large
												// object.
												int imageIndex = resultSet1.getInt(1);
												LargeObject simpleLob = null;
												LargeObjectManager lobj = null;
												// The configured class is loaded by name and its
												// instance unwraps dbCon to the PostgreSQL
												// connection that exposes the large-object API.
												LargeObjectInterface largeObjectImpl = (LargeObjectInterface) Class.forName(binClassName).newInstance();
												lobj = largeObjectImpl.getUnderlyingConnection(dbCon).getLargeObjectAPI();
												simpleLob = lobj.open(imageIndex, LargeObjectManager.READ);

												// The whole object is read into one array of its
												// size and decoded with the server's character set.
												int obj_len = simpleLob.size();
												byte b[] = new byte[obj_len];
												simpleLob.read(b, 0, b.length);
												simpleLob.close();

												outputBuf.append(xmlGen.writeValueOf("ImageData", new String(b, DatabaseTransactionServer.charSet)));
											}
											stmt1.close();

											outputBuf.append("</Thumbnail>");
										}

									}
									// Closes the last statement held in stmt1 again; closing a
									// closed JDBC statement has no effect.
									if (stmt1 != null) {
										stmt1.close();
									}
									// terminate the output for the
									// document fetched
									outputBuf.append("</Document>\n");
									curNoOfRecordsFetched++;
									// The row loop stops once batchSize documents are written,
									// e.g. at the tenth for a batch of 10, leaving the page's
									// remaining rows unread for the check at the end.
									if (curNoOfRecordsFetched > batchSize - 1) {
										break;
									}
								}

								// A pass that returned rows but produced fewer than batchSize
								// documents moves to the next page, and the search ends when this
								// page held fewer than batchSize*2+2 rows. For a batch of 10, a
								// full 22-row page with 6 visible documents leads to a pass at
								// offset 22, while a 15-row page ends it.
								if (pfetchData != 0) {
									boolean testFalg = false;
									pfetchData = 0;
									if (curNoOfRecordsFetched < batchSize) {
										// not enough visible documents yet, read the next batch
										fromOffset = fromOffset + (batchSize * 2) + 2;
										if (fetchData < ((batchSize * 2) + 2)) {
											fetchData = 0;
											testFalg = true;
										}
										if (testFalg) {
											lEndSearch = true;
										}
										testFalg = false;
										// The per-pass rights statement is closed before the next
										// pass prepares a new one.
										if (sequrity_stmt != null) {
											sequrity_stmt.close();
										}
										continue;
									}
									// a full batch means more records may follow
									if (fetchData == ((batchSize * 2) + 2)) {
										// When the batch ended on the page's last row, -2000 asks
										// the end of the method to look one page further.
										fetchData = -2000;
									}
								}

								if (sequrity_stmt != null) {
									sequrity_stmt.close();
								}
								// A completed batch or an empty pass ends the loop.
								break;
							} // end of while loop

							// end the document
							outputBuf.append("</Documents>\n");
							// get the reference details here

							noOfRecords = xmlParser.getValueOf("NoOfReferenceToFetch");
							// Reference folders are fetched only for a folder listing and a
							// positive NoOfReferenceToFetch; noOfRecords is then reused for
							// several other request values.
							if (!folder.equals("") && !noOfRecords.equals("") && Integer.parseInt(noOfRecords) > 0) {
								// create a prepared statement and get the
								// details
								stmt = dbCon.prepareStatement("Select PRTGetReferanceList(?,?,?,?,?,?,?)");
								// Arguments in order: login user, folder, PreviousRefIndex (0 when
								// empty), LastRefField (SQL null when empty), RefOrderBy (default
								// 1), RefSortOrder and the count.
								stmt.setInt(7, Integer.parseInt(noOfRecords));
								stmt.setInt(1, Integer.parseInt(loginUserIndex));
								stmt.setInt(2, Integer.parseInt(folder));
								noOfRecords = xmlParser.getValueOf("PreviousRefIndex");
								stmt.setInt(3, noOfRecords.equals("") ? 0 : Integer.parseInt(noOfRecords));
								// set the last sortinfo
								noOfRecords = xmlParser.getValueOf("LastRefField");
								if (noOfRecords.equals("")) {
									stmt.setNull(4, Types.CHAR);
								} else {
									stmt.setString(4, noOfRecords);
								}
								// set the order by
								orderBy = xmlParser.getValueOf("RefOrderBy");
								// The same RefOrderBy text also becomes the ORDER BY of the folder
								// query below, where "1" sorts by the first selected column,
								// A.FolderIndex.
								orderBy = orderBy.equals("") ? "1" : orderBy;
								// set the orderty
								if (orderBy.equals("")) {
									stmt.setInt(5, 1);
								} else {
									stmt.setInt(5, Integer.parseInt(orderBy));
								}

								stmt.setString(6, xmlParser.getValueOf("RefSortOrder"));

								stmt.execute();
								ResultSet refResult = stmt.getResultSet();

								if (refResult != null && refResult.next()) {
									buffer = refResult.getString(1);
									st = new StringTokenizer(buffer, JTSConstant.Char255);
									if (st.hasMoreTokens()) {
										mainCode = Integer.parseInt(st.nextToken().trim());
									}
									// After the status come the fetched count, the total, the
									// folder index list placed after IN, and a comma-separated
									// list with two entries per folder: rights and original
									// location.
									if (mainCode >= 0) {
										// append the information read
										outputBuf.append(xmlGen.writeValueOf("NoOfReferenceFetched", noOfRecords = st.nextToken()));
										outputBuf.append(xmlGen.writeValueOf("TotalNoOfReference", st.nextToken()));
										// A fetched count of "0" writes only the two counts.
										if (!noOfRecords.equals("0")) {
											// the next token holds the referenced folder indexes
											stmt = dbCon.prepareStatement("SELECT A.FolderIndex, A.Name, C.FiledDatetime, A.ParentFolderIndex FROM PDBFolder A, PDBFolderContent C WHERE A.FolderIndex In " + st.nextToken() + " AND C.FolderIndex = A.FolderIndex AND C.ParentFolderIndex =" + folder + "::bigint Order By " + orderBy);
											stmt.execute();
											ResultSet folderResult = stmt.getResultSet();
											if (folderResult != null) {
												// create the string
												// tokenizer for the
												// rights there
												noOfRecords = st.nextToken();
												StringTokenizer st1 = new StringTokenizer(noOfRecords, ",");
												// now create the output
												// buffer
												outputBuf.append("<FolderReferences>\n");
												// parse the resultset
												while (folderResult.next()) {
													// append the start
													// node here
													outputBuf.append("<Reference>\n");
													// now print the values
													outputBuf.append(xmlGen.writeValueOf("FolderIndex", folderResult.getString(1)));
													outputBuf.append(xmlGen.writeValueOf("FolderName", folderResult.getString(2)));
													outputBuf.append(xmlGen.writeValueOf("FileDatetime", folderResult.getString(3)));
													outputBuf.append(xmlGen.writeValueOf("OriginalFolderIndex", folderResult.getString(4)));
													// Each folder consumes the next two comma-separated
													// entries, so the pairing relies on the function
													// listing them in the order the query returns the
													// folders.
													outputBuf.append(xmlGen.writeValueOf("Rights", st1.nextToken()));
													outputBuf.append(xmlGen.writeValueOf("OriginalFolderLocation", st1.nextToken()));
													// end the xml
													outputBuf.append("</Reference>\n");
												}
												// end the node here
												outputBuf.append("</FolderReferences>\n");
											}
										}
									}

								}
							}
							// get the total number of records
							// fetched
							outputBuf.append(xmlGen.writeValueOf("NoOfRecordsFetched", curNoOfRecordsFetched + ""));
							// TotalNoOfRecords is one more than the documents written when any
							// further row exists, otherwise equal to them; this first test looks
							// for an unread row in the last page whose first column, the document
							// index, is non-zero.
							if (resultSet.next() && resultSet.getInt(1) != 0) {
								outputBuf.append(xmlGen.writeValueOf("TotalNoOfRecords", (curNoOfRecordsFetched + 1) + ""));
							} else {
								// When the batch ended on a page's last row, the next page is
								// queried and its first row decides; both tests look only for a
								// row, not for one the caller may see.
								if (fetchData == -2000) {
									// look ahead for one more batch
									stmt = dbCon.prepareStatement(queryString + (fromOffset + (batchSize * 2) + 2));
									if (resultSet != null) {
										resultSet.close();
										resultSet = null;
									}
									stmt.execute();
									ResultSet countResult = stmt.getResultSet();
									// As above, a first column of 0 counts as no further row.
									if (countResult.next() && countResult.getInt(1) != 0) {
										outputBuf.append(xmlGen.writeValueOf("TotalNoOfRecords", (curNoOfRecordsFetched + 1) + ""));
									} else {
										outputBuf.append(xmlGen.writeValueOf("TotalNoOfRecords", curNoOfRecordsFetched + ""));
									}
								} else {
									outputBuf.append(xmlGen.writeValueOf("TotalNoOfRecords", curNoOfRecordsFetched + ""));

								}
							}

						}
					}
				}
			}

			// Also closes the envelope on the Status error paths, since they only clear lSwitch
			// and fall through.
			outputBuf.append(xmlGen.closeOutputFile("NGOGetDocumentListExt"));
		} catch (SQLException sqle) {
			// Each handler logs and sets a code: -1003 for SQL errors with the driver message,
			// -1012 for unparsable numbers, -1001 for null dereferences, and -1000 for other
			// exceptions and errors.
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errMsg = sqle.getMessage();
			errorCode = -1003;
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errorCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			errorCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errMsg = e.toString();
			errorCode = -1000;
		} catch (Error er) {
			DatabaseTransactionServer.errorlog.debug("", er);
			errMsg = er.toString();
			errorCode = -1000;
		} finally {
			try {
				try {
					// Rollback always runs, so nothing done during the request is kept; the
					// statement in stmt is closed afterwards. A failure here replaces any earlier
					// code with -1000.
					dbCon.rollback();
				} finally {
					if (stmt != null) {
						stmt.close();
					}
				}
			} catch (Exception r) {
				DatabaseTransactionServer.errorlog.debug("", r);
				errMsg = r.toString();
				errorCode = -1000;
			}
			// Any non-zero code throws, so partial XML is never returned.
			if (errorCode != 0) {
				throw new JTSException(errorCode, errMsg);
			}
		}
		// Reached only without exceptions, by which point outputBuf has been created.
		return (outputBuf.toString());
	}
}
