/*
 * Changes a document's properties by mapping the request XML onto one call of the
 * PRTChangeDocumentProperty stored procedure, which has 60 parameters, and then building a reply
 * XML from what the call returns. Request elements are read in a fixed order into IN parameters
 * 1–37, 53 and 58–60; OUT parameters 38–52 and 54–57 are registered; the call runs; then either
 * error details are written or cursors 43–52 are read into a Document element. Keywords, global
 * indexes and data-definition fields are packed into delimited strings and sent as character
 * streams. Data-definition fields of type T are sent blank and are later written by separate
 * UPDATE statements when OUT parameter 42 is Y. Unless TransactionRequired holds a value other
 * than Y, everything runs in one transaction that is committed at the end or rolled back on
 * failure.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

import oracle.jdbc.OracleTypes;

/**
 * Request handler with no fields of its own; all state lives in locals of the second execute, so
 * one instance can serve calls one after another.
 */
public class NGOChangeDocumentProperty extends NGOServerInterface {

	/**
	 * Delegates to the four-argument execute with 'Y' as the separator character, so both entry
	 * points build and run the same procedure call.
	 */
	public String execute(Connection con, XMLParser inputXMLParser, XMLGenerator outputXMLGenerator) throws JTSException {
		return execute(con, inputXMLParser, outputXMLGenerator, 'Y');
	}

