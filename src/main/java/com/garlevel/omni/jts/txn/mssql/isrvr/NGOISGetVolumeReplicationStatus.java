/*
 * Calls SQLGetVolumeReplicationStatus for one volume index and turns its two result sets into an
 * XML response. The first result's single row gives Status, an optional Error message, the
 * preferred site, its document count and the number of replication sites. The second result, if
 * the procedure returns one, gives one ISReplicate element per replication site with that site's
 * id and its replicated document count. Failures are logged and mapped to codes, and the finally
 * block closes the statement and then rethrows the code as a JTSException.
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

public class NGOISGetVolumeReplicationStatus extends NGOServerInterface{
    public NGOISGetVolumeReplicationStatus() {
    }

    public String execute( Connection connectionObj,XMLParser objInputXMLParser,XMLGenerator objOutputXMLGen ) throws JTSException {
        java.sql.CallableStatement callstmt = null;
        int inErrorCode = 0;
        String strErrDesc = null;
        StringBuffer outputXMLBuffer = null;
        int errCode = 0;

    try {
        SQLException Se = null;
        String strCabName = null;

		    java.sql.ResultSet prinResultSet = null;
		    java.sql.ResultSet secResultSet = null;

        strCabName = objInputXMLParser.getValueOf("CabinetName");

		    callstmt = connectionObj.prepareCall("exec SQLGetVolumeReplicationStatus ?");
        
        // VolumeIndex must fit a short. Non-numeric or out-of-range text leads to code -1012.
        callstmt.setShort(1, Short.parseShort(objInputXMLParser.getValueOf("VolumeIndex")));
		    prinResultSet = null;
		    callstmt.setQueryTimeout(ServerProperty.getReference( ).getQueryTimeout(strCabName));
	      boolean rsExists = callstmt.execute();

		    prinResultSet = callstmt.getResultSet();

        outputXMLBuffer = new StringBuffer(500);
        outputXMLBuffer.append(objOutputXMLGen.createOutputFile("NGOISGetVolumeReplicationStatus"));

        // Column 1 of the first row is the status code. A nonzero value adds an Error element but
        // does not stop the remaining fields from being written.
        if( prinResultSet != null && prinResultSet.next() ) {
            errCode=prinResultSet.getInt(1);
            outputXMLBuffer.append(objOutputXMLGen.writeValueOf("Status",String.valueOf(errCode)));
        }

        if(errCode != 0 ) {
            outputXMLBuffer.append(objOutputXMLGen.writeValueOf("Error",JTSDBError.getMessage(errCode)));
        }

		    // Columns 2 to 4 come from the same first row as Status and must be read now, because
		    // moving to the next result closes this result set.
		    String strValue=String.valueOf(prinResultSet.getShort(2));
        outputXMLBuffer.append(objOutputXMLGen.writeValueOf("VolPrefSite",strValue));

        strValue=String.valueOf(prinResultSet.getInt(3));
        outputXMLBuffer.append(objOutputXMLGen.writeValueOf("NoOfDocsOnPrefSite",strValue));

        strValue=String.valueOf(prinResultSet.getInt(4));
        outputXMLBuffer.append(objOutputXMLGen.writeValueOf("NoOfReplicationSite",strValue));

		    // getMoreResults returns true only when the next result is a result set, not an update
		    // count or the end of results. When it returns false, no ISReplicate elements are
		    // written.
		    boolean moreRS = callstmt.getMoreResults();

        if(moreRS) {
		        secResultSet = callstmt.getResultSet();

		        // Each row becomes one ISReplicate block. For example, rows (2, 120) and (5, 98)
		        // give two blocks with SiteId 2 and DocsReplicated 120, then SiteId 5 and
		        // DocsReplicated 98.
		        while(secResultSet.next()) {
        
			          // The wrapper tags are written as literal text, not through the generator,
			          // so their name and layout are fixed here.
			          outputXMLBuffer.append("<ISReplicate>\n");
			          strValue=String.valueOf(secResultSet.getShort(1));
                outputXMLBuffer.append(objOutputXMLGen.writeValueOf("SiteId",strValue));

			          strValue=String.valueOf(secResultSet.getInt(2));
                outputXMLBuffer.append(objOutputXMLGen.writeValueOf("DocsReplicated",strValue));
			          outputXMLBuffer.append("</ISReplicate>\n");
		        }
        }
		    
        outputXMLBuffer.append(objOutputXMLGen.closeOutputFile("NGOISGetVolumeReplicationStatus"));
        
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
  	} finally{
        try{
      	    // Closing the statement also releases its result sets. Any close failure is ignored so
      	    // that it cannot replace the recorded error code.
      	    if ( callstmt != null ){
                callstmt.close();
                callstmt = null;
       	    }
      	} catch (SQLException Se) {}

      	// The code is rethrown only after cleanup, so the return below runs only on success.
      	if ( inErrorCode != 0 ){
      	    throw new JTSException(inErrorCode,strErrDesc);
      	}
    }
    return outputXMLBuffer.toString();
    }
}
