/*
 * Serves one administrative connection. run first performs a handshake that uses shared static
 * state on NGEjbClient to decide whether this connection becomes the active admin session, and
 * then calls readOption in a loop while it is. readOption reads one request. It handles
 * StopServer, StartServer and TestClientSocket here, adjusts GetServerProperty and
 * ChangeServerProperty around a forwarded call, and forwards any other service to the shared
 * NGOAdminClient. Every frame in both directions, through readData and writeData, is a 4-byte
 * big-endian length followed by that many bytes in the configured character set. Any exception
 * from readOption ends the loop, after which the streams and socket are closed.
 */
package com.garlevel.wrapper;

import com.garlevel.omni.jts.client.NGOAdminClient;
import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.NGOFindService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * This Class is instantiated for each new Admin Connection.
 * This Class handles the request from the Client.
 */

public final class NGAdminManager extends Thread {
	Socket adminSocket;
	DataInputStream xmlDataInputStream;
	DataOutputStream xmlDataOutputStream;
	/**
	 * Caps each socket read, so a 1200-byte frame arrives in reads of at most 512, 512 and 176
	 * bytes.
	 */
	static final int CHUNK_SIZE = 512;
	/**
	 * Static, so one NGOAdminClient is shared by every admin connection.
	 */
	static NGOAdminClient adminClient = new NGOAdminClient();

	/**
	 * This function creates an InputStream and an OutputStream for the AdminSocket.
	 * @param adminSock This is of type Socket.
	 */
	NGAdminManager(Socket adminSock) throws IOException, JTSException{
		adminSocket = adminSock;
		try {
			xmlDataInputStream = new DataInputStream(new BufferedInputStream(adminSocket.getInputStream()));
			xmlDataOutputStream = new DataOutputStream(new BufferedOutputStream(adminSocket.getOutputStream()));
		} catch (IOException ioe) {
			// Stream setup failures reach the caller as JTSException code -94008 carrying the
			// original message.
			throw new JTSException(-94008, ioe.getMessage());
		} // ENDOF catch
	}// ENDOF NGAdminManager::constructor

