/*
 * Runs a stored procedure that lists a folder's contents and turns its result sets into an XML
 * reply. The sets are read in a fixed order: status, then folder rows, then counts, then field
 * descriptors when data is requested. While each folder is written, the buffer position inside its
 * DataDefinition element is stored in folderTable, keyed by folder index. When data is requested,
 * each listed folder's field values are read from its DDT_ table and spliced into the buffer at
 * that stored position. A running shift keeps the later stored positions correct after each
 * insert.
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

public class NGOGetFolderListExt extends NGOServerInterface {

	public NGOGetFolderListExt() {
	}

    /**
     * Returns the finished XML on success. On any failure it sets a code and throws JTSException
     * from the finally block instead of returning.
     */
    public String execute(Connection con, XMLParser sJtsIn, XMLGenerator sJtsOut) throws JTSException {

    	CallableStatement cstmt = null;
    	int ret = 0;
    	String errMsg = null;
    	StringBuffer buff = null;
    	StringBuffer tempBuff = null;
    	Hashtable folderTable = new Hashtable();
    	// Total characters inserted into buff so far, added to each stored offset before the next
    	// insert.
    	int index = 0;
    	try {
    		int sUserDBId = Integer.parseInt(sJtsIn.getValueOf("UserDBId"));
    		String sDateTime = sJtsIn.getValueOf("CurrentDateTime");
    		int sFolderIndex = Integer.parseInt(sJtsIn.getValueOf("FolderIndex"));
    		String strRecursion = sJtsIn.getValueOf("RecursiveFlag");
    		// An empty flag becomes char 0, which later means "send SQL NULL" for that parameter.
    		char cRecursion = strRecursion.equals("") ? 0: strRecursion.charAt(0);
    		String strPrevIndex = sJtsIn.getValueOf("PreviousIndex");
    		int sPrevIndex = strPrevIndex.equals("") ? 0: Integer.parseInt(strPrevIndex);
    		String prevValue = sJtsIn.getValueOf("LastSortField");
    		// Each numeric input that is missing or not numeric fails here and ends in code -1012.
    		int nFetch = Integer.parseInt(sJtsIn.getValueOf("NoOfRecordsToFetch"));
    		// Caps the page size at the server batch size: a request for 500 with a batch size of
    		// 100 fetches 100.
    		nFetch = (nFetch < DatabaseTransactionServer.batchSize) ? nFetch : DatabaseTransactionServer.batchSize; 
    		String strSortOrder = sJtsIn.getValueOf("OrderBy");
    		short sSortOrder = strSortOrder.equals("") ? 0 : Short.parseShort(strSortOrder);
    		String strSortAscDesc = sJtsIn.getValueOf("SortOrder");
			char sSortAscDesc = strSortAscDesc.equals("") ? 0 : strSortAscDesc.charAt(0);
    		String strDataAlso = sJtsIn.getValueOf("DataAlsoFlag");
			char cDataAlso = strDataAlso.equals("") ? 0 : strDataAlso.charAt(0);
    		String strFolderType = sJtsIn.getValueOf("FolderType");
			char cFolderType = strFolderType.equals("") ? 0 : strFolderType.charAt(0);
    		String strAccessType = sJtsIn.getValueOf("AccessType");
			char cAccessType = strAccessType.equals("") ? 0 : strAccessType.charAt(0);
    		String strCountFlag = sJtsIn.getValueOf("CountFlag");
			char cCountFlag = strCountFlag.equals("") ? 0 : strCountFlag.charAt(0);

    		// The fourteen setters below fill the parameters by position, so their order must
    		// match the procedure's parameter list.
    		cstmt = con.prepareCall("exec PRTGetFolderContentList2 ?,?,?,?,?,?,?,?,?,?,?,?,?,?");
    		cstmt.setInt(1,sUserDBId);
    		cstmt.setString(2, DatabaseTransactionServer.hostName);
    		if (sDateTime.equals(""))
				cstmt.setNull(3,java.sql.Types.CHAR);
			else
				cstmt.setString(3,sDateTime);
    		if (cDataAlso != 0)
			{
				// Single-character flags for parameters 4, 6, 8, 10 and 12 are sent with a
				// trailing space, while 13 and 14 are sent without one.
				cstmt.setString(4,cDataAlso+" ");
			}
			else
				cstmt.setNull(4,java.sql.Types.CHAR);
			// A folder index of zero or less is sent as NULL.
			if (sFolderIndex > 0 )
				cstmt.setInt(5, sFolderIndex);
			else
				cstmt.setNull(5,java.sql.Types.INTEGER);
			if (cRecursion != 0)
			{
				cstmt.setString(6,cRecursion + " ");
			}
			else
				cstmt.setNull(6,java.sql.Types.CHAR);
			// The previous index is always sent, as 0 when absent, and goes with LastSortField at
			// parameter 8 to page through results.
			cstmt.setInt(7,sPrevIndex);
			if (!prevValue.equals("")) {
				cstmt.setString(8,prevValue+" ");
			}
			else
				cstmt.setNull(8,java.sql.Types.CHAR);
			if (sSortOrder > 0)
				cstmt.setShort(9,sSortOrder);
			else
				cstmt.setNull(9,java.sql.Types.INTEGER);
			if (sSortAscDesc != 0)
			{
				cstmt.setString(10,sSortAscDesc+" ");
			}
			else
				cstmt.setNull(10,java.sql.Types.CHAR);
			if (nFetch > 0)
				cstmt.setInt(11,nFetch);
			else
				cstmt.setNull(11,java.sql.Types.INTEGER);
			if (cAccessType != 0)
			{
				cstmt.setString(12,cAccessType+" ");
			}
			else
				cstmt.setNull(12,java.sql.Types.CHAR);
			if (cFolderType != 0)
			{
				cstmt.setString(13,cFolderType+"");
			}
			else
				cstmt.setNull(13,java.sql.Types.CHAR);
			if (cCountFlag != 0)
			{
				cstmt.setString(14,cCountFlag+"");
			}
			else
				cstmt.setNull(14,java.sql.Types.CHAR);
			cstmt.setFetchSize(50);
			// The query timeout is looked up per cabinet.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sJtsIn.getValueOf("CabinetName")));
			cstmt.execute();

    		ResultSet rs = cstmt.getResultSet();
    		int status = 0;
    		if (rs != null) {
    			// Status ends as the first column of the last row; with no rows or no result set
    			// it stays 0.
    			while (rs.next()) {
					status = rs.getInt(1);
    			}
    		}
    		buff =  new StringBuffer(500);
    		buff.append(sJtsOut.createOutputFile("NGOGetFolderListExt"));
    		buff.append(sJtsOut.writeValueOf("Status",String.valueOf(status)));
    		// A negative status gives only an Error element, and no folder data is read.
    		if(status < 0) {
				buff.append(sJtsOut.writeValueOf("Error",JTSDBError.getMessage(status,con,sUserDBId)));
    		}
    		else {
				// Remembers where in the output a folder's data fields are to be inserted
				class FolderEntry {
					/**
					 * Folder whose data fields are later fetched.
					 */
					int folderIndex;
					/**
					 * Data definition number that picks the DDT_ table to query.
					 */
					int datadefIndex;
					/**
					 * Buffer length just after DataDefName was written, so the Fields block lands
					 * inside DataDefinition.
					 */
					int insertOffset;
					/**
					 * Column list and field descriptors joined by Char255, or null until field
					 * rows arrive.
					 */
					String fields;
					public FolderEntry(int folderIndex,int datadefIndex,int insertOffset,String fields) {
						this.folderIndex=folderIndex;
						this.datadefIndex=datadefIndex;
						this.insertOffset=insertOffset;
						this.fields=fields;
					}
					public void setFields(String fields) {
						this.fields=fields;
					}
					private String getFields() {
						return fields;
					}

					private int getDatadefIndex() {
						return datadefIndex;
					}
					private int getInsert() {
						return insertOffset;
					}
					private int getDocIndex() {
						return folderIndex;
					}
				}

				// Each getMoreResults moves to the next result set, so the folder, count and field
				// blocks must be read in this order.
				if(cstmt.getMoreResults()) {
					ResultSet folders = cstmt.getResultSet();

        			buff.append("<Folders>\n");
        			while (folders.next()) {
        					buff.append("<Folder>\n");
        					
							int iFolderIndex = folders.getInt(1);
        					buff.append(sJtsOut.writeValueOf("FolderIndex", String.valueOf(iFolderIndex)));
        					
							buff.append(sJtsOut.writeValueOf("ParentFolderIndex", String.valueOf(folders.getInt(2))));
        					String folderName = folders.getString(3);
							// wasNull reports on the column just read, so it must follow getString
							// for that column, or trim would run on a null name.
							buff.append(sJtsOut.writeValueOf("FolderName", folders.wasNull() ? null : folderName.trim()));

        					buff.append(sJtsOut.writeValueOf("OwnerIndex", String.valueOf(folders.getInt(4))));
        					
							String creationDateTime = folders.getString(5);
							buff.append(sJtsOut.writeValueOf("CreationDateTime", folders.wasNull() ? null : creationDateTime.trim()));
							String revisedDateTime = folders.getString(6);
							buff.append(sJtsOut.writeValueOf("RevisedDateTime", folders.wasNull() ? null : revisedDateTime.trim()));
							String accessDateTime = folders.getString(7);
							buff.append(sJtsOut.writeValueOf("AccessDateTime", folders.wasNull() ? null : accessDateTime.trim()));

							buff.append("<DataDefinition>\n");
        					int iDataDefIndex = folders.getInt(8);
							buff.append(sJtsOut.writeValueOf("DataDefIndex", String.valueOf(iDataDefIndex)));

        					// Column 29 is read here, out of order, so DataDefName sits next to
        					// DataDefIndex. Columns 19 and 23 are never read.
        					String dataDefName = folders.getString(29);
							buff.append(sJtsOut.writeValueOf("DataDefName", folders.wasNull() ? null : dataDefName.trim()));
        					// Only folders with a positive data definition are stored, so only
        					// they can receive field values.
        					if (iDataDefIndex > 0){
								FolderEntry entry = new FolderEntry(iFolderIndex, iDataDefIndex, buff.length(), null);
								folderTable.put(new Integer(iFolderIndex), entry);
							}
        					buff.append("</DataDefinition>\n");

							String accessType = folders.getString(9);
							buff.append(sJtsOut.writeValueOf("AccessType", folders.wasNull() ? null : accessType.trim()));
        					buff.append(sJtsOut.writeValueOf("ImageVolumeIndex", String.valueOf(folders.getInt(10))));
							String folderType = folders.getString(11);
							buff.append(sJtsOut.writeValueOf("FolderType", folders.wasNull() ? null : folderType.trim()));
							String folderLock = folders.getString(12);
							buff.append(sJtsOut.writeValueOf("FolderLock", folders.wasNull() ? null : folderLock.trim()));
        					buff.append(sJtsOut.writeValueOf("LockByUserId", String.valueOf(folders.getInt(13))));
							String location = folders.getString(14);
							buff.append(sJtsOut.writeValueOf("Location", folders.wasNull() ? null : location.trim()));
							String deletedDateTime = folders.getString(15);
							buff.append(sJtsOut.writeValueOf("DeletedDateTime", folders.wasNull() ? null : deletedDateTime.trim()));
							String versionFlag = folders.getString(16);
							buff.append(sJtsOut.writeValueOf("VersionFlag", folders.wasNull() ? null : versionFlag.trim()));
							String expiryDateTime = folders.getString(17);
							buff.append(sJtsOut.writeValueOf("ExpiryDateTime", folders.wasNull() ? null : expiryDateTime.trim()));
							String comment = folders.getString(18);
							buff.append(sJtsOut.writeValueOf("Comment", folders.wasNull() ? null : comment.trim()));
							String acl = folders.getString(20);
							buff.append(sJtsOut.writeValueOf("ACL", folders.wasNull() ? null : acl.trim()));
							String finalizedFlag = folders.getString(21);
							buff.append(sJtsOut.writeValueOf("FinalizedFlag", folders.wasNull() ? null : finalizedFlag.trim()));
							String finalizedDateTime = folders.getString(22);
							buff.append(sJtsOut.writeValueOf("FinalizedDateTime", folders.wasNull() ? null : finalizedDateTime.trim()));
							String aclMoreFlag = folders.getString(24);
							buff.append(sJtsOut.writeValueOf("ACLMoreFlag", folders.wasNull() ? null : aclMoreFlag.trim()));
							String loginUserRights = folders.getString(25);
							buff.append(sJtsOut.writeValueOf("LoginUserRights", folders.wasNull() ? null : loginUserRights.trim()));
							String owner = folders.getString(26);
							buff.append(sJtsOut.writeValueOf("Owner", folders.wasNull() ? null : owner.trim()));
							String lockByUser = folders.getString(27);
							buff.append(sJtsOut.writeValueOf("LockByUser", folders.wasNull() ? null : lockByUser.trim()));
							String finalizedBy = folders.getString(28);
							buff.append(sJtsOut.writeValueOf("FinalizedBy", folders.wasNull() ? null : finalizedBy.trim()));
							String enableFtsFlag = folders.getString(30);
							buff.append(sJtsOut.writeValueOf("EnableFTSFlag", folders.wasNull() ? null : enableFtsFlag.trim()));
							buff.append(sJtsOut.writeValueOf("NoOfDocuments", String.valueOf(folders.getInt(31))));
        					buff.append(sJtsOut.writeValueOf("NoOfSubFolders", String.valueOf(folders.getInt(32))));

        					buff.append("</Folder>\n");
        			}
					buff.append("</Folders>\n");
				}
				if (cstmt.getMoreResults()) {
					rs = cstmt.getResultSet();
					// Every row in the count set appends another copy of these three elements.
					while (rs.next()) {
        				buff.append(sJtsOut.writeValueOf("NoOfRecordsFetched",String.valueOf(rs.getShort(1))));
        				buff.append(sJtsOut.writeValueOf("TotalNoOfRecords",String.valueOf(rs.getShort(2))));
        				buff.append(sJtsOut.writeValueOf("ParentFolderIndex",String.valueOf(rs.getInt(3))));
					}
				}
				// Field data is read only for DataAlsoFlag 'Y' or 'y'. Any other value leaves the
				// buffer as written.
				if ((cDataAlso == 'Y') || (cDataAlso == 'y')) {
					String columnName = "";
					String fieldValue = "";
					int fetchFolderIndex = 0;
					int tempfolderIndex = 0;
					ArrayList processFolderList=new ArrayList();
					if (cstmt.getMoreResults()) {
						ResultSet fields = cstmt.getResultSet();
						// Field rows for one folder must be consecutive. A change of folder index
						// closes off the previous folder's group.
						while (fields.next()) {
							tempfolderIndex = fields.getInt(1);
							if (tempfolderIndex != fetchFolderIndex) {
								// Zero means no group is open yet, so the first row only starts a
								// group.
								if (fetchFolderIndex != 0) {
									FolderEntry entry = (FolderEntry) folderTable.get(new Integer(fetchFolderIndex));
									// Example: rows for folder 7 with field ids 1 and 2 give
									// ",Field_1,Field_2"; substring(1) drops the leading comma,
									// and each non-null descriptor follows with a Char255 after
									// it.
									entry.setFields(columnName.substring(1) + JTSConstant.Char255 + fieldValue);
									processFolderList.add(entry);
									columnName=fieldValue="";
								}
								fetchFolderIndex=tempfolderIndex;
							}
							// Column 2 names the table column Field_<id>, and column 3 holds a
							// '#'-separated descriptor for that field.
							columnName = columnName + ",Field_"+ fields.getString(2);
							String sValue = fields.getString(3);
							// A null descriptor adds nothing, not even a separator, so that folder
							// has fewer descriptor tokens.
							fieldValue = fieldValue + (fields.wasNull() ? "" : (sValue.trim()+ JTSConstant.Char255));
							
						}
						// The loop ends without a folder change, so the last group is stored here.
						if (fetchFolderIndex != 0) {
							FolderEntry entry = (FolderEntry) folderTable.get(new Integer(fetchFolderIndex));
							entry.setFields(columnName.substring(1) + JTSConstant.Char255 + fieldValue);
							processFolderList.add(entry);
						}
					}

					// The entries are still held in processFolderList. The call statement is
					// closed here, before new statements open on the same connection.
					folderTable.clear();
					folderTable = null;
					cstmt.close();cstmt=null;
					columnName = null;
					fieldValue = null;
					tempBuff = new StringBuffer(300);
					PreparedStatement pstmt = null;
					ResultSet folderDataColumns = null;
					Reader reader = null;
					tempfolderIndex = 0;
					// Starts the insert shift at zero before any splice.
					index = 0;
					try {
					for(Iterator iter=processFolderList.iterator();iter.hasNext();){
						
						FolderEntry entry=(FolderEntry)iter.next();
						int docIndex=entry.getDocIndex();
						int datadefIndex=entry.getDatadefIndex();
						String fields=entry.getFields();
						if(fields!=null){
							StringTokenizer st = new StringTokenizer(fields, JTSConstant.Char255);
							// Builds the SELECT from the first token, the column list, against the
							// DDT_ table for this data definition, limited to folder rows flagged
							// 'F'.
							pstmt = con.prepareStatement("Select " + st.nextToken() + " from " + "DDT_" + datadefIndex + "  WHERE FOLDDOCINDEX = ? AND FOLDDOCFLAG = ?");
							pstmt.setInt(1, docIndex);
							pstmt.setString(2, "F");
							folderDataColumns = pstmt.executeQuery();
							// Only the first matching row is used. When no row matches, nothing is
							// inserted for this folder.
							if (folderDataColumns.next()) {
								tempBuff.append("<Fields>\n");
								// Each remaining token is one field descriptor of eight
								// '#'-separated parts. Fewer parts make nextToken throw, which
								// ends in code -1000.
								while (st.hasMoreTokens()) {
									tempBuff.append("<Field>\n");
									fields = st.nextToken();
									StringTokenizer st1 = new StringTokenizer(fields, "#");
									String strIndexId = st1.nextToken();
									strIndexId = strIndexId.trim();
									// A non-numeric id here throws NumberFormatException and gives
									// code -1012.
									int indexId = Integer.parseInt(strIndexId);
									tempBuff.append(sJtsOut.writeValueOf("IndexId", String.valueOf(indexId)));
									tempBuff.append(sJtsOut.writeValueOf("IndexName", st1.nextToken()));
									char indexType = st1.nextToken().charAt(0);
									tempBuff.append(sJtsOut.writeValueOf("IndexType", String.valueOf(indexType)));
									tempBuff.append(sJtsOut.writeValueOf("IndexLength", st1.nextToken()));
									tempBuff.append(sJtsOut.writeValueOf("IndexFlag", st1.nextToken()));
									tempBuff.append(sJtsOut.writeValueOf("UsefulInfoFlag", st1.nextToken()));
									tempBuff.append(sJtsOut.writeValueOf("UsefulInfoSize", st1.nextToken()));
									tempBuff.append(sJtsOut.writeValueOf("IndexAttribute", st1.nextToken()));
									// Type T values are read as a character stream in
									// 1024-character chunks. A null value writes no IndexValue
									// element at all.
									if ((indexType == 'T') || (indexType == 't')) {
										reader = folderDataColumns.getCharacterStream("Field_" + indexId);
										if (!folderDataColumns.wasNull()){
											StringBuffer readData = new StringBuffer();
											while(true){
												char[] cBuffer = new char[1024];
												int nLength = reader.read(cBuffer);	
												// Read returning -1 marks the end, so only then is
												// the collected text written and the reader closed.
												if (nLength == -1){
													tempBuff.append(sJtsOut.writeValueOf("IndexValue", readData.toString()));
													reader.close();
													break;
												}else{
													readData.append(new String(cBuffer,0,nLength));
												}
											}
										}
									}
									else {
										String value = folderDataColumns.getString("Field_"+indexId); 
										// For other types, a null value is written as an empty
										// IndexValue.
										tempBuff.append(sJtsOut.writeValueOf("IndexValue", folderDataColumns.wasNull() ? "" : value.trim()));
									}
									tempBuff.append("</Field>\n");
								}
								tempBuff.append("</Fields>\n");
								// Stored offsets point into the buffer as it was before any
								// insert, so the total already inserted is added. Example: 40
								// characters inserted at offset 100 move an entry stored at 300 to
								// 340. This works only while entries come in the order their
								// folders were written.
								buff.insert(entry.getInsert() + index, tempBuff);
								index += tempBuff.length();
								// A fresh buffer per folder keeps one folder's Fields block from
								// being added again at the next insert.
								tempBuff = new StringBuffer(300);
							}
						}
						// Closes each folder's query before the next, so only one statement is
						// open at a time.
						if (folderDataColumns != null) {
							folderDataColumns.close();
							folderDataColumns = null;
						}
						if (pstmt != null) {
							pstmt.close();
							pstmt = null;
						}
					}
					} finally {
					// Releases the last query and reader if an exception leaves the loop early.
					if (folderDataColumns != null) {
						folderDataColumns.close();
						folderDataColumns = null;
					}
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
					if (reader != null) reader.close();
					}
				}
    		}
    		// Also runs after an error status, so the reply is always closed.
    		buff.append(sJtsOut.closeOutputFile("NGOGetFolderListExt"));
	    }catch(SQLException err){
			DatabaseTransactionServer.errorlog.debug("",err);
			ret = -1003;
			// Error code 0 means the driver gave no vendor code, so the message is built from the
			// SQL state.
			if(err.getErrorCode() == 0){
				JTSSQLError sqlerror = new JTSSQLError(err.getSQLState());
                errMsg = sqlerror.getMessage() + "(SQL State : " + err.getSQLState() + ")";
			}else{
				errMsg = err.getMessage();
			}
	    }catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
	        // No message is set, so the exception carries only the code.
	        ret = -1012;
	    }catch(NullPointerException nPE){
			DatabaseTransactionServer.errorlog.debug("",nPE);
			ret = -1001;
        }catch(Exception err){
			DatabaseTransactionServer.errorlog.debug("",err);
			ret = -1000;
			errMsg = err.toString();
		}catch(Error err){
			DatabaseTransactionServer.errorlog.debug("",err);
			ret = -1000;
			errMsg = err.toString();
		}finally{
			try{
				// The close error is dropped so that it cannot hide the original failure code.
				if(cstmt != null) cstmt.close();
			}catch(Exception cse){
			}
			// Any nonzero code replaces the return value with a JTSException carrying the code and
			// message.
			if(ret != 0) throw new JTSException(ret,errMsg);
		}
		return buff.toString();
	}
}
