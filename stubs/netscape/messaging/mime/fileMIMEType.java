/* Stands in for the messaging SDK's file type record (netscape.messaging.mime): what MIMEHelper finds for a
 * file. content_type and mime_encoding are the numbers MIMEBasicPart(int) and setContentEncoding take. */
package netscape.messaging.mime;

public class fileMIMEType
{
	public int content_type;
	public String content_subtype;
	public String file_shortname;
	public int mime_encoding;
}