	/**
	 * Returns the reply XML when the procedure call and all follow-up reads succeed, even if the
	 * procedure itself reports a negative status. Any caught exception or Error is turned into a
	 * JTSException carrying one of the local codes -1000, -1001, -1003 or -1012, after the
	 * connection is rolled back where a transaction was opened.
	 */
	public String execute(Connection con, XMLParser inputXMLParser, XMLGenerator outputXMLGenerator, char fieldSeparator) throws JTSException {
		/* Input XML
		    <?xml version="1.0" ?> <APRecords>
		    	<CabinetName></CabinetName> <UserDBId></UserDBId> <AccessDateTime></AccessDateTime>
			<DocumentIndex></DocumentIndex> <DocumentName></DocumentName> <Owner></Owner>
        		<DocStatus></DocStatus> <VersionFlag></VersionFlag> <AccessType></AccessType>
        		<EnableLog></EnableLog> <Comment/> <Author/> <ExpiryDateTime/> <FinalizedFlag/>
        		<GroupIndex/> <Keywords> <Keyword>keyword1</Keyword> <Keyword>keyword2</Keyword>
			</Keywords> <GlobalIndexes> <Field> <IndexId>indexid</IndexId>
					<IndexValue>value</IndexValue> </Field> [Other Fields] </GlobalIndexes>
			<DataDefName>DataDefName</DataDefName> <DataDefIndex>DataDefIndex</DataDefIndex>
        		<DataDefinition> <Field> <IndexId>DataDefIndexId</IndexId> <IndexType/>
			<IndexValue>value</IndexValue> </Field> [Other Fields] </DataDefinition>
       			<ISIndex/> <DocumentSize></DocumentSize> <NoOfPages></NoOfPages>
			<CreatedByAppName></CreatedByAppName><DocumentType></DocumentType><NameLength></NameLength><LimitCount></LimitCount>
			<ParentFolderIndex></ParentFolderIndex><SupAnnotVersion/><GenerateLogFlag/><VersionComment/>
			<PageNo/>
			<ThumbNailFlag/>
			<DuplicateName/>
			<ImageData></ImageData>
			<TransactionRequired/>
			<RetainAnnotation></RetainAnnotation>
			<MajorVersion></MajorVersion>
			</APRecords>
		 */

		int    setCount        = 0;
		int    voidCount       = 0;

		// Holds the procedure status from OUT parameter 38 until the try block ends, and after
		// that only a local failure code; the finally block rolls back and throws whenever it is
		// non-zero.
		int    mainCode        = 0;

		// Filled from column 11 of the first row of cursor 43 and then reused both for the
		// DataDefIndex reply element and for the DDT_ table name in the text-field updates; stays
		// 0 if that cursor has no row.
		int    docDefIndex      = 0;
		int    docOrderNo       = 0;

		int    subCode         = 0;

		String errorMessage    = null;

		StringBuffer sbOutputXML = null;

		CallableStatement stmt = null;

		String     fieldName = null;
		StringBuffer sbFields = null;
		// Stays null unless DataDefinition holds at least one Field; when it is built it holds
		// index id and value pairs, with each item followed by JTSConstant.Char255.
		StringBuffer sbLobFields = null;

		String objValue   = null;
		String fieldValue = null;
		int    startIndex = 0;
		int    endIndex   = 0;

		// Declared outside the try so that the finally block can choose whether to roll back. It
		// is still null if a failure happens before TransactionRequired is read; the rollback
		// check then throws, that exception is swallowed, and no rollback runs, which matches the
		// fact that auto commit was never turned off at that point.
		String transactionRequired = null;

		try {

			// 60 Question Mark for SP
			stmt = con.prepareCall(
				"{call PRTChangeDocumentProperty(" +
				"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}" );

			// 1
			String infoMessage     = null;
			// The bin class name and query timeout are both looked up per cabinet. The class name
			// is used only at the end, when ImageData is present.
			String binClassName    = ServerProperty.getReference().getBinClassName( inputXMLParser.getValueOf( "CabinetName" ) );
			// A missing or non-numeric UserDBId throws NumberFormatException here, before any
			// parameter is bound, and ends in code -1012.
			int    userDBId        = Integer.parseInt( inputXMLParser.getValueOf( "UserDBId" ) );

			stmt.setInt( 1, userDBId );

			// 2
			stmt.setString( 2, DatabaseTransactionServer.hostName );

			// 3
			if( (objValue = inputXMLParser.getValueOf( "AccessDateTime" )).equals("") ) {
				// Throughout the IN parameters, an element whose value is empty is bound as SQL
				// NULL rather than as an empty string.
				stmt.setNull( 3, Types.CHAR );
			} else {
				stmt.setString( 3, objValue );
			}

			// 4
			int docIndex = Integer.parseInt( inputXMLParser.getValueOf( "DocumentIndex" ) );
			// DocumentIndex is required; it is also reused in the WHERE clause of the text-field
			// updates after the call.
			stmt.setInt( 4, docIndex );

			// 5
			if ( (objValue = inputXMLParser.getValueOf( "DocumentName" )).equals("") ) {
				stmt.setNull( 5, Types.CHAR );
			} else {
				stmt.setString( 5, objValue );
			}

			// 6
			if ( (objValue = inputXMLParser.getValueOf( "Owner" )).equals("") ) {
				stmt.setNull( 6, Types.CHAR );
			} else {
				stmt.setString( 6, objValue );
			}

			// 7
			if ( (objValue = inputXMLParser.getValueOf( "DocStatus" )).equals("") ) {
				stmt.setNull( 7, Types.CHAR );
			} else {
				stmt.setString( 7, objValue );
			}

			// 8
			if ( (objValue = inputXMLParser.getValueOf( "VersionFlag" )).equals("") ) {
				stmt.setNull( 8, Types.CHAR );
			} else {
				stmt.setString( 8, objValue );
			}

			// 9
			if ( (objValue = inputXMLParser.getValueOf( "AccessType" )).equals("") ) {
				stmt.setNull( 9, Types.CHAR );
			} else {
				stmt.setString( 9, objValue );
			}

			// 10
			if ( (objValue = inputXMLParser.getValueOf( "EnableLog" )).equals("") ) {
				stmt.setNull( 10, Types.CHAR );
			} else {
				stmt.setString( 10, objValue );
			}

			// 11
			if ( (objValue = inputXMLParser.getValueOf( "Comment" )).equals("") ) {
				stmt.setNull( 11, Types.CHAR );
			} else {
				stmt.setString( 11, objValue );
			}

			// 12
			if ( (objValue = inputXMLParser.getValueOf( "Author" )).equals("") ) {
				stmt.setNull( 12, Types.CHAR );
			} else {
				// Author is the only plain string parameter that is trimmed before binding.
				stmt.setString( 12, objValue.trim() );
			}

			// 13
			if ( (objValue = inputXMLParser.getValueOf( "ExpiryDateTime" )).equals("") ) {
				stmt.setNull( 13, Types.CHAR );
			} else {
				stmt.setString( 13, objValue );
			}

			// 14
			if ( (objValue = inputXMLParser.getValueOf( "FinalizedFlag" )).equals("") ) {
				stmt.setNull( 14, Types.CHAR );
			} else {
				stmt.setString( 14, objValue );
			}

			// 15
			if ( (objValue = inputXMLParser.getValueOf( "GroupIndex" )).equals("") ) {
				stmt.setNull( 15, Types.CHAR );
			} else {
				// GroupIndex must be an integer when given; any other text raises
				// NumberFormatException and ends in code -1012.
				stmt.setInt( 15, Integer.parseInt( objValue ) );
			}

			// 16
			int    keywordCount    = 0;

			// The keyword count is taken only between the Keywords start and end tags, so Keyword
			// elements elsewhere in the request are not counted.
			startIndex  = inputXMLParser.getStartIndex( "Keywords", 0, 0 );
			keywordCount = inputXMLParser.getNoOfFields( "Keyword", startIndex, inputXMLParser.getEndIndex( "Keywords", 0, 0 ) );

			if ( keywordCount > 0 ) {
				// Parameter 16 is the number of Keyword elements found, bound before the packed
				// string is built.
				stmt.setInt( 16, keywordCount );

				// 17
				fieldValue = inputXMLParser.getFirstValueOf( "Keyword", startIndex );

				sbFields = new StringBuffer( 100 );
				sbFields.append( fieldValue );
				// If the first keyword equals JTSConstant.Char22, only that value is sent, with no
				// separator. Otherwise every keyword is followed by JTSConstant.Char255; for
				// keywords a and b the stream is a, Char255, b, Char255.
				if( !fieldValue.equals(JTSConstant.Char22) ) {
					sbFields.append( JTSConstant.Char255 );
					while ( --keywordCount > 0 ) {
						// getNextValueOf takes no position, so it depends on the parser state left
						// by getFirstValueOf just above; the two calls must stay in this order.
						fieldValue = inputXMLParser.getNextValueOf( "Keyword" );
						sbFields.append( fieldValue );
						sbFields.append( JTSConstant.Char255 );
					}
				}
				stmt.setCharacterStream( 17, new StringReader( sbFields.toString() ), sbFields.toString().length() );
			} else {
				stmt.setNull( 16, Types.INTEGER );
				stmt.setNull( 17, Types.CHAR );
			}

			// 18
			int    indexCount    = 0;

			int globalStartIndex  = inputXMLParser.getStartIndex( "GlobalIndexes", 0, 0 );
			int globalEndIndex = inputXMLParser.getEndIndex( "GlobalIndexes", 0, 0 );
			indexCount    = inputXMLParser.getNoOfFields( "Field", globalStartIndex, globalEndIndex );

			if ( indexCount > 0 ) {
				// Parameter 18 is the full Field count, set before the loop, so it can be larger
				// than the number of entries packed when a -1 IndexId stops the loop early.
				stmt.setInt( 18, indexCount );

				// 19
				startIndex  = 0;

				sbFields = new StringBuffer( 100 );
				while ( indexCount-- > 0 ) {
					// Each search starts at globalStartIndex, which is moved to the end of the
					// field just read, so every pass finds the next Field inside GlobalIndexes.
					startIndex  = inputXMLParser.getStartIndex( "Field", globalStartIndex, globalEndIndex );
					endIndex    = inputXMLParser.getEndIndex( "Field", startIndex, globalEndIndex );

					fieldValue = inputXMLParser.getValueOf( "IndexId", startIndex, endIndex );

					// An IndexId of -1 appends JTSConstant.Char22 and stops packing. For fields
					// (3, A) then (-1, x) the stream is 3, Char255, A, Char252, Char22.
					if( !fieldValue.equals("-1") ) {
						sbFields.append( fieldValue );
						sbFields.append( JTSConstant.Char255 );
						sbFields.append( inputXMLParser.getValueOf( "IndexValue", startIndex, endIndex ) );
						sbFields.append( JTSConstant.Char252 );
						globalStartIndex = endIndex;
					}
					else {
						sbFields.append( JTSConstant.Char22 );
						break;
					}
				}
				stmt.setCharacterStream( 19, new StringReader( sbFields.toString() ), sbFields.length() );
			} else {
				stmt.setNull( 18, Types.INTEGER );
				stmt.setNull( 19, Types.CHAR );
			}

			// 20
			if ( (objValue = inputXMLParser.getValueOf( "DataDefName" )).equals("") ) {
				stmt.setNull( 20, Types.CHAR );
			} else {
				stmt.setString( 20, objValue );
			}

			// 21
			if ( (objValue = inputXMLParser.getValueOf( "DataDefIndex" )).equals("") ) {
				stmt.setNull( 21, Types.INTEGER );
			} else {
				stmt.setInt( 21, Integer.parseInt( objValue ) );
			}

			// 22
			indexCount    = 0;

			// 23
			startIndex  = 0;
			endIndex    = 0;

			int dataDefStartIndex = inputXMLParser.getStartIndex( "DataDefinition", 0, 0 );
			int dataDefEndIndex = inputXMLParser.getEndIndex( "DataDefinition", 0, 0 );
			// Fields are counted only between the DataDefinition tags, so the Field elements under
			// GlobalIndexes are not counted again.
			indexCount    = inputXMLParser.getNoOfFields( "Field", dataDefStartIndex, dataDefEndIndex );

			if ( indexCount > 0 ) {
				stmt.setInt( 22, indexCount );

				sbFields = new StringBuffer( 100 );
				sbLobFields = new StringBuffer( 100 );
				while ( indexCount-- > 0 ) {
					startIndex  = inputXMLParser.getStartIndex( "Field", dataDefStartIndex, dataDefEndIndex );
					endIndex    = inputXMLParser.getEndIndex( "Field", startIndex, dataDefEndIndex );

					fieldValue = inputXMLParser.getValueOf( "IndexId", startIndex, endIndex );

					if( !fieldValue.equals("-1") ) {
						sbFields.append( fieldValue );
						sbFields.append( JTSConstant.Char255 );

						String indexType = inputXMLParser.getValueOf( "IndexType", startIndex, endIndex );
						// For type T fields the procedure gets a single space as the value; the
						// real text goes into sbLobFields and is written by the UPDATE loop after
						// the call.
						if(indexType.equalsIgnoreCase( "T" )) {
							// Text fields are written separately after the procedure call
							sbLobFields.append( fieldValue );
							sbLobFields.append( JTSConstant.Char255 );
							sbLobFields.append( inputXMLParser.getValueOf( "IndexValue", startIndex, endIndex ) );
							sbLobFields.append( JTSConstant.Char255 );

							sbFields.append( " " );
							sbFields.append( JTSConstant.Char252 );
						} else {
							sbFields.append( inputXMLParser.getValueOf( "IndexValue", startIndex, endIndex ) );
							sbFields.append( JTSConstant.Char252 );
						}

						// Moving the search start past the current Field is what lets the next
						// pass find the following one; without it the same Field would be read on
						// every pass.
						dataDefStartIndex = endIndex;
					}
					else {
						sbFields.append( JTSConstant.Char22 );
						break;
					}
				}
				// Parameter 22 is again the full Field count from getNoOfFields, even if a -1
				// IndexId ends the loop early.
				stmt.setCharacterStream( 23, new StringReader( sbFields.toString() ), sbFields.toString().length() );
			} else {
				stmt.setNull( 22, Types.INTEGER );
				stmt.setNull( 23, Types.CHAR );
			}

			// 24
			// 25
			if ( (objValue = inputXMLParser.getValueOf( "ISIndex" )).equals("") ) {
				stmt.setNull( 24, Types.INTEGER );
				stmt.setNull( 25, Types.INTEGER );
			} else {
				// ISIndex must contain a #; without one, indexOf returns -1, substring throws
				// StringIndexOutOfBoundsException, and the request fails with -1000.
				endIndex = objValue.indexOf( "#" );
				int docId = Integer.parseInt( objValue.substring( 0, endIndex ) );

				// The first number is bound only when positive. For 12#3, parameter 24 is 12 and
				// parameter 25 is 3; for 0#5, parameter 24 is NULL and parameter 25 is 5.
				if ( docId <= 0 ) {
					stmt.setNull( 24, Types.INTEGER );
				} else {
					stmt.setInt( 24, docId );
				}
				objValue = objValue.substring( endIndex + 1 );

				// Anything after a second # is ignored. For 7#-1#x the second part is -1#x, it
				// parses to -1, and since that is below zero parameter 25 is bound as NULL.
				endIndex = objValue.indexOf( "#" );
				if ( endIndex < 0 ) {
					docId = Integer.parseInt( objValue );
				} else {
					docId = Integer.parseInt( objValue.substring( 0, endIndex ) );
				}

				if ( docId < 0 ) {
					stmt.setNull( 25, Types.INTEGER );
				} else {
					stmt.setInt( 25, docId );
				}
			}

			// 26
			int noOfPages = 0;

			if ( !(objValue = inputXMLParser.getValueOf( "NoOfPages" )).equals("") ) {
				noOfPages = Integer.parseInt( objValue );
				// Zero and negative page counts are sent as NULL, the same as an empty value, and
				// DocumentSize below follows the same rule.
				if ( noOfPages <= 0 ) {
					stmt.setNull( 26, Types.INTEGER );
				} else {
					stmt.setInt( 26, noOfPages );
				}
			} else {
				stmt.setNull( 26, Types.INTEGER );
			}

			// 27
			int documentSize = 0;

			if ( !(objValue = inputXMLParser.getValueOf( "DocumentSize" )).equals("") ) {
				documentSize = Integer.parseInt( objValue );
				if ( documentSize <= 0 ) {
					stmt.setNull( 27, Types.INTEGER );
				} else {
					stmt.setInt( 27, documentSize );
				}
			} else {
				stmt.setNull( 27, Types.INTEGER );
			}

			// 28
			if ( (objValue = inputXMLParser.getValueOf( "CreatedByAppName" )).equals("") ) {
				stmt.setNull( 28, Types.CHAR );
			} else {
				stmt.setString( 28, objValue );
			}
			//29
			if ( (objValue = inputXMLParser.getValueOf( "DocumentType" )).equals("") ) {
					stmt.setNull( 29, Types.CHAR );
			} else {
					stmt.setString( 29, objValue );
			}

			//30
			if ( (objValue = inputXMLParser.getValueOf( "VersionComment", true )).equals("") )
			{
				stmt.setNull( 30, Types.CHAR );
			} else {
				stmt.setString( 30, objValue );
			}

			//31
			int nameLength = 0;
			objValue = inputXMLParser.getValueOf( "NameLength" );
			// An empty NameLength counts as 0. Both 0 and negative values become NULL, so 40 is
			// sent as 40 but 0 is sent as NULL; LimitCount below works the same way.
			nameLength = objValue.equals("") ? 0 : Integer.parseInt( objValue );
			if (nameLength <= 0)	{
					stmt.setNull( 31, Types.INTEGER);
				 }
			else {
					stmt.setInt( 31, nameLength );
			}

			//32
			int limitCount = 0;
			objValue = inputXMLParser.getValueOf( "LimitCount" );
			limitCount = objValue.equals("") ? 0 : Integer.parseInt( objValue );
			if (limitCount <= 0)	{
					stmt.setNull( 32, Types.INTEGER);
				 }
			else {
					stmt.setInt( 32, limitCount );
			}

			//33
			int folderDocIndexVal = -2;
			objValue = inputXMLParser.getValueOf( "ParentFolderIndex" );
			// -2 marks an absent value, so only values of -1 or above are bound. An empty value or
			// -5 gives NULL, while -1 is sent as -1.
			folderDocIndexVal = objValue.equals("") ? -2 : Integer.parseInt( objValue );
			if (folderDocIndexVal <= -2)	{
					 stmt.setNull( 33, Types.INTEGER);
				 }
			else {
				 stmt.setInt( 33, folderDocIndexVal );
			}
			//34
			if ( (objValue = inputXMLParser.getValueOf( "SupAnnotVersion" )).equals("") ) {
					stmt.setNull(34, Types.CHAR);
				} else {
					stmt.setString( 34, objValue );
				}

			//35
				objValue = inputXMLParser.getValueOf("GenerateLogFlag");
				if ( objValue.equals("") ) {
					 // GenerateLogFlag is the only optional input that gets a default, Y, instead
					 // of NULL.
					 stmt.setString(35, "Y");
				} else {
					 stmt.setString( 35, objValue );
				}
			//36
			int pageNo = -1;
			if (!(objValue = inputXMLParser.getValueOf( "PageNo" )).equals("") ) {
					pageNo = Integer.parseInt( objValue );
					// A PageNo of 0 is a real value and is bound; only empty input or values of -1
					// and below become NULL.
					if ( pageNo <= -1 ) {
					stmt.setNull( 36, Types.INTEGER );
				} else {
					stmt.setInt( 36, pageNo );
				}
			} else {
					stmt.setNull( 36, Types.INTEGER );
			}

			//37
			if ( (objValue = inputXMLParser.getValueOf( "ThumbNailFlag" )).equals("") ) {
					stmt.setNull( 37, Types.CHAR );
				}
			 else {
					stmt.setString( 37, objValue );
				}

			/*====================================================================================
					    19 out parameters
			  ==================================================================================*/
			//38
			stmt.registerOutParameter( 38, Types.INTEGER );
			//39
			stmt.registerOutParameter( 39, Types.BLOB );
			//40
			stmt.registerOutParameter( 40, Types.CHAR );

			//41
			stmt.registerOutParameter( 41, Types.CHAR );

			//42
			stmt.registerOutParameter( 42, Types.CHAR );

			// Cursors 43 and 44 are read for at most one row each, 45 and 52 for all rows, and 46
			// to 51 through one loop because they share a column layout.
			stmt.registerOutParameter( 43, OracleTypes.CURSOR );
			stmt.registerOutParameter( 44, OracleTypes.CURSOR );
			stmt.registerOutParameter( 45, OracleTypes.CURSOR );
			stmt.registerOutParameter( 46, OracleTypes.CURSOR );
			stmt.registerOutParameter( 47, OracleTypes.CURSOR );
			stmt.registerOutParameter( 48, OracleTypes.CURSOR );
			stmt.registerOutParameter( 49, OracleTypes.CURSOR );
			stmt.registerOutParameter( 50, OracleTypes.CURSOR );
			stmt.registerOutParameter( 51, OracleTypes.CURSOR );
			stmt.registerOutParameter( 52, OracleTypes.CURSOR );

			//53
			if ((objValue = inputXMLParser.getValueOf("DuplicateName")).equals("")) {
					// DuplicateName is an IN parameter placed in the middle of the OUT parameters,
					// so its position must not change relative to them.
					stmt.setNull(53, Types.CHAR);
			} else {
					stmt.setString(53, objValue);
			}

			//54
			stmt.registerOutParameter(54, Types.INTEGER);
			//55
			stmt.registerOutParameter(55, Types.INTEGER);
			//56
			stmt.registerOutParameter(56, Types.INTEGER);
			//57
			stmt.registerOutParameter(57, Types.CHAR);

			//58
			transactionRequired = inputXMLParser.getValueOf("TransactionRequired");
			if(transactionRequired.equals("")) {
					// TransactionRequired is sent to the procedure and also decides, here in Java,
					// whether auto commit is turned off and whether to commit or roll back.
					stmt.setNull(58, Types.CHAR);
			} else {
					stmt.setString(58, transactionRequired);
			}

			//59
			if((objValue = inputXMLParser.getValueOf("RetainAnnotation")).equals("")) {
					stmt.setNull(59, Types.CHAR);
			} else {
					stmt.setString(59, objValue);
			}

			//60
			if((objValue = inputXMLParser.getValueOf("MajorVersion")).equals("")) {
					stmt.setNull(60, Types.CHAR);
			} else {
					stmt.setString(60, objValue);
			}

			// The timeout is set just before execution and covers only the procedure call, not the
			// later UPDATE statements.
			stmt.setQueryTimeout( ServerProperty.getReference().getQueryTimeout( inputXMLParser.getValueOf( "CabinetName" ) ) );

			// Auto commit is turned off unless TransactionRequired is given with a value other than Y
				if( transactionRequired.equals("") || transactionRequired.equals( "Y" ) )
				{
				// With auto commit off, the procedure call, the text-field updates and the image
				// write all commit or roll back together.
				con.setAutoCommit( false );
			}

			// All 60 parameters must be bound or registered by this point, or the driver rejects
			// the call with a SQLException, giving code -1003.
			stmt.execute();

			mainCode = stmt.getInt( 38 );

			sbOutputXML = new StringBuffer( 500 );
			// The reply always opens with the Status element carrying the procedure code, whether
			// or not that code is negative.
			sbOutputXML.append( outputXMLGenerator.createOutputFile( "NGOChangeDocumentProperty" ) );
			sbOutputXML.append( outputXMLGenerator.writeValueOf( "Status", String.valueOf( mainCode ) ) );

			if( mainCode < 0 ) {
				infoMessage  = null;

				// For -50137, OUT parameter 41 is added to the reply as FieldName next to the
				// error text.
				if( mainCode == -50137 ) {
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "Error", JTSDBError.getMessage( mainCode, con, userDBId ) ) );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "FieldName", stmt.getString( 41 ) ) );
				}
				else
					if( mainCode == -50021 || mainCode == -50026 || mainCode == -50147 ||  mainCode == -50190) {
					// For these four codes the reply also carries the user id from OUT parameter
					// 56 and the text from parameter 57. That text, when present, replaces the
					// message from JTSDBError.
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "LockByUser", String.valueOf( stmt.getInt( 56 ) ) ) );

					infoMessage  = stmt.getString( 57 );
					// wasNull here refers to parameter 57, read just above; when it is NULL,
					// LockMessage is written with a null value and the Error text falls back to
					// JTSDBError.
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "LockMessage", stmt.wasNull() ? null : infoMessage.trim() ) );

					if( infoMessage == null ) {
						sbOutputXML.append( outputXMLGenerator.writeValueOf( "Error", JTSDBError.getMessage( mainCode, con, userDBId ) ) );
					}
					else {
						sbOutputXML.append( outputXMLGenerator.writeValueOf( "Error", infoMessage.trim() ) );
					}
				}
				else
				{
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "Error", JTSDBError.getMessage( mainCode, con, userDBId ) ) );
				}
			} else {

				objValue  = stmt.getString( 40 );
				sbOutputXML.append( outputXMLGenerator.writeValueOf( "LoginUserRights",
					stmt.wasNull() ? null : objValue.trim() ) );

				// DelImageIndex is written only when parameter 54 is not NULL. It joins parameters
				// 54 and 55 with #, so 3 and 17 give 3#17.
				subCode = stmt.getInt( 54 );
				if( !stmt.wasNull() )
				{
					objValue  = subCode + "#";

					objValue += stmt.getString( 55 );

					sbOutputXML.append( outputXMLGenerator.writeValueOf( "DelImageIndex", objValue ) );
				}

				// Container tags are appended as raw text, while leaf values go through
				// writeValueOf.
				sbOutputXML.append( "<Document>\n" );

				// Document Details

				ResultSet rsCursor1 = (ResultSet) stmt.getObject( 43 );
				if( rsCursor1.next() ) {
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "ParentFolderIndex", String.valueOf( rsCursor1.getInt( 1 ) ) ) );

					sbOutputXML.append( outputXMLGenerator.writeValueOf( "DocOrderNo", String.valueOf( rsCursor1.getInt( 2 ) ) ) );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "DocumentIndex", String.valueOf( rsCursor1.getInt( 3 ) ) ) );
					// The version is read as a float, so a stored 1 appears as 1.0 in the reply.
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "DocumentVersionNo", String.valueOf( rsCursor1.getFloat( 4 ) ) ) );
					objValue  = rsCursor1.getString( 6 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "DocumentName", rsCursor1.wasNull() ? null : objValue.trim() ) );

					sbOutputXML.append( outputXMLGenerator.writeValueOf( "OwnerIndex", String.valueOf( rsCursor1.getInt( 7 ) ) ) );

					objValue  = rsCursor1.getString( 8 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "CreationDateTime", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 9 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "RevisedDateTime", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 10 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "AccessDateTime", rsCursor1.wasNull() ? null : objValue.trim() ) );

					docDefIndex = rsCursor1.getInt( 11 );

					objValue  = rsCursor1.getString( 12 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "VersionFlag", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 13 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "AccessType", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 14 );
						sbOutputXML.append( outputXMLGenerator.writeValueOf( "DocumentType", rsCursor1.wasNull() ? null : objValue.trim() ) );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "CreatedByApp", String.valueOf( rsCursor1.getInt( 15 ) ) ) );

					// ISIndex is rebuilt in the same number#number form the request used, from
					// columns 17 and 18, for example 12#3.
					subCode = rsCursor1.getInt( 17 );
					objValue  = subCode + "#";
					objValue += rsCursor1.getInt( 18 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "ISIndex", objValue ) );

					sbOutputXML.append( outputXMLGenerator.writeValueOf( "NoOfPages", String.valueOf( rsCursor1.getInt( 19 ) ) ) );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "DocumentSize", String.valueOf( rsCursor1.getInt( 20 ) ) ) );

					sbOutputXML.append( outputXMLGenerator.writeValueOf( "FTSDocumentIndex", String.valueOf( rsCursor1.getInt( 21 ) ) ) );

					objValue  = rsCursor1.getString( 22 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "ODMADocumentIndex", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 23 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "EnableLog", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 24 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "DocumentLock", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 26 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "Comment", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 27 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "Author", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 30 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "FTSFlag", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 31 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "DocStatus", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 32 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "ExpiryDateTime", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 33 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "FinalizedFlag", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 34 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "FinalizedDateTime", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 36 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "CheckoutStatus", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 39 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "ACL", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 41 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "ACLMoreFlag", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 42 );
					sbOutputXML.append(outputXMLGenerator.writeValueOf( "CreatedByAppName", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 43 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "PullPrintFlag", rsCursor1.wasNull() ? null : objValue.trim() ) );

						objValue  = rsCursor1.getString( 44 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "ThumbNailFlag", rsCursor1.wasNull() ? null : objValue.trim() ) );
				}
				// Each cursor is closed right after it is read, before the next OUT parameter is
				// fetched.
				rsCursor1.close();

				// Owner Details
				rsCursor1 = (ResultSet) stmt.getObject(44);
				if( rsCursor1.next() ) {
					objValue  = rsCursor1.getString( 1 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "Owner", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 2 );
					// On the success path LockByUser comes from cursor 44 as trimmed text. On the
					// lock error path above it comes from OUT parameter 56 as an integer.
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "LockByUser", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 3 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "Author", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 4 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "FinalizedBy", rsCursor1.wasNull() ? null : objValue.trim() ) );

					objValue  = rsCursor1.getString( 5 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "CheckoutBy", rsCursor1.wasNull() ? null : objValue.trim() ) );

				}
				rsCursor1.close();

				// Keywords
				sbOutputXML.append( "<Keywords>\n" );

				rsCursor1 = (ResultSet) stmt.getObject(45);
				while( rsCursor1.next() ) {
					sbOutputXML.append( "<KeywordProperty>\n" );
					objValue  = rsCursor1.getString( 1 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "Keyword", rsCursor1.wasNull() ? null : objValue.trim() ) );
					sbOutputXML.append( "</KeywordProperty>\n" );
				}
				rsCursor1.close();

				sbOutputXML.append( "</Keywords>\n" );

				sbOutputXML.append( "<GlobalIndexes>\n" );
				sbOutputXML.append( "<Fields>\n" );
				// The bound is exclusive, so cursors 46 through 51 are read; all their rows go
				// into a single Fields list in cursor order.
				for( int i = 46; i < 52; i++) {
					rsCursor1 = (ResultSet) stmt.getObject(i);
					while( rsCursor1.next() ) {
						sbOutputXML.append( "<Field>\n" );

						sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexId", String.valueOf( rsCursor1.getInt( 1 ) ) ) );
						objValue  = rsCursor1.getString( 2 );
						sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexName", rsCursor1.wasNull() ? null : objValue.trim() ) );
						objValue  = rsCursor1.getString( 3 );
						sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexType", rsCursor1.wasNull() ? null : objValue.trim() ) );
						sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexLength", String.valueOf( rsCursor1.getInt( 4 ) ) ) );
						objValue  = rsCursor1.getString( 5 );
						sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexFlag", rsCursor1.wasNull() ? null : objValue.trim() ) );
						objValue  = rsCursor1.getString( 6 );
						sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexValue", rsCursor1.wasNull() ? null : objValue.trim() ) );

						objValue  = rsCursor1.getString( 7 );
						sbOutputXML.append( outputXMLGenerator.writeValueOf( "Pickable", rsCursor1.wasNull() ? null : objValue.trim() ) );

						sbOutputXML.append( "</Field>\n" );
					}
					rsCursor1.close();
				}

				sbOutputXML.append( "</Fields>\n" );
				sbOutputXML.append( "</GlobalIndexes>\n" );
				sbOutputXML.append( "<DataDefinition>\n" );
				//  Data Definition Details
				sbOutputXML.append( outputXMLGenerator.writeValueOf( "DataDefIndex", String.valueOf( docDefIndex ) ) );

				sbOutputXML.append( "<Fields>\n" );

				// The data-definition cursor uses a different layout from the global ones: IndexId
				// is column 3, the name and type follow, and Pickable is column 10.
				rsCursor1 = (ResultSet) stmt.getObject(52);
				while( rsCursor1.next() ) {
					sbOutputXML.append( "<Field>\n" );

					sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexId", String.valueOf( rsCursor1.getInt( 3 ) ) ) );
					objValue  = rsCursor1.getString( 4 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexName", rsCursor1.wasNull() ? null : objValue.trim() ) );
					objValue  = rsCursor1.getString( 5 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexType", rsCursor1.wasNull() ? null : objValue.trim() ) );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexLength", String.valueOf( rsCursor1.getInt( 6 ) ) ) );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "IndexAttribute", String.valueOf( rsCursor1.getInt( 7 ) )) );
					objValue  = rsCursor1.getString( 10 );
					sbOutputXML.append( outputXMLGenerator.writeValueOf( "Pickable", rsCursor1.wasNull() ? null : objValue.trim() ) );

					sbOutputXML.append( "</Field>\n" );
				}
				rsCursor1.close();

				sbOutputXML.append( "</Fields>\n" );

				sbOutputXML.append( "</DataDefinition>\n" );
				sbOutputXML.append( "</Document>\n" );

				rsCursor1 = null;
				// OUT parameter 42 decides whether the type T values held back earlier are written
				// now; a NULL counts as an empty string, so nothing is written.
				String objValueTemp = stmt.getString( 42 );
				objValue  =  stmt.wasNull() ? "" : objValueTemp.trim();

				// sbLobFields is non-null only when DataDefinition held at least one Field. Its
				// entries come in pairs, so each pass consumes an index id and then that field's
				// value, which may be empty.
				if( ( sbLobFields != null ) && objValue.equalsIgnoreCase( "Y" ) ) {
					StringTokenizer stFields = null;

					StringBuffer sbQuery = new StringBuffer( 50 );
					PreparedStatement st = null;

					// Delimiters are returned as tokens so that an empty value can be detected.
					// For 5, Char255, abc, Char255, 7, Char255, Char255, the first pass writes abc
					// to Field_5 and the second writes an empty string to Field_7.
					stFields = new StringTokenizer( sbLobFields.toString(), JTSConstant.Char255, true );

					// one update per text field: index id, then its value
					while( stFields.hasMoreTokens() ) {
						// The buffer is cleared on every pass. For docDefIndex 4, id 5 and
						// docIndex 100 the statement is Update DDT_4 Set Field_5 = ? Where
						// FoldDocFlag = 'D' and FoldDocIndex = 100.
						sbQuery.setLength( 0 );
						sbQuery.append( "Update DDT_" );
						sbQuery.append( docDefIndex );
						sbQuery.append( " Set Field_" );
						// The id is parsed as an integer before it is placed in the SQL text, so a
						// non-numeric id throws NumberFormatException and the whole transaction
						// ends with -1012.
						sbQuery.append( Integer.parseInt( stFields.nextToken() ) );
						// Skips the separator that follows the id.
						stFields.nextToken();
						sbQuery.append( " = ? Where FoldDocFlag = 'D' and FoldDocIndex = " );
						sbQuery.append( docIndex );
						st = con.prepareStatement( sbQuery.toString() );

						try {
							fieldValue = stFields.nextToken();
							// A separator straight after the id's separator means the value was
							// empty. Otherwise one more token, the value's own separator, is
							// consumed so that the next pass starts at an id.
							if( fieldValue.equals( JTSConstant.Char255 ) ) {
								fieldValue = "";
							} else {
								stFields.nextToken();
							}
							st.setCharacterStream( 1, new StringReader( fieldValue ), fieldValue.length() );
							st.execute();
						} finally {
							// Each UPDATE gets its own statement, closed even when execute fails;
							// the failure still reaches the outer SQLException handler.
							st.close();
						}
					}
				}

				// ImageData is read through the parser's Binary variant. An empty result skips the
				// image step entirely.
				objValue = inputXMLParser.getValueOf("ImageData", "Binary");
				if( objValue.length() > 0 ) {
					// The class comes from the cabinet's bin class name and must implement
					// LargeObjectInterface. A missing class or a failed cast ends in the generic
					// -1000 code with a rollback.
					Object objSetBinaryObject = Class.forName( binClassName ).newInstance();
					((LargeObjectInterface)objSetBinaryObject).SetBinaryObject( stmt, 39, objValue );
				}
			}

			// The reply is closed on both the error-status and success paths, since the
			// procedure's own status does not raise an exception.
			sbOutputXML.append( outputXMLGenerator.closeOutputFile( "NGOChangeDocumentProperty" ) );

			if( transactionRequired.equals("") || transactionRequired.equals( "Y" ) )
			{
				// Auto commit is restored after the commit so that the connection goes back to its
				// caller in auto-commit mode.
				con.commit();
				con.setAutoCommit( true );
			}
			// The procedure's status from parameter 38 is in the reply; mainCode is cleared so
			// that finally throws only for a failure caught below.
			mainCode = 0;
		} catch ( SQLException e ) {
			// Every handler logs the full stack trace at debug level before mapping the failure to
			// a local code.
			DatabaseTransactionServer.errorlog.debug( "", e );

			// SQL failures keep the driver message as the JTSException text.
			mainCode = -1003;
			errorMessage = e.getMessage();
		} catch ( NumberFormatException e ) {
			DatabaseTransactionServer.errorlog.debug( "", e );

			// Parse failures carry no message text, so callers get only the code.
			mainCode = -1012;
		} catch ( NullPointerException e ) {
			DatabaseTransactionServer.errorlog.debug( "", e );

			mainCode = -1001;
		} catch ( Exception e ) {
			DatabaseTransactionServer.errorlog.debug( "", e );

			mainCode = -1000;
			errorMessage = e.toString();
		} catch ( java.lang.Error e ) {
			// Errors are caught as well and reported like general exceptions, so even these roll
			// back the transaction.
			DatabaseTransactionServer.errorlog.debug( "", e );

			mainCode = -1000;
			errorMessage = e.toString();
		} finally {
			// Closing the statement also ends its cursors; any failure while closing is ignored so
			// that it cannot hide the original error.
			try {
				if( stmt != null ) {
					stmt.close();
					stmt = null;
				}
			} catch( Exception e ) {
			}

			// Non-zero here means only a caught failure, because the procedure's status was
			// cleared at the end of the try block.
			if( mainCode != 0 ) {
				try {
					if( transactionRequired.equals("") || transactionRequired.equals( "Y" ) )
					{
						con.rollback();
						// Auto commit is restored after the rollback, as on the commit path.
						con.setAutoCommit( true );
					}
				} catch( Exception ex ) {}
				// Thrown from inside finally, so the return below is reached only after a clean
				// run.
				throw new JTSException(mainCode, errorMessage);
			}
		}
		// sbOutputXML is always set on this path, because it is built right after the procedure
		// call and any earlier failure throws instead.
		return sbOutputXML.toString();
	}
}
