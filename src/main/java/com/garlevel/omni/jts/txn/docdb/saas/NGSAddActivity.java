/*
 * Replaces the activity and role assignments of one FileDefId in a single transaction. It first
 * checks the calling user through PRTCheckUser. If that passes, it deletes the FileDefId's rows
 * from SDBActivityTable and SDBRoleFileDefTable, then walks each Role element, inserting one
 * activity row per nested Activity and one role-to-file-definition row. The SQL form follows the
 * cabinet's configured database type. The result is an XML string carrying Option and Status, plus
 * Error when the user check fails.
 */
package com.garlevel.omni.jts.txn.docdb.saas;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGSAddActivity extends NGOServerInterface {
	
	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen)
			throws JTSException {
		PreparedStatement ps = null;
		PreparedStatement psStatus = null;
		int status = 0;
		String caninetName = "";
		String strSQL = "";
		String errString = "";
		String activityName = "";
		String replication ="";
		StringBuffer outputXml = new StringBuffer();
		CallableStatement spCall = null;
		int closeCon = 0;
		int checkUserStatus = -1;
		ResultSet rs = null;
		Statement stmt = null;
		int activingSRL = -1;
		String value = "";
		int dbType = 0;
		try {
			// When autocommit was on, it is switched off and closeCon records that finally must
			// restore it; otherwise pending work is committed first, so a rollback here undoes
			// only this call's statements.
			if (con.getAutoCommit()) {
				closeCon = 1;
				try {
					con.setAutoCommit(false);
				} catch (SQLException e) {
				}
			} else {
				con.commit();
			}
			caninetName = xmlParser.getValueOf("CabinetName", "", false);
			int userId = Integer.parseInt(xmlParser.getValueOf("UserDBId", "0",
					false));
			int fileDefId = Integer.parseInt(xmlParser.getValueOf("FileDefId",
					"0", false));
			value = ServerProperty.getReference().getDatabaseType(caninetName)
					.toString();
			// The type may be a name or a numeric code, so "oracle" and "2" both give 2; any other
			// value leaves dbType at 0.
			if (value.equalsIgnoreCase("mssql") || value.equalsIgnoreCase("1"))
				dbType = 1;
			else if (value.equalsIgnoreCase("Oracle")
					|| value.equalsIgnoreCase("2"))
				dbType = 2;
			else if (value.equalsIgnoreCase("Postgres")
				|| value.equalsIgnoreCase("3"))
				dbType = 3;
			// MSSQL and Oracle call the procedure with five parameters and read output parameters,
			// while Postgres calls it as a function with two inputs and reads a result set.
			if (dbType == 1)
				spCall = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			else if (dbType == 2)
				spCall = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			else if (dbType == 3)
				spCall = con.prepareCall("SELECT PRTCheckUser(?,?)");
			spCall.setInt(1, userId);
			spCall.setString(2, DatabaseTransactionServer.hostName);
			if (dbType != 3) {
				spCall.registerOutParameter(3, java.sql.Types.INTEGER);
				spCall.registerOutParameter(4, java.sql.Types.INTEGER);
				spCall.registerOutParameter(5, java.sql.Types.INTEGER);
			}
			spCall.execute();
			// For Postgres, the first column is split on JTSConstant.Char255 and its first token
			// is the status; an empty or missing row leaves the initial -1, which takes the
			// failure branch below.
			if (dbType != 3)
				checkUserStatus = spCall.getInt(5);
			else {
				rs = spCall.getResultSet();
				if (rs != null && rs.next()) {
					value = rs.getString(1);
					rs.close();
					if (!value.equals("")) {
						checkUserStatus = Integer
								.parseInt(new StringTokenizer(value,
										JTSConstant.Char255).nextToken().trim());
					}
				}
			}
			outputXml.append("<NGOAddActivity_Output>");
			outputXml.append(xmlGen.writeValueOf("Option", "NGOAddActivity"));
			// A negative status skips all table changes and reports the status with the message
			// JTSDBError gives for it; the commit below then has nothing of this call's to apply.
			if (checkUserStatus < 0) {
				outputXml.append(xmlGen.writeValueOf("Status", String
						.valueOf(checkUserStatus)));
				outputXml.append(xmlGen.writeValueOf("Error", JTSDBError
						.getMessage(checkUserStatus, con, userId)));
			} else {
				// Existing rows are removed first so the request's roles and activities fully
				// replace the old set; fileDefId is an int, so only digits enter the SQL text.
				strSQL = "delete from SDBActivityTable where FileDefId="
						+ fileDefId;
				ps = con.prepareStatement(strSQL);
				ps.executeUpdate();
				ps.close();
				ps = null;
				strSQL = "delete from SDBRoleFileDefTable where FileDefId="
						+ fileDefId;
				ps = con.prepareStatement(strSQL);
				ps.executeUpdate();
				ps.close();
				ps = null;
				int chilnStartIndex = 0;
				int chilnEndIndex = 0;
				// Each Role search starts at the previous role's end index, so roles are visited
				// in document order.
				for (int i = 0; (i < xmlParser.getNoOfFields("Role")); i++) {
					chilnStartIndex = xmlParser.getStartIndex("Role",
							chilnEndIndex, 0);
					chilnEndIndex = xmlParser.getEndIndex("Role",
							chilnStartIndex, 0);
					int roleId = Integer.parseInt(xmlParser.getValueOf("RoleId",
							chilnStartIndex, chilnEndIndex));
					// The Oracle and Postgres form supplies ActivityId from a sequence, while the
					// MSSQL form leaves ActivityId out of the column list.
					if (dbType == 1) {
						strSQL = "insert into SDBActivityTable (ActivityName, DesktopType,RoleId,FileDefId,ActivityFolderId,ActivityType)"
								+ " values (?,?,?,?,?,?)";
					} else if (dbType == 2 || dbType == 3) {
						strSQL = "insert into SDBActivityTable (ActivityId,ActivityName, DesktopType,RoleId,FileDefId,ActivityFolderId,ActivityType)"
								+ " values (?,?,?,?,?,?,?)";
					} else
						throw new JTSException(-1000,
								"Database Type not properly handled");
					ps = con.prepareStatement(strSQL);
					int chilnStartIndex1 = chilnStartIndex;
					int chilnEndIndex1 = 0;
					// Activities are counted only within the current role's span, so each role
					// inserts its own activities.
					int actCount = xmlParser.getNoOfFields("Activity",
							chilnStartIndex, chilnEndIndex);
					for (int j = 0; j < actCount; j++) {
						chilnStartIndex1 = xmlParser.getStartIndex("Activity",
								chilnStartIndex1, 0);
						chilnEndIndex1 = xmlParser.getEndIndex("Activity",
								chilnStartIndex1, 0);
						activityName = xmlParser.getValueOf("ActivityName",
								chilnStartIndex1, chilnEndIndex1);
						String desktopType = xmlParser.getValueOf(
								"DesktopType", chilnStartIndex1, chilnEndIndex1);
						// A missing or non-numeric ActivityFolderId makes parseInt throw; an empty
						// ActivityName or DesktopType stops the request with code 101 before this
						// row is inserted.
						int activityFolderId = Integer.parseInt(xmlParser
								.getValueOf("ActivityFolderId",
										chilnStartIndex1, chilnEndIndex1));
						String ActivityType = xmlParser.getValueOf(
								"ActivityType", chilnStartIndex1, chilnEndIndex1);
						if (activityName.equals("")) {
							throw new JTSException(101,
									"No value specified for ActivityName");
						} else if (desktopType.equals("")) {
							throw new JTSException(101,
									"No value specified for DesktopType");
						}
						if (dbType == 1) {
							ps.setString(1, activityName);
							ps.setString(2, desktopType);
							ps.setInt(3, roleId);
							ps.setInt(4, fileDefId);
							ps.setInt(5, activityFolderId);
							ps.setString(6, ActivityType);
						} else if (dbType == 2 || dbType == 3) {
							// Each activity draws a fresh id from the ActId sequence; if no row
							// comes back, activingSRL keeps its previous value.
							stmt = con.createStatement();
							if (dbType == 2)
							rs = stmt
									.executeQuery("SELECT ActId.NextVal FROM DUAL");
							else
							rs = stmt.executeQuery("SELECT NextVal('ActId') AS DUAL");					
							if (rs != null && rs.next()) {
								activingSRL = rs.getInt(1);
							}
							rs.close();
							if (stmt != null)
								stmt.close();
							ps.setInt(1, activingSRL);
							ps.setString(2, activityName);
							ps.setString(3, desktopType);
							ps.setInt(4, roleId);
							ps.setInt(5, fileDefId);
							ps.setInt(6, activityFolderId);
							ps.setString(7, ActivityType);
						} else
							throw new JTSException(-1000,
									"Database Type not properly handled");
						// One insert per activity, reusing the statement prepared for this role.
						ps.executeUpdate();
					}
					ps.close();
					ps = null;
					// The role-to-file-definition link is inserted even when the role has no
					// Activity elements.
					strSQL = "insert into SDBRoleFileDefTable (RoleId, FileDefId)"
							+ " values (?,?)";
					ps = con.prepareStatement(strSQL);
					ps.setInt(1, roleId);
					ps.setInt(2, fileDefId);
					ps.executeUpdate();
					ps.close();
					ps = null;
				}
				outputXml.append(xmlGen.writeValueOf("Status", String
						.valueOf(checkUserStatus)));
			}
			outputXml.append("</NGOAddActivity_Output>");
			// Reached only when nothing was thrown, so all deletes and inserts are committed
			// together.
			con.commit();
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
			}
			DatabaseTransactionServer.errorlog.debug("", e);
			throw new JTSException(
					-1003, e.getMessage());
		} catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
			}
			DatabaseTransactionServer.errorlog.debug("", e);
			throw new JTSException(-1000, e.toString());
		} finally {
			// A failure while closing is rethrown with the driver's error code and replaces any
			// exception already in flight.
			try {
				if (ps != null) {
					ps.close();
				}
				if (psStatus != null) {
					psStatus.close();
				}
				if (spCall != null) {
					spCall.close();
				}
				if (closeCon != 0) {
					con.setAutoCommit(true);
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				throw new JTSException(e.getErrorCode(), e.getMessage());
			}
		}
		return outputXml.toString();
	}
}
