/*
 * Lists the volumes for a client site through ISOraReportPkg.DBGetVolumesInfoForSite, which takes
 * the site as a short and returns a cursor plus a status. After Status and an optional Error, each
 * cursor row is written as a Fragment element holding VolumeIndex, VolumeName, VolumeBlockSize,
 * CurrVolBlock and DefaultVolumePath, but only when the status is 0. The method counts these rows
 * itself and writes TotalNoOfRecords before the closing tag. Caught exceptions and errors are
 * logged, the statement is closed, and a JTSException with a category code is thrown.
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
 Lists the volumes available to the given client site.
 */

public class NGOISGetVolumesInfoForSite extends NGOServerInterface {
	public String
	 execute(Connection inetConnection,XMLParser inobjXMLParser,XMLGenerator inobjXMLGenerator) throws JTSException
	{
		CallableStatement cs = null ;
		int injErrorCode = 0 ;
		String jstrErrorText	= null;
		StringBuffer jstrbOutputXmlStr = null;
		// The row count is kept as a short, so it holds up to 32767; one more row would wrap it to
		// -32768.
		short jsTotalNoOfRecords = 0;
        short sVolNo               = 0;
        short sVolBlockSize        = 0;
        int sCurVolBlock        = 0;
        String sDefaultVolumePath = null;
		// The cursor from out parameter 2, closed after its last row.
		ResultSet rs1		     = null;
		
		try
		{
			int jnStatus = 0;
			String cabinetName = inobjXMLParser.getValueOf("CabinetName");
			cs = inetConnection.prepareCall("{call ISOraReportPkg.DBGetVolumesInfoForSite(?,?,?)}");
			// A missing or non-numeric ClientSite throws NumberFormatException before the call
			// runs, reported as -1012.
			cs.setShort(1,Short.parseShort(inobjXMLParser.getValueOf("ClientSite")));
			cs.registerOutParameter(2,oracle.jdbc.OracleTypes.CURSOR);
			cs.registerOutParameter(3,Types.INTEGER);
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();
			jstrbOutputXmlStr 	= new StringBuffer( 500 ) ;

            jstrbOutputXmlStr.append (inobjXMLGenerator.createOutputFile("NGOISGetVolumesInfoForSite"));

			jnStatus = cs.getInt(3);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Status",String.valueOf(jnStatus)));
			if(jnStatus != 0)
				jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(jnStatus)));
			// On a nonzero status no Fragment is written and TotalNoOfRecords stays 0.
			if (jnStatus == 0)
			{
				rs1 = (ResultSet)cs.getObject(2);

				if (rs1 != null)
 				{
					while(rs1.next())
					{
						jstrbOutputXmlStr.append("\n<Fragment>\n");
						sVolNo = rs1.getShort(1);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("VolumeIndex",String.valueOf(sVolNo)));
						// sDefaultVolumePath is reused for columns 2 and 5; wasNull sits in the
						// same expression as each getString, so it tests the column just read, and
						// a NULL becomes "" here rather than null.
						sDefaultVolumePath = rs1.getString(2);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("VolumeName",rs1.wasNull()?"":sDefaultVolumePath.trim()));
						sVolBlockSize = rs1.getShort(3);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("VolumeBlockSize",String.valueOf(sVolBlockSize)));
						// getInt gives 0 for a NULL block number.
						sCurVolBlock = rs1.getInt(4);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("CurrVolBlock",String.valueOf(sCurVolBlock)));
						sDefaultVolumePath = rs1.getString(5);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("DefaultVolumePath",rs1.wasNull()?"":sDefaultVolumePath.trim()));
						jstrbOutputXmlStr.append("</Fragment>\n");
						// Counts emitted fragments; for example, three rows give TotalNoOfRecords
						// 3.
						jsTotalNoOfRecords++;
					}
					rs1.close();
					rs1 = null;
				}
			}

			// TotalNoOfRecords is written on every path, so 0 can mean an empty cursor or a failed
			// status, and Status tells them apart.
			jstrbOutputXmlStr.append("\n");
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("TotalNoOfRecords",String.valueOf(jsTotalNoOfRecords)));
			jstrbOutputXmlStr.append("\n");
			jstrbOutputXmlStr.append(inobjXMLGenerator.closeOutputFile("NGOISGetVolumesInfoForSite"));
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
				// A close failure is swallowed so that the recorded error code is the one thrown.
				if (cs != null) {cs.close(); cs = null;}
			}catch(SQLException sqex){}
			
			if ( injErrorCode != 0 )
			{
				throw new JTSException( injErrorCode,jstrErrorText );
			}
		}
		 // Only reached when every step in the try block succeeded.
		 return jstrbOutputXmlStr.toString() ;
	}
}
