/*
 * Opens a TCP connection to a given address and port and exchanges length-prefixed text messages
 * over it. The constructor connects and wraps the socket streams in buffered data streams. It then
 * loads Hook.ini from the configured location, or from the working directory, to choose the
 * character encoding that writeData and readData both use. sendXML is one request/response round
 * trip: writeData sends a 4-byte length followed by the encoded bytes, and readData blocks for a
 * reply in the same framing. If sendXML fails in any way, it closes the connection and returns an
 * empty string.
 */
package com.garlevel.omni.jts.hook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClientSocket
{
	DataInputStream m_xmlInputStream;
	DataOutputStream m_xmlOutputStream;
	String m_encoding;
	Socket m_ClientSocket;
	/**
	 * The payload is written in pieces of this many bytes; the reader does not depend on this size
	 * because it reads by the length prefix.
	 */
	int CHUNK_SIZE = 512;
	static final Logger hookLogger = Logger.getLogger("HookLog");
	ClientSocket(InetAddress address,int portNumber)
	{
		// Failures anywhere in this setup are only logged and not rethrown, so the object is still
		// constructed even when streams or encoding could not be set up.
		try
		{
			m_ClientSocket = new Socket(address,portNumber);
			m_xmlInputStream = new DataInputStream(new BufferedInputStream(m_ClientSocket.getInputStream()));
			m_xmlOutputStream = new DataOutputStream(new BufferedOutputStream(m_ClientSocket.getOutputStream()));
			Properties hookprop = null;
			
			LdapConfigLocator configInstance = LdapConfigLocator.getInstance();
			String IniFileLocation;
			// When the locator reports no status, Hook.ini is looked for in the JVM working
			// directory instead of the configured location.
			if(configInstance.getStatus()==false)
			{
				IniFileLocation=System.getProperty("user.dir");
				System.out.println(" In clientsocket configInstance is null & Ini path is  \n" + IniFileLocation );
			}
			else
				IniFileLocation=configInstance.getiniLocation();
				
			String hookName=IniFileLocation+File.separator+"Hook.ini";
			 hookName=hookName.trim();
			hookLogger.info(" In ClientSocket hook path is "+hookName);
		    hookprop=getPropData(hookName);
			m_encoding = hookprop.getProperty("Encoding");		// Reading from hook.ini
			hookLogger.debug("encoding while reading hook :" + m_encoding);
			// A missing or blank Encoding entry falls back to ISO8859_1, which maps every byte to
			// exactly one character.
			if(m_encoding == null || m_encoding.trim().equalsIgnoreCase(""))
				m_encoding = "ISO8859_1";
		}
		catch(IOException ioe)
		{
			hookLogger.error(" IO exception : " + ioe.getMessage() + " : " +ioe.getMessage());
		}
		catch(Exception ioe)
		{
			hookLogger.error(" exception : " + ioe + " : " +ioe.getMessage());
		}
	}

	/**
	 * Writes the request and then blocks for exactly one reply. Any exception closes the
	 * connection, and later calls on this object then also fail and return an empty result.
	 */
	public String sendXML(String sendDataXML)
	{
		String recvDataXML = "";
		try
		{
			recvDataXML = new String("".getBytes(), m_encoding);
			writeData(sendDataXML);
			recvDataXML = readData();
		}
		catch(EOFException e)
		{
			hookLogger.error("EOFException");
			close();
		}
		catch(IOException e)
		{
			hookLogger.error("IOException");
			close();
		}
		catch(Exception e)
		{
			hookLogger.error("Exception Occured");
			e.printStackTrace();
			close();
		}
		return recvDataXML;
	}

	/**
	 * Closes the input stream, output stream and socket in that order and nulls each reference, so
	 * a second call to close does nothing.
	 */
	public void close()
	{
		try
		{
			hookLogger.debug("The Socket is closed");
				if(m_xmlInputStream != null)
				{
					m_xmlInputStream.close();
					m_xmlInputStream = null;
				}
				if(m_xmlOutputStream != null)
				{
					m_xmlOutputStream.close();
					m_xmlOutputStream = null;
				}
				if(m_ClientSocket != null)
				{
					m_ClientSocket.close();
					m_ClientSocket = null;
				}
			}
		catch(IOException ioe)
		{
		}
		catch(Exception ioe)
		{
		}
		finally
		{
			// Retry closing whatever is still open; drop references if that fails too
			try
			{				
				if(m_xmlInputStream != null)
				{
					m_xmlInputStream.close();
					m_xmlInputStream = null;
				}
				if(m_xmlOutputStream != null)
				{
					m_xmlOutputStream.close();
					m_xmlOutputStream = null;
				}
				if(m_ClientSocket != null)
				{
					m_ClientSocket.close();
					m_ClientSocket = null;
				}
			}
			catch(IOException ioe)
			{
				m_xmlInputStream = null;
				m_xmlOutputStream = null;
				m_ClientSocket = null;
			}
			catch(Exception ioe)
			{
				m_xmlInputStream = null;
				m_xmlOutputStream = null;
				m_ClientSocket = null;
			}
		}
	}

	/**
	 * Blocks until the full length has arrived and throws EOFException if the stream ends first.
	 * The whole message is decoded at once, so a character may straddle any boundary.
	 */
	public  String readData() throws IOException //Reads a length-prefixed message
	{
		// readInt consumes the 4-byte big-endian length written by the peer's writeInt, and the
		// buffer is sized directly from it.
		byte[] data = new byte[m_xmlInputStream.readInt()];
		m_xmlInputStream.readFully(data);
		return new String(data,m_encoding);
	}

	/**
	 * Mirror of readData: the same length prefix; the data goes out in 512-byte chunks.
	 */
	public  void writeData(String XMLData) throws IOException // Writes the length followed by the data in chunks
	{
		byte[] bytesarr = XMLData.getBytes(m_encoding);
		int size = bytesarr.length;
		// Example: 1200 bytes gives iterations 2 and remainder 176, so full chunks go out at
		// offsets 0 and 512, then 176 bytes at offset 1024. A size that is a multiple of 512 ends
		// with a zero-length write.
		int iterations = size/CHUNK_SIZE;
		int remainder = size%CHUNK_SIZE;

		m_xmlOutputStream.writeInt( bytesarr.length);
		for(int cntr=0; cntr < iterations; cntr ++)
		{
			m_xmlOutputStream.write(bytesarr,(cntr*CHUNK_SIZE),CHUNK_SIZE);
		}
		m_xmlOutputStream.write(bytesarr,(iterations*CHUNK_SIZE),remainder);
		// The flush is needed because the output is buffered; without it, the reply awaited in
		// sendXML could depend on bytes that were never sent.
		m_xmlOutputStream.flush();
		bytesarr = null;
	}

    /**
     * Loads a properties file from the given path and returns null instead of throwing on any
     * failure, so callers must check the result.
     */
    public Properties getPropData(String strPath)
	{
		Properties pros = new Properties();
		File files ;
		FileInputStream fis = null;
		try
		{
		  files = new File(strPath);
		   fis = new FileInputStream(files);
		   pros.load(fis);
		   fis.close();
		   return pros;
		}
		catch (FileNotFoundException ex)
		{
			hookLogger.error("FileNotFoundException occured : " + ex + " : " +ex.getMessage()+" : -"+strPath+"-");
			ex.printStackTrace();
			return null;
		}
		catch (Exception ex)
		{
			hookLogger.error("Some Exception occured : " + ex + " : " +ex.getMessage()+" : "+strPath);
			ex.printStackTrace();
			return null;

		}
		finally
		{
			if(fis != null)
			{
				try
				{
					// This close runs on every path, including the ones that returned null before
					// the explicit close in the try was reached.
					fis.close();
				}
				catch(IOException ioe)
				{
				}
			}
		}



	}

}
