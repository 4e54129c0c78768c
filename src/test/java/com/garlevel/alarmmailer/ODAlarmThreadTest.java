/*
 * Runs the alarm mailer end to end as a child JVM. Each database test first calls cabinet(), which
 * opens the shared cabinet connection, resets the alarm, reminder, user and session rows, adds two
 * folders, and writes Alarm.ini and usrdb.ini into a temporary folder. The test then inserts alarm
 * or reminder rows and calls pass(), which starts the mailer in that folder, polls a SQL condition
 * until the pass is done and drains the mail server. Assertions check the text and HTML parts of
 * each mail and the rows left behind. Two tests skip the database: one drives the SMTP client
 * directly, the other checks that the mailer exits at once without a mailhost.
 */
package com.garlevel.alarmmailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garlevel.DISSecurity.DISSecurity;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.MailServers;
import com.garlevel.MailViewer.WebContext;
import com.garlevel.eworkstyle.utilbeans.SMTP_Client;
import com.garlevel.omni.jts.security.JTSSecurity;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the alarm mailer as its own program, from a folder made of conf/alarmmailer, against the
 * transaction server and cabinet of the mail viewer's tests (cabinet "mailviewer") and the mail servers
 * they use; its session is kept in usrdb.ini as the program keeps it. Mails go to mailtest@localhost.
 */
class ODAlarmThreadTest
{
	/**
	 * USER is the recipient row that cabinet() inserts. SESSION is the connection number written
	 * both as a PDBConnection row and, encoded, into usrdb.ini, so the session the mailer reads
	 * matches a live connection row.
	 */
	static final int USER = 7001, SESSION = 700123;
	/**
	 * JUnit makes a fresh folder for each test; it becomes the mailer's working directory through
	 * start().
	 */
	@TempDir Path dir;
	/**
	 * Set only by cabinet(), so tests that never call it leave it null; stop() checks for that.
	 */
	Connection cabinet;
	/**
	 * Set by start() directly or on the first pass() call, and reused by later passes in the same
	 * test.
	 */
	Process mailer;

	@AfterEach
	void stop() throws Exception
	{
		// Ends the child JVM so it does not outlive the test while still connected to the shared
		// cabinet.
		if(mailer != null)
			mailer.destroy();
		if(cabinet != null)
			cabinet.close();
	}

	@Test
	void aPassMailsEachAlarmAndReminderThenAcknowledgesAndDeletesThem() throws Exception
	{
		// The returned Monthly index is the target of the folder alarm; the mail is nevertheless
		// expected to name its parent, Reports, in the subject.
		int monthly = cabinet();
		// The comment contains <, > and &, so the text part can be checked for the raw characters
		// and the HTML part for their escaped form.
		alarm("F", monthly, "Monthly", 4, "Q3 <final> & approved", null);
		// alarm() stores the password encoded, and both parts of the mail must show it decoded.
		alarm("U", USER, "alarmtest", 16, "Your password was reset", "s3cret");
		// The reminder is due an hour in the past, so the very first poll picks it up.
		sql("INSERT INTO PDBReminder (UserIndex, ReminderDateTime, Comment, SetByUser, ReminderType) VALUES (" + USER
				+ ", localtimestamp - interval '1 hour', 'Call the auditor', 1, 'M')");

		// The condition turns true only once the reminder row is gone and no alarm is still
		// flagged 'Y', which means the mailer has handled every row.
		List<MimeMessage> mails = pass(3, "SELECT NOT EXISTS (SELECT 1 FROM PDBReminder) AND NOT EXISTS (SELECT 1 FROM PDBAlarm WHERE AlarmGenerated = 'Y')");

		assertEquals(3, mails.size());
		assertEquals("Dear Ann Lee,\n\nDocument added: a document was added to Monthly in mailviewer/Reports by Supervisor.\n"
				+ "Your alarm: Q3 <final> & approved\n\nhttp://127.0.0.1:8080/docs\n", text(mail(mails, "Document added: < Reports >"), 0));
		assertTrue(text(mail(mails, "Document added: < Reports >"), 1).contains("<p>Your alarm: Q3 &lt;final&gt; &amp; approved</p>"));
		assertTrue(text(mail(mails, "Your password was reset"), 0).contains("cabinet mailviewer was reset on 2026-01-02 03:04:05.\nYour new password: s3cret"));
		assertTrue(text(mail(mails, "Your password was reset"), 1).contains("<b>s3cret</b>"));
		assertTrue(text(mail(mails, "ActionItem Notification"), 0).startsWith("Dear Ann Lee,\n\nSupervisor reminds you:\nCall the auditor\n"));
		// Every part of every mail is searched for a tag that starts with a capital letter.
		// Lower-case HTML tags such as <p> and <b> do not match, and the failing text becomes the
		// assertion message.
		for(MimeMessage mail : mails)
			for(int part = 0; part < 2; part++)
				assertFalse(text(mail, part).matches("(?s).*<[A-Z][A-Za-z]*>.*"), text(mail, part));
		// The alarms stay in the table and are flipped from 'Y' to 'N', listed in insertion order.
		assertEquals(List.of("4 N", "16 N"), rows("SELECT ActionType || ' ' || AlarmGenerated FROM PDBAlarm ORDER BY AlarmIndex"));
	}

