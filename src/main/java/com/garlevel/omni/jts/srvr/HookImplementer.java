package com.garlevel.omni.jts.srvr;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Which hooks run, from ngdbini/HookImplementer.ini beside the server's settings: one line per
 * hook, its class name in lower case, e.g. hookconnectcabinet=true. A hook that is not listed, or
 * set to false, does not run; without the file no hook runs.
 */
public class HookImplementer
{
	private static HookImplementer instance;

	private Properties hooks = new Properties();
	private boolean initialized;

	HookImplementer(String propPath)
	{
		try
		{
			FileInputStream in = new FileInputStream(new File(propPath, "ngdbini/HookImplementer.ini"));
			try
			{
				hooks.load(in);
			}
			finally
			{
				in.close();
			}
			initialized = true;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
		}
	}

	public static synchronized HookImplementer getInstance()
	{
		if (instance == null)
		{
			instance = new HookImplementer(OmniConfigLocator.getInstance().getLocation("Omni_Config_Location"));
		}
		return instance;
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/** The setting of the hook named key; "false" when it is not listed. */
	public String getValue(String key)
	{
		return hooks.getProperty(key, "false").trim();
	}
}
