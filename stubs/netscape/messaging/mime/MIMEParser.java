/* Stands in for the messaging SDK's MIME parser (netscape.messaging.mime): hands the parsing on to
 * javax.mail. A message whose own type is message/partial is refused, as its callers expect. */
package netscape.messaging.mime;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class MIMEParser
{
	public MIMEMessage parseEntireMessage(InputStream in) throws MIMEException
	{
		try{
			MimeMessage message = new MimeMessage(MIMEMessage.SESSION, in);
			if(message.isMimeType("message/partial"))
				throw new MIMEException("Error: Unsupported Partial SubType");
			return new MIMEMessage(message);
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}
	}
}
