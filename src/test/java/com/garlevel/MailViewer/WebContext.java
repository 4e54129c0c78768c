package com.garlevel.MailViewer;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garlevel.eworkstyle.supportbeans.EWSuperSessionBean;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.Callable;

/**
 * The folder the web beans run in during the tests (made once; its ini/eworkstyle.ini names the
 * cabinet database below), and that database: "mailviewer" on the PostgreSQL server of PGHOST,
 * PGPORT and PGUSER, made once from cabinet.sql.
 */
public class WebContext
{
	private static Path folder;
	private static boolean cabinetMade;

	public static synchronized Path folder() throws Exception
	{
		if(folder == null)
		{
			folder = Files.createTempDirectory("webbeans");
			Files.createDirectory(folder.resolve("ini"));
			Files.writeString(folder.resolve("ini/eworkstyle.ini"), "J2EE=0\nDebug=0\nEncoding=ISO8859_1\nDatabaseType=POSTGRES\n"
					+ "DBUrl=" + url("mailviewer") + "\nDBUserName=" + System.getenv("PGUSER") + "\nDBPassword=\n"
					+ "SuperUserName=supervisor\nSuperUserPassword=\nThumbnailServerIp=127.0.0.1\nThumbnailServerPort=1\n");
		}
		return folder;
	}

	/** Runs action in the folder; the settings the beans read once are read again from there. */
	public static synchronized <T> T in(Callable<T> action) throws Exception
	{
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", folder().toString());
		try
		{
			Field iniValues = EWSuperSessionBean.class.getDeclaredField("iniValues");
			iniValues.setAccessible(true);
			iniValues.set(null, null);
			EWSuperSessionBean.getIniValue("DBUrl");
			return action.call();
		}
		finally
		{
			System.setProperty("user.dir", userDir);
		}
	}

	/** A new connection to the cabinet database; the test is skipped without PGHOST. */
	public static synchronized Connection cabinet() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null, "PGHOST is not set");
		if(!cabinetMade)
		{
			try(Connection server = DriverManager.getConnection(url("postgres"), System.getenv("PGUSER"), "");
				Statement statement = server.createStatement())
			{
				statement.execute("DROP DATABASE IF EXISTS mailviewer WITH (FORCE)");
				statement.execute("CREATE DATABASE mailviewer ENCODING 'UTF8' TEMPLATE template0");
			}
			try(Connection cabinet = DriverManager.getConnection(url("mailviewer"), System.getenv("PGUSER"), "");
				Statement statement = cabinet.createStatement())
			{
				statement.execute(new String(WebContext.class.getResourceAsStream("/sql/postgres/cabinet.sql").readAllBytes(), "UTF-8"));
			}
			cabinetMade = true;
		}
		return DriverManager.getConnection(url("mailviewer"), System.getenv("PGUSER"), "");
	}

	private static String url(String database)
	{
		return "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/" + database;
	}
}