	/**
	 * This function Executes the request from the Client and returns the 
	 * Response generated to the Client.
	 */
	public void readOption() throws JTSException {
		String strReceivedXML = null;
		String strOutputXml = null;
		XMLParser parser;
		String option = null;
		try {
			// Marks the admin thread idle while it blocks waiting for the next request, and busy
			// again once a frame has arrived.
			NGEjbClient.setAdminThreadBusy(false);
			strReceivedXML = readData();
			NGEjbClient.setAdminThreadBusy(true);
			parser = new XMLParser(strReceivedXML);
			option = parser.getServiceName('A');

		} catch (IOException e) {
			// A read failure, an unparsable service name or, below, a blank one clears both shared
			// flags before throwing, so the admin slot is released and the loop in run exits.
			NGEjbClient.AdminThreadStarted = false;
			NGEjbClient.AdminThreadBusy = false;
			throw new JTSException(-1001, e.getMessage());
		} catch (StringIndexOutOfBoundsException se) { 
			NGEjbClient.AdminThreadStarted = false;
			NGEjbClient.AdminThreadBusy = false;
			throw new JTSException(-1028, "Service is not supported.");
		}

		option = option.trim();

		if (option.equals("")) {
			NGEjbClient.AdminThreadStarted = false;
			NGEjbClient.AdminThreadBusy = false;
			throw new JTSException(-1028, "Service is not supported.");
		} else if (option.equalsIgnoreCase("StopServer")) {			
			// Failures of stopServer are sent back to the client as a status reply carrying the
			// error code instead of being thrown, so the admin session stays open; an IOException
			// maps to -1001.
			try {
				NGEjbClient.getReference().stopServer();
				writeData(generateXML("StopServer"));
			} catch (JTSException jtsce) {
				try {
					writeData(generateXML("StopServer", jtsce.getErrorCode()+""));
				} catch (IOException ioe) {
					DatabaseTransactionServer.clientExceptionLog.debug("", ioe);
				} // ENDOF catch
			} catch (IOException ioe) {
				try {
					writeData(generateXML("StopServer", "-1001"));
				} catch (IOException ioe1) {
					DatabaseTransactionServer.clientExceptionLog.debug("", ioe1);
				} // ENDOF catch
			} // ENDOF catch
		} else if (option.equalsIgnoreCase("StartServer")) {
			// Same handling as StopServer: the error code, or -1001 for an IOException, is
			// reported back and the session continues.
			try {
				NGEjbClient.getReference().startServer();
				writeData(generateXML("StartServer"));
			} catch (JTSException jtsce) {
				try {
					writeData(generateXML("StartServer", jtsce.getErrorCode()+""));
				} catch (IOException ioe) {
					DatabaseTransactionServer.clientExceptionLog.debug("", ioe);
				} // ENDOF catch
			} catch (IOException ioe) {
				try {
					writeData(generateXML("StartServer", "-1001"));
				} catch (IOException ioe1) {
					DatabaseTransactionServer.clientExceptionLog.debug("", ioe1);
				} // ENDOF catch
			} // ENDOF catch
		} else if (option.equalsIgnoreCase("TestClientSocket")) {
			Socket sock = null;
			int rc = 0;

			try {
				// Checks that the wrapper's own client port accepts connections by opening and at
				// once closing a socket to it on the local host address.
				sock = new Socket((InetAddress.getLocalHost()).getHostAddress(), NGOWrapperProp.getReference().getWrapperPort());
				sock.close();
				writeData(generateXML("TestClientSocket"));
			} catch (IOException ioe) {
				// rc stays 0 on success, so finally sends an error reply only on failure; a
				// failure of the success write itself also lands here and triggers that error
				// reply.
				rc = -1001;
				DatabaseTransactionServer.clientExceptionLog.debug("", ioe);
			} catch (Exception ex) {
				rc = -1001;
				DatabaseTransactionServer.clientExceptionLog.debug("", ex);
			} finally {
				sock = null;
				if (rc != 0) {
					try {
						writeData(generateXML("TestClientSocket", rc+""));
					} catch (IOException ioe) {
						DatabaseTransactionServer.clientExceptionLog.debug("", ioe);
					} // ENDOF catch
				} // ENDOF if
			} // ENDOF finally
		} // ENDOF if option.equalsIgnoreCase("TestClientSocket")
		else if(option.equalsIgnoreCase("GetServerProperty"))
		{
			try
			{
				int startIndex, endIndex;
				String strXML1;
				// The admin client's reply is passed on with its AdminPort and ServerPort values
				// replaced by this wrapper's configured ports.
				String strOutputXML = adminClient.ngoExecuteCall(strReceivedXML);
		
				XMLParser xmlParser = new XMLParser(strOutputXML);
				startIndex = xmlParser.getStartIndex("AdminPort",0,0);
				endIndex = xmlParser.getEndIndex("AdminPort", startIndex, 0);
				// The offsets 11 and 12 are the lengths of "<AdminPort>" and "</AdminPort>", so
				// the splice relies on startIndex pointing just past the opening tag and endIndex
				// at the start of the closing tag; trim drops whitespace around the element.
				strXML1 = strOutputXML.substring(0, startIndex-11).trim()+"<AdminPort>"+NGOWrapperProp.getReference().getAdminPort()+"</AdminPort>"+strOutputXML.substring(endIndex+12).trim();
		 
				xmlParser.setInputXML(strXML1);
				startIndex = xmlParser.getStartIndex("ServerPort",0,0);
				endIndex = xmlParser.getEndIndex("ServerPort", startIndex, 0);
				// Same splice for ServerPort, whose tags are 12 and 13 characters long.
				strXML1 = strXML1.substring(0,startIndex-12).trim()+"<ServerPort>"+NGOWrapperProp.getReference().getWrapperPort()+"</ServerPort>"+strXML1.substring(endIndex+13).trim();

				writeData(strXML1);

				strOutputXML = null;
				xmlParser.setInputXML(null);
				xmlParser = null;
			}
			catch(IOException ie)
			{
				// A write failure ends the session with -1005; any other failure in this branch
				// ends it with -1001.
				throw new JTSException(-1005,"Connection has been Closed.");
			}
			catch(Exception e)
			{
				throw new JTSException(-1001,e.getMessage());
			}
		}
		else if(option.equalsIgnoreCase("ChangeServerProperty"))
		{
			try
			{
				// The wrapper's own properties are updated from the request's SocketTimeout and
				// ServerPort values before the request is forwarded; the forwarded reply goes back
				// unchanged.
				NGOWrapperProp.getReference().changeWrapProp(parser.getValueOf("SocketTimeout"), parser.getValueOf("ServerPort"));
				writeData(adminClient.ngoExecuteCall(strReceivedXML));
			}
			catch(IOException ie)
			{
				throw new JTSException(-1005,"Connection has been Closed.");
			}
			catch(Exception e)
			{
				throw new JTSException(-1001,e.getMessage());
			}
		}
		else 
		{
			// Any other service is forwarded exactly as received.
			strOutputXml = adminClient.ngoExecuteCall(strReceivedXML);
			try {
				writeData(strOutputXml);
			} catch (IOException ive) {
				throw new JTSException(-1005,"Connection has been Closed.");
			} 
		} // ENDOF if else if 
	} // ENDOF procedure readOption

