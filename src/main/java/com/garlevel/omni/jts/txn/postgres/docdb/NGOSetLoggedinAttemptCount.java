/*
 * Sets the allowed login attempt count held in PDBUserConfig. PRTCheckUser1 validates the caller,
 * and a status of exactly 0 also requires membership of group 2. Any non-negative status then
 * writes the new count to every PDBUserConfig row and reads the stored value back into the reply.
 * The reply is opened early and finished in the finally block. There the transaction is committed
 * and Status added only when the status is non-negative and no exception occurred; otherwise it is
 * rolled back.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSetLoggedinAttemptCount extends NGOServerInterface {

	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int sqlErrorCode = 0;
		String sqlErrorText = null;
		ResultSet rs = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		int mainCode = 0;
		String userId1 = null;
		final String methodName = "NGOSetLoggedinAttemptCount";
		try {
			// Auto-commit is off so the UPDATE is kept only by the commit in the finally block.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("select PRTCheckUser1(?,?)");
			int nUserDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			String strLoggedinAttemptCount = parser.getValueOf("LoggedinAttemptCount").trim();
			// An empty count defaults to 5. A value outside the short range, such as 40000, fails
			// Short.parseShort and ends the request with -1012.
			short nLoggedinAttemptcnt = strLoggedinAttemptCount.equals("") ? 5 : Short.parseShort(strLoggedinAttemptCount);
			pstmt.setInt(1, nUserDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			pstmt.execute();
			rs = pstmt.getResultSet();
			outputXML = new StringBuffer(100);
			outputXML.append(generator.createOutputFile(methodName));
			String retString = "";
			if (rs != null) {
				if (rs.next()) {
					retString = rs.getString(1);

					// A null column value fails here with NullPointerException, giving -1001. An
					// empty one leaves mainCode at 0 and userId1 null.
					if (!retString.equals("")) {
						StringTokenizer st = new StringTokenizer(retString, JTSConstant.Char255);
						String szMainCode = "";
						if (st.hasMoreTokens()) {
							szMainCode = st.nextToken().trim();
							mainCode = Integer.parseInt(szMainCode);
							if (mainCode < 0) {
								// This Error uses the one-argument message lookup. Because userId1
								// stays null, the later Error branch is skipped and the element
								// appears once.
								outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(mainCode)));
							} else if (st.hasMoreTokens()) {
								userId1 = st.nextToken();
								// The token after the user index is also consumed; if it is
								// missing, NoSuchElementException ends the request with -1000.
								szMainCode = st.nextToken();
							}
						}
					}

				}
			}
			// userId1 stays null when the status is negative or no further token follows it. For a
			// negative status userIndex stays 0; otherwise trim throws and the request ends with -1001.
			int userIndex = mainCode < 0 ? 0 : Integer.parseInt(userId1.trim());			
			stmt = con.createStatement();
			// Only a status of exactly 0 gets the group check; a positive status goes straight to
			// the update.
			if (mainCode == 0) {
				rs = stmt.executeQuery(
						"SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = " + userIndex + " AND GroupIndex = 2");
				if (!rs.next()) {
					// -50012 marks a user outside group 2. userId1 is set on this path, so the
					// Error below is written.
					mainCode = -50012;
				} else {
					rs.close();
				}
			}
			if (mainCode < 0) {
				// A failed user check wrote its Error above and left userId1 null.
				if (userId1 != null)
					outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(mainCode, con, nUserDBId)));
			} else {
				// The UPDATE has no WHERE clause, so every row of PDBUserConfig receives the
				// count.
				stmt.executeUpdate("Update PDBUserConfig set LoggedinAttemptCount = " + nLoggedinAttemptcnt + "");

				rs = stmt.executeQuery(" SELECT LoggedinAttemptCount FROM PDBUserConfig ");

				// The reply reports the stored value from the first row returned; with no row, the
				// requested count is echoed.
				if (rs.next()) {
					nLoggedinAttemptcnt = rs.getShort(1);
				}
				outputXML.append(generator.writeValueOf("LoggedinAttemptCount", String.valueOf(nLoggedinAttemptcnt)));
			}
			sqlErrorCode = 0;
			sqlErrorText = null;
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (cstmt != null)
				cstmt.close();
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
				if (cstmt != null)
					cstmt.close();
				if (pstmt != null)
					pstmt.close();

				// Status is written only for a non-negative mainCode and no error. The negative path
				// already holds an Error element and only closes the response.
				if (mainCode >= 0 && sqlErrorCode == 0) {
					con.commit();
					outputXML.append(generator.writeValueOf("Status", String.valueOf(mainCode)));
					outputXML.append(generator.closeOutputFile("NGOSetLoggedinAttemptCount"));
				} else {
					con.rollback();
					outputXML.append(generator.closeOutputFile("NGOSetLoggedinAttemptCount"));
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				if (sqlErrorCode == 0) {
					sqlErrorCode = -1003;
					sqlErrorText = e.toString();
				}
			}
			if (sqlErrorCode != 0) {
				throw new JTSException(sqlErrorCode, sqlErrorText);
			}
		}
		return outputXML.toString();
	}

}
