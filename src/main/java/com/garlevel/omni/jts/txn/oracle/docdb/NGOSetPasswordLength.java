/*
 * Sets the password length stored in PDBUserConfig once the requesting user passes the
 * PRTCheckUser procedure and a group-membership check, then returns the stored value as XML. The
 * length comes from the request and falls back to 8 when it is blank or zero. The reply is built
 * with the generator, and Status is appended in the finally block just before the output is
 * closed. SQL, number-format and null-pointer failures become a JTSException with codes -1003,
 * -1012 and -1001, and any other Exception or Error becomes -1000.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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

public class NGOSetPasswordLength extends NGOServerInterface {

	@Override
	public String execute(Connection sqlConn, XMLParser reader, XMLGenerator generator) throws JTSException {

		int error = 0;
		String errorStr = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		Statement stmt = null;
		StringBuffer outputXml = null;
		int userIndex = 0, status = 0;

		try {
			cstmt = sqlConn.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");

			int userDBId = Integer.parseInt(reader.getValueOf("UserDBId"));

			String pwdLen = (reader.getValueOf("PasswordLength")).trim();
			// A blank value gives 8 and "12" gives 12; non-numeric text or a value above 32767
			// throws NumberFormatException, which is reported as -1012.
			short passwordLen = pwdLen.equals("") ? (short) 8 : Short.parseShort(pwdLen);

			// An explicit 0 is also treated as unset and becomes 8, while negative values pass
			// through unchanged.
			if (passwordLen == 0)
				passwordLen = 8;

			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			cstmt.registerOutParameter(3, Types.INTEGER);
			cstmt.registerOutParameter(4, Types.INTEGER);
			cstmt.registerOutParameter(5, Types.INTEGER);
			cstmt.execute();
			// Out parameter 3 holds the user index that the group query below uses, and parameter
			// 5 holds the check status.
			userIndex = cstmt.getInt(3);
			status = cstmt.getInt(5);
			outputXml = new StringBuffer(100);
			outputXml.append(generator.createOutputFile("NGOSetPasswordLength"));

			stmt = sqlConn.createStatement();

			// The membership query runs only when PRTCheckUser succeeded, so a negative status
			// from the procedure goes straight to the error branch.
			if (status == 0) {
				// Only members of group 2 may change the password length
				rs = stmt.executeQuery("SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = " + userIndex + " AND GroupIndex = 2");

				if (!rs.next()) {
					// With no membership row the status becomes -50012, which selects the error
					// branch below.
					status = -50012;
				} else {
					rs.close();
				}
			}

			if (status < 0) {
				outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, sqlConn, userDBId)));
			} else {
				// The update has no WHERE clause, so every row of PDBUserConfig receives the new
				// length.
				stmt.executeUpdate("Update PDBUserConfig set PasswordLen = " + passwordLen);

				// The value is read back so that the reply shows what the table holds; if no row
				// comes back, the request value is returned instead.
				rs = stmt.executeQuery(" SELECT PasswordLen FROM PDBUserConfig ");

				if (rs.next()) {
					passwordLen = rs.getShort(1);
				}

				outputXml.append(generator.writeValueOf("PasswordLength", String.valueOf(passwordLen)));
			}
			errorStr = null;
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (cstmt != null) {
				cstmt.close();
			}

		} catch (SQLException sqlE) {
			DatabaseTransactionServer.errorlog.debug("", sqlE);
			error = -1003;
			// An error code of 0 means the driver gave no vendor code, so the message is built
			// from the SQLState through JTSSQLError.
			if (sqlE.getErrorCode() == 0) {
				errorStr = new JTSSQLError(sqlE.getSQLState()).getMessage() + "(SQL State : " + sqlE.getSQLState() + ")";
			} else {
				errorStr = sqlE.getMessage();
			}
		} catch (NumberFormatException nfE) {
			DatabaseTransactionServer.errorlog.debug("", nfE);
			// Here errorStr stays null, so the JTSException carries only the code.
			error = -1012;
		} catch (NullPointerException npE) {
			DatabaseTransactionServer.errorlog.debug("", npE);
			error = -1001;
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			error = -1000;
			errorStr = exp.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			error = -1000;
			errorStr = e.toString();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}

				if (stmt != null) {
					stmt.close();
					stmt = null;
				}

				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}

				// Status is written here so that it follows either the Error element or the
				// PasswordLength element.
				outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
				outputXml.append(generator.closeOutputFile("NGOSetPasswordLength"));

			} catch (Exception exp) {
			}
			// The exception is thrown only after the statements are closed, so a failed request
			// still releases its JDBC resources.
			if (error != 0)
				throw new JTSException(error, errorStr);
		}
		return outputXml.toString();
	}

}
