package com.garlevel.omni.jts.srvr;

import com.garlevel.omni.jts.excp.JTSException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a JDBC connection to a cabinet's database, as its settings in ServerProperty say, for
 * one transaction; the transaction's end closes it.
 */
public class NGDBConnection
{
	/** null for a cabinet that has no settings; a failed connection is error -1003. */
	public static Connection getDBConnection(String cabinetName, String option) throws JTSException
	{
		ServerProperty property = ServerProperty.getReference();
		String url = property.getUrl(cabinetName);
		if (url.equals(""))
			return null;
		try
		{
			return DriverManager.getConnection(url, property.getUserId(cabinetName), property.getUserPwd(cabinetName));
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.connectionLog.debug("Cabinet = " + cabinetName + " Transaction = " + option, e);
			throw new JTSException(-1003, e.getMessage());
		}
	}

	public static void closeDBConnection(Connection con, String option) throws JTSException
	{
		try
		{
			con.close();
		}
		catch (SQLException e)
		{
			throw new JTSException(-1003, e.getMessage());
		}
	}

	public static void closeDBConnection(Connection con, String option, String databaseType) throws JTSException
	{
		closeDBConnection(con, option);
	}
}
