package com.garlevel.omni.jts.srvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.txn.Transaction;
import com.garlevel.omni.jts.txn.TransactionHome;

import java.sql.Connection;
import java.util.Locale;

import javax.naming.InitialContext;

/**
 * Runs another option from inside a transaction, on the same connection: its bean is found as
 * the handler finds it, by the engine's (cabinet's) database type and the option's name.
 */
public class WFFindClass
{
	private static WFFindClass reference = new WFFindClass();

	public static WFFindClass getReference()
	{
		return reference;
	}

	public String execute(String option, String engine, Connection con, XMLParser parser, XMLGenerator generator) throws Exception
	{
		InitialContext initial = new InitialContext();
		Transaction transaction = null;
		try
		{
			transaction = ((TransactionHome) initial.lookup("java:comp/env/com.garlevel.omni.jts.txn.local."
				+ ServerProperty.getReference().getDatabaseType(engine) + "." + option.toUpperCase(Locale.ENGLISH) + "LOCALHOME")).create();
			return transaction.execute(con, parser, generator);
		}
		finally
		{
			initial.close();
			if (transaction != null)
				transaction.remove();
		}
	}
}
