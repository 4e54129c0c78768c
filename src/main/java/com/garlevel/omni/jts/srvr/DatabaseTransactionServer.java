package com.garlevel.omni.jts.srvr;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The server's shared state: its log4j loggers (configured from ngdbini/Server_log4j.properties
 * beside the server's settings, when there is one), its host name, which the stored procedures
 * take, and the settings every transaction reads.
 */
public class DatabaseTransactionServer
{
	public static final Logger errorlog = Logger.getLogger("errorlog");
	public static final Logger clientExceptionLog = Logger.getLogger("clientexceptionlog");
	public static final Logger xmlLog = Logger.getLogger("xmllog");
	public static final Logger transactionLog = Logger.getLogger("transactionlog");
	public static final Logger thresholdlog = Logger.getLogger("thresholdlog");
	public static final Logger connectionLog = Logger.getLogger("connectionlog");

	public static String hostName = "";
	public static int batchSize;
	public static String charSet = "ISO8859_1";
	/** Whether the server runs with a Unicode character set (UTF-8 or UTF-16). */
	public static boolean unicodeFlag;

	static
	{
		File log4jFile = new File(OmniConfigLocator.getInstance().getLocation("Omni_Config_Location"), "ngdbini/Server_log4j.properties");
		if (log4jFile.exists())
			PropertyConfigurator.configure(log4jFile.getPath());
	}

	public void init() throws NamingException
	{
		try
		{
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			hostName = "localhost";
		}
		ServerProperty property = ServerProperty.getReference();
		batchSize = property.getBatchSize();
		charSet = property.getCharacterSet();
		unicodeFlag = charSet.toUpperCase().startsWith("UTF");
	}

	/** xml without the elements named tag (both tags and their value), for the logs. */
	public static String removePasswordTag(String xml, String tag)
	{
		int start;
		while (xml != null && (start = xml.indexOf("<" + tag + ">")) != -1)
		{
			int end = xml.indexOf("</" + tag + ">", start);
			xml = xml.substring(0, start) + ((end == -1) ? "" : xml.substring(end + tag.length() + 3));
		}
		return xml;
	}

	/**
	 * type X: the request (value1) or response (value2) XML to xmlLog, without passwords; T: the
	 * times (start, end, status, cabinet, begin and end of the bean's run) to transactionLog; H:
	 * the request and response that took longer than the threshold (value3 ms) to thresholdlog.
	 */
	public static void writeLog(char type, String client, String option, String value1, String value2, String value3, String value4, String value5, String value6)
	{
		String prefix = "Client = " + client + " Transaction = " + option + " ";
		if (type == 'X')
			xmlLog.debug(prefix + withoutPasswords(value1) + withoutPasswords(value2));
		else if (type == 'T')
			transactionLog.debug(prefix + "Start = " + value1 + " End = " + value2 + " Status = " + value3 + " Cabinet = " + value4 + " Begin = " + value5 + " Finish = " + value6);
		else if (type == 'H')
			thresholdlog.debug(prefix + "Cabinet = " + value4 + " Time = " + value3 + "ms\n" + withoutPasswords(value1) + "\n" + withoutPasswords(value2));
	}

	private static String withoutPasswords(String xml)
	{
		return (xml == null) ? "" : removePasswordTag(removePasswordTag(removePasswordTag(removePasswordTag(xml, "Password"), "OldPassword"), "UserPassword"), "NewPassword");
	}

	/** Ends, in every cabinet, the sessions that an earlier run of the server on this host left. */
	public static void deleteConnEntries()
	{
		for (Iterator cabinets = ServerProperty.getReference().getCabinetNames().iterator(); cabinets.hasNext();)
		{
			String cabinetName = (String) cabinets.next();
			Connection con = null;
			try
			{
				con = NGDBConnection.getDBConnection(cabinetName, "");
				PreparedStatement statement = con.prepareStatement("DELETE FROM PDBConnection WHERE HostName = ?");
				statement.setString(1, hostName);
				statement.executeUpdate();
				statement.close();
			}
			catch (Exception e)
			{
				errorlog.debug("", e);
			}
			finally
			{
				try
				{
					if (con != null)
						NGDBConnection.closeDBConnection(con, "");
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
