/*
 * Attaches a set of index id/value pairs to a folder by calling the database function
 * PRTAddGlobalIndexToObject. Its nine parameters come from the request XML, with the object type
 * fixed as "F". The function answers with one string whose first Char255-separated token is a
 * status. The reply holds that status, its error message and, for four lock codes, the locking
 * user and lock message. A non-negative status commits and anything else rolls back, while
 * exceptions are logged and rethrown as a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAddGlobalIndexToFolder extends NGOServerInterface {

	public NGOAddGlobalIndexToFolder() {
	}

	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException {
		int iReturn = 0;
		String sError = null;
		StringBuffer sbOutput = null;
		PreparedStatement stmt = null;
		try {
			// Auto-commit is turned off so the outcome can be committed or rolled back according
			// to the status the function returns.
			con.setAutoCommit(false);
			stmt = con.prepareStatement("select PRTAddGlobalIndexToObject(?,?,?,?,?,?,?,?,?)");
			int iVal = Integer.parseInt(parser.getValueOf("UserDBId"));
			stmt.setInt(1, iVal);
			stmt.setString(2, DatabaseTransactionServer.hostName);
			// An empty FolderIndex is sent as SQL NULL; a non-numeric one throws
			// NumberFormatException, reported as -1012.
			if(!parser.getValueOf("FolderIndex").equals(""))
				stmt.setInt(3, Integer.parseInt(parser.getValueOf("FolderIndex")));
			else
				stmt.setNull(3, Types.INTEGER);
			stmt.setString(4, "F");// F->Folder
			// The count of IndexId fields goes in parameter 5 and also decides whether a pair list
			// is built; zero leaves parameters 5 and 6 NULL.
			int j = parser.getNoOfFields("IndexId");
			if(j > 0)
				stmt.setInt(5, j);
			else
				stmt.setNull(5,Types.INTEGER);
			// index id/value pairs joined by Char255, each pair terminated by Char252
			String sIndex = "";
			if(j > 0)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(parser.getFirstValueOf("IndexId"));
				sb.append(JTSConstant.Char255);
				sb.append(parser.getFirstValueOf("IndexValue"));
				sb.append(JTSConstant.Char252);
				// The first pair is read with getFirstValueOf and the remaining j-1 with
				// getNextValueOf; for j = 2 the result is id1, Char255, value1, Char252, id2,
				// Char255, value2, Char252.
				for(int i = 1; i < j; i++)
				{
					sb.append(parser.getNextValueOf("IndexId"));
					sb.append(JTSConstant.Char255);
					sb.append(parser.getNextValueOf("IndexValue"));
					sb.append(JTSConstant.Char252);
				}

				sIndex = sb.toString();
			}
			if(sIndex.equals(""))
				stmt.setNull(6,Types.LONGVARCHAR);
			else
				stmt.setString(6, sIndex);
			sIndex = parser.getValueOf("CommitFlag");
			// An empty CommitFlag defaults to 'Y'; otherwise only its first character is passed,
			// so "No" becomes "N". CheckRightFlag below follows the same rule.
			stmt.setString(7, String.valueOf(sIndex.equals("") ? 'Y' : sIndex.charAt(0)));
			sIndex = parser.getValueOf("CreationDateTime");
			if(sIndex.equals(""))
				stmt.setNull(8,Types.CHAR);
			else
				stmt.setString(8, sIndex);
			sIndex = parser.getValueOf("CheckRightFlag");
			stmt.setString(9, String.valueOf(sIndex.equals("") ? 'Y' : sIndex.charAt(0)));
			stmt.execute();
			sbOutput = new StringBuffer(500);
			String sCallName = new String("NGOAddGlobalIndexToFolder");
			sbOutput = new StringBuffer();
			sbOutput.append(gen.createOutputFile(sCallName));
			Object pcsPropArr[] = null;
			sCallName = new String();
			int status = -1;
			ResultSet rs = stmt.getResultSet();
			// If the function yields no row, status stays -1, no Status element is written and the
			// transaction is rolled back.
			if(rs != null && rs.next())
			{
				String sRet = rs.getString(1);
				if(!sRet.equals(""))
				{
					StringTokenizer strtok = new StringTokenizer(sRet, JTSConstant.Char255);
					if(strtok.hasMoreTokens())
					{
						sIndex = strtok.nextToken();
						status = Integer.parseInt(sIndex.trim());
						sbOutput.append(gen.writeValueOf("Status", String.valueOf(status)));
					}
					if(status < 0)
					{
						sbOutput.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
						// lock related errors carry the locking user and lock message
						if(status == -50021 || status == -50026 || status == -50147 || status == -50192)
						{
							if(strtok.hasMoreTokens())
							{
								sIndex = strtok.nextToken();
								sbOutput.append(gen.writeValueOf("LockByUser", sIndex.equals("") ? null : sIndex.trim()));
								// When only the user token follows, this call throws
								// NoSuchElementException, which the generic handler reports as
								// -1000.
								sIndex = strtok.nextToken().trim();
								sbOutput.append(gen.writeValueOf("LockMessage", sIndex.equals("") ? null : sIndex.trim()));
							}
							sCallName = "";
							sIndex = "";
						}
					}
				}
				stmt.close();
				stmt = null;
			}
			sbOutput.append(gen.closeOutputFile("NGOAddGlobalIndexToFolder"));
			if(status >= 0) {
				con.commit();
			}
			else {
				con.rollback();
			}
		} catch(SQLException sqlEx) {
			// Each failure class maps to its own code: -1003 for SQL errors with the driver
			// message, -1012 for bad numbers, -1001 for null references and -1000 for anything
			// else.
			DatabaseTransactionServer.errorlog.debug("", sqlEx);
			iReturn = -1003;
			sError = sqlEx.getMessage();
		} catch(NumberFormatException nfEx) {
			DatabaseTransactionServer.errorlog.debug("", nfEx);
			iReturn = -1012;
		} catch(NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			iReturn = -1001;
		} catch(Exception ae) {
			DatabaseTransactionServer.errorlog.debug("", ae);
			iReturn = -1000;
			sError = ae.toString();
		} catch(Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			iReturn = -1000;
			sError = e.toString();
		} finally {
			try {
				// This rollback runs on every path; after a commit it has nothing left to undo,
				// and after an exception it discards partial work.
				con.rollback();
				if(stmt != null)
					stmt.close();
			} catch(Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				iReturn = -1000;
				sError = e.toString();
			}
		}
		// NumberFormatException and NullPointerException leave sError null, so those codes are
		// thrown without a message.
		if(iReturn != 0)
			throw new JTSException(iReturn, sError);
		return sbOutput.toString();
	}
}
