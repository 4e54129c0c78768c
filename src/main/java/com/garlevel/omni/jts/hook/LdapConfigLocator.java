/*
 * Finds the folder that holds the loaded class, reads Ldap_Configurations.xml from it and walks
 * every Location element to take its Path. If a Location has an empty Path, the JVM working
 * directory is put in its place and the config file is rewritten with that value. All state is
 * static and shared: file_Path, conf_Xml, ini_path and the status flag. getInstance builds the
 * single instance on its first call, and that build does the loading, so getiniLocation and
 * getStatus only hold values after it.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.OmniConfigLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
	 * This is a singleton. 
	 */
public final class LdapConfigLocator 
{
	//Name of the props file.
	static final String PROPS_PATH = "Ldap_Configurations.xml";
	
	/**
	 * Set false by the constructor and true only when every Location has been processed without an
	 * exception, so a missing or unreadable file leaves it false.
	 */
	private static boolean status_ConfigLocator ;
	
	//variable to store the singleton instance
	private static LdapConfigLocator configInstance = null;
	
	/**
	 * Each processed Location overwrites this, so with several Locations getiniLocation returns
	 * the Path of the last one.
	 */
	static String ini_path;
	/**
	 * Folder with a trailing '/', used both to read and to write the config file, so setConfigXML
	 * depends on loadProperty having set it.
	 */
	static String file_Path;
	static URL file_Url;
	//The config file as read, with the empty Paths filled in so far.
	static String conf_Xml;
	//Logger
	final static Logger hookLogger = Logger.getLogger("HookLog");
	static Class ownClass;

	/**
	 This is private so that no other class can instantiate it.
	 */
	
	private LdapConfigLocator() 
	{
		// Exceptions from loading are only printed and the instance is still created, so callers
		// must check getStatus.
		status_ConfigLocator =false;
		try
		{
		    loadProperty();
		}
		catch(Exception ke)
		{
		    //loading failed
			ke.printStackTrace();
		}
	}
	/**
	 Returns the singleton instance of this class
	  */
	  
	public static synchronized LdapConfigLocator getInstance() 
	{
		hookLogger.info("inside get instance");
		// Runs under the class lock, so the file is read once, by whichever caller comes first;
		// later calls get the same instance without rereading.
		if (configInstance == null) 
		{
			configInstance = new LdapConfigLocator();
		}
		return configInstance;
	}
	  
	/*method loadProperty
	            reads Ldap_Configurations.xml 
	            into a String
	            and passes each Location to setconfigInstance
	*/	  
	  
	/* loadProperty loads up the XML file and reads it for Ldap Hook.*/
	  
