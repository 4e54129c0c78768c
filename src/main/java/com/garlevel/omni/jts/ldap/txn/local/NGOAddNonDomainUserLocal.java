/*
 * Declares a local transaction whose execute takes a JDBC connection, a request parser and a
 * response generator, and returns a string.
 */
package com.garlevel.omni.jts.ldap.txn.local;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.ldap.txn.Transaction;

import java.sql.Connection;

public interface NGOAddNonDomainUserLocal extends Transaction {
	public String execute(Connection con, XMLParser parser,XMLGenerator gen) throws JTSException;		
}
