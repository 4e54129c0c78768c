/*
 * Creates a volume through ISOraVolumePkg.DBCreateVolume from a client site, an optional name, a
 * block size, an optional block path and a replication type, and returns the new volume id and
 * site details as XML. The status comes back in parameter 9, and the other outputs are written
 * whether or not it is 0. Exceptions are mapped to negative codes and rethrown as JTSException
 * once the statement is closed.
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

public class NGOISCreateVolume extends NGOServerInterface
{
	@SuppressWarnings ("CallToThreadDumpStack")
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		String cabinetName=null;
		int mainRetVal=0;
		CallableStatement callablestatement=null;

		String volumeName = null;
		String volBlockPath = null;

		String siteAddress=null;

		int sqlCode	= 0;
		String errorMsg	= null;
		StringBuffer outputBuff =null;

		try  
		{
			cabinetName = parser.getValueOf("CabinetName");
			callablestatement = con.prepareCall("{call ISOraVolumePkg.DBCreateVolume(?,?,?,?,?,?,?,?,?)}");
			// ClientSite is required and must parse as a short; a blank value gives -1012.
			callablestatement.setShort(1,Short.parseShort(parser.getValueOf("ClientSite")));
			volumeName = parser.getValueOf("VolumeName");
			// An empty VolumeName or VolBlockPath is sent as SQL NULL. ReplicationType below has
			// no such check and is bound exactly as given, including an empty string.
			if(volumeName.equals("")) {
				callablestatement.setNull(2,Types.CHAR);
			}
			else {
				callablestatement.setString(2,volumeName);
			}
			// VolBlockSize must fit a short, so a value such as "70000" fails with -1012.
			callablestatement.setShort(3,Short.parseShort(parser.getValueOf("VolBlockSize")));
			volBlockPath = parser.getValueOf("VolBlockPath");
			if(volBlockPath.equals("")) {
				callablestatement.setNull(4,Types.CHAR);
			}
			else {
				callablestatement.setString(4,volBlockPath);
			}
			callablestatement.setString(5,parser.getValueOf("ReplicationType"));
			callablestatement.registerOutParameter(6,Types.SMALLINT);
			callablestatement.registerOutParameter(7,Types.CHAR);
			callablestatement.registerOutParameter(8,Types.SMALLINT);
			callablestatement.registerOutParameter(9,Types.INTEGER);
			callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			callablestatement.execute();

			// write output
			outputBuff = new StringBuffer(500);
			outputBuff.append(generator.createOutputFile("NGOISCreateVolume"));
			mainRetVal = callablestatement.getInt(9);
			outputBuff.append(generator.writeValueOf("Status",String.valueOf(mainRetVal)));
			if(mainRetVal != 0)
			{
				outputBuff.append(generator.writeValueOf("Error",JTSDBError.getMessage(mainRetVal)));
			}
			// NewVolumeId is read with getShort, so a SQL NULL id shows as "0".
			outputBuff.append(generator.writeValueOf("NewVolumeId",String.valueOf(callablestatement.getShort(6))));
			siteAddress = callablestatement.getString(7);
			// A SQL NULL site address is written as an empty string. wasNull must directly follow
			// getString(7).
			outputBuff.append(generator.writeValueOf("SiteAddress",(callablestatement.wasNull()) ? "" : siteAddress.trim()));
			outputBuff.append(generator.writeValueOf("PortId",String.valueOf(callablestatement.getShort(8))));  
			outputBuff.append(generator.closeOutputFile("NGOISCreateVolume"));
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

			// The statement is closed before this check and close errors are ignored, so the
			// mapped code reaches the caller and the return below runs only on success.
			if(sqlCode != 0)
				throw new JTSException(sqlCode,errorMsg);
		}

		return outputBuff.toString();
	}
}
