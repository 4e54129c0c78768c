/*
 * Tests that NewMessageParserRecurs splits a message file into a folder. The folder gets a main
 * .nmsg file, holding header fields and text in tags, and one file per further part, named by part
 * number. Messages come from CreateMessage or are written by hand with CRLF line ends. The output
 * folder must exist before parsing, so each case creates it first. The parse answers "1" on
 * success and a string starting "0::" on failure.
 */
package com.garlevel.MailViewer.checkmessages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.compose.CreateMessage;
import com.garlevel.MailViewer.util.MessageHeaders;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NewMessageParserRecursTest
{
	@Test
	void aComposedMessageSplitsIntoItsMainFileAndAttachment(@TempDir Path dir) throws Exception
	{
		// Holds 0, 255, and a CRLF, dot, CRLF run, so the attachment must come back byte for byte
		// through encoding and line handling.
		byte[] attachment = {0, 1, 2, (byte) 255, 13, 10, 46, 13, 10};
		Path file = Files.write(dir.resolve("data.bin"), attachment);
		new CreateMessage(dir.toString(), "m1").createMIMEMsgFile("a@localhost", "b@localhost", "c@localhost", null,
				"Hello", "Body text", new String[] {file.toString()});
		MessageHeaders headers = new MessageHeaders();
		Files.createDirectory(dir.resolve("Dm1"));

		// headers is filled by the parse, as the subject check at the end shows.
		assertEquals("1", new NewMessageParserRecurs(dir.resolve("m1").toString(), dir.resolve("Dm1").toString()).parseEntireMessageFile(headers));
		// A field missing from the message reads "Not Specified", as Date does here, while a
		// missing Cc gives a single space in the next test.
		assertEquals("<From>a@localhost</From><To>b@localhost</To><Subject>Hello</Subject><Date>Not Specified</Date>"
				+ "<Cc>c@localhost</Cc><Message>Body text</Message>", Files.readString(dir.resolve("Dm1/1.0_Main_m1.nmsg")));
		// The attachment goes to "1.1_" plus its file name, beside "1.0_Main_" plus the message
		// file name.
		assertArrayEquals(attachment, Files.readAllBytes(dir.resolve("Dm1/1.1_data.bin")));
		assertEquals("Hello", headers.getSubjectFieldValue());
	}

	@Test
	void anAttachmentThatCannotBeWrittenFailsTheParseAndAReceivedDateWithoutCommaDoesNot(@TempDir Path dir) throws Exception
	{
		Path file = Files.write(dir.resolve("data.bin"), new byte[] {1, 2, 3});
		new CreateMessage(dir.toString(), "m1").createMIMEMsgFile("a@localhost", "b@localhost", null, null,
				"Hello", "Body text", new String[] {file.toString()});
		// A directory sitting where the attachment file must be written makes that write fail, and
		// the whole parse then answers "0::".
		Files.createDirectories(dir.resolve("Dm1/1.1_data.bin"));
		assertTrue(new NewMessageParserRecurs(dir.resolve("m1").toString(), dir.resolve("Dm1").toString()).parseEntireMessageFile(new MessageHeaders()).startsWith("0::"));

		// The Received date has no comma after the weekday, and parsing must still succeed.
		Files.writeString(dir.resolve("rcv"), "From: a@localhost\r\nReceived: from x by y; Tue 3 Jun 2008 10:15:30 +0200\r\nSubject: Hi\r\n\r\nbody\r\n");
		Files.createDirectory(dir.resolve("Drcv"));
		assertEquals("1", new NewMessageParserRecurs(dir.resolve("rcv").toString(), dir.resolve("Drcv").toString()).parseEntireMessageFile(new MessageHeaders()));
	}

	@Test
	void theHtmlAlternativeJoinsTheMainFileAndAPartialMessageIsKeptWhole(@TempDir Path dir) throws Exception
	{
		// The plain part becomes Message and the HTML part, once decoded, becomes Htmlcontent in
		// the same main file, not a separate attachment.
		Files.writeString(dir.resolve("alt"), "From: a@localhost\r\nSubject: Alt\r\nContent-Type: multipart/alternative; boundary=b\r\n\r\n"
				+ "--b\r\nContent-Type: text/plain\r\n\r\nplain\r\n--b\r\nContent-Type: text/html\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ "PGI+aHRtbDwvYj4=\r\n--b--\r\n");
		Files.createDirectory(dir.resolve("Dalt"));
		assertEquals("1", new NewMessageParserRecurs(dir.resolve("alt").toString(), dir.resolve("Dalt").toString()).parseEntireMessageFile(new MessageHeaders()));
		assertEquals("<From>a@localhost</From><To>Not Specified</To><Subject>Alt</Subject><Date>Not Specified</Date><Cc> </Cc>"
				+ "<Message>plain</Message><Htmlcontent><b>html</b></Htmlcontent>", Files.readString(dir.resolve("Dalt/1.0_Main_alt.nmsg")));

		// A message/partial body is written unchanged to 1.1_Message-Partial.dat, even with no
		// final line end.
		Files.writeString(dir.resolve("part"), "From: a@localhost\r\nSubject: Part 1\r\nContent-Type: message/partial; id=x; number=1\r\n\r\nfirst half");
		Files.createDirectory(dir.resolve("Dpart"));
		assertEquals("1", new NewMessageParserRecurs(dir.resolve("part").toString(), dir.resolve("Dpart").toString()).parseEntireMessageFile(new MessageHeaders()));
		assertEquals("first half", Files.readString(dir.resolve("Dpart/1.1_Message-Partial.dat")));
		// Here From and Subject keep the space after the colon, and Message is a single space,
		// because the text went to the .dat file.
		assertEquals("<From> a@localhost</From><To>Not Specified</To><Subject> Part 1</Subject><Date>Not Specified</Date><Cc> </Cc>"
				+ "<Message> </Message>", Files.readString(dir.resolve("Dpart/1.0_Main_part.nmsg")));
	}
}
