/*
 * Runs DBGetDeleteVolumeInfo for a volume and converts its single delimited result string into the
 * reply XML. The first token is a status. On status 0, the home site, site address, port and block
 * count follow, and then the name of a temporary table whose rows become ISIdPath elements before
 * the table is dropped. The whole exchange runs in one transaction: it commits on status 0 and
 * rolls back on a nonzero status or an empty token list. On any error code, the finally block
 * closes both statements, rolls back again and throws JTSException.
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
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOISGetDeleteVolumeInfo extends NGOServerInterface {

	public NGOISGetDeleteVolumeInfo() {
	}

	/**
	 * 
	 * @param con database connection
	 * @param inObj parser holding the input XML
	 * @param outObj generator used to build the output XML
	 * @return output XML
	 * @throws JTSException if the request fails
	 */
	public String execute(Connection con, XMLParser inObj, XMLGenerator outObj) throws JTSException {
		int retCode = 0;
		String errString = null;
		StringBuffer op = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmtN = null;
		try {
			inObj.getValueOf("CabinetName");
			short volumeIndex = 0;
			volumeIndex = Short.parseShort(inObj.getValueOf("VolumeIndex"));
			ResultSet rs = null;
			retCode = 0;
			String res = null;
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select DBGetDeleteVolumeInfo(?)");
			pstmt.setShort(1, volumeIndex);
			pstmt.execute();
			rs = pstmt.getResultSet();
			if (rs != null && rs.next())
				res = rs.getString(1);			

			op = new StringBuffer(500);
			op.append(outObj.createOutputFile("NGOISGetDeleteVolumeInfo"));
			StringTokenizer stk = null;
			String errorCode = null;
			String homeSite = null;
			String siteAddress = null;
			String portId = null;
			String noOfBlocks = null;
			String tableName = null;			
			if (!res.equals("")) {
				// StringTokenizer drops empty fields between adjacent separators, so the token
				// positions read below rely on every field being non-empty.
				stk = new StringTokenizer(res,JTSConstant.Char255);
				if (stk.hasMoreTokens()) {
					errorCode = stk.nextToken();
					int orCode = Integer.parseInt(errorCode.trim());
					op.append(outObj.writeValueOf("Status",String.valueOf(orCode)));					
					if(orCode != 0)  { // error occur						
						op.append(outObj.writeValueOf("Error",JTSDBError.getMessage(orCode)));											
						con.rollback();
					} else {
						// If the status is the only token, just Status is written and the
						// transaction is committed.
						if (stk.hasMoreTokens()) {
							homeSite = stk.nextToken();
							if(!homeSite.equals("")) {
							op.append(outObj.writeValueOf("HomeSite",homeSite.trim()));
							// Each of these nextToken calls throws NoSuchElementException when the
							// string ends early, which becomes code -1000.
							siteAddress = stk.nextToken();
							op.append(outObj.writeValueOf("SiteAddress",siteAddress == null ? "" : siteAddress.trim()));
							portId = stk.nextToken();
							op.append(outObj.writeValueOf("PortId", portId.trim()));
							noOfBlocks = stk.nextToken();
							op.append(outObj.writeValueOf("NoOfBlocks", noOfBlocks.trim()));								
							// the procedure stores the block paths in a temporary table
							tableName = stk.nextToken();									
							// The table name comes from the procedure's output and is concatenated
							// directly into the query text. The statement is kept in pstmtN so
							// that the finally block closes it.
							pstmtN =con.prepareStatement( " SELECT * FROM " + tableName );
							rs = pstmtN.executeQuery();							
							if (rs != null)
							{
								while( rs.next() )
								{
									op.append("<ISIdPath>\n");
									op.append(outObj.writeValueOf("Id",String.valueOf(rs.getInt(1))));
									// A null path is written as an empty string instead of causing
									// a NullPointerException.
									String tempToken = rs.getString(2);
									op.append(outObj.writeValueOf("Path",tempToken == null ? "" : tempToken.trim()));									
									op.append("</ISIdPath>\n");								
								}
							}
							Statement dropStatement = con.createStatement();
							// The drop statement is closed in its own finally block, so it is
							// released even when the drop fails. An SQLException from the drop is
							// reported as -1003.
							try {
								dropStatement.execute("drop table " + tableName);
							} finally {
								dropStatement.close();
							}
						}
						}
						// This commit also makes the drop of the temporary table permanent.
						con.commit();						
					}
				} 
				else {
					con.rollback();
				}
			} 
			op.append(outObj.closeOutputFile("NGOISGetDeleteVolumeInfo"));

		} 
		catch (SQLException exp) { // start of catch block

			ErrorLogger.getError(exp);
			retCode = -1003;
			errString = exp.getMessage();
			try {
				con.rollback();
			} catch (Exception ee) {
				ErrorLogger.getError(ee);
				retCode = -1000;
				errString = exp.toString();
			}
		} // end of catch block
		catch (NumberFormatException nexp) {
			retCode = -1012;
		}
		catch (NullPointerException nexp) {
			retCode = -1001;
		}
		catch (Exception exp) {
			retCode = -1000;
			errString = exp.toString();
		} catch (Error ERR) {
			retCode = -1000;
			errString = ERR.toString();
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (pstmtN != null) {
					pstmtN.close();
					pstmtN = null;
				}
			} catch (SQLException sexception) {
			}
			// This rollback also covers the -1012, -1001 and -1000 paths, whose catch blocks do
			// not roll back themselves.
			if (retCode != 0) {
				try {
					con.rollback();
				} catch (Exception ee) {
					ErrorLogger.getError(ee);
				}
				throw new JTSException(retCode, errString);
			}
		}
		return op.toString();
	}
}
