package com.garlevel.omni.jts.excp;

/**
 * Workflow error: the main code is the error code; the message is the subject followed by the
 * description. No caller reads the sub code or the type of error (TEMPORARY, FATAL) back.
 */
public class WFSException extends JTSException
{
	public WFSException(int mainErrorCode, int subErrorCode, String typeOfError, String subject, String description)
	{
		super(mainErrorCode, (description == null) ? subject : subject + " : " + description);
	}
}
