/*
 * Runs ThumbnailManager as a child process in a temporary folder built from conf/thumbnailmanager.
 * It runs against one transaction server and one cabinet database, which startServer starts once
 * and stopServer ends after all tests. Each test stores TIFF or PNG documents in the image store,
 * adds their PDBDocument rows and a session row, and writes thm.ini through folder with a change.
 * It then starts the manager and drives it with Notify messages or admin requests on the
 * notification port. Results are read by polling the database with await. folder writes serverPort
 * and notificationPort into the settings, so startServer must run before it.
 */
package com.garlevel.thumbnailmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ISPack.ImageStore;

import com.garlevel.DISSecurity.DISSecurity;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;
import com.garlevel.eworkstyle.utilbeans.NotifyThumbnail;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The thumbnail manager run as its own program (ThumbnailManager, from a folder made of
 * conf/thumbnailmanager) against the transaction server (com.garlevel.wrapper.NGEjbClient, started
 * from a copy of conf/server) and the cabinet "thumbnails" made from cabinet.sql. The login is
 * refused by the licence check, so each run begins behind it: with a session row (UserDBId 6101)
 * made directly and kept in usrdb.ini as the program keeps it. Documents are TIFFs in the image store
 * of the program's folder.
 */
class ThumbnailManagerTest
{
	static final String CABINET = "thumbnails";
	/**
	 * The RandomNumber of the session row. folder stores it encoded in usrdb.ini, and the
	 * manager's requests run under it.
	 */
	static final int SESSION = 6101;
	/**
	 * Shared by every test and started only once.
	 */
	static Process server;
	static int serverPort;
	static Connection cabinet;
	@TempDir Path dir;
	Process manager;
	/**
	 * A free port chosen in folder and written as serverport in thm.ini; notify and admin connect
	 * to it.
	 */
	int notificationPort;

	@AfterEach
	void stopManager()
	{
		if(manager != null)
			manager.destroy();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		if(server != null)
			server.destroy();
		if(cabinet != null)
			cabinet.close();
	}

	@Test
	void aNotifiedDocumentGetsAThumbnailOfEachPageUpToMaxpages() throws Exception
	{
		// thm.ini is changed to maxpages 2, so Report (2 pages) and Ledger (3 pages) each get 2
		// thumbnails, 4 rows in all.
		cabinet();
		folder(ini -> ini.replace("<maxpages>5<", "<maxpages>2<"));
		int report = document("Report", "I", "tif", 2, tiff(2)), ledger = document("Ledger", "I", "tif", 3, tiff(3));
		manager = start();
		notify(CABINET, report, 2);
		notify(CABINET, ledger, 3);
		await("SELECT count(*) = 4 FROM PDBThumbNail");

		// Report has all its pages and gets flag Y. Ledger has only 2 of its 3 pages, so its flag
		// stays N.
		assertEquals("Report Y 2;Ledger N 2;", rows("SELECT D.Name, D.ThumbNailFlag, count(*) FROM PDBDocument D JOIN PDBThumbNail T "
			+ "ON T.DocumentIndex = D.DocumentIndex GROUP BY D.DocumentIndex ORDER BY D.DocumentIndex"));
		BufferedImage page1 = thumbnail(report, 1), page2 = thumbnail(report, 2);
		// A 300x400 page scaled to height 150 gives width 300*150/400 = 112.5, kept as 112.
		assertEquals("112x150 112x150", page1.getWidth() + "x" + page1.getHeight() + " " + page2.getWidth() + "x" + page2.getHeight());
		// Page 1's bar is 60 of 300 pixels wide, about 22 in the thumbnail, while page 2's is 120,
		// about 44. So x=30 is black only on page 2.
		assertFalse(page1.getRGB(30, 5) == page2.getRGB(30, 5), "page 2 shows its own bar");
	}

