/*
 * Handles a change-document-property request by reading values from the request XML, binding 40
 * parameters to the database function PRTChangeDocumentProperty, and turning that function's
 * delimited reply into a response XML document. When the reply status is 0 or above, it re-reads
 * the document row, user names, keywords and typed global index values, plus the data definition
 * fields when logging is on, and writes them into the response. Text-type data definition values
 * reach the function only as a space and are written afterwards, one UPDATE per field, into the
 * DDT_ table of the data definition. A supplied thumbnail image is stored as a PostgreSQL large
 * object referenced from pdbthumbnail. The autocommit setting decides whether the method commits
 * or rolls back, and any non-zero return code leaves as a JTSException instead of XML.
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/**
 * All per-call state lives in local variables of execute; the class itself declares no fields, so
 * calls share nothing through the instance.
 */
public class NGOChangeDocumentProperty extends NGOServerInterface {
	 /**
	  * Returns the response XML for one request on the given connection; the parser supplies
	  * request values and the generator builds tags. When autocommit was switched off, the
	  * connection has been committed or rolled back before this returns. A non-zero retCode at the
	  * end is raised as JTSException, so callers get either finished XML or an exception; the
	  * duplicate-key case is the one SQL failure that comes back as XML.
	  */
	 public String execute(Connection con, XMLParser parser,XMLGenerator generator)
	          throws JTSException {

	  // retCode is the method's own failure code and decides the final throw, while txnStatus is
	  // the status reported by the database function; they are kept apart so a negative function
	  // status can still be returned as normal XML.
	  int retCode = 0; 
      String errDescription=null;
      StringBuffer outputXML = null;
      String sQuery = null;
      Statement stmt1=null;
      Statement stmt=null;
      ResultSet resultSet=null;
	  PreparedStatement pstmt=null;
	  // Starts at -1 so that if the function returns no row or an empty string, the status stays
	  // negative, the work is rolled back and no Status tag is written.
	  int txnStatus = -1;
	  StringTokenizer stk = null;	  
   try{
	    // Only an empty value or Y switches autocommit off; any other value leaves the
	    // connection's current setting, and if that is autocommit, neither commit nor rollback is
	    // issued below.
	    String trans=parser.getValueOf("TransactionRequired");
		// Holds the large object id for the thumbnail; nothing assigns it before the thumbnail
		// block, so that block always creates a new large object.
		int binarylocationnumber =0;
		// Autocommit will be true by default.
		if(trans.equals("") || trans.equalsIgnoreCase("Y") ){
			con.setAutoCommit(false);
		}

        // Filled from the re-read document row and reused by the DDT update and the thumbnail
        // store; both stay 0 if that row is not found.
        int docIdx = 0;
        int dataDefIdx = 0;

			ServerProperty property   = ServerProperty.getReference();

			 // Looked up before the call so the thumbnail step can load the class that exposes the
			 // PostgreSQL connection for this cabinet.
			 String sBinClassName = property.getBinClassName(parser.getValueOf("CabinetName"));

		// The function takes 40 positional parameters; every setX or setNull below must use the
		// same index order as the function signature, and all 40 must be bound on every path or
		// execute fails.
		sQuery = "select PRTChangeDocumentProperty( ?,?,?," +
			"?,?,?,?,?,?,?,?,?,?,?,?," +
			 "?,?,?,?,?,?,?,?,?," +
			"?,?,?," +
			"?,?,?," +
			"?,?,?," +
			"?,?,?," +
			"?,?,?," +
			"? )";
		pstmt = con.prepareStatement(sQuery);

		// Parsed without a check, so a missing or non-numeric user id raises NumberFormatException
		// and ends as code -1012.
		pstmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));// ? 01

		// The host name of this server is sent here, not a request value.
		pstmt.setString(2, DatabaseTransactionServer.hostName);// ? 02

		// Optional values follow one pattern: an empty request value is bound as SQL NULL rather
		// than an empty string; some values are trimmed first, others are sent exactly as
		// received.
		String value = parser.getValueOf("AccessDateTime");
		if( value.equals("") ) pstmt.setNull(3, Types.CHAR);
		else pstmt.setString(3, value);// ? 3 AccessDateTime

		value = parser.getValueOf("DocumentIndex");
		// Kept as text because the follow-up queries splice it into SQL with a ::bigint cast; it
		// comes from the request, not from the function reply.
		String docIndex = value;
		if( !value.equals("") ) {
			pstmt.setInt(4, Integer.parseInt(value.trim()));// ? 4 DocumentIndex
        } 
		else {
			pstmt.setNull(4, Types.INTEGER);
        }

		value = parser.getValueOf("DocumentName");
		if( value.equals("") ) pstmt.setNull(5, Types.CHAR);
		else pstmt.setString(5, value);// ? 5 DocumentName

		value = parser.getValueOf("Owner");
		if( value.equals("") ) pstmt.setNull(6, Types.CHAR);
		else pstmt.setString(6, value);// ? 06 OwnerIdx

		value = parser.getValueOf("DocStatus");
		if( !value.equals("") ) 
			pstmt.setString(7, value.trim());// DocStatus
		else 
			pstmt.setNull(7, Types.CHAR);

		value = parser.getValueOf("VersionFlag");
		if( !value.equals("") ) 
			pstmt.setString(8, value.trim());// ? 08 VersionFlag
		else 
			pstmt.setNull(8, Types.CHAR);

		value = parser.getValueOf("AccessType");
		if( !value.equals("") )
			pstmt.setString(9, value.trim());//  ACCESSTYPE
        else
			pstmt.setNull(9, Types.CHAR);

		value = parser.getValueOf("EnableLog");
		if( !value.equals("") )
			pstmt.setString(10, value.trim());//  EnableLog
        else
			pstmt.setNull(10, Types.CHAR);

