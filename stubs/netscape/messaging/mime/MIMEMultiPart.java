/* Stands in for the messaging SDK's MIME multipart (netscape.messaging.mime): a javax.mail MimeMultipart,
 * read or being built. */
package netscape.messaging.mime;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;

public class MIMEMultiPart
{
	MimeMultipart multipart;
	private String contentSubType;

	public MIMEMultiPart()
	{
		multipart = new MimeMultipart();
		contentSubType = "mixed";
	}

	/** Reads the parts and the subtype at once, so that the getters below need not fail. */
	MIMEMultiPart(MimeMultipart multipart) throws MessagingException
	{
		this.multipart = multipart;
		multipart.getCount();
		contentSubType = new ContentType(multipart.getContentType()).getSubType();
	}

	public int getBodyPartCount()
	{
		try{
			return multipart.getCount();
		}catch(MessagingException e){
			return 0;
		}
	}

	/** Part index (from 0) as a MIMEMultiPart, MIMEMessagePart or MIMEBasicPart. */
	public Object getBodyPart(int index, boolean clone) throws MIMEException
	{
		try{
			return MIMEMessage.body(multipart.getBodyPart(index));
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}
	}

	public String getContentSubType()
	{
		return contentSubType;
	}

	public void setContentSubType(String subType) throws MIMEException
	{
		try{
			multipart.setSubType(subType);
			contentSubType = subType;
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}
	}

	public void addBodyPart(MIMEBasicPart part, boolean clone) throws MIMEException
	{
		try{
			multipart.addBodyPart(part.bodyPart());
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}
	}
}
