/*
 * Blocks the first-time-login option for hooked requests: unless Hook is No, an FTLCheck of Y (any
 * case) sets status 662 and a message on hookObject. Both methods return their XML unchanged.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import org.apache.log4j.Logger;

public class HOOKSetFTLCheck extends HookHandler
{
	String strCabinet="";
	String m_strUserDBID = "";
	boolean m_Hook;
	InfoFromINI oLdapINI = null;
	static final Logger hookLogger = Logger.getLogger("HookLog"); 

	public HOOKSetFTLCheck()
	{
		m_Hook=true;
	}

	public String executeIn(String strInputXml)
	{

		oLdapINI = new InfoFromINI();
		XMLParse oXMLParse=new XMLParse();
		String strHook = "";
		hookLogger.debug("From HOOKSetFTLCheck");
		strHook = oXMLParse.getValueFromXml(strInputXml, "Hook");

		// A Hook of No clears m_Hook and skips the FTLCheck test entirely.
		if (strHook!=null && strHook.equalsIgnoreCase("No"))
		{
			m_Hook = false;
			return strInputXml;
		}
		else
		{
			if ("Y".equalsIgnoreCase(oXMLParse.getValueFromXml(strInputXml, "FTLCheck")))
			{
				hookObject.setStatus(662);
				hookObject.setMessage("First Time Login cannot be enforced in scenario of LDAP deployment");
			}
		}

		return strInputXml;
	}

	public String executeOut(String strOutputXml)
	{		
		return strOutputXml;
	}
}
