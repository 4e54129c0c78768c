/*
 * Tests the wrapper server through its sockets. start adds two sessions to PDBConnection, picks
 * free ports and starts one wrapper process with Debug on, which every test shares through the
 * static fields. call wraps an option and its fields in the XML envelope with the cabinet name,
 * send frames the requests and returns the answers, and value reads one tag from an answer. Some
 * tests start a second wrapper with changed settings and destroy it in finally; stop destroys the
 * shared one after all tests.
 */
package com.garlevel.wrapper;

import static com.garlevel.MailViewer.CabinetServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.txn.NGOClientServiceHandlerHome;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.function.UnaryOperator;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The wrapper started as its own program from a copy of conf/server (Debug on) on cabinet
 * "wrappertest", made from cabinet.sql with a Supervisor's session, UserDBId 5001, left under
 * another host. Each request goes through the wrapper's socket, framed as clients frame it.
 */
class NGEjbClientTest
{
	static final String CABINET = "wrappertest";
	/**
	 * Shared wrapper for all tests; destroyed in stop.
	 */
	static Process server;
	/**
	 * Folder the shared wrapper runs from; the delete-file test creates its files here.
	 */
	static Path folder;
	/**
	 * Client and admin ports of the shared wrapper.
	 */
	static int port, adminPort;

	@BeforeAll
	static void start() throws Exception
	{
		try (Connection con = WebContext.database(CABINET); Statement st = con.createStatement()) {
			// Two sessions on another host: 5001 stays open for the other tests, and 5002 is
			// disconnected by sessionCallsAnswerWithTheirData.
			st.execute("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (5001, 1, 'elsewhere'), (5002, 1, 'elsewhere')");
		}
		// The base varies with the pid, e.g. pid 12345 gives 20000 + 2345 = 22345, so test JVMs
		// running side by side start from different ports; the admin port is searched from port +
		// 1.
		port = CabinetServer.freePort(20000 + (int) (ProcessHandle.current().pid() % 5000));
		adminPort = CabinetServer.freePort(port + 1);
		// The regex has no DOTALL, so .* stops at the last "</" on the <Debug> line and sets the
		// value to Y.
		server = CabinetServer.start(folder = Files.createTempDirectory("wrapper"), CABINET, port, adminPort, settings -> settings.replaceAll("<Debug>.*</", "<Debug>Y</"));
	}

	@AfterAll
	static void stop()
	{
		if (server != null)
			server.destroy();
	}

	static String call(String option, String fields) throws Exception
	{
		// Returns only the first answer; send also takes several requests on one connection.
		return send(port, "<?xml version=\"1.0\"?><" + option + "_Input><Option>" + option + "</Option><CabinetName>" + CABINET
			+ "</CabinetName>" + fields + "</" + option + "_Input>")[0];
	}

	static String value(String answer, String tag)
	{
		return new XMLParser(answer).getValueOf(tag);
	}

