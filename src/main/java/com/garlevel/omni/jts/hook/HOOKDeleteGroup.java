/*
 * Blocks group deletion in the cabinet when groups are synchronised with a directory service, and
 * removes groups from that directory. executeIn refuses the request with status -7777 when
 * m_GroupSynch is set, and otherwise passes it through; Hook=No skips the check. deleteGroup sends
 * the deletion to the directory domain configured for strCabinet.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import org.apache.log4j.Logger;

//Hooked Against DeleteGroup

public class HOOKDeleteGroup extends HookHandler {
	String strCabinet;
	String strGroupname;
	boolean m_Hook;

	InfoFromINI oLdapINI = null;

	final static Logger hookLogger = Logger.getLogger("HookLog");

	XMLParse m_XMLParse = null;
	XMLResponse m_XMLResponse = null;

	public HOOKDeleteGroup() {
		m_Hook = true;
		m_XMLParse = new XMLParse();
		m_XMLResponse = new XMLResponse();
		oLdapINI = new InfoFromINI();

	}

	public String executeIn(String strBuffer) {

		String strValue = m_XMLParse.getValueFromXml(strBuffer, "Hook");
		hookLogger.debug(" in hookdeletegroup executein : ");

		if (strValue != null) {
			if (strValue.equalsIgnoreCase("No")) {
				hookLogger
						.debug("From HOOKChangeGroupProperty : Hooking - - - False");
				m_Hook = false;
				return strBuffer;
			}
		}

		// The XML is returned either way; the refusal is carried only by the status and message
		// set on hookObject.
		if (oLdapINI.m_GroupSynch) {

			hookObject.setStatus(-7777);
			hookObject.setMessage("Group can only be deleted from Directory Service Domain");
			return strBuffer;
		}

		return strBuffer;
	}

	// checks for the hook value ie wether user want to hook or not
	public String executeOut(String output) {

		if (!m_Hook)
			return output;

		XMLParse XmlParse = new XMLParse();

		XmlParse.getValueFromXml(output, "Status");
		return output;

	}

	/**
	 * Copies a non-zero reply status and its ErrorDescription into hookObject; the XML is always
	 * returned unchanged.
	 */
	public String deleteGroup(String strBuffer)
	{
		String strCommand = "";
		String strOutput = "";
		String strQuery = "";
		String strUserName = "";
		String strQueryRes = "";
		String aceEntries = "";
		String domainName = "";
		String strStatus = "";
		String strErrDescr = "";
		String strDISOutputXml = "";

		XMLParse XmlParse = new XMLParse();
		XMLResponse oXmlResponse = new XMLResponse();
		InfoFromINI oLdapINI = new InfoFromINI();

		hookLogger.debug(new StringBuffer()
				.append("From HOOKDeleteGroup : XMl").append(strBuffer)
				.toString());

		try {

			// A cabinet with no directory configured, or a group whose name contains SYSTEM_ in
			// any case, is left alone.
			domainName = oLdapINI.getProperty(strCabinet);

			if (domainName == null)
				return strBuffer;

			if (strGroupname.toUpperCase().indexOf("SYSTEM_") >= 0)
				return strBuffer;

			ClientSocket oClient = oLdapINI.getDISConnection();

			strDISOutputXml = oClient.sendXML(oXmlResponse.getDISDeleteGroup(
					domainName, strGroupname));

			hookLogger
					.debug(new StringBuffer()
							.append("From HOOKDeleteGroup : strDISOutputXml")
							.append(strDISOutputXml).toString());

			strStatus = XmlParse.getValueFromXml(strDISOutputXml, "Status");

			if (!strStatus.equalsIgnoreCase("0")) {
				strErrDescr = XmlParse.getValueFromXml(strDISOutputXml,
						"ErrorDescription");
				hookObject.setStatus(Integer.parseInt(strStatus));
				hookObject.setMessage(strErrDescr);
			}

		}

		catch (Exception e) {
			hookObject.setStatus(999);
			hookObject
					.setMessage("The Directory Interface Service may be down.\n The requested changes could not be implemented in the domain.");
		}

		return strBuffer;

	}// deleteGroup
}// End of HOOKDeleteGroup
