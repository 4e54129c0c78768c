/*
 * Local transaction contract whose execute works on the given connection, reads the request
 * through the parser and returns the generated reply as a string.
 */
package com.garlevel.omni.jts.txn.local.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.Transaction;

import java.sql.Connection;

public interface NGOGetCustomReportLocal extends Transaction {
	String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException;
}
