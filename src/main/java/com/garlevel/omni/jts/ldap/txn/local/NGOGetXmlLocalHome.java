/*
 * Local home whose create() yields a Transaction and fails with the EJB exceptions EJBException or
 * CreateException.
 */
package com.garlevel.omni.jts.ldap.txn.local;

import com.garlevel.omni.jts.ldap.txn.Transaction;
import com.garlevel.omni.jts.ldap.txn.TransactionHome;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

public interface NGOGetXmlLocalHome extends TransactionHome {
	public Transaction create() throws EJBException,CreateException;
}
