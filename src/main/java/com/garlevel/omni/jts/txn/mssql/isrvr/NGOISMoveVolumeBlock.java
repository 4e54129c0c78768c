/*
 * Calls SQLMoveVolumeBlock to move one volume block for a user and process, using six values from
 * the request XML. Before the call, the new block path is converted to NULL or padded. The first
 * result row supplies Status, plus the user and process that hold a lock on the block. These are
 * written as LockByUser and ProcessId only when such a row was read. Failures are logged, mapped
 * to codes and rethrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISMoveVolumeBlock extends NGOServerInterface{

	public String execute( Connection connectionObj, XMLParser objInputXMLParser, XMLGenerator objOutputXMLGen ) throws JTSException {

		java.sql.CallableStatement callstmt = null;
		int inErrorCode = 0;
		String strErrDesc = null;
		StringBuffer outputXMLBuffer = null;
		int errCode = 0;
	  
		try {
	     
			SQLException Se = null;
			String strCabName 		= null;
			java.sql.ResultSet prinResultSet = null;

			strCabName = objInputXMLParser.getValueOf("CabinetName");

			callstmt = connectionObj.prepareCall("exec SQLMoveVolumeBlock ?,?,?,?,?,?");
            
			// VolumeIndex and ClientSite must fit a short and VolBlockId an int. Values that do
			// not parse lead to code -1012.
			callstmt.setShort(1, Short.parseShort(objInputXMLParser.getValueOf("VolumeIndex")));
			callstmt.setShort(2, Short.parseShort(objInputXMLParser.getValueOf("ClientSite")));
			callstmt.setInt(3, Integer.parseInt(objInputXMLParser.getValueOf("VolBlockId")));

	        /*
	        * An empty path is sent as NULL; a one-character path is padded with a space.
	        */
			String strNewVolBlock = objInputXMLParser.getValueOf("NewVolBlockPath");
			if ( strNewVolBlock.equals("")) {
	               callstmt.setNull(4, Types.CHAR);
	             }
			else if ( strNewVolBlock.length() != 1 ) {
	                   callstmt.setString(4, strNewVolBlock);
			} else {
	                 callstmt.setString(4, strNewVolBlock + " ");
	             }
			// UserId must parse as an int and ProcessId as a short.
			callstmt.setInt(5, Integer.parseInt(objInputXMLParser.getValueOf("UserId")));
			callstmt.setShort(6, Short.parseShort(objInputXMLParser.getValueOf("ProcessId")));

			prinResultSet = null;
			// The cabinet name read earlier is used only to look up this timeout in seconds.
			callstmt.setQueryTimeout(ServerProperty.getReference( ).getQueryTimeout(strCabName));
			callstmt.execute( );
			prinResultSet = callstmt.getResultSet( );

			outputXMLBuffer = new StringBuffer(500);
			outputXMLBuffer.append(objOutputXMLGen.createOutputFile("NGOISMoveVolumeBlock"));

			String strLockByUser = null;
			String strProcessId = null;
			// The lock-holder values are copied only inside this branch, so they stay null when
			// the procedure returned no row.
			if( prinResultSet != null && prinResultSet.next() ) {
				errCode=prinResultSet.getInt(1);
				outputXMLBuffer.append(objOutputXMLGen.writeValueOf("Status",String.valueOf(errCode)));
				strLockByUser = String.valueOf(prinResultSet.getInt(2));
				strProcessId = String.valueOf(prinResultSet.getShort(3));
			}

			// A nonzero status adds its mapped Error text, and the lock-holder fields may still
			// follow it.
			if(errCode != 0 ) {
	                         outputXMLBuffer.append(objOutputXMLGen.writeValueOf("Error",JTSDBError.getMessage(errCode)));
			}

			// LockByUser and ProcessId are written together and only when a row was read. Unlike
			// the lock request, the process field here is named ProcessId.
			if ( strLockByUser != null ) {
			outputXMLBuffer.append(objOutputXMLGen.writeValueOf("LockByUser",strLockByUser));

			outputXMLBuffer.append(objOutputXMLGen.writeValueOf("ProcessId",strProcessId));
			}

			outputXMLBuffer.append(objOutputXMLGen.closeOutputFile("NGOISMoveVolumeBlock"));

		} catch (SQLException Se) {
	                	ErrorLogger.getError(Se);
				inErrorCode = -1003;
				strErrDesc= Se.getMessage( );
		} catch (NumberFormatException nfe ){
	                	ErrorLogger.getError(nfe);
				inErrorCode = -1012;
		} catch ( NullPointerException n ) {
	          		ErrorLogger.getError(n);
	          		inErrorCode = -1001;
		} catch (Exception e){
			ErrorLogger.getError(e);
	            	inErrorCode = -1000;
	            	strErrDesc = e.toString( );
	        	} catch (Error err){
	                	ErrorLogger.getError(err);
	                	inErrorCode = -1000;
	                	strErrDesc = err.toString( );
	        	} finally{
			try{
				// The statement is closed on success and failure alike. Close errors are dropped
				// so that they cannot replace the recorded code.
				if ( callstmt != null ){
					callstmt.close( );
					callstmt = null;
				}
			} catch (SQLException Se) {}

			// Any recorded code is thrown here, after cleanup, so the buffer is returned only when
			// the whole response was built.
			if ( inErrorCode != 0 ){
				throw new JTSException(inErrorCode,strErrDesc);
			}
		}
		return outputXMLBuffer.toString( );
	}
}
