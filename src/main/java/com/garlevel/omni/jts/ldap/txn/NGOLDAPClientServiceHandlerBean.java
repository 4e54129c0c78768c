/*
 * Sends an XML request to a local transaction bean chosen by its Option. It reads Option and
 * CabinetName and opens a connection for that cabinet. It builds a JNDI name from the cabinet's
 * database type and the upper-cased option, and caches the home found there in a shared static
 * table. Each call creates a new Transaction, runs it with the connection, parser and generator,
 * then removes it and closes the connection. Failures come back as an XML reply with a negative
 * Status rather than as an exception.
 */
package com.garlevel.omni.jts.ldap.txn;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.NGDBConnection;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class NGOLDAPClientServiceHandlerBean extends NGOServerInterface
{

	/**
	 * Shared by all instances; gives the database type per cabinet that goes into the lookup name.
	 */
	private static ServerProperty srvrProp;

	private int methodId = 0;

    /**
     * Maps each full JNDI name to its home, so a name is normally looked up only once. Hashtable
     * synchronizes each get and put; two calls that both miss may both look up, and the later put
     * replaces the earlier.
     */
    private static Hashtable TransactionHomes=new Hashtable(50);
    private static int errorLogSize;
    
	/**
	 * log4j returns the same logger object for a given name, so settings applied later in
	 * GenerateLog's initializer still reach this field.
	 */
	final static Logger TransLogger = Logger.getLogger("TransLog");
	static {
		try {
			new DatabaseTransactionServer().init();
			new GenerateLog();
			srvrProp = ServerProperty.getReference();			
			TransactionHomes = new Hashtable(50);
		} catch (Exception noeSt) {
			DatabaseTransactionServer.errorlog
					.debug("", noeSt);
			TransLogger.error("Exception :"+noeSt+noeSt.getMessage());
		}
		srvrProp = ServerProperty.getReference();
	}

	
	public String execute(String inputXml)
	{
		TransLogger.debug("LDAPClientServiceHandler..execute new !!!!!..entered Input XML:"+inputXml+":"); 
		TransLogger.debug("LDAPClientServiceHandler..execute new !!!!!..entered Input XML:"+inputXml); 
		XMLParser inputXmlParser = null;
		String option = null;
		String outputXml = new String();
		TransactionHome h = null;
		Connection con = null;

		long start=0;
		long end=0;

		int methodId=0;
		Transaction t = null;
		Context ictx = null;
		XMLGenerator xg=new XMLGenerator();
		try 
		{ 
			inputXmlParser = new XMLParser(inputXml);
			option = inputXmlParser.getValueOf("Option", "", false);
			
			
			long startCheck=System.currentTimeMillis();
			TransLogger.debug("Option is :"+option); 
			String cabname = inputXmlParser.getValueOf("CabinetName", "", false);
			TransLogger.debug("Cabinet is :"+cabname);
			String userName=null;
			String userIndex=null;
			String sessionid= null;
			
			
			TransLogger.debug("Cabinet is :"+cabname);
			
			
			// An empty Option ends the call with status -1010 before any connection is opened.
			if ("".equals(option)) 
			{
				int retCode=-1010;
				outputXml = generalError(option, cabname, xg, retCode, new JTSSQLError("" + retCode).getMessage());
				DatabaseTransactionServer.errorlog.debug(outputXml);
				return outputXml;
			}
			
			// The same option is passed again to closeDBConnection in the finally block.
			con=NGDBConnection.getDBConnection(cabname, option); 
			
			// No connection for the cabinet gives status -1011 with a "Not Found" message.
			if(con==null)
			{
				TransLogger.debug("conn is null");
				TransLogger.debug("conn is null");
				int retCode=-1011;
				outputXml = generalError(option, cabname, xg, -1011,"Cabinet : "+cabname+" Not Found");						
				DatabaseTransactionServer.errorlog.debug(outputXml);
				return outputXml;
			}

			String DBType=srvrProp.getDatabaseType(cabname);
			TransLogger.debug("GOT CONNECTION OBJECT");
			 
			// For database type T and option addUser, the name ends in .local.T.ADDUSERLOCALHOME.
			StringBuffer methIdStr = new StringBuffer();
			methIdStr.append("java:comp/env/com.garlevel.omni.jts.ldap.txn.local.")
			.append(DBType).append(".").append(option.toUpperCase()).append("LOCALHOME");
			
	
			String lookup = methIdStr.toString();
			TransLogger.debug("looking up :"+lookup+":");
			// On a cache hit the JNDI lookup is skipped entirely.
			h = (TransactionHome) TransactionHomes.get(lookup);
			if(h == null)
			{
				TransLogger.debug("Looking up");
			
				try
				{
					// ictx is set to null after a successful close, so the finally block closes it
					// only when the lookup threw.
					ictx = new InitialContext();
					Object objRef = ictx.lookup(lookup);
					ictx.close();
					ictx = null;
					TransLogger.debug("looked up :");
					h = (TransactionHome) objRef;
					// Only a home that casts successfully is cached; a wrong type raises
					// ClassCastException and ends in the -1235 handler.
					TransactionHomes.put(lookup, h);
					objRef=null;
				}finally
				{
					try{
						if( ictx != null)
						{
							ictx.close();
							ictx = null;
						}
					}catch(Exception e){
						ictx = null;
					}
				}
			}
			// A bean is created for each call and removed even when execute throws; errors from
			// remove are swallowed, so they never replace the result or the original exception.
			try{
				 start=System.currentTimeMillis();
				t = h.create();
				outputXml = t.execute(con,inputXmlParser,xg);
				 end=System.currentTimeMillis();
			}
			finally{
				try{
				if( t != null)
				{
					t.remove();
				}
				}catch(Exception err2){
				}
			}

		}
		catch (NamingException ne) {
			TransLogger.debug("Nameing Exception :");
			TransLogger.debug("LDAPClientServiceHandler..err:"+ne.getMessage()+":");
			StringBuffer outputFile = new StringBuffer();
			int retCode=-1234;
			outputFile.append("<?xml version=\"1.0\"?><").append(option)
					.append("_Output>").append("<Option>")
					.append(option).append("</Option>");
			outputFile.append("<Status>").append(retCode).append("</Status>");
			outputFile.append("<Error>").append("NamingException : ").append(ne.getMessage()).append("</Error>");
			outputFile.append("</").append(option).append("_Output>");
			outputXml = outputFile.toString();
			TransLogger.debug(outputXml);
		}catch (ClassCastException c) {
			TransLogger.debug("Class cast exception ");
			c.printStackTrace();
			TransLogger.debug("LDAPClientServiceHandler..err2:"+c.getMessage()+":");
			StringBuffer outputFile = new StringBuffer();
			int retCode=-1235;
			outputFile.append("<?xml version=\"1.0\"?><").append(option).append("_Output>")
				.append("<Option>").append(option).append("</Option>");
			outputFile.append("<Status>").append(retCode).append("</Status>");
			outputFile.append("<Error>").append(c.getMessage()).append("</Error>");
			outputFile.append("</").append(option).append("_Output>");
			outputXml = outputFile.toString();
			TransLogger.debug(outputXml);
		}catch (Exception err4) {
			TransLogger.debug("LDAPClientServiceHandler..err4:"+err4.getMessage()+":");
			err4.printStackTrace();
			StringBuffer outputFile = new StringBuffer();
			int retCode=-1234;
			outputFile.append("<?xml version=\"1.0\"?><").append(option).append("_Output>").append("<Option>")
			.append(option).append("</Option>");
			outputFile.append("<Status>").append(retCode).append("</Status>");
			outputFile.append("<Error>").append("NGOLDAPClientServiceHandlerBean :: ").append(err4.getMessage()).append("</Error>");
			outputFile.append("</").append(option).append("_Output>");
			outputXml = outputFile.toString();
			TransLogger.debug(outputXml);
			
		}

		finally
		{
			// Runs on every exit, the early returns included, so any open connection goes back
			// through closeDBConnection; a JTSException from closing is ignored and leaves
			// outputXml unchanged.
			try
			{
				if (con != null) {
					NGDBConnection.closeDBConnection(con, option);
					con=null;
				}
			}catch(JTSException jExcep){}
			con=null;
			t = null;
		}
		return outputXml;
	}
	 
	/**
	 * Builds an error reply with the opening element for txnName, then Status and Error, then the
	 * closing element. If the generator throws, the message goes to stdout and whatever was
	 * appended so far is returned, possibly an empty string.
	 */
	String generalError(String txnName, String cabName, XMLGenerator xg, int retCode, String message) 
	{
		StringBuffer outputFile = new StringBuffer();
		try 
		{
			outputFile.append(xg.createOutputFile(txnName));			
			outputFile.append(xg.writeValueOf("Status", String.valueOf(retCode)));
			outputFile.append(xg.writeValueOf("Error", message));
			outputFile.append(xg.closeOutputFile(txnName));			
		} 
		catch (Exception e) 
		{
			System.out.println("General Exception Occured(In Function generalError(JTS)) at time "+new SimpleDateFormat("dd.MM.yyyy hh:mm:ss").format(new Date())+" with message "+e.getMessage());
		}
		return outputFile.toString();
	}

}
