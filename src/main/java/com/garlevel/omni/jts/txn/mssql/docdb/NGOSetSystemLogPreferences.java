/*
 * Sets the EnableLog flag on PDBActionLog rows for each ActionLog entry in the request, but only
 * for a caller who passes two checks. First PRTCheckUser resolves UserDBId to a user index and a
 * status. Then that user must be a member of group index 2. Finally the entries are split into an
 * enable list and a disable list, and each list is applied with one UPDATE. The reply is XML with
 * a Status, plus an Error for negative statuses; SQL, parse and other failures are thrown as a
 * JTSException instead.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOSetSystemLogPreferences extends NGOServerInterface
{
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;

		int status = 0;
		int mainCode = 0;
		String subCode = null;
		ResultSet rs = null;
		Statement stmt = null;

		try
		{
			// PRTCheckUser takes the user DB id and this server's host name, and returns the user
			// index, a process id and a status in out parameters 3 to 5.
			cstmt = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			cstmt.registerOutParameter(3,java.sql.Types.INTEGER);
			cstmt.registerOutParameter(4,java.sql.Types.INTEGER);
			cstmt.registerOutParameter(5,java.sql.Types.INTEGER);

			cstmt.execute();

			int userId = cstmt.getInt(3);
			int procId = cstmt.getInt(4);
			status = cstmt.getInt(5);

			// A negative status skips the group check and every update, but the reply is still
			// built with that status.
			if(status >= 0)
			{
				stmt = con.createStatement();
				rs = stmt.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + userId);

				// With no matching row the user is not in group 2, so status becomes -50078 and no
				// flag is changed.
				if( !rs.next())
				{
					status = -50078;
				}
				if( rs != null)
					rs.close();

				if(status >= 0)
				{
					// With zero ActionLog entries nothing is updated and the reply carries the
					// status from PRTCheckUser.
					int totItems = parser.getNoOfFields("ActionLog");
					if (totItems > 0)
					{
						int j   = 0;
						int lastEndIndex = 0;
						int rundate = 78;
						StringBuffer enableLogIds = new StringBuffer(255);
						StringBuffer disableLogIds = new StringBuffer(255);
						
						for (int i = 0; i < totItems; ++i) 
						{
							// Each pass searches from the previous end index, so entries are
							// visited in document order. Reading between j and lastEndIndex keeps
							// each EnableLog and ActionId tied to its own entry.
							j = parser.getStartIndex("ActionLog", lastEndIndex, 0);
							lastEndIndex = parser.getEndIndex("ActionLog", j, 0);
							// Only 'Y' or 'y' enables; any other first character puts the id in
							// the disable list. An empty EnableLog makes charAt(0) throw, which
							// ends as code -1000.
							char enableLog = parser.getValueOf("EnableLog", j  , lastEndIndex).trim().charAt(0);

							// Action ids are numeric; parsing keeps them out of the SQL text as anything else
							if (enableLog == 'Y'  || enableLog == 'y' )
							{
								// Each id is prefixed with a comma, so ids 5 and 9 give ",5,9",
								// and substring(1) below yields "5,9" for the IN list. A
								// non-numeric id gives code -1012 before any UPDATE runs.
								enableLogIds.append("," + Integer.parseInt(parser.getValueOf("ActionId", j, lastEndIndex).trim()));
							}
							else
							{
								disableLogIds.append("," + Integer.parseInt(parser.getValueOf("ActionId", j, lastEndIndex).trim()));
							}
						}
						// An empty buffer means no entries of this kind, and skipping the UPDATE
						// avoids an empty IN list.
						if (enableLogIds.length() > 0)
						{
							stmt.executeUpdate("UPDATE PDBActionLog SET EnableLog = 'Y' WHERE ActionLogId IN (" + enableLogIds.toString().substring(1) + ")");
						}
						if (disableLogIds.length() > 0)
						{
							stmt.executeUpdate("UPDATE PDBActionLog SET EnableLog = 'N' WHERE ActionLogId IN (" + disableLogIds.toString().substring(1) + ")");
						}
					}
				}
			}

			/* Generate Output XML */
			outputXML = new StringBuffer(100);
			outputXML.append(generator.createOutputFile("NGOSetSystemLogPreferences"));
			outputXML.append(generator.writeValueOf("Status",String.valueOf (status)));

			if ( status < 0 ) {
				outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			}

			outputXML.append(generator.closeOutputFile("NGOSetSystemLogPreferences"));
			if(rs != null)
				rs.close();
			if(stmt != null)
				stmt.close();
			if(cstmt != null)
				cstmt.close();

		}
		catch(SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("",sqle);

			mainCode = -1003;
			// Error code 0 means the driver supplied no vendor code, so the text is built from the
			// SQL state; otherwise the driver message is used.
			if(sqle.getErrorCode() == 0)
				subCode = new JTSSQLError(sqle.getSQLState()).getMessage() + "(SQL State : "+sqle.getSQLState()+")";
			else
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
			try {
				if(rs != null)
					rs.close();
				if(stmt != null)
					stmt.close();
				if(cstmt != null)
					cstmt.close();
			}catch(Exception e){}

			// Throwing from finally replaces the return, so the caller gets either the XML or a
			// JTSException.
			if(mainCode != 0)
				throw new JTSException(mainCode, subCode);
		}
		return outputXML.toString();
	}
}
