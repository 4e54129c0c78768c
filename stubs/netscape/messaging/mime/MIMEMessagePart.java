/* Stands in for the messaging SDK's message part (netscape.messaging.mime): a part of type message/*
 * that javax.mail read; an enclosed message/rfc822 is parsed in its turn. */
package netscape.messaging.mime;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

public class MIMEMessagePart
{
	private Part part;
	private ContentType contentType;

	MIMEMessagePart(Part part) throws MessagingException
	{
		this.part = part;
		contentType = new ContentType(part.getContentType());
	}

	public String getContentType()
	{
		return contentType.getPrimaryType();
	}

	public String getContentSubType()
	{
		return contentType.getSubType();
	}

	public MIMEMessage getMessage(boolean clone) throws MIMEException
	{
		try{
			return new MIMEMessage(new MimeMessage(MIMEMessage.SESSION, part.getInputStream()));
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}catch(IOException e){
			throw new MIMEException(e.getMessage());
		}
	}
}
