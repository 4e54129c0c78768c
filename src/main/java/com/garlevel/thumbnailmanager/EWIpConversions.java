/*
 * Connects to the thumbnail service at construction, using host and port from the [GENERAL] INI
 * section and a 60 s read timeout. getThumbnail sends an image as a 4-byte big-endian length plus
 * its bytes, then copies the length-prefixed reply into the caller's stream. The socket is closed
 * afterwards, so each instance handles one exchange.
 */
package com.garlevel.thumbnailmanager;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

/*created to get the thumbnail from the server port*/
public class EWIpConversions {

	Socket sock = null;
	public EWIpConversions()throws IOException{
		
			String host = EWUtility.getIniValue("[GENERAL]", "thumbnailservicehost");
			// A missing or non-numeric port makes parseInt throw NumberFormatException out of the
			// constructor.
			int port = Integer.parseInt(EWUtility.getIniValue("[GENERAL]", "thumbnailserviceport"));
			
			
			sock =   new Socket(host,port);
			sock.setSoTimeout(60 * 1000);//For timeout of 60 sec in case of connections are not made properly.
	}
	
	public InputStream getInputStream()throws IOException {
		return sock.getInputStream();
	}
	
	public OutputStream getOutputStream()throws IOException {
		return sock.getOutputStream();
	}
	
	//converts a 4 byte big-endian array to an int
	public int getInt(byte[] b) {
		// Masking each byte with 0xff stops negative bytes from sign-extending; for example,
		// {0,0,1,0} gives 256.
		return (((b[0] & 0xff) << 8 | b[1] & 0xff) << 8 | b[2] & 0xff) << 8 | b[3] & 0xff;
	}
	
	//converts the int to byte array
	public byte[] writeInt(int v) {
		// Inverse of getInt: for example, 256 becomes {0,0,1,0}.
		byte[] b = new byte[4];
		b[0] = (byte) (v >>> 24);
		b[1] = (byte) (v >>> 16);
		b[2] = (byte) (v >>> 8);
		b[3] = (byte) v;
		return b;
	}
	
	public void getThumbnail(byte buffer[], OutputStream ost) throws IOException ,Exception {
		byte obuffer[];
		int iImageLen=0; //intially Image length is intialised with zero.
		int streamSize=4096; //Stream size would be 4096 defaultly
		obuffer  = buffer;
		iImageLen = obuffer.length;
		int count;
		OutputStream oStream = getOutputStream();
		InputStream iStream = getInputStream();
		try
		{
		oStream.write(writeInt(iImageLen));
		oStream.flush();
		// For example, 10000 bytes go out as two full 4096-byte chunks, then 1808 bytes.
		count=iImageLen / streamSize;
		int remainder = iImageLen % streamSize;
		for (int j = 0; j < count; j++) {
			oStream.write(obuffer, j * streamSize, streamSize);
			oStream.flush();
		}
		if (remainder > 0 ) {
			oStream.write(obuffer, count * streamSize, remainder);
		}
		oStream.flush();
		byte imageBuffer[] = new byte[4096];
		int len = 0;
			byte bLenght[] = new byte[4];
			for (int ai = 0; ai < bLenght.length; ai++) 
			{
				int bRead = iStream.read();
				if(bRead < 0)
				{
					throw new EOFException("Stream ended before image length was received");
				}
				bLenght[ai] = (byte) bRead;
			}
			int streamLenght = getInt(bLenght);
			int tLen = 0;
			// A reply length of zero or less raises Exception("Image Format not supported").
			if(streamLenght > 0)
			{
				while (tLen < streamLenght) 
				{
					len = iStream.read(imageBuffer);
					if(len < 0)
					{
						throw new EOFException("Stream ended before image was complete");
					}
					// Trims the final read to the bytes still owed, so nothing past the declared
					// length is written to ost.
					if((len >= (streamLenght-tLen)) && ((streamLenght-tLen) <imageBuffer.length))
					{
						len = streamLenght-tLen;
					}
					
					ost.write(imageBuffer, 0, len);					
					tLen += len;
				}
			}
			else
			{
				throw new Exception("Image Format not supported");
			}
		}catch(EOFException exception){
			throw exception;
		}catch(InterruptedIOException exception){
			throw exception;
		}catch(IOException exception){
			throw exception;
		}finally{
			// Closing the streams and the socket here, with close errors ignored, is why an
			// instance cannot be reused.
			try{
				iStream.close();
				oStream.close();
				sock.close();	
			}catch(Exception e){}
		}
	}
}
