/*
 * TransactionHome extension that exposes a no-argument create for this transaction.
 */
package com.garlevel.omni.jts.txn.local.docdb.saas;

import com.garlevel.omni.jts.txn.Transaction;
import com.garlevel.omni.jts.txn.TransactionHome;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

public interface NGSAddLocationTypeLocalHome extends TransactionHome 
{
	/**
	 * Creation problems are reported through the two javax.ejb exception types.
	 */
	public Transaction create() throws EJBException, CreateException;
}
