/*
 * Answers a folder-listing request by reading request fields from the parsed XML, calling the
 * PRTGetFolderContentList database function, and building an XML reply with the generator. The
 * function returns one delimited string whose first token is a status. When the status is
 * non-negative, the next tokens give the fetched and total counts and the name of a table; that
 * table's rows become Folder elements and are then deleted. Auto-commit is off, so the function
 * call and the delete are committed together only for a non-negative status and rolled back
 * otherwise. Every caught failure is mapped to a numeric code and rethrown as a JTSException.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetFolderList extends NGOServerInterface{
	
	/**
	 * Returns the whole XML reply, or throws instead. Every catch below sets a non-zero code, so
	 * the throw always happens before outBuf is read, even when outBuf was never created.
	 */
	public String execute(Connection con, XMLParser parser,XMLGenerator generator)throws JTSException {
		
		// Zero means success; each catch block writes its own code here, and the final rollback
		// can overwrite it.
		int jtsErr=0;
		String errMsg=null;
		StringBuffer outBuf=null;
		int iUserId=0,nStatus=0;
		int returnCode=0;
		PreparedStatement pstmtGetFolderList=null;
		try{
			// Keeps the function call and the later DELETE in one transaction that ends at the
			// commit or rollback below.
			con.setAutoCommit(false);

			// The thirteen placeholders are bound strictly in order 1 to 13. A UserDBId that is
			// empty or non-numeric raises NumberFormatException, which is reported as -1012.
			pstmtGetFolderList = con.prepareStatement("select PRTGetFolderContentList(?,?,?,?,?,?,?,?,?,?,?,?,?)");
			pstmtGetFolderList.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
			pstmtGetFolderList.setString(2,DatabaseTransactionServer.hostName);
			String tempstr=parser.getValueOf("CurrentDateTime");
			if(tempstr.equals(""))
				pstmtGetFolderList.setNull(3, Types.CHAR);
			else
				pstmtGetFolderList.setString(3,tempstr);

			tempstr=parser.getValueOf("DataAlsoFlag");
			if(tempstr.equals(""))
				pstmtGetFolderList.setNull(4, Types.CHAR);
			else
				pstmtGetFolderList.setString(4,tempstr);

			tempstr=parser.getValueOf("FolderRefFlag");
			if(tempstr.equals(""))
				pstmtGetFolderList.setNull(5, Types.CHAR);
			else
				pstmtGetFolderList.setString(5,tempstr);

			// An empty FolderIndex is sent as 0 rather than SQL NULL, unlike the character fields
			// around it.
			tempstr=parser.getValueOf("FolderIndex");
			if(tempstr.equals(""))
				pstmtGetFolderList.setInt(6,0);
			else
				pstmtGetFolderList.setInt(6,Integer.parseInt(tempstr));

			tempstr=parser.getValueOf("RecursiveFlag");
			if(tempstr.equals(""))
				pstmtGetFolderList.setNull(7, Types.CHAR);
			else
				pstmtGetFolderList.setString(7,tempstr);

			// An empty StartPos becomes 1 and an empty NoOfRecordsToFetch becomes the server batch
			// size, so a bare request fetches from the first row.
			tempstr=parser.getValueOf("StartPos");
			if(tempstr.equals(""))
				pstmtGetFolderList.setInt(8,1);
			else
				pstmtGetFolderList.setInt(8,Integer.parseInt(tempstr));

			// OrderBy is bound as an integer, so text such as "name" fails parsing with code
			// -1012.
			tempstr=parser.getValueOf("OrderBy");
			if(tempstr.equals(""))
				pstmtGetFolderList.setNull(9, Types.INTEGER);
			else
				pstmtGetFolderList.setInt(9,Integer.parseInt(tempstr));

			tempstr=parser.getValueOf("SortOrder");
			if(tempstr.equals(""))
				pstmtGetFolderList.setNull(10, Types.CHAR);
			else
				pstmtGetFolderList.setString(10,tempstr);

			tempstr=parser.getValueOf("NoOfRecordsToFetch");
			if(tempstr.equals(""))
				pstmtGetFolderList.setInt(11,DatabaseTransactionServer.batchSize);
			else
				pstmtGetFolderList.setInt(11,Integer.parseInt(tempstr));

			tempstr=parser.getValueOf("AccessType");
			if(tempstr.equals(""))
				pstmtGetFolderList.setNull(12, Types.CHAR);
			else
				pstmtGetFolderList.setString(12,tempstr);

			tempstr=parser.getValueOf("FolderType");
			if(tempstr.equals(""))
				pstmtGetFolderList.setNull(13, Types.CHAR);
			else
				pstmtGetFolderList.setString(13,tempstr);

			pstmtGetFolderList.execute();
			String returnString=null,returnVal;
			StringTokenizer stkMsgStatus = null;
			Statement pstmtGetFolderContents;
			ResultSet resultSetContents=null;
			// Starts at -1 so that an empty or missing result row leads to a rollback and a reply
			// holding only the opening and closing output tags.
			int Status=-1;
			outBuf = new StringBuffer(500);
			outBuf.append(generator.createOutputFile("NGOGetFolderList"));
			ResultSet pstmtGetFolderListResultSet = pstmtGetFolderList.getResultSet();
			if (pstmtGetFolderListResultSet != null && pstmtGetFolderListResultSet.next()) {
				returnString=pstmtGetFolderListResultSet.getString(1);
				if(!returnString.equals("")){
					// status, fetched count, total count and result table name, separated by Char255
					stkMsgStatus = new StringTokenizer(returnString, JTSConstant.Char255);
					returnVal=stkMsgStatus.nextToken().trim();
					// Only the first token is parsed as a number; a non-numeric status fails with
					// -1012.
					Status=Integer.parseInt(returnVal);
					outBuf.append(generator.writeValueOf("Status", String.valueOf(Status)));
					if (Status < 0) {
						// This status is written with zero counts and no Error element. Every
						// other negative status gets the message looked up for that code.
						if(Status==-50112) {
							outBuf.append(generator.writeValueOf("NoOfRecordsFetched", "0"));
							outBuf.append(generator.writeValueOf("TotalNoOfRecords", "0"));
						}
						else{
							outBuf.append(generator.writeValueOf("Error", JTSDBError.getMessage(	Status)));
						}
					} else {
						// The counts are copied from the second and third tokens as text, without
						// parsing.
						outBuf.append(generator.writeValueOf("NoOfRecordsFetched", stkMsgStatus.nextToken().trim()));
						outBuf.append(generator.writeValueOf("TotalNoOfRecords", stkMsgStatus.nextToken().trim()));
						outBuf.append("<Folders>\n");
						pstmtGetFolderContents=con.createStatement();
						try{
						// The fourth token names the table that holds the rows. An empty name
						// skips both the query and the delete, so the Folders element is left
						// without its closing tag.
						returnVal=stkMsgStatus.nextToken();
						if(!returnVal.equals("")){
							resultSetContents=pstmtGetFolderContents.executeQuery(" SELECT * FROM  "+returnVal);
							if (resultSetContents != null) {
								// Each row becomes one Folder element, read by column position, so
								// the table's column order must match these indexes.
								while (resultSetContents.next()) 
								{
									outBuf.append("<Folder>\n");
									outBuf.append(generator.writeValueOf("FolderIndex",String.valueOf(resultSetContents.getInt(1))));
									outBuf.append(generator.writeValueOf("ParentFolderIndex", String.valueOf(resultSetContents.getInt(2))));
									returnString=resultSetContents.getString(3);
									// Text columns follow one pattern: read the value, then check
									// wasNull. NULL is passed to the generator as null, and any
									// other value is trimmed first.
									outBuf.append(generator.writeValueOf("FolderName", (resultSetContents.wasNull())?null:returnString.trim()));
									outBuf.append(generator.writeValueOf("OwnerIndex",String.valueOf(resultSetContents.getInt(4))));
									returnString=resultSetContents.getString(5);
									outBuf.append(generator.writeValueOf("CreationDateTime", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(6);
									outBuf.append(generator.writeValueOf("RevisedDateTime", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(7);
									outBuf.append(generator.writeValueOf("AccessDateTime", (resultSetContents.wasNull())?null:returnString.trim()));
									outBuf.append(generator.writeValueOf("DataDefIndex",String.valueOf(resultSetContents.getInt(8))));
									returnString=resultSetContents.getString(9);
									// Flag columns keep only their first character, or '0' when
									// NULL. For example, "Y  " is written as Y. An empty string
									// here throws, and that is reported as -1000.
									outBuf.append(generator.writeValueOf("AccessType", String.valueOf((resultSetContents.wasNull())?'0':returnString.charAt(0))));
									outBuf.append(generator.writeValueOf("ImageVolumeIndex", String.valueOf(resultSetContents.getInt(10))));
									returnString=resultSetContents.getString(11);
									outBuf.append(generator.writeValueOf("FolderType", String.valueOf((resultSetContents.wasNull())?'0':returnString.charAt(0))));
									returnString=resultSetContents.getString(12);
									outBuf.append(generator.writeValueOf("FolderLock", String.valueOf((resultSetContents.wasNull())?'0':returnString.charAt(0))));
									outBuf.append(generator.writeValueOf("LockByUserId",String.valueOf(resultSetContents.getInt(13))));
									returnString=resultSetContents.getString(14);
									outBuf.append(generator.writeValueOf("Location", String.valueOf((resultSetContents.wasNull())?'0':returnString.charAt(0))));
									returnString=resultSetContents.getString(15);
									outBuf.append(generator.writeValueOf("DeletedDateTime", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(16);
									outBuf.append(generator.writeValueOf("VersionFlag", String.valueOf((resultSetContents.wasNull())?'0':returnString.charAt(0))));
									returnString=resultSetContents.getString(17);
									outBuf.append(generator.writeValueOf("ExpiryDateTime", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(18);
									outBuf.append(generator.writeValueOf("Comment", (resultSetContents.wasNull())?null:returnString.trim()));
									// Column 19 and column 23 are skipped; the mapping continues
									// at 20 and at 24.
									returnString=resultSetContents.getString(20);
									outBuf.append(generator.writeValueOf("ACL", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(21);
									outBuf.append(generator.writeValueOf("FinalizedFlag", String.valueOf((resultSetContents.wasNull())?'0':returnString.charAt(0))));
									returnString=resultSetContents.getString(22);
									outBuf.append(generator.writeValueOf("FinalizedDateTime", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(24);
									outBuf.append(generator.writeValueOf("ACLMoreFlag", String.valueOf((resultSetContents.wasNull())?'0':returnString.charAt(0))));
									returnString=resultSetContents.getString(25);
									outBuf.append(generator.writeValueOf("LoginUserRights", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(26);
									outBuf.append(generator.writeValueOf("Owner", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(27);
									outBuf.append(generator.writeValueOf("LockByUser", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(28);
									outBuf.append(generator.writeValueOf("FinalizedBy", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(29);
									outBuf.append(generator.writeValueOf("DataDefName", (resultSetContents.wasNull())?null:returnString.trim()));
									returnString=resultSetContents.getString(30);
									outBuf.append(generator.writeValueOf("EnableFTSFlag", String.valueOf((resultSetContents.wasNull())?'0':returnString.charAt(0))));
									// Both counts come from getInt, so a NULL here is written as
									// 0.
									outBuf.append(generator.writeValueOf("NoOfDocuments", String.valueOf(resultSetContents.getInt(31))));
									outBuf.append(generator.writeValueOf("NoOfSubFolders", String.valueOf(resultSetContents.getInt(32))));
									outBuf.append("</Folder>\n");
								}
								outBuf.append("</Folders>\n");
							}
							// The rows are deleted in the same transaction once they are read. A
							// failure here is only logged and does not change the reply.
							try{
								resultSetContents.close();
								returnVal=" DELETE FROM "+returnVal;
								pstmtGetFolderContents.execute(returnVal);
								pstmtGetFolderContents.close();
							}catch(Exception e){
								DatabaseTransactionServer.errorlog.debug("",e);
							}
						}
						}finally{
							// Closes the statement even when the SELECT throws, so the outer catch
							// still runs with the statement released.
							pstmtGetFolderContents.close();
						}
					}
				}
			}
			outBuf.append(generator.closeOutputFile("NGOGetFolderList"));
			// Commits the function's work and the DELETE only for a non-negative status. The
			// -50112 case and every other negative status are rolled back.
			if (Status >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch(SQLException e)
		{
			// The SQL error's message goes into the exception as code -1003.
			DatabaseTransactionServer.errorlog.debug("",e);
			jtsErr=-1003;
			errMsg=e.getMessage();
		}
		catch(NumberFormatException e)
		{
			// Comes from any Integer.parseInt on a request field or on the status token.
			jtsErr=-1012;
		}
		catch(NullPointerException e)
		{
			jtsErr=-1001;
		}
		catch(Exception e){
			DatabaseTransactionServer.errorlog.debug("",e);
			// Catches any other exception, such as a missing token when the result string has
			// fewer than four parts.
			jtsErr=-1000;
			errMsg=e.toString();
		}catch(Error e)
		{
			// Errors are caught as well, so even a JVM Error becomes a JTSException with code
			// -1000.
			jtsErr=-1000;
			errMsg=e.toString();
		}
		// Runs on both the success and the failure path; a failure to close is only logged.
		try{
			if(pstmtGetFolderList!=null)
				pstmtGetFolderList.close();
		}catch(Exception e){
			DatabaseTransactionServer.errorlog.debug("",e);
		}
		try{
			// Runs on every path. After a commit it has nothing left to undo, but if it fails the
			// request is still reported as failed with code -1000.
			con.rollback();
		}catch(Exception e){
			DatabaseTransactionServer.errorlog.debug("",e);
			jtsErr=-1000;
			errMsg=e.toString();
		}
		if(jtsErr!=0){
			throw new JTSException(jtsErr,errMsg);
		}
		return outBuf.toString();
	}

}
