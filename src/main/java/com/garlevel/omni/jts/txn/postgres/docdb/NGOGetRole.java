/*
 * Looks up role records for a user database by calling the PRTGetRole database function and
 * renders them as XML. The function returns one string of Char255-separated tokens: a status, the
 * name of a temporary table of role rows and, when DataAlsoFlag asks for it, a second temporary
 * table of group and user assignments. execute reads each named table, writes its rows through the
 * XMLGenerator and then drops the table. Any failure is rolled back and turned into a JTSException
 * code in the catch and finally blocks.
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

public class NGOGetRole extends NGOServerInterface {

	public String execute(Connection con, XMLParser parser, XMLGenerator gen)
			 throws JTSException {
		StringBuffer outputXML = null;
		PreparedStatement psmt = null;
		Statement stmt = null;
		int errCode = 0;
		String desc = null;
		try {
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			String temp = parser.getValueOf("RoleId");
			// An empty RoleId becomes -1, which is bound as SQL NULL below, so an explicit RoleId
			// of -1 is sent as NULL too.
			int roleId = temp.equals("") ? -1 : Integer.parseInt(temp);
			// Auto-commit is off so that the rollback in the finally block can undo the function
			// call and the table drops when a later step fails.
			con.setAutoCommit(false);
			psmt = con.prepareStatement("select PRTGetRole(?,?,?,?)");
			psmt.setInt(1, userDBId);
			psmt.setString(2, DatabaseTransactionServer.hostName);
			if (roleId != -1)
				psmt.setInt(3, roleId);
			else
				psmt.setNull(3, java.sql.Types.INTEGER);
			// The flag is trimmed and upper-cased, so " y " becomes "Y". An empty value defaults
			// to "N".
			String temp1 = parser.getValueOf("DataAlsoFlag").trim().toUpperCase();
			temp1 = temp1.equals("") ? "N" : temp1;
			psmt.setString(4, temp1);
			psmt.execute();
			ResultSet rs;
			int iReturn = -1;
			rs = psmt.getResultSet();
			outputXML = new StringBuffer(500);
			outputXML.append(gen.createOutputFile("NGOGetRole"));
			if (rs != null) {
				if (rs.next()) {
					// Result is the status followed by temporary table names, separated by Char255
					temp = rs.getString(1);
					if (!temp.equals("")) {
						StringTokenizer st =
							new StringTokenizer(temp, JTSConstant.Char255);
						// The first token is the status. A nonnumeric status throws
						// NumberFormatException and the request fails with -1012.
						iReturn = Integer.parseInt((st.nextToken()).trim());
						outputXML.append(
							gen.writeValueOf("Status", String.valueOf(iReturn)));
						if (iReturn < 0) {
							outputXML.append(
								gen.writeValueOf("Error", JTSDBError.getMessage(iReturn)));
						} else {
							// A nonnegative status must be followed by a table-name token. Without
							// one, nextToken throws NoSuchElementException, which is caught as a
							// generic exception with code -1000.
							String sTempName = st.nextToken();
							stmt = con.createStatement();
							rs = stmt.executeQuery(" SELECT * FROM " + sTempName);
							if (rs != null) {
								while (rs.next()) {
									temp = rs.getString(1);
									// wasNull is checked after each getString, so SQL NULL columns
									// are written as null values instead of being trimmed.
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
								}
							}
							// Each temporary table is dropped right after it is read, inside the
							// same transaction.
							stmt.execute("DROP TABLE " + sTempName);
							stmt.close();
							rs.close();
							// The assignment table is read only when the normalized flag is
							// exactly "Y" and the function returned another token. Otherwise no
							// RoleInfo element is written.
							if (temp1.equals("Y") && st.hasMoreTokens()) {
								sTempName = st.nextToken();
								stmt = con.createStatement();
								rs = stmt.executeQuery("SELECT * FROM  " + sTempName);
								if (rs != null) {
									outputXML.append("<RoleInfo>\n");
									while (rs.next()) {
										outputXML.append("<Role>\n");
										temp = rs.getString(1);
										outputXML.append(
											gen.writeValueOf(
												"GroupIndex",
												rs.wasNull() ? null : temp.trim()));

										temp = rs.getString(2);
										outputXML.append(
											gen.writeValueOf(
												"GroupName",
												rs.wasNull() ? null : temp.trim()));

										temp = rs.getString(3);
										outputXML.append(
											gen.writeValueOf(
												"UserIndex",
												rs.wasNull() ? null : temp.trim()));

										temp = rs.getString(4);
										outputXML.append(
											gen.writeValueOf(
												"UserName",
												rs.wasNull() ? null : temp.trim()));

										temp = rs.getString(5);
										outputXML.append(
											gen.writeValueOf(
												"GroupRoleId",
												rs.wasNull() ? null : temp.trim()));

										temp = rs.getString(6);
										outputXML.append(
											gen.writeValueOf(
												"RoleId",
												rs.wasNull() ? null : temp.trim()));
										outputXML.append("</Role>\n");
									}
								}
								outputXML.append("</RoleInfo>\n");
								stmt.execute("DROP TABLE " + sTempName);
								stmt.close();
								rs.close();
							}
						}
					}
				}
			}
			// rs refers to whichever result set was opened last, and closing one that is already
			// closed is a no-op under JDBC.
			if (rs != null) {
				rs.close();
			}
			outputXML.append(gen.closeOutputFile("NGOGetRole"));
		} catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errCode = -1003;
			// A vendor error code of 0 means only a SQLState is available, so the description is
			// looked up from that state and the state is appended in brackets.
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
			// Parse failures and null dereferences get fixed codes and leave desc null.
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
			// Errors such as OutOfMemoryError are also converted into a JTSException instead of
			// propagating.
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			desc = err.toString();
		} finally {
			try {
				// A rollback happens only on failure. An exception during cleanup replaces the
				// code with -1000 and its own text.
				if (errCode != 0)
					con.rollback();
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
				if (psmt != null) {
					psmt.close();
					psmt = null;
				}
			} catch (Exception exp) {
				DatabaseTransactionServer.errorlog.debug("", exp);
				errCode = -1000;
				desc = exp.toString();
			}
			// Because the exception is thrown from finally, the return below is reached only when
			// every step succeeded.
			if (errCode != 0)
				throw (new JTSException(errCode, desc));
		}
		return outputXML.toString();
	}
}
