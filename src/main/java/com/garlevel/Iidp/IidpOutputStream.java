package com.garlevel.Iidp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Support for IIDP as a DataOutputStream.
 */
public class IidpOutputStream extends DataOutputStream
{
    /**
     * Constructor gets the OutputStream.
     */
    public IidpOutputStream(OutputStream out)
    {
        super(out);
    }

    /**
     * Outputs the header.
     */
    public void writeHeader(String header) throws IOException
    {
        writeBytes(header);
        flush();
    }

    /**
     * Shortcut to write() for contents.
     */
    public void writeContent(byte[] b) throws IOException
    {
        write(b, 0, b.length);
        flush();
    }

    /**
     * Shortcut to write() for contents with the specified length.
     */
    public void writeContent(byte[] b, int len) throws IOException
    {
        write(b, 0, len);
        flush();
    }

    /**
     * Shortcut to write() with a specified offset and length.
     */
    public void writeContent(byte[] b, int off, int len) throws IOException
    {
        write(b, off, len);
        flush();
    }
}
