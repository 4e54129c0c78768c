/*
 * Reads the details of one volume block for a move by calling the database function
 * DBGetMoveVolBlockInfo with five numbers parsed from the request XML, and writes them as an
 * output document. The function returns one string whose Char255-separated tokens are a status
 * and, when the status is 0, nine block fields in a fixed order. Auto-commit is switched off so
 * that the call's work is committed on status 0 and rolled back on any other status. Any failure
 * becomes a JTSException thrown from the finally block, and that throw replaces the normal return.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGOISGetMoveVolBlockInfo extends NGOServerInterface {
	public String execute(Connection con, XMLParser p_objXMLParser,
			XMLGenerator p_objXMLGenerator) throws JTSException {
		String function = "Select DBGetMoveVolBlockInfo(?,?,?,?,?)";
		String sStrBuff = null;
		int mainCode = 0;
		String subCode = null;
		StringBuffer sbfOutputXML = null;
		PreparedStatement Stmt = null;
		ResultSet rs = null;
		try {
			p_objXMLParser.getValueOf("CabinetName");
			// Short.parseShort throws NumberFormatException on a missing or non-numeric value, or
			// on one outside -32768..32767, and that ends the request as -1012.
			short volId = Short.parseShort(p_objXMLParser
					.getValueOf("VolumeIndex"));
			short sClientSite = Short.parseShort(p_objXMLParser
					.getValueOf("ClientSite"));
			int nVolBlockId = Integer.parseInt(p_objXMLParser
					.getValueOf("VolBlockId"));
			int nUserId = Integer
					.parseInt(p_objXMLParser.getValueOf("UserId"));
			short sProcessId = Short.parseShort(p_objXMLParser
					.getValueOf("ProcessId"));
			String opt = null;
			con.setAutoCommit(false);
			Stmt = con.prepareStatement(function);
			Stmt.setShort(1, volId);
			Stmt.setShort(2, sClientSite);
			Stmt.setInt(3, nVolBlockId);
			Stmt.setInt(4, nUserId);
			Stmt.setShort(5, sProcessId);
			Stmt.execute();
			rs = Stmt.getResultSet();
			// With no row, opt stays null, so the equals test below throws NullPointerException
			// and the request ends as -1001.
			if (rs != null && rs.next()) {
				opt = rs.getString(1);
			}
			sbfOutputXML = new StringBuffer(500);
			sStrBuff = p_objXMLGenerator
					.createOutputFile("NGOISGetMoveVolBlockInfo");
			sbfOutputXML.append(sStrBuff);
			int status = 0;
			// An empty result writes no Status and neither commits nor rolls back; the document is
			// only opened and closed.
			if (!opt.equals("")) {
				// result is a Char255-separated list: status followed by the block details
				StringTokenizer stTokenizer = new StringTokenizer(opt,
						JTSConstant.Char255);
				if (stTokenizer.hasMoreTokens()) {
					status = Integer.parseInt(stTokenizer.nextToken().trim());
					sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
							"Status", String.valueOf(status)));
					if (status == 0) {
						if (stTokenizer.hasMoreTokens()) {
							// The nine tokens are read in the order the function emits them; if
							// fewer are present, nextToken throws NoSuchElementException, which
							// the generic handler reports as -1000.
							sbfOutputXML.append(p_objXMLGenerator
									.writeValueOf("OldVolumeBlockPath",
											stTokenizer.nextToken().trim()));
							sbfOutputXML.append(p_objXMLGenerator
									.writeValueOf("SiteAddress",
											stTokenizer.nextToken().trim()));
							sbfOutputXML.append(p_objXMLGenerator
									.writeValueOf("PortId",
											stTokenizer.nextToken().trim()));
							sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
									"Version", stTokenizer.nextToken().trim()));
							sbfOutputXML
									.append(p_objXMLGenerator.writeValueOf(
											"VolBlockHeader",
											stTokenizer.nextToken().trim()));
							sbfOutputXML.append(p_objXMLGenerator
									.writeValueOf("DiskId",
											stTokenizer.nextToken().trim()));
							sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
									"OldVolumeId", stTokenizer.nextToken()
											.trim()));
							sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
									"LockByUser", stTokenizer.nextToken()
											.trim()));
							sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
									"ProcessId", stTokenizer.nextToken().trim()));
						}
						// Status 0 commits even when no detail tokens follow.
						con.commit();
					} else {
						sbfOutputXML.append(p_objXMLGenerator.writeValueOf(
								"Error", JTSDBError.getMessage(status)));
						con.rollback();
					}
				} else {
					con.rollback();
				}
			}
			sbfOutputXML.append(p_objXMLGenerator
					.closeOutputFile("NGOISGetMoveVolBlockInfo"));
		} catch (SQLException se) {
			// -1003 carries the driver message; if the rollback also fails, the code becomes -1000
			// with the full exception text.
			mainCode = -1003;
			subCode = se.getMessage();
			try {
				con.rollback();
			} catch (Exception e) {
				ErrorLogger.getError(e);
				mainCode = -1000;
				subCode = se.toString();
			}
		} catch (NumberFormatException e) {
			ErrorLogger.getError(e);
			mainCode = -1012;
		} catch (NullPointerException ne) {
			mainCode = -1001;
		} catch (Exception ge) {
			mainCode = -1000;
			subCode = ge.toString();
		} catch (Error er) {
			mainCode = -1000;
			subCode = er.toString();
		} finally {
			if (Stmt != null) {
				try {
					Stmt.close();
				} catch (SQLException se) {
				}
			}
			// Because of this throw, the return below is reached only when every step succeeded.
			if (mainCode != 0)
				throw new JTSException(mainCode, subCode);
		}
		return sbfOutputXML.toString();
	}
}
