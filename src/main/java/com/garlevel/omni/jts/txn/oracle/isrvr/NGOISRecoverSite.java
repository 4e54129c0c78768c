/*
 * Restores a site record through ISOraRecPkg.DBRecoverSite, sending the site id, address, port and
 * name from the request. It replies with the Status, plus Error text when the status is nonzero.
 * Conversion errors, SQL errors and anything else thrown are each logged and mapped to their own
 * JTSException code after the statement is closed.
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

public class NGOISRecoverSite extends NGOServerInterface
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
			sQuery  = "{call ISOraRecPkg.DBRecoverSite(?,?,?,?,?)}";
			stmtObj = con.prepareCall(sQuery);

			stmtObj.setShort(1, Short.parseShort(objXmlParser.getValueOf("SiteId")));
			// Address and name follow the same empty-to-NULL rule; SiteId and PortId must parse as
			// shorts, so "70000" fails with NumberFormatException and code -1012.
			String sSiteAddress = objXmlParser.getValueOf("SiteAddress");
			if(sSiteAddress.equals(""))
			{
				stmtObj.setNull(2,java.sql.Types.CHAR);
			}
			else
			{
				stmtObj.setString(2, sSiteAddress);
			}
			stmtObj.setShort(3, Short.parseShort(objXmlParser.getValueOf("PortId")));
                        String sSiteName = objXmlParser.getValueOf("SiteName");
			if(sSiteName.equals(""))
			{
				stmtObj.setNull(4,java.sql.Types.CHAR);
			}
			else
			{
				stmtObj.setString(4, sSiteName);
			}
			stmtObj.registerOutParameter(5, java.sql.Types.INTEGER);

			// The timeout is set just before execute, using the per-cabinet value from
			// ServerProperty.
			stmtObj.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sCabName));
			stmtObj.execute();

			// The reply is started only after execute returns, so a SQLException from the call
			// leaves no partial XML behind.
			sOutputXml = new StringBuffer(500);
			sOutputXml.append(objXmlGen.createOutputFile("NGOISRecoverSite"));
			int iStatus = stmtObj.getInt(5);
			
			sOutputXml.append(objXmlGen.writeValueOf("Status", String.valueOf(iStatus)));
			if(iStatus != 0)
			{
				sOutputXml.append(objXmlGen.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
			}
			sOutputXml.append(objXmlGen.closeOutputFile("NGOISRecoverSite"));
		}
		catch (SQLException sqle)
		{
			ErrorLogger.getError(sqle);
			iRet = -1003;
			sRetMesg = sqle.getMessage();
		}
		catch (NumberFormatException nfe)
		{
			// These specific handlers must stay above the general Exception clause; placed after
			// it, they would be unreachable and would not compile.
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
			
			// A nonzero iRet means a handler above ran, so the exception replaces the normal
			// return and sOutputXml is never read.
			if (iRet !=0)
			{
				throw new JTSException(iRet, sRetMesg);
			}
		}
		return sOutputXml.toString();
	}	
}