	@Test
	void theAlarmKindDecidesTheMailsAndTheEndOnEveryPage() throws Exception
	{
		int monthly = cabinet();
		// 500 generated type-1 alarms on object 0 sit ahead of the real ones, so the mailer has to
		// get past them. The check at the end expects all 500 still to be 'Y'.
		sql("INSERT INTO PDBAlarm (ObjectType, ObjectId, UserIndex, ActionType, SetByUser, AlarmGenerated) SELECT 'F', 0, " + USER
				+ ", 1, 1, 'Y' FROM generate_series(1, 500)");
		// The test expects this one type-15 user alarm to produce two mails: a welcome mail and a
		// password mail.
		alarm("U", USER, "alarmtest", 15, "Welcome", "init123");
		// The leading <Folder review> tag becomes the subject; the text after it goes into the
		// body, as the date test checks.
		alarm("F", monthly, "Monthly", 14, "<Folder review>Please look", null);
		// A type-7 alarm with an empty name and comment; it is expected to stay 'Y' and produce no
		// mail.
		alarm("F", 0, "", 7, "", null);

		// Unlike the first test, the type 14 and 15 rows must be removed from the table, not
		// flagged 'N'.
		List<MimeMessage> mails = pass(3, "SELECT NOT EXISTS (SELECT 1 FROM PDBAlarm WHERE ActionType IN (14, 15))");

		assertEquals(3, mails.size());
		assertTrue(text(mail(mails, "Welcome"), 0).contains("You were added to cabinet mailviewer on 2026-01-02 03:04:05."));
		assertTrue(text(mail(mails, "Your password"), 0).contains("Your password for cabinet mailviewer, made by Supervisor on 2026-01-02 03:04:05: init123"));
		assertTrue(text(mail(mails, "Folder review: < Monthly >"), 0).contains("Folder review: folder Monthly in Reports, by Supervisor."));
		// Each row concatenates to "type flag count", for example "1 Y 500".
		assertEquals(List.of("1 Y 500", "7 Y 1"), rows("SELECT ActionType || ' ' || AlarmGenerated || ' ' || count(*) FROM PDBAlarm "
				+ "GROUP BY ActionType, AlarmGenerated ORDER BY ActionType"));
	}

