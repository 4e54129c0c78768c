/*
 * Creates a folder through the PRTAddFolder stored procedure and returns the result as an
 * NGOAddFolder XML reply. Request values from xmlParser are bound in a fixed order to the thirty
 * call parameters, and the Field elements under DataDefinition are packed into one character
 * stream. After the call, the status in parameter 19 decides the reply: an error reply, or a
 * Folder element built from the returned cursors. When the procedure's copy-fields column is Y,
 * each text-type field value is then written by its own UPDATE on the DDT_ table of the new
 * folder's data definition. Any failure becomes a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import oracle.jdbc.OracleTypes;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGOAddFolder extends NGOServerInterface {
	public NGOAddFolder() {
		super();
	}

	/**
	 * Delegates to the four-argument form with the transaction flag 'Y'.
	 */
	public String execute(Connection con , XMLParser xmlParser , XMLGenerator xmlGen ) throws JTSException {
        return execute( con , xmlParser , xmlGen , 'Y' );
	}

	/**
	 * Returns the reply XML on success; otherwise it throws a JTSException from the finally block
	 * after closing the statement. The counter i sets each parameter's position as it is bound,
	 * and the reads after execute use the resulting fixed positions: 19 is the status, 20 the
	 * rights, 21 the field name, 22 to 24 are cursors, 26 and 27 are the lock details and 30 is
	 * the data definition cursor. Adding or moving a bound parameter shifts all of them, and the
	 * placeholder count must still match.
	 */
	public String execute(Connection con , XMLParser xmlParser , XMLGenerator xmlGen , char transFlag ) throws JTSException {
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int sqlStatus = 0, errorCode = 0, intTmp = 0;
		int dataDefEnd = 0, fieldCount = 0, fieldEnd = 0;
		String errorDesc = null;
		String dataDefName = null;
		StringBuffer sbOutput = null, sbFields = null; StringTokenizer token = null;
		int i = 0, iTmp = 0 , dataDefIndex = 0 , folderIndex = 0, userDbId = 0;
		String strCopyFields = "N";
		try {
			cstmt = con.prepareCall( "{call PRTAddFolder(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			
			// UserDBId is required: an empty or non-numeric value raises NumberFormatException,
			// which becomes code -1012. The parsed id is kept for the error text lookup after the
			// call.
			userDbId = Integer.parseInt( xmlParser.getValueOf("UserDBId"));
			cstmt.setInt( (i+=1) , userDbId );
			cstmt.setString( (i+=1) , DatabaseTransactionServer.hostName );
			String tmpStr = xmlParser.getValueOf( "CreationDateTime");
			// An empty request value binds SQL NULL; most optional inputs below follow the same
			// pattern.
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );

			tmpStr = xmlParser.getValueOf( "ParentFolderIndex");
			// Unlike the other optional inputs, a missing parent index binds 0 rather than NULL.
			if ( tmpStr.equals("") ) 
				cstmt.setInt( (i+=1) , 0 );
			else
				cstmt.setInt( (i+=1) , Integer.parseInt( tmpStr ) );

			tmpStr = xmlParser.getValueOf( "FolderName");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );

			tmpStr = xmlParser.getValueOf( "AccessType");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );

			tmpStr = xmlParser.getValueOf( "ImageVolumeIndex");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.INTEGER );
			else
				cstmt.setInt( (i+=1) , Integer.parseInt( tmpStr ) );

			tmpStr = xmlParser.getValueOf( "FolderType");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );

			tmpStr = xmlParser.getValueOf( "VersionFlag");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );

			tmpStr = xmlParser.getValueOf( "Comment");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );

			tmpStr = xmlParser.getValueOf( "DataDefName");
			// dataDefName is set only when a name is given; it later decides whether the data
			// definition cursor in parameter 30 is read and written out.
			if ( tmpStr.equals("") ) {
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
				dataDefName = null;
			}
			else {
				cstmt.setString( (i+=1) , tmpStr );
				dataDefName = tmpStr.trim();
			}

			// dataDefEnd is the end offset of the DataDefinition element, so the
			// Field searches stay inside it.
			iTmp = 0; sbFields = null;
			dataDefEnd = 0;
			iTmp = xmlParser.getStartIndex( "DataDefinition" , iTmp , dataDefEnd );
			dataDefEnd = xmlParser.getEndIndex( "DataDefinition" , iTmp , dataDefEnd );
			fieldCount= xmlParser.getNoOfFields( "Field" , iTmp , dataDefEnd );
			if ( fieldCount > 0 ) {
				sbFields = new StringBuffer( 500 );
				sbOutput = new StringBuffer( 250 );
				while ( fieldCount > 0 ) {				
					iTmp 		= xmlParser.getStartIndex( "Field" , iTmp , dataDefEnd );
					fieldEnd 	= xmlParser.getEndIndex( "Field" , iTmp , dataDefEnd );
					intTmp = Integer.parseInt( xmlParser.getValueOf( "IndexId" , iTmp , fieldEnd ) );
					tmpStr = xmlParser.getValueOf( "IndexValue" , iTmp , fieldEnd );
					if ( xmlParser.getValueOf( "IndexType" , iTmp , fieldEnd ).equalsIgnoreCase("T") ) {
						// Text fields are also collected in sbFields as id/value pairs split only
						// by Char255, for the copy step after the call. An empty value becomes a
						// single space because StringTokenizer skips empty tokens, which would
						// otherwise pair the next id with the wrong value.
						sbFields.append( intTmp ).append( JTSConstant.Char255 ).append( (tmpStr.equals("")?" ":tmpStr) ).append( JTSConstant.Char255 );
						sbOutput.append( intTmp ).append( JTSConstant.Char255 ).append( tmpStr ).append( JTSConstant.Char252 );
					}
					else
						sbOutput.append( intTmp ).append( JTSConstant.Char255 ).append( tmpStr ).append( JTSConstant.Char252 );
					// The next Field search starts where this one ended, so each pass takes the
					// following Field, and fieldCount bounds the loop.
					iTmp = fieldEnd;
					fieldCount --;
				}
				// Parameter 12 gets the packed fields as a character stream, or LONGVARCHAR NULL
				// when DataDefinition has no Field.
				cstmt.setCharacterStream( (i+=1) , new StringReader( sbOutput.toString() ) , sbOutput.toString().length() );
			}
			else cstmt.setNull( (i+=1) , java.sql.Types.LONGVARCHAR );

			tmpStr = xmlParser.getValueOf( "OwnerIndex");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.INTEGER );
			else
				cstmt.setInt( (i+=1) , Integer.parseInt( tmpStr ) );

			tmpStr = xmlParser.getValueOf( "LogGeneration");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );

			tmpStr = xmlParser.getValueOf( "ExpiryDateTime");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );

			tmpStr = xmlParser.getValueOf( "NameLength");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.INTEGER );
			else
				cstmt.setInt( (i+=1) , Integer.parseInt( tmpStr ) );

			tmpStr = xmlParser.getValueOf( "LimitCount");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.INTEGER );
			else
				cstmt.setInt( (i+=1) , Integer.parseInt( tmpStr ) );
			
			tmpStr = xmlParser.getValueOf( "EnableFTSFlag" );
			if ( tmpStr.equals("") )
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );

			cstmt.registerOutParameter( (i+=1) , java.sql.Types.INTEGER );		// To Store Procedure Return Status
			cstmt.registerOutParameter( (i+=1) , java.sql.Types.CHAR );			// LoginUserRights
			cstmt.registerOutParameter( (i+=1) , java.sql.Types.CHAR );			// Field Name
			cstmt.registerOutParameter( (i+=1) , OracleTypes.CURSOR );			// Folder Details
			cstmt.registerOutParameter( (i+=1) , OracleTypes.CURSOR );			// Owner, Lock By User, Finalized By
			cstmt.registerOutParameter( (i+=1) , OracleTypes.CURSOR );			// SubFolder Count, Document Count, Referenced Doc Count
			tmpStr = xmlParser.getValueOf( "DuplicateName");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );
			
			cstmt.registerOutParameter( (i+=1) , java.sql.Types.INTEGER );	// Lock By User
			cstmt.registerOutParameter( (i+=1) , java.sql.Types.CHAR );		// Lock Message
			tmpStr = xmlParser.getValueOf( "TransactionRequired");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );
			tmpStr = xmlParser.getValueOf( "OwnerInheritanceFlag");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );
			cstmt.registerOutParameter( (i+=1) , OracleTypes.CURSOR );	// Data Definition Fields
			// The timeout comes from the server properties for the cabinet named in the request.
			cstmt.setQueryTimeout( ServerProperty.getReference().getQueryTimeout( xmlParser.getValueOf( "CabinetName" ) ) );

            cstmt.execute();
			// Parameter 19 is the procedure's return status; negative values are errors.
			sqlStatus = cstmt.getInt( 19 );
			sbOutput = new StringBuffer( 500 );
			sbOutput.append( xmlGen.createOutputFile( "NGOAddFolder" )).
            	append( xmlGen.writeValueOf( "Status" , String.valueOf( sqlStatus ) ) );
            if ( sqlStatus < 0 ) {
				// The message comes from JTSDBError for this status and user database. A few
				// specific statuses add detail from other out parameters: 21, 26 and 27, or the
				// first column of cursor 22.
				sbOutput.append( xmlGen.writeValueOf( "Error" , JTSDBError.getMessage( sqlStatus , con , userDbId ) ) );
				if ( sqlStatus == -50137 )
					sbOutput.append( xmlGen.writeValueOf( "FieldName" , cstmt.getString( 21 ) ) );
				else if ( sqlStatus == -50021 || sqlStatus == -50026 ||
					sqlStatus == -50147 || sqlStatus == -50190 ) {
					sbOutput.append( xmlGen.writeValueOf( "LockByUser" , String.valueOf( cstmt.getInt( 26 ) ) ) );
					tmpStr = cstmt.getString( 27 );
					// wasNull refers to the last value read, so it must directly follow
					// getString(27).
					sbOutput.append( xmlGen.writeValueOf( "LockMessage" , ((!cstmt.wasNull())?tmpStr.trim():null) ) );
				}
				else if ( sqlStatus == -50124 )	{
					rs = (ResultSet)cstmt.getObject(22);
					if (rs.next())
						folderIndex = rs.getInt( 1 );
					sbOutput.append( xmlGen.writeValueOf( "FolderIndex" , String.valueOf( folderIndex ) ) );
					rs.close();
				}
			}
			else {
				// On success the Folder element holds the rights, the folder row from cursor 22,
				// the user names from cursor 23, the counts from cursor 24 and, when a data
				// definition was named, its fields from cursor 30.
				sbOutput.append( "<Folder>\n" );
				tmpStr=cstmt.getString( 20 );
				sbOutput.append( xmlGen.writeValueOf( "LoginUserRights",((!cstmt.wasNull())?tmpStr.trim():null)));
				rs = (ResultSet)cstmt.getObject(22);
				if ( rs.next() ) {
					folderIndex = rs.getInt(1);
					sbOutput.append( xmlGen.writeValueOf( "FolderIndex" , String.valueOf( folderIndex ) ) );
					sbOutput.append( xmlGen.writeValueOf( "ParentFolderIndex" , String.valueOf( rs.getInt( 2 ) ) ) );
					tmpStr=rs.getString( 3 );
					sbOutput.append( xmlGen.writeValueOf( "FolderName", (!rs.wasNull()?tmpStr.trim():null)));
					sbOutput.append( xmlGen.writeValueOf( "OwnerIndex" , String.valueOf( rs.getInt( 4 ) ) ) );
					tmpStr=rs.getString( 5 );
					sbOutput.append( xmlGen.writeValueOf( "CreationDateTime", (!rs.wasNull()?tmpStr.trim():null)));
					tmpStr=rs.getString( 6 );
					sbOutput.append( xmlGen.writeValueOf( "RevisedDateTime", (!rs.wasNull()?tmpStr.trim():null)));
					tmpStr=rs.getString( 7 );
					sbOutput.append( xmlGen.writeValueOf( "AccessDateTime", (!rs.wasNull()?tmpStr.trim():null)));
					// dataDefIndex, together with folderIndex read above, names the DDT_ table and
					// the row used by the copy step.
					dataDefIndex = rs.getInt( 8 );
					sbOutput.append( xmlGen.writeValueOf( "DataDefinitionIndex" , String.valueOf( dataDefIndex ) ) );
					tmpStr=rs.getString( 9 );
					// Single-character flags are written as the column's first character; a NULL
					// column gives the NUL character rather than an empty value.
					sbOutput.append( xmlGen.writeValueOf( "AccessType" , String.valueOf( rs.wasNull()?'\0':tmpStr.charAt(0))));
					sbOutput.append( xmlGen.writeValueOf( "ImageVolumeIndex" , String.valueOf( rs.getInt( 10 ) ) ) );
					tmpStr=rs.getString( 11 );
					sbOutput.append( xmlGen.writeValueOf( "FolderType" ,String.valueOf(rs.wasNull()?'\0':tmpStr.charAt(0))));
					tmpStr=rs.getString( 12 );
					sbOutput.append( xmlGen.writeValueOf( "FolderLock" ,String.valueOf(rs.wasNull()?'\0':tmpStr.charAt(0))));					
					tmpStr=rs.getString( 14 );
					sbOutput.append( xmlGen.writeValueOf( "Location" ,String.valueOf(rs.wasNull()?'\0':tmpStr.charAt(0))));					
					tmpStr=rs.getString( 15 );
					sbOutput.append( xmlGen.writeValueOf( "DeletedDateTime", (!rs.wasNull()?tmpStr.trim():null)));
					tmpStr=rs.getString( 16 );
					sbOutput.append( xmlGen.writeValueOf( "VersionFlag" , String.valueOf( rs.wasNull()?'\0':tmpStr.charAt(0))));
					tmpStr=rs.getString( 17 );
					sbOutput.append( xmlGen.writeValueOf( "ExpiryDateTime", (!rs.wasNull()?tmpStr.trim():null)));
					tmpStr=rs.getString( 18 );
					sbOutput.append( xmlGen.writeValueOf( "Comment",  (!rs.wasNull()?tmpStr.trim():null)));
					tmpStr=rs.getString( 20 );
					sbOutput.append( xmlGen.writeValueOf( "ACL", (!rs.wasNull()?tmpStr.trim():null)));
					tmpStr=rs.getString( 21 );
					sbOutput.append( xmlGen.writeValueOf( "FinalizedFlag" , String.valueOf( rs.wasNull()?'\0':tmpStr.charAt(0))));
					tmpStr=rs.getString( 22 );
					sbOutput.append( xmlGen.writeValueOf( "FinalizedDateTime",  (!rs.wasNull()?tmpStr.trim():null)));
					tmpStr=rs.getString( 24 );
					sbOutput.append( xmlGen.writeValueOf( "ACLMoreFlag" , String.valueOf( rs.wasNull()?'\0':tmpStr.charAt(0))));
					tmpStr=rs.getString( 25 );
					sbOutput.append( xmlGen.writeValueOf( "EnableFTS" , String.valueOf( rs.wasNull()?'\0':tmpStr.charAt(0))));
					tmpStr=rs.getString( 26 );
					sbOutput.append( xmlGen.writeValueOf( "LockMessage",  (!rs.wasNull()?tmpStr.trim():null)));
					tmpStr=rs.getString( 27 );
					sbOutput.append( xmlGen.writeValueOf( "OwnerInheritance" , String.valueOf( rs.wasNull()?'\0':tmpStr.charAt(0))));
				}
				rs.close();
				rs = (ResultSet)cstmt.getObject(23);
				if ( rs.next() ) {
					tmpStr = rs.getString( 1 );
					sbOutput.append( xmlGen.writeValueOf( "Owner", (!rs.wasNull()?tmpStr.trim():null)));
					tmpStr = rs.getString( 2 );
					sbOutput.append( xmlGen.writeValueOf( "LockByUser", (!rs.wasNull()?tmpStr.trim():null)));
					tmpStr = rs.getString( 3 );
					sbOutput.append( xmlGen.writeValueOf( "FinalizedBy", (!rs.wasNull()?tmpStr.trim():null)));
				}
				rs.close();
				// Besides the three counts, column 5 of this cursor sets strCopyFields; if the
				// cursor has no row, the value stays N and no copy happens.
				rs = (ResultSet)cstmt.getObject(24);
				if ( rs.next() ) {
					sbOutput.append( xmlGen.writeValueOf( "NoOfSubFolders" , String.valueOf( rs.getInt( 1 ) ) ) );
					sbOutput.append( xmlGen.writeValueOf( "NoOfDocuments" , String.valueOf( rs.getInt( 2 ) ) ) );
					sbOutput.append( xmlGen.writeValueOf( "NoOfReferencedDocuments" , String.valueOf( rs.getInt( 3 ) ) ) );
					strCopyFields = rs.getString(5);
				}
				rs.close();
				if ( dataDefName != null ) {
					rs = (ResultSet)cstmt.getObject(30);
					sbOutput.append( "<DataDefinition>" );
					sbOutput.append( "<Fields>\n" );
					// One Field element is written per row, with IndexId, IndexName, IndexType,
					// IndexLength, IndexAttribute, IndexValue and Pickable. A NULL name or value
					// is written as an empty string.
					while( rs.next() ) {
						tmpStr = rs.getString( 1 );
						tmpStr = rs.wasNull() ? null : tmpStr.trim();
						sbOutput.append( "<Field>\n" );
						sbOutput.append( xmlGen.writeValueOf("IndexId" , String.valueOf( rs.getInt( 3 ) ) ));
						tmpStr = rs.getString( 4 );
						sbOutput.append( xmlGen.writeValueOf("IndexName" , (rs.wasNull() ? "" : tmpStr.trim()) ));
						sbOutput.append( xmlGen.writeValueOf("IndexType" , String.valueOf(rs.getString(5).charAt(0))) );
						sbOutput.append( xmlGen.writeValueOf("IndexLength" , String.valueOf(rs.getInt(6)) ) );
						sbOutput.append( xmlGen.writeValueOf("IndexAttribute" , String.valueOf(rs.getInt(7))) );
						tmpStr = rs.getString( 8 );
						sbOutput.append( xmlGen.writeValueOf("IndexValue" , (rs.wasNull() ? "" : tmpStr.trim()) ));
						tmpStr = rs.getString( 11 );
						sbOutput.append( xmlGen.writeValueOf( "Pickable" , rs.wasNull()?null:tmpStr.trim()));
						sbOutput.append( "</Field>\n" );
					}
					sbOutput.append( "</Fields>\n" );
					sbOutput.append( "</DataDefinition>" );
					rs.close();
				}
				sbOutput.append( "</Folder>\n" );
				//Copy Fields
				if(strCopyFields.equals("Y") && sbFields!=null) {
					PreparedStatement psmt = null;
					token = new StringTokenizer( sbFields.toString() , JTSConstant.Char255 );
					StringBuffer sbUpdate = new StringBuffer( 50 );
					sbUpdate.append( "Update DDT_" ).append( dataDefIndex ).append( " Set Field_" );
					// each field gets its own statement built on the common prefix
					int prefixLen = sbUpdate.length();
					while( token.hasMoreTokens() ) {
						sbUpdate.setLength( prefixLen );
						// Tokens alternate id then value; the id is parsed as an int before it
						// goes into the SQL text, while the value is bound as a parameter.
						sbUpdate.append( Integer.parseInt( token.nextToken() ) );
						sbUpdate.append( " = ? Where FoldDocFlag = 'F' and FoldDocIndex = " );
						sbUpdate.append( folderIndex );
						psmt = con.prepareStatement( sbUpdate.toString() );
						try {
							tmpStr = token.nextToken();
							psmt.setCharacterStream( 1 , new StringReader( tmpStr ) , tmpStr.length() );
							psmt.execute( );
						}
						finally {
							// Each statement is closed in its own finally, so a failing UPDATE
							// does not leave it open; the exception still reaches the outer catch.
							psmt.close();
						}
					}
				}
			}
			// Both the error reply and the Folder reply are closed here, so every successful call
			// returns a complete NGOAddFolder document.
			sbOutput.append( xmlGen.closeOutputFile( "NGOAddFolder" ) );
		}
		catch ( SQLException se ) {
			DatabaseTransactionServer.errorlog.debug( "" , se );
			errorCode = -1003;
			errorDesc = se.getMessage();
		}
		catch ( NumberFormatException ne ) {
			DatabaseTransactionServer.errorlog.debug( "" , ne );
			errorCode = -1012;
		}
		catch ( NullPointerException ne ) {
			DatabaseTransactionServer.errorlog.debug( "" , ne );
			errorCode = -1001;
		}
		catch ( Exception e ) {
			DatabaseTransactionServer.errorlog.debug( "" , e );
			errorCode = -1000;
			errorDesc = e.toString();
		}
		catch ( Error le ) {
			DatabaseTransactionServer.errorlog.debug( "" , le );
			errorCode = -1000;
			errorDesc = le.toString();
		}
		finally {
			// Errors while closing are ignored. Because the throw happens here, the return below
			// runs only when errorCode is still 0.
			try { if ( cstmt != null ) { cstmt.close(); cstmt = null; } } catch ( Exception e ) { }
			if ( errorCode != 0 )
				throw ( new JTSException( errorCode , errorDesc ) );
		}
		return sbOutput.toString();
	}
}
