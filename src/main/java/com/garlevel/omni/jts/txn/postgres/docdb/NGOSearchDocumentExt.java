/*
 * Runs a document search for one request. execute first checks the caller's user through
 * PRTCheckUser1. Each request criterion then becomes a SQL fragment appended to whereStr, with its
 * bind values added to params in the same order, and the FROM and ORDER BY clauses are chosen,
 * using temporary tables for folder trees, previous result lists and global-index hits. The query
 * then runs in offset batches; documents the login user may not see by rights or folder location
 * are skipped, and the rest are written as XML result elements or as rows of a tab- or
 * comma-separated report file. setValues binds params by position, so every placeholder added to
 * whereStr needs its Param added at the same point. The processSearchString overloads turn * and ?
 * wildcards into LIKE patterns or prefix ranges, either inline or as bound values.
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/*
 * Document search: builds the search query from the request criteria, checks the
 * rights of the login user on every hit and returns the hits as XML or writes
 * them to a report file.
 */
public class NGOSearchDocumentExt extends NGOServerInterface
{
	// Bind parameter of the search query: type code and value
	class Param
	{
		/**
		 * Type code from java.sql.Types that setValues uses to pick the setter: 4 is Types.INTEGER
		 * and 12 is Types.VARCHAR, which is why the literals 4 and 12 appear wherever criteria add
		 * parameters.
		 */
		int type;
		/**
		 * Text of the value; setValues parses it for integer and timestamp types, and a null binds
		 * SQL NULL.
		 */
		String value;

		/**
		 * Starts as an integer parameter with no value; processSearchString(String, Param) then
		 * overwrites both fields with VARCHAR and the converted pattern before the caller binds
		 * param.value itself.
		 */
		Param()
		{
			this.type = 4;
			this.value = null;
		}

		Param(int type, String value)
		{
			this.type = type;
			this.value = value;
		}
	}

