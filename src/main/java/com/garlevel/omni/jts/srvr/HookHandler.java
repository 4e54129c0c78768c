package com.garlevel.omni.jts.srvr;

import java.sql.Connection;

/**
 * A hook around one transaction (com.garlevel.omni.jts.hook.HOOK<option without NGO>): executeIn
 * may change the request before it runs and executeOut the response after it; a hook that sets a
 * status other than 0 in hookObject makes the handler answer with that status and message.
 */
public abstract class HookHandler
{
	public HookObject hookObject = new HookObject();

	public String executePre(String inputXml, Connection con)
	{
		hookObject.connection = con;
		return executeIn(inputXml);
	}

	public String executePost(String outputXml)
	{
		return executeOut(outputXml);
	}

	public abstract String executeIn(String inputXml);

	public abstract String executeOut(String outputXml);

	/** The hook's status, message and the transaction's connection. */
	public static class HookObject
	{
		private int status;
		private String message;
		private Connection connection;

		public void setStatus(int status)
		{
			this.status = status;
		}

		public int getStatus()
		{
			return status;
		}

		public void setMessage(String message)
		{
			this.message = message;
		}

		public String getMessage()
		{
			return message;
		}

		public Connection getConnection()
		{
			return connection;
		}
	}
}