	@Test
	void aDocumentAlarmMailsTheDocumentWithItsPathOwnerAndDataClassValues() throws Exception
	{
		int monthly = cabinet();
		// Drops and re-inserts data class 71, its single string field and the DDT_71 value table,
		// so a rerun does not hit existing rows. The DDT_71 table keys values by the D/F flag and
		// the document index.
		sql("DROP TABLE IF EXISTS DDT_71; CREATE TABLE DDT_71 (FoldDocFlag char(1), FoldDocIndex int, Field_71 varchar(64));"
				+ "DELETE FROM PDBDataFieldsTable WHERE DataDefIndex = 71; DELETE FROM PDBDataDefinition WHERE DataDefIndex = 71;"
				+ "DELETE FROM PDBGlobalIndex WHERE DataFieldIndex = 71; INSERT INTO PDBDataDefinition (DataDefIndex, DataDefName) VALUES (71, 'Invoice');"
				+ "INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag) VALUES (71, 'Vendor', 'S', 64, 'D');"
				+ "INSERT INTO PDBDataFieldsTable (DataDefIndex, DataFieldIndex) VALUES (71, 71)");
		// A DocumentSize of 2048 is expected to show in the mail as "2 KB" (2048 / 1024 = 2).
		int document = Integer.parseInt(rows("INSERT INTO PDBDocument (Name, ParentFolderIndex, Owner, DocumentSize, DataDefinitionIndex, "
				+ "RevisedDateTime) VALUES ('inv-9', " + monthly + ", 1, 2048, 71, '2026-01-02 03:04:05') RETURNING DocumentIndex").get(0));
		sql("INSERT INTO DDT_71 VALUES ('D', " + document + ", 'Acme')");
		alarm("D", document, "inv-9", 9, "Check the name", null);
		try
		{
			List<MimeMessage> mails = pass(1, "SELECT NOT EXISTS (SELECT 1 FROM PDBAlarm WHERE AlarmGenerated = 'Y')");

			assertEquals(1, mails.size());
			// The subject ends with the holding folder, Monthly. The body gives the path, owner,
			// size, revision time, the data class name and each field as "name : value".
			assertEquals("Dear Ann Lee,\n\nDocument renamed: document inv-9 in mailviewer/Reports/Monthly, by Supervisor.\n"
					+ "Owner: Supervisor, size: 2 KB, last revised: 2026-01-02 03:04:05.\nData Class named Invoice is associated with this document"
					+ " or folder.\nVendor : Acme\nYour alarm: Check the name\n\nhttp://127.0.0.1:8080/docs\n", text(mail(mails, "Document renamed: < Monthly >"), 0));
			assertTrue(text(mails.get(0), 1).contains("<tr><td>Type</td><td>N</td></tr>"));
			assertEquals(List.of("9 N"), rows("SELECT ActionType || ' ' || AlarmGenerated FROM PDBAlarm"));
		}
		finally
		{
			// the mail viewer's tests count the documents of this shared cabinet
			sql("DELETE FROM PDBDocument WHERE DocumentIndex = " + document);
		}
	}

	@Test
	void aDateFieldAndTheCommentAfterTheSubjectReachTheMailAsStored() throws Exception
	{
		int monthly = cabinet();
		// Same setup as the document test, but the single field is of type 'D' and is stored in a
		// SQL date column.
		sql("DROP TABLE IF EXISTS DDT_72; CREATE TABLE DDT_72 (FoldDocFlag char(1), FoldDocIndex int, Field_72 date);"
				+ "DELETE FROM PDBDataFieldsTable WHERE DataDefIndex = 72; DELETE FROM PDBDataDefinition WHERE DataDefIndex = 72;"
				+ "DELETE FROM PDBGlobalIndex WHERE DataFieldIndex = 72; INSERT INTO PDBDataDefinition (DataDefIndex, DataDefName) VALUES (72, 'Contract');"
				+ "INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag) VALUES (72, 'Due', 'D', 0, 'D');"
				+ "INSERT INTO PDBDataFieldsTable (DataDefIndex, DataFieldIndex) VALUES (72, 72)");
		int document = Integer.parseInt(rows("INSERT INTO PDBDocument (Name, ParentFolderIndex, Owner, DataDefinitionIndex) VALUES ('deal-4', "
				+ monthly + ", 1, 72) RETURNING DocumentIndex").get(0));
		// The value is stored as year-month-day, and the mail is expected to show it as
		// day-month-year.
		sql("INSERT INTO DDT_72 VALUES ('D', " + document + ", '2026-03-04')");
		alarm("D", document, "deal-4", 9, "Check the date", null);
		alarm("F", monthly, "Monthly", 14, "<Folder review>Please look", null);
		try
		{
			List<MimeMessage> mails = pass(2, "SELECT NOT EXISTS (SELECT 1 FROM PDBAlarm WHERE AlarmGenerated = 'Y')");

			assertTrue(text(mail(mails, "Document renamed: < Monthly >"), 0).contains("\nDue : 04-03-2026\n"));
			// Only the comment text after the bracketed subject reaches the body, on a line of its
			// own.
			assertTrue(text(mail(mails, "Folder review: < Monthly >"), 0).contains("\nPlease look\n"));
		}
		finally
		{
			sql("DELETE FROM PDBDocument WHERE DocumentIndex = " + document);
		}
	}