	@Test
	void theScheduledPassGivesThumbnailsToTheDocumentsThatHaveNoneAndGoesOnWhereItStopped() throws Exception
	{
		// The thumbnail service runs in a daemon thread on a free port, and its exceptions are
		// ignored. thm.ini points thumbnailserviceport at it.
		int service = freePort();
		Thread thumbnailService = new Thread(() -> {
			try{
				thumbnailservice.ThumbnailServer.main(new String[] {String.valueOf(service)});
			}catch(Exception e){
			}
		});
		thumbnailService.setDaemon(true);
		thumbnailService.start();
		cabinet();
		// With noofpages 1 and the scheduler on, each pass gives each document one more page.
		folder(ini -> ini.replace("<noofpages>5<", "<noofpages>1<").replace("<thumbnailserviceport>4444<", "<thumbnailserviceport>" + service + "<")
			.replace("<SCHEDULER>\n<enabled>false", "<SCHEDULER>\n<enabled>true"));
		int memo = document("Memo", "I", "tif", 2, tiff(2)), done = document("Done", "I", "tif", 1, tiff(1));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(page(1, BufferedImage.TYPE_INT_RGB), "png", png);
		int chart = document("Chart", "N", "png", 1, png.toByteArray());
		// Done is already flagged Y, so the scheduled pass skips it and it gets no thumbnail.
		sql("UPDATE PDBDocument SET ThumbNailFlag = 'Y' WHERE DocumentIndex = " + done);

		manager = start();
		// Waiting until PDBConnection is empty marks the end of a pass here. Memo then has only
		// page 1 and stays N, while Chart, a one-page PNG, gets Y.
		await("SELECT NOT EXISTS (SELECT 1 FROM PDBConnection)");
		assertEquals(memo + " 1 N;" + chart + " 1 Y;", rows("SELECT D.DocumentIndex, T.PageNumber, D.ThumbNailFlag FROM PDBDocument D "
			+ "JOIN PDBThumbNail T ON T.DocumentIndex = D.DocumentIndex ORDER BY 1, 2"));
		// Chart is a 400x300 page, so with height scaled by 112/300 it becomes 150x112.
		assertEquals("150x112", thumbnail(chart, 1).getWidth() + "x" + thumbnail(chart, 1).getHeight());

		// The session row is added back so that the Restart request and the next pass can run
		// under it.
		session();
		assertTrue(admin("Restart").contains("<Status>0</Status>"));
		await("SELECT NOT EXISTS (SELECT 1 FROM PDBConnection)");
		// After Restart, Memo gets page 2 and flag Y. The pass goes on from the page where the
		// first one stopped.
		assertEquals(memo + " 1 Y;" + memo + " 2 Y;" + chart + " 1 Y;", rows("SELECT D.DocumentIndex, T.PageNumber, D.ThumbNailFlag "
			+ "FROM PDBDocument D JOIN PDBThumbNail T ON T.DocumentIndex = D.DocumentIndex ORDER BY 1, 2"));
	}

	/** The session kept in usrdb.ini has ended, so the scheduled pass logs in; the licence check refuses that, and usrdb.ini keeps the session. */
	@Test
	void aRefusedLoginOfTheScheduledPassLeavesTheKeptSession() throws Exception
	{
		cabinet();
		sql("DELETE FROM PDBConnection");
		folder(ini -> ini.replace("<SCHEDULER>\n<enabled>false", "<SCHEDULER>\n<enabled>true"));
		manager = start();
		Path log = dir.resolve("log/thumbnailmanager.log");
		// Polls the manager's log every 300 ms for up to 60 seconds. On timeout the message shows
		// manager.out.
		for(long end = System.currentTimeMillis() + 60000; !(Files.exists(log) && Files.readString(log).contains("connectCabinet() returns")); Thread.sleep(300))
			assertTrue(System.currentTimeMillis() < end, "the pass did not log in\n" + Files.readString(dir.resolve("manager.out")));

		Properties usrdb = new Properties();
		try(InputStream in = Files.newInputStream(dir.resolve("usrdb.ini")))
		{
			usrdb.load(in);
		}
		// The usrdb.ini key is cabinet#ip#port. The value, once decoded, is still the session
		// number that folder wrote.
		assertEquals(String.valueOf(SESSION), DISSecurity.decode(usrdb.getProperty(CABINET + "#127.0.0.1#" + serverPort)));
	}

