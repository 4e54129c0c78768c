/*
 * Lists the volumes known for one client site by calling SQLGetVolumesInfoForSite and writing its
 * results as XML. The first result gives the status row, plus an Error message when the status is
 * nonzero. The second result gives one Fragment per volume with its index, name, block size,
 * current block and default path. A count of the fragments follows as TotalNoOfRecords. Failures
 * are logged, mapped to numeric codes and rethrown as JTSException after the statement is closed.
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

public class NGOISGetVolumesInfoForSite extends NGOServerInterface{

  public String execute( Connection connectionObj, XMLParser objInputXMLParser, XMLGenerator objOutputXMLGen ) throws JTSException {

    java.sql.CallableStatement callstmt = null;
    int inErrorCode = 0;
    String strErrDesc = null;
    StringBuffer outputXMLBuffer = null;
    int errCode = 0;
	  
    try {
	     
      	SQLException Se = null;
        // The fragment counter is a short, so it holds counts up to 32767.
        short recordcount = 0;
      	String strCabName 		= null;
      	java.sql.ResultSet resultSet = null;

        strCabName = objInputXMLParser.getValueOf("CabinetName");

        callstmt = connectionObj.prepareCall("exec SQLGetVolumesInfoForSite ?");
        // ClientSite must parse as a short. Otherwise NumberFormatException turns into code -1012.
        callstmt.setShort(1, Short.parseShort(objInputXMLParser.getValueOf("ClientSite")));

      	resultSet = null;
      	// The cabinet name only selects this per-cabinet query timeout, in seconds.
      	callstmt.setQueryTimeout(ServerProperty.getReference( ).getQueryTimeout(strCabName));
        boolean rsExists = callstmt.execute( );

      	resultSet = callstmt.getResultSet( );

        outputXMLBuffer = new StringBuffer(500);
        outputXMLBuffer.append(objOutputXMLGen.createOutputFile("NGOISGetVolumesInfoForSite"));

        // Only the first row is read. Its column 1 is the status, and it stays 0 when there is no
        // row.
        if( resultSet != null && resultSet.next() ) {

          errCode=resultSet.getInt(1);
          outputXMLBuffer.append(objOutputXMLGen.writeValueOf("Status",String.valueOf(errCode)));

        }

        if(errCode!= 0 ) {
          outputXMLBuffer.append(objOutputXMLGen.writeValueOf("Error",JTSDBError.getMessage(errCode)));
        }

        // The procedure is asked for its second result even when the status is nonzero.
        // getMoreResults also closes the first result set, which is why the status is read before
        // this call.
        rsExists = callstmt.getMoreResults();

        if(rsExists) {

             resultSet = callstmt.getResultSet();

             outputXMLBuffer.append("\n");

             // The second result set is reused through the same variable. Each row produces one
             // Fragment and adds one to recordcount.
             while(resultSet.next()) {
             
                 outputXMLBuffer.append("<Fragment>\n");
                 String strValue = String.valueOf(resultSet.getShort(1));                                          
                 outputXMLBuffer.append(objOutputXMLGen.writeValueOf("VolumeIndex",strValue));

                 String strVolumeName;
                 strVolumeName = resultSet.getString(2);
                 // The wasNull check applies to the getString just before it. NULL names and paths
                 // are written as empty values, and all other names and paths are trimmed.
                 outputXMLBuffer.append(objOutputXMLGen.writeValueOf("VolumeName",resultSet.wasNull()?"":strVolumeName.trim()));

                 strValue = String.valueOf(resultSet.getShort(3));                                          
                 outputXMLBuffer.append(objOutputXMLGen.writeValueOf("VolumeBlockSize",strValue));

                 strValue = String.valueOf(resultSet.getInt(4));                                          
                 outputXMLBuffer.append(objOutputXMLGen.writeValueOf("CurrVolBlock",strValue));

                 String strDefaultVolumePath;
                 strDefaultVolumePath = resultSet.getString(5);
                 outputXMLBuffer.append(objOutputXMLGen.writeValueOf("DefaultVolumePath",resultSet.wasNull()?"":strDefaultVolumePath.trim()));

                 outputXMLBuffer.append("</Fragment>\n");
                 recordcount++;
             }
      	}
        // TotalNoOfRecords is written whether or not a second result existed. For example, no
        // second result gives 0, and three rows give 3.
        outputXMLBuffer.append("\n");
        String strValue=String.valueOf(recordcount);
        outputXMLBuffer.append(objOutputXMLGen.writeValueOf("TotalNoOfRecords",strValue));
        outputXMLBuffer.append("\n");
        outputXMLBuffer.append(objOutputXMLGen.closeOutputFile("NGOISGetVolumesInfoForSite"));
		    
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
      } catch (Exception e) {
        ErrorLogger.getError(e);
        inErrorCode = -1000;
        strErrDesc = e.toString( );
	    } catch (Error err){
  		  ErrorLogger.getError(err);
  		  inErrorCode = -1000;
  		  strErrDesc = err.toString( );
  	  } finally {

        try {
      	     // The statement is closed in every case. Errors from closing it are dropped.
      	     if ( callstmt != null ) {
                callstmt.close( );
                callstmt = null;
       	     }
      	} catch (SQLException Se) {}

      	// Any recorded code is thrown here, so the buffer is returned only when the whole response
      	// was built.
      	if ( inErrorCode != 0 ) {
      	   throw new JTSException(inErrorCode,strErrDesc);
      	}
    }

	  return outputXMLBuffer.toString();
  }
}
