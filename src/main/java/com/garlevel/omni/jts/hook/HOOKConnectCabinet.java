/*
 * Intercepts cabinet connect requests and, for users who are not exempt, authenticates them
 * against a directory service before the cabinet login goes ahead. executeIn passes the request
 * through unchanged in several cases: when it asks not to be hooked, when it carries neither
 * password nor credentials, when it is for a supervisor account, or when it names a user listed in
 * PDBLDAPNonDomainUser. Every other request that gets past the database check goes to
 * integratedAuthentication. That method opens or reuses a directory service connection and sends
 * an NGODSAuthenticateUser request; on success it rewrites the request's password to the PASSWORD
 * constant. Failures are reported through the hookObject status and message, and the original XML
 * is returned.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

//Hooked Against ConnectCabinet
public class HOOKConnectCabinet extends HookHandler {
	/**
	 * Directory service connection ID for the current authentication. integratedAuthentication
	 * sets it and clears it after each disconnect, but leaves it set when the service answers 400,
	 * so the ID can be handed back to the client.
	 */
	String m_strConnectionID = "";
	XMLParse m_XMLParse = null;
	XMLResponse m_XMLResponse = null;
	/**
	 * Cleared by executeIn when a request carries Hook=No; only the constructor sets it to true.
	 */
	boolean m_Hook;
	/**
	 * Supplies the directory name configured for each cabinet and the connection to the directory
	 * service.
	 */
	InfoFromINI oLdapINI = null;

	/**
	 * Written into UserPassword once the directory service accepts the user, so the cabinet login
	 * that follows runs with this fixed value instead of the password the user typed.
	 */
	final String PASSWORD = "AUTH_MANAGER_PASSWORD_PLACEHOLDER";

	final static Logger hookLogger = Logger.getLogger("HookLog");

	public HOOKConnectCabinet() {
		m_XMLParse = new XMLParse();
		m_XMLResponse = new XMLResponse();
		m_Hook = true;
		oLdapINI = new InfoFromINI();
	} // public HOOKConnectCabinet()

	/**
	 * Returns the XML unchanged in every case except the directory path, whose result is whatever
	 * integratedAuthentication returns; database errors are signalled through hookObject, not by
	 * altering the XML.
	 */
	public String executeIn(String xmlInput) {
		hookLogger.debug(" in executein of HookConnectCabinet");
		Connection con = null;
		Statement statement1 = null;
		PreparedStatement ps = null;
		ResultSet rs1 = null;
		ResultSet rs = null;
		String strValue = null;
		strValue = m_XMLParse.getValueFromXml(xmlInput, "Hook");
		if (strValue != null) {
			// Hook=No, in any case, turns the hook off for this request and passes the XML through
			// untouched.
			if (strValue.equalsIgnoreCase("No")) {
				hookLogger
						.debug("From HOOKConnectCabinet : Hooking - - - False");
				m_Hook = false;
				return xmlInput;
			}
		}
		String strSecurityCredential = m_XMLParse.getValueFromXml(xmlInput,
				"SecurityCredentials");
		// An empty SecurityCredentials value counts as absent, so the blank-password check below
		// treats "" and a missing element alike.
		if (strSecurityCredential != null
				&& strSecurityCredential.compareTo("") == 0)
			strSecurityCredential = null;

		String strPass = m_XMLParse.getValueFromXml(xmlInput, "UserPassword");
		if (strPass != null) {
			strPass = strPass.trim();
		}

		// With no password and no credentials from an earlier challenge there is nothing to
		// authenticate, so the request goes on to the server as is.
		if ((strPass == null || strPass.equalsIgnoreCase(""))
				&& strSecurityCredential == null) {
			hookLogger
					.error(" password recieved blank or null , so xml returned to jts ");
			return xmlInput;
		}
		String strUserName = m_XMLParse.getValueFromXml(xmlInput, "UserName");
		hookLogger.debug(new StringBuffer().append("From Hook - UserName  ")
				.append(strUserName).toString());
		hookLogger
		.debug(new StringBuffer()
				.append("From Hook - Security Credentials ")
				.append(strSecurityCredential).toString());

		// The supervisor and supervisor2 accounts, matched case-insensitively, are never sent to
		// the directory.
		if (strUserName != null
				&& strUserName.compareToIgnoreCase("supervisor") == 0) {
			hookLogger.debug("return from hook as validating supervisor user ");
			return xmlInput;
		} else if (strUserName != null
				&& strUserName.compareToIgnoreCase("supervisor2") == 0) {
			hookLogger.debug("return from hook as validating supervisor user ");
			return xmlInput;
		}

		hookLogger.debug(new StringBuffer()
				.append("From Hook - UserName ").append(strUserName).toString());

		Statement statement = null;
		ResultSet rst = null;
		try {
			con = hookObject.getConnection();
			hookLogger.debug(new StringBuffer().append("value of con:")
					.append(con).toString());
			// Get the DB Type from URL
			String strURL = con.getMetaData().getURL();
			hookLogger.debug(strURL);
			StringTokenizer stCabURL = new StringTokenizer(con.getMetaData()
					.getURL(), ":");
			stCabURL.nextToken();
			String strCabDBType = stCabURL.nextToken();

			statement = con.createStatement();

			hookLogger.debug("Checking if the table exists");
			// check tables

			String sqlQuery = null;
			// Each catalog is searched the way it stores names: Oracle's USER_TABLES in upper
			// case, PostgreSQL's PG_TABLES through upper().
			if (strCabDBType.compareToIgnoreCase("oracle") == 0)
				rst = statement
						.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			else if (strCabDBType.compareToIgnoreCase("POSTGRESQL") == 0)
				rst = statement
						.executeQuery("SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'");
			else
				rst = statement
						.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNonDomainUser'");

			hookLogger.debug("Query has been run");


			// When the table exists, a user listed in it is left to the cabinet's own login and
			// the request is returned unchanged; a missing table or an unlisted user falls through
			// to directory authentication.
			if (rst != null && rst.next()) {
				hookLogger.debug("check domain membership");
				rst.close();

				ps = con.prepareStatement("SELECT * FROM PDBLDAPNonDomainUser WHERE USERNAME = ?");
				ps.setString(1,strUserName);
				rst = ps.executeQuery();
				hookLogger.debug("query has been run");
				if (rst != null && rst.next()) {
					rst.close();
					statement.close();
					hookLogger.debug(new StringBuffer()
					.append("Non-Domain user : ")
					.append(strUserName).toString());

					return xmlInput;



				} else {


					hookLogger.debug(new StringBuffer()
					.append("User does not exist in the table : ")
					.append(strUserName)
					.toString());


				}

			}
			else
				hookLogger.debug("Table PDBLDAPNonDomainUser does not exists");
			if(rst != null)
				rst.close();
			if (statement != null)
				statement.close();
		} catch(SQLException se){
			hookObject.setStatus(-7881);
			hookObject
					.setMessage("Error while retrieving Domain/Non-Domain status of the User. Contact your System Administrator");
			hookLogger.debug("Inside sql exception");
			hookLogger
					.debug("Error while retrieving Domain/Non-Domain status of the User in PDBLDAPNonDomainUser.");
			hookLogger.debug(new StringBuffer().append("SQL Exception").append(se.getMessage()).toString());
			return xmlInput;
			
		} catch (Exception e) {

			hookObject.setStatus(-7881);
			hookObject
					.setMessage("Error while retrieving Domain/Non-Domain status of the User. Contact your System Administrator.");
			hookLogger.debug("Inside exception");
			hookLogger
					.debug("Error while retrieving Domain/Non-Domain status of the User in PDBLDAPNonDomainUser.");
			hookLogger.debug(new StringBuffer().append("Exception").append(e.getMessage()).toString());
			return xmlInput;
		}
		finally {
			// Each close has its own try so one failure does not skip the others; closing an
			// already closed JDBC object does nothing, so the earlier closes in the try block do
			// no harm.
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
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
			}
		}
		
		hookLogger.debug("User Authentication from domain required");
		return integratedAuthentication(xmlInput);
	} // public String executeIn(String xmlInput)

	// checks for the hook value
	public String executeOut(String output) {
		if (!m_Hook)
			return output;
		return output;
	} // public String executeOut(String output)

	/**
	 * Authenticates the user in the directory configured for the cabinet. It returns either the
	 * request with UserPassword replaced by PASSWORD (status 0), or strBuffer unchanged with the
	 * outcome recorded in hookObject.
	 */
	public String integratedAuthentication(String strBuffer) {
		String strUserName = "";
		String strPassword = "";
		String strCabinetName = "";
		String strQuery = "";
		String strOutput = "";
		String strUserDirectoryName = "";
		String strDISOutputXml = "";
		String strDN = "";
		String strReturn = "";
		String strDISInput = null;
		ClientSocket oClient = null;
		try {
			hookLogger.debug("in integrated authentication of connect cabinet");
			strReturn = strBuffer;
			strCabinetName = m_XMLParse.getValueFromXml(strBuffer,
					"CabinetName");
			strUserName = m_XMLParse.getValueFromXml(strBuffer, "UserName");

			// The cabinet name is the key into the INI settings; a null result leaves the request
			// to ordinary cabinet login.
			strUserDirectoryName = oLdapINI.getProperty(strCabinetName);

			hookLogger.debug(new StringBuffer()
					.append("domain name & cabinet name  & username  ")
					.append(strUserDirectoryName).append(" ")
					.append(strCabinetName).append(" ").append(strUserName)
					.toString());

			if (strUserDirectoryName == null)
				return strReturn;

			String strMessageFormat = null;

			// Builds the directory request from the connect request: DomainName is added using the
			// closing NGOConnectCabinet tag as anchor, then CabLogin=true is added anchored on
			// DomainName.
			String strTemp = m_XMLResponse.AppendOutputXml(strBuffer,
					"</NGOConnectCabinet", "DomainName",
					strUserDirectoryName, 1);

			strTemp = m_XMLResponse.AppendOutputXml(strTemp, "DomainName",
					"CabLogin", "true", 1);
			hookLogger.debug(" input xml while connecting cabinet ");

			oClient = oLdapINI.getDISConnection();

			// A ConnectionID already in the request, such as one returned with a 400 reply, is
			// reused; otherwise a new directory service connection is opened and its ID is kept in
			// m_strConnectionID.
			m_strConnectionID = m_XMLParse.getValueFromXml(strBuffer,
					"ConnectionID");
			if (m_strConnectionID == null) {
				strDISInput = m_XMLResponse.getConnectDISXml();
				hookLogger
						.debug(new StringBuffer()
								.append(" input xml while connecting cabinet ")
								.append(strDISInput).toString());
				strDISOutputXml = oClient.sendXML(strDISInput);
				hookLogger
						.debug(new StringBuffer()
								.append(" output xml while connecting cabinet ")
								.append(strDISOutputXml).toString());
				m_strConnectionID = m_XMLParse.getValueFromXml(strDISOutputXml,
						"ConnectionID");
				hookLogger.debug(new StringBuffer()
						.append("Connection ID after making connection")
						.append(m_strConnectionID).toString());
			}

			hookLogger.debug(new StringBuffer().append(" connection id ")
					.append(m_strConnectionID).toString());
			strDN = new StringBuffer().append(strUserName).append("@")
					.append(strUserDirectoryName).toString();
			hookLogger.debug(new StringBuffer().append("dn ").append(strDN)
					.toString());
			strTemp = m_XMLResponse.changeValueInXml(strTemp, "Option",
					"NGODSAuthenticateUser", 1);

			strTemp = m_XMLResponse.AppendOutputXml(strTemp, "CabinetName",
					"DistinguishedName", strDN, 1);

			strTemp = m_XMLResponse.AppendOutputXml(strTemp,
					"</NGOConnectCabinet", "ConnectionID",
					m_strConnectionID, 1);

			// What is sent is the connect request with Option switched to NGODSAuthenticateUser
			// and with DistinguishedName and ConnectionID added.
			strDISOutputXml = oClient.sendXML(strTemp);

			hookLogger.debug(new StringBuffer()
					.append("output validation xml ").append(strDISOutputXml)
					.toString());

			if (strDISOutputXml == null) {
				hookObject.setStatus(101);
				hookObject.setMessage("InValid Request");
				hookLogger.error("InValid Request");
				return strBuffer;
			}
			// A null Status makes trim throw, and the catch reports it as status 101.
			String strStatus = m_XMLParse.getValueFromXml(strDISOutputXml,
					"Status").trim();
			// Status 400 asks for another round. The connection stays open and the message carries
			// the service's SecurityCredentials and the ConnectionID, so a following connect
			// request can bring both back.
			if (strStatus.compareToIgnoreCase("400") == 0) {
				strMessageFormat = m_XMLParse.getValueFromXml(strDISOutputXml,
						"SecurityCredentials");
				hookObject.setStatus(400);
				strOutput = new StringBuffer()
						.append("<SecurityCredentials>")
						.append(strMessageFormat).append("</SecurityCredentials>")
						.toString();
				strOutput = new StringBuffer().append(strOutput)
						.append("<ConnectionID>").append(m_strConnectionID)
						.append("</ConnectionID>").toString();
				hookObject.setMessage(strOutput);
				hookLogger.error(new StringBuffer().append("error message : ")
						.append(strOutput).toString());
				return strBuffer;
			} else if (strStatus.compareToIgnoreCase("0") == 0) {
				// make output xml with user name and dum password
				hookLogger.debug(new StringBuffer().append("user name ")
						.append(strUserName).toString());
				// On success the password is swapped for PASSWORD and the directory connection is
				// closed before the request goes on to the cabinet.
				strReturn = m_XMLResponse.changeValueInXml(strBuffer,
						"UserPassword", PASSWORD, 1);
				strReturn = m_XMLResponse.changeValueInXml(strReturn,
						"UserName", strUserName, 1);
				strDISOutputXml = oClient
				.sendXML(m_XMLResponse.getDisConnectDISXml(m_strConnectionID));
				m_strConnectionID = null;
				return strReturn;
			} else {
				// Any other status is copied into hookObject; a non-numeric status makes parseInt
				// throw, which the catch turns into status 101.
				String strErrDescr = m_XMLParse.getValueFromXml(strDISOutputXml,
						"ErrorDescription");
				hookLogger.error(strErrDescr);
				hookObject.setStatus(Integer.parseInt(strStatus));
				hookObject.setMessage(strErrDescr);
				oClient.sendXML(m_XMLResponse.getDisConnectDISXml(m_strConnectionID));
				m_strConnectionID = null;
				return strBuffer;
			}
		} catch (Exception exception) {
			hookObject.setStatus(101);
			hookObject.setMessage("InValid Request");
			if (oClient != null && m_strConnectionID != null) {
				try {
					oClient.sendXML(m_XMLResponse.getDisConnectDISXml(m_strConnectionID));
				} catch (Exception e) {
				}
				m_strConnectionID = null;
			}
			exception.printStackTrace();
			hookLogger.error(new StringBuffer().append("exception ")
					.append(exception.getMessage()).append(" : ").append(exception)
					.toString());
			return strBuffer;
		}
	}

} // HOOKConnectCabinet
