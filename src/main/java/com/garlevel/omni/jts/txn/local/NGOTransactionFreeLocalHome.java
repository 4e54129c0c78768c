/*
 * Local EJB home whose create() yields the bean for cabinet-free transactions.
 */
package com.garlevel.omni.jts.txn.local;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface NGOTransactionFreeLocalHome extends EJBLocalHome
{
	public NGOTransactionFreeLocal create() throws CreateException;
}
