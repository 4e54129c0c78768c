/*
 * EJB home interface that creates remote client service handlers, declaring RemoteException and
 * CreateException.
 */
package com.garlevel.omni.jts.txn;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface NGOClientServiceHandlerHome extends EJBHome{
    /**
     * Creates a handler instance.
     */
    public NGOClientServiceHandler create() throws RemoteException, CreateException;
}
