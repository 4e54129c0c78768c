/*
 * Holds one integrated component's configuration as public fields and renders HTML table cells
 * from them. ComponentIntegration.getComponent fills the fields, a few return methods expose them,
 * and three HTML methods join the values into markup. That markup's onclick handlers call the
 * page-side launchComponent function or window.open.
 */
package com.garlevel.excomp;

import java.util.StringTokenizer;

public class Component
{
	public String name;
	/**
	 * These flags stay false unless a module of the matching Type with Display="True" is read.
	 */
	public boolean toolbarDisplay=false;
	public boolean documentOptionDisplay=false;
	public boolean folderOptionDisplay=false;

	public String toolbarIconUrl;
	public String toolbarParameterList;
	public String toolbarLaunchUrl;
	public String documentOptionDisplayName;
	public String documentOptionLaunchUrl;
	public String folderOptionDisplayName;
	public String folderOptionParameterList;
	public String folderOptionLaunchUrl;

	/**
	 * ComponentIntegration sets these to "Yes" when their tags are absent. They are passed as
	 * quoted arguments to launchComponent.
	 */
	public String showToolBar;
	public String showMenuBar;
	public String showTitleBar;
	public String showAddressBar;
	public String showStatusBar;

	public boolean returnToolbarDisplay() 
	{
		return toolbarDisplay;
	}
	public boolean returnfolderOptionDisplay()
	{
		return folderOptionDisplay;
	}
	public boolean returnDocumentOptionDisplay()
	{
		return documentOptionDisplay;
	}
	public String returnToolbarParameterList()
	{
		return toolbarParameterList;
	}
	public String returnToolbarLaunchUrl()
	{
		return toolbarLaunchUrl;
	}
	public String returnfolderOptionParameterList()
	{
		return folderOptionParameterList;
	}

	public String toolbarComponentHtml() throws Exception
	{
		// For example, launch URL "a.jsp" with every flag "Yes" gives
		// launchComponent('a.jsp','Yes','Yes','Yes','Yes','Yes'). The flags go in the order
		// toolbar, title, menu, address, status, and "return false" stops the link from following
		// its href.
		String launchScript= "launchComponent("+"'"+toolbarLaunchUrl+"'"+",'"+showToolBar+"','"+showTitleBar+"','"+showMenuBar+"','"+showAddressBar+"','"+showStatusBar+"'); return false;";
		return	"<td width=\"10%\" height=\"57\" align=\"center\"><div align=\"center\"><center><p><a href='"+name+"'  onclick="+"\""+launchScript+"\""+"><img src="+toolbarIconUrl+" border='0'></a></td>";
}
	public String folderOptionComponentHtml()throws Exception
	{

		String launchUrl= folderOptionLaunchUrl;
		int c=0;
		StringTokenizer stk;
		String tempString="";
		String parameterString=folderOptionParameterList;

		if(parameterString == null ||parameterString.equals(""))
		{
		}
		else
		{
			if(c==0)
			{
				// The "?" is added once, only when the parameter list is non-empty.
				launchUrl+="?";
			}
			c++;
			// For example, "a=1,b=2" on "f.jsp" gives "f.jsp?a=1&b=2". A token with no "=" makes
			// substring(0,-1) throw, which is reported as the syntax error below. "x=" gives name
			// x with an empty value.
			stk =new StringTokenizer(parameterString,",");
			String strParamName = "";
			String strParamValue = "";
			while(stk.hasMoreTokens())
			{
				try
				{
					tempString=stk.nextToken();
					strParamName = tempString.substring(0,tempString.indexOf("="));
					strParamValue = tempString.substring(tempString.indexOf("=") + 1);
				}
				catch(Exception e)
				{
					throw new Exception("Incorrect Syntax of ParameterList tag in Folder Module of ComponentIntegration.xml");
				}
				
				// The "&" goes only between pairs, so the URL never ends with one.
				if(stk.hasMoreTokens())
				{
					launchUrl+=strParamName+"="+strParamValue+"&";
				}
				else
					launchUrl+=strParamName+"="+strParamValue;
			}
		}
		String folderOptionWindow="folderOptionWindow";

		// windowX, windowY, windowW and windowH are script variables that the browser resolves on
		// the page at click time. They are not Java values.
		String launchScript ="\"var win = window.open('"+launchUrl+"','"+folderOptionWindow+"','resizable=yes,scrollbars=yes,status=yes,left='+windowY+',top='+windowX+',width='+windowW+',height='+windowH, true); return false;\"";
					
		return "<td width='13%' nowrap class='EWTableContents'><img src='../estyle/images/doccab/bullrt_grey.jpg'><a href='"+folderOptionDisplayName+"' class='EWEnabledLink' onclick="+launchScript+" title='"+folderOptionDisplayName+"'>"+folderOptionDisplayName+"</a></td>";
	}

	public String documentOptionHtml()throws Exception
	{
		// This cell carries the EWDisabledLink class, while the folder cell uses EWEnabledLink.
		return "<td align='left'><img src='../estyle/images/doccab/bullrt_grey.jpg'><a href='"+documentOptionDisplayName+"' class='EWDisabledLink' onclick=\"launchComponent('"+documentOptionLaunchUrl+"'); return false;\" title='"+documentOptionDisplayName+"'>"+documentOptionDisplayName+"</a></td>";
	}
}
