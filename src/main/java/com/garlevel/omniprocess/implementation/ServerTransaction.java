/*
 * Holds a server address, port, cabinet encoding and J2EE flag, and sends input XML through
 * DMSCallBroker.execute with them, returning the reply XML. Set the fields before calling
 * executeXml.
 */
package com.garlevel.omniprocess.implementation;

import com.garlevel.dmsapi.DMSCallBroker;

public class ServerTransaction{
	private String jtsIp;
	private short jtsPort;
	boolean isJ2EE;
	
	String cabEncoding;
	
	public String executeXml(String sInputXml) throws Exception
	{
		String sOutputXml="";
		
		// The last argument passed to execute is the inverse of isJ2EE: false in J2EE mode, true
		// otherwise.
		if(isJ2EE)
			sOutputXml = DMSCallBroker.execute(sInputXml, jtsIp, jtsPort,cabEncoding, 0, false);
		else
			sOutputXml = DMSCallBroker.execute(sInputXml, jtsIp, jtsPort,cabEncoding, 0, true);
		
		return sOutputXml;
	}

	public boolean isJ2EE() {
		return isJ2EE;
	}

	public void setJ2EE(boolean isJ2EE) {
		this.isJ2EE = isJ2EE;
	}

	public String getJtsIp() {
		return jtsIp;
	}

	public void setJtsIp(String jtsIp) {
		this.jtsIp = jtsIp;
	}

	public short getJtsPort() {
		return jtsPort;
	}

	public void setJtsPort(short jtsPort) {
		this.jtsPort = jtsPort;
	}

	public String getCabEncoding() {
		return cabEncoding;
	}

	public void setCabEncoding(String cabEncoding) {
		// An empty encoding falls back to UTF-8; a null encoding throws NullPointerException.
		if(cabEncoding.equals(""))
			this.cabEncoding = "UTF-8";
		else
			this.cabEncoding = cabEncoding;				
	}
	
	
}
