/*
 * Purges audit trail entries through the PRTPurgeAuditTrail stored procedure, filtered by an
 * optional date range, category and list of action ids taken from the request. Empty filters are
 * passed as SQL NULL. The procedure's first result row gives a status that is echoed back in the
 * XML reply, with an Error element when it is negative. Failures are mapped to numeric codes and
 * thrown as a JTSException once the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOPurgeAuditTrail extends NGOServerInterface
{
	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
	{
		CallableStatement cStmt = null;
		String Error = null;
		int mainCode = 0;
		int userDBId = 0;
		String dateFrom = null;
		String dateTo = null;
		String category = null;
		String actionId = null;
		StringBuffer sOutputBuffer = null;

		try
		{
			userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			dateFrom = xmlParser.getValueOf("DateFrom");
			dateTo = xmlParser.getValueOf("DateTo");

			cStmt = con.prepareCall("exec PRTPurgeAuditTrail ?,?,?,?,?,?");

			cStmt.setInt(1,userDBId);
			cStmt.setString(2,DatabaseTransactionServer.hostName);

			if(dateFrom.equals(""))
				cStmt.setNull(3,Types.CHAR);
			else
				cStmt.setString(3,dateFrom);

			if(dateTo.equals(""))
				cStmt.setNull(4,Types.CHAR);
			else
				cStmt.setString(4,dateTo);

			// Category is trimmed before binding, unlike the two dates.
			category = xmlParser.getValueOf("Category");
			if(category.equals(""))
				cStmt.setNull(5,Types.CHAR);
			else
				cStmt.setString(5,category.trim());

			// Repeated ActionId elements are joined into one parenthesised, comma-separated
			// string. For three values 4, 7 and 9, the first is appended, then the loop runs twice
			// while i counts down from 3 to 1, giving (4,7,9).
			int i = xmlParser.getNoOfFields("ActionId");
			if(i>0)
			{
				sOutputBuffer = new StringBuffer(500);

				sOutputBuffer.append("(");
				sOutputBuffer.append(xmlParser.getFirstValueOf("ActionId",0));
				while(i>1)
            {
                sOutputBuffer.append(",");
                sOutputBuffer.append(xmlParser.getNextValueOf("ActionId"));
					 i--;
            }
            sOutputBuffer.append(")");
				actionId = sOutputBuffer.toString();
				// The buffer serves only as scratch space here and is recreated for the reply
				// after execution.
				sOutputBuffer=null;
         	cStmt.setString(6,actionId);
			}
			else
			{
				cStmt.setNull(6,Types.CHAR);
			}

			cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));

			cStmt.execute();

			sOutputBuffer = new StringBuffer(500);
			sOutputBuffer.append(xmlGen.createOutputFile("NGOPurgeAuditTrail"));

			ResultSet rs = cStmt.getResultSet();

			// Without a result set or a first row, the reply holds no Status element at all.
			if(rs != null)
			{
				if(rs.next())
				{
					int status=rs.getInt(1);
					sOutputBuffer.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
					if(status < 0)
						sOutputBuffer.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
				}
			}

			sOutputBuffer.append(xmlGen.closeOutputFile("NGOPurgeAuditTrail"));

		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1003;
			if(e.getErrorCode() == 0)
			{
				// With a zero vendor code, only a communication link failure state gets a
				// translated message. Any other state leaves Error null in the thrown exception.
				if((e.getSQLState()).equalsIgnoreCase("08S01"))	//Standard code for communication link failure
				{
					Error = new JTSSQLError(e.getSQLState()).getMessage();
					Error = Error + "(SQL State : " + e.getSQLState() + ")";
				}
			}
			else
			{
				Error = e.getMessage();
			}
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			Error = e.toString();
		}
		catch (java.lang.Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1000;
			Error = err.toString();
		}
		finally
		{
			try
			{
				cStmt.close();
				cStmt=null;
			}
			catch(Exception ignored)
			{}
			// The exception replaces the return below, so a reply is produced only when no failure
			// was recorded.
			if(mainCode != 0)
				throw new JTSException(mainCode,Error);
		}
		return sOutputBuffer.toString();			
	}
}
