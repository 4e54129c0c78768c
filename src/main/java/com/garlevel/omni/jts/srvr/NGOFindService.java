package com.garlevel.omni.jts.srvr;

import com.garlevel.omni.jts.client.NGODBClientProp;
import com.garlevel.omni.jts.cmgr.XMLGenerator;

import java.net.InetAddress;

/**
 * Tells an admin client which transaction server the wrapper serves: the name it looks the
 * handler up under and the host it runs on.
 */
public class NGOFindService
{
	public String getServiceInfo()
	{
		XMLGenerator generator = new XMLGenerator();
		String host;
		try
		{
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			host = "localhost";
		}
		return generator.writeValueOf("ServiceName", NGODBClientProp.getReference().getClientLookUpName())
			+ generator.writeValueOf("HostName", host);
	}
}
