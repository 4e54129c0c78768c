package com.garlevel.MailViewer.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads key=value entries from the [Section] blocks of a text configuration file.
 */
public class ReadCfgFile
{
    /****************************************************************************
    *purpose: read a particular configuration entry from a file
    *parameters:
    *       sEntry: Which section to read. It will be in the same format
    *               as it appears in the Conf file to be read.
    *       sValue: What values to read
    *       sBuffer: Stringbuffer to store the value of the field read.
    *       sCfgFile: Name of file.
    *returns: -1: in case of error  n: length of sBuffer after the value is appended
    *****************************************************************************
    */
    public static int readCfgEntry(String sEntry,String sValue,StringBuffer sBuffer,String sCfgFile)
    {
        RandomAccessFile in = null;
        int i = 0;
        long len = 0,lPos = 0;
        String strTemp = null;
        
        try 
        {
            in = new RandomAccessFile(sCfgFile, "r");
            len = in.length();
            
            lPos = in.getFilePointer();
            // Section lines are compared after trimming and are case-sensitive. Only the first
            // line that matches the section is searched.
            while(lPos != len)
            {
                strTemp = in.readLine();
                strTemp = strTemp.trim();
                if(sEntry.equals(strTemp))
                {
                    while(true)
                    {
                        strTemp = in.readLine();
                        // end of file reached inside the section
                        if(strTemp == null)
                            break;
                        strTemp = strTemp.trim();
                        
                        // The next section header ends the search, so a key is only found inside
                        // its own section.
                        if(strTemp.trim().startsWith("[",0))
                            break;
                        if(lPos == len)
                            break;
                        
                        i = strTemp.indexOf("=",0);
                        if(i != -1)
                        {
                            // Key names match case-insensitively. The value is everything after
                            // the first "=", trimmed, e.g. "Url = a=b" gives "a=b".
                            if(strTemp.substring(0,i).trim().equalsIgnoreCase(sValue))
                            {
                                sBuffer.append(strTemp.substring(i+1).trim()) ;
                                in.close();
                                // The returned length includes whatever the buffer held before. An
                                // empty value with an empty buffer returns 0, which callers treat
                                // as missing.
                                return sBuffer.length();
                            }
                        }
                        lPos = in.getFilePointer();
                    }   //while(true) ends here.
                    in.close();
                    // Reaching this point means the section exists but the key does not; a missing
                    // file or an I/O error also returns -1.
                    return -1;
                }
                lPos = in.getFilePointer();
            }   //while(lPos != len) ends here.
            in.close();
        }catch (IOException ioExp){
            return -1;
        }
        return -1;
    }
}
