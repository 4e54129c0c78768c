/*
 * Holds a whole XML reply and reads values from it by the same case-insensitive text search,
 * taking the first "<name>" and "</name>" pair anywhere in the string. Each lookup sets error to
 * say whether it found a well-ordered pair, so callers read error right after the call, before the
 * next lookup overwrites it. createList hands the body of a named element to EWXmlList to iterate
 * its repeated children.
 */
package com.garlevel.thumbnailmanager;

public class EWXmlResponse
{
	public String orgString;
	public String xmlString;
	public boolean error;

	public EWXmlResponse()
	{
		orgString = null;
		xmlString = null;
		error = false;
	}

	public EWXmlResponse(String response)
	{
		orgString = response;
		xmlString = response.toLowerCase();
		error = false;
	}

	public String getXmlString()
	{
		return(orgString);
	}

	public void setXmlString(String response)
	{
		orgString = response;
		xmlString = response.toLowerCase();
	}

	public String getVal(String data)
	{
		int tmpStartPos, tmpEndPos;
		String lowerData = data.toLowerCase();
		// Both searches start at 0, so only the first occurrence of the tag is read; an end tag
		// found before the start tag counts as not found.
		tmpStartPos = xmlString.indexOf("<"+lowerData+">",0);
		tmpEndPos  = xmlString.indexOf("</"+lowerData+">", 0);
		if((tmpStartPos == -1)
			|| (tmpEndPos == -1)
			|| (tmpStartPos > tmpEndPos) )
		{
			error = true;
			return("");
		}
		else
		{
			tmpStartPos = tmpStartPos+lowerData.length()+2;
			error = false;
			return(orgString.substring(tmpStartPos, tmpEndPos));
		}
	}

	public EWXmlList createList(String tag, String nestedTag)
	{
		int tmpStartPos, tmpEndPos;
		String lowerTag = tag.toLowerCase();
		String lowerNestedTag = nestedTag.toLowerCase();
		tmpStartPos = xmlString.indexOf("<"+lowerTag+">");
		tmpEndPos  = xmlString.indexOf("</"+lowerTag+">", tmpStartPos);
		if((tmpStartPos == -1)
			|| (tmpEndPos == -1)
			|| (tmpStartPos > tmpEndPos) )
		{
			error = true;
			return(new EWXmlList("", lowerNestedTag, 0, 0));
		}
		else
		{
			tmpStartPos = tmpStartPos+lowerTag.length()+2;
			error = false;
			return(new EWXmlList(this.orgString, lowerNestedTag, tmpStartPos, tmpEndPos));
		}
	}

	public String toString()
	{
		return(this.orgString);
	}

	public String getVal(String parent, String child)
	{
		int parentStartPos, parentEndPos;
		int childStartPos, childEndPos;
		String parentLowerString = parent.toLowerCase();
		String childLowerString = child.toLowerCase();

		parentStartPos = xmlString.indexOf("<"+parentLowerString+">");
		parentEndPos   = xmlString.indexOf("</"+parentLowerString+">");

		if((parentStartPos == -1)
		  || (parentEndPos == -1)
		  || (parentStartPos > parentEndPos))
		{
			error = true;
			return("");
		}
		else
		{
			// The child is sought from just after the parent's opening tag and must close before
			// the parent's closing tag; a child found only later in the string is treated as
			// missing.
			childStartPos = xmlString.indexOf("<"+childLowerString+">", parentStartPos+parentLowerString.length()+2);
			childEndPos   = xmlString.indexOf("</"+childLowerString+">", parentStartPos+parentLowerString.length()+2);
			if((childStartPos == -1)
			  || (childEndPos == -1)
			  || (childStartPos > childEndPos)
			  || (childStartPos >= parentEndPos)
			  || (childEndPos >= parentEndPos))
			{
				error = true;
				return("");
			}
			else
			{
				error = false;
				return(this.orgString.substring(childStartPos+childLowerString.length()+2, childEndPos));
			}
		}
	}
}
