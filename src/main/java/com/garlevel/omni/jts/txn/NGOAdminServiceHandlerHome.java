/*
 * EJB home interface that creates remote admin service handlers, declaring RemoteException and
 * CreateException.
 */
package com.garlevel.omni.jts.txn;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface NGOAdminServiceHandlerHome extends EJBHome
{
    /**
     * Creates a handler instance.
     */
    public NGOAdminServiceHandler create() throws RemoteException, CreateException;
 }
