package com.garlevel.poolmanager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public abstract class PoolManager implements Runnable
{
	private Vector pool ;
    private int noOfConnection;
	protected int queryTimeout;
	protected int unusedConnection;
	public abstract NConnection createConn();
	public PoolManager(int unusedConnection,int queryTimeout)
	{
		this.unusedConnection=unusedConnection;
		this.noOfConnection=unusedConnection;
		// Given in seconds, kept in milliseconds, so 30 becomes 30000. Zero disables the monitor
		// thread.
		this.queryTimeout=queryTimeout * 1000;
		initializePool();
	}
	/**
	 * This is initially called to make the pool
     * Fill the pool with empty entries
     * Start the monitor thread if a query timeout is set
	 */
	protected void initializePool() 
	{
		pool=new Vector();
		// The pool size stays fixed at unusedConnection, and entries start with no connection.
		for(int i=0;i<noOfConnection;i++)
		{
			pool.addElement(new Entry());
		}
		if(queryTimeout!=0)
		{
			Thread monitor=new Thread(this);
			monitor.setDaemon(true);
			monitor.start();
		}
	}
	/**
	 * This for getting the connection from the Pool of Connections
     * iterate through all of the pool ObjectS, looking for on that
     * is not in use. If there.is one, mark it in use and
     * return it. If there is none, make a new one and return
     * it.If a new one couldn'tbe made wait and try again.
	 */
	public synchronized NConnection getNConnection(String user) 
	{
		while (true)
		{
			// Use an Existing Entry if Possible
			for(int i=0;i<noOfConnection;i++) 
			{
				Entry entry = (Entry) (pool.elementAt(i));
				// Idle open connections are reused before any new one is created.
				if (entry.conn != null && entry.inUse==false) 
				{
					entry.inUse=true;
					// Checkout time, from which monitorEntries measures age.
					entry.since =new Date().getTime();
					entry.user=user;
					return entry.conn;
				}
			}
			// No Existing Entries are available so try to create a new one
			for(int i=0;i<noOfConnection;i++) 
			{
				Entry entry = (Entry) (pool.elementAt(i));
				if (entry.conn != null) continue;
					// Slots are filled lazily. A null from createConn leaves the slot empty and
					// the next slot is tried.
					entry.conn = createConn();
				if (entry.conn != null) 
				{
					entry.inUse=true;
					entry.since =new Date().getTime();
					entry.user=user;
					return entry.conn;
				}
			}
			try 
			{
				// With a zero timeout this waits until freeNConnection or the monitor calls
				// notify. Otherwise it rescans every timeout period.
				wait(queryTimeout);
				System.gc();
			} 
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				return null;
			}
		}
    }
	/**
     * This for returning the connection to the Pool of Connections
     * iterate through all of the pool ObjectS, looking for on that
     * matches the conn passed int.If there is one, mark it free and
     * return.Otherwise log that the entry was not found and close the connection
     */
	public synchronized void freeNConnection(NConnection conn) 
	{
		if(conn==null)//if db connection is null no need to free it
		{
			return;
		}
		for(int i=0;i<noOfConnection;i++) 
		{
			Entry entry = (Entry) (pool.elementAt(i));
			if (entry.conn!= null) 
			{
				// Matching is by id. A connection not held by any slot is logged to Poollog.txt
				// and closed.
				if(entry.conn.equals(conn))
				{
					entry.inUse=false;
					entry.since = new Date().getTime();
					notify();
					return;
				}
			}
		}
		String strNConnTrc=new StringBuffer().append("Error While freeing :").append("Entry Not Found for Id =").append(conn.id).append("\r\n").toString();
		appendToLog("Poollog.txt", strNConnTrc);
		conn.close();
		System.gc();
	}
	/**
	 * Appends the text to a log file. Relative path, so it is resolved against the working
	 * directory. Write failures are ignored.
	 */
	private static void appendToLog(String fileName, String text)
	{
		try (RandomAccessFile fileOutputStream = new RandomAccessFile(new File(fileName), "rw"))
		{
			//goto end of file
			fileOutputStream.seek(fileOutputStream.length());
			fileOutputStream.write(text.getBytes());
		}
		catch (IOException e)
		{
		}
	}
	private long getAge(Entry entry)
	{
	    return new Date().getTime()-entry.since;
	}
	public String toString() 
	{
		return "Pool";
	}
	public void run() 
	{
		boolean runFlag=true;
		// runFlag never changes and interrupts are ignored, so the monitor loops until the JVM
		// exits.
		while(runFlag)
		{
			try
			{
				monitorEntries();
				// Checks twice per timeout, so 30000 ms is checked every 15000 ms.
				Thread.sleep(queryTimeout/2);
			}
			catch(InterruptedException ie) 
			{
			}
		}
	}
	public synchronized void monitorEntries() 
	{
		long maxAge=0 ;
		long AgeOfConn=0;
		int maxEntry=-1;
		String strNConnTrc="";
		int nConnUsed=0;
		for(int i=0;i<noOfConnection;i++) 
		{
			Entry entry = (Entry) (pool.elementAt(i));
			if (entry.inUse==true)
			{
				AgeOfConn=getAge(entry);
				nConnUsed++;
				// The connection is dropped from the slot so the next getNConnection creates a
				// fresh one there. Notify wakes a waiting caller to do so.
				if (AgeOfConn>queryTimeout)
				{
					strNConnTrc=new StringBuffer().append(strNConnTrc).append("Connection Status for ").append(entry.user).append("is:\r\n").append("Time Taken : ").append(AgeOfConn).append("\r\n Busy\r\n").toString();
					entry.conn=null;
					entry.inUse=false;
					notify();
					appendToLog("Poollog.txt", strNConnTrc);
				}
				else
				{
					// The strict comparison means an age of 0 never sets maxEntry.
					if (maxAge<AgeOfConn)
					{
						maxAge=AgeOfConn;
						maxEntry=i;
					}
				}
			}
		}
		strNConnTrc="";
		// maxEntry stays -1 when every busy entry timed out, and then the longest-age lines are
		// left out.
		if (nConnUsed>0 && maxEntry!=-1)
		{
			strNConnTrc=new StringBuffer().append("Maximum duration for which any connection was in use:").append(maxAge).append("\r\n").toString();
			Entry entry = (Entry) (pool.elementAt(maxEntry));
			strNConnTrc=new StringBuffer().append(strNConnTrc).append("User:").append(entry.user).append("\r\n").toString();
		}
		GregorianCalendar gCal = new GregorianCalendar();
		strNConnTrc=new StringBuffer().append(strNConnTrc).append("Total used connection in the pool:").append(nConnUsed).append("\r\n").toString();
		strNConnTrc=new StringBuffer().append(strNConnTrc).append(gCal.getTime()).toString();
		strNConnTrc=new StringBuffer().append(strNConnTrc).append("\r\n***********************************************\r\n").toString();
		appendToLog("Poolstate.log", strNConnTrc);
	}
	public class Entry
	{
		NConnection conn=null;
		public boolean inUse=false;
		public String user="";
		public long since=0;
	}
	public void finalize() throws Throwable
	{
		Entry entry=null;
		for(int i=0;i<noOfConnection;i++) 
		{
			entry = (Entry) (pool.elementAt(i));
			if (entry.conn != null) 
			{
				entry.conn.close();
				entry.conn=null;
			}
			entry=null;
		}
	}
}
