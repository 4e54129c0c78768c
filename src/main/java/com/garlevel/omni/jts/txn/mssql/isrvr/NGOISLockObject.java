/*
 * Asks the database to lock one volume block for a user and process by calling SQLLockObject with
 * five numeric values from the request XML. The response carries Status, then an Error message
 * when Status is nonzero. When the procedure returned a row, it also carries LockByUser and
 * ForProcessId from that row. Any failure is logged, mapped to a numeric code and rethrown as
 * JTSException after the statement is closed.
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

public class NGOISLockObject extends  NGOServerInterface{

public String execute( Connection connectionObj,XMLParser objInputXMLParser,XMLGenerator objOutputXMLGen ) throws JTSException {
java.sql.CallableStatement callstmt = null;
int inErrorCode = 0;
int rtnValue = 0;
String strErrDesc = null;
StringBuffer strBuff = null;


try {
	 
  	 SQLException Se = null;
  	 int userindex=0;
  	 short processId=0;
  	 java.sql.ResultSet resultSet = null;
  	 String strCabName 		= null;
  
  	  callstmt = connectionObj.prepareCall("exec SQLLockObject ?,?,?,?,?");
  	  // Site, volume and process ids must fit a short, and the block and user index must fit an
  	  // int. Text that does not parse, such as "12x", leads to code -1012.
  	  callstmt.setShort(1, Short.parseShort( objInputXMLParser.getValueOf("SiteId")));
  	  callstmt.setShort(2, Short.parseShort( objInputXMLParser.getValueOf("VolumeId")));
  	   callstmt.setInt(3, Integer.parseInt( objInputXMLParser.getValueOf("VolBlockId")));
  	     callstmt.setInt(4, Integer.parseInt( objInputXMLParser.getValueOf("UserIndex")));
  	     callstmt.setShort(5, Short.parseShort( objInputXMLParser.getValueOf("ProcessId")));
  	     strCabName = objInputXMLParser.getValueOf("CabinetName");
  	  
  	  // The cabinet name is read only to pick this per-cabinet timeout in seconds.
  	  callstmt.setQueryTimeout(ServerProperty.getReference( ).getQueryTimeout(strCabName));
  	  callstmt.execute( );
  	   resultSet = callstmt.getResultSet( );
  	  strBuff = new StringBuffer(500);
  	  strBuff.append(objOutputXMLGen.createOutputFile("NGOISLockObject"));
  	
        // hasRow is kept so that the lock-holder columns below are read only when the cursor is on
        // a real row.
        boolean hasRow = resultSet != null && resultSet.next();
        if ( hasRow ) {
          
           rtnValue = resultSet.getInt(1);
           strBuff.append(objOutputXMLGen.writeValueOf("Status", String.valueOf(rtnValue)));
        }
      // A nonzero status adds the mapped Error text. The lock-holder fields are still written
      // after it when a row exists.
      if(rtnValue != 0 ) {
   	 	 		  	strBuff.append(objOutputXMLGen.writeValueOf("Error",JTSDBError.getMessage(rtnValue)));
      }
  	  if ( hasRow ) {
  	  // Columns 2 and 3 give the user and process reported by the procedure. They are written as
  	  // ForProcessId here.
  	  strBuff.append(objOutputXMLGen.writeValueOf("LockByUser", String.valueOf(resultSet.getInt(2))));
  	  strBuff.append(objOutputXMLGen.writeValueOf("ForProcessId",String.valueOf(resultSet.getShort(3))));
  	  }
  	  strBuff.append(objOutputXMLGen.closeOutputFile("NGOISLockObject"));
	  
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
	}catch (Exception e){
    	ErrorLogger.getError(e);
    	inErrorCode = -1000;
    	strErrDesc = e.toString( );
				} catch (Error err){
				ErrorLogger.getError(err);
				inErrorCode = -1000;
				strErrDesc = err.toString( );
			} finally{
		try{
		// The statement is closed on every path. A failure while closing is ignored so that the
		// recorded code survives.
		if ( callstmt != null ){
		callstmt.close( );
		callstmt = null;
		}
		} catch (SQLException Se) {}

		// Errors surface only after cleanup, so the returned XML always comes from a run that
		// finished.
		if ( inErrorCode != 0 ){
		throw new JTSException(inErrorCode,strErrDesc);
		}
	}
return strBuff.toString( );
}
}
