/*
 * Switches maker-checker on or off in PDBLICENSE. PRTCheckUser supplies a status and a user index.
 * On status 0 the requested flag is reduced to Y or N and group 2 membership is checked, and
 * turning the feature off is refused while the license already has it on. When the status stays
 * non-negative, the new flag is written, read back and returned, and the transaction is committed.
 * A negative status adds an Error and rolls back, and exceptions skip both and become a
 * JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.StringTokenizer;

public class NGOSetMakerChecker extends NGOServerInterface {

	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
		StringBuffer outputXML = null;
		PreparedStatement pstmt = null;
		int sqlErrorCode = 0;
		String sqlErrorText = null;
		ResultSet rs = null;
		int mainCode = 0;
		// The user index stays -1 when the check result has no second token.
		int userIndex = -1;
		final String methodName = "NGOSetMakerChecker";
		String enableMC = null;
		try {
			con.setAutoCommit(false);
			pstmt = con.prepareCall("SELECT PRTCheckUser(?,?)");
			pstmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			pstmt.execute();
			rs = pstmt.getResultSet();
			if (rs != null && rs.next()) {
				// result holds the status code followed by the user index
				String retString = rs.getString(1);
				StringTokenizer st = new StringTokenizer(retString, JTSConstant.Char255);
				if (st.hasMoreTokens())
					mainCode = Integer.parseInt(st.nextToken().trim());
				if (st.hasMoreTokens())
					userIndex = Integer.parseInt(st.nextToken().trim());
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}
			// The check statement is closed before pstmt is reused for the next query.
			pstmt.close();
			pstmt = null;
			outputXML = new StringBuffer(100);
			outputXML.append(generator.createOutputFile(methodName));
			if (mainCode == 0) {
				// A null EnableMakerChecker throws NullPointerException, giving -1001. Any value
				// other than y or Y becomes N, so this path holds only Y or N.
				enableMC = (parser.getValueOf("EnableMakerChecker").trim()).toUpperCase(Locale.ENGLISH);
				if (!enableMC.equalsIgnoreCase("Y"))
					enableMC = "N";
				pstmt = con.prepareStatement(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = ? AND UserIndex = ?");
				// Membership of group 2 is required; a missing row sets -50012 and skips the
				// license read.
				pstmt.setInt(1, 2); 
				pstmt.setInt(2, userIndex);
				pstmt.execute();
				rs = pstmt.getResultSet();
				if (!rs.next()) {
					mainCode = -50012;
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
				} else {
					rs.close();
					rs = null;
					pstmt.close();
					pstmt = null;
					pstmt = con.prepareStatement(" SELECT IsMakerCheckerEnabled FROM PDBLICENSE ");
					pstmt.execute();
					rs = pstmt.getResultSet();
					if (rs != null) {
						if (rs.next()) {
							String isMC = rs.getString(1);
							// A null column throws NullPointerException here, ending the request
							// with -1001.
							isMC = isMC.trim();
							// Turning the feature off is refused while the license has it on. For
							// example, license Y and request n give enableMC N and status -50051,
							// and nothing is updated. Turning it on, or off while already off,
							// passes.
							if(isMC.equalsIgnoreCase("Y") && enableMC.equalsIgnoreCase("N"))
								mainCode = -50051;
						}
						rs.close(); 
						rs = null;
					} 
					pstmt.close();
					pstmt = null;
				}

			}
			// Status is written for every outcome, and each element is followed by a newline.
			outputXML.append(generator.writeValueOf("Status", String.valueOf(mainCode)) + "\n");
			if (mainCode < 0) {
				outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(mainCode)));
			} else {
				// The UPDATE has no WHERE clause, so every PDBLICENSE row gets the flag. The reply
				// then reports the value read back from the first row.
				pstmt = con.prepareStatement(" Update PDBLICENSE set IsMakerCheckerEnabled = ? ");
				pstmt.setString(1, enableMC);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				pstmt = con.prepareStatement(" SELECT IsMakerCheckerEnabled FROM PDBLICENSE ");
				pstmt.execute();
				rs = pstmt.getResultSet();
				if (rs != null) {
					if (rs.next()) {
						String isMC = rs.getString(1);
						enableMC = isMC;
					}
					rs.close();
					rs = null;
				}
				pstmt.close();
				pstmt = null;

				outputXML.append(generator.writeValueOf("EnableMakerChecker", enableMC) + "\n");
			}
			// Commit or rollback is decided here, inside the try; the finally block only closes
			// statements.
			if (mainCode >= 0) {
				con.commit();
			} else {
				con.rollback();
			}
			sqlErrorCode = 0;
			sqlErrorText = null;
			outputXML.append(generator.closeOutputFile(methodName));

		} catch (SQLException se) {
			// Each handler passes the exception's own message as the error text: -1003 for SQL,
			// -1012 for bad numbers, -1001 for null and -1000 otherwise.
			DatabaseTransactionServer.errorlog.debug("", se);
			sqlErrorCode = -1003;
			sqlErrorText = se.getMessage();
		} catch (NumberFormatException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			sqlErrorCode = -1012;
			sqlErrorText = ne.getMessage();
		} catch (NullPointerException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			sqlErrorCode = -1001;
			sqlErrorText = ne.getMessage();
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			sqlErrorCode = -1000;
			sqlErrorText = e.getMessage();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			sqlErrorCode = -1000;
			sqlErrorText = e.getMessage();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception se) {
			}
			// A recorded error is thrown as a JTSException, so no partial reply is returned.
			if (sqlErrorCode != 0) {
				throw new JTSException(sqlErrorCode, sqlErrorText);
			}
		}
		return outputXML.toString();
	}

}
