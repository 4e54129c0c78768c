package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import java.net.InetAddress;

import org.apache.log4j.Logger;

/* 
*********************************************************************
Hook Name : Get Cabinet property
Purpose   : Adds the domain name, extra domain info and the group
			synchronization option from the INI settings to the
			Get Cabinet Property output.
*********************************************************************
*/ 
public class HOOKGetCabinetProperty extends HookHandler
{
	String m_strDISIP			="";
    String m_strISPort			="";
    String m_strConnectionID	="";
	InetAddress	m_DISInetAddress = null;
	XMLParse m_XMLParse = null;
    XMLResponse m_XMLResponse = null;
	boolean m_Hook=true;
	InfoFromINI oLdapINI=null;
	static final Logger hookLogger= Logger.getLogger("HookLog");
	
	/*
	*********************************************************************
	Constructor Name : HOOKGetCabinetProperty
	Purpose   : Constructor Definition, override HookHandler Class method
	*********************************************************************
	*/ 
	public HOOKGetCabinetProperty()
	{
        m_XMLParse = new XMLParse();
        m_XMLResponse = new XMLResponse();
		m_Hook=true;
		oLdapINI = new InfoFromINI();
		
	}
	/*
	*********************************************************************
	Method Name : executeIn
	Purpose   : Disables the hook when the input has Hook=No.
	*********************************************************************
	*/ 
	public String executeIn(String pStrInputXml)
	{	
		String strHook="N";
			// Only Hook=No, in any case, disables the hook. executeOut then returns its input
			// unchanged.
			strHook=m_XMLParse.getValueFromXml(pStrInputXml,"Hook");
			if(strHook!= null && strHook.equalsIgnoreCase("No"))
				m_Hook=false;
	    return pStrInputXml;
	}

	/*
	*********************************************************************
	Method Name : executeOut
	Purpose   : Appends the domain settings of the cabinet to the output
	*********************************************************************
	*/ 
	public String executeOut(String pStrInputXml)
	{
		if(!m_Hook)
			return pStrInputXml;
		
		String domain_name="";
		String extra_domain_name="";
		String groupSynch="";
		// GET Cabinet NAME
		String cabinet_name = m_XMLParse.getValueFromXml(pStrInputXml, "CabinetName");
		hookLogger.debug("cabinet name obtained from xml : "+cabinet_name);
		
		domain_name = oLdapINI.getProperty(cabinet_name);
		hookLogger.debug("domain name obtained in hook get cabinet property : "+domain_name);
		

	        if (domain_name != null)
			{		
				// DomainName is inserted before the closing NGOGetCabinetProperty tag. It is left
				// out when the INI has no entry for the cabinet name.
				pStrInputXml = m_XMLResponse.AppendOutputXml(pStrInputXml, "</NGOGetCabinetProperty","DomainName", domain_name, 1);
				

	        }
		
	    	  // The INI key is the cabinet name plus "_DomainInfo"; for cabinet "ABC" the key is
	    	  // "ABC_DomainInfo".
	    	  String DomailNameKey=cabinet_name+"_DomainInfo";
			extra_domain_name = oLdapINI.getProperty(DomailNameKey);
			hookLogger.debug("extra domain name obtained in hook get cabinet property "+extra_domain_name);		
	        if (extra_domain_name != null)
			{
				
				pStrInputXml = m_XMLResponse.AppendOutputXml(pStrInputXml, "</NGOGetCabinetProperty","DomainExtraInfo", extra_domain_name, 1);
	        }
	        
	        
	        /**
	         * Tells the client whether group synchronization is enabled.
	         */
	        
	        if (oLdapINI.m_GroupSynch)
				groupSynch= "true";
			else 
				groupSynch= "false";
			
			// groupSynch is always the literal "true" or "false" here, so the reference comparison
			// with "" never matches and GroupSynch is always appended.
			if(groupSynch != null && groupSynch!="")				
			{
				pStrInputXml = m_XMLResponse.AppendOutputXml(pStrInputXml, "</NGOGetCabinetProperty","GroupSynch", groupSynch, 1);
			}
	        
		return pStrInputXml;
	}

}
