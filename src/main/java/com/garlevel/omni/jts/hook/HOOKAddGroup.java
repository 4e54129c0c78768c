/*
 * Hook handler for adding a group. executeIn lets the request through, but when group
 * synchronisation is on it records error -7772 and a message on hookObject. A Hook value of No in
 * the request sets m_Hook false, after which executeOut and addGroup return the XML untouched.
 * addGroup forwards the group to the directory service. If that does not report status 0, addGroup
 * deletes the group again from the cabinet through the JTS connection.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import org.apache.log4j.Logger;

public class HOOKAddGroup extends HookHandler
{
	String strCabinet = "";
	String m_strUserDBID = "";
	boolean m_Hook;
	InfoFromINI oLdapINI = null;
	static final Logger hookLogger = Logger.getLogger("HookLog");
	XMLParse m_XMLParse = null;
	XMLResponse m_XMLResponse = null;

	public  HOOKAddGroup()
	{
		super();
		m_Hook = true;
		m_XMLParse = new com.garlevel.omni.jts.hook.XMLParse();
		m_XMLResponse = new com.garlevel.omni.jts.hook.XMLResponse();
		oLdapINI = new InfoFromINI();
	}


	/**
	 * Always returns the input XML unchanged; outcomes are reported only through the status and
	 * message set on hookObject.
	 */
	public String executeIn(String hookXml)
	{
		String parameter;
		parameter  = m_XMLParse.getValueFromXml(hookXml,"Hook");
		if(parameter != null && parameter.equalsIgnoreCase("No"))
		{
			m_Hook = false;
			return hookXml;
		}
	
		if(oLdapINI.m_GroupSynch) //Group synchronisation is on
		{
			//AddGroup shud be done in the domain
			int errCode = -7772;
			String errMsg = "Group can only be added in Directory Service Domain";
			hookObject.setStatus(errCode);
			hookObject.setMessage(errMsg); 
			return hookXml;
		}
		
		 return hookXml;
	}

	public String executeOut(String hookXml)
	{
		String strGroupIndex="";
		if(m_Hook == false)
				return hookXml;
		strGroupIndex = m_XMLParse.getValueFromXml(hookXml,"Status");
		return hookXml;
	}


	String addGroup(String hookXml)
	{
		if(m_Hook == false)
					return hookXml;
		String strResponseXML="";
		String strGroupIndex = "";
		String disReqXml = "";
		String strGroupName = "";
		String strUserDBId = "";
		ClientSocket JTS = null;
		ClientSocket DIS = null;
		InfoFromINI oIni = new InfoFromINI();
		XMLParse parse = new XMLParse();
		XMLResponse xmlResponse = new XMLResponse();
		String strDisResponseXML="";
	
		try
		{
			// A null mapping means no directory cabinet name is configured for this cabinet, and
			// nothing is sent anywhere.
			String strDisCabName = oIni.getProperty(strCabinet);
			if(strDisCabName==null)
					return hookXml;
			disReqXml = xmlResponse.AppendOutputXml(hookXml,"GroupIndex","DomainName",strDisCabName, 1);
			DIS = oIni.getDISConnection();
			strDisResponseXML = DIS.sendXML(disReqXml);
			String strStatus=parse.getValueFromXml(strDisResponseXML,"Status");
			// Status 0 means success. A non-numeric status makes parseInt throw, which ends in the
			// catch with status 104.
			if(strStatus.equalsIgnoreCase("0"))	
				return hookXml;
			else
			{
				String strError=parse.getValueFromXml(strDisResponseXML,"ErrorDescription");
				hookObject.setStatus(Integer.parseInt(strStatus));
				hookObject.setMessage(strError);
			}
		}
		catch(Exception e)
		{
			hookObject.setStatus(104);
			hookObject.setMessage("The Group is not added to the domain");
		}
		// Reached only after the directory call failed or threw. The group is then deleted from
		// the cabinet, using the GroupIndex from the hook XML.
		JTS = oIni.getJTSConnection();
		strGroupIndex = parse.getValueFromXml(hookXml,"GroupIndex");
		disReqXml = xmlResponse.getJTSDeleteGroup(strCabinet,m_strUserDBID,strGroupIndex);
		strResponseXML = JTS.sendXML(disReqXml);
		return hookXml;
	}


}
