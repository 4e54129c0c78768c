package com.garlevel.MailViewer;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garlevel.eworkstyle.supportbeans.EWSuperSessionBean;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The folder the web beans run in during the tests (made once; its ini/eworkstyle.ini names the
 * cabinet database below), and that database: "mailviewer" on the PostgreSQL server of PGHOST,
 * PGPORT and PGUSER, made once from cabinet.sql as database(name) makes the cabinet databases of the tests.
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
		if(!cabinetMade)
		{
			database("mailviewer").close();
			cabinetMade = true;
		}
		return connect("mailviewer");
	}

	/** The cabinet database of that name, made anew from cabinet.sql, and a connection to it; the test is skipped without PGHOST. */
	public static Connection database(String name) throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null, "PGHOST is not set");
		try(Connection server = connect("postgres"); Statement statement = server.createStatement())
		{
			statement.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
			statement.execute("CREATE DATABASE " + name + " ENCODING 'UTF8' TEMPLATE template0");
		}
		Connection cabinet = connect(name);
		cabinet.createStatement().execute(new String(WebContext.class.getResourceAsStream("/sql/postgres/cabinet.sql").readAllBytes(), "UTF-8"));
		return cabinet;
	}

	public static Connection connect(String database) throws Exception
	{
		return DriverManager.getConnection(url(database), System.getenv("PGUSER"), "");
	}

	public static String url(String database)
	{
		return "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/" + database;
	}

	/** The first column of the rows the query gives. */
	public static List<String> rows(Connection cabinet, String query) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		ResultSet result = cabinet.createStatement().executeQuery(query);
		while(result.next())
			rows.add(result.getString(1));
		return rows;
	}

	/** The rows the query gives, their columns joined by between, each ended by ';'. */
	public static String table(Connection cabinet, String between, String query) throws Exception
	{
		StringBuffer rows = new StringBuffer();
		ResultSet result = cabinet.createStatement().executeQuery(query);
		while(result.next())
		{
			for(int i = 1; i <= result.getMetaData().getColumnCount(); i++)
				rows.append(i > 1 ? between : "").append(result.getString(i));
			rows.append(';');
		}
		return rows.toString();
	}
}
