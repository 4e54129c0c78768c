/*
 * Lets a member of group 2 set the LoggedinAttemptCount in PDBUserConfig, and replies with the
 * value the table holds afterwards. A stored-procedure call checks the session and returns the
 * user index and a status. A zero status leads to the group membership query, and any status that
 * is still non-negative leads to the update and a read-back. The reply gets either an Error
 * element or LoggedinAttemptCount, and the finally block appends Status and the closing tag.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOSetLoggedinAttemptCount extends NGOServerInterface {

	// Input XML : <NGOSetLoggedinAttemptCount><UserDBId></UserDBId>
	// <LoggedinAttemptCount></LoggedinAttemptCount>
	// </NGOSetLoggedinAttemptCount>
	// Output Root Tag : NGOSetLoggedinAttemptCount
	// Input Params :
	// LoggedinAttemptCount - defaults to 5 when empty

	// Database Operation : Update
	// Description : Sets LoggedinAttemptCount in PDBUserConfig and returns the stored value;
	// only members of group 2 may do so
	

	public String execute(Connection con, XMLParser objParser, XMLGenerator objGen) throws JTSException {
		String sStatus = null;
		ResultSet rs = null;
		Statement stmt = null;
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int errCode = 0;
		String errorDesc = null;
		String sLoggedinAttemptCount = null;
		String sbsqry = null;
		int iUserIndex = 0;
		int userDBId = 0;
		int param = 0, status = 0;;

		try {

			cstmt = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			// A UserDBId that is not an integer throws NumberFormatException, which is reported as
			// -1012.
			userDBId = Integer.parseInt(objParser.getValueOf("UserDBId"));
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);

			cstmt.registerOutParameter(param + 3, Types.INTEGER);
			cstmt.registerOutParameter(param + 4, Types.INTEGER);
			cstmt.registerOutParameter(param + 5, Types.INTEGER);
			cstmt.execute();

			// Output 3 is the user index for the membership query, output 4 is read and dropped,
			// and output 5 is the status.
			iUserIndex = cstmt.getInt(param + 3);
			cstmt.getInt(param + 4);
			status = cstmt.getInt(param + 5);

			sLoggedinAttemptCount = objParser.getValueOf("LoggedinAttemptCount");

			short attemptCount;
			if (sLoggedinAttemptCount.equals("")) {
				attemptCount = 5;
			} else {
				// Text that is not a number, or a value outside -32768..32767, throws
				// NumberFormatException and is reported as -1012; "40000" fails while "10" is
				// stored as 10.
				attemptCount = Short.parseShort(sLoggedinAttemptCount);
			}

			// ---------------------------------------Code to
			// generateoutputXML------------
			outputXML = new StringBuffer(100);
			outputXML.append(objGen.createOutputFile("NGOSetLoggedinAttemptCount"));
			stmt = con.createStatement();

			// Membership in group 2 is checked only when the status is exactly zero; a missing row
			// sets -50012.
			if (status == 0) {
				sbsqry = " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + iUserIndex;
				rs = stmt.executeQuery(sbsqry);
				if (rs.next() == false) {
					status = -50012;
				}
				if (rs != null) {
					rs.close();
				}
			}

			if (status < 0) {
				// With a negative status no update is made, and only the Error text and later the
				// Status are returned.
				outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			} else {
				// The statement has no WHERE clause, so every row of PDBUserConfig gets the count.
				sbsqry = "Update PDBUserConfig set LoggedinAttemptCount = " + attemptCount;
				stmt.executeUpdate(sbsqry);

				sbsqry = " SELECT LoggedinAttemptCount FROM PDBUserConfig ";
				// The read-back reports what the first row now holds; if the table has no row, the
				// requested count is echoed instead.
				rs = stmt.executeQuery(sbsqry);

				if (rs.next()) {
					attemptCount = rs.getShort(1);
				}

				outputXML.append(objGen.writeValueOf("LoggedinAttemptCount", String.valueOf(attemptCount)));
			}

			sStatus = null;
			sbsqry = null;
			if (rs != null) {
				rs.close();
			}

			if (stmt != null) {
				stmt.close();
			}
			if (cstmt != null) {
				cstmt.close();
			}
		} catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errCode = -1003;
			// When the vendor error code is 0, JTSSQLError supplies the text from the SQL state,
			// with the state added in brackets.
			if (sqle.getErrorCode() == 0) {
				errorDesc = (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : "
						+ sqle.getSQLState() + ")";
			} else {
				errorDesc = sqle.getMessage();
			}
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			errCode = -1001;
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			errCode = -1000;
			errorDesc = exp.toString();
		} catch (Error exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			errCode = -1000;
			errorDesc = exp.toString();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (cstmt != null) {
					cstmt.close();
				}
				// Status is appended after any Error or LoggedinAttemptCount element, then the
				// root tag is closed.
				outputXML.append(objGen.writeValueOf("Status", String.valueOf(status)));
				outputXML.append(objGen.closeOutputFile("NGOSetLoggedinAttemptCount"));
			} catch (Exception e) {
			}
			// When errCode is set, the method throws instead of returning, and the reply is
			// dropped.
			if (errCode != 0) {
				throw new JTSException(errCode, errorDesc);

			}
		}
		return outputXML.toString();

	}
}
