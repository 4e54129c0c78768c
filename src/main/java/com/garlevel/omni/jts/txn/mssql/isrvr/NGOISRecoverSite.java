/*
 * Sends a site id, address, port and name to SQLRecoverSite and returns an NGOISRecoverSite XML
 * document holding the status from the first returned row. When that status is non-zero, it also
 * adds an Error element with the message JTSDBError maps it to. Failures are logged and mapped to
 * numeric codes, and the statement is closed. Only then is a JTSException thrown, so the caller
 * receives either the XML or the exception.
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

public class NGOISRecoverSite extends NGOServerInterface
{
	public NGOISRecoverSite()
	{}
	public String execute (Connection con,XMLParser objXMLParser, XMLGenerator objXMLGenerator) throws JTSException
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
 
			// Four positional parameters: 1 site id, 2 address, 3 port, 4 name; the bindings below
			// must keep that order.
			sp = con.prepareCall("exec SQLRecoverSite ?,?,?,?");
			
           	sp.setShort(1,Short.parseShort(objXMLParser.getValueOf("SiteId")));			
			
			String strTempVal = objXMLParser.getValueOf("SiteAddress");
 
			// single-character values are padded with a trailing space
			if ( strTempVal.equals("") )
			{
				// An empty address is bound as SQL NULL of type CHAR, while a longer value such as
				// "host01" is passed unchanged.
				sp.setNull(2, java.sql.Types.CHAR);
			}
			else if ( strTempVal.length() != 1 )
			{
				sp.setString(2, strTempVal );
			}
			else
			{
				sp.setString(2, strTempVal + " ");
			}
			
           	// The port must fit in a short, so "65535" throws NumberFormatException and ends as
           	// code -1012 with no message text.
           	sp.setShort(3,Short.parseShort(objXMLParser.getValueOf("PortId")));			
			
			strTempVal = objXMLParser.getValueOf("SiteName");
 
			if ( strTempVal.equals("") )
			{
				sp.setNull(4, java.sql.Types.CHAR);
			}
			else if ( strTempVal.length() != 1 )
			{
				sp.setString(4, strTempVal );
			}
			else
			{
				sp.setString(4, strTempVal + " ");
			}
			
			message_text = null;
			
			sp.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
           	sp.execute();
 
			
           	// status is read from the result set
           	rs = sp.getResultSet();
			strOutputXml = new StringBuffer(500);
			strOutputXml.append(objXMLGenerator.createOutputFile("NGOISRecoverSite"))	;
			
			if ( rs!= null)
			{
				if (rs.next())
				{
					// Only the first row is read, and any further rows are ignored.
					status = rs.getInt(1);
					strOutputXml.append(objXMLGenerator.writeValueOf("Status",String.valueOf(status)));
				}
			}
			
			// A zero status adds no Error element, and a missing or empty result set leaves status
			// at 0 as well.
			if ( status != 0 )
				strOutputXml.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
 
			strOutputXml.append(objXMLGenerator.closeOutputFile("NGOISRecoverSite"))	;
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
			// A NullPointerException anywhere in the try block is reported as -1001 with no
			// message text.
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
 
			// The exception is raised only after the statement is closed, so cleanup happens on
			// both the success and the failure path.
			if (message_code!= 0)
				throw new JTSException(message_code, message_text);
 		}
 
		return strOutputXml.toString();
 	}
}
