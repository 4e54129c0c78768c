/*
 * Loads two property files from the conf directory, resolved against the working directory, when
 * the class is first used. It configures log4j from the first file before reading the second, so
 * that errors in the server file can already be logged. If either file fails to load, the process
 * exits with code -1. The parsed server settings are then served through static getters.
 */
package com.garlevel.scheduler.process;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class InputParameters
{
	/**
	 * Stays null until the static block has configured log4j; other classes log through it, and
	 * their first use of it triggers this class's initialization.
	 */
	public static Logger schedulerLog = null;

	/** This block loads logger properties from the log4j properties file and the server connection properties.	 */
	static
	{
		// Load Logger properties
		Properties logProperties = new Properties();
		File fl = new File("conf/SchedulerLog4j.properties");
		try
		{
			try (FileInputStream in = new FileInputStream(fl)) { logProperties.load(in); }
		}
		catch(Exception e)
		{
			System.err.println("Exception in loading properties file. : "+e);
			e.printStackTrace();
			System.exit(-1);
		}
		PropertyConfigurator.configure(logProperties);
		schedulerLog = Logger.getLogger("SchedulerLog");
		
		// Load Server Connection properties
		Properties serverProperties = new Properties(); 
		fl = new File("conf/ServerInfo.properties");
		try
		{
			try (FileInputStream in = new FileInputStream(fl)) { serverProperties.load(in); }
		}
		catch(Exception e)
		{
			schedulerLog.error("Exception in loading properties file. : "+e);
			schedulerLog.fatal("Exception Occured : ",e);
			System.exit(-1);
		}
		// Encoding, J2EEFlag, JTSAddress and ServiceLibrary must be present, because calling trim
		// on a missing key throws during class initialization.
		encoding = serverProperties.getProperty("Encoding").trim();
		// Only the text true, in any letter case, gives true; any other value gives false.
		isJ2ee = Boolean.valueOf(serverProperties.getProperty("J2EEFlag").trim()).booleanValue();
		jtsAddress = serverProperties.getProperty("JTSAddress").trim();

		// A missing or blank JTSPort becomes 0, while a non-numeric value makes parseInt throw
		// NumberFormatException.
		if(serverProperties.getProperty("JTSPort") != null && !serverProperties.getProperty("JTSPort").trim().equals(""))
		{
			jtsPort = Integer.parseInt(serverProperties.getProperty("JTSPort").trim());			
		}
		else
		{
			jtsPort = 0;
		}
		serviceLibrary = serverProperties.getProperty("ServiceLibrary").trim();
	}
	private static String encoding;
	private static boolean isJ2ee;
	private static String jtsAddress;
	private static int jtsPort;
	private static String serviceLibrary;

	// Getter methods of all properties
	public static String getEncoding()
	{
		return encoding;
	}
	public static boolean getJ2EEFlag()
	{
		return isJ2ee;
	}
	public static String getJTSAddress()
	{
		return jtsAddress;
	}
	public static int getJTSPort()
	{
		return jtsPort;
	}
	public static String getServiceLibPath()
	{
		return serviceLibrary;
	}
}
