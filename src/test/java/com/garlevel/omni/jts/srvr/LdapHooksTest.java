/*
 * Starts a directory integration server on a daemon thread and the cabinet server as a separate
 * process, then sends request XML and checks each answer's Status. The static fields hold the temp
 * folder, the process and its port; all are set once in start and released in stop. ldap() instead
 * reaches the LDAP handler in this JVM through a JNDI lookup. The directory settings file is
 * restored after changes, and the PDBLDAPNonDomainUser table is created if absent by each test
 * that needs it.
 */
package com.garlevel.omni.jts.srvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.hook.LdapConfigLocator;
import com.garlevel.omni.jts.ldap.txn.NGOLDAPClientServiceHandlerHome;

import disserver.DirectoryIntegrationServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hooks and the LDAP handler joined to the running server. The wrapper runs as its own program
 * from a copy of conf/server with HOOKConnectCabinet, HOOKAddUser, HOOKGetUserProperty,
 * HOOKSearchUser, HOOKAddaMemberToGroups and HOOKSetFTLCheck switched on, signing users in at the directory
 * stand-in, where user1@DOMAIN1 has the password secret1. Cabinet "hookstest" (domain DOMAIN1)
 * holds users 2 (user1) and 3 (outsider) and a supervisor's session, UserDBId 7001.
 */
class LdapHooksTest
{
	static final String CABINET = "hookstest";
	/**
	 * Opening of every connect request; each test appends UserName, UserPassword and the closing
	 * tag.
	 */
	static final String LOGIN = "<?xml version=\"1.0\"?><NGOConnectCabinet_Input><Option>NGOConnectCabinet</Option><CabinetName>hookstest</CabinetName>";
	static Path folder;
	static Process server;
	static int port;

	@BeforeAll
	static void start() throws Exception
	{
		// Rows go in before the server starts; session 7001 is on host elsewhere, so it is not
		// ended as a leftover of this host when the first request arrives.
		try (Connection con = WebContext.database(CABINET); Statement st = con.createStatement()) {
			st.execute("INSERT INTO PDBUser (UserIndex, UserName) VALUES (2, 'user1'), (3, 'outsider')");
			st.execute("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (7001, 1, 'elsewhere')");
		}
		folder = Files.createTempDirectory("hooks");
		// The settings file must exist before the directory server reads it in the thread below.
		directory("DoSynch=false");
		// Port bases offset by the process id keep concurrent runs from starting at the same port.
		int disPort = CabinetServer.freePort(4000 + (int) (ProcessHandle.current().pid() % 5000));
		// A daemon thread cannot keep the test JVM alive; an exception from the directory server
		// only ends the thread.
		Thread dis = new Thread(() -> {
			try {
				DirectoryIntegrationServer.main(new String[] {String.valueOf(disPort), folder.resolve("dis.properties").toString()});
			} catch (Exception e) {
			}
		});
		dis.setDaemon(true);
		dis.start();
		port = CabinetServer.freePort(20000 + (int) (ProcessHandle.current().pid() % 10000));
		// Switches on the six hook keys, points DISPort at the directory server and renames the
		// CABINET entry; (?m) makes ^ match at each line start.
		server = CabinetServer.start(folder.resolve("server"), CABINET, port, 0, settings -> settings
			.replaceAll("(?m)^(hookconnectcabinet|hookadduser|hookgetuserproperty|hooksearchuser|hookaddamembertogroups|hooksetftlcheck)=false", "$1=true")
			.replaceAll("(?m)^DISPort=.*", "DISPort=" + disPort)
			.replaceAll("(?m)^CABINET=", "HOOKSTEST="));
	}

	@AfterAll
	static void stop()
	{
		// Clears the ServerProperty that ldap() installed, so it does not reach other test classes
		// sharing the static field.
		ServerProperty.reference = null;
		if (server != null)
			server.destroy();
	}

	/** The directory's settings: its synchronization options and its one user. */
	static void directory(String options) throws Exception
	{
		// Rewritten whole on each call, so the user line always follows the given options.
		Files.writeString(folder.resolve("dis.properties"), options + "\nNonDomainSupport=true\nuser1@DOMAIN1=secret1\n");
	}

	static String send(String xml) throws Exception
	{
		// Only the first element of the reply array, the answer text, is used.
		return CabinetServer.send(port, xml)[0];
	}

	static String status(String answer)
	{
		return new XMLParser(answer).getValueOf("Status");
	}

