/*
 * Marks a document version as the latest by calling the PRTSetDocLatestVersion database function
 * with ten parameters read from the request XML, then builds the XML reply. The function's result
 * string carries a status and, on failure, lock details. On success, plain statements query the
 * document row, the names of its owner, locking, checkout and finalizing users, and its keywords,
 * and append them. One connection with auto-commit off holds it all as one transaction, committed
 * only for a non-negative status and otherwise rolled back. A caught exception becomes a
 * JTSException carrying a numeric code after cleanup.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOSetAsLatestVersion extends NGOServerInterface
{
	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
	{
		
		int errCode = 0;
		String errMsg = null;
		PreparedStatement pstmt = null;
		Statement stmt2 = null;
		StringBuffer opBuffer = null;
		try 
		{	
			// Auto-commit is off so the function's changes stay pending until the commit or
			// rollback chosen by the returned status.
			con.setAutoCommit(false);		
			pstmt = con.prepareStatement("Select PRTSetDocLatestVersion(?,?,?,?,?,?,?,?,?,?)");
			
			int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			pstmt.setInt(1, userDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			String lastUpdate = xmlParser.getValueOf("CurrentDateTime"); 
			// An empty CurrentDateTime is bound as SQL NULL rather than as an empty string; the
			// optional parameters below follow the same empty-to-NULL rule.
			if (lastUpdate.equals(""))  
				pstmt.setNull(3, Types.CHAR);
			else
				pstmt.setString(3, lastUpdate);

			// DocumentIndex is required: an empty or non-numeric value makes parseInt throw
			// NumberFormatException, reported as -1012.
			int docIndex = Integer.parseInt(xmlParser.getValueOf("DocumentIndex"));
			pstmt.setInt(4, docIndex);
			
			String versionComment = xmlParser.getValueOf("VersionComment", true); 
			if (versionComment.equals(""))  
				pstmt.setNull(5, Types.CHAR);
			else
				pstmt.setString(5, versionComment);

            String versionNo = xmlParser.getValueOf("VersionNo");
            if (!versionNo.equals(""))
            {
                // keep one digit after the decimal point
                if (versionNo.indexOf('.') >= 0 && versionNo.length() > versionNo.indexOf('.')+2)
                    versionNo = versionNo.substring(0, versionNo.indexOf('.')+2);
                // The value is truncated, not rounded: for "2.57" the point is at index 1 and the
                // length 4 exceeds 3, so it becomes "2.5"; "3" and "3.1" pass unchanged. A
                // non-numeric value makes BigDecimal throw NumberFormatException (-1012).
                pstmt.setBigDecimal(6, new BigDecimal(versionNo));
            }
            else
                pstmt.setNull(6, Types.DECIMAL);

			String nameLength = xmlParser.getValueOf("NameLength"); 
			if (nameLength.equals(""))  
				pstmt.setNull(7, Types.INTEGER);
			else
				pstmt.setInt(7, Integer.parseInt(nameLength));

			String limitCount = xmlParser.getValueOf("LimitCount"); 
			if (limitCount.equals(""))  
				pstmt.setNull(8, Types.INTEGER);
			else
				pstmt.setInt(8, Integer.parseInt(limitCount));

			String supAnnotVersion = xmlParser.getValueOf("SupAnnotVersion"); 
			// Unlike the other text parameters, SupAnnotVersion is trimmed before binding.
			if (!supAnnotVersion.equals(""))  
				pstmt.setString(9, supAnnotVersion.trim());
			else
				pstmt.setNull(9, Types.CHAR);

			String majorVersion = xmlParser.getValueOf("MajorVersion"); 
			if (majorVersion.equals(""))  
				pstmt.setNull(10, Types.CHAR);
			else
				pstmt.setString(10, majorVersion);
			
			// The function returns a single text column, which is read below through getResultSet.
			pstmt.execute();
			opBuffer = new StringBuffer(500);
			opBuffer.append(xmlGen.createOutputFile("NGOSetAsLatestVersion"));
	
			// Starts negative, so a missing row or an empty result string leaves the status at -1.
			// That writes no Status element and leads to rollback.
			int retStatus = -1;
			ResultSet rs = pstmt.getResultSet();
			if(rs != null && rs.next())
			{
				String result=rs.getString(1);
				StringTokenizer st		= null;	

				if(!result.equals(""))
				{
					// The result is split on JTSConstant.Char255. The first token is the numeric
					// status; on failure up to two more tokens give the locking user and a lock
					// message.
					st = new StringTokenizer(result, JTSConstant.Char255);
					retStatus = Integer.parseInt(st.nextToken().trim());
					opBuffer.append(xmlGen.writeValueOf("Status", String.valueOf(retStatus)));

					if(retStatus < 0)
					{
						opBuffer.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(retStatus)) );
						if(st.hasMoreTokens())
							opBuffer.append(xmlGen.writeValueOf("LockByUser", st.nextToken()));
						if(st.hasMoreTokens())
							opBuffer.append(xmlGen.writeValueOf("LockMessage", st.nextToken()));
					}else{
						stmt2 = con.createStatement();
						ResultSet rs2 = null;
						// These user indexes are filled from the document row and resolved to
						// names after the row loop. They stay 0 when no row matches, which skips
						// each lookup.
						int owner = 0, lockByUser = 0, checkoutBy = 0, finalizedBy = 0;

						// Joins the document with its content row whose RefereceFlag is 'O', and
						// through an outer join with its first-page thumbnail if one exists.
						// Column 25 is the numeric part of LockByUser before the first '#'. If
						// several rows come back, each row's fields are written and the user
						// indexes keep the last row's values.
						String sql = " SELECT b.ParentFolderIndex, b.DocumentOrderNo, a.DocumentIndex, a.VersionNumber, a.VersionComment, a.Name, a.Owner, a.CreatedDateTime, a.RevisedDateTime, a.AccessedDateTime, a.DataDefinitionIndex, a.Versioning, a.AccessType, a.DocumentType, a.CreatedbyApplication, a.CreatedbyUser, a.ImageIndex, a.VolumeId, a.NoOfPages, a.DocumentSize, a.FTSDocumentIndex, a.ODMADocumentIndex, a.HistoryEnableFlag, a.DocumentLock, to_number(RTRIM (SUBSTR (A.LockByUser, 1, STRPOS (A.LockByUser, '#') - 1)), '9999999999'), a.Comment, a.Author, a.TextImageIndex,a.TextVolumeId, a.FTSFlag, b.DocStatus, a.ExpiryDateTime, a.FinalizedFlag,  a.FinalizedDateTime, a.FinalizedBy, a.CheckOutstatus, a.CheckOutbyUser, a.UseFulData, a.ACL, a.PhysicalLocation, a.ACLMoreFlag, a.AppName, a.PullPrintFlag , b.FiledDatetime,a.ThumbNailFlag, c.ThumbNailData From (PDBDocument as A LEFT OUTER JOIN PDBThumbNail as c ON  (a.DocumentIndex = c.DocumentIndex)),PDBDocumentContent b WHERE a.DocumentIndex = b.DocumentIndex AND a.DocumentIndex = '" + docIndex + "' AND (c.PageNumber = '1' OR c.PageNumber IS NULL) AND UPPER(TRIM(b.RefereceFlag)) = 'O'";
						rs2 = stmt2.executeQuery(sql);
						opBuffer.append("<Document>\n");
						while(rs2.next())
						{
							opBuffer.append(xmlGen.writeValueOf("ParentFolderIndex", rs2.getString(1) ));
							opBuffer.append(xmlGen.writeValueOf("DocOrderNo", rs2.getString(2) ));
							opBuffer.append(xmlGen.writeValueOf("DocumentIndex", rs2.getString(3) ));
							opBuffer.append(xmlGen.writeValueOf("VersionNo", rs2.getString(4) ));
							String value = rs2.getString(6); 
							// wasNull tests the column just read, so SQL NULL is written as null
							// instead of calling trim on a null string. The nullable columns below
							// repeat this pattern.
							opBuffer.append(xmlGen.writeValueOf("DocumentName", rs2.wasNull() ? null : value.trim() ));
							owner = rs2.getInt(7);
							value = rs2.getString(8);
							opBuffer.append(xmlGen.writeValueOf("CreationDateTime", rs2.wasNull() ? null : value.trim() ));
							value = rs2.getString(9);
							opBuffer.append(xmlGen.writeValueOf("RevisedDateTime", rs2.wasNull() ? null : value.trim() ));
							value = rs2.getString(10);
							opBuffer.append(xmlGen.writeValueOf("AccessDateTime", rs2.wasNull() ? null : value.trim() ));
							opBuffer.append(xmlGen.writeValueOf("DataDefIndex", rs2.getString(11) ));
							value = rs2.getString(12);
							opBuffer.append(xmlGen.writeValueOf("VersionFlag", rs2.wasNull() ? null : value.trim() ));
							value = rs2.getString(13); 
							opBuffer.append(xmlGen.writeValueOf("AccessType", rs2.wasNull() ? null : value.trim() ));
							value = rs2.getString(14); 
							opBuffer.append(xmlGen.writeValueOf("DocumentType", rs2.wasNull() ? null : value.trim() ));
							opBuffer.append(xmlGen.writeValueOf("CreatedByApp", rs2.getString(15) ));
							// ImageIndex and VolumeId are joined with '#', so 57 and 2 give
							// "57#2#". getInt returns 0 for SQL NULL, which gives "0#0#".
							opBuffer.append(xmlGen.writeValueOf("ISIndex", rs2.getInt(17) + "#" + rs2.getInt(18) + "#" ));
							opBuffer.append(xmlGen.writeValueOf("NoOfPages", rs2.getString(19) ));
							opBuffer.append(xmlGen.writeValueOf("DocumentSize", rs2.getString(20) ));
                            opBuffer.append(xmlGen.writeValueOf("FTSDocumentIndex", rs2.getString(21) ));
                            value = rs2.getString(22);
                            opBuffer.append(xmlGen.writeValueOf("ODMADocumentIndex", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(23);
                            opBuffer.append(xmlGen.writeValueOf("EnableLog", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(24);
                            opBuffer.append(xmlGen.writeValueOf("DocumentLock", rs2.wasNull() ? null : value.trim() ));
                            lockByUser = rs2.getInt(25);
                            value = rs2.getString(26);
                            opBuffer.append(xmlGen.writeValueOf("Comment", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(27);
                            opBuffer.append(xmlGen.writeValueOf("Author", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(30);
                            opBuffer.append(xmlGen.writeValueOf("FTSFlag", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(31);
                            opBuffer.append(xmlGen.writeValueOf("DocStatus", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(32);
                            opBuffer.append(xmlGen.writeValueOf("ExpiryDateTime", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(33);
                            opBuffer.append(xmlGen.writeValueOf("FinalizedFlag", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(34);
                            opBuffer.append(xmlGen.writeValueOf("FinalizedDateTime", rs2.wasNull() ? null : value.trim() ));
                            finalizedBy = rs2.getInt(35);
                            value = rs2.getString(36);
                            opBuffer.append(xmlGen.writeValueOf("CheckoutStatus", rs2.wasNull() ? null : value.trim() ));
                            checkoutBy = rs2.getInt(37);
                            value = rs2.getString(39);
                            opBuffer.append(xmlGen.writeValueOf("ACL", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(41);
                            opBuffer.append(xmlGen.writeValueOf("ACLMoreFlag", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(42);
                            opBuffer.append(xmlGen.writeValueOf("CreatedByAppName", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(43);
                            opBuffer.append(xmlGen.writeValueOf("PullPrintFlag", rs2.wasNull() ? null : value.trim() ));
                            value = rs2.getString(45);
                            opBuffer.append(xmlGen.writeValueOf("ThumbNailFlag", rs2.wasNull() ? null : value.trim() ));
						}
						rs2.close();
						// Each nonzero user index is looked up in PDBUser, and a name is written
						// only if a row is found. These elements land inside Document because its
						// closing tag is written after the lookups.
						if(owner > 0)
						{	
							rs2 = stmt2.executeQuery(" SELECT UserName FROM PDBUser WHERE UserIndex = '" + owner+ "'");
							if(rs2.next())
								opBuffer.append(xmlGen.writeValueOf("Owner", rs2.getString(1) ));
						}
						rs2.close();
						if(lockByUser > 0)
						{	
							rs2 = stmt2.executeQuery(" SELECT UserName FROM PDBUser WHERE UserIndex = '" + lockByUser+ "'");
							if(rs2.next())
								opBuffer.append(xmlGen.writeValueOf("LockByUser", rs2.getString(1) ));
						}
						rs2.close();
						if(checkoutBy > 0)
						{	
							rs2 = stmt2.executeQuery(" SELECT UserName FROM PDBUser WHERE UserIndex = '" + checkoutBy+ "'");
							if(rs2.next())
								opBuffer.append(xmlGen.writeValueOf("CheckoutBy", rs2.getString(1) ));
						}
						rs2.close();
						if(finalizedBy > 0)
						{	
							rs2 = stmt2.executeQuery(" SELECT UserName FROM PDBUser WHERE UserIndex = '" + finalizedBy+ "'");
							if(rs2.next())
								opBuffer.append(xmlGen.writeValueOf("FinalizedBy", rs2.getString(1) ));
						}
						rs2.close();
						opBuffer.append("</Document>\n");
						stmt2.close();

						stmt2 = con.createStatement();
						// Keyword indexes linked to the document in PDBkeyword are resolved to
						// their text in PDBDictionary. Each keyword becomes one KeywordProperty,
						// and an empty Keywords element is written when there are none.
						sql = " SELECT Keyword FROM PDBDictionary WHERE keywordindex IN (SELECT  Keywordindex FROM PDBkeyword WHERE Documentindex = '" + docIndex + "' ) ";
						rs2 = stmt2.executeQuery(sql);
						opBuffer.append("<Keywords>");
						while(rs2.next())
						{
							String value;
							opBuffer.append("<KeywordProperty>");
							value = rs2.getString(1);
							opBuffer.append(xmlGen.writeValueOf("Keyword", rs2.wasNull() ? null : value.trim() ));
							opBuffer.append("</KeywordProperty>");
						}
						opBuffer.append("</Keywords>");
						rs2.close();
						stmt2.close();
					}
				}
			}
			// The closing tag is written on every path without an exception, including a failure
			// status.
			opBuffer.append(xmlGen.closeOutputFile("NGOSetAsLatestVersion"));
			// Only a status of zero or above is committed. Negative statuses, including the
			// default -1, discard the function's changes.
			if(retStatus >= 0)
				con.commit();
			else
				con.rollback();
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// SQL failures map to -1003 with the driver's message; the parse and null-pointer
			// cases below set a code but no message.
			errCode = -1003;	errMsg = e.getMessage();
		} catch (NumberFormatException e){
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;	errMsg = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;	errMsg = e.toString();
		} finally{
			try{
				try{
					// Rollback runs on every path. After a commit it has nothing to undo; after an
					// exception it discards whatever the function did before the failure. The
					// nested finally blocks still close both statements if an earlier step throws.
					con.rollback();
				} finally {
					try{
						if(stmt2 != null)
							stmt2.close();
					} finally {
						if(pstmt != null)
							pstmt.close();
					}
				}
			} catch(Exception e){		
				DatabaseTransactionServer.errorlog.debug("", e);
				// A cleanup failure overwrites any earlier code with -1000.
				errCode = -1000;	errMsg = e.toString();
			}
			// Throwing here replaces the normal return, so opBuffer is returned only when no error
			// code was set.
			if(errCode != 0)
				throw new JTSException(errCode, errMsg);
		}
		return opBuffer.toString();
	}
}
