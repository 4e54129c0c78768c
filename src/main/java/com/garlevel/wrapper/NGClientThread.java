/*
 * Serves one client connection on its own thread. run reads length-prefixed XML requests in a
 * loop, picks out the Option value and passes each request to NGOXMLCallBroker.jumpToFunction,
 * sending back the reply in the same framing. The loop ends on NGOCloseConnection or on any
 * exception; every such exit first calls NGEjbClient's decrement for the remote host address, then
 * the streams and socket are closed.
 */
package com.garlevel.wrapper;

import com.garlevel.omni.jts.client.NGOXMLCallBroker;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * This Class is instantiated for each new Connection.
 * This Class handles the request from the Client.
 */
public final class NGClientThread extends Thread {
	Socket clientSocket;
	DataInputStream xmlDataInputStream;
	DataOutputStream xmlDataOutputStream;
	String RemoteHostAddress;
	/**
	 * Each connection gets its own broker instance.
	 */
	NGOXMLCallBroker xmlCallBroker = new NGOXMLCallBroker();
	static final int CHUNK_SIZE = 512;

	/**
	 * This function creates an InputStream and an OutputStream for the ClientSocket.
	 * @param clientSock This is of type Socket.
	 */
	NGClientThread(ThreadGroup thGrp, Socket clientSock, String HostAdress) throws IOException,JTSException
	{
		// The thread is named after the HostAdress argument, while RemoteHostAddress is read from
		// the socket itself and is the key passed to decrement.
		super(thGrp, HostAdress);
		clientSocket = clientSock;
		RemoteHostAddress = clientSocket.getInetAddress().getHostAddress();
		
		try {
			xmlDataInputStream = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
			xmlDataOutputStream = new DataOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
		} catch (IOException ioe) {
			throw new JTSException(-94008, ioe.getMessage());
		} // ENDOF catch
	}// ENDOF NGClientThread::constructor
	
	/**
	 * This function Reads the request from the ClientSocket and returns a String.
	 * @return String
	 */
	public String readData() throws java.io.IOException
	{
		int nReadCount = 0;
		int length=0;
		// A length of zero or below skips the read loop and yields an empty string.
		length = xmlDataInputStream.readInt();
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
		byte[] buf= new byte[CHUNK_SIZE];
		if (length > 0) {
			nReadCount = -1;
			do {
				// Partial reads are accumulated until the declared length is consumed; end of
				// stream mid-frame raises EOFException.
				nReadCount = xmlDataInputStream.read( buf, 0, Math.min(length, CHUNK_SIZE) );
				if( nReadCount == -1 ) { throw new EOFException(); }
				bufStream.write(buf, 0, nReadCount);
				length  -= nReadCount;
			} while ( length > 0 );
		} // ENDOF if
		return new String(bufStream.toByteArray(),NGOWrapperProp.getReference().getCharacterSet());
	}

	/**
	 * This function Writes the String passed as a parameter to the ClientSocket.
	 */
	public void writeData( String strInput ) throws java.io.IOException 
	{
		byte tempBuf[] = null;
		tempBuf = strInput.getBytes( NGOWrapperProp.getReference().getCharacterSet() );
		int length = tempBuf.length;
		xmlDataOutputStream.writeInt(length);
		xmlDataOutputStream.write(tempBuf, 0, tempBuf.length);
		tempBuf = null;
		xmlDataOutputStream.flush();
	}

	/**
	 * This function handles the requests from this Client.
	 */
	public void run() 
	{
		String strTempOutputXml = null;
		String strTempReceivedXml = null;
		String strReplyDebug=null;
		int nRc = 0;

		while(true) {
			nRc = 0;
			try {
				// Resetting both strings each pass keeps an earlier reply from being sent again;
				// when the Option is empty, nRc is -1010, the broker is skipped and the empty
				// reply goes out as a zero-length frame.
				strTempReceivedXml = new String(new byte[0],NGOWrapperProp.getReference().getCharacterSet());
				strTempOutputXml = new String(new byte[0],NGOWrapperProp.getReference().getCharacterSet());
				strTempReceivedXml = readData();
				strReplyDebug = NGOWrapperProp.getReference().getDebugMode();

				if( strReplyDebug.equalsIgnoreCase( "Y" ) )
					strReplyDebug = null;
				// The 8 is the length of "<Option>"; a request lacking "</Option>" makes substring
				// throw, which the generic catch turns into a closed connection.
				int nStartPos = strTempReceivedXml.indexOf("<Option>") + 8;
				int nEndPos = strTempReceivedXml.indexOf("</Option>");
				String strOption = strTempReceivedXml.substring(nStartPos, nEndPos);
				if (strOption.equals(""))
					nRc = -1010;
				else if (strOption.equalsIgnoreCase("NGOCloseConnection")) {
					// The close request gets no reply; decrement runs before leaving the loop, as
					// on each error path below.
					NGEjbClient.getReference().decrement(RemoteHostAddress);
					break;
				} else if(nRc == 0)
					strTempOutputXml = xmlCallBroker.jumpToFunction(strTempReceivedXml.trim());
				if( strTempOutputXml != null )
					writeData( strTempOutputXml);
				if( "Y".equalsIgnoreCase( strReplyDebug ) )
					strReplyDebug = null;				
			} catch (EOFException eofe) {
				NGEjbClient.getReference().decrement(RemoteHostAddress);				
				break;
			} catch (IOException jtsae) {
				DatabaseTransactionServer.clientExceptionLog.debug("IOException:: ", jtsae);
				NGEjbClient.getReference().decrement(RemoteHostAddress);
				break;
			} catch (Exception e) {
				DatabaseTransactionServer.clientExceptionLog.debug("Exception:: ", e);
				NGEjbClient.getReference().decrement(RemoteHostAddress);
				break;
			}
			Thread.yield() ;
		} 
		// Closes input, output, then socket; an exception from an earlier close is swallowed and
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
			if(clientSocket != null){
				clientSocket.close();
				clientSocket = null;
			} // ENDOF if
		} catch (IOException ive) { ; 
		} catch (Exception e) { ; } 
	} // ENDOF procedure run
} // ENDOF NGClientThread
