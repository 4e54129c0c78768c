/*
 * Sends and receives strings over a pair of data streams, each framed as a 4-byte big-endian
 * length followed by that many encoded bytes. readObject reverses writeObject. Both sides use the
 * encoding given to the constructor, or UTF-8 by default. writeObject does not flush, so callers
 * must call flush to push the data out.
 */
package com.garlevel.thumbnailmanager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

public class EWInputOutputStream
{
    private DataInputStream oIn;
    private DataOutputStream oOut;
    private String strEnc;
    public boolean interrupted;

    public EWInputOutputStream(DataInputStream oIn, DataOutputStream oOut)
    {
        interrupted = false;
        this.oIn = oIn;
        this.oOut = oOut;
        this.strEnc = "UTF-8";
    }

    public EWInputOutputStream(DataInputStream oIn, DataOutputStream oOut, String strEnc)
    {
        interrupted = false;
        this.oIn = oIn;
        this.oOut = oOut;
        this.strEnc = strEnc;
    }

    public String readObject() throws IOException
    {
        String strData = "";
        try
        {
            // readInt reads 4 bytes big-endian; for example, bytes 0,0,1,0 give 256.
            int iSize = oIn.readInt();
            if (iSize < 0)
            {
                throw new IOException("Invalid data length: " + iSize);
            }
            // The starting capacity is limited to 8192, so a large declared size does not allocate
            // its whole buffer up front. The loop then reads in chunks of up to 8192 bytes and
            // handles short reads: 20000 bytes take at least three reads, ending with the
            // remaining 3616.
            ByteArrayOutputStream oData = new ByteArrayOutputStream(Math.min(iSize, 8192));
            byte ab[] = new byte[8192];
            int iRemaining = iSize;
            while (iRemaining > 0)
            {
                int iRead = oIn.read(ab, 0, Math.min(ab.length, iRemaining));
                if (iRead < 0)
                {
                    throw new EOFException();
                }
                oData.write(ab, 0, iRead);
                iRemaining -= iRead;
            }
            // If strEnc names an unsupported charset, this throws UnsupportedEncodingException,
            // which is an IOException.
            strData = new String(oData.toByteArray(), strEnc);
        }
        catch(EOFException e)
        {
            throw e;
        }
        catch(InterruptedIOException e)
        {
            // The flag is set before the exception is rethrown, and nothing in this class resets
            // it.
            interrupted = true;
            throw e;
        }
        catch(IOException e)
        {
            throw e;
        }
        return strData;
    }

    public void writeObject(String strData) throws IOException
    {
        try
        {
            byte ab[] = new byte[strData.length()];
            byte byteData[] = null;
            try
            {
                // If strEnc cannot be used, the code falls back to the platform default charset.
                byteData = strData.getBytes(strEnc);
            }
            catch(Exception e)
            {
                byteData = strData.getBytes();
            }
            // The prefix is the encoded byte count, so in UTF-8 "é" counts as 2.
            oOut.writeInt(byteData.length);
            oOut.write(byteData, 0, byteData.length);
        }
        catch(IOException e)
        {
            throw e;
        }
    }

    public void flush() throws IOException
    {
        try
        {
            oOut.flush();
        }
        catch(IOException e)
        {
            throw e;
        }
    }
}
