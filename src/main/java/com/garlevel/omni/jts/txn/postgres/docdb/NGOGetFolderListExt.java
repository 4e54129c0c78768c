/*
 * Lists the sub-folders of one folder that the calling user may see, one page at a time, and
 * returns them as XML. The request values are first passed to the stored function
 * PRTGetFolderContentList2, whose delimited reply gives the status and the rights context. A paged
 * query over PDBFolder joined with PDBUser is then built, with a continuation condition taken from
 * the last row of the previous page. Rows are read in chunks through LIMIT/OFFSET, filtered by
 * folder type and computed rights, and written with owner, lock, finalizer, child-presence and
 * data definition details. setValues binds the collected Param list by position, so the list order
 * must match the order of the '?' placeholders in the query text.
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
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Returns the sub-folders of a folder that the calling user may see, page by page,
 * optionally together with the values of their data definition fields.
 */
public class NGOGetFolderListExt extends NGOServerInterface {

    /**
     * Runs the whole request in one transaction on the given connection and returns the XML text.
     * Any failure is turned into a JTSException: -1003 for SQL errors, -1012 for number parsing,
     * -1001 for null pointers and -1000 for anything else. On success, every statement prepared
     * here has been closed before the method returns.
     */
    public String execute(Connection con, XMLParser objXMLParser, XMLGenerator objXMLGen) throws JTSException {
        int rc = 0;
        int returnCode = 0;
        String errMsg = null;
        StringBuffer outputXML = null;
        PreparedStatement prepUserRights = null;
        PreparedStatement prepSharedRights = null;
        PreparedStatement prepRights = null;
        PreparedStatement prepObjDefName = null;
        PreparedStatement prepPickListRights = null;
        PreparedStatement prepGetInfo = null;
        PreparedStatement prepCheck = null;
        PreparedStatement prepFolderContentCheck = null;
        PreparedStatement prepIndexValue = null;
        PreparedStatement prepDataFieldInfo = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        ResultSet listResultSet = null;
        ResultSet rsIndexValue = null;
        PreparedStatement prepGetFolderList = null;
        PreparedStatement prepFolderList = null;
        ArrayList<Param> paramList = null;

        try {
            // With auto-commit off, the stored function call and every query below share one
            // transaction. The commit or rollback after the XML is built then decides the outcome
            // of all of them together.
            con.setAutoCommit(false);
            // The 13 placeholders are bound in order below. Each optional request value that is
            // empty is bound as SQL NULL, except the previous index, which is sent as 0.
            prepGetFolderList = con.prepareStatement("select PRTGetFolderContentList2(?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // UserDBId is required: an empty or non-numeric value makes parseInt throw, and the
            // request ends with code -1012.
            prepGetFolderList.setInt(1, Integer.parseInt(objXMLParser.getValueOf("UserDBId")));
            prepGetFolderList.setString(2, DatabaseTransactionServer.hostName);
            String tempStr = objXMLParser.getValueOf("CurrentDateTime");
            if (tempStr.equals(""))
                prepGetFolderList.setNull(3, Types.CHAR);
            else
                prepGetFolderList.setString(3, tempStr);
            // dataAlso keeps the first character of the trimmed flag. Only an uppercase 'Y' later
            // adds field values, while the stored function receives the whole trimmed string.
            char dataAlso = '\0';
            tempStr = objXMLParser.getValueOf("DataAlsoFlag");
            if (tempStr.equals(""))
                dataAlso = '\0';
            else
                dataAlso = tempStr.trim().charAt(0);
            if (dataAlso != '\0')
                prepGetFolderList.setString(4, tempStr.trim());
            else
                prepGetFolderList.setNull(4, Types.CHAR);
            // FolderIndex is required. It is sent to the stored function and also used as the
            // ParentFolderIndex filter of the listing query, and the values 3, 4 and 5 switch that
            // query to index-only ordering.
            int folderIndex = Integer.parseInt(objXMLParser.getValueOf("FolderIndex"));
            prepGetFolderList.setInt(5, folderIndex);
            tempStr = objXMLParser.getValueOf("RecursiveFlag");
            if (!tempStr.equals(""))
                prepGetFolderList.setString(6, tempStr.trim());
            else
                prepGetFolderList.setNull(6, Types.CHAR);
            tempStr = objXMLParser.getValueOf("PreviousIndex");
            // A previous index of 0, or an absent one, means the first page. A positive value
            // turns on the continuation condition in the ordered query branches below.
            int previousIndex = tempStr.equals("") ? 0 : Integer.parseInt(tempStr);
            if (previousIndex != 0)
                prepGetFolderList.setInt(7, previousIndex);
            else
                prepGetFolderList.setInt(7, 0);
            // lastSortField carries the sort key of the last row on the previous page. Only the
            // name, owner and revised-time orderings use it, and only when previousIndex is
            // positive.
            String lastSortField = objXMLParser.getValueOf("LastSortField");
            if (!lastSortField.equals(""))
                prepGetFolderList.setString(8, lastSortField);
            else
                prepGetFolderList.setNull(8, Types.CHAR);
            tempStr = objXMLParser.getValueOf("OrderBy");
            // The OrderBy values are: 1 sorts by folder index, 2 by upper-cased name, 3 by owner
            // user name then index, and 4 by revised time then index. Any other value, including
            // 0, orders by folder index with no continuation condition.
            int orderBy = tempStr.equals("") ? 0 : Integer.parseInt(tempStr);
            if (orderBy != 0)
                prepGetFolderList.setInt(9, orderBy);
            else
                prepGetFolderList.setNull(9, Types.INTEGER);
            // A sort order whose first character is 'D' or 'd' gives DESC with a "<" continuation
            // comparison. Any other value, or none, gives ASC with ">".
            char sortOrder = '\0';
            tempStr = objXMLParser.getValueOf("SortOrder");
            if (tempStr.equals(""))
                sortOrder = '\0';
            else
                sortOrder = tempStr.trim().charAt(0);
            if (!tempStr.equals(""))
                prepGetFolderList.setString(10, tempStr.trim());
            else
                prepGetFolderList.setNull(10, Types.CHAR);
            tempStr = objXMLParser.getValueOf("NoOfRecordsToFetch");
            // The page size is capped at the server batch size. For example, with a batch size of
            // 100, a request for 250 gives 100, a request for 20 gives 20, and no request gives
            // 100.
            int recToFetch = DatabaseTransactionServer.batchSize;
            if (!tempStr.equals("")) {
                int requested = Integer.parseInt(tempStr);
                recToFetch = requested < DatabaseTransactionServer.batchSize ? requested
                        : DatabaseTransactionServer.batchSize;
            }
            prepGetFolderList.setShort(11, (short) recToFetch);
            // When an access type is given, its first character also filters the listing query on
            // AccessType. The stored function still gets the full trimmed string.
            char accessType = '\0';
            tempStr = objXMLParser.getValueOf("AccessType");
            if (tempStr.equals(""))
                accessType = '\0';
            else
                accessType = tempStr.trim().charAt(0);
            if (!tempStr.equals(""))
                prepGetFolderList.setString(12, tempStr.trim());
            else
                prepGetFolderList.setNull(12, Types.CHAR);
            // The folder type filter is applied in Java to each row. With no type given, every row
            // except type 'A' is kept; 'B' keeps every type; any other value keeps only rows of
            // that exact type.
            char folderType = '\0';
            tempStr = objXMLParser.getValueOf("FolderType");
            if (tempStr.equals(""))
                folderType = '\0';
            else
                folderType = tempStr.trim().charAt(0);
            if (!tempStr.equals(""))
                prepGetFolderList.setString(13, tempStr.trim());
            else
                prepGetFolderList.setNull(13, Types.CHAR);
            // CountFlag defaults to 'Y' and its first character is taken untrimmed. Only 'Y'
            // prepares and runs the child-folder and folder-content existence checks.
            char countCheckCall = 'Y';
            tempStr = objXMLParser.getValueOf("CountFlag");
            if (tempStr.equals(""))
                countCheckCall = 'Y';
            else
                countCheckCall = tempStr.charAt(0);
            prepGetFolderList.execute();
            // rc starts at -1, so a missing or empty reply from the stored function leaves rc
            // negative. The transaction is then rolled back and the XML carries no Status.
            rc = -1;
            outputXML = new StringBuffer(500);
            // The opening element is written first, and the matching close is appended later
            // whatever the status.
            outputXML.append(objXMLGen.createOutputFile("NGOGetFolderListExt"));
            rs = prepGetFolderList.getResultSet();
            if (rs != null && rs.next()) {
                tempStr = rs.getString(1);
                rs.close();
                if (!tempStr.equals("")) {
                    // The reply is split on the JTSConstant.Char255 delimiter. Its tokens are read
                    // in this order: status code, check mode, parent folder rights, one skipped
                    // token, the folder index reported back, the user index, and the user-access
                    // flag.
                    StringTokenizer strTokens = new StringTokenizer(tempStr, JTSConstant.Char255);
                    rc = Integer.parseInt(strTokens.nextToken().trim());
                    // Codes -50112 and 0 are both reported as Status 0; other codes also carry the
                    // message from JTSDBError. A negative code skips the listing and causes a
                    // rollback. A positive non-zero code is reported, yet still lists and commits.
                    if (rc == -50112 || rc == 0)
                        outputXML.append(objXMLGen.writeValueOf("Status", "0"));
                    else {
                        outputXML.append(objXMLGen.writeValueOf("Status", String.valueOf(rc)));
                        outputXML.append(objXMLGen.writeValueOf("Error", JTSDBError.getMessage(rc)));
                    }
                    if (rc >= 0) {
                        // whatToCheck chooses how rights are worked out per row. 0 gives full
                        // rights to every row and 1 gives the parent folder rights to rows that
                        // are not owned. Only 2 also runs the data-definition and pick-list
                        // checks.
                        int whatToCheck = Integer.parseInt(strTokens.nextToken().trim());
                        String parentFolderRights = strTokens.nextToken().trim();
                        strTokens.nextToken();
                        int returnFolderIndex = Integer.parseInt(strTokens.nextToken().trim());
                        int userIndex = Integer.parseInt(strTokens.nextToken().trim());
                        // toCheckUserAccess 'Y' gives every row full rights and skips the extra
                        // checks. 'N' restricts the listings of folders 3, 4 and 5 to folders the
                        // user owns.
                        char toCheckUserAccess = strTokens.nextToken().trim().charAt(0);
                        String strSortOrder = null;
                        String strIndxSortCompare = null;
                        // paramList collects bind values in the same order as their '?' marks are
                        // appended to query. setValues binds them by list position.
                        paramList = new ArrayList<Param>(1);
                        StringBuffer query = new StringBuffer(250);
                        if (sortOrder == 'D' || sortOrder == 'd') {
                            strSortOrder = " DESC ";
                            strIndxSortCompare = " < ";
                        } else {
                            strSortOrder = " ASC ";
                            strIndxSortCompare = " > ";
                        }
                        // The rs1 getters below read by column position, so adding or moving a
                        // column here shifts every index after it. Column 15 turns the text before
                        // '#' in LockByUser into a number.
                        query.append("SELECT\tFolderIndex, DataDefinitionIndex, AccessType, Owner, ACL, ACLMoreFlag, FolderType, ParentFolderIndex, Name, A.CreatedDatetime, " +
									 "RevisedDateTime, AccessedDateTime, ImageVolumeIndex, FolderLock, to_number( trim(substr(LockByUser,1,strpos(LockByUser,'#')-1)), '9999999999'), " + 
									 "Location, A.DeletedDateTime, EnableVersion, A.ExpiryDateTime, A.Comment, UseFulData, FinalizedFlag, FinalizedDateTime, " + 
									 "FinalizedBy, EnableFTS, UserName FROM PDBFolder A, PDBUser B WHERE ParentFolderIndex = ? AND A.Owner = B.UserIndex ");
                        // The parent folder index is always the first bind value, matching the
                        // first placeholder.
                        paramList.add(new Param(java.sql.Types.INTEGER, String.valueOf(folderIndex)));
						if (accessType != '\0') {
							query.append(" AND AccessType = ? ");
							paramList.add(new Param(java.sql.Types.VARCHAR,String.valueOf(accessType)));
						}
						// Cabinet folders are not paged by sort field and are ordered by index only
						if (folderIndex == 3
								|| folderIndex == 4
								|| folderIndex == 5) {
							// With user access not pre-granted, these folders are listed only when
							// owned by the calling user.
							if (toCheckUserAccess == 'N') {
								query.append(" AND Owner = ? ");
								paramList.add(new Param(Types.INTEGER, String.valueOf(userIndex)));
							}
							query.append(" ORDER BY FolderIndex ");
						} else if (orderBy == 1) {
                            // Continuation by index. For example, an ascending request whose
                            // previous page ended at index 57 adds "AND FolderIndex > 57", so the
                            // next page starts after it.
                            if (previousIndex > 0) {
                                query.append(" AND FolderIndex ");
                                query.append(strIndxSortCompare);
                                query.append(" ? ");
                                paramList.add(new Param(java.sql.Types.INTEGER, String.valueOf(previousIndex)));
                            }
							query.append(" ORDER BY FolderIndex " + strSortOrder);
                        } else if (orderBy == 2) {
                            // Continuation by name compares upper-cased names against the
                            // upper-cased last sort value, so the comparison ignores case just as
                            // the ORDER BY does.
                            if (previousIndex > 0) {
                                query.append(" AND UPPER(Name) ");
                                query.append(strIndxSortCompare);
                                query.append(" ? ");
                                paramList.add(new Param(Types.VARCHAR, lastSortField.trim().toUpperCase()));
                            }
							query.append(" ORDER BY UPPER(Name) " + strSortOrder);
                        } else if (orderBy == 3) {
                            if (previousIndex > 0) {
                            	// Continuation by owner name and index: rows with the same owner
                            	// name and an index beyond the previous one, or rows with an owner
                            	// name beyond the last. The three bind values are added as name,
                            	// index, name to match the placeholders.
                            	query.append(" AND ((UPPER(B.UserName) =  ? AND A.FolderIndex ");
                                query.append(strIndxSortCompare);
                                query.append(" ? ");
								query.append(") OR UPPER(B.UserName) ");
								query.append(strIndxSortCompare);
								query.append(" ? )");								
								paramList.add(new Param(Types.VARCHAR, lastSortField.trim().toUpperCase()));
								paramList.add(new Param(java.sql.Types.INTEGER, String.valueOf(previousIndex)));
								paramList.add(new Param(Types.VARCHAR, lastSortField.trim().toUpperCase()));
                            }
							query.append(" ORDER BY UPPER(B.UserName) " + strSortOrder + " , A.FolderIndex " + strSortOrder);
                        } else if (orderBy == 4) {
                            if (previousIndex > 0) {
                                // Any text from the first '.' onward is dropped from the last
                                // revised time, leaving the "yyyy-MM-dd HH:mm:ss" form that
                                // setValues parses for TIMESTAMP parameters.
                                int indx = lastSortField.indexOf(".");
                                if (indx > 0) {
                                    lastSortField = lastSortField.substring(0, indx);
                                }
                                // This uses the same two-key continuation as the owner ordering,
                                // with revised time in place of the owner name, and binds time,
                                // index, time in that order.
                                query.append(" AND ((A.RevisedDateTime =  ? AND A.FolderIndex ");
                                query.append(strIndxSortCompare);
                                query.append(" ? ");
								query.append(") OR A.RevisedDateTime ");
								query.append(strIndxSortCompare);
								query.append(" ? ) ");								
								paramList.add(new Param(java.sql.Types.TIMESTAMP, lastSortField));
								paramList.add(new Param(java.sql.Types.INTEGER, String.valueOf(previousIndex)));
								paramList.add(new Param(java.sql.Types.TIMESTAMP, lastSortField));
                            }
							query.append(" ORDER BY A.RevisedDateTime " + strSortOrder + " , A.FolderIndex " + strSortOrder);
                        } else {
                            // No PreviousIndex condition is added here, so each call lists from
                            // the first matching row.
                            query.append(" ORDER BY FolderIndex ");
                        }
                        // skipWhileFlag ends the chunk loop. noOfRecordToFetch counts visible
                        // rows, including one past the page; noOfRecordFetched counts rows
                        // written; queryLimitCount is the OFFSET. Chunks are twice the page size
                        // to leave room for rows that are filtered out.
                        boolean skipWhileFlag = false;
                        outputXML.append("<Folders>\n");
                        int noOfRecordToFetch = 0;
                        int noOfRecordFetched = 0;
                        int queryLimitCount = 0;
						int chunkSize = 2 * recToFetch;
                        // These lookup statements are prepared once and reused for every row, with
                        // clearParameters before each new set of bind values.
                        prepUserRights = con.prepareStatement("SELECT PRTGetUserRightsFromCatche(?,?,?)");
                        prepSharedRights = con.prepareStatement("SELECT PRTGetUserSharedRights(?,?,?,?,?)");
                        prepRights = con.prepareStatement("SELECT PRTGetRights2(?,?,?,?,?,?,?)");
                        prepPickListRights = con.prepareStatement("SELECT PRTGetPickListRights(?,?,?)");
                        prepGetInfo = con.prepareStatement(" SELECT UserName, PersonalName, FamilyName FROM PDBUser WHERE UserIndex = ? ");
                        prepObjDefName = con.prepareStatement("SELECT DataDefName FROM PDBDataDefinition WHERE DataDefIndex = ? ");
                        // The two existence checks are prepared only when the count flag is 'Y',
                        // which is also the only case that uses them.
                        if (countCheckCall == 'Y') {
                            prepCheck = con.prepareStatement(" SELECT 1 FROM PDBFolder WHERE ParentFolderIndex = ? limit 1");
                            prepFolderContentCheck = con.prepareStatement(" SELECT 1 FROM PDBFolderContent WHERE ParentFolderIndex = ? limit 1");
                        }
                        prepDataFieldInfo = con.prepareStatement("Select B.DatafieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag, FieldAttribute, UseFulInfoFlag, UseFulInfoSize FROM PDBGlobalindex A, PDBDataFieldsTable B  WHERE A.DataFieldIndex = B.DataFieldIndex And B.DataDefIndex = ? ORDER BY B.DatafieldIndex");
                        while (!skipWhileFlag) {
                            // Each pass prepares a fresh statement from the same query text, with
                            // LIMIT and OFFSET appended. For example, a page size of 10 gives
                            // chunks of 20: the first pass uses OFFSET 0, the next OFFSET 20.
                            prepFolderList = con.prepareStatement(query.toString() + " LIMIT " + chunkSize + " OFFSET " + queryLimitCount);
                            // The same bind values are applied to every new chunk statement,
                            // because the continuation condition does not change between passes.
                            setValues(prepFolderList,paramList);
                            rs1 = prepFolderList.executeQuery();
                            // flag records whether this chunk returned any row. tempCurrRec counts
                            // the rows read, and decides below whether the chunk was full.
                            boolean flag = false;
                            int tempCurrRec = 0;
                            while (rs1.next()) {
                                tempCurrRec = tempCurrRec + 1;
                                if (noOfRecordToFetch > 1 + recToFetch) {
                                    skipWhileFlag = true;
                                    break;
                                }
                                flag = true;
								int rsfolderIndex = rs1.getInt(1);
								int rsdataDefIndex = rs1.getInt(2);
								// charAt(0) needs non-null, non-empty access type, ACL more flag
								// and folder type columns. A null there throws
								// NullPointerException, which ends the request with -1001.
								char rsaccessType = rs1.getString(3).charAt(0);
								int rsowner = rs1.getInt(4);
								String rsACL = rs1.getString(5);
                                if (rs1.wasNull())
                                	rsACL = null;
								char rsACLMoreFlag = rs1.getString(6).charAt(0);
								char rsfolderType = rs1.getString(7).charAt(0);
								// This is the folder type filter described where the request value
								// is read. Rows that fail it are skipped without counting toward
								// the page.
								if ((folderType == '\0' && rsfolderType != 'A')
										|| folderType == 'B' || folderType == rsfolderType) {
									String RightsStr = null;
									// Rights are chosen in this order: the owner, check mode 0 or
									// pre-granted access gets all ones. Check mode 1 or access
									// type 'I' inherits the parent rights, and 'P' gets all zeros.
									// 'S' is worked out from the ACL.
									if ((userIndex == rsowner || whatToCheck == 0 || toCheckUserAccess == 'Y'))
										RightsStr = "1111111111";
									else if (whatToCheck == 1 || rsaccessType == 'I')
										RightsStr = parentFolderRights;
									else if (rsaccessType == 'P')
										RightsStr = "0000000000";
									else if (rsaccessType == 'S') {
									                        	// For a shared folder with an ACL and no further ACL
									                        	// entries, the cached user rights for that ACL and
									                        	// data definition are looked up. A result of two
									                        	// characters or fewer counts as nothing found.
									                        	if(rsACL != null && rsACLMoreFlag == 'N' && RightsStr == null){
									                        	  prepUserRights.clearParameters();
									                              prepUserRights.setInt(1, userIndex);
									                              prepUserRights.setString(2, rsACL);
									                              prepUserRights.setInt(3, rsdataDefIndex);
									                              prepUserRights.execute();
									                              listResultSet = prepUserRights.getResultSet();
									                              if (listResultSet != null) {
									                                if (listResultSet.next()) {
									                            	  RightsStr = (listResultSet.getString(1)).trim();								                                    
									                                    if(RightsStr.length()<=2) RightsStr = null;									                                    
									                                }    
									                                listResultSet.close();
									                              }
									                        	}
											// When more ACL entries exist, the shared rights
											// function is asked instead. The rights are the text
											// after the first delimiter, or the whole text if
											// there is none, and two characters or fewer again
											// count as nothing found.
											if (rsACLMoreFlag == 'Y' && RightsStr == null) {
												prepSharedRights.clearParameters();
						                              prepSharedRights.setInt(1, userIndex);
						                              prepSharedRights.setString(2, rsACL);
						                              prepSharedRights.setString(3, "F");
						                              prepSharedRights.setInt(4, rsfolderIndex);
						                              prepSharedRights.setInt(5, rsdataDefIndex);
						                              prepSharedRights.execute();
						                              listResultSet = prepSharedRights.getResultSet();
						                              if (listResultSet != null) {
						                                if (listResultSet.next()) {
						                            	  tempStr = (listResultSet.getString(1)).trim();						                                  
						                                  RightsStr = tempStr.substring(tempStr.indexOf(JTSConstant.Char255) + 1);
						                                  if(RightsStr.length()<=2) RightsStr = null;
						                                }    
						                                listResultSet.close();
						                              }
											}
											// A shared folder for which neither lookup gives
											// usable rights falls back to the parent folder
											// rights.
											if(RightsStr == null) RightsStr = parentFolderRights;
									}
									// The second character of the rights string decides
									// visibility, and '1' keeps the row. The constant rights
									// strings above are ten characters long.
									char dummy = RightsStr.substring(1, 2).charAt(0);
									// In check mode 2 with user access not pre-granted, visibility
									// also needs data definition rights. A folder without a data
									// definition (index 0) passes without a lookup.
									if (dummy == '1' && toCheckUserAccess == 'N' && whatToCheck == 2) {
										if(rsdataDefIndex != 0){
											  prepRights.clearParameters();
				                              prepRights.setInt(1, userIndex);
				                              prepRights.setString(2, "T");
				                              prepRights.setInt(3, rsdataDefIndex);
				                              prepRights.setNull(4, java.sql.Types.INTEGER);
				                              prepRights.setNull(5, java.sql.Types.VARCHAR);
				                              prepRights.setNull(6, java.sql.Types.VARCHAR);
				                              prepRights.setNull(7, java.sql.Types.VARCHAR);
				                              prepRights.execute();
				                              listResultSet = prepRights.getResultSet();
				                              if (listResultSet != null) {
				                                if (listResultSet.next()) {
				                                    // The reply is delimited: error code, token id, then
				                                    // the rights. Rights "0100" give '1' from the second
				                                    // character; "0011" has '0' there, so the third
				                                    // character, '1', is used.
				                                    String xmlRightsStr = (listResultSet.getString(1));
				                                    StringTokenizer strTokens3 = new StringTokenizer(xmlRightsStr, JTSConstant.Char255);
				                                    strTokens3.nextToken(); //for error code
				                                    strTokens3.nextToken(); //for token id
				                                    tempStr = strTokens3.nextToken().trim();
				                                    dummy = tempStr.charAt(1);
				                                    if (dummy == '0')
				                                  	  if(tempStr.length() > 2) dummy = tempStr.charAt(2);
				                                }
				                                listResultSet.close();
				                              }
										}else{
											dummy = '1';
										}
									}

									// The pick list check runs after the data definition check and
									// can still hide the folder. A non-zero result hides it, and
									// rc is reset to 0 so this reuse of rc cannot turn the final
									// commit into a rollback.
									if (dummy == '1' && toCheckUserAccess == 'N' && whatToCheck == 2) {
										prepPickListRights.clearParameters();  
			                               prepPickListRights.setInt(1, userIndex);  
			                               prepPickListRights.setInt(2, rsfolderIndex);  
			                               prepPickListRights.setString(3, "F");  
			                               prepPickListRights.execute();  
			                               listResultSet = prepPickListRights.getResultSet();  
			                               if (listResultSet != null) {  
			                                   if (listResultSet.next()) {  
			                                       rc = listResultSet.getInt(1);  
			                                       if (rc != 0) {  
			                                           dummy = '0';  
			                                           rc = 0;  
			                                       }  
			                                   }  
			                                   listResultSet.close();  
			                               }  
									}
									if (dummy == '1') {
										// The pre-increment counts visible rows. For example, with
										// a page size of 10, rows 1 to 10 are written and the 11th
										// makes the count 11, so the listing stops and signals
										// that more rows exist.
										if (++noOfRecordToFetch <= recToFetch) {
											noOfRecordFetched++;
											outputXML.append("<Folder>\n");
											outputXML.append(objXMLGen.writeValueOf("FolderIndex", String.valueOf(rsfolderIndex)));
        									// Each wasNull check below guards the trim, so a NULL
        									// column is passed to the writer as null rather than
        									// throwing.
        									outputXML.append(objXMLGen.writeValueOf("ParentFolderIndex", rs1.getString(8)));											
									        tempStr = rs1.getString(9);
									        outputXML.append(objXMLGen.writeValueOf("FolderName", rs1.wasNull() ? null : tempStr.trim()));
        									outputXML.append(objXMLGen.writeValueOf("OwnerIndex", String.valueOf(rsowner)));
        									tempStr = rs1.getString(10);
									        outputXML.append(objXMLGen.writeValueOf("CreationDateTime", rs1.wasNull() ? null : tempStr.trim()));											
									        tempStr = rs1.getString(11);
									        outputXML.append(objXMLGen.writeValueOf("RevisedDateTime", rs1.wasNull() ? null : tempStr.trim()));											
									        tempStr = rs1.getString(12);
									        outputXML.append(objXMLGen.writeValueOf("AccessDateTime", rs1.wasNull() ? null : tempStr.trim()));											
        									outputXML.append(objXMLGen.writeValueOf("AccessType", String.valueOf(rsaccessType)));
        									outputXML.append(objXMLGen.writeValueOf("ImageVolumeIndex", rs1.getString(13)));
        									outputXML.append(objXMLGen.writeValueOf("FolderType", String.valueOf(rsfolderType)));
        									tempStr = rs1.getString(14);
									        outputXML.append(objXMLGen.writeValueOf("FolderLock", rs1.wasNull() ? null : tempStr.trim()));											
        									// getInt returns 0 for a NULL lock column, so an
        									// unlocked folder skips the lock user lookup below.
        									int rslockByUserId = rs1.getInt(15);
        									outputXML.append(objXMLGen.writeValueOf("LockByUserId", String.valueOf(rslockByUserId)));
        									tempStr = rs1.getString(16);
									        outputXML.append(objXMLGen.writeValueOf("Location", rs1.wasNull() ? null : tempStr.trim()));
        									tempStr = rs1.getString(17);
									        outputXML.append(objXMLGen.writeValueOf("DeletedDateTime", rs1.wasNull() ? null : tempStr.trim()));
        									tempStr = rs1.getString(18);
									        outputXML.append(objXMLGen.writeValueOf("VersionFlag", rs1.wasNull() ? null : tempStr.trim()));
        									tempStr = rs1.getString(19);
									        outputXML.append(objXMLGen.writeValueOf("ExpiryDateTime", rs1.wasNull() ? null : tempStr.trim()));
        									tempStr = rs1.getString(20);
									        outputXML.append(objXMLGen.writeValueOf("Comment", rs1.wasNull() ? null : tempStr.trim()));
									        outputXML.append(objXMLGen.writeValueOf("ACL", rsACL));
        									tempStr = rs1.getString(22);
									        outputXML.append(objXMLGen.writeValueOf("FinalizedFlag", rs1.wasNull() ? null : tempStr.trim()));
        									tempStr = rs1.getString(23);
									        outputXML.append(objXMLGen.writeValueOf("FinalizedDateTime", rs1.wasNull() ? null : tempStr.trim()));
        									// The finalizer index is read as an int, so NULL
        									// becomes 0 and skips the finalizer lookup.
        									int rsfinalizedBy = rs1.getInt(24);
        									outputXML.append(objXMLGen.writeValueOf("ACLMoreFlag", String.valueOf(rsACLMoreFlag)));
        									// The rights written here are the ones chosen from
        									// ownership, access type or ACL, not the data
        									// definition rights string.
        									outputXML.append(objXMLGen.writeValueOf("LoginUserRights", RightsStr));
                                            outputXML.append(objXMLGen.writeValueOf("EnableFTSFlag",rs1.getString(25)));
                                            // One user-info statement serves the owner, lock user
                                            // and finalizer lookups in turn, and its parameters
                                            // are cleared before each one.
                                            prepGetInfo.clearParameters();
                                            prepGetInfo.setInt(1, rsowner);
                                            listResultSet = prepGetInfo.executeQuery();
                                            if (listResultSet != null) {
                                              if (listResultSet.next()) {
                                                outputXML.append(objXMLGen.writeValueOf("Owner", listResultSet.getString(1)));
                                                outputXML.append("<OwnerInfo>");
                                                outputXML.append(objXMLGen.writeValueOf("Index","" + rsowner));
                                                outputXML.append(objXMLGen.writeValueOf("Name", listResultSet.getString(1)));
                                                tempStr = listResultSet.getString(2);
        									            outputXML.append(objXMLGen.writeValueOf("PersonalName", listResultSet.wasNull() ? null : tempStr.trim()));
        						            
                                                tempStr = listResultSet.getString(3);
        									            outputXML.append(objXMLGen.writeValueOf("FamilyName", listResultSet.wasNull() ? null : tempStr.trim()));

                                                outputXML.append("</OwnerInfo>");
                                              }
                                              listResultSet.close();
                                            }
                                            if (rslockByUserId > 0) {
                                              prepGetInfo.clearParameters();
                                              prepGetInfo.setInt(1, rslockByUserId);
                                              listResultSet = prepGetInfo.executeQuery();
                                              if (listResultSet != null) {
                                                if (listResultSet.next()) {
                                                  outputXML.append(objXMLGen.writeValueOf("LockByUser", listResultSet.getString(1)));
                                                  outputXML.append("<LockByUserInfo>");
                                                  outputXML.append(objXMLGen.writeValueOf("Index","" + rslockByUserId));
                                                  outputXML.append(objXMLGen.writeValueOf("Name", listResultSet.getString(1)));
                                                  tempStr = listResultSet.getString(2);
        									                  outputXML.append(objXMLGen.writeValueOf("PersonalName", listResultSet.wasNull() ? null : tempStr.trim()));
        									                  
                                                  tempStr = listResultSet.getString(3);
        									                  outputXML.append(objXMLGen.writeValueOf("FamilyName", listResultSet.wasNull() ? null : tempStr.trim()));
                                                  outputXML.append("</LockByUserInfo>");
                                                }
                                                listResultSet.close();
                                              }
                                            }
                                            if (rsfinalizedBy > 0) {
                                                prepGetInfo.clearParameters();
                                                prepGetInfo.setInt(1, rsfinalizedBy);
                                                listResultSet = prepGetInfo.executeQuery();
                                                if (listResultSet != null) {
                                                  if (listResultSet.next()) {
                                                    outputXML.append(objXMLGen.writeValueOf("FinalizedBy", listResultSet.getString(1)));
                                                    outputXML.append("<FinalizedByUserInfo>");
                                                    outputXML.append(objXMLGen.writeValueOf("Index","" + rsfinalizedBy));
                                                    outputXML.append(objXMLGen.writeValueOf("Name", listResultSet.getString(1)));
                                                    tempStr = listResultSet.getString(2);
        									                 outputXML.append(objXMLGen.writeValueOf("PersonalName", listResultSet.wasNull() ? null : tempStr.trim()));
        									                 
                                                    tempStr = listResultSet.getString(3);
        									            outputXML.append(objXMLGen.writeValueOf("FamilyName", listResultSet.wasNull() ? null : tempStr.trim()));
                                                    outputXML.append("</FinalizedByUserInfo>");
                                                  }
                                                  listResultSet.close();
                                                }
                                            }
                                            // NoOfDocuments is always written as "0".
                                            // NoOfSubFolders is 1 when the folder has at least one
                                            // child folder or one content row, otherwise 0. The
                                            // content check runs only when no child folder was
                                            // found, and "limit 1" keeps both checks to a
                                            // single-row probe.
                                            if (countCheckCall == 'Y') {
                                              int subCount = 0;
                                              int subFolderContentCount = 0;
                                          		  outputXML.append(objXMLGen.writeValueOf("NoOfDocuments", "0"));
                                          		  prepCheck.clearParameters();
                                          		  prepCheck.setInt(1, rsfolderIndex);
                                          		  listResultSet = prepCheck.executeQuery();
                                          		  if (listResultSet != null) {
                                          		    if (listResultSet.next()) {
                                          				subCount = 1;
                                          		   	    }
                                          			listResultSet.close();
                                          		  }
                          		         	  
                                          		  if(subCount == 0)
                                          		  {
                                          			prepFolderContentCheck.clearParameters();
                                          			prepFolderContentCheck.setInt(1, rsfolderIndex);
                                          			listResultSet = prepFolderContentCheck.executeQuery();
                                          			if (listResultSet != null) {
                                          			  if (listResultSet.next()) {
                                          				subFolderContentCount = 1;
                                          			  }
                                          			  listResultSet.close();
                                          			}
                          		         	  	  }
                          		         		  subCount = subCount + subFolderContentCount;
                          		         		  outputXML.append(objXMLGen.writeValueOf("NoOfSubFolders", String.valueOf(subCount)));
                                            }
										  // The data definition element is always written, with
										  // index 0 when there is none. Its name and fields appear
										  // only for a positive index.
										  outputXML.append("<DataDefinition>\n");
										  outputXML.append(objXMLGen.writeValueOf("DataDefIndex", String.valueOf(rsdataDefIndex)));
	                     		  		  if(rsdataDefIndex>0){
	                     		  			prepObjDefName.clearParameters();
	                     		  			prepObjDefName.setInt(1, rsdataDefIndex);
	                     		  			listResultSet = prepObjDefName.executeQuery();
	                     		  			if (listResultSet != null) {
	                     		  			  if (listResultSet.next()) {
	                     		  				outputXML.append(objXMLGen.writeValueOf("DataDefName", listResultSet.getString(1)));
	                     		  			  }
	                     		  			  listResultSet.close();
	                     		  			}
	                     		  			
	                     		  			// The table name is built from the integer data
	                     		  			// definition index, so only digits are added to the
	                     		  			// SQL. Only the first matching row supplies values.
	                     		  			if(dataAlso == 'Y'){
	                      		  				boolean blnDataValueExist = false;
	                      		  				StringBuffer queryStr = new StringBuffer(50);
	                      		  				queryStr.append(" SELECT * From DDT_");
	                      		  				queryStr.append(rsdataDefIndex);
	                      		  				queryStr.append(" WHERE FOLDDOCINDEX = ? AND FOLDDOCFLAG = ? ");
	                      		  				// This statement is prepared for each folder and
	                      		  				// closed after its fields are written.
	                      		  				prepIndexValue = con.prepareStatement(queryStr.toString());
	                      		  				prepIndexValue.setInt(1, rsfolderIndex);
	                      		  				prepIndexValue.setString(2, "F");
	                      		  				rsIndexValue = prepIndexValue.executeQuery();
	                      		  			  	if (rsIndexValue != null && rsIndexValue.next()) 
	                      		  			  		blnDataValueExist = true;
	                      		  				
	                      		  				prepDataFieldInfo.clearParameters();
	                    					        prepDataFieldInfo.setInt(1, rsdataDefIndex);
	                    					        listResultSet = prepDataFieldInfo.executeQuery();
	                    					        outputXML.append("<Fields>");
	                    					        if (listResultSet != null) {
	                    						          while (listResultSet.next()) {
	                    						        	  outputXML.append("<Field>");
	                    						        	  String field_Index=listResultSet.getString(1);
	                    						        	  outputXML.append(objXMLGen.writeValueOf("IndexId", field_Index));
	                    						        	  outputXML.append(objXMLGen.writeValueOf("IndexName", listResultSet.getString(2)));
	                    						        	  outputXML.append(objXMLGen.writeValueOf("IndexType", listResultSet.getString(3)));
	                    						        	  outputXML.append(objXMLGen.writeValueOf("IndexLength", listResultSet.getString(4)));
	                    						        	  outputXML.append(objXMLGen.writeValueOf("IndexFlag", listResultSet.getString(5)));
	                    						        	  outputXML.append(objXMLGen.writeValueOf("IndexAttribute", listResultSet.getString(6)));
	                    						        	  outputXML.append(objXMLGen.writeValueOf("UsefulInfoFlag", listResultSet.getString(7)));
	                    						        	  outputXML.append(objXMLGen.writeValueOf("UsefulInfoSize", listResultSet.getString(8)));
	                    						        	  if(blnDataValueExist)
	                    						        		  outputXML.append(objXMLGen.writeValueOf("IndexValue",rsIndexValue.getString("Field_"+field_Index)));
	                    						        	  outputXML.append("</Field>");
	                    						          }
	                    						          listResultSet.close();
	                    					        } 
	                     		  				  if(blnDataValueExist)
	                      		  				    rsIndexValue.close();
	                     		  				  prepIndexValue.close();
	                     		  				  outputXML.append("</Fields>");
	                     		  			}
	                     		  		  	
	                     		  		  }
                                          outputXML.append("</DataDefinition>\n");
										  outputXML.append("</Folder>\n");
										 
										} else {
											skipWhileFlag = true;
											break;
										}
									}
								}
                            }
                            // Another chunk is read only when this one came back full and fewer
                            // than page-size-plus-one visible rows have been found. A partial
                            // chunk means the query has no more rows.
                            if (flag && ((tempCurrRec >= chunkSize))) {
								if (!skipWhileFlag) {
									if (noOfRecordToFetch < 1 + recToFetch) {
										queryLimitCount = queryLimitCount + chunkSize;
									} else {
										skipWhileFlag = true;
									}
								}
							} else {
								skipWhileFlag = true;
							}
                            // The chunk statement is closed before the next pass prepares a new
                            // one.
                            rs1.close();
                            prepFolderList.close();
                        }// while loop end
						outputXML.append("</Folders>\n");
						int totalNoOfRecords;
						// The total is the rows written, plus one when an extra visible row was
						// found, so it tells the caller whether another page exists rather than
						// giving a full count. For example, with a page size of 10 and 11 visible
						// rows, it reports 10 fetched and 11 in total.
						if (noOfRecordToFetch < 1 + recToFetch) {
							totalNoOfRecords = noOfRecordFetched;
						} else {
							totalNoOfRecords = noOfRecordFetched + 1;
						}
						outputXML.append(objXMLGen.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecordFetched)));
						outputXML.append(objXMLGen.writeValueOf("TotalNoOfRecords",String.valueOf(totalNoOfRecords)));
						// The index reported here comes from the stored function reply, not from
						// the request.
						outputXML.append(objXMLGen.writeValueOf("ParentFolderIndex",String.valueOf(returnFolderIndex)));
                    }
                }
            }
            // The closing element is appended on every path that gets this far, including when rc
            // is negative or the reply was empty.
            outputXML.append(objXMLGen.closeOutputFile("NGOGetFolderListExt"));
            if (rc >= 0)
                con.commit();
            else
                con.rollback();
            // References are cleared after normal closing. The error cleanup below runs only when
            // returnCode is non-zero, so these statements are not closed a second time on success.
            rs = null;
            rs1 = null;
            listResultSet = null;
            rsIndexValue = null;
            prepIndexValue = null;
            prepFolderList = null;
            prepGetFolderList.close();
            prepGetFolderList = null;
            if (prepUserRights != null) {
                prepUserRights.close();
                prepUserRights = null;
            }
            if (prepSharedRights != null) {
                prepSharedRights.close();
                prepSharedRights = null;
            }
            if (prepRights != null) {
                prepRights.close();
                prepRights = null;
            }
            if (prepObjDefName != null) {
                prepObjDefName.close();
                prepObjDefName = null;
            }
            if (prepPickListRights != null) {
                prepPickListRights.close();
                prepPickListRights = null;
            }
            if (prepGetInfo != null) {
                prepGetInfo.close();
                prepGetInfo = null;
            }
            if (prepCheck != null) {
                prepCheck.close();
                prepCheck = null;
            }
            if (prepFolderContentCheck != null) {
                prepFolderContentCheck.close();
                prepFolderContentCheck = null;
            }
            if (prepIndexValue != null) {
            	prepIndexValue.close();
            	prepIndexValue = null;
            }
            if (prepDataFieldInfo != null) {
            	prepDataFieldInfo.close();
            	prepDataFieldInfo = null;
            }
        } catch (SQLException theEx) {
            // Each exception type is logged and mapped to its own return code. The finally block
            // then rolls back, releases resources and throws.
            DatabaseTransactionServer.errorlog.debug("", theEx);
            returnCode = -1003;
            errMsg = theEx.getMessage();
        } catch (java.lang.NumberFormatException theEx) {
            DatabaseTransactionServer.errorlog.debug("", theEx);
            returnCode = -1012;
            errMsg = theEx.getMessage();
        } catch (java.lang.NullPointerException theEx) {
            DatabaseTransactionServer.errorlog.debug("", theEx);
            returnCode = -1001;
            errMsg = theEx.getMessage();
        } catch (Exception theEx) {
            DatabaseTransactionServer.errorlog.debug("", theEx);
            returnCode = -1000;
            errMsg = theEx.getMessage();
        } catch (Error theEx) {
            DatabaseTransactionServer.errorlog.debug("", theEx);
            returnCode = -1000;
            errMsg = theEx.getMessage();
        } finally {
            // Cleanup runs only after a caught failure. Each close has its own try, so one failing
            // close does not stop the others, and the JTSException is thrown last.
            if (returnCode != 0) {
                try {
                    con.rollback();
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((rs != null)) {
                        rs.close();
                        rs = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if (rs1 != null) {
                        rs1.close();
                        rs1 = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if (listResultSet != null) {
                        listResultSet.close();
                        listResultSet = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if (rsIndexValue != null) {
                    	rsIndexValue.close();
                    	rsIndexValue = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((prepUserRights != null)) {
                        prepUserRights.close();
                        prepUserRights = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((prepSharedRights != null)) {
                        prepSharedRights.close();
                        prepSharedRights = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((prepRights != null)) {
                        prepRights.close();
                        prepRights = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((prepObjDefName != null)) {
                        prepObjDefName.close();
                        prepObjDefName = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((prepPickListRights != null)) {
                        prepPickListRights.close();
                        prepPickListRights = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((prepGetInfo != null)) {
                        prepGetInfo.close();
                        prepGetInfo = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((prepCheck != null)) {
                        prepCheck.close();
                        prepCheck = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((prepFolderContentCheck != null)) {
                        prepFolderContentCheck.close();
                        prepFolderContentCheck = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if (prepIndexValue != null) {
                    	prepIndexValue.close();
                    	prepIndexValue = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                	if ((prepDataFieldInfo != null)) {
                		prepDataFieldInfo.close();
                		prepDataFieldInfo = null;
                	}
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((prepFolderList != null)) {
                        prepFolderList.close();
                        prepFolderList = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                try {
                    if ((prepGetFolderList != null)) {
                    	prepGetFolderList.close();
                    	prepGetFolderList = null;
                    }
                } catch (Exception e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                }
                throw new JTSException(returnCode, errMsg);
            }
        }
        // This is reached only when no exception was caught, so outputXML has been built.
        return (outputXML.toString());
    }


	/**
	 * This method determines the type [integer / String / Datetime] of each
	 * parameter and binds its value to the statement.
	 */
	public void setValues(PreparedStatement ps, ArrayList paramList) throws Exception {
		// The parse pattern matches the form prepared for revised-time continuation values. Text
		// that does not fit throws ParseException, which ends the request with -1000.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Timestamp tsTemp = new Timestamp(0);
		Date dateTemp = new Date(0);
		Param param = null;
		Iterator iterator = paramList.iterator();
		// The placeholder index is the list position plus one. A Param whose type matches none of
		// the cases binds nothing, but still uses up its position.
		for (int i = 0; iterator.hasNext(); i++) {
			param = (Param) iterator.next();
			switch (param.type) {
			case Types.VARCHAR:
				// A null string value is bound as a NULL of type CHAR.
				if (param.value == null)
					ps.setNull(i + 1, java.sql.Types.CHAR);
				else
					ps.setString(i + 1, param.value);
				break;
				
			case Types.INTEGER:
				if (param.value == null)
					ps.setNull(i + 1, java.sql.Types.INTEGER);
				else
					ps.setInt(i + 1, Integer.parseInt(param.value));
				break;

			case Types.TIMESTAMP:
				if (param.value == null){
					ps.setNull(i + 1, java.sql.Types.TIMESTAMP);}
				else {
					java.util.Date tempDate = sdf.parse(param.value);
					// The parsed time is bound through a default-zone Calendar, so the driver
					// reads it in that same zone.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(tempDate);
					ps.setTimestamp(i + 1, new Timestamp(calendar.getTimeInMillis()), calendar);									
				}
	            break;

			}
		}

	}
    
    /**
     * Holds a java.sql.Types code and a string value that setValues converts to that type when
     * binding. The no-argument form gives an INTEGER with a null value, which is bound as SQL
     * NULL.
     */
    class Param {
		int type;
		String value;

		Param() {
			type = Types.INTEGER;
			value = null;
		}

		Param(int typeNum, String valueStr) {
			type = typeNum;
			value = valueStr;
		}
	}
}
