/*
 * Formats the first bytes of a file as lowercase two-digit hex values for display. getHexView
 * reads a single 8-byte block, so shorter files give fewer values and an empty file gives an empty
 * string. The convert and zerosAsString helpers build a dash-padded hex label for a number.
 */
package com.garlevel.verifyData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Hexview
{

	    public Hexview(){}

	    // returns the first 8 bytes of the file as space-separated hex values
	    public static String getHexView(String path)
	    {
	        StringBuffer sb = new StringBuffer();
	        try
	        {
	            FileInputStream fis = new FileInputStream(new File(path));
	            int len = 0;
	            byte bufferbytes[] = new byte[8];
	            int counter = 0;
	            int interval = 0;
	            // One read may return fewer than 8 bytes; only len bytes are formatted.
	            if((len = fis.read(bufferbytes, 0, 8)) != -1)
	            {
	                for(int index = 0; index < len; index++)
	                {
	                    // Masking with 0xff maps a signed byte to 0 to 255, so byte -1 becomes 255
	                    // and prints as ff.
	                    int temp = Integer.parseInt(Byte.toString(bufferbytes[index])) & 0xff;
	                    String hexValue = null;
	                    // Values below 16 get a leading zero so every byte is two digits, for
	                    // example 10 becomes 0a.
	                    if(temp < 16)
	                        hexValue = new StringBuffer().append("0").append(Integer.toHexString(temp)).toString();
	                    else
	                        hexValue = Integer.toHexString(temp);
	                    sb.append(new StringBuffer().append(hexValue).append(" ").toString());
	                }
	                sb.append("\r\n");
	                fis.close();
	                interval = counter + 8;
	            } else
	            {
	                fis.close();
	            }
	        }
	        catch(FileNotFoundException fnfe)
	        {
	            // On an error the stack trace is printed and whatever was built so far is
	            // returned.
	            fnfe.printStackTrace();
	        }
	        catch(IOException e)
	        {
	            e.printStackTrace();
	        }
	        return sb.toString();
	    }

	    private static String convert(int dec)
	    {
	        String hexCode = null;
	        String decToHex = Integer.toHexString(dec);
	        // For 255 this gives "ff" with four leading dashes, "----ff".
	        hexCode = zerosAsString(dec) + decToHex;
	        return hexCode;
	    }

	    // padding of "-" characters up to a width of 6 hex digits
	    private static String zerosAsString(int dec)
	    {
	        String hexCode = "";
	        String bla = new StringBuffer().append("").append(Integer.toHexString(dec)).toString();
	        String zeros = new String(bla);
	        int zerosNo = zeros.length();
	        int stringLength = 6;
	        // A number wider than 6 hex digits makes this negative, so no dashes are added.
	        int hiddenZeros = stringLength - zerosNo;
	        for(int x = 0; x < hiddenZeros; x++)
	            hexCode = new StringBuffer().append(hexCode).append("-").toString();

	        return hexCode;
	    }
	}
