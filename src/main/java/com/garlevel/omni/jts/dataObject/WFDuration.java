/*
 * Holds the six parts of a duration as given to the constructor and hands them back unchanged;
 * WFDurationCache fills it with the text of whole numbers read from WFDurationTable.
 */
package com.garlevel.omni.jts.dataObject;

/**
 * A duration of a process definition, each part as the text of a whole number.
 */
public class WFDuration
{
	private String years;
	private String months;
	private String days;
	private String hours;
	private String minutes;
	private String seconds;

	/**
	 * The arguments run from the largest unit to the smallest: years, months, days, hours,
	 * minutes, seconds.
	 */
	public WFDuration(String years, String months, String days, String hours, String minutes, String seconds)
	{
		this.years = years;
		this.months = months;
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	public String getYears()
	{
		return years;
	}

	public String getMonths()
	{
		return months;
	}

	public String getDays()
	{
		return days;
	}

	public String getHours()
	{
		return hours;
	}

	public String getMinutes()
	{
		return minutes;
	}

	public String getSeconds()
	{
		return seconds;
	}
}
