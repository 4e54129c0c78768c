/*
 * Builds settings folders in a temporary directory and checks what ServerProperty and
 * HookImplementer read from them. Per-cabinet values are looked up by name in any case, alongside
 * server-wide values. The tests also cover the defaults used when a value or the whole file is
 * missing, and the answers for unknown cabinets.
 */
package com.garlevel.omni.jts.srvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerPropertyTest
{
	@TempDir Path dir;

	/** A settings folder holding ngdbini/NGOServer.xml and ngdbini/HookImplementer.ini. */
	static void settings(Path dir, String serverXml, String hooks) throws Exception
	{
		// createDirectories does not fail on an existing folder, so the helper can be called twice
		// on one folder; null hooks writes no hooks file.
		Files.createDirectories(dir.resolve("ngdbini"));
		Files.writeString(dir.resolve("ngdbini/NGOServer.xml"), serverXml);
		if (hooks != null)
			Files.writeString(dir.resolve("ngdbini/HookImplementer.ini"), hooks);
	}

	@Test
	void cabinetValues() throws Exception
	{
		settings(dir, "<?xml version=\"1.0\"?>\n<ServerInfo>\n<CharacterSet>UTF-8</CharacterSet>\n<BatchSize>50</BatchSize>\n"
			+ "<Cabinet>\n<CabinetName>Main</CabinetName>\n<DatabaseType>postgres</DatabaseType>\n"
			+ "<Url>jdbc:postgresql://127.0.0.1:5432/main</Url>\n<UserId>dms</UserId>\n<UserPwd>secret</UserPwd>\n"
			+ "<QueryTimeout>30</QueryTimeout>\n</Cabinet>\n<Cabinet>\n<CabinetName>old</CabinetName>\n<DatabaseType>mssql</DatabaseType>\n"
			+ "<CabinetType>R</CabinetType>\n<MainCabinet>Main</MainCabinet>\n<BinClassName>x.Lob</BinClassName>\n</Cabinet>\n</ServerInfo>\n", null);
		ServerProperty property = new ServerProperty(dir.toString());
		// Names keep their case and file order, while lookups such as getUrl ignore case.
		assertEquals(Arrays.asList("Main", "old"), property.getCabinetNames());
		assertEquals("jdbc:postgresql://127.0.0.1:5432/main", property.getUrl("MAIN"));
		assertEquals("dms", property.getUserId("main"));
		assertEquals("secret", property.getUserPwd("Main"));
		assertEquals(30, property.getQueryTimeout("Main"));
		assertEquals("postgres", property.getDatabaseType("Main"));
		// The DatabaseType text becomes a number: postgres gives 3, mssql gives 1.
		assertEquals(3, property.getDBType("Main"));
		assertEquals(1, property.getDBType("old"));
		// Without BinClassName a postgres cabinet gets a default large-object class; a given name
		// is returned as written.
		assertEquals("com.garlevel.omni.jts.txn.postgres.PostgresLargeObject", property.getBinClassName("Main"));
		assertEquals("x.Lob", property.getBinClassName("old"));
		assertEquals("UTF-8", property.getCharacterSet());
		assertEquals(50, property.getBatchSize());
		// an archive cabinet is served by its main cabinet, any other by itself
		assertEquals("R", property.getCabinetType("old"));
		assertEquals("Main", property.getMainCabinet("old"));
		assertEquals("Main", property.getMainCabinet("Main"));
	}

	@Test
	void defaultsAndUnknownCabinet() throws Exception
	{
		settings(dir, "<ServerInfo><Cabinet><CabinetName>c</CabinetName><Url>jdbc:postgresql://127.0.0.1/c</Url></Cabinet></ServerInfo>", null);
		ServerProperty property = new ServerProperty(dir.toString());
		// Server-wide values fall back to these defaults when the file gives none.
		assertEquals("ISO8859_1", property.getCharacterSet());
		assertEquals(100, property.getBatchSize());
		assertEquals(60000, property.getThresholdTime());
		assertEquals(1000, property.getReportBatchSize());
		assertEquals(0, property.getReportQueryTimeout());
		assertEquals("", property.getThesaurusName());
		assertEquals(0, property.getQueryTimeout("c"));
		assertEquals("N", property.getCabinetType("c"));
		assertEquals("", property.getBinClassName("c"));
		// An unknown, empty or null name gives empty text, zero or N rather than an exception.
		for (String unknown : new String[] {"nosuch", "", null})
		{
			assertEquals("", property.getUrl(unknown));
			assertEquals("", property.getDatabaseType(unknown));
			assertEquals(0, property.getDBType(unknown));
			assertEquals("N", property.getCabinetType(unknown));
			assertEquals(0, property.getQueryTimeout(unknown));
		}
		// no settings file at all: every cabinet is unknown
		assertTrue(new ServerProperty(dir.resolve("none").toString()).getCabinetNames().isEmpty());
	}

	@Test
	void hooksSwitchOnAndOffByName() throws Exception
	{
		// A key missing from the file reads as false, and a folder without the file leaves the
		// implementer uninitialized.
		settings(dir, "<ServerInfo/>", "hookconnectcabinet=true\nhookadduser=false\n");
		HookImplementer hooks = new HookImplementer(dir.toString());
		assertTrue(hooks.isInitialized());
		assertEquals("true", hooks.getValue("hookconnectcabinet"));
		assertEquals("false", hooks.getValue("hookadduser"));
		assertEquals("false", hooks.getValue("hooksearchuser"));
		assertFalse(new HookImplementer(dir.resolve("none").toString()).isInitialized());
	}
}