	/** Admin requests carry the cabinet and server of the frame as a Notify does; the port reads JtsPort of every request. */
	@Test
	void anUnknownCabinetIsRefusedUntilAddCabinetAndRestartBringItInAndShutdownEndsTheProgram() throws Exception
	{
		cabinet();
		// thm.ini names only cabinet "other", so the Notify for "thumbnails" is refused. After 3
		// seconds there are still no thumbnails and the flag is N.
		folder(ini -> ini.replace("<cabinetname>" + CABINET + "<", "<cabinetname>other<"));
		int report = document("Report", "I", "tif", 1, tiff(1));
		manager = start();
		notify(CABINET, report, 1);
		Thread.sleep(3000);
		assertEquals("N 0;", rows("SELECT ThumbNailFlag, (SELECT count(*) FROM PDBThumbNail) FROM PDBDocument"));

		assertTrue(admin("AddCabinet", "<cabinetname>" + CABINET + "</cabinetname><jtsip>127.0.0.1</jtsip><jtsport>" + serverPort
			+ "</jtsport><user>Supervisor</user><password></password><priority>1</priority><encoding>8859_1</encoding>")
			.contains("<Status>0</Status>"));
		// AddCabinet rewrites thm.ini but keeps the existing settings and the "other" cabinet.
		String ini = Files.readString(dir.resolve("thm.ini"));
		for(String kept : new String[] {"<j2ee>0</j2ee>", "<EnableLogger>true</EnableLogger>", "<encrypt>false</encrypt>", "<cabinetname>other<"})
			assertTrue(ini.contains(kept), kept + " in " + ini);
		String properties = admin("GetThumbnailMgrProperty");
		assertTrue(properties.matches("(?s).*<ThumbnailMgrInfo>.*<cabinetname>" + CABINET + "</cabinetname>.*</ThumbnailMgrInfo>.*"), properties);
		assertTrue(admin("Restart").contains("<Status>0</Status>"));
		Thread.sleep(1000);
		notify(CABINET, report, 1);
		// Only after Restart does a new Notify give the document its thumbnail.
		await("SELECT ThumbNailFlag = 'Y' FROM PDBDocument");

		assertTrue(admin("Shutdown").contains("<Status>0</Status>"));
		// Shutdown must end the process within 20 seconds.
		assertTrue(manager.waitFor(20, TimeUnit.SECONDS));
	}

	/** SetThumbnailMgrProperty right after AddCabinet writes back the cabinets that thm.ini holds then. */
	@Test
	void aPropertySetAfterAddCabinetKeepsTheCabinetAdded() throws Exception
	{
		// Only the server is needed here, because no documents or session are used.
		startServer();
		folder(ini -> ini.replace("<cabinetname>" + CABINET + "<", "<cabinetname>other<"));
		manager = start();
		assertTrue(admin("AddCabinet", "<cabinetname>" + CABINET + "</cabinetname><jtsip>127.0.0.1</jtsip><jtsport>" + serverPort
			+ "</jtsport><user>Supervisor</user><password></password><priority>1</priority><encoding>8859_1</encoding>").contains("<Status>0</Status>"));
		assertTrue(admin("SetThumbnailMgrProperty", "<UI><enabled>false</enabled><debug>0</debug><batchsize>30</batchsize></UI>").contains("<Status>0</Status>"));

		String ini = Files.readString(dir.resolve("thm.ini"));
		// The ini after SetThumbnailMgrProperty holds the new batchsize and both cabinets.
		assertTrue(ini.contains("<batchsize>30</batchsize>") && ini.contains("<cabinetname>other</cabinetname>")
			&& ini.contains("<cabinetname>" + CABINET + "</cabinetname>"), ini);
	}

