/*
 * Sends a request for one or more documents and a destination folder to the database function
 * PRTMoveDocumentExt, then turns its answer into an XML reply. Request fields from the socket
 * parser are bound as the function's eight parameters, with the document list packed into one
 * delimited string. The function's single text result is split into a status, optional lock
 * details, a list of document indexes and pairs describing failed documents. For a non-negative
 * status, the listed documents' properties are read back from PDBDocument and PDBDocumentContent
 * on the same connection and the transaction is committed. Otherwise it is rolled back.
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

/**
 * Handles a single request type through execute and keeps no fields, so all state lives in the
 * locals of one call.
 */
public class NGOMoveDocumentExt extends NGOServerInterface
{
	
	/**
	 * Returns the finished XML reply only on success. Any failure is logged, mapped to a main code
	 * and rethrown as JTSException from the finally block, so partial output never leaves the
	 * method.
	 */
	public String execute(Connection con, XMLParser socketInputParser, XMLGenerator xmlOP) throws JTSException
	{
		PreparedStatement pstmt = null;
		Statement tempstmt = null;
		int mainCode 			= 0;
		String subCode 			= null;
		StringBuffer Output 	= null;
		
		try
		{	
			// Manual commit lets the function's changes be kept or undone as one unit, depending
			// on the status it returns.
			con.setAutoCommit(false);
				
			pstmt = con.prepareStatement("Select PRTMoveDocumentExt(?,?,?,?,?,?,?,?)");
			
			// A missing or non-numeric UserDBId throws NumberFormatException here and ends as main
			// code -1012. The same id is later used to look up error messages.
			int userDBId = Integer.parseInt(socketInputParser.getValueOf("UserDBId"));
			pstmt.setInt(1,userDBId); 
			pstmt.setString(2,DatabaseTransactionServer.hostName);
			// Throughout the binding, an empty request value is sent as SQL NULL rather than as an
			// empty string or zero.
			if(socketInputParser.getValueOf("CurrentDateTime").equals(""))
				pstmt.setNull(3,java.sql.Types.CHAR);
			else
				pstmt.setString(3,	socketInputParser.getValueOf("CurrentDateTime"));
			if(!socketInputParser.getValueOf("DestFolderIndex").equals(""))	
				pstmt.setInt(4,Integer.parseInt(socketInputParser.getValueOf("DestFolderIndex")));
			else
				pstmt.setNull(4,java.sql.Types.INTEGER);
			
			
			String nLen	= socketInputParser.getValueOf("NameLength");
			// An empty, zero or negative NameLength all bind NULL. For example, "0" gives nameLen
			// 0 and a NULL parameter, while "40" binds 40.
			int	nameLen = ((nLen.equals("")) ? 0 : Integer.parseInt(nLen));
			if(nameLen<=0)
				pstmt.setNull(5,java.sql.Types.INTEGER);
			else
				pstmt.setInt(5,nameLen);
				
			
			String Str			=	socketInputParser.getValueOf("DeleteReferenceAlsoFlag");
			// Only the first character of the flag is sent, so "Yes" would pass "Y".
			char DeleteRefFlag	=	((Str.equals("")) ? '\0' : Str.charAt(0));
			if(DeleteRefFlag != '\0')
				pstmt.setString(6,String.valueOf(DeleteRefFlag));
			else
				pstmt.setNull(6,java.sql.Types.CHAR);
				
			Str			= 	socketInputParser.getValueOf("DuplicateNameFlag");
			char DupNmFlag = ((Str.equals("")) ? '\0' : Str.charAt(0));
			if(DupNmFlag != '\0')
				pstmt.setString(7,String.valueOf(DupNmFlag));
			else
				pstmt.setNull(7,java.sql.Types.CHAR);
				

			/*
				" <Documents>"
				" <Document>"
				" <DocumentIndex></DocumentIndex>"
				" <ParentFolderIndex></ParentFolderIndex>"
				" </Document>"
				" </Documents>"
			*/
			String DocString	= 	"";	
            // Builds one string of entries, each made of DocumentIndex, then '#', then
            // ParentFolderIndex, then '$'. Documents 10 and 11 under folder 5 give "10#5$11#5$".
            // With no Document elements the parameter is bound as NULL.
            int noOfDoc	= socketInputParser.getNoOfFields("Document");
            if(noOfDoc > 0)
            {
                StringBuffer tempBuffer = new StringBuffer();
                int	stratIndex = 0;
				int endIndex = 0;
				while(noOfDoc-->0)
				{
					// Each pass finds the bounds of a Document element and reads its two child
					// values only between those bounds.
					stratIndex = socketInputParser.getStartIndex("Document",stratIndex,0);
					endIndex = socketInputParser.getEndIndex("Document",stratIndex,0);
					tempBuffer.append(socketInputParser.getValueOf("DocumentIndex",stratIndex,endIndex));
					tempBuffer.append("#");
					tempBuffer.append(socketInputParser.getValueOf("ParentFolderIndex",stratIndex,endIndex));
					tempBuffer.append("$");
				}
				DocString = tempBuffer.toString();
            }
			if(DocString.equals(""))
				pstmt.setNull(8,java.sql.Types.VARCHAR);
			else
				pstmt.setString(8,DocString);
			
			
			// The function yields one text value in the first column of the first row, which the
			// code below splits into fields.
			pstmt.execute();
			
			// Status stays -1 when there is no result set, no row or an empty string. In that case
			// the reply carries no Status element and the work is rolled back.
			int Status = -1;
			
			String FunctionName = new String("NGOMoveDocumentExt");
			Output = new StringBuffer();
            Output.append(xmlOP.createOutputFile(FunctionName));
			String TempString= new String();
			
			ResultSet rs = pstmt.getResultSet();
			if(rs !=null)
				if(rs.next())
				{
					TempString = rs.getString(1);
					if(!TempString.equals(""))
					{	
						// Fields are separated by JTSConstant.Char255. The first field is the
						// numeric status, and a non-numeric status ends as -1012.
						StringTokenizer st = new StringTokenizer(TempString, JTSConstant.Char255);
						Status = Integer.parseInt(st.nextToken().trim());
                    	Output.append(xmlOP.writeValueOf("Status", String.valueOf(Status)));
						if(Status!=0)
                    	{
							// For these four codes, the next fields are the lock holder and an
							// optional message. A non-empty message becomes the Error text;
							// otherwise the text comes from JTSDBError. TempString is reset to
							// null so that, when no extra fields follow, the JTSDBError branch is
							// taken.
							if(Status==-50021||Status==-50026||Status==-50147||Status==-50190)
                            {
							    TempString = null;
							    if(st.hasMoreTokens())
                                {
							       Output.append(xmlOP.writeValueOf("LockByUser",st.nextToken().trim()));
								   TempString = st.hasMoreTokens() ? st.nextToken().trim() : "";
                                   Output.append(xmlOP.writeValueOf("LockMessage",(TempString.equals("") ? null : TempString)));
                                }  
							    if(TempString == null || TempString.equals(""))
                                	Output.append(xmlOP.writeValueOf("Error",JTSDBError.getMessage(Status,con,userDBId)));
								else
									Output.append(xmlOP.writeValueOf("Error",TempString));
                            }
                            else
                            	Output.append(xmlOP.writeValueOf("Error",JTSDBError.getMessage(Status,con,userDBId))); 
						}
                    	// A positive status has already written an Error, yet documents are still
                    	// listed, because this block runs for every non-negative status. The next
                    	// field is placed as-is inside the IN list, so it must be a
                    	// comma-separated list of indexes. If that field is absent, nextToken
                    	// throws NoSuchElementException, which is reported as -1000.
                    	if(Status >= 0)
					    {
							tempstmt = con.createStatement();
                            // Only content rows whose trimmed, upper-cased RefereceFlag is 'O' are
                            // returned. Columns are read by position below, so adding or
                            // reordering select items shifts every index used there.
                            ResultSet tempResult =tempstmt.executeQuery(
														" SELECT B.ParentFolderIndex, B.DocumentOrderNo, A.DocumentIndex,"+
														"A.VersionNumber, A.VersionComment, A.Name, A.Owner,"+
														"A.CreatedDateTime, A.RevisedDateTime, A.AccessedDateTime,"+
														"A.DataDefinitionIndex, A.Versioning, A.AccessType,"+
														"A.DocumentType, A.CreatedbyApplication, A.CreatedbyUser,"+
														"A.ImageIndex, A.VolumeId, A.NoOfPages, A.DocumentSize,"+
														" A.FTSDocumentIndex, A.ODMADocumentIndex, A.HistoryEnableFlag,"+
														"A.DocumentLock,TO_NUMBER(TRIM(SUBSTR(A.LockByUser, 1, strpos(A.LockByUser, '#') - 1)),'999999'), A.Comment, A.Author,"+
														" A.TextImageIndex, A.TextVolumeId, A.FTSFlag, B.DocStatus,"+
														"A.ExpiryDateTime, A.FinalizedFlag, A.FinalizedDateTime,"+
														" A.FinalizedBy, A.CheckOutstatus, A.CheckOutbyUser, A.UseFulData,"+
														"a.ACL,a.PhysicalLocation,a.ACLMoreFlag,A.AppName, A.PullPrintFlag, B.FiledDatetime FROM PDBDocument A,PDBDocumentContent B"+
														" WHERE A.DocumentIndex = B.DocumentIndex AND A.DocumentIndex In (" 
														+  st.nextToken() + ") AND UPPER(TRIM(B.RefereceFlag)) = 'O' ");
							Output.append("<Documents>\n");
                            if(tempResult!=null)
                            { 
								while(tempResult.next())
								{   
									Output.append("<Document>\n");
									Output.append(xmlOP.writeValueOf("ParentFolderIndex",String.valueOf(tempResult.getInt(1))));
									Output.append(xmlOP.writeValueOf("DocOrderNo", String.valueOf(tempResult.getInt(2))));
									Output.append(xmlOP.writeValueOf("DocumentIndex",String.valueOf(tempResult.getInt(3))));
									Output.append(xmlOP.writeValueOf("DocumentVersionNo",String.valueOf(tempResult.getFloat(4))));
									TempString = tempResult.getString(6);
                                    // The value is read first and wasNull is checked afterwards,
                                    // as JDBC requires. A SQL NULL passes null to writeValueOf
                                    // here, while the String.valueOf wrappers further down turn a
                                    // null into the text "null".
                                    Output.append(xmlOP.writeValueOf("DocumentName",(tempResult.wasNull() ? null : TempString.trim())));
									TempString  = tempResult.getString(8);
									Output.append(xmlOP.writeValueOf("CreatedDateTime",(tempResult.wasNull() ? null : TempString.trim()))); 
									TempString  = tempResult.getString(9);
									Output.append(xmlOP.writeValueOf("RevisedDateTime",(tempResult.wasNull() ? null : TempString.trim())));
									TempString  = tempResult.getString(10);
									Output.append(xmlOP.writeValueOf("AccessDateTime",(tempResult.wasNull() ? null : TempString.trim())));
									TempString = tempResult.getString(12);
									// Single-character columns send only their first character,
									// and a NULL becomes the '\0' character rather than an empty
									// value.
									Output.append(xmlOP.writeValueOf( "VersionFlag", String.valueOf((tempResult.wasNull() ? '\0' : TempString.charAt(0)))));
									TempString = tempResult.getString(13);
									Output.append(xmlOP.writeValueOf("AccessType", String.valueOf((tempResult.wasNull() ? '\0' : TempString.charAt(0)))));
									TempString = tempResult.getString(14);
									Output.append(xmlOP.writeValueOf("DocumentType", String.valueOf((tempResult.wasNull() ? '\0' : TempString.charAt(0)))));
									Output.append(xmlOP.writeValueOf("CreatedByApp", String.valueOf(tempResult.getInt(15))));
                                    TempString = tempResult.getString(17);
									TempString = tempResult.getString(18);
									// Joins image index and volume id, each followed by '#'. For
									// example, 120 and 3 give "120#3#", and a NULL part appears as
									// "null".
									Output.append(xmlOP.writeValueOf("ISIndex",tempResult.getString(17)+"#"+
																		tempResult.getString(18)+"#"));
									Output.append(xmlOP.writeValueOf("NoOfPages", String.valueOf(tempResult.getInt(19))));
									Output.append(xmlOP.writeValueOf("DocumentSize", String.valueOf(tempResult.getInt(20))));
                                    Output.append(xmlOP.writeValueOf("FTSDocumentIndex", String.valueOf(tempResult.getInt(21))));
									TempString = tempResult.getString(22);
									Output.append(xmlOP.writeValueOf("ODMADocumentIndex", String.valueOf((tempResult.wasNull() ? null : TempString.trim()))));
									TempString = tempResult.getString(23);
									Output.append(xmlOP.writeValueOf("EnableLog", String.valueOf((tempResult.wasNull() ? '\0' : TempString.charAt(0)))));
									TempString = tempResult.getString(24);
									Output.append(xmlOP.writeValueOf( "DocumentLock", String.valueOf((tempResult.wasNull() ? '\0' : TempString.charAt(0)))));
									TempString  = tempResult.getString(26);
									Output.append(xmlOP.writeValueOf("Comment", String.valueOf((tempResult.wasNull() ? null : TempString.trim())))); 
									TempString  = tempResult.getString(27);
									Output.append(xmlOP.writeValueOf("DocumentAuthor", String.valueOf((tempResult.wasNull() ? null : TempString.trim()))));
                                    TempString = tempResult.getString(28);
                                    TempString = tempResult.getString(29);
									// Built the same way as ISIndex, from the text image index and
									// text volume id.
									Output.append(xmlOP.writeValueOf("TextImageIndex",tempResult.getString(28)+"#"+
																		tempResult.getString(29)+"#"));
									Output.append(xmlOP.writeValueOf("FTSFlag",tempResult.getString(30)));
									TempString	= tempResult.getString(31);
									Output.append(xmlOP.writeValueOf("DocStatus", String.valueOf((tempResult.wasNull() ? '\0' : TempString.charAt(0)))));
                                    TempString = tempResult.getString(32);
                                    Output.append(xmlOP.writeValueOf("ExpiryDateTime", String.valueOf((tempResult.wasNull() ? null : TempString.trim()))));
									TempString	= tempResult.getString(33);
									Output.append(xmlOP.writeValueOf("FinalizedFlag", String.valueOf((tempResult.wasNull() ? '\0' : TempString.charAt(0)))));
									TempString  = tempResult.getString(34);
									Output.append(xmlOP.writeValueOf("FinalizedDateTime", String.valueOf((tempResult.wasNull() ? null : TempString.trim()))));
                                    TempString	= tempResult.getString(36);
									Output.append(xmlOP.writeValueOf("CheckOutStatus", String.valueOf((tempResult.wasNull() ? '\0' : TempString.charAt(0)))));
                                    TempString = tempResult.getString(39);
									Output.append(xmlOP.writeValueOf("ACL", String.valueOf((tempResult.wasNull() ? TempString : TempString.trim()))));
                                    TempString	= tempResult.getString(41);
									Output.append(xmlOP.writeValueOf("ACLMoreFlag", String.valueOf((tempResult.wasNull() ? '\0' : TempString.charAt(0)))));
									TempString = tempResult.getString(42);
									// Unlike the other text columns, a NULL application name is
									// written as an empty string.
									Output.append(xmlOP.writeValueOf("CreatedByAppName", String.valueOf((tempResult.wasNull() ? "" : TempString.trim()))));
									TempString	= tempResult.getString(43);
									Output.append(xmlOP.writeValueOf("PullPrintFlag", String.valueOf((tempResult.wasNull() ? '\0' : TempString.charAt(0)))));
									Output.append("</Document>\n");
                            	}
                            	// These are closed only when a result set came back; the finally
                            	// block closes tempstmt again in every case.
                            	tempResult.close();
                            	tempstmt.close();
                            }
							Output.append("</Documents>\n");
							Output.append("<FailedDocuments>\n");
							// The remaining fields come in pairs of document index and status
							// code, each pair giving one FailedDocument. An odd count makes the
							// second nextToken throw, and the call fails with -1000.
							while(st.hasMoreTokens())
                            {	Output.append("<FailedDocument>\n");
                                Output.append(xmlOP.writeValueOf("DocumentIndex",st.nextToken()));
								Output.append(xmlOP.writeValueOf("StatusCode",st.nextToken()));
								Output.append("</FailedDocument>\n");
                       	    }
                       		Output.append("</FailedDocuments>\n");
					 	} 
					}
				} 
			Output.append(xmlOP.closeOutputFile("NGOMoveDocumentExt")); 
            // A negative status undoes the function's changes, but the XML reply, with its Status
            // and Error, is still returned to the caller.
            if(Status >= 0)
				con.commit();
			else
				con.rollback();
		} 
		catch (SQLException eSql)
		{
			// SQL failures keep the driver's message as the sub code under main code -1003.
			DatabaseTransactionServer.errorlog.debug("", eSql);
			mainCode = -1003;
			subCode = eSql.getMessage();

		}
		catch (NumberFormatException en)
		{
			DatabaseTransactionServer.errorlog.debug("", en);
			mainCode = -1012;
		}
		catch (NullPointerException ne)
		{
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		}
        catch (Error err)										 
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			mainCode = -1000;
	      	subCode = err.toString();
		}
		finally 
		{
			try
			{
				// Rolling back here undoes any uncommitted work when an exception skipped the
				// commit. After a successful commit there is nothing left to undo.
				con.rollback();
				if (pstmt != null) pstmt.close();
				if (tempstmt != null) tempstmt.close();
			}
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				mainCode = -1000;
	      		subCode = e.toString();
			}
			// Throwing from finally replaces the return below, so Output, which may still be null,
			// is read only on success.
			if (mainCode!=0) throw new JTSException(mainCode,subCode);
		}
		return Output.toString();
	}

}