		value = parser.getValueOf("Comment");
		if( !value.equals("") )
			pstmt.setString(11, value);//  Comment
        else
			pstmt.setNull(11, Types.CHAR);

		value = parser.getValueOf("Author");
		if( !value.equals("") ) 
			pstmt.setString(12, value);    // ? 12 Author
		else 
			pstmt.setNull(12, Types.CHAR);

		value = parser.getValueOf("ExpiryDateTime");
		if( !value.equals("") ) 
			pstmt.setString(13, value);// ? 13 ExpiryDateTime
		else 
			pstmt.setNull(13, Types.CHAR);


        value = parser.getValueOf("FinalizedFlag");
	    if( !value.equals("") ) 
			pstmt.setString(14, value);// ? 14 FinalizedFlag
		else 
			pstmt.setNull(14, Types.CHAR);



		// Unlike the other numeric inputs, an empty GroupIndex is sent as 0 rather than NULL.
		value = parser.getValueOf("GroupIndex");
		if( value.equals("") ) 
			pstmt.setInt(15,  0 );// ? 15 GroupIdx
		else 
			pstmt.setInt(15,  Integer.parseInt(value) );// ? 15 GroupIdx

		// Process the Keywords
		int noKey = parser.getNoOfFields("Keyword");
		// With no Keyword fields, both the count and the keyword list are bound as NULL.
		if( noKey > 0 ) pstmt.setInt( 16, noKey );// ? 16 Count
		else pstmt.setNull( 16, Types.INTEGER );// ? 16 Count

		if( noKey > 0 ) {
			// outputXML is only scratch space here for packing parameters; it is replaced by a new
			// buffer before the response is built.
			outputXML = new StringBuffer(255);
			String val = parser.getFirstValueOf("Keyword");
			// A lone Char22 value is passed on as is and no further keywords are read. Otherwise
			// each keyword is followed by Char255, so keywords a and b give a, Char255, b,
			// Char255; the loop calls getNextValueOf once for each keyword after the first.
			if( val.equals(String.valueOf(JTSConstant.Char22)) ) {
				pstmt.setString(17,val);
			} else {
				outputXML.append(val);  outputXML.append( JTSConstant.Char255 );
				while( noKey > 1 ) {
					val = parser.getNextValueOf("Keyword");
					outputXML.append(val);  outputXML.append( JTSConstant.Char255 );noKey--;
				}
				pstmt.setString(17, outputXML.toString() );// ? 17 Keyword
			}
		} else pstmt.setNull(17, Types.LONGVARCHAR );

		// Process the global indexes
		int start = parser.getStartIndex("GlobalIndexes", 0, 0);
		int end = parser.getEndIndex("GlobalIndexes", start, 0);
		// Fields are counted only between the GlobalIndexes start and end, so Field entries under
		// DataDefinition are not included.
		int actualCount = parser.getNoOfFields("Field", start, end);

		int startFrom = 0;
		if( actualCount > 0 ) {
			pstmt.setInt(18, actualCount);  // ? 18 Count
			outputXML = new StringBuffer(255);
			// If the section's first IndexId starts with -1, the count is still sent but the list
			// is just Char22 and no fields are packed.
			if( parser.getValueOf("IndexId", start, end).startsWith("-1")) {
				pstmt.setString(19,String.valueOf(JTSConstant.Char22));
			} else {
				while( actualCount > 0 ) {
					// Each search begins at the end of the previous field, and startFrom = e moves
					// it forward, so each Field is read once in document order.
					int s = parser.getStartIndex("Field", startFrom, end);
					int e = parser.getEndIndex("Field", s, end);

					// Packed as id, Char255, value, Char252 per field; fields 5=x and 7=y give 5
					// Char255 x Char252 7 Char255 y Char252.
					outputXML.append(parser.getValueOf("IndexId", s, e));
					outputXML.append(JTSConstant.Char255);
					outputXML.append(parser.getValueOf("IndexValue", s, e));
					outputXML.append(JTSConstant.Char252);
	
					startFrom = e;
					actualCount--;
				}
				pstmt.setString(19, outputXML.toString());// ? 19 IndexIds
			}
		} else {
			pstmt.setNull(18, Types.INTEGER);
			pstmt.setNull(19, Types.LONGVARCHAR);    //  to handle NULL parameter
		}

		String dataDef1 = parser.getValueOf("DataDefName");
		if( dataDef1.equals("") ) {
			pstmt.setNull(20, Types.CHAR);// ? 20 DataDefName
        } 
		else {
			pstmt.setString(20, dataDef1);
        }

		// A non-numeric DataDefIndex raises NumberFormatException and ends as -1012.
		String dataNDX = parser.getValueOf("DataDefIndex");
		if( dataNDX.equals("") ) {
			pstmt.setNull(21, Types.INTEGER);// ? 21 DataDefIdx
        } 
		else {
			pstmt.setInt(21, Integer.parseInt(dataNDX.trim()));
        }

		// Same scan as for the global indexes, but bounded by the DataDefinition section.
		start = parser.getStartIndex("DataDefinition", 0, 0);
		end = parser.getEndIndex("DataDefinition", start, 0);
		actualCount = parser.getNoOfFields("Field", start, end);

