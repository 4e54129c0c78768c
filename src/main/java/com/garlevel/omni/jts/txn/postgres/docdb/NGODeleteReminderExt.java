/*
 * Deletes reminders through the PRTDeleteReminderExt database function, passing the user's
 * database id, this server's host name and one packed string that describes every Reminder element
 * in the request. Each record names the reminder, either its document or its object with a type,
 * and the reminder type. The function's first result token becomes the Status of an
 * NGODeleteReminderExt XML reply and decides between commit and rollback. Any exception is logged
 * and rethrown as a JTSException with an error code.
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

public class NGODeleteReminderExt extends NGOServerInterface {

	public String execute(Connection con,
			XMLParser parser, XMLGenerator generator) throws JTSException {

		PreparedStatement pStmt = null;
		int nSQLCount = 0;
		int errCode = 0;
		String errDescription = null;
		ResultSet res = null;
		StringBuffer outputXml = null;
		StringBuffer str = null;
		String temp = null;
		int nRetVal = -1;
		
		try 
		{
			con.setAutoCommit(false);
			pStmt = con.prepareStatement("Select PRTDeleteReminderExt(?,?,?)");

			pStmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			pStmt.setString(2,DatabaseTransactionServer.hostName);
			nSQLCount = parser.getNoOfFields("Reminder");
			int startIndex = 0, endIndex = 0;
			if (nSQLCount > 0) 
			{
				str = new StringBuffer(500);
				int nCount = 0;
				for ( int i = 0; i < nSQLCount; i++) 
				{

					// Each search starts at the previous element's end offset, so the Reminder
					// elements are read in document order, one per pass.
					startIndex = parser.getStartIndex("Reminder", endIndex, nCount);
					endIndex = parser.getEndIndex("Reminder",startIndex, nCount);

					// Record layout is ReminderIndex, Char255, target, Char255, ReminderType,
					// Char252. For example, reminder 7 on document 42 with type R gives "7",
					// Char255, "42", Char255, "D", Char255, "R", Char252.
					str.append(parser.getValueOf("ReminderIndex", startIndex,endIndex));
					str.append(JTSConstant.Char255);
					// A non-empty DocumentIndex takes priority, and the fixed type "D" marks the
					// target as a document; otherwise ObjectIndex and ObjectType are sent as
					// given.
					if (!parser.getValueOf("DocumentIndex",startIndex,endIndex).equals("")) 
					{
						str.append(parser.getValueOf("DocumentIndex",startIndex,endIndex));
						str.append(JTSConstant.Char255);
						str.append("D");
					}
					else 
					{
						str.append(parser.getValueOf("ObjectIndex", startIndex,endIndex));
						str.append(JTSConstant.Char255);
						str.append(parser.getValueOf("ObjectType",startIndex, endIndex));
					}
					str.append(JTSConstant.Char255);
					str.append(parser.getValueOf("ReminderType",startIndex, endIndex));
					str.append(JTSConstant.Char252);
				}
				pStmt.setString( 3, str.toString());
				str = null;
			} 
			else
			{
				// With no Reminder elements the third argument is SQL NULL.
				pStmt.setNull(3, java.sql.Types.VARCHAR);
			}
			pStmt.execute();

			str = new StringBuffer(500);
			str.append(generator.createOutputFile("NGODeleteReminderExt"));
			res = pStmt.getResultSet();
			if (res != null) 
			{
				if (res.next()) 
				{
					temp = res.getString(1);
					if (!temp.equals("")) 
					{
						// The status is the trimmed text before the first Char255 separator; a
						// negative value also adds an Error element and rolls back.
						nRetVal = Integer.parseInt(new StringTokenizer(temp,
								JTSConstant.Char255).nextToken().trim());
						str.append(generator.writeValueOf("Status",String.valueOf(nRetVal)));
						if (nRetVal < 0) 
						{
							str.append(generator.writeValueOf("Error",JTSDBError.getMessage(nRetVal)));
						}
					}
				}
			}
			str.append(generator.closeOutputFile("NGODeleteReminderExt"));

			if(res!=null)
				res.close();
			// nRetVal is still -1 when no row or an empty first column came back, so that case
			// rolls back too.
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
			try {
				// Rollback runs on every path, including after a commit; a failure here or while
				// closing overrides any earlier code with -1000.
				con.rollback();
				if(pStmt!=null)
					pStmt.close();
			} catch (Exception e1) {
				DatabaseTransactionServer.errorlog.debug("", e1);
				errCode = -1000;
				errDescription = e1.toString();
			}
			if (errCode != 0)
				throw new JTSException(errCode, errDescription);
		}

		// On the normal path str holds the reply built after execution, and it becomes the
		// returned text.
		if (str != null) {
			outputXml = str;
			str = null;
		}

		return outputXml.toString();
	}
}
