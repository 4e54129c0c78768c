/*
 * Base for pooled connections: each gets a sequential id, equality compares ids, and finalization
 * closes it.
 */
package com.garlevel.poolmanager;

public abstract class NConnection 
{
    public int id=0;
	private static int count=0;
	public NConnection()
	{
		// Pre-increment, so the first instance gets id 1.
		id=++count;
	}
	public boolean equals(NConnection conn)
	{
		if(conn==null)
			return false;
		else if (id==conn.id)
			return true;
		else 
			return false;
	}
	public abstract void close();
	public void finalize() throws Throwable
	{
		close();
	}
}
