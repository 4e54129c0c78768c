package com.garlevel.omni.jts.dataObject;

/**
 * The working calendar an activity follows: the process definition that holds the calendar
 * (0 for a calendar shared by all processes) and the calendar's id.
 */
public class WFCalAssocData
{
	private int processDefId;
	private int calId;

	public WFCalAssocData(int processDefId, int calId)
	{
		this.processDefId = processDefId;
		this.calId = calId;
	}

	public int getProcessDefId()
	{
		return processDefId;
	}

	public int getCalId()
	{
		return calId;
	}
}
