/*
 * Reports how a volume is replicated by calling ISOraReportPkg.DBGetVolumeReplicationStatus with
 * the parsed VolumeIndex. The scalar outputs give the preferred site, a document count and the
 * number of replication sites, and they are written after Status and an optional Error. When the
 * status is 0, the cursor in out parameter 5 is walked, and each row becomes an ISReplicate
 * element holding SiteId and DocsReplicated. Caught exceptions and errors are logged, the
 * statement is closed, and a JTSException with a category code is thrown instead of the XML.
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
 Reports the replication status of a volume: its preferred site and the documents replicated per site.
 */

public class NGOISGetVolumeReplicationStatus extends NGOServerInterface {
	public String
	 execute(Connection inetConnection,XMLParser inobjXMLParser,XMLGenerator inobjXMLGenerator) throws JTSException
	{
		int injErrorCode = 0 ;
		String jstrErrorText	= null;
		StringBuffer jstrbOutputXmlStr = null;
		CallableStatement cs            = null;
		// Holds the cursor read from out parameter 5; it is closed after its last row.
		ResultSet rs1		     = null;
		try
        {
			int jnStatus = 0;
			int jnNoOfReplicateDocs = 0;
			int jnNoOfSitesForVolume = 0;
			// Reused three ways: first as the input volume index, then as the preferred site, then
			// as each row's site id.
			short jsVolIndex = 0;
			String cabinetName = inobjXMLParser.getValueOf("CabinetName");
			cs = inetConnection.prepareCall("{call ISOraReportPkg.DBGetVolumeReplicationStatus(?,?,?,?,?,?)}");
			// A missing or non-numeric VolumeIndex throws NumberFormatException here, reported as
			// -1012.
			jsVolIndex = Short.parseShort(inobjXMLParser.getValueOf("VolumeIndex"));
			cs.setShort(1,jsVolIndex);
			cs.registerOutParameter(2,java.sql.Types.SMALLINT);
			cs.registerOutParameter(3,Types.INTEGER);
			cs.registerOutParameter(4,Types.INTEGER);
			// OracleTypes.CURSOR is the Oracle driver's type for a REF CURSOR out parameter, so
			// getObject(5) later yields a ResultSet; this needs the Oracle JDBC driver.
			cs.registerOutParameter(5,oracle.jdbc.OracleTypes.CURSOR);
			cs.registerOutParameter(6,Types.INTEGER);
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();
			
            jstrbOutputXmlStr 	= new StringBuffer( 500 ) ;

            jstrbOutputXmlStr.append (inobjXMLGenerator.createOutputFile("NGOISGetVolumeReplicationStatus"));

			jnStatus = cs.getInt(6);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Status",String.valueOf(jnStatus)));
			if(jnStatus != 0)
				jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(jnStatus)));

            // These scalar values are written whatever the status is, and a SQL NULL reads as 0.
            jsVolIndex = cs.getShort(2);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("VolPrefSite",String.valueOf(jsVolIndex)));
			jnNoOfReplicateDocs = cs.getInt(3);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("NoOfDocsOnPrefSite",String.valueOf(jnNoOfReplicateDocs)));
			jnNoOfSitesForVolume = cs.getInt(4);
			jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("NoOfReplicationSite",String.valueOf(jnNoOfSitesForVolume)));
			// The cursor is read only on success; on a nonzero status the response ends after
			// NoOfReplicationSite.
			if (jnStatus == 0)
			{
				rs1 = (ResultSet)cs.getObject(5);

	 			// A null cursor produces no ISReplicate elements and no error.
	 			if (rs1 != null)
 				{
					while(rs1.next())
					{
			 			// The element tags are appended as literal text; for example, rows (1,
			 			// 120) and (3, 95) give two ISReplicate elements with SiteId 1 and
			 			// DocsReplicated 120, then SiteId 3 and DocsReplicated 95.
			 			jstrbOutputXmlStr.append("<ISReplicate>\n");
				    	jsVolIndex = rs1.getShort(1);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("SiteId",String.valueOf(jsVolIndex)));
				    	jnNoOfReplicateDocs = rs1.getInt(2);
						jstrbOutputXmlStr.append(inobjXMLGenerator.writeValueOf("DocsReplicated",String.valueOf(jnNoOfReplicateDocs)));
			 			jstrbOutputXmlStr.append("</ISReplicate>\n");
					}
		            // Reached only after the last row has been read.
		            rs1.close();
	                rs1 = null;
				}
			}
			jstrbOutputXmlStr.append(inobjXMLGenerator.closeOutputFile("NGOISGetVolumeReplicationStatus"));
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
				// Only the statement is closed here, and a failure to close it is ignored so the
				// recorded error code survives.
				if (cs != null) {cs.close(); cs = null;}
			}catch(SQLException sqex){}
			
			if ( injErrorCode != 0 )
			{
				throw new JTSException( injErrorCode,jstrErrorText );
			}
		}
		// Returned only when no catch ran.
		return jstrbOutputXmlStr.toString();
	}
}
