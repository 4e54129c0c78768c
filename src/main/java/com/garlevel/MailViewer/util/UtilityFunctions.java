/*
 * Static string helpers that replace every occurrence of a substring and map a MIME content type
 * to a document file extension.
 */
package com.garlevel.MailViewer.util;

public class UtilityFunctions {

    /************************************************************************
    * returns a new String with the replacement in place of original.
    ******************************************************************************/
    public static String replaceString (String string, String original, String replace)
    {
        int pos = 0;
        do {
            pos = string.indexOf (original, pos);
            if (pos == -1) break;

            String s1, s2;

            s1 = string.substring (0, pos);
            s2 = string.substring (pos + original.length());
            string = s1 + replace + s2;

            // Resuming after the inserted text keeps a replacement containing the original from
            // being rescanned, so replacing "a" with "aa" turns "aa" into "aaaa".
            pos += replace.length ();

        } while (true);

        return string;
    }

    public static String getDocExtForContentType (String sContentType){
        if(sContentType == null) return null;

        if(sContentType.equalsIgnoreCase("message/rfc822")) return "nmsg";
        if(sContentType.equalsIgnoreCase("text/html")) return "htm";
        if(sContentType.equalsIgnoreCase("text/plain")) return "txt";
        // Null input and any unlisted type yield null, and matching ignores case.
        return null;
    }

}
