package com.garlevel.MailViewer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

/**
 * The transaction server as its own program (com.garlevel.wrapper.NGEjbClient), started from a copy of
 * conf/server on a cabinet database WebContext makes, and the framed requests its clients send. port()
 * starts it once, on a free port the wrapper's short setting can hold, whose one cabinet, "mailviewer",
 * is WebContext's cabinet database; it stops with the tests.
 */
public class CabinetServer
{
	private static int port;

	public static synchronized int port() throws Exception
	{
		if(port == 0)
		{
			WebContext.cabinet().close();
			int free = freePort(20000 + (int) (ProcessHandle.current().pid() % 10000));
			Process server = start(Files.createTempDirectory("server"), "mailviewer", free, 0, UnaryOperator.identity());
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			port = free;
		}
		return port;
	}

	/** The first free port from port on. */
	public static int freePort(int port)
	{
		for(; ; port++)
		{
			try(ServerSocket free = new ServerSocket(port))
			{
				return port;
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Starts the server in folder, from a copy of conf/server whose one cabinet is the database of that name,
	 * on port, with the admin port adminPort (none when 0), the settings changed further by change; returns
	 * once the port is open.
	 */
	public static Process start(Path folder, String cabinet, int port, int adminPort, UnaryOperator<String> change) throws Exception
	{
		Path conf = Path.of("conf/server");
		for(Path file : Files.walk(conf).filter(Files::isRegularFile).toList())
		{
			Path copy = folder.resolve(conf.relativize(file).toString());
			Files.createDirectories(copy.getParent());
			Files.writeString(copy, change.apply(Files.readString(file)
					.replaceAll("<CabinetName>.*</CabinetName>", "<CabinetName>" + cabinet + "</CabinetName>")
					.replaceAll("<Url>[^?<]*", "<Url>" + WebContext.url(cabinet))
					.replaceAll("<UserId>.*</UserId>", "<UserId>" + System.getenv("PGUSER") + "</UserId>")
					.replaceAll("<(WrapperPort|ServerPort)>.*</", "<$1>" + port + "</")
					.replaceAll("<AdminPort>.*</", "<AdminPort>" + adminPort + "</")
					.replaceAll("<AdminStart>.*</", "<AdminStart>" + (adminPort == 0 ? "N" : "Y") + "</")));
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.garlevel.wrapper.NGEjbClient").directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(folder.resolve("server.out").toFile()).start();
		for(int tries = 0; ; tries++)
		{
			try(Socket socket = new Socket("127.0.0.1", port))
			{
				return server;
			}
			catch(Exception e)
			{
				if(tries == 100 || !server.isAlive())
					throw new IllegalStateException("server did not start: " + Files.readString(folder.resolve("server.out")));
				Thread.sleep(200);
			}
		}
	}

	/** The answers to the requests, sent one after another on one connection to the port, each framed as 4-byte big-endian length, then the XML. */
	public static String[] send(int port, String... requests) throws Exception
	{
		String[] answers = new String[requests.length];
		try(Socket socket = new Socket("127.0.0.1", port))
		{
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for(int i = 0; i < requests.length; i++)
			{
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
}
