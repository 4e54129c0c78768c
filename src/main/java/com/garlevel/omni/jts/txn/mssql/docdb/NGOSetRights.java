/*
 * Reads user, group and object identifiers, a rights string and a process type from the request
 * XML. It passes them to the PRTProcessRights stored procedure and wraps the procedure's integer
 * result in an NGOSetRights output document. That result becomes the Status element, and a
 * negative result also adds an Error element whose text JTSDBError looks up for that code. Any
 * failure produces no output. Instead it is rethrown from the finally block as a JTSException
 * whose code depends on the exception type.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The class <CODE>NGOSetRights</CODE> implements the JTS Server Interface.
 * This Class is responsible to set/reset the Rights of a user or a group
 * on an object.
 *
 * @see			NGOServerInterface
 */

public class NGOSetRights extends NGOServerInterface {

	/**
	 * This method reads the input XML passed to it, sets the rights
	 * through PRTProcessRights, generates the output XML & returns it.
	 */

	public String execute(Connection con, XMLParser parserInput,
			XMLGenerator resultGenerator) throws JTSException {
		CallableStatement cs = null;
		StringBuffer strBuffer = null;
		String strErrorDesc = null;
		int iErrorCode = 0;
		int iReturnCode = 0;
		try {

			// Integer.parseInt throws NumberFormatException for an empty or non-numeric value,
			// which the handler below reports as code -1012.
			int userDBId = Integer.parseInt(parserInput.getValueOf("UserDBId"));
			int iUserGroupIndex = Integer.parseInt(parserInput
					.getValueOf("UserGroupIndex"));
			// Only the first character of each type field is used. An empty value makes charAt
			// throw StringIndexOutOfBoundsException, which reaches the generic Exception handler
			// and becomes code -1000.
			char cUserGroupType = (parserInput.getValueOf("UserGroupType"))
					.charAt(0);
			char cObjectType = (parserInput.getValueOf("ObjectType")).charAt(0);
			parserInput.getValueOf("ObjectIndex");
			int iObjectIndex = Integer.parseInt(parserInput
					.getValueOf("ObjectIndex"));
			char cTypeOfProcess = (parserInput.getValueOf("TypeOfProcess"))
					.charAt(0);
			String sRights = parserInput.getValueOf("Rights");
			String makerCheckerFlag = parserInput.getValueOf("MakerCheckerFlag");
			// An empty flag becomes the char 0 sentinel, which later sends SQL NULL instead of a
			// value. For example, "" gives 0 and "Y" gives 'Y'.
			char cMakerCheckerFlag = makerCheckerFlag.equals("") ? 0
					: makerCheckerFlag.charAt(0);
			String logFlag = parserInput.getValueOf("LogGeneration");
			char cLogFlag = logFlag.equals("") ? 0 : logFlag.charAt(0);

			// Parameters 1 to 10 are inputs in the order the procedure takes them, and parameter
			// 11 returns the integer result code.
			cs = con.prepareCall("exec PRTProcessRights ?,?,?,?,?,?,?,?,?,?,?");
			cs.setInt(1, userDBId);
			cs.setString(2, DatabaseTransactionServer.hostName);
			// Each single-character code is sent as a string by appending a space, so user group
			// type 'U' is passed as "U ".
			cs.setString(3, cUserGroupType + " ");
			cs.setInt(4, iUserGroupIndex);
			cs.setString(5, cObjectType + " ");
			cs.setInt(6, iObjectIndex);
			cs.setString(7, cTypeOfProcess + " ");
			cs.setString(8, sRights);
			// Sent as a typed CHAR NULL when the flag was empty, otherwise as the first character
			// plus a space.
			if(cMakerCheckerFlag == 0)
				cs.setNull(9, java.sql.Types.CHAR);
			else
				cs.setString(9, cMakerCheckerFlag + " ");
			if(cLogFlag != 0)
				cs.setString(10, cLogFlag + " ");
			else
				cs.setNull(10, java.sql.Types.CHAR);
			cs.registerOutParameter(11, java.sql.Types.INTEGER);
			// The timeout is looked up per cabinet name from the server properties.
			cs.setQueryTimeout(ServerProperty.getReference().
					getQueryTimeout(parserInput.getValueOf("CabinetName")));
			cs.execute();

			// The out parameter can only be read after execute has run.
			iReturnCode = cs.getInt(11);

			strBuffer = new StringBuffer();
			strBuffer.append(resultGenerator
					.createOutputFile("NGOSetRights"));

			strBuffer.append(resultGenerator.writeValueOf("Status", String
					.valueOf(iReturnCode)));
			if (iReturnCode < 0) {
				String sError = JTSDBError.getMessage(iReturnCode, con,
						userDBId);
				strBuffer.append(resultGenerator.writeValueOf("Error", sError));
			}
			strBuffer.append(resultGenerator
					.closeOutputFile("NGOSetRights"));

			resultGenerator = null;
			parserInput = null;
		}

		catch (SQLException e) {
			// SQL errors become code -1003. When the driver's vendor code is 0, the text comes
			// from JTSSQLError for the SQL state with the state appended; otherwise the driver's
			// own message is used.
			DatabaseTransactionServer.errorlog.debug("", e);
			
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
			iErrorCode = -1000;
			strErrorDesc = err.toString();
		} finally {
			try {
				// Close failures are ignored so they cannot replace the error code set above.
				if (cs != null)
					cs.close();
			} catch (Exception ignored) {
			}
			// Throwing here means the return below runs only when no handler set an error code.
			if (iErrorCode != 0) {
				throw new JTSException(iErrorCode, strErrorDesc);
			}
		}
		return (strBuffer.toString());
	}
}
