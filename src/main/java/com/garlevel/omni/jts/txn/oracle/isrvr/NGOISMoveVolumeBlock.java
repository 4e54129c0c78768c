/*
 * Moves a volume block to a new path by calling the stored procedure
 * ISOraVolumePkg.DBMoveVolumeBlock with values read from the request XML. It then builds the reply
 * XML from the procedure's three output parameters. Reading the request, binding, running the call
 * and building the reply all happen in one pass inside execute. Any failure is logged, mapped to a
 * numeric code and rethrown as JTSException once the statement has been closed.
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

public class NGOISMoveVolumeBlock extends NGOServerInterface
{
	public String execute(Connection con, XMLParser objXmlParser, XMLGenerator objXmlGen) throws JTSException
	{
		int iRet = 0;
		String sRetMesg = null;
		StringBuffer sOutputXml = null;
		CallableStatement stmtObj = null;
		int iStatus = 0;
		String sQuery = null;
		try
		{
			String sCabName = objXmlParser.getValueOf("CabinetName");
			// Positions 1 to 6 are inputs and 7 to 9 are outputs, so the nine placeholders must
			// line up with the bind and register calls below.
			sQuery = "{call ISOraVolumePkg.DBMoveVolumeBlock(?,?,?,?,?,?,?,?,?)}";
			stmtObj = con.prepareCall(sQuery);

			stmtObj.setShort(1, Short.parseShort(objXmlParser.getValueOf("VolumeIndex")));
			stmtObj.setShort(2, Short.parseShort(objXmlParser.getValueOf("ClientSite")));
			stmtObj.setInt(3, Integer.parseInt(objXmlParser.getValueOf("VolBlockId")));
			String volBlockPath = objXmlParser.getValueOf("NewVolBlockPath");
			// An empty path is sent as SQL NULL rather than as an empty string; if getValueOf
			// returns null here, equals throws NullPointerException, which becomes code -1001.
			if(volBlockPath.equals(""))
			{
				stmtObj.setNull(4,java.sql.Types.CHAR);
			}
			else
			{
				stmtObj.setString(4, volBlockPath);
			}
			stmtObj.setInt(5, Integer.parseInt(objXmlParser.getValueOf("UserId")));
			stmtObj.setShort(6, Short.parseShort(objXmlParser.getValueOf("ProcessId")));
			stmtObj.registerOutParameter(7, java.sql.Types.INTEGER);
			stmtObj.registerOutParameter(8, java.sql.Types.INTEGER);
			stmtObj.registerOutParameter(9, java.sql.Types.SMALLINT);
			// The timeout is looked up per cabinet name, so each cabinet sets its own bound on how
			// long the call may run.
			stmtObj.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sCabName));
			stmtObj.execute();
			sOutputXml = new StringBuffer(500);
			sOutputXml.append(objXmlGen.createOutputFile("NGOISMoveVolumeBlock"));
			iStatus = stmtObj.getInt(7);
			sOutputXml.append(objXmlGen.writeValueOf("Status", String.valueOf(iStatus)));
			// A nonzero status still yields a normal reply: the Error text is added, and
			// LockByUser and ProcessId are written after it as usual.
			if(iStatus != 0)
			{
				sOutputXml.append(objXmlGen.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
			}

			sOutputXml.append(objXmlGen.writeValueOf("LockByUser", String.valueOf(stmtObj.getInt(8))));

			sOutputXml.append(objXmlGen.writeValueOf("ProcessId", String.valueOf(stmtObj.getShort(9))));

			sOutputXml.append(objXmlGen.closeOutputFile("NGOISMoveVolumeBlock"));
		}
		catch (SQLException sqle)
		{
			ErrorLogger.getError(sqle);
			iRet = -1003;
			sRetMesg = sqle.getMessage();
		}
		catch (NumberFormatException nfe)
		{
			// Short.parseShort accepts only -32768 to 32767, so a VolumeIndex of "40000" ends here
			// with code -1012 and a null message.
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
				if (stmtObj != null)
				{
					stmtObj.close();
				}
			}
			catch (SQLException e)
			{
			}
			
			// Every Exception and Error is caught above, so this is the only exception the method
			// throws; when iRet stays 0 the reply was fully built and the return below is reached.
			if (iRet !=0)
			{
				throw new JTSException(iRet, sRetMesg);
			}
		}
		return sOutputXml.toString();
	}
	
}
