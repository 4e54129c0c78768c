package com.garlevel.omni.jts.txn;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NGOClientServiceHandler extends EJBObject{

    /**
     * Executes the given request and returns the response.
     */
    public String execute(String str) throws RemoteException;

}