	/**
	 * This function Reads the request from the adminSocket and returns a String.
	 * @return String
	 */
	public String readData() throws java.io.IOException
	{
		int nReadCount = 0;
		int length;
		// Reads the 4-byte big-endian length prefix; end of stream here surfaces as EOFException.
		length = xmlDataInputStream.readInt();
		// Negative lengths are rejected before any buffer is sized; a length of zero yields an
		// empty string.
		if (length < 0)
			throw new IOException("Invalid data length.");
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream(Math.min(length, CHUNK_SIZE));
		byte[] chunk = new byte[CHUNK_SIZE];

		if (length > 0) {
			nReadCount = -1;
			do {
				// read may return fewer bytes than asked, so the loop subtracts what actually
				// arrived until the declared length is consumed; end of stream mid-frame raises
				// EOFException.
				nReadCount = xmlDataInputStream.read(chunk, 0, Math.min(length, CHUNK_SIZE));
				if(nReadCount == -1) {
					throw new EOFException();
				} // ENDOF if
				bufStream.write(chunk, 0, nReadCount);
				length  -= nReadCount;
			} while(length > 0);
		} // ENDOF if
		byte[] buf = bufStream.toByteArray();

		String strInput = null;
		String strReplyDebug = NGOWrapperProp.getReference().getDebugMode();
		// Bytes are decoded with the configured character set, the same one writeData encodes
		// with.
		strInput = new String(buf, NGOWrapperProp.getReference().getCharacterSet());
		if( strReplyDebug.equalsIgnoreCase( "Y" ) )
			strReplyDebug = null;
		return strInput;
	}

	/**
	 * This function Writes the String passed as a parameter to the adminSocket.
	 */
	public void writeData( String strInput ) throws java.io.IOException 
	{
		byte bBuf[] = null;
		// The length prefix is the encoded byte count, not the character count; in UTF-8 a
		// 3-character string containing one two-byte character sends length 4.
		bBuf = strInput.getBytes( NGOWrapperProp.getReference().getCharacterSet() );
		int length = bBuf.length;
		xmlDataOutputStream.writeInt(length);
		xmlDataOutputStream.write( bBuf, 0, bBuf.length );
		if( NGOWrapperProp.getReference().getDebugMode().equalsIgnoreCase( "Y" ) )
			bBuf = null;
		// The output stream is buffered, so the frame reaches the client only after this flush.
		xmlDataOutputStream.flush();
	}

