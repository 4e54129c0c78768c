/*
 * Calls ISOraVolumePkg.DBChangeVolBlockSize with a volume index, a new block size and a compare
 * flag, then reports the procedure's status and the block details it returns as XML. Seven output
 * parameters are registered and the status is the last one. The other outputs are written whether
 * or not the status is 0. Errors become a JTSException after the statement is closed.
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

public class NGOISChangeVolBlockSize extends NGOServerInterface
{
	@SuppressWarnings ("CallToThreadDumpStack")
	public String execute(Connection con,XMLParser parser, XMLGenerator generator)throws JTSException
	{
		
		String cabinetName=null;
		int mainRetVal=0;
		CallableStatement callablestatement=null;
		String siteAddress;
		String value;
		int sqlCode	= 0;
		String errorMsg	= null;
		StringBuffer outputBuff =null;

		try  
		{
			cabinetName = parser.getValueOf("CabinetName");
			callablestatement = con.prepareCall("{call ISOraVolumePkg.DBChangeVolBlockSize(?,?,?,?,?,?,?,?,?,?)}");
			callablestatement.setShort(1,Short.parseShort(parser.getValueOf("VolumeIndex")));
			// NewVolumeBlockSize must fit in a short. A value such as "40000" throws
			// NumberFormatException, and the call ends with code -1012 and no message.
			callablestatement.setShort(2,Short.parseShort(parser.getValueOf("NewVolumeBlockSize")));
			value = parser.getValueOf("CompareFlag");
			// An empty CompareFlag defaults to 1; any other value is parsed as an int.
			callablestatement.setInt(3,(value.equals("") ? 1 : Integer.parseInt(value)));
			callablestatement.registerOutParameter(4,Types.INTEGER);
			callablestatement.registerOutParameter(5,Types.CHAR);
			callablestatement.registerOutParameter(6,Types.SMALLINT);
			callablestatement.registerOutParameter(7,Types.SMALLINT);
			callablestatement.registerOutParameter(8,Types.CHAR);
			callablestatement.registerOutParameter(9,Types.SMALLINT);
			callablestatement.registerOutParameter(10,Types.INTEGER);
			callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			callablestatement.execute();
			outputBuff = new StringBuffer(500);
			outputBuff.append(generator.createOutputFile("NGOISChangeVolBlockSize"));
			// The status is read from parameter 10. Parameter 4 holds the block id, which is
			// written separately below.
			mainRetVal = callablestatement.getInt(10);
			outputBuff.append(generator.writeValueOf("Status",String.valueOf(mainRetVal)));
			if(mainRetVal != 0)
			{
				outputBuff.append(generator.writeValueOf("Error",JTSDBError.getMessage(mainRetVal)));
			}
			outputBuff.append(generator.writeValueOf("VolBlockId",String.valueOf(callablestatement.getInt(4))));

			value = callablestatement.getString(5);
			// wasNull reports on the most recent getter, so it must come directly after
			// getString(5). A SQL NULL path is passed on as null instead of being trimmed, since
			// trimming it would throw.
			outputBuff.append(generator.writeValueOf("VolBlockPath",(callablestatement.wasNull()) ? null : value.trim()));
			outputBuff.append(generator.writeValueOf("OldVolBlockSize",String.valueOf(callablestatement.getShort(6))));
			outputBuff.append(generator.writeValueOf("HomeSite",String.valueOf(callablestatement.getShort(7))));

			siteAddress = callablestatement.getString(8);
			// The site address in parameter 8 is handled the same way. The short outputs around it
			// read SQL NULL as 0.
			outputBuff.append(generator.writeValueOf("SiteAddress",(callablestatement.wasNull()) ? null : siteAddress.trim()));
			outputBuff.append(generator.writeValueOf("PortId",String.valueOf(callablestatement.getShort(9))));

			outputBuff.append(generator.closeOutputFile("NGOISChangeVolBlockSize"));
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
			catch(SQLException ex)
			{}

		// This check runs after the close attempt. A nonzero sqlCode replaces the normal return,
		// so the return below runs only once the whole reply has been built.
		if(sqlCode != 0)
			throw new JTSException(sqlCode,errorMsg);
		}

		return outputBuff.toString();
	}
}
