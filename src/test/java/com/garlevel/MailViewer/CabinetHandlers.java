package com.garlevel.MailViewer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;

/**
 * What the transaction handlers' test classes share: the cabinet database a class makes (con, from
 * WebContext.database), the transaction server it starts on that cabinet (serve), both closed after the
 * class, and ways to change and read the database. The classes run one after another.
 */
public abstract class CabinetHandlers
{
	protected static Connection con;
	protected static Process server;
	protected static int port;

	/** Starts the server whose one cabinet is the database db, on the first free port from firstPort. */
	protected static void serve(String db, int firstPort) throws Exception
	{
		port = CabinetServer.freePort(firstPort);
		server = CabinetServer.start(Files.createTempDirectory(db), db, port, 0, UnaryOperator.identity());
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (server != null)
			server.destroy();
		if (con != null)
			con.close();
		server = null;
		con = null;
	}

	protected static void sql(String sql) throws Exception
	{
		con.createStatement().execute(sql);
	}

	protected static String query(String sql) throws Exception
	{
		return WebContext.table(con, ",", sql);
	}

	protected static void assertHas(String answer, String... parts)
	{
		for (String part : parts)
			assertTrue(answer.contains(part), answer);
	}
}
