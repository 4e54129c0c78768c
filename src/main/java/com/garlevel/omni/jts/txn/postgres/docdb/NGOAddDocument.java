/*
 * Adds a document by binding 38 request values to the PRTAddDocument database function. That
 * function returns a cursor name, and the method fetches every row of the cursor into an XML
 * reply. Column 1 of the first cursor row holds a status string split on Char255. A zero status
 * leads to Document elements, an optional DataDefinition block, a thumbnail stored as a PostgreSQL
 * large object, and UPDATEs of text index values into a DDT_ table. When TransactionRequired is
 * empty or "Y", auto-commit is switched off, and the work is committed only for a non-negative
 * status. Any exception becomes a return code that the finally block rethrows as JTSException.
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

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/**
		Description              : This class represents method that actually adds a new document.
	The method uses a stored procedure to add a document inside a folder. It returns newly
	created documents information to be returned to client.
*/

public class NGOAddDocument extends NGOServerInterface
{

	/**
	 * Delegates to the four-argument form with Mode 'Y', which reaches the database function as
	 * parameter 37.
	 */
	public String	execute(Connection	dbConnection, XMLParser	objParser,	XMLGenerator	objGen)	throws JTSException
	{
		return execute(dbConnection, objParser, objGen, 'Y');
	}

	/**
	 * Builds the parameter list from the parsed request, runs the function and turns its cursor
	 * rows into XML. It returns the XML text, including when the function reports a negative
	 * status. Exceptions are caught and rethrown as a JTSException carrying a negative code.
	 */
	public String	execute(Connection	dbConnection, XMLParser	objParser,	XMLGenerator	objGen, char Mode)	throws JTSException
	{

		int				nFieldCount = 0;
		int 			nFieldCounter = 0;
		int				nStartIndex = 0;
        int				nEndIndex = 0;
		int				nDocumentIndex = 0;
		int				nTempValue = 0;
		int				nRetCode = 0;
		int				dataDefIndex = 0;
		StringBuffer	strBuff = null;
		StringBuffer	bfOutput= null;
		String			errStr = null;
		String			tmpStr = "";
		String			sFields = "";
		String			sTextFields = "";
		String			strCheckIn = "";
		ResultSet		dataDefrs = null;
		LargeObject 		lobj = null;
		PreparedStatement	pstmt = null;
		PreparedStatement	datadeft = null;
		Statement 			Stmt = null;
		// Controls the loop over cursor rows; it starts true because the first row has already
		// been positioned when the status is read.
		boolean     		isfetchall = true;

		try
		{
			// An empty or "Y" value turns auto-commit off; any other value leaves the connection
			// as it is, and the later commit and rollback are skipped unless auto-commit is off.
			String	strTransactionRequired	=	objParser.getValueOf("TransactionRequired");
			if(strTransactionRequired.equals("") || strTransactionRequired.equals("Y"))
			{
				dbConnection.setAutoCommit( false );
			}

			String strBinClassName=null;
			// The class name chosen for this cabinet is loaded by reflection later, only to reach
			// the connection's large-object API for the thumbnail.
			strBinClassName= ServerProperty.getReference().getBinClassName(objParser.getValueOf("CabinetName"));

			// The setXxx calls below must bind positions 1 to 38 in the order the database
			// function declares its parameters; adding a parameter means changing both the
			// placeholder count and the bindings.
			pstmt = dbConnection.prepareStatement("select PRTAddDocument(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// A missing or non-numeric UserDBId throws NumberFormatException and ends as code
			// -1012. The parsed id is also reused for error message lookups.
			nTempValue=Integer.parseInt(objParser.getValueOf("UserDBId"));

			pstmt.setInt(1, nTempValue);
			
			pstmt.setString(2, DatabaseTransactionServer.hostName);

			// An empty value is sent as SQL NULL rather than as an empty string.
			tmpStr = objParser.getValueOf("CreationDateTime");
			if ( tmpStr.equals("") == true )
				pstmt.setNull(3,java.sql.Types.CHAR);
			else
				pstmt.setString(3, tmpStr);

			if ( objParser.getValueOf("ParentFolderIndex").equals("") == false )
				pstmt.setInt(4, Integer.parseInt(objParser.getValueOf("ParentFolderIndex")));
			else
				pstmt.setNull(4, java.sql.Types.INTEGER);

			// A one-character name is padded with a trailing space, so "A" is sent as "A "; longer
			// names go unchanged.
			if (objParser.getValueOf("DocumentName").equals(""))
				pstmt.setNull(5, java.sql.Types.CHAR);
			else
			{
				if (objParser.getValueOf("DocumentName").length() != 1)
					pstmt.setString(5, objParser.getValueOf("DocumentName"));
				else
					pstmt.setString(5, objParser.getValueOf("DocumentName")+" ");
			}

			// cCustomFlag is reused for several one-letter flags: only the first character is
			// sent, so "Yes" becomes "Y", and '\0' marks an empty value that is bound as NULL.
			char cCustomFlag;
			tmpStr = objParser.getValueOf("VersionFlag");
			if ( tmpStr.equals("") == true )
				cCustomFlag = '\0';
			else
				cCustomFlag = tmpStr.charAt(0);
			if (cCustomFlag != '\0')
				pstmt.setString(6, String.valueOf(cCustomFlag));
			else
				pstmt.setNull(6, java.sql.Types.CHAR);

			tmpStr = objParser.getValueOf("AccessType");
			if ( tmpStr.equals("") == true )
				cCustomFlag = '\0';
			else
				cCustomFlag = tmpStr.charAt(0);

			if (cCustomFlag != '\0')
				pstmt.setString(7, String.valueOf(cCustomFlag));
			else
				pstmt.setNull(7, java.sql.Types.CHAR);

			tmpStr = objParser.getValueOf("DocumentType");
			if ( tmpStr.equals("") == true )
				cCustomFlag = '\0';
			else
				cCustomFlag = tmpStr.charAt(0);

			if (cCustomFlag != '\0')
				pstmt.setString(8, String.valueOf(cCustomFlag));
			else
				pstmt.setNull(8, java.sql.Types.CHAR);

			// A zero or negative CreatedByApp is sent as NULL; a non-numeric one ends as -1012.
			if (objParser.getValueOf("CreatedByApp").equals(""))
				pstmt.setNull(9, java.sql.Types.INTEGER);
			else if (Integer.parseInt(objParser.getValueOf("CreatedByApp")) > 0)
				pstmt.setInt(9, Integer.parseInt(objParser.getValueOf("CreatedByApp")));
			else
				pstmt.setNull(9, java.sql.Types.INTEGER);

			if (objParser.getValueOf("CreatedByAppName").equals(""))
				pstmt.setNull(10, java.sql.Types.CHAR);
			else
			{
				if (objParser.getValueOf("CreatedByAppName").length() != 1)
					pstmt.setString(10, objParser.getValueOf("CreatedByAppName"));
				else
					pstmt.setString(10, objParser.getValueOf("CreatedByAppName"));
			}

				int nISIndexReplicate	=0;
				int nISIndexNodeId		=0;

				// ISIndex is passed as "<Replicate>#<NodeId>#"
				StringTokenizer ISIndextokenizer = new StringTokenizer(objParser.getValueOf("ISIndex"),"#");

				// For example "3#17#" gives replicate 3 and node 17. Missing tokens leave 0, so an
				// empty ISIndex sends replicate 0 and a NULL node, because only the node requires
				// a positive value.
				if (ISIndextokenizer.hasMoreElements())
					nISIndexReplicate = Integer.parseInt
										(ISIndextokenizer.nextToken());
				if (ISIndextokenizer.hasMoreElements())
					nISIndexNodeId = Integer.parseInt
										(ISIndextokenizer.nextToken());

				if(nISIndexReplicate >= 0)
					pstmt.setInt(11,	nISIndexReplicate);
				else
					pstmt.setNull(11, java.sql.Types.INTEGER);


				if(nISIndexNodeId > 0)
					pstmt.setInt(12,	nISIndexNodeId );
				else
					pstmt.setNull(12,  java.sql.Types.INTEGER);

			if ( objParser.getValueOf("NoOfPages").equals("") == false )
				pstmt.setInt(13, Integer.parseInt(objParser.getValueOf("NoOfPages")));
			else
				pstmt.setNull(13, java.sql.Types.INTEGER);

			if ( objParser.getValueOf("DocumentSize").equals("") == false )
				pstmt.setInt(14, Integer.parseInt(objParser.getValueOf("DocumentSize")));
			else
				pstmt.setNull(14, java.sql.Types.INTEGER);

			if ( objParser.getValueOf("FTSDocumentIndex").equals("") == false )
				pstmt.setInt(15, Integer.parseInt(objParser.getValueOf("FTSDocumentIndex")));
			else
				pstmt.setNull(15, java.sql.Types.INTEGER );
			

			
			// TextISIndex uses the same "replicate#node#" form; its node goes to parameter 16 and
			// its replicate to parameter 21.
			int nTextISIndex_NodeID = 0;
			int nTextISIndex_Replicate = 0;
			
			StringTokenizer	strtokenTextISIndex = new StringTokenizer(objParser.getValueOf("TextISIndex"), "#" );

			if ( strtokenTextISIndex.hasMoreElements() )
				nTextISIndex_Replicate = Integer.parseInt(strtokenTextISIndex.nextToken());
			
			
			if ( strtokenTextISIndex.hasMoreElements() )
				nTextISIndex_NodeID = Integer.parseInt(strtokenTextISIndex.nextToken());
			

			if ( nTextISIndex_NodeID > 0 )
				pstmt.setInt(16, nTextISIndex_NodeID );
			else
				pstmt.setNull(16, java.sql.Types.INTEGER);

			if (objParser.getValueOf("ODMADocumentIndex").equals(""))
				pstmt.setNull(17,java.sql.Types.CHAR);
			else
			{
				if (objParser.getValueOf("ODMADocumentIndex").length() != 1)
					pstmt.setString(17, objParser.getValueOf("ODMADocumentIndex"));
				else
					pstmt.setString(17, objParser.getValueOf("ODMADocumentIndex")+" ");	
			}

			tmpStr = objParser.getValueOf("EnableLog");
			if ( tmpStr.equals("") == true )
				cCustomFlag = '\0';
			else
				cCustomFlag = tmpStr.charAt(0);

			if (cCustomFlag != '\0')
				pstmt.setString(18, String.valueOf(cCustomFlag));
			else
				pstmt.setNull(18, java.sql.Types.CHAR);

			if (objParser.getValueOf("Comment").equals(""))
				pstmt.setNull(19,java.sql.Types.CHAR);
			else
			{	if (objParser.getValueOf("Comment").length() != 1)
					pstmt.setString(19, objParser.getValueOf("Comment"));
				else
					pstmt.setString(19, objParser.getValueOf("Comment")+" ");	
			}

			if (objParser.getValueOf("DocumentAuthor").equals(""))
				pstmt.setNull(20,java.sql.Types.CHAR);
			else
			{	if (objParser.getValueOf("DocumentAuthor").length() != 1)
					pstmt.setString(20, objParser.getValueOf("DocumentAuthor"));
				else
					pstmt.setString(20, objParser.getValueOf("DocumentAuthor")+" ");	
			}

				// The replicate is bound even when it is 0, unlike the node id at position 16.
				pstmt.setInt(21, nTextISIndex_Replicate );

				if (objParser.getValueOf("FTSFlag").equals(""))
					pstmt.setNull(22,java.sql.Types.CHAR);
				else
					pstmt.setString(22, objParser.getValueOf("FTSFlag"));
			

			// An empty string, not NULL, is sent as the status.
			String strStatus = "";
				pstmt.setString(23,strStatus);

/////////////// Data Definition Insertion

			if ( objParser.getValueOf("DataDefIndex").equals("") == false )
			{
			  	
			  	// Kept for the data definition query and for the DDT_ table name used by the
			  	// text-field updates.
			  	dataDefIndex = Integer.parseInt(objParser.getValueOf("DataDefIndex"));
				pstmt.setInt(24, dataDefIndex);
			}
			else
				pstmt.setNull(24, java.sql.Types.INTEGER);

			// field string

			nFieldCount = objParser.getNoOfFields("Field");
			// The counter goes from -1 to 0 only when at least one Field element exists.
			nFieldCounter = -1;

			// This is for preparing the string for passing it to the stored procedure
					tmpStr = "";
					sFields = "";
					sTextFields = "";
					
				// Each non-empty field is encoded as IndexId, Char255, value, Char252; for example
				// id 5 with "abc" gives "5"+Char255+"abc"+Char252. Fields of type T or t collect
				// in sTextFields and are written after the function returns; the others go to
				// parameter 25. Fields with empty values are dropped.
				if (nFieldCount > 0)
					{
						nFieldCounter++;
						// The start and end indexes limit each getValueOf call to one Field
						// element; they are moved past nEndIndex at the end of each pass.
						nStartIndex = objParser.getStartIndex("Field",0,0);
						nEndIndex = objParser.getEndIndex("Field",nStartIndex, 0);

							for(;nFieldCounter < nFieldCount; nFieldCounter++)
							{
								String dataType = objParser.getValueOf("IndexType", nStartIndex, nEndIndex);
								String indexValue = objParser.getValueOf("IndexValue", nStartIndex, nEndIndex);

								if (!(indexValue.equals("")))
								{
									if( dataType.equals("T") || dataType.equals("t") )
									{
										sTextFields += objParser.getValueOf("IndexId",nStartIndex, nEndIndex );
										sTextFields += JTSConstant.Char255;
										sTextFields += indexValue;
										sTextFields += JTSConstant.Char252;
									}
									else
									{
										sFields += objParser.getValueOf("IndexId",nStartIndex, nEndIndex );
										sFields += JTSConstant.Char255;
										sFields += indexValue;
										sFields += JTSConstant.Char252;
									}
							}
							
							nStartIndex = objParser.getStartIndex("Field",nEndIndex, 0);
							nEndIndex = objParser.getEndIndex("Field",nStartIndex, 0);

						}
						
					}
				
				// Only non-text fields are sent here; text fields never reach the database
				// function.
				if (sFields.equals("") == true )
					pstmt.setNull(25, java.sql.Types.CHAR);
				else
					pstmt.setString(25, sFields.toString());

/////////////// Fields inserted
			int nKeywordCount = objParser.getNoOfFields("Keyword");

			// Keywords are joined with a Char255 after each one, for example three keywords give
			// k1 Char255 k2 Char255 k3 Char255. The first comes from getFirstValueOf and the rest
			// from getNextValueOf.
			if (nKeywordCount > 0)
			{
				strBuff = new StringBuffer(255);
				strBuff.append(objParser.getFirstValueOf("Keyword"));
				strBuff.append(JTSConstant.Char255);
				for (int nKeyword = nKeywordCount - 1; nKeyword > 0; nKeyword--)
				{
					strBuff.append(objParser.getNextValueOf("Keyword"));
					strBuff.append(JTSConstant.Char255);
				}
			}

			// The keyword count is bound even when it is 0.
			pstmt.setInt(26, nKeywordCount);

			int nGroupIndex = 0;
			if ( objParser.getValueOf("GroupIndex").equals("") == false )
				nGroupIndex = Integer.parseInt(objParser.getValueOf("GroupIndex"));

			// An absent, zero or negative GroupIndex is sent as NULL.
			if(nGroupIndex > 0)
				pstmt.setInt(27, nGroupIndex);
			else
				pstmt.setNull(27, java.sql.Types.INTEGER);
			
			if (objParser.getValueOf("Keyword").equals("") )
				pstmt.setNull(28, java.sql.Types.CHAR);
			else
				pstmt.setString(28, strBuff.toString());


			// An absent OwnerIndex is sent as NULL; a non-numeric one ends as -1012.
			int nOwnerIndex = 0;
			if ( objParser.getValueOf("OwnerIndex").equals("") == false )
			{
				nOwnerIndex = Integer.parseInt(objParser.getValueOf("OwnerIndex"));
				pstmt.setInt(29, new Integer(nOwnerIndex));
			}
			else
				pstmt.setNull(29, java.sql.Types.INTEGER);
				

			int nNameLength = 0;
			String strNameLength = objParser.getValueOf("NameLength");
			// An empty, zero or negative NameLength is sent as NULL.
			nNameLength = strNameLength.equals("") ? 0 : Integer.parseInt( strNameLength ) ;
			if(nNameLength <= 0)
				pstmt.setNull(30, java.sql.Types.INTEGER);
			else
				pstmt.setInt(30, nNameLength);


			// Any non-empty version comment gets a trailing space, whatever its length.
			String strVersionComment = objParser.getValueOf("VersionComment", true);
			if(strVersionComment.equals(""))
				pstmt.setNull(31, java.sql.Types.CHAR);
			else
			{
			  pstmt.setString(31, strVersionComment+" ");
			}

			char cDuplicateName;
			tmpStr = objParser.getValueOf("DuplicateName");
			if ( tmpStr.equals("") == true )
				cDuplicateName = '\0';
			else
				cDuplicateName = tmpStr.charAt(0);

			if (cDuplicateName == '\0')
				pstmt.setNull(32, java.sql.Types.CHAR);
			else
				pstmt.setString(32, String.valueOf(cDuplicateName));

			// strCheckIn keeps its initial empty value in this method, so parameters 33 and 34 are
			// bound as NULL here.
			if (strCheckIn.equals("") == true)
				pstmt.setNull(33, java.sql.Types.CHAR);
			else
				pstmt.setString(33, "Y");

			if (strCheckIn.equals(""))
				pstmt.setNull(34, java.sql.Types.VARCHAR);
			else
				pstmt.setString(34, strCheckIn);
				

			char cThumbNailFlag;
			tmpStr = objParser.getValueOf("ThumbNailFlag");
			if ( tmpStr.equals("") == true )
				cThumbNailFlag = '\0';
			else
				cThumbNailFlag = tmpStr.charAt(0);

			// The image text is converted with the server charset. Any bytes make parameter 35
			// "Y"; the bytes themselves are stored only after the function has returned a document
			// index.
			String strBinData = objParser.getValueOf("ImageData","Binary");
			if  ( strBinData.getBytes(DatabaseTransactionServer.charSet).length > 0 )
				pstmt.setString(35,"Y");
			else
				pstmt.setString(35,"N");
			
			if (cThumbNailFlag != '\0')
				pstmt.setString(36, String.valueOf(cThumbNailFlag));
			else
				pstmt.setNull(36, java.sql.Types.CHAR );
	
			
			pstmt.setString(37, String.valueOf(Mode));
			
			
			
			char cValidateDocImage;
			tmpStr = objParser.getValueOf("ValidateDocumentImage");
			if ( tmpStr.equals("") == true )
				cValidateDocImage = '\0';
			else
				cValidateDocImage = tmpStr.charAt(0);

			if (cValidateDocImage != '\0')
				pstmt.setString(38, String.valueOf(cValidateDocImage));
			else
				pstmt.setNull(38, java.sql.Types.CHAR );

			// The function's single result row holds, in column 1, the name of a cursor that
			// carries the status and the document rows.
			pstmt.execute();			

				String 	strLockByUserName = new String("");
				String 	strReadOnlyFlag = new String("");
				
				bfOutput = new StringBuffer(500);

				String strXMLFileName = new String("NGOAddDocument");

				bfOutput = new StringBuffer();
				bfOutput.append(objGen.createOutputFile(strXMLFileName));
				ResultSet Fetchrs;
				// When there is no result row, iError stays -1, so only the XML header and footer
				// are produced and the transaction is rolled back.
				ResultSet rs = pstmt.getResultSet();
				int iError = -1;
				String strMainGroupIndex="";

				if (rs != null)
					if(rs.next())
					{
						Stmt = dbConnection.createStatement();
						// The cursor name is double-quoted as an identifier. PostgreSQL closes
						// such a cursor when its transaction ends, so the fetch relies on running
						// in the same transaction as the call.
						Fetchrs = Stmt.executeQuery("Fetch All In \""+rs.getString(1)+"\"");
						if (Fetchrs != null)
						{
							if (Fetchrs.next())
							{
								// Column 1 of the first row is the status string: status first,
								// then further Char255-separated tokens whose meaning depends on
								// the status.
								tmpStr = Fetchrs.getString(1);
								if(! tmpStr.equals(""))
								{
									
									StringTokenizer First = new StringTokenizer(tmpStr, JTSConstant.Char255);

									tmpStr = First.nextToken().trim();
									// A non-numeric status ends as -1012. Status is written for
									// every value, including 0.
									iError = Integer.parseInt(tmpStr);
									bfOutput.append(objGen.writeValueOf("Status", String.valueOf(iError)));

									if( iError != 0)
									{
										// For these four codes, the next two tokens become
										// LockByUser and LockMessage. The message text is used as
										// Error when present; otherwise the text comes from
										// JTSDBError for this code and user.
										if( iError == -50021 || iError == -50026 || iError == -50147 || iError == -50190)
										{
											if(First.hasMoreTokens())
											{
												tmpStr = First.nextToken().trim();
												bfOutput.append(objGen.writeValueOf("LockByUser", tmpStr));									
												strLockByUserName = First.nextToken().trim();
												bfOutput.append(objGen.writeValueOf("LockMessage", strLockByUserName.equals("")?null:strLockByUserName));
											}
											if(strLockByUserName == null || strLockByUserName.equals(""))
												bfOutput.append(objGen.writeValueOf("Error", JTSDBError.getMessage(iError, dbConnection, nTempValue)));
											else
												bfOutput.append(objGen.writeValueOf("Error", strLockByUserName));
										
										}
										else if (iError == -50137)
										{											
											// For -50137 only the offending field name is
											// returned, with no Error element.
											if(First.hasMoreTokens())
											{
												tmpStr = First.nextToken().trim();
												bfOutput.append(objGen.writeValueOf("FieldName", tmpStr));
											}
										}
							
										else
											bfOutput.append(objGen.writeValueOf("Error", JTSDBError.getMessage(iError, dbConnection, nTempValue)));
									}

									// On success, tokens two and three are the lock user name and
									// a read-only flag; a flag of "Y" is what later allows the
									// text-field updates.
									if (iError == 0)
									{
										if(First.hasMoreTokens())
										{
											strLockByUserName = First.nextToken();
											strLockByUserName = strLockByUserName.equals("")?null:strLockByUserName.trim();
											strReadOnlyFlag = First.nextToken().trim();
										}
										if ( Fetchrs != null )
										{
											// the first row has already been read above
											while (isfetchall)
											{																																																						
												// Each cursor row becomes one Document element. The
												// column numbers are fixed to the cursor layout, and
												// columns not read here (6, 17, 26 and others) are
												// left out of the reply.
												bfOutput.append("<Document>\n");


												bfOutput.append(objGen.writeValueOf("ParentFolderIndex",String.valueOf(Fetchrs.getInt(2))));
												bfOutput.append(objGen.writeValueOf("DocOrderNo",String.valueOf(Fetchrs.getInt(3))));


												bfOutput.append(objGen.writeValueOf("DocumentIndex",String.valueOf(Fetchrs.getInt(4))));
												// After the loop this holds the last row's document
												// index, which keys the thumbnail row and the
												// text-field updates.
												nDocumentIndex = Fetchrs.getInt(4);

												bfOutput.append(objGen.writeValueOf("DocumentVersionNo",String.valueOf(Fetchrs.getFloat(5))));

												tmpStr = Fetchrs.getString(7);
												bfOutput.append(objGen.writeValueOf("DocumentName", Fetchrs.wasNull()?null:tmpStr.trim()));

												bfOutput.append(objGen.writeValueOf("OwnerIndex",String.valueOf(Fetchrs.getInt(8))));
												
												tmpStr = Fetchrs.getString(9);
												bfOutput.append(objGen.writeValueOf("CreationDateTime", Fetchrs.wasNull()?null:tmpStr.trim()));

												tmpStr = Fetchrs.getString(10);
												bfOutput.append(objGen.writeValueOf("RevisedDateTime", Fetchrs.wasNull()?null:tmpStr.trim()));

												tmpStr = Fetchrs.getString(11);

												bfOutput.append(objGen.writeValueOf("AccessDateTime",Fetchrs.wasNull()?null:tmpStr.trim()));

												bfOutput.append(objGen.writeValueOf("DataDefIndex",String.valueOf(Fetchrs.getInt(12))));
												
												tmpStr = Fetchrs.getString(13);
												// A NULL flag column is written as the '\0'
												// character rather than left out.
												bfOutput.append(objGen.writeValueOf("VersionFlag",String.valueOf(Fetchrs.wasNull()?'\0':tmpStr.charAt(0))));
												
												tmpStr = Fetchrs.getString(14);
												bfOutput.append(objGen.writeValueOf("AccessType",String.valueOf(Fetchrs.wasNull()?'\0':tmpStr.charAt(0))));

												tmpStr = Fetchrs.getString(15);
												bfOutput.append(objGen.writeValueOf("DocumentType",String.valueOf(Fetchrs.wasNull()?'\0':tmpStr.charAt(0))));

												bfOutput.append(objGen.writeValueOf("CreatedByApp",String.valueOf(Fetchrs.getInt(16))));

												tmpStr 	= Fetchrs.getString(18);
												String tmpStr1 = Fetchrs.getString(19);

												// Rebuilds the request's "replicate#node#" form; a
												// NULL column appears as the text "null".
												bfOutput.append(objGen.writeValueOf("ISIndex",tmpStr + "#" + tmpStr1 + "#"));

												bfOutput.append(objGen.writeValueOf("NoOfPages",String.valueOf(Fetchrs.getInt(20))));

												bfOutput.append(objGen.writeValueOf("DocumentSize",String.valueOf(Fetchrs.getInt(21))));

												bfOutput.append(objGen.writeValueOf("FTSDocumentIndex",String.valueOf(Fetchrs.getInt(22))));

												tmpStr = Fetchrs.getString(23);
												bfOutput.append(objGen.writeValueOf("ODMADocumentIndex" , Fetchrs.wasNull()?null:tmpStr.trim()));

										   
												tmpStr = Fetchrs.getString(24);
												bfOutput.append(objGen.writeValueOf("EnableLog",String.valueOf(Fetchrs.wasNull()?'\0':tmpStr.charAt(0))));

												tmpStr = Fetchrs.getString(25);
												bfOutput.append(objGen.writeValueOf("DocumentLock",String.valueOf(Fetchrs.wasNull()?'\0':tmpStr.charAt(0))));

												tmpStr = Fetchrs.getString(27);
												bfOutput.append(objGen.writeValueOf("Comment", Fetchrs.wasNull()?null:tmpStr.trim()));
												
												tmpStr = Fetchrs.getString(28);
												bfOutput.append(objGen.writeValueOf("Author", Fetchrs.wasNull()?null:tmpStr.trim()));
																									 
												bfOutput.append(objGen.writeValueOf("FTSFlag",Fetchrs.getString(31)));

												tmpStr = Fetchrs.getString(32);
												bfOutput.append(objGen.writeValueOf("DocStatus", String.valueOf(Fetchrs.wasNull()?'\0':tmpStr.charAt(0))));

												tmpStr = Fetchrs.getString(33);
												bfOutput.append(objGen.writeValueOf("ExpiryDateTime",Fetchrs.wasNull()?null:tmpStr.trim()));

												tmpStr = Fetchrs.getString(34);
												bfOutput.append(objGen.writeValueOf("FinalizedFlag",String.valueOf(Fetchrs.wasNull()?'\0':tmpStr.charAt(0))));
												tmpStr = Fetchrs.getString(35);
												bfOutput.append(objGen.writeValueOf("FinalizedDateTime",Fetchrs.wasNull()?null:tmpStr.trim()));

												tmpStr = Fetchrs.getString(37);
												bfOutput.append(objGen.writeValueOf("CheckOutStatus", String.valueOf(Fetchrs.wasNull()?'\0':tmpStr.charAt(0))));

											 tmpStr = Fetchrs.getString(40);
											 bfOutput.append(objGen.writeValueOf("ACL",Fetchrs.wasNull()?null:tmpStr.trim()));

											 tmpStr = Fetchrs.getString(42);
											 bfOutput.append(objGen.writeValueOf("ACLMoreFlag",String.valueOf(Fetchrs.wasNull()?'\0':tmpStr.charAt(0))));

											 tmpStr = Fetchrs.getString(44);
											 bfOutput.append(objGen.writeValueOf("PullPrintFlag",String.valueOf(Fetchrs.wasNull()?'\0':tmpStr.charAt(0))));

											 // Taken from each row, so the value written once
											 // after the loop comes from the last row.
											 strMainGroupIndex = String.valueOf(Fetchrs.getInt(45));

											 tmpStr = Fetchrs.getString(47);
											 bfOutput.append(objGen.writeValueOf("Owner", Fetchrs.wasNull()?null:tmpStr.trim()));
											 
											 tmpStr = Fetchrs.getString(48);
											 bfOutput.append(objGen.writeValueOf("LockByUser", Fetchrs.wasNull()?null:tmpStr.trim()));
											 
											 tmpStr = Fetchrs.getString(50);
											 bfOutput.append(objGen.writeValueOf("FinalizedBy", Fetchrs.wasNull()?null:tmpStr.trim()));

											 tmpStr = Fetchrs.getString(53); 
											 bfOutput.append(objGen.writeValueOf("CreatedByAppName", Fetchrs.wasNull()?null:tmpStr.trim()));	

											 tmpStr = Fetchrs.getString(54); 
											 bfOutput.append(objGen.writeValueOf("DataDefName", Fetchrs.wasNull()?null:tmpStr.trim()));											 

											 bfOutput.append("</Document>\n");

											 // The loop ends when next() returns false.
											 isfetchall = Fetchrs.next();
										}
										try {
											Fetchrs.close();					
										} catch (Exception e){	DatabaseTransactionServer.errorlog.debug("", e); }
									}
									
										int		nDataDefIndex = 0;

										// DataDefIndex is read again here; the query binds
										// dataDefIndex parsed earlier, which comes from the same
										// request value.
										if (objParser.getValueOf("DataDefIndex").equals("") == true )
											nDataDefIndex = 0;
										else
											nDataDefIndex = Integer.parseInt(objParser.getValueOf("DataDefIndex"));

										if (nDataDefIndex > 0)
										{
											// Returns one row per field of the data definition.
											// The Value column is a constant NULL, so every
											// IndexValue below is written as an empty string.
											datadeft = dbConnection.prepareStatement("SELECT A.DataDefName, A.DataDefComment, C.DataFieldIndex, C.DataFieldName, C.DataFieldType, C.DataFieldlength, B.FieldAttribute, NULL AS Value, C.Pickable FROM PDBDataDefinition A, PDBDataFieldsTable B, PDBGlobalIndex C WHERE A.DataDefIndex = B.DataDefIndex AND B.DatafieldIndex = C.DatafieldIndex AND A.DataDefIndex = ?::bigint");
											datadeft.setInt(1, dataDefIndex);
											datadeft.execute();

											dataDefrs = datadeft.getResultSet();
										
											if (dataDefrs != null)
											{
												bfOutput.append("<DataDefinition>\n");
												bfOutput.append("<Fields>\n");
												while (dataDefrs.next())
												{
													bfOutput.append("<Field>\n");
													tmpStr = dataDefrs.getString(1);
													bfOutput.append(objGen.writeValueOf("DataDefName", dataDefrs.wasNull()?null:tmpStr.trim()));
			
													bfOutput.append(objGen.writeValueOf("IndexId",String.valueOf(dataDefrs.getInt(3))));

													tmpStr = dataDefrs.getString(4);
													bfOutput.append(objGen.writeValueOf("IndexName",String.valueOf(dataDefrs.wasNull()?"":tmpStr.trim())));

													// Only the first character of the field type is
													// returned.
													bfOutput.append(objGen.writeValueOf("IndexType",String.valueOf(dataDefrs.getString(5).charAt(0))));
													bfOutput.append(objGen.writeValueOf("IndexLength",String.valueOf(dataDefrs.getInt(6))));
											
													bfOutput.append(objGen.writeValueOf("IndexAttribute",String.valueOf(dataDefrs.getInt(7))));

													tmpStr = dataDefrs.getString(8);
													bfOutput.append(objGen.writeValueOf("IndexValue",String.valueOf(dataDefrs.wasNull()?"":tmpStr.trim())));

													tmpStr = dataDefrs.getString(9);
													bfOutput.append(objGen.writeValueOf("pickable",dataDefrs.wasNull()?"":tmpStr.trim()));

													bfOutput.append("</Field>\n");
												}
												bfOutput.append("</Fields>\n");
												bfOutput.append("</DataDefinition>\n");
												dataDefrs.close();
											}						
											datadeft.close();
									}
									
									// Written once for the document, outside the Document
									// elements.
									bfOutput.append(objGen.writeValueOf("MainGroupIndex",strMainGroupIndex));
									String strImage = null;
									
									
									strImage = objParser.getValueOf("ImageData","Binary");	
									if (!strImage.equals(""))	
									{
										Statement stmt2  = dbConnection.createStatement();
										try
										{
											// The bin class must implement LargeObjectInterface
											// and have a no-argument constructor. PostgreSQL
											// large-object calls must run inside a transaction,
											// which holds when auto-commit was turned off above.
											LargeObjectManager lom = ((LargeObjectInterface)Class.forName(strBinClassName).newInstance()).getUnderlyingConnection(dbConnection).getLargeObjectAPI();
											int oid = lom.create( LargeObjectManager.READWRITE);

											
											
											// The PdbThumbnail row linking the document index to
											// the new OID is inserted before the bytes are
											// written. A failure anywhere in this block sets both
											// codes to -1000, so the work is rolled back and the
											// method throws.
											stmt2.executeUpdate("Insert into PdbThumbnail values ( " + nDocumentIndex + "::bigint , 1 ," + oid + ", now() , now() , now() )" );
											
											lobj = lom.open( oid, LargeObjectManager.WRITE);
											// Uses the same charset conversion as the check for
											// parameter 35, so the stored bytes match what that
											// check measured.
											lobj.write(strImage.getBytes(DatabaseTransactionServer.charSet));

											lobj.close();
											lobj = null;
										}
										catch (Exception e)
										{
											DatabaseTransactionServer.errorlog.debug("", e);
											nRetCode = -1000;
											iError = -1000;
											errStr = e.toString();
										}

										stmt2.close();
										stmt2 = null;
									}
									}
								}
							}

						}
					}
					
			if ( sTextFields.equals("") == false  )
			{
				// Text fields are written only when the status is 0 and the read-only flag
				// returned by the function is "Y".
				if (iError == 0 && strReadOnlyFlag.equals("Y"))
				{
					lobj = null;
					// Each entry is "IndexId Char255 value". For example, with data definition 12
					// and id 5 this runs UPDATE DDT_12 SET FIELD_5 = ? on the row whose
					// foldDocIndex is the new document index.
					StringTokenizer	st = new StringTokenizer( sTextFields, JTSConstant.Char252);
					String strTableName =  "DDT_" + dataDefIndex;

					String           tmpfldNam = null;
					String           tmpfldVal = "";

					while(st.hasMoreTokens())
					{
						tmpStr = st.nextToken();

						StringTokenizer st1 = new StringTokenizer(tmpStr, JTSConstant.Char255 );

						// only identifier characters may become part of the column name
						if(st1.hasMoreTokens())
							 tmpfldNam = "FIELD_"+st1.nextToken().replaceAll("[^A-Za-z0-9_]", "");

						if(st1.hasMoreTokens())
							tmpfldVal = st1.nextToken();
						
						tmpStr = "UPDATE " + strTableName + " SET " + tmpfldNam + " = ? WHERE foldDocFlag = 'D'  AND foldDocIndex = ?::int8";
						
						// A separate statement is prepared for each field, because the column name
						// is part of the SQL text.
						PreparedStatement pstmtText = dbConnection.prepareStatement(tmpStr);
						try {

						if (!tmpfldVal.equals("")){
							
							    // The value is sent as characters, so the driver encodes it in the
							    // connection charset and the stream length is the character count.
								pstmtText.setCharacterStream( 1, new StringReader(tmpfldVal), tmpfldVal.length());

						}else{
							
								// Sends NULL for an empty value instead of an empty stream.
								pstmtText.setNull(1,java.sql.Types.LONGVARCHAR);						
							
						}
						
						pstmtText.setInt(2,nDocumentIndex);
						pstmtText.executeUpdate();
						} finally {
						// Closes the statement even when the update throws.
						pstmtText.close();
						}
						pstmtText = null;
					}

					
				}
			}
			
			// iError is still -1 when the procedure returns no row, and is -1000 when the
			// thumbnail write fails, so with auto-commit off both cases roll back. A negative status from the procedure
			// also rolls back but does not throw, so the caller still gets XML with Status and
			// Error.
			if(!dbConnection.getAutoCommit())
			{
			// Commits for status 0 or any positive status; rolls back for negative statuses,
			// including the -1 and -1000 set in this method.
			if(iError >= 0)
				dbConnection.commit();
			else
				dbConnection.rollback();
			}
			
			
			// The closing tag is added only on the normal path; after an exception the method
			// throws instead of returning this buffer.
			bfOutput.append(objGen.closeOutputFile("NGOAddDocument"));

		}
		catch(SQLException e)
		{

			// Database failures become -1003 with the driver message; the catches below map bad
			// numbers to -1012, null references to -1001 and everything else to -1000.
			DatabaseTransactionServer.errorlog.debug("", e);
			nRetCode = -1003;
			errStr = e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			nRetCode = -1012;
		}

		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			nRetCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			nRetCode = -1000;
			errStr = e.toString();
		}

		catch ( Error e)
		{
			// Errors are also caught and turned into JTSException with -1000.
			DatabaseTransactionServer.errorlog.debug("", e);
			nRetCode = -1000;
			errStr = e.toString();
		}

		finally
		{
			try
			{
				// When auto-commit is off, this rollback runs on every path. After a successful commit there is nothing
				// left to undo. On any exception it discards the partly written document,
				// thumbnail and text fields.
				if (!dbConnection.getAutoCommit())
					dbConnection.rollback();
				// Statements are closed after the rollback. A failure here sets -1000, so the
				// method throws even if the main work had succeeded.
				if (pstmt != null)
					pstmt.close();
					
				if (datadeft != null)
					datadeft.close();

				if (Stmt != null)
					Stmt.close();
				
			} catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				nRetCode = -1000;
				errStr = e.toString();
			}
						
			// Any non-zero code replaces the normal return with a JTSException, so partly built
			// XML is never returned.
			if (nRetCode != 0)
				throw new JTSException(nRetCode, errStr);
		}
		// Returns the XML built above; a negative status from the database function still returns
		// normally, with Status and Error inside.
		return bfOutput.toString();
	}

}
