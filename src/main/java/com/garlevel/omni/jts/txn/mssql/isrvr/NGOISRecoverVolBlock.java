/*
 * Collects a volume block's description from the request, including volume, sites, paths,
 * replicate type, size, index and offset. It binds these as the ten parameters of
 * SQLRecoverVolBlock and reports the procedure's first-row status in an NGOISRecoverVolBlock XML
 * document. Non-zero statuses gain an Error element from JTSDBError. Failures are logged, mapped
 * to numeric codes, and thrown as a JTSException once the statement has been closed in the finally
 * block.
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

public class NGOISRecoverVolBlock extends NGOServerInterface
		{
	public NGOISRecoverVolBlock()
	{
	}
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
			
           	// Parameter order: 1 volume index, 2 volume name, 3 preferred site, 4 volume path, 5
           	// replicate type, 6 site id, 7 block size, 8 block path, 9 block index, 10 current
           	// offset.
           	sp = con.prepareCall("exec SQLRecoverVolBlock ?,?,?,?,?,?,?,?,?,?");

           	sp.setShort(1,Short.parseShort(objXMLParser.getValueOf("VolumeIndex")));
			
			String strTempVal = objXMLParser.getValueOf("VolumeName");
		
			// single-character values are padded with a trailing space
			if (strTempVal.equals(""))
			{
				// An empty volume name becomes SQL NULL of type CHAR, and the same three-way rule
				// is used for the volume path and the block path.
				sp.setNull(2, java.sql.Types.CHAR);
			}
			else if (strTempVal.length() != 1)
			{
				sp.setString(2, strTempVal);
			}
			else 
			{
				sp.setString(2,strTempVal + " ");
			}
			
			sp.setShort(3,Short.parseShort(objXMLParser.getValueOf("PreferredSiteId")));
			
			strTempVal = objXMLParser.getValueOf("VolumePath");
		
			if (strTempVal.equals(""))
			{
				sp.setNull(4, java.sql.Types.CHAR);
			}
			else if (strTempVal.length() != 1)
			{
				sp.setString(4, strTempVal);
			}
			else 
			{
				sp.setString(4,strTempVal + " ");
			}
			
			// ReplicateType is only trimmed, so it is not turned into NULL when empty and not
			// padded when one character long; for example " R " is sent as "R".
			sp.setString(5,objXMLParser.getValueOf("ReplicateType").trim());			
 
			sp.setShort(6,Short.parseShort(objXMLParser.getValueOf("SiteId")));
			// The block size is parsed as a short, so any value above 32767 fails with code -1012.
			sp.setShort(7,Short.parseShort(objXMLParser.getValueOf("VolBlockSize")));
			strTempVal = objXMLParser.getValueOf("VolBlockPath") ;
			
			if (strTempVal.equals(""))
			{
				sp.setNull(8, java.sql.Types.CHAR);
			}
			else if (strTempVal.length() != 1)
			{
				sp.setString(8, strTempVal);
			}
			else 
			{
				sp.setString(8,strTempVal + " ");
			}
			
			// The block index and the current offset are parsed as ints, which allows values up to
			// 2147483647.
			sp.setInt(9,Integer.parseInt(objXMLParser.getValueOf("VolBlockIndex")));
			sp.setInt(10,Integer.parseInt(objXMLParser.getValueOf("CurrentOffset")));
			message_text = null;
			
			// The per-cabinet timeout must be set before execute, because it limits that call.
			sp.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
           	sp.execute();
 
           	rs = sp.getResultSet();
			strOutputXml = new StringBuffer(500);			
			strOutputXml.append(objXMLGenerator.createOutputFile("NGOISRecoverVolBlock"));

			
			if (rs != null)
				if (rs.next())
				{
					// Only column 1 of the first row is used as the status; with no result set or
					// no row, status stays 0 and no Status element is written.
					status = rs.getInt(1);
					strOutputXml.append(objXMLGenerator.writeValueOf("Status",String.valueOf(status)));
				}
		
			if ( status != 0 )
				strOutputXml.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
			
			strOutputXml.append(objXMLGenerator.closeOutputFile("NGOISRecoverVolBlock"));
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
 			// Failures reaching here carry e.toString() as the message text; the
 			// NumberFormatException and NullPointerException branches above send none.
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
 
 			// Thrown from finally after the close, so the statement is released before the caller
 			// sees the code.
 			if (message_code != 0)
				throw new JTSException(message_code, message_text);
 		}
	return strOutputXml.toString();
 	}
}