	/** The window, on a display without a window manager (as Xvfb runs it): the frame sits at the top left. */
	@Test
	void theWindowRegistersACabinetThroughRegWinOnce() throws Exception
	{
		// The test is skipped where no display is available.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		folder(ini -> ini.replace("<NOTIFICATION SINK>\n<enabled>true", "<NOTIFICATION SINK>\n<enabled>false")
			.replace("<UI>\n<enabled>false", "<UI>\n<enabled>true"));
		manager = start();
		Robot robot = new Robot();
		robot.setAutoDelay(60);
		// The window counts as open once the pixel at (400, 300) shows light gray, within 30
		// seconds and while the process is alive.
		for(long end = System.currentTimeMillis() + 30000; !robot.getPixelColor(400, 300).equals(Color.lightGray); Thread.sleep(200))
			assertTrue(System.currentTimeMillis() < end && manager.isAlive(), "the window did not open");
		// Each round clicks the menu at (30, 9), then the item at (60, 31), then types a cabinet,
		// IP address and port separated by tabs, ending with Enter. The same cabinet is entered
		// twice but listed in cabinets only once.
		for(int i = 0; i < 2; i++)
		{
			click(robot, 30, 9);
			click(robot, 60, 31);
			Thread.sleep(1000);
			type(robot, "archive\t127.0.0.1\t3461\n");
			Thread.sleep(1000);
		}
		assertEquals(CABINET + "@127.0.0.1:" + serverPort + "\narchive@127.0.0.1:3461\n", Files.readString(dir.resolve("cabinets")));
	}

	static void click(Robot robot, int x, int y) throws Exception
	{
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(500);
	}

	static void type(Robot robot, String text)
	{
		for(char c : text.toCharArray())
		{
			// Tab, newline and period use fixed key codes, and every other character goes through
			// getExtendedKeyCodeForChar. Shift is never pressed, so only unshifted characters can
			// be typed.
			int key = c == '\t' ? KeyEvent.VK_TAB : c == '\n' ? KeyEvent.VK_ENTER : c == '.' ? KeyEvent.VK_PERIOD : KeyEvent.getExtendedKeyCodeForChar(c);
			robot.keyPress(key);
			robot.keyRelease(key);
		}
	}

	/** conf/thumbnailmanager copied to the program's folder for cabinet "thumbnails" (window and scheduler off), its thm.ini changed, with the session kept. */
	void folder(UnaryOperator<String> change) throws Exception
	{
		// Copies each regular file under conf/thumbnailmanager into dir at the same relative path,
		// creating parent folders as needed.
		Path conf = Path.of("conf/thumbnailmanager");
		for(Path file : (Iterable<Path>) Files.walk(conf)::iterator)
			if(Files.isRegularFile(file))
				Files.copy(file, Files.createDirectories(dir.resolve(conf.relativize(file)).getParent()).resolve(file.getFileName()));
		notificationPort = freePort();
		// The base edits set the cabinet name, turn the UI and scheduler off, and replace JTS port
		// 3333 and serverport 5555. change is applied after them, so a test can turn the UI or
		// scheduler back on.
		Files.writeString(dir.resolve("thm.ini"), change.apply(Files.readString(dir.resolve("thm.ini")).replace(">cabinet<", ">" + CABINET + "<")
			.replace("<UI>\n<enabled>true", "<UI>\n<enabled>false").replace("<SCHEDULER>\n<enabled>true", "<SCHEDULER>\n<enabled>false")
			.replace(">3333<", ">" + serverPort + "<").replace("<serverport>5555<", "<serverport>" + notificationPort + "<")));
		// The cabinets file starts with only the test cabinet, as cabinet@ip:port.
		Files.writeString(dir.resolve("cabinets"), CABINET + "@127.0.0.1:" + serverPort + "\n");
		Properties usrdb = new Properties();
		// The session is stored encoded with DISSecurity under the key cabinet#ip#port, which the
		// manager reads back.
		usrdb.setProperty(CABINET + "#127.0.0.1#" + serverPort, DISSecurity.encode(String.valueOf(SESSION)));
		try(OutputStream out = Files.newOutputStream(dir.resolve("usrdb.ini")))
		{
			usrdb.store(out, null);
		}
	}

	/** The cabinet without documents, with the session. */
	static void cabinet() throws Exception
	{
		startServer();
		// Thumbnails are deleted before the documents they belong to.
		sql("DELETE FROM PDBThumbNail");
		sql("DELETE FROM PDBDocument");
		session();
	}

	static void session() throws Exception
	{
		// ON CONFLICT DO NOTHING lets session run again while the row is still there.
		sql("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (" + SESSION + ", 1, 'thumbnailtest') ON CONFLICT DO NOTHING");
	}

	Process start() throws Exception
	{
		// Uses the test's own Java runtime and class path with dir as the working directory.
		// Output goes to manager.out, which await and other timeouts print.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			ThumbnailManager.class.getName()).directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(dir.resolve("manager.out").toFile()).start();
	}

	/** Sends the document as eworkstyle's NotifyThumbnail does, once the program's port is open. */
	void notify(String cabinetName, int document, int pages) throws Exception
	{
		// This admin call first waits until the notification port is open.
		admin("GetThumbnailMgrProperty");
		// rows separates columns with spaces and ends each row with ';'. Splitting on either gives
		// the image reference ImageIndex#VolumeId#, AppName, DocumentType and Name, so names must
		// not contain spaces.
		String[] row = rows("SELECT ImageIndex || '#' || VolumeId || '#', AppName, DocumentType, Name FROM PDBDocument WHERE DocumentIndex = "
			+ document).split("[ ;]");
		new NotifyThumbnail().notify(cabinetName, "127.0.0.1", String.valueOf(serverPort), "127.0.0.1", "3000", String.valueOf(document),
			row[0], row[1], row[2], row[3], String.valueOf(pages), "Supervisor", "", "127.0.0.1", notificationPort);
	}

	/** One admin request on the program's port (tried until it is open) and its answer. */
	String admin(String option, String... body) throws Exception
	{
		for(long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200))
		{
			try
			{
				// The request's root is named after the option. It carries the cabinet, JTS
				// address and port, then the body parts. The first element of the server's answer
				// is returned.
				return CabinetServer.send(notificationPort, "<" + option + "_Input><AdminOption>" + option + "</AdminOption><CabinetName>" + CABINET + "</CabinetName>"
					+ "<JtsIp>127.0.0.1</JtsIp><JtsPort>" + serverPort + "</JtsPort>" + String.join("", body) + "</" + option + "_Input>")[0];
			}
			catch(java.net.ConnectException e)
			{
				assertTrue(System.currentTimeMillis() < end && manager.isAlive(), "the notification port did not open");
			}
		}
	}

	/** Puts the document in the image store and lists it in the root folder; gives its index. */
	int document(String name, String type, String app, int pages, byte[] data) throws Exception
	{
		// Points the image store at dir/imagestore, the manager's own folder, before storing.
		System.setProperty("imageserver.root", dir.resolve("imagestore").toString());
		ImageStore.Document stored = ImageStore.store(CABINET, (short) 1, (short) 1, data);
		// RETURNING gives the new index as "n;", and the ';' is stripped before parsing.
		return Integer.parseInt(rows("INSERT INTO PDBDocument (Name, DocumentType, ImageIndex, VolumeId, NoOfPages, AppName, ParentFolderIndex, Owner) "
			+ "VALUES ('" + name + "', '" + type + "', " + stored.index + ", " + stored.volume + ", " + pages + ", '" + app + "', 0, 1) RETURNING DocumentIndex")
			.replace(";", ""));
	}

	/** A little-endian TIFF whose page n has a black bar n fifths of its width long. */
	static byte[] tiff(int pages) throws Exception
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		javax.imageio.metadata.IIOMetadata stream = writer.getDefaultStreamMetadata(null);
		// Stream metadata that sets the byte order to little-endian for the whole TIFF sequence.
		javax.imageio.metadata.IIOMetadataNode root = new javax.imageio.metadata.IIOMetadataNode("javax_imageio_tiff_stream_1.0");
		javax.imageio.metadata.IIOMetadataNode order = new javax.imageio.metadata.IIOMetadataNode("ByteOrder");
		order.setAttribute("value", "LITTLE_ENDIAN");
		root.appendChild(order);
		stream.setFromTree("javax_imageio_tiff_stream_1.0", root);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ImageOutputStream out = ImageIO.createImageOutputStream(bytes))
		{
			writer.setOutput(out);
			writer.prepareWriteSequence(stream);
			// Each page is a 300x400 bilevel image written as its own frame in the same file.
			for(int page = 1; page <= pages; page++)
				writer.writeToSequence(new IIOImage(page(page, BufferedImage.TYPE_BYTE_BINARY), null, null), null);
			writer.endWriteSequence();
		}
		return bytes.toByteArray();
	}

	static BufferedImage page(int page, int type)
	{
		// Bilevel pages are portrait 300x400 and other types landscape 400x300, which is why
		// thumbnails come out 112x150 and 150x112.
		BufferedImage image = new BufferedImage(type == BufferedImage.TYPE_BYTE_BINARY ? 300 : 400, type == BufferedImage.TYPE_BYTE_BINARY ? 400 : 300, type);
		java.awt.Graphics graphics = image.getGraphics();
		graphics.setColor(Color.white);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(Color.black);
		// The bar is 40 pixels high and page/5 of the width, so page 2 of 300 is 120 wide and page
		// 5 or more fills it.
		graphics.fillRect(0, 0, image.getWidth() * page / 5, 40);
		return image;
	}

	static BufferedImage thumbnail(int document, int page) throws Exception
	{
		// lo_get reads the bytes of the PostgreSQL large object referenced by ThumbNailData.
		ResultSet rs = cabinet.createStatement().executeQuery("SELECT lo_get(ThumbNailData) FROM PDBThumbNail WHERE DocumentIndex = "
			+ document + " AND PageNumber = " + page);
		assertTrue(rs.next(), "no thumbnail of page " + page);
		return ImageIO.read(new ByteArrayInputStream(rs.getBytes(1)));
	}

	void await(String query) throws Exception
	{
		// Polls every 300 ms for 60 seconds until the one-row boolean query reads "t;".
		for(long end = System.currentTimeMillis() + 60000; !rows(query).equals("t;"); Thread.sleep(300))
			assertTrue(System.currentTimeMillis() < end, "timed out on " + query + "\n" + Files.readString(dir.resolve("manager.out")));
	}

	static int freePort() throws Exception
	{
		// Binding to port 0 gets a port from the system. The socket closes before the port is
		// returned, so the caller can bind it.
		try(ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}

	/** The cabinet database and the transaction server (once); skipped without PGHOST. */
	static synchronized void startServer() throws Exception
	{
		// synchronized together with the null check means the server and database start only once.
		if(server != null)
			return;
		cabinet = WebContext.database(CABINET);
		// The starting number depends on the process id, so 123456 gives 22000 + 3456 = 25456 as
		// the value passed to CabinetServer.freePort.
		serverPort = CabinetServer.freePort(22000 + (int) (ProcessHandle.current().pid() % 10000));
		server = CabinetServer.start(Files.createTempDirectory("thumbnailserver"), CABINET, serverPort, 0, UnaryOperator.identity());
	}

	static void sql(String sql) throws Exception
	{
		cabinet.createStatement().execute(sql);
	}

	static String rows(String sql) throws Exception
	{
		// Rows come back joined into one string, columns separated by a space and each row ended
		// by ';', as in "Report Y 2;".
		return WebContext.table(cabinet, " ", sql);
	}
}
