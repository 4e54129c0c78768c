/*
 * Home found by WFFindClass per database type and option; create makes the transaction it runs.
 */
package com.garlevel.omni.jts.txn;

import javax.ejb.EJBLocalHome;

public interface TransactionHome extends EJBLocalHome 
{
	public Transaction create() throws Exception;
}
