package com.garlevel.omni.jts.srvr;

import com.garlevel.omni.jts.cmgr.XMLParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The transaction server's settings, read once from ngdbini/NGOServer.xml under the Omni config
 * location (the working folder when none is located): root <ServerInfo> with CharacterSet
 * (ISO8859_1), BatchSize (100), ThresholdTime (ms, 60000), ReportBatchSize (1000),
 * ReportQueryTimeout (s, 0 = none), ThesaurusName, and one <Cabinet> per cabinet with
 * CabinetName, DatabaseType (postgres, mssql or Oracle), Url (JDBC), UserId, UserPwd,
 * QueryTimeout (s, 0 = none), CabinetType (N; R = archive, whose transactions go to its
 * MainCabinet) and BinClassName (its LargeObjectInterface; for postgres PostgresLargeObject).
 * Cabinet names match without regard to case; an unknown cabinet gives the defaults and an empty
 * database type.
 */
public class ServerProperty
{
	static final String FILE_NAME = "ngdbini/NGOServer.xml";

	static ServerProperty reference;

	private XMLParser settings;
	private Hashtable cabinets = new Hashtable();
	private ArrayList cabinetNames = new ArrayList();

	ServerProperty(String propPath)
	{
		String xml = "";
		try
		{
			xml = new String(Files.readAllBytes(new File(propPath, FILE_NAME).toPath()), "UTF-8");
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
		}
		settings = new XMLParser(xml);
		int count = settings.getNoOfFields("Cabinet");
		for (int i = 0; i < count; i++)
		{
			String cabinet = (i == 0) ? settings.getFirstValueOf("Cabinet") : settings.getNextValueOf("Cabinet");
			String name = new XMLParser(cabinet).getValueOf("CabinetName").trim();
			cabinetNames.add(name);
			cabinets.put(name.toUpperCase(Locale.ENGLISH), cabinet);
		}
	}

	public static synchronized ServerProperty getReference()
	{
		if (reference == null)
		{
			reference = new ServerProperty(OmniConfigLocator.getInstance().getLocation("Omni_Config_Location"));
		}
		return reference;
	}

	private static String value(XMLParser parser, String tag, String defaultValue)
	{
		String value = parser.getValueOf(tag).trim();
		return value.equals("") ? defaultValue : value;
	}

	private String value(String cabinetName, String tag, String defaultValue)
	{
		String cabinet = (cabinetName == null) ? null : (String) cabinets.get(cabinetName.trim().toUpperCase(Locale.ENGLISH));
		return (cabinet == null) ? defaultValue : value(new XMLParser(cabinet), tag, defaultValue);
	}

	/** The cabinets' names, in the order of the settings. */
	public ArrayList getCabinetNames()
	{
		return cabinetNames;
	}

	public String getUrl(String cabinetName)
	{
		return value(cabinetName, "Url", "");
	}

	public String getUserId(String cabinetName)
	{
		return value(cabinetName, "UserId", "");
	}

	public String getUserPwd(String cabinetName)
	{
		return value(cabinetName, "UserPwd", "");
	}

	public int getQueryTimeout(String cabinetName)
	{
		return Integer.parseInt(value(cabinetName, "QueryTimeout", "0"));
	}

	public String getDatabaseType(String cabinetName)
	{
		return value(cabinetName, "DatabaseType", "");
	}

	/** 1 for mssql, 2 for Oracle, 3 for Postgres (the type may be set as that number), else 0. */
	public int getDBType(String cabinetName)
	{
		String type = getDatabaseType(cabinetName);
		if (type.equalsIgnoreCase("mssql") || type.equals("1"))
			return 1;
		if (type.equalsIgnoreCase("Oracle") || type.equals("2"))
			return 2;
		if (type.equalsIgnoreCase("Postgres") || type.equals("3"))
			return 3;
		return 0;
	}

	public String getCabinetType(String cabinetName)
	{
		return value(cabinetName, "CabinetType", "N");
	}

	public String getMainCabinet(String cabinetName)
	{
		return value(cabinetName, "MainCabinet", cabinetName);
	}

	public String getBinClassName(String cabinetName)
	{
		return value(cabinetName, "BinClassName", (getDBType(cabinetName) == 3) ? "com.garlevel.omni.jts.txn.postgres.PostgresLargeObject" : "");
	}

	public String getCharacterSet()
	{
		return value(settings, "CharacterSet", "ISO8859_1");
	}

	public short getBatchSize()
	{
		return Short.parseShort(value(settings, "BatchSize", "100"));
	}

	public int getThresholdTime()
	{
		return Integer.parseInt(value(settings, "ThresholdTime", "60000"));
	}

	public int getReportBatchSize()
	{
		return Integer.parseInt(value(settings, "ReportBatchSize", "1000"));
	}

	public int getReportQueryTimeout()
	{
		return Integer.parseInt(value(settings, "ReportQueryTimeout", "0"));
	}

	public String getThesaurusName()
	{
		return value(settings, "ThesaurusName", "");
	}
}
