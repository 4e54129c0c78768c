package com.garlevel.Iidp;

import java.util.StringTokenizer;

/**
 * IIDP version independent methods and constants.
 */
public class IidpProtocol
{
    /**
     * A list of the recognised methods in the IIDP Protocol.
     */
    String iidpMethods[] =
    {
        "GET", "POST"
    };

    /**
     * A list of the recognised commands in the IIDP Protocol.
     */
    String iidpCommands[] =
    {
        "AUTHENTICATION",
        "DOCUMENT",
        "LOGOUT",
        "SEARCH",
        "FOLDERLIST",
        "SHAREDFOLDERLIST",
        "USERLIST"
    };

    /**
     * Default constructor.
     */
    public IidpProtocol()
    {
    }

    /**
     * Extract the value from an IIDP header.
     * If vname is found but has no value, a zero-length String is returned.
     * If vname is not found null is returned.
     */
    public String getValue(String iidp, String vname, String separator)
    {
        String key = null;
        int klen = 0;
        int end = 0;
        int start = 0;
        String retval = null;

        key = (new StringBuffer()).append(vname).append(separator).toString();
        key = key.toUpperCase();
        klen = key.length();

        try
        {
            start = iidp.toUpperCase().indexOf(key);
            if (start == -1)
            {
                return null;
            }

            end = iidp.indexOf('\n', start);
            if (end == -1)
            {
                return null;
            } 

            return iidp.substring(start + klen, end).trim();
        }
        catch (NullPointerException npe)
        { 
            return null;
        }
        catch (IndexOutOfBoundsException ioobe)
        {
            return null;
        }
    }

    /**
     * Extract the value from an IIDP header using the default
     * separator (the colon mark, :).
     * If vname is found but has no value, a zero-length String is returned.
     * If vname is not found null is returned.
     */
    public String getValue(String iidp, String vname)
    {
        return getValue(iidp, vname, ":"); 
    }

    /**
     * Gets the Method from the first line.
     */
    public String getMethod(String iidp)
    {
        StringTokenizer flines = null;
        StringTokenizer fline = null;
        String method = null;

        flines = new StringTokenizer(iidp, "\n");
        if (flines.hasMoreTokens() == true)
        {
            fline = new StringTokenizer(flines.nextToken(), " ");
            if (fline.hasMoreTokens() == true)
            {
                method = fline.nextToken().trim().toUpperCase();
            }
        }
        return method;
    }

    /**
     * Gets the IIDP command from the first line.
     */
    public String getIidpCommand(String iidp)
    {
        StringTokenizer flines = null;
        StringTokenizer fline = null;
        String cmd = null;

        flines = new StringTokenizer(iidp, "\n");
        if (flines.hasMoreTokens() == true)
        {
            fline = new StringTokenizer(flines.nextToken(), " ");
            if (fline.hasMoreTokens() == true)
            {
                fline.nextToken();
            }
            if (fline.hasMoreTokens() == true)
            {
                cmd = fline.nextToken().trim().toUpperCase();
            }
        }
        return cmd;
    }    

    /**
     * Convenience method to get the IIDP Username. See getValue.
     */
    public String getUsername(String iidp)
    {
        return getValue(iidp, "Username");
    }

    /**
     * Convenience method to get the IIDP Password. See getValue.
     */
    public String getPassword(String iidp)
    {
        return getValue(iidp, "Password");
    }

    /**
     * Convenience method to get the IIDP Content Length. See getValue.
     */
    public int getContentLength(String iidp)
    {
        String len = null;
        int retval = 0;

        len = getValue(iidp, "Content-Length");
        if (len == null)
        {
            return 0;
        }
        else
        {
            try
            {
                retval = Integer.parseInt(len);
            }
            catch (NumberFormatException nfe)
            {
                retval = 0;
            }
            return retval;
        }
    }

    /**
     * Convenience method to get the IIDP MyID. See getValue.
     */
    public String getMyID(String iidp)
    {
        return getValue(iidp, "MyID");
    }

    /**
     * Convenience method to get the IIDP PeerID. See getValue.
     */
    public String getPeerID(String iidp)
    {
        return getValue(iidp, "PeerID");
    }

    /**
     * Predicate to see if a string from the GET line is an IIDP Method.
     */
    public boolean isMethod(String test)
    {
        int len = iidpMethods.length;
        for (int i = 0; i < len; i++)
        {
            if (iidpMethods[i].equalsIgnoreCase(test))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Predicate to see if a string from the GET line is recognised
     * as an IIDP command.
     * The handler will have to do command-specific tests itself.
     */
    public boolean isCommand(String test)
    {
        int clen = iidpCommands.length;
        for (int i = 0; i < clen; i++)
        {
            if (iidpCommands[i].equalsIgnoreCase(test))
            {
                return true;
            }
        }
        return false;
    } 

    /**
     * Get the IIDP Error Code.
     */
    public int getErrorCode(String hdr)
    {
        String http = null;
        String code = null;
        StringTokenizer stok = null;
        int retval = 0;

        http = getValue(hdr, "IIDP/1.0", " ");
        if (http == null)
        {
            return 0;
        }
        stok = new StringTokenizer(http, " ");
        try
        {
            if (stok.hasMoreTokens() == false)
            {
                return 0;
            }
            code = stok.nextToken();
            retval = Integer.parseInt(code);
        }
        catch (NumberFormatException nfe)
        {
            return 0;
        }

        return retval;
    }

    /**
     * Get the IIDP Error Message.
     */
    public String getErrorMessage(String hdr)
    {
        return getValue(hdr, "ERROR");
    }
}
