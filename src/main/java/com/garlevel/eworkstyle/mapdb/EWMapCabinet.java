package com.garlevel.eworkstyle.mapdb;

import com.garlevel.eworkstyle.supportbeans.EWSuperSessionBean;
import com.garlevel.poolmanager.NConnection;
import com.garlevel.poolmanager.PoolManager;

import java.sql.DriverManager;
import java.sql.SQLException;

public class EWMapCabinet
{
	/**
	 * Up to 5 connections to the mail-account database named by DBUrl, DBUserName and DBPassword
	 * in the session-bean ini. A connection in use for more than 30 seconds is dropped from the
	 * pool, and a caller waiting for one tries again every 30 seconds.
	 */
	public static final PoolManager ConnManager = new PoolManager(5, 30)
	{
		public NConnection createConn()
		{
			try
			{
				return new EWNewConnection(DriverManager.getConnection(EWSuperSessionBean.getIniValue("DBUrl"),
						EWSuperSessionBean.getIniValue("DBUserName"), EWSuperSessionBean.getIniValue("DBPassword")));
			}
			catch(SQLException e)
			{
				return null;
			}
		}
	};
}
