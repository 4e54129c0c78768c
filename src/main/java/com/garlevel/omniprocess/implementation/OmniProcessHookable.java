/*
 * Contract for a hook: it takes the request XML wrapped in Hook tags and a custom string, and
 * returns the hook's reply.
 */
package com.garlevel.omniprocess.implementation;

public interface OmniProcessHookable
{
	public String executeMethod(String appendedIpXml,String customInfo) throws Exception;
}