	/**
	 * This function handles the requests from this Client.
	 */
	public void run() 
	{
		String strAdminService = null, strForeLogin = "N";
		StringBuffer strOutputXml = new StringBuffer();
		boolean adminThreadStarted =false;
		XMLParser parser = null;
		// isAssignAdmin decides whether this connection claims the admin slot; one that does not
		// may still gain it below through forceful login.
		if(!NGEjbClient.isAssignAdmin(adminSocket, this))
			adminThreadStarted =false;
		else
			adminThreadStarted =true;
		try {
			String strAdminXML = readData() ;
			parser = new XMLParser(strAdminXML);
			strAdminService = parser.getServiceName('A');
			try {
				// ForcefulLogin is reduced to its upper-cased first letter, so "yes" and "Y" both
				// count; an empty value makes charAt throw and leaves "N".
				strForeLogin = parser.getValueOf("ForcefulLogin").trim().toUpperCase(Locale.ENGLISH).charAt(0) + "";
			} catch (StringIndexOutOfBoundsException se) { 
				strForeLogin = "N"; 
			} // ENDOF catch
			XMLGenerator xmlGen = new XMLGenerator();
			strOutputXml.append(xmlGen.createOutputFile(strAdminService));
			NGOFindService findService = new NGOFindService();				
			// The handshake reply carries service info, the Admin port marker, the client port and
			// the charset ahead of the status.
			strOutputXml.append(findService.getServiceInfo());
			strOutputXml.append("<Port>Admin</Port><ClientPort>");
			strOutputXml.append(NGOWrapperProp.getReference().getWrapperPort());
			strOutputXml.append("</ClientPort>");
			strOutputXml.append("<Charset>");
			strOutputXml.append(NGOWrapperProp.getReference().getCharacterSet());
			strOutputXml.append("</Charset>");
			findService = null;
			if(adminThreadStarted) {
				strOutputXml.append(xmlGen.writeValueOf("Status", "0"));
			} else if (strForeLogin.equals("Y")) {
				// A true result means the current admin is busy and this login is refused with
				// -1034; otherwise this connection takes over with status 0.
				if(NGEjbClient.ifAdminNotBusyThenSet(adminSocket, this)){
					strOutputXml.append(xmlGen.writeValueOf("Status", "-1034"));
					strOutputXml.append(xmlGen.writeValueOf("Error", "The other Client is Busy. Try After some Time."));
				}
				else{
					adminThreadStarted = true;
					strOutputXml.append(xmlGen.writeValueOf("Status", "0"));
				}
			} else {
				// Without forceful login a second client is refused with -1032; adminThreadStarted
				// stays false, so the loop below exits at once and the connection is closed.
				strOutputXml.append(xmlGen.writeValueOf("Status", "-1032"));
				strOutputXml.append(xmlGen.writeValueOf("Error", "Another Client is already connected. Try After some Time."));
			} 
			strOutputXml.append(xmlGen.closeOutputFile(strAdminService));
			xmlGen = null;
			writeData(strOutputXml.toString());
		} catch (Exception e) {
			// Shared flags are cleared only if this connection had claimed the slot, so a failed
			// handshake here does not release another client's session.
			if(adminThreadStarted){
				NGEjbClient.setAdminThreadStartedBusyFalse();		
			}
			adminThreadStarted = false;
			DatabaseTransactionServer.clientExceptionLog.debug("", e);
			try {
				// A failure to send this -1001 reply is ignored, since the connection is closed
				// right after.
				writeData(generateXML(strAdminService, "-1001"));
			} catch (IOException ive){
				;
			} // ENDOF catch
		} // ENDOF catch

		// Serves requests one at a time until readOption throws anything.
		while(true) {
			if(adminThreadStarted) {
				try {
					readOption(); 
					Thread.yield();
				} catch (JTSException jtsae) {
					break;
				} catch (Exception e) {
					break;
				} // ENDOF catch
			} else { 
				break;
			} // ENDOF if else
		} // ENDOF while

		// Closes input, output, then socket; an exception from an earlier close is logged and
		// skips the later ones.
		try {
			if(xmlDataInputStream != null){
				xmlDataInputStream.close();
				xmlDataInputStream  = null;
			} // ENDOF if
			if(xmlDataOutputStream != null){
				xmlDataOutputStream.close();
				xmlDataOutputStream = null;
			} // ENDOF if
			if(adminSocket != null){
				adminSocket.close();
				adminSocket = null;
			} // ENDOF if
		} catch (IOException ive) {
			DatabaseTransactionServer.clientExceptionLog.debug("", ive);
		} catch (Exception e) { 
			DatabaseTransactionServer.clientExceptionLog.debug("", e);
		} // ENDOF catch
	} // ENDOF procedure run

	/**
	 * This function generates a success XML for the service input as the parameter.
	 * @return String This returns the XML string with status 0.
	 */
	public String generateXML(String strService) {
		// Same as the two-argument form with status 0; a generation error is logged and whatever
		// had been appended, possibly nothing, is returned.
		StringBuffer strErrorXML = new StringBuffer();
		try {
			XMLGenerator xmlGen = new XMLGenerator();
			strErrorXML.append(xmlGen.createOutputFile(strService,'A'));
			strErrorXML.append(xmlGen.writeValueOf("Status",String.valueOf(0)));
			strErrorXML.append(xmlGen.closeOutputFile(strService));
			xmlGen = null;
		} catch (Exception e) {
			DatabaseTransactionServer.clientExceptionLog.debug("", e);
		} // ENDOF catch
		return strErrorXML.toString();
	} // ENDOF procedure generateXML

	/**
	 * This function generates a error XML for the service input as the parameter.
	 * @return String This returns the error XML string.
	 */
	private String generateXML(String strService, String strCode) {
		// strCode goes into Status verbatim, for example "-1001".
		StringBuffer strErrorXML = new StringBuffer();
		try {
			XMLGenerator xmlGen = new XMLGenerator();
			strErrorXML.append(xmlGen.createOutputFile(strService,'A'));
			strErrorXML.append(xmlGen.writeValueOf("Status",strCode));
			strErrorXML.append(xmlGen.closeOutputFile(strService));
			xmlGen = null;
		} catch (Exception e) {
			DatabaseTransactionServer.clientExceptionLog.debug("", e);
		} // ENDOF catch
		return strErrorXML.toString();
	} // ENDOF procedure generateXML
}
// ENDOF NGAdminManager
