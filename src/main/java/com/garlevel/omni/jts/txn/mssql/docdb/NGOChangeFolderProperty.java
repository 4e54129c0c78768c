/*
 * Changes a folder's properties through one stored-procedure call and returns an XML reply built
 * with the supplied generator. Request values from the parser are bound to the call's 51
 * parameters: empty strings become SQL nulls, and index fields are packed into delimited strings
 * split across a fixed range of parameter slots. The result sets are then read in a fixed order:
 * status, folder row, users, object counts, data-definition fields, and a flag that allows direct
 * updates of text-type index columns in the folder's DDT_ table. SQL failures are turned into
 * either an XML error reply or a thrown JTSException.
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

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * Server transaction for the change-folder-property request, dispatched through the
 * NGOServerInterface contract.
 */
public class NGOChangeFolderProperty extends NGOServerInterface
{
	/**
	 * Interface entry point; it delegates to the four-argument form with 'Y' as the isNewUI value.
	 */
	@Override
	public String execute(Connection con, XMLParser input, XMLGenerator gen)throws JTSException 
	{
		return execute(con,input,gen, 'Y');
	}	

	/**
	 * Binds the request, runs the procedure, and appends XML to outputBuffer section by section.
	 * Later sections are written only when the first result's status is non-negative. Any failure
	 * that sets errorCode is rethrown from the finally block, so the method returns only when no
	 * such failure occurred.
	 */
	public String execute(Connection con, XMLParser input, XMLGenerator gen, char isNewUI)throws JTSException
	{
		CallableStatement sprd_rs = null;
		PreparedStatement stmt = null;
		StringBuffer outputBuffer = null;
		ResultSet sprd_rs1=null;
		int errorCode=0;
		int iErrorCode=0, noOfFields = 0,startIndex=0,endIndex=0, userDBId = 0;
		String sqlState = null, strSQLerrMsg = null;
		String AccessDateTime="",DataDefName="";
		int lockByUser=0,NameLength=0, ImageVolIndex = -1,DataDefIndex=-1, FolderIndex = -1;
		String lockByUserName=null,FolderName=null,Owner=null, accessType=null, VersionFlag=null, ExpiryDateTime=null;
		String Comment=null,FinalizedFlag=null,LogGeneration = null;
		String EnableFTSFlag=null,duplicateName=null,TransactionReqFlag=null, OwnerinheritanceFlag=null;
		// Collects every index field as id, Char255, value, Char252, and is later sliced into
		// procedure parameters 16 to 45.
		StringBuffer strBufIndex =new StringBuffer(500);	
		// Holds only text-type ('T'/'t') fields in the same id/value format; these are written
		// directly to the DDT_ table after the call.
		StringBuffer textIndexStrBuff =new StringBuffer(500);	
			
		try
		{
			boolean bResult = false;
			String CabinetName = input.getValueOf("CabinetName");
			
			// Parameter layout: 1 to 14 are scalar folder properties, 15 is the field count, 16 to
			// 45 are packed index chunks, and 46 to 51 are the trailing flags.
			sprd_rs = con.prepareCall("exec PRTChangeFolderProperty ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");

			userDBId = Integer.parseInt(input.getValueOf("UserDBId"));
			sprd_rs.setInt(1, userDBId);			
			// The server host name goes in slot 2, next to the user's DB id.
			sprd_rs.setString(2, DatabaseTransactionServer.hostName);
			
			AccessDateTime = input.getValueOf("AccessDateTime");
			// Each optional string follows this rule: an empty request value is bound as a SQL
			// null rather than an empty string.
			if (AccessDateTime.equals(""))
				sprd_rs.setNull(3, Types.CHAR);
			else
				sprd_rs.setString(3, AccessDateTime);
			
			FolderIndex = Integer.parseInt(input.getValueOf("FolderIndex"));
			// A zero or negative folder index is sent as null, so the procedure receives no index
			// at all.
			if(FolderIndex > 0)
				sprd_rs.setInt(4, FolderIndex);				
			else
				sprd_rs.setNull(4, Types.INTEGER);
			
			FolderName = input.getValueOf("FolderName");	
			// A one-character name gets a trailing space, so "A" is bound as "A "; longer names
			// are sent unchanged.
			if (FolderName.equals(""))
				sprd_rs.setNull(5, Types.CHAR);
			else if (FolderName.length()!=1)
				sprd_rs.setString(5, FolderName);
			else
				sprd_rs.setString(5, FolderName.concat(" "));
			
			Owner = input.getValueOf("Owner");
			if (Owner.equals(""))
				sprd_rs.setNull(6, Types.CHAR);
			else if (Owner.length()!=1)
				sprd_rs.setString(6, Owner);
			else
				sprd_rs.setString(6, Owner.concat(" "));
			
			accessType = input.getValueOf("AccessType");
			if (!accessType.equals(""))
				sprd_rs.setString(7, accessType);
			else
				sprd_rs.setNull(7, Types.CHAR);
			
			VersionFlag = input.getValueOf("VersionFlag");
			if (!VersionFlag.equals(""))
				sprd_rs.setString(8, VersionFlag);
			else
				sprd_rs.setNull(8, Types.CHAR);
			
			ExpiryDateTime = input.getValueOf("ExpiryDateTime");
			if (ExpiryDateTime.equals(""))
				sprd_rs.setNull(9, Types.CHAR);
			else
				sprd_rs.setString(9, ExpiryDateTime);
			
			Comment = input.getValueOf("Comment");
			if (Comment.equals(""))
				sprd_rs.setNull(10, Types.CHAR);
			else if (Comment.length()!=1)
				sprd_rs.setString(10, Comment);
			else
				sprd_rs.setString(10, Comment.concat(" "));
			
			FinalizedFlag = input.getValueOf("FinalizedFlag");
			if (!FinalizedFlag.equals(""))
				sprd_rs.setString(11, FinalizedFlag);
			else
				sprd_rs.setNull(11, Types.CHAR);
			
			String sImageVolIndex = input.getValueOf("ImageVolumeIndex");
			
			// A missing image volume index becomes 0, and 0 is then bound as null by the check
			// below.
			if(sImageVolIndex.equals(""))
				ImageVolIndex = 0;
			else
				ImageVolIndex = Integer.parseInt(sImageVolIndex);
			
			if(ImageVolIndex > 0)
				sprd_rs.setInt(12, ImageVolIndex);				
			else
				sprd_rs.setNull(12, Types.INTEGER);
			
			DataDefName = input.getValueOf("DataDefName");
			if (DataDefName.equals(""))
				sprd_rs.setNull(13, Types.CHAR);
			else if (DataDefName.length()!=1)
				sprd_rs.setString(13, DataDefName);
			else
				sprd_rs.setString(13, DataDefName.concat(" "));
			String sDataDefIndex = input.getValueOf("DataDefIndex");
			// An empty DataDefIndex is treated as "0", which also ends up bound as null.
			if(sDataDefIndex.equals("")) sDataDefIndex = "0";
			DataDefIndex = Integer.parseInt(sDataDefIndex);
			
			if(DataDefIndex > 0)
				sprd_rs.setInt(14, DataDefIndex);				
			else
				sprd_rs.setNull(14, Types.INTEGER);		
			
			int ret=0, i=0;
			
			// Input Index Parameters 
			noOfFields = input.getNoOfFields("Field"); 
			// The field count is sent as null when no Field elements exist.
			if(noOfFields > 0)
				sprd_rs.setInt(15, noOfFields);				
			else
				sprd_rs.setNull(15, Types.INTEGER);	
			
			// first parameter slot for the packed index values
			int paramIndex = 16;
			// Fields are processed one after another until noOfFields have been taken or an
			// IndexId of -1 is met.
			if (noOfFields > 0)
			{
				while (i < noOfFields)
				{		
					// endIndex works as a scan cursor: each pass finds the next Field element
					// after the previous one's end.
					startIndex = input.getStartIndex("Field", endIndex, 0);
					endIndex = input.getEndIndex("Field", startIndex, 0);		
	
					int indexId = Integer.parseInt(input.getValueOf("IndexId", startIndex, endIndex));
					// IndexId -1 puts Char22 in the current slot and stops packing. The chunks
					// below then start one slot later, at 17.
					if(indexId == -1)
					{
						sprd_rs.setString(paramIndex++, JTSConstant.Char22);
						break;
					}else
						i++;
					
					// Only the first character of IndexType is checked. An empty type throws
					// StringIndexOutOfBoundsException, which the generic handler turns into -1000.
					if((input.getValueOf("IndexType", startIndex, endIndex)).charAt(0) !='T' && (input.getValueOf("IndexType", startIndex, endIndex)).charAt(0) !='t')
					{
						strBufIndex.append(indexId);
						strBufIndex.append(JTSConstant.Char255);
						strBufIndex.append(input.getValueOf("IndexValue", startIndex, endIndex));
						strBufIndex.append(JTSConstant.Char252);
					}else
					{
						// Text fields send a single-space value to the procedure. Their real value
						// goes only to textIndexStrBuff for the direct table update.
						strBufIndex.append(indexId);
						strBufIndex.append(JTSConstant.Char255);
						strBufIndex.append(" ");
						strBufIndex.append(JTSConstant.Char252);
	
						textIndexStrBuff.append(indexId);
						textIndexStrBuff.append(JTSConstant.Char255);
						textIndexStrBuff.append(input.getValueOf("IndexValue", startIndex, endIndex));
						textIndexStrBuff.append(JTSConstant.Char252);
					}
				}
			}
				
			String temp = strBufIndex.toString();
			// The packed string is cut into 255-character chunks for slots paramIndex to 45. For
			// example, 600 characters fill slot 16 with 255, slot 17 with 255 and slot 18 with 90,
			// and slots 19 to 45 get null. Text beyond slot 45 is never sent.
			for (ret = paramIndex; ret < (15 + 30 + 1); ret++)
			{
				if (temp.length() > 255)
				{
					sprd_rs.setString(ret, temp.substring(0, 255));
					temp = temp.substring(255);
				} else if (temp.length() > 0)
				{
					sprd_rs.setString(ret, temp);
					temp = "";
				} else
					sprd_rs.setNull(ret, Types.CHAR);

			}
					
			
			LogGeneration=input.getValueOf("LogGeneration");
			// An empty LogGeneration becomes null; otherwise it is trimmed before binding.
			// DuplicateName below follows the same rule.
			if (LogGeneration.equals(""))
				LogGeneration=null;
			else
				LogGeneration=LogGeneration.trim();
			if (LogGeneration !=null)
				sprd_rs.setString(46, LogGeneration);
			else
				sprd_rs.setNull(46, Types.CHAR);	
			
			// A missing NameLength counts as 0 and is bound as null.
			NameLength = input.getValueOf("NameLength").equals("")?0:Integer.parseInt(input.getValueOf("NameLength")); 
			if(NameLength > 0)
				sprd_rs.setInt(47, NameLength);		
			else
				sprd_rs.setNull(47, Types.INTEGER);	
			
			EnableFTSFlag=input.getValueOf("EnableFTSFlag"); 
			if (!EnableFTSFlag.equals(""))
				sprd_rs.setString(48, EnableFTSFlag);
			else
				sprd_rs.setNull(48, Types.CHAR);	
			
			duplicateName=input.getValueOf("DuplicateName"); 
			if (duplicateName.equals(""))
				duplicateName=null;
			else
				duplicateName=duplicateName.trim();
			if (duplicateName !=null)
				sprd_rs.setString(49, duplicateName);
			else
				sprd_rs.setNull(49, Types.CHAR);	
			
			TransactionReqFlag=input.getValueOf("TransactionRequired");
			if (!TransactionReqFlag.equals(""))
				sprd_rs.setString(50, TransactionReqFlag);
			else
				sprd_rs.setNull(50, Types.CHAR);	
			
			OwnerinheritanceFlag=input.getValueOf("OwnerInheritanceFlag");
			if (!OwnerinheritanceFlag.equals(""))
				sprd_rs.setString(51, OwnerinheritanceFlag);
			else
				sprd_rs.setNull(51, Types.CHAR);	
			
			// The query timeout comes from the server properties for the requested cabinet.
			sprd_rs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(CabinetName));
			bResult = sprd_rs.execute();
			// The first result set carries the status in column 1, plus extra columns that depend
			// on that status.
			sprd_rs1=sprd_rs.getResultSet(); //First Result Set
			outputBuffer = new StringBuffer(500);
			outputBuffer.append(gen.createOutputFile("NGOChangeFolderProperty"));

			// With no status row, iErrorCode stays 0 and the call is handled as a success.
			if (sprd_rs1 != null && sprd_rs1.next())
			{
				iErrorCode = sprd_rs1.getInt(1);		
				outputBuffer.append(gen.writeValueOf("Status", String.valueOf(iErrorCode))); 			

			}
			// For these four status codes, columns 2 and 3 hold a user id and a message. The
			// message text is used as the Error value when present; otherwise the catalogued
			// message for the code is used.
			if(iErrorCode == -50021 || iErrorCode == -50026 || iErrorCode == -50147 || iErrorCode == -50192)
			{	
				lockByUser = sprd_rs1.getInt(2); 
				outputBuffer.append(gen.writeValueOf("LockByUser", String.valueOf(lockByUser))); 
				
				lockByUserName = sprd_rs1.getString(3);
				outputBuffer.append(gen.writeValueOf("LockMessage", lockByUserName)); 
				
				if (lockByUserName == null)
				{
					outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(iErrorCode, con, userDBId)));
				}
				else
				{
					outputBuffer.append(gen.writeValueOf("Error", lockByUserName)); 
				}
					
			}
			else if(iErrorCode == -50137)
			{
				// For -50137, column 2 names the field involved, and it is reported as FieldName.
				outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(iErrorCode, con, userDBId)));
				outputBuffer.append(gen.writeValueOf("FieldName", sprd_rs1.getString(2))); 			
			}			
			else if (iErrorCode < 0)
			{
				outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(iErrorCode, con, userDBId)));
			}
			else if (iErrorCode >= 0)
			{
				// On success, column 2 carries the login user's rights. A SQL null is reported as
				// an empty string.
				String sProcLoginUserRights = sprd_rs1.getString(2);
				outputBuffer.append(gen.writeValueOf("LoginUserRights", (sprd_rs1.wasNull() ? "" : sProcLoginUserRights.trim())));
			}
			
			
			//to get Folder properties.
			if (iErrorCode>=0)
			{
				// Each getMoreResults call moves to the next result set. The five reads after the
				// status must stay in this order, because skipping one would shift every later
				// section.
				bResult=sprd_rs.getMoreResults();
				if (bResult)
				{
					sprd_rs1=sprd_rs.getResultSet();
					
					// The Folder element opened here is closed after the data-definition section.
					outputBuffer.append("<Folder>\n");
					while (sprd_rs1.next())
					{					
						outputBuffer.append(gen.writeValueOf("FolderIndex", String.valueOf(sprd_rs1.getInt(1))));
						outputBuffer.append(gen.writeValueOf("ParentFolderIndex", String.valueOf(sprd_rs1.getInt(2))));
						FolderName=sprd_rs1.getString(3); 
						outputBuffer.append(gen.writeValueOf("FolderName", (sprd_rs1.wasNull() ? null : FolderName.trim()) ));
						outputBuffer.append(gen.writeValueOf("OwnerIndex", String.valueOf(sprd_rs1.getInt(4))));
						String creationDateTimeStr=sprd_rs1.getString(5);
						outputBuffer.append(gen.writeValueOf("CreationDateTime", (sprd_rs1.wasNull() ? null : creationDateTimeStr.trim())));										
						String RevisedDateTimeStr = sprd_rs1.getString(6);
						outputBuffer.append(gen.writeValueOf("RevisedDateTime", (sprd_rs1.wasNull() ? null : RevisedDateTimeStr.trim())));
						String AccessDateTimeStr=sprd_rs1.getString(7); 
						outputBuffer.append(gen.writeValueOf("AccessDateTime", (sprd_rs1.wasNull() ? null : AccessDateTimeStr.trim())));
						// DataDefIndex is overwritten with the folder's stored value. Both the
						// DataDefinition section and the DDT_ table name use this value, not the
						// request's.
						DataDefIndex = sprd_rs1.getInt(8);
						String accessTypeStr=sprd_rs1.getString(9);
						outputBuffer.append(gen.writeValueOf("AccessType", (sprd_rs1.wasNull() ? null : accessTypeStr.trim())));
						outputBuffer.append(gen.writeValueOf("ImageVolumeIndex", String.valueOf(sprd_rs1.getInt(10))));
						String FolderTypeStr=sprd_rs1.getString(11);
						outputBuffer.append(gen.writeValueOf("FolderType", (sprd_rs1.wasNull() ? null : FolderTypeStr.trim())));
						String FolderLockStr=sprd_rs1.getString(12);
						outputBuffer.append(gen.writeValueOf("FolderLock", (sprd_rs1.wasNull() ? null :  FolderLockStr.trim())));
						// Columns 13, 19 and 23 of the folder row are not reported.
						String LocationStr=sprd_rs1.getString(14);
						outputBuffer.append(gen.writeValueOf("Location", (sprd_rs1.wasNull() ? null : LocationStr.trim())));
						String DeletedDateTimeStr=sprd_rs1.getString(15);
						outputBuffer.append(gen.writeValueOf("DeletedDateTime", (sprd_rs1.wasNull() ? null : DeletedDateTimeStr.trim())));
						String VersionFlagStr=sprd_rs1.getString(16);
						outputBuffer.append(gen.writeValueOf("VersionFlag", (sprd_rs1.wasNull() ? null : VersionFlagStr.trim())));
						String ExpiryDateTimeStr=sprd_rs1.getString(17); 
						outputBuffer.append(gen.writeValueOf("ExpiryDateTime", (sprd_rs1.wasNull() ? null : ExpiryDateTimeStr.trim())));
						String CommentStr=sprd_rs1.getString(18); 
						outputBuffer.append(gen.writeValueOf("Comment", (sprd_rs1.wasNull() ? null : CommentStr.trim())));
						String ACLStr=sprd_rs1.getString(20); 
						outputBuffer.append(gen.writeValueOf("ACL", (sprd_rs1.wasNull() ? null : ACLStr.trim())));
						String FinalizedFlagStr=sprd_rs1.getString(21); 
						outputBuffer.append(gen.writeValueOf("FinalizedFlag", (sprd_rs1.wasNull() ? null : FinalizedFlagStr.trim())));
						String FinalizedDateTimeStr=sprd_rs1.getString(22); 
						outputBuffer.append(gen.writeValueOf("FinalizedDateTime", (sprd_rs1.wasNull() ? null : FinalizedDateTimeStr.trim())));
						String ACLMoreFlagStr=sprd_rs1.getString(24); 
						outputBuffer.append(gen.writeValueOf("ACLMoreFlag", (sprd_rs1.wasNull() ? null : ACLMoreFlagStr.trim())));
						String EnableFTSFlagStr=sprd_rs1.getString(25); 
						outputBuffer.append(gen.writeValueOf("EnableFTSFlag", (sprd_rs1.wasNull() ? null : EnableFTSFlagStr.trim())));
						String LockMessageStr=sprd_rs1.getString(26); 
						outputBuffer.append(gen.writeValueOf("LockMessage", (sprd_rs1.wasNull() ? null : LockMessageStr.trim())));
						String OwnerInheritanceStr=sprd_rs1.getString(27); 
						outputBuffer.append(gen.writeValueOf("OwnerInheritance", (sprd_rs1.wasNull() ? null : OwnerInheritanceStr.trim())));
					}
				}
			}			

			
			//to get Folder's Users, Lockbyusers and FinalizedBy
			if (iErrorCode>=0)
			{
				bResult=sprd_rs.getMoreResults();
				if (bResult)
				{
					sprd_rs1=sprd_rs.getResultSet();
					while (sprd_rs1.next())
					{
						// Owner and lockByUserName are reused to hold names from the third result
						// set.
						Owner=sprd_rs1.getString(1); 
						outputBuffer.append(gen.writeValueOf("Owner", (sprd_rs1.wasNull() ? null : Owner.trim())));
						lockByUserName=sprd_rs1.getString(2);
						outputBuffer.append(gen.writeValueOf("LockByUser", (sprd_rs1.wasNull() ? null : lockByUserName.trim())));			
						String FinalizedBy=sprd_rs1.getString(3); 
						outputBuffer.append(gen.writeValueOf("FinalizedBy", (sprd_rs1.wasNull() ? null : FinalizedBy.trim())));
					}
				}
			}

			//to get Count of Objects.
			if (iErrorCode>=0)
			{
				bResult=sprd_rs.getMoreResults();
				if (bResult)
				{
					sprd_rs1=sprd_rs.getResultSet();
					while (sprd_rs1.next())
					{						
						// The fourth result set gives the sub-folder, document and
						// referenced-document counts.
						outputBuffer.append(gen.writeValueOf("NoOfSubFolders", String.valueOf(sprd_rs1.getInt(1))));
						outputBuffer.append(gen.writeValueOf("NoOfDocuments", String.valueOf(sprd_rs1.getInt(2))));
						outputBuffer.append(gen.writeValueOf("NoOfReferencedDocuments", String.valueOf(sprd_rs1.getInt(3))));
					}
				}
			}
			//get datadef info
			if (iErrorCode>=0)
			{
				bResult=sprd_rs.getMoreResults();
				if (bResult)
				{
					sprd_rs1=sprd_rs.getResultSet();

					outputBuffer.append("<DataDefinition>\n");
					outputBuffer.append(gen.writeValueOf("DataDefIndex", String.valueOf(DataDefIndex)));
					// DataDefName is the value from the request, written next to the index read
					// from the folder row.
					outputBuffer.append(gen.writeValueOf("DataDefName", DataDefName));
					outputBuffer.append("<Fields>\n");
					while (sprd_rs1.next())
					{						
						outputBuffer.append("<Field>\n");
						outputBuffer.append(gen.writeValueOf("IndexId", String.valueOf(sprd_rs1.getInt(3))));
						String IndexNameStr=sprd_rs1.getString(4); 
						outputBuffer.append(gen.writeValueOf("IndexName",(sprd_rs1.wasNull() ? null : IndexNameStr.trim())));
						outputBuffer.append(gen.writeValueOf("IndexType", sprd_rs1.getString(5).trim()));
						outputBuffer.append(gen.writeValueOf("IndexLength", String.valueOf(sprd_rs1.getInt(6))));
						outputBuffer.append(gen.writeValueOf("IndexAttribute", String.valueOf(sprd_rs1.getInt(7))));
						String IndexValueStr=sprd_rs1.getString(8); 
						// A null IndexValue is written as an empty string, while the other null
						// columns pass null to the generator.
						outputBuffer.append(gen.writeValueOf("IndexValue",(sprd_rs1.wasNull() ? "" : IndexValueStr.trim())));
						String PickableStr=sprd_rs1.getString(11); 
						outputBuffer.append(gen.writeValueOf("Pickable",(sprd_rs1.wasNull() ? null :PickableStr.trim())));
						outputBuffer.append("</Field>\n");
					}
					outputBuffer.append("</Fields>\n");			
					outputBuffer.append("</DataDefinition>\n");
				}
			}
			if (iErrorCode>=0)
				outputBuffer.append("</Folder>\n");
			
			// a returned row enables the text index update below
			boolean updateTextIndexes = false;
			if (iErrorCode>=0)
			{
				// The sixth result set only signals whether text index columns may be updated: a
				// single row is enough.
				bResult=sprd_rs.getMoreResults();
				if (bResult) 
				{
					sprd_rs1=sprd_rs.getResultSet();
					if (sprd_rs1.next())
					{
						updateTextIndexes = true;
					}
				}
			}
			
			// sprd_rs is set to null after closing, so the finally block does not close it a
			// second time.
			sprd_rs.close();
			sprd_rs = null;
			sprd_rs1.close();

			int textIndexLength = 0;
			if (textIndexStrBuff != null)
				textIndexLength = textIndexStrBuff.length();
			// The direct update runs only when text fields were supplied, the status is exactly 0,
			// the folder has a data definition, and the procedure returned the permission row.
			if (textIndexLength > 0 && iErrorCode == 0 && DataDefIndex != 0 && updateTextIndexes)
			{
				// Char252 separates the fields and Char255 separates id from value, matching how
				// textIndexStrBuff was built.
				StringTokenizer dIndexTkn = new StringTokenizer(textIndexStrBuff.toString(), JTSConstant.Char252);

					// For DataDefIndex 7 and field id 3, the statement becomes UPDATE DDT_7 SET
					// FIELD_3 = ? for this folder's row.
					String tableName = "DDT_".concat(String.valueOf(DataDefIndex));
					String strFieldName = null;
					String strFieldValue = "";					

					while (dIndexTkn.hasMoreTokens())
					{
						String fieldStr = dIndexTkn.nextToken();
						strFieldName = null;
						strFieldValue = "";
						StringTokenizer break_at_255 = new StringTokenizer(fieldStr, JTSConstant.Char255);

						if (break_at_255.hasMoreTokens())
							strFieldName = "FIELD_" + break_at_255.nextToken();
						if(break_at_255.hasMoreTokens()) {
							strFieldValue = break_at_255.nextToken();
						}

						StringBuffer sQuery = new StringBuffer();
						sQuery.append("UPDATE ");
						sQuery.append(tableName);
						sQuery.append(" SET ");
						sQuery.append(strFieldName);
						sQuery.append(" = ?");
						sQuery.append(" WHERE foldDocFlag = 'F'  AND foldDocIndex = ?");
						// Each field needs a new statement because the column name is part of the
						// SQL text, so the previous statement is closed first.
						if (stmt != null)
							stmt.close();
						stmt = con.prepareStatement(sQuery.toString());
						
						// An empty value or Char22 clears the column to null; any other value is
						// streamed as character data.
						if (!strFieldValue.equals("") && !strFieldValue.equals(JTSConstant.Char22))
							stmt.setCharacterStream(1, new StringReader(strFieldValue), strFieldValue.length());
						else
							stmt.setNull(1, Types.LONGVARCHAR);
						stmt.setInt(2, FolderIndex);
						stmt.executeUpdate();
					}
			}
			
			outputBuffer.append(gen.closeOutputFile("NGOChangeFolderProperty"));

		}
		catch (SQLException e)
		{
			sqlState = null;

			// With vendor code 0, the message is built from the SQLState through JTSSQLError and
			// has the state appended.
			if (e.getErrorCode() == 0)
			{
				JTSSQLError obj = new JTSSQLError(e.getSQLState());						
				strSQLerrMsg = obj.getMessage();
				sqlState = e.getSQLState();
				strSQLerrMsg += "(SQL State : " + sqlState + ")";
			}
			else
				strSQLerrMsg = e.getMessage();
			
			// Error code 2627 is handled by reading the message's first two single-quoted parts as
			// a constraint name and a table name. For example, "x 'C1' y 'dbo.T1'" gives C1 and
			// T1, after stripping the text up to the last dot.
			if(e.getErrorCode() == 2627)
			{
				// constraint name and table name are the first two quoted parts of the message
				String sSystemDefinedName= new String(), sCustomDefinedName= new String(), cTableName= new String();
				int first = strSQLerrMsg.indexOf("'") + 1 ;
				String result = strSQLerrMsg.substring(first);
				int second = result.indexOf("'");
				
				sSystemDefinedName = result.substring(0,second);
				result = result.substring(second +1);
				int third = result.indexOf("'") +1 ;
				result = result.substring(third);		
				int fourth = result.indexOf("'");
				cTableName = result.substring(0,fourth);
				cTableName = cTableName.substring(cTableName.lastIndexOf('.') + 1);
				
				
				outputBuffer = new StringBuffer(500);
				outputBuffer.append(gen.createOutputFile("NGOChangeFolderProperty"));
				
				PreparedStatement columnStmt = null, fieldStmt = null;
				try{
					// Finds the column that the named constraint covers on that table.
					columnStmt = con.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS A, INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE B WHERE\tB.TABLE_NAME = ?"+ " AND\tA.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND     A.CONSTRAINT_NAME= ?");
					columnStmt.setString(1, cTableName);
					columnStmt.setString(2, sSystemDefinedName);
					columnStmt.execute();
					ResultSet columnRs=columnStmt.getResultSet();
					if (columnRs!=null && columnRs.next())
					{
						sCustomDefinedName = columnRs.getString(1);						
					}
					
					// If the key involves FOLDOCINDEX or FOLDOCFLAG, the reply carries error
					// -50033 instead of a field name.
					if(sCustomDefinedName.equalsIgnoreCase("FOLDOCINDEX")||sCustomDefinedName.equalsIgnoreCase("FOLDOCFLAG"))
					{
						outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(-50033, con, userDBId)));
						outputBuffer.append(gen.closeOutputFile("NGOChangeFolderProperty"));
					}else
					{
					
						cTableName=sCustomDefinedName;
						// Dropping six characters turns a column such as FIELD_12 into "12", which
						// is then looked up as a DataFieldIndex.
						cTableName=cTableName.substring(6);

						fieldStmt = con.prepareStatement("SELECT RTRIM(DataFieldName) \tFROM PDBGLOBALINDEX\tWHERE DataFieldIndex = ?");
						fieldStmt.setString(1, cTableName);
						fieldStmt.execute();		
						ResultSet fieldRs=fieldStmt.getResultSet();
						if (fieldRs!=null && fieldRs.next())	
						{						
							sCustomDefinedName=fieldRs.getString(1);

						}				
						
						// The reply reuses the -50137 message and names the field. No exception is
						// thrown, so the caller gets this XML as a normal result.
						outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(-50137, con, userDBId)));
						outputBuffer.append(gen.writeValueOf("FieldName", sCustomDefinedName));				
						outputBuffer.append(gen.closeOutputFile("NGOChangeFolderProperty"));
						fieldStmt.close();
						fieldRs.close();
					}
					columnStmt.close();
					columnRs.close();
				}catch (SQLException ec){DatabaseTransactionServer.errorlog.debug("",ec); errorCode = -1003;}
				finally
				{
					try
					{
						if (columnStmt != null)
							columnStmt.close();
						if (fieldStmt != null)
							fieldStmt.close();
					}
					catch (SQLException ec2){}
				}
			}else
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				// All other SQL errors are logged and mapped to -1003, with the driver or SQLState
				// message kept as the exception text.
				errorCode = -1003;
			}
		}
		catch (NumberFormatException NFE)
		{
			DatabaseTransactionServer.errorlog.debug("",NFE);
			// A non-numeric UserDBId, FolderIndex, IndexId or other parsed number ends here as
			// -1012.
			errorCode = -1012;
		}		
		catch (NullPointerException NPE)
		{
			DatabaseTransactionServer.errorlog.debug("",NPE);
			// A null pointer, for example from a request value the parser returns as null, maps to
			// -1001.
			errorCode = -1001;
		}
		catch (Exception e1)
		{
			DatabaseTransactionServer.errorlog.debug("",e1);
			errorCode = -1000;
			strSQLerrMsg = e1.toString();
		}
		catch (Error e)
		{
			// Errors are caught as well, so a JVM error also becomes a JTSException with code
			// -1000.
			errorCode = -1000;
			strSQLerrMsg = e.toString();
		}
		finally
		{
			try
			{
				if (sprd_rs != null)
					sprd_rs.close();
				if (stmt != null)
					stmt.close();
			}
			catch (Exception e1){}
			// Throwing here happens after the statements are closed. Any errorCode set above
			// therefore replaces the normal return.
			if (errorCode != 0)
			{
				throw new JTSException(errorCode, strSQLerrMsg);
			}
		}
		 // Returns the complete XML reply, either the success sections or the error reply built
		 // for code 2627.
		 return outputBuffer.toString();
	}
}
