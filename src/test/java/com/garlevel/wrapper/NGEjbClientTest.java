package com.garlevel.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.txn.NGOClientServiceHandlerHome;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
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
	static Path folder;
	static Process server;
	static int port, adminPort;

	@BeforeAll
	static void start() throws Exception
	{
		Assumptions.assumeTrue(System.getenv("PGHOST") != null);
		try (Connection admin = database("postgres"); Statement st = admin.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + CABINET + " WITH (FORCE)");
			st.execute("CREATE DATABASE " + CABINET + " ENCODING 'UTF8' TEMPLATE template0");
		}
		try (Connection con = database(CABINET); Statement st = con.createStatement()) {
			st.execute(Files.readString(Path.of("src/main/resources/sql/postgres/cabinet.sql")));
			st.execute("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (5001, 1, 'elsewhere'), (5002, 1, 'elsewhere')");
		}
		folder = Files.createTempDirectory("wrapper");
		port = freePort(20000 + (int) (ProcessHandle.current().pid() % 5000));
		adminPort = freePort(port + 1);
		Path conf = Path.of("conf/server");
		for (Path file : Files.walk(conf).filter(Files::isRegularFile).toList()) {
			Path copy = folder.resolve(conf.relativize(file).toString());
			Files.createDirectories(copy.getParent());
			Files.writeString(copy, Files.readString(file)
				.replaceAll("<CabinetName>.*</CabinetName>", "<CabinetName>" + CABINET + "</CabinetName>")
				.replaceAll("<Url>.*</Url>", "<Url>jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/" + CABINET + "</Url>")
				.replaceAll("<UserId>.*</UserId>", "<UserId>" + System.getenv("PGUSER") + "</UserId>")
				.replaceAll("<(WrapperPort|ServerPort)>.*</", "<$1>" + port + "</")
				.replaceAll("<AdminPort>.*</", "<AdminPort>" + adminPort + "</")
				.replaceAll("<Debug>.*</", "<Debug>Y</"));
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"com.garlevel.wrapper.NGEjbClient").directory(folder.toFile()).redirectErrorStream(true)
			.redirectOutput(folder.resolve("server.out").toFile()).start();
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (tries == 100 || !server.isAlive())
					throw new IllegalStateException("wrapper did not start: " + Files.readString(folder.resolve("server.out")));
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void stop()
	{
		if (server != null)
			server.destroy();
	}

	static Connection database(String name) throws Exception
	{
		return DriverManager.getConnection("jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/" + name,
			System.getenv("PGUSER"), "");
	}

	static int freePort(int port)
	{
		for (; ; port++) {
			try (ServerSocket free = new ServerSocket(port)) {
				return port;
			} catch (Exception e) {
			}
		}
	}

	/** The answers to the requests, sent one after another on one connection to the port. */
	static String[] send(int toPort, String... requests) throws Exception
	{
		String[] answers = new String[requests.length];
		try (Socket socket = new Socket("127.0.0.1", toPort)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (int i = 0; i < requests.length; i++) {
				byte[] request = requests[i].getBytes("ISO8859_1");
				out.writeInt(request.length);
				out.write(request);
				byte[] answer = new byte[in.readInt()];
				in.readFully(answer);
				answers[i] = new String(answer, "ISO8859_1");
			}
		}
		return answers;
	}

	static String call(String option, String fields) throws Exception
	{
		return send(port, "<?xml version=\"1.0\"?><" + option + "_Input><Option>" + option + "</Option><CabinetName>" + CABINET
			+ "</CabinetName>" + fields + "</" + option + "_Input>")[0];
	}

	static String value(String answer, String tag)
	{
		return new XMLParser(answer).getValueOf(tag);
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
		assertEquals("1111111", value(property, "LoginUserRights"));
		String version = call("NGOGetBuildVersion", "<UserDBId>5001</UserDBId>");
		assertEquals("0", value(version, "Status"));
		assertEquals("1.0", value(version, "BuildVersion"));
		// an unknown session: the status of the stored function, and a whole answer
		assertTrue(call("NGOGetBuildVersion", "<UserDBId>4</UserDBId>").endsWith("<Status>-50146</Status><Error>Session does not exist.</Error></NGOGetBuildVersion_Output>"));
		assertEquals("0", value(call("NGODisconnectCabinet", "<UserDBId>5002</UserDBId>"), "Status"));
		assertEquals("-50146", value(call("NGOGetCabinetProperty", "<UserDBId>5002</UserDBId>"), "Status"));
	}

	@Test
	void foldersAreAddedListedAndDeleted() throws Exception
	{
		String added = call("NGOAddFolder", "<UserDBId>5001</UserDBId><ParentFolderIndex>0</ParentFolderIndex><FolderName>Letters</FolderName>");
		assertEquals("0", value(added, "Status"));
		String index = value(added, "FolderIndex");
		String again = call("NGOAddFolder", "<UserDBId>5001</UserDBId><FolderName>Letters</FolderName>");
		assertEquals("-50124", value(again, "Status"));
		assertEquals(index, value(again, "FolderIndex"));
		String list = call("NGOGetFolderList", "<UserDBId>5001</UserDBId><FolderIndex>0</FolderIndex>");
		assertEquals("0", value(list, "Status"));
		assertEquals("1", value(list, "NoOfRecordsFetched"));
		assertEquals("Letters", value(list, "FolderName"));
		assertEquals("0", value(call("NGODeleteFolder", "<UserDBId>5001</UserDBId><FolderIndex>" + index + "</FolderIndex>"), "Status"));
		assertEquals("-50112", value(call("NGOGetFolderList", "<UserDBId>5001</UserDBId><FolderIndex>0</FolderIndex>"), "Status"));
		assertEquals("-50074", value(call("NGODeleteFolder", "<UserDBId>5001</UserDBId><FolderIndex>0</FolderIndex>"), "Status"));
	}

	@Test
	void transactionFreeCallsNeedNoCabinet() throws Exception
	{
		String[] answers = send(port, "<?xml version=\"1.0\"?><NGOGetListOfCabinets_Input><Option>NGOGetListOfCabinets</Option></NGOGetListOfCabinets_Input>",
			"<?xml version=\"1.0\"?><NGOGetServerDateTime_Input><Option>NGOGetServerDateTime</Option></NGOGetServerDateTime_Input>");
		assertEquals(CABINET, new XMLParser(answers[0]).createList("Cabinets", "CabinetStructure").getVal("CabinetName"));
		assertEquals("0", value(answers[1], "Status"));
		assertEquals(19, value(answers[1], "ServerDateTime").length());
	}

	@Test
	void dispatchAnswersItsErrors() throws Exception
	{
		assertEquals("-1011", value(send(port, "<X><Option>NGOGetCabinetProperty</Option><CabinetName>nosuch</CabinetName></X>")[0], "Status"));
		assertEquals("-1042", value(call("NGONoSuchCall", ""), "Status"));
		// the wrapper answers an empty Option itself, with nothing, and goes on serving the connection
		String[] answers = send(port, "<X><Option></Option></X>", "<X><Option>NGOGetServerDateTime</Option></X>");
		assertEquals("", answers[0]);
		assertEquals("0", value(answers[1], "Status"));
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "appserver.AppServerContextFactory");
		NGOClientServiceHandlerHome home = (NGOClientServiceHandlerHome) new InitialContext(env).lookup(NGOClientServiceHandlerHome.class.getName());
		assertEquals("-1010", value(home.create().execute("<X><Option></Option></X>"), "Status"));
	}

	@Test
	void adminPortAnswersAndChangesServerProperties() throws Exception
	{
		String[] answers = send(adminPort, "<X><AdminOption>Login</AdminOption></X>",
			"<X><AdminOption>GetServerProperty</AdminOption></X>",
			"<X><AdminOption>ChangeServerProperty</AdminOption><SocketTimeout>30</SocketTimeout><ServerPort>" + port + "</ServerPort><BatchSize>50</BatchSize></X>",
			"<X><AdminOption>GetServerProperty</AdminOption></X>",
			"<X><AdminOption>NoSuchService</AdminOption></X>");
		assertEquals("0", value(answers[0], "Status"));
		assertTrue(answers[1].contains("<Status>0</Status><AdminPort>" + adminPort + "</AdminPort><ServerPort>" + port + "</ServerPort><CharacterSet>ISO8859_1</CharacterSet><BatchSize>100</BatchSize>"));
		assertEquals("0", value(answers[2], "Status"));
		assertEquals("50", value(answers[3], "BatchSize"));
		assertEquals("-1028", value(answers[4], "Status"));
	}
}
