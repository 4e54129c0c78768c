/*
 * Opens a TCP socket in the constructor and uses it for one request and reply exchange with a
 * document server. getDocumentFromPS builds an XML request with generateXml and sends it behind an
 * 8-digit ASCII length from getLenByteArr. It then reads an 8-digit length header from the same
 * socket and copies that many reply bytes into the caller's stream. Nothing in this class closes
 * the socket.
 */
package com.garlevel.thumbnailmanager;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class EWClientSocket
{
    Socket sock = null;

    /**
     * The Socket constructor connects at once, so an unreachable host or port fails here with
     * IOException.
     */
    public EWClientSocket(InetAddress inetAddress, int port) throws IOException
    {
        sock = new Socket(inetAddress, port);
    }

    public InputStream getInputStream() throws IOException
    {
        return sock.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return sock.getOutputStream();
    }

    /**
     * Each value is inserted between its tags exactly as given, and a null argument appears as the
     * text "null".
     */
    private String generateXml(String strDocId, String strSiteId, String strVolumeId, String strPullPrintFlag, String strCabinetName, String strDocumentName,
                                      String strPageNo, String strJTSDocId, String strJTSCabinetName, String strPercentage)
    {
        String strXml = "<Xml Version=\"1.0\">";
                    strXml = strXml + "<GETHTMLWITHIMAGEREF><DOCID>" + strDocId + "</DOCID>";
                    strXml  = strXml  + "<SITEID>" + strSiteId + "</SITEID>";
                    strXml = strXml + "<VOLUMEID>" + strVolumeId + "</VOLUMEID>";
                    strXml = strXml + "<PULLPRINTFLAG>" + strPullPrintFlag + "</PULLPRINTFLAG>";
                    strXml = strXml + "<CABINETNAME>" + strCabinetName + "</CABINETNAME>";
                    strXml = strXml + "<DOCUMENTNAME>" + strDocumentName + "</DOCUMENTNAME>";
                    strXml = strXml + "<PAGENO>" + strPageNo + "</PAGENO>";
                    strXml = strXml + "<JTSDOCID>" + strJTSDocId + "</JTSDOCID>";
                    strXml = strXml + "<JTSCABINETNAME>" + strJTSCabinetName + "</JTSCABINETNAME>";
                    strXml = strXml + "<PERCENTAGE>" + strPercentage + "</PERCENTAGE>";
                    strXml = strXml + "</GETHTMLWITHIMAGEREF>";

        return strXml;
    }

    public void getDocumentFromPS(OutputStream outputStream, String strDocId, String strSiteId, String strVolumeId, String strPullPrintFlag, String strCabinetName, String strDocumentName,
                                      String strPageNo, String strJTSDocId, String strJTSCabinetName, String strPercentage)

        throws IOException
    {
        String strXml = generateXml(strDocId, strSiteId, strVolumeId, strPullPrintFlag, strCabinetName, strDocumentName,
                                                strPageNo, strJTSDocId, strJTSCabinetName, strPercentage);
        // getBytes() uses the platform default charset, and the header counts bytes, not
        // characters.
        byte[] xmlBytes = strXml.getBytes();
        // For example, a 137-byte request is sent as the ASCII text "00000137" followed by the XML
        // bytes.
        byte[] byteLen = getLenByteArr(xmlBytes.length).getBytes();
        OutputStream out = getOutputStream();
        out.write(byteLen);
        out.write(xmlBytes);
        out.flush();

        InputStream in = getInputStream();
        long len = 0;
        try
        {
            // The reply starts with an 8-digit length header
            byte lenByte[] = new byte[8];
            for(int i = 0; i < lenByte.length; i++)
            {
                int hb = in.read();
                if (hb < 0)
                    throw new EOFException();
                lenByte[i] = (byte)hb;
            }

            String strLen = new String(lenByte);
            // Parses the header as a decimal number, so "00000137" gives 137. A header that is not
            // numeric throws NumberFormatException, which none of the IOException handlers below
            // catch.
            len = new Long(strLen).longValue();
            // A length of zero or less writes nothing and returns normally.
            if (len > 0)
                for(int i = 0; (long)i < len; i++)
                {
                    // Bytes reach outputStream as they arrive, so if EOF comes partway through,
                    // the bytes read so far are already written.
                    int db = in.read();
                    if (db < 0)
                        throw new EOFException();
                    outputStream.write(db);
                }

        }
        catch(EOFException e)
        {
            // The more specific EOFException and InterruptedIOException handlers must come before
            // IOException, their supertype. All three print the trace and rethrow the same
            // exception.
            e.printStackTrace();
            throw e;
        }
        catch(InterruptedIOException e)
        {
            e.printStackTrace();
            throw e;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    // Left-pads the length with zeros to 8 digits
    public String getLenByteArr(long length)
    {
        // A length with more than 8 digits gets no padding and is not cut short: 123456789 stays
        // "123456789", nine characters long.
        String final_len = "";
        String str_len = String.valueOf(length);
        int len = 8 - str_len.length();
        for(int i = 0; i < len; i++)
        {
            final_len = final_len + "0";
        }

        final_len = final_len + str_len;
        return final_len;
    }
}