	/** Through the LDAP handler's remote home, as its clients reach it, on the server's settings. */
	static String ldap(String xml) throws Exception
	{
		// Installed before the lookup so the handler reads the copied server settings.
		ServerProperty.reference = new ServerProperty(folder.resolve("server").toString());
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "appserver.AppServerContextFactory");
		return ((NGOLDAPClientServiceHandlerHome) new InitialContext(env).lookup(NGOLDAPClientServiceHandlerHome.class.getName())).create().execute(xml);
	}

	@Test
	void loginSignsInAtTheDirectoryBeforeTheCabinet() throws Exception
	{
		assertEquals("401", status(send(LOGIN + "<UserName>user1</UserName><UserPassword>wrong</UserPassword></NGOConnectCabinet_Input>")));
		// signed in, the login goes on to the cabinet, whose licence check answers
		assertEquals("-50199", status(send(LOGIN + "<UserName>user1</UserName><UserPassword>secret1</UserPassword></NGOConnectCabinet_Input>")));
		// a blank password is left to the cabinet
		assertEquals("-50199", status(send(LOGIN + "<UserName>user1</UserName><UserPassword>   </UserPassword></NGOConnectCabinet_Input>")));
	}

	@Test
	void addUserLeavesDomainUsersToTheDirectoryWhileItSynchronizes() throws Exception
	{
		String add = "<?xml version=\"1.0\"?><NGOAddUser_Input><Option>NGOAddUser</Option><CabinetName>hookstest</CabinetName>"
			+ "<UserDBId>7001</UserDBId><Name>user2</Name><PersonalName>Two</PersonalName><Password>Pass2word#</Password>";
		directory("DoSynch=true");
		try {
			// With DoSynch=true a domain user add answers -7774, while an add without DomainUser
			// answers -50177. The finally block restores DoSynch=false for the other tests.
			assertEquals("-7774", status(send(add + "<DomainUser>Yes</DomainUser></NGOAddUser_Input>")));
			assertEquals("-50177", status(send(add + "</NGOAddUser_Input>")));
		} finally {
			directory("DoSynch=false");
		}
	}

	@Test
	void getUserPropertyTellsDomainUsers() throws Exception
	{
		try (Connection con = WebContext.connect(CABINET); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS PDBLDAPNonDomainUser(UserIndex INTEGER, UserName varchar(256))");
			st.execute("INSERT INTO PDBLDAPNonDomainUser VALUES (3, 'outsider')");
		}
		String get = "<?xml version=\"1.0\"?><NGOGetUserProperty_Input><Option>NGOGetUserProperty</Option><CabinetName>hookstest</CabinetName>"
			+ "<UserDBId>7001</UserDBId><UserIndex>";
		// User 2 is absent from PDBLDAPNonDomainUser and is reported as a domain user; user 3 is
		// listed and is not.
		assertTrue(send(get + "2</UserIndex></NGOGetUserProperty_Input>").contains("<DomainUser>Yes</DomainUser><ParentGroupIndex>"));
		assertTrue(send(get + "3</UserIndex></NGOGetUserProperty_Input>").contains("<DomainUser>No</DomainUser><ParentGroupIndex>"));
	}

	@Test
	void searchUserTellsDomainUsers() throws Exception
	{
		try (Connection con = WebContext.connect(CABINET); Statement st = con.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS PDBLDAPNonDomainUser(UserIndex INTEGER, UserName varchar(256))");
			// The insert does nothing when user 3 is already there, so following the property test
			// adds no second row.
			st.execute("INSERT INTO PDBLDAPNonDomainUser SELECT 3, 'outsider' WHERE NOT EXISTS (SELECT 1 FROM PDBLDAPNonDomainUser WHERE UserIndex = 3)");
		}
		String search = "<?xml version=\"1.0\"?><NGOSearchUser_Input><Option>NGOSearchUser</Option><CabinetName>hookstest</CabinetName>"
			+ "<UserDBId>7001</UserDBId><StartFrom>0</StartFrom><NoOfRecordsToFetch>5</NoOfRecordsToFetch><UserName>";
		String found = send(search + "user1</UserName></NGOSearchUser_Input>");
		assertTrue(found.contains("<NoOfRecordsFetched>1</NoOfRecordsFetched>") && found.contains("<DomainUser>Yes</DomainUser><ParentGroupIndex>"), found);
		found = send(search + "outsider</UserName></NGOSearchUser_Input>");
		assertTrue(found.contains("<DomainUser>No</DomainUser><ParentGroupIndex>"), found);
	}

	@Test
	void addaMemberToGroupsWithoutRole() throws Exception
	{
		// The Group carries only a GroupIndex and no role, and the request still answers 0.
		assertEquals("0", status(send("<?xml version=\"1.0\"?><NGOAddaMemberToGroups_Input><Option>NGOAddaMemberToGroups</Option><CabinetName>hookstest</CabinetName>"
			+ "<UserDBId>7001</UserDBId><UserIndex>3</UserIndex><Group><GroupIndex>2</GroupIndex></Group></NGOAddaMemberToGroups_Input>")));
	}

	@Test
	void setFTLCheckCannotEnforceFirstTimeLogin() throws Exception
	{
		String set = "<?xml version=\"1.0\"?><NGOSetFTLCheck_Input><Option>NGOSetFTLCheck</Option><CabinetName>hookstest</CabinetName><UserDBId>7001</UserDBId>";
		// FTLCheck Y is refused with 662; without FTLCheck the request answers 0.
		assertEquals("662", status(send(set + "<FTLCheck>Y</FTLCheck></NGOSetFTLCheck_Input>")));
		assertEquals("0", status(send(set + "</NGOSetFTLCheck_Input>")));
	}

	@Test
	void ldapHandlerAddsNonDomainUser() throws Exception
	{
		String answer = ldap("<?xml version=\"1.0\"?><NGOAddNonDomainUser_Input><Option>NGOAddNonDomainUser</Option><CabinetName>hookstest</CabinetName>"
			+ "<UserIndex>4</UserIndex><UserName>newcomer</UserName></NGOAddNonDomainUser_Input>");
		assertEquals("0", status(answer));
		assertTrue(answer.endsWith("</NGOAddNonDomainUser_Output>"));
		// Reads the row back straight from the database, so the check does not rely on the
		// handler's answer alone.
		try (Connection con = WebContext.connect(CABINET); ResultSet rs = con.createStatement().executeQuery("SELECT UserName FROM PDBLDAPNonDomainUser WHERE UserIndex = 4")) {
			assertTrue(rs.next());
			assertEquals("newcomer", rs.getString(1));
		}
	}

	/** The locator reads Ldap_Configurations.xml beside its class; an empty Path there is taken as the working folder and written back. */
	@Test
	void anEmptyLocationPathIsWrittenBackWithTheOtherLocations() throws Exception
	{
		Path conf = Path.of(LdapConfigLocator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("Ldap_Configurations.xml");
		String shipped = Files.readString(conf);
		Files.writeString(conf, "<PathInfo><Location><Name>Other</Name><Path></Path></Location>"
			+ "<Location><Name>Ldap_Ini_Location</Name><Path>ldap</Path></Location></PathInfo>");
		try {
			// Fetched with getDeclaredMethod and made accessible, then invoked with a null
			// receiver because it is static.
			Method load = LdapConfigLocator.class.getDeclaredMethod("loadProperty");
			load.setAccessible(true);
			load.invoke(null);
			String written = Files.readString(conf);
			assertTrue(written.contains("<Path>" + System.getProperty("user.dir") + "</Path>") && written.contains("<Path>ldap</Path>"), written);
		} finally {
			// Restored in finally so a failed assertion cannot leave the test file in place.
			Files.writeString(conf, shipped);
		}
	}

	@Test
	void ldapHandlerErrors() throws Exception
	{
		String answer = ldap("<?xml version=\"1.0\"?><NGOAddNonDomainUser_Input><Option>NGOAddNonDomainUser</Option><CabinetName>hookstest</CabinetName>"
			+ "<UserIndex>two</UserIndex><UserName>user1</UserName></NGOAddNonDomainUser_Input>");
		// A non-numeric UserIndex answers 410, still wrapped in the full output element.
		assertEquals("410", status(answer));
		assertTrue(answer.endsWith("</NGOAddNonDomainUser_Output>"));
		// Bare Option and CabinetName elements, with no declaration or wrapper, still reach the
		// handler; an unknown cabinet, an empty option and an unknown option each get their own
		// code.
		assertEquals("-1011", status(ldap("<Option>NGOAddNonDomainUser</Option><CabinetName>nosuch</CabinetName>")));
		assertEquals("-1010", status(ldap("<Option></Option><CabinetName>hookstest</CabinetName>")));
		assertEquals("-1234", status(ldap("<Option>NGOGetXml</Option><CabinetName>hookstest</CabinetName>")));
	}
}
