package com.garlevel.omni.jts.txn.postgres;

import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.LargeObjectInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/**
 * Large objects of a PostgreSQL cabinet, through the driver's large-object API.
 */
public class PostgresLargeObject implements LargeObjectInterface
{
	public PGConnection getUnderlyingConnection(Connection con) throws SQLException
	{
		return con.unwrap(PGConnection.class);
	}

	/** The out parameter gives the oid of the large object; data is written in the server's character set. */
	public void SetBinaryObject(CallableStatement statement, int index, String data) throws Exception
	{
		LargeObjectManager manager = getUnderlyingConnection(statement.getConnection()).getLargeObjectAPI();
		LargeObject largeObject = manager.open(statement.getLong(index), LargeObjectManager.WRITE);
		try
		{
			largeObject.write(data.getBytes(DatabaseTransactionServer.charSet));
			largeObject.truncate(largeObject.tell());
		}
		finally
		{
			largeObject.close();
		}
	}
}
