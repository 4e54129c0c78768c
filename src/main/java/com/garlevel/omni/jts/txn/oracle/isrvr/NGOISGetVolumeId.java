/*
 * Looks up a volume's index by its name through the stored procedure ISOraReportPkg.DBGetVolumeId
 * and returns the result as XML. execute binds the requested VolumeName as the only input and runs
 * the call with the cabinet's query timeout. It then writes Status, an Error text when the status
 * is nonzero, and VolumeIndex between the generator's opening and closing tags. Caught exceptions
 * and errors are logged, the statement is closed, and a JTSException with a category code is
 * thrown instead of returning XML.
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
 Returns the index of the volume with the given name.
 */

public class NGOISGetVolumeId extends NGOServerInterface {
	public String
	 execute(Connection inetConnection,XMLParser inobjXMLParser,XMLGenerator inobjXMLGenerator) throws JTSException
	{
		// Stays 0 on success; each catch branch sets it, and the finally block throws only when it
		// is nonzero.
		int injErrorCode = 0 ;
		String jstrErrorText	= null;
		StringBuffer jstrbOutputXmlStr = null;
		CallableStatement cs            = null;
		short   jsVolumeIndex   = 0;

        try
        {
        	Object jobjValue = null;
			int jnStatus = 0;
			// CabinetName is used only to pick the query timeout and is never passed to the
			// procedure.
			String cabinetName = inobjXMLParser.getValueOf("CabinetName");
			
			cs = inetConnection.prepareCall("{call ISOraReportPkg.DBGetVolumeId(?,?,?)}");
			jobjValue = inobjXMLParser.getValueOf("VolumeName");
			// An empty VolumeName is sent as SQL NULL rather than as an empty string; if
			// getValueOf returns null, the equals call throws NullPointerException, which becomes
			// code -1001.
			if(((String)jobjValue).equals(""))
				cs.setNull(1,java.sql.Types.CHAR);
			else
				cs.setString(1,(String)jobjValue);

			// Out parameter 2 carries the index as SMALLINT and parameter 3 the status as INTEGER.
			cs.registerOutParameter(2,java.sql.Types.SMALLINT);
			cs.registerOutParameter(3,Types.INTEGER);
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();
			

            jstrbOutputXmlStr 	= new StringBuffer( 500 ) ;

            jstrbOutputXmlStr.append (inobjXMLGenerator.createOutputFile("NGOISGetVolumeId"));

			jnStatus = cs.getInt(3);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Status",String.valueOf(jnStatus)));

			if(jnStatus != 0)
				jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(jnStatus)));

			// The index is read and written even when the status is nonzero, so Status has to be
			// checked before VolumeIndex is used.
			jsVolumeIndex = cs.getShort(2);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("VolumeIndex",String.valueOf(jsVolumeIndex)));
			jstrbOutputXmlStr.append(inobjXMLGenerator.closeOutputFile("NGOISGetVolumeId"));
        }
		 catch( SQLException sqe )
        {
			// Database failures map to -1003 and keep the driver's message, while
			// NumberFormatException (-1012) and NullPointerException (-1001) carry no text; the
			// narrower catches must stay ahead of the Exception clause.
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
				// Closing in finally releases the statement on both paths, and a failing close is
				// swallowed so it cannot replace the error code.
				if (cs != null) {cs.close(); cs = null;}
			}catch(SQLException sqex){}
			
			if ( injErrorCode != 0 )
			{
				throw new JTSException( injErrorCode,jstrErrorText );
			}
		}
		// Reached only when no catch ran, so the buffer was assigned in the try block.
		return jstrbOutputXmlStr.toString();
	}
}
