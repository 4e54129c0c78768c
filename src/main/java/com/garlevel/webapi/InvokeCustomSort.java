/*
 * Loads a hook class named at run time, finds the method it declares that takes a session bean and
 * a string, builds an instance with the no-argument constructor, and returns what that method
 * makes of the document list. Blank names and any exception or error during lookup, construction
 * or the call are reported on standard output, and the list passed in is returned unchanged.
 */
package com.garlevel.webapi;

import com.garlevel.eworkstyle.supportbeans.EWSessionBean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes a custom sort hook class by reflection
 */

public class InvokeCustomSort 
{
	/*
	 * exeHook Function
	 * @param EWSessionBean  objEWStyleSession
	 * @param String strHookFile Hook class name
	 * @param String strHookMethod Hook method name
	 * @param String strDocList Document list to sort
	 * @return String Sorted document list, or the original list on failure
	 */	
	public static String exeHook(EWSessionBean  objEWStyleSession,String strHookFile,String strHookMethod,String strDocList)
	{
		if(strHookFile == null || "".equals(strHookFile))
		{
			System.out.println("Class Name is not specified.");
			return strDocList;
		}
		if(strHookMethod == null || "".equals(strHookMethod))
		{
			System.out.println("Method Name is not specified.");
			return strDocList;
		}
		
		// Names that are only whitespace pass the checks above and become empty here, so the class
		// lookup fails and is handled below.
		strHookFile=strHookFile.trim();
		strHookMethod=strHookMethod.trim();
		
		try
		{
		    Class cl = null;				    
		    cl = Class.forName(strHookFile);
		    // Only methods declared directly in the class are found, and the parameter types must
		    // match exactly; CustomSort.sort fits this signature.
		    Method method=cl.getDeclaredMethod(strHookMethod, new Class[]{Class.forName("com.garlevel.eworkstyle.supportbeans.EWSessionBean"),Class.forName("java.lang.String")});
		    // A new instance per call means the hook keeps no state between calls.
		    Object strObject=cl.newInstance();
		    // A non-String result throws ClassCastException, which the generic handler catches
		    // before strDocList is reassigned.
		    strDocList=(String)method.invoke(strObject,new Object[]{objEWStyleSession,strDocList});
		    return strDocList;
		} 
		catch(ClassNotFoundException e) 
		{
		    System.out.println("Hook class was not found.");
		} 
		catch(IllegalAccessException e) 
		{
		    System.out.println("Specified method is inaccessible.");
		} 
		catch(IllegalArgumentException e) 
		{
		    System.out.println("No of actual and formal parameters differ.");
		} 
		catch(InvocationTargetException e) 
		{
		    System.out.println("Exception in the called method");
		    e.printStackTrace();
		} 
		catch(NullPointerException e) 
		{
		    System.out.println("Null pointer exception.");
		    e.printStackTrace();
		} 
		catch(ExceptionInInitializerError e) 
		{
		    System.out.println("Problem in initialization.");
		    e.printStackTrace();
		} 
		catch(Exception e)
		{
			e.printStackTrace(System.out);
			System.out.println("There is some problem in hook invocation");			
		}
		catch(Error err)
		{
			System.out.println("Error : "+err);
		} 
	    // strDocList still holds the input here, since it is only reassigned once invoke and the
	    // cast succeed.
	    System.out.println("There is some problem in sorting, so returning Original document list");				
		return strDocList;
	}
}
