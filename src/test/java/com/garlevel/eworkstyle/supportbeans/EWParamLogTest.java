/*
 * Sends a fake request, built as a dynamic proxy that answers only three methods, through
 * EWParamLog and EWAdminParamLog. A capturing appender on both loggers records level, logger name
 * and message. log returns the number of lines written, so filtering by level shows as 0. The
 * expected lines keep the parameter order and leave out UserPassword.
 */
package com.garlevel.eworkstyle.supportbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class EWParamLogTest
{
	@Test
	void aPageRequestIsLoggedWithoutItsPasswords()
	{
		// Insertion order fixes the order of parameters in the logged line.
		Map<String, String> parameters = new LinkedHashMap<>(Map.of("UserName", "jdoe"));
		parameters.put("UserPassword", "secret");
		parameters.put("Folder", "7");
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {HttpServletRequest.class}, (proxy, method, args) -> switch(method.getName())
				{
					case "getServletPath" -> "/login.jsp";
					case "getParameterNames" -> Collections.enumeration(parameters.keySet());
					case "getParameter" -> parameters.get(args[0]);
					default -> null;
				});
		List<String> logged = new ArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				logged.add(event.getLevel() + " " + event.getLoggerName() + " " + event.getMessage());
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		EWLogger.getLogger("paramlog").addAppender(appender);
		EWLogger.getLogger("adminparamlog").addAppender(appender);
		// At INFO, the WARN call writes one line and the DEBUG call writes none.
		EWLogger.getLogger("paramlog").setLevel(Level.INFO);

		assertEquals(1, EWParamLog.log(request, "WARN"));
		assertEquals(0, EWParamLog.log(request, "DEBUG"));
		// Only paramlog has its level set in this test.
		assertEquals(1, EWAdminParamLog.log(request, "INFO"));
		assertEquals(List.of("WARN paramlog /login.jsp - UserName = jdoe, Folder = 7, ",
				"INFO adminparamlog /login.jsp - UserName = jdoe, Folder = 7, "), logged);
		// Removes the appenders so later tests do not write into this list.
		EWLogger.getLogger("paramlog").removeAppender(appender);
		EWLogger.getLogger("adminparamlog").removeAppender(appender);
	}
}
