/*
 * Points the server settings at a reachable postgres cabinet and an unreachable one. It then
 * checks that getDBConnection matches cabinet names in any case, gives null for an unknown name
 * and throws -1003 for an unreachable database. It also checks that deleteConnEntries removes only
 * this host's PDBConnection rows.
 */
package com.garlevel.omni.jts.srvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garlevel.MailViewer.WebContext;
import com.garlevel.omni.jts.excp.JTSException;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connections to the cabinets the server's settings name, against a cabinet database made from
 * cabinet.sql.
 */
class NGDBConnectionTest
{
	static final String DB = "ngdbconnectiontest";
	@TempDir Path dir;

	@AfterEach
	void forget()
	{
		// Clears the static ServerProperty each test installs, so later tests start without it.
		ServerProperty.reference = null;
	}

	@Test
	void connectsToKnownCabinetsAndEndsThisHostsSessions() throws Exception
	{
		// Opened only so the cabinet database is in place before the settings name it; the
		// connection is closed at once.
		WebContext.database(DB).close();
		ServerPropertyTest.settings(dir, "<ServerInfo><Cabinet><CabinetName>Cab</CabinetName><DatabaseType>postgres</DatabaseType><Url>"
			+ WebContext.url(DB) + "</Url><UserId>" + System.getenv("PGUSER") + "</UserId></Cabinet>"
			+ "<Cabinet><CabinetName>down</CabinetName><Url>jdbc:postgresql://127.0.0.1:1/down</Url></Cabinet></ServerInfo>", null);
		ServerProperty.reference = new ServerProperty(dir.toString());
		new DatabaseTransactionServer().init();

		Connection con = NGDBConnection.getDBConnection("cab", "NGOConnectCabinet");
		Statement st = con.createStatement();
		// One row for this host and one for another, so the cleanup below has a row to remove and
		// a row to keep.
		st.execute("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (1, 1, '" + DatabaseTransactionServer.hostName
			+ "'), (2, 1, 'otherhost')");
		NGDBConnection.closeDBConnection(con, "NGOConnectCabinet", "postgres");

		assertNull(NGDBConnection.getDBConnection("nosuch", "NGOConnectCabinet"));
		assertEquals(-1003, assertThrows(JTSException.class, () -> NGDBConnection.getDBConnection("down", "NGOConnectCabinet")).getErrorCode());

		// the first request ends the sessions an earlier run on this host left, in every cabinet it reaches
		DatabaseTransactionServer.deleteConnEntries();
		con = NGDBConnection.getDBConnection("Cab", "NGOConnectCabinet");
		ResultSet rs = con.createStatement().executeQuery("SELECT string_agg(HostName, ',') FROM PDBConnection");
		rs.next();
		assertEquals("otherhost", rs.getString(1));
		NGDBConnection.closeDBConnection(con, "NGOConnectCabinet");
	}
}
