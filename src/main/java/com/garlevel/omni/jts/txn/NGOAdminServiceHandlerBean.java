/*
 * Dispatches an administrative XML request by reflection: the service name read from the request
 * picks a same-named method on the admin service class, and that method gets the whole request
 * string and returns the reply. A new admin service object is created for each call. Each failure
 * on that path is logged and turned into an error reply by generalError, so execute returns a
 * string instead of throwing.
 */
package com.garlevel.omni.jts.txn;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.NamingException;

public class NGOAdminServiceHandlerBean extends NGOServerInterface
{
    /**
     * Runs once when the class is loaded; failures are only logged at debug level, so the bean
     * still loads even if server initialisation failed.
     */
    static
    {
        try {
            new DatabaseTransactionServer().init();
        } catch (NamingException ex) {
            DatabaseTransactionServer.errorlog.debug("",ex);
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("",e);
        }
    }

	public String execute(String str)
	{

		Class adminObjClass= null;
		Object adminObj=null;
		String serviceName=null;
		Method method= null;
		Class[] paramClasses= new Class[1];
		Object[] inputString= new Object[1];
		String executionStatus = null;
        try
		{
			//accessing the default constructor of class.
			adminObjClass= Class.forName("com.garlevel.omni.jts.admin.AdminService");
			adminObj= adminObjClass.newInstance();
			//Extracting the ServiceName from xml.
			XMLParser xmlParser=new XMLParser(str);
			// An empty name is rejected below, and that exception is handled by the generic catch
			// clauses, so the reply carries their code, not -1028. A null name fails in equals and
			// is reported as -1001.
			serviceName= xmlParser.getServiceName('A');
			if(serviceName.equals(""))
			{
				throw new JTSException(-1028,"This service is not Supported.");
			}
			paramClasses[0]= Class.forName("java.lang.String");
			// Only methods declared on the class itself with one String parameter are found; for
			// example, a name of " Foo " finds Foo(String), and a missing one yields -1028.
			method = adminObjClass.getDeclaredMethod(serviceName.trim(), paramClasses);
			inputString[0]=str;
			// The method's return value is cast to String and becomes the reply.
			executionStatus = ((String)method.invoke(adminObj, inputString));
		}
		catch(ClassNotFoundException e)
		{
            DatabaseTransactionServer.errorlog.debug("",e);
            executionStatus=generalError(serviceName,-1001,"Class is Not Found.");
		}
		catch(InstantiationException ie)
		{
            DatabaseTransactionServer.errorlog.debug("",ie);
			executionStatus=generalError(serviceName,-1001,"Object Creation Failed.");
		}
		catch(NullPointerException n)
		{
            DatabaseTransactionServer.errorlog.debug("",n);
			executionStatus=generalError(serviceName,-1001,"Null Pointer Assignment.");
		}
		catch(NoSuchMethodException noe)
		{
            DatabaseTransactionServer.errorlog.debug("",noe);
			executionStatus=generalError(serviceName,-1028,"Service is not supported.");
		}
		catch(InvocationTargetException ex)
		{
            DatabaseTransactionServer.errorlog.debug("",ex);
			try
			{
				// A JTSException from the service puts its own code and message into the reply;
				// any other cause fails the cast and is reported as -1000.
				JTSException ae = (JTSException)ex.getTargetException();
				executionStatus = generalError(serviceName,ae.getErrorCode(),ae.getMessage());
			}
			catch (ClassCastException cce)
			{
				executionStatus= generalError(serviceName,-1000,""+ex);
			}

		}
		catch(Exception ex)
		{
            DatabaseTransactionServer.errorlog.debug("",ex);
			executionStatus=generalError(serviceName,-1000,ex.getMessage());
		}
		catch (Error e)
		{
            DatabaseTransactionServer.errorlog.debug("",e);
			executionStatus = generalError(serviceName,-1001,e.getMessage());
		}
		finally{
			adminObjClass= null;
			adminObj=null;
			method=null;
			serviceName=null;
			paramClasses= null;
			inputString= null;
		}
		return executionStatus;
	}

	/**
	 * Builds the output XML carrying the given error status and message for the service.
	 */
	private String generalError(String serviceName, int errCode, String errMsg)
	{

		// serviceName is still null if loading or instantiating the class failed. If an
		// XMLGenerator call throws, the text built so far, possibly empty, is returned.
		StringBuffer sb = new StringBuffer();
		XMLGenerator xmlGen = new XMLGenerator();
		try
		{
			sb.append(xmlGen.createOutputFile(serviceName,'A'));
			sb.append(xmlGen.writeValueOf("Status",String.valueOf(errCode)));
			sb.append(xmlGen.writeValueOf("Error",errMsg));
			sb.append(xmlGen.closeOutputFile(serviceName));
		}
		catch(Exception e){
			xmlGen = null;
		}
		finally{
			xmlGen = null;
		}
		return sb.toString();
	}
}
