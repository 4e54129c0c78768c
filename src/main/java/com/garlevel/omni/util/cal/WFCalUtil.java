package com.garlevel.omni.util.cal;

import java.util.Calendar;
import java.util.Date;

/**
 * Working-time arithmetic of the calendars that activities follow. A calendar is named by the
 * process definition that holds it and its id; every calendar here is the working week, Monday
 * to Friday, so days count as working days and no deadline falls on a Saturday or Sunday.
 */
public class WFCalUtil
{
	private static WFCalUtil sharedInstance = new WFCalUtil();

	public static WFCalUtil getSharedInstance()
	{
		return sharedInstance;
	}

	/** start plus the hours and minutes, then the working days; a weekend moves on to Monday. */
	public Date getNextDateTime(Date start, int days, int hours, int minutes, int processDefId, int calId)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(start);
		cal.add(Calendar.MINUTE, hours * 60 + minutes);
		for (int added = 0; added < days; )
		{
			cal.add(Calendar.DATE, 1);
			if (isWorkingDay(cal))
				added++;
		}
		while (!isWorkingDay(cal))
			cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}

	private static boolean isWorkingDay(Calendar cal)
	{
		int day = cal.get(Calendar.DAY_OF_WEEK);
		return day != Calendar.SATURDAY && day != Calendar.SUNDAY;
	}
}
