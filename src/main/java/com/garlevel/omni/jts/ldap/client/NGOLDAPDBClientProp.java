/*
 * Reads the client's JNDI connection settings (server name, port, lookup name, provider URL and
 * context factory) from an XML file under the ngdbini folder of the config directory. The single
 * shared instance is built when the class is initialised, and the getters only return the values
 * captured then. changeClientProp reads the same file again and writes those five values back to
 * it. It does not update the cached fields, so a new object has to be built to see any change.
 */
package com.garlevel.omni.jts.ldap.client;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.OmniConfigLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class NGOLDAPDBClientProp {

	public NGOLDAPDBClientProp() {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			OmniConfigLocator omniLocator = OmniConfigLocator.getInstance();
			// When the locator reports a false status, the process working directory is used as
			// the config root. PropPath is kept so that changeClientProp can reach the same file.
			if (!omniLocator.getStatus())
				PropPath = System.getProperty("user.dir");
			else
				PropPath = omniLocator.getLocation("Omni_Config_Location");
			// Lines are joined with no separator, so line breaks inside element values are lost.
			// If the file is missing, the exception is only logged at debug level and parsing
			// continues on an empty buffer.
			br = new BufferedReader(new FileReader(PropPath + File.separator + "ngdbini/NGOLDAPClientData.xml"));

			String sTemp;
			do {
				sTemp = br.readLine();
				if (sTemp != null) {
					sb.append(sTemp);
				}
			} while (sTemp != null);
			br.close();
			br = null;

		} catch (FileNotFoundException fne) {
			DatabaseTransactionServer.clientExceptionLog.debug("", fne);
		} catch (IOException e) {
			DatabaseTransactionServer.clientExceptionLog.debug("", e);
		}
		XMLParser xmlParserClientProp = new XMLParser(sb.toString());
		sjndiServerName = xmlParserClientProp.getValueOf("jndiServerName");
		sjndiServerPort = xmlParserClientProp.getValueOf("jndiServerPort");
		sClientLookUpName = xmlParserClientProp.getValueOf("ClientLookUpName");
		sProviderUrl = xmlParserClientProp.getValueOf("ProviderUrl");
		sJndiContextFactory = xmlParserClientProp.getValueOf("JndiContextFactory");
		br = null;
		sb = null;
	}

	/**
	 * Returns the instance created by the static field initialiser, not a fresh read of the file.
	 */
	public static NGOLDAPDBClientProp getReference() {
		return clientProp;
	}

	public String getJndiServerName() {
		return sjndiServerName;
	}

	public String getJndiServerPort() {
		return sjndiServerPort;
	}

	public String getClientLookUpName() {
		return sClientLookUpName;
	}

	public String getProviderUrl() {
		return sProviderUrl;
	}

	public String getJndiContextFactory() {
		return sJndiContextFactory;

	}

	public void changeClientProp() {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {

			// This uses the PropPath chosen by the constructor. The locator is not asked again.
			br = new BufferedReader(new FileReader(PropPath + File.separator + "ngdbini/NGOLDAPClientData.xml"));

			String sTemp;
			do {
				sTemp = br.readLine();
				if (sTemp != null) {
					sb.append(sTemp);
				}
			} while (sTemp != null);
			br.close();
			XMLParser xmlParserClientProp = new XMLParser(sb.toString());
			sb = new StringBuffer();
			XMLGenerator pXgen = new XMLGenerator();
			// The document is rebuilt element by element, so only these five keys survive the
			// rewrite.
			sb.append("<?xml version=\"1.0\"?><ClientInfo>");
			sb.append(pXgen.writeValueOf("jndiServerName", xmlParserClientProp.getValueOf("jndiServerName")));
			sb.append(pXgen.writeValueOf("jndiServerPort", xmlParserClientProp.getValueOf("jndiServerPort")));
			sb.append(pXgen.writeValueOf("ClientLookUpName", xmlParserClientProp.getValueOf("ClientLookUpName")));
			sb.append(pXgen.writeValueOf("ProviderUrl", xmlParserClientProp.getValueOf("ProviderUrl")));
			sb.append(pXgen.writeValueOf("JndiContextFactory", xmlParserClientProp.getValueOf("JndiContextFactory")));
			// The false flag opens the file in overwrite mode, so the old content is replaced
			// rather than appended to.
			bw = new BufferedWriter(
					new FileWriter(PropPath + File.separator + "ngdbini/NGOLDAPClientData.xml", false));
			bw.write(sb.toString());
			bw.flush();

			sb = null;
		} catch (FileNotFoundException fne) {
			DatabaseTransactionServer.clientExceptionLog.debug("", fne);
		} catch (IOException fe) {
			DatabaseTransactionServer.clientExceptionLog.debug("", fe);
		} finally {
			// The reader was already closed after the read loop, and closing a BufferedReader a
			// second time has no effect.
			try {
				if (bw != null)
					bw.close();
				if (br != null)
					br.close();
			}
			catch (Exception e) {
				DatabaseTransactionServer.clientExceptionLog.debug("", e);
			}
		}

	}

	private String sjndiServerName;
	private String sjndiServerPort;
	private String sProviderUrl;
	private String sJndiContextFactory;
	private String sClientLookUpName;
	private String PropPath;

	/**
	 * This instance is created once at class initialisation, so the file is read once per class
	 * loader.
	 */
	private static NGOLDAPDBClientProp clientProp = new NGOLDAPDBClientProp();
}