		startFrom = 0;
        // Text-type fields collected here are written directly to the DDT table later
        StringBuffer outputXML1 = new StringBuffer(500);
		// With zero fields the count 0 is still sent and the loop does not run, so the list is an
		// empty string unless the -1 IndexId check matches.
		if( actualCount >= 0 ) {
			pstmt.setInt(22, actualCount);  // ? 22 FieldCount
			if( parser.getValueOf("IndexId", start, end).startsWith("-1")) {
				pstmt.setString(23,JTSConstant.Char22);
			} else {
				outputXML = new StringBuffer(255);
				while( actualCount >= 1 ) {
					int s = parser.getStartIndex("Field", startFrom, end);
					int e = parser.getEndIndex("Field", s, end);
					String indexId = parser.getValueOf("IndexId",s,e);
					outputXML.append(indexId);
					outputXML.append(JTSConstant.Char255);
                    String indexType1 = parser.getValueOf("IndexType",s,e);
                    // For a type starting with T or t, the function receives a single space as the
                    // value, while the real id and value are kept in outputXML1 with the same
                    // delimiters for the DDT update after a successful call.
                    if (indexType1.startsWith("T")|indexType1.startsWith("t")){
                        outputXML1.append(indexId);
                        outputXML1.append(JTSConstant.Char255);
                        outputXML1.append(parser.getValueOf("IndexValue",s,e));
                        outputXML1.append(JTSConstant.Char252);
	
                        outputXML.append(" ");
                    } 
                    else{
                        outputXML.append(parser.getValueOf("IndexValue",s,e));
                    }
					outputXML.append(JTSConstant.Char252);

					startFrom = e;
					actualCount--;
				}
		pstmt.setString(23, outputXML.toString());// ? 23 IndexIds
			}
		} else {
			pstmt.setNull(22, Types.INTEGER);
			pstmt.setNull(23, Types.LONGVARCHAR);    //  to handle NULL parameter
		}

		String strISIndex = parser.getValueOf("ISIndex");
		if( strISIndex.equals("") ) {
	 		pstmt.setNull(24, Types.INTEGER);
	 		pstmt.setNull(25, Types.INTEGER);
		} else {
			// ISIndex has the form index#volume, optionally followed by # and more; 12#3# gives
			// index 12 and volume 3, read up to the second '#'. An index of 0 or less, or a
			// negative volume, is sent as NULL. A value with no '#' makes substring throw, and the
			// request ends in the general handler with -1000.
			int nTmp = strISIndex.indexOf((int) '#');
			int nIndex = Integer.parseInt( strISIndex.substring(0, nTmp) );
			if( nIndex <= 0 ) pstmt.setNull(24, Types.INTEGER);
			else pstmt.setInt(24, nIndex);
			String strRest = strISIndex.substring(nTmp+1);
			int nSep = strRest.indexOf("#");
			int nVolume;
			if( nSep < 0 ) nVolume = Integer.parseInt(strRest);
			else nVolume = Integer.parseInt(strRest.substring(0, nSep));
				if( nVolume < 0 ) pstmt.setNull(25, Types.INTEGER);
				else pstmt.setInt(25, nVolume);
		}

		//****For No Of Pages
		value = parser.getValueOf("NoOfPages");
		if( value.equals("") ) 
			pstmt.setNull(26, Types.INTEGER);// ? 26 NoOfPages
		else 
			pstmt.setInt(26, Integer.parseInt(value.trim()) );// ? 26 NoOfPages

		//****For document size

		value = parser.getValueOf("DocumentSize");
		if( value.equals("") ) 
			pstmt.setNull(27, Types.INTEGER);// ? 27 DocumentSize
		else 
			pstmt.setInt(27, Integer.parseInt(value.trim()) );// ? 27 DocumentSize

		value = parser.getValueOf("CreatedByAppName");
		if( value.equals("") ) 
			pstmt.setNull(28, Types.CHAR);// ? 28 CreatedByApp
		else 
			pstmt.setString(28, value);// ? 28 CreatedByApp

		value = parser.getValueOf("DocumentType");
		if( value.equals("") ) 
			pstmt.setNull(29, Types.CHAR);// ? 29 DocumentType
		else 
			pstmt.setString(29, value.trim());// ? 29 DocumentType

		value = parser.getValueOf("VersionComment", true);	
		if( value.equals("") ) 
			pstmt.setNull(30, Types.CHAR); // ? 30 VersionComment
		else 
			pstmt.setString(30, value);// ? 30 VersionComment

		value = parser.getValueOf("NameLength");	
		if( value.equals("") ) 
			pstmt.setNull(31, Types.INTEGER);// ? 31 name length
		else 
			pstmt.setInt(31, Integer.parseInt(value.trim()) );// ? 31 name length

		value = parser.getValueOf("LimitCount");	
		if( value.equals("") ) 
			pstmt.setNull(32, Types.INTEGER);// ? 32 Limit
		else 
			pstmt.setInt(32,  Integer.parseInt(value.trim()));// ? 32 Limit

		value = parser.getValueOf("ParentFolderIndex");	
		if( value.equals("") ) 
			pstmt.setNull(33, Types.INTEGER);// ? 33 folder index
		else 
			pstmt.setInt(33,  Integer.parseInt(value.trim()));// ? 33 parent folder index

		value = parser.getValueOf("SupAnnotVersion");	
		if( !value.equals("") ) 
			pstmt.setString(34, value.trim());// ? 34 support annot version
		else 
			pstmt.setNull(34, Types.CHAR);

		value = parser.getValueOf("GenerateLogFlag");	
		// An empty GenerateLogFlag is sent as Y, not NULL.
		if( value.equals("") ) 
			pstmt.setString(35, "Y");// ? 35 generateLogFlag
		else
			pstmt.setString(35, value.trim());

		// Page number for thumbnails
		value = parser.getValueOf("PageNo");
		// -1 marks no page number; any value of 0 or more is bound and also enables the thumbnail
		// store after the call, while a negative request value is sent as NULL and stores nothing.
		int nPageNo = -1;
		if( !value.equals("") ) 
			nPageNo = Integer.parseInt(value.trim());
		if( nPageNo > -1 ) {
			pstmt.setInt(36, nPageNo);// ? 36 pageno
		}
		else 
			pstmt.setNull(36, Types.INTEGER);// ? 36 pageno

		value = parser.getValueOf("ThumbNailFlag");	
		// Only the first character of the flag is sent; '\0' stands for no value.
		char cThumbNailFlag = '\0';
		if( !value.equals("") ) cThumbNailFlag = value.charAt(0);
		if( cThumbNailFlag != '\0' ) {
			pstmt.setString(37, String.valueOf(cThumbNailFlag));// ? 37 thumbnail flag
		}
		else pstmt.setNull(37, Types.CHAR);// ? 37 thumbnail flag


