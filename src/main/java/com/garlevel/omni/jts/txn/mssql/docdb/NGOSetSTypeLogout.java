/*
 * Sets the STypeLogout column of PDBLICENSE to 'Y' or 'N' after checking the caller. PRTCheckUser
 * validates the UserDBId against this host and returns the user index and a status. Only when that
 * status is 0 is membership in group 2 checked by query, and a missing row turns the status into
 * -50012. A negative status adds an Error element; otherwise the column is updated and read back
 * into EnableSTypeFlag. Status and the closing tag are appended in the finally block, so they
 * follow either branch.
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

/**
 * The class <CODE>NGOSetSTypeLogout</CODE> implements the JTS Server Interface.
 * This Class sets the STypeLogout flag in PDBLICENSE. Only members of
 * group 2 may change it.
 *
 * @see			NGOServerInterface
 */

public class NGOSetSTypeLogout extends NGOServerInterface {

	/**
	 * This method checks the calling user, updates the flag,
	 * generates the output XML & returns it.
	 */
	public String execute(Connection con, XMLParser parserInput,
			XMLGenerator resultGenerator) throws JTSException {
		CallableStatement cs = null;
		StringBuffer strBuffer = null;
		String strErrorDesc = null;
		Statement st = null;
		ResultSet rs = null;
		int iErrorCode = 0;
		int iReturnCode = 0;
		int iUserIndex = 0;
		try {
			// PRTCheckUser takes the session id and host name, and returns the user index in
			// parameter 3 and a status in parameter 5.
			cs = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			iReturnCode = 0;

			int userDBId = Integer.parseInt(parserInput.getValueOf("UserDBId"));
			cs.setInt(1, userDBId);
			cs.setString(2, DatabaseTransactionServer.hostName);
			cs.registerOutParameter(3, java.sql.Types.INTEGER);
			cs.registerOutParameter(4, java.sql.Types.INTEGER);
			cs.registerOutParameter(5, java.sql.Types.INTEGER);

			cs.execute();
			iUserIndex = cs.getInt(3);

			cs.getInt(4);
			iReturnCode = cs.getInt(5);

			// After trimming, any value other than Y in any case becomes "N". For example, "y"
			// stores Y, while "yes" or "" stores N.
			String sEnabled = parserInput.getValueOf("EnableSTypeFlag").trim().toUpperCase();
			if (!sEnabled.equalsIgnoreCase("Y"))
				sEnabled = "N";
			String sSQL = "";

			strBuffer = new StringBuffer(100);
			strBuffer.append(resultGenerator
					.createOutputFile("NGOSetSTypeLogout"));
			// One Statement serves the membership query, the update and the read-back.
			st = con.createStatement();
			// A non-zero status skips the membership check, and only a negative status blocks the
			// update below.
			if (iReturnCode == 0) {
				sSQL = " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = "
						+ iUserIndex;
				rs = st.executeQuery(sSQL);
				if (!rs.next()) {
					// user is not a member of group 2
					iReturnCode = -50012;
				}
				// Closed here because rs is reassigned by the read-back query in the success
				// branch.
				if (rs != null)
					rs.close();
			}
			if (iReturnCode < 0) {
				String sError = JTSDBError.getMessage(iReturnCode, con,
						userDBId);
				strBuffer.append(resultGenerator.writeValueOf("Error", sError));
			} else {
				// The update has no WHERE clause, so every row of PDBLICENSE receives the new
				// value.
				sSQL = "Update PDBLICENSE set STypeLogout = '" + sEnabled + "'";
				st.executeUpdate(sSQL);

				sSQL = " SELECT STypeLogout FROM PDBLICENSE ";

				// Reading the value back makes the response show what the table holds. If there
				// are no rows, the normalised input is echoed instead.
				rs = st.executeQuery(sSQL);
				if (rs.next())
					sEnabled = rs.getString(1);
				strBuffer.append(resultGenerator.writeValueOf(
						"EnableSTypeFlag", sEnabled)
						+ "\n");
				sSQL = null;
				strErrorDesc = null;
			}
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			if (cs != null)
				cs.close();
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// Same mapping as elsewhere: code -1003, with JTSSQLError text for the SQL state when
			// the vendor code is 0.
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
				if (st != null)
					st.close();
				if (cs != null)
					cs.close();
				// Status is appended in finally so both the error and success paths end with it.
				// Failures while building it are swallowed before the error check below.
				strBuffer.append(resultGenerator.writeValueOf("Status", String
						.valueOf(iReturnCode))
						+ "\n");
				strBuffer.append(resultGenerator
						.closeOutputFile("NGOSetSTypeLogout"));
			} catch (Exception ignored) {
			}
			if (iErrorCode != 0) {
				throw new JTSException(iErrorCode, strErrorDesc);
			}
		}
		return (strBuffer.toString());
	}
}
