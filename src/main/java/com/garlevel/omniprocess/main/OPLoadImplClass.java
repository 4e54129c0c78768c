/*
 * Runs a user hook. The hook XML file is read once into a static cached response. Its Pre-Hook or
 * Post-Hook section names a class, which is instantiated and given the logger and session. Its
 * executeMethod then receives the request wrapped in Hook and InfoXml tags, and its reply is
 * returned unchanged. The lock on the class makes the check-and-read of the cache one step.
 */
package com.garlevel.omniprocess.main;

import com.garlevel.dmsapi.DMSXmlResponse;
import com.garlevel.eworkstyle.supportbeans.EWException;
import com.garlevel.eworkstyle.supportbeans.EWSessionBean;
import com.garlevel.omniprocess.implementation.OPAbstractImplementation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

//Loads the user implementation class
public class OPLoadImplClass
{
	/**
	 * Parsed hook file shared by all instances; null means it has not been loaded yet.
	 */
	private static DMSXmlResponse xmlResp = null;
	
	public static synchronized void readXml(String filePath) throws FileNotFoundException, IOException {
		// Cleared first, so a failed read leaves nothing cached and the next call tries again.
		xmlResp = null;
		File file = new File(filePath);
		StringBuffer hookFileBuffer = new StringBuffer();
		 BufferedReader hookFileReader = null;
		 try {
		 	hookFileReader = new BufferedReader(new FileReader(file));
			String hookFileRead = "";
			while ((hookFileRead = hookFileReader.readLine()) != null) {
				// Lines are joined with no separator, so the file's line breaks are dropped.
				hookFileBuffer.append(hookFileRead);
			}
			hookFileReader.close();
		 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}catch (IOException e) {
			e.printStackTrace();
			throw e;
		}finally{
			try{
			if (hookFileReader != null) {
					hookFileReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		xmlResp = new DMSXmlResponse(hookFileBuffer.toString());
	}
	 
	 public String loadHookClass(EWSessionBean JSSessionBean,Logger logger,String strData,String strHookFilePath,int preorPost, String customInfo) throws EWException
	{
		Object userObject=null;
		DMSXmlResponse classNameXml = null;
		try{
		// The hook file at strHookFilePath is read while none is loaded. Read errors are rethrown
		// as IllegalStateException.
		synchronized(OPLoadImplClass.class){
		if(xmlResp == null)
			readXml(strHookFilePath);
		classNameXml = xmlResp;
		}
		}catch(FileNotFoundException e){
			throw new IllegalStateException("Hook file not found: " + strHookFilePath, e);
		}catch(IOException e){
			throw new IllegalStateException("Hook file could not be read: " + strHookFilePath, e);
		}
		// A value of 1 selects the Pre-Hook section and 2 the Post-Hook section; any other value
		// reads ClassName from the top level of the file.
		if(preorPost == 1)
			classNameXml = new DMSXmlResponse(classNameXml.getVal("Pre-Hook"));
		if(preorPost == 2)
			classNameXml = new DMSXmlResponse(classNameXml.getVal("Post-Hook"));
		
		String hookOutput="";
		Object rightIntf=null;
		try 
		{			
			String className1=classNameXml.getVal("ClassName");
			System.out.println("className-----------------------:"+className1);
			// An empty class name gives code -8003, an unknown class -8001, and a class that
			// cannot be instantiated -8002. A class that does not extend OPAbstractImplementation
			// raises ClassCastException, which reaches the caller.
			if(className1.equalsIgnoreCase(""))			
		    	throw new EWException("",-8003);
			 else
		    userObject=Class.forName(className1).newInstance();		
			rightIntf=((OPAbstractImplementation)userObject);
		}
		catch(ClassNotFoundException excp)
		{
			
			excp.printStackTrace();
			throw new EWException("",-8001);	
		}
		catch(InstantiationException excp1)
		{
			throw new EWException("",-8002);
		}
		catch(IllegalAccessException excp2)
		{
			throw new EWException("",-8002);
		}
		// An exception from the hook, or from request data with no "<NGO", is thrown as EWException.
		try
		{
			((OPAbstractImplementation)rightIntf).setLogger(logger);
			((OPAbstractImplementation)rightIntf).setSessionBean(JSSessionBean);
			hookOutput=((OPAbstractImplementation)rightIntf).executeMethod(appendTag(strData), customInfo);
		}
		catch(Exception e)
		{
			throw new EWException(e.toString());
		}
		
		return hookOutput;
	}
	
	
	public String appendTag(String strData)
	{
		String strMQ="";
		// Text before the first "<NGO" stays in front and the rest is wrapped. For example,
		// "<?xml?><NGOx/>" becomes
		// "<?xml?><Hook><InfoXml><NGOx/></InfoXml><Status></Status><Message></Message></Hook>". If
		// "<NGO" is absent, indexOf returns -1 and substring throws.
		int i = strData.indexOf("<NGO");
		String temp1 = strData.substring(0, strData.indexOf("<NGO"));
		String temp2 = strData.substring(i);
		strMQ=temp1+"<Hook><InfoXml>"+temp2+"</InfoXml>";
		strMQ=strMQ+"<Status>"+""+"</Status>"+"<Message>"+""+"</Message>";
		strMQ=strMQ+"</Hook>";
		return strMQ;
	}
	 
}
