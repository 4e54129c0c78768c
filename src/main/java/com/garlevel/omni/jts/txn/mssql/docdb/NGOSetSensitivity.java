/*
 * Changes the password case sensitivity flag, PDBLICENSE.PWDSENSITIVITY, after the same
 * PRTCheckUser status and group 2 membership check. Setting it to Y, or to N when it is not
 * already Y, only writes the flag. Setting it to N while it is Y and the algorithm is PC1 first
 * rewrites every PDBUSER password: each is decoded with JTSSecurity, trimmed, upper-cased and
 * encoded again. When the flag is Y but the algorithm is not PC1, nothing is written. The response
 * carries only Status, plus Error for a negative status.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

/**
 * The class <CODE>NGOSetSensitivity</CODE> implements the JTS server Interface.
 * This class sets the password case sensitivity in PDBLICENSE.
 *
 * @see			NGOServerInterface
 */

public class NGOSetSensitivity extends NGOServerInterface {

	/**
	 * This method checks the calling user, updates the password
	 * sensitivity, generates the output XML & returns it.
	 */
	public String execute(Connection con, XMLParser parserInput,
			XMLGenerator resultGenerator) throws JTSException {
		CallableStatement cs = null;
		StringBuffer strBuffer = null;
		String strErrorDesc = null;
		ResultSet rs = null;
		ResultSet rsSens = null;
		Statement st = null;
		int iErrorCode = 0;
		int iReturnCode = 0;
		int iUserIndex = 0;

		try {

			// Uses JDBC call escape syntax with the same five parameters: session id, host name,
			// then user index, a second integer and the status as outputs.
			cs = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");

			int userDBId = Integer.parseInt(parserInput.getValueOf("UserDBId"));
			// Any input other than N becomes Y, so "" or "x" enables sensitivity. Locale.ENGLISH
			// keeps upper-casing independent of the server's default locale.
			String sensitivity = parserInput.getValueOf("Sensitivity").trim()
					.toUpperCase(Locale.ENGLISH);

			if (!sensitivity.equalsIgnoreCase("N"))
				sensitivity = "Y";

			cs.setInt(1, userDBId);
			cs.setString(2, DatabaseTransactionServer.hostName);
			cs.registerOutParameter(3, java.sql.Types.INTEGER);
			cs.registerOutParameter(4, java.sql.Types.INTEGER);
			cs.registerOutParameter(5, java.sql.Types.INTEGER);

			cs.execute();

			iUserIndex = cs.getInt(3);
			iReturnCode = cs.getInt(5);

			String sSQL = "";
			strBuffer = new StringBuffer(100);
			strBuffer.append(resultGenerator
					.createOutputFile("NGOSetSensitivity"));
			st = con.createStatement();
			// Membership in group 2 is required. A missing row sets status -50012, which routes to
			// the Error branch below.
			if (iReturnCode == 0) {
				sSQL = "SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = "
						+ iUserIndex + " AND GroupIndex = 2";
				rs = st.executeQuery(sSQL);

				if (!rs.next())
					// user is not a member of group 2
					iReturnCode = -50012;
				else
					rs.close();
			}

			if (iReturnCode < 0) {
				String errorDesc = JTSDBError.getMessage(iReturnCode, con,
						userDBId);

				strBuffer.append(resultGenerator.writeValueOf("Error",
						errorDesc));
			} else {
				if (sensitivity.equalsIgnoreCase("N")) {
					int iIndex = 0;
					String sOldPassword = "";
					byte[] sRefPassword = null;
					byte[] sNewPassword = null;
					sSQL = "SELECT PWDSENSITIVITY, PasswordAlgorithm FROM PDBLICENSE";
					rsSens = st.executeQuery(sSQL);
					// wasNull refers to the last column read, the algorithm, so a NULL algorithm
					// defaults to PC1. A NULL sensitivity separately defaults to Y.
					if (rsSens != null && rsSens.next()) {
						String olPwdSensitivity = rsSens.getString(1);
						String passwordAlgorithm = rsSens.getString(2);
						if (rsSens.wasNull()) {
							passwordAlgorithm = "PC1";
						}
						if (olPwdSensitivity == null) {
							olPwdSensitivity = "Y";
						}
						String oldSensitivity = olPwdSensitivity.trim()
								.toUpperCase(Locale.ENGLISH);
						// Closed before rsSens is reassigned to the user query on the same
						// Statement.
						rsSens.close();

						// Only the Y to N change under PC1 rewrites passwords. Upper-cased stored
						// values then presumably line up with case-insensitive checks.
						if (oldSensitivity.equalsIgnoreCase("Y")
								&& passwordAlgorithm.equalsIgnoreCase("PC1")) {
							// turning sensitivity off: store every PC1 password in upper case
							String characterSet = ServerProperty.getReference()
									.getCharacterSet();
							// User rows are read through st while updates go through a separate
							// PreparedStatement, so the updates do not disturb the open cursor on
							// st.
							sSQL = "SELECT USERINDEX , PASSWORD FROM PDBUSER";
							rsSens = st.executeQuery(sSQL);
							PreparedStatement statementForUpdatePassword = con
									.prepareStatement("Update PDBUSER set password = ? where userindex =?");

							try {
							while (rsSens.next()) {
								iIndex = rsSens.getInt(1);
								sRefPassword = rsSens.getBytes(2);
								// The configured character set both decodes the stored bytes and
								// re-encodes the upper-cased text. For example, a stored " Secret1
								// " becomes "SECRET1" before JTSSecurity.encode.
								sOldPassword = JTSSecurity.decode(sRefPassword,
										characterSet);
								byte[] sEncodePassword = null;
								sEncodePassword = sOldPassword.trim()
										.toUpperCase(Locale.ENGLISH).getBytes(
												characterSet);
								sNewPassword = JTSSecurity
										.encode(sEncodePassword);
								// A password that decodes to an empty string is stored as NULL
								// rather than as an encoded empty value.
								if (sOldPassword.equals(""))
									statementForUpdatePassword.setNull(1,
											java.sql.Types.VARBINARY);
								else
									statementForUpdatePassword.setBytes(1,
											sNewPassword);
								statementForUpdatePassword.setInt(2, iIndex);
								statementForUpdatePassword.execute();
							}
							} finally {
								// Closes the update statement even when a row fails, while the
								// exception still reaches the outer handlers.
								statementForUpdatePassword.close();
							}
							if (rsSens != null)
								rsSens.close();
							if (statementForUpdatePassword != null)
								statementForUpdatePassword.close();
							// The flag is written only after the loop finishes, so a failure
							// during the rewrite leaves PWDSENSITIVITY unchanged.
							sSQL = "Update PDBLICENSE set PWDSENSITIVITY = '"
									+ sensitivity + "'";
							st.executeUpdate(sSQL);
						} else if (!oldSensitivity.equalsIgnoreCase("Y")) {
							sSQL = "Update PDBLICENSE set PWDSENSITIVITY = '"
									+ sensitivity + "'";
							st.executeUpdate(sSQL);
						}
					}
				} else {
					// Enabling sensitivity leaves stored passwords as they are and only sets the
					// flag. There is no WHERE clause, so every PDBLICENSE row is set.
					sSQL = "Update PDBLICENSE set PWDSENSITIVITY = '"
							+ sensitivity + "'";
					st.executeUpdate(sSQL);
				}
				sSQL = null;
				strErrorDesc = null;
			}

			if (rs != null)
				rs.close();
			if (rsSens != null)
				rsSens.close();
			if (st != null)
				st.close();
			if (cs != null)
				cs.close();
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// SQL failures map to -1003, with JTSSQLError text and the SQL state when the vendor
			// code is 0.
			iErrorCode = -1003;
			if (e.getErrorCode() == 0) {
				strErrorDesc = new JTSSQLError(e.getSQLState()).getMessage()
						+ "(SQL State : " + e.getSQLState() + ")";
			} else {
				strErrorDesc = e.getMessage();
			}
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			iErrorCode = -1012;
			strErrorDesc = null;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			iErrorCode = -1001;
			strErrorDesc = null;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			iErrorCode = -1000;
			strErrorDesc = e.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			iErrorCode = -1000;
			strErrorDesc = err.toString();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (rsSens != null)
					rsSens.close();
				if (st != null)
					st.close();
				if (cs != null)
					cs.close();
				// Status is appended in finally so both branches report it, and exceptions here
				// are swallowed before the error check.
				strBuffer.append(resultGenerator.writeValueOf("Status", String
						.valueOf(iReturnCode)));
				strBuffer.append(resultGenerator
						.closeOutputFile("NGOSetSensitivity"));
			} catch (Exception ignored) {
			
			} if (iErrorCode != 0) {
			throw new JTSException(iErrorCode, strErrorDesc);
		}
		}
		return (strBuffer.toString());
	}
}
