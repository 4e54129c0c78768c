package com.garlevel.MailViewer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The transaction server, started once as its own program (com.garlevel.wrapper.NGEjbClient) from a
 * copy of conf/server, on a free port the wrapper's short setting can hold, whose one cabinet, "mailviewer", is WebContext's cabinet database; it stops
 * with the tests.
 */
public class CabinetServer
{
	private static int port;

	public static synchronized int port() throws Exception
	{
		if(port == 0)
		{
			WebContext.cabinet().close();
			Path folder = Files.createTempDirectory("server");
			Files.createDirectories(folder.resolve("ngdbini"));
			for(port = 20000 + (int) (ProcessHandle.current().pid() % 10000); ; port++)
			{
				try(ServerSocket free = new ServerSocket(port))
				{
					break;
				}
				catch(Exception e)
				{
				}
			}
			for(File file : new File("conf/server/ngdbini").listFiles())
			{
				String text = Files.readString(file.toPath())
						.replaceAll("<CabinetName>.*</CabinetName>", "<CabinetName>mailviewer</CabinetName>")
						.replaceAll("<Url>.*</Url>", "<Url>jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/mailviewer</Url>")
						.replaceAll("<UserId>.*</UserId>", "<UserId>" + System.getenv("PGUSER") + "</UserId>")
						.replaceAll("<WrapperPort>.*</WrapperPort>", "<WrapperPort>" + port + "</WrapperPort>")
						.replaceAll("<AdminStart>.*</AdminStart>", "<AdminStart>N</AdminStart>");
				Files.writeString(folder.resolve("ngdbini").resolve(file.getName()), text);
			}
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"com.garlevel.wrapper.NGEjbClient").directory(folder.toFile()).redirectErrorStream(true)
					.redirectOutput(folder.resolve("server.out").toFile()).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for(int tries = 0; ; tries++)
			{
				try(Socket socket = new Socket("127.0.0.1", port))
				{
					break;
				}
				catch(Exception e)
				{
					if(tries == 100 || !server.isAlive())
						throw new IllegalStateException("server did not start: " + Files.readString(folder.resolve("server.out")));
					Thread.sleep(200);
				}
			}
		}
		return port;
	}
}