		value = parser.getValueOf("DuplicateName");	
		// Same single-character rule as the thumbnail flag.
		char cdupname = '\0';
		if( !value.equals("") ) cdupname = value.charAt(0);
		if( cdupname != '\0' ) {
			pstmt.setString(38, String.valueOf(cdupname));// ? 38 duplicate name
		}
		else pstmt.setNull(38, Types.CHAR);// ? 38 duplicate name
		value = parser.getValueOf("RetainAnnotation");	
		if( value.equals("") ) 
			pstmt.setNull(39, Types.CHAR);
		else 
			pstmt.setString(39, value);

		value = parser.getValueOf("MajorVersion");
		if( value.equals("") ) 
			pstmt.setNull(40, Types.CHAR);
		else 
			pstmt.setString(40, value);

		// Response building starts here; the scratch content used for packing parameters is
		// dropped.
		outputXML = new StringBuffer (500);
		outputXML.append(generator.createOutputFile("NGOChangeDocumentProperty"));

		// The function's answer comes back as one text column in one row, read through
		// getResultSet.
		pstmt.execute();
        boolean isEnableLog = false;
		 resultSet = pstmt.getResultSet();


//now it contains seprated fields with diff delimiters..

		if( resultSet != null  &&  resultSet.next() ) 
		{
  			String temp = resultSet.getString(1);
			
			if( !temp.equals("") ) 
			{
			
				// The reply is a Char255-separated list read strictly in order: the status first,
				// then a field name only for -50137, then, for a status of 0 or above, the
				// EnableLog flag and the login user's rights. Taking a token out of order would
				// shift every later value.
				StringTokenizer stknew  = new StringTokenizer(temp, JTSConstant.Char255);
				txnStatus = Integer.parseInt(stknew.nextToken().trim()); // Status
                
				outputXML.append(generator.writeValueOf("Status", String.valueOf(txnStatus)));
				// Any non-zero status, including a positive one, adds an Error message; a positive
				// status still goes on to build the document below and is committed.
				if(txnStatus != 0){
					 outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(txnStatus)));
					 if(txnStatus == -50137) {
					   outputXML.append(generator.writeValueOf("FieldName",stknew.nextToken()));
					 }
				}
                
