/*
 * Reads the verifier's settings once, in the constructor, from a Properties object into fields
 * that the getters return unchanged. Each key must be present. A missing key makes getProperty
 * return null and trim throw a NullPointerException. A number key that does not parse as an int
 * throws a NumberFormatException. Either way construction fails before any verification starts.
 */
package com.garlevel.general;

import java.util.Properties;

/** The image verifier's settings, as read from input/userInfo.properties. */
public class InputParameters
{
	private int siteId;
	private int startDocumentIndex;
	private int endDocumentIndex;
	private int batchSize;
	private String cfgPath;
	private String dbDriver;
	private String dbUrl;
	private String dbUserName;
	private String dbPassword;
	private String dbType;

	public InputParameters(Properties prop)
	{
		// Trimming drops the trailing spaces that Properties.load keeps in a value, so "12 " still
		// parses as 12.
		siteId = Integer.parseInt(prop.getProperty("siteId").trim());
		startDocumentIndex = Integer.parseInt(prop.getProperty("startDocumentIndex").trim());
		endDocumentIndex = Integer.parseInt(prop.getProperty("endDocumentIndex").trim());
		batchSize = Integer.parseInt(prop.getProperty("batchSize").trim());
		cfgPath = prop.getProperty("CFGPath").trim();
		dbDriver = prop.getProperty("DBDriver").trim();
		dbUrl = prop.getProperty("DBUrl").trim();
		dbUserName = prop.getProperty("DBUserName").trim();
		dbPassword = prop.getProperty("DBPassword").trim();
		dbType = prop.getProperty("DBType").trim();
	}

	public int getSiteId()
	{
		return siteId;
	}

	public int getStartDocumentIndex()
	{
		return startDocumentIndex;
	}

	/** 0 runs up to the highest document index. */
	public int getEndDocumentIndex()
	{
		return endDocumentIndex;
	}

	public int getBatchSize()
	{
		return batchSize;
	}

	public String getCFGPath()
	{
		return cfgPath;
	}

	public String getDBDriver()
	{
		return dbDriver;
	}

	public String getDBUrl()
	{
		return dbUrl;
	}

	public String getDBUserName()
	{
		return dbUserName;
	}

	public String getDBPassword()
	{
		return dbPassword;
	}

	public String getDBType()
	{
		return dbType;
	}
}
