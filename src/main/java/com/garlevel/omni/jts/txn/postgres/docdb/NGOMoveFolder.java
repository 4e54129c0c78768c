/*
 * Moves a folder under a destination folder by calling the PostgreSQL function PRTMoveFolder with
 * thirteen values read from the request XML, then builds an XML reply from what the function
 * returns. The function's single result is a cursor name. The code fetches that cursor and splits
 * the first column of its first row on JTSConstant.Char255 into a status and, on success, rights,
 * lock and checkout tokens. It then writes each fetched row's folder columns inside one Folder
 * element. A non-negative status commits and a negative one rolls back, and failures become a
 * JTSException with a numeric code.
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
import java.util.StringTokenizer;

public class NGOMoveFolder extends NGOServerInterface {

	/**
	 * Returns the reply XML built through gen, or throws JTSException with -1003 for SQL errors,
	 * -1012 for unparsable numbers, -1001 for a null pointer and -1000 for anything else.
	 */
	public String execute(Connection con, XMLParser inputXMLParser, XMLGenerator gen) throws JTSException {
		Object exception = null;
		int returnCode = 0;
		String errDesc = null;
		ResultSet result = null;
		StringBuffer outputXML = null;
		PreparedStatement pstmtMove = null;
		Statement stmt = null;
		try {
			String transactionRequired = inputXMLParser.getValueOf("TransactionRequired");
			// An empty or "Y" TransactionRequired turns auto-commit off so the function's changes
			// can be committed or rolled back as one unit; any other value leaves the connection's
			// mode unchanged.
			if (transactionRequired.equals("") || transactionRequired.equalsIgnoreCase("Y"))
				con.setAutoCommit(false);

			// Parameters are bound by position 1 to 13, so their order must match the function's
			// signature.
			pstmtMove = con.prepareStatement("Select PRTMoveFolder(?,?,?,?,?,?,?,?,?,?,?,?,?)");
			pstmtMove.setInt(1, Integer.parseInt(inputXMLParser.getValueOf("UserDBId")));
			pstmtMove.setString(2, DatabaseTransactionServer.hostName);

			String currentDateTime = inputXMLParser.getValueOf("CurrentDateTime");
			if (currentDateTime.equals(""))
				pstmtMove.setNull(3, java.sql.Types.CHAR);
			else
				pstmtMove.setString(3, currentDateTime);
			// An empty or non-numeric index makes parseInt throw NumberFormatException, which is
			// reported as -1012.
			pstmtMove.setInt(4, Integer.parseInt(inputXMLParser.getValueOf("FolderIndex")));
			pstmtMove.setInt(5, Integer.parseInt(inputXMLParser.getValueOf("DestFolderIndex")));

			String fldLock = inputXMLParser.getValueOf("LockFlag");
			// Only the first character is sent, and empty defaults to 'N'; for example "Yes" binds
			// "Y".
			pstmtMove.setString(6, String.valueOf((fldLock.equals("")) ? 'N' : fldLock.charAt(0)));
			String chkOutFlag = inputXMLParser.getValueOf("CheckOutFlag");
			// Empty CheckOutFlag defaults to 'Y'.
			pstmtMove.setString(7, String.valueOf((chkOutFlag.equals("")) ? 'Y' : chkOutFlag.charAt(0)));

			String parentFolderIndex = inputXMLParser.getValueOf("ParentFolderIndex");
			// -2 marks an absent value: empty or anything below -1 binds NULL, for example "-5",
			// while "-1" and above bind as given.
			int nParentFolderIndex = (parentFolderIndex.equals("")) ? -2 : Integer.parseInt(parentFolderIndex);
			if (nParentFolderIndex > -2)
				pstmtMove.setInt(8, nParentFolderIndex);
			else
				pstmtMove.setNull(8, java.sql.Types.INTEGER);

			String nameLength = inputXMLParser.getValueOf("NameLength");
			int i_nameLen = (nameLength.equals("")) ? 0 : Integer.parseInt(nameLength);
			// Zero or negative NameLength binds NULL, so only a positive length reaches the
			// function.
			if (i_nameLen <= 0)
				pstmtMove.setNull(9, java.sql.Types.INTEGER);
			else
				pstmtMove.setInt(9, i_nameLen);

			String rightsFlag = inputXMLParser.getValueOf("RightsFlag");
			// RightsFlag is trimmed, and empty defaults to "Y".
			if (!rightsFlag.equals(""))
				pstmtMove.setString(10, rightsFlag.trim());
			else
				pstmtMove.setString(10, "Y");

			String duplicateName = inputXMLParser.getValueOf("DuplicateName");
			if (!duplicateName.equals(""))
				pstmtMove.setString(11, duplicateName.trim());
			else
				pstmtMove.setNull(11, java.sql.Types.CHAR);

			String ownerInheritanceFlag = inputXMLParser.getValueOf("OwnerInheritanceFlag");
			// Unlike RightsFlag and DuplicateName, this value and IncludeSubFolder are passed
			// untrimmed.
			if (ownerInheritanceFlag.equals(""))
				pstmtMove.setNull(12, java.sql.Types.CHAR);
			else
				pstmtMove.setString(12, ownerInheritanceFlag);

			String includeSubFolder = inputXMLParser.getValueOf("IncludeSubFolder");
			if (includeSubFolder.equals(""))
				pstmtMove.setNull(13, java.sql.Types.CHAR);
			else
				pstmtMove.setString(13, includeSubFolder);
				

			pstmtMove.execute();
			String xmlData = "";
			// The status starts at -1, so if the cursor yields no row or empty data, the later
			// branch rolls back and the reply holds only the opening and closing output.
			int returnStatus = -1;

			result = pstmtMove.getResultSet();
			outputXML = new StringBuffer(500);
			outputXML.append(gen.createOutputFile("NGOMoveFolder"));
			if (result != null) {
				if (result.next()) {
					StringTokenizer st = null;
					// The procedure returns a cursor name; its rows are fetched here
					stmt = con.createStatement();
					// A cursor returned by a PostgreSQL function stays open only until its
					// transaction ends, so the fetch runs on the same connection before any
					// commit.
					ResultSet rs = stmt.executeQuery("Fetch All In \"" + result.getString(1) + "\"");
					if (rs != null) {
						if (rs.next()) {
							xmlData = rs.getString(1);
							if (!xmlData.equals("")) {
								// The first Char255-separated token is the numeric status.
								st = new StringTokenizer(xmlData, JTSConstant.Char255);
								if (st.hasMoreTokens()) {
									returnStatus = Integer.parseInt(st.nextToken().trim());
									outputXML.append(gen.writeValueOf("Status", String.valueOf(returnStatus)));
								}
								if (returnStatus < 0) {
									outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(returnStatus)));
									// For these four codes two more tokens follow, the locking
									// user and a message. If they are missing, nextToken throws
									// NoSuchElementException, which is reported as -1000.
									if (returnStatus == -50021 || returnStatus == -50026 || returnStatus == -50147 || returnStatus == -50190) {
										outputXML.append(gen.writeValueOf("LockByUser", st.nextToken()));
										outputXML.append(gen.writeValueOf("LockMessage", st.nextToken()));
									}
								} else {									
									// On success the tokens after the status are rights, folder
									// lock and checkout flag, in that order. Only the first
									// character of the lock and checkout tokens is written, and
									// the rights value is repeated in every folder entry.
									if (st.hasMoreTokens()) {
										String loginUserRights = st.nextToken().trim();
										String loginUserFolderLock = st.nextToken().trim();
										outputXML.append(gen.writeValueOf("LockFlag", String.valueOf(loginUserFolderLock.charAt(0))));
										String loginUserCheckOutFlag = st.nextToken().trim();
										outputXML.append(gen.writeValueOf("CheckOutFlag", String
												.valueOf(loginUserCheckOutFlag.charAt(0))));
										outputXML.append("<Folder>\n");
										boolean isMore = true;
										// The first row is already current from the earlier
										// rs.next(), so each pass writes the current row before
										// advancing; all rows share one Folder element.
										while (isMore) {
											outputXML.append(gen.writeValueOf("FolderIndex", rs.getString(2)));
											outputXML.append(gen.writeValueOf("ParentFolderIndex", rs.getString(3)));
											String folderName = rs.getString(4);
											// wasNull reports on the most recent getString, so
											// each check must come right after reading its own
											// column.
											outputXML.append(gen.writeValueOf("FolderName", (rs.wasNull()) ? null : folderName.trim()));
											outputXML.append(gen.writeValueOf("OwnerIndex", rs.getString(5)));
											String creationDateTime = rs.getString(6);
											outputXML.append(gen.writeValueOf("CreationDateTime", (rs.wasNull()) ? null : creationDateTime.trim()));
											String revisedDateTime = rs.getString(7);
											outputXML.append(gen.writeValueOf("RevisedDateTime", (rs.wasNull()) ? null : revisedDateTime.trim()));
											String accessDateTime = rs.getString(8);
											outputXML.append(gen.writeValueOf("AccessDateTime", (rs.wasNull()) ? null : accessDateTime.trim()));
											outputXML.append("<DataDefinition>\n");
											outputXML.append(gen.writeValueOf("DataDefIndex", rs.getString(9)));
											outputXML.append("</DataDefinition>\n");
											String accesType = rs.getString(10);
											// Java types this conditional as char because the
											// constant 0 fits in a char, so a NULL column writes
											// the character U+0000, not the digit "0".
											outputXML.append(gen.writeValueOf("AccessType", String.valueOf((rs
													.wasNull()) ? 0 : accesType.charAt(0))));
											outputXML.append(gen.writeValueOf("ImageVolumeIndex", rs.getString(11)));
											String folderType = rs.getString(12);
											outputXML.append(gen.writeValueOf("FolderType", String.valueOf((rs
													.wasNull()) ? 0 : folderType.charAt(0))));
											String folderLock = rs.getString(13);
											outputXML.append(gen.writeValueOf("FolderLock", String.valueOf((rs
													.wasNull()) ? 0 : folderLock.charAt(0))));
											// Columns 14, 20, 24 and 30 are not read.
											String location = rs.getString(15);
											outputXML.append(gen.writeValueOf("Location", String.valueOf((rs
													.wasNull()) ? 0 : location.charAt(0))));
											String deletedDateTime = rs.getString(16);
											outputXML.append(gen.writeValueOf("DeletedDateTime", (rs.wasNull()) ? null : deletedDateTime.trim()));
											String versionFlag = rs.getString(17);
											outputXML.append(gen.writeValueOf("VersionFlag", String.valueOf((rs
													.wasNull()) ? 0 : versionFlag.charAt(0))));
											String expiryDateTime = rs.getString(18);
											outputXML.append(gen.writeValueOf("ExpiryDateTime", (rs.wasNull()) ? null : expiryDateTime.trim()));
											String comment = rs.getString(19);
											outputXML.append(gen.writeValueOf("Comment", (rs.wasNull()) ? null : comment.trim()));
											outputXML.append(gen.writeValueOf("LoginUserRights", loginUserRights));
											String acl = rs.getString(21);
											outputXML.append(gen.writeValueOf("ACL", (rs.wasNull()) ? null : acl.trim()));
											String finalizedFlag = rs.getString(22);
											outputXML.append(gen.writeValueOf("FinalizedFlag",String.valueOf((rs.wasNull()) ? 0 : finalizedFlag.charAt(0))));
											String finalizedDateTime = rs.getString(23);
											outputXML.append(gen.writeValueOf("FinalizedDateTime",(rs.wasNull()) ? null : finalizedDateTime.trim()));
											String aclMoreFlag = rs.getString(25);
											outputXML.append(gen.writeValueOf("ACLMoreFlag",String.valueOf((rs.wasNull()) ? 0 : aclMoreFlag.charAt(0))));
											String enableFTSFlag = rs.getString(26);
										                outputXML.append(gen.writeValueOf("EnableFTSFlag",
												String.valueOf((rs.wasNull()) ? 0 : enableFTSFlag.charAt(0))));
											String owner = rs.getString(27);
											outputXML.append(gen.writeValueOf("Owner", (rs.wasNull()) ? null : owner.trim()));
											String lockByUser = rs.getString(28);
											outputXML.append(gen.writeValueOf("LockByUser", (rs.wasNull()) ? null : lockByUser.trim()));
											String finalizedBy = rs.getString(29);
											outputXML.append(gen.writeValueOf("FinalizedBy", (rs.wasNull()) ? null : finalizedBy.trim()));
											outputXML.append(gen.writeValueOf("NoOfSubFolders", rs.getString(31)));
											outputXML.append(gen.writeValueOf("NoOfDocuments", rs.getString(32)));
											outputXML.append(gen.writeValueOf("NoOfReferencedDocuments", rs.getString(33)));
											outputXML.append(gen.writeValueOf("NoOfReferencedFolders", rs.getString(34)));
											isMore = rs.next();
										}
										outputXML.append("</Folder>\n");
										rs.close();
									}
								}
							}	
						}
					}
				}
			}

			outputXML.append(gen.closeOutputFile("NGOMoveFolder"));
			// Only a non-negative status from the cursor data commits.
			if (returnStatus >= 0) {
				con.commit();
			} else {
				con.rollback();
			}			
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1003;
			errDesc = e.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1000;
			exception = e;
			errDesc = exception.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1000;
			exception = e;
			errDesc = exception.toString();
		} finally {
			try {
				// The rollback runs on every path, after a commit as well as after a failure,
				// discarding any uncommitted work before the statements close.
				con.rollback();
				if (pstmtMove != null)
					pstmtMove.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				returnCode = -1000;
				exception = e;
				errDesc = exception.toString();
			}
			// The throw and the return sit inside finally, so whatever is chosen here is the
			// method's sole outcome.
			if (returnCode != 0)
				throw (new JTSException(returnCode, errDesc));
			return (outputXML.toString());
		}
	}	
}
