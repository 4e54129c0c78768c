package com.garlevel.omni.jts.srvr;

import com.garlevel.omni.jts.cmgr.XMLParser;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Singleton that maps location names (Omni_Config_Location: the folder holding ngdbini/) to
 * folders. They come from Omni_Configurations.xml beside this class's code source:
 * <PathInfo><Location><Name>..</Name><Path>..</Path></Location>...</PathInfo>. Without that file
 * getStatus() is false and callers use the working folder; an empty Path is the working folder.
 */
public final class OmniConfigLocator
{
	static final String PROPS_PATH = "Omni_Configurations.xml";

	private static OmniConfigLocator configInstance = null;
	private static boolean status = false;
	private static Hashtable locations = new Hashtable();

	private OmniConfigLocator()
	{
		loadProperty();
	}

	public static synchronized OmniConfigLocator getInstance()
	{
		if (configInstance == null)
			configInstance = new OmniConfigLocator();
		return configInstance;
	}

	/** The path of a URL without escapes such as %20; the raw path where it can't be decoded. */
	public static String decodedPath(URL url)
	{
		try
		{
			String path = url.toURI().getPath();
			return path != null ? path : url.getPath();
		}
		catch (URISyntaxException e)
		{
			return url.getPath();
		}
	}

	/** Reads the file again. */
	public static synchronized void loadProperty()
	{
		Hashtable read = new Hashtable();
		try
		{
			URL loc = OmniConfigLocator.class.getProtectionDomain().getCodeSource().getLocation();
			String locPath = decodedPath(loc);
			String filePath = locPath.substring((File.separatorChar == '/') ? 0 : 1, locPath.lastIndexOf('/') + 1);
			File configFile = new File(filePath + PROPS_PATH);
			if (configFile.exists())
			{
				XMLParser xmlObj = new XMLParser(new String(Files.readAllBytes(configFile.toPath()), "UTF-8"));
				int count = xmlObj.getNoOfFields("Location");
				for (int i = 0; i < count; i++)
				{
					XMLParser location = new XMLParser((i == 0) ? xmlObj.getFirstValueOf("Location") : xmlObj.getNextValueOf("Location"));
					String path = location.getValueOf("Path").trim();
					read.put(location.getValueOf("Name").trim(), path.equals("") ? System.getProperty("user.dir") : path);
				}
				status = true;
			}
			else
			{
				status = false;
			}
		}
		catch (Exception e)
		{
			status = false;
			DatabaseTransactionServer.errorlog.debug("", e);
		}
		locations = read;
	}

	public boolean getStatus()
	{
		return status;
	}

	/** The folder of the named location; the working folder when it is not listed. */
	public String getLocation(String name)
	{
		String path = (String) locations.get(name);
		return (path == null) ? System.getProperty("user.dir") : path;
	}
}
