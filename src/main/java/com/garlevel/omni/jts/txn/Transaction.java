/*
 * WFFindClass creates this local bean, runs execute on its caller's connection and parser, then
 * removes it.
 */
package com.garlevel.omni.jts.txn;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;

import java.sql.Connection;

import javax.ejb.EJBLocalObject;

public interface Transaction extends EJBLocalObject
{
	public String execute(Connection con, XMLParser parser,XMLGenerator xg) throws Exception,JTSException;
}
