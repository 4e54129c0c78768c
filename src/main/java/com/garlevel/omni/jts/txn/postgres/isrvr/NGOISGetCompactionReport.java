/*
 * Runs DBGetCompactionReport for a volume, site, volume block, user and process, and turns its
 * single delimited result string into the reply XML. The first token is a status. On status 0 with
 * a volume block path, the fixed sequence of tokens that follows is written out field by field.
 * One of those tokens names a temporary table, whose rows become ISDoc elements before the table
 * is dropped. The work runs with auto-commit off: it commits on success and rolls back on a
 * nonzero status, an SQLException or any other Exception. The finally block closes both statements
 * and throws JTSException when a catch block has set an error code.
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

/**
 * The following class is used to execute the procedure for
 * NGOISGetCompactionReport
 *
 */

public class NGOISGetCompactionReport extends NGOServerInterface {

	public NGOISGetCompactionReport() {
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
		Statement tmpStmt = null;
		try {
			inObj.getValueOf("CabinetName");
			short volumeIndex = 0;
			short siteId = 0;
			int volBlockId = 0;
			int userId = 0;
			short processId = 0;
			
			volumeIndex = Short.parseShort(inObj.getValueOf("VolumeIndex"));
			siteId = Short.parseShort(inObj.getValueOf("SiteId"));
			volBlockId = Integer.parseInt(inObj.getValueOf("VolBlockId"));
			userId = Integer.parseInt(inObj.getValueOf("UserId"));
			processId = Short.parseShort(inObj.getValueOf("ProcessId"));
			ResultSet rs = null;
			retCode = 0;
			String res = null;
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select DBGetCompactionReport(?,?,?,?,?)");
			pstmt.setShort(1, volumeIndex);
			pstmt.setShort(2, siteId );
			pstmt.setInt(3, volBlockId);
			pstmt.setInt(4, userId);
			pstmt.setShort(5, processId);
			pstmt.execute();
			rs = pstmt.getResultSet();
			// Only the first column of the first row is used, because the procedure packs its
			// whole answer into one string.
			if (rs != null && rs.next())
				res = rs.getString(1);			

			op = new StringBuffer(500);
			op.append(outObj.createOutputFile("NGOISGetCompactionReport"));

			StringTokenizer stk = null;
			String errorCode = null;
			String totalDocs = null;
			String siteAddress = null;
			String portId = null;
			String version = null;
			String oldVolId = null;
			String diskId = null;
			String docHeader = null;
			String volBlockHeader = null;
			String tableName = null;
			String lockByUser = null;
			String processIdRes = null;
			String volBlockPath = null;
		
			if (!res.equals("")) {
				// Fields are split on JTSConstant.Char255. StringTokenizer never returns empty
				// tokens, so two adjacent separators collapse into one and every later field
				// shifts down by one position.
				stk = new StringTokenizer(res,JTSConstant.Char255);
				// A string made only of separators yields no tokens and takes the rollback branch
				// with no Status element.
				if (stk.hasMoreTokens()) {
					errorCode = stk.nextToken();
					int orCode = Integer.parseInt(errorCode.trim());
					op.append(outObj.writeValueOf("Status",String.valueOf(orCode)));					
					if(orCode != 0)  { // error occur						
						op.append(outObj.writeValueOf("Error",JTSDBError.getMessage(orCode)));											
						con.rollback();
					} else if(orCode == 0) {
						if (stk.hasMoreTokens()) {
							volBlockPath = stk.nextToken();

						}
						
						// Without a block path only Status is written, and the transaction is
						// still committed.
						if (volBlockPath != null && !volBlockPath.equals("")) {
							op.append(outObj.writeValueOf("VolBlockPath",
									volBlockPath == null ? "" : volBlockPath.trim()));
							// After the path, the tokens must come in this order: total docs, site
							// address, port, version, old volume id, disk id, doc header, volume
							// block header, table name, lock holder and process id. A missing
							// token makes nextToken throw NoSuchElementException, which ends as
							// code -1000 with a rollback.
							totalDocs = stk.nextToken();
							op.append(outObj.writeValueOf("TotalDocs", totalDocs.trim()));
							siteAddress = stk.nextToken();
							op.append(outObj.writeValueOf("SiteAddress",siteAddress == null ? "" : siteAddress.trim()));
							portId = stk.nextToken();
							op.append(outObj.writeValueOf("PortId", portId.trim()));
							version = stk.nextToken();
							op.append(outObj.writeValueOf("Version", version.trim()));
							oldVolId = stk.nextToken();
							op.append(outObj.writeValueOf("OldVolumeId", oldVolId.trim()));
							diskId = stk.nextToken();
							op.append(outObj.writeValueOf("DiskId", diskId.trim()));
							docHeader = stk.nextToken();
							op.append(outObj.writeValueOf("DocHeader", docHeader.trim()));
							volBlockHeader = stk.nextToken();
							op.append(outObj.writeValueOf("VolBlockHeader", volBlockHeader.trim()));
							// the procedure stores the document list in a temporary table
							tableName = stk.nextToken();									
							tmpStmt = con.createStatement();
							// The table name comes from the procedure's output and is concatenated
							// directly into the query text.
							rs = tmpStmt.executeQuery( " SELECT * FROM " + tableName );							
							if (rs != null)
							{
								// Each row supplies the document index, size and volume block
								// offset by column position.
								while( rs.next() )
								{
									op.append("<ISDoc>\n");
									op.append(outObj.writeValueOf("DocIndex",String.valueOf(rs.getInt(1))));
									op.append(outObj.writeValueOf("DocSize",String.valueOf(rs.getInt(2))));									
									op.append(outObj.writeValueOf("VolBlockOffset",String.valueOf(rs.getInt(3))));									
									op.append("</ISDoc>\n");								
								}
							}
							// The drop runs inside the open transaction, so it becomes permanent
							// only at the commit below and is undone by any rollback.
							tmpStmt.executeUpdate( " DROP TABLE  " + tableName );
							lockByUser = 	stk.nextToken();
							op.append(outObj.writeValueOf("LockByUser", lockByUser.trim()));
							processIdRes = stk.nextToken();
							op.append(outObj.writeValueOf("ProcessId", processIdRes.trim()));
						}
						con.commit();						
					}
				} 
				else {
					con.rollback();
				}
			} 
			op.append(outObj.closeOutputFile("NGOISGetCompactionReport"));

		} // end of try block
		catch (SQLException exp) { // start of catch block

			ErrorLogger.getError(exp);
			retCode = -1003;
			errString = exp.getMessage();
			// If the rollback itself fails, the code becomes -1000, but the message is still taken
			// from the original SQLException.
			try {
				con.rollback();
			} catch (Exception ee) {
				ErrorLogger.getError(ee);
				retCode = -1000;
				errString = exp.toString();
			}
		} // end of catch block
		catch (NumberFormatException nexp) {
			ErrorLogger.getError(nexp);
			retCode = -1012;
		}
		catch (NullPointerException nexp) {
			ErrorLogger.getError(nexp);
			retCode = -1001;
		}
		catch (Exception exp) {
			ErrorLogger.getError(exp);
			retCode = -1000;
			errString = exp.toString();
			try {
				// Unlike the NumberFormatException and NullPointerException paths, this path rolls
				// back before the exception is thrown.
				con.rollback();
			} catch (Exception ee) {
				ErrorLogger.getError(ee);
			}
		} catch (Error ERR) {
			ErrorLogger.getError(ERR);
			retCode = -1000;
			errString = ERR.toString();
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				// Both closes share one try, so an SQLException from closing pstmt skips closing
				// tmpStmt.
				if (tmpStmt != null) {
					tmpStmt.close();
					tmpStmt = null;
				}
			} catch (SQLException sexception) {
			}
			if (retCode != 0) {
				throw new JTSException(retCode, errString);
			}
		}
		return op.toString();
	}
}
