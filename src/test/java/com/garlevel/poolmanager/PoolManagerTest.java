/*
 * Checks PoolManager with an anonymous subclass whose createConn counts each connection it makes;
 * the connections' close does nothing. One test shows that a freed connection is handed out again
 * without a new one being made. It also shows that a caller blocked on a full pool gets the
 * connection another thread frees. The other test shows that an interrupted blocked caller gets
 * null.
 */
package com.garlevel.poolmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PoolManagerTest
{
	@Test
	void connectionsGivenBackAreHandedOutAgainAndAWaitingCallerGetsOne() throws Exception
	{
		AtomicInteger made = new AtomicInteger();
		PoolManager pool = new PoolManager(2, 0)
		{
			public NConnection createConn()
			{
				made.incrementAndGet();
				return new NConnection()
				{
					public void close()
					{
					}
				};
			}
		};
		NConnection first = pool.getNConnection("a");
		NConnection second = pool.getNConnection("b");
		assertNotSame(first, second);
		pool.freeNConnection(first);
		assertSame(first, pool.getNConnection("c"));
		assertEquals(2, made.get());

		FutureTask<NConnection> waiting = new FutureTask<>(() -> pool.getNConnection("d"));
		new Thread(waiting).start();
		// The 300 ms pause lets the waiting thread block inside getNConnection. isDone then shows
		// that the full pool of two made it wait.
		Thread.sleep(300);
		assertFalse(waiting.isDone());
		pool.freeNConnection(second);
		assertSame(second, waiting.get(5, TimeUnit.SECONDS));
		// The count stays at 2 because the waiting caller got the freed connection rather than a
		// newly made one.
		assertEquals(2, made.get());
	}

	@Test
	void aCallerWaitingForAConnectionGivesUpWhenInterrupted() throws Exception
	{
		PoolManager pool = new PoolManager(1, 0)
		{
			public NConnection createConn()
			{
				return new NConnection()
				{
					public void close()
					{
					}
				};
			}
		};
		pool.getNConnection("a");
		FutureTask<NConnection> waiting = new FutureTask<>(() -> pool.getNConnection("b"));
		Thread caller = new Thread(waiting);
		caller.start();
		Thread.sleep(300);
		caller.interrupt();
		// Interrupting the blocked caller makes getNConnection return null rather than throw, so
		// the FutureTask completes normally.
		assertNull(waiting.get(5, TimeUnit.SECONDS));
	}
}
