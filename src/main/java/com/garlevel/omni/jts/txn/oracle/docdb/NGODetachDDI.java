/*
 * Runs the PRTDetachDDI stored procedure for one user and object, then turns its integer
 * out-parameter into an XML reply. The request supplies UserDBId, ObjectType, ObjectIndex and
 * CabinetName, the host name comes from DatabaseTransactionServer, and the commit flag is fixed at
 * "Y". Any throwable raised while preparing, running or reading the call is logged and mapped to a
 * negative main code. After the statement is closed it is rethrown as a JTSException from the
 * finally block, so a reply string is returned only on success.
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
import java.sql.SQLException;
import java.sql.Types;

public class NGODetachDDI extends NGOServerInterface {
	public String execute(Connection con, XMLParser sarParser,
			XMLGenerator sarGenerator) throws JTSException {
		StringBuffer sb = null;
		CallableStatement cs = null;
		int mainCode = 0;
		String description = null;
		try {
			int userDBId = Integer.parseInt(sarParser.getValueOf("UserDBId"));
			String commitFlag = "Y";
			int retCode = 0;
			
			
			// Only the first character of ObjectType is passed on; an empty value makes charAt
			// throw, and that lands in the generic Exception branch with code -1000.
			char objectType = sarParser.getValueOf("ObjectType").charAt(0);
			int objectIndex = Integer.parseInt(sarParser.getValueOf("ObjectIndex"));
			
			cs = con.prepareCall("{call PRTDetachDDI(?,?,?,?,?,?)}");
		
			cs.setInt(1, userDBId);
			cs.setString(2, DatabaseTransactionServer.hostName);
		
			if (objectType != 0)
				cs.setString(3,String.valueOf(objectType));
			else
				cs.setNull(3, Types.CHAR);
			
			// An index of zero or below is sent as SQL NULL, so ObjectIndex 0 reaches the
			// procedure as NULL rather than 0.
			if (objectIndex > 0)
				cs.setInt(4,objectIndex);
			else
				cs.setNull(4, Types.INTEGER);
			
			cs.setString(5,commitFlag);
			cs.registerOutParameter(6, Types.INTEGER);

			// query timeout is configured per cabinet
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sarParser.getValueOf("CabinetName")));
			cs.execute();
			retCode = cs.getInt(6);

			sb = new StringBuffer(100);
			sb.append(sarGenerator.createOutputFile("NGODetachDDI"));
			sb.append(sarGenerator.writeValueOf("Status", String.valueOf(retCode)));
			// A negative status adds an Error element whose text JTSDBError looks up using the
			// same connection and user id.
			if (retCode < 0)
				sb.append(sarGenerator.writeValueOf("Error", JTSDBError.getMessage(retCode, con, userDBId)));
			sb.append(sarGenerator.closeOutputFile("NGODetachDDI"));

		} catch (SQLException sq) {
			DatabaseTransactionServer.errorlog.debug("", sq);
			mainCode = -1003;
			if (sq.getErrorCode() == 0) {
				description = new JTSSQLError(sq.getSQLState()).getMessage()+ "(SQL State : "+ sq.getSQLState() + ")";
			} else {
				description = sq.getMessage();
			}
		} catch (NumberFormatException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			// A non-numeric UserDBId or ObjectIndex ends here; no description is set, so the
			// JTSException carries a null description.
			mainCode = -1012;
		} catch (NullPointerException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1001;
		} catch (Exception ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			mainCode = -1000;
			description = ex.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			mainCode = -1000;
			description = err.toString();
		} finally {
			try {
				if (cs != null)
					cs.close();
			} catch (Exception e) {
			}

			if (mainCode != 0) {
				throw new JTSException(mainCode, description);
			}
			 
		}
		return sb.toString();
	}
}