	@Test
	void anExpiredSessionIsLoggedInAgainOnTheNextPoll() throws Exception
	{
		int monthly = cabinet();
		// Replaces the polltime of 600 that cabinet() writes with 0, so the mailer's next poll is
		// not held back after the first pass.
		Files.writeString(dir.resolve("Alarm.ini"), Files.readString(dir.resolve("Alarm.ini")).replace("<polltime>600<", "<polltime>0<"));
		alarm("F", monthly, "Monthly", 4, "first", null);
		String done = "SELECT NOT EXISTS (SELECT 1 FROM PDBAlarm WHERE AlarmGenerated = 'Y')";
		assertEquals(1, pass(1, done).size());
		// the session ends; logging in again, the mailer takes the session in usrdb.ini (a licensed login would make one)
		usrdb(SESSION + 1);
		sql("DELETE FROM PDBConnection WHERE RandomNumber = " + (SESSION + 1) + "; INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES ("
				+ (SESSION + 1) + ", 1, 'alarmtest'); DELETE FROM PDBConnection WHERE RandomNumber = " + SESSION);
		alarm("F", monthly, "Monthly", 4, "second", null);
		// pass() reuses the running mailer, so this mail proves it recovered on its own, without a
		// restart.
		assertTrue(text(mail(pass(1, done), "Document added: < Reports >"), 0).contains("Your alarm: second"));
	}

	/** The mailer's SMTP client: each client sends through the server it connected to, and HTML outside ASCII arrives as written. */
	@Test
	void eachMailClientKeepsItsServerAndItsHtmlText() throws Exception
	{
		// Skipped when no local mail servers are running.
		assumeTrue(MailServers.running(), "no mail servers on 127.0.0.1:110 and :25");
		// Throws away mails left by earlier tests so only this test's mail is counted.
		MailServers.takeAll();
		// Nothing ever accepts on this socket, so a client pointed at it gets no SMTP greeting.
		// The second client, on port 25, must still send through its own server.
		try(ServerSocket closed = new ServerSocket(0))
		{
			new SMTP_Client().connect("127.0.0.1", String.valueOf(closed.getLocalPort()));
		}
		SMTP_Client client = new SMTP_Client();
		client.connect("127.0.0.1", "25");
		client.startMultiPartMimeAlternative("alarmmailer@localhost", "mailtest@localhost", "Gr\u00fc\u00dfe");
		client.addMessageBody("Gr\u00fc\u00dfe");
		client.addMessageBodyAsHtml("<p>Gr\u00fc\u00dfe</p>");
		client.endMultiPartMime();

		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		// Reads the mailbox up to five times, one second apart, stopping once anything has
		// arrived.
		for(int tries = 0; tries < 5 && mails.isEmpty(); tries++, Thread.sleep(1000))
			mails.addAll(MailServers.takeAll());
		// The subject is found by its non-ASCII text, and the HTML part must come back unchanged.
		assertEquals("<p>Gr\u00fc\u00dfe</p>", text(mail(mails, "Gr\u00fc\u00dfe"), 1));
	}

