package com.garlevel.omni.jts.excp;

/**
 * Messages for the workflow main and sub error codes.
 */
public class WFSErrorMsg
{
	public static String getMessage(int errorCode)
	{
		return JTSDBError.lookUp("WFS" + errorCode, String.valueOf(errorCode), null);
	}
}
