/*
 * Rebuilds a volume block entry through ISOraRecPkg.DBRecoverVolBlock. It passes ten inputs from
 * the request XML that describe the volume, its sites, the block path and the block's size, index
 * and offset. The reply carries the Status and, when it is nonzero, the Error text. Input, SQL and
 * other failures are logged, the statement is closed, and a JTSException with the matching code is
 * thrown.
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

public class NGOISRecoverVolBlock extends NGOServerInterface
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
			// Ten input placeholders are followed by one output, and each position must match the
			// procedure's parameter order exactly.
			sQuery  = "{call ISOraRecPkg.DBRecoverVolBlock(?,?,?,?,?,?,?,?,?,?,?)}";
			stmtObj = con.prepareCall(sQuery);

			stmtObj.setShort(1, Short.parseShort(objXmlParser.getValueOf("VolumeIndex")));
			// Volume name, volume path and block path are each bound as SQL NULL when the request
			// gives an empty string.
			String sVolume = objXmlParser.getValueOf("VolumeName");
				if(sVolume.equals(""))
				{
					stmtObj.setNull(2,java.sql.Types.CHAR);
				}
				else
				{
					stmtObj.setString(2, sVolume);
				}

			stmtObj.setShort(3, Short.parseShort(objXmlParser.getValueOf("PreferredSiteId")));
			String sVolumePath = objXmlParser.getValueOf("VolumePath");
				if(sVolumePath.equals(""))
				{
					stmtObj.setNull(4,java.sql.Types.CHAR);
				}
				else
				{
					stmtObj.setString(4, sVolumePath);
				}
			// ReplicateType skips the empty check used for the name and paths, so an empty value
			// is bound as an empty string rather than as NULL.
			stmtObj.setString(5, objXmlParser.getValueOf("ReplicateType"));
			stmtObj.setShort(6, Short.parseShort(objXmlParser.getValueOf("SiteId")));
			// VolBlockSize is parsed as a short, which caps it at 32767, while VolBlockIndex and
			// CurrentOffset below use the wider int range.
			stmtObj.setShort(7, Short.parseShort(objXmlParser.getValueOf("VolBlockSize")));



			String sVBPath = objXmlParser.getValueOf("VolBlockPath");
				if(sVBPath.equals(""))
				{
					stmtObj.setNull(8,java.sql.Types.CHAR);
				}
				else
				{
					stmtObj.setString(8, sVBPath);
				}
			
			stmtObj.setInt(9, Integer.parseInt( objXmlParser.getValueOf("VolBlockIndex")));
			stmtObj.setInt(10, Integer.parseInt(objXmlParser.getValueOf("CurrentOffset")));

			stmtObj.registerOutParameter(11, java.sql.Types.INTEGER);


			stmtObj.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sCabName));
			stmtObj.execute();

			sOutputXml = new StringBuffer(500);
			sOutputXml.append(objXmlGen.createOutputFile("NGOISRecoverVolBlock"));
			// The status is the only output and is read from position 11 after execute.
			int iStatus = stmtObj.getInt(11);
	
			sOutputXml.append(objXmlGen.writeValueOf("Status", String.valueOf(iStatus)));
			if(iStatus != 0)
			{
				sOutputXml.append(objXmlGen.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
			}
			sOutputXml.append(objXmlGen.closeOutputFile("NGOISRecoverVolBlock"));
		}
		catch (SQLException sqle)
		{
			ErrorLogger.getError(sqle);
			// A database failure keeps the driver's message so that the caller receives it inside
			// the JTSException.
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
				// The close is attempted before the rethrow, so the statement is released even on
				// failure, and any error from the close is swallowed.
				if (stmtObj != null)
				{
					stmtObj.close();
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
