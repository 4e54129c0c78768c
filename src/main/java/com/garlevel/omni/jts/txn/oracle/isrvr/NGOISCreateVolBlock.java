/*
 * Calls ISOraVolumePkg.DBCreateVolBlock to create a block in a volume at a site, optionally with a
 * requested block id, and writes the procedure's results as XML. Parameters 1 to 3 are inputs and
 * 4 to 12 are outputs, with the status in 12. Every output is written regardless of status. A SQL
 * NULL string is passed through as null or replaced by an empty string, depending on the field.
 * Failures become a JTSException with a negative code after the statement is closed.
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

public class NGOISCreateVolBlock extends NGOServerInterface
{
	@SuppressWarnings ("CallToThreadDumpStack")
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		
		String cabinetName=null;
		int mainRetVal=0;
		String volumeBlockId=null;
		String volBlockPath=null;
		String volumeName=null;
		String replicateType=null;
		String siteAddress=null;
		CallableStatement callablestatement=null;
		int sqlCode	= 0;
		String errorMsg	= null;
		StringBuffer outputBuff =null;

		try
		{
			cabinetName = parser.getValueOf("CabinetName");
			// The twelve placeholders must match three bound inputs plus nine registered outputs.
			callablestatement = con.prepareCall("{call ISOraVolumePkg.DBCreateVolBlock(?,?,?,?,?,?,?,?,?,?,?,?)}");
			callablestatement.setShort(1,Short.parseShort(parser.getValueOf("VolumeIndex")));
			callablestatement.setShort(2,Short.parseShort(parser.getValueOf("SiteId")));
			volumeBlockId = parser.getValueOf("VolBlockId");
			// An empty VolBlockId is sent as SQL NULL. Any other value must parse as an int, so
			// "abc" gives -1012.
			if(volumeBlockId.equals("")) {
				callablestatement.setNull(3,Types.INTEGER);
			}
			else {
				callablestatement.setInt(3,Integer.parseInt(volumeBlockId));
			}
			callablestatement.registerOutParameter(4,Types.CHAR);
			callablestatement.registerOutParameter(5,Types.CHAR);
			callablestatement.registerOutParameter(6,Types.SMALLINT);
			callablestatement.registerOutParameter(7,Types.CHAR);
			callablestatement.registerOutParameter(8,Types.INTEGER);
			callablestatement.registerOutParameter(9,Types.CHAR);
			callablestatement.registerOutParameter(10,Types.SMALLINT);
			callablestatement.registerOutParameter(11,Types.SMALLINT);
			callablestatement.registerOutParameter(12,Types.INTEGER);
			callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			callablestatement.execute();

			// write output
			outputBuff = new StringBuffer(500);
			outputBuff.append(generator.createOutputFile("NGOISCreateVolBlock"));
			// The status is read from the last parameter, 12, and not from the first output.
			mainRetVal = callablestatement.getInt(12);
			outputBuff.append(generator.writeValueOf("Status",String.valueOf(mainRetVal)));
			if(mainRetVal != 0)
			{
				outputBuff.append(generator.writeValueOf("Error",JTSDBError.getMessage(mainRetVal)));
			}
			volBlockPath = callablestatement.getString(4);
			// wasNull refers to the last getter, so each getString must be followed directly by
			// its wasNull check. A NULL path becomes null rather than a trimmed string.
			outputBuff.append(generator.writeValueOf("VolBlockPath",(callablestatement.wasNull()) ? null : volBlockPath.trim()));
			volumeName = callablestatement.getString(5);
			outputBuff.append(generator.writeValueOf("VolumeName",(callablestatement.wasNull()) ? null : volumeName.trim()));
			outputBuff.append(generator.writeValueOf("VolBlockSize",String.valueOf(callablestatement.getShort(6))));
			replicateType = callablestatement.getString(7);
			// ReplicateType is the one string output here that falls back to an empty string
			// instead of null.
			outputBuff.append(generator.writeValueOf("ReplicateType",(callablestatement.wasNull()) ? "" : replicateType.trim()));
			outputBuff.append(generator.writeValueOf("NewBlockId",String.valueOf(callablestatement.getInt(8))));
			siteAddress = callablestatement.getString(9);
			// The element is named SiteAdd here, not SiteAddress, so readers of this reply must
			// look for that name.
			outputBuff.append(generator.writeValueOf("SiteAdd",(callablestatement.wasNull()) ? null : siteAddress.trim()));
			// getShort yields 0 for SQL NULL, so a missing port or home site shows as "0".
			outputBuff.append(generator.writeValueOf("PortId",String.valueOf(callablestatement.getShort(10))));			
			outputBuff.append(generator.writeValueOf("HomeSite",String.valueOf(callablestatement.getShort(11))));

			outputBuff.append(generator.closeOutputFile("NGOISCreateVolBlock"));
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
		// Any mapped failure is thrown after the close attempt, so the return below is reached
		// only on success.
		if(sqlCode != 0)
			throw new JTSException(sqlCode,errorMsg);
		}

		return outputBuff.toString();
	}
}
