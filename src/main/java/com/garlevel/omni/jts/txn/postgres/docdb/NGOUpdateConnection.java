/*
 * Calls PRTUpdateConnection with this server's host name and the Duration in the request, and
 * returns Status 0 when the call raises no exception. Any failure, including one during cleanup,
 * is thrown as a JTSException whose message starts with "NGOUpdateConnection : ".
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class NGOUpdateConnection extends NGOServerInterface
{
	public String execute(Connection con, XMLParser input, XMLGenerator output)
    throws JTSException
	{
		StringBuffer outputXML = null;
		PreparedStatement pstmt = null;
		int mainCode = 0;
		String subCode = null;
		try
		{
			String duration = input.getValueOf("Duration");
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select PRTUpdateConnection(?,?)");
			pstmt.setString(1, DatabaseTransactionServer.hostName);
			// Duration is trimmed before parsing, so " 30 " gives 30. An empty or non-numeric
			// value fails with -1012 and a null subCode, giving the message "NGOUpdateConnection :
			// null".
			pstmt.setInt(2, Integer.parseInt(duration.trim()));
			// The procedure's result is never read, so Status is 0 whenever the call itself
			// succeeds.
			pstmt.execute();
			outputXML = new StringBuffer(500);
			outputXML.append(output.createOutputFile("NGOUpdateConnection"));
			outputXML.append(output.writeValueOf("Status", String.valueOf(0)));
			outputXML.append(output.closeOutputFile("NGOUpdateConnection"));
			
			// The commit has to come before the finally block, because the rollback there runs on
			// every path.
			con.commit();
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1003;
			subCode = e.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1012;
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		}
		catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		}
		finally
		{
			try
			{
				con.rollback();
				if (pstmt != null) {
					pstmt.close();
				}
			}
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				// A cleanup failure sets -1000 even after a successful commit, so the call is then
				// reported as failed.
				mainCode = -1000;
				subCode = e.toString();
			}
			if (mainCode != 0) {
				if (mainCode == -1003) {
					throw new JTSException(mainCode, "NGOUpdateConnection : " + subCode);
				}
				throw new JTSException(mainCode, "NGOUpdateConnection : " + subCode);
			}
		}
		return outputXML.toString();
	}
}
