/*
 * Marks a chosen version of a document as its latest by calling the PRTSetDocLatestVersion
 * procedure, then turns what the procedure returns into an XML reply. execute reads the request
 * values from the parser and binds ten inputs and three out parameters. It runs the call and walks
 * the result sets in a fixed order: the document row, the users tied to it, its keywords, and
 * every remaining set as global index fields. Out parameters 10 to 12 are read last and add error
 * and lock details when the return code is negative. Any failure is logged and rethrown as a
 * JTSException, with a code chosen by the exception type.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Holds no fields, so nothing is kept between calls to execute.
 */
public class NGOSetAsLatestVersion extends NGOServerInterface {

    public NGOSetAsLatestVersion() {
    }

    /**
     * Returns the finished reply text. Only the callable statement is closed here, in the finally
     * block; the connection is left open. When errCode ends non-zero, the finally block throws, so
     * the return line is reached only on success.
     */
    public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException {
        StringBuffer outputXmlString = null;
        CallableStatement callstmt = null;
        int errCode = 0, returnCode;
        String errString = null, extErrorString;
        int lockUser;
        try {
            // UserDBId, DocumentIndex and VersionNo must be numbers. A non-numeric value throws
            // NumberFormatException, which is reported as code -1012.
            int userDBId = Integer.parseInt(parser.getValueOf ( "UserDBId" ));
            String cabinetName = parser.getValueOf("CabinetName");

            String sCurrentDateTime = parser.getValueOf("CurrentDateTime");
            int docIndex = Integer.parseInt ( parser.getValueOf ( "DocumentIndex" ) );
            String versionComment = parser.getValueOf ( "VersionComment", true );
            String verNo = parser.getValueOf ( "VersionNo" );
            // keep only one digit after the decimal point
            if ( verNo.indexOf('.') >= 0 && verNo.length() > verNo.indexOf('.')+2 )
                verNo = verNo.substring(0, verNo.indexOf('.')+2);
            // This is truncation, not rounding: "1.25" becomes "1.2" and "2.99" becomes "2.9",
            // while "3" and "3.5" pass through unchanged before BigDecimal parses them.
            BigDecimal verNo1 = new BigDecimal(verNo);

            String sNameLength = parser.getValueOf ( "NameLength" );
            // An empty NameLength or LimitCount becomes 0, and any value of 0 or less is later
            // bound as SQL NULL. For example, "" and "-4" both end up as NULL, while "20" is sent
            // as 20.
            int nameLength = sNameLength.equals ( "" ) ? 0 : Integer.parseInt ( sNameLength );

            String sLimitCount = parser.getValueOf ( "LimitCount" );
            int limitCount = sLimitCount.equals ( "" ) ? 0 : Integer.parseInt ( sLimitCount );

            String sSupCurrentAnnot = parser.getValueOf ( "SupAnnotVersion" );
            // Only the first character of SupAnnotVersion is kept; the '\0' value marks that none
            // was given.
            char supAnnotVer = sSupCurrentAnnot.equals ( "" ) ? '\0' : sSupCurrentAnnot.charAt ( 0 );

            // The placeholder order fixes the procedure's parameter positions: 1 to 9 and 13 are
            // inputs, and 10 to 12 are outputs. Adding or moving a parameter means renumbering
            // every set and get call below.
            callstmt = con.prepareCall ( "exec PRTSetDocLatestVersion ?,?,?,?,?,?,?,?,?,?,?,?,?" );
            callstmt.setInt ( 1 , userDBId );
            // Parameter 2 carries the server's host name, not a value from the request.
            callstmt.setString ( 2 , DatabaseTransactionServer.hostName );
            // An empty CurrentDateTime is sent as NULL rather than as an empty string.
            if ( sCurrentDateTime.equals ( "" ) )
                callstmt.setNull ( 3 , Types.CHAR );
            else
                callstmt.setString ( 3 , sCurrentDateTime );

            callstmt.setInt ( 4 , docIndex );
            // A one-character comment is padded with a space, so "A" is sent as "A ". Longer
            // comments go as given, and an empty one goes as NULL.
            if ( versionComment.equals ( "" ) )
                callstmt.setNull ( 5 , Types.CHAR );
            else if ( versionComment.length () > 1 )
                callstmt.setString ( 5 , versionComment );
            else
                callstmt.setString ( 5 , versionComment + " " );

            callstmt.setBigDecimal ( 6, verNo1 );

            if ( nameLength <= 0 )
                callstmt.setNull ( 7 , Types.INTEGER );
            else
                callstmt.setInt ( 7 , nameLength );

            if ( limitCount <= 0 )
                callstmt.setNull ( 8 , Types.INTEGER );
            else
                callstmt.setInt ( 8 , limitCount );

            // Parameter 9 also gets the character followed by a space, so "Y" is sent as "Y ".
            if ( supAnnotVer != '\0' )
                callstmt.setString ( 9 , String.valueOf ( supAnnotVer ) + " " );
            else
                callstmt.setNull ( 9 , Types.CHAR );

            // Parameters 10, 11 and 12 return the return code, the locking user and an extended
            // error text. They are read only after all the result sets below have been stepped
            // through.
            callstmt.registerOutParameter ( 10 , Types.INTEGER );
            callstmt.registerOutParameter ( 11 , Types.SMALLINT );
            callstmt.registerOutParameter ( 12 , Types.VARCHAR );
            String majorVersion =  parser.getValueOf ( "MajorVersion" );
            if (majorVersion.equals("")) {
            	callstmt.setNull ( 13 , Types.CHAR );
            }
            else {
            	callstmt.setString ( 13 , majorVersion);
            }
            // The timeout is looked up by cabinet name, so each cabinet can have its own limit.
            callstmt.setQueryTimeout ( ServerProperty.getReference().getQueryTimeout(cabinetName) );
            callstmt.execute ();

            String volId = null, diskId = null, extFileName = null;
            int fileOffset = 0, fileSize = 0, byteOrder = 0;
            float compFlag = 0;
            String LockByUser = null;

            ResultSet rstmain = callstmt.getResultSet ();
            int iStatus = 0;

            // Status is written as 0 before the procedure's return code is known. A negative
            // return code later adds Error, LockByUser and LockMessage after the document instead
            // of changing Status.
            outputXmlString = new StringBuffer ( 500 );
            outputXmlString.append ( gen.createOutputFile ( "NGOSetAsLatestVersion" ) );
            outputXmlString.append ( gen.writeValueOf ( "Status", String.valueOf( iStatus ) ) );

            // If the call returns no first result set, the reply has no Document element at all,
            // and so no keywords or global indexes either.
            if ( rstmain != null ) {
                outputXmlString.append ( "<Document>\n" );
                // Each wasNull call refers to the column read just before it, so every getString
                // must stay directly ahead of its wasNull check. Columns 5, 7, 16, 25, 28, 29, 35,
                // 37, 38, 40 and 44 are not read. getInt and getFloat give 0 for SQL NULL, so the
                // numeric tags are never empty.
                while ( rstmain.next () ) {
                    outputXmlString.append ( gen.writeValueOf ( "ParentFolderIndex", String.valueOf( rstmain.getInt ( 1 ) ) ) );
                    outputXmlString.append ( gen.writeValueOf ( "DocOrderNo", String.valueOf( rstmain.getInt ( 2 ) ) ) );
                    outputXmlString.append ( gen.writeValueOf ( "DocumentIndex", String.valueOf( rstmain.getInt ( 3 ) ) ) );
                    outputXmlString.append ( gen.writeValueOf ( "DocumentVersionNo", String.valueOf( rstmain.getFloat ( 4 ) ) ) );
                    String str = rstmain.getString ( 6 );
                    outputXmlString.append ( gen.writeValueOf ( "DocumentName", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 8 );
                    outputXmlString.append ( gen.writeValueOf ( "CreationDateTime", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 9 );
                    outputXmlString.append ( gen.writeValueOf ( "RevisedDateTime", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 10 );
                    outputXmlString.append ( gen.writeValueOf ( "AccessDateTime", rstmain.wasNull () ? null : str.trim () ) );
                    outputXmlString.append ( gen.writeValueOf ( "DataDefIndex", String.valueOf( rstmain.getInt ( 11 ) ) ) );
                    str = rstmain.getString ( 12 );
                    outputXmlString.append ( gen.writeValueOf ( "VersionFlag", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 13 );
                    outputXmlString.append ( gen.writeValueOf ( "AccessType", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 14 );
                    outputXmlString.append ( gen.writeValueOf ( "DocumentType", rstmain.wasNull () ? null : str.trim () ) );
                    outputXmlString.append ( gen.writeValueOf ( "CreatedByApp", String.valueOf( rstmain.getInt ( 15 ) ) ) );
                    // isIndexNull must be captured here, because reading column 18 below changes
                    // what wasNull reports.
                    str = rstmain.getString ( 17 );
                    boolean isIndexNull = rstmain.wasNull ();
                    // ISIndex joins columns 17 and 18 with '#', so "12" and "3" give "12#3#". A
                    // SQL NULL in either column gives null.
                    str = str + "#";
                    str = str + rstmain.getString ( 18 );
                    str = str + "#";
                    outputXmlString.append ( gen.writeValueOf ( "ISIndex", isIndexNull || rstmain.wasNull () ? null : str.trim () )  );
                    outputXmlString.append ( gen.writeValueOf ( "NoOfPages", String.valueOf( rstmain.getInt ( 19 ) ) ) );
                    outputXmlString.append ( gen.writeValueOf ( "DocumentSize", String.valueOf(rstmain.getInt ( 20 ) ) ) );
                    outputXmlString.append ( gen.writeValueOf ( "FTSDocumentIndex", String.valueOf(rstmain.getInt ( 21 ) ) ) );

                    str = rstmain.getString ( 22 );
                    outputXmlString.append ( gen.writeValueOf ( "ODMADocumentIndex", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 23 );
                    outputXmlString.append ( gen.writeValueOf ( "EnableLog", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 24 );
                    outputXmlString.append ( gen.writeValueOf ( "DocumentLock", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 26 );
                    outputXmlString.append ( gen.writeValueOf ( "Comment", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 27 );
                    outputXmlString.append ( gen.writeValueOf ( "Author", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 30 );
                    outputXmlString.append ( gen.writeValueOf ( "FTSFlag", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 31 );
                    outputXmlString.append ( gen.writeValueOf ( "DocStatus", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 32 );
                    outputXmlString.append ( gen.writeValueOf ( "ExpiryDateTime", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 33 );
                    outputXmlString.append ( gen.writeValueOf ( "FinalizedFlag", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 34 );
                    outputXmlString.append ( gen.writeValueOf ( "FinalizedDateTime", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 36 );
                    outputXmlString.append ( gen.writeValueOf ( "CheckoutStatus", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 39 );
                    outputXmlString.append ( gen.writeValueOf ( "ACL", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 41 );
                    outputXmlString.append ( gen.writeValueOf ( "ACLMoreFlag", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 42 );
                    outputXmlString.append ( gen.writeValueOf ( "CreatedByAppName", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 43 );
                    outputXmlString.append ( gen.writeValueOf ( "PullPrintFlag", rstmain.wasNull () ? null : str.trim () ) );
                    str = rstmain.getString ( 45 );
                    outputXmlString.append ( gen.writeValueOf ( "ThumbNailFlag", rstmain.wasNull () ? null : str.trim () ) );

                }

                // The second result set lists the users tied to the document, and its column 3 is
                // skipped. If the procedure returns no second set, these tags are left out.
                if ( callstmt.getMoreResults () ) {
                    rstmain = callstmt.getResultSet ();
                    while ( rstmain.next () ) {
                        String str = rstmain.getString ( 1 );
                        outputXmlString.append ( gen.writeValueOf ( "Owner", rstmain.wasNull () ? null : str.trim () ) );
                        str = rstmain.getString ( 2 );
                        outputXmlString.append ( gen.writeValueOf ( "LockByUser", rstmain.wasNull () ? null : str.trim () ) );
                        str = rstmain.getString ( 4 );
                        outputXmlString.append ( gen.writeValueOf ( "FinalizedBy", rstmain.wasNull () ? null : str.trim () ) );
                        str = rstmain.getString ( 5 );
                        outputXmlString.append ( gen.writeValueOf ( "CheckoutBy", rstmain.wasNull () ? null : str.trim () ) );
                    }
                }

                // Keywords come from the third result set, and each one is wrapped in its own
                // KeywordProperty element.
                if ( callstmt.getMoreResults () ) {
                    rstmain = callstmt.getResultSet ();
                    outputXmlString.append ( "<Keywords>" );
                    while ( rstmain.next () ) {
                        String keyword;
                        outputXmlString.append ( "<KeywordProperty>" );
                        keyword = rstmain.getString ( 1 );
                        outputXmlString.append ( gen.writeValueOf ( "Keyword", rstmain.wasNull () ? null : keyword.trim () ) );
                        outputXmlString.append ( "</KeywordProperty>" );
                    }
                    outputXmlString.append ( "</Keywords>" );
                }

                // GlobalIndexes is written inside Document whenever a first result set exists,
                // even if no index rows follow.
                outputXmlString.append ( "<GlobalIndexes>" );
                // On the first pass of the for loop, the inner while drains every remaining result
                // set, so all of them, however many, become Field entries. The later six passes
                // find getMoreResults already false.
                for ( int i = 0; i < 7; i++ ) {
                    while ( callstmt.getMoreResults () ) {
                        rstmain = callstmt.getResultSet ();
                        while ( rstmain.next () ) {

                            outputXmlString.append ( "<Field>" );
                            // indexType and indexName are reused for columns 5 and 6, so those
                            // variables also fill the IndexFlag and IndexValue tags.
                            outputXmlString.append ( gen.writeValueOf ( "IndexId", String.valueOf (rstmain.getInt ( 1 ) ) ) );
                            String indexName = rstmain.getString ( 2 );
                            outputXmlString.append ( gen.writeValueOf ( "IndexName", rstmain.wasNull () ? null : indexName.trim () ) );
                            String indexType = rstmain.getString ( 3 );
                            outputXmlString.append ( gen.writeValueOf ( "IndexType", rstmain.wasNull () ? null : indexType.trim () ) );
                            outputXmlString.append ( gen.writeValueOf ( "IndexLength", String.valueOf (rstmain.getInt ( 4 ) ) ) );
                            indexType = rstmain.getString ( 5 );
                            outputXmlString.append ( gen.writeValueOf ( "IndexFlag", rstmain.wasNull () ? null : indexType.trim () ) );
                            indexName = rstmain.getString ( 6 );
                            outputXmlString.append ( gen.writeValueOf ( "IndexValue", rstmain.wasNull () ? null : indexName.trim () ) );
                            outputXmlString.append ( "</Field>" );
                        }
                    }
                }
                outputXmlString.append ( "</GlobalIndexes>" );
                outputXmlString.append ( "</Document>\n" );
            }
            // The out parameters are read after the result sets. SMALLINT parameter 11 is read
            // with getInt, so the locking user arrives as a plain number.
            returnCode = callstmt.getInt ( 10 );
            lockUser = callstmt.getInt ( 11 );
            extErrorString = callstmt.getString ( 12 );
            if ( returnCode < 0 ) {
                // The procedure's own error text is used first. Only when it is null is a message
                // looked up from the return code for this user.
                if ( extErrorString != null )
                    outputXmlString.append ( gen.writeValueOf ( "Error", extErrorString ) );
                else
                    outputXmlString.append ( gen.writeValueOf ( "Error", JTSDBError.getMessage ( returnCode,con,userDBId ) ) );
                outputXmlString.append ( gen.writeValueOf ( "LockByUser", String.valueOf( lockUser ) ) );
                // LockMessage repeats the extended error text and is written even when that text
                // is null.
                outputXmlString.append ( gen.writeValueOf ( "LockMessage", extErrorString ) );

            }
            outputXmlString.append ( gen.closeOutputFile ( "NGOSetAsLatestVersion" ) );
            rstmain = null;
        } catch (SQLException sqle){
			DatabaseTransactionServer.errorlog.debug("",sqle);
			// A SQL failure maps to -1003. A vendor error code of 0 means only the SQL state is
			// available, so the message is built from that state and followed by "(SQL State :
			// state)".
			errCode = -1003;
		    
		    if(sqle.getErrorCode()==0){
		    	errString = new JTSSQLError(sqle.getSQLState()).getMessage()+"(SQL State : "+sqle.getSQLState()+")";
		    }
		    else{
		        errString = sqle.getMessage();
		    }
        }  catch ( NumberFormatException nfe ) {
            DatabaseTransactionServer.errorlog.debug("",nfe);
            // -1012 covers a non-numeric value in any of the parsed request fields, and no message
            // text is set.
            errCode = -1012;
        } catch ( NullPointerException npe ) {
            DatabaseTransactionServer.errorlog.debug("",npe);
            // -1001 is reported without message text.
            errCode = -1001;
        } catch ( Exception e ) {
            DatabaseTransactionServer.errorlog.debug("",e);
            // Any other Exception here, and any Error in the next handler, maps to -1000 with the
            // thrown object's own text.
            errCode = -1000;
            errString = e.toString ();
        } catch ( Error e ) {
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1000;
            errString = e.toString ();
        } finally {
            // Closing the statement also closes its current result set. A failure while closing is
            // ignored, so the pending JTSException is still thrown.
            try {
                if ( callstmt != null )
                    callstmt.close ();
            } catch ( Exception mexc ) {
            }
            // The exception is thrown from finally after the close, so the statement is released
            // on both the success and the failure path.
            if ( errCode != 0 )
                throw new JTSException ( errCode , errString );
        }
        return outputXmlString.toString ();

    }

}
