/*
 * Sends one thumbnail notification request over a plain TCP socket. notify escapes each argument
 * into a fixed NotifyThumbnail_Input XML document that holds a single Document entry. It then
 * opens a socket to the given host and port and writes a four-byte length prefix followed by the
 * XML bytes. No reply is read, and any exception while connecting or writing is swallowed, so the
 * caller gets no sign of success or failure.
 */
package com.garlevel.eworkstyle.utilbeans;

import java.io.DataOutputStream;
import java.net.Socket;

public class NotifyThumbnail
{
	public void notify(String strCabinetName, String strJTSIP, String strJTSPort, String strImageServerIP, String strImageServerPort,
			String strDocIndex, String strISIndex, String strCreatedByAppName, String strDocType, String strDocName, String strNoOfPages,
			String strUserName, String strPassword, String gstrThumnailServerIP, int gstrThumbnailServerPort)
	{
		String strInputXML = "<?xml version=\"1.0\"?>";
		strInputXML += "<NotifyThumbnail_Input>";
		strInputXML += "<AdminOption>Notify</AdminOption>";
		strInputXML += "<Documents>";
		strInputXML += "<Document>";
		// Each value passes through escapeXml, so characters such as & or < in names or passwords
		// do not alter the element structure.
		strInputXML += "<CabinetName>" + escapeXml(strCabinetName) + "</CabinetName>";
		strInputXML += "<JtsIp>" + escapeXml(strJTSIP) + "</JtsIp>";
		strInputXML += "<JtsPort>" + escapeXml(strJTSPort) + "</JtsPort>";
		strInputXML += "<ImageServerIp>" + escapeXml(strImageServerIP) + "</ImageServerIp>";
		strInputXML += "<ImageServerPort>" + escapeXml(strImageServerPort) + "</ImageServerPort>";
		strInputXML += "<DocumentIndex>" + escapeXml(strDocIndex) + "</DocumentIndex>";
		strInputXML += "<ISIndex>" + escapeXml(strISIndex) + "</ISIndex>";
		strInputXML += "<CreatedByAppName>" + escapeXml(strCreatedByAppName) + "</CreatedByAppName>";
		strInputXML += "<DocType>" + escapeXml(strDocType) + "</DocType>";
		strInputXML += "<DocumentName>" +escapeXml(strDocName)+ "</DocumentName>";
		strInputXML += "<NoOfPages>" + escapeXml(strNoOfPages) + "</NoOfPages>";
		strInputXML += "<User>" + escapeXml(strUserName) + "</User>";
		strInputXML += "<Password>" + escapeXml(strPassword) + "</Password>";
		strInputXML += "</Document>";
		strInputXML += "</Documents>";
		strInputXML += "</NotifyThumbnail_Input>";
		
		try (Socket s = new Socket(gstrThumnailServerIP,gstrThumbnailServerPort))
		{
			DataOutputStream dos = new DataOutputStream(s.getOutputStream());
			byte buffer[] = null;
			int length;
			// getBytes uses the platform default charset, and the prefix counts bytes rather than
			// characters. For example, "é" counts as two bytes under UTF-8, so the prefix still
			// matches what is written.
			buffer = strInputXML.getBytes(); length = buffer.length;
			// writeInt sends the length as four bytes, high byte first.
			dos.writeInt(length);
			dos.write(buffer,0,buffer.length);
			dos.flush();
			dos.close();
			s.close();
		}
		catch(Exception e)
		{
			// Failures are ignored on purpose, so nothing propagates to the caller.
			;
		}
	}

	private static String escapeXml(String value)
	{
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
