/*
 * Calls SQLGetVolumesList without arguments and builds an XML list of every volume it returns. The
 * first result row gives Status and the volume count. Only when that status is 0 does the code
 * move to the second result set and write a Volumes block with one Volume element per row. Each
 * Volume holds the index, home site, name, replicate type, block size, default path and site name.
 * Failures are logged, turned into codes and rethrown as JTSException once the statement is
 * closed.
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

public class NGOISGetVolumesList extends NGOServerInterface{

	public String execute( Connection connectionObj,XMLParser objInputXMLParser,XMLGenerator objOutputXMLGen ) throws JTSException {

		java.sql.CallableStatement callstmt = null;
		int inErrorCode = 0;
		String strErrDesc = null;
		StringBuffer outputXMLBuffer = null;
		int errCode = 0;

		try {
	     
			SQLException Se = null;
			String strCabName 		= null;
			java.sql.ResultSet prinResultSet = null;
			java.sql.ResultSet secResultSet = null;

	        // The cabinet name is needed only for the query timeout below, because the procedure
	        // itself takes no parameters.
	        strCabName = objInputXMLParser.getValueOf("CabinetName");

			callstmt = connectionObj.prepareCall("exec SQLGetVolumesList ");

	         
			prinResultSet = null;
			callstmt.setQueryTimeout(ServerProperty.getReference( ).getQueryTimeout(strCabName));
			callstmt.execute( );

			boolean moreResult;
			prinResultSet = callstmt.getResultSet( );

			outputXMLBuffer = new StringBuffer(500);
			outputXMLBuffer.append(objOutputXMLGen.createOutputFile("NGOISGetVolumesList"));

      // Column 1 of the first row is the status code. When no row exists, errCode remains 0.
      if( prinResultSet != null && prinResultSet.next() ) {
             errCode=prinResultSet.getInt(1);
			outputXMLBuffer.append(objOutputXMLGen.writeValueOf("Status",String.valueOf(errCode)));
      }
			if(errCode != 0 ) {
              outputXMLBuffer.append(objOutputXMLGen.writeValueOf("Error",JTSDBError.getMessage(errCode)));
			}
			// NoOfVolumes comes from column 2 of that same first row. It is read before
			// getMoreResults, which closes this result set.
			String strValue=String.valueOf(prinResultSet.getInt(2));

            outputXMLBuffer.append(objOutputXMLGen.writeValueOf("NoOfVolumes",strValue));

			// A nonzero status skips the list entirely, so that response holds only Status, Error
			// and NoOfVolumes.
			if(errCode == 0) {
				// getMoreResults is true only when the next result is a row set. Otherwise no
				// Volumes element is written at all.
				moreResult = callstmt.getMoreResults();
			
				if(moreResult) {
					secResultSet = callstmt.getResultSet();

					// When the second result exists but has no rows, an empty Volumes wrapper is
					// still written.
					outputXMLBuffer.append("<Volumes>\n");

					// Each row maps to one Volume element. The columns are read in order from 1 to
					// 7, and strings are trimmed unless they are NULL.
					while(secResultSet.next()) {
						outputXMLBuffer.append("<Volume>\n");
						 strValue=String.valueOf(secResultSet.getShort(1));
						outputXMLBuffer.append(objOutputXMLGen.writeValueOf("VolumeIndex",strValue));

						 strValue=String.valueOf(secResultSet.getShort(2));
						outputXMLBuffer.append(objOutputXMLGen.writeValueOf("HomeSite",strValue));

              	 		            String strVolName;
              	 		            strVolName = secResultSet.getString(3);
              	 		            // wasNull refers to the getString directly above it, so each
              	 		            // check must stay right after its own read. A NULL becomes an
              	 		            // empty element.
              	 		            if ( secResultSet.wasNull() )

							outputXMLBuffer.append(objOutputXMLGen.writeValueOf("VolumeName",""));
      			 	else
							outputXMLBuffer.append(objOutputXMLGen.writeValueOf("VolumeName",strVolName.trim()));

              	 		            String strReplicateType;
              	 		            strReplicateType = secResultSet.getString(4);
              	 		            // The same NULL-to-empty rule applies to ReplicateType, which
              	 		            // is written as text without interpretation.
              	 		            if ( secResultSet.wasNull() )
							outputXMLBuffer.append(objOutputXMLGen.writeValueOf("ReplicateType",""));
			  	else
							outputXMLBuffer.append(objOutputXMLGen.writeValueOf("ReplicateType",strReplicateType.trim()));


						strValue=String.valueOf(secResultSet.getShort(5));
            			outputXMLBuffer.append(objOutputXMLGen.writeValueOf("VolumeBlockSize",strValue));

			             String strDefaultVolumePath;
              	 			    strDefaultVolumePath = secResultSet.getString(6);

						// A NULL default path is written as an empty element, and any other path
						// is trimmed.
						if ( secResultSet.wasNull() )
							outputXMLBuffer.append(objOutputXMLGen.writeValueOf("DefaultVolumePath",""));
			  	 else
							outputXMLBuffer.append(objOutputXMLGen.writeValueOf("DefaultVolumePath",strDefaultVolumePath.trim()));

			             String strSiteName;
              	 	            strSiteName = secResultSet.getString(7);

							// SiteName follows the same rule, and it is the last column read for
							// each volume.
							if ( secResultSet.wasNull() )
							     outputXMLBuffer.append(objOutputXMLGen.writeValueOf("SiteName",""));
				else
							     outputXMLBuffer.append(objOutputXMLGen.writeValueOf("SiteName",strSiteName.trim()));

						outputXMLBuffer.append("</Volume>\n");
					}
					outputXMLBuffer.append("</Volumes>\n");
				}
			}   
				outputXMLBuffer.append(objOutputXMLGen.closeOutputFile("NGOISGetVolumesList"));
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
					// The statement is closed whether or not an error occurred. Close errors are
					// ignored.
					if ( callstmt != null ){
						callstmt.close( );
						callstmt = null;
					}
				} catch (SQLException Se) {}

				// The code is rethrown after cleanup, so the return only happens on success.
				if ( inErrorCode != 0 ){
					throw new JTSException(inErrorCode,strErrDesc);
				}
			}
		return outputXMLBuffer.toString( );
	}
}
