package com.garlevel.omni.jts.hook;

class XMLParse
{

	/**
	@param sInXMLString Input XMLString.
	@param sTagName Tag Name whose value is to be obtained from the sInXMLString.
	@return Value of the tag in the given sInXmlString.
	Returns Value of the tag in the given sInXmlString.
	*/
	
	public String getValueFromXml(String sInXMLString , String sTagName)
	{
		String sOutTag = "";
		int nTagStart = 0;
		int nTagEnd = 0;
		nTagStart = sInXMLString.toUpperCase().indexOf( ("<" + sTagName.toUpperCase() + ">"));

		if (nTagStart < 0)
			return null;
		nTagStart += ("<" + sTagName + ">").length();
		nTagEnd = sInXMLString.toUpperCase().indexOf( ("</" + sTagName.toUpperCase() + ">"));
		if (nTagEnd < 0)
			return null;
		sOutTag = sInXMLString.substring(nTagStart,nTagEnd);
		return sOutTag;

	}
	/**
	@param sInXMLString Input XMLString.
	@param sTagName Tag Name whose value is to be obtained from the sInXMLString.
	@param n Instance of the tag whose value is to be obtained.
	@return Value of the tag in the given sInXmlString.
	Returns Value of the tag in the given sInXmlString.
	*/

	public String getValueFromXml(String sInXMLString , String sTagName, int n)
	{
		String sOutTag = "";
		int nTagStart = 0;
		int nTagEnd = 0;
		for(int i=0;i<n;i++)
		{
			nTagStart = sInXMLString.toUpperCase().indexOf( ("<" + sTagName.toUpperCase() + ">"),nTagStart);
			if (nTagStart < 0)
				return "";
			nTagStart += ("<" + sTagName + ">").length();
		}
		nTagEnd = sInXMLString.toUpperCase().indexOf( ("</" + sTagName.toUpperCase() + ">"),nTagStart);
		if(nTagStart>nTagEnd)
		{
			return "";
		}
		if (nTagEnd < 0)
			return "";
		sOutTag = sInXMLString.substring(nTagStart,nTagEnd);
		return sOutTag;

	}

    /**
    @param sInXMLString Input XMLString.
    @param sTagName Tag Name whose position in the value is to be obtained from the sInXMLString.
    @param instance Instance of the tag whose position is to be obtained.
    @return Position just after the tag in the given sInXmlString, or -1 if not found.
    */
    
	public int getTagPosition(String sInXMLString, String sTagName, int instance)
	{
		int nTagStart = 0;
		int nTagNameLen = 0;
		String tempXMLStr = sInXMLString.toUpperCase();
		String tempTagStr = sTagName.toUpperCase();

		for(int i=0;i<instance;i++)
		{
			nTagStart = tempXMLStr.indexOf( tempTagStr,nTagStart);	
			if (nTagStart < 0) 
				break;
			nTagNameLen = tempTagStr.length();
			nTagStart += nTagNameLen;
		}
		return nTagStart;
	}
}