	private static void loadProperty() 
	{
		final Class loader;
		if (ownClass == null)
		{
			ownClass = classForName("com.garlevel.omni.jts.hook.LdapConfigLocator");
		}
		loader = ownClass;
		boolean value_conf_locator = false;
		//Code to get the volume where the Class is loaded.
		final ProtectionDomain pd = loader.getProtectionDomain();
		final CodeSource cs = pd.getCodeSource();
		// Location of the jar or classes directory the class came from; cutting after its last '/'
		// keeps only the containing folder.
		final URL loc = cs.getLocation();
		//Path without escapes such as %20.
		String locPath = OmniConfigLocator.decodedPath(loc);
		if (File.separatorChar == '/')
		{
			file_Path = locPath.substring(0, locPath.lastIndexOf('/') + 1);
		}
		else
		{
			// Drops the leading character before cutting, e.g. "/C:/app/lib/x.jar" gives
			// "C:/app/lib/".
			file_Path = locPath.substring(1, locPath.lastIndexOf('/') + 1);
		}

		hookLogger.info("The file path is " + file_Path + "\n\n\n");
		String confAttribute = null;
		int noOfTimesInstances = 0;
		StringBuffer buffer = new StringBuffer();
		File configFile = new File(file_Path + PROPS_PATH);
		if (configFile.exists()) 
		{
			try 
			{
				file_Url = new URL("File:///" + file_Path + PROPS_PATH);
				URLConnection uc = file_Url.openConnection();
				uc.setDoInput(true);
				InputStream is = uc.getInputStream();
				try
				{
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					String temp = null;
					while ((temp = br.readLine()) != null) 
					{
						// readLine strips line ends, so the whole file becomes one line; the
						// exact-text replace in setconfigInstance matches against this joined
						// form.
						buffer.append(temp);
					}
				}
				finally
				{
					is.close();
				}
				//Reads configuration Info, Gets its Name and Location.
				XMLParser xmlObj = new XMLParser(buffer.toString());
				// Kept so setconfigInstance can splice changed Locations into it; each empty-Path
				// Location builds on the earlier replacements.
				conf_Xml = buffer.toString();
				noOfTimesInstances = xmlObj.getNoOfFields("Location");
				confAttribute = xmlObj.getFirstValueOf("Location");

				hookLogger.info("The file path is " + file_Path + "\n\n\n");
				//Location passed to parsing method.
				setconfigInstance(confAttribute);

				// The first Location is already handled, so this runs count-1 times, e.g. 3
				// Locations gives counter 3 and 2, two more reads.
				for (int counter = noOfTimesInstances; counter > 1; counter--) 
				{
					confAttribute = xmlObj.getNextValueOf("Location");
					setconfigInstance(confAttribute);//Two attributes for each location.
				}
				value_conf_locator = true;
				status_ConfigLocator = value_conf_locator;
			} 
			catch (IOException e) 
			{
				// The flag stays false on any failure here.
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		} 
		else 
		{
			hookLogger.error(file_Path + PROPS_PATH + " does not exist");
		}
	}
	
	public String getiniLocation()
	{
		hookLogger.info("path is "+ini_path);
	  return ini_path;
	}
	
	/**
	 * Uses the Path as read if it is non-empty; an empty Path is replaced by user.dir both in the
	 * returned location and in the rewritten file.
	 */
	private static void setconfigInstance(String confVal) 
	{
		String loc;
		StringBuffer xmlStr_Conf;
		XMLParser xmlObj_Conf = new XMLParser(confVal);
		xmlObj_Conf.getValueOf("Name");
		loc = xmlObj_Conf.getValueOf("Path");
		ini_path = loc;
		try 
		{
			if (ini_path.equals(""))
			{				
				xmlStr_Conf = new StringBuffer();
				XMLGenerator gen = new XMLGenerator();
				xmlStr_Conf.append("<?xml version=\"1.0\"?>\n");
				xmlStr_Conf.append("<!-- ===================================================================== -->\n");
				xmlStr_Conf.append("<!--  OmniDocs Server Configuration                                        -->\n");
				xmlStr_Conf.append("<!-- ===================================================================== -->\n");
				xmlStr_Conf.append("<PathInfo>\n");
				//This Location gets the working folder as its Path; the file's other Locations are written as read.
				conf_Xml = conf_Xml.replace("<Location>" + confVal + "</Location>", "<Location>\n\t\t"
					+ gen.writeValueOf("Name", xmlObj_Conf.getValueOf("Name")) + "\n\t\t"
					+ gen.writeValueOf("Path", System.getProperty("user.dir")) + "\n\t</Location>");
				// Only the content of PathInfo is carried over, under the fixed header written
				// above; anything outside PathInfo is not written back.
				xmlStr_Conf.append(new XMLParser(conf_Xml).getValueOf("PathInfo"));
				xmlStr_Conf.append("</PathInfo>\n");
				LdapConfigLocator.setConfigXML(xmlStr_Conf.toString());
				loc = System.getProperty("user.dir");
				ini_path = loc;
				System.out.println("the path is "+ini_path +"or"+loc+"\n\n\n");
				hookLogger.info("the path is "+ini_path +"or"+loc+"\n\n\n");
	        }	       
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		try 
		{
			ini_path = loc;
		}
		catch (NoSuchElementException nosuchelement) 
		{
			hookLogger.error("Location Name or Path not found");
			nosuchelement.printStackTrace();
		}
	}
	
	public boolean getStatus()
	{
		hookLogger.info("In LdapconfigLocator , status is "+status_ConfigLocator);
		return status_ConfigLocator;
	}
	
	/**
	 * Runs "//" before "/" so that a doubled slash becomes one separator. On '\' systems the
	 * replacement "\\\\" is one literal backslash, e.g. "C:\dir//x/y" gives "C:\dir\x\y"; on '/'
	 * systems backslashes become '/'.
	 */
	public String setFileSeprator(String nstr)
	{
		String str = nstr;
		String newSep;
		if (File.separatorChar == '/')
		{
			newSep = "" + File.separatorChar;
		}
		else
		{
			newSep = "\\" + File.separatorChar;
		}
		str = str.replaceAll("//", newSep);
		str = str.replaceAll("/", newSep);
		str = str.replaceAll("\\\\", newSep);
		return str;
	}

	/**
	 * Overwrites the config file in file_Path with the UTF-8 bytes of the given text; IO errors go
	 * to the caller.
	 */
	public static synchronized void setConfigXML(final String p_xmlConf) throws IOException, FileNotFoundException
	{
		StringBuffer strbuffer = new StringBuffer(p_xmlConf);
		FileOutputStream outStream = new FileOutputStream(file_Path + PROPS_PATH);
		byte[] buf = p_xmlConf.getBytes("UTF-8");
		outStream.write(buf);
		outStream.flush();
		outStream.close();
		outStream = null; 
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked error.
	 */
	static Class classForName(final String className) 
	{
		try 
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException ce) 
		{
			throw new NoClassDefFoundError(ce.getMessage());
		}
	}
}
