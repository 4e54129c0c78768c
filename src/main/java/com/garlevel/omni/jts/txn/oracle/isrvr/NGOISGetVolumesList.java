/*
 * Lists volumes through ISOraReportPkg.DBGetVolumesList, which takes no inputs and returns a
 * volume count, a cursor and a status. execute writes Status, an optional Error and NoOfVolumes.
 * Only when the status is 0 and the count is positive does it wrap the cursor's rows in a Volumes
 * element, one Volume element per row. Null text columns are handed to the generator as null,
 * except ReplicateType, which becomes an empty string. Caught exceptions and errors are logged,
 * the statement is closed, and a JTSException with a category code is thrown.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/*
 Lists all volumes with their details.
 */

public class NGOISGetVolumesList extends NGOServerInterface {
	public String
	 execute(Connection inetConnection,XMLParser inobjXMLParser,XMLGenerator inobjXMLGenerator) throws JTSException
	{
		int injErrorCode = 0 ;
		String jstrErrorText	= null;
		StringBuffer jstrbOutputXmlStr = null;
		CallableStatement cs            = null;
		ResultSet rs1		     = null;
		short   jsHomeSite      = 0;
		short   jsVolumeIndex   = 0;
		String sDefaultVolumePath = null;
		String jstrVolumeName	= null;
		String jstrSiteName     = null;
        String sReplicateType   = null;
		short sVolBlockSize = 0;
        try
        {
			int jnNoOfVolumes = 0;
			int jnStatus = 0;
			// CabinetName is read only to choose the query timeout, since all three parameters are
			// outputs.
			String cabinetName = inobjXMLParser.getValueOf("CabinetName");

			cs = inetConnection.prepareCall("{call ISOraReportPkg.DBGetVolumesList(?,?,?)}");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.registerOutParameter(2, oracle.jdbc.OracleTypes.CURSOR);
			cs.registerOutParameter(3, Types.INTEGER);
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();
			
            jstrbOutputXmlStr 	= new StringBuffer( 500 ) ;
            jstrbOutputXmlStr.append (inobjXMLGenerator.createOutputFile("NGOISGetVolumesList"));
			jnStatus = cs.getInt(3);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Status",String.valueOf(jnStatus)));
			if(jnStatus != 0)
				jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(jnStatus)));
			// NoOfVolumes comes from the procedure, not from counting rows, so nothing here ties
			// it to the number of Volume elements.
			jnNoOfVolumes = cs.getInt(1);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("NoOfVolumes",String.valueOf(jnNoOfVolumes)));
			// Both conditions gate the cursor; for example, status 0 with count 0 writes no
			// Volumes element at all, not an empty one.
			if ((jnStatus == 0) && (jnNoOfVolumes > 0))
			{
				rs1 = (ResultSet)cs.getObject(2);
				if(rs1 != null)
				{
					// Once a cursor is returned the wrapper is written, even if the cursor yields
					// no rows.
					jstrbOutputXmlStr.append("<Volumes>\n");
					while(rs1.next())
					{
						jstrbOutputXmlStr.append("<Volume>\n");
						jsVolumeIndex = rs1.getShort(1);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("VolumeIndex",String.valueOf(jsVolumeIndex)));
						jsHomeSite   = rs1.getShort(2);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("HomeSite",String.valueOf(jsHomeSite)));
						jstrVolumeName = rs1.getString(3);
						// The wasNull in each ternary tests the column read just before it, and
						// trim strips the padding of CHAR values.
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("VolumeName",rs1.wasNull()?null:jstrVolumeName.trim()));
						sReplicateType = rs1.getString(4);
						// Unlike the other text columns, a NULL ReplicateType is written as ""
						// rather than null.
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("ReplicateType",rs1.wasNull()?"":sReplicateType.trim()));
						// getShort gives 0 for a NULL block size.
						sVolBlockSize = rs1.getShort(5);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("VolumeBlockSize",String.valueOf(sVolBlockSize)));
						sDefaultVolumePath = rs1.getString(6);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("DefaultVolumePath",rs1.wasNull()?null:sDefaultVolumePath.trim()));
						jstrSiteName = rs1.getString(7);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("SiteName",rs1.wasNull()?null:jstrSiteName.trim()));
						jstrbOutputXmlStr.append("</Volume>\n");
					}
					jstrbOutputXmlStr.append("</Volumes>\n");
					// Reached after the last row has been read.
					rs1.close();
					rs1 = null;
				}
			}
			jstrbOutputXmlStr.append(inobjXMLGenerator.closeOutputFile("NGOISGetVolumesList"));
        }
		 catch( SQLException sqe )
        {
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
				// Only the statement is closed, and a close failure is ignored so it cannot mask
				// the error code.
				if (cs != null) {cs.close(); cs = null;}
			}catch(SQLException sqex){}
			
			if ( injErrorCode != 0 )
			{
				throw new JTSException( injErrorCode,jstrErrorText );
			}
		}
		// Returned only when no catch block ran.
		return jstrbOutputXmlStr.toString();
	}
}
