/*
 * Recovers a document in a volume block through ISOraRecPkg.DBRecoverDoc. It binds the volume,
 * site and block values and two document strings from the request XML. The reply holds the Status
 * and, when the status is nonzero, its Error text. Errors raised while reading input or running
 * the call are logged and become a JTSException with a numeric code after the statement is closed.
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

public class NGOISRecoverDoc extends NGOServerInterface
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

			sQuery  = "{call ISOraRecPkg.DBRecoverDoc(?,?,?,?,?,?,?)}";

			stmtObj = con.prepareCall(sQuery);
			stmtObj.setShort(1, Short.parseShort(objXmlParser.getValueOf("VolumeIndex")));
            stmtObj.setShort(2, Short.parseShort(objXmlParser.getValueOf("PreferredSiteId")));
            stmtObj.setShort(3, Short.parseShort(objXmlParser.getValueOf("SiteId")));
			stmtObj.setInt(4, Integer.parseInt(objXmlParser.getValueOf("VolBlockId")));
			// Each document string is bound as SQL NULL when empty, so the procedure sees a
			// missing string as NULL rather than as an empty value.
			String sDoc1 = objXmlParser.getValueOf("DocumentString1");
			if(sDoc1.equals(""))
			{
				stmtObj.setNull(5,java.sql.Types.CHAR);
			}
			else
			{
                stmtObj.setString(5, sDoc1);
			}
            String sDoc2 = objXmlParser.getValueOf("DocumentString2");
			if(sDoc2.equals(""))
			{
				stmtObj.setNull(6,java.sql.Types.CHAR);
			}
			else
			{
                stmtObj.setString(6, sDoc2);
			}

            // The single output parameter carries the status code, and 0 means success.
            stmtObj.registerOutParameter(7, java.sql.Types.INTEGER);

			stmtObj.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sCabName));
			stmtObj.execute();

			sOutputXml = new StringBuffer(500);
			sOutputXml.append(objXmlGen.createOutputFile("NGOISRecoverDoc"));
			int iStatus = stmtObj.getInt(7);
			sOutputXml.append(objXmlGen.writeValueOf("Status", String.valueOf(iStatus)));
			if(iStatus != 0)
			{
				// JTSDBError.getMessage turns the procedure's status code into the text placed in
				// the Error element.
				sOutputXml.append(objXmlGen.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
			}
			sOutputXml.append(objXmlGen.closeOutputFile("NGOISRecoverDoc"));
		}
		catch (SQLException sqle)
		{
			ErrorLogger.getError(sqle);
			// Only -1003 carries the driver's message; the -1012 (bad number) and -1001 (null
			// value) paths leave sRetMesg null.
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
			// The close happens before the rethrow, so the statement is released on success and on
			// failure alike; a close error is ignored so that it cannot replace the code being
			// reported.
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
			
			if (iRet !=0)
			{
				throw new JTSException(iRet, sRetMesg);
			}
		}
		return sOutputXml.toString();
	}	
}
