/*
 * Copies a folder by calling the database function PRTCopyFolder with values read from the request
 * and returns an XML reply. The function returns a cursor name, and every row of that cursor is
 * fetched inside the same transaction. The first row's first column holds a status string. A
 * non-zero status produces error elements. A zero status produces one set of folder elements per
 * cursor row inside a Folder block. The work is committed when the status is non-negative and
 * rolled back otherwise, and any exception becomes a JTSException after the statements are closed.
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

public class NGOCopyFolder extends NGOServerInterface
{
	public NGOCopyFolder()
	{
	}
	/**
	 * Returns the reply XML built in sOutputBuff, or throws a JTSException carrying the code
	 * chosen by the catch blocks.
	 */
	public String execute(Connection con, XMLParser xmlIn, XMLGenerator xmlOut)throws JTSException
	{
		int iStatus = 0;// Used to store Status Code
		int iErrCode = 0;// Used in case of any Error
		String sErrDesc	= null; // Used to store Error Details
		StringBuffer sOutputBuff = null;
		PreparedStatement pstmtRead	= null;
		Statement stmtFetch = null;
		try
		{
			// Auto-commit is turned off because the cursor named by the function only lives until
			// the transaction ends, and the later FETCH must run in that same transaction.
			con.setAutoCommit(false);
			String sStmt = "Select PRTCopyFolder(?,?,?,?,?,?,?,?)";
			pstmtRead = con.prepareStatement(sStmt);
			pstmtRead.setInt(1,Integer.parseInt(xmlIn.getValueOf("UserDBId")));
			pstmtRead.setString(2, DatabaseTransactionServer.hostName);
			String sCurrentDateTime = xmlIn.getValueOf("CurrentDateTime");
			// An empty value is sent as SQL NULL. A null from getValueOf would raise
			// NullPointerException, which is reported as -1001.
			if (sCurrentDateTime.equals(""))
			{
				pstmtRead.setNull(3,Types.CHAR);
			}
			else
			{
				pstmtRead.setString(3,sCurrentDateTime);
			}
			pstmtRead.setInt(4,Integer.parseInt(xmlIn.getValueOf("FolderIndex")));
			pstmtRead.setInt(5,Integer.parseInt(xmlIn.getValueOf("DestFolderIndex")));
			String sParentFolderIndex = xmlIn.getValueOf("ParentFolderIndex");
			// -2 marks a missing ParentFolderIndex, passed on as NULL
			int iParentFolderIndex = sParentFolderIndex.equals("") ? -2 : Integer.parseInt(sParentFolderIndex);
			// Any value of -1 or more is bound as given. The -2 marker and anything below it, such
			// as "-5", become NULL.
			if( iParentFolderIndex > -2) 
			{
				pstmtRead.setInt(6,iParentFolderIndex);
			}
			else
			{
				pstmtRead.setNull(6,Types.INTEGER);
			}
			String sNameLength = xmlIn.getValueOf("NameLength");
			int iNameLength = sNameLength.equals("") ? 0 : Integer.parseInt(sNameLength);
			// Empty, "0" and negative lengths all become NULL. For example, "40" is bound as 40.
			if( iNameLength > 0) 
			{
				pstmtRead.setInt(7,iNameLength);
			}
			else
			{
				pstmtRead.setNull(7,Types.INTEGER);
			}
			String sDuplicateName = xmlIn.getValueOf("DuplicateName");
			if(sDuplicateName.equals(""))
			{
				pstmtRead.setNull(8,Types.CHAR);
			}
			else
			{
				// The name is trimmed, so an all-blank name is sent as an empty string rather than
				// NULL.
				pstmtRead.setString(8,sDuplicateName.trim());
			}
			pstmtRead.execute();
			// -1 is the default outcome. If the function yields no row, the status stays -1, the
			// reply holds only its wrapper and the work is rolled back.
			iStatus = -1;
			ResultSet rs , rs1 = null;
			String sReturnString = new String();
			String sTxt = "";
			String sOwnerIndex = "";
			String sFolderName = "";
			sOutputBuff = new StringBuffer(500);
			sOutputBuff.append(xmlOut.createOutputFile("NGOCopyFolder"));
			rs = pstmtRead.getResultSet();
			if(rs != null)
			{
				if(rs.next())
				{
					//Associate Cursor With transaction
					stmtFetch = con.createStatement();
					// The cursor name is double-quoted as an identifier, so its case is kept when
					// PostgreSQL looks it up.
					rs1 = stmtFetch.executeQuery("Fetch All In \""+rs.getString(1)+"\"");
					if(rs1 != null)
					{
						if(rs1.next())
						{
							// rs1 already sits on the first row, so the loop below starts on the
							// same row the status came from and reads folder columns from it.
							boolean bFlag = true;
							sReturnString = rs1.getString(1);
							if(!sReturnString.equals(""))
							{
								// The status string is split on JTSConstant.Char255. The first
								// token is the numeric status.
								StringTokenizer st = new StringTokenizer(sReturnString,JTSConstant.Char255);
								iStatus = Integer.parseInt(st.nextToken().trim());
								sOutputBuff.append(xmlOut.writeValueOf("Status",String.valueOf(iStatus)));
								if(iStatus != 0)
								{
									// These four statuses carry lock details: the next token is
									// the locking user and the one after it is a lock message.
									if(iStatus == -50021 ||
										iStatus == -50026 ||
										iStatus == -50147 ||
										iStatus == -50190)
									{
										if(st.hasMoreTokens())
										{
											sOutputBuff.append(xmlOut.writeValueOf("LockByUser",(st.nextToken().trim())));
											sTxt = st.nextToken().trim();
											// An empty lock message is written as null, and the
											// error text then falls back to the generic message.
											sOutputBuff.append(xmlOut.writeValueOf("LockMessage",sTxt.equals("") ? null :sTxt));
										}
										// When the status string had no further tokens, sTxt is
										// still "", so the generic message for iStatus is used.
										if(sTxt == null || sTxt.equals(""))
										{
											sOutputBuff.append(xmlOut.writeValueOf("Error",JTSDBError.getMessage(iStatus)));
										}
										else
										{
											sOutputBuff.append(xmlOut.writeValueOf("Error",sTxt));
										}
									}
									else
									{
										sOutputBuff.append(xmlOut.writeValueOf("Error",JTSDBError.getMessage(iStatus)));
									}
								}
								else if(iStatus >= 0)
								{
									sOutputBuff.append("<Folder>\n");
									if(rs1 != null)
									{
										while(bFlag)
										{										
											// folder index 
											sOutputBuff.append(xmlOut.writeValueOf("FolderIndex", (rs1.getString(2))));
											// parent folder index
											sOutputBuff.append(xmlOut.writeValueOf("ParentFolderIndex",(rs1.getString(3))));
											// wasNull reports on the most recently read column.
											// Each getString must therefore come immediately
											// before its wasNull check, with sOwnerIndex reused as
											// scratch for each nullable column.
											sFolderName = rs1.getString(4);
											// folder name
											sOutputBuff.append(xmlOut.writeValueOf("FolderName",(rs1.wasNull() ? null  : sFolderName.trim())));
											// owner index
											sOutputBuff.append(xmlOut.writeValueOf("OwnerIndex",(rs1.getString(5))));
											rs1.getString(6);
											sOwnerIndex =  rs1.getString(7);
											sOutputBuff.append(xmlOut.writeValueOf("RevisedDateTime",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(8);
											sOutputBuff.append(xmlOut.writeValueOf("AccessDateTime",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOutputBuff.append(xmlOut.writeValueOf("DataDefIndex",(rs1.getString(9))));
											sOwnerIndex =  rs1.getString(10);
											// access type
											sOutputBuff.append(xmlOut.writeValueOf("AccessType",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOutputBuff.append(xmlOut.writeValueOf("ImageVolumeIndex",(rs1.getString(11))));
											sOwnerIndex =  rs1.getString(12);
											sOutputBuff.append(xmlOut.writeValueOf("FolderType",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(13);
											sOutputBuff.append(xmlOut.writeValueOf("FolderLock",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(15);
											sOutputBuff.append(xmlOut.writeValueOf("Location",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(16);
											sOutputBuff.append(xmlOut.writeValueOf("DeletedDateTime",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(17);
											sOutputBuff.append(xmlOut.writeValueOf("VersionFlag",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(18);
											sOutputBuff.append(xmlOut.writeValueOf("ExpiryDateTime",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(19);
											// comments
											sOutputBuff.append(xmlOut.writeValueOf("Comment",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(21);
											sOutputBuff.append(xmlOut.writeValueOf("ACL",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(22);
											sOutputBuff.append(xmlOut.writeValueOf("FinalizedFlag",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(23);
											sOutputBuff.append(xmlOut.writeValueOf("FinalizedDateTime",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(25);
											sOutputBuff.append(xmlOut.writeValueOf("ACLMoreFlag",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(26);
											sOutputBuff.append(xmlOut.writeValueOf("EnableFTSFlag",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(27);
											sOutputBuff.append(xmlOut.writeValueOf("Owner",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(28);
											sOutputBuff.append(xmlOut.writeValueOf("LockByUser",(rs1.wasNull() ? null  : sOwnerIndex.trim())));
											sOwnerIndex =  rs1.getString(29);
											sOutputBuff.append(xmlOut.writeValueOf("FinalizedBy", (rs1.wasNull() ? null  : sOwnerIndex.trim())));
											// These counts are written as returned, without a null
											// check or trimming.
											sOutputBuff.append(xmlOut.writeValueOf("NoOfSubFolders",(rs1.getString(31))));
											sOutputBuff.append(xmlOut.writeValueOf("NoOfDocuments",(rs1.getString(32))));
											sOutputBuff.append(xmlOut.writeValueOf("NoOfReferencedDocuments",(rs1.getString(33))));
											sOutputBuff.append(xmlOut.writeValueOf("NoOfReferencedFolders",(rs1.getString(34))));

											// The loop stops when the cursor runs out of rows.
											bFlag = rs1.next();
										}
										rs1.close();
									}
								sOutputBuff.append("</Folder>\n");
								}
							}
						}
					}
				}
			}
			// The closing wrapper is always appended, including on error statuses.
			sOutputBuff.append(xmlOut.closeOutputFile("NGOCopyFolder"));
			// A status of 0 commits. Negative statuses, including the default -1, roll back.
			if(iStatus >= 0)
			{
				con.commit();
			}
			else 
			{
				con.rollback();
			}		
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			// Each catch maps the failure to a code: SQL errors to -1003 with the driver message,
			// a non-numeric input such as UserDBId to -1012, null values to -1001, and anything
			// else to -1000.
			iErrCode = -1003;
			sErrDesc = e.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			iErrCode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			iErrCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			iErrCode = -1000;
			sErrDesc = e.toString();
		}
		catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			iErrCode = -1000;
			sErrDesc = e.toString();
		}
		finally
		{
			try
			{
				// After a commit, nothing is left pending to roll back. After an exception, this
				// undoes any partial copy before the statements are closed.
				con.rollback();
				if(pstmtRead != null)
					pstmtRead.close();
				if(stmtFetch != null)
					stmtFetch.close();
			}
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				// A failure during cleanup replaces any earlier error code and description with
				// -1000.
				iErrCode = -1000;
				sErrDesc = e.toString();
			}
			if(iErrCode != 0)
			{
				// Throwing from finally skips the return, so callers receive either the full reply
				// or an exception.
				throw new JTSException(iErrCode,sErrDesc);
			}
		}
		// sOutputBuff is non-null here, because every exception raised before it is created sets
		// iErrCode and leads to the throw above.
		return (sOutputBuff.toString());
	}
}
