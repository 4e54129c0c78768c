/*
 * Enables or disables action logging for a list of action ids, after checking the caller.
 * PRTCheckUser1 validates the session for UserDBId and this host and returns a user index. The
 * user must then be a member of group 2, or the status becomes -50078. Each ActionLog entry's
 * ActionId goes into an enable or a disable list by its EnableLog flag, and each list becomes one
 * UPDATE on PDBActionLog. The updates share one transaction, committed after the response XML is
 * built; an exception skips the commit and the finally block rolls back and throws JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSetSystemLogPreferences extends NGOServerInterface
{
	
	@Override
	  public String execute(Connection con, XMLParser xmlParser, XMLGenerator gen)
		throws JTSException
	  {
		StringBuffer outputXML = null;
		PreparedStatement ps = null;
		int mainCode = 0;
		String subCode = null;
		ResultSet rs = null;
		Statement stmt = null;
		int keyWordSize = 78;
		int status = 0;
		try
		{
			// With auto-commit off, both UPDATE statements commit together or, if an exception
			// skips the commit, are undone by the rollback in finally.
			con.setAutoCommit(false);
			// A missing or non-numeric UserDBId (including "") throws NumberFormatException, which
			// is reported as -1012.
			int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));

			String strQuery = "SELECT PRTCheckUser1(?,?)";
			ps = con.prepareStatement(strQuery);
			ps.setInt(1, userDBId);
			ps.setString(2, DatabaseTransactionServer.hostName);
			ps.execute();
			rs = ps.getResultSet();
			// With no row, status stays 0 and the response reports Status 0 without updating
			// anything.
			if ((rs != null) && (rs.next()))
			{
				String output = rs.getString(1);
				// The procedure returns one string whose fields are split on JTSConstant.Char255:
				// the status first, then the user index.
				StringTokenizer strTok = new StringTokenizer(output, JTSConstant.Char255);
				if (strTok.hasMoreTokens()) {
					status = Integer.parseInt(strTok.nextToken().trim());
				}
				if (status >= 0)
				{
					// If a non-negative status comes with no second field, nextToken throws
					// NoSuchElementException, which falls to the generic handler as -1000.
					int userIndex = Integer.parseInt(strTok.nextToken().trim());

					stmt = con.createStatement();
					rs = stmt
							.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + userIndex);
					if (!rs.next()) {
						status = -50078;
					}
					if (rs != null) {
						rs.close();
					}
					if (status >= 0)
					{
						int noOfActionLogs = xmlParser.getNoOfFields("ActionLog");
						if (noOfActionLogs > 0)
						{
							int endIndex = 0;
							int startIndex = 0;
							char ch;
							StringBuffer UidList = new StringBuffer(255);
							StringBuffer DidList = new StringBuffer(255);
							String sqlStr = "";
							for (int i = 0; i < noOfActionLogs; i++)
							{
								// each ActionLog entry is searched from the end of the previous one
								startIndex = xmlParser.getStartIndex("ActionLog", 
										endIndex, 0);
								endIndex = xmlParser.getEndIndex("ActionLog", startIndex, 0);
								// An empty EnableLog value makes charAt(0) throw, giving -1000;
								// any first character other than Y or y counts as disable.
								ch = xmlParser.getValueOf("EnableLog", startIndex, endIndex)
										.trim().charAt(0);
								if ((ch == 'Y') || (ch == 'y')) {
									// Ids are parsed as ints before concatenation, so a
									// non-numeric ActionId fails with -1012. Example: entries
									// (5,Y), (7,N), (9,y) build ",5,9" here and ",7" in the
									// disable list.
									UidList.append("," + Integer.parseInt(xmlParser.getValueOf("ActionId", startIndex, endIndex).trim()));
								} else {
									DidList.append("," + Integer.parseInt(xmlParser.getValueOf("ActionId", startIndex, endIndex).trim()));
								}
							}
							sqlStr = "UPDATE PDBActionLog SET EnableLog = 'Y' WHERE ActionLogId IN (";
							// An empty list skips its UPDATE, so no statement is sent with an
							// empty IN (). substring(1) drops the leading comma, so ",5,9" becomes
							// "IN (5,9)".
							if (UidList.length() > 0)
							{
								sqlStr = sqlStr + UidList.toString().substring(1) + ")";

								stmt.executeUpdate(sqlStr);
							}
							sqlStr = "UPDATE PDBActionLog SET EnableLog = 'N' WHERE ActionLogId IN (";
							if (DidList.length() > 0)
							{
								sqlStr = sqlStr + DidList.toString().substring(1) + ")";

								stmt.executeUpdate(sqlStr);
							}
							UidList = null;
							DidList = null;
						}
					}
				}
			}
			outputXML = new StringBuffer(100);
			outputXML.append(gen.createOutputFile("NGOSetSystemLogPreferences"));
			outputXML.append(gen.writeValueOf("Status", String.valueOf(status)));
			if (status < 0) {
				// The error text is looked up only for a negative status, using the connection and
				// UserDBId.
				outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			}
			outputXML.append(gen.closeOutputFile("NGOSetSystemLogPreferences"));
			subCode = null;
			// Commit comes before the closes. The rollback in finally still runs afterwards, but
			// at that point it has nothing left to undo.
			con.commit();
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (ps != null) {
				ps.close();
			}
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1003;
			// With a vendor error code of 0, the message is built from the SQLState mapping and
			// the state itself is appended.
			if (e.getErrorCode() == 0) {
				subCode = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			} else {
				subCode = e.getMessage();
			}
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
			// Failures while rolling back or closing are swallowed, so the earlier mainCode, if
			// any, is what gets thrown.
			try
			{
				con.rollback();
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (Exception e) {}
			if (mainCode != 0) {
				throw new JTSException(mainCode, subCode);
			}
		}
		return outputXML.toString();
	  }
	}
