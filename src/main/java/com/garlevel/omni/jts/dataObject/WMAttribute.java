package com.garlevel.omni.jts.dataObject;

/**
 * One attribute (data field) of a work item: its name, its value as text and its type code.
 */
public class WMAttribute
{
	public String name;
	public String value;
	public int type;

	public WMAttribute(String name, String value, int type)
	{
		this.name = name;
		this.value = value;
		this.type = type;
	}
}
