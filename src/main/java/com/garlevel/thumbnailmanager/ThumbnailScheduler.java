package com.garlevel.thumbnailmanager;

import com.garlevel.DISSecurity.DISSecurity;
import com.garlevel.omni.jts.security.EncodeImage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * One scheduled pass, made by the constructor: the cabinets of thm.ini's [SCHEDULER] section in turn,
 * each through a ThumbNailSchedularGenerator that makes the thumbnails of the documents having none.
 * With starttime and endtime (HH:mm; an endtime before starttime falls on the next day) the pass runs
 * only inside that window and stops at its end; without them it stops after 24 hours.
 */
public class ThumbnailScheduler
{
	private Logger infoLogger = LoggingConfiguration.getInfoLog();
	private Logger exceptionLogger = LoggingConfiguration.getExceptionLog();

	public ThumbnailScheduler()
	{
		Date endDate = null;
		String startTime = EWUtility.getIniValue("[SCHEDULER]", "starttime");
		String endTime = EWUtility.getIniValue("[SCHEDULER]", "endtime");
		try
		{
			if(!startTime.equals("") && !endTime.equals(""))
			{
				Calendar now = new GregorianCalendar(), start = today(startTime), end = today(endTime);
				if(!end.after(start))
				{
					if(now.before(end))
						start.add(Calendar.DATE, -1);
					else
						end.add(Calendar.DATE, 1);
				}
				if(now.before(start) || !now.before(end))
				{
					infoLogger.debug("scheduled pass skipped: outside " + startTime + "-" + endTime);
					return;
				}
				endDate = end.getTime();
			}
			int maxThreadCount = number("maxthreadcount", ThumbNailSchedularGenerator.NO_THREAD_LIMIT);
			int noOfPages = number("noofpages", ThumbNailSchedularGenerator.ALL_PAGES);
			long waitTime = number("waittime", 0);
			String documentType = EWUtility.getIniValue("[GENERAL]", "documenttype");
			boolean encrypt = EWUtility.getIniValue("[SCHEDULER]", "encrypt").equalsIgnoreCase("true");
			EWXmlList cabinets = EWUtility.iniXml.createList("cabinets", "cabinet");
			for(cabinets.reInitialize(); cabinets.hasMoreElements(); cabinets.skip())
			{
				try
				{
				String password = cabinets.getVal("password");
				if(encrypt)
					password = DISSecurity.decode(new String(EncodeImage.decodeImageData(password), "8859_1"));
				String encoding = cabinets.getVal("encoding").trim();
				CabinetInfo cab = new CabinetInfo(cabinets.getVal("jtsip").trim(), Integer.parseInt(cabinets.getVal("jtsport").trim()),
					cabinets.getVal("cabinetname").trim());
				if(!encoding.equals(""))
					cab.setCabinetEncoding(encoding);
				infoLogger.debug("scheduled pass for " + cab.getCabinetInfoString());
				new ThumbNailSchedularGenerator(cab, maxThreadCount, waitTime, noOfPages, documentType, endDate)
					.startGeneration(ThumbNailSchedularGenerator.NORMAL, cabinets.getVal("user").trim(), password);
				}
				catch(Exception e)
				{
					exceptionLogger.error("Error in the scheduled pass for cabinet " + cabinets.getVal("cabinetname"), e);
				}
			}
		}
		catch(Exception e)
		{
			exceptionLogger.debug("Error in the scheduled pass", e);
		}
	}

	/** Today at the time of day HH:mm. */
	private static Calendar today(String time) throws ParseException
	{
		Calendar at = new GregorianCalendar(), parsed = new GregorianCalendar();
		parsed.setTime(new SimpleDateFormat("HH:mm").parse(time));
		at.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
		at.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		return at;
	}

	/** A [SCHEDULER] number, or the default when it is empty. */
	private static int number(String key, int defaultValue)
	{
		String value = EWUtility.getIniValue("[SCHEDULER]", key);
		return value.equals("") ? defaultValue : Integer.parseInt(value);
	}
}
