/*
 * Runs the database function PRTProcessRoutes for the caller's user, host, route name(s), process
 * type and route info, then builds a status XML reply. The function's single result column is read
 * as a cursor name, and that cursor is fetched on the same connection to get a Char255-separated
 * status and user index. A negative status adds an Error element. A successful 'M' call also
 * writes the route info into PDBPersonalRoutes for the returned user index. Failures are logged,
 * rolled back and rethrown as JTSException with a main code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOProcessRoutes extends NGOServerInterface {
	public String execute(Connection con, XMLParser objParser, XMLGenerator objGen) throws JTSException {
		StringBuffer outputXML = null;
		PreparedStatement pstmt = null;
		int mainCode = 0;
		String subCode = null;
		try {
			objParser.getValueOf("CabinetName");
			int userDBId = Integer.parseInt(objParser.getValueOf("UserDBId"));
			String processType = objParser.getValueOf("ProcessType");
			char processtype = processType.equals("") ? '\000' : processType.charAt(0);
			String routeName = objParser.getFirstValueOf("RouteName");
			// For type 'D' (character code 68), every RouteName value is upper-cased and joined
			// into one bracketed list; with C for Char255, names a and b give "( " C "A" C " , " C
			// "B" C " )".
			if (processtype == 68 && !routeName.equals("")) {
				String tstr1 = "( " + JTSConstant.Char255 + routeName.toUpperCase();
				int i = 1;
				while (i < objParser.getNoOfFields("RouteName")) {
					tstr1 = tstr1 + JTSConstant.Char255 + " , " + JTSConstant.Char255
							+ objParser.getNextValueOf("RouteName").toUpperCase();
					i++;
				}
				tstr1 = tstr1 + JTSConstant.Char255 + " )";
				routeName = tstr1;
			}
			String routeInfo = objParser.getValueOf("RouteInfo");
			// Auto-commit is turned off because a PostgreSQL cursor returned by a function only
			// lives until the transaction ends, and the Fetch below must run inside it.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select PRTProcessRoutes(?,?,?,?,?)");
			pstmt.setInt(1, userDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			if (!routeName.equals("")) {
				pstmt.setString(3, routeName);
			} else {
				pstmt.setNull(3, Types.CHAR);
			}
			if (!routeInfo.equals("")) {
				pstmt.setString(4, routeInfo);
			} else {
				pstmt.setNull(4, Types.VARCHAR);
			}
			// Parameter 4 ends up holding the process type (or a CHAR null), because this binding
			// comes after the route-info binding above; the route info itself goes in parameter 5.
			if (processtype != 0) {
				pstmt.setString(4, String.valueOf(processtype));
			} else {
				pstmt.setNull(4, Types.CHAR);
			}
			if (!routeInfo.equals("")) {
				pstmt.setString(5, routeInfo);
			} else {
				pstmt.setNull(5, Types.VARCHAR);
			}
			pstmt.execute();
			pstmt.getResultSet();
			int retcode = -1;
			int userIndex = 0;
			String data = null;
			outputXML = new StringBuffer(500);
			ResultSet rs = pstmt.getResultSet();
			outputXML.append(objGen.createOutputFile("NGOProcessRoutes"));
			if (rs != null && rs.next()) {
				Statement stmt = con.createStatement();
				try {
				// The function's first column is taken as a cursor name and quoted into the FETCH
				// text.
				ResultSet tempRS = stmt.executeQuery("Fetch All In \"" + rs.getString(1) + "\"");
				if (tempRS != null && tempRS.next()) {
					data = tempRS.getString(1);
					if (!data.equals("")) {
						// Data such as "0" C "12" gives status 0 and user index 12; an empty
						// string leaves retcode at -1, so an Error element is still written for
						// -1.
						StringTokenizer st = new StringTokenizer(data, JTSConstant.Char255);
						retcode = Integer.parseInt(st.nextToken().trim());
						outputXML.append(objGen.writeValueOf("Status", String.valueOf(retcode)));
						if (st.hasMoreTokens())
							userIndex = Integer.parseInt(st.nextToken().trim());
					}
					if (retcode < 0)
						outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(retcode)));
					// Only a successful 'M' rewrites the route info, using the user index the
					// function returned.
					if (retcode >= 0 && processtype == 'M') {
						PreparedStatement stmt1 = con
								.prepareStatement("Update PDBPersonalRoutes Set RouteInfo = ? Where UserIndex = ?");
						try {
							stmt1.setString(1, routeInfo);
							stmt1.setInt(2, userIndex);
							stmt1.executeUpdate();
						} finally {
							stmt1.close();
						}
					}
				}
				} finally {
					stmt.close();
				}
			}
			if (processtype != 'D' || processtype != 'd') {
				con.commit();
			}
			outputXML.append(objGen.closeOutputFile("NGOProcessRoutes"));
		} catch (SQLException ex) {
			// An SQLException with vendor code 0 is described from its SQLState; otherwise the
			// driver's message is kept.
			DatabaseTransactionServer.errorlog.debug("", ex);
			mainCode = -1003;
			if (ex.getErrorCode() == 0) {
				subCode = (new JTSSQLError(ex.getSQLState())).getMessage() + "(SQL State : " + ex.getSQLState()
						+ ")";
			} else {
				subCode = ex.getMessage();
			}
		} catch (NumberFormatException ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			mainCode = -1012;
		} catch (NullPointerException ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			mainCode = -1001;
		} catch (Exception ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			mainCode = -1000;
			subCode = ex.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		} finally {
			// The rollback runs before the statement is closed, and the JTSException is thrown
			// from here, so the return below is reached only on success.
			try {
				if (mainCode != 0)
					con.rollback();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				mainCode = -1000;
				subCode = e.toString();
			}
			if (mainCode != 0)
				throw new JTSException(mainCode, subCode);
		}
		return outputXML.toString();
	}
}
