/*
 * Reads volume, site, block and two document-string fields from the parsed request and passes them
 * as the six parameters of SQLRecoverDoc. It then builds an NGOISRecoverDoc XML reply that holds
 * the first column of the first returned row as Status. A non-zero status also adds an Error
 * element with the text JTSDBError gives for it. Each failure is logged and turned into a numeric
 * code in its catch block. The statement is closed before that code is thrown as a JTSException
 * from the finally block, so the caller gets either the XML string or the exception.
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
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISRecoverDoc extends NGOServerInterface
		{
	public NGOISRecoverDoc()
	{
	}
	/**
	 * Parameters are positional, 1 to 6, in the order of the call text; any change to that text
	 * must keep each set call on the same index.
	 */
	public String execute (Connection con, XMLParser objXMLParser, XMLGenerator objXMLGenerator) throws JTSException
	{
 		CallableStatement sp = null;
 		int message_code = 0;
 		String message_text = null;
 		StringBuffer strOutputXml = null;	 
 		try
 		{
			int status = 0;
			ResultSet rs = null;
           	String cabinetName = objXMLParser.getValueOf("CabinetName");
			
           	sp = con.prepareCall("exec SQLRecoverDoc ?,?,?,?,?,?");

           	// Non-numeric or out-of-range text, e.g. "40000" for a short, ends as code -1012 with
           	// no message text.
           	sp.setShort(1,Short.parseShort(objXMLParser.getValueOf("VolumeIndex")));
			// Short.parseShort only accepts -32768 to 32767, so a site id such as "70000" fails
			// here in the same way.
			sp.setShort(2,Short.parseShort(objXMLParser.getValueOf("PreferredSiteId")));
			sp.setShort(3,Short.parseShort(objXMLParser.getValueOf("SiteId")));
			sp.setInt(4,Integer.parseInt(objXMLParser.getValueOf("VolBlockId")));
		
			String strTempVal = objXMLParser.getValueOf("DocumentString1");
		
			// single-character values are padded with a trailing space
			if (strTempVal.equals(""))
			{
				// An empty field is sent as a SQL NULL of type CHAR, not as an empty string.
				sp.setNull(5, java.sql.Types.CHAR);
            }
			else if (strTempVal.length() != 1)
			{
				sp.setString(5, strTempVal);
			} 
			else 
			{
				sp.setString(5,strTempVal + " ");
			}
		
			strTempVal = objXMLParser.getValueOf("DocumentString2");
			
			if (strTempVal.equals(""))
			{
				sp.setNull(6, java.sql.Types.CHAR);
			}
			else if (strTempVal.length() != 1) 
			{
				sp.setString(6,strTempVal);
			}
			else
			{
				sp.setString(6,strTempVal + " ");
			}			
			
			message_text = null;

			// The timeout comes from the server settings for the cabinet named in the request, and
			// it has to be set before execute to take effect.
			sp.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
           	sp.execute();

           	rs = sp.getResultSet();
			strOutputXml = new StringBuffer(500);
			strOutputXml.append(objXMLGenerator.createOutputFile("NGOISRecoverDoc"));
			
			// If there is no result set, or it has no rows, status stays 0, so the reply has
			// neither a Status nor an Error element.
			if (rs != null)
				if (rs.next())
				{
					status = rs.getInt(1);
					strOutputXml.append(objXMLGenerator.writeValueOf("Status",String.valueOf(status)));
				}	
		
			if ( status != 0 )
				strOutputXml.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status))); 
			
			strOutputXml.append(objXMLGenerator.closeOutputFile("NGOISRecoverDoc"));		
 		}
 		catch (SQLException sqlExc)
 		{
 			// Driver failures become code -1003 and keep the driver's message as the text.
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
 
 			// This runs after the close attempt, whose own SQLException is swallowed above, so a
 			// failed close never hides the code chosen in the catch blocks.
 			if (message_code != 0)
				throw new JTSException(message_code, message_text);
 		}
		return strOutputXml.toString();
 	}
}
