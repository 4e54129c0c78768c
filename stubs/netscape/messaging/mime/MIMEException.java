/* Stands in for the messaging SDK's MIME parser and builder (netscape.messaging.mime): the error of a
 * MIME call, with the text of the cause. */
package netscape.messaging.mime;

public class MIMEException extends Exception
{
	public MIMEException(String message)
	{
		super(message);
	}
}
