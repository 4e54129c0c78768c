package com.garlevel.omni.jts.cache;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Data of a process definition read once from the cabinet and kept by CachedObjectCollection.
 */
public abstract class CachedObject
{
	/** Reads the data of the process definition, for the key (what the key means is the cache's own). */
	protected abstract void load(Connection con, int processDefId, String key) throws SQLException;

	public abstract Object getData();
}
