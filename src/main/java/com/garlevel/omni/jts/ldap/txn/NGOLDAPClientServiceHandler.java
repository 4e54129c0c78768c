/*
 * Remote EJB view: one request XML string in, one response XML string out.
 */
package com.garlevel.omni.jts.ldap.txn;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NGOLDAPClientServiceHandler extends EJBObject
{
	public String execute(String sInXML) throws RemoteException;
}
