/*
 * Calls the ISOraSitePkg.DBChangeSiteProperty stored procedure with a site id and an optional
 * address, port and name from the request, then builds an XML reply. The procedure returns a
 * status in parameter 5 and a cursor in parameter 6, and the cursor rows are written out only when
 * the status is 0. Any failure is turned into a JTSException with a negative code after the
 * statement is closed.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISChangeSiteProperty extends NGOServerInterface
{
	@SuppressWarnings ("CallToThreadDumpStack")
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		String cabinetName=null;
		int mainRetVal=0;
		ResultSet rs=null;
		CallableStatement callablestatement=null;
		String siteAddress=null;
		String portId=null;
		String siteName=null;
		int sqlCode	= 0;
		String errorMsg	= null;
		StringBuffer outputBuff =null;

		try
		{
			cabinetName = parser.getValueOf("CabinetName");
			// Parameters 1 to 4 are inputs and 5 and 6 are outputs, so the six placeholders must
			// match the bindings and registrations below.
			callablestatement = con.prepareCall("{call ISOraSitePkg.DBChangeSiteProperty(?,?,?,?,?,?)}");
			callablestatement.setShort(1,Short.parseShort(parser.getValueOf("SiteId")));
			siteAddress = parser.getValueOf("SiteAddress");
			// An empty SiteAddress is sent as SQL NULL instead of an empty string, and PortId and
			// SiteName follow the same rule. A null from the parser would throw
			// NullPointerException here, which is reported as -1001.
			if(siteAddress.equals("")) {
				callablestatement.setNull(2,Types.CHAR);	
			}
			else {
					callablestatement.setString(2,siteAddress);
			}			
			portId = parser.getValueOf("PortId");
			if(portId.equals("")) {
				callablestatement.setNull(3,Types.SMALLINT);	
			}
			else {
				// A port outside the short range, such as "70000", throws NumberFormatException
				// and the call fails with -1012.
				callablestatement.setShort(3,Short.parseShort(portId));
			}			
			siteName = parser.getValueOf("SiteName");
			if(siteName.equals("")) {
				callablestatement.setNull(4,Types.CHAR);
			}
			else {
				callablestatement.setString(4,siteName);
			}
			
			rs=null;
			callablestatement.registerOutParameter(5,Types.INTEGER);
			callablestatement.registerOutParameter(6,oracle.jdbc.OracleTypes.CURSOR);
			// The timeout is looked up per cabinet and has to be set before execute for it to
			// apply.
			callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			callablestatement.execute();

			// write output
			outputBuff = new StringBuffer(500);
			outputBuff.append(generator.createOutputFile("NGOISChangeSiteProperty"));
			mainRetVal = callablestatement.getInt(5);
			outputBuff.append(generator.writeValueOf("Status",String.valueOf(mainRetVal)));
			// A nonzero status adds an Error element with JTSDBError's message for that code and
			// skips the cursor entirely.
			if(mainRetVal != 0)
			{
				outputBuff.append(generator.writeValueOf("Error",JTSDBError.getMessage(mainRetVal)));
			}
			else {
			rs=(ResultSet)callablestatement.getObject(6);
			if(rs != null)
			{
					// Each row appends its own four elements, so two rows produce two
					// SiteId/SiteAddress/PortId/SiteName groups in sequence. A SQL NULL short
					// reads back as 0.
					while(rs.next())
					{
						outputBuff.append(generator.writeValueOf("SiteId",String.valueOf(rs.getShort(1))));
						outputBuff.append(generator.writeValueOf("SiteAddress",rs.getString(2)));																
						outputBuff.append(generator.writeValueOf("PortId",String.valueOf(rs.getShort(3))));  
						outputBuff.append(generator.writeValueOf("SiteName",rs.getString(4)));	
					}	
			rs.close();
			rs = null;
			}
			}
			outputBuff.append(generator.closeOutputFile("NGOISChangeSiteProperty"));
		}
		catch(SQLException e)
		{
			ErrorLogger.getError(e);
			sqlCode	= -1003;
			errorMsg=e.getMessage();
			ErrorLogger.getError(e);
		}
		catch(NumberFormatException e)
		{
			ErrorLogger.getError(e);
			sqlCode	= -1012;
			ErrorLogger.getError(e);
		}
		catch(NullPointerException e)
		{
			ErrorLogger.getError(e);
			sqlCode	= -1001;
			ErrorLogger.getError(e);
		}
		catch(Exception e)
		{
			ErrorLogger.getError(e);
			sqlCode	= -1000;
			errorMsg= e.toString();
			ErrorLogger.getError(e);
		}
		catch(Error e)
		{
			ErrorLogger.getError(e);
			sqlCode	= -1000;
			errorMsg= e.toString();
			ErrorLogger.getError(e);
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

			// Throwing from finally means the return below runs only when no exception set
			// sqlCode, so outputBuff is never null there. Close failures are swallowed so that
			// they cannot replace this code.
			if(sqlCode != 0)
				throw new JTSException(sqlCode,errorMsg);
		}

		return outputBuff.toString();
	}
}
