/*
 * Calls ISOraVolumePkg.DBCompactVolumeBlock for one volume block, passing a user and a process id,
 * and reports the outcome as XML. Five required numeric inputs are parsed from the request. The
 * status comes back in parameter 6, and the LockByUser and ProcessId values come back in 7 and 8.
 * Failures are converted to a JTSException with a negative code after the statement is closed.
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

public class NGOISCompactVolumeBlock extends NGOServerInterface
{
	@SuppressWarnings ("CallToThreadDumpStack")
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		String cabinetName=null;
		int mainRetVal=0;
		CallableStatement callablestatement=null;

		int sqlCode	= 0;
		String errorMsg	= null;
		StringBuffer outputBuff =null;

		try
		{
			cabinetName = parser.getValueOf("CabinetName");
			callablestatement = con.prepareCall("{call ISOraVolumePkg.DBCompactVolumeBlock(?,?,?,?,?,?,?,?)}");
			// None of these inputs falls back when empty. A blank or out-of-range value, such as a
			// ProcessId of "40000", throws NumberFormatException before the call runs and gives
			// -1012.
			callablestatement.setShort(1,Short.parseShort(parser.getValueOf("VolumeIndex")));
			callablestatement.setShort(2,Short.parseShort(parser.getValueOf("SiteId")));
			// VolBlockIndex and UserId are parsed and bound as ints, so they accept values beyond
			// the short range that the other three inputs reject.
			callablestatement.setInt(3,Integer.parseInt(parser.getValueOf("VolBlockIndex")));
			callablestatement.setInt(4,Integer.parseInt(parser.getValueOf("UserId")));
			callablestatement.setShort(5,Short.parseShort(parser.getValueOf("ProcessId")));
			callablestatement.registerOutParameter(6,Types.INTEGER);
			callablestatement.registerOutParameter(7,Types.INTEGER);
			callablestatement.registerOutParameter(8,Types.SMALLINT);
			callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			callablestatement.execute();

			// write output
			outputBuff = new StringBuffer(500);
			outputBuff.append(generator.createOutputFile("NGOISCompactVolumeBlock"));
			mainRetVal = callablestatement.getInt(6);
			outputBuff.append(generator.writeValueOf("Status",String.valueOf(mainRetVal)));
			// The status only adds an Error element. LockByUser and ProcessId below are still
			// written when it is nonzero.
			if(mainRetVal != 0)
			{
				outputBuff.append(generator.writeValueOf("Error",JTSDBError.getMessage(mainRetVal)));
			}
			outputBuff.append(generator.writeValueOf("LockByUser",String.valueOf(callablestatement.getInt(7))));
			// A SQL NULL in either output reads back as 0, so the reply shows "0" for a missing
			// value.
			outputBuff.append(generator.writeValueOf("ProcessId",String.valueOf(callablestatement.getShort(8))));

			outputBuff.append(generator.closeOutputFile("NGOISCompactVolumeBlock"));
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

			// The statement is already closed at this point. A nonzero code thrown here means the
			// return below runs only after a full reply was built.
			if(sqlCode != 0)
				throw new JTSException(sqlCode,errorMsg);
		}

		return outputBuff.toString();
	}
}
