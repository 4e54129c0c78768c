/*
 * Reads ngdbini/NGOClientData.xml once, when the class loads, into the JNDI lookup names, the
 * provider URL and the context factory, and shares that single instance through getReference.
 * Clients take a lookup name from it and pass it back to lookUp, which opens a new InitialContext
 * for each call and closes it after the lookup. A file that cannot be read is only logged; every
 * setting is then read from empty text and comes back as "".
 */
package com.garlevel.omni.jts.client;

import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.OmniConfigLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The client's JNDI settings, read once from ngdbini/NGOClientData.xml: where the remote handler
 * homes are looked up and under which names.
 */
public final class NGODBClientProp {

	public NGODBClientProp() {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			OmniConfigLocator omniLocator = OmniConfigLocator.getInstance();
			// When OmniConfigLocator reports no status, the file is looked for under the working
			// directory instead of the configured location.
			if (!omniLocator.getStatus())
				PropPath = System.getProperty("user.dir");
			else
				PropPath = omniLocator.getLocation("Omni_Config_Location");
			br = new BufferedReader(new FileReader(PropPath + File.separator + "ngdbini/NGOClientData.xml"));

			String sTemp;
			// Lines are joined without line breaks; the tag search does not need them.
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
		sClientLookUpName = xmlParserClientProp.getValueOf("ClientLookUpName");
		sAdminLookUpName = xmlParserClientProp.getValueOf("AdminLookUpName");
		sProviderUrl = xmlParserClientProp.getValueOf("ProviderUrl");
		sJndiContextFactory = xmlParserClientProp.getValueOf("JndiContextFactory");
		sb = null;
	}

	public static NGODBClientProp getReference() {
		return clientProp;
	}

	public String getClientLookUpName() {
		return sClientLookUpName;
	}

	public String getAdminLookUpName() {
		return sAdminLookUpName;
	}

	/**
	 * Looks the name up in the naming service the settings name; an empty ProviderUrl is left
	 * out of the environment.
	 */
	public Object lookUp(String name) throws NamingException {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, sJndiContextFactory);
		if (!sProviderUrl.equals(""))
			env.put(Context.PROVIDER_URL, sProviderUrl);
		Context initial = new InitialContext(env);
		try {
			return initial.lookup(name);
		} finally {
			initial.close();
		}
	}

	private String sProviderUrl;
	private String sJndiContextFactory;
	private String sClientLookUpName;
	private String sAdminLookUpName;
	private String PropPath;

	/**
	 * Built while the class initialises, so the settings file is read once, before the first
	 * getReference call returns.
	 */
	private static NGODBClientProp clientProp = new NGODBClientProp();
}
