/*
 * Controls the removal of a user from a group in a cabinet synchronised with a directory service.
 * executeIn resolves the user's name from pdbuser by UserIndex and lets supervisor accounts and
 * users listed in PDBLDAPNonDomainUser through. Otherwise it refuses removals the directory must
 * perform: every removal when m_GroupSynch is set, or removal from groups 1 and 2 when m_DoSynch
 * is set without it. executeIn also stores the group index, cabinet and UserDBId in fields that
 * deleteMemberFromGroup reads. That method looks up the group and user names over the JTS
 * connection and sends the removal to the directory service.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

//Hooked Against DeleteMemberFromGroup

public class HOOKDeleteMemberFromGroup extends HookHandler {
	/**
	 * Set by executeIn and read by deleteMemberFromGroup, where "2" takes the name from the
	 * cabinet's _DomainInfo setting and "3" skips the directory.
	 */
	String m_strGroupIndex = "";
	String m_strUserIndex = "";
	String strCabinet = "";
	String strUserDBId = "";
	boolean m_Hook;
	InfoFromINI oLdapINI = null;

	final static Logger hookLogger = Logger.getLogger("HookLog");
	/**
	 * Cleared when the user is found in PDBLDAPNonDomainUser; the constructor is the only place
	 * that sets it to true.
	 */
	boolean m_DomainUser;

	XMLParse m_XMLParse = null;
	XMLResponse m_XMLResponse = null;

	String strUserName = "";

	public HOOKDeleteMemberFromGroup() {
		m_Hook = true;
		m_DomainUser = true;
		m_XMLParse = new XMLParse();
		m_XMLResponse = new XMLResponse();
		oLdapINI = new InfoFromINI();
	}// HOOKDeleteMemberFromGroup

	public String executeIn(String strBuffer) {

		Connection con=null;
		hookLogger.debug("in hookdeletememberfromgroup executein ");
		String locale = "";
		String strValue = m_XMLParse.getValueFromXml(strBuffer, "Hook");
		if (strValue != null) {
			if (strValue.equalsIgnoreCase("No")) {
				hookLogger
						.debug("From HOOKDeleteMemberFromGroup : Hooking - - - False");
				m_Hook = false;
				return strBuffer;
			}
		}

		m_strGroupIndex = m_XMLParse.getValueFromXml(strBuffer, "GroupIndex");
		hookLogger.debug(new StringBuffer()
				.append(" group index obtained ").append(m_strGroupIndex)
				.toString());

		strCabinet = m_XMLParse.getValueFromXml(strBuffer, "CabinetName");
		hookLogger.debug(new StringBuffer()
				.append("cabinet name obtained ").append(strCabinet).toString());

		strUserDBId = m_XMLParse.getValueFromXml(strBuffer, "UserDBId");
		hookLogger.debug(new StringBuffer().append("UserDBId obtained ")
				.append(strUserDBId).toString());

		// A missing UserIndex stops the request with status -9999 before any database access.
		String strUserIndex = m_XMLParse.getValueFromXml(strBuffer, "UserIndex");
		if (strUserIndex == null) {
			hookObject.setStatus(-9999);
			hookObject.setMessage("User Index not passed");
			return strBuffer;
		}

		hookLogger.debug("Hook database connection handling");
		// Look up the user and check domain membership
		Statement statement = null;
		ResultSet rst = null;
		try {
			con = hookObject.getConnection();
			hookLogger.debug(new StringBuffer().append("value of con:")
					.append(con).toString());
			// Get the DB Type from URL
			String strURL = con.getMetaData().getURL();
			hookLogger.debug(strURL);
			// The database type is the second colon-separated token of the JDBC URL;
			// jdbc:oracle:thin:... gives oracle.
			StringTokenizer stCabURL = new StringTokenizer(con.getMetaData()
					.getURL(), ":");
			stCabURL.nextToken();
			String strCabDBType = stCabURL.nextToken();
			

			statement = con.createStatement();

			// the index is put into the queries only as a number
			long nUserIndex = Long.parseLong(strUserIndex.trim());

			// A non-numeric UserIndex has already made parseLong throw at this point, and the
			// generic catch reports that as status -7881.
			String sqlQuery = "SELECT UserName FROM pdbuser WHERE USERINDEX="
					+ nUserIndex;

			rst = statement.executeQuery(sqlQuery);
			hookLogger.debug("Get UserName");
			
			String userName = null;
			// An index with no pdbuser row ends the request with status -9999 and the index
			// appended to the message.
			if (rst != null && rst.next()) {
				userName = rst.getString(1);
				hookLogger.debug(userName);	
			}
			else{
			hookObject.setStatus(-9999);
			hookObject
					.setMessage(new StringBuffer()
							.append("Specified user index does not exist in the cabinet.")
							.append(strUserIndex).toString());
			hookLogger
			.debug(new StringBuffer()
					.append("Specified user index does not exist in the cabinet.")
					.append(strUserIndex).toString());
		
			return strBuffer;
			}
		
			// The supervisor accounts bypass every check below.
			if(userName != null &&(userName.compareToIgnoreCase("supervisor") == 0 || userName.compareToIgnoreCase("supervisor2") == 0) )
			{
			hookLogger.debug("return from hook as supervisor user ");
			return strBuffer;
			}
			else
			{
				hookLogger.debug("Checking if the table exists");
			//check tables

			String sqlQuery1 = null;
					if(strCabDBType.compareToIgnoreCase("oracle") == 0)
						rst = statement
								.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
					else if(strCabDBType.compareToIgnoreCase("POSTGRESQL") == 0)
						rst = statement
								.executeQuery("SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'");
	
					else
						rst = statement
								.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");

					hookLogger.debug("Query has been run");

					// A user found by index in the non-domain table may have the membership
					// removed in the cabinet alone; m_DomainUser carries this past the finally
					// block.
					if (rst != null && rst.next()) {
						hookLogger.debug("check domain membership");
						rst.close();
						

						sqlQuery1 = "SELECT * FROM PDBLDAPNonDomainUser WHERE USERINDEX = "
							+ nUserIndex;
						
					rst = statement.executeQuery(sqlQuery1);
					hookLogger.debug("query has been run");
					if (rst != null && rst.next()) {
						rst.close();
						statement.close();
						m_DomainUser = false;
						hookLogger.debug(new StringBuffer()
						.append("Non-Domain user : ")
						.append(strUserIndex).toString());
					}
				
					hookLogger.debug(new StringBuffer()
					.append("User does not exist in the table : ")
					.append(strUserIndex).toString());
			

					}
					

					
					if(rst != null)
						rst.close();
					if (statement != null)
						statement.close();
			}
		} catch(SQLException se){
			hookObject.setStatus(-7881);
			hookObject
					.setMessage("Error while retrieving Domain/Non-Domain status of the User.");
			hookLogger.debug("Inside sql exception");
			hookObject
					.setMessage("Error while retrieving Domain/Non-Domain status of the User in PDBLDAPNONDOMAINUSER.");
			hookLogger.debug(new StringBuffer().append("SQL Exception").append(se.getMessage()).toString());
			return strBuffer;
			
		} catch (Exception e) {

			hookObject.setStatus(-7881);
			hookObject
					.setMessage("Error while retrieving Domain/Non-Domain status of the User.");
			hookLogger.debug("Inside exception");
			hookObject
					.setMessage("Error while retrieving Domain/Non-Domain status of the User in PDBLDAPNONDOMAINUSER.");
			hookLogger.debug(new StringBuffer().append("Exception").append(e.getMessage()).toString());
			return strBuffer;
		}
		finally {
			try {
				if (rst != null)
					rst.close();
			} catch (Exception e) {
			}
			try {
				if (statement != null)
					statement.close();
			} catch (Exception e) {

			}
		}
		
		// Non-domain users skip every synchronisation rule.
		if(!m_DomainUser)
		{
			hookLogger.debug("Non-Domain user. Remove the user membership.");
			return strBuffer;
		}
		
		
		// With m_DoSynch off the cabinet handles the removal itself.
		if (!oLdapINI.m_DoSynch) {
			return strBuffer;
		}

		// With m_DoSynch on and m_GroupSynch off, only memberships of group 2 (Supervisors) and
		// group 1 (Everyone) are refused, with -7883, and other groups pass. With m_GroupSynch on,
		// every removal is refused with -7778.
		if (!oLdapINI.m_GroupSynch) {
			if (m_strGroupIndex.equalsIgnoreCase("2")) {
				hookObject.setStatus(-7883);
				hookObject
						.setMessage("Membership to a Supervisors group can only be removed from Directory Service Domain");
				return strBuffer;

			} else if (m_strGroupIndex.equalsIgnoreCase("1")) {
				hookObject.setStatus(-7883);
				hookObject
						.setMessage("Membership to a Everyone group can only be removed from Directory Service Domain");
				return strBuffer;
			}

		} else { // For Group Synch return error
			hookObject.setStatus(-7778);
			hookObject
					.setMessage("Member to a group can only be deleted from Directory Service Domain");
			return strBuffer;

		}

		return strBuffer;

	} // public String executeIn(String strBuffer)

	// checks for the hook value
	public String executeOut(String output) {
		if (!m_Hook)
			return output;

		return output;
	} // public String executeOut(String output)

	/**
	 * Mirrors a membership removal in the directory domain of strCabinet using the fields
	 * executeIn filled; a non-zero reply status is copied to hookObject and the XML is returned
	 * unchanged.
	 */
	public String deleteMemberFromGroup(String strBuffer) {
		
		hookLogger.debug("From HOOKdeleteMemberFromGroup");
		String strCommand = "";
		String strOutput = "";
		String strQuery = "";
		String strQueryRes = "";
		String aceEntries = "";
		String domainName = "";
		String strStatus = "";
		String strErrDescr = "";
		String strDISOutputXml = "";

		XMLParse XmlParse = new XMLParse();
		XMLResponse oXmlResponse = new XMLResponse();
		InfoFromINI oLdapINI = new InfoFromINI();

		try {
			domainName = oLdapINI.getProperty(strCabinet);
			hookLogger.debug(new StringBuffer()
					.append(" domain name obtained : ").append(domainName)
					.toString());

			// No directory for the cabinet, or group index 3, means nothing is sent.
			if (domainName == null)
				return strBuffer;

			if (m_strGroupIndex.equalsIgnoreCase("3"))
				return strBuffer;

			ClientSocket oClient = oLdapINI.getJTSConnection();

			String groupName = "";
			if (m_strGroupIndex.equalsIgnoreCase("2")) {
				
				// group name lies between '=' and '&' in the domain info
				String strAdminGrpSID = oLdapINI.getProperty(new StringBuffer().append(strCabinet).append("_DomainInfo").toString());		
				// The setting key is the cabinet name plus _DomainInfo, e.g. cab1_DomainInfo. A
				// value of sid=Admins&x gives Admins; a value without '&' makes substring throw,
				// which is reported as status 999.
				int nGroupName = strAdminGrpSID.indexOf(61);
				int nEndIndex = strAdminGrpSID.indexOf(38);
				
				groupName = strAdminGrpSID.substring(nGroupName + 1, nEndIndex);
			

			} else {

				strDISOutputXml = oClient.sendXML(oXmlResponse
						.getJTSGroupProperty(strCabinet, strUserDBId,
								m_strGroupIndex));
				groupName = XmlParse.getValueFromXml(strDISOutputXml,
						"GroupName");

			}

			// Groups whose names contain SYSTEM_ in any case are not mirrored to the directory.
			if (groupName.toUpperCase().indexOf("SYSTEM_") >= 0)
				return strBuffer;

			// The user's name is read from the JTS user properties by m_strUserIndex; oClient is
			// then switched to the directory service connection for the removal itself.
			strDISOutputXml = oClient.sendXML(oXmlResponse
					.getJTSUserProperty(strCabinet, strUserDBId, m_strUserIndex));

			String userName = XmlParse.getValueFromXml(strDISOutputXml, "Name");

			oClient = oLdapINI.getDISConnection();

			strDISOutputXml = oClient.sendXML(oXmlResponse
					.getDeleteMemberFromGroupXml(domainName, groupName,
							userName));

			strStatus = XmlParse.getValueFromXml(strDISOutputXml, "Status");

			if (!strStatus.equalsIgnoreCase("0")) {
				strErrDescr = XmlParse.getValueFromXml(strDISOutputXml,
						"ErrorDescription");
				hookObject.setStatus(Integer.parseInt(strStatus));
				hookObject.setMessage(strErrDescr);
			}
		}// For try

		catch (Exception e) {

			// Any failure, including a null or non-numeric Status, is reported as status 999.
			hookObject.setStatus(999);
			hookObject
					.setMessage("The Directory Interface Service may be down.\n The requested changes could not be implemented in the domain.");

		}

		return strBuffer;

	}// deleteMemberFromGroup

}// HOOKDeleteMemberFromGroup
