/*
 * Calls PRTUpdateConnection with this server's host name and an integer Duration from the input
 * XML, and answers with a fixed Status of 0 once the call returns. The procedure has no out
 * parameters, so success means only that no exception occurred. Every failure is logged, mapped to
 * a JTS error code and rethrown from finally with the prefix "NGOUpdateConnection : ".
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Class : <code>NGOUpdateConnection</code>
 * Handles : UpdateConnection
 */
public class NGOUpdateConnection extends NGOServerInterface 
{
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException 
	{
	   int errorCode = 0; 						// JTS Error Code
	   String 	errorDescription 			= null;		// JTS Error Description 
	   CallableStatement callableStatement = null; 
	   StringBuffer outputXML 				= null;		// Output XML 

	   try
	   {
		  // Read the duration from the input XML
		  String duration							=   parser.getValueOf("Duration");
		  /*-------------------------------------------------------
		    Create Callable Statement
		    -------------------------------------------------------*/
		  // Prepare the stored procedure call to update the connection
		   callableStatement = con.prepareCall("{call PRTUpdateConnection(?,?)}");
		   callableStatement.setString(1,DatabaseTransactionServer.hostName);
		   // Duration is trimmed before parsing, so " 15 " becomes 15. An empty value raises
		   // NumberFormatException (-1012), and a null value fails on trim and is reported as
		   // -1001.
		   callableStatement.setInt(2, Integer.parseInt(duration.trim()));
		   String cabinetName = parser.getValueOf("CabinetName", "", false);
		   callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
	      
		  callableStatement.execute();
				
		  outputXML = new StringBuffer(500);
		
		  //prepare the output XML
		  outputXML.append(generator.createOutputFile("NGOUpdateConnection"));			
		  outputXML.append(generator.writeValueOf("Status",String.valueOf(0)));
		  outputXML.append(generator.closeOutputFile("NGOUpdateConnection"));
	   }
	   catch (JTSException jtse)
	   {
		   throw jtse;
	   }
	   catch (SQLException sqle) 
	   {
			DatabaseTransactionServer.errorlog.debug("", sqle);	
			errorCode = -1003;
			// Here the raw driver message is used, with no SQLState lookup as in the other
			// handlers.
			errorDescription = sqle.getMessage();
	   }
	   catch (NumberFormatException nfe)		// This error occurs if any input data is not in proper format
       {
		   DatabaseTransactionServer.errorlog.debug("", nfe);
		   errorCode = -1012;			// Set the error code
       }	
		catch (NullPointerException npe) 
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			errorCode = -1001;
		}		
	   catch (Exception e) 
	   {
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			errorDescription = e.toString();
	   }
	   catch (Error er) 
	   {
			DatabaseTransactionServer.errorlog.debug("", er);
			errorCode = -1000;
			errorDescription = er.toString();
	   }
	   finally
	   {
		   // Free the allocated resources
		   try
		   {
				if (callableStatement != null) 
					callableStatement.close();
		   }
		   catch (Exception e)
		   {
		   }
		   // Concatenating a null description yields the text "null", so -1012 and -1001 arrive as
		   // "NGOUpdateConnection : null".
		   if (errorCode != 0)
		   {
			   if ((errorCode == -1003))	// SQL Error
				throw new JTSException(errorCode, "NGOUpdateConnection : " + errorDescription);
			   else
				   throw new JTSException(errorCode, "NGOUpdateConnection : " + errorDescription);
		   }
	   }
	   return outputXML.toString(); 
	}
}