	/**
	 * Runs on the caller's connection with auto-commit off and returns the XML built in retXML;
	 * any caught exception becomes a JTSException with one of the codes set in the catch blocks,
	 * after a rollback.
	 */
	public String execute(Connection con, XMLParser myParser, XMLGenerator myGenerator)
	throws JTSException
	{
		int errCode = 0;
		String errString = null;
		StringBuffer retXML = null;
		PreparedStatement sqlStmt = null;
		boolean folderTreeFlag = false;		// TempFolderTree was created
		// Set by every criterion that filters on document attributes; when it stays false in a
		// folder search, the count clause needs only TempFolderTree and PDBDocumentContent.
		boolean indexingFlag = false;
		boolean folderTreeJoinFlag = false;	// join TempFolderTree instead of listing the folders
		boolean docTmpTblCreatedFlag = false;
		// Previous-result lists longer than this are loaded into TempDocTable with batched INSERT
		// ... SELECT statements; shorter ones go inline or row by row.
		int tempTableLimit = 50;
		char dataDefOnlyFlag = '\0';		// '\0' no criteria, 'Y' data class list, 'N' other criteria
		String dataDefIndex = null;
		String ddtFromStr = "";
		boolean nameSearchFlag = false;
		char refFlag = ' ';
		int parentFolderIndex = 0;
		// Filled from the login user's PDBUser row before the fetch loop; the location filter
		// shows inbox and sent-item documents only when their parent folder equals these indices,
		// and -1 matches no folder.
		int inboxFolderIndex = -1;
		int sentItemFolderIndex = -1;
		// Set when the same IndexId occurs twice among the data-class criteria; it forces ordering
		// by document index.
		boolean duplicateIndexIdFlag = false;
		// When true, the search reads only PDBDocument and fetches the folder placement of each
		// hit separately through folderStatusStmt.
		boolean referenceFlag = false;
		// True only for a search in one folder of type A whose only requested data class has type
		// ACT; hits are then filtered by class in the fetch loop instead of in SQL.
		boolean singleActClassFlag = false;
		// Set when the data-class criteria allow sorting on a field of the data-class table; the
		// search then may select only FoldDocIndex and read document details per row.
		boolean sortByDataFieldFlag = false;
		boolean ddtJoinFlag = false;
		boolean dataFieldSearchFlag = false;
		String criteriaDataDefIndex = "";
		String dataDefCondition = "";
		int orderByValue = 0;
		String ddtCondition = "";
		String sortColumnStr = "";
		boolean tempSearchGliCreated = false;
		String globalIndexFromStr = "";
		// Stays true unless LookInFolder names a folder; together with no name search and no total
		// count it enables batching with LIMIT and OFFSET.
		boolean noLimitFlag = true;
		String reportFileName = null;
		BufferedWriter reportFile = null;
		StringBuffer reportData = null;
		ResultSet lookupRs = null;
		String userIndexString = null;
		String sessionId = null;
		int folderIndexForLog = 0;
		ResultSet rs = null;
		Statement tempTableStatement = null;
		PreparedStatement lookupStmt = null;
		ResultSet auxRs = null;
		PreparedStatement dataDefTypeStmt = null;
		ResultSet dataDefTypeRs = null;
		PreparedStatement globalIndexStmt = null;
		ResultSet globalIndexRs = null;
		ResultSet dataDefCriteriaRs = null;
		PreparedStatement selectDocumentStmt = null;
		PreparedStatement folderStatusStmt = null;
		ResultSet folderStatusRs = null;
		ResultSet folderRs = null;
		PreparedStatement rightsStmt = null;
		PreparedStatement selectLocOwnerStmt = null;
		ResultSet rightsRs = null;
		PreparedStatement dataClassRightsStmt = null;
		ResultSet dataClassRightsRs = null;
		ResultSet documentRs = null;
		ResultSet reportRs = null;
		PreparedStatement documentDetailStmt = null;
		ResultSet documentDetailRs = null;
		Param[] dataDefParams = null;
		// Report column separator: tab by default, replaced by a comma for a csv report.
		String delimiter = "\t";
		boolean reportHeaderFlag = true;
		// Caches, per data class, the field metadata and the column list of its DDT table, so
		// PDBDataFieldsTable is queried at most once per class per request.
		HashMap<Integer, String> dataDefInfoMap = new HashMap<>();
		// Data class for which dataTblStmt is currently prepared; 0 means none, and a change of
		// class re-prepares the statement.
		int lastDataDefIndex = 0;
		PreparedStatement dataTblStmt = null;
		ResultSet dataTblRs = null;
		// Counts the fields read across every data class looked up in this request; its value only
		// fills the leading dummy column of the data-class select.
		int fieldCount = 0;
		StringBuffer fieldInfoBuff = null;
		// sdf formats report date-time columns and sdf1 the date fields; both are created only in
		// report mode.
		SimpleDateFormat sdf = null;
		SimpleDateFormat sdf1 = null;

		try 
		{
			// Keeps the temporary tables, the search and the audit log in one transaction,
			// committed or rolled back at the end.
			con.setAutoCommit(false);
			// Names the LargeObjectInterface implementation for the cabinet; it is loaded by
			// reflection only when thumbnails are returned.
			String binClassName = ServerProperty.getReference().getBinClassName(myParser.getValueOf("CabinetName"));
			int userDBId = Integer.parseInt(myParser.getValueOf("UserDBId"));

			// PRTCheckUser1 checks the user for this host; its single text result is split on
			// JTSConstant.Char255 into a status code, the user index and the session id.
			sqlStmt = con.prepareStatement("SELECT PRTCheckUser1(?,?)");
			sqlStmt.setInt(1, userDBId);
			sqlStmt.setString(2, DatabaseTransactionServer.hostName);
			sqlStmt.execute();
			rs = sqlStmt.getResultSet();
			retXML = new StringBuffer(500);
			int sqlCode = 0;
			retXML.append(myGenerator.createOutputFile("NGOSearchDocumentExt"));

			if (rs != null && rs.next()) 
			{
				StringBuffer whereStr = new StringBuffer(100);
				StringBuffer selectStr = new StringBuffer(100);
				StringBuffer fromStr = new StringBuffer(100);
				StringBuffer countFromStr = new StringBuffer(100);
				StringTokenizer st = new StringTokenizer(rs.getString(1), JTSConstant.Char255);
				if (st.hasMoreTokens()) 
				{
					sqlCode = Integer.parseInt(st.nextToken().trim());
				}
				// Any code other than 0 and -50112 is written out as Status and Error, and only
				// codes of zero or above go on. So -50112 ends with neither a search nor an error
				// element, while a positive code reports the error and still searches.
				if (sqlCode != 0 && sqlCode != -50112) 
				{
					retXML.append(myGenerator.writeValueOf("Status", String.valueOf(sqlCode)));
					retXML.append(myGenerator.writeValueOf("Error", JTSDBError.getMessage(sqlCode)));
				}

				if (sqlCode >= 0) 
				{
					// The check result and its statement are closed here because sqlStmt is reused
					// for each later helper call.
					rs.close();
					rs = null;
					sqlStmt.close();
					sqlStmt = null;
					// The user index feeds every rights check and user lookup; the session id is
					// passed to SchGindex and to the audit log.
					userIndexString = st.nextToken().trim();
					sessionId = st.nextToken().trim();
					// One plain statement is shared by all temporary-table DDL, inserts and
					// planner settings; it is closed in the finally block.
					tempTableStatement = con.createStatement();
					String totalCountFlagStr = myParser.getValueOf("TotalCountFlag");
					// With TotalCountFlag Y the fetch loop only counts the documents the user may
					// see and writes DocumentCount instead of result rows.
					char totalCountFlag = (totalCountFlagStr.equals("")) ? 'N' : totalCountFlagStr.charAt(0);
					String searchScopeStr = myParser.getValueOf("SearchScope");
					// 0 is a fresh search; 1 also unions the PreviousList documents back in, and 2
					// restricts the search to them.
					int searchScope = (searchScopeStr.equals("")) ? 0 : Integer.parseInt(searchScopeStr.trim());
					String searchCriteria = "";

					int numOfFolders = myParser.getNoOfFields("LookInFolder");
					int origNoOfFolders = numOfFolders;
					StringBuffer searchInFoldersBuff = new StringBuffer(50);
					ArrayList<Param> params = new ArrayList<>(10);
					String searchInFoldersStr;
					// Builds a comma-separated list of the requested folders with casts. Reading
					// stops at the first 0 entry, and a first entry of 0 or blank means no folder
					// restriction. Example: folders 12 and 15 give "12::bigint,15::bigint".
					if (numOfFolders > 0) 
					{
						String str = myParser.getFirstValueOf("LookInFolder");
						searchInFoldersStr = (str.equals("")) ? "0" : str;
						int firstFolderIndex = Integer.parseInt(searchInFoldersStr.trim());
						if (!searchInFoldersStr.equals("0")) 
						{
							noLimitFlag = false;
							searchInFoldersBuff.append(searchInFoldersStr + "::bigint");
							for (; numOfFolders > 1; numOfFolders--) 
							{
								searchInFoldersBuff.append(",");
								str = myParser.getNextValueOf("LookInFolder");
								searchInFoldersStr = (str.equals("")) ? "0" : str;
								if (searchInFoldersStr.equals("0"))
									break; 
								searchInFoldersBuff.append(searchInFoldersStr + "::bigint");
							}
						} 
						// With exactly one folder, that folder is logged by index and its
						// FolderType is read; type A starts singleActClassFlag, which the
						// data-class checks below may clear.
						if (origNoOfFolders == 1) 
						{
							folderIndexForLog = firstFolderIndex;
							lookupStmt = con.prepareStatement("SELECT FolderType FROM PDBFolder WHERE FolderIndex = ?::int8");
							lookupStmt.setInt(1, firstFolderIndex);
							auxRs = lookupStmt.executeQuery();
							if (auxRs != null && auxRs.next() && auxRs.getString(1).trim().equalsIgnoreCase("A"))
								singleActClassFlag = true;
							auxRs.close();
							auxRs = null;
							lookupStmt.close();
							lookupStmt = null;
						}
						else
						{
							folderIndexForLog = -1;
						}
					} 
					else 
					{
						searchInFoldersStr = "0";
						folderIndexForLog = -1;
					}
					// A folder list was given: FolderTree fills TempFolderTree from the list and
					// from IncludeSubFolder, with blank treated as N.
					if (!searchInFoldersStr.equals("0")) 
					{
						folderTreeFlag = folderTreeJoinFlag = true;
						tempTableStatement.execute("CREATE TEMPORARY TABLE TempFolderTree(FolderIndex int8, Leaf int8)");

						sqlStmt = con.prepareStatement("SELECT FolderTree(?,?,?)");
						sqlStmt.setString(1, "TempFolderTree");
						sqlStmt.setString(2, searchInFoldersBuff.toString());
						String includeSubFolder = myParser.getValueOf("IncludeSubFolder");
						sqlStmt.setString(3, (includeSubFolder.equals("")) ? "N" : includeSubFolder.trim());
						sqlStmt.execute();
						rs = sqlStmt.getResultSet();
						// A non-empty result lists the folders itself. Its first and last
						// characters are dropped and the ::int8 casts removed, and each folder
						// becomes an OR'd ParentFolderIndex bind. Example: an inner part
						// "5::int8,7::int8" yields " AND (B.ParentFolderIndex = ?  OR
						// B.ParentFolderIndex = ?  ) " with integer binds 5 and 7.
						if (rs != null && rs.next()) 
						{
							String foldList = rs.getString(1);
							if (!foldList.equals("")) 
							{
								// The folder list is matched directly instead of joining TempFolderTree
								folderTreeJoinFlag = false;
								String ftStr = foldList.substring(1, foldList.length() - 1).replaceAll("::int8", "");
								StringTokenizer folderTokens = new StringTokenizer(ftStr, ",");
								if (folderTokens.hasMoreTokens())
								{
									whereStr.append(" AND (B.ParentFolderIndex = ? ");
									params.add(new Param(4, folderTokens.nextToken()));
								}
								while (folderTokens.hasMoreTokens()) 
								{
									whereStr.append(" OR B.ParentFolderIndex = ? ");
									params.add(new Param(4, folderTokens.nextToken()));
								}
								whereStr.append(" ) ");
							}
							rs.close();
							rs = null;
						}
						sqlStmt.close();
						sqlStmt = null;
					} 
					else 
					{
						// No folder was given: a search that excludes subfolders returns an empty
						// result at once.
						if (myParser.getValueOf("IncludeSubFolder").equals("N")) 
						{
							retXML.append(myGenerator.writeValueOf("Status", "0"));
							retXML.append(myGenerator.writeValueOf("NoOfRecordsFetched", "0"));
							retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", "0"));
							retXML.append(myGenerator.writeValueOf("MaximumHitCount", "0"));
							retXML.append(myGenerator.closeOutputFile("NGOSearchDocumentExt"));
							retXML.toString();
							return retXML.toString();
						}
						// For DocumentType A with ReferenceFlag O the search may skip
						// PDBDocumentContent, unless OrderBy is 13, 18, 20 or 21; the data-class
						// checks below may still turn referenceFlag off.
						if (myParser.getValueOf("DocumentType").trim().equalsIgnoreCase("A") && myParser.getValueOf("ReferenceFlag").equalsIgnoreCase("O"))
						{
							String orderBy = myParser.getValueOf("OrderBy");
							if (!orderBy.equals("13") && !orderBy.equals("18") && !orderBy.equals("20") && !orderBy.equals("21"))
								referenceFlag = true;
						}
					}

					// Creation, expiry, accessed and revised date ranges, number of pages and document size
					sqlStmt = con.prepareStatement("SELECT CreateConditionString(?,?,?,?,?,?,?)");
					// The slots of CreateConditionString are fixed: 1 the criteria letters, 2
					// pages, 3 size, 4 creation, 5 expiry, 6 accessed, 7 revised. Absent criteria
					// are bound as NULL so every slot is set. Example: creation and size criteria
					// give searchCriteria "C,S,".
					String creationDateRange = myParser.getValueOf("CreationDateRange");
					if (!creationDateRange.equals("")) 
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						searchCriteria = searchCriteria + "C,";
						sqlStmt.setString(4, creationDateRange);
					} 
					else
						sqlStmt.setNull(4, Types.CHAR);
					String expiryDateRange = myParser.getValueOf("ExpiryDateRange");
					if (!expiryDateRange.equals("")) 
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						searchCriteria = searchCriteria + "E,";
						sqlStmt.setString(5, expiryDateRange);
					} 
					else
						sqlStmt.setNull(5, Types.CHAR);
					String accessedDateRange = myParser.getValueOf("AccessedDateRange");
					if (!accessedDateRange.equals("")) 
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						searchCriteria = searchCriteria + "A,";
						sqlStmt.setString(6, accessedDateRange);
					} 
					else
						sqlStmt.setNull(6, Types.CHAR);
					String revisedDateRange = myParser.getValueOf("RevisedDateRange");
					if (!revisedDateRange.equals("")) 
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						sqlStmt.setString(7, revisedDateRange);
						searchCriteria = searchCriteria + "R,";
					} 
					else
						sqlStmt.setNull(7, Types.CHAR);
					String noOfPagesCriteria = myParser.getValueOf("NoOfPagesCriteria");
					if (!noOfPagesCriteria.equals("")) 
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						sqlStmt.setString(2, noOfPagesCriteria);
						searchCriteria = searchCriteria + "P,";
					} 
					else
						sqlStmt.setNull(2, Types.CHAR);
					String documentSizeCriteria = myParser.getValueOf("DocumentSizeCriteria");
					if (!documentSizeCriteria.equals("")) 
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						sqlStmt.setString(3, documentSizeCriteria);
						searchCriteria = searchCriteria + "S,";
					} 
					else
						sqlStmt.setNull(3, Types.CHAR);

					// The function runs only when at least one of the six criteria is present.
					if (!searchCriteria.equals("")) 
					{
						sqlStmt.setString(1, searchCriteria);
						sqlStmt.execute();
						rs = sqlStmt.getResultSet();
						if (rs != null && rs.next()) 
						{
							String conditionStr = rs.getString(1);
							rs.close();
							rs = null;
							if (!conditionStr.equals("")) 
							{
								// The result splits on Char255. The first part is skipped, the
								// second is a SQL fragment with placeholders, and the third holds
								// Char22-separated pairs of type code and value, added to params
								// in the fragment's order. Example: tokens 4, 10, 4, 20 give two
								// integer binds, 10 and 20.
								StringTokenizer conditionTokens = new StringTokenizer(conditionStr, JTSConstant.Char255);
								conditionTokens.nextToken();
								whereStr.append(conditionTokens.nextToken());
								StringTokenizer paramTokens = new StringTokenizer(conditionTokens.nextToken(), JTSConstant.Char22);
								while (paramTokens.hasMoreTokens()) 
								{
									params.add(new Param(Integer.parseInt(paramTokens.nextToken()), paramTokens.nextToken()));
								}
							}
						}
					}
					sqlStmt.close();
					sqlStmt = null;

					String nameStr = myParser.getValueOf("Name");
					// A Name of "*" alone adds no condition. Otherwise the condition on
					// Upper(Name) adds its binds to params, and nameSearchFlag turns off LIMIT
					// batching.
					if (!nameStr.equals("") && !nameStr.equals("*")) 
					{
						nameSearchFlag = true;
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						String nameCondition = processSearchString(con, nameStr.toUpperCase(), "Upper(Name)", params);
						whereStr.append(" And " + nameCondition);
					}

					String authorStr = myParser.getValueOf("Author");
					if (!authorStr.equals("")) 
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						// Adds one VARCHAR bind holding the upper-cased pattern; wildcards become
						// a LIKE with '/' as escape character.
						String authorCondition = processSearchString(authorStr, params);
						whereStr.append(" And UPPER(A.Author) " + authorCondition);
					}

					// The owner pattern is first resolved to user indices, and each match becomes
					// an OR'd Owner = ? bind. Example: a pattern matching users 3 and 8 gives "
					// And ( Owner = ?  OR Owner = ?)" with integer binds 3 and 8.
					String ownerStr = myParser.getValueOf("Owner");
					if (!ownerStr.equals("")) 
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						Param param = new Param();
						String ownerCondition = processSearchString(ownerStr, param);
						lookupStmt = con.prepareStatement(" SELECT UserIndex FROM PDBUser WHERE Upper(UserName) " + ownerCondition);
						lookupStmt.setString(1, param.value);
						rs = lookupStmt.executeQuery();
						// No matching user means no document can match: TempFolderTree is dropped,
						// the transaction committed and an empty result returned.
						if (rs == null || !rs.next()) 
						{
							if (folderTreeFlag)
								tempTableStatement.execute("DROP TABLE TempFolderTree");
							con.commit();
							retXML.append(myGenerator.writeValueOf("Status", "0"));
							retXML.append(myGenerator.writeValueOf("NoOfRecordsFetched", "0"));
							retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", "0"));
							retXML.append(myGenerator.writeValueOf("MaximumHitCount", "0"));
							retXML.append(myGenerator.closeOutputFile("NGOSearchDocumentExt"));
							retXML.toString();
							return retXML.toString();
						}
						whereStr.append(" And ( Owner = ? ");
						params.add(new Param(4, rs.getString(1).trim()));
						while (rs.next()) 
						{
							whereStr.append(" OR Owner = ?");
							params.add(new Param(4, rs.getString(1).trim()));
						}
						whereStr.append(")");
						if (rs != null) 
						{
							rs.close();
							rs = null;
						}
						if (lookupStmt != null) 
						{
							lookupStmt.close();
							lookupStmt = null;
						}
					}

					// Same resolution as for Owner, applied to the CheckOutByUser column.
					String checkOutByUserStr = myParser.getValueOf("CheckOutByUser");
					if (!checkOutByUserStr.equals("")) 
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						Param param = new Param();
						String checkOutCondition = processSearchString(checkOutByUserStr, param);
						lookupStmt = con.prepareStatement(" SELECT UserIndex FROM PDBUser WHERE Upper(UserName) " + checkOutCondition);
						lookupStmt.setString(1, param.value);
						rs = lookupStmt.executeQuery();
						if (rs == null || !rs.next()) 
						{
							retXML.append(myGenerator.writeValueOf("Status", "0"));
							retXML.append(myGenerator.writeValueOf("NoOfRecordsFetched", "0"));
							retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", "0"));
							retXML.append(myGenerator.writeValueOf("MaximumHitCount", "0"));
							retXML.append(myGenerator.closeOutputFile("NGOSearchDocumentExt"));
							retXML.toString();
							return retXML.toString();
						}
						whereStr.append(" And ( CheckOutByUser = ? ");
						params.add(new Param(4, rs.getString(1).trim()));
						while (rs.next()) 
						{
							whereStr.append(" OR CheckOutByUser = ? ");
							params.add(new Param(4, rs.getString(1).trim()));
						}
						whereStr.append(")");
						if (rs != null) 
						{
							rs.close();
							rs = null;
						}
						if (lookupStmt != null) 
						{
							lookupStmt.close();
							lookupStmt = null;
						}
					} 
					else 
					{
						// Only consulted without CheckOutByUser: Y keeps documents whose
						// CheckOutByUser is above 0, N keeps those with 0, and any other value
						// adds nothing.
						String checkOutStatus = myParser.getValueOf("CheckOutStatus");
						if (checkOutStatus.equals("Y")) 
						{
							indexingFlag = true;
							dataDefOnlyFlag = 'N';
							whereStr.append(" And A.CheckOutByUser > ? ");
							params.add(new Param(4, "0"));
						} 
						else if (checkOutStatus.equals("N")) 
						{
							indexingFlag = true;
							dataDefOnlyFlag = 'N';
							whereStr.append(" And A.CheckOutByUser = ?");
							params.add(new Param(4, "0"));
						}
					}

					boolean sortByDdtFlag = false;
					String sortDataDefIndex = "-1";
					// SortDDTfield has the form "class,field" and sorts on a column of that
					// class's data table. Example: "12,3" joins " , DDT_12 V ", binds 'D' for
					// FoldDocFlag and sorts on V.Field_3. A value with no comma, or one starting
					// with a comma, sets sortByDdtFlag without a join.
					String sortDdtField = myParser.getValueOf("SortDDTfield");
					if (!sortDdtField.equals(""))
					{
						sortByDdtFlag = true;
						int sepIndex = sortDdtField.indexOf(',');
						if (sepIndex > 0)
						{
							sortDataDefIndex = sortDdtField.substring(0, sepIndex).trim();
							String sortFldIndex = sortDdtField.substring(sepIndex + 1).trim();
							// Both go into table and column names, so they must be numbers
							Long.parseLong(sortDataDefIndex);
							Long.parseLong(sortFldIndex);
							ddtFromStr = " , DDT_" + sortDataDefIndex + " V ";
							whereStr.append(" AND V.FoldDocIndex = A.DocumentIndex AND V.FoldDocFlag = ?");
							params.add(new Param(12, "D"));
							sortColumnStr = "V.Field_" + sortFldIndex;
						}
					}

					// Each requested data class becomes an OR'd DatadefinitionIndex = ? kept aside
					// in dataDefCondition; it is appended only at the end, after the data-field
					// criteria decide whether it is still needed.
					int startIndex = myParser.getStartIndex("DataDefinitions", 0, 0);
					int noOfDataDefs = myParser.getNoOfFields("DataDefIndex", startIndex, myParser.getEndIndex("DataDefinitions", startIndex, 0));
					int totalNoDatadef = noOfDataDefs;
					if (noOfDataDefs > 0) 
					{
						dataDefParams = new Param[noOfDataDefs];
						indexingFlag = true;
						// 'Y' here overrides any 'N' set by the criteria above; only criteria
						// handled after this point can set it back to 'N'.
						dataDefOnlyFlag = 'Y';
						String dataDefConditionStr = " And ( ";
						for (; noOfDataDefs > 0; noOfDataDefs--) 
						{
							startIndex = myParser.getTagStartIndex("DataDefIndex", startIndex, 0);
							dataDefIndex = myParser.getValueOf("DataDefIndex", startIndex, 0);
							// Moves past the tag just read; 14 is the length of "<DataDefIndex>",
							// so the next lookup finds the following tag.
							startIndex += 14;
							dataFieldSearchFlag = true;
							// When sorting on a data-class field, every listed class must be the
							// sort class; otherwise error -50074 is returned with an empty result.
							if (sortByDdtFlag && !sortDataDefIndex.equalsIgnoreCase(dataDefIndex))
							{
								retXML.append(myGenerator.writeValueOf("Status", "-50074"));
								retXML.append(myGenerator.writeValueOf("Error", JTSDBError.getMessage(-50074)));
								retXML.append(myGenerator.writeValueOf("NoOfRecordsFetched", "0"));
								retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", "0"));
								retXML.append(myGenerator.writeValueOf("MaximumHitCount", "0"));
								retXML.append(myGenerator.closeOutputFile("NGOSearchDocumentExt"));
								retXML.toString();
								return retXML.toString();
							}
							// The first pass has noOfDataDefs equal to the total, so only that
							// term lacks the OR.
							if (noOfDataDefs == totalNoDatadef)
								dataDefConditionStr = dataDefConditionStr + " A.DatadefinitionIndex = ? ";
							else
								dataDefConditionStr = dataDefConditionStr + " OR A.DatadefinitionIndex = ? ";
							// The array is filled from its last slot down, so the binds come out
							// in reverse request order; each term is the same placeholder, so the
							// order does not change the condition.
							dataDefParams[noOfDataDefs - 1] = new Param(4, dataDefIndex);
							// The flag survives only while every class checked has type ACT; with
							// several classes it is cleared right after the loop anyway.
							if (singleActClassFlag)
							{
								dataDefTypeStmt = con.prepareStatement("SELECT Type FROM PDBDatadefinition WHERE DataDefIndex = ?::int8");
								dataDefTypeStmt.setInt(1, Integer.parseInt(dataDefIndex));
								dataDefTypeRs = dataDefTypeStmt.executeQuery();
								if (dataDefTypeRs != null && dataDefTypeRs.next() && !dataDefTypeRs.getString(1).trim().equalsIgnoreCase("ACT"))
									singleActClassFlag = false;
								dataDefTypeRs.close();
								dataDefTypeRs = null;
								dataDefTypeStmt.close();
								dataDefTypeStmt = null;
							}
						}
						dataDefCondition = dataDefConditionStr + ")";
						// Several classes cancel both flags. A single ACT class in a type A folder
						// drops the class condition from the SQL, and the fetch loop compares each
						// hit's class with dataDefIndex instead.
						if (totalNoDatadef > 1)
						{
							dataFieldSearchFlag = false;
							singleActClassFlag = false;
						}
						else if (singleActClassFlag)
						{
							dataDefCondition = "";
							dataDefParams = null;
						}
					}

					// Global criteria are encoded twice. globalIndexTypeValuesBuff holds, for
					// SchGindex, "type=id", the operator, the upper-cased value and the join
					// condition. globalIndexListBuff uses the data-class criteria layout for
					// PRTSearchOnDDI, led by the last dataDefIndex read above, which may be null.
					StringBuffer globalIndexTypeValuesBuff = new StringBuffer(100);
					StringBuffer globalIndexListBuff = null;
					int giStartIndex = myParser.getStartIndex("GlobalIndexCriterion", 0, 0);
					int giEndIndex = myParser.getEndIndex("GlobalIndexCriterion", 0, 0);
					int noOfGlobalCriteria = myParser.getNoOfFields("GlobalIndexCriteria", giStartIndex, giEndIndex);
					if (noOfGlobalCriteria > 0)
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						globalIndexListBuff = new StringBuffer(100);
						while (noOfGlobalCriteria-- > 0)
						{
							giStartIndex = myParser.getStartIndex("GlobalIndexCriteria", giStartIndex, giEndIndex);
							int criteriaEndIndex = myParser.getEndIndex("GlobalIndexCriteria", giStartIndex, giEndIndex);
							myParser.getValueOf("IndexType", giStartIndex, criteriaEndIndex);
							globalIndexTypeValuesBuff.append(myParser.getValueOf("IndexType", giStartIndex, criteriaEndIndex));
							globalIndexTypeValuesBuff.append("=");
							globalIndexListBuff.append(dataDefIndex);
							globalIndexListBuff.append(JTSConstant.Char255);
							String indexId = myParser.getValueOf("IndexId", giStartIndex, criteriaEndIndex);
							globalIndexTypeValuesBuff.append(indexId);
							globalIndexListBuff.append(indexId);
							globalIndexListBuff.append(JTSConstant.Char255);

							// A global field of the searched data class has to be searched through the global index
							if (dataDefIndex != null)
							{
								// A field flagged G, or one missing from the class, clears
								// dataFieldSearchFlag, which later sends every global criterion
								// through SchGindex instead of PRTSearchOnDDI.
								globalIndexStmt = con.prepareStatement("SELECT A.GLOBALORDATAFLAG FROM PDBGLOBALINDEX A, PDBDATAFIELDSTABLE B WHERE B.DATADEFINDEX = ?::int8 AND B.DATAFIELDINDEX = ?::int8 AND A.DATAFIELDINDEX = B.DATAFIELDINDEX");
								globalIndexStmt.setInt(1, Integer.parseInt(dataDefIndex));
								globalIndexStmt.setInt(2, Integer.parseInt(indexId));
								globalIndexRs = globalIndexStmt.executeQuery();
								if (globalIndexRs != null && globalIndexRs.next())
								{
									if (globalIndexRs.getString(1).trim().equalsIgnoreCase("G"))
										dataFieldSearchFlag = false;
									globalIndexRs.close();
									globalIndexRs = null;
								}
								else
									dataFieldSearchFlag = false;
								globalIndexStmt.close();
								globalIndexStmt = null;
							}

							globalIndexTypeValuesBuff.append(JTSConstant.Char255);
							globalIndexTypeValuesBuff.append(myParser.getValueOf("Operator", giStartIndex, criteriaEndIndex));
							globalIndexTypeValuesBuff.append(JTSConstant.Char255);
							globalIndexListBuff.append(myParser.getValueOf("Operator", giStartIndex, criteriaEndIndex));
							globalIndexListBuff.append(JTSConstant.Char255);
							globalIndexTypeValuesBuff.append(myParser.getValueOf("IndexValue", giStartIndex, criteriaEndIndex).toUpperCase());
							globalIndexTypeValuesBuff.append(JTSConstant.Char248);
							globalIndexListBuff.append(myParser.getValueOf("IndexValue", giStartIndex, criteriaEndIndex));
							globalIndexListBuff.append(JTSConstant.Char255);
							globalIndexTypeValuesBuff.append(myParser.getValueOf("JoinCondition", giStartIndex, criteriaEndIndex));
							globalIndexTypeValuesBuff.append(JTSConstant.Char252);
							globalIndexListBuff.append(myParser.getValueOf("JoinCondition", giStartIndex, criteriaEndIndex));
							globalIndexListBuff.append(JTSConstant.Char252);
						}
						// dataFieldSearchFlag is false whenever exactly one data class was not
						// requested, so in that case SchGindex always handles the global criteria.
						if (!dataFieldSearchFlag)
						{
							globalIndexListBuff = null;
							// SchGindex writes the matching document indices for this session into
							// TEMPSEARCHGLI, which the search then joins as GI.
							tempTableStatement.execute("CREATE TEMPORARY TABLE TEMPSEARCHGLI(DocumentIndex INT8)");
							tempSearchGliCreated = true;
							sqlStmt = con.prepareStatement("SELECT SchGindex(?,?,?,?)");
							sqlStmt.setString(1, globalIndexTypeValuesBuff.toString());
							sqlStmt.setNull(2, Types.CHAR);
							sqlStmt.setString(3, "D");
							sqlStmt.setInt(4, Integer.parseInt(sessionId));
							sqlStmt.execute();
							rs = sqlStmt.getResultSet();
							if (rs != null && rs.next())
							{
								StringTokenizer giTokens = new StringTokenizer(rs.getString(1), JTSConstant.Char255);
								// The first result token is skipped, and the second decides
								// whether anything matched.
								if (giTokens.hasMoreTokens())
									giTokens.nextToken();
								if (giTokens.hasMoreTokens())
								{
									// No document matches the global index criteria
									if (giTokens.nextToken().equalsIgnoreCase("0"))
									{
										if (tempSearchGliCreated)
											tempTableStatement.execute("DROP TABLE TEMPSEARCHGLI");
										tempTableStatement.close();
										retXML.append(myGenerator.writeValueOf("Status", "0"));
										retXML.append(myGenerator.writeValueOf("NoOfRecordsFetched", "0"));
										retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", "0"));
										retXML.append(myGenerator.writeValueOf("MaximumHitCount", "0"));
										retXML.append(myGenerator.closeOutputFile("NGOSearchDocumentExt"));
										retXML.toString();
										return retXML.toString();
									}
									globalIndexFromStr = " , TEMPSEARCHGLI GI ";
									whereStr.append(" And A.DocumentIndex = GI.DocumentIndex");
								}
								rs.close(); 
								rs = null;
							}
							sqlStmt.close();
							sqlStmt = null;
						}
					}

					int ddStartIndex = myParser.getStartIndex("DataDefCriterion", 0, 0);
					int ddEndIndex = myParser.getEndIndex("DataDefCriterion", ddStartIndex, 0);
					int noOfDataDefCriteria = myParser.getNoOfFields("DataDefCriteria", ddStartIndex, ddEndIndex);
					// Runs for explicit data-class criteria, or for global criteria that stayed
					// data-field criteria; && binds tighter than ||.
					if (noOfDataDefCriteria > 0 || globalIndexListBuff != null && dataFieldSearchFlag)
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						StringBuffer dataDefCriteriaBuff = new StringBuffer(100);
						String indexIdList = ",";
						while (noOfDataDefCriteria-- > 0)
						{
							ddStartIndex = myParser.getStartIndex("DataDefCriteria", ddStartIndex, ddEndIndex);
							int criteriaEndIndex = myParser.getEndIndex("DataDefCriteria", ddStartIndex, ddEndIndex);
							String criteriaDefIndex = myParser.getValueOf("DataDefIndex", ddStartIndex, criteriaEndIndex);
							criteriaDataDefIndex = criteriaDefIndex;
							// With one requested class, a criterion on another class returns an
							// empty result at once; a criterion on the same class replaces the
							// class condition.
							if (totalNoDatadef == 1) 
							{
								if (!criteriaDataDefIndex.equals(dataDefIndex))
								{
									retXML.append(myGenerator.writeValueOf("Status", "0"));
									retXML.append(myGenerator.writeValueOf("NoOfRecordsFetched", "0"));
									retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", "0"));
									retXML.append(myGenerator.writeValueOf("MaximumHitCount", "0"));
									retXML.append(myGenerator.closeOutputFile("NGOSearchDocumentExt"));
									retXML.toString();
									return retXML.toString();
								}
								dataDefCondition = "";
								dataDefParams = null;
							}
							if (sortByDdtFlag && !sortDataDefIndex.equalsIgnoreCase(criteriaDefIndex))
							{
								retXML.append(myGenerator.writeValueOf("Status", "-50074"));
								retXML.append(myGenerator.writeValueOf("Error", JTSDBError.getMessage(-50074)));
								retXML.append(myGenerator.writeValueOf("NoOfRecordsFetched", "0"));
								retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", "0"));
								retXML.append(myGenerator.writeValueOf("MaximumHitCount", "0"));
								retXML.append(myGenerator.closeOutputFile("NGOSearchDocumentExt"));
								retXML.toString();
								return retXML.toString();
							}
							dataDefCriteriaBuff.append(criteriaDefIndex);
							dataDefCriteriaBuff.append(JTSConstant.Char255);
							// referenceFlag stays on only if every criterion's class has type ACT.
							if (referenceFlag)
							{
								dataDefTypeStmt = con.prepareStatement("SELECT Type FROM PDBDatadefinition WHERE DataDefIndex = ?::int8");
								dataDefTypeStmt.setInt(1, Integer.parseInt(criteriaDefIndex));
								dataDefTypeRs = dataDefTypeStmt.executeQuery();
								if (dataDefTypeRs != null && dataDefTypeRs.next() && !dataDefTypeRs.getString(1).trim().equalsIgnoreCase("ACT"))
									referenceFlag = false;
								dataDefTypeRs.close();
								dataDefTypeRs = null;
								dataDefTypeStmt.close();
								dataDefTypeStmt = null;
							}
							String indexId = myParser.getValueOf("IndexId", ddStartIndex, criteriaEndIndex);
							// indexIdList holds ",id,id," so the membership test cannot match part
							// of a number. Example: ids 5, 7, 5 find ",5," in ",5,7," and set
							// duplicateIndexIdFlag, which later forces ordering by document index.
							if (!duplicateIndexIdFlag)
							{
								if (indexIdList.indexOf("," + indexId + ",") > -1)
									duplicateIndexIdFlag = true;
								indexIdList = indexIdList + indexId + ",";
							}
							dataDefCriteriaBuff.append(indexId);
							dataDefCriteriaBuff.append(JTSConstant.Char255);
							dataDefCriteriaBuff.append(myParser.getValueOf("Operator", ddStartIndex, criteriaEndIndex));
							dataDefCriteriaBuff.append(JTSConstant.Char255);
							dataDefCriteriaBuff.append(myParser.getValueOf("IndexValue", ddStartIndex, criteriaEndIndex));
							dataDefCriteriaBuff.append(JTSConstant.Char255);
							dataDefCriteriaBuff.append(myParser.getValueOf("JoinCondition", ddStartIndex, criteriaEndIndex));
							dataDefCriteriaBuff.append(JTSConstant.Char252);
						}
						// Global criteria kept as data fields are searched together with the
						// data-class criteria, and the separate class condition is dropped.
						if (globalIndexListBuff != null)
						{
							dataDefCriteriaBuff.append(globalIndexListBuff);
							dataDefCondition = "";
							dataDefParams = null;
						}
						sqlStmt = con.prepareStatement("SELECT PRTSearchOnDDI(?,?,?)");
						sqlStmt.setString(1, "D");
						sqlStmt.setString(2, dataDefCriteriaBuff.toString());
						sqlStmt.setString(3, "Y");
						sqlStmt.execute();
						dataDefCriteriaRs = sqlStmt.getResultSet();
						// The result splits on Char255 into a code and, when the code is 0, a mode
						// flag. A nonzero code adds "(1 = 2)", so nothing matches. A code of 0
						// with no more tokens matches documents in SearchDDIObject, and a flag
						// other than Y is followed by a list of document indices used with IN.
						if (dataDefCriteriaRs != null && dataDefCriteriaRs.next())
						{
							StringTokenizer ddiTokens = new StringTokenizer(dataDefCriteriaRs.getString(1), JTSConstant.Char255);
							if (ddiTokens.hasMoreTokens())
							{
								sqlCode = Integer.parseInt(ddiTokens.nextToken().trim());
								if (sqlCode == 0)
								{
									if (ddiTokens.hasMoreTokens())
									{
										// 'Y': the result is a condition on the data class table
										if (ddiTokens.nextToken().trim().equalsIgnoreCase("Y"))
										{
											// Flag Y: the next token names the data table or is
											// NONE. NONE means the condition applies without a
											// join; otherwise the table and the condition are kept
											// in ddtFromStr and ddtCondition for the FROM clause
											// built later.
											if (!sortByDdtFlag)
											{
												ddtFromStr = ddiTokens.nextToken();
												if (ddtFromStr.equalsIgnoreCase("NONE"))
												{
													ddtFromStr = "";
													whereStr.append(" AND (" + ddiTokens.nextToken() + " ) ");
												}
												else
												{
													ddtJoinFlag = true;
													ddtCondition = ddiTokens.nextToken();
													// In a fresh search, a further Y token allows
													// sorting on a data field when OrderBy is 2 or 4.
													// For scopes 1 and 2 the join condition is appended
													// now, and without referenceFlag it also requires
													// FoldDocFlag 'D'.
													if (searchScope == 0)
													{
														if (ddiTokens.nextToken().trim().equalsIgnoreCase("Y"))
														{
															orderByValue = Integer.parseInt(myParser.getValueOf("OrderBy").trim());
															if (orderByValue == 2 || orderByValue == 4)
																sortByDataFieldFlag = true;
														}
													}
													else if (referenceFlag)
													{
														whereStr.append(" AND V.FoldDocIndex = A.DocumentIndex AND (" + ddtCondition + " ) ");
													}
													else
													{
														whereStr.append(" AND V.FoldDocIndex = A.DocumentIndex AND V.FoldDocFlag = 'D' AND (" + ddtCondition + " ) ");
													}
												}
											}
											else
											{
												// With a sort on a data-class field DDT_<class> V is
												// already joined, so the table token is skipped and
												// only the condition is appended.
												ddiTokens.nextToken();
												whereStr.append(" AND (" + ddiTokens.nextToken() + " ) ");
											}
										}
										else
										{
											whereStr.append(" And A.DocumentIndex In (" + ddiTokens.nextToken().trim() + ")");
										}
									}
									else
									{
										whereStr.append(" And A.DocumentIndex In (Select ObjectIndex From SearchDDIObject) ");
									}
								}
								else
								{
									whereStr.append(" And (1 = 2) ");
								}
							}
						}
						if (dataDefCriteriaRs != null)
						{
							dataDefCriteriaRs.close();
							dataDefCriteriaRs = null;
						}
						sqlStmt.close();
						sqlStmt = null;
					}
					else
					{
						// Without any data-field criteria referenceFlag is dropped.
						referenceFlag = false;
					}

					// A class condition still in place is added now, with its binds appended after
					// all earlier ones so placeholders and params stay in step; it also turns
					// referenceFlag off.
					if (!dataDefCondition.equals(""))
					{
						referenceFlag = false;
						whereStr.append(dataDefCondition);
						for (int paramNo = 0; paramNo < dataDefParams.length; paramNo++)
						{
							params.add(dataDefParams[paramNo]);
						}
					}
					if (!referenceFlag)
					{
						// A blank DocumentType excludes type A, B adds no condition, and any other
						// value must match, upper-cased.
						String documentType = myParser.getValueOf("DocumentType");
						if (documentType.equals(""))
						{
							whereStr.append(" And UPPER(TRIM(DocumentType)) != 'A'");
						}
						else if (!documentType.equalsIgnoreCase("B"))
						{
							indexingFlag = true;
							dataDefOnlyFlag = 'N';
							whereStr.append(" And UPPER(TRIM(DocumentType)) = ?");
							params.add(new Param(12, documentType.toUpperCase()));
						}

						String appName = myParser.getValueOf("CreatedByAppName").trim();
						// AppName is matched in upper and lower case: the first condition carries
						// its value inline and the second adds binds. Example: "abc" gives " And (
						// AppName = 'ABC' OR AppName = ?)" with bind "abc".
						if (!appName.equals(""))
						{
							indexingFlag = true;
							dataDefOnlyFlag = 'N';
							whereStr.append(" And ( " + processSearchString(con, appName.toUpperCase(), "AppName") + " OR " + processSearchString(con, appName.toLowerCase(), "AppName", params) + ")");
						}

						// B adds no condition but still sets the criterion flags.
						String referenceFlagStr = myParser.getValueOf("ReferenceFlag");
						if (!referenceFlagStr.equals(""))
						{
							indexingFlag = true;
							dataDefOnlyFlag = 'N';
							if (!referenceFlagStr.equalsIgnoreCase("B"))
							{
								whereStr.append(" And B.RefereceFlag = ?");
								params.add(new Param(12, referenceFlagStr.toUpperCase()));
							}
						}
					}

					// A non-empty Keywords element counts as a criterion even when it has no
					// Keyword children.
					int kwStartIndex = myParser.getStartIndex("Keywords", 0, 0);
					if (myParser.getEndIndex("Keywords", kwStartIndex, 0) > kwStartIndex)
					{
						indexingFlag = true;
						dataDefOnlyFlag = 'N';
						int noOfKeywords = myParser.getNoOfFields("Keyword");
						if (noOfKeywords > 0)
						{
							Param param = new Param();
							// Each keyword is resolved to document indices, all collected into one
							// IN list closed by -1::bigint, which also absorbs the trailing comma.
							// Example: hits 4 and 9 give "In (4::int8,9::int8,-1::bigint)".
							String keywordCondition = processSearchString(myParser.getFirstValueOf("Keyword"), param);
							sqlStmt = con.prepareStatement("SELECT A.DocumentIndex From PDBKeyword A, PDBDictionary B Where A.KeywordIndex = B.KeywordIndex And Upper(Trim(Keyword)) " + keywordCondition);
							sqlStmt.setString(1, param.value);
							rs = sqlStmt.executeQuery();
							StringBuffer keywordStrBuff = new StringBuffer(100);
							while (rs.next())
							{
								keywordStrBuff.append(rs.getString(1) + "::int8");
								keywordStrBuff.append(",");
							}
							rs.close();
							rs = null;
							while (--noOfKeywords > 0)
							{
								Param nextParam = new Param();
								keywordCondition = processSearchString(myParser.getNextValueOf("Keyword"), nextParam);
								sqlStmt.close();
								sqlStmt = con.prepareStatement("SELECT A.DocumentIndex From PDBKeyword A, PDBDictionary B Where A.KeywordIndex = B.KeywordIndex And Upper(Trim(Keyword)) " + keywordCondition);
								sqlStmt.setString(1, nextParam.value);
								rs = sqlStmt.executeQuery();
								while (rs.next())
								{
									keywordStrBuff.append(rs.getString(1));
									keywordStrBuff.append("::bigint,");
								}
								rs.close();
								rs = null;
							}
							sqlStmt.close();
							sqlStmt = null;
							// No keyword matched any document, so an empty result is returned.
							if (keywordStrBuff.toString().equals(""))
							{
								retXML.append(myGenerator.writeValueOf("Status", "0"));
								retXML.append(myGenerator.writeValueOf("NoOfRecordsFetched", "0"));
								retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", "0"));
								retXML.append(myGenerator.writeValueOf("MaximumHitCount", "0"));
								retXML.append(myGenerator.closeOutputFile("NGOSearchDocumentExt"));
								retXML.toString();
								return retXML.toString();
							}
							whereStr.append(" And A.DocumentIndex In (" + keywordStrBuff.toString() + "-1::bigint)");
						}
					}

					String nameSelectStr = "";
					String sortOrderValue = myParser.getValueOf("SortOrder");
					String sortOrderStr;
					// Any SortOrder other than blank or A sorts descending.
					if ((sortOrderValue.equals("") ? "A" : sortOrderValue.trim()).equals("A")) 
					{
						sortOrderStr = "ASC";
					} 
					else
					{
						sortOrderStr = "DESC";
					}
					if (!sortByDdtFlag)
					{
						String orderBy;
						// A repeated IndexId forces sorting by document index, whatever OrderBy
						// says.
						if (duplicateIndexIdFlag)
							orderBy = "1";
						else
							orderBy = myParser.getValueOf("OrderBy");

						// A blank OrderBy means 1, and an unknown code falls back to
						// DocumentIndex; case 2 also sets nameSelectStr, which only the scope 1
						// select list uses.
						switch (Integer.parseInt((orderBy.equals("") ? "1" : orderBy.trim()).trim()))
						{
							case 1:
								sortColumnStr = " DocumentIndex ";
								break;
							case 2:
								sortColumnStr = " Upper(Name) ";
								nameSelectStr = " ,Upper(Name) AS Name ";
								break;
							case 3:
								sortColumnStr = "Upper(UserName)";
								break;
							case 4:
								sortColumnStr = " CreatedDateTime ";
								break;
							case 5:
								sortColumnStr = " RevisedDateTime ";
								break;
							case 6:
								sortColumnStr = " AccessedDateTime ";
								break;
							case 7:
								sortColumnStr = " Upper(Trim(DataDefName)) ";
								break;
							case 8:
								sortColumnStr = "DocumentType";
								break;
							case 9:
								sortColumnStr = "AppName";
								break;
							case 10:
								sortColumnStr = "NoOfPages";
								break;
							case 11:
								sortColumnStr = " A.DocumentSize ";
								break;
							case 12:
								sortColumnStr = "DocumentLock";
								break;
							case 13:
								sortColumnStr = "DocStatus";
								break;
							case 14:
								sortColumnStr = "ExpiryDateTime";
								break;
							case 15:
								sortColumnStr = "FinalizedFlag";
								break;
							case 16:
								sortColumnStr = "FinalizedDateTime";
								break;
							case 17:
								sortColumnStr = "CheckOutStatus";
								break;
							case 18:
								sortColumnStr = "DocumentOrderNo";
								break;
							case 19:
								sortColumnStr = "UseFulData";
								break;
							case 20:
								sortColumnStr = "Upper(UserName)";
								break;
							case 21:
								sortColumnStr = "FiledDatetime";
								break;
							default:
								sortColumnStr = "DocumentIndex";
								break;
						}
					}

					// The requested count is capped at the server batch size. Example: batch size
					// 100 and a request for 500 give 100; a blank request takes the batch size.
					String recordsToFetchStr = myParser.getValueOf("NoOfRecordsToFetch");
					int requestedRecords = recordsToFetchStr.equals("") ? DatabaseTransactionServer.batchSize
							: Integer.parseInt(recordsToFetchStr);
					int noOfRecordsToFetch = (requestedRecords > DatabaseTransactionServer.batchSize) ? DatabaseTransactionServer.batchSize
							: requestedRecords;
					String startFromStr = myParser.getValueOf("StartFrom");
					// StartFrom counts visible hits from 1; earlier hits are skipped in the fetch
					// loop.
					int startFrom = startFromStr.equals("") ? 1 : Integer.parseInt(startFromStr);

					// The fetch loop reads these columns by position: 1 document, 2 owner, 3 to 5
					// access type, ACL flag and ACL for the rights check, 6 data class, 7
					// DocStatus, 8 parent folder, 9 order number, 10 filed time, 11 reference
					// flag. The referenceFlag list ends at 6, and the rest come from
					// folderStatusStmt.
					if (searchScope == 1)
						selectStr.append("SELECT A.DocumentIndex, A.Owner, A.AccessType, A.ACLMoreFlag, A.ACL, A.DataDefinitionIndex, B.DocStatus, B.ParentFolderIndex, B.DocumentOrderNo, B.FiledDatetime, B.RefereceFlag  " + nameSelectStr);
					else if (referenceFlag)
						selectStr.append("SELECT A.DocumentIndex, A.Owner, A.AccessType, A.ACLMoreFlag, A.ACL, A.DataDefinitionIndex  ");
					else
						selectStr.append("SELECT A.DocumentIndex, A.Owner, A.AccessType, A.ACLMoreFlag, A.ACL, A.DataDefinitionIndex, B.DocStatus, B.ParentFolderIndex, B.DocumentOrderNo, B.FiledDatetime, B.RefereceFlag  ");

					// Sorting on the owner name needs PDBUser in the query
					String searchFilterStr = "";
					String fromFilterStr = "";
					// Sort codes 3 and 20 both produce this column.
					if (sortColumnStr.trim().equalsIgnoreCase("Upper(UserName)"))
					{
						searchFilterStr = " , PDBUser D ";
						fromFilterStr = " AND A.Owner = D.UserIndex ";
					}
					StringBuffer unionStr = new StringBuffer(100);

					if (searchScope == 1) 
					{
						// Search within the previous result list
						int plStartIndex = myParser.getStartIndex("PreviousList", 0, 0);
						int plEndIndex = myParser.getEndIndex("PreviousList", 0, 0);
						int oldDocCnt = myParser.getNoOfFields("Document", plStartIndex, plEndIndex);
						// Previous-list documents are unioned back with the same column list and
						// matched on both quoted index lists. Doubled quotes keep each value
						// literal, and the sentinels '-1' and '-2' close the trailing commas.
						// Example: document 10 in folder 3 gives "In ('3','-2') And
						// A.DocumentIndex In ('10','-1')".
						if (oldDocCnt > 0)
						{
							StringBuffer oldDocumentIndices = new StringBuffer(100);
							StringBuffer oldParentFolderIndices = new StringBuffer(100);
							while (oldDocCnt-- > 0)
							{
								plStartIndex = myParser.getStartIndex("Document", plStartIndex, plEndIndex);
								int docEndIndex = myParser.getEndIndex("Document", plStartIndex, plEndIndex);
								oldDocumentIndices.append("'" + myParser.getValueOf("DocumentIndex", plStartIndex, docEndIndex).replace("'", "''") + "'");
								oldDocumentIndices.append(",");
								oldParentFolderIndices.append("'" + myParser.getValueOf("ParentFolderIndex", plStartIndex, docEndIndex).replace("'", "''") + "'");
								oldParentFolderIndices.append(",");
							}
							oldDocumentIndices.append("'-1'");
							oldParentFolderIndices.append("'-2'");
							unionStr.append(" Union ");
							unionStr.append(selectStr);
							unionStr.append(" From PDBDocument as A, PDBDocumentContent as B WHERE A.DocumentIndex = B.DocumentIndex And B.ParentFolderIndex In (" + oldParentFolderIndices + ") And A.DocumentIndex In (" + oldDocumentIndices + ")");
						}
						// Scope 1 chooses the TempFolderTree join by folderTreeFlag, while scope 2
						// uses folderTreeJoinFlag.
						if (!folderTreeFlag) 
						{
							fromStr.append("From PDBDocument as A, PDBDocumentContent as B " + searchFilterStr + ddtFromStr + globalIndexFromStr + " WHERE A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
							countFromStr.append("From PDBDocument as A, PDBDocumentContent as B " + ddtFromStr + globalIndexFromStr + " WHERE A.DocumentIndex = B.DocumentIndex ");
						} 
						else 
						{
							fromStr.append("From PDBDocument as A, PDBDocumentContent as B, TempFolderTree as C " + searchFilterStr + ddtFromStr + globalIndexFromStr + " WHERE C.FolderIndex = B.ParentFolderIndex AND A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
							countFromStr.append("From PDBDocument as A, PDBDocumentContent as B , TempFolderTree as C " + ddtFromStr + globalIndexFromStr + " WHERE C.FolderIndex = B.ParentFolderIndex AND A.DocumentIndex = B.DocumentIndex ");
						}
					} 
					else if (searchScope == 2)
					{
						// Filter the previous result list
						int plStartIndex = myParser.getStartIndex("PreviousList", 0, 0);
						int plEndIndex = myParser.getEndIndex("PreviousList", 0, 0);
						int oldDocCnt = myParser.getNoOfFields("Document", plStartIndex, plEndIndex);
						if (oldDocCnt > 0)
						{
							// Long lists get TempDocTable up front; short lists create it on the
							// first document below.
							if (oldDocCnt > tempTableLimit)
							{
								tempTableStatement.execute("CREATE TEMPORARY TABLE TempDocTable(ParentFolderIndex int8, DocumentIndex int8)");
								docTmpTblCreatedFlag = true;
							}
							boolean fetchedFromFolder = false;
							StringBuffer docString = new StringBuffer(100);
							int batchCnt = 0;
							boolean docTmpTblCreated = false;
							String parentFolderStr = null;
							// Until a document with folder 0 or * appears, each document is
							// inserted with its folder; from then on folders are not read and
							// indices are collected in docString.
							for (int docNo = oldDocCnt; docNo > 0; docNo--)
							{
								plStartIndex = myParser.getStartIndex("Document", plStartIndex, plEndIndex);
								int docEndIndex = myParser.getEndIndex("Document", plStartIndex, plEndIndex);
								if (!fetchedFromFolder)
								{
									parentFolderStr = myParser.getValueOf("ParentFolderIndex", plStartIndex, docEndIndex);
									if (parentFolderStr.equals("0") || parentFolderStr.equals("*")) 
									{
										fetchedFromFolder = true;
										parentFolderStr = "0";
									}
									// For a short list the table is created on the first document,
									// whether or not its folder is 0.
									if (!docTmpTblCreated && oldDocCnt <= tempTableLimit)
									{
										tempTableStatement.execute("CREATE TEMPORARY TABLE TempDocTable(ParentFolderIndex int8, DocumentIndex int8)");
										docTmpTblCreated = true;
										docTmpTblCreatedFlag = true;
									}
								}
								String docIndexStr = myParser.getValueOf("DocumentIndex", plStartIndex, docEndIndex);
								// The indices are put into the SQL text, so they must be numbers
								Long.parseLong(docIndexStr.trim());
								if (fetchedFromFolder)
								{
									batchCnt++;
									docString.append("," + docIndexStr + "::bigint");
									// Long lists are inserted in chunks of 100, plus a last chunk
									// at the final document. Example: 130 documents all with
									// folder 0 give one insert of 100 and one of 30. Sequential
									// scans are turned off for the insert and on again after it.
									if (oldDocCnt > tempTableLimit && (batchCnt == 100 || docNo == 1))
									{
										tempTableStatement.execute("SET ENABLE_SEQSCAN TO OFF");
										// substring(1) drops the leading comma of docString.
										tempTableStatement.execute("INSERT INTO TempDocTable (ParentFolderIndex, DocumentIndex) SELECT 0, DocumentIndex FROM PDBDocument WHERE  DocumentIndex IN (" + docString.toString().substring(1) + ")");
										tempTableStatement.execute("SET ENABLE_SEQSCAN TO ON");
										docString = new StringBuffer(100);
										batchCnt = 0;
									}
								}
								else
								{
									Long.parseLong(parentFolderStr.trim());
									tempTableStatement.execute("INSERT INTO TempDocTable (ParentFolderIndex, DocumentIndex) VALUES ( " + parentFolderStr + " , " + docIndexStr + " ) ");
								}
							}
							// For a short list the indices go inline into an IN list, and for a
							// long list TempDocTable joins on document index only. When every
							// document kept its folder, the join also matches ParentFolderIndex.
							if (fetchedFromFolder)
							{
								if (oldDocCnt <= tempTableLimit)
								{
									whereStr.append(" And A.DocumentIndex In (" + docString.toString().substring(1) + ")");
									if (folderTreeJoinFlag)
									{
										fromStr.append("FROM PDBDocument A, PDBDocumentContent B, TempFolderTree C " + searchFilterStr + " WHERE C.FolderIndex = B.ParentFolderIndex AND A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
										countFromStr.append("FROM PDBDocument A, PDBDocumentContent B, TempFolderTree C  WHERE C.FolderIndex = B.ParentFolderIndex AND A.DocumentIndex = B.DocumentIndex ");
									} 
									else 
									{
										fromStr.append("FROM PDBDocument A, PDBDocumentContent B " + searchFilterStr + " WHERE A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
										countFromStr.append("FROM PDBDocument A, PDBDocumentContent B  WHERE A.DocumentIndex = B.DocumentIndex ");
									}
								}
								else if (folderTreeJoinFlag)
								{
									fromStr.append("FROM PDBDocument A, TempDocTable T, PDBDocumentContent B, TempFolderTree C " + searchFilterStr + " WHERE C.FolderIndex = B.ParentFolderIndex AND  A.DocumentIndex = T.DocumentIndex AND A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
									countFromStr.append("FROM PDBDocument A, TempDocTable T, PDBDocumentContent B, TempFolderTree C  WHERE C.FolderIndex = B.ParentFolderIndex AND A.DocumentIndex = T.DocumentIndex AND A.DocumentIndex = B.DocumentIndex ");
								}
								else
								{
									fromStr.append("FROM PDBDocument A, TempDocTable T, PDBDocumentContent B " + searchFilterStr + " WHERE A.DocumentIndex = T.DocumentIndex AND A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
									countFromStr.append("FROM PDBDocument A, TempDocTable T, PDBDocumentContent B  WHERE A.DocumentIndex = T.DocumentIndex AND A.DocumentIndex = B.DocumentIndex ");
								}
							}
							else if (!folderTreeFlag)
							{
								fromStr.append("FROM PDBDocument A, TempDocTable T, PDBDocumentContent B " + searchFilterStr + " WHERE B.ParentFolderIndex = T.ParentFolderIndex AND B.DocumentIndex = T.DocumentIndex AND A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
								countFromStr.append("FROM PDBDocument A, TempDocTable T, PDBDocumentContent B  WHERE B.ParentFolderIndex = T.ParentFolderIndex AND B.DocumentIndex = T.DocumentIndex AND  A.DocumentIndex = B.DocumentIndex ");
							}
							else if (folderTreeJoinFlag)
							{
								fromStr.append("FROM PDBDocument A, TempDocTable T, PDBDocumentContent B, TempFolderTree C " + searchFilterStr + " WHERE B.ParentFolderIndex = T.ParentFolderIndex AND  B.DocumentIndex = T.DocumentIndex AND C.FolderIndex = B.ParentFolderIndex AND  A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
								countFromStr.append("FROM PDBDocument A, TempDocTable T, PDBDocumentContent B, TempFolderTree C  WHERE B.ParentFolderIndex = T.ParentFolderIndex AND  B.DocumentIndex = T.DocumentIndex AND C.FolderIndex = B.ParentFolderIndex AND  A.DocumentIndex = B.DocumentIndex ");
							}
							else
							{
								fromStr.append("FROM PDBDocument A, TempDocTable T, PDBDocumentContent B " + searchFilterStr + " WHERE B.ParentFolderIndex = T.ParentFolderIndex AND B.DocumentIndex = T.DocumentIndex AND A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
								countFromStr.append("FROM PDBDocument A, TempDocTable T, PDBDocumentContent B  WHERE B.ParentFolderIndex = T.ParentFolderIndex AND B.DocumentIndex = T.DocumentIndex AND A.DocumentIndex = B.DocumentIndex ");
							}
						}
					} 
					else if (!folderTreeFlag)
					{
						// No folder list and scope 0. 'N' means some attribute criterion exists; a
						// data-class-only search, or one without criteria, takes the last branch.
						if (dataDefOnlyFlag == 'N')
						{
							// A sort on a data field with no other condition in whereStr queries
							// the data table alone; the fetch loop then reads each document
							// through documentDetailStmt.
							if (searchScope == 0 && sortByDataFieldFlag && whereStr.length() == 0)
							{
								// Only the data class table is searched and sorted on its field
								selectStr = new StringBuffer(100);
								selectStr.append(" SELECT FoldDocIndex ");
								fromStr.append(" FROM " + ddtFromStr);
								whereStr.append(" WHERE " + ddtCondition);
								if (orderByValue == 2)
								{
									// OrderBy 2 sorts on the class field named SUBJECT, when there
									// is one; OrderBy 4 sorts on FoldDocIndex.
									PreparedStatement subjectStmt = con.prepareStatement("SELECT A.DataFieldIndex FROM PDBGlobalIndex A, PDBDataFieldsTable B WHERE A.DATAFIELDINDEX = B.DATAFIELDINDEX AND B.DATADEFINDEX =  ?::int8 AND UPPER(DATAFIELDNAME) = ?");
									subjectStmt.setInt(1, Integer.parseInt(criteriaDataDefIndex));
									subjectStmt.setString(2, "SUBJECT");
									ResultSet subjectRs = subjectStmt.executeQuery();
									if (subjectRs.next())
									{
										sortColumnStr = "UPPER(Field_" + subjectRs.getInt(1) + ")";
									}
									subjectRs.close();
									subjectStmt.close();
								}
								else if (orderByValue == 4)
								{
									sortColumnStr = "FoldDocIndex";
								}
							}
							else
							{
								sortByDataFieldFlag = false;
								if (ddtJoinFlag)
								{
									// ddtFromStr still holds the bare table name from
									// PRTSearchOnDDI; here it gets the comma and the alias V used
									// by ddtCondition.
									ddtFromStr = " , " + ddtFromStr + " V ";
									if (referenceFlag)
										whereStr.append(" AND V.FoldDocIndex = A.DocumentIndex AND (" + ddtCondition + " ) ");
									else
										whereStr.append(" AND V.FoldDocIndex = A.DocumentIndex AND V.FoldDocFlag = 'D' AND (" + ddtCondition + " ) ");
								}
								if (referenceFlag)
								{
									// With referenceFlag the query reads PDBDocument alone; "1 =
									// 1" gives the later " And ..." terms a WHERE to attach to.
									fromStr.append("FROM PDBDocument A " + searchFilterStr + ddtFromStr + globalIndexFromStr + " WHERE  1 = 1 " + fromFilterStr);
									countFromStr.append("FROM PDBDocument A " + ddtFromStr + globalIndexFromStr + " WHERE 1 = 1");
								}
								else
								{
									fromStr.append("FROM PDBDocument A, PDBDocumentContent B " + searchFilterStr + ddtFromStr + globalIndexFromStr + " WHERE  A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
									countFromStr.append("FROM PDBDocument A, PDBDocumentContent B " + ddtFromStr + globalIndexFromStr + " WHERE A.DocumentIndex = B.DocumentIndex");
								}
							}
						}
						else
						{
							// A data-class-only search, or one without criteria.
							fromStr.append("FROM PDBDocumentContent B, PDBDocument A " + searchFilterStr + ddtFromStr + globalIndexFromStr + " WHERE  B.DocumentIndex = A.DocumentIndex " + fromFilterStr);
							countFromStr.append("FROM PDBDocument A  WHERE (1 = 1)");
						}
					}
					else
					{
						sortByDataFieldFlag = false;
						if (ddtJoinFlag)
						{
							ddtFromStr = " , " + ddtFromStr + " V ";
							whereStr.append(" AND V.FoldDocIndex = A.DocumentIndex AND V.FoldDocFlag = 'D' AND (" + ddtCondition + " ) ");
						}
						if (folderTreeJoinFlag)
						{
							// With no attribute criteria the count needs only TempFolderTree and
							// PDBDocumentContent, so an index on the temp table's FolderIndex is
							// built first.
							if (!indexingFlag)
							{
								Statement indexStmt = con.createStatement();
								indexStmt.execute("CREATE INDEX IDX_TEMPFOLDERTREE ON  TempFolderTree(FolderIndex)");
								indexStmt.close();
								countFromStr.append("FROM TEMPFOLDERTREE C JOIN PDBDOCUMENTCONTENT B ON  C.FOLDERINDEX = B.PARENTFOLDERINDEX ");
							}
							else
							{
								countFromStr.append("FROM PDBDocument A JOIN (TEMPFOLDERTREE C JOIN  PDBDOCUMENTCONTENT B ON C.FOLDERINDEX = B.PARENTFOLDERINDEX) ON A.DocumentIndex = B.DocumentIndex" + ddtFromStr + globalIndexFromStr);
							}
							fromStr.append("FROM PDBDocument A, PDBDocumentContent B, TempFolderTree C " + searchFilterStr + ddtFromStr + globalIndexFromStr + " WHERE C.FolderIndex = B.ParentFolderIndex AND A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
						}
						else
						{
							fromStr.append("FROM PDBDocument A, PDBDocumentContent B " + searchFilterStr + ddtFromStr + globalIndexFromStr + " WHERE  A.DocumentIndex = B.DocumentIndex " + fromFilterStr);
							if (!indexingFlag)
								countFromStr.append("FROM PDBDocumentContent B  WHERE (1 = 1) ");
							else
								countFromStr.append("FROM PDBDocument A, PDBDocumentContent B " + ddtFromStr + globalIndexFromStr + " WHERE A.DocumentIndex  = B.DocumentIndex ");
						}
					}

					String reportFlagStr = myParser.getValueOf("ReportFlag");
					char reportFlag = (reportFlagStr.equals("") ? "N" : reportFlagStr).charAt(0);
					int reportBatchSize = ServerProperty.getReference().getReportBatchSize();
					// A report always starts at the first hit and takes the server's report batch
					// size instead of the request's paging.
					if (reportFlag == 'Y' || reportFlag == 'y') 
					{
						startFrom = 1;
						noOfRecordsToFetch = reportBatchSize;
					}

					// The query ends in " Offset ", so each batch appends the current offset.
					// Example: 10 records to fetch gives "... Limit 22 Offset " followed by 0,
					// then 22, then 44.
					StringBuffer searchQuery = new StringBuffer(500);
					searchQuery.append(selectStr);
					searchQuery.append(fromStr);
					searchQuery.append(whereStr);
					searchQuery.append(unionStr);
					searchQuery.append(" Order By " + sortColumnStr + " " + sortOrderStr);
					// Rows are fetched in batches of twice the requested count plus two
					if (!nameSearchFlag && noLimitFlag && totalCountFlag == 'N')
						searchQuery.append(" Limit " + (noOfRecordsToFetch * 2 + 2) + " Offset ");
					else
						searchQuery.append(" Offset ");

					// Loop state: offset moves on by one batch, fetchedCnt counts written
					// documents, matchedCnt counts candidates in the current batch, rowPosition
					// counts hits skipped for StartFrom, and totalDocumentCnt serves
					// TotalCountFlag Y.
					boolean searchDoneFlag = false;
					int matchedCnt = 0;
					int offset = 0;
					int fetchedCnt = 0;
					int rowPosition = 1;
					int totalDocumentCnt = 0;
					// bypassRightsFlag is "N" and is not changed in this method, so every hit goes
					// through the rights check.
					String bypassRightsFlag = "N";
					String loginUserRights = null;

					retXML.append(myGenerator.writeValueOf("Status", "0"));
					if (reportFlag != 'Y' && reportFlag != 'y')
					{
						retXML.append("<SearchResults>\n");
					}
					else
					{
						// The report goes to SystemReports under the working directory, named
						// Omni_SearchReport_<time>_<userDBId>.<ext>, with the extension taken from
						// ReportType and xls by default.
						StringBuffer reportPath = new StringBuffer();
						reportPath.append(System.getProperty("user.dir"));
						File reportDir = new File(reportPath.toString(), "SystemReports");
						if (!reportDir.exists())
							reportDir.mkdir();
						reportPath.append(File.separatorChar);
						reportPath.append("SystemReports");
						reportPath.append(File.separatorChar);
						GregorianCalendar cal = new GregorianCalendar();
						String timeStamp = "" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + "-" + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND) + "-" + cal.get(Calendar.MILLISECOND);
						String reportType = myParser.getValueOf("ReportType").trim().toLowerCase();
						String reportExt = reportType.equals("") ? "xls" : reportType;
						reportFileName = reportPath.toString() + "Omni_SearchReport_" + timeStamp + "_" + userDBId + "." + reportExt;
						String reportDirPath = reportDir.getCanonicalPath() + File.separator;
						// The canonical-path test rejects a ReportType that would place the file
						// outside SystemReports; the IllegalArgumentException ends the request
						// with code -1000.
						if (!new File(reportFileName).getCanonicalPath().startsWith(reportDirPath))
							throw new IllegalArgumentException("Invalid ReportType: " + reportType);
						// Written in the server charset with a 100000-character buffer; the
						// finally block closes it if the request fails.
						reportFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFileName),
								DatabaseTransactionServer.charSet), 100000);
						reportData = new StringBuffer();
						if (reportExt.equalsIgnoreCase("csv"))
							delimiter = ",";
						sdf = new SimpleDateFormat("MMM dd yyyy hh:mma");
						sdf1 = new SimpleDateFormat("MMM dd yyyy");
					}

					int batchRowCnt = 0;
					// Column positions used below: 1 version, 3 name, 4 to 6 created, revised and
					// accessed times, 8 type, 9 and 10 image and volume, 11 pages, 12 size, 15
					// lock, 21 useful data, 23 app name, 25 thumbnail flag, 26 lock user, 27
					// finalizer, 28 checkout user.
					selectDocumentStmt = con.prepareStatement("SELECT A.VersionNumber, A.VersionComment, A.Name,  A.CreatedDateTime, A.RevisedDateTime, A.AccessedDateTime, A.Versioning, A.DocumentType, A.ImageIndex, A.VolumeId, A.NoOfPages, A.DocumentSize, A.FTSDocumentIndex, A.HistoryEnableFlag, A.DocumentLock, A.Comment, A.Author, A.FTSFlag, A.ExpiryDateTime, A.CheckOutstatus, A.UseFulData, A.PhysicalLocation,A.AppName,A.PullPrintFlag, A.ThumbNailFlag, A.LockByUser, A.FinalizedBy, A.CheckOutbyUser FROM PDBDocument A  WHERE A.DocumentIndex = ?::bigint ");
					if (referenceFlag)
					{
						// For referenceFlag hits the folder placement comes from the content row
						// whose RefereceFlag is 'O'.
						folderStatusStmt = con.prepareStatement("SELECT B.DocStatus, B.ParentFolderIndex, B.DocumentOrderNo, B.FiledDatetime, B.RefereceFlag FROM PDBDocumentContent B  WHERE B.DocumentIndex = ?::bigint AND RefereceFlag = 'O'");
					}
					if (sortByDataFieldFlag)
					{
						documentDetailStmt = con.prepareStatement("SELECT DocumentIndex, Owner, AccessType, ACLMoreFlag, ACL, DataDefinitionIndex FROM PDBDocument WHERE DocumentIndex = ?::bigint");
					}
					// The login user's inbox and sent-items folder indices feed the location
					// filter.
					lookupStmt = con.prepareStatement("SELECT InboxFolderIndex, SentItemFolderIndex FROM PDBUser WHERE UserIndex = ?");
					lookupStmt.setInt(1, Integer.parseInt(userIndexString));
					folderRs = lookupStmt.executeQuery();
					if (folderRs != null && folderRs.next())
					{
						inboxFolderIndex = folderRs.getInt(1);
						sentItemFolderIndex = folderRs.getInt(2);
						folderRs.close();
						folderRs = null;
					}
					lookupStmt.close();
					lookupStmt = null;
					String dataAlsoFlagStr = myParser.getValueOf("DataAlsoFlag");
					// DataAlsoFlag Y adds each document's data-class field values; Location, when
					// given, keeps only documents whose folder location equals it.
					char dataAlsoFlag = dataAlsoFlagStr.equals("") ? 'N' : dataAlsoFlagStr.toUpperCase().charAt(0);
					String locationStr = myParser.getValueOf("Location");
					char location = locationStr.equals("") ? '\0' : locationStr.toUpperCase().charAt(0);
					String includeSystemFolder = myParser.getValueOf("IncludeSystemFolder").toUpperCase().trim();
					char trashFlag;
					char sysFoldFlag;
					// IncludeSystemFolder gives two flags at once: its first character allows
					// trash and its second allows system folders. It therefore needs at least two
					// characters, since charAt(1) on a shorter value throws and the request ends
					// with code -1000. When it is blank, IncludeTrashFlag (default Y) decides
					// trash and system folders are allowed.
					if (includeSystemFolder.equals(""))
					{
						String includeTrashFlag = myParser.getValueOf("IncludeTrashFlag");
						trashFlag = includeTrashFlag.equals("") ? 'Y' : includeTrashFlag.toUpperCase().charAt(0);
						sysFoldFlag = 'Y';
					}
					else
					{
						trashFlag = includeSystemFolder.charAt(0);
						sysFoldFlag = includeSystemFolder.charAt(1);
					}

					while (true)
					{
						if (!searchDoneFlag)
						{
							// Each pass of the loop runs one batch: the query is prepared again
							// with the current offset and all params are rebound in order.
							batchRowCnt = 0;
							if (rs != null)
							{
								rs.close();
								rs = null;
							}
							if (sqlStmt != null)
								sqlStmt.close();
							sqlStmt = con.prepareStatement(searchQuery.toString() + offset);
							// Searches on data class only, or without criteria, run with
							// sequential scans disabled, restored right after execution.
							if (dataDefOnlyFlag != 'N')
								tempTableStatement.execute("SET ENABLE_SEQSCAN TO OFF");
							setValues(sqlStmt, params);
							sqlStmt.execute();
							if (dataDefOnlyFlag != 'N')
								tempTableStatement.execute("SET ENABLE_SEQSCAN TO ON");
							rs = sqlStmt.getResultSet();
							// Without a result set the next pass skips straight to the output.
							if (rs == null)
							{
								searchDoneFlag = true;
								continue;
							}
							if (bypassRightsFlag.equals("N"))
							{
								// The rights statements are prepared for each batch and closed
								// before the next one.
								rightsStmt = con.prepareStatement("SELECT PRTGetRights2(?,?,?,?,?,?,?)");
								selectLocOwnerStmt = con.prepareStatement("SELECT Location, Owner FROM PDBFolder WHERE FolderIndex = ?::int8");
							}
							while (rs.next())
							{
								String documentIndex;
								int ownerIndex;
								int docDataDefIndex;
								// A data-table-only query returns just FoldDocIndex. Owner, access
								// fields and class then come from PDBDocument, and an index
								// missing there is skipped.
								if (sortByDataFieldFlag)
								{
									documentIndex = rs.getString(1);
									documentDetailStmt.setInt(1, Integer.parseInt(documentIndex));
									documentDetailStmt.execute();
									documentDetailRs = documentDetailStmt.getResultSet();
									if (!documentDetailRs.next())
									{
										continue;
									}
									ownerIndex = documentDetailRs.getInt(2);
									docDataDefIndex = documentDetailRs.getInt(6);
								}
								else
								{
									documentIndex = rs.getString(1);
									ownerIndex = rs.getInt(2);
									docDataDefIndex = rs.getInt(6);
								}
								// A single ACT class in a type A folder dropped the class
								// condition from the SQL, so documents of other classes are
								// skipped here.
								if (singleActClassFlag && dataDefIndex != null && docDataDefIndex != Integer.parseInt(dataDefIndex))
								{
									continue;
								}
								// batchRowCnt is compared with the batch size to detect the last
								// batch; matchedCnt shows whether the batch produced any
								// candidate.
								batchRowCnt++;
								matchedCnt++;
								// PRTGetRights2 gets the user, D for document, the document, its
								// owner, access type, ACL flag and ACL. Its result splits on
								// Char255 into a code, a skipped part, the rights string and the
								// folder location character.
								if (bypassRightsFlag.equals("N"))
								{
									if (sortByDataFieldFlag)
									{
										rightsStmt.setInt(1, Integer.parseInt(userIndexString));
										rightsStmt.setString(2, "D");
										rightsStmt.setInt(3, Integer.parseInt(documentIndex));
										rightsStmt.setInt(4, ownerIndex);
										rightsStmt.setString(5, documentDetailRs.getString(3));
										rightsStmt.setString(6, documentDetailRs.getString(4));
										rightsStmt.setString(7, documentDetailRs.getString(5));
									}
									else
									{
										rightsStmt.setInt(1, Integer.parseInt(userIndexString));
										rightsStmt.setString(2, "D");
										rightsStmt.setInt(3, Integer.parseInt(documentIndex));
										rightsStmt.setInt(4, ownerIndex);
										rightsStmt.setString(5, rs.getString(3));
										rightsStmt.setString(6, rs.getString(4));
										rightsStmt.setString(7, rs.getString(5));
									}
									if (referenceFlag)
									{
										folderStatusStmt.setInt(1, Integer.parseInt(documentIndex));
										folderStatusStmt.execute();
										folderStatusRs = folderStatusStmt.getResultSet();
										// The reference row is read at once; its parent folder and
										// flag replace those of the search row.
										folderStatusRs.next();
										parentFolderIndex = folderStatusRs.getInt(2);
										refFlag = folderStatusRs.getString(5).trim().charAt(0);
									}
									else
									{
										parentFolderIndex = rs.getInt(8);
										refFlag = rs.getString(11).trim().charAt(0);
									}
									rightsStmt.execute();
									rightsRs = rightsStmt.getResultSet();
									if (rightsRs != null && rightsRs.next())
									{
										StringTokenizer rightsTokens = new StringTokenizer(rightsRs.getString(1), JTSConstant.Char255);
										if (rightsTokens.hasMoreTokens())
										{
											sqlCode = Integer.parseInt(rightsTokens.nextToken().trim());
											if (sqlCode >= 0)
											{
												rightsTokens.nextToken();
												loginUserRights = rightsTokens.nextToken().trim();
												char folderLocation = rightsTokens.nextToken().trim().charAt(0);
												// The second character of the rights string decides
												// visibility, and 0 skips the document.
												char showFlag = loginUserRights.charAt(1);
												if (showFlag == '0')
												{
													continue;
												}
												// The document is shown only from the allowed folder locations
												if (refFlag == 'O')
												{
													if (location == '\0')
													{
														if (folderLocation != 'G' && folderLocation != 'A'
																&& (folderLocation != 'T' || trashFlag != 'Y')
																&& (folderLocation != 'I' || sysFoldFlag != 'Y' || parentFolderIndex != inboxFolderIndex)
																&& (folderLocation != 'S' || parentFolderIndex != sentItemFolderIndex))
															showFlag = '0';
														else
															showFlag = '1';
													}
													else if (folderLocation == location)
														showFlag = '1';
													else
														showFlag = '0';
												}
												else if (refFlag == 'R')
												{
													// For an R reference the location is read from the
													// folder the document is filed in, replacing the one
													// from the rights result.
													selectLocOwnerStmt.setInt(1, parentFolderIndex);
													folderRs = selectLocOwnerStmt.executeQuery();
													if (folderRs != null && folderRs.next())
													{
														folderLocation = folderRs.getString(1).trim().charAt(0);
														folderRs.getInt(2);
														folderRs.close();
														folderRs = null;
													}
													if (location == '\0')
													{
														if (folderLocation != 'G' && folderLocation != 'A'
																&& (folderLocation != 'T' || trashFlag != 'Y')
																&& (folderLocation != 'I' || sysFoldFlag != 'Y' || parentFolderIndex != inboxFolderIndex)
																&& (folderLocation != 'S' || parentFolderIndex != sentItemFolderIndex))
															showFlag = '0';
														else
															showFlag = '1';
													}
													else if (folderLocation == location)
														showFlag = '1';
													else
														showFlag = '0';
												}
												if (showFlag != '1')
												{
													continue;
												}
												// Rights on the data class of the document
												if (docDataDefIndex > 0)
												{
													// Prepared once per request and closed in the finally block
													if (dataClassRightsStmt == null)
														dataClassRightsStmt = con.prepareStatement("SELECT PRTGetRights2(?,?,?,?,?,?,?)");
													dataClassRightsStmt.setInt(1, Integer.parseInt(userIndexString));
													dataClassRightsStmt.setString(2, "T");
													dataClassRightsStmt.setInt(3, docDataDefIndex);
													dataClassRightsStmt.setNull(4, Types.INTEGER);
													dataClassRightsStmt.setNull(5, Types.VARCHAR);
													dataClassRightsStmt.setNull(6, Types.VARCHAR);
													dataClassRightsStmt.setNull(7, Types.VARCHAR);
													dataClassRightsStmt.execute();
													dataClassRightsRs = dataClassRightsStmt.getResultSet();
													if (dataClassRightsRs != null && dataClassRightsRs.next())
													{
														StringTokenizer classTokens = new StringTokenizer(dataClassRightsRs.getString(1), JTSConstant.Char255);
														classTokens.nextToken();
														classTokens.nextToken();
														dataClassRightsRs.close();
														dataClassRightsRs = null;
														String classRights = classTokens.nextToken();
														// The document is hidden when both the second and
														// third characters of the class rights are 0.
														// Example: "1001" skips the document, "1011" keeps
														// it.
														if (classRights.substring(1, 2).equals("0") && classRights.length() > 2 && classRights.substring(2, 3).equals("0"))
														{
															continue;
														}
													}
												}
											}
										}
									}
								}
								else
								{
									loginUserRights = "1111111111";
									if (sortByDataFieldFlag)
										docDataDefIndex = documentDetailRs.getInt(6);
									else
										docDataDefIndex = rs.getInt(6);
								}
								// Counting mode stops here for each visible document, and nothing
								// is written.
								if (totalCountFlag == 'Y')
								{
									totalDocumentCnt++;
									continue;
								}
								// Visible hits before StartFrom are skipped, and rowPosition
								// carries over between batches. Example: StartFrom 3 skips the
								// first two visible hits.
								if (rowPosition < startFrom)
								{
									rowPosition++;
									continue;
								}
								selectDocumentStmt.setInt(1, Integer.parseInt(documentIndex));
								selectDocumentStmt.execute();
								documentRs = selectDocumentStmt.getResultSet();
								// The document row is read at once; the hit came from PDBDocument
								// or was checked there by documentDetailStmt.
								documentRs.next();
								// The data-table statement is prepared again only when the class
								// differs from the previous written document; the metadata of a
								// class seen before comes from dataDefInfoMap.
								if (dataAlsoFlag == 'Y' && docDataDefIndex > 0 && docDataDefIndex != lastDataDefIndex)
								{
									String dataFieldColumns;
									if (!dataDefInfoMap.containsKey(Integer.valueOf(docDataDefIndex)))
									{
										// Fields are read in DATAFIELDINDEX order and the column
										// list is built in the same order, so the Char22 field
										// info and the select columns line up from column 2.
										lookupStmt = con.prepareStatement("SELECT A.DataFieldIndex, A.DataFieldName, A.DataFieldType, A.DataFieldLength, A.GlobalOrDataFlag, B.FieldAttribute, B.UseFulInfoFlag, B.UseFulInfoSize FROM PDBDataFieldsTable B, PDBGlobalIndex A WHERE A.DATAFIELDINDEX = B.DATAFIELDINDEX AND B.DATADEFINDEX = ? ORDER BY B.DATAFIELDINDEX");
										lookupStmt.setInt(1, docDataDefIndex);
										auxRs = lookupStmt.executeQuery();
										StringBuffer fieldColumnsBuff = new StringBuffer(100);
										fieldInfoBuff = new StringBuffer(100);
										if (auxRs != null)
										{
											while (auxRs.next())
											{
												fieldCount++;
												String fieldIndex = auxRs.getString(1);
												fieldInfoBuff.append(fieldIndex);
												fieldInfoBuff.append(JTSConstant.Char22);
												fieldInfoBuff.append(auxRs.getString(2));
												fieldInfoBuff.append(JTSConstant.Char22);
												fieldInfoBuff.append(auxRs.getString(3).charAt(0));
												fieldInfoBuff.append(JTSConstant.Char22);
												fieldInfoBuff.append(auxRs.getString(4));
												fieldInfoBuff.append(JTSConstant.Char22);
												fieldInfoBuff.append(auxRs.getString(5));
												fieldInfoBuff.append(JTSConstant.Char22);
												fieldInfoBuff.append(auxRs.getString(6));
												fieldInfoBuff.append(JTSConstant.Char22);
												fieldInfoBuff.append(auxRs.getString(7));
												fieldInfoBuff.append(JTSConstant.Char22);
												fieldInfoBuff.append(auxRs.getString(8));
												fieldInfoBuff.append(JTSConstant.Char22);
												fieldColumnsBuff.append(",Field_");
												fieldColumnsBuff.append(fieldIndex);
											}
											auxRs.close();
											auxRs = null;
										}
										lookupStmt.close();
										lookupStmt = null;
										// The leading number is a dummy first column, field values start at column 2
										dataFieldColumns = fieldCount + fieldColumnsBuff.toString();
										// The cache entry is "<field info>Char255<column list>",
										// split back into its two parts on a later hit.
										dataDefInfoMap.put(Integer.valueOf(docDataDefIndex), fieldInfoBuff + JTSConstant.Char255 + dataFieldColumns);
									}
									else
									{
										StringTokenizer infoTokens = new StringTokenizer(dataDefInfoMap.get(Integer.valueOf(docDataDefIndex)), JTSConstant.Char255);
										fieldInfoBuff = new StringBuffer(100);
										fieldInfoBuff.append(infoTokens.nextToken());
										dataFieldColumns = infoTokens.nextToken();
									}
									if (lastDataDefIndex != 0)
									{
										dataTblStmt.close();
										dataTblStmt = null;
									}
									// Example: class 12 with fields 3 and 5 gives "SELECT
									// n,Field_3,Field_5 FROM DDT_12 WHERE FOLDDOCFLAG = ? AND
									// FOLDDOCINDEX = ?", where n is the running field count.
									dataTblStmt = con.prepareStatement("SELECT " + dataFieldColumns + " FROM DDT_" + docDataDefIndex + " WHERE FOLDDOCFLAG = ? AND FOLDDOCINDEX = ?");
									lastDataDefIndex = docDataDefIndex;
								}
								if (reportFlag != 'Y' && reportFlag != 'y')
								{
									retXML.append("<SearchResult>\n");
									retXML.append("<Document>\n");
									retXML.append(myGenerator.writeValueOf("DocumentIndex", documentIndex));
									retXML.append(myGenerator.writeValueOf("DocumentVersionNo", documentRs.getString(1)));
									String documentName = documentRs.getString(3);
									// Each text column is read and wasNull then decides between
									// null and the trimmed value, so a NULL is never trimmed.
									retXML.append(myGenerator.writeValueOf("DocumentName", documentRs.wasNull() ? null : documentName.trim()));
									retXML.append(myGenerator.writeValueOf("OwnerIndex", String.valueOf(ownerIndex)));
									String createdDateTime = documentRs.getString(4);
									retXML.append(myGenerator.writeValueOf("CreationDateTime", documentRs.wasNull() ? null : createdDateTime.trim()));
									String revisedDateTime = documentRs.getString(5);
									retXML.append(myGenerator.writeValueOf("RevisedDateTime", documentRs.wasNull() ? null : revisedDateTime.trim()));
									String accessedDateTime = documentRs.getString(6);
									retXML.append(myGenerator.writeValueOf("AccessDateTime", documentRs.wasNull() ? null : accessedDateTime.trim()));
									String versioning = documentRs.getString(7);
									retXML.append(myGenerator.writeValueOf("VersionFlag", documentRs.wasNull() ? null : versioning.trim()));
									String documentType = documentRs.getString(8);
									retXML.append(myGenerator.writeValueOf("DocumentType", documentRs.wasNull() ? null : documentType.trim()));
									// The image and volume indices are joined with '#'. Example:
									// 10 and 2 give "10#2#".
									retXML.append(myGenerator.writeValueOf("ISIndex", documentRs.getInt(9) + "#" + documentRs.getInt(10) + "#"));
									retXML.append(myGenerator.writeValueOf("NoOfPages", documentRs.getString(11)));
									retXML.append(myGenerator.writeValueOf("DocumentSize", documentRs.getString(12)));
									retXML.append(myGenerator.writeValueOf("FTSDocumentIndex", documentRs.getString(13)));
									String documentLock = documentRs.getString(15);
									retXML.append(myGenerator.writeValueOf("DocumentLock", documentRs.wasNull() ? null : documentLock.trim()));
									String comment = documentRs.getString(16);
									retXML.append(myGenerator.writeValueOf("Comment", documentRs.wasNull() ? null : comment.trim()));
									String author = documentRs.getString(17);
									retXML.append(myGenerator.writeValueOf("Author", documentRs.wasNull() ? null : author.trim()));
									String ftsFlag = documentRs.getString(18);
									retXML.append(myGenerator.writeValueOf("FTSFlag", documentRs.wasNull() ? null : ftsFlag.trim()));
									String expiryDateTime = documentRs.getString(19);
									retXML.append(myGenerator.writeValueOf("ExpiryDateTime", documentRs.wasNull() ? null : expiryDateTime.trim()));
									String checkOutStatus = documentRs.getString(20);
									retXML.append(myGenerator.writeValueOf("CheckoutStatus", documentRs.wasNull() ? null : checkOutStatus.trim()));
									String usefulData = documentRs.getString(21);
									retXML.append(myGenerator.writeValueOf("UsefulInfo", documentRs.wasNull() ? null : usefulData.trim()));
									String physicalLocation = documentRs.getString(22);
									retXML.append(myGenerator.writeValueOf("Location", documentRs.wasNull() ? null : physicalLocation.trim()));
									String appName = documentRs.getString(23);
									retXML.append(myGenerator.writeValueOf("CreatedByAppName", documentRs.wasNull() ? null : appName.trim()));
									String pullPrintFlag = documentRs.getString(24);
									retXML.append(myGenerator.writeValueOf("PullPrintFlag", documentRs.wasNull() ? null : pullPrintFlag.trim()));
									String thumbNailFlag = documentRs.getString(25);
									retXML.append(myGenerator.writeValueOf("ThumbNailFlag", documentRs.wasNull() ? null : thumbNailFlag.trim()));
									String lockByUser = documentRs.getString(26);
									// One user-name statement serves the lock user, finalizer,
									// checkout user and owner, rebinding its single parameter each
									// time.
									lookupStmt = con.prepareStatement(" SELECT UserName From PDBUser Where UserIndex = ?");
									if (!documentRs.wasNull())
									{
										// LockByUser holds "<user index>#..."
										lookupStmt.setInt(1, Integer.parseInt(lockByUser.substring(0, lockByUser.indexOf("#"))));
										lookupRs = lookupStmt.executeQuery();
										if (lookupRs != null && lookupRs.next())
										{
											retXML.append(myGenerator.writeValueOf("LockByUser", lookupRs.getString(1)));
										}
										lookupRs.close();
										lookupRs = null;
									}
									int finalizedBy = documentRs.getInt(27);
									if (finalizedBy > 0)
									{
										lookupStmt.setInt(1, finalizedBy);
										lookupRs = lookupStmt.executeQuery();
										if (lookupRs != null && lookupRs.next())
										{
											retXML.append(myGenerator.writeValueOf("FinalizedBy", lookupRs.getString(1)));
										}
										lookupRs.close();
										lookupRs = null;
									}
									int checkOutBy = documentRs.getInt(28);
									if (checkOutBy > 0)
									{
										lookupStmt.setInt(1, checkOutBy);
										lookupRs = lookupStmt.executeQuery();
										if (lookupRs != null && lookupRs.next())
										{
											retXML.append(myGenerator.writeValueOf("CheckOutBy", lookupRs.getString(1)));
										}
										lookupRs.close();
										lookupRs = null;
									}
									// Status, order number and filed time come from the reference
									// row when referenceFlag is on, otherwise from search columns
									// 7, 9 and 10.
									if (referenceFlag)
									{
										String docStatus = folderStatusRs.getString(1);
										retXML.append(myGenerator.writeValueOf("Docstatus", folderStatusRs.wasNull() ? null : docStatus.trim()));
									}
									else
									{
										String docStatus = rs.getString(7);
										retXML.append(myGenerator.writeValueOf("Docstatus", rs.wasNull() ? null : docStatus.trim()));
									}
									retXML.append(myGenerator.writeValueOf("ParentFolderIndex", String.valueOf(parentFolderIndex)));
									if (referenceFlag)
									{
										retXML.append(myGenerator.writeValueOf("DocOrderNo", folderStatusRs.getString(3)));
									}
									else
									{
										retXML.append(myGenerator.writeValueOf("DocOrderNo", rs.getString(9)));
									}
									if (referenceFlag)
									{
										String filedDateTime = folderStatusRs.getString(4);
										retXML.append(myGenerator.writeValueOf("FiledDateTime", folderStatusRs.wasNull() ? null : filedDateTime.trim()));
									}
									else
									{
										String filedDateTime = rs.getString(10);
										retXML.append(myGenerator.writeValueOf("FiledDateTime", rs.wasNull() ? null : filedDateTime.trim()));
									}
									retXML.append(myGenerator.writeValueOf("ReferenceFlag", String.valueOf(refFlag)));
									retXML.append(myGenerator.writeValueOf("LoginUserRights", loginUserRights));
									lookupStmt.setInt(1, ownerIndex);
									lookupRs = lookupStmt.executeQuery();
									if (lookupRs != null && lookupRs.next())
									{
										retXML.append(myGenerator.writeValueOf("Owner", lookupRs.getString(1)));
									}
									lookupRs.close();
									lookupRs = null;
									lookupStmt.close();
									lookupStmt = null;
									// Each optional flag is Y only when a matching row exists.
									if (myParser.getValueOf("AnnotationFlag").equals("Y"))
									{
										lookupStmt = con.prepareStatement("SELECT 1 FROM PDBAnnotation WHERE DocumentIndex = ?");
										lookupStmt.setInt(1, Integer.parseInt(documentIndex));
										lookupRs = lookupStmt.executeQuery();
										if (lookupRs != null && lookupRs.next() && lookupRs.getInt(1) == 1)
										{
											retXML.append(myGenerator.writeValueOf("AnnotationFlag", "Y"));
										}
										else
										{
											retXML.append(myGenerator.writeValueOf("AnnotationFlag", "N"));
										}
										lookupRs.close();
										lookupRs = null;
										lookupStmt.close();
										lookupStmt = null;
									}
									if (myParser.getValueOf("AttachmentFlag").equals("Y"))
									{
										lookupStmt = con.prepareStatement("SELECT 1 FROM PDBAnnotationObject WHERE DocumentIndex = ?");
										lookupStmt.setInt(1, Integer.parseInt(documentIndex));
										lookupRs = lookupStmt.executeQuery();
										if (lookupRs != null && lookupRs.next() && lookupRs.getInt(1) == 1)
										{
											retXML.append(myGenerator.writeValueOf("AttachmentFlag", "Y"));
										}
										else
										{
											retXML.append(myGenerator.writeValueOf("AttachmentFlag", "N"));
										}
										lookupRs.close();
										lookupRs = null;
										lookupStmt.close();
										lookupStmt = null;
									}
									if (myParser.getValueOf("LinkDocFlag").equals("Y"))
									{
										// In SQL, AND binds tighter than OR, so this matches a row
										// for this document with FoldDocFlag D, or any row whose
										// DocIdValue is this document.
										lookupStmt = con.prepareStatement("SELECT 1 FROM PDBDocIdGlobalIndex WHERE FoldDocFlag = 'D' AND FoldDocIndex = ? OR DocIdValue = ?");
										lookupStmt.setInt(1, Integer.parseInt(documentIndex));
										lookupStmt.setInt(2, Integer.parseInt(documentIndex));
										lookupRs = lookupStmt.executeQuery();
										if (lookupRs != null && lookupRs.next() && lookupRs.getInt(1) == 1)
										{
											retXML.append(myGenerator.writeValueOf("LinkDocFlag", "Y"));
										}
										else
										{
											retXML.append(myGenerator.writeValueOf("LinkDocFlag", "N"));
										}
										lookupRs.close();
										lookupRs = null;
										lookupStmt.close();
										lookupStmt = null;
									}
									retXML.append("<DataDefinition>\n");
									retXML.append(myGenerator.writeValueOf("DataDefIndex", String.valueOf(docDataDefIndex)));
									if (docDataDefIndex > 0)
									{
										lookupStmt = con.prepareStatement("SELECT DataDefName FROM PDBDataDefinition WHERE DataDefIndex = ?");
										lookupStmt.setInt(1, docDataDefIndex);
										lookupRs = lookupStmt.executeQuery();
										if (lookupRs != null && lookupRs.next())
										{
											retXML.append(myGenerator.writeValueOf("DataDefName", lookupRs.getString(1)));
											lookupRs.close();
											lookupRs = null;
										}
										lookupStmt.close();
										lookupStmt = null;
									}
									// Field info is read eight tokens per field, and values from
									// column 2 on in the same order; date fields get " 00:00:00.0"
									// appended. With no data row the fields are listed without
									// values.
									if (dataAlsoFlag == 'Y' && docDataDefIndex > 0)
									{
										dataTblStmt.setString(1, "D");
										dataTblStmt.setInt(2, Integer.parseInt(documentIndex));
										dataTblRs = dataTblStmt.executeQuery();
										boolean nextExists = false;
										if (dataTblRs != null)
										{
											nextExists = dataTblRs.next();
										}
										StringTokenizer fieldTokens = new StringTokenizer(fieldInfoBuff.toString(), JTSConstant.Char22);
										int columnNo = 2;
										retXML.append("<Fields>");
										while (fieldTokens.hasMoreTokens())
										{
											retXML.append("<Field>");
											retXML.append(myGenerator.writeValueOf("IndexId", fieldTokens.nextToken()));
											retXML.append(myGenerator.writeValueOf("IndexName", fieldTokens.nextToken()));
											char dataType = fieldTokens.nextToken().charAt(0);
											retXML.append(myGenerator.writeValueOf("IndexType", String.valueOf(dataType)));
											retXML.append(myGenerator.writeValueOf("IndexLength", fieldTokens.nextToken()));
											retXML.append(myGenerator.writeValueOf("IndexFlag", fieldTokens.nextToken()));
											retXML.append(myGenerator.writeValueOf("IndexAttribute", fieldTokens.nextToken()));
											retXML.append(myGenerator.writeValueOf("UsefulInfoFlag", fieldTokens.nextToken()));
											retXML.append(myGenerator.writeValueOf("UsefulInfoSize", fieldTokens.nextToken()));
											if (nextExists)
											{
												if (dataType != 'D' && dataType != 'd')
												{
													String fieldValue = dataTblRs.getString(columnNo++);
													retXML.append(myGenerator.writeValueOf("IndexValue", dataTblRs.wasNull() ? null : fieldValue.trim()));
												}
												else
												{
													String fieldValue = dataTblRs.getString(columnNo++);
													retXML.append(myGenerator.writeValueOf("IndexValue", dataTblRs.wasNull() ? null
															: fieldValue.trim() + " 00:00:00.0"));
												}
											}
											retXML.append("</Field>");
										}
										retXML.append("</Fields>");
										dataTblRs.close();
										dataTblRs = null;
									}
									retXML.append("</DataDefinition>\n");
									// Only page 1 is returned, and only for ThumbNailFlag Y or P.
									if (myParser.getValueOf("ThumbNailAlsoFlag").equalsIgnoreCase("Y")
											&& (thumbNailFlag.equalsIgnoreCase("Y") || thumbNailFlag.equalsIgnoreCase("P")))
									{
										retXML.append("<Thumbnail>");
										lookupStmt = con.prepareStatement("Select ThumbNailData From PDBThumbNail Where DocumentIndex = ? And PageNumber = ?");
										lookupStmt.setInt(1, Integer.parseInt(documentIndex));
										lookupStmt.setInt(2, 1);
										lookupRs = lookupStmt.executeQuery();
										if (lookupRs != null && lookupRs.next())
										{
											retXML.append("<PageNo>1</PageNo>");
											int thumbNailOid = lookupRs.getInt(1);
											// The thumbnail is a PostgreSQL large object: its OID
											// is opened read-only through the underlying
											// connection and read whole, and the bytes become a
											// string in the server charset.
											LargeObject thumbNailObj = ((LargeObjectInterface) Class.forName(binClassName).newInstance())
													.getUnderlyingConnection(con)
													.getLargeObjectAPI().open(thumbNailOid, LargeObjectManager.READ);
											int size = thumbNailObj.size();
											byte[] thumbNailData = new byte[size];
											thumbNailObj.read(thumbNailData, 0, size);
											thumbNailObj.close();
											retXML.append(myGenerator.writeValueOf("ImageData", new String(thumbNailData, DatabaseTransactionServer.charSet)));
										}
										lookupRs.close();
										lookupRs = null;
										lookupStmt.close();
										lookupStmt = null;
										retXML.append("</Thumbnail>");
									}
									if (myParser.getValueOf("KeywordsAlsoFlag").equalsIgnoreCase("Y"))
									{
										lookupStmt = con.prepareStatement("SELECT DISTINCT Keyword From PDBDictionary WHERE keywordindex In (Select Keywordindex From PDBkeyword WHERE Documentindex = ?)");
										lookupStmt.setInt(1, Integer.parseInt(documentIndex));
										lookupRs = lookupStmt.executeQuery();
										retXML.append("<Keywords>\n");
										while (lookupRs.next())
										{
											retXML.append("<KeywordProperty>\n");
											String keyword = lookupRs.getString(1);
											retXML.append(myGenerator.writeValueOf("Keyword", lookupRs.wasNull() ? "" : keyword.trim()));
											retXML.append("\n</KeywordProperty>\n");
										}
										retXML.append("</Keywords>\n");
										lookupRs.close();
										lookupRs = null;
										lookupStmt.close();
										lookupStmt = null;
									}
									if (myParser.getValueOf("GlobalIndexAlsoFlag").equalsIgnoreCase("Y"))
									{
										retXML.append("<GlobalIndexes>\n");
										retXML.append("<Fields>\n");
										lookupRs = null;
										// One query for each global index value table
										for (int tableNo = 0; tableNo < 6; tableNo++)
										{
											// Table 0 holds integer values, then long, boolean,
											// float, date and string, so the output groups fields
											// by value type.
											if (tableNo == 0)
											{
												lookupStmt = con.prepareStatement("SELECT a.DataFieldIndex,a.DataFieldName,a.DataFieldType,a.DataFieldLength,a.GlobalOrDataFlag ,b.IntValue From PDBGlobalIndex a, PDBIntGlobalIndex b WHERE b.FoldDocFlag = ? AND b.FoldDocIndex = ? AND a.DataFieldIndex = b.DataFieldIndex");
											}
											else if (tableNo == 1)
											{
												lookupStmt = con.prepareStatement("SELECT a.DataFieldIndex,a.DataFieldName,a.DataFieldType,a.DataFieldLength,a.GlobalOrDataFlag ,b.LongValue From PDBGlobalIndex a,PDBLongGlobalIndex b WHERE b.FoldDocFlag = ? AND b.FoldDocIndex = ? AND a.DataFieldIndex = b.DataFieldIndex");
											}
											else if (tableNo == 2)
											{
												lookupStmt = con.prepareStatement("SELECT a.DataFieldIndex,a.DataFieldName,a.DataFieldType,a.DataFieldLength,a.GlobalOrDataFlag ,b.BoolValue From PDBGlobalIndex a,PDBBoolglobalIndex b WHERE b.FoldDocFlag = ? AND b.FoldDocIndex = ? AND a.DataFieldIndex = b.DataFieldIndex");
											}
											else if (tableNo == 3)
											{
												lookupStmt = con.prepareStatement("SELECT a.DataFieldIndex,a.DataFieldName,a.DataFieldType,a.DataFieldLength,a.GlobalOrDataFlag ,b.FloatValue From PDBGlobalIndex a,PDBFloatglobalIndex b WHERE b.FoldDocFlag = ? AND b.FoldDocIndex = ? AND a.DataFieldIndex = b.DataFieldIndex");
											}
											else if (tableNo == 4)
											{
												lookupStmt = con.prepareStatement("SELECT a.DataFieldIndex,a.DataFieldName,a.DataFieldType,a.DataFieldLength,a.GlobalOrDataFlag ,b.DateValue From PDBGlobalIndex a,PDBDateglobalIndex b WHERE b.FoldDocFlag = ? AND b.FoldDocIndex = ? AND a.DataFieldIndex = b.DataFieldIndex");
											}
											else
											{
												lookupStmt = con.prepareStatement("SELECT a.DataFieldIndex,a.DataFieldName,a.DataFieldType,a.DataFieldLength,a.GlobalOrDataFlag ,b.StringValue From PDBGlobalIndex a,PDBStringglobalIndex b WHERE b.FoldDocFlag = ? AND b.FoldDocIndex = ? AND a.DataFieldIndex = b.DataFieldIndex");
											}
											lookupStmt.setString(1, "D");
											lookupStmt.setInt(2, Integer.parseInt(documentIndex));
											lookupRs = lookupStmt.executeQuery();
											while (lookupRs.next())
											{
												retXML.append("<Field>\n");
												retXML.append(myGenerator.writeValueOf("IndexId", String.valueOf(lookupRs.getInt(1))));
												String indexName = lookupRs.getString(2);
												retXML.append(myGenerator.writeValueOf("IndexName", lookupRs.wasNull() ? null : indexName.trim()));
												String indexTypeStr = lookupRs.getString(3);
												char indexType = lookupRs.wasNull() ? '\0' : indexTypeStr.charAt(0);
												retXML.append(myGenerator.writeValueOf("IndexType", String.valueOf(lookupRs.wasNull() ? '\0' : indexTypeStr.charAt(0))));
												retXML.append(myGenerator.writeValueOf("IndexLength", String.valueOf(lookupRs.getInt(4))));
												String indexFlag = lookupRs.getString(5);
												retXML.append(myGenerator.writeValueOf("IndexFlag", String.valueOf(lookupRs.wasNull() ? '\0' : indexFlag.charAt(0))));
												String indexValue;
												if (indexType == 'F')
												{
													String floatValue = lookupRs.getString(6);
													// Float values are formatted by the generator's
													// getfloatValue; other types are trimmed text.
													indexValue = lookupRs.wasNull() ? null : myGenerator.getfloatValue(floatValue);
												}
												else
												{
													String value = lookupRs.getString(6);
													indexValue = lookupRs.wasNull() ? null : value.trim();
												}
												retXML.append(myGenerator.writeValueOf("ImageValue", indexValue));
												retXML.append("\n</Field>\n");
											}
											lookupRs.close();
											lookupRs = null;
											lookupStmt.close();
											lookupStmt = null;
										}
										retXML.append("</Fields>\n");
										retXML.append("</GlobalIndexes>\n");
									}
									retXML.append("</Document>\n");
									retXML.append("</SearchResult>\n");
								}
								else
								{
									// The header is written once, from the first reported
									// document, so its field columns follow that document's class.
									if (reportHeaderFlag)
									{
										StringBuffer fieldHeaders = new StringBuffer();
										// The TYPE column is filled with AppName and SIZE with
										// getSizeInKB, as the row code below shows.
										String header = "\"DOCUMENT NAME\"" + delimiter + "\"OWNER\"" + delimiter + "\"CREATED DATE\""
												+ delimiter + "\"MODIFIED DATE\"" + delimiter + "\"ACCESSED DATE\"" + delimiter + "\"SIZE\""
												+ delimiter + "\"TYPE\"" + delimiter + "\"PAGES\"" + delimiter + "\"DATA CLASS\"";
										if (dataAlsoFlag == 'Y' && docDataDefIndex > 0)
										{
											lookupStmt = con.prepareStatement("Select DataFieldName FROM  PDBGlobalindex A, PDBDataFieldsTable B  WHERE A.DataFieldIndex = B.DataFieldIndex And B.DataDefIndex = ? ORDER BY B.DatafieldIndex");
											lookupStmt.setInt(1, docDataDefIndex);
											reportRs = lookupStmt.executeQuery();
											if (reportRs != null)
											{
												while (reportRs.next())
												{
													String fieldName = reportRs.getString(1);
													fieldHeaders.append(reportRs.wasNull() ? "" : delimiter + "\"" + fieldName.trim() + "\"");
												}
											}
											reportRs.close();
											reportRs = null;
											lookupStmt.close();
											lookupStmt = null;
										}
										String headerLine = header + fieldHeaders.toString();
										reportFile.write(headerLine, 0, headerLine.length());
										reportFile.newLine();
										reportFile.newLine();
										reportFile.flush();
										reportHeaderFlag = false;
									}
									// Each row starts on a new line and every value is quoted; a
									// NULL leaves the cell empty.
									reportData.append("\n");
									String documentName = documentRs.getString(3);
									reportData.append(documentRs.wasNull() ? "" : "\"" + documentName.trim() + "\"");
									reportData.append(delimiter);
									lookupStmt = con.prepareStatement("SELECT UserName FROM PDBUser WHERE UserIndex = ?");
									lookupStmt.setInt(1, ownerIndex);
									reportRs = lookupStmt.executeQuery();
									String ownerName;
									if (reportRs != null && reportRs.next())
									{
										String userName = reportRs.getString(1);
										ownerName = reportRs.wasNull() ? "" : "\"" + userName.trim() + "\"";
										reportRs.close();
										reportRs = null;
									}
									else
									{
										ownerName = "";
									}
									reportData.append(ownerName);
									reportData.append(delimiter);
									lookupStmt.close();
									lookupStmt = null;
									Timestamp createdDateTime = documentRs.getTimestamp(4);
									// A NULL timestamp gives an empty cell; other values are
									// formatted with sdf.
									String createdDate = createdDateTime == null ? "" : sdf.format(new Date(createdDateTime.getTime()));
									reportData.append(documentRs.wasNull() ? "" : "\"" + createdDate.trim() + "\"");
									reportData.append(delimiter);
									Timestamp revisedDateTime = documentRs.getTimestamp(5);
									String revisedDate = revisedDateTime == null ? "" : sdf.format(new Date(revisedDateTime.getTime()));
									reportData.append(documentRs.wasNull() ? "" : "\"" + revisedDate.trim() + "\"");
									reportData.append(delimiter);
									Timestamp accessedDateTime = documentRs.getTimestamp(6);
									String accessedDate = accessedDateTime == null ? "" : sdf.format(new Date(accessedDateTime.getTime()));
									reportData.append(documentRs.wasNull() ? "" : "\"" + accessedDate.trim() + "\"");
									reportData.append(delimiter);
									// A NULL size reaches Long.valueOf as null and throws
									// NumberFormatException, ending the request with code -1012.
									String sizeInKB = getSizeInKB(documentRs.getString(12));
									reportData.append(documentRs.wasNull() ? "" : "\"" + sizeInKB.trim() + "\"");
									reportData.append(delimiter);
									String appName = documentRs.getString(23);
									reportData.append(documentRs.wasNull() ? "" : "\"" + appName.trim() + "\"");
									reportData.append(delimiter);
									String noOfPages = documentRs.getString(11);
									reportData.append(documentRs.wasNull() ? "" : "\"" + noOfPages.trim() + "\"");
									reportData.append(delimiter);
									String dataClassName;
									if (docDataDefIndex > 0)
									{
										lookupStmt = con.prepareStatement("SELECT DataDefName FROM PDBDataDefinition WHERE DataDefIndex = ?");
										lookupStmt.setInt(1, docDataDefIndex);
										reportRs = lookupStmt.executeQuery();
										if (reportRs != null && reportRs.next())
										{
											String dataDefName = reportRs.getString(1);
											dataClassName = reportRs.wasNull() ? "" : "\"" + dataDefName.trim() + "\"";
											reportRs.close();
											reportRs = null;
										}
										else
										{
											dataClassName = "";
										}
										lookupStmt.close();
										lookupStmt = null;
									}
									else
									{
										dataClassName = "";
									}
									reportData.append(dataClassName);
									reportData.append(delimiter);
									if (dataAlsoFlag == 'Y' && docDataDefIndex > 0)
									{
										dataTblStmt.setString(1, "D");
										dataTblStmt.setInt(2, Integer.parseInt(documentIndex));
										dataTblRs = dataTblStmt.executeQuery();
										boolean nextExists = false;
										if (dataTblRs != null)
										{
											nextExists = dataTblRs.next();
										}
										// Only the type token of each field is needed here; the
										// other seven tokens are skipped to stay aligned.
										StringTokenizer fieldTokens = new StringTokenizer(fieldInfoBuff.toString(), JTSConstant.Char22);
										int columnNo = 2;
										while (fieldTokens.hasMoreTokens())
										{
											fieldTokens.nextToken();
											fieldTokens.nextToken();
											char dataType = fieldTokens.nextToken().charAt(0);
											fieldTokens.nextToken();
											fieldTokens.nextToken();
											fieldTokens.nextToken();
											fieldTokens.nextToken();
											fieldTokens.nextToken();
											String fieldValue;
											if (nextExists)
											{
												if (dataType != 'D' && dataType != 'd')
												{
													String value = dataTblRs.getString(columnNo++);
													fieldValue = dataTblRs.wasNull() ? "" : "\"" + value.trim() + "\"";
												}
												else
												{
													// Date fields are read as dates and formatted with
													// sdf1; other types are trimmed text.
													java.sql.Date date = dataTblRs.getDate(columnNo++);
													fieldValue = dataTblRs.wasNull() ? "" : "\"" + sdf1.format(date) + "\"";
												}
											}
											else
											{
												fieldValue = "";
											}
											reportData.append(fieldValue);
											reportData.append(delimiter);
										}
										dataTblRs.close();
										dataTblRs = null;
									}
								}
								fetchedCnt++;
								// Stops once the requested number of documents is written.
								// Example: with 10 requested, the loop stops after the tenth.
								if (fetchedCnt > noOfRecordsToFetch - 1)
								{
									break;
								}
							}
							if (totalCountFlag == 'Y')
							{
								retXML.append(myGenerator.writeValueOf("DocumentCount", String.valueOf(totalDocumentCnt)));
							}
							else if (matchedCnt != 0)
							{
								// In batch mode, when fewer documents were written than requested,
								// the offset moves on by one batch and the loop runs again. A
								// short batch means no more rows exist, so the next pass only
								// writes the output. Example: 10 requested with batches of 22: a
								// full batch yielding 7 documents moves the offset to 22.
								matchedCnt = 0;
								if (!nameSearchFlag && noLimitFlag)
								{
									// Not enough documents yet: fetch the next batch
									if (fetchedCnt < noOfRecordsToFetch)
									{
										offset = offset + noOfRecordsToFetch * 2 + 2;
										if (batchRowCnt < noOfRecordsToFetch * 2 + 2)
										{
											searchDoneFlag = true;
										}
										// The rights statements are closed before the next pass,
										// which prepares them again.
										if (rightsStmt != null)
										{
											rightsStmt.close();
											rightsStmt = null;
										}
										if (selectLocOwnerStmt != null)
										{
											selectLocOwnerStmt.close();
											selectLocOwnerStmt = null;
										}
										continue;
									}
									// The whole batch was read, the next one tells if there are more records
									if (batchRowCnt == noOfRecordsToFetch * 2 + 2)
									{
										// The marker lies outside any real row count, so the
										// output step can tell this case apart.
										batchRowCnt = -2000;
									}
								}
							}
						}
						if (reportFlag != 'Y' && reportFlag != 'y')
						{
							retXML.append("</SearchResults>\n");
							if (totalCountFlag == 'N')
							{
								retXML.append(myGenerator.writeValueOf("NoOfRecordsFetched", fetchedCnt + ""));
								// A further candidate row in the current batch makes
								// TotalNoOfRecords one more than the number fetched, which signals
								// more hits. Example: 10 written with another row left gives 11.
								if (rs.next() && rs.getInt(1) != 0)
								{
									retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", fetchedCnt + 1 + ""));
								}
								else if (batchRowCnt == -2000)
								{
									sqlStmt.close();
									// The marker case: the current batch is exhausted, so the next
									// batch is read only to see whether a row exists.
									sqlStmt = con.prepareStatement(searchQuery.toString() + (offset + noOfRecordsToFetch * 2 + 2));
									rs.close();
									rs = null;
									setValues(sqlStmt, params);
									sqlStmt.execute();
									rs = sqlStmt.getResultSet();
									if (rs.next() && rs.getInt(1) != 0)
									{
										retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", fetchedCnt + 1 + ""));
									}
									else
									{
										retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", fetchedCnt + ""));
									}
								}
								else
								{
									retXML.append(myGenerator.writeValueOf("TotalNoOfRecords", fetchedCnt + ""));
								}
								String countFlagStr = "N";
								// MaximumHitCount goes out as 0, since countFlagStr is fixed at N.
								retXML.append(myGenerator.writeValueOf("MaximumHitCount", "0"));
								if (countFlagStr.equalsIgnoreCase("Y"))
								{
									StringBuffer countQuery = new StringBuffer(500);
									if (dataDefOnlyFlag != 'N')
									{
										countQuery.append(" SELECT COUNT(*) FROM DDT_" + dataDefIndex + " WHERE FoldDocFlag = 'D'");
									}
									else
									{
										countQuery.append("Select Count(*) ");
										countQuery.append(countFromStr);
										countQuery.append(whereStr);
										countQuery.append(unionStr);
									}
									sqlStmt = con.prepareStatement(countQuery.toString());
									rs.close();
									rs = null;
									sqlStmt.execute();
									rs = sqlStmt.getResultSet();
									if (rs != null && rs.next())
									{
										retXML.append(myGenerator.writeValueOf("MaximumHitCount", rs.getString(1)));
									}
								}
							}
							if (rs != null)
							{
								rs.close();
								rs = null;
							}
							break;
						}
						// In report mode the rows collected in reportData are written in one go
						// after the fetch; the reply carries the file name and the number written.
						reportFile.write(reportData.toString());
						reportFile.newLine();
						reportFile.flush();
						reportFile.close();
						retXML.append(myGenerator.writeValueOf("ReportFileName", reportFileName));
						retXML.append(myGenerator.writeValueOf("NoOfRecordsFetched", fetchedCnt + ""));
						break;
					}
				}
			}

			// Drop the temp tables
			if (folderTreeFlag)
				tempTableStatement.execute("DROP TABLE TempFolderTree");
			// These temporary tables, like TempFolderTree just above, last for the database
			// session, so they are dropped before the commit; otherwise the next request on the
			// same connection could not create them again.
			if (docTmpTblCreatedFlag)
				tempTableStatement.execute("DROP TABLE TempDocTable");
			if (tempSearchGliCreated)
				tempTableStatement.execute("DROP TABLE TEMPSEARCHGLI");
			retXML.append(myGenerator.closeOutputFile("NGOSearchDocumentExt"));
			if (sqlCode >= 0) 
			{
				// A search that passed the user check is logged through PRTGenerateLog with the
				// user, folderIndexForLog and the session id, and then committed; a negative check
				// code rolls back instead.
				sqlStmt = con.prepareStatement("SELECT PRTGenerateLog(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				sqlStmt.setInt(1, Integer.parseInt(userIndexString));
				sqlStmt.setNull(2, Types.VARCHAR);
				sqlStmt.setInt(3, 221);
				sqlStmt.setInt(4, folderIndexForLog);
				sqlStmt.setString(5, "F");
				sqlStmt.setNull(6, Types.VARCHAR);
				sqlStmt.setNull(7, Types.VARCHAR);
				sqlStmt.setInt(8, Integer.parseInt(sessionId));
				sqlStmt.setNull(9, Types.VARCHAR);
				sqlStmt.setNull(10, Types.VARCHAR);
				sqlStmt.setString(11, "F");
				sqlStmt.setNull(12, Types.VARCHAR);
				sqlStmt.setInt(13, -1);
				sqlStmt.setNull(14, Types.CHAR);
				sqlStmt.setNull(15, Types.VARCHAR);
				sqlStmt.execute();
				sqlStmt.close();
				sqlStmt = null;
				con.commit();
			}
			else
			{
				con.rollback();
			}
		}
		catch (SQLException sqle)
		{
			// Each kind of failure maps to its own code; the finally block rolls back and throws a
			// JTSException with it.
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errCode = -1003;
			errString = sqle.getMessage();
		} 
		catch (NumberFormatException nfe) 
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errCode = -1012;
			errString = nfe.getMessage();
		} 
		catch (NullPointerException npe) 
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			errCode = -1001;
			errString = npe.getMessage();
		} 
		catch (Exception e) 
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errString = e.getMessage();
		} 
		catch (Error ee) 
		{
			DatabaseTransactionServer.errorlog.debug("", ee);
			errCode = -1000;
			errString = ee.getMessage();
		} 
		finally 
		{
			try 
			{
				// All handles are closed here whether or not the request failed; a failure while
				// closing is only logged.
				if (dataDefCriteriaRs != null)
					dataDefCriteriaRs.close();
				if (globalIndexRs != null)
					globalIndexRs.close();
				if (dataTblRs != null)
					dataTblRs.close();
				if (lookupRs != null)
					lookupRs.close();
				if (dataClassRightsRs != null)
					dataClassRightsRs.close();
				if (rightsRs != null)
					rightsRs.close();
				if (folderRs != null)
					folderRs.close();
				if (rs != null)
					rs.close();
				if (reportRs != null)
					reportRs.close();
				if (documentRs != null)
					documentRs.close();
				if (folderStatusRs != null)
					folderStatusRs.close();
				if (auxRs != null)
					auxRs.close();
				if (documentDetailRs != null)
					documentDetailRs.close();
				if (dataDefTypeRs != null)
					dataDefTypeRs.close();
				if (globalIndexStmt != null)
					globalIndexStmt.close();
				if (dataTblStmt != null)
					dataTblStmt.close();
				if (selectLocOwnerStmt != null)
					selectLocOwnerStmt.close();
				if (dataClassRightsStmt != null)
					dataClassRightsStmt.close();
				if (rightsStmt != null)
					rightsStmt.close();
				if (sqlStmt != null)
					sqlStmt.close();
				if (selectDocumentStmt != null)
					selectDocumentStmt.close();
				if (folderStatusStmt != null)
					folderStatusStmt.close();
				if (lookupStmt != null)
					lookupStmt.close();
				if (documentDetailStmt != null)
					documentDetailStmt.close();
				if (dataDefTypeStmt != null)
					dataDefTypeStmt.close();
				if (tempTableStatement != null)
					tempTableStatement.close();
				if (reportFile != null)
					reportFile.close();
			} 
			catch (Exception e) 
			{
				DatabaseTransactionServer.errorlog.debug("", e);
			}

			// The JTSException thrown here takes the place of the return. With no error the built
			// XML is returned, which includes the early returns above.
			if (errCode != 0)
			{
				try 
				{
					con.rollback();
				} 
				catch (Exception e) 
				{
					DatabaseTransactionServer.errorlog.debug("", e);
				}
				throw new JTSException(errCode, errString);
			}
			return retXML.toString();
		}
	}
	
	
	/**
	 * Replaces each occurrence of pattern, resuming after the inserted text so the replacement is
	 * never matched again. The tail is taken from s + 1, so pattern must be one character, as in
	 * every call here. Example: "a'b'" with "''" gives "a''b''". Any exception is swallowed, and
	 * the string is returned as far as it was replaced.
	 */
	public static String replaceString(String str, String pattern, String replace) 
	{
		int s = 0;

	    try
	    {
    		for (s = str.indexOf(pattern); (s != -1); s = str.indexOf(pattern, s + replace.length())) 
	        {
     			StringBuffer result = new StringBuffer(str.substring(0, s));
	            result.append(replace);
	            result.append(str.substring(s + 1));
	            str = result.toString();
	        }
    	} catch (Exception e1) {};
	    return str;
	}
	
	 
	/**
	 * Builds an inline condition. Quotes are doubled, and with * or ?, the characters % and _ are
	 * escaped with '/' before * becomes % and ? becomes _. Example: "ab*" gives " LIKE 'AB%'
	 * ESCAPE '/'", and "o'k" gives " = 'O''K'".
	 */
	public static String processSearchString(String value)
	{
		String dbValue = "";
		// Escape single quotes
		
		String in = replaceString(value, "'", "''");
		
		if ((in.indexOf("*") > -1) || (in.indexOf("?") > -1)) 
		{
			// Escape the literal SQL wildcards '%' and '_'
			
			in = replaceString(in, "%", "/%");
			in = replaceString(in, "_", "/_");
			
			// Convert '?' to '_' - matches one character
			
			in = replaceString(in, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			in = replaceString(in, "*", "%");
			dbValue = " LIKE '" + in.toUpperCase().trim() + "' ESCAPE '/'";
		}
		else dbValue = " = '" + in.toUpperCase().trim() + "'";
		
		return dbValue;
		
	}
	
	
	/**
	 * Same conversion, but the upper-cased text goes into param as VARCHAR and the condition holds
	 * one placeholder for the caller to bind. Example: "j?n" gives " LIKE ? ESCAPE '/'" with value
	 * "J_N".
	 */
	public static String processSearchString(String value, Param param)
	{
		String dbValue = "";
		// The value is bound as a parameter, so single quotes stay as they are
		
		String in = value;
		
		if ((in.indexOf("*") > -1) || (in.indexOf("?") > -1)) 
		{
			// Escape the literal SQL wildcards '%' and '_'
			
			in = replaceString(in, "%", "/%"); 
			in = replaceString(in, "_", "/_");
			
			// Convert '?' to '_' - matches one character
			
			in = replaceString(in, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			in = replaceString(in, "*", "%");
			param.type = Types.VARCHAR;
			param.value = in.toUpperCase().trim();
			dbValue = " LIKE ? ESCAPE '/'";
		}
		else 
		{
			param.type = Types.VARCHAR;
			param.value = in.toUpperCase().trim();
			dbValue = " = ? ";
		}
		
		return dbValue;
		
	}
	
	
	/**
	 * Same as the Param version, but appends a new VARCHAR Param to plist, so the bind lands in
	 * the shared list in placeholder order.
	 */
	public String processSearchString(String value, ArrayList<Param> plist)
	{
		String dbValue = "";
		// The value is bound as a parameter, so single quotes stay as they are
		
		String in = value;
		
		if ((in.indexOf("*") > -1) || (in.indexOf("?") > -1)) 
		{
			// Escape the literal SQL wildcards '%' and '_'
			
			in = replaceString(in, "%", "/%"); 
			in = replaceString(in, "_", "/_");
			
			// Convert '?' to '_' - matches one character
			
			in = replaceString(in, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			in = replaceString(in, "*", "%");
			plist.add(new Param(Types.VARCHAR, in.toUpperCase().trim()));
			dbValue = " LIKE ? ESCAPE '/'";
		}
		else 
		{
			plist.add(new Param(Types.VARCHAR, in.toUpperCase().trim()));
			dbValue = " = ? ";
		}
		
		return dbValue;
		
	}
	
	
	/**
	 * Inline condition; without wildcards the value is padded with blanks up to iLength before
	 * upper-casing. Example: "ab" with 4 gives " = 'AB  '". The wildcard branch does not pad.
	 */
	public String processSearchString(String value, int iLength)
	{
		String dbValue = "";
		// Escape single quotes
		
		if ((value.indexOf("*") > -1) || (value.indexOf("?") > -1)) 
		{
			String in = replaceString(value, "'", "''");
			// Escape the literal SQL wildcards '%' and '_'
			in = replaceString(in, "%", "/%"); 
			in = replaceString(in, "_", "/_");
			
			// Convert '?' to '_' - matches one character
			
			in = replaceString(in, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			in = replaceString(in, "*", "%");
			dbValue = " LIKE '" + in.toUpperCase().trim() + "' ESCAPE '/'";
		}
		else 
		{
			String in = replaceString(value, "'", "''");
			int iVal = in.length();
			// Pad with blanks up to the requested length
			while(iVal++ < iLength)
				in += " ";
			dbValue = " = '" + in.toUpperCase() + "'";
		}
		
		return dbValue;
		
	}
	
	
	/**
	 * Inline condition on field. A leading * gives a plain LIKE, and no wildcard gives equality
	 * with the value as given. Otherwise the part before the first wildcard becomes a range plus
	 * the LIKE. Example: "ABC*" on Upper(Name) gives ">= 'ABC' AND < 'ABD' AND LIKE 'ABC%'". A
	 * value starting with ? falls through every branch and returns " (1 = 1) ".
	 */
	public String processSearchString(Connection con, String value, String field)
	{
		int firstMatch = 0;
		int minTildePos = 0;
		int i = 0;
		String prefixSearch = null;
		String andClause = null;
		String finalString = null;
		
		firstMatch = value.indexOf("*");
		minTildePos = value.indexOf("?");
		i = value.length();
		
		if ((firstMatch == 0) && (( i> 0))) 
		{
			// Escape the literal SQL wildcards '%' and '_'
     		
			andClause = replaceString(value, "'", "''"); 
			andClause = replaceString(andClause, "%", "/%"); 
			andClause = replaceString(andClause, "_", "/_");
			
	        // Convert '?' to '_' - matches one character
			
			andClause = replaceString(andClause, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			andClause = replaceString(andClause, "*", "%");
			andClause = field + " LIKE '" + andClause.toUpperCase().trim() + "' ESCAPE '/'";
			return andClause;
		}

	    if ((firstMatch <= -1) && (minTildePos <= -1))
	    {
	        value = replaceString(value, "'", "''");
	    	return (field + " = '" + value + "'");
	    }

	    // Picks the earlier of the two wildcard positions as the end of the literal prefix.
	    if (firstMatch == -1)
	      firstMatch = minTildePos;
	    else if (minTildePos == -1)
	      firstMatch = firstMatch;
	    else if (minTildePos < firstMatch)
	      firstMatch = minTildePos;
	    else {
	      firstMatch = firstMatch;
	    }

	    if (firstMatch > 0) 
	    {
	        i = firstMatch;

	        prefixSearch = value.substring(0, i);
	        String upperPrefix = value.substring(0, i - 1);
	    	andClause = replaceString(value, "'", "''");
	        
	    	// Escape the literal SQL wildcards '%' and '_'
	    	andClause = replaceString(andClause, "%", "/%");
	    	andClause = replaceString(andClause, "_", "/_");

	        // Convert '?' to '_' - matches one character
	        andClause = replaceString(andClause, "?", "_");

	        // Convert '*' to '%' - matches any number of characters
	        andClause = replaceString(andClause, "*", "%");
	        
	        // Construct a range query for the prefixed matching
	        
	        char lastChar = prefixSearch.charAt(prefixSearch.length() - 1);
	        // The upper bound is the prefix with its last character moved to the next code.
	        // Example: prefix "ABC" gives "ABD".
	        lastChar = (char) (lastChar + '\001');
	        
	        finalString = field + " >= '" + replaceString(prefixSearch, "'", "''") + "'" +
	        	" AND " + field + " < '" + replaceString(upperPrefix + lastChar, "'", "''") + "'" +
	        	" AND " + field + " LIKE " + "'" + andClause.toUpperCase().trim() + "' ESCAPE '/'";
	    	return finalString;

	    }
	    
	    return " (1 = 1) ";
	}
	
	
	/**
	 * Bound version used for Name. The cases are the same, but every value goes into plist in
	 * placeholder order: the prefix case adds three binds, equality and a leading * one each, and
	 * "(1 = 1)" none. Values are not upper-cased here, so the Name caller upper-cases first.
	 * Example: "AB?D" binds "AB", "AC" and "AB_D".
	 */
	public String processSearchString(Connection con, String value, String field, ArrayList<Param> plist)
	{
		int firstMatch = 0;
		int minTildePos = 0;
		int i = 0;
		String prefixSearch = null;
		String andClause = null;
		String finalString = null;
		
		firstMatch = value.indexOf("*");
		minTildePos = value.indexOf("?");
		i = value.length();
		
		if ((firstMatch == 0) && (( i> 0))) 
		{
			// Escape the literal SQL wildcards '%' and '_'
     		
			andClause = replaceString(value, "%", "/%"); 
			andClause = replaceString(andClause, "_", "/_");
			
	        // Convert '?' to '_' - matches one character
			
			andClause = replaceString(andClause, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			andClause = replaceString(andClause, "*", "%");
			plist.add(new Param(Types.VARCHAR, andClause.trim()));
			finalString = field + " LIKE ? ESCAPE '/'";
			return finalString;
		}

	    if ((firstMatch <= -1) && (minTildePos <= -1))
	    {
	        plist.add(new Param(Types.VARCHAR, value));
	    	return (field + " = ?");
	    }

	    if (firstMatch == -1)
	      firstMatch = minTildePos;
	    else if (minTildePos == -1)
	      firstMatch = firstMatch;
	    else if (minTildePos < firstMatch)
	      firstMatch = minTildePos;
	    else {
	      firstMatch = firstMatch;
	    }

	    if (firstMatch > 0) 
	    {
	        i = firstMatch;

	        prefixSearch = value.substring(0, i);
	        String upperPrefix = value.substring(0, i - 1);
	        
	    	// Escape the literal SQL wildcards '%' and '_'
	    	andClause = replaceString(value, "%", "/%");
	    	andClause = replaceString(andClause, "_", "/_");

	        // Convert '?' to '_' - matches one character
	        andClause = replaceString(andClause, "?", "_");

	        // Convert '*' to '%' - matches any number of characters
	        andClause = replaceString(andClause, "*", "%");
	        
	        // Construct a range query for the prefixed matching
	        
	        char lastChar = prefixSearch.charAt(prefixSearch.length() - 1);
	        lastChar = (char) (lastChar + '\001');
	        
	        plist.add(new Param(Types.VARCHAR, prefixSearch));
	        plist.add(new Param(Types.VARCHAR, upperPrefix + lastChar));
	        plist.add(new Param(Types.VARCHAR, andClause.trim()));
	        
	        finalString = field + " >= ?" +
	        	" AND " + field + " < ?" +
	        	" AND " + field + " LIKE ? ESCAPE '/'";
	    	return finalString;

	    }
	    
	    return " (1 = 1) ";
	}
	
	
	/**
	 * Static inline variant without the leading-* branch: a value starting with * or ? ends with "
	 * (1 = 1) ", and the LIKE pattern keeps its case.
	 */
	public static String processSearchString(Connection con, String value, String field, int iLen)
	{
		int firstMatch = 0;
		int minTildePos = 0;
		int i = 0;
		String prefixSearch = null;
		String andClause = null;
		String finalString = null;
		
		firstMatch = value.indexOf("*");
		minTildePos = value.indexOf("?");

	    if ((firstMatch <= -1) && (minTildePos <= -1))
	    {
	        value = replaceString(value, "'", "''");
	    	return (field + " = '" + value + "'");
	    }

	    if (firstMatch == -1)
	      firstMatch = minTildePos;
	    else if (minTildePos == -1)
	      firstMatch = firstMatch;
	    else if (minTildePos < firstMatch)
	      firstMatch = minTildePos;
	    else {
	      firstMatch = firstMatch;
	    }

	    if (firstMatch > 0) 
	    {
	        i = firstMatch;

	        prefixSearch = value.substring(0, i);
	        String upperPrefix = value.substring(0, i - 1);
	    	andClause = replaceString(value, "'", "''");
	        
	    	// Escape the literal SQL wildcards '%' and '_'
	    	andClause = replaceString(andClause, "%", "/%");
	    	andClause = replaceString(andClause, "_", "/_");

	        // Convert '?' to '_' - matches one character
	        andClause = replaceString(andClause, "?", "_");

	        // Convert '*' to '%' - matches any number of characters
	        andClause = replaceString(andClause, "*", "%");
	        
	        // Construct a range query for the prefixed matching
	        
	        char lastChar = prefixSearch.charAt(prefixSearch.length() - 1);
	        lastChar = (char) (lastChar + '\001');
	        
	        finalString = field + " >= '" + replaceString(prefixSearch, "'", "''") + "'" +
	        	" AND " + field + " < '" + replaceString(upperPrefix + lastChar, "'", "''") + "'" +
	        	" AND " + field + " LIKE '" + andClause.trim() + "' ESCAPE '/'";
	    	return finalString;

	    }
	    
	    return " (1 = 1) ";
	}
	
	
	/**
	 * Converts bytes to whole kilobytes, rounding up. Example: 1500 gives "2 KB", 2048 gives "2
	 * KB", and 0 gives "0KB". Null or non-numeric input throws NumberFormatException.
	 */
	public String getSizeInKB(String size)
	{
		String sizeInKB = "";
		long sizeInLong = Long.valueOf(size);
		
		if(sizeInLong == 0)
		{
			sizeInKB = "0";
			sizeInKB = sizeInKB+"KB";
		}
		else
		{
			long sizeInKBinLong = sizeInLong/1024;
			long remainder = sizeInLong%1024;
			if(remainder > 0)
			{
				sizeInKBinLong = sizeInKBinLong+1;
				sizeInKB = String.valueOf(sizeInKBinLong);
				sizeInKB = sizeInKB+" KB";
			}
			else 
			{
				sizeInKB = String.valueOf(sizeInKBinLong);
				sizeInKB = sizeInKB+" KB";
			}
		}
		return sizeInKB;	
	}

	
	
	/**
	 * Binds the params in list order to positions 1, 2 and so on. Integer values are parsed, a
	 * null VARCHAR binds a CHAR-typed NULL, and timestamps are parsed with yyyy-MM-dd hh:mm:ss in
	 * the default time zone and bound with that calendar.
	 */
	public void setValues(PreparedStatement ps, ArrayList plist) throws Exception
	{
		Date dt;
		Timestamp ts;
		java.sql.Date dtt;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		
		Calendar cal;
  		
		int i = 0;

		ts = new Timestamp(0);
		dtt = new java.sql.Date(0);

     	for (Param pobj : (ArrayList<Param>) plist)
		{
    		switch (pobj.type)
    		{
    			case Types.INTEGER:
    				if (pobj.value == null) ps.setNull(i + 1, Types.INTEGER);
    				else ps.setInt(i + 1, Integer.parseInt(pobj.value));
    				break;

    		    case Types.VARCHAR:
    		    	if (pobj.value == null) ps.setNull(i + 1, Types.CHAR);
    		    	else ps.setString(i + 1, pobj.value);
    		    	break;

    		    case Types.TIMESTAMP:
    	    		if (pobj.value == null) ps.setNull(i + 1, Types.TIMESTAMP);
    	    		else
    	    		{
    	    			dt = sdf.parse(pobj.value);
    						
    	    			cal = Calendar.getInstance();
    	    			cal.setTime(dt);
    					
    	    			ts = new Timestamp(cal.getTimeInMillis());
    	     			ps.setTimestamp(i + 1, ts, cal);
    	    		}
    	    		break;

    		}
    		i++;
    	}
    }
	
}
