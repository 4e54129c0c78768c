package com.garlevel.eworkstyle.supportbeans;

/**
 * The thumbnail manager's EWException, with the server's error code when there is one (0 when not).
 */
@SuppressWarnings("serial")
public class EWException extends com.garlevel.thumbnailmanager.EWException
{
	public final int errorCode;

	public EWException(String strMsg)
	{
		this(strMsg, 0);
	}

	public EWException(String strMsg, int errorCode)
	{
		super(strMsg);
		this.errorCode = errorCode;
	}
}
