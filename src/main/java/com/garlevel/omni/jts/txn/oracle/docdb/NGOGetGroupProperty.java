/*
 * Calls the PRTGetGroupProperty stored procedure for one group index and returns its properties as
 * XML. The user database id and group index are taken from the request and bound together with the
 * host name. The procedure returns a status and an Oracle ref cursor. A negative status produces
 * an Error element; otherwise each cursor column is written as a trimmed string element. Failures
 * are turned into codes and thrown as a JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOGetGroupProperty extends NGOServerInterface {

	public String execute(Connection con, XMLParser objXMLParser, XMLGenerator objXMLGen) throws JTSException {

		CallableStatement cstmt = null;
		StringBuffer opBuf = null;
		int nError = 0;
		String oError = null;
		ResultSet rs = null;

		try {

			// Neither field has a default, so an empty or non-numeric value throws
			// NumberFormatException, which is reported as -1012.
			int nUserDBId = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
			int nGroupIndex = Integer.parseInt(objXMLParser.getValueOf("GroupIndex"));

			String sTemp = null;

			cstmt = con.prepareCall("{call PRTGetGroupProperty(?,?,?,?,?)}");
			cstmt.setInt(1, nUserDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);

			// A group index of 0 or less is passed as SQL NULL.
			if (nGroupIndex > 0){
				cstmt.setInt(3, nGroupIndex);
			}else{
				cstmt.setNull(3,java.sql.Types.INTEGER);
			}
			cstmt.registerOutParameter(4, java.sql.Types.INTEGER);
			// Oracle ref cursor
			cstmt.registerOutParameter(5, oracle.jdbc.OracleTypes.CURSOR);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));

			cstmt.execute();
			rs = null;
			// The status comes from output parameter 4 and is written as Status whether or not it
			// signals an error.
			int nStatus = cstmt.getInt(4);
			opBuf = new StringBuffer(500);
			opBuf.append(objXMLGen.createOutputFile("NGOGetGroupProperty"));
			opBuf.append(
					objXMLGen.writeValueOf("Status", String.valueOf(nStatus)));
			if (nStatus < 0) {
				opBuf.append(objXMLGen.writeValueOf("Error", JTSDBError.getMessage(nStatus, con, nUserDBId)));
			} else{
				// Every column, numeric ones included, is read as a string and trimmed, and NULL
				// gives an empty element. Rows are not wrapped, so several rows produce repeated
				// flat element sequences.
				rs = (ResultSet)cstmt.getObject(5);

				if (rs != null){
					while(rs.next()){
						sTemp = rs.getString(1);
						opBuf.append(
								objXMLGen.writeValueOf("GroupIndex", rs.wasNull() ? null : sTemp.trim()));
						sTemp = rs.getString(2);
						opBuf.append(
								objXMLGen.writeValueOf("MainGroupIndex", rs.wasNull() ? null : sTemp.trim()));
						sTemp = rs.getString(3);
						opBuf.append(
								objXMLGen.writeValueOf("GroupName", rs.wasNull() ? null : sTemp.trim()));
						sTemp = rs.getString(4);
						opBuf.append(
								objXMLGen.writeValueOf("CreationDateTime", rs.wasNull() ? null : sTemp.trim()));
						sTemp = rs.getString(5);
						opBuf.append(
								objXMLGen.writeValueOf("ExpiryDateTime", rs.wasNull() ? null : sTemp.trim()));
						sTemp = rs.getString(6);
						opBuf.append(
								objXMLGen.writeValueOf("Privileges", rs.wasNull() ? null : sTemp.trim()));
						sTemp = rs.getString(7);
						opBuf.append(
								objXMLGen.writeValueOf("OwnerIndex", rs.wasNull() ? null : sTemp.trim()));
						sTemp = rs.getString(8);
						opBuf.append(
								objXMLGen.writeValueOf("GroupType", rs.wasNull() ? null : sTemp.trim()));
						sTemp = rs.getString(9);
						opBuf.append(
								objXMLGen.writeValueOf("Comment", rs.wasNull() ? null : sTemp.trim()));
						sTemp = rs.getString(10);
						opBuf.append(
								objXMLGen.writeValueOf("OwnerName", rs.wasNull() ? null : sTemp.trim()));
						sTemp = rs.getString(11);
						opBuf.append(
								objXMLGen.writeValueOf("ParentGroupIndex", rs.wasNull() ? null : sTemp.trim()));
					}
				}
			}

			// The cursor is closed before the output is finished.
			if (rs != null){
				rs.close();
				rs = null;
			}
			opBuf.append(objXMLGen.closeOutputFile("NGOGetGroupProperty"));
			rs = null;
		} catch (SQLException e) {
			nError = -1003;

			// For an error code of 0, the message comes from JTSSQLError for the SQL state, with
			// the state appended.
			if (e.getErrorCode() == 0) {
				oError = (new JTSSQLError(e.getSQLState())).getMessage() 
				+ "(SQL State : " + e.getSQLState() +")";
			} else {
				oError = e.getMessage();
			}
		} catch (NumberFormatException nfe) {
			nError = -1012;
		} catch (NullPointerException npe) {
			nError = -1001;
		} catch(Exception e) {
			nError = -1000;
			oError = e.toString();
		} catch(Error e) {
			nError = -1000;
			oError = e.toString();
		} finally {
			try {
				if (cstmt != null){
					cstmt.close();
				}
			} catch(Exception ignored) {}
			// The statement is closed first and then any recorded error is thrown; the return
			// below runs only when nError is 0.
			if (nError != 0){
				throw new JTSException(nError, oError);
			}
		}
		return opBuf.toString();
	}
}
