/* Stands in for the messaging SDK's single MIME part (netscape.messaging.mime): either a part javax.mail
 * read, whose body comes decoded, or one being built, which becomes a javax.mail MimeBodyPart when it is
 * added to a multipart. */
package netscape.messaging.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

public class MIMEBasicPart
{
	/** The content types, by the number MIMEBasicPart(int) and fileMIMEType.content_type give. */
	static final String[] TYPES = {"text", "audio", "image", "video", "application"};
	/** The transfer encodings, by the number setContentEncoding and fileMIMEType.mime_encoding give. */
	static final String[] ENCODINGS = {"base64", "quoted-printable", "7bit", "8bit", "binary"};

	private Part part;
	private byte[] bodyData;
	private String contentType, contentSubType = "plain", contentTypeParams, contentEncoding, contentDescription, contentDispParams;

	public MIMEBasicPart(int type)
	{
		contentType = TYPES[type];
	}

	MIMEBasicPart(Part part)
	{
		this.part = part;
	}

	/** The decoded body. */
	public InputStream getBodyData() throws MIMEException
	{
		return new ByteArrayInputStream(body());
	}

	/** The number of bytes getBodyData gives. */
	public int getMessageDataLen() throws MIMEException
	{
		return body().length;
	}

	public String getContentType() throws MIMEException
	{
		return type().getPrimaryType();
	}

	public String getContentSubType() throws MIMEException
	{
		return type().getSubType();
	}

	/** The parameters of the Content-Type header as written, such as name="a.pdf"; null when it has none. */
	public String getContentTypeParams() throws MIMEException
	{
		return MIMEMessage.params(header("Content-Type"));
	}

	/** The parameters of the Content-Disposition header as written; null when it has none. */
	public String getContentDispParams() throws MIMEException
	{
		return MIMEMessage.params(header("Content-Disposition"));
	}

	public void setContentSubType(String subType)
	{
		contentSubType = subType;
	}

	public void setContentTypeParams(String params)
	{
		contentTypeParams = params;
	}

	public void setContentEncoding(int encoding)
	{
		contentEncoding = ENCODINGS[encoding];
	}

	public void setContentDescription(String description)
	{
		contentDescription = description;
	}

	public void setContentDispParams(String params)
	{
		contentDispParams = params;
	}

	public void setBodyData(String data)
	{
		bodyData = data.getBytes();
	}

	/** Reads the stream to its end; the caller closes it. */
	public void setBodyData(InputStream in) throws IOException
	{
		bodyData = in.readAllBytes();
	}

	/** The part as javax.mail writes it: the type, encoding, description and disposition set on it. */
	MimeBodyPart bodyPart() throws MessagingException
	{
		String type = contentType + "/" + contentSubType + (contentTypeParams == null ? "" : "; " + contentTypeParams);
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(bodyData, type)));
		bodyPart.setHeader("Content-Type", type);
		if(contentEncoding != null)
			bodyPart.setHeader("Content-Transfer-Encoding", contentEncoding);
		if(contentDescription != null)
			bodyPart.setDescription(contentDescription);
		if(contentDispParams != null)
			bodyPart.setHeader("Content-Disposition", "attachment; " + contentDispParams);
		return bodyPart;
	}

	private byte[] body() throws MIMEException
	{
		try{
			if(bodyData == null)
				bodyData = part.getInputStream().readAllBytes();
			return bodyData;
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}catch(IOException e){
			throw new MIMEException(e.getMessage());
		}
	}

	private ContentType type() throws MIMEException
	{
		try{
			return new ContentType(part.getContentType());
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}
	}

	private String header(String name) throws MIMEException
	{
		try{
			String[] values = part.getHeader(name);
			return values == null ? null : values[0];
		}catch(MessagingException e){
			throw new MIMEException(e.getMessage());
		}
	}
}
