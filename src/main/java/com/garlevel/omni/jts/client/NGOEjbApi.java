package com.garlevel.omni.jts.client;

/**
 * Runs a request XML on the remote NGOClientServiceHandler, as the wrapper does.
 */
public class NGOEjbApi implements NGOEjbInterface
{
	private NGOXMLCallBroker callBroker = new NGOXMLCallBroker();

	public String ngoExecuteCall(String inputXml)
	{
		return callBroker.jumpToFunction(inputXml);
	}
}
