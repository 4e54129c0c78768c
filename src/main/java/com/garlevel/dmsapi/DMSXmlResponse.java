package com.garlevel.dmsapi;

import com.garlevel.thumbnailmanager.EWXmlResponse;

/**
 * EWXmlResponse over the public field strXML, which callers may set or overwrite at any time:
 * each call reads the XML it holds then.
 */
public class DMSXmlResponse extends EWXmlResponse
{
	public String strXML;

	public DMSXmlResponse()
	{
	}

	public DMSXmlResponse(String response)
	{
		super(response);
		strXML = response;
	}

	public String getVal(String tag)
	{
		if(strXML != orgString)
			setXmlString(strXML);
		return super.getVal(tag);
	}

	public DMSXmlList createList(String tag, String nestedTag)
	{
		if(strXML != orgString)
			setXmlString(strXML);
		return new DMSXmlList(super.createList(tag, nestedTag).toString(), nestedTag);
	}
}
