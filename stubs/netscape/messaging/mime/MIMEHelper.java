/* Stands in for the messaging SDK's MIME helper (netscape.messaging.mime): the type of a file by its name
 * comes from javax.activation. */
package netscape.messaging.mime;

import java.io.File;
import java.util.Arrays;

import javax.activation.MimetypesFileTypeMap;

public class MIMEHelper
{
	/** Text is sent quoted-printable, anything else base64; null for a type MIMEBasicPart has no number for. */
	public static fileMIMEType getFileMIMEType(String fileName)
	{
		String type = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
		int contentType = Arrays.asList(MIMEBasicPart.TYPES).indexOf(type.substring(0, type.indexOf('/')));
		if(contentType == -1)
			return null;
		fileMIMEType mimeType = new fileMIMEType();
		mimeType.content_type = contentType;
		mimeType.content_subtype = type.substring(type.indexOf('/') + 1);
		mimeType.file_shortname = new File(fileName).getName();
		mimeType.mime_encoding = Arrays.asList(MIMEBasicPart.ENCODINGS).indexOf(contentType == 0 ? "quoted-printable" : "base64");
		return mimeType;
	}
}
