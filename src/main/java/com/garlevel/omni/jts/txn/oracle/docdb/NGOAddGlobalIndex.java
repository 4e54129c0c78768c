/*
 * Adds a global index through the PRTAddGlobalIndex stored procedure and returns an
 * NGOAddGlobalIndex XML reply. The reply holds the status, an error message when the status is
 * negative, and the index id from out parameter 9. Request values are bound in order to the ten
 * parameters, and failures become a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class NGOAddGlobalIndex extends NGOServerInterface {
	public NGOAddGlobalIndex() {
		super();
	}
	
	public String execute( Connection con , XMLParser xmlParser , XMLGenerator xmlGen ) throws JTSException {
		CallableStatement cstmt = null;
		int sqlStatus = 0, errorCode = 0; String errorDesc = null;
		int userDbId = 0;
		StringBuffer sbOutput = null;
		int i = 0;
		String tmpStr = null;
		try {
			cstmt = con.prepareCall( "{call PRTAddGlobalIndex(?,?,?,?,?,?,?,?,?,?)}");
			// The user database id is passed again to look up the error text.
			userDbId = Integer.parseInt( xmlParser.getValueOf("UserDBId"));
			cstmt.setInt( (i+=1) , userDbId );
			cstmt.setString( (i+=1) , DatabaseTransactionServer.hostName );
			tmpStr = xmlParser.getValueOf( "IndexName");
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );
			// IndexType, IndexLength and IndexFlag are bound with no empty check; IndexLength must
			// parse as an int, or the call ends with code -1012.
			cstmt.setString( (i+=1) , xmlParser.getValueOf( "IndexType") );
			cstmt.setInt( (i+=1) , Integer.parseInt( xmlParser.getValueOf( "IndexLength") ) );
			cstmt.setString( (i+=1) , xmlParser.getValueOf( "IndexFlag") );
			tmpStr = xmlParser.getValueOf( "CheckExistenceOnly" );
			if ( tmpStr.equals("") ) 
				cstmt.setNull( (i+=1) , java.sql.Types.CHAR );
			else
				cstmt.setString( (i+=1) , tmpStr );
			cstmt.registerOutParameter( (i+=1) , java.sql.Types.INTEGER );			// To Store Procedure Return Status
			cstmt.registerOutParameter( (i+=1) , java.sql.Types.INTEGER );			// To Store GlobalIndexId
			tmpStr = xmlParser.getValueOf( "Pickable");
			if ( tmpStr.equals("") ) 
				tmpStr = "N";
			// Only the first character of Pickable is sent; an empty value defaults to N.
			cstmt.setString( (i+=1) , String.valueOf( tmpStr.charAt(0) ) );
			cstmt.setQueryTimeout( ServerProperty.getReference().getQueryTimeout( xmlParser.getValueOf( "CabinetName" ) ) );
            cstmt.execute();
			// Positions 8 and 9 follow from the binding order above: the status, then the global
			// index id.
			sqlStatus = cstmt.getInt( 8 );
			sbOutput = new StringBuffer( 50 );
			sbOutput.append( xmlGen.createOutputFile( "NGOAddGlobalIndex" ) );
			sbOutput.append( xmlGen.writeValueOf( "Status" , String.valueOf( sqlStatus ) ) );
            if ( sqlStatus < 0 ) 
				sbOutput.append( xmlGen.writeValueOf( "Error" , JTSDBError.getMessage( sqlStatus , con , userDbId ) ) );
			// IndexId is written whether or not the status is an error.
			sbOutput.append( xmlGen.writeValueOf( "IndexId" , String.valueOf( cstmt.getInt( 9 ) ) ) );
			sbOutput.append( xmlGen.closeOutputFile( "NGOAddGlobalIndex" ) );
		}
		catch ( SQLException se ) {
			DatabaseTransactionServer.errorlog.debug( "" , se );
			errorCode = -1003;
			errorDesc = se.getMessage();
		}
		catch ( NumberFormatException ne ) {
			errorCode = -1012;
		}
		catch ( NullPointerException ne ) {
			errorCode = -1001;
		}
		catch ( Exception e ) {
			errorCode = -1000;
			errorDesc = e.toString();
		}
		catch ( Error le ) {
			errorCode = -1000;
			errorDesc = le.toString();
		}
		finally {
			// The exception is thrown after the statement is closed, so the return below runs only
			// when no error code was set.
			try { if ( cstmt != null ) { cstmt.close(); cstmt = null; } } catch ( Exception e ) { }
			if ( errorCode != 0 )
				throw ( new JTSException( errorCode , errorDesc ) );
		}
		return sbOutput.toString();
	}
}
