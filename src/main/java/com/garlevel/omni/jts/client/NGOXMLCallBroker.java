/*
 * Sends a client request to the remote client handler named by ClientLookUpName and returns its
 * answer, or an error answer built by generalError. The home is looked up on the first call and
 * kept in the instance. Each call creates its own handler and removes it in finally, ignoring any
 * failure of the removal.
 */
package com.garlevel.omni.jts.client;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOClientServiceHandler;
import com.garlevel.omni.jts.txn.NGOClientServiceHandlerHome;

import javax.naming.NamingException;

/**
 * Hands a request XML to the remote NGOClientServiceHandler and returns its answer.
 */
public class NGOXMLCallBroker
{
	private NGOClientServiceHandlerHome handlerHome = null;

	/**
	 * A failure to reach the handler is answered like the handler's own errors: -1042 when the
	 * home is not found, -1000 otherwise.
	 */
	public String jumpToFunction(String inputXml)
	{
		NGOClientServiceHandler handler = null;
		try
		{
			if (handlerHome == null)
				handlerHome = (NGOClientServiceHandlerHome) NGODBClientProp.getReference().lookUp(NGODBClientProp.getReference().getClientLookUpName());
			handler = handlerHome.create();
			return handler.execute(inputXml);
		}
		catch (NamingException e)
		{
			DatabaseTransactionServer.clientExceptionLog.debug("", e);
			// Type ' ' makes the error answer open with an Option element rather than an
			// AdminOption, named by the request's Option.
			return generalError(new XMLParser(inputXml).getServiceName('O'), ' ', -1042, e.getMessage());
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.clientExceptionLog.debug("", e);
			return generalError(new XMLParser(inputXml).getServiceName('O'), ' ', -1000, e.getMessage());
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

	/**
	 * Builds a complete answer. For example, service "S" with status -1000 gives the XML
	 * declaration, <S_Output>, the option element, <Status>-1000</Status>, <Error>message</Error>
	 * and </S_Output>.
	 */
	static String generalError(String service, char type, int status, String message)
	{
		XMLGenerator xmlGen = new XMLGenerator();
		return xmlGen.createOutputFile(service, type) + xmlGen.writeValueOf("Status", String.valueOf(status))
			+ xmlGen.writeValueOf("Error", message) + xmlGen.closeOutputFile(service);
	}
}
