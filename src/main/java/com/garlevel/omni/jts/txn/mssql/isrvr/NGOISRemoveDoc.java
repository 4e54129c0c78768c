/*
 * Removes a document by passing volume, client site, document index and two block values to
 * SQLRemoveDoc. Unlike its sibling operations, it reads the status from an integer output
 * parameter instead of a result set. It writes that status, plus an Error element from JTSDBError
 * when the status is non-zero, into an NGOISRemoveDoc XML document. Failures are logged, mapped to
 * numeric codes and thrown as a JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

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

public class NGOISRemoveDoc extends NGOServerInterface
		{
	public NGOISRemoveDoc()
	{}
	public String execute (Connection con, XMLParser objXMLParser, XMLGenerator objXMLGenerator) throws JTSException
 	{
 		CallableStatement sp = null;
 		int message_code = 0;
 		String message_text = null;
 		StringBuffer strOutputXml = null;	
 		try 
		{
			int status = 0; 
           	String cabinetName = objXMLParser.getValueOf("CabinetName");
			
           	// Parameters 1 to 5 are inputs (volume index, client site, document index,
           	// block-created value, block id), and parameter 6 is the status output.
           	sp = con.prepareCall("exec SQLRemoveDoc ?,?,?,?,?,?");

           	sp.setShort(1,Short.parseShort(objXMLParser.getValueOf("VolumeIndex")));
			// ClientSite is parsed as a short, while the three values that follow are parsed as
			// ints.
			sp.setShort(2,Short.parseShort(objXMLParser.getValueOf("ClientSite")));

			sp.setInt(3,Integer.parseInt(objXMLParser.getValueOf("DocumentIndex")));	
			sp.setInt(4,Integer.parseInt(objXMLParser.getValueOf("VolBlockCreated")));
			sp.setInt(5,Integer.parseInt(objXMLParser.getValueOf("VolBlockId")));
			
			message_text = null;
			// status comes back in output parameter 6
			sp.registerOutParameter(6,java.sql.Types.INTEGER);

			sp.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
           	// The output parameter is registered before this call, and getInt(6) can only read it
           	// after execute has returned.
           	sp.execute();

           	status = sp.getInt(6);
			strOutputXml = new StringBuffer(500);
			strOutputXml.append(objXMLGenerator.createOutputFile("NGOISRemoveDoc"));
			
			// Status is written even when it is 0, because no result-set check can skip it here.
			strOutputXml.append(objXMLGenerator.writeValueOf("Status",String.valueOf(status)));	
			
			if ( status != 0 )		
				strOutputXml.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));			
			 
			strOutputXml.append(objXMLGenerator.closeOutputFile("NGOISRemoveDoc"));			
 		}
 		catch (SQLException sqlExc)
 		{
 			ErrorLogger.getError(sqlExc);
 			message_code = -1003;
 			message_text = sqlExc.getMessage();
 		}
		catch (NumberFormatException nbExc)
		{
			ErrorLogger.getError(nbExc);
			message_code = -1012;
		}
		catch (NullPointerException nbExc)
		{
			ErrorLogger.getError(nbExc);
			message_code = -1001;
		}
 		catch (Exception e)
 		{
 			ErrorLogger.getError(e);
			message_code = -1000;
 			message_text = e.toString();
 		}
 		catch (Error err)
		{
 			ErrorLogger.getError(err);
			message_code = -1000;
 			message_text = err.toString();
 		}
 		finally
 		{
 			try
 			{
 				if (sp != null)
				{
 					sp.close();
					sp = null;
				}
 			}
 			catch (SQLException sqlExc)
 			{}
 
 			// Raised only after the statement is closed, so the output parameter is never read
 			// from a closed statement on the success path.
 			if (message_code != 0) 
				throw new JTSException(message_code, message_text);
 		}
 
		return strOutputXml.toString();
		}
}
