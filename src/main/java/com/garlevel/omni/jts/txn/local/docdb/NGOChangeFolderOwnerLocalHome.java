/*
 * Local home whose create yields a Transaction, failing with CreateException or EJBException when
 * no instance can be made.
 */
package com.garlevel.omni.jts.txn.local.docdb;

import com.garlevel.omni.jts.txn.Transaction;
import com.garlevel.omni.jts.txn.TransactionHome;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

public interface NGOChangeFolderOwnerLocalHome extends TransactionHome {
	Transaction create() throws EJBException, CreateException;
}