	@Test
	void anAlarmIniWithoutMailhostIsRefusedBeforeAnyCall() throws Exception
	{
		// A free listening port replaces the cabinet port in Alarm.ini, with the mailhost element
		// removed.
		try(ServerSocket server = new ServerSocket(0))
		{
			folder(ini -> ini.replace("<mailhost>127.0.0.1</mailhost>", "").replace(">3333<", ">" + server.getLocalPort() + "<"));
			mailer = start();
			// The mailer must exit on its own within 30 seconds.
			assertTrue(mailer.waitFor(30, TimeUnit.SECONDS));
			// If the mailer had connected, accept would return the queued connection instead of
			// timing out after 100 ms.
			server.setSoTimeout(100);
			assertThrows(SocketTimeoutException.class, server::accept);
		}
	}

	/** The cabinet with the user, his session and the folders Reports and Reports/Monthly; gives Monthly's index. */
	int cabinet() throws Exception
	{
		// The connection is kept in the field for sql, rows and alarm, and so that stop() can
		// close it.
		cabinet = WebContext.cabinet();
		int port = CabinetServer.port();
		// The assumption comes after the connection is stored, so a skipped test still has it
		// closed by stop().
		assumeTrue(MailServers.running(), "no mail servers on 127.0.0.1:110 and :25");
		// Clears every alarm and reminder, plus this test's user and session rows, so each test
		// starts from known tables and a rerun does not clash on keys.
		sql("DELETE FROM PDBAlarm");
		sql("DELETE FROM PDBReminder");
		sql("DELETE FROM PDBConnection WHERE RandomNumber = " + SESSION);
		sql("DELETE FROM PDBUser WHERE UserIndex = " + USER);
		sql("INSERT INTO PDBUser (UserIndex, UserName, PersonalName, FamilyName, MailId) VALUES (" + USER
				+ ", 'alarmtest', 'Ann', 'Lee', 'mailtest@localhost')");
		// The session belongs to user index 1, the same user the alarms give as SetByUser.
		sql("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (" + SESSION + ", 1, 'alarmtest')");
		String reports = rows("INSERT INTO PDBFolder (ParentFolderIndex, Name, Owner) VALUES (0, 'Reports', 1) RETURNING FolderIndex").get(0);
		int monthly = Integer.parseInt(rows("INSERT INTO PDBFolder (ParentFolderIndex, Name, Owner) VALUES (" + reports
				+ ", 'Monthly', 1) RETURNING FolderIndex").get(0));
		// Sets the cabinet name and the server port, and raises polltime from 5 to 600 so that,
		// unless a test lowers it, pass() depends on the done condition rather than on repeated
		// polls.
		folder(ini -> ini.replace("<cabinetname>cabinet<", "<cabinetname>mailviewer<").replace(">3333<", ">" + port + "<")
				.replace("<polltime>5<", "<polltime>600<"));
		usrdb(SESSION);
		// Drains the mailbox so pass() sees only this test's mails.
		MailServers.takeAll();
		return monthly;
	}

	/** usrdb.ini holding the session for the cabinet, as the mailer keeps it. */
	void usrdb(int session) throws Exception
	{
		Properties usrdb = new Properties();
		// The key joins cabinet name, host and port with '#', and the value is the encoded session
		// number.
		usrdb.setProperty("mailviewer#127.0.0.1#" + CabinetServer.port(), DISSecurity.encode(String.valueOf(session)));
		try(OutputStream out = Files.newOutputStream(dir.resolve("usrdb.ini")))
		{
			usrdb.store(out, null);
		}
	}

