/* Stands in for the messaging SDK's SMTP client (netscape.messaging.smtp): each command is sent at once,
 * and processResponses reads the replies to the commands sent since and hands them to the sink. After the
 * server's greeting the client says EHLO itself. The message is sent through javax.mail's SMTPOutputStream,
 * which ends its lines with CRLF and doubles a leading dot. */
package netscape.messaging.smtp;

import com.sun.mail.smtp.SMTPOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;

public class SMTPClient
{
	private ISMTPSink sink;
	private int timeout;
	private int chunkSize = 8192;
	private Socket socket;
	private BufferedReader in;
	private OutputStream out;
	private LinkedList<String> pending = new LinkedList<String>();

	public SMTPClient(ISMTPSink sink)
	{
		this.sink = sink;
	}

	/** Milliseconds to wait for a reply. */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/** Bytes of the message written at a time by send. */
	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	/** Connects to port 25 of host; the greeting is the reply to this command. */
	public void connect(String host) throws IOException
	{
		connect(host, 25);
	}

	public void connect(String host, int port) throws IOException
	{
		socket = new Socket(host, port);
		socket.setSoTimeout(timeout);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		out = socket.getOutputStream();
		pending.add("connect");
	}

	public void mailFrom(String reversePath, String esmtpParams) throws IOException
	{
		command("mailFrom", "MAIL FROM:<" + reversePath + ">" + (esmtpParams == null ? "" : " " + esmtpParams));
	}

	public void rcptTo(String forwardPath, String esmtpParams) throws IOException
	{
		command("rcptTo", "RCPT TO:<" + forwardPath + ">" + (esmtpParams == null ? "" : " " + esmtpParams));
	}

	public void data() throws IOException
	{
		command("data", "DATA");
	}

	/** Sends the message that follows DATA, up to the end of the stream, and the line that ends it. */
	public void send(InputStream message) throws IOException
	{
		SMTPOutputStream data = new SMTPOutputStream(out);
		byte[] buffer = new byte[chunkSize];
		for(int read; (read = message.read(buffer)) != -1; )
			data.write(buffer, 0, read);
		data.ensureAtBOL();
		out.write(".\r\n".getBytes("ISO-8859-1"));
		out.flush();
		pending.add("send");
	}

	public void quit() throws IOException
	{
		command("quit", "QUIT");
	}

	/** Closes the connection without QUIT. */
	public void disconnect() throws IOException
	{
		if(socket != null)
			socket.close();
	}

	/** Reads the reply to each command sent since the last call and calls the sink with it. */
	public void processResponses() throws IOException
	{
		while(!pending.isEmpty())
		{
			String command = pending.removeFirst();
			LinkedList<String> lines = new LinkedList<String>();
			String line;
			do{
				line = in.readLine();
				if(line == null || line.length() < 3)
					throw new IOException("SMTP server closed the connection");
				lines.add(line);
			}while(line.length() > 3 && line.charAt(3) == '-');
			int code = Integer.parseInt(line.substring(0, 3));
			if(code >= 400)
				sink.error(code, new StringBuffer(line));
			else if(command.equals("connect"))
			{
				sink.connect(code, new StringBuffer(line));
				command("ehlo", "EHLO " + InetAddress.getLocalHost().getHostName());
			}
			else if(command.equals("ehlo"))
			{
				for(String reply : lines)
					sink.ehlo(code, new StringBuffer(reply));
				sink.ehloComplete();
			}
			else if(command.equals("mailFrom"))
				sink.mailFrom(code, new StringBuffer(line));
			else if(command.equals("rcptTo"))
				sink.rcptTo(code, new StringBuffer(line));
			else if(command.equals("data"))
				sink.data(code, new StringBuffer(line));
			else if(command.equals("send"))
				sink.send(code, new StringBuffer(line));
			else if(command.equals("quit"))
			{
				sink.quit(code, new StringBuffer(line));
				socket.close();
			}
		}
	}

	private void command(String name, String line) throws IOException
	{
		out.write((line + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
		pending.add(name);
	}
}
