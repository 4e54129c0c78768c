/*
 * Saves, for the cabinet named in the request XML, a domain name and extra domain information into
 * the InfoFromINI property store, optionally deletes that cabinet's entries, and persists the
 * store. executeIn does all of this work, and executeOut hands the XML back untouched. The removal
 * step runs after the two writes, so a request carrying Remove=y drops any value it has just
 * written for the same cabinet.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HOOKChangeCabinetProperty extends HookHandler
{
	String m_strDISIP="";
	String m_strDISPort="";
	String m_strConnectionID="";
	InetAddress m_DISInetAddress=null;
	XMLParse m_XMLParse=null;
	XMLResponse m_XMLResponse=null;
	boolean m_Hook;
	InfoFromINI oLdapINI;

	final static Logger hookLogger = Logger.getLogger("HookLog");

	public HOOKChangeCabinetProperty()
	{
		m_XMLParse = new XMLParse();
		m_XMLResponse = new XMLResponse();
		m_Hook = true;
		oLdapINI = new InfoFromINI();
	}

	public String executeOut(String strInputXml)
	{
		 return strInputXml;
	}

	public String executeIn(String strInputXml)
	{
		String strDISConnection="";
		String strJTSConnection="";
		String strConnectionInfo="";
		String binPath="";
		binPath=System.getProperty("user.dir");

		String hookEnabled=null;

		// A Hook value of No, in any letter case, sets m_Hook to false and returns before any
		// property is written or stored.
		hookEnabled=m_XMLParse.getValueFromXml(strInputXml, "Hook");
		
		if (hookEnabled!=null)
		{
			if(hookEnabled.equalsIgnoreCase("No"))
			{
				m_Hook=false;
				return strInputXml;
			}
		}
		
		// Cabinet names are upper-cased so keys stay uniform; cabinet "docs" keeps its domain name
		// under the key "DOCS".
		String CabinetName = m_XMLParse.getValueFromXml(strInputXml, "CabinetName").toUpperCase();

		String DomainName = m_XMLParse.getValueFromXml(strInputXml, "DomainName");
		if(DomainName != null){
			oLdapINI.setProperty( CabinetName,DomainName);
		}
		String DomainExtraInfo = m_XMLParse.getValueFromXml(strInputXml, "DomainExtraInfo");
		if (DomainExtraInfo != null)
		{
			CabinetName = CabinetName.toUpperCase();
			// For cabinet "docs" the extra information is kept under "DOCS_DOMAININFO".
			String domainInfoKey = CabinetName + "_DomainInfo";
			domainInfoKey =     domainInfoKey.toUpperCase();
			String newDomainInfoVal = "";
			oLdapINI.setProperty(domainInfoKey,  DomainExtraInfo);
		}

		String Remove = m_XMLParse.getValueFromXml(strInputXml, "Remove");
		if(Remove != null && Remove.equalsIgnoreCase("y") )
		{
			// keep every entry except the ones belonging to this cabinet
			Enumeration e = oLdapINI.propertyNames();
			Properties propObj = new Properties();
			String key="";
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				hookLogger.debug(" old key : " + key);
				String value=oLdapINI.getProperty(key);
				hookLogger.debug(" old value : " + oLdapINI.getProperty(key));
				// The match ignores case, so both the cabinet key and its _DomainInfo key are left
				// out of the copy.
				if(!(key.equalsIgnoreCase(CabinetName)) && !key.equalsIgnoreCase(CabinetName + "_DomainInfo"))
					propObj.setProperty(key,value);
			}
			// The filtered copy replaces the whole property set.
			oLdapINI.setPropertyObject(propObj);
		}
		// The store is saved on every path past the Hook check, even when no tag changed anything.
		oLdapINI.store();
		return strInputXml;
	}

}
