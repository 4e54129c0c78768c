/*
 * Registers a site by passing its address, port and name to SQLRegisterSite. It then writes the
 * returned status and the new SiteId from the first returned row into an NGOISRegisterSite XML
 * document, adding an Error element with JTSDBError's message for a non-zero status. Failures are
 * logged, mapped to numeric codes and thrown as a JTSException after the statement is closed.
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

public class NGOISRegisterSite extends NGOServerInterface
		{
	/**
	 * No constructor is declared, so instances come from the implicit no-argument one.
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
			
           	// Three positional parameters: 1 address, 2 port, 3 name.
           	sp = con.prepareCall("exec SQLRegisterSite ?,?,?");

           	String strTempVal = objXMLParser.getValueOf("SiteAddress");
			// single-character values are padded with a trailing space
			if (strTempVal.equals(""))
			{
				// An empty address is bound as SQL NULL of type CHAR, and the site name below
				// follows the same rule.
				sp.setNull(1, java.sql.Types.CHAR);
			}
			else if (strTempVal.length() != 1) 
			{
				sp.setString(1,strTempVal);
			} 
			else 
			{
				sp.setString(1,strTempVal + " ");
			}
			
           	// The port is parsed as a short, so the value has to lie between -32768 and 32767.
           	sp.setShort(2,Short.parseShort(objXMLParser.getValueOf("PortId")));
		
			strTempVal = objXMLParser.getValueOf("SiteName");
		
			if (strTempVal.equals("")) 
			{
				sp.setNull(3, java.sql.Types.CHAR);
			}
			else if (strTempVal.length() != 1) 
			{
				sp.setString(3,strTempVal);
			}
			else
			{
				sp.setString(3,strTempVal + " ");
			}
			
			message_text = null;
           	
			sp.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
           	sp.execute();
			
           	rs = sp.getResultSet();
			strOutputXml = new StringBuffer(500);
			strOutputXml.append(objXMLGenerator.createOutputFile("NGOISRegisterSite"));	
			
			if (rs != null)
			{				
				if (rs.next())
				{
					// Column 1 of the row holds the status and column 2 the site id, both read
					// from this one row.
					status = rs.getInt(1);
					strOutputXml.append(objXMLGenerator.writeValueOf("Status",String.valueOf(status)));
				}
			}
         	
			
			if ( status != 0 )
				strOutputXml.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));			
			
			// SiteId is appended after any Error element and whatever the status value is, taken
			// from column 2 of the row the cursor moved to above.
			strOutputXml.append(objXMLGenerator.writeValueOf("SiteId",String.valueOf(rs.getShort(2))));	
			strOutputXml.append(objXMLGenerator.closeOutputFile("NGOISRegisterSite"));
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
 
 			// Thrown after the statement is closed, so a failure reaches the caller as a
 			// JTSException with the mapped code.
 			if (message_code != 0) 
				throw new JTSException(message_code, message_text);
 		}
 
		return strOutputXml.toString();
 	}
}
