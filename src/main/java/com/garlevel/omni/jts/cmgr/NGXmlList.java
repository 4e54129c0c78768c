package com.garlevel.omni.jts.cmgr;

/**
 * Walks the item elements of a list element, one at a time.
 */
public class NGXmlList
{
	private String list;
	private String item;
	private XMLParser parser;
	private int current;

	NGXmlList(String list, String item)
	{
		this.list = list;
		this.item = item;
		parser = new XMLParser(list);
		reInitialize();
	}

	/** The text of the whole list: all its item elements. */
	public String getList()
	{
		return list;
	}

	public void reInitialize()
	{
		current = parser.getTagStartIndex(item, 0, 0);
	}

	public boolean hasMoreElements()
	{
		return current >= 0;
	}

	/** Moves on to the next item. */
	public void skip()
	{
		if (current >= 0)
			current = parser.getTagStartIndex(item, current + 1, 0);
	}

	/** The value of a tag in the current item, the item's own tag included. */
	public String getVal(String tag)
	{
		if (current < 0)
			return "";
		int end = parser.getEndIndex(item, current, 0);
		return parser.getValueOf(tag, current, (end < 0) ? 0 : end + item.length() + 3);
	}
}
