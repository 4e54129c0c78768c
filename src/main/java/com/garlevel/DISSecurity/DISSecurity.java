/*
 * Wraps Cryptography.encrypt128 and decrypt128 so they can be used on Strings. Each method turns
 * the string into bytes through the ISO-8859-1 charset ("8859_1"), streams them through the cipher
 * into an in-memory buffer, and turns the result back into a String with the same charset, so
 * every byte value survives as exactly one char. decode takes what encode produced. Both methods
 * return an empty string when something fails.
 */
package com.garlevel.DISSecurity;

import com.garlevel.security.Cryptography;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class DISSecurity
{
    /**
     * A null data fails at data.length(), and the outer catch turns that into an empty string. A
     * failure inside encrypt128 is only printed, so the method goes on and returns whatever bytes
     * were written before it, possibly none.
     */
    public static String encode ( String data )
    {
        byte byBinSrc [] = null;
        byte []  bytesKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        ByteArrayInputStream bytesSrc = null;
        ByteArrayOutputStream bytesDest = null;
        
        try
        {
            int size = data.length();
            byBinSrc = data.getBytes("8859_1");
        
            bytesSrc = new ByteArrayInputStream( byBinSrc );
            bytesDest = new ByteArrayOutputStream() ;
            try
            {
                Cryptography.encrypt128( bytesSrc, bytesDest, bytesKey );
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            byte byBinDest[] = bytesDest.toByteArray();
            bytesDest.close();
            bytesSrc.close();
           
            return new String ( byBinDest, "8859_1");
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return "";
        }
    }
    public static String decode ( String data ) 
    {
        byte [] bytesKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        ByteArrayInputStream bytesSrc = null;
        ByteArrayOutputStream bytesDest = null;
        try
        {
            // Uses the same charset as encode, so each char of encode's output maps back to
            // exactly the byte it came from.
            byte byBinSrc [] = data.getBytes( "8859_1");
            bytesSrc = new ByteArrayInputStream( byBinSrc );
            bytesDest = new ByteArrayOutputStream();
            Cryptography.decrypt128( bytesSrc, bytesDest, bytesKey );
            byte byBinDest[] = bytesDest.toByteArray();
            bytesDest.close();
            bytesSrc.close();
            
            return new String ( byBinDest, "8859_1" );
        }
        catch(Exception e)
        {
        	return "";
        }
    }
}
