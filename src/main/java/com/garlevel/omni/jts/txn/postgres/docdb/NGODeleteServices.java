/*
 * Deletes a single service by calling the PRTDeleteServices database function with the user's
 * database id, this server's host name and the integer ServiceIndex from the request. The leading
 * token of the function's result becomes the Status of an NGODeleteServices XML reply, with an
 * Error message added when it is negative. The transaction commits only for a non-negative status.
 * Any exception is logged and rethrown as a JTSException with an error code.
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

public class NGODeleteServices extends NGOServerInterface {
	public String execute(Connection con, XMLParser parser,
			XMLGenerator generator) throws JTSException {
		PreparedStatement pStmt = null;
		int errCode = 0;
		String errDescription = null;
		StringBuffer outputXml = null;
		try {
			pStmt = con.prepareStatement(" select PRTDeleteServices(?,?,?)");
			con.setAutoCommit(false);
			pStmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			pStmt.setString(2, DatabaseTransactionServer.hostName);
			// A ServiceIndex that is missing or not an integer fails here with
			// NumberFormatException and is reported as -1012.
			pStmt.setInt(3, Integer.parseInt(parser.getValueOf("ServiceIndex")));
			pStmt.execute();
			String temp = null;
			// Stays -1 when no row or an empty first column comes back, which omits Status and
			// rolls back.
			int nRetVal = -1;
			ResultSet res = null;
			outputXml = new StringBuffer(100);
			outputXml.append(generator.createOutputFile("NGODeleteServices"));
			res = pStmt.getResultSet();
			if (res != null) {
				if (res.next()) {
					temp = res.getString(1);
					if (!temp.equals("")) {
						// For a result beginning "-4" before the Char255 separator, Status is -4,
						// Error carries that code's message, and the work is rolled back.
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
			if (res != null)
				res.close();
			res = null;
			temp = null;
			outputXml.append(generator.closeOutputFile("NGODeleteServices"));
			if (nRetVal >= 0)
				con.commit();
			else{
				con.rollback();
			}
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			errDescription = e.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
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
				// closing replaces any earlier code with -1000.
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
		return outputXml.toString();
	}
}
