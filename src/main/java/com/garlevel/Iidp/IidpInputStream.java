package com.garlevel.Iidp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Support for IIDP as a DataInputStream.
 */
public class IidpInputStream extends DataInputStream
{
    /**
     * Constructor gets the InputStream.
     */
    public IidpInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * Reads the header lines up to and including the first empty line.
     */
    public String readHeader() throws IOException
    {
        String line = null;
        StringBuffer header = new StringBuffer();

        do 
        {
            line = readLine();
            if (line == null)
                throw new EOFException();
            header.append(line);
            header.append("\n");
        } 
        while (line.length() != 0);

        return header.toString();
    }

    /**
     * Shortcut to read() for contents.
     */
    public int readContent(byte[] b) throws IOException
    {
        return read(b);
    }

    /**
     * Shortcut to read() with a specified length.
     */
    public int readContent(byte[] b, int len) throws IOException
    {
        return read(b, 0, len);
    }
    
    /**
     * Shortcut to read() with a specified offset and length.
     */
    public int readContent(byte[] b, int off, int len) throws IOException
    {
        return read(b, off, len);
    }
}
