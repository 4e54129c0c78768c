/*
 * Lets a member of group 2 switch the FTLCheck flag in PDBLICENSE on or off, and answers with an
 * XML reply. A stored-procedure call first checks the session given by UserDBId and returns a user
 * index and a status. A zero status leads to the group membership query, and any status that is
 * still non-negative lets the update run. The reply is opened before the checks, gets an Error
 * element when the status is negative, and is finished in the finally block with Status and the
 * closing tag.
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

public class NGOSetFTLCheck extends NGOServerInterface {

	// Input XML : <NGOSetFTLCheck><UserDBId></UserDBId><FTLCheck></FTLCheck></NGOSetFTLCheck>
	// Output Root Tag : NGOSetFTLCheck
	// Input Params :
	// FTLCheck - Y enables the check, any other value disables it
	// Database Operation : UPDATE
	// Description : Sets the FTLCheck flag in PDBLICENSE; only members of group 2 may do so
	

	public String execute(Connection con, XMLParser objParser, XMLGenerator objGen) throws JTSException {
		String sStatus = null;
		ResultSet rs = null, rs1 = null;
		Statement stmt = null;
		String cabinetName = null;
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int errCode = 0;
		String errorDesc = null;
		String sbsqry = null;
		int iUserIndex = 0;
		int userDBId = 0;
		int param = 0, status = 0;

		try {

			// The procedure takes five parameters: the caller's UserDBId, this server's host name,
			// and three integer outputs that are read after execute.
			cstmt = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			// A UserDBId that is not an integer throws NumberFormatException here, which the catch
			// below turns into error code -1012.
			userDBId = Integer.parseInt(objParser.getValueOf("UserDBId"));
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);

			cstmt.registerOutParameter(param + 3, Types.INTEGER);
			cstmt.registerOutParameter(param + 4, Types.INTEGER);
			cstmt.registerOutParameter(param + 5, Types.INTEGER);
			cstmt.execute();

			// Output 3 is the user index used by the membership query, output 4 is read and
			// dropped, and output 5 is the status that decides whether the update happens.
			iUserIndex = cstmt.getInt(param + 3);
			cstmt.getInt(param + 4);
			status = cstmt.getInt(param + 5);

			// The input is trimmed and upper-cased, and anything but Y becomes N, so " y " stores
			// Y while "yes" stores N.
			String sFtlEnable = objParser.getValueOf("FTLCheck").trim().toUpperCase();
			if (!sFtlEnable.equalsIgnoreCase("Y")) {
				sFtlEnable = "N";
			}

			// ---------------------------------------Code to
			// generateoutputXML------------
			outputXML = new StringBuffer(100);
			outputXML.append(objGen.createOutputFile("NGOSetFTLCheck"));
			stmt = con.createStatement();

			// The membership query runs only when the status is exactly zero.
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
				// JTSDBError turns the status code into message text for this user's database, and
				// no update is made.
				outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			} else {
				// The statement has no WHERE clause, so every row of PDBLICENSE gets the flag.
				sbsqry = "Update PDBLICENSE set FTLCheck = '" + sFtlEnable + "'";
				stmt.executeUpdate(sbsqry);
			}

			sStatus = null;
			cabinetName = null;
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
			// When the vendor error code is 0, the description is built from the SQL state through
			// JTSSQLError rather than taken from the exception message.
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
			// Closing the statements and appending the trailing Status share one try, so any
			// failure here is swallowed.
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
				outputXML.append(objGen.writeValueOf("Status", String.valueOf(status)));
				outputXML.append(objGen.closeOutputFile("NGOSetFTLCheck"));
			} catch (Exception e) {
			}
			// A thrown JTSException carries errCode and errorDesc, and the reply built so far is
			// dropped.
			if (errCode != 0) {
				throw new JTSException(errCode, errorDesc);

			}
		}
		return outputXML.toString();

	}
}
