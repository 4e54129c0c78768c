/*
 * Stands in for the directory integration server (DIS) at which the hooks around the transactions
 * (com.garlevel.omni.jts.hook: ClientSocket, XMLResponse; DISIPAddress and DISPort in Hook.ini) sign
 * users in. Each message, both ways, is a 4-byte big-endian length and the XML in the settings'
 * Encoding; a connection carries any number of them. Answers by the request's <Option>:
 *   NGOGetSynchOptions     DoSynch, GroupSynch and NonDomainSupport of the settings
 *   NGOConnectDS           a new ConnectionID
 *   NGODSAuthenticateUser  0 when DistinguishedName (name@DOMAIN) is a user of the settings and
 *                          UserPassword his password, else 401; 404 for a ConnectionID not open
 *   NGODisConnectDS        closes the ConnectionID (404 when it is not open)
 *   any other              501
 * with Status, and ErrorDescription when that is not 0. The settings, a properties file read again
 * for each message: DoSynch, GroupSynch, NonDomainSupport (true or false), Encoding (ISO8859_1
 * when absent) and a line name@DOMAIN=password for each user.
 * Start: DirectoryIntegrationServer <port> <settings file>
 */
package disserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class DirectoryIntegrationServer extends Thread
{
	private static final Set openConnections = Collections.synchronizedSet(new HashSet());
	private static int lastConnectionID;
	private static File settingsFile;
	private Socket m_Socket;

	public DirectoryIntegrationServer(Socket socket)
	{
		m_Socket = socket;
	}

	public static void main(String[] args) throws Exception
	{
		settingsFile = new File(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Directory integration server listening on port " + args[0]);
		while(true)
			new DirectoryIntegrationServer(server.accept()).start();
	}

	public void run()
	{
		try{
			DataInputStream in = new DataInputStream(new BufferedInputStream(m_Socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(m_Socket.getOutputStream());
			while(true){
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				Properties settings = new Properties();
				FileInputStream fis = new FileInputStream(settingsFile);
				settings.load(fis);
				fis.close();
				String encoding = settings.getProperty("Encoding", "ISO8859_1");
				byte[] answer = answer(new String(request, encoding), settings).getBytes(encoding);
				out.writeInt(answer.length);
				out.write(answer);
				out.flush();
			}
		}catch(EOFException e){
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				m_Socket.close();
			}catch(Exception e){
			}
		}
	}

	static String answer(String request, Properties settings)
	{
		String option = value(request, "Option");
		String connectionID = value(request, "ConnectionID");
		StringBuffer values = new StringBuffer();
		int status = 0;
		String error = null;
		if(option.equalsIgnoreCase("NGOGetSynchOptions")){
			values.append(tag("DoSynch", settings.getProperty("DoSynch", "false")));
			values.append(tag("GroupSynch", settings.getProperty("GroupSynch", "false")));
			values.append(tag("NonDomainSupport", settings.getProperty("NonDomainSupport", "false")));
		}else if(option.equalsIgnoreCase("NGOConnectDS")){
			synchronized(openConnections){
				connectionID = String.valueOf(++lastConnectionID);
				openConnections.add(connectionID);
			}
			values.append(tag("ConnectionID", connectionID));
		}else if(option.equalsIgnoreCase("NGODSAuthenticateUser") || option.equalsIgnoreCase("NGODisConnectDS")){
			if(!openConnections.contains(connectionID)){
				status = 404;
				error = "Connection " + connectionID + " is not open";
			}else if(option.equalsIgnoreCase("NGODisConnectDS")){
				openConnections.remove(connectionID);
			}else{
				String password = null;
				String user = value(request, "DistinguishedName");
				for(Iterator names = settings.stringPropertyNames().iterator(); names.hasNext();){
					String name = (String) names.next();
					if(name.indexOf('@') > 0 && name.equalsIgnoreCase(user))
						password = settings.getProperty(name);
				}
				if(password == null || !password.equals(value(request, "UserPassword"))){
					status = 401;
					error = "Invalid user name or password";
				}
			}
		}else{
			status = 501;
			error = "Option " + option + " is not supported";
		}
		return "<?xml version=\"1.0\"?><" + option + "_Output>" + tag("Option", option) + tag("Status", String.valueOf(status))
			+ (error == null ? "" : tag("ErrorDescription", error)) + values + "</" + option + "_Output>";
	}

	/** The text of the first element of that name, in any case; "" when there is none. */
	static String value(String xml, String name)
	{
		String upper = xml.toUpperCase();
		int start = upper.indexOf("<" + name.toUpperCase() + ">");
		int end = upper.indexOf("</" + name.toUpperCase() + ">", start);
		return (start < 0 || end < 0) ? "" : xml.substring(start + name.length() + 2, end);
	}

	static String tag(String name, String value)
	{
		return "<" + name + ">" + value + "</" + name + ">";
	}
}
