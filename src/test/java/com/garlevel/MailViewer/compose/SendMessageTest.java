/*
 * Tests CreateMessage, which writes a MIME message file, and SendMessage, which sends a file, or a
 * stream for a notification, to an SMTP host and port. Success answers "1" and failure a string
 * starting "0:". The round trip needs MailServers' local servers and is skipped without them; it
 * empties the mailbox first and reads it back over POP3. The other tests need no server: they
 * check failures on a closed port and on a host with no SMTP server, and that each CreateMessage
 * writes only its own file.
 */
package com.garlevel.MailViewer.compose;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garlevel.MailViewer.MailServers;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendMessageTest
{
	@Test
	void composedMessageWithAttachmentArrivesWhole(@TempDir Path dir) throws Exception
	{
		assumeTrue(MailServers.running(), "no mail servers on 127.0.0.1:110 and :25");
		MailServers.takeAll();
		// i * 31 cut to a byte runs through the whole byte range; for example i = 9 gives 279,
		// stored as 23.
		byte[] attachment = new byte[5000];
		for(int i = 0; i < attachment.length; i++)
			attachment[i] = (byte) (i * 31);
		Path file = Files.write(dir.resolve("report.bin"), attachment);

		// The body holds a line of just "." between CRLFs, which must arrive unchanged, as the
		// check on the first part shows.
		assertEquals("1", new CreateMessage(dir.toString(), "out.eml").createMIMEMsgFile("sender@localhost", "mailtest@localhost",
				null, null, "Quarterly report", "Figures attached.\r\n.\r\nEnd", new String[] {file.toString()}));
		assertEquals("1", new SendMessage().transmitMessage("127.0.0.1", "25", "sender@localhost", "mailtest@localhost",
				dir.resolve("out.eml").toString()));

		List<MimeMessage> received = MailServers.takeAll();
		// Exactly one message is expected, since the mailbox was emptied before sending.
		assertEquals(1, received.size());
		assertEquals("Quarterly report", received.get(0).getSubject());
		MimeMultipart parts = (MimeMultipart) received.get(0).getContent();
		assertEquals(2, parts.getCount());
		assertEquals("Figures attached.\r\n.\r\nEnd", parts.getBodyPart(0).getContent());
		MimeBodyPart file0 = (MimeBodyPart) parts.getBodyPart(1);
		assertEquals("report.bin", file0.getFileName());
		assertArrayEquals(attachment, file0.getInputStream().readAllBytes());
	}

	@Test
	void thePortGivenIsTheOneConnectedTo(@TempDir Path dir) throws Exception
	{
		int port;
		// A port the system just handed out and closed again before the send, so the connection to
		// it is expected to be refused.
		try(ServerSocket unused = new ServerSocket(0))
		{
			port = unused.getLocalPort();
		}
		Files.write(dir.resolve("out.eml"), "Subject: x\r\n\r\nx\r\n".getBytes());
		// Both sends must fail there; had the port argument been ignored for 25, they could
		// succeed while the local mail server runs.
		assertTrue(new SendMessage().transmitMessage("127.0.0.1", String.valueOf(port), "a@localhost", "b@localhost",
				dir.resolve("out.eml").toString()).startsWith("0:"));
		assertTrue(new SendMessage().transmitNotification("127.0.0.1", String.valueOf(port), "a@localhost", "b@localhost",
				new ByteArrayInputStream("Subject: x\r\n\r\nx\r\n".getBytes())).startsWith("0:"));
	}

	@Test
	void eachComposedMessageGoesToItsOwnFile(@TempDir Path dir) throws Exception
	{
		CreateMessage first = new CreateMessage(dir.toString(), "first.eml");
		// This second object is never used: making it must not change where the first writes, and
		// no second.eml appears.
		new CreateMessage(dir.toString(), "second.eml");
		assertEquals("1", first.createMIMEMsgFile("a@localhost", "b@localhost", null, null, "First", "one", null));
		assertTrue(Files.exists(dir.resolve("first.eml")));
		assertFalse(Files.exists(dir.resolve("second.eml")));
	}

	@Test
	void aHostWithoutSMTPServerGivesTheConnectionError(@TempDir Path dir) throws Exception
	{
		Files.write(dir.resolve("out.eml"), "Subject: x\r\n\r\nx\r\n".getBytes());
		assertTrue(new SendMessage().transmitMessage("127.0.0.2", "25", "a@localhost", "b@localhost",
				dir.resolve("out.eml").toString()).startsWith("0:"));
	}
}