				// A negative status skips the whole re-read, leaving a response with only Status
				// and Error, which is rolled back below.
				if( txnStatus >= 0 )
				{
				    isEnableLog = stknew.nextToken().equalsIgnoreCase("Y"); // EnableLog
				    outputXML.append("<Document>\n");
				    outputXML.append(generator.writeValueOf("LoginUserRights",stknew.nextToken()));
					int relativeLocation = 0;
					StringBuffer buff = new StringBuffer(250);

					// The code below reads columns by position, and several selected columns, such
					// as 5, 16 and 25, are never read, so removing or reordering columns means
					// renumbering every getX call.
					buff.append("SELECT  B.ParentFolderIndex, B.DocumentOrderNo");
					buff.append(", A.DocumentIndex, A.VersionNumber, A.VersionComment, A.Name, ");
					buff.append(" A.Owner,  A.CreatedDateTime, A.RevisedDateTime, A.AccessedDateTime,"); 
					buff.append(" A.DataDefinitionIndex, ");
					buff.append(" A.Versioning, A.AccessType,  A.DocumentType,  A.CreatedbyApplication, ");
					buff.append(" A.CreatedByUser,  A.ImageIndex,  A.VolumeId,  A.NoOfPages, A.DocumentSize, ");
					buff.append(" A.FTSDocumentIndex,  A.ODMADocumentIndex, A.HistoryEnableFlag,  ");
					buff.append(" A.DocumentLock,  TRIM(SUBSTR(A.LockByUser, 1, strpos(A.LockByUser, '#') - 1)), A.Comment, ");
					buff.append(" A.Author,  A.TextImageIndex,  A.TextVolumeId, A.FTSFlag,  A.DocStatus, ");
					buff.append(" A.ExpiryDateTime, A.FinalizedFlag,  A.FinalizedDateTime,  A.FinalizedBy, ");
					buff.append(" A.CheckOutStatus,  A.CheckOutByUser,  A.UseFulData, A.ACL, A.PhysicalLocation, ");
					buff.append(" A.ACLMoreFlag, A.AppName, A.PullPrintFlag,null, A.ThumbNailFlag");
					buff.append("	FROM PDBDocument A,PDBDocumentContent B");
					buff.append(" WHERE A.DocumentIndex = B.DocumentIndex AND A.DocumentIndex = ");
					buff.append(docIndex + "::bigint");
                    
                    // One Statement serves the five follow-up queries; each ResultSet is closed
                    // before the next executeQuery, and the statement is closed once the Document
                    // element is complete.
                    stmt = con.createStatement();
					ResultSet rsDocumentDetails = stmt.executeQuery(buff.toString());
					if (rsDocumentDetails.next()) {

						// Only the first matching row is used; if none exists these fields are
						// skipped and dataDefIdx stays 0, which later skips the DDT update.
						outputXML.append(generator.writeValueOf("ParentFolderIndex", rsDocumentDetails.getString(1)));
						outputXML.append(generator.writeValueOf("DocOrderNo", rsDocumentDetails.getString(2)));
						docIdx = rsDocumentDetails.getInt(3);
						outputXML.append(generator.writeValueOf("DocumentIndex", String.valueOf(docIdx)));

						outputXML.append(generator.writeValueOf("DocumentVersionNo", rsDocumentDetails.getString(4)));
						// wasNull is checked right after getString so a NULL column is passed as
						// null instead of calling trim on it.
						String str = rsDocumentDetails.getString(6);
						outputXML.append(generator.writeValueOf("DocumentName", rsDocumentDetails.wasNull() ? null : str.trim()));

						outputXML.append(generator.writeValueOf("OwnerIndex", rsDocumentDetails.getString(7)));
						
						str = rsDocumentDetails.getString(8);
						outputXML.append(generator.writeValueOf("CreationDateTime", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(9);
						outputXML.append(generator.writeValueOf("RevisedDateTime", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(10);
						outputXML.append(generator.writeValueOf("AccessDateTime", rsDocumentDetails.wasNull() ? null : str.trim()));

						outputXML.append("<DataDefinition>\n");
						dataDefIdx = rsDocumentDetails.getInt(11);
						outputXML.append(generator.writeValueOf("DataDefIndex", String.valueOf(dataDefIdx)));
						// The offset is taken after DataDefIndex and before the closing tag.
						// DataDefName and, when logging is on, the Fields list are both inserted
						// at this same offset later, so the Fields list, inserted last, ends up
						// between DataDefIndex and DataDefName.
						relativeLocation = outputXML.length();
						outputXML.append("</DataDefinition>\n");
						
						str = rsDocumentDetails.getString(12);
						outputXML.append(generator.writeValueOf("VersionFlag", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(13);
						outputXML.append(generator.writeValueOf("AccessType", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(14);
						outputXML.append(generator.writeValueOf("DocumentType", rsDocumentDetails.wasNull() ? null : str.trim()));

						outputXML.append(generator.writeValueOf("CreatedByApp", rsDocumentDetails.getString(15)));
						// getInt returns 0 for NULL, so missing image or volume ids give 0#0#; the
						// format matches the ISIndex request value parsed earlier.
						outputXML.append(generator.writeValueOf("ISIndex", rsDocumentDetails.getInt(17) +"#"+rsDocumentDetails.getInt(18) +"#"));
						
						outputXML.append(generator.writeValueOf("NoOfPages", rsDocumentDetails.getString(19)));

						outputXML.append(generator.writeValueOf("DocumentSize", rsDocumentDetails.getString(20)));

						outputXML.append(generator.writeValueOf("FTSDocumentIndex", rsDocumentDetails.getString(21)));

						str = rsDocumentDetails.getString(22);
						outputXML.append(generator.writeValueOf("ODMADocumentIndex", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(23);
						outputXML.append(generator.writeValueOf("EnableLog", rsDocumentDetails.wasNull() ? null : str.trim()));
			    
						str = rsDocumentDetails.getString(24);
						outputXML.append(generator.writeValueOf("DocumentLock", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(26);
						outputXML.append(generator.writeValueOf("Comment", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(27);
						outputXML.append(generator.writeValueOf("Author", rsDocumentDetails.wasNull() ? null : str.trim()));
						str = rsDocumentDetails.getString(30);
						outputXML.append(generator.writeValueOf("FTSFlag", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(31);
						outputXML.append(generator.writeValueOf("DocStatus", rsDocumentDetails.wasNull() ? null : str.trim()));
						
						str = rsDocumentDetails.getString(32);
						outputXML.append(generator.writeValueOf("ExpiryDateTime", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(33);
						outputXML.append(generator.writeValueOf("FinalizedFlag", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(34);
						outputXML.append(generator.writeValueOf("FinalizedDateTime", rsDocumentDetails.wasNull() ? null : str.trim()));

						str = rsDocumentDetails.getString(36);
						outputXML.append(generator.writeValueOf("CheckoutStatus", rsDocumentDetails.wasNull() ? null : str.trim()));
						str = rsDocumentDetails.getString(39);
						outputXML.append(generator.writeValueOf("ACL", rsDocumentDetails.wasNull() ? null : str.trim()));
						str = rsDocumentDetails.getString(41);
						outputXML.append(generator.writeValueOf("ACLMoreFlag", rsDocumentDetails.wasNull() ? null : str.trim()));
						str = rsDocumentDetails.getString(42);
						outputXML.append(generator.writeValueOf("CreatedByAppName", rsDocumentDetails.wasNull() ? null :str.trim()));
						str = rsDocumentDetails.getString(43);
						outputXML.append(generator.writeValueOf("PullPrintFlag", rsDocumentDetails.wasNull() ? null : str.trim()));
						str = rsDocumentDetails.getString(44);
						outputXML.append(generator.writeValueOf("FiledDateTime", rsDocumentDetails.wasNull() ? null : str.trim()));
						str = rsDocumentDetails.getString(45);
						outputXML.append(generator.writeValueOf("ThumbNailFlag", rsDocumentDetails.wasNull() ? null : str.trim()));
						
					}
					rsDocumentDetails.close();

					buff.setLength(0);

					// Resolves user indexes to names. Only the owner join is inner, so a missing
					// lock holder, finalizer, checkout user or data definition still yields a row
					// with NULLs there, but an owner absent from PDBUser yields no row. The lock
					// holder's index is the text before '#' in LockByUser, converted with
					// TO_NUMBER.
					buff.append(" SELECT B1.UserName AS Owner, B2.UserName AS LockByUser, ");
					buff.append(" A.AUTHOR AS  Author,  B4.UserName AS  FinalisedBy, ");
					buff.append(" B3.UserName AS CheckoutBy,  B5.UserName AS  CreatedByUser, AppName, DataDefName");
					buff.append(" FROM ((((((PDBDocument AS A INNER JOIN PDBUser AS B1 ON  (A.Owner = B1.UserIndex))");
					buff.append(" LEFT OUTER JOIN PDBUser AS B2 ON (TO_NUMBER(TRIM(SUBSTR(A.LockByUser, 1, strpos(A.LockByUser, '#') - 1)),'999999') = B2.UserIndex))");
					buff.append(" LEFT OUTER JOIN  PDBUser AS B4 ON  (A.FinalizedBy = B4.UserIndex)) LEFT OUTER JOIN  PDBUser AS B3 ON  (A.CheckOutbyUser = B3.UserIndex))");
					buff.append(" LEFT OUTER JOIN  PDBUser AS B5 ON  (A.CreatedbyUser = B5.UserIndex)) LEFT OUTER JOIN");
					buff.append("  PDBDataDefinition AS B7 ON  (A.DataDefinitionIndex = B7.DataDefIndex)) WHERE A.DocumentIndex = ");
					buff.append(docIndex + "::bigint");
					
					ResultSet rsUserDetails = stmt.executeQuery(buff.toString());
					if (rsUserDetails.next()) {
						String str = rsUserDetails.getString(1);
						outputXML.append(generator.writeValueOf("Owner",	rsUserDetails.wasNull() ? null : str.trim()));
						str = rsUserDetails.getString(2);
						outputXML.append(generator.writeValueOf("LockByUser",	rsUserDetails.wasNull() ? null : str.trim()));
						str = rsUserDetails.getString(3);
						outputXML.append(generator.writeValueOf("Author",	rsUserDetails.wasNull() ? null : str.trim()));
                        
						str = rsUserDetails.getString(4);
						outputXML.append(generator.writeValueOf("FinalizedBy",	rsUserDetails.wasNull() ? null : str.trim()));
						
						str = rsUserDetails.getString(5);
						outputXML.append(generator.writeValueOf("CheckoutBy",	rsUserDetails.wasNull() ? null : str.trim()));
						
						str = rsUserDetails.getString(7);
						outputXML.append(generator.writeValueOf("CreatedByAppName",	rsUserDetails.wasNull() ? null : str.trim()));

						str = rsUserDetails.getString(8);
						// DataDefName is inserted at relativeLocation rather than appended, so it
						// lands inside the DataDefinition element written earlier.
						outputXML.insert(relativeLocation,generator.writeValueOf("DataDefName",	rsUserDetails.wasNull() ? null : str.trim()));
						
					}
					rsUserDetails.close();

					buff.setLength(0);
					// DISTINCT keeps each keyword once; if the document has none, an empty
					// Keywords element is still written.
					buff.append(" SELECT DISTINCT  Keyword FROM PDBDictionary WHERE KeywordIndex  IN (SELECT  Keywordindex FROM PDBkeyword WHERE Documentindex = ");
					buff.append(docIndex + "::bigint");
					buff.append(")");

					ResultSet rsKeywordsDetails = stmt.executeQuery(buff.toString());
					
					outputXML.append("<Keywords>");
					while (rsKeywordsDetails.next()) {			
						outputXML.append("<KeywordProperty>");

						String str = rsKeywordsDetails.getString(1);
						outputXML.append(generator.writeValueOf("Keyword", rsKeywordsDetails.wasNull() ? null : str.trim()));
						outputXML.append("</KeywordProperty>");
					}
					outputXML.append("</Keywords>");
					
					rsKeywordsDetails.close();

					buff.setLength(0);
					// Six typed index tables are combined with UNION, each branch turning its
					// value into text with To_Char, and the first column tags the type but is not
					// written out. UNION without ALL also drops identical rows, and with no ORDER
					// BY the fields come out in no fixed order.
					buff.append("SELECT  'I', A.DataFieldIndex,  A.DataFieldName,  A.DataFieldType, A.DataFieldLength,");
					buff.append(" A.GlobalOrDataFlag,  To_Char(B.IntValue, '999999999'),A.pickable FROM PDBGlobalIndex A, PDBIntGlobalIndex B");
					buff.append("	WHERE B.FoldDocFlag = 'D' AND B.FoldDocIndex = ");
					buff.append(docIndex + "::bigint");
					buff.append(" AND A.DataFieldIndex = B.DataFieldIndex Union ");
					buff.append("SELECT  'L', A.DataFieldIndex,  A.DataFieldName,  A.DataFieldType,  a.DataFieldLength,");
					buff.append("  A.GlobalOrDataFlag, To_char(B.LongValue, '9999999999'),A.pickable FROM PDBGlobalIndex A, PDBLongGlobalIndex B");
					buff.append(" WHERE B.FoldDocFlag = 'D' AND B.FoldDocIndex = ");
					buff.append(docIndex + "::bigint");
					buff.append(" AND A.DataFieldIndex = B.DataFieldIndex Union ");
					
					buff.append(" SELECT 	'B', A.DataFieldIndex,  A.DataFieldName,  A.DataFieldType, A.DataFieldLength, ");
					buff.append(" A.GlobalOrDataFlag, To_Char(B.BoolValue, '9'),A.pickable FROM PDBGlobalIndex A, PDBBoolGlobalIndex B ");
					buff.append(" WHERE B.FoldDocFlag = 'D' AND B.FoldDocIndex = ");
					buff.append(docIndex + "::bigint");
					buff.append(" AND A.DataFieldIndex = B.DataFieldIndex Union ");
					
					buff.append("SELECT 	'F', A.DataFieldIndex,  A.DataFieldName,  A.DataFieldType,  a.DataFieldLength,");
					buff.append("  A.GlobalOrDataFlag, to_char(B.FloatValue, '9999999999.999999'),A.pickable FROM PDBGlobalIndex A, PDBFloatGlobalIndex B");
					buff.append(" WHERE B.FoldDocFlag = 'D' AND B.FoldDocIndex = ");
					buff.append(docIndex + "::bigint");
					buff.append(" AND A.DataFieldIndex = B.DataFieldIndex Union ");
					
					buff.append(" SELECT 	'D', A.DataFieldIndex,  A.DataFieldName,  A.DataFieldType, A.DataFieldLength, ");
					buff.append(" A.GlobalOrDataFlag, To_Char(B.DateValue, 'YYYY-MM-DD HH24:MI:SS'),A.pickable FROM PDBGlobalIndex A, PDBDateGlobalIndex B ");
					buff.append(" WHERE B.FoldDocFlag = 'D' AND B.FoldDocIndex = ");
					buff.append(docIndex + "::bigint");
					buff.append(" AND A.DataFieldIndex = B.DataFieldIndex Union ");
					
					buff.append("SELECT 'S', A.DataFieldIndex,  A.DataFieldName,  A.DataFieldType, A.DataFieldLength,");
					buff.append(" A.GlobalOrDataFlag, B.StringValue,A.pickable FROM PDBGlobalIndex A, PDBStringGlobalIndex B WHERE b.FoldDocFlag = 'D'");
					buff.append(" AND B.FoldDocIndex = ");
					buff.append(docIndex + "::bigint");
					buff.append(" AND A.DataFieldIndex = B.DataFieldIndex");
		
					ResultSet rsGlobalIndexDetails = stmt.executeQuery(buff.toString());
					outputXML.append("<GlobalIndexes>\n");
					outputXML.append("<Fields>\n");
					while (rsGlobalIndexDetails.next()) {			
						outputXML.append("<Field>\n");
							outputXML.append(generator.writeValueOf("IndexId", rsGlobalIndexDetails.getString(2)));
							String str = rsGlobalIndexDetails.getString(3);
							outputXML.append(generator.writeValueOf("IndexName", rsGlobalIndexDetails.wasNull() ? null : str.trim()));
							str = rsGlobalIndexDetails.getString(4);
							outputXML.append(generator.writeValueOf("IndexType", rsGlobalIndexDetails.wasNull() ? null : str.trim()));
							outputXML.append(generator.writeValueOf("IndexLength", rsGlobalIndexDetails.getString(5)));
							str = rsGlobalIndexDetails.getString(6);
							outputXML.append(generator.writeValueOf("IndexFlag", rsGlobalIndexDetails.wasNull() ? null : str.trim()));
							str = rsGlobalIndexDetails.getString(7);
							outputXML.append(generator.writeValueOf("IndexValue", rsGlobalIndexDetails.wasNull() ? null : str.trim()));
							str = rsGlobalIndexDetails.getString(8);
                            outputXML.append(generator.writeValueOf("Pickable", rsGlobalIndexDetails.wasNull() ? null : str.trim()));
						outputXML.append("</Field>\n");
						
					}
					rsGlobalIndexDetails.close();
					outputXML.append("</Fields>\n");
					outputXML.append("</GlobalIndexes>\n");
					
                    // Read only when the function reported EnableLog as Y; IndexValue comes from a
                    // NULL literal in the query, so no field values are fetched here.
                    if (isEnableLog) {
                        buff.setLength(0);
                        buff.append("SELECT  A.DataDefName, A.DataDefComment, C.DataFieldIndex,	C.DataFieldName, C.DataFieldType, C.DataFieldlength");
                        buff.append(",B.FieldAttribute, NULL,C.GlobalOrDataFlag,C.Pickable FROM PDBDataDefinition A");
                        buff.append(", PDBDataFieldsTable B, PDBGlobalIndex C	WHERE A.DataDefIndex = B.DataDefIndex");
                        buff.append(" AND B.DataFieldIndex = C.DatafieldIndex AND A.DataDefIndex = ");
                        buff.append(dataDefIdx + "::bigint");

                        ResultSet rsDataDefTableDetails = stmt.executeQuery(buff.toString());

                        StringBuffer sbDataDef = new StringBuffer (300);
                        sbDataDef.append("<Fields>\n");

                        while (rsDataDefTableDetails.next()) {			
                            sbDataDef.append("<Field>\n");
                            sbDataDef.append(generator.writeValueOf("IndexId", rsDataDefTableDetails.getString(3)));
                            sbDataDef.append(generator.writeValueOf("IndexName", rsDataDefTableDetails.getString(4)));
                            sbDataDef.append(generator.writeValueOf("IndexType", rsDataDefTableDetails.getString(5)));
                            sbDataDef.append(generator.writeValueOf("IndexLength", rsDataDefTableDetails.getString(6)));
                            sbDataDef.append(generator.writeValueOf("IndexAttribute", rsDataDefTableDetails.getString(7)));
                            sbDataDef.append(generator.writeValueOf("IndexValue", rsDataDefTableDetails.getString(8)));
                            sbDataDef.append(generator.writeValueOf("IndexFlag", rsDataDefTableDetails.getString(9)));
                            sbDataDef.append(generator.writeValueOf("Pickable", rsDataDefTableDetails.getString(10)));
                            sbDataDef.append("</Field>\n");
                        }

                        sbDataDef.append("</Fields>\n");
                        // Inserted at the same offset as DataDefName, so this list comes before it
                        // inside DataDefinition.
                        outputXML.insert(relativeLocation,sbDataDef);

                    }

					outputXML.append("</Document>\n");

					stmt.close();					
				}
				// Write text-type data definition fields directly into the DDT table
				if(txnStatus==0)
				{
					StringTokenizer stk1 = null;
					// Runs only when the status is exactly 0, at least one text field was held
					// back, EnableLog was Y and the document has a data definition; otherwise the
					// text values sent as a space are written nowhere else.
					if(outputXML1.length()>0 && isEnableLog && dataDefIdx != 0) {
						stk1 = new StringTokenizer(outputXML1.toString(),JTSConstant.Char252);
						// Each data definition has its own table named DDT_ followed by its index,
						// so data definition 12 uses DDT_12.
						String tableName = "DDT_"+dataDefIdx;
						String tempStr1 = null;
						String tempStr2 = "";
						while(stk1.hasMoreTokens()){
							// Each token is id, Char255, value; the token 7 Char255 abc sets
							// FIELD_7 to abc for this document.
							String fieldToken = stk1.nextToken();
							tempStr2 = "";
							stk = new StringTokenizer(fieldToken,JTSConstant.Char255);
							// The field id becomes part of the column name, so it must be numeric
							if(stk.hasMoreTokens()) 
							tempStr1 = "FIELD_" + Integer.parseInt(stk.nextToken()); 
							if(stk.hasMoreTokens()) 
							tempStr2 = stk.nextToken();
                         
                            // Column names cannot be bound as parameters, so the table and column
                            // are spliced into the SQL text while the value and document index are
                            // bound.
                            sQuery = "UPDATE "+tableName+" SET "+tempStr1+" = ? WHERE foldDocFlag = 'D'  AND foldDocIndex = ?::int8";
							
							// The earlier result set and the function's statement are closed
							// before pstmt is reassigned, since the finally block only closes
							// whatever pstmt holds last.
							if(resultSet != null) { resultSet.close(); resultSet = null; }
							if(pstmt != null) pstmt.close();
							pstmt = con.prepareStatement(sQuery);
							// An empty value or a lone Char22 sets the column to NULL.
							if(tempStr2.equals("") || tempStr2.equals(String.valueOf(JTSConstant.Char22))) 
							pstmt.setNull(1,Types.LONGVARCHAR); 
							else pstmt.setString(1,tempStr2);
							pstmt.setInt(2,docIdx);
							pstmt.execute();                                
							pstmt.close();
                            pstmt = null;                           
						}
				    }
				}

			}
		}

		// Store the thumbnail image data
		if(txnStatus >= 0 && nPageNo > -1 ) {
			// Stored only if the function status is 0 or above and a page number was given; an
			// empty ImageData skips it.
			String data = parser.getValueOf("ImageData", "Binary");
			if( !data.equals("") ){
				try {
					// The class named for the cabinet is created by reflection and unwraps the
					// connection to reach the PostgreSQL large object API.
					LargeObjectManager ioObjectManager = ((LargeObjectInterface) Class.forName(sBinClassName).newInstance())
							.getUnderlyingConnection(con).getLargeObjectAPI();

					 if (binarylocationnumber==0){
						// A new large object is created and its id stored in ThumbNailData of the
						// pdbthumbnail row for this page and document, before the bytes are
						// written into it.
						binarylocationnumber = ioObjectManager.create(LargeObjectManager.READWRITE);

						stmt1 = con.createStatement(); 

						stmt1.executeUpdate("update pdbthumbnail set ThumbNailData =  "+binarylocationnumber+
						" where pagenumber = "+nPageNo+"::bigint and docuementindex = "+docIdx+"::bigint");
                        stmt1.close();
                        stmt1 = null;
					}
					LargeObject lo = ioObjectManager.open(binarylocationnumber,LargeObjectManager.WRITE);
					// The ImageData text is turned into bytes with the server's configured
					// charset.
					lo.write(data.getBytes(DatabaseTransactionServer.charSet));
					lo.close();
                    
				} catch(Exception e) {
					// Failures in this step are handled here: the status becomes -1000 and the
					// work is rolled back, and retCode -1000 then makes the method throw with
					// errDescription from the exception.
					DatabaseTransactionServer.errorlog.debug("",e);
					retCode = -1000;
					txnStatus = -1000;
					errDescription = e.toString();
					con.rollback();
				}				
				
			}	
		}
		// The closing tag is appended before commit or rollback, so the XML is complete even when
		// the status is negative.
		outputXML.append(generator.closeOutputFile("NGOChangeDocumentProperty"));
		// When autocommit is off, commit only on a non-negative status. Negative statuses are
		// rolled back and still returned as XML.
		if(txnStatus >= 0){
			if(!con.getAutoCommit()) con.commit();
		}
		else{
			if(!con.getAutoCommit()) con.rollback();
		}

	}
	catch( SQLException sqle ) {
		// Any SQL failure gives -1003 with the driver message, unless the message contains the
		// duplicate-key text; then retCode goes back to 0 and the reply reports status -50137 in
		// XML, the same status the function itself uses, so no exception is thrown.
		retCode = -1003;
		errDescription = sqle.getMessage();
		if(errDescription.indexOf("Cannot insert a duplicate key")!= -1) {
			retCode = 0;
			outputXML.append(generator.writeValueOf("Error",	JTSDBError.getMessage(-50137)));
			outputXML.append(generator.writeValueOf("Status", String.valueOf(-50137)));
			outputXML.append(generator.closeOutputFile("NGOChangeDocumentProperty"));
        }
	} catch( NumberFormatException nfe ) {
		// Any unparsable number, in the request or in the function reply, ends here with -1012.
		DatabaseTransactionServer.errorlog.debug("",nfe);
		retCode = -1012;
	} catch( NullPointerException npe ) {

		DatabaseTransactionServer.errorlog.debug("",npe);
		// No description is set, so the exception carries a null message.
		retCode = -1001;
	} catch(Exception ex) {
		DatabaseTransactionServer.errorlog.debug("",ex);
		retCode = -1000;
		errDescription = ex.toString();
	} catch( Error err ) {
		// Error is caught too, so failures such as OutOfMemoryError are also turned into a
		// JTSException with -1000.
		DatabaseTransactionServer.errorlog.debug("",err);
		retCode = -1000;
		errDescription = err.toString();

	} 
	finally{	 
		// Errors while closing also set -1000, which can turn an otherwise successful call into an
		// exception.
		try{
			// The rollback runs whenever autocommit is off. After a commit there is nothing left
			// to undo. On error paths it discards the function's changes.
			if(!con.getAutoCommit()) con.rollback();
			if(pstmt != null) pstmt.close();            
			if(stmt != null) stmt.close();
		} catch(Exception ex) {
			DatabaseTransactionServer.errorlog.debug("",ex);
			retCode = -1000;
			errDescription = ex.toString();
		}
		// The throw here takes the place of the return; a zero retCode returns the built XML.
		if( retCode != 0 ) throw new JTSException(retCode, errDescription);
		return outputXML.toString();
	}
  }
}
