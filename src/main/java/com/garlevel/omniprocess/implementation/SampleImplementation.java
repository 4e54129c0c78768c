/*
 * Example hook that picks a message from the operation code, prints session details, and always
 * returns a Hook reply with Status -8001 and that message.
 */
package com.garlevel.omniprocess.implementation;

import com.garlevel.dmsapi.DMSXmlResponse;
import com.garlevel.eworkstyle.supportbeans.EWSessionBean;

public class SampleImplementation extends OPAbstractImplementation{

	public String executeMethod(String strData,String operationId) throws  Exception
	{
		System.out.println("The Input xml is "+strData);
		String message="";
		
		System.out.println("operationId------------->"+operationId);
		
		// Codes match with or without a leading zero, so "1" and "01" both pick the first message;
		// any other code leaves the message empty, and a null operationId throws
		// NullPointerException.
		if((operationId.equals("01") || operationId.equals("1")))
		{
			message="Data Class Pre Hook Executed"; 
		}
		
		if((operationId.equals("02") || operationId.equals("2")))
		{
			message="Data Class Post Hook Executed"; 
		}
		
		if((operationId.equals("03") || operationId.equals("3")))
		{
			message="Filling Pre Hook Executed"; 
		}
		
		if((operationId.equals("04") || operationId.equals("4")))
		{
			message="Filling Post Hook Executed"; 
		}		
		
		// The loader sets the session bean before calling this method; if it is null, the prints
		// below throw NullPointerException.
		EWSessionBean JSSessionBean=getSessionBean();
		
		System.out.println("message------------->"+message);
		
		System.out.println("The Cabinet Name is "+JSSessionBean.getCabinetName());
		System.out.println("The userDbid is "+JSSessionBean.getUserDbId());
		System.out.println("The user Name is "+JSSessionBean.getLoggedInUser().getUserName());
		DMSXmlResponse xmlresponse=new DMSXmlResponse(strData);
		String ouptutXml="";
		String strinfoXml="<Hook><InfoXml>";
		xmlresponse.getVal("InfoXml");
		String strinfoXmlEnd="</InfoXml>";
		return "<Hook>"+"<Status>"+"-8001"+"</Status>"+"<Message>"+message+"</Message>"+"</Hook>";
	}
	
}
