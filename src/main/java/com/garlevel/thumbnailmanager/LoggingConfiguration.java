/*
 * Loads log4j settings from a properties file and applies them, and holds four named static
 * loggers that other classes fetch when they load. When logging is disabled, the loaded properties
 * are rewritten before PropertyConfigurator applies them; otherwise they are applied as read.
 * Output from the loggers follows the file's settings only after initializeLogger has run.
 */
package com.garlevel.thumbnailmanager;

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
	private static String loggerSwitchOffStr = "OFF";

    private static Logger xmlLog=Logger.getLogger("ThumbNailManagerXML");
	private static Logger exceptionLog=Logger.getLogger("ThumbNailManagerException");
	private static Logger sockerLog=Logger.getLogger("ThumbNailManagerSocket");
	private static Logger infoLog=Logger.getLogger("ThumbNailManagerInfo");
	
	public LoggingConfiguration(String file, boolean loggingEnabled)

	{
		this.LoggerConfigurationFilePath = file;
		this.loggingEnabled = loggingEnabled;
	}

	public void initializeLogger()
	{
		Properties logProperties = new Properties();

		// A missing or unreadable file is ignored, and configuration goes ahead with whatever
		// properties were loaded, possibly none.
		try
		{
			FileInputStream confFileInputStream = new FileInputStream(LoggerConfigurationFilePath);
			logProperties.load(confFileInputStream);
			confFileInputStream.close();
		}
		catch(FileNotFoundException ex)
		{
		}
		catch(IOException ex)
		{
		}

		if(!loggingEnabled)
		{
			Enumeration allLoggers = logProperties.propertyNames();

			// switch every configured logger to OFF, keeping its appenders
			while(allLoggers.hasMoreElements())
			{
				String key = (String)allLoggers.nextElement();
				// Matches any key containing "log4j.logger", such as per-logger level entries, and the
				// root logger's key.
				if(key.indexOf("log4j.logger") != -1 || key.indexOf("log4j.rootLogger") != -1
					|| key.indexOf("log4j.rootCategory") != -1)
				{
					String logLevelStr = logProperties.getProperty(key);
					int commaPos = logLevelStr.indexOf(",");
					// Only the level before the first comma is replaced: "DEBUG, file" becomes
					// "OFF, file", and a value with no comma becomes just "OFF".
					String value = commaPos != -1 ? loggerSwitchOffStr + logLevelStr.substring(commaPos) : loggerSwitchOffStr;
					logProperties.setProperty(key,value);
				}
			}
		}
		else{
		Enumeration e = LogManager.getCurrentLoggers();
		}
		PropertyConfigurator.configure(logProperties);
		logProperties = null;
	}

	public static Logger getXmlLog()
	{
		return xmlLog;
	}

	public static Logger getExceptionLog()
	{
		return exceptionLog;
	}

	public static Logger getSockerLog()
	{
		return sockerLog;
	}

	public static Logger getInfoLog()
	{
		return infoLog;
	}

	

}
