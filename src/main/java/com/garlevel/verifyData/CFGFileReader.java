/*
 * Extracts the text between <TAG> and </TAG> markers from one string held for the object's
 * lifetime. The constructor keeps the original text and an upper-cased copy. Every lookup finds
 * tags in the copy and cuts the value from the original at the same offsets. getFirstValueOf
 * records where its opening tag was found, and getNextValueOf reads and advances that position, so
 * repeated occurrences are walked by calling first and then next until next returns null.
 */
package com.garlevel.verifyData;

public class CFGFileReader
{

    private String ParseString;
    private String CopyString;
    /**
     * Start offset of the opening tag last found by getFirstValueOf or getNextValueOf. It is zero
     * until one of them runs and -1 after a failed search.
     */
    private int IndexOfPrevSrch;

    public CFGFileReader(String value)
    {
        ParseString = null;
        CopyString = null;
        CopyString = new String(value);
        // tags are matched case-insensitively against an upper-cased copy
        ParseString = CopyString.toUpperCase();
    }

    public String getValueOf(String value)
    {
        try
        {
            String srchstr = value.toUpperCase();
            int i = ParseString.indexOf(new StringBuffer().append("<").append(srchstr).append(">").toString());
            if(i == -1)
            {
                return "";
            }
            String teststr = new String(new StringBuffer().append("<").append(srchstr).append(">").toString());
            // For tag "name", "<NAME>" has length 6, so an opening tag at offset 10 puts the
            // value's start at 16.
            int index = i + teststr.length();
            // The closing tag is searched from the start of the text, so the first </TAG> anywhere
            // ends the value.
            int j = ParseString.indexOf(new StringBuffer().append("</").append(srchstr).append(">").toString());
            // Offsets found in the upper-cased copy are applied to the original text, so the
            // returned value keeps its case. A missing opening tag yields an empty string; a
            // missing closing tag makes substring throw, which also yields an empty string.
            String value1 = new String(CopyString.substring(index, j));
            return value1;
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public String getFirstValueOf(String value)
    {
        try
        {
            String srchstr = value.toUpperCase();
            // Storing the position here is what lets a following getNextValueOf resume after this
            // occurrence.
            IndexOfPrevSrch = (ParseString.indexOf(new String(new StringBuffer().append("<").append(srchstr).append(">").toString())));
            if(IndexOfPrevSrch == -1)
            {
                return "";
            }
            String teststr = new String(new StringBuffer().append("<").append(srchstr).append(">").toString());
            int index = IndexOfPrevSrch + teststr.length();
            // As in getValueOf, the closing tag is the first one in the whole text, not the one
            // after this opening tag.
            int j = ParseString.indexOf(new StringBuffer().append("</").append(srchstr).append(">").toString());
            String value1 = new String(CopyString.substring(index, j));
            return value1;
        }
        catch(Exception e)
        {
            return "";
        }
    }

    // continues searching after the position found by the previous first/next call
    public String getNextValueOf(String value)
    {
        try
        {
            String srchstr = value.toUpperCase();
            String teststr = new String(new StringBuffer().append("<").append(srchstr).append(">").toString());
            // Skipping past the previous opening tag keeps the same occurrence from matching
            // again; a previous tag at 10 with "<ITEM>" resumes the search at 16.
            int SrchFrom = IndexOfPrevSrch + teststr.length();
            String s5 = new String(new StringBuffer().append("<").append(srchstr).append(">").toString());
            IndexOfPrevSrch = ParseString.indexOf(s5, SrchFrom);
            if(IndexOfPrevSrch == -1)
            {
                // Null signals that no further occurrence exists, unlike the empty string returned
                // when extraction throws.
                return null;
            } else
            {
                String teststr1 = new String(new StringBuffer().append("<").append(srchstr).append(">").toString());
                int index = IndexOfPrevSrch + teststr1.length();
                String s6 = new String(new StringBuffer().append("</").append(srchstr).append(">").toString());
                // Searching from the current opening tag pairs each value with the nearest closing
                // tag after it.
                int j = ParseString.indexOf(s6, IndexOfPrevSrch);
                String value1 = new String(CopyString.substring(index, j));
                return value1;
            }
        }
        catch(Exception e)
        {
            return "";
        }
    }

    public String getServiceName()
    {
        try
        {
            String teststr = new String("<ADMINOPTION>");
            // Returns the value between the first ADMINOPTION tags, with any failed substring
            // caught as an empty string.
            int index = ParseString.indexOf("<ADMINOPTION>");
            int i = index + teststr.length();
            int j = ParseString.indexOf("</ADMINOPTION>");
            String value1 = new String(CopyString.substring(i, j));
            return value1;
        }
        catch(Exception e)
        {
            return "";
        }
    }
}
