package com.garlevel.omni.jts.client;

/**
 * A way of running a request XML on the transaction server without the wrapper's socket.
 */
public interface NGOEjbInterface
{
	public String ngoExecuteCall(String inputXml);
}
