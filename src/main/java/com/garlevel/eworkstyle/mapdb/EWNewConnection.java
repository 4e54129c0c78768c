/*
 * Wraps one JDBC connection so the pool can hold it; close shuts that connection and ignores any
 * SQLException.
 */
package com.garlevel.eworkstyle.mapdb;

import com.garlevel.poolmanager.NConnection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pooled JDBC connection to the mail-account database.
 */
public class EWNewConnection extends NConnection
{
	public Connection conn;

	public EWNewConnection(Connection conn)
	{
		this.conn = conn;
	}

	public void close()
	{
		try
		{
			conn.close();
		}
		catch(SQLException e)
		{
		}
	}
}
