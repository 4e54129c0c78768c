/*
 * Sends one XML request to the application server and returns its XML reply. The transport is
 * either an EJB client object or a fresh TCP socket, chosen by a flag read once at startup. On the
 * socket path, executeCall opens a connection, writeXML sends the length-prefixed request, getXML
 * reads the length-prefixed reply, and then the streams and socket are closed. Each call therefore
 * uses its own connection.
 */
package com.garlevel.scheduler.common;

import com.garlevel.omni.jts.client.NGOEjbApi;
import com.garlevel.scheduler.process.InputParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class CommunicateAppServer {
	/**
	 * These four values are read once when the class is initialised, so later changes in
	 * InputParameters are not seen here.
	 */
	static final String encoding = InputParameters.getEncoding();
	static final boolean isJ2ee = InputParameters.getJ2EEFlag();
	static final String jtsAddress = InputParameters.getJTSAddress();
	static final int jtsPort = InputParameters.getJTSPort();

	public static String executeCall(String inputXml) {
		InputParameters.schedulerLog.debug(inputXml);
		NGOEjbApi ngoEjbObj = null;
		Socket socket = null;
		DataInputStream socketIn = null;
		DataOutputStream socketOut = null;
		// outputXml stays empty if the socket could not be opened, while getXML can return null,
		// so callers check for both null and blank.
		String outputXml = "";
		if (isJ2ee == true) {
			ngoEjbObj = new NGOEjbApi();
		} else {
			try {
				socket = new Socket(jtsAddress, jtsPort);
				socketIn = new DataInputStream(new BufferedInputStream(
						socket.getInputStream()));
				socketOut = new DataOutputStream(new BufferedOutputStream(
						socket.getOutputStream()));
			} catch (Exception e) {
				InputParameters.schedulerLog.error(
						"Error in creating JTS Connection", e);
			}
		}
		try {
			if (isJ2ee == false) {
				if (socketOut != null) {
					writeXML(socketOut, inputXml);
					outputXml = getXML(socketIn);
				}
			}else{
				outputXml = ngoEjbObj.ngoExecuteCall(inputXml);
			}
		} finally {
			if (isJ2ee == false) {
				try {
					// Close errors are swallowed, so the reply already read is still returned.
					if (socketIn != null) socketIn.close();
					if (socketOut != null) socketOut.close();
					if (socket != null) socket.close();
				} catch (Exception e) {
				}
			}
		}
		InputParameters.schedulerLog.debug(outputXml);
		return outputXml;
	}

	// Sends the message as a 4-byte length followed by the encoded bytes.
	private static void writeXML(DataOutputStream socketOut, String message) {
		int messageLen = message.length();
		byte[] msgByteBuff = null;
		try {
			msgByteBuff = message.getBytes(encoding);
		} catch (Exception e) {
			InputParameters.schedulerLog.error(
					"Error in getting bytes from Input XML.", e);
		}
		// The length sent is the encoded byte count, not the character count: in UTF-8 an 'é' is
		// one char but two bytes.
		messageLen = msgByteBuff.length;
		try {
			socketOut.writeInt(messageLen);
			socketOut.write(msgByteBuff, 0, messageLen);
			// Without the flush the request could sit in the buffered stream while getXML waits
			// for a reply.
			socketOut.flush();
		} catch (IOException e) {
			InputParameters.schedulerLog.error(
					"Error in writing data to JTS Socket.", e);
		}
	}

	private static String getXML(DataInputStream socketIn) {
		int buffSize = 0;
		byte[] msgByteBuff = null;
		try {
			// readInt takes four big-endian bytes, which matches writeInt on the send side.
			buffSize = socketIn.readInt();
			if (buffSize < 0) {
				throw new IOException("Invalid message length: " + buffSize);
			}
			ByteArrayOutputStream msgBytes = new ByteArrayOutputStream(
					Math.min(buffSize, 8192));
			byte[] chunk = new byte[8192];
			int len = 0;
			// read may return fewer bytes than asked, so the loop runs until the declared length
			// is met. A 20000-byte reply is taken in pieces of at most 8192, 8192 and 3616 bytes.
			while (len < buffSize) {
				int read = socketIn.read(chunk, 0,
						Math.min(chunk.length, buffSize - len));
				if (read < 0) {
					throw new EOFException(
							"Connection closed before message was complete.");
				}
				msgBytes.write(chunk, 0, read);
				len = len + read;
			}
			msgByteBuff = msgBytes.toByteArray();
		} catch (Exception e) {
			InputParameters.schedulerLog.error(
					"Error in getting data from JTS Socket.", e);
		}
		String outputXml = null;
		if (msgByteBuff == null) {
			return outputXml;
		}
		try {
			outputXml = new String(msgByteBuff, encoding);
		} catch (UnsupportedEncodingException e) {
			InputParameters.schedulerLog.error(
					"Error in converting bytes to output XML.", e);
		}
		return outputXml;
	}
}
