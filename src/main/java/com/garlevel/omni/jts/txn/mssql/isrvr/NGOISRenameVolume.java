/*
 * Renames a volume by passing its index and new name to SQLRenameVolume. It copies the status and
 * the volume's block, path, old name, home site, address and port from the first returned row into
 * an NGOISRenameVolume XML document. A non-zero status adds an Error element from JTSDBError.
 * Failures are logged, mapped to numeric codes and thrown as a JTSException after the statement is
 * closed.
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

public class NGOISRenameVolume extends NGOServerInterface
		{
	public NGOISRenameVolume()
	{
	}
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
			
           	// Two positional parameters: 1 volume index, 2 new volume name.
           	sp = con.prepareCall("exec SQLRenameVolume ?,?");

           	sp.setShort(1,Short.parseShort(objXMLParser.getValueOf("VolumeIndex")));
			
			String strTempVal = objXMLParser.getValueOf("NewVolumeName");

			// single-character values are padded with a trailing space
			if (strTempVal.equals(""))
			{
				// An empty new name is sent as SQL NULL of type CHAR.
				sp.setNull(2, java.sql.Types.CHAR);
			}
			else if (strTempVal.length() != 1) 
			{
				sp.setString(2, strTempVal);
			} 
			else 
			{
				sp.setString(2, strTempVal + " ");
			}
			message_text = null;

			sp.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
           	sp.execute();						

			// All of the reply data comes from the first row of this result set.
			rs = sp.getResultSet();			
			strOutputXml = new StringBuffer(500);
			strOutputXml.append(objXMLGenerator.createOutputFile("NGOISRenameVolume"));
			
			if (rs != null)
				if (rs.next())
				{
					status = rs.getInt(1);
					strOutputXml.append(objXMLGenerator.writeValueOf("Status",String.valueOf(status)));
                }
					
			if ( status != 0 )
				strOutputXml.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));							
			
			// Columns 2 to 7 of that row become, in this order, VolBlockId, VolBlockPath,
			// OldVolumeName, HomeSite, SiteAddress and PortId; the numeric columns are written
			// without a null check.
			strOutputXml.append(objXMLGenerator.writeValueOf("VolBlockId",String.valueOf(rs.getInt(2)))) ;
			
			strTempVal = rs.getString(3);
			// wasNull has to follow the getString on the same column; a NULL column becomes a
			// single space, and any other value is trimmed, so "  vol01  " becomes "vol01".
			if (rs.wasNull())
			{
				strTempVal = " ";
			}
			else
				strTempVal = strTempVal.trim();		
			
			strOutputXml.append(objXMLGenerator.writeValueOf("VolBlockPath",strTempVal));
			
			strTempVal = rs.getString(4);
			if (rs.wasNull())
			{
				strTempVal = " ";
			}
			else
				strTempVal = strTempVal.trim(); 
			
			strOutputXml.append(objXMLGenerator.writeValueOf("OldVolumeName",strTempVal) );
			// The home site comes from column 5 as a short.
			strOutputXml.append(objXMLGenerator.writeValueOf("HomeSite",String.valueOf(rs.getShort(5)))) ;
			
			strTempVal = rs.getString(6);
			if (rs.wasNull())
			{
				strTempVal = " ";
			}
			else
				strTempVal = strTempVal.trim();			 
			
			strOutputXml.append(objXMLGenerator.writeValueOf("SiteAddress",strTempVal));	
			// The port comes from column 7 as a short, after the trimmed address from column 6.
			strOutputXml.append(objXMLGenerator.writeValueOf("PortId",String.valueOf(rs.getShort(7)))) ;		
			
			strOutputXml.append(objXMLGenerator.closeOutputFile("NGOISRenameVolume"));			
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
 				if ( sp != null )
				{
 					sp.close();
					sp = null;
				}
 			}
 			catch (SQLException sqlExc)
 			{}
 
 			// Thrown after cleanup, so the statement is closed before the caller receives the
 			// mapped code.
 			if (message_code != 0)
				throw new JTSException(message_code, message_text);
 		}
         
		return strOutputXml.toString();
 	}
}
