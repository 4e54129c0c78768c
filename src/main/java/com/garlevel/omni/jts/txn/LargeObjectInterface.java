package com.garlevel.omni.jts.txn;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.postgresql.PGConnection;

/**
 * Large-object access of a cabinet's database. The implementation is named per cabinet by
 * ServerProperty.getBinClassName and made by reflection.
 */
public interface LargeObjectInterface
{
	/** The driver's own connection behind con, for its large-object API. */
	public PGConnection getUnderlyingConnection(Connection con) throws SQLException;

	/** Writes data into the large object that out parameter index of the executed statement gives. */
	public void SetBinaryObject(CallableStatement statement, int index, String data) throws Exception;
}
