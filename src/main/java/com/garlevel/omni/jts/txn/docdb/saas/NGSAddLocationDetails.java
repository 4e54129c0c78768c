/*
 * Adds one row to SDBLocationDetails after a PRTCheckUser check of the caller and a check that no
 * row already has the same LocName. The insert's column list is read from the table's metadata at
 * run time. LocName, LocType, ParentLocId and Description fill the first value slots, then each
 * Field element fills the next slot in order, and any slots left over are set to null. Oracle and
 * Postgres take the location id from the locId sequence, while MSSQL leaves the first column out.
 * Whether to commit or roll back is decided in finally.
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGSAddLocationDetails extends NGOServerInterface {
	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen)
			throws JTSException {
		PreparedStatement ps = null;
		int status = 0;
		String caninetName = "";
		String errString = "";
		String locName = "";
		int locType = 0;
		int parentId = 0;
		StringBuilder outputXml = new StringBuilder();
		StringBuilder strSQL = new StringBuilder();
		StringBuilder strCol = new StringBuilder();
		CallableStatement spCall = null;
		int closeCon = 0;
		int checkUserStatus = 0;
		int parameterCount = 2;
		int locationSRLId = -1;
		ResultSet rs = null;
		Statement stmt = null;
		String value = "";
		int dbType = 0;
		try {
			// As elsewhere, autocommit is turned off for the call and restored in finally when
			// closeCon is set.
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
			// LocName is trimmed, so the duplicate check and the stored value ignore surrounding
			// spaces.
			locName = xmlParser.getValueOf("LocName", "", false).trim();
			locType = Integer.parseInt(xmlParser.getValueOf("LocType", "0",
					false));
			parentId = Integer.parseInt(xmlParser.getValueOf("ParentLocId", "0",
					false));
			String description = xmlParser.getValueOf("Description", "", true);
			value = ServerProperty.getReference().getDatabaseType(caninetName)
					.toString();
			if (value.equalsIgnoreCase("mssql") || value.equalsIgnoreCase("1"))
				dbType = 1;
			else if (value.equalsIgnoreCase("Oracle")
					|| value.equalsIgnoreCase("2"))
				dbType = 2;
			else if (value.equalsIgnoreCase("Postgres")
				|| value.equalsIgnoreCase("3"))
				dbType = 3;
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
			if (dbType != 3)
				checkUserStatus = spCall.getInt(5);
			else {
				// checkUserStatus starts at 0 here, so an empty Postgres result counts as success.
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
			outputXml.append("<NGOAddLocationDetailsOutput>");
			outputXml
					.append(xmlGen.writeValueOf("Option", "NGOAddLocationDetails"));
			if (checkUserStatus < 0) {
				outputXml.append(xmlGen.writeValueOf("Status", String
						.valueOf(checkUserStatus)));
				outputXml.append(xmlGen.writeValueOf("Error", JTSDBError
						.getMessage(checkUserStatus, con, userId)));
			} else {
				// The always-false condition returns no rows but still exposes the table's columns
				// in order through the metadata.
				strSQL.append("Select * from SDBLocationDetails where 1=0");
				ps = con.prepareStatement(strSQL.toString());
				ps.execute();
				rs = ps.getResultSet();
				ResultSetMetaData rsmd = rs.getMetaData();
				if (rs != null) {
					rs.close();
					rs = null;
				}
				int colCount = rsmd.getColumnCount();
				String colNames[] = new String[colCount];
				// With 8 columns, MSSQL lists columns 2 to 8 (7 names, colNames[0] stays null),
				// while Oracle and Postgres list all 8.
				if (dbType == 1) {
					// MSSQL: the first column is left out of the insert
					for (int i = 1; i < colCount; i++) {
						if (i > 1)
							strCol.append(',');
						strCol.append(rsmd.getColumnName(i + 1));
						colNames[i] = rsmd.getColumnName(i + 1);
					}
				} else if (dbType == 2 || dbType == 3) {
					for (int i = 0; i < colCount; i++) {
						strCol.append(rsmd.getColumnName(i + 1));
						if (i + 1 != colCount) {
							strCol.append(',');
						}
						colNames[i] = rsmd.getColumnName(i + 1);
					}
				} else
					throw new JTSException(-1000,
							"Database Type not properly handled");
				StringBuilder strSQLs = new StringBuilder();
				// The duplicate check is an exact match on the trimmed name; a hit stops the
				// request with "Location Already Exists".
				strSQLs.append("Select * from SDBLocationDetails where LocName=?");
				ps.close();
				ps = con.prepareStatement(strSQLs.toString());
				ps.setString(1, locName);
				ps.execute();
				rs = ps.getResultSet();
				if (rs.next()) {
					throw new JTSException(-1000, "Location Already Exists");
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				strSQLs = new StringBuilder();
				ps.close();
				strSQLs.append("insert into SDBLocationDetails (" + strCol + ")");
				strSQLs.append("values (");
				int itemCount = xmlParser.getNoOfFields("Field");
				int startIndex = 0;
				int endIndex = 0;
				int locQureId = -1;
				// The number of placeholders matches the column list (colCount-1 for MSSQL,
				// colCount otherwise). The fixed values take slots 1 to 4 on MSSQL, so the next
				// free slot is 5; on Oracle and Postgres, slot 1 holds the sequence id, slots 2 to
				// 5 hold the fixed values, and the next slot is 6.
				if (dbType == 1) {
					for (int i = 1; i < colCount; i++) {
						if (i > 1)
							strSQLs.append(',');
						strSQLs.append("?");
					}
					strSQLs.append(" )");
					ps = con.prepareStatement(strSQLs.toString());
					ps.setString(1, locName);
					ps.setInt(2, locType);
					ps.setInt(3, parentId);
					ps.setString(4, description);
					parameterCount = 5;
				} else if (dbType == 2 || dbType == 3) {
					for (int i = 0; i < colCount; i++) {
						strSQLs.append("?");
						if (i + 1 != colCount) {
							strSQLs.append(',');
						}
					}
					strSQLs.append(" )");
					DatabaseTransactionServer.errorlog.debug(strSQLs.toString());
					ps = con.prepareStatement(strSQLs.toString());
					stmt = con.createStatement();
					if (dbType == 2)
						rs = stmt.executeQuery("SELECT locId.NextVal FROM DUAL");
					else
						rs = stmt.executeQuery("SELECT NextVal('locId') AS DUAL");
					
					// If the sequence returns no row, locQureId stays -1 and that is inserted as
					// the id.
					if (rs != null && rs.next()) {
						locQureId = rs.getInt(1);
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
					ps.setInt(1, locQureId);
					ps.setString(2, locName);
					ps.setInt(3, locType);
					ps.setInt(4, parentId);
					ps.setString(5, description);
					parameterCount = 6;
				} else
					throw new JTSException(-1000,
							"Database Type not properly handled");
				// Each Field search starts at the previous Field's end. An empty Type binds null;
				// otherwise Value must parse as an int. parameterCount moves one slot per Field.
				for (int j = 0; (j < itemCount); j++, parameterCount++) {
					startIndex = xmlParser.getStartIndex("Field", endIndex, 0);
					endIndex = xmlParser.getEndIndex("Field", startIndex, 0);
					String type = xmlParser.getValueOf("Type", startIndex, endIndex);
					if (type.equalsIgnoreCase(""))
						ps.setNull(parameterCount, java.sql.Types.INTEGER);
					else {
						int value1 = Integer.parseInt(xmlParser.getValueOf("Value",
								startIndex, endIndex));
						ps.setInt(parameterCount, value1);
					}
				}
				// remaining columns are set to null
				if (dbType == 1) {
					for (int k = parameterCount; k < colCount; k++) {
						ps.setNull(k, java.sql.Types.INTEGER);
					}
				} else if (dbType == 2 || dbType == 3) {
					for (int k = parameterCount; k <= colCount; k++) {
						ps.setNull(k, java.sql.Types.INTEGER);
					}
				}
				DatabaseTransactionServer.errorlog.debug(ps);
				ps.executeUpdate();
				ps.close();
				ps = null;
				outputXml
						.append(xmlGen.writeValueOf("Status", String.valueOf(checkUserStatus)));
			}
			outputXml.append("</NGOAddLocationDetailsOutput>");
		} catch (SQLException e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
			}
			DatabaseTransactionServer.errorlog.debug("", e);
			// Setting status before rethrowing is what makes finally roll back instead of commit.
			status = -1003;
			throw new JTSException(status, e.getMessage());
		} catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
			}
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1000;
			throw new JTSException(status, e.toString());
		} finally {
			try {
				// The result set and statements are closed before the commit or rollback below,
				// and autocommit is restored only afterwards.
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (ps != null) {
					ps.close();
				}
				if (spCall != null) {
					spCall.close();
				}
				// The commit happens only when the user check did not fail and nothing was thrown.
				// A negative check status rolls back, and autocommit is restored either way.
				if (checkUserStatus < 0 || status != 0) {
					con.rollback();
				} else {
					con.commit();
				}
				if (closeCon != 0)
					con.setAutoCommit(true);
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException e) {
				throw new JTSException(e.getErrorCode(), e.getMessage());
			}
		}
		return outputXml.toString();
	}
}
