/* Stands in for the messaging SDK's SMTP client (netscape.messaging.smtp): an error reply of the SMTP
 * server, which a sink throws out of SMTPClient.processResponses. */
package netscape.messaging.smtp;

import java.io.IOException;

public class SMTPServerException extends IOException
{
	public SMTPServerException(String message)
	{
		super(message);
	}
}
