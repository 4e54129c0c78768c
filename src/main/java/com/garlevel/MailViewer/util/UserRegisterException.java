/*
 * Registration error that keeps its message so a numeric code can be read from text of the form
 * "ERROR:<number>:...", with 0 when none can be found.
 */
package com.garlevel.MailViewer.util;

public class UserRegisterException extends Exception
{
   String errorMsg = null;
    
    public UserRegisterException(String errMsg)
    {
        super(errMsg);
        errorMsg = errMsg;
    }
    
    public int getErrorNumber()
    {
        int colonFirstIndex;
        int colonSecIndex;
        String errorNo = "";
        
        try
        {
            colonFirstIndex = errorMsg.indexOf("ERROR:");
            if(colonFirstIndex == -1)
                return 0;
            
            // The number starts six characters after "ERROR:". For example, "x ERROR:42: bad"
            // gives "42", and with no closing colon the rest of the message is parsed.
            colonSecIndex = errorMsg.indexOf(":",colonFirstIndex+7);
            
            if((colonSecIndex == -1) && ((colonFirstIndex+6) < errorMsg.length()))
                errorNo = errorMsg.substring(colonFirstIndex+6);
            else
                errorNo = errorMsg.substring(colonFirstIndex+6,colonSecIndex);
            
            return Integer.parseInt(errorNo);
            
        }
        catch (NumberFormatException numExp)
        {
            return 0;
        }
        catch (StringIndexOutOfBoundsException indexExp)
        {
            return 0;
        }
    }
   
}