	/** conf/alarmmailer copied to the mailer's folder, its Alarm.ini changed. */
	void folder(UnaryOperator<String> change) throws Exception
	{
		Path conf = Path.of("conf/alarmmailer");
		// Copies every regular file, keeping its relative path and creating parent folders.
		// Files.copy fails if the target already exists, so this runs once per temporary folder.
		for(Path file : (Iterable<Path>) Files.walk(conf)::iterator)
			if(Files.isRegularFile(file))
				Files.copy(file, Files.createDirectories(dir.resolve(conf.relativize(file)).getParent()).resolve(file.getFileName()));
		// Alarm.ini is read from the copy, changed, and written back in place.
		Files.writeString(dir.resolve("Alarm.ini"), change.apply(Files.readString(dir.resolve("Alarm.ini"))));
	}

	/** A generated alarm for the user, set by Supervisor and raised by him on 2026-01-02 03:04:05. */
	void alarm(String objectType, int objectId, String objectName, int actionType, String comment, String password) throws Exception
	{
		// Bind parameters keep the markup and ampersands in comments from needing any SQL
		// escaping.
		PreparedStatement insert = cabinet.prepareStatement("INSERT INTO PDBAlarm (ObjectType, ObjectId, ObjectName, UserIndex, ActionType, "
				+ "SetByUser, Comment, AlarmGenerated, AlarmDateTime, UserName, Password) VALUES (?, ?, ?, ?, ?, 1, ?, 'Y', '2026-01-02 03:04:05', 'Supervisor', ?)");
		insert.setString(1, objectType);
		insert.setInt(2, objectId);
		insert.setString(3, objectName);
		insert.setInt(4, USER);
		insert.setInt(5, actionType);
		insert.setString(6, comment);
		// The password is encoded from its ISO-8859-1 bytes; a null password leaves the column
		// null.
		insert.setBytes(7, password == null ? null : JTSSecurity.encode(password.getBytes("ISO-8859-1")));
		insert.execute();
	}

	Process start() throws Exception
	{
		// Starts ODAlarmMailer in a new JVM with this test's class path, working in the temporary
		// folder where Alarm.ini and usrdb.ini were written. stdout and stderr are merged into
		// mailer.out there.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ODAlarmMailer.class.getName()).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("mailer.out").toFile()).start();
	}

	/** Starts the mailer (unless it runs), waits until the query is true, then gathers the mails it sent (the mailbox is read a few times at most). */
	List<MimeMessage> pass(int count, String done) throws Exception
	{
		if(mailer == null)
			mailer = start();
		// Checks the condition every 300 ms for up to 60 seconds; the query returns "t" for true.
		// A timeout does not fail here, so the assertions on mails and rows report it.
		for(long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !rows(done).equals(List.of("t"));)
			Thread.sleep(300);
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		// Collects mails over up to five reads, one second apart, stopping once count are in hand.
		// The result can still hold more or fewer than count.
		for(int tries = 0; tries < 5 && mails.size() < count; tries++, Thread.sleep(1000))
			mails.addAll(MailServers.takeAll());
		return mails;
	}

	static MimeMessage mail(List<MimeMessage> mails, String subject) throws Exception
	{
		// Matches on the end of the subject, because the subjects start with a prefix.
		for(MimeMessage mail : mails)
			if(mail.getSubject().endsWith(subject))
				return mail;
		throw new AssertionError("no mail " + subject);
	}

	/** Part 0 (text) or 1 (html) of the mail. */
	static String text(MimeMessage mail, int part) throws Exception
	{
		// Assumes a multipart mail with text at index 0 and HTML at index 1. CRLF becomes LF so
		// expected strings can use \n.
		return ((String) ((MimeMultipart) mail.getContent()).getBodyPart(part).getContent()).replace("\r\n", "\n");
	}

	void sql(String statement) throws Exception
	{
		// The setup strings with several ;-separated statements depend on the driver running all
		// of them in one execute.
		cabinet.createStatement().execute(statement);
	}

	List<String> rows(String query) throws Exception
	{
		// Gives one string per row of a one-column result, which is how the counts, indexes and
		// "t" values are compared.
		return WebContext.rows(cabinet, query);
	}
}
