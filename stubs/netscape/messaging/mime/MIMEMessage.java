/* Stands in for the messaging SDK's MIME message (netscape.messaging.mime): a javax.mail MimeMessage,
 * read by MIMEParser or built from headers and a multipart body. */
package netscape.messaging.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class MIMEMessage
{
	static final Session SESSION = Session.getInstance(new Properties());

	private MimeMessage message;

	public MIMEMessage()
	{
		message = new MimeMessage(SESSION);
	}

	MIMEMessage(MimeMessage message)
	{
		this.message = message;
	}

	/** The first header of that name, unfolded; null when there is none. */
	public String getHeader(String name) throws MIMEException
	{
		try{
			String value = message.getHeader(name, null);
			return value == null ? null : MimeUtility.unfold(value);
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}
	}

	public void setHeader(String name, String value) throws MIMEException
	{
		try{
			message.setHeader(name, value);
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}
	}

	/** A MIMEMultiPart, MIMEMessagePart or MIMEBasicPart, after the message's type. */
	public Object getBody(boolean clone) throws MIMEException
	{
		return body(message);
	}

	public void setBody(MIMEMultiPart body, boolean clone) throws MIMEException
	{
		try{
			message.setContent(body.multipart);
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}
	}

	/** Writes the whole message, headers and body, as sent. */
	public void putByteStream(OutputStream out) throws MIMEException, IOException
	{
		try{
			message.writeTo(out);
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}
	}

	static Object body(Part part) throws MIMEException
	{
		try{
			if(part.isMimeType("multipart/*"))
				return new MIMEMultiPart((MimeMultipart) part.getContent());
			if(part.isMimeType("message/*"))
				return new MIMEMessagePart(part);
			return new MIMEBasicPart(part);
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}catch(IOException e){
			throw new MIMEException(e.getMessage());
		}
	}

	/** The parameters of a Content-Type or Content-Disposition header: the text after its first ';'. */
	static String params(String header)
	{
		if(header == null || header.indexOf(';') == -1)
			return null;
		return MimeUtility.unfold(header.substring(header.indexOf(';') + 1)).trim();
	}
}
