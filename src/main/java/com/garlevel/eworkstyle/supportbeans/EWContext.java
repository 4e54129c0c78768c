package com.garlevel.eworkstyle.supportbeans;

import java.io.File;

/**
 * The folder the web beans run in, which holds their ini folder: the working folder.
 */
public class EWContext
{
	public static String getContextPath()
	{
		return System.getProperty("user.dir") + File.separator;
	}
}
