/*
 * Ends a session by calling the database function PRTDisconnectCabinet with this server's host
 * name and the numeric UserDBId, then commits. It returns output XML with Status 0. Exceptions map
 * to error codes -1003, -1012, -1001 or -1000 and reach the caller as JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class NGODisconnectCabinet extends NGOServerInterface
{
	public NGODisconnectCabinet()
	{}

	public String execute(Connection pdbConnection, XMLParser pdbParser, XMLGenerator pdbGenerator)
	throws JTSException
	{
		int errorCode=0;
		String errorMessage = null;
		StringBuffer outputXmlString = null;
		PreparedStatement pstmt = null;
		try
		{
      		pdbConnection.setAutoCommit(false);
      		pstmt = pdbConnection.prepareStatement("select PRTDisconnectCabinet(?,?)");
     		pstmt.setString(1,DatabaseTransactionServer.hostName);
        	pstmt.setInt(2,Integer.parseInt(pdbParser.getValueOf("UserDBId")));
        	pstmt.execute();
        	// The commit comes before the output XML is built, so the call's effects are kept even
        	// if building the output fails.
        	pdbConnection.commit();
     		outputXmlString = new StringBuffer(500);
  			outputXmlString.append(pdbGenerator.createOutputFile("NGODisconnectCabinet"));
  			outputXmlString.append(pdbGenerator.writeValueOf("Status","0"));
  			outputXmlString.append(pdbGenerator.closeOutputFile("NGODisconnectCabinet"));
		}
		catch( SQLException sqle )
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errorCode = -1003;
			errorMessage = sqle.getMessage();
		}
		catch( NumberFormatException nfe )
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errorCode = -1012;
		}
		catch( NullPointerException npe )
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			errorCode = -1001;
		}
		catch( Exception e )
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			errorMessage = e.toString();
		}
		catch( Error er )
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			errorCode = -1000;
			errorMessage = er.toString();
		}
		finally {
			try {
				try {
					// Rollback runs on every path. After a successful commit it has nothing left
					// to undo, and the inner finally still closes the statement if rollback
					// throws.
					pdbConnection.rollback();
				} finally {
					if (pstmt != null) {
						pstmt.close();
					}
				}
			} catch (Exception e) {
				// A failure during rollback or close replaces any earlier error code with -1000.
				errorCode = -1000;
				errorMessage = e.toString();
			}
			// Without an error, the XML built in the try block is returned.
			if (errorCode != 0)
				throw (new JTSException(errorCode, errorMessage));
			else
				return outputXmlString.toString();
		}	
	}
}
