/*
 * Configures log4j from a properties file and hands out four named static loggers. The constructor
 * only stores the file path and the enable flag, and initializeLogger must be called afterwards to
 * apply them. When logging is disabled, the level of each logger entry is rewritten to OFF before
 * the properties reach PropertyConfigurator. The static loggers exist from class loading, so other
 * classes may hold them before configuration, and log4j then configures those same named
 * instances.
 */
package com.garlevel.alarmmailer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggingConfiguration
{
	private boolean loggingEnabled = false;
	private String LoggerConfigurationFilePath = "";	
	/**
	 * Level text written in place of the configured level when logging is disabled.
	 */
	private static String loggerSwitchOffStr = "OFF";
	
	private static Logger xmlLog = Logger.getLogger("AlarmMailerXML");
	private static Logger exceptionLog = Logger.getLogger("AlarmMailerException");
	private static Logger sentMailFailureLog = Logger.getLogger("AlaramMailerSendingFailed");
	private static Logger sockerLog = Logger.getLogger("AlaramMailerSocket");
	
	public LoggingConfiguration(String configurationFile, boolean logEnabled)
	{
		LoggerConfigurationFilePath= configurationFile;
		loggingEnabled= logEnabled;
	}
	
	// Configures log4j from the properties file; when logging is disabled every logger level is set to OFF
	public void initializeLogger()
	{
        Properties logProps = new Properties();		
        try 
        {
			// A missing or unreadable file is ignored, so configure later receives whatever was
			// loaded, possibly nothing.
			FileInputStream in = new FileInputStream(LoggerConfigurationFilePath);
			logProps.load(in);
	        in.close();
		} catch (FileNotFoundException e1)
		{	
		} catch (IOException e)
		{
		}
		if(!loggingEnabled)
		{
			
			Enumeration e = logProps.propertyNames(); 
			while(e.hasMoreElements())
			{
				String key =(String) e.nextElement();
				// Only keys containing one of these texts are changed, and the rest reach log4j untouched.
				if ((key.indexOf("log4j.logger") != -1) || (key.indexOf("log4j.rootLogger") != -1)
						|| (key.indexOf("log4j.rootCategory") != -1))
				{
					String value = logProps.getProperty(key);
					// For example, "DEBUG, A1" has its comma at index 5, so the value becomes
					// "OFF, A1"; "INFO" has no comma and becomes "OFF".
					int commaIndex = value.indexOf(",");
					// Replace the level, keep the appender list if any
					value = commaIndex != -1 ? loggerSwitchOffStr + value.substring(commaIndex) : loggerSwitchOffStr;
					logProps.setProperty(key, value);	
				} 	
			} 
		}
		else
		{
			LogManager.getCurrentLoggers();
		}
		// Runs in both branches, so when logging is enabled the properties are applied exactly as
		// read from the file.
		PropertyConfigurator.configure(logProps);
	}
	
	public static Logger getXmlLog()
	{
		return xmlLog;
	}
	
	public static Logger getExceptionLog()
	{
		return exceptionLog;
	}
	
	public static Logger getSentMailFailureLog()
	{
		return sentMailFailureLog;
	}
	
	public static Logger getSockerLog()
	{
		return sockerLog;
	}	
}
