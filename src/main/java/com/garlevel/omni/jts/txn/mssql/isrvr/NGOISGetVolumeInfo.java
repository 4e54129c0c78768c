/*
 * Runs the SQLGetVolumeInfo stored procedure for one volume and site index taken from the request
 * XML, and turns the first row of its result into an XML response. The response holds Status, then
 * an Error message when Status is nonzero, then the default volume path, the current volume block,
 * the site address and the port. Each failure is logged and mapped to a numeric code, and the
 * finally block closes the statement before rethrowing that code as a JTSException.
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

public class NGOISGetVolumeInfo extends NGOServerInterface{

	public String execute( Connection connectionObj, XMLParser objInputXMLParser, XMLGenerator objOutputXMLGen ) throws JTSException {

		java.sql.CallableStatement callstmt = null;
		int inErrorCode = 0;
		String strErrDesc = null;
		StringBuffer strBuff = null;
		int rtnValue = 0;
	  
		try {
	             
			SQLException Se = null;
			String strCabName 		= null;
			java.sql.ResultSet resultSet = null;

			strCabName = objInputXMLParser.getValueOf("CabinetName");
			callstmt = connectionObj.prepareCall("exec SQLGetVolumeInfo ?,?");
			// Both indexes must parse as Java shorts (-32768 to 32767). Text such as "abc" or
			// "40000" throws NumberFormatException, which becomes code -1012 with no description.
			callstmt.setShort(1, Short.parseShort( objInputXMLParser.getValueOf("VolumeIndex")));
			callstmt.setShort(2, Short.parseShort( objInputXMLParser.getValueOf("SiteIndex")));
			resultSet = null;
			// The cabinet name is used only to look up this query timeout, which JDBC takes in
			// seconds.
			callstmt.setQueryTimeout(ServerProperty.getReference( ).getQueryTimeout(strCabName));
			callstmt.execute();
			resultSet = callstmt.getResultSet();

			strBuff = new StringBuffer(500);
			strBuff.append(objOutputXMLGen.createOutputFile("NGOISGetVolumeInfo"));

			// Column 1 of the first row is the procedure's status. When there is no row, rtnValue
			// stays 0 and no Status element is written.
			if ( resultSet != null && resultSet.next() ) {
					rtnValue = resultSet.getInt(1);
					strBuff.append(objOutputXMLGen.writeValueOf("Status",String.valueOf(rtnValue)));
			}

			// A nonzero status such as -50 adds the text JTSDBError gives for that code, and the
			// volume fields below are still written after it.
			if(rtnValue != 0 ) {
							strBuff.append(objOutputXMLGen.writeValueOf("Error",JTSDBError.getMessage(rtnValue)));
			}

		    String strDefVolumePath;
		    // wasNull reports on the column read last, so it has to follow this getString
		    // directly; a SQL NULL path becomes an empty element instead of being trimmed.
		    strDefVolumePath = resultSet.getString(2);
		    strBuff.append(objOutputXMLGen.writeValueOf("DefVolumePath",resultSet.wasNull()?"":strDefVolumePath.trim()));

		    strBuff.append(objOutputXMLGen.writeValueOf("CurrentVolumeBlock",String.valueOf(resultSet.getInt(3))));

		    String strSiteAddress;
		    strSiteAddress = resultSet.getString(4);
		    strBuff.append(objOutputXMLGen.writeValueOf("SiteAddress",resultSet.wasNull()?"":strSiteAddress.trim()));

		    strBuff.append(objOutputXMLGen.writeValueOf("PortId",String.valueOf(resultSet.getShort(5))));

			strBuff.append(objOutputXMLGen.closeOutputFile("NGOISGetVolumeInfo"));

		} catch (SQLException Se) {
			ErrorLogger.getError(Se);
			inErrorCode = -1003;
			strErrDesc= Se.getMessage( );
		} catch (NumberFormatException nfe ) {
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
	    } finally {
			// Closing the statement runs on success and on failure alike. A close error is
			// swallowed so that the error code already recorded is the one rethrown.
			try {
					if ( callstmt != null )
					{
						callstmt.close();
						callstmt = null;
					}
			} catch (SQLException Se) {}
			// The return below is reached only when no catch block set a code.
			if ( inErrorCode != 0 )
			{
				throw new JTSException(inErrorCode,strErrDesc);
			}
		}
		return strBuff.toString();
	}
}
