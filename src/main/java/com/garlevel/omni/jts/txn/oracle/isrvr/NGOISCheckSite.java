/*
 * Looks up a site through ISOraSitePkg.DBCheckSite by its SiteId and returns the status, site
 * address and port as an XML reply. The status comes from output parameter 4, and the address and
 * port are written even when it is nonzero. Exceptions are mapped to negative codes and rethrown
 * as JTSException once the statement is closed.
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
import java.sql.Types;

public class NGOISCheckSite extends NGOServerInterface
{
	@SuppressWarnings ("CallToThreadDumpStack")
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		String cabinetName=null;
		int mainRetVal=0;
		CallableStatement callablestatement=null;
		String siteAddress=null;

		int sqlCode	= 0;
		String errorMsg	= null;
		StringBuffer outputBuff =null;

		try
		{
			cabinetName = parser.getValueOf("CabinetName");
			callablestatement = con.prepareCall("{call ISOraSitePkg.DBCheckSite(?,?,?,?)}");
			// SiteId is required. An empty or non-numeric value fails Short.parseShort and gives
			// code -1012.
			callablestatement.setShort(1,Short.parseShort(parser.getValueOf("SiteId")));
			callablestatement.registerOutParameter(2,Types.CHAR);
			callablestatement.registerOutParameter(3,Types.SMALLINT);
			callablestatement.registerOutParameter(4,Types.INTEGER);
			callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			callablestatement.execute();

			// write output
			outputBuff = new StringBuffer(500);
			outputBuff.append(generator.createOutputFile("NGOISCheckSite"));
			mainRetVal = callablestatement.getInt(4);
			outputBuff.append(generator.writeValueOf("Status",String.valueOf(mainRetVal)));
			if(mainRetVal != 0)
			{
				outputBuff.append(generator.writeValueOf("Error",JTSDBError.getMessage(mainRetVal)));
			}
			siteAddress = callablestatement.getString(2);
			// A SQL NULL address is written here as an empty string rather than null. wasNull must
			// directly follow getString(2).
			outputBuff.append(generator.writeValueOf("SiteAddress",(callablestatement.wasNull()) ? "" : siteAddress.trim()));
			// getShort returns 0 for a SQL NULL port, so a missing port shows as "0".
			outputBuff.append(generator.writeValueOf("PortId",String.valueOf(callablestatement.getShort(3))));  
			outputBuff.append(generator.closeOutputFile("NGOISCheckSite"));
		}
		catch(SQLException e)
		{
			ErrorLogger.getError(e);
			sqlCode	= -1003;
			errorMsg=e.getMessage();
		}
		catch(NumberFormatException e)
		{
			ErrorLogger.getError(e);
			sqlCode	= -1012;
		}
		catch(NullPointerException e)
		{
			ErrorLogger.getError(e);
			sqlCode	= -1001;
		}
		catch(Exception e)
		{
			ErrorLogger.getError(e);
			sqlCode	= -1000;
			errorMsg= e.toString();
		}
		catch(Error e)
		{
			ErrorLogger.getError(e);
			sqlCode	= -1000;
			errorMsg= e.toString();
		}
		finally
		{
			try
			{
				if(callablestatement!=null)
				{
					callablestatement.close();
					callablestatement = null;
				}
			}
			catch(SQLException ex){}

			// The close attempt runs first and its own SQLException is ignored. The caller
			// therefore sees the mapped code, for example -1003 with the driver's message.
			if(sqlCode != 0)
				throw new JTSException(sqlCode,errorMsg);
		}

		return outputBuff.toString();
	}
}
