package com.garlevel.omni.jts.excp;

/**
 * Error of a transaction: a numeric code and its message.
 */
public class JTSException extends Exception
{
	private int errorCode;

	public JTSException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public JTSException(int errorCode)
	{
		this(errorCode, JTSDBError.getMessage(errorCode));
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
