package com.garlevel.omni.jts.txn;

import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;

/**
 * Writes a caught error with its stack trace to the server's error log.
 */
public class ErrorLogger
{
	public static void getError(Throwable error)
	{
		DatabaseTransactionServer.errorlog.debug("", error);
	}
}
