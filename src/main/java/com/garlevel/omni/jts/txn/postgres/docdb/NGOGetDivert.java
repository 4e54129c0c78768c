/*
 * Lists the divert actions stored in PDBDivertAction for a user, a data definition or both, as
 * XML. The stored function PRTCheckUser1 is called first with the user database id and this
 * server's host name. Its first delimited token is a check status, and only a status of zero or
 * more leads to the PDBDivertAction query. The status is written after the list, the transaction
 * commits or rolls back on that status, and exceptions become a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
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

public class NGOGetDivert extends NGOServerInterface {

	public String execute(Connection con, XMLParser parser, XMLGenerator gen)
			throws JTSException {
		StringBuffer output = null;
		PreparedStatement stmt = null;
		Statement stmt1 = null;
		int status = 0;
		String errorMessage = null;
		try {
			int iUserDBId = Integer.parseInt(parser.getValueOf("UserDBId"));

			// An empty UserIndex or DataDefIndex counts as 0, which means no filter on that
			// column.
			String temp = parser.getValueOf("UserIndex");
			int iUserIndex = temp.equals("") ? 0 : Integer.parseInt(temp);

			temp = parser.getValueOf("DataDefIndex");
			int iDataDefIndex = temp.equals("") ? 0 : Integer.parseInt(temp);
			// Stays 0 when the function returns no row or no token, so that case counts as
			// success.
			int iCheckStatus = 0;
			con.setAutoCommit(false);
			stmt = con.prepareStatement("SELECT PRTCheckUser1(?,?)");
			stmt.setInt(1, iUserDBId);
			stmt.setString(2, DatabaseTransactionServer.hostName);
			stmt.execute();
			ResultSet resultset = stmt.getResultSet();

			output = new StringBuffer(500);
			output.append(gen.createOutputFile("NGOGetDivert"));

			if (resultset != null) {
				if (resultset.next()) {
					temp = resultset.getString(1);
					StringTokenizer st1 = new StringTokenizer(temp,JTSConstant.Char255);
					if (st1.hasMoreTokens())
						iCheckStatus = Integer.parseInt(st1.nextToken().trim());
					if (iCheckStatus >= 0) {
						// Example: UserIndex 5 with DataDefIndex 0 filters on UserIndex only, and
						// DataDefIndex 12 with UserIndex 0 filters on DataDefIndex only. Any other
						// pair, including both 0, goes to the last branch and must match both
						// values, as in UserIndex = '0' AND DataDefIndex = 0. Both values are ints
						// parsed above before they are joined into the text. UserIndex is compared
						// as a quoted literal and DataDefIndex is cast to int8.
						String sQuery = null;

						// Filter by user, by data definition, or by both
						if (iUserIndex != 0 && iDataDefIndex == 0) {
							sQuery = "SELECT"
									+ " DataDefIndex, UserIndex, DivertedUserIndex,"
									+ " DurationFlag, FromDate, ToDate, LeaveCopyFlag,"
									+ " DivertConfidentialFlag, InformByEmailFlag"
									+ " FROM " + "PDBDivertAction"
									+ " WHERE UserIndex = '" + iUserIndex
									+ "'";
						} else if (iDataDefIndex != 0 && iUserIndex == 0) {
							sQuery = "SELECT"
									+ " DataDefIndex, UserIndex, DivertedUserIndex,"
									+ " DurationFlag, FromDate, ToDate, LeaveCopyFlag,"
									+ " DivertConfidentialFlag, InformByEmailFlag " + " FROM "
									+ "PDBDivertAction " + " WHERE DataDefIndex = " + iDataDefIndex + "::int8";
						} else {
							sQuery = "SELECT"
									+ " DataDefIndex, UserIndex, DivertedUserIndex,"
									+ " DurationFlag, FromDate, ToDate, LeaveCopyFlag,"
									+ " DivertConfidentialFlag, InformByEmailFlag " + " FROM "
									+ "PDBDivertAction " + " WHERE UserIndex = '"
									+ iUserIndex + "' AND DataDefIndex = " + iDataDefIndex + "::int8";
						}

						stmt1 = con.createStatement();
						resultset = stmt1.executeQuery(sQuery);

						java.sql.Timestamp dtFromDate = null;
						java.sql.Timestamp dtToDate = null;
						output.append("<DivertActions>\n");

						// Each row becomes one DivertAction element. Columns 7 to 9 are written
						// under the names LeaveCopy, Confidential and InformByEmail, and NULL
						// columns are passed on as null rather than trimmed.
						while (resultset.next()) {
							output.append("<DivertAction>\n");
							temp = resultset.getString(1);
							output.append(gen.writeValueOf("DataDefIndex", resultset.wasNull() ? null : temp.trim()));
							temp = resultset.getString(2);
							output.append(gen.writeValueOf("UserIndex", resultset.wasNull() ? null : temp.trim()));
							temp = resultset.getString(3);
							output.append(gen.writeValueOf("DivertedUserIndex", resultset.wasNull() ? null : temp.trim()));

							temp = resultset.getString(4);
							output.append(gen.writeValueOf("DurationFlag",resultset.wasNull() ? null : temp.trim()));

							temp = resultset.getString(5);
							output.append(gen.writeValueOf("FromDate",resultset.wasNull() ? null : temp.trim()));

							temp = resultset.getString(6);
							output.append(gen.writeValueOf("ToDate", resultset.wasNull() ? null : temp.trim()));

							temp = resultset.getString(7);
							output.append(gen.writeValueOf("LeaveCopy", resultset.wasNull() ? null : temp.trim()));

							temp = resultset.getString(8);
							output.append(gen.writeValueOf("Confidential",resultset.wasNull() ? null : temp.trim()));


							temp = resultset.getString(9);
							output.append(gen.writeValueOf("InformByEmail",resultset.wasNull() ? null : temp.trim()));

							output.append("</DivertAction>\n");

						}
						output.append("</DivertActions>\n");
						stmt1.close();
						resultset.close();
					}
				}
			}
			stmt.close();
			// Written after the list, and also when the check failed; in that case it is the only
			// element in the body.
			output.append(gen.writeValueOf("Status", String.valueOf(iCheckStatus)));
			if (resultset != null) {
				resultset.close();
				resultset = null;
			}
			output.append(gen.closeOutputFile("NGOGetDivert"));
			if (iCheckStatus >= 0)
				con.commit();
			else
				con.rollback();
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1003;
			// When the driver gives a zero error code, the message is looked up from the SQL
			// state, with the state added in parentheses.
			if (e.getErrorCode() == 0)
				errorMessage = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : "
						+ e.getSQLState() + ")";
			else
				errorMessage = e.getMessage();
		} catch (java.lang.NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1012;
		} catch (java.lang.NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1000;
			errorMessage = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1000;
			errorMessage = e.toString();
		} finally {
			try {
				// Rollback here runs only after an exception, so a commit made above stays in
				// place. A failure while closing still becomes code -1000 and is thrown.
				if (status != 0) {
					con.rollback();
				}
				if (stmt1 != null) {
					stmt1.close();
					stmt1 = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				status = -1000;
				errorMessage = e.toString();
			}

			if (status != 0) {
				throw new JTSException(status, errorMessage);
			}

		}
		return output.toString();
	}
}
