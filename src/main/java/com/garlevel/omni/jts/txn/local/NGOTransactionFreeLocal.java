package com.garlevel.omni.jts.txn.local;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;

import javax.ejb.EJBLocalObject;

/**
 * Transactions that need no cabinet connection, chosen by the handler's methodId.
 */
public interface NGOTransactionFreeLocal extends EJBLocalObject
{
	public String execute(int methodId, XMLParser parser, XMLGenerator generator) throws JTSException;
}
