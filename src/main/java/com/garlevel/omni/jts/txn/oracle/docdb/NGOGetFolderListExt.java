/*
 * Lists a folder's contents by reading request values from the parsed input XML and passing them
 * to the stored procedure PRTGetFolderContentList2, which takes 20 parameters. It then builds
 * response XML from the status and count output parameters and from a cursor of folder rows. When
 * DataAlsoFlag is Y, a second cursor of field definitions is read folder by folder, and each
 * folder's DDT_ table is queried for the field values. Each folder's resulting Fields block is
 * then inserted back into the folder XML already written, at a position recorded during the first
 * pass. Every failure becomes a JTSException, which is thrown only after all statements, cursors
 * and readers have been closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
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
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OracleTypes;

/**
 * Declares no fields, so all working state lives in locals of execute and nothing is shared
 * between calls on one instance.
 */
public class NGOGetFolderListExt extends NGOServerInterface {

	/** Processes the passed input XML string and returns the response xml string
	* @param con java.sql.Connection
	* @param xmlParser XMLParser object representing input XML string
	* @param xmlGen XMLGenerator used to build the response
	* @return xmlOutput response XML string
	* @exception JTSException
	*/
	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException {
		// Stays null until the procedure has run; the finally block throws before the return
		// whenever mainCode is set, so a null value is never returned.
		StringBuffer xmlOutput = null;
		CallableStatement cStmt = null;
		ResultSet rs = null;
		ResultSet rs_field = null;
		PreparedStatement pStmt = null;
		PreparedStatement lobPstmt = null;
		ResultSet fields = null;
		ResultSet lob_field_rs = null;
		Reader clbReader = null;
		int mainCode = 0;
		String subCode = null;
		String inputData = null;
		// Maps the key "folderIndex#dataDefIndex" to the character position in xmlOutput where
		// that folder's Fields block belongs, which is just before its closing DataDefinition tag.
		Hashtable nestedIndex = null;
		int UserDBId = 0;
		String currentDateTime = null;
		int FolderIndex = 0;
		char RecursiveFlag = (char) 0;
		int PreviousIndex = 0;
		String  LastSortField = null;
		int NoOfRecordsToFetch = 0;
		short OrderBy = 0;
		char SortOrder = (char) 0;
		char DataAlsoFlag = (char) 0;
		char FolderType = (char) 0;
		char AccessType = (char) 0;
		char CountFlag = (char) 0;
		/* Output Parameters */
		short noOfRecordsFetched = 0;
		short totalNoOfRecords = 0;
		int parentFldIndex = 0;
		int retCode = 0;
		try {
			nestedIndex = new Hashtable();
			UserDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			currentDateTime = xmlParser.getValueOf("CurrentDateTime");
			FolderIndex = Integer.parseInt(xmlParser.getValueOf("FolderIndex"));
			inputData = xmlParser.getValueOf("RecursiveFlag");
			// An empty value becomes char 0, and char 0 is what the parameter binding below turns
			// into SQL NULL; the other optional flags follow the same rule.
			RecursiveFlag = (inputData.equals("")) ? (char) 0 : inputData.charAt(0);
			inputData = xmlParser.getValueOf("PreviousIndex");
			PreviousIndex = (inputData.equals("")) ? 0 : Integer.parseInt(inputData);
			LastSortField = xmlParser.getValueOf("LastSortField");
			NoOfRecordsToFetch = Integer.parseInt(xmlParser.getValueOf("NoOfRecordsToFetch"));
			// Caps the page size at the server batch size; for example, a request for 500 with a
			// batchSize of 100 passes 100.
			NoOfRecordsToFetch = (NoOfRecordsToFetch < DatabaseTransactionServer.batchSize) ? NoOfRecordsToFetch : DatabaseTransactionServer.batchSize;
			inputData = xmlParser.getValueOf("OrderBy");
			OrderBy = (inputData.equals("")) ? (short) 0 : Short.parseShort(inputData);
			inputData = xmlParser.getValueOf("SortOrder");
			SortOrder = (inputData.equals("")) ? (char) 0 : inputData.charAt(0);
			inputData = xmlParser.getValueOf("DataAlsoFlag");
			DataAlsoFlag = (inputData.equals("")) ? (char) 0 : inputData.charAt(0);
			inputData = xmlParser.getValueOf("FolderType");
			FolderType = (inputData.equals("")) ? (char) 0 : inputData.charAt(0);
			inputData = xmlParser.getValueOf("AccessType");
			AccessType = (inputData.equals("")) ? (char) 0 : inputData.charAt(0);
			inputData = xmlParser.getValueOf("CountFlag");
			CountFlag = (inputData.equals("")) ? (char) 0 : inputData.charAt(0);
			cStmt = con.prepareCall("{call PRTGetFolderContentList2(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			cStmt.setInt(1, UserDBId);
			cStmt.setString(2, DatabaseTransactionServer.hostName);
			// An empty date-time is sent as SQL NULL instead of an empty string.
			if (currentDateTime.equals("")) {
				cStmt.setNull(3, java.sql.Types.CHAR);
			} else { 
				cStmt.setString(3, currentDateTime);
			}
			if (DataAlsoFlag != (char) 0) {
				cStmt.setString(4, String.valueOf(DataAlsoFlag));
			} else {
				cStmt.setNull(4, java.sql.Types.CHAR);
			}
			// A zero or negative folder index is bound as NULL, so the procedure receives no
			// folder index at all.
			if (FolderIndex > 0) {
				cStmt.setInt(5, FolderIndex);
			} else {
				cStmt.setNull(5, java.sql.Types.INTEGER);
			}
			if (RecursiveFlag != (char) 0) {
				cStmt.setString(6, String.valueOf(RecursiveFlag));
			} else {
				cStmt.setNull(6, java.sql.Types.CHAR);
			}
			// Always bound; an absent PreviousIndex was already turned into 0 above.
			cStmt.setInt(7, PreviousIndex);
			if (! LastSortField.equals("")) {
				cStmt.setString(8, LastSortField);
			} else {
				cStmt.setNull(8, java.sql.Types.CHAR);
			}
			if (OrderBy > 0) {
				cStmt.setShort(9, OrderBy);
			} else {
				cStmt.setNull(9, java.sql.Types.INTEGER);
			}
			if (SortOrder != (char) 0) {
				cStmt.setString(10, String.valueOf(SortOrder));
			} else {
				cStmt.setNull(10, java.sql.Types.CHAR);
			}
			if (NoOfRecordsToFetch > 0) {
				cStmt.setInt(11, NoOfRecordsToFetch);
			} else {
				cStmt.setNull(11, java.sql.Types.INTEGER);
			}
			if (AccessType != (char) 0) {
				cStmt.setString(12, String.valueOf(AccessType));
			} else {
				cStmt.setNull(12, java.sql.Types.CHAR);
			}
			if (FolderType != (char) 0) {
				cStmt.setString(13, String.valueOf(FolderType));
			} else {
				cStmt.setNull(13, java.sql.Types.CHAR);
			}		
			// Parameters 14 to 17 return the fetched count, the total count, the parent folder and
			// the return code; 18 and 19 are cursors of folder rows and field definitions.
			cStmt.registerOutParameter(14, java.sql.Types.SMALLINT);
			cStmt.registerOutParameter(15, java.sql.Types.SMALLINT);
			cStmt.registerOutParameter(16, java.sql.Types.INTEGER);
			cStmt.registerOutParameter(17, java.sql.Types.INTEGER);
			cStmt.registerOutParameter(18, OracleTypes.CURSOR);
			cStmt.registerOutParameter(19, OracleTypes.CURSOR);
			// Parameter 20 is an input even though it comes after the output parameters, so its
			// position must match the procedure's signature.
			if (CountFlag != (char) 0) {
				cStmt.setString(20, String.valueOf(CountFlag));
			} else {
				cStmt.setNull(20, java.sql.Types.CHAR);
			}
			// The timeout is looked up per cabinet, using the CabinetName element of the request.
			cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			cStmt.execute();
			StringBuffer fldXml = null;
			boolean gotRecord = false;
			int curFldIndex = 0;
			int fldIndex = 0;
			int prevFldIndex = 0;
			int prevDataDefIndex = 0;
			int dataDefineIndex = 0;
			int offset = 0;
			StringBuffer clobStr = null;   
			char[] dataReadBuffer = null;
			int readStatus = 0;
			String fieldsData = null;
			/* Read Output Value */
			noOfRecordsFetched = cStmt.getShort(14);
			totalNoOfRecords = cStmt.getShort(15);
			parentFldIndex = cStmt.getInt(16);
			retCode = cStmt.getInt(17);
			xmlOutput = new StringBuffer(500);
			xmlOutput.append(xmlGen.createOutputFile("NGOGetFolderListExt"));
			// A negative return code means the call failed, and in that case no cursor is read.
			if (retCode < 0) {
				// The single code -50112 is reported as an empty success: Status 0 and both counts
				// 0, with no Folders element and no Error element.
				if (retCode == -50112) {
					xmlOutput.append(xmlGen.writeValueOf("Status", "0"));
					xmlOutput.append(xmlGen.writeValueOf("NoOfRecordsFetched", "0"));
					xmlOutput.append(xmlGen.writeValueOf("TotalNoOfRecords", "0"));
				} else {
					// Any other negative code is returned with a message resolved through
					// JTSDBError for this user.
					xmlOutput.append(xmlGen.writeValueOf("Status", String.valueOf(retCode)));
					xmlOutput.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(retCode, con, UserDBId)));
				}	
			} else {
				xmlOutput.append(xmlGen.writeValueOf("Status", String.valueOf(retCode)));
				xmlOutput.append(xmlGen.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecordsFetched)));		
				xmlOutput.append(xmlGen.writeValueOf("TotalNoOfRecords", String.valueOf(totalNoOfRecords)));
				xmlOutput.append(xmlGen.writeValueOf("ParentFolderIndex", String.valueOf(parentFldIndex)));
				rs = (ResultSet) cStmt.getObject(18);
				if (rs != null) {
					xmlOutput.append("<Folders>\n");
					// Columns are read by position: 1 to 18, 20 to 22 and 24 to 32 are used, and
					// 19 and 23 are skipped. Column 29 supplies DataDefName, which is written
					// early so that it sits inside DataDefinition.
					while (rs.next()) {
						xmlOutput.append("<Folder>\n");
						fldIndex = rs.getInt(1);
						xmlOutput.append(xmlGen.writeValueOf("FolderIndex", String.valueOf(fldIndex)));
						xmlOutput.append(xmlGen.writeValueOf("ParentFolderIndex", String.valueOf(rs.getInt(2))));
						String str = rs.getString(3);
						// wasNull must be checked right after getString, so a SQL NULL passes null
						// to writeValueOf instead of calling trim on null; every string column
						// below uses the same pattern.
						xmlOutput.append(xmlGen.writeValueOf("FolderName", (rs.wasNull()) ? null : str.trim()));
						xmlOutput.append(xmlGen.writeValueOf("OwnerIndex", String.valueOf(rs.getInt(4))));
						String str4 = rs.getString(5);
						xmlOutput.append(xmlGen.writeValueOf("CreationDateTime", (rs.wasNull()) ? null : str4.trim()));
						String str5 = rs.getString(6);
						xmlOutput.append(xmlGen.writeValueOf("RevisedDateTime", (rs.wasNull()) ? null : str5.trim()));
						String str6 = rs.getString(7);
						xmlOutput.append(xmlGen.writeValueOf("AccessDateTime", (rs.wasNull()) ? null : str6.trim()));
						xmlOutput.append("<DataDefinition>\n");
						dataDefineIndex = rs.getInt(8);
						xmlOutput.append(xmlGen.writeValueOf("DataDefIndex", String.valueOf(dataDefineIndex)));
						String str30 = rs.getString(29);
						xmlOutput.append(xmlGen.writeValueOf("DataDefName", (rs.wasNull()) ? null : str30.trim()));
						// Only folders with a positive data definition get an insertion point, so
						// only they can receive a Fields block.
						if (dataDefineIndex > 0) {
							// remember where this folder's <Fields> block is to be inserted later
							nestedIndex.put(fldIndex + "#" + dataDefineIndex, new Integer(xmlOutput.length()));
						}
						xmlOutput.append("</DataDefinition>\n");
						String str9 = rs.getString(9);
						xmlOutput.append(xmlGen.writeValueOf("AccessType", (rs.wasNull()) ? null : str9.trim()));
						xmlOutput.append(xmlGen.writeValueOf("ImageVolumeIndex", String.valueOf(rs.getInt(10))));
						String str11 = rs.getString(11);
						xmlOutput.append(xmlGen.writeValueOf("FolderType", (rs.wasNull()) ? null : str11.trim()));
						String str12 = rs.getString(12);
						xmlOutput.append(xmlGen.writeValueOf("FolderLock", (rs.wasNull()) ? null : str12.trim()));
						xmlOutput.append(xmlGen.writeValueOf("LockByUserId", String.valueOf(rs.getInt(13))));
						String str14 = rs.getString(14);
						xmlOutput.append(xmlGen.writeValueOf("Location", (rs.wasNull()) ? null : str14.trim()));
						String str15 = rs.getString(15);
						xmlOutput.append(xmlGen.writeValueOf("DeletedDateTime", (rs.wasNull()) ? null : str15.trim()));
						String str16 = rs.getString(16);
						xmlOutput.append(xmlGen.writeValueOf("VersionFlag", (rs.wasNull()) ? null : str16.trim()));
						String str17 = rs.getString(17);
						xmlOutput.append(xmlGen.writeValueOf("ExpiryDateTime", (rs.wasNull()) ? null : str17.trim()));
						String str18 = rs.getString(18);
						xmlOutput.append(xmlGen.writeValueOf("Comment", (rs.wasNull()) ? null : str18.trim()));
						String str20 = rs.getString(20);
						xmlOutput.append(xmlGen.writeValueOf("ACL", (rs.wasNull()) ? null : str20.trim()));
						String str21 = rs.getString(21);
						xmlOutput.append(xmlGen.writeValueOf("FinalizedFlag", (rs.wasNull()) ? null : str21.trim()));
						String str22 = rs.getString(22);
						xmlOutput.append(xmlGen.writeValueOf("FinalizedDateTime", (rs.wasNull()) ? null : str22.trim()));
						String str24 = rs.getString(24);
						xmlOutput.append(xmlGen.writeValueOf("ACLMoreFlag", (rs.wasNull()) ? null : str24.trim()));
						String str25 = rs.getString(25);
						xmlOutput.append(xmlGen.writeValueOf("LoginUserRights", (rs.wasNull()) ? null : str25.trim()));
						String str26 = rs.getString(26);
						xmlOutput.append(xmlGen.writeValueOf("Owner", (rs.wasNull()) ? null : str26.trim()));
						String str27 = rs.getString(27);
						xmlOutput.append(xmlGen.writeValueOf("LockByUser", (rs.wasNull()) ? null : str27.trim()));
						String str28 = rs.getString(28);
						xmlOutput.append(xmlGen.writeValueOf("FinalizedBy", (rs.wasNull()) ? null : str28.trim()));
						String str35 = rs.getString(30);
						xmlOutput.append(xmlGen.writeValueOf("EnableFTSFlag", (rs.wasNull()) ? null : str35.trim()));
						xmlOutput.append(xmlGen.writeValueOf("NoOfDocuments", String.valueOf(rs.getInt(31))));
						xmlOutput.append(xmlGen.writeValueOf("NoOfSubFolders", String.valueOf(rs.getInt(32))));
						xmlOutput.append("</Folder>\n");
					}
					xmlOutput.append("</Folders>\n");
					rs.close();
					rs = null;
				}
				// Field data is read only for Y or y; any other flag value leaves cursor 19
				// unread.
				if (DataAlsoFlag == 'Y' || DataAlsoFlag == 'y') {
					rs_field = (ResultSet) cStmt.getObject(19);
					prevFldIndex = 0;
					fldXml = new StringBuffer(300);
					offset = 0;
					dataReadBuffer = null;
					pStmt = null;
					lobPstmt = null;
					fields = null;
					lob_field_rs = null;
					gotRecord = false;
					prevDataDefIndex = 0;
					// Each row describes one field. Rows must arrive grouped by folder and in the
					// same order as the folders were written, because a block is flushed only when
					// the folder changes and offset assumes the insertion points are met in
					// increasing order.
					while (rs_field.next()) {
						curFldIndex = rs_field.getInt(1);
						dataDefineIndex = Integer.parseInt(rs_field.getString(2));
						// A change of folder flushes the previous folder's block and opens the
						// data row of the new one.
						if (prevFldIndex != curFldIndex) {
							if (prevFldIndex != 0) {
								fldXml.insert(0, "<Fields>\n");
								fldXml.append("</Fields>\n");
								// Each insertion moves every later position, so offset adds up the
								// lengths of the blocks already inserted. For example, with points
								// at 200 and 900, a 150-character block goes in at 200 and the
								// next one goes in at 900 + 150 = 1050.
								xmlOutput.insert(((Integer) nestedIndex.get(prevFldIndex + "#" + prevDataDefIndex)).intValue() + offset, fldXml);
								offset += fldXml.length();
								fldXml = new StringBuffer(300);
							}
							prevFldIndex = curFldIndex;
							prevDataDefIndex = dataDefineIndex;
							if (fields != null) {
								fields.close();
								fields = null;
							}
							if (pStmt != null) {
								pStmt.close();
								pStmt = null;
							}
							// The table name is built from the data definition index, and the
							// folder's row is the one flagged F. If no row exists, gotRecord is
							// false and the fields of that folder get no IndexValue element.
							pStmt = con.prepareStatement("Select * from DDT_" + dataDefineIndex + "  WHERE FOLDDOCINDEX = ? AND FOLDDOCFLAG = ?");
							pStmt.setInt(1, prevFldIndex);
							pStmt.setString(2, "F");
							fields = pStmt.executeQuery();
							gotRecord = fields.next();
						}
						// Column 3 holds eight '#'-separated tokens: id, name, type, length, flag,
						// useful-info flag, useful-info size and attribute. A non-numeric id ends
						// in the -1012 path. Fewer tokens, or an empty value, make nextToken
						// throw, which ends in the generic -1000 path.
						String hiddenData = rs_field.getString(3);
						hiddenData  = (rs_field.wasNull()) ? "" : hiddenData.trim();
						fldXml.append("<Field>\n");
						StringTokenizer fldDataToken = new StringTokenizer(hiddenData,"#");	
						int fldId = Integer.parseInt(fldDataToken.nextToken().trim());
						fldXml.append(xmlGen.writeValueOf("IndexId", String.valueOf(fldId)));
						fldXml.append(xmlGen.writeValueOf("IndexName", fldDataToken.nextToken()));
						char dataType = fldDataToken.nextToken().charAt(0);
						fldXml.append(xmlGen.writeValueOf("IndexType", String.valueOf(dataType)));
						fldXml.append(xmlGen.writeValueOf("IndexLength", fldDataToken.nextToken()));
						fldXml.append(xmlGen.writeValueOf("IndexFlag", fldDataToken.nextToken()));
						fldXml.append(xmlGen.writeValueOf("UsefulInfoFlag", fldDataToken.nextToken()));
						fldXml.append(xmlGen.writeValueOf("UsefulInfoSize", fldDataToken.nextToken()));
						fldXml.append(xmlGen.writeValueOf("IndexAttribute", fldDataToken.nextToken()));
						if (gotRecord) {
							// T or t fields are read through a separate single-column query as a
							// character stream, 1024 characters at a time, until read returns -1.
							if (dataType == 'T' || dataType == 't') {
								clobStr = new StringBuffer();
								dataReadBuffer = null;
								lobPstmt = con.prepareStatement("Select Field_" + fldId + " from DDT_" + dataDefineIndex + "  WHERE FOLDDOCINDEX = ? AND FOLDDOCFLAG = ?");
								lobPstmt.setInt(1, prevFldIndex);
								lobPstmt.setString(2, "F");							
								lob_field_rs = lobPstmt.executeQuery();
								if (lob_field_rs.next()) {
									clbReader = lob_field_rs.getCharacterStream(1);
									// A NULL large value adds no IndexValue element at all, unlike
									// other types, where NULL becomes an empty value.
									if (!lob_field_rs.wasNull()) {
										while (true) {
											dataReadBuffer = new char[1024];
											readStatus = clbReader.read(dataReadBuffer);
											if(readStatus == -1) {
												break;							
											}    
											clobStr.append(dataReadBuffer, 0, readStatus);
										}
										fldXml.append(xmlGen.writeValueOf("IndexValue", clobStr.toString()));
										clbReader.close();
										clbReader = null;
									}
									lob_field_rs.close();
									lob_field_rs = null;
									lobPstmt.close();
									lobPstmt = null;
								}
							} else {
								// Other field types are read by column name from the row already
								// fetched for this folder.
								fieldsData = fields.getString("Field_" + fldId);
								fldXml.append(xmlGen.writeValueOf("IndexValue", (fields.wasNull()) ? "" : fieldsData.trim()));
							}
						}
						fldXml.append("</Field>\n");
					}
					// The last folder's block is flushed here, because inside the loop a block is
					// flushed only when the next folder starts; with no rows, prevFldIndex stays 0
					// and nothing is inserted.
					if (prevFldIndex != 0) {
						fldXml.insert(0, "<Fields>\n");
						fldXml.append("</Fields>\n");
						xmlOutput.insert(((Integer) nestedIndex.get(curFldIndex + "#" + dataDefineIndex)).intValue() + offset, fldXml);
					}
					if (fields != null) {
						fields.close();
						fields = null;
					}
					if (pStmt != null) {
						pStmt.close();
						pStmt = null;
					}
					rs_field.close();
					rs_field = null;
				}
			}
			// The closing element is written for error statuses as well as for success.
			xmlOutput.append(xmlGen.closeOutputFile("NGOGetFolderListExt"));
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1003;
			if (e.getErrorCode() == 0) {
				JTSSQLError jtsSQLError = new JTSSQLError(e.getSQLState());
				subCode = jtsSQLError.getMessage() + "(SQL State : " + e.getSQLState() + ")";
			} else {
				subCode = e.getMessage();
			}
		} catch(NumberFormatException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1012;
		} catch (NullPointerException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1001;
		} catch(Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		} catch(Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		} finally {
			// Each close has its own try block, so a failing close cannot stop the resources after
			// it from being closed.
			try { if (clbReader != null) clbReader.close(); } catch (Exception e) { }
			try { if (lob_field_rs != null) lob_field_rs.close(); } catch (Exception e) { }
			try { if (lobPstmt != null) lobPstmt.close(); } catch (Exception e) { }
			try { if (fields != null) fields.close(); } catch (Exception e) { }
			try { if (pStmt != null) pStmt.close(); } catch (Exception e) { }
			try { if (rs_field != null) rs_field.close(); } catch (Exception e) { }
			try { if (rs != null) rs.close(); } catch (Exception e) { }
			try {
				if (cStmt != null) {
					cStmt.close();
				}
			} catch (Exception e) {
			}
			// The statements and cursors are closed first and then the failure is thrown, so no
			// partial XML is returned.
			if (mainCode != 0) {
				// subCode is still null for the -1012 and -1001 paths.
				throw new JTSException(mainCode, subCode);
			}
		}
		// Reached only when no failure was recorded.
		return xmlOutput.toString();
	}
}
