package com.garlevel.omni.jts.cmgr;

import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;

import java.util.HashMap;

/**
 * Reads values out of a request or response XML. Tag names match without regard to case, a
 * value is the raw text between the opening and the closing tag (nested tags kept), and a
 * missing tag gives "". Indexes are offsets in the XML text; a limit of 0 means the end of it.
 */
public class XMLParser
{
	private String xml;
	private String upperXml;
	private HashMap cursors = new HashMap();

	public XMLParser()
	{
		setInputXML("");
	}

	public XMLParser(String xml)
	{
		setInputXML(xml);
	}

	public void setInputXML(String xml)
	{
		this.xml = (xml == null) ? "" : xml;
		upperXml = upper(this.xml);
		cursors.clear();
	}

	/** Upper-cases char by char, so that offsets stay the same as in the original text. */
	private static String upper(String text)
	{
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = Character.toUpperCase(chars[i]);
		return new String(chars);
	}

	private int limit(int limit)
	{
		return (limit <= 0 || limit > xml.length()) ? xml.length() : limit;
	}

	/** Index of the opening tag found at or after from and ending within limit, or -1. */
	public int getTagStartIndex(String tag, int from, int limit)
	{
		String open = "<" + upper(tag) + ">";
		int index = upperXml.indexOf(open, Math.max(from, 0));
		return (index < 0 || index + open.length() > limit(limit)) ? -1 : index;
	}

	/** Index just after the opening tag found at or after from within limit, or -1. */
	public int getStartIndex(String tag, int from, int limit)
	{
		int index = getTagStartIndex(tag, from, limit);
		return (index < 0) ? -1 : index + tag.length() + 2;
	}

	/** Index of the closing tag found at or after from and ending within limit, or -1. */
	public int getEndIndex(String tag, int from, int limit)
	{
		String close = "</" + upper(tag) + ">";
		int index = upperXml.indexOf(close, Math.max(from, 0));
		return (index < 0 || index + close.length() > limit(limit)) ? -1 : index;
	}

	/** The value of the first tag found inside the window, or null when there is none. */
	private String find(String tag, int from, int limit)
	{
		int start = getStartIndex(tag, from, limit);
		if (start < 0)
			return null;
		int end = getEndIndex(tag, start, limit);
		return (end < 0) ? null : xml.substring(start, end);
	}

	public String getValueOf(String tag)
	{
		return getValueOf(tag, 0, 0);
	}

	public String getValueOf(String tag, int from, int limit)
	{
		String value = find(tag, from, limit);
		return (value == null) ? "" : value;
	}

	/**
	 * Value of a tag that may be left out (optional true: a missing or empty tag gives
	 * defaultValue) or must be present (optional false: a missing tag is error -50074).
	 */
	public String getValueOf(String tag, String defaultValue, boolean optional) throws JTSException
	{
		String value = find(tag, 0, 0);
		if (optional && (value == null || value.equals("")))
			return defaultValue;
		if (value == null)
			throw new JTSException(-50074, JTSDBError.getMessage(-50074) + " : " + tag);
		return value;
	}

	/** Free text value: optional gives "" when the tag is missing, as above. */
	public String getValueOf(String tag, boolean optional) throws JTSException
	{
		return getValueOf(tag, "", optional);
	}

	/**
	 * Binary data read as characters of the server's character set: the tag matches in its own
	 * case, and the value runs to the last closing tag, so bytes that look like markup stay in it.
	 */
	public String getValueOf(String tag, String binary)
	{
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.lastIndexOf("</" + tag + ">");
		return (start < 0 || end < start + tag.length() + 2) ? "" : xml.substring(start + tag.length() + 2, end);
	}

	public int getIntOf(String tag, int defaultValue, boolean optional) throws JTSException
	{
		String value = getValueOf(tag, null, optional);
		return (value == null || value.trim().equals("")) ? defaultValue : Integer.parseInt(value.trim());
	}

	public short getShortOf(String tag, short defaultValue, boolean optional) throws JTSException
	{
		String value = getValueOf(tag, null, optional);
		return (value == null || value.trim().equals("")) ? defaultValue : Short.parseShort(value.trim());
	}

	public char getCharOf(String tag, char defaultValue, boolean optional) throws JTSException
	{
		String value = getValueOf(tag, null, optional);
		return (value == null || value.trim().equals("")) ? defaultValue : value.trim().charAt(0);
	}

	public int getNoOfFields(String tag)
	{
		return getNoOfFields(tag, 0, 0);
	}

	/** Number of opening tags inside the window. */
	public int getNoOfFields(String tag, int from, int limit)
	{
		int count = 0;
		for (int index = getTagStartIndex(tag, from, limit); index >= 0; index = getTagStartIndex(tag, index + 1, limit))
			count++;
		return count;
	}

	public String getFirstValueOf(String tag)
	{
		return getFirstValueOf(tag, 0);
	}

	/** First value at or after from; getNextValueOf of the same tag continues after it. */
	public String getFirstValueOf(String tag, int from)
	{
		int index = getTagStartIndex(tag, from, 0);
		cursors.put(upper(tag), Integer.valueOf(index < 0 ? xml.length() : index + 1));
		return (index < 0) ? "" : getValueOf(tag, index, 0);
	}

	/** Next value after the previous first/next value of this tag; the first one when none was read. */
	public String getNextValueOf(String tag)
	{
		Integer cursor = (Integer) cursors.get(upper(tag));
		return getFirstValueOf(tag, (cursor == null) ? 0 : cursor.intValue());
	}

	/** Doubles the single quotes, so the text can stand inside an SQL string literal. */
	public String convertToSQLString(String text)
	{
		return text.replace("'", "''");
	}

	/** The requested service: the AdminOption for 'A', the Option otherwise. */
	public String getServiceName(char type)
	{
		return getValueOf(type == 'A' ? "AdminOption" : "Option");
	}

	/** The item elements inside the list element. */
	public NGXmlList createList(String list, String item)
	{
		return new NGXmlList(getValueOf(list), item);
	}

	/** Replaces the value of the first tag found. */
	public void changeValue(String tag, String value)
	{
		int start = getStartIndex(tag, 0, 0);
		int end = (start < 0) ? -1 : getEndIndex(tag, start, 0);
		if (end >= 0)
			setInputXML(xml.substring(0, start) + value + xml.substring(end));
	}

	public String toString()
	{
		return xml;
	}
}
