/*
 * Renames a volume through ISOraVolumePkg.DBRenameVolume, sending the volume index and the new
 * name. It reports seven outputs: status, block id, block path, old name, home site, site address
 * and port. Character outputs are trimmed, and they are written as null when the database returns
 * NULL. Failures are logged, the statement is closed, and a JTSException carries the mapped code.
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
import java.sql.SQLException;

public class NGOISRenameVolume extends NGOServerInterface
{
	public String execute(Connection con, XMLParser objXmlParser, XMLGenerator objXmlGen) throws JTSException
	{
		int iRet = 0;
		String sRetMesg = null;
		StringBuffer sOutputXml = null;
		CallableStatement stmtObj = null;
		String sQuery = null;
		try
		{
			String sCabName = objXmlParser.getValueOf("CabinetName");
			sQuery = "{call ISOraVolumePkg.DBRenameVolume(?,?,?,?,?,?,?,?,?)}";
			stmtObj = con.prepareCall(sQuery);

			stmtObj.setShort(1, Short.parseShort(objXmlParser.getValueOf("VolumeIndex")));

			// An empty new name is bound as SQL NULL; if getValueOf returns null, equals throws
			// and the call ends with code -1001.
			String newVolumeName = objXmlParser.getValueOf("NewVolumeName");
			if(newVolumeName.equals(""))
			{
				stmtObj.setNull(2,java.sql.Types.CHAR);
			}
			else
			{
				stmtObj.setString(2, newVolumeName);
			}

			// All seven outputs must be registered before execute; the CHAR outputs at 4, 5 and 7
			// are trimmed below to drop surrounding spaces.
			stmtObj.registerOutParameter(3, java.sql.Types.INTEGER);
			stmtObj.registerOutParameter(4, java.sql.Types.CHAR);
			stmtObj.registerOutParameter(5, java.sql.Types.CHAR);
			stmtObj.registerOutParameter(6, java.sql.Types.SMALLINT);
			stmtObj.registerOutParameter(7, java.sql.Types.CHAR);
			stmtObj.registerOutParameter(8, java.sql.Types.SMALLINT);
			stmtObj.registerOutParameter(9, java.sql.Types.INTEGER);

			stmtObj.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sCabName));
			stmtObj.execute();

			sOutputXml = new StringBuffer(500);
			sOutputXml.append(objXmlGen.createOutputFile("NGOISRenameVolume"));
			// The status sits last at position 9 but is read first, so it leads the reply ahead of
			// the other values.
			int iStatus = stmtObj.getInt(9);
			sOutputXml.append(objXmlGen.writeValueOf("Status", String.valueOf(iStatus)));
			if(iStatus != 0)
			{
				sOutputXml.append(objXmlGen.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
			}

			sOutputXml.append(objXmlGen.writeValueOf("VolBlockId", String.valueOf(stmtObj.getInt(3))));

			String sVolBlockPath = stmtObj.getString(4);
			// wasNull reports only on the most recent get call, so it must follow getString(4)
			// directly; testing it first also keeps trim from running on a null string.
			sOutputXml.append(objXmlGen.writeValueOf("VolBlockPath", (stmtObj.wasNull())? null : sVolBlockPath.trim()));
		
			String sOldVolumeName = stmtObj.getString(5);
			sOutputXml.append(objXmlGen.writeValueOf("OldVolumeName", (stmtObj.wasNull())? null : sOldVolumeName.trim()));

			// HomeSite and PortId use getShort, which gives 0 for SQL NULL, so unlike the string
			// fields they never appear as null.
			sOutputXml.append(objXmlGen.writeValueOf("HomeSite", String.valueOf(stmtObj.getShort(6))));
		
			String sSiteAddress = stmtObj.getString(7);
			sOutputXml.append(objXmlGen.writeValueOf("SiteAddress", (stmtObj.wasNull())? null :sSiteAddress.trim()));

			sOutputXml.append(objXmlGen.writeValueOf("PortId", String.valueOf(stmtObj.getShort(8))));

			sOutputXml.append(objXmlGen.closeOutputFile("NGOISRenameVolume"));
		}
		catch (SQLException sqle)
		{
			ErrorLogger.getError(sqle);
			// Database errors keep the driver's message, while the number and null handlers below
			// report their codes with no message.
			iRet = -1003;
			sRetMesg = sqle.getMessage();
		}
		catch (NumberFormatException nfe)
		{
			ErrorLogger.getError(nfe);
			iRet = -1012;
		}
		catch(NullPointerException npe)
		{
			ErrorLogger.getError(npe);
			iRet = -1001;
		}
		catch (Exception e)
		{
			ErrorLogger.getError(e);
			iRet = -1000;
			sRetMesg = e.toString();
		}
		catch (Error e)
		{
			ErrorLogger.getError(e);
			iRet = -1000;
			sRetMesg = e.toString();
		}
		finally
		{
			try
			{
				// The statement is closed before the rethrow, and close errors are ignored so they
				// cannot mask the status code.
				if (stmtObj != null)
				{
					stmtObj.close();
                    stmtObj = null;
				}
			}
			catch (SQLException e)
			{
			}
			
			if (iRet !=0)
			{
				throw new JTSException(iRet, sRetMesg);
			}
		}
		return sOutputXml.toString();
	}
	
}
