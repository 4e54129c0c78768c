package com.garlevel.omni.jts.txn;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;

import java.sql.Connection;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Base of the session beans: the handler beans and the transactions they run. A transaction
 * overrides one of the execute forms; the three-argument form runs the four-argument one with 'Y'.
 */
public class NGOServerInterface implements SessionBean
{
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		return execute(con, parser, generator, 'Y');
	}

	public String execute(Connection con, XMLParser parser, XMLGenerator generator, char acquireLock) throws JTSException
	{
		throw new JTSException(-1028, "This transaction is not supported.");
	}

	public void ejbCreate()
	{
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	public void ejbRemove()
	{
	}

	public void setSessionContext(SessionContext context)
	{
	}
}
