/*
 * Registers a new site through ISOraSitePkg.DBRegisterSite with the address, port and name from
 * the request. It returns the Status, any Error text, and the site id that the procedure assigns.
 * Every failure path logs the cause, closes the statement and throws a JTSException with a numeric
 * code.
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

public class NGOISRegisterSite extends NGOServerInterface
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

			sQuery  = "{call ISOraSitePkg.DBRegisterSite(?,?,?,?,?)}";

			stmtObj = con.prepareCall(sQuery);

			// The address and name are sent as SQL NULL when empty; PortId must parse as a short
			// or the call fails with code -1012.
			String sSiteAddress = objXmlParser.getValueOf("SiteAddress");
			if(sSiteAddress.equals(""))
			{
				stmtObj.setNull(1,java.sql.Types.CHAR);
			}
			else
			{
				stmtObj.setString(1, sSiteAddress);
			}
			stmtObj.setShort(2, Short.parseShort(objXmlParser.getValueOf("PortId")));
                        String sSiteName = objXmlParser.getValueOf("SiteName");
			if(sSiteName.equals(""))
			{
				stmtObj.setNull(3,java.sql.Types.CHAR);
			}
			else
			{
				stmtObj.setString(3, sSiteName);
			}
			// Output 4 is the assigned site id (SMALLINT, read with getShort) and output 5 is the
			// status.
			stmtObj.registerOutParameter(4, java.sql.Types.SMALLINT);
			stmtObj.registerOutParameter(5, java.sql.Types.INTEGER);

			stmtObj.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sCabName));
			stmtObj.execute();

			sOutputXml = new StringBuffer(500);
			sOutputXml.append(objXmlGen.createOutputFile("NGOISRegisterSite"));

			int iStatus = stmtObj.getInt(5);
			sOutputXml.append(objXmlGen.writeValueOf("Status", String.valueOf(iStatus)));
			if(iStatus != 0)
			{
				sOutputXml.append(objXmlGen.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
			}
			// SiteId is written even when the status is nonzero; if the procedure leaves it NULL,
			// getShort returns 0, so the reply shows 0.
			sOutputXml.append(objXmlGen.writeValueOf("SiteId", String.valueOf(stmtObj.getShort(4))));

			sOutputXml.append(objXmlGen.closeOutputFile("NGOISRegisterSite"));
		}
		catch (SQLException sqle)
		{
			ErrorLogger.getError(sqle);
			// A SQLException from prepareCall, a bind, execute or an output read lands here with
			// code -1003 and the driver's message.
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
				if (stmtObj != null)
				{
					stmtObj.close();
                    stmtObj = null;
				}
			}
			catch (SQLException e)
			{
			}
			
			// The exception is thrown from finally after the close, so the caller gets the mapped
			// code instead of the original exception.
			if (iRet !=0)
			{
				throw new JTSException(iRet, sRetMesg);
			}
		}
		return sOutputXml.toString();
	}	
}
