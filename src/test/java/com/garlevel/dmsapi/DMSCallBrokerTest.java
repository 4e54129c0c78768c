/*
 * A local socket server frames traffic the way the tests expect of the wrapper: a 4-byte
 * big-endian length, then ISO-8859-1 bytes, in both directions. Requests are built with
 * DMSInputXml and sent through DMSCallBroker.execute or EWSessionBean, and DMSXmlResponse and
 * DMSXmlList parse the answers. The tests check both the exact request text that reached the
 * server and the parsed values, including error statuses, a dropped connection and a closed
 * server.
 */
package com.garlevel.dmsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.eworkstyle.supportbeans.EWException;
import com.garlevel.eworkstyle.supportbeans.EWSessionBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DMSCallBrokerTest
{
	private ServerSocket server;
	/**
	 * Written by the server thread and read by the test thread and the answer functions, hence the
	 * thread-safe list.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();

	/** Serves like the wrapper: on each connection, answers every length-prefixed request until the client closes (or drops it on a null answer). */
	private int serve(UnaryOperator<String> answer) throws IOException
	{
		// Port 0 picks a free port, which is returned to the test.
		server = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			try
			{
				while(true)
				{
					// Handles one connection at a time; the next accept happens only after the
					// client closes or a null answer ends the loop.
					try(Socket sock = server.accept())
					{
						DataInputStream in = new DataInputStream(sock.getInputStream());
						DataOutputStream out = new DataOutputStream(sock.getOutputStream());
						while(true)
						{
							// readInt throws EOFException when the client closes, which ends that
							// connection quietly.
							byte[] request = new byte[in.readInt()];
							in.readFully(request);
							received.add(new String(request, "ISO8859_1"));
							String text = answer.apply(received.get(received.size() - 1));
							// A null answer closes the socket without replying, so the client sees
							// a dropped connection.
							if(text == null)
								break;
							byte[] reply = text.getBytes("ISO8859_1");
							out.writeInt(reply.length);
							out.write(reply);
							out.flush();
						}
					}
					catch(EOFException e)
					{
					}
				}
			}
			catch(IOException e)
			{
			}
		});
		// As a daemon, the thread blocked in accept does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	@AfterEach
	void stop() throws IOException
	{
		if(server != null)
			server.close();
	}

	@Test
	void requestBuiltByDMSInputXmlComesBackParsed() throws Exception
	{
		int port = serve(request -> "<?xml version=\"1.0\"?><NGOConnectCabinet_Output><Option>NGOConnectCabinet</Option>"
				+ "<Status>0</Status><UserDBId>42</UserDBId><Folders><Folder><FolderIndex>1</FolderIndex><FolderName>Root</FolderName>"
				+ "</Folder><Folder><FolderIndex>7</FolderIndex><FolderName>In<b>box</b></FolderName></Folder></Folders>"
				+ "</NGOConnectCabinet_Output>");
		// The null argument produces no element at all; the expected request goes straight from
		// UserPassword to UserExist.
		String input = new DMSInputXml().getConnectCabinetXml("cab1", "supervisor", "pwd", null, "Y", "0", "S", "en_us");
		DMSXmlResponse response = new DMSXmlResponse(DMSCallBroker.execute(input, "127.0.0.1", port, "ISO8859_1", 0));

		assertEquals("<?xml version=\"1.0\"?><NGOConnectCabinet_Input><Option>NGOConnectCabinet</Option><CabinetName>cab1</CabinetName>"
				+ "<UserName>supervisor</UserName><UserPassword>pwd</UserPassword><UserExist>Y</UserExist><MainGroupIndex>0</MainGroupIndex>"
				+ "<UserType>S</UserType><Locale>en_us</Locale></NGOConnectCabinet_Input>", received.get(0));
		assertEquals("0", response.getVal("Status"));
		// The lower-case "userdbid" still finds UserDBId, so the lookup here ignores case.
		assertEquals("42", response.getVal("userdbid"));
		DMSXmlList folders = response.createList("Folders", "Folder");
		assertEquals(2, folders.getSize());
		// reInitialize(true) positions the list on its first Folder, and each skip(true) moves on
		// by one; after two skips nothing is left.
		folders.reInitialize(true);
		assertEquals("1", folders.getVal("FolderIndex"));
		folders.skip(true);
		// Markup nested inside a value comes back as raw text.
		assertEquals("In<b>box</b>", folders.getVal("FolderName"));
		folders.skip(true);
		assertFalse(folders.hasMoreElements(true));
	}

	@Test
	void missingTagsAndListsAreEmptyAndStrXMLIsReadWhenUsed()
	{
		DMSXmlResponse response = new DMSXmlResponse();
		// strXML is set directly after construction and read when getVal is called; changing it
		// later changes the result.
		response.strXML = "<Out><Status>-50006</Status></Out>";
		assertEquals("-50006", response.getVal("Status"));
		// A missing tag gives an empty string, and a missing list has size 0.
		assertEquals("", response.getVal("Error"));
		DMSXmlList list = response.createList("Alarms", "Alarm");
		assertEquals(0, list.getSize());
		assertFalse(list.hasMoreElements());
		response.strXML = "<Out><Status>0</Status></Out>";
		assertEquals("0", response.getVal("Status"));
	}

	@Test
	void sessionBeanKeepsItsSocketAndRaisesTheServerError() throws Exception
	{
		// Only the delete request carries FolderIndex 5, so the two calls get different answers.
		int port = serve(request -> request.contains("<FolderIndex>5</FolderIndex>")
				? "<NGODeleteFolder_Output><Status>-50006</Status><Error>Folder does not exist</Error></NGODeleteFolder_Output>"
				: "<NGOGetAncestorList_Output><Status>-50122</Status></NGOGetAncestorList_Output>");
		EWSessionBean bean = new EWSessionBean();
		DMSInputXml inputXml = new DMSInputXml();
		assertEquals(0, bean.connectToServer("127.0.0.1", port));

		// A negative status without an Error element comes back as plain text, with no exception.
		assertTrue(bean.execute(inputXml.getGetAncestorListXml("cab1", "42", "3", null)).contains("-50122"));
		EWException error = assertThrows(EWException.class,
				() -> bean.execute(inputXml.getDeleteFolderXml("cab1", "42", "5", "N", null, null)));
		// Here the message comes from Error and errorCode from Status.
		assertEquals("Folder does not exist", error.getMessage());
		assertEquals(-50006, error.errorCode);
		assertEquals(2, received.size());
		assertTrue(received.get(1).contains("<UserDBId>42</UserDBId><FolderIndex>5</FolderIndex><ReferenceFlag>N</ReferenceFlag>"));

		server.close();
		// connectToServer returns -1 once nothing is listening, and execute on a bean that never
		// connected throws.
		assertEquals(-1, new EWSessionBean().connectToServer("127.0.0.1", port));
		assertThrows(EWException.class, () -> new EWSessionBean().execute(inputXml.getDisconnectCabinetXml("cab1", "42")));
	}

	@Test
	void sessionBeanGoesOnOnANewSocketAfterTheServerDroppedItsConnection() throws Exception
	{
		// The first request gets no answer and its socket is closed; every later request gets a
		// status of 0.
		int port = serve(request -> received.size() == 1 ? null : "<NGODisconnectCabinet_Output><Status>0</Status></NGODisconnectCabinet_Output>");
		EWSessionBean bean = new EWSessionBean();
		assertEquals(0, bean.connectToServer("127.0.0.1", port));
		String input = new DMSInputXml().getDisconnectCabinetXml("cab1", "42");

		assertThrows(EWException.class, () -> bean.execute(input));
		// The same bean succeeds on its next call, which the server takes on a new accepted
		// connection, giving two received requests in all.
		assertTrue(bean.execute(input).contains("<Status>0</Status>"));
		assertEquals(2, received.size());
	}
}
