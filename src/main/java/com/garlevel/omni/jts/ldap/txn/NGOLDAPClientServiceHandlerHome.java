/*
 * Remote EJB home whose create hands clients the remote handler interface.
 */
package com.garlevel.omni.jts.ldap.txn;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface NGOLDAPClientServiceHandlerHome extends EJBHome 
{
	public NGOLDAPClientServiceHandler create() throws RemoteException,CreateException;
}
