/*
 * Holds one cabinet's connection and polling settings behind paired getters and setters over
 * private fields. ODAlarmMailer builds one per Cabinet entry with the full constructor, passing a
 * null thread, and later attaches the ODAlarmThread it creates for that cabinet.
 */
package com.garlevel.alarmmailer;

class CabinetDescription
{
	private String m_strCabinetName 			= "";
	private String m_strJTSIP 				= "";
	private int m_nJTSPort 					= 0;
	private String m_strUserID 				= "";
	private String m_strPassword 				= "";
	/**
	 * Poll time is kept as text; this default comes from converting 300000, and the full
	 * constructor replaces it with whatever the caller passes, null included.
	 */
	private String m_strPolltime            = String.valueOf(300000);
	private String m_strEncoding 				= "ISO-8859-1";
	/**
	 * Stays null until startServer assigns the thread created for this cabinet.
	 */
	private Thread m_thCabinetHandlerThread 	= null;
	
	/**
	 * Leaves every field at its initializer default.
	 */
	CabinetDescription()
	{
	}
	
	CabinetDescription( String strCabinetName, 
							 String strJTSIP, 
							 int nJTSPort, 
							 String strUserID, 
							 String strPassword, 
							 String strPolltime,
							 String strEncoding,
							 Thread thCabinetHandlerThread )
	{
		m_strCabinetName = strCabinetName; 
		m_strJTSIP = strJTSIP; 
		m_nJTSPort = nJTSPort;
		m_strUserID = strUserID; 
		m_strPassword = strPassword; 
		m_strPolltime = strPolltime;
		m_strEncoding = strEncoding;
		m_thCabinetHandlerThread = thCabinetHandlerThread; 
	}
	
	public String getCabinetName()
	{
		return m_strCabinetName;
	}
	
	public void setCabinetName( String strCabinetName )
	{
		m_strCabinetName = strCabinetName;
	}
	
	public String getJTSIPAddress()
	{
		return m_strJTSIP;
	}
	
	public void setJTSIPAddress( String strJTSIP )
	{
		m_strJTSIP = strJTSIP;
	}
	
	public int getJTSPort( )
	{
		return m_nJTSPort;
	}
	
	public void setJTSPort( int nJTSPort )
	{
		m_nJTSPort = nJTSPort;
	}

	public String getUserID()
	{
		return m_strUserID;
	}
	
	public void setUserID( String strUserID )
	{
		m_strUserID = strUserID;
	}

	public String getUserPassword()
	{
		return m_strPassword;
	}
	
	public void setUserPassword( String strPassword )
	{
		m_strPassword = strPassword;
	}

	public String getPollTime()
	{
		return m_strPolltime;
	}
	
	public void setPollTime( String strPolltime )
	{
		m_strPolltime = strPolltime;
	}

	public Thread getCabinetHandlerThread()
	{
		return m_thCabinetHandlerThread;
	}
	
	public void setCabinetHandlerThread( Thread thCabinetHandlerThread )
	{
		m_thCabinetHandlerThread = thCabinetHandlerThread;
	}
	
	public String getEncoding()
	{
		return m_strEncoding;
	}
	
	public void setEncoding( String strEncoding )
	{
		m_strEncoding = strEncoding;
	}
}
