package com.garlevel.omni.jts.excp;

import java.sql.Connection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages for the error codes of the cabinet database and its transactions, read from
 * ErrorMessages.properties beside this class (one file per locale may be added beside it).
 */
public class JTSDBError
{
	static final String BUNDLE = "com.garlevel.omni.jts.excp.ErrorMessages";

	public static String getMessage(int errorCode)
	{
		return getMessage(errorCode, (String) null);
	}

	/**
	 * The cabinet keeps no locale for a session that can be read back, so the message is the
	 * one of the server's default locale.
	 */
	public static String getMessage(int errorCode, Connection con, int userDBId)
	{
		return getMessage(errorCode, (String) null);
	}

	public static String getMessage(int errorCode, String locale)
	{
		return lookUp(String.valueOf(errorCode), String.valueOf(errorCode), locale);
	}

	/** The message under key, or "Error " + code when there is none. */
	static String lookUp(String key, String code, String locale)
	{
		Locale loc = (locale == null || locale.trim().equals("")) ? Locale.getDefault()
				: Locale.forLanguageTag(locale.trim().replace('_', '-'));
		try
		{
			return ResourceBundle.getBundle(BUNDLE, loc).getString(key);
		}
		catch (MissingResourceException e)
		{
			return "Error " + code;
		}
	}
}
