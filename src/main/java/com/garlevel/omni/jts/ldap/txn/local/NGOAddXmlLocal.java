/*
 * Declares a local transaction whose execute works on a JDBC connection with a request parser and
 * response generator, and returns a string.
 */
package com.garlevel.omni.jts.ldap.txn.local;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.ldap.txn.Transaction;

import java.sql.Connection;

public interface NGOAddXmlLocal extends Transaction {
	public String execute(Connection con, XMLParser parser,XMLGenerator gen) throws JTSException;		
}
