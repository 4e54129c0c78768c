/*
 * Deletes reminders by calling the PRTDeleteReminder database function with the user's database
 * id, this server's host name and the request's ReminderIndex values, then wraps the returned
 * status in an NGODeleteReminder XML reply. The work is committed only when the status is
 * non-negative. Any exception is logged and rethrown as a JTSException with an error code.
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
import java.util.StringTokenizer;

public class NGODeleteReminder extends NGOServerInterface {

	public String execute(Connection con, XMLParser parser,
			XMLGenerator generator) throws JTSException {
		PreparedStatement pStmt = null;
		int errCode = 0;
		String errDescription = null;
		StringBuffer outputXml = null;
		try {
			con.setAutoCommit(false);
			pStmt = con.prepareStatement("Select PRTDeleteReminder(?,?,?)");
			pStmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			pStmt
					.setString(2, DatabaseTransactionServer.hostName);
			// The ReminderIndex values are joined with commas, so 3, 8 and 12 give "3,8,12"; the
			// first value is read before the loop so commas fall only between values.
			int nCount=parser.getNoOfFields("ReminderIndex");
			StringBuffer valStr=new StringBuffer();
			valStr.append(parser.getFirstValueOf("ReminderIndex"));
			for(int i=1; i<nCount; i++)
			{
				valStr.append(",");
				valStr.append(parser.getNextValueOf("ReminderIndex"));
			}
			String valueList = valStr.toString();
			// An empty joined list is bound as SQL NULL instead of an empty string.
			if (valueList.equals(""))
				pStmt.setNull(3, java.sql.Types.LONGVARCHAR);
			else
				pStmt
						.setString(3, valStr.toString());
			pStmt.execute();
			String outputXMLFile = new String("NGODeleteReminder");
			outputXml = new StringBuffer();
			outputXml.append(generator.createOutputFile(outputXMLFile));
			String temp = new String();
			// Stays -1 when no row or an empty first column comes back, which leaves Status out of
			// the reply and rolls the work back.
			int nRetVal = -1;
			ResultSet res = pStmt.getResultSet();
			if (res != null) {
				if (res.next()) {
					temp = res.getString(1);
					if (!temp.equals("")) {
						// Only the text before the first Char255 separator is parsed, so a result
						// starting with "-2" gives Status -2, an Error element with that code's
						// message, and a rollback.
						nRetVal = Integer
								.parseInt(new StringTokenizer(temp,
										JTSConstant.Char255).nextToken().trim());
						outputXml.append(generator.writeValueOf("Status", String
								.valueOf(nRetVal)));
						if (nRetVal < 0) {
							outputXml.append(generator.writeValueOf("Error",
									JTSDBError.getMessage(nRetVal)));
						}
					}
				}
			}
			outputXml
					.append(generator.closeOutputFile("NGODeleteReminder"));
			if (nRetVal >= 0)
				con.commit();
			else
				con.rollback();
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			errDescription = e.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errDescription = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errDescription = e.toString();
		} finally {
			// Rollback runs on every path, including after a commit; a failure here or while
			// closing replaces any earlier code with -1000.
			try {
				con.rollback();
				if(pStmt!=null)
	                pStmt.close();
			} catch (Exception e1) {
				DatabaseTransactionServer.errorlog.debug("", e1);
				errCode = -1000;
				errDescription = e1.toString();
				
			}
				
			// A NumberFormatException or NullPointerException leaves errDescription null, so only
			// the code reaches the caller.
			if (errCode != 0)
				throw new JTSException(errCode, errDescription);
		}
		return outputXml.toString();
	}
}
