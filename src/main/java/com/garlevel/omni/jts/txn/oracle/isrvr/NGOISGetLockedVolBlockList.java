/*
 * Lists every volume block currently locked, read through the cursor returned by
 * DBGetLockedVolBlockList of ISOraReportPkg, and returns the list as a response XML string.
 * execute only uses the request for the cabinet name, which picks the query timeout. It registers
 * the single cursor output, runs the call, and writes a fixed Status of 0 followed by one
 * LockedVolumeBlock element per row and a count of rows. Any failure is logged, mapped to a
 * negative code and thrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISGetLockedVolBlockList extends NGOServerInterface
{
	// argument list for formal arguments of stored procedure
	 private static final int ARG_LOCKEDVOL			= 1;	 

	// main method
	public String execute(Connection con,XMLParser inputXmlDoc,XMLGenerator outputXmlDoc) throws JTSException
	{
		int volBlkCount = 0;

    	String cabinetName = null;

		int errcode = 0;
		String errorStr = null;
		StringBuffer strBuff = null;
		CallableStatement cs = null;

        try
        {
			//get required arguments here
			ResultSet rs = null;
			

			cabinetName = inputXmlDoc.getValueOf("CabinetName");
			cs = con.prepareCall("{call ISOraReportPkg.DBGetLockedVolBlockList(?)}");
			cs.registerOutParameter(ARG_LOCKEDVOL , oracle.jdbc.OracleTypes.CURSOR);			
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();

			strBuff = new StringBuffer(500);
			strBuff.append(outputXmlDoc.createOutputFile("NGOISGetLockedVolBlockList"));
			// The procedure has no status output, so Status is always written as 0 here and
			// failures show up only as exceptions.
			strBuff.append(outputXmlDoc.writeValueOf("Status",String.valueOf(0)));
			strBuff.append("<LockedVolumeBlocksList>\n");

			// If the procedure hands back no cursor, the list stays empty and the count below is
			// 0.
			rs=(ResultSet)cs.getObject(ARG_LOCKEDVOL);

			if(rs!=null)
			{
				while(rs.next())
				{					
					strBuff.append("<LockedVolumeBlock>\n");
					// Columns are read by position 1 to 5 as short or int; a SQL NULL in any of
					// them is written as "0".
					strBuff.append(outputXmlDoc.writeValueOf("SiteId",String.valueOf(rs.getShort(1))));															
					strBuff.append(outputXmlDoc.writeValueOf("VolumeId" ,String.valueOf(rs.getShort(2))));															
					strBuff.append(outputXmlDoc.writeValueOf("VolBlockId",String.valueOf(rs.getInt(3))));															
					strBuff.append(outputXmlDoc.writeValueOf("LockByUser",String.valueOf(rs.getInt(4))));															
					strBuff.append(outputXmlDoc.writeValueOf("ForProcessId",String.valueOf(rs.getShort(5))));															
					// Counts rows as they are written, so three rows give NoOfVolumeBlocks 3.
					volBlkCount++;
					strBuff.append("</LockedVolumeBlock>\n");
				}
				rs.close();
			}
			// The count element follows the list instead of preceding it, because it is known only
			// after the loop.
			strBuff.append("</LockedVolumeBlocksList>\n"); 
			strBuff.append(outputXmlDoc.writeValueOf("NoOfVolumeBlocks",String.valueOf(volBlkCount))); 
			strBuff.append(outputXmlDoc.closeOutputFile("NGOISGetLockedVolBlockList"));
          }// main try ends here
          // error handling code starts here
          catch(SQLException sqlError)
          {
               // Each handler logs and sets errcode for the finally block; the SQL and general
               // handlers also keep a message in errorStr.
               ErrorLogger.getError(sqlError);
               errcode = -1003;
               errorStr = sqlError.getMessage();
          }
          catch(NumberFormatException conversionError)
          {
               ErrorLogger.getError(conversionError);
               errcode = -1012;
          }
          catch(NullPointerException npe)
          {
               ErrorLogger.getError(npe);
               errcode = -1001;
          }
          catch(Exception exception)
          {
               ErrorLogger.getError(exception);
               errcode = -1000;
               errorStr = exception.toString();
          }
          catch(Error error)
          {
               ErrorLogger.getError(error);
               errcode = -1000;
               errorStr = error.toString();
          }
          // exception handling code ends here.
          // closing the resources and returning the output xml
          finally
          {
               // A failure to close the statement is ignored so it cannot replace the error code.
               try
               {
                    if (cs != null)
                    {
						cs.close();
						cs=null;
            		}
               }
               catch(SQLException se)
               {}

               // Throwing here means the return below runs only when no handler fired and strBuff
               // is complete.
               if (errcode != 0)
               {
                    throw new JTSException(errcode,errorStr);
               }
          }
          return strBuff.toString();
     }
}
