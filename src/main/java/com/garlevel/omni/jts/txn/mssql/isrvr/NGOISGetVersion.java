/*
 * Reads the build version number from the iserrcodes table, stored as the error code of the row
 * whose message is BUILDVERSION, and returns it as XML with a Status of 0. Unlike the
 * procedure-based requests, it uses a plain statement and gives a readable message for one
 * particular connection SQL state.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOISGetVersion extends NGOServerInterface
{
	public NGOISGetVersion()
	{
	}

	public String execute(Connection con, XMLParser parser, XMLGenerator gen)
	throws JTSException
	{
		Statement stmt = null;
		int err=0;
		String errMsg = null;
		StringBuffer tempSB = null;
		try
		{
			int queryTimeout = 0;
			String inputCabinetName = parser.getValueOf("CabinetName");
			stmt = con.createStatement();
			queryTimeout = ServerProperty.getReference().getQueryTimeout(inputCabinetName);
			stmt.setQueryTimeout(queryTimeout);
			ResultSet rs = stmt.executeQuery("select errorcode from iserrcodes where errormessage = 'BUILDVERSION'");
			tempSB = new StringBuffer(500);
			tempSB.append(gen.createOutputFile("NGOISGetVersion"));
			// Each matching row writes its own Status and BuildVersion pair; with no matching row
			// the reply holds neither, only the opened and closed output.
			while(rs.next()) {
				if(rs != null) {
					int status = 0;
					tempSB.append(gen.writeValueOf("Status", String.valueOf(status)));
					tempSB.append(gen.writeValueOf("BuildVersion", String.valueOf(rs.getInt(1))));
				}
			}
			tempSB.append(gen.closeOutputFile("NGOISGetVersion"));
		}
		catch(SQLException e)
		{
			ErrorLogger.getError(e);
			err = -1003;
			// A driver error code of 0 with SQL state 08S01 gets a JTSSQLError message plus the
			// state. Code 0 with any other state leaves the message null, and a non-zero code
			// keeps the driver text.
			if(e.getErrorCode() == 0) {
				if(e.getSQLState().equalsIgnoreCase("08S01")) {
					JTSSQLError JTSerr = new JTSSQLError(e.getSQLState());
					errMsg = JTSerr.getMessage() + "(SQL State : " + e.getSQLState() + ")";
				}
			}
			else
				errMsg = e.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			ErrorLogger.getError(nfe);
			err = -1012;
		}
		catch(NullPointerException npe)
		{
			ErrorLogger.getError(npe);
			err = -1001;
		}
		catch(Exception e)
		{
			ErrorLogger.getError(e);
			err = -1000;
			errMsg = e.toString();
		}
		catch(Error e)
		{
			ErrorLogger.getError(e);
			err = -1000;
			errMsg = e.toString();
		}
		finally
		{
			try
			{
				// Here any close failure, not only an SQLException, is ignored.
				if(stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch(Exception e)
			{
			}
			if(err != 0)
			{
				throw new JTSException(err, errMsg);
			}
		}
		return (tempSB.toString());
	}
}
