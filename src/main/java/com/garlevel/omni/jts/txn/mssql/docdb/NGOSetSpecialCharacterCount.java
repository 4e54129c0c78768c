/*
 * Sets MinSpecialCharCount in PDBUserConfig for callers who pass PRTCheckUser with status 0 and
 * belong to group 2. The new count is parsed from the request before the membership check. After
 * the update, the stored value is read back and returned as SpecialCharacterCount. A negative
 * status instead produces an Error element looked up through JTSDBError. Status and the closing
 * tag are appended in the finally block, and any recorded failure is then rethrown as a
 * JTSException with a code chosen by the exception type.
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
 * The class <CODE>NGOSetSpecialCharacterCount</CODE> implements the JTS Server Interface.
 * This Class is responsible for setting minimum count of special characters 
 * in Password of user on the DMS.
 *
 * @see			NGOServerInterface
 */

public class NGOSetSpecialCharacterCount extends NGOServerInterface {

	/**
	 * This method checks the calling user, updates the minimum
	 * special character count, generates the output XML & returns it.
	 */

	public String execute(Connection con, XMLParser parserInput,
			XMLGenerator resultGenerator) throws JTSException {
		CallableStatement cs = null;
		StringBuffer strBuffer = null;
		String strErrorDesc = null;
		ResultSet rs = null;
		Statement st = null;
		int iErrorCode = 0;
		int iReturnCode = 0;
		int iUserIndex = 0;

		try {
			// PRTCheckUser returns the user index in parameter 3 and a status in parameter 5,
			// which decides whether the update may run.
			cs = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");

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

			String sSQL = "";
			String specialCharacterCount = parserInput.getValueOf("SpecialCharacterCount");
			// An empty value means 0, and other text goes through Short.parseShort. A non-numeric
			// value or one outside -32768 to 32767, such as "40000", throws NumberFormatException
			// and is reported as -1012; "3" gives 3.
			short sSpecialCharacterCount = (specialCharacterCount.equals(""))?0:
				Short.parseShort(specialCharacterCount);
			
			strBuffer = new StringBuffer(100);
			strBuffer.append(resultGenerator
					.createOutputFile("NGOSetSpecialCharacterCount"));
			st = con.createStatement();
			// A missing group 2 membership row turns a zero status into -50012.
			if (iReturnCode == 0) {
				sSQL = " SELECT UserIndex FROM PDBGroupMember "
						+ "WHERE GroupIndex = 2 AND UserIndex = " + iUserIndex;
				rs = st.executeQuery(sSQL);
				if (!rs.next()) {
					// user is not a member of group 2
					iReturnCode = -50012;
				}
				if (rs != null)
					rs.close();
			}

			if (iReturnCode < 0) {
				String errorDesc = JTSDBError.getMessage(iReturnCode, con,
						userDBId);

				strBuffer.append(resultGenerator.writeValueOf("Error",
						errorDesc));
			} else {
				// The count is numeric and concatenated directly. With no WHERE clause, every
				// PDBUserConfig row gets it.
				sSQL = "Update PDBUserConfig set MinSpecialCharCount = "
						+ sSpecialCharacterCount;
				st.executeUpdate(sSQL);

				sSQL = " SELECT MinSpecialCharCount FROM PDBUserConfig ";
				// The value is read back so the response shows what is stored. With no rows, the
				// parsed input is echoed unchanged.
				rs = st.executeQuery(sSQL);
				if (rs.next()) {
					sSpecialCharacterCount = rs
							.getShort(1);
				}

				strBuffer
						.append(resultGenerator.writeValueOf(
								"SpecialCharacterCount", String
										.valueOf(sSpecialCharacterCount)));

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
			// SQL failures map to -1003, using JTSSQLError text and the SQL state when the vendor
			// code is 0, otherwise the driver message.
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
				// Appended in finally so both the error and success branches end with Status.
				// Failures here are ignored before the error check.
				strBuffer.append(resultGenerator.writeValueOf("Status", String
						.valueOf(iReturnCode)));
				strBuffer.append(resultGenerator
						.closeOutputFile("NGOSetSpecialCharacterCount"));

			} catch (Exception ignored) {
			}
			// Throwing from finally means the return below runs only when no handler recorded an
			// error code.
			if (iErrorCode != 0) {
				throw new JTSException(iErrorCode, strErrorDesc);
			}
		}
		return (strBuffer.toString());
	}
}
