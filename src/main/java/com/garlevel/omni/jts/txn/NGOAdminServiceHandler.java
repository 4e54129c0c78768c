/*
 * Remote EJB interface that takes an admin request string and returns a response string.
 */
package com.garlevel.omni.jts.txn;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NGOAdminServiceHandler extends EJBObject
{
	public String execute(String str) throws RemoteException;
}
