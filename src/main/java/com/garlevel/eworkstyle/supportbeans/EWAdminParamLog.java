/*
 * Writes one line to the "adminparamlog" logger that lists the request's servlet path and its
 * parameters. Any parameter whose name contains PASS, in any case, is left out.
 */
package com.garlevel.eworkstyle.supportbeans;

import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EWAdminParamLog
{
	 private static final Logger pmLog = EWLogger.getLogger("adminparamlog");

	
	public EWAdminParamLog()
	{
		
	}
	
	/**
	 * Returns 1 when the line was written and 0 when the logger is not enabled for the level. A
	 * level name that log4j does not recognise becomes Level.OFF.
	 */
	public static int log(ServletRequest request, String strLevel)
	{
		String temp;
		
		HttpServletRequest hRequest = (HttpServletRequest) request;
		Level level = Level.toLevel(strLevel, Level.OFF);
		StringBuffer strLogMsg = new StringBuffer(40);
		
		if( pmLog.isEnabledFor(level))
		{
			strLogMsg.append(hRequest.getServletPath());
			strLogMsg.append(" - ");
		
			for(Enumeration strNameEnum = request.getParameterNames(); strNameEnum.hasMoreElements() ; )
			{
				temp = strNameEnum.nextElement(). toString();
				if( temp.toUpperCase().indexOf("PASS") == -1 )
				{
					strLogMsg.append(temp);
					strLogMsg.append(" = ");
					// Only the first value of a repeated parameter is logged. Every entry ends
					// with ", ", so the line ends in a trailing comma.
					strLogMsg.append(request.getParameter(temp));					
					strLogMsg.append(", ");
				}
			} 
			pmLog.log(level, strLogMsg.toString());
			return 1;
		}
		else
			return 0;		
	}
}
