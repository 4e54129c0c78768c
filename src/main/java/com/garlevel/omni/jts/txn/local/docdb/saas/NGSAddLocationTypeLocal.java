/*
 * Adds an execute method to Transaction, taking a database connection and XML parser and generator
 * objects.
 */
package com.garlevel.omni.jts.txn.local.docdb.saas;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.Transaction;

import java.sql.Connection;

public interface NGSAddLocationTypeLocal extends Transaction 
{
	/**
	 * The String result is the method's only output; failures surface as JTSException.
	 */
	String execute(Connection connection, XMLParser parser, XMLGenerator generator) throws JTSException;
}
