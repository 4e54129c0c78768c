/*
 * Sends an admin request to the remote admin handler named by NGODBClientProp and returns the
 * handler's answer, or an error answer in the same format. The looked-up home is kept in the
 * instance and reused. Each call creates its own handler and removes it afterwards.
 */
package com.garlevel.omni.jts.client;

import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOAdminServiceHandler;
import com.garlevel.omni.jts.txn.NGOAdminServiceHandlerHome;

import javax.naming.NamingException;

/**
 * Hands an admin request XML to the remote NGOAdminServiceHandler and returns its answer.
 */
public class NGOAdminClient
{
	private NGOAdminServiceHandlerHome adminHome = null;

	public String ngoExecuteCall(String inputXml)
	{
		NGOAdminServiceHandler handler = null;
		try
		{
			if (adminHome == null)
				adminHome = (NGOAdminServiceHandlerHome) NGODBClientProp.getReference().lookUp(NGODBClientProp.getReference().getAdminLookUpName());
			handler = adminHome.create();
			return handler.execute(inputXml);
		}
		catch (NamingException e)
		{
			DatabaseTransactionServer.clientExceptionLog.debug("", e);
			// A lookup failure gives status -1042 and any other failure -1000. Both error answers
			// are named by the request's AdminOption, with type 'A'.
			return NGOXMLCallBroker.generalError(new XMLParser(inputXml).getServiceName('A'), 'A', -1042, e.getMessage());
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.clientExceptionLog.debug("", e);
			return NGOXMLCallBroker.generalError(new XMLParser(inputXml).getServiceName('A'), 'A', -1000, e.getMessage());
		}
		finally
		{
			try
			{
				if (handler != null)
					handler.remove();
			}
			catch (Exception e)
			{
			}
		}
	}
}
