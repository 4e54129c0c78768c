/*
 * Walks the repeated elements of one tag inside a region of an XML string by plain text search for
 * "<tag>" and "</tag>", so a tag written with attributes or spaces is not matched. Searches run on
 * a lowercased copy and results are cut from the original string, so tags match in any case while
 * values keep their own. A caller sets the cursor (constructor or reInitialize), tests
 * hasMoreElements, reads children with getVal, then calls skip; the boolean overloads can run the
 * same walk backwards.
 */
package com.garlevel.thumbnailmanager;

public class EWXmlList
{
	public String xmlString = null;
	public String orgString = null;
	public String listTag = null;
	/**
	 * startPos and endPos bound the region's content; elementStart and elementEnd bound the
	 * current element, with elementEnd just past its closing tag and -1 meaning no current
	 * element.
	 */
	int startPos = 0;
	int endPos = 0;
	int elementStart = 0;
	int elementEnd = 0;

	protected EWXmlList(String xml, String tag, int st, int ed)
	{
		orgString = xml;
		xmlString = xml.toLowerCase();
		listTag = tag.toLowerCase();
		startPos = st;
		endPos = ed;
		elementStart = startPos;
		elementEnd = xmlString.indexOf("</"+listTag+">", elementStart);
		// Adding length+3 steps past "</", the tag and ">": for tag "item" that is 4+3 = 7
		// characters.
		if(elementEnd != -1)
			elementEnd = elementEnd + listTag.length()+3;
	}

	public void reInitialize()
	{
		elementStart = startPos;
		elementEnd = xmlString.indexOf("</"+listTag+">", elementStart);
		if(elementEnd != -1)
			elementEnd = elementEnd + listTag.length()+3;
	}

	public void reInitialize(boolean frwd)
	{
		if(frwd)
		{
			elementStart = startPos;
			elementEnd = xmlString.indexOf("</"+listTag+">", elementStart);
			if(elementEnd != -1)
				elementEnd = elementEnd + listTag.length()+3;
		}
		else
		{
			reInitializeDesc();
		}
	}

	boolean reInitializeDesc()
	{
		// lastIndexOf from endPos takes the last closing tag starting at or before the region end,
		// and the opening tag is then sought backwards from there.
		elementEnd = xmlString.lastIndexOf("</"+listTag+">", endPos);
		if(elementEnd == -1)
			return(false);
		else
		{
			elementEnd = elementEnd + listTag.length()+3;
			elementStart = xmlString.lastIndexOf("<"+listTag+">", elementEnd);
		}
		return(true);
	}

	public EWXmlList createList(String tag,	String nestedTag)
	{
		int tmpStartPos, tmpEndPos;
		String lowerTag = tag.toLowerCase();
		String lowerNestedTag = nestedTag.toLowerCase();
		// The search starts at this region but is not limited by endPos; a missing tag yields a
		// list over an empty string, in which no element is found.
		tmpStartPos = xmlString.indexOf("<"+lowerTag+">",startPos);
		if(tmpStartPos == -1)
			return(new EWXmlList("", lowerNestedTag, 0, 0));
		tmpStartPos = tmpStartPos+lowerTag.length()+2;
		tmpEndPos  = xmlString.indexOf("</"+lowerTag+">", tmpStartPos);

		return(new EWXmlList(this.orgString, lowerNestedTag, tmpStartPos, tmpEndPos)); 
	}

	public String toString()
	{
		return(this.orgString.substring(startPos, endPos));
	}

	public boolean hasMoreElements()
	{
		int tmpPos;
		tmpPos = xmlString.indexOf("<"+listTag+">", elementStart);
		if(tmpPos == -1)
			return(false);
		else if (tmpPos < endPos)
			return(true);
		else
			return(false);
	}
	
	public boolean hasMoreElements(boolean frwd)
	{
		if ( elementEnd==-1 )
		{
			return(false);
		}
		if(frwd)
		{
			int tmpPos;
			tmpPos = xmlString.indexOf("<"+listTag+">", elementStart);
			if(tmpPos == -1)
				return(false);
			else if (tmpPos < endPos)
				return(true);
			else
				return(false);
		}

		return hasMoreElementsDesc();
	}

	boolean hasMoreElementsDesc()
	{
		int tmpPos;
		tmpPos = xmlString.lastIndexOf("<"+listTag+">", elementStart);
		if(tmpPos != -1 && tmpPos >= startPos)
			return(true);
		else
			return(false);
	}

	public void skip()
	{
		elementStart = elementEnd;
		elementEnd = xmlString.indexOf("</"+listTag+">", elementStart);
		elementEnd = elementEnd + listTag.length()+3;
	}

	public void skip(boolean frwd)
	{
		if(frwd)
		{
			elementStart = elementEnd;
			elementEnd = xmlString.indexOf("</"+listTag+">", elementStart);
			if ( elementEnd!=-1 )
			{
				elementEnd = elementEnd + listTag.length()+3;
			}
		}
		else
		{
			skipDesc();
		}
	}

	void skipDesc()
	{
		elementEnd = elementStart;
		// Searching from elementEnd - 1 keeps the current element's own opening tag from being
		// matched again.
		elementStart = xmlString.lastIndexOf("<"+listTag+">", elementEnd - 1);
		if(elementStart == -1 )
		{
			elementEnd = -1;
		}
	}

	public String getVal(String index)
	{
		int tmpStartPos, tmpEndPos;
		String lowerIndex = index.toLowerCase();

		if ( elementStart==-1 || elementEnd==-1 )
		{
			return("");
		}
		tmpStartPos = xmlString.indexOf("<"+lowerIndex+">",elementStart);

		if((tmpStartPos == -1)	|| (tmpStartPos >= elementEnd))
			return("");
		tmpStartPos = tmpStartPos+lowerIndex.length()+2;
		tmpEndPos  = xmlString.indexOf("</"+lowerIndex+">", elementStart);

		return(orgString.substring(tmpStartPos, tmpEndPos));
	}
}
