/*
 * Returns one page of role records for a user database as XML, using the PRTGetRoleList database
 * function. Paging and sort inputs are bound as parameters, and empty values are passed as SQL
 * NULL. The function answers with a Char255-separated string holding a status, the fetched and
 * total record counts and, optionally, a temporary table name. The table's rows become Role
 * elements and the table is then dropped. Failures become JTSException codes after a rollback.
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

public class NGOGetRoleList extends NGOServerInterface {

	public String execute(Connection con, XMLParser parser, XMLGenerator gen)
			 throws JTSException {
		StringBuffer outputXML = null;
		PreparedStatement psmt = null;
		int errCode = 0;
		String desc = null;
		int iReturn = -1;
		try {
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			String temp = parser.getValueOf("PrevIndex");
			// The PrevIndex value is kept in roleId. An empty value becomes -1 and is bound as
			// NULL, so a literal -1 is also sent as NULL.
			int roleId = temp.equals("") ? -1 : Integer.parseInt(temp);
			con.setAutoCommit(false);
			psmt = con.prepareStatement("select PRTGetRoleList(?,?,?,?,?,?,?)");
			psmt.setInt(1, userDBId);
			psmt.setString(2, DatabaseTransactionServer.hostName);
			if (roleId != -1)
				psmt.setInt(3, roleId);
			else
				psmt.setNull(3, java.sql.Types.INTEGER);
			// LastRoleName is not trimmed, so a value of only spaces is bound as that text and not
			// as NULL.
			temp = parser.getValueOf("LastRoleName");
			if (temp.equals(""))
				psmt.setNull(4, java.sql.Types.CHAR);
			else
				psmt.setString(4, temp);

			// OrderBy must fit in a short. For example, "70000" throws NumberFormatException and
			// the request fails with -1012.
			temp = parser.getValueOf("OrderBy");
			if (temp.equals(""))
				psmt.setNull(5, java.sql.Types.SMALLINT);
			else
				psmt.setShort(5, Short.parseShort(temp.trim()));

			temp = parser.getValueOf("SortOrder");
			if (temp.equals(""))
				psmt.setNull(6, java.sql.Types.CHAR);
			else
				psmt.setString(6, temp.trim());

			temp = parser.getValueOf("NoOfRecordsToFetch");
			if (temp.equals(""))
				psmt.setNull(7, java.sql.Types.INTEGER);
			else
				psmt.setInt(7, Integer.parseInt(temp.trim()));
			psmt.execute();
			ResultSet rs = psmt.getResultSet();
			outputXML = new StringBuffer(500);
			outputXML.append(gen.createOutputFile("NGOGetRoleList"));
			if (rs != null) {
				if (rs.next()) {
					// Result is the status, counts and a temporary table name, separated by Char255
					temp = rs.getString(1);
					if (!temp.equals("")) {
						StringTokenizer st =
							new StringTokenizer(temp, JTSConstant.Char255);
						// Example: a result of status 0, 2, 15 and a table name writes Status 0,
						// NoOfRecordsFetched 2 and TotalNoOfRecords 15, then one Role element per
						// row of that table.
						iReturn = Integer.parseInt((st.nextToken()).trim());
						outputXML.append(
							gen.writeValueOf("Status", String.valueOf(iReturn)));
						// A positive status adds an Error element and rolls back once the counts
						// and rows are written.
						if (iReturn != 0) {
							outputXML.append(
								gen.writeValueOf("Error", JTSDBError.getMessage(iReturn)));
						}
						if (iReturn >= 0) {
							// Any nonnegative status must carry both count tokens. If one is
							// missing, nextToken throws NoSuchElementException, which is reported
							// as -1000.
							outputXML.append(
								gen.writeValueOf(
									"NoOfRecordsFetched",
									(st.nextToken()).trim()));
							outputXML.append(
								gen.writeValueOf("TotalNoOfRecords", (st.nextToken()).trim()));
							if (st.hasMoreTokens()) {
								String sTempName = st.nextToken();
								Statement stmt = con.createStatement();
								// The inner finally closes this statement even if the select or
								// the drop fails, because the outer finally closes only psmt.
								try {
								rs = stmt.executeQuery("SELECT * FROM  " + sTempName);
								if (rs != null) {
									outputXML.append("<RoleList>\n");
									while (rs.next()) {
										outputXML.append("<Role>\n");
										temp = rs.getString(1);
										outputXML.append(
											gen.writeValueOf(
												"RoleId",
												rs.wasNull() ? null : temp.trim()));
										temp = rs.getString(2);
										outputXML.append(
											gen.writeValueOf(
												"RoleName",
												rs.wasNull() ? null : temp.trim()));
										temp = rs.getString(3);
										outputXML.append(
											gen.writeValueOf(
												"RoleDescription",
												rs.wasNull() ? null : temp.trim()));
										temp = rs.getString(4);
										outputXML.append(
											gen.writeValueOf(
												"ManyUserFlag",
												rs.wasNull() ? null : temp.trim()));
										outputXML.append("</Role>\n");
									}
									rs.close();
									// rs is cleared so the close after the outer blocks is skipped
									// for this already closed result set.
									rs = null;
									// The drop runs inside the transaction, so it is undone
									// whenever the request ends in a rollback.
									stmt.execute(" DROP TABLE  " + sTempName);
									outputXML.append("</RoleList>\n");
								}
								} finally {
									stmt.close();
								}
							}
						}
					}
				}
			}
			if (rs != null) {
				rs.close();
			}
			outputXML.append(gen.closeOutputFile("NGOGetRoleList"));
			// iReturn starts at -1, so an empty or missing function result also ends in a
			// rollback, as does any nonzero status.
			if (iReturn == 0)
				con.commit();
			else
				con.rollback();
		} catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errCode = -1003;
			// A vendor code of 0 means the text comes from the SQLState lookup, with the state
			// appended.
			if (sqle.getErrorCode() == 0) {
				desc =
					new JTSSQLError(sqle.getSQLState()).getMessage()
						+ "(SQL State : "
						+ sqle.getSQLState()
						+ ")";
			} else {
				desc = sqle.getMessage();
			}

		} catch (NumberFormatException nfe) {
			// Parse failures and null dereferences get fixed codes with no description.
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			errCode = -1001;
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			errCode = -1000;
			desc = exp.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			desc = err.toString();
		} finally {
			try {
				// This rollback covers thrown failures. Cleanup exceptions replace the code with
				// -1000 and their own text, and the throw below then skips the return.
				if (errCode != 0)
					con.rollback();
				if (psmt != null) {
					psmt.close();
					psmt = null;
				}
			} catch (Exception exp) {
				DatabaseTransactionServer.errorlog.debug("", exp);
				errCode = -1000;
				desc = exp.toString();
			}
			if (errCode != 0)
				throw (new JTSException(errCode, desc));
		}
		return outputXML.toString();
	}
}
