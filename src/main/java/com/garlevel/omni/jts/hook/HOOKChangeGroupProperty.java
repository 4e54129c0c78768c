/*
 * Guards group changes. When InfoFromINI reports group synchronisation through m_GroupSynch,
 * executeIn refuses the change by setting status -7775 and a message on hookObject; otherwise the
 * request passes. A Hook value of No turns the hook off and sets m_Hook to false.
 * changeGroupProperty forwards a change to the directory interface service: it looks up the
 * cabinet's domain name, adds it to the request, sends it, and copies any failing status back onto
 * hookObject.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import org.apache.log4j.Logger;

public class HOOKChangeGroupProperty extends HookHandler
{
	String m_strInputXml;
	boolean m_Hook;
	InfoFromINI oLdapINI=null;
	final static Logger hookLogger = Logger.getLogger("HookLog");

	XMLParse m_XMLParse;
	XMLResponse m_XMLResponse;

	public HOOKChangeGroupProperty()
	{
		m_Hook=true;
		m_XMLParse = new XMLParse();
		m_XMLResponse = new XMLResponse();
		oLdapINI = new InfoFromINI();
	}

	public String executeOut(String strInputXml)
	{
		// m_Hook is cleared by executeIn when Hook is No; on either path the input comes back
		// unchanged.
		if(m_Hook==false)
			return strInputXml;

		Object objConnection = null;
		new XMLParse().getValueFromXml(strInputXml,"Status");
		return strInputXml;

	}
	
	public String executeIn(String strInputXml)
	{
		String Hook = m_XMLParse.getValueFromXml(strInputXml, "Hook");
		hookLogger.debug("From HOOKChangeGroupProperty");
		if (Hook!=null)
		{
			if(Hook.equalsIgnoreCase("No"))
			{
				hookLogger.debug("From HOOKChangeGroupProperty : Hooking - - - False");
				m_Hook=false;
				return strInputXml;
			}
		}		
		// With group synchronisation off, group changes pass through with no further checks.
		boolean bool=oLdapINI.m_GroupSynch;
		if(!bool)
			return strInputXml;
		else
		{
			// The refusal is reported only through hookObject's status and message; the returned
			// XML is the unchanged input.
			hookObject.setStatus(-7775);
			hookObject.setMessage("Changes to a group can only be done in Directory Service Domain");
			return strInputXml;
		}
		
	}

	String changeGroupProperty(String strInputXml)
	{
		try
		{
			InfoFromINI oLdapINI = new InfoFromINI();
			XMLParse objXMLParse = new XMLParse();
			XMLResponse objXMLResponse = new XMLResponse();
			hookLogger.debug("From changeGroupProperty function : xml received : "+strInputXml);
			String strCabinet = objXMLParse.getValueFromXml(strInputXml, "CabinetName");
			// The cabinet's domain name is the value stored under the cabinet name; with no such
			// entry the request returns unchanged and the service is never contacted.
			String DomainName = oLdapINI.getProperty(strCabinet);
			if(DomainName==null)
				return strInputXml;
			hookLogger.debug("From changeGroupProperty function : strCabinet "+strCabinet);
			String strDISInputXml = objXMLResponse.AppendOutputXml(strInputXml, "CabinetName", "DomainName", DomainName, 1);
			String strDISConnection = oLdapINI.getDISConnection().sendXML(strDISInputXml);
			String strStatus = objXMLParse.getValueFromXml(strDISConnection, "Status");
			// Any status other than "0" counts as failure; for example "-5" leads to
			// setStatus(-5), together with the reply's ErrorDescription.
			if( !strStatus.equalsIgnoreCase("0"))
			{
				String strMessage = objXMLParse.getValueFromXml(strDISConnection, "ErrorDescription");
				hookObject.setStatus(Integer.parseInt(strStatus));
				hookObject.setMessage(strMessage);
			}
		}
		catch(Exception e1)
		{
			// Any exception, including a failure to send or to parse the status, is reported as
			// status 999.
			hookObject.setStatus(999);
			hookObject.setMessage("The Directory Interface Service may be down.\n The requested changes could not be implemented in the domain.");
		}
		return strInputXml;
	}
}
