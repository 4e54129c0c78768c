package com.garlevel.omni.jts.util;

import weblogic.common.ProxyAuthenticator;

/**
 * Gives WebLogic's ProxyAuthenticator the proxy host, port, auth type and prompt of this instance.
 * The credentials are shared by all instances.
 */
public class WFProxyAuthenticator implements ProxyAuthenticator
{
	/**
	 * These are static, so one setLoginAndPassword call applies to every instance, and the last
	 * call wins.
	 */
	private static String	userName		= null;
	private static String	password		= null;

	private String			proxyHost       = null;
	private int				proxyPort       = 0;
	private String			authType		= null;

	private String			loginPrompt     = null;

	/*-------------------------------------------------------------
	 * METHOD #1 : public void init(String inProxyHost, int inProxyPort, String inAuthType, String inLoginPrompt)
	 *-------------------------------------------------------------
	 */
	public void init( String inProxyHost, int inProxyPort, String inAuthType,
			String inLoginPrompt )
	{
		// Stores the values as given, with no checks or trimming. The setters below can overwrite
		// them later.
		this.proxyHost = inProxyHost;
		this.proxyPort = inProxyPort;
		this.authType = inAuthType;
		this.loginPrompt = inLoginPrompt;
	}

	/*-----------------------------------------------------------------------------
	 * METHOD #2 : public static void setLoginAndPassword(String userName, String password)
	 *     Stores the login (name) and password in static fields shared by all
	 *     instances; they are returned by getLoginAndPassword().
	 *-----------------------------------------------------------------------------
	 */
	public static void setLoginAndPassword( String inUserName, String inPassword )
	{
		WFProxyAuthenticator.userName = inUserName;
		WFProxyAuthenticator.password = inPassword;
	}

	/*-----------------------------------------------------------------------------
	 * METHOD #3 : public String [] getLoginAndPassword()
	 *     Returns the stored [login, password] pair.
	 *-----------------------------------------------------------------------------
	 */
	
	public String [] getLoginAndPassword()
	{
	    // Builds a new array on each call. Both entries are null until setLoginAndPassword has
	    // been called.
	    String[] result = new String[2];
	    result[0] = userName; // login
	    result[1] = password; // password
	    return result;
	}

	/*-----------------------------------------------------------------------------
	 * METHOD #4 : public String getProxyHost()
	 *-----------------------------------------------------------------------------
	 */
	public String getProxyHost()
	{
	    return(this.proxyHost);
	}

	public void setProxyHost(String hostName)
	{
	    this.proxyHost = hostName;
	}

	/*-----------------------------------------------------------------------------
	 * METHOD #5 : public int getProxyPort()
	 *-----------------------------------------------------------------------------
	 */
	public int getProxyPort()
	{
	    return(this.proxyPort);
	}

	public void setProxyPort(int proxyPort)
	{
	    this.proxyPort = proxyPort;
	}

	/*-----------------------------------------------------------------------------
	 * METHOD #6 : public String getLoginPrompt()
	 *-----------------------------------------------------------------------------
	 */
	public String getLoginPrompt()
	{
	    return(this.loginPrompt);
	}

	public void setLoginPrompt(String loginPrompt)
	{
	    this.loginPrompt = loginPrompt;
	}

	/*-----------------------------------------------------------------------------
	 * METHOD #7 : public String getAuthType()
	 *-----------------------------------------------------------------------------
	 */
	public String getAuthType()
	{
	    return(this.authType);
	}

	public void setAuthType(String authType)
	{
	    this.authType = authType;
	}
}
