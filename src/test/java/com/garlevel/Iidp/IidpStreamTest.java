/*
 * Writes IIDP messages through IidpOutputStream, reads them back through IidpInputStream over
 * in-memory bytes, and checks what IidpProtocol pulls out of the header text. That covers the
 * method, command, named fields, content length and error details. It also checks that readHeader
 * throws EOFException when the stream ends before the blank line that closes a header.
 */
package com.garlevel.Iidp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.jupiter.api.Test;

class IidpStreamTest
{
	@Test
	void aHeaderAndContentWrittenAreReadBack() throws Exception
	{
		// The header ends with an empty line, and Content-Length 5 matches "hello"; the colon
		// inside the password checks that a value keeps its own colons.
		String header = "POST DOCUMENT IIDP/1.0\nUsername: jdoe\nPassword: se:cret\nContent-Length: 5\nMyID: 12\n\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		IidpOutputStream out = new IidpOutputStream(bytes);
		out.writeHeader(header);
		out.writeContent("hello".getBytes());
		IidpInputStream in = new IidpInputStream(new ByteArrayInputStream(bytes.toByteArray()));

		String read = in.readHeader();
		assertEquals(header, read);
		IidpProtocol protocol = new IidpProtocol();
		assertEquals("POST", protocol.getMethod(read));
		assertEquals("DOCUMENT", protocol.getIidpCommand(read));
		assertTrue(protocol.isMethod("post") && protocol.isCommand("Document"));
		assertEquals("jdoe", protocol.getUsername(read));
		assertEquals("se:cret", protocol.getPassword(read));
		assertEquals("12", protocol.getMyID(read));
		// The header has no PeerID line, so null is expected.
		assertNull(protocol.getPeerID(read));
		byte[] content = new byte[protocol.getContentLength(read)];
		assertEquals(5, in.readContent(content));
		assertArrayEquals("hello".getBytes(), content);
	}

	@Test
	void anErrorReplyGivesItsCodeAndAStreamEndingInTheHeaderIsAnEOF() throws Exception
	{
		// Only the part up to the blank line is the header, so "rest" is left unread.
		String reply = new IidpInputStream(new ByteArrayInputStream("IIDP/1.0 401 Unauthorized\nError: Bad password\n\nrest".getBytes())).readHeader();
		IidpProtocol protocol = new IidpProtocol();
		assertEquals(401, protocol.getErrorCode(reply));
		assertEquals("Bad password", protocol.getErrorMessage(reply));
		// The reply has no Content-Length line, and the expected length is 0.
		assertEquals(0, protocol.getContentLength(reply));

		// This header has no closing blank line, so the stream runs out while readHeader is still
		// reading.
		assertThrows(EOFException.class, () -> new IidpInputStream(new ByteArrayInputStream("GET LOGOUT IIDP/1.0\nMyID: 1".getBytes())).readHeader());
	}
}