	/** All the port sends back to a request whose connection ends 100 bytes short of the length it announces. */
	static String cutShort(int port, String request) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// ISO8859_1 matches the CharacterSet that the admin port reports.
			byte[] bytes = request.getBytes("ISO8859_1");
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Announces 100 bytes more than are sent, then shuts output so the server reaches end
			// of stream mid-request; reading to the end gathers whatever it answers.
			out.writeInt(bytes.length + 100);
			out.write(bytes);
			socket.shutdownOutput();
			return new String(socket.getInputStream().readAllBytes(), "ISO8859_1");
		}
	}

	@Test
	void connectCabinetAnswersItsLicenceStatus() throws Exception
	{
		assertEquals("-50199", value(call("NGOConnectCabinet", "<UserName>Supervisor</UserName><UserPassword>x</UserPassword>"), "Status"));
	}

	@Test
	void sessionCallsAnswerWithTheirData() throws Exception
	{
		String property = call("NGOGetCabinetProperty", "<UserDBId>5001</UserDBId>");
		assertEquals("0", value(property, "Status"));
		assertEquals(CABINET, value(property, "CabinetName"));
		// Session 5001 belongs to UserIndex 1 and gets all seven rights flags.
		assertEquals("1111111", value(property, "LoginUserRights"));
		String version = call("NGOGetBuildVersion", "<UserDBId>5001</UserDBId>");
		assertEquals("0", value(version, "Status"));
		assertEquals("1.0", value(version, "BuildVersion"));
		// an unknown session: the status of the stored function, and a whole answer
		assertTrue(call("NGOGetBuildVersion", "<UserDBId>4</UserDBId>").endsWith("<Status>-50146</Status><Error>Session does not exist.</Error></NGOGetBuildVersion_Output>"));
		assertEquals("0", value(call("NGODisconnectCabinet", "<UserDBId>5002</UserDBId>"), "Status"));
		// After the disconnect, 5002 gets the same unknown-session status as 4.
		assertEquals("-50146", value(call("NGOGetCabinetProperty", "<UserDBId>5002</UserDBId>"), "Status"));
	}

	@Test
	void foldersAreAddedListedAndDeleted() throws Exception
	{
		String added = call("NGOAddFolder", "<UserDBId>5001</UserDBId><ParentFolderIndex>0</ParentFolderIndex><FolderName>Letters</FolderName>");
		assertEquals("0", value(added, "Status"));
		String index = value(added, "FolderIndex");
		// No ParentFolderIndex is sent, yet the name clashes with the folder under root; the
		// duplicate answer carries the existing folder's index.
		String again = call("NGOAddFolder", "<UserDBId>5001</UserDBId><FolderName>Letters</FolderName>");
		assertEquals("-50124", value(again, "Status"));
		assertEquals(index, value(again, "FolderIndex"));
		String list = call("NGOGetFolderList", "<UserDBId>5001</UserDBId><FolderIndex>0</FolderIndex>");
		assertEquals("0", value(list, "Status"));
		assertEquals("1", value(list, "NoOfRecordsFetched"));
		assertEquals("Letters", value(list, "FolderName"));
		assertEquals("0", value(call("NGODeleteFolder", "<UserDBId>5001</UserDBId><FolderIndex>" + index + "</FolderIndex>"), "Status"));
		// The root is empty again after the delete, and index 0 itself cannot be deleted.
		assertEquals("-50112", value(call("NGOGetFolderList", "<UserDBId>5001</UserDBId><FolderIndex>0</FolderIndex>"), "Status"));
		assertEquals("-50074", value(call("NGODeleteFolder", "<UserDBId>5001</UserDBId><FolderIndex>0</FolderIndex>"), "Status"));
	}

	@Test
	void transactionFreeCallsNeedNoCabinet() throws Exception
	{
		// Neither request names a cabinet; both go over one connection.
		String[] answers = send(port, "<?xml version=\"1.0\"?><NGOGetListOfCabinets_Input><Option>NGOGetListOfCabinets</Option></NGOGetListOfCabinets_Input>",
			"<?xml version=\"1.0\"?><NGOGetServerDateTime_Input><Option>NGOGetServerDateTime</Option></NGOGetServerDateTime_Input>");
		assertEquals(CABINET, new XMLParser(answers[0]).createList("Cabinets", "CabinetStructure").getVal("CabinetName"));
		assertEquals("0", value(answers[1], "Status"));
		// 19 characters is the length of a yyyy-MM-dd HH:mm:ss value.
		assertEquals(19, value(answers[1], "ServerDateTime").length());
	}

	@Test
	void deleteFileDeletesOnlyInTheReportsFolder() throws Exception
	{
		Path report = Files.createDirectories(folder.resolve("SystemReports")).resolve("report.csv"), other = Files.createFile(folder.resolve("other.csv"));
		Files.createFile(report);
		// The second path climbs out of SystemReports with .., so it must not be deleted even
		// though the file exists; only report.csv goes.
		for (Path file : new Path[] { report, folder.resolve("SystemReports/../other.csv") })
			send(port, "<X><Option>NGODeleteFile</Option><AbsoluteFileName>" + file + "</AbsoluteFileName></X>");
		assertTrue(!Files.exists(report) && Files.exists(other));
	}

	@Test
	void dispatchAnswersItsErrors() throws Exception
	{
		// An unknown cabinet gives -1011, and an unknown option gives -1042.
		assertEquals("-1011", value(send(port, "<X><Option>NGOGetCabinetProperty</Option><CabinetName>nosuch</CabinetName></X>")[0], "Status"));
		assertEquals("-1042", value(call("NGONoSuchCall", ""), "Status"));
		// the wrapper answers an empty Option itself, with nothing, and goes on serving the connection
		String[] answers = send(port, "<X><Option></Option></X>", "<X><Option>NGOGetServerDateTime</Option></X>");
		assertEquals("", answers[0]);
		assertEquals("0", value(answers[1], "Status"));
		Hashtable env = new Hashtable();
		// The same empty option sent through the home found by JNDI gets status -1010 instead of
		// an empty answer.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "appserver.AppServerContextFactory");
		NGOClientServiceHandlerHome home = (NGOClientServiceHandlerHome) new InitialContext(env).lookup(NGOClientServiceHandlerHome.class.getName());
		assertEquals("-1010", value(home.create().execute("<X><Option></Option></X>"), "Status"));
	}

	@Test
	void aRequestCutShortIsNotCarriedOut() throws Exception
	{
		// The client port sends nothing back to a cut-short request, while the admin port answers
		// one with -1001.
		assertEquals("", cutShort(port, "<X><Option>NGOGetServerDateTime</Option></X>"));
		String login = cutShort(adminPort, "<X><AdminOption>Login</AdminOption></X>");
		assertTrue(login.contains("<Status>-1001</Status>"), login);
	}

	@Test
	void adminPortAnswersAndChangesServerProperties() throws Exception
	{
		// Five requests on one connection: login first, then read, change, read again and an
		// unknown option.
		String[] answers = send(adminPort, "<X><AdminOption>Login</AdminOption></X>",
			"<X><AdminOption>GetServerProperty</AdminOption></X>",
			"<X><AdminOption>ChangeServerProperty</AdminOption><SocketTimeout>30</SocketTimeout><ServerPort>" + port + "</ServerPort><BatchSize>50</BatchSize></X>",
			"<X><AdminOption>GetServerProperty</AdminOption></X>",
			"<X><AdminOption>NoSuchService</AdminOption></X>");
		assertEquals("0", value(answers[0], "Status"));
		// Before the change the batch size is 100 and the character set ISO8859_1.
		assertTrue(answers[1].contains("<Status>0</Status><AdminPort>" + adminPort + "</AdminPort><ServerPort>" + port + "</ServerPort><CharacterSet>ISO8859_1</CharacterSet><BatchSize>100</BatchSize>"));
		assertEquals("0", value(answers[2], "Status"));
		assertEquals("50", value(answers[3], "BatchSize"));
		assertEquals("-1028", value(answers[4], "Status"));
	}

	/** A SocketTimeOut of 0 is the timeout not set, as for the client sockets, so the keep-alive pass leaves another host's session of a minute ago. */
	@Test
	void aSocketTimeOutOfZeroLeavesTheSessionsOfOtherHosts() throws Exception
	{
		try (Connection con = WebContext.connect(CABINET); Statement st = con.createStatement()) {
			st.execute("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName, AccessDateTime) VALUES (5003, 1, 'elsewhere', localtimestamp(0) - interval '1 minute')");
		}
		int otherPort = CabinetServer.freePort(adminPort + 1);
		// Admin port 0 for the second wrapper; only its keep-alive pass matters here.
		Process other = CabinetServer.start(Files.createTempDirectory("wrapper"), CABINET, otherPort, 0, settings -> settings.replaceAll("<SocketTimeOut>.*</", "<SocketTimeOut>0</"));
		try {
			// Gives the second wrapper time to run its pass before the session is checked.
			Thread.sleep(3000);
			// Status 0 from the shared wrapper shows the session survived.
			assertEquals("0", value(call("NGOGetCabinetProperty", "<UserDBId>5003</UserDBId>"), "Status"));
		} finally {
			other.destroy();
		}
	}

	@Test
	void aServerPortThatIsNoNumberLeavesTheSettingsFileAsItWas() throws Exception
	{
		// A folder of its own, so the settings file checked at the end belongs only to this
		// wrapper.
		Path folder = Files.createTempDirectory("wrapper");
		int otherPort = CabinetServer.freePort(adminPort + 1), otherAdminPort = CabinetServer.freePort(otherPort + 1);
		Process other = CabinetServer.start(folder, CABINET, otherPort, otherAdminPort, UnaryOperator.identity());
		try {
			// A ServerPort that is not a number ends the admin connection without an answer, so
			// send hits end of stream.
			assertThrows(EOFException.class, () -> send(otherAdminPort, "<X><AdminOption>Login</AdminOption></X>",
				"<X><AdminOption>ChangeServerProperty</AdminOption><SocketTimeout>30</SocketTimeout><ServerPort>33x3</ServerPort></X>"));
		} finally {
			other.destroy();
		}
		// The settings file still holds the port the wrapper started with.
		assertTrue(Files.readString(folder.resolve("ngdbini/NGOWrapper.xml")).contains("<WrapperPort>" + otherPort + "</WrapperPort>"));
	}
}
