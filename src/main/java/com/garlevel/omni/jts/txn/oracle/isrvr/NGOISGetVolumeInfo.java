/*
 * Fetches one volume's settings on one site through ISOraReportPkg.DBGetVolumeInfo and renders
 * them as XML. execute parses VolumeIndex and SiteIndex as shorts and binds them as inputs 1 and
 * 2. It runs the call with the cabinet's query timeout, then writes Status, an optional Error,
 * DefVolumePath, CurrentVolumeBlock, SiteAddress and PortId, in that order. Text outputs are
 * trimmed, and a SQL NULL is handed to the generator as null. Caught exceptions and errors are
 * logged, the statement is closed, and a JTSException with a category code is thrown in place of
 * the XML.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/*
 Returns the default path, current block, site address and port of a volume on a site.
 */

public class NGOISGetVolumeInfo extends NGOServerInterface {
	public String
	 execute(Connection inetConnection,XMLParser inobjXMLParser,XMLGenerator inobjXMLGenerator) throws JTSException
	{
		// Zero means success; any catch block sets a negative code that the finally block turns
		// into a JTSException.
		int injErrorCode = 0 ;
		String jstrErrorText	= null;
		StringBuffer jstrbOutputXmlStr = null;
		CallableStatement cs            = null;
		short   jsPortId   = 0;
		String jstrValue	= null;

        try
        {
			int jnCurrentVolumeBlock = 0;
			int jnStatus = 0;
			String cabinetName = inobjXMLParser.getValueOf("CabinetName");
			
			cs = inetConnection.prepareCall("{call ISOraReportPkg.DBGetVolumeInfo(?,?,?,?,?,?,?,?)}");

			// Short.parseShort rejects text outside -32768..32767, non-numeric text or null; for
			// example "40000" throws NumberFormatException before any database call, and it is
			// reported as -1012.
			cs.setShort(1,Short.parseShort(inobjXMLParser.getValueOf("VolumeIndex")));
			cs.setShort(2,Short.parseShort(inobjXMLParser.getValueOf("SiteIndex")));
			// Outputs 3 and 5 are CHAR text (default path and site address), 4 is the current
			// block, 6 the port and 8 the status.
			cs.registerOutParameter(3,java.sql.Types.CHAR);
			cs.registerOutParameter(4,Types.INTEGER);
			cs.registerOutParameter(5,java.sql.Types.CHAR);
			cs.registerOutParameter(6,java.sql.Types.SMALLINT);
			cs.registerOutParameter(7,java.sql.Types.SMALLINT);
			cs.registerOutParameter(8,Types.INTEGER);
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();
			
            jstrbOutputXmlStr 	= new StringBuffer( 500 ) ;

            jstrbOutputXmlStr.append (inobjXMLGenerator.createOutputFile("NGOISGetVolumeInfo"));

			// The remaining outputs are read and written whatever the status is.
			jnStatus = cs.getInt(8);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Status",String.valueOf(jnStatus)));
			if(jnStatus != 0)
				jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(jnStatus)));
			// wasNull refers to the last get call, so it must come straight after each getString.
			jstrValue = cs.getString(3);
			// CHAR values come back blank-padded, so trim removes trailing spaces; a NULL is
			// passed as null, and the generator decides how that is written.
			if (cs.wasNull())
				jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("DefVolumePath",null));
			else
				jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("DefVolumePath",jstrValue.trim()));
			// getInt returns 0 for a SQL NULL, so a NULL block number reads the same as block 0.
			jnCurrentVolumeBlock = cs.getInt(4);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("CurrentVolumeBlock",String.valueOf(jnCurrentVolumeBlock)));
			jstrValue = cs.getString(5);
			if (cs.wasNull())
				jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("SiteAddress",null));
			else
				jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("SiteAddress",jstrValue.trim()));
			// The port likewise reads as 0 when it is NULL.
			jsPortId = cs.getShort(6);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("PortId",String.valueOf(jsPortId)));
			jstrbOutputXmlStr.append(inobjXMLGenerator.closeOutputFile("NGOISGetVolumeInfo"));
        }
		 catch( SQLException sqe )
        {
			// Each failure type maps to its own code: -1003 for SQL, -1012 for a bad number, -1001
			// for a null value and -1000 for anything else.
			ErrorLogger.getError(sqe);
			injErrorCode = -1003;
			jstrErrorText	= sqe.getMessage();
        }
         catch( NumberFormatException ne )
        {
            ErrorLogger.getError(ne);
			injErrorCode = -1012;
        }
       catch( NullPointerException npe )
        {
	        ErrorLogger.getError(npe);
            injErrorCode = -1001;
        }
        catch( Exception exception )
        {
	        ErrorLogger.getError(exception);
	        injErrorCode = -1000;
	        jstrErrorText = exception.toString();
        }
		catch( Error error )
        {
	        ErrorLogger.getError(error);
	        injErrorCode = -1000;
	        jstrErrorText = error.toString();
        }
		finally
		{
			try{
				// A close failure is ignored so that the original error code is the one thrown.
				if (cs != null) {cs.close(); cs = null;}
			}catch(SQLException sqex){}
			
			if ( injErrorCode != 0 )
			{
				throw new JTSException( injErrorCode,jstrErrorText );
			}
		}
		// Only reached after the try block completed, so the buffer is never null here.
		return jstrbOutputXmlStr.toString();
	}
}
