package com.garlevel.MailViewer.checkmessages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.EWMessageUidList;
import com.garlevel.MailViewer.MailServers;
import com.garlevel.MailViewer.RetrieveMessage;
import com.garlevel.MailViewer.WebContext;
import com.garlevel.eworkstyle.supportbeans.EWSessionBean;
import com.garlevel.eworkstyle.supportbeans.EWSuperSessionBean;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessRequestTest
{
	@Test
	void aMailboxIsFetchedIntoTheArchiveOnce(@TempDir Path dir) throws Exception
	{
		assumeTrue(MailServers.running(), "no mail servers on 127.0.0.1:110 and :25");
		Connection cabinet = WebContext.cabinet();
		int port = CabinetServer.port();
		cabinet.createStatement().execute("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (5102, 1, 'test');"
				+ "INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag) VALUES (1, 'Attachment', 'X', 0, 'G');"
				+ "INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner) VALUES (901, 0, 'Inbox_ann', 1), (902, 0, 'Attachments_ann', 1)");
		String root = System.setProperty("imageserver.root", dir.resolve("images").toString());
		try
		{
			EWSessionBean session = WebContext.in(() -> new EWSessionBean());
			session.cabinetName = session.imgSrvrCabName = "mailviewer";
			session.userDbId = "5102";
			session.imageVolId = "1";
			session.attachFolderId = 902;
			session.loggedInUser = new EWSuperSessionBean.LoggedInUser();
			session.loggedInUser.userName = "ann";
			session.loggedInUser.inboxFolderId = "901";
			assertEquals(0, session.connectToServer("127.0.0.1", port));
			session.execute("<?xml version=\"1.0\"?><NGOGetCabinetProperty_Input><Option>NGOGetCabinetProperty</Option><CabinetName>mailviewer"
					+ "</CabinetName><UserDBId>5102</UserDBId></NGOGetCabinetProperty_Input>", "127.0.0.1", String.valueOf(port));

			MailServers.takeAll();
			Properties smtp = new Properties();
			smtp.put("mail.smtp.host", "127.0.0.1");
			MimeMessage lunch = new MimeMessage(Session.getInstance(smtp));
			lunch.setFrom(new InternetAddress("bob@localhost"));
			lunch.setRecipients(Message.RecipientType.TO, "mailtest@localhost");
			lunch.setSubject("Lunch");
			lunch.setText("Gr\u00fc\u00dfe, at noon.", "ISO-8859-1");
			lunch.setHeader("Content-Transfer-Encoding", "8bit");
			Transport.send(lunch);
			MimeMessage report = new MimeMessage(Session.getInstance(smtp));
			report.setFrom(new InternetAddress("bob@localhost"));
			report.setRecipients(Message.RecipientType.TO, "mailtest@localhost");
			report.setSubject("Report");
			MimeBodyPart text = new MimeBodyPart();
			text.setText("Report attached.");
			MimeBodyPart file = new MimeBodyPart();
			byte[] pdf = "%PDF-1.4 \u00ff\u0000 figures".getBytes("ISO-8859-1");
			file.setDataHandler(new DataHandler(new ByteArrayDataSource(pdf, "application/pdf")));
			file.setFileName("figures.pdf");
			MimeMultipart parts = new MimeMultipart();
			parts.addBodyPart(text);
			parts.addBodyPart(file);
			report.setContent(parts);
			Transport.send(report);

			Map<String, Object> values = new HashMap<>();
			HttpSession http = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpSession.class},
					(proxy, method, args) -> method.getName().equals("putValue") ? values.put((String) args[0], args[1]) : values.get(args[0]));
			for(String expected : new String[] {"2", "0"})
			{
				Vector known = new Vector();
				String result = WebContext.in(() -> {
					EWMessageUidList.getAllMessageIds(7, known);
					return new ProcessRequest(http, "ann", dir.toString(), 7, "127.0.0.1", "mailtest", "mailtest", known).getMessagesFromServer(session);
				});
				assertEquals("1", result);
				assertEquals(expected, values.get("com.garlevel.mailviewer.NoOfMessages"));
				assertEquals(0, pop3Sockets(), "the connection to the POP3 server is closed after QUIT");
			}

			Map<String, String> documents = new TreeMap<>();
			ResultSet rows = cabinet.createStatement().executeQuery("SELECT Name, ParentFolderIndex || '|' || AppName || '|' || ImageIndex || '#' || VolumeId || '#|' "
					+ "|| DocumentIndex || '|' || (SELECT count(*) FROM NDMessageUidList WHERE ServerNo = 7 AND DocId = DocumentIndex) FROM PDBDocument");
			while(rows.next())
				documents.put(rows.getString(1), rows.getString(2));
			assertEquals(3, documents.size());
			assertTrue(documents.get("Lunch").matches("901\\|nmsg\\|.*\\|1"));
			assertTrue(documents.get("Report").matches("901\\|nmsg\\|.*\\|1"));
			assertTrue(documents.get("figures").matches("902\\|pdf\\|.*\\|0"));
			ResultSet link = cabinet.createStatement().executeQuery("SELECT ObjectIndex || '|' || Value FROM PDBGlobalIndexValue WHERE DataFieldIndex = 1");
			assertTrue(link.next());
			assertEquals(documents.get("Report").split("\\|")[3] + "|" + documents.get("figures").split("\\|")[3], link.getString(1));
			assertEquals(2, MailServers.takeAll().size());

			ByteArrayOutputStream message = new ByteArrayOutputStream();
			String[] reportIndex = documents.get("Report").split("\\|")[2].split("#");
			assertEquals("1", RetrieveMessage.getMainMessageFile1(0, message, reportIndex[0] + "#" + reportIndex[1] + "#", session));
			assertTrue(message.toString().startsWith("<From>bob@localhost</From><To>mailtest@localhost</To><Subject>Report</Subject><Date>"));
			assertTrue(message.toString().endsWith("<Message>Report attached.</Message>"));
			message.reset();
			String[] lunchIndex = documents.get("Lunch").split("\\|")[2].split("#");
			assertEquals("1", RetrieveMessage.getMainMessageFile1(0, message, lunchIndex[0] + "#" + lunchIndex[1] + "#", session));
			assertTrue(message.toString("ISO-8859-1").endsWith("<Message>Gr\u00fc\u00dfe, at noon.\r\n</Message>"), message.toString("ISO-8859-1"));
			ByteArrayOutputStream attachment = new ByteArrayOutputStream();
			String[] figuresIndex = documents.get("figures").split("\\|")[2].split("#");
			assertEquals("1", RetrieveMessage.getAttachmentFile(session, figuresIndex[0], figuresIndex[1], attachment));
			assertArrayEquals(pdf, attachment.toByteArray());
		}
		finally
		{
			if(root == null)
				System.clearProperty("imageserver.root");
			else
				System.setProperty("imageserver.root", root);
		}
	}

	/** The sockets this program holds open to port 110 (from /proc: its descriptors and the TCP table). */
	static long pop3Sockets() throws Exception
	{
		Set<String> inodes = new HashSet<String>();
		for(String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
			for(String line : Files.readAllLines(Path.of(table)))
			{
				String[] fields = line.trim().split("\\s+");
				if(fields[2].endsWith(":006E"))
					inodes.add("socket:[" + fields[9] + "]");
			}
		try(Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd")))
		{
			return descriptors.filter(fd -> {
				try
				{
					return inodes.contains(Files.readSymbolicLink(fd).toString());
				}
				catch(Exception e)
				{
					return false;
				}
			}).count();
		}
	}
}
