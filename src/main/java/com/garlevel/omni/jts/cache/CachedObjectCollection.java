package com.garlevel.omni.jts.cache;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Keeps the cached objects, one per cache class, engine (cabinet), process definition and key.
 * A process definition does not change once made (a new version gets a new id), so what is read
 * stays valid.
 */
public class CachedObjectCollection
{
	private static CachedObjectCollection reference = new CachedObjectCollection();
	private HashMap objects = new HashMap();

	public static CachedObjectCollection getReference()
	{
		return reference;
	}

	/** The cached object of the class named, read through con the first time it is asked for. */
	public synchronized CachedObject getCacheObject(Connection con, String engine, int processDefId, String className, String key)
		throws Exception
	{
		String cacheKey = className + "#" + engine + "#" + processDefId + "#" + key;
		CachedObject object = (CachedObject) objects.get(cacheKey);
		if (object == null)
		{
			object = (CachedObject) Class.forName(className).getDeclaredConstructor().newInstance();
			object.load(con, processDefId, key);
			objects.put(cacheKey, object);
		}
		return object;
	}
}
