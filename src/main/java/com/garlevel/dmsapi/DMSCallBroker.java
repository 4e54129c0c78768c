package com.garlevel.dmsapi;

import com.garlevel.omni.jts.client.NGOEjbApi;
import com.garlevel.thumbnailmanager.EWInputXML;

import java.io.IOException;
import java.net.Socket;

/**
 * Sends an input XML to the server and returns its output XML: a 4-byte length, then the bytes
 * in the given encoding, each way. The calls by address and port are EWInputXML's; these add a
 * call on a socket the caller keeps open, and a call through the EJB interface.
 */
public class DMSCallBroker extends EWInputXML
{
	public static String execute(String sInputXML, Socket sock, String encoding, int debug_flag) throws IOException
	{
		return readWriteObject(sInputXML, sock, encoding);
	}

	public static String execute(String sInputXML, String host, int port, String encoding, int debug_flag, boolean j2ee) throws IOException
	{
		if(j2ee)
			return new NGOEjbApi().ngoExecuteCall(sInputXML);
		return execute(sInputXML, host, port, encoding, debug_flag);
	}
}
