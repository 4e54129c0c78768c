/*
 * Deletes a user's address lists through the PRTDeleteAddressLists database function and reports
 * the outcome as XML. The execute method reads the user id and the repeated AddressList entries
 * from the parsed request and packs the entries into one delimited string. It calls the function
 * with auto-commit off and builds the response from the first token of the returned text. The work
 * is committed only for a non-negative status, and every failure becomes a JTSException carrying
 * one of the fixed main codes.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODeleteAddressLists extends NGOServerInterface {

	public String execute(Connection con, XMLParser inputParser,
			XMLGenerator outputGenerator) throws JTSException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int iMainCode = 0;
		String sMessage = null;
		StringBuffer outputBuff = null;
		int iStatus = -1;

		try {
			int userDBId = 0;
		
			con.setAutoCommit(false);
			userDBId = Integer.parseInt(inputParser.getValueOf("UserDBId"));
			pstmt = con.prepareStatement("select PRTDeleteAddressLists(?,?,?)");
			pstmt.setInt(1, userDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);

			int iNoOfAddressLists = inputParser.getNoOfFields("AddressList");
			int iIndex1;
			StringBuffer addresslistidStringBuff = new StringBuffer();
			String AddressListStr;
			// Each entry's ListIndex and ListName are joined by Char255 and ended by Char252, so
			// lists 4 "A" and 9 "B" give 4<Char255>A<Char252>9<Char255>B<Char252>. The first entry
			// is read here before the count is checked.
			AddressListStr = inputParser.getFirstValueOf("AddressList");
			XMLParser addressListIdParser = new XMLParser(AddressListStr);
			addresslistidStringBuff.append(addressListIdParser
					.getValueOf("ListIndex"));
			addresslistidStringBuff.append(JTSConstant.Char255);
			addresslistidStringBuff.append(addressListIdParser
					.getValueOf("ListName"));
			addresslistidStringBuff.append(JTSConstant.Char252);

			// The first entry is already consumed, so the loop reads the remaining count minus one
			// entries with getNextValueOf.
			for (iIndex1 = 0; iIndex1 < (iNoOfAddressLists - 1); iIndex1++) {
				String AddressListStr1;
				AddressListStr1 = inputParser
						.getNextValueOf("AddressList");
				XMLParser addressListIdParser1 = new XMLParser(AddressListStr1);
				addresslistidStringBuff.append(addressListIdParser1
						.getValueOf("ListIndex"));
				addresslistidStringBuff.append(JTSConstant.Char255);
				addresslistidStringBuff.append(addressListIdParser1
						.getValueOf("ListName"));
				addresslistidStringBuff.append(JTSConstant.Char252);
			}

			// With no AddressList fields the buffered text is ignored and the third argument is
			// bound as NULL.
			if (iNoOfAddressLists == 0) {
				pstmt.setNull(3, Types.LONGVARCHAR);
			} else {
				pstmt.setString(3, String.valueOf(addresslistidStringBuff));
			}

			pstmt.execute();

			// Status stays -1 when no row or an empty string comes back, so no Status element is
			// written and the work is rolled back.
			iStatus = -1;
			outputBuff = new StringBuffer(500);
			outputBuff.append(outputGenerator
					.createOutputFile("NGODeleteAddressLists"));
			rs = pstmt.getResultSet();
			
			if (rs != null && rs.next()) {
				String tempBuff = rs.getString(1);
				if (!tempBuff.equals("")) {
					// Only the text before the first Char255 is used, so "5<Char255>x" gives
					// status 5. A non-numeric token is reported as -1012.
					iStatus = Integer.parseInt(new StringTokenizer(tempBuff,
							JTSConstant.Char255).nextToken().trim());
					outputBuff.append(outputGenerator.writeValueOf("Status",
							String.valueOf(iStatus)));
					if (iStatus < 0) {						
						outputBuff.append(outputGenerator.writeValueOf("Error",
								JTSDBError.getMessage(iStatus)));
					}
				}
			}
			outputBuff.append(outputGenerator
					.closeOutputFile("NGODeleteAddressLists"));
			pstmt.close();
			pstmt = null;

			if (iStatus >= 0)
				con.commit();
			else
				con.rollback();
							
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			iMainCode = -1003;
			// A message is set only for a nonzero vendor code or for SQL state 08S01, so other
			// zero-code failures are raised with a null message.
			if (e.getErrorCode() == 0) {
				if (e.getSQLState().equalsIgnoreCase("08S01")) {
					sMessage = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
				}
			} else {
				sMessage = e.getMessage();	
			}
		} catch (NumberFormatException e) {
			iMainCode = -1012;
		} catch (NullPointerException e) {
			iMainCode = -1001;
			DatabaseTransactionServer.errorlog.debug("", e);
		} catch (Exception e) {
			iMainCode = -1000;
			sMessage = e.toString();
		} catch (Error e) {
			iMainCode = -1000;
			sMessage = e.toString();
		} finally {
			try {
				// Rolling back here undoes uncommitted work on every failure path and leaves an
				// already committed deletion in place. Errors while rolling back or closing are
				// ignored.
				con.rollback();
				if (pstmt != null) {
					pstmt.close();
				pstmt = null;
				}
			} catch (Exception e) {
			}
			if (iMainCode != 0) 
				throw new JTSException(iMainCode, sMessage);
			
			return outputBuff.toString();
		}
	}
}
