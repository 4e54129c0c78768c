/*
 * Builds a fixed reply to a full text search initialization request. The XMLGenerator opens an
 * NGOInitializeFTS output document, writes Status 0 and closes it. The parser and the database are
 * not consulted.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 *<p><code>NGOInitializeFTS</code> answers a full text search initialization request with a success status.</p>
 **/

public class NGOInitializeFTS extends NGOServerInterface
{	
	public String execute(Connection con, XMLParser parser, XMLGenerator gen)
		throws JTSException
	{
		StringBuffer outputXML= null;
		PreparedStatement pstmt= null;
		int errorCode= 0;
		String errorMsg= null;
		try
		{
			outputXML= new StringBuffer(500);
			outputXML.append(gen.createOutputFile("NGOInitializeFTS"));
			outputXML.append(gen.writeValueOf("Status", "0"));
			outputXML.append(gen.closeOutputFile("NGOInitializeFTS"));
		}
		catch(NumberFormatException	nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errorCode= -1012;
		}
		catch(NullPointerException	npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			errorCode= -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode= -1000;
			errorMsg= e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode= -1000;
			errorMsg= e.toString();
		}
		finally
		{
			// A nonzero errorCode rolls back the connection and then throws a JTSException with
			// that code. The caller therefore receives either the XML string or an exception.
			try
			{
				if(errorCode != 0)
					con.rollback();

				if(pstmt != null)
					pstmt.close();
			}
			catch(Exception E)
			{
				DatabaseTransactionServer.errorlog.debug("",E);
				errorMsg= E.toString();
				errorCode= -1000;
			}

			if(errorCode != 0)
			{
				throw new JTSException(errorCode, errorMsg);
			}
		}// finally
		return outputXML.toString();
	}
}
