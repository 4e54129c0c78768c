/*
 * Adds ('A'), modifies ('M') or deletes ('D') a row of PDBServiceType and answers with a status
 * XML. PRTCheckUser1 first turns UserDBId into a user index, and that user must be a member of
 * group 2 before any change is made. The service-type fields come from a nested ServiceTypeInfo
 * XML, parsed separately from the request. Each failed check rolls back and returns a negative
 * Status with its Error text instead of throwing; each successful change commits, and for add and
 * modify the stored row is read back into the reply. Auto-commit is off for the whole call, and
 * unexpected exceptions become JTSException codes.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOProcessServiceTypes extends NGOServerInterface {
	public String execute(Connection con, XMLParser objParser, XMLGenerator objGen) throws JTSException {
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int mainCode = 0;
		String subCode = null;
		String data = null;
		boolean autocommit = false;
		// 'X' is the default so that an empty ProcessType fails the A/M/D check with -50074.
		char processType = 'X';
		int retcode = 0;
		int serviceTypeId = 0;
		// If PRTCheckUser1 returns no row, retcode stays 0 and this -1 is what the group check
		// looks up.
		int userIndex = -1;
		String className = null;
		String serviceTypeName = null;
		String serviceTypeDescription = null;
		String commonInfo = null;
		String clientData = null;
		try {
			// The entry state is remembered so that the finally block switches auto-commit back on
			// only if it was on.
			autocommit = con.getAutoCommit();
			if (autocommit)
				con.setAutoCommit(false);
			int userDBId = Integer.parseInt(objParser.getValueOf("UserDBId"));
			pstmt = con.prepareStatement("SELECT PRTCheckUser1(?,?)");
			pstmt.setInt(1, userDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			pstmt.execute();
			rs = pstmt.getResultSet();
			if (rs != null && rs.next()) {
				data = rs.getString(1);
				// The result is Char255-separated: with C for Char255, "5" C "42" gives status 5
				// and user index 42. A non-negative status with no second token throws from
				// nextToken and ends as main code -1000.
				StringTokenizer st = new StringTokenizer(data, JTSConstant.Char255);
				if (st.hasMoreTokens())
					retcode = Integer.parseInt(st.nextToken().trim());
				if (retcode >= 0) {
					userIndex = Integer.parseInt(st.nextToken().trim());
				}
			}
			pstmt.close();
			pstmt = null;
			outputXML = new StringBuffer(100);
			outputXML.append(objGen.createOutputFile("NGOProcessServiceTypes"));
			if (retcode < 0) {
				con.rollback();
				outputXML.append(objGen.writeValueOf("Status", String.valueOf(retcode)));
				outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(retcode)));
				outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
			} else {
				// Only members of group 2 may change service types; a user without that row gets
				// -50012.
				String sqlStmt = "SELECT 1 FROM PDBGroupMember WHERE UserIndex = ? AND GroupIndex = 2";
				pstmt = con.prepareStatement(sqlStmt);
				pstmt.setInt(1, userIndex);
				rs = pstmt.executeQuery();
				int i;
				if (rs != null) {
					if (!rs.next()) {
						i = -50012;
						con.rollback();
						outputXML.append(objGen.writeValueOf("Status", String.valueOf(i)));
						outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(i)));
						outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
						return outputXML.toString();
					}
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				String processTypeStr = objParser.getValueOf("ProcessType");
				// Trimming and upper-casing let " a" or "m" select the same branch as "A" or "M".
				processTypeStr = processTypeStr.trim().toUpperCase();
				if (!processTypeStr.equals("")) {
					processType = processTypeStr.charAt(0);
				}
				if (processType != 'A' && processType != 'M' && processType != 'D') {
					i = -50074;
					con.rollback();
					outputXML.append(objGen.writeValueOf("Status", String.valueOf(i)));
					outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(i)));
					outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
					return outputXML.toString();
				}
				String inputXMLInfo = objParser.getValueOf("ServiceTypeInfo");
				XMLParser objServiceTypeParser = new XMLParser(inputXMLInfo);
				String sServiceTypeId = objServiceTypeParser.getValueOf("ServiceTypeId");
				// An empty ServiceTypeId becomes 0; a non-numeric one throws
				// NumberFormatException, reported as -1012.
				serviceTypeId = Integer.parseInt(sServiceTypeId.equals("") ? "0" : sServiceTypeId);
				serviceTypeName = objServiceTypeParser.getValueOf("ServiceTypeName");
				serviceTypeDescription = objServiceTypeParser.getValueOf("ServiceTypeDescription");
				className = objServiceTypeParser.getValueOf("Class");
				commonInfo = objServiceTypeParser.getValueOf("CommonInfo");
				clientData = objServiceTypeParser.getValueOf("ClientData");
				String sDeleteCascade = objServiceTypeParser.getValueOf("DeleteCascade");
				// Only the upper-cased first letter counts, so "yes" turns cascade on while an
				// empty value or "true" leaves it off; only 'Y' is acted on below.
				char deleteCascade = sDeleteCascade.equals("") ? 'N' : sDeleteCascade.toUpperCase().charAt(0);
				if (processType == 'A') {
					// An add needs a name that is not blank after trimming; otherwise it returns
					// -50074 with nothing written.
					if (serviceTypeName.trim().equals("")) {
						i = -50074;
						con.rollback();
						outputXML.append(objGen.writeValueOf("Status", String.valueOf(i)));
						outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(i)));
						outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
						return outputXML.toString();
					}
					// An exact-name match on an existing row rejects the add with -50243.
					sqlStmt = "SELECT 1 FROM PDBServiceType WHERE Name = ?";
					pstmt = con.prepareStatement(sqlStmt);
					pstmt.setString(1, serviceTypeName);
					rs = pstmt.executeQuery();
					if (rs != null) {
						if (rs.next()) {
							i = -50243;
							con.rollback();
							outputXML.append(objGen.writeValueOf("Status", String.valueOf(i)));
							outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(i)));
							outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
							return outputXML.toString();
						}
						rs.close();
						rs = null;
					}
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
					// For an add, any ServiceTypeId in the input is replaced by the next ServiceId
					// sequence value; the input id is kept only if the query gives no row.
					pstmt = con.prepareStatement("SELECT NextVal('ServiceId')");
					rs = pstmt.executeQuery();
					if (rs != null) {
						if (rs.next())
							serviceTypeId = rs.getInt(1);
						rs.close();
						rs = null;
					}
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
					sqlStmt = "INSERT INTO PDBServiceType (ServiceTypeId, Name, Description, Class, CommonInfo, ClientData) VALUES(?,?,?,?,?,?)";
					pstmt = con.prepareStatement(sqlStmt);
					pstmt.setInt(1, serviceTypeId);
					pstmt.setString(2, serviceTypeName);
					pstmt.setString(3, serviceTypeDescription);
					pstmt.setString(4, className);
					pstmt.setString(5, commonInfo);
					pstmt.setString(6, clientData);
					pstmt.execute();
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
					// The status is written only after the commit succeeds; a failing commit ends
					// in the catch blocks instead.
					retcode = 0;
					con.commit();
					outputXML.append(objGen.writeValueOf("Status", String.valueOf(retcode)));
				} else if (processType == 'D') {
					// Deleting an id that has no row returns -50244.
					sqlStmt = "SELECT 1 FROM PDBServiceType WHERE ServiceTypeId = ?";
					pstmt = con.prepareStatement(sqlStmt);
					pstmt.setInt(1, serviceTypeId);
					rs = pstmt.executeQuery();
					if (rs != null) {
						if (!rs.next()) {
							i = -50244;
							con.rollback();
							outputXML.append(objGen.writeValueOf("Status", String.valueOf(i)));
							outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(i)));
							outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
							return outputXML.toString();
						}
						rs.close();
						rs = null;
					}
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
					// With cascade, the PDBRegisteredService rows of this type are deleted first;
					// without it, any such row blocks the delete with -50247 and nothing is
					// removed.
					if (deleteCascade == 'Y') {
						sqlStmt = "DELETE FROM PDBRegisteredService WHERE ServiceType = ?";
						pstmt = con.prepareStatement(sqlStmt);
						pstmt.setInt(1, serviceTypeId);
						pstmt.execute();
						if (pstmt != null) {
							pstmt.close();
							pstmt = null;
						}
					} else {
						sqlStmt = "SELECT 1 FROM PDBRegisteredService WHERE ServiceType = ?";
						pstmt = con.prepareStatement(sqlStmt);
						pstmt.setInt(1, serviceTypeId);
						rs = pstmt.executeQuery();
						if (rs != null) {
							if (rs.next()) {
								i = -50247;
								con.rollback();
								outputXML.append(objGen.writeValueOf("Status", String.valueOf(i)));
								outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(i)));
								outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
								return outputXML.toString();
							}
							rs.close();
							rs = null;
						}
						if (pstmt != null) {
							pstmt.close();
							pstmt = null;
						}
					}
					// The type row is removed only after its registered services are gone or shown
					// to be absent.
					sqlStmt = "DELETE FROM PDBServiceType WHERE ServiceTypeId = ?";
					pstmt = con.prepareStatement(sqlStmt);
					pstmt.setInt(1, serviceTypeId);
					pstmt.execute();
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
					retcode = 0;
					con.commit();
					outputXML.append(objGen.writeValueOf("Status", String.valueOf(retcode)));
				} else {
					// A modify first reads the stored values so that fields left out of the input
					// can keep them.
					sqlStmt = "SELECT Name, Description, CommonInfo, ClientData, Class FROM PDBServiceType WHERE ServiceTypeId = ?";
					pstmt = con.prepareStatement(sqlStmt);
					pstmt.setInt(1, serviceTypeId);
					rs = pstmt.executeQuery();
					if (rs != null) {
						if (rs.next()) {
							// Merge rule for each field: empty or Char255 keeps the stored value,
							// Char22 sets it to null, and anything else replaces it. For example,
							// a Description equal to Char22 becomes null and is later bound with
							// setNull.
							if (serviceTypeName.equals("") || serviceTypeName.equals(JTSConstant.Char255)) {
								serviceTypeName = rs.getString(1);
							} else if (serviceTypeName.equals(JTSConstant.Char22)) {
								serviceTypeName = null;
							}
							if (serviceTypeDescription.equals("")
									|| serviceTypeDescription.equals(JTSConstant.Char255)) {
								serviceTypeDescription = rs.getString(2);
							} else if (serviceTypeDescription.equals(JTSConstant.Char22)) {
								serviceTypeDescription = null;
							}
							if (commonInfo.equals("") || commonInfo.equals(JTSConstant.Char255)) {
								commonInfo = rs.getString(3);
							} else if (commonInfo.equals(JTSConstant.Char22)) {
								commonInfo = null;
							}
							if (clientData.equals("") || clientData.equals(JTSConstant.Char255)) {
								clientData = rs.getString(4);
							} else if (clientData.equals(JTSConstant.Char22)) {
								clientData = null;
							}
							if (className.equals("") || className.equals(JTSConstant.Char255)) {
								className = rs.getString(5);
							} else if (className.equals(JTSConstant.Char22)) {
								className = null;
							}
							// A modify may not leave the name null or the class null or empty; that returns -50074.
							if (serviceTypeName == null || className == null || className.equals("")) {
								i = -50074;
								con.rollback();
								outputXML.append(objGen.writeValueOf("Status", String.valueOf(i)));
								outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(i)));
								outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
								return outputXML.toString();
							}
						} else {
							// The id has no row, so there is nothing to modify: -50244.
							i = -50244;
							con.rollback();
							outputXML.append(objGen.writeValueOf("Status", String.valueOf(i)));
							outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(i)));
							outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
							return outputXML.toString();
						}
						rs.close();
						rs = null;
					}
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
					// The new name must not belong to another id; the row keeping its own name is
					// not a clash.
					sqlStmt = "SELECT 1 FROM PDBServiceType WHERE Name = ? AND ServiceTypeId <> ?";
					pstmt = con.prepareStatement(sqlStmt);
					pstmt.setString(1, serviceTypeName);
					pstmt.setInt(2, serviceTypeId);
					rs = pstmt.executeQuery();
					if (rs != null) {
						if (rs.next()) {
							i = -50243;
							con.rollback();
							outputXML.append(objGen.writeValueOf("Status", String.valueOf(i)));
							outputXML.append(objGen.writeValueOf("Error", JTSDBError.getMessage(i)));
							outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
							return outputXML.toString();
						}
						rs.close();
						rs = null;
					}
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
					sqlStmt = "UPDATE PDBServiceType SET Name = ?, Description = ?, Class = ?, CommonInfo = ?, ClientData = ? WHERE ServiceTypeId = ?";
					pstmt = con.prepareStatement(sqlStmt);
					// The name is bound without a null branch, since the check above already
					// returned for a null name.
					pstmt.setString(1, serviceTypeName);
					if (serviceTypeDescription != null) {
						pstmt.setString(2, serviceTypeDescription);
					} else {
						pstmt.setNull(2, Types.CHAR);
					}
					if (className != null) {
						pstmt.setString(3, className);
					} else {
						pstmt.setNull(3, Types.CHAR);
					}
					if (commonInfo != null) {
						pstmt.setString(4, commonInfo);
					} else {
						pstmt.setNull(4, Types.CHAR);
					}
					if (clientData != null) {
						pstmt.setString(5, clientData);
					} else {
						pstmt.setNull(5, Types.CHAR);
					}
					pstmt.setInt(6, serviceTypeId);
					pstmt.execute();
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
					retcode = 0;
					con.commit();
					outputXML.append(objGen.writeValueOf("Status", String.valueOf(retcode)));
				}
				// For add and modify the row is re-read so the reply shows what is stored,
				// including the sequence-assigned id for an add.
				if (processType != 'D') {
					sqlStmt = "SELECT Name, Description, Class, CommonInfo, ClientData FROM PDBServiceType WHERE ServiceTypeId = ?";
					pstmt = con.prepareStatement(sqlStmt);
					pstmt.setInt(1, serviceTypeId);
					rs = pstmt.executeQuery();
					if (rs != null) {
						if (rs.next()) {
							// Each column is trimmed, and SQL NULL is written as null by checking
							// wasNull. If the row is not found, no ServiceTypeInfo element is
							// added.
							outputXML.append("<ServiceTypeInfo>\n");
							outputXML.append(objGen.writeValueOf("ServiceTypeId", String.valueOf(serviceTypeId)));
							String val = rs.getString(1);
							outputXML.append(objGen.writeValueOf("ServiceTypeName",
									rs.wasNull() ? null : val.trim()));
							val = rs.getString(2);
							outputXML.append(
									objGen.writeValueOf("ServiceTypeDescription", rs.wasNull() ? null : val.trim()));
							val = rs.getString(3);
							outputXML.append(objGen.writeValueOf("Class", rs.wasNull() ? null : val.trim()));
							val = rs.getString(4);
							outputXML.append(objGen.writeValueOf("CommonInfo", rs.wasNull() ? null : val.trim()));
							val = rs.getString(5);
							outputXML.append(objGen.writeValueOf("ClientData", rs.wasNull() ? null : val.trim()));
							outputXML.append("</ServiceTypeInfo>\n");
						}
						rs.close();
						rs = null;
					}
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}
				}
				outputXML.append(objGen.closeOutputFile("NGOProcessServiceTypes"));
			}
		} catch (SQLException ex) {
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
			try {
				// Errors while closing are swallowed so they cannot replace mainCode.
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception e) {
			}
			try {
				// Auto-commit is switched back on only if it was on at entry.
				if (autocommit)
					con.setAutoCommit(true);
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
			}
			// The exception is thrown only after the statements are closed and auto-commit is
			// restored, so a failure still runs that cleanup.
			if (mainCode != 0)
				throw new JTSException(mainCode, subCode);
		}
		// Every early return above has already closed the reply, so this path also ends with a
		// complete document.
		return outputXML.toString();
	}
}
