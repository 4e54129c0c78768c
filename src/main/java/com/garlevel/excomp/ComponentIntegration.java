/*
 * Reads ComponentIntegration.xml from the ini folder under the context path and turns each
 * Component element into a Component added to componentHolder. The constructor sets up a parser
 * with external entities disabled and parses the file into the static dom only when none is loaded
 * yet. Later instances therefore reuse the first parse, and file edits are not seen. parseDocument
 * walks the Component elements, getComponent reads their Module children by Type and Display, and
 * getTagData extracts child text. Calling parseDocument twice on one instance passes each
 * component to addComponent twice.
 */
package com.garlevel.excomp;

import com.garlevel.eworkstyle.supportbeans.EWContext;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class ComponentIntegration
{
	private  DocumentBuilderFactory documentBuilderFactory;
	/**
	 * This field is static, so every instance shares one parsed document.
	 */
	private static  Document dom;
	public ComponentHolder componentHolder=new ComponentHolder();

	public ComponentIntegration() throws ParserConfigurationException, SAXException, IOException
	{
		documentBuilderFactory=DocumentBuilderFactory.newInstance();
		// external entities are not resolved while reading the configuration
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setXIncludeAware(false);
		DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
		if(dom==null)
		{
			dom=documentBuilder.parse(new File(EWContext.getContextPath()+"ini"+File.separator+"ComponentIntegration.xml"));
		}
	}

	public void parseDocument () throws Exception
	{
		Element componentElement;
		Element rootElement=dom.getDocumentElement();
		// getElementsByTagName searches all descendants, not just direct children, so nested
		// Component elements are included too.
		NodeList componentNodeList=rootElement.getElementsByTagName("Component");
		Component component=null;
		for(int i=0; i<componentNodeList.getLength();i++)
		{
			componentElement=(Element)componentNodeList.item(i);
			component=getComponent(componentElement);
			componentHolder.addComponent(component);
		}
	}

	public Component getComponent(Element componentElement) throws Exception
	{
		Component component=new Component();
		component.name=componentElement.getAttribute("Name");
		NodeList moduleList=componentElement.getElementsByTagName("Module");
		Element moduleElement;
		for(int j=0;j<moduleList.getLength();j++)
		{
			moduleElement=(Element)moduleList.item(j);
			// Type and Display are compared ignoring case, and a Display other than "true" skips
			// the module. A later module of the same Type overwrites the values set by an earlier
			// one.
			if((moduleElement.getAttribute("Type").equalsIgnoreCase("Toolbar"))&&(moduleElement.getAttribute("Display").equalsIgnoreCase("True")))
			{
				component.toolbarDisplay=true;
				// IconURL and LaunchURL are mandatory and throw when missing, while the Show tags
				// below are optional.
				component.toolbarIconUrl=getTagData(moduleElement,"IconURL");
				component.toolbarLaunchUrl=getTagData(moduleElement,"LaunchURL");
				component.showMenuBar=getTagData(moduleElement,"ShowMenuBar",false);
				component.showToolBar=getTagData(moduleElement,"ShowToolBar",false);
				component.showTitleBar=getTagData(moduleElement,"ShowTitleBar",false);
				component.showAddressBar=getTagData(moduleElement,"ShowAddressBar",false);
				component.showStatusBar=getTagData(moduleElement,"ShowStatusBar",false);

			}
			if((moduleElement.getAttribute("Type").equalsIgnoreCase("Document"))&&(moduleElement.getAttribute("Display").equalsIgnoreCase("True")))
			{
				component.documentOptionDisplay=true;
				component.documentOptionDisplayName=getTagData(moduleElement,"DisplayName");
				component.documentOptionLaunchUrl=getTagData(moduleElement,"LaunchURL");
			}
			if((moduleElement.getAttribute("Type").equalsIgnoreCase("Folder"))&&(moduleElement.getAttribute("Display").equalsIgnoreCase("True")))
			{
				component.folderOptionDisplay=true;
				component.folderOptionDisplayName=getTagData(moduleElement,"DisplayName");
				// ParameterList is mandatory here, but an empty element yields "", which
				// folderOptionComponentHtml treats as no parameters.
				component.folderOptionParameterList=getTagData(moduleElement,"ParameterList");
				component.folderOptionLaunchUrl=getTagData(moduleElement,"LaunchURL");
			}
		}
	return component;
	}

	public String getTagData(Element moduleElement,String tag) throws Exception
	{
		Element tempElement;
		// Only the first matching descendant is used. An empty element returns "", and a first
		// child that is not a text node makes the Text cast throw ClassCastException.
		if(moduleElement.getElementsByTagName(tag).item(0)!=null)
		{
			tempElement=(Element)moduleElement.getElementsByTagName(tag).item(0);
			if(tempElement.getFirstChild()!=null)
			{
				return ((Text)tempElement.getFirstChild()).getData();
			}
			else
			{
				return "";
			}
		}
		else
		{
			// The tag name is joined without a space, for example "IconURLTag missing in
			// ComponentIntegration.xml."
			throw new Exception(tag+"Tag missing in ComponentIntegration.xml.");
		}
	}

	/**
	 * With mandatory true this behaves like the two-argument form. With false, only a missing tag
	 * yields "Yes", while an empty one still yields "".
	 */
	public String getTagData(Element moduleElement,String tag,boolean mandatory) throws Exception
	{
		Element tempElement;
		if(moduleElement.getElementsByTagName(tag).item(0)!=null)
		{
			tempElement=(Element)moduleElement.getElementsByTagName(tag).item(0);
			if(tempElement.getFirstChild()!=null)
			{
				return ((Text)tempElement.getFirstChild()).getData();
			}
			else
			{
				return "";
			}
		}
		else
		{
			if(mandatory)
			{
				throw new Exception(tag+"Tag missing in ComponentIntegration.xml.");
			}
			else
			{
				// optional tags that are absent default to "Yes"
				return "Yes";
			}
		}
	}
}
