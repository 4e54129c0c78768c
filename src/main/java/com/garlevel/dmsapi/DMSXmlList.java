package com.garlevel.dmsapi;

import com.garlevel.thumbnailmanager.EWXmlList;

/**
 * EWXmlList over the content of the list's parent element, with its number of items.
 */
public class DMSXmlList extends EWXmlList
{
	DMSXmlList(String xml, String tag)
	{
		super(xml, tag, 0, xml.length());
	}

	public int getSize()
	{
		int size = 0;
		for(int pos = xmlString.indexOf("<"+listTag+">"); pos != -1; pos = xmlString.indexOf("<"+listTag+">", pos+1))
			size++;
		return size;
	}
}
