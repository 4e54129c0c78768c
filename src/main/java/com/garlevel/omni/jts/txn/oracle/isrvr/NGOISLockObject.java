/*
 * Requests a lock on a volume block through ISOraVolumePkg.DBLockObject and reports the outcome as
 * XML. execute parses SiteId, VolumeId and ProcessId as shorts and VolBlockId and UserIndex as
 * ints, and binds them as inputs 1 to 5. It then reads the status, a user index and a process id
 * from outputs 6 to 8. These are written as Status, an optional Error, LockByUser and
 * ForProcessId, in that order. Caught exceptions and errors are logged, the statement is closed,
 * and a JTSException with a category code is thrown.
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
 Locks a volume block object and reports the user and process holding the lock.
 */


public class NGOISLockObject extends NGOServerInterface
{
	public String 	execute (Connection inetConnection,XMLParser inobjXMLParser,XMLGenerator inobjXMLGenerator) throws JTSException {
    int injErrorCode = 0 ;
    String jstrErrorText	= null;
    StringBuffer jstrbOutputXmlStr = null;
	CallableStatement cs = null;
	int iLockByUser		= 0;
	short sLockForProcessId	= 0;
	try
		{

			int jnStatus = 0;
			String cabinetName = inobjXMLParser.getValueOf("CabinetName");
			cs = inetConnection.prepareCall("{call ISOraVolumePkg.DBLockObject(?,?,?,?,?,?,?,?)}");

			// Every input is parsed before the call runs; text out of range or not numeric, such
			// as "70000" for a short, throws NumberFormatException, reported as -1012, and the
			// procedure is never executed.
			cs.setShort(1,Short.parseShort(inobjXMLParser.getValueOf("SiteId")));
			cs.setShort(2,Short.parseShort(inobjXMLParser.getValueOf("VolumeId")));
            cs.setInt(3,Integer.parseInt(inobjXMLParser.getValueOf("VolBlockId")));
            cs.setInt(4,Integer.parseInt(inobjXMLParser.getValueOf("UserIndex")));
            cs.setShort(5,Short.parseShort(inobjXMLParser.getValueOf("ProcessId")));

			// Here the status is output 6, ahead of the lock holder fields, unlike the report
			// procedures where it comes last.
			cs.registerOutParameter(6,Types.INTEGER);
			cs.registerOutParameter(7,Types.INTEGER);
			cs.registerOutParameter(8,Types.SMALLINT);
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();
			
            jstrbOutputXmlStr 	= new StringBuffer( 500 ) ;
            jstrbOutputXmlStr.append (inobjXMLGenerator.createOutputFile("NGOISLockObject"));
			// LockByUser and ForProcessId are written whatever the status is.
			jnStatus = cs.getInt(6);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Status",String.valueOf(jnStatus)));
			if(jnStatus != 0)
				jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(jnStatus)));

            // getInt and getShort return 0 for a SQL NULL, so an absent holder reads as 0.
            iLockByUser = cs.getInt(7);
            jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("LockByUser",String.valueOf(iLockByUser)));
            sLockForProcessId = cs.getShort(8);
            jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("ForProcessId",String.valueOf(sLockForProcessId)));

			jstrbOutputXmlStr.append(inobjXMLGenerator.closeOutputFile("NGOISLockObject"));

        }
       	catch( SQLException sqe )
        {
			// SQL failures keep the driver's message under -1003; the narrower catches must stay
			// ahead of the Exception clause.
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
				// A close failure is swallowed so that the recorded error code is the one thrown.
				if (cs != null) {cs.close(); cs = null;}
			}catch(SQLException sqex){}
			
			if ( injErrorCode != 0 )
			{
				throw new JTSException( injErrorCode,jstrErrorText );
			}
		}
		// Reached only when the try block finished without any catch running.
		return jstrbOutputXmlStr.toString();
  }
}
