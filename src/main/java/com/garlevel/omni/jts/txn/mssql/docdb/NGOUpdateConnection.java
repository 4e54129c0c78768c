/*
 * Calls PRTUpdateConnection with this server's host name and the Duration from the request. If the
 * call runs without error, the reply carries a fixed Status of 0. Any failure is thrown as a
 * JTSException whose message is prefixed with "NGOUpdateConnection : ".
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class NGOUpdateConnection extends NGOServerInterface{
   public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
   {
	   StringBuffer outputXML = null;
	   CallableStatement cstmt = null;
	   int mainCode = 0;
	   String subCode = null;

	   try
	   {
		   String duration = parser.getValueOf("Duration");
		   cstmt = con.prepareCall("exec PRTUpdateConnection ?,?");
		   cstmt.setString(1,DatabaseTransactionServer.hostName);
		   // Duration is trimmed before parsing, so surrounding whitespace is accepted; an empty
		   // or non-numeric value gives code -1012.
		   cstmt.setInt(2,Integer.parseInt(duration.trim()));

		   int nTimeOut = ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName", "", false));
		   cstmt.setQueryTimeout( nTimeOut );
		   cstmt.execute();

		   /* Generate Output XML */
		   outputXML = new StringBuffer(500);
		   outputXML.append(generator.createOutputFile("NGOUpdateConnection"));
		   // The procedure's results are never read, so success always reports 0, and a failure
		   // leaves through an exception instead.
		   int status = 0;
		   outputXML.append(generator.writeValueOf("Status", String.valueOf (status)));
		   outputXML.append(generator.closeOutputFile("NGOUpdateConnection"));
		}
		catch(JTSException je)
		{
			// A JTSException raised in the try is passed on unchanged, rather than being caught
			// below and recoded as -1000.
			throw je;
		}
		catch(SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("",sqle);
			// SQL failures use the driver message directly, with no lookup by SQL state.
			mainCode = -1003;
			subCode = sqle.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			mainCode = -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			mainCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subCode = e.toString();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("",er);
			mainCode = -1000;
			subCode = er.toString();
		}
		finally
		{
			try
			{
				if(cstmt!=null)
				cstmt.close();	
			}catch(Exception e){}

			// For -1012 and -1001 subCode is still null, so the message ends in the text "null".
			if(mainCode != 0)
				if (mainCode == -1003)
					throw new JTSException(mainCode, "NGOUpdateConnection : "  + subCode);
				else
					throw new JTSException(mainCode, "NGOUpdateConnection : " + subCode);
		}
		return outputXML.toString();
   }
}
