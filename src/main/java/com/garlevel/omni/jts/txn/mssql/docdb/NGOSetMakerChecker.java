/*
 * Lets a member of group 2 turn maker checker on in PDBLICENSE, and refuses to turn it off once it
 * is on. A stored-procedure call checks the session and returns the user index and a status. For a
 * zero status the group membership query runs, and for members the current IsMakerCheckerEnabled
 * value is compared with the request. A status that is still non-negative leads to the update and
 * a read-back, whose value is echoed. The finally block appends Status and closes the reply.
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

public class NGOSetMakerChecker extends NGOServerInterface {

	// Input XML : <NGOSetMakerChecker><UserDBId></UserDBId>
	// <EnableMakerChecker></EnableMakerChecker></NGOSetMakerChecker>
	// Output Root Tag : NGOSetMakerChecker
	// Input Params :
	// EnableMakerChecker - Y enables maker checker, any other value disables it
	// Database Operation : Update
	// Description : Sets IsMakerCheckerEnabled in PDBLICENSE; only members of group 2 may do so,
	// and an enabled maker checker cannot be disabled
	

	public String execute(Connection con, XMLParser objParser, XMLGenerator objGen) throws JTSException {
		String sStatus = null;
		ResultSet rs = null, rs1 = null;
		Statement stmt = null;
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int errCode = 0;
		String errorDesc = null;
		String sEnable = null;
		String sEnableMakerChecker = null;
		String sbsqry = null;
		int iUserIndex = 0;
		int userDBId = 0;
		int param = 0, status = 0;;

		try {

			cstmt = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			// A UserDBId that is not an integer is reported as -1012 by the NumberFormatException
			// catch.
			userDBId = Integer.parseInt(objParser.getValueOf("UserDBId"));
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);

			cstmt.registerOutParameter(param + 3, Types.INTEGER);
			cstmt.registerOutParameter(param + 4, Types.INTEGER);
			cstmt.registerOutParameter(param + 5, Types.INTEGER);
			cstmt.execute();

			// Output 3 is the user index, output 4 is read and dropped, and output 5 is the status
			// that gates the rest.
			iUserIndex = cstmt.getInt(param + 3);
			cstmt.getInt(param + 4);
			status = cstmt.getInt(param + 5);

			// The request is trimmed and upper-cased, and anything but Y becomes N, so "y" asks to
			// enable and "" asks to disable.
			sEnable = objParser.getValueOf("EnableMakerChecker").trim().toUpperCase();
			if (!sEnable.equalsIgnoreCase("Y")) {
				sEnable = "N";
			}

			// ---------------------------------------Code to
			// generateoutputXML------------
			outputXML = new StringBuffer(100);
			outputXML.append(objGen.createOutputFile("NGOSetMakerChecker"));
			stmt = con.createStatement();

			if (status == 0) {
				sbsqry = " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + iUserIndex;
				rs = stmt.executeQuery(sbsqry);
				// A caller outside group 2 gets -50012, and the current setting is never read.
				if (rs.next() == false) {
					status = -50012;
				} else {
					sbsqry = " SELECT IsMakerCheckerEnabled FROM PDBLICENSE ";
					rs = stmt.executeQuery(sbsqry);
					if (rs != null) {
						if (rs.next()) {
							// A NULL column value makes trim() throw NullPointerException, which
							// is reported as -1001.
							sEnableMakerChecker = rs.getString(1).trim();
							// Only a change from Y to N is refused, with -50051; Y to Y, N to Y
							// and N to N all go on to the update.
							if (sEnableMakerChecker.equalsIgnoreCase("Y") && sEnable.equalsIgnoreCase("N")) {
								status = -50051;
							}
						}
						rs.close();
					}

				}
				if (rs != null) {
					rs.close();
				}
			}

			if (status < 0) {
				outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			} else {

				// The statement has no WHERE clause, so every row of PDBLICENSE gets the new
				// value.
				sbsqry = "Update PDBLICENSE set IsMakerCheckerEnabled = '" + sEnable + "'";
				stmt.executeUpdate(sbsqry);

				sbsqry = " SELECT IsMakerCheckerEnabled FROM PDBLICENSE ";
				rs = stmt.executeQuery(sbsqry);
				if (rs.next()) {
					// The stored value is echoed as read, without trimming; if the table has no
					// row, the normalized request is echoed instead.
					sEnable = rs.getString(1);
				}
				// A newline follows this element, and the Status element in finally gets one too.
				outputXML.append(objGen.writeValueOf("EnableMakerChecker", sEnable) + "\n");
			}

			sStatus = null;
			sEnable = null;
			sbsqry = null;
			if (rs != null) {
				rs.close();
			}
			if (rs1 != null) {
				rs1.close();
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
				// With a vendor error code of 0, the text comes from JTSSQLError for the SQL
				// state; otherwise the driver's message is kept.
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
				if (rs1 != null) {
					rs1.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (cstmt != null) {
					cstmt.close();
				}
				// Status comes after any Error or EnableMakerChecker element and just before the
				// closing tag.
				outputXML.append(objGen.writeValueOf("Status", String.valueOf(status)) + "\n");
				outputXML.append(objGen.closeOutputFile("NGOSetMakerChecker"));
			} catch (Exception e) {
			}
			// A non-zero errCode turns into a thrown JTSException, and the reply is dropped.
			if (errCode != 0) {
				throw new JTSException(errCode, errorDesc);

			}
		}
		return outputXML.toString();

	}
}
