/*
 * Lets a member of group 2 set PasswordDisable and PasswordDisableTime in PDBUserConfig, and
 * replies with the values stored afterwards. A stored-procedure call checks the session and
 * returns the user index and a status. The flag and time are then normalized and checked against
 * each other, and only a zero status leads to the group membership query. A status that is still
 * non-negative leads to one update of both columns and a read-back, and the finally block appends
 * Status and closes the reply.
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

public class NGOSetPasswordDisableFlag extends NGOServerInterface {

	// Input XML : <NGOSetPasswordDisableFlag><UserDBId></UserDBId>
	// <PasswordDisableFlag>N</PasswordDisableFlag><PasswordDisableTime>30</PasswordDisableTime>
	// </NGOSetPasswordDisableFlag>
	// Output Root Tag : NGOSetPasswordDisableFlag
	// Input Params :
	// PasswordDisableFlag - Y or N
	// PasswordDisableTime - required (non-zero) when the flag is Y

	// Database Operation : Update
	// Description : Sets PasswordDisable and PasswordDisableTime in PDBUserConfig and returns
	// the stored values; only members of group 2 may do so


	public String execute(Connection con, XMLParser objParser, XMLGenerator objGen) throws JTSException {
		String sStatus = null;
		ResultSet rs = null;
		Statement stmt = null;
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int errCode = 0;
		String errorDesc = null;
		String sPasswordDisableFlag = null;
		String sPasswordDisableTime = null;
		String sbsqry = null;
		int iUserIndex = 0;
		int userDBId = 0;
		int param = 0, status = 0;
		int passwordDisableTime = 0;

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

			// Output 3 is the user index, output 4 is read and dropped, and output 5 is the
			// status.
			iUserIndex = cstmt.getInt(param + 3);
			cstmt.getInt(param + 4);
			status = cstmt.getInt(param + 5);

			// Trimmed and upper-cased; anything other than Y is treated as N.
			sPasswordDisableFlag = objParser.getValueOf("PasswordDisableFlag").trim().toUpperCase();
			if (!sPasswordDisableFlag.equalsIgnoreCase("Y")) {
				sPasswordDisableFlag = "N";
			}

			sPasswordDisableTime = objParser.getValueOf("PasswordDisableTime");

			// An empty time counts as 0; text that is not an integer throws NumberFormatException
			// and is reported as -1012.
			if (sPasswordDisableTime.equals("")) {
				passwordDisableTime = 0;
			} else {
				passwordDisableTime = Integer.parseInt(sPasswordDisableTime);
			}

			// Disabling always stores time 0, so flag N with time 30 saves 0.
			if (sPasswordDisableFlag.equalsIgnoreCase("N")) {
				passwordDisableTime = 0;
			}

			// Flag Y with an empty or "0" time sets -50074 and overwrites the status from the
			// session check; since the status is no longer zero, the membership query is skipped
			// and an Error element is written.
			if (sPasswordDisableFlag.equalsIgnoreCase("Y") && passwordDisableTime == 0) {
				status = -50074;
			}

			// ---------------------------------------Code to
			// generateoutputXML------------
			outputXML = new StringBuffer(100);
			outputXML.append(objGen.createOutputFile("NGOSetPasswordDisableFlag"));
			stmt = con.createStatement();

			if (status == 0) {
				sbsqry = " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + iUserIndex;
				rs = stmt.executeQuery(sbsqry);
				// A caller outside group 2 gets -50012, so nothing is updated.
				if (rs.next() == false) {
					status = -50012;
				}
				if (rs != null) {
					rs.close();
				}
			}

			if (status < 0) {
				outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			} else {
				// Both columns are set in every row by one statement; flag Y with time 30 gives
				// "Update PDBUserConfig set PasswordDisable = 'Y',PasswordDisableTime=30".
				sbsqry = "Update PDBUserConfig set PasswordDisable = '" + sPasswordDisableFlag + "'" + ","
						+ "PasswordDisableTime=" + passwordDisableTime;
				stmt.executeUpdate(sbsqry);

				sbsqry = " SELECT PasswordDisable,PasswordDisableTime FROM PDBUserConfig ";
				// The read-back takes the first row, so the reply shows the stored values; with no
				// row, the normalized inputs are echoed.
				rs = stmt.executeQuery(sbsqry);

				if (rs.next()) {
					sPasswordDisableFlag = rs.getString(1);
					passwordDisableTime = rs.getInt(2);
				}

				// String.valueOf turns a NULL PasswordDisable column into the text "null".
				outputXML.append(objGen.writeValueOf("PasswordDisableFlag", String.valueOf(sPasswordDisableFlag)));
				outputXML.append(objGen.writeValueOf("PasswordDisableTime", String.valueOf(passwordDisableTime)));
			}

			sStatus = null;
			sbsqry = null;
			sPasswordDisableTime = null;
			sPasswordDisableFlag = null;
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
			if (sqle.getErrorCode() == 0) {
				// When the vendor error code is 0, the description is built from the SQL state
				// through JTSSQLError.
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
				// Status is appended after any Error or value elements, then the root tag is
				// closed.
				outputXML.append(objGen.writeValueOf("Status", String.valueOf(status)));
				outputXML.append(objGen.closeOutputFile("NGOSetPasswordDisableFlag"));
			} catch (Exception e) {
			}
			// A non-zero errCode makes the method throw JTSException instead of returning the
			// reply.
			if (errCode != 0) {
				throw new JTSException(errCode, errorDesc);

			}
		}
		return outputXML.toString();

	}
}
