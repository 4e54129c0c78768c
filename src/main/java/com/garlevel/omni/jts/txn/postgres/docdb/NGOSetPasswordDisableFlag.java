/*
 * Sets, in PDBUserConfig, whether passwords are disabled after a time, and the time itself. The
 * flag is reduced to Y or N and the time is parsed before PRTCheckUser validates the caller. A
 * status of 0 also requires membership of group 2, and any non-negative result writes the new pair
 * to every row and reads it back into the reply. The reply is opened only when the check returns a
 * row. The finally block commits with Status for a non-negative status and no error, rolls back
 * otherwise, and then throws any recorded error as a JTSException.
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

public class NGOSetPasswordDisableFlag extends NGOServerInterface {

	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator outXMlGen) throws JTSException {
		StringBuffer outputXML = null;
		PreparedStatement pstmt = null;
		int sqlErrorCode = 0;
		String sqlErrorText = null;
		ResultSet rs = null;
		Statement stmt = null;
		int mainCode = 0;
		final String methodName = "NGOSetPasswordDisableFlag";
		try {
			// Auto-commit is off so the UPDATE survives only through the commit in the finally
			// block.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select PRTCheckUser(?,?)");
			int nUserDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			pstmt.setInt(1, nUserDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);

			// Any flag other than y or Y becomes N; a null value throws NullPointerException,
			// giving -1001.
			String strPassworddisabletimeflag = parser.getValueOf("PasswordDisableFlag").trim().toUpperCase();
			if (!strPassworddisabletimeflag.equalsIgnoreCase("Y"))
				strPassworddisabletimeflag = "N";

			String strPassworddisabletime = parser.getValueOf("PasswordDisableTime");
			// The time is not trimmed. An empty value gives 0, while " 30" or "abc" fails parseInt
			// and ends the request with -1012.
			int nPassworddisabletime = strPassworddisabletime.equals("") ? 0 : Integer.parseInt(strPassworddisabletime);

			// A disabled flag always stores time 0, so flag N with time 30 writes 0.
			if (strPassworddisabletimeflag.equalsIgnoreCase("N"))
				nPassworddisabletime = 0;

			pstmt.execute();
			rs = pstmt.getResultSet();
			if (rs != null) {
				if (rs.next()) {
					String retString = rs.getString(1);
					StringTokenizer st = new StringTokenizer(retString, JTSConstant.Char255);
					String szMainCode = "";
					if (st.hasMoreTokens()) {
						szMainCode = st.nextToken().trim();
						mainCode = Integer.parseInt(szMainCode);
					}

					// enabling the flag requires a non-zero disable time
					if ((strPassworddisabletimeflag.equalsIgnoreCase("Y")) && (nPassworddisabletime == 0))
						mainCode = -50074;

					outputXML = new StringBuffer(100);
					outputXML.append(outXMlGen.createOutputFile(methodName));
					stmt = con.createStatement();
					if (mainCode == 0) {
						// The user index is the second token and is read only for status 0; a
						// missing token throws NoSuchElementException, giving -1000.
						int userIndex = Integer.parseInt(st.nextToken().trim());
						rs = stmt.executeQuery("SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = " + userIndex + " AND GroupIndex = 2");
						if (!rs.next())
							mainCode = -50012;
						else
							rs.close();
					}
					if (mainCode < 0) {
						// Status -50074, status -50012 and any negative check status all reach
						// this Error.
						outputXML.append(outXMlGen.writeValueOf("Error", JTSDBError.getMessage(mainCode, con, nUserDBId)));
					} else {
						// The flag is only Y or N and the time is a parsed int, so only those
						// values are spliced into the SQL. With no WHERE clause, every
						// PDBUserConfig row is changed.
						stmt.executeUpdate("Update PDBUserConfig set PasswordDisable = '" + strPassworddisabletimeflag + "'" + "," + "PasswordDisableTime="
								+ nPassworddisabletime);

						rs = stmt.executeQuery(" SELECT PasswordDisable,PasswordDisableTime FROM PDBUserConfig ");

						// The reply reports the first stored row; with no row, the normalized
						// request values are echoed.
						if (rs.next()) {
							strPassworddisabletimeflag = rs.getString(1);
							nPassworddisabletime = rs.getInt(2);
						}
						outputXML.append(outXMlGen.writeValueOf("PasswordDisableFlag", String.valueOf(strPassworddisabletimeflag)));
						outputXML.append(outXMlGen.writeValueOf("PasswordDisableTime", String.valueOf(nPassworddisabletime)));
					}
				}

				sqlErrorCode = 0;
				sqlErrorText = null;

			}
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (pstmt != null)
				pstmt.close();
		} catch (SQLException se) {
			DatabaseTransactionServer.errorlog.debug("", se);
			sqlErrorCode = -1003;
			if (se.getErrorCode() == 0) {
				JTSSQLError jerr = new JTSSQLError(se.getSQLState());
				sqlErrorText = jerr.getMessage() + "(SQL State : " + se.getSQLState() + ")";
				jerr = null;
			} else {
				sqlErrorText = se.getMessage();
			}
		} catch (NumberFormatException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			sqlErrorCode = -1012;
		} catch (NullPointerException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			sqlErrorCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			sqlErrorCode = -1000;
			sqlErrorText = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			sqlErrorCode = -1000;
			sqlErrorText = e.toString();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (pstmt != null)
					pstmt.close();

				// Commit or rollback follows mainCode and the error code. Status is written only
				// when it is not negative; the negative path already holds an Error element.
				if (mainCode >= 0 && sqlErrorCode == 0) {
					con.commit();
					outputXML.append(outXMlGen.writeValueOf("Status", String.valueOf(mainCode)));
					outputXML.append(outXMlGen.closeOutputFile("NGOSetPasswordDisableFlag"));
				} else {
					con.rollback();
					outputXML.append(outXMlGen.closeOutputFile("NGOSetPasswordDisableFlag"));
				}
			} catch (SQLException e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				if (sqlErrorCode == 0) {
					sqlErrorCode = -1003;
					sqlErrorText = e.getMessage();
				}
			} catch (Exception e) {
			}
			if (sqlErrorCode != 0) {
				throw new JTSException(sqlErrorCode, sqlErrorText);
			}
		}
		return outputXML.toString();
	}
}
