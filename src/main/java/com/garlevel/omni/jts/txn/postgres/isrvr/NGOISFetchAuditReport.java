/*
 * Runs the DBFetchAuditReport database procedure for a volume, client site and optional date
 * range, and builds the reply XML from what it returns. The procedure returns a cursor name.
 * Fetching that cursor gives a status code and a second cursor name, and on status 0 the second
 * cursor's rows become one Fragment element each, followed by a count. The work runs in one
 * transaction that is committed on status 0 and rolled back otherwise. Any exception is mapped to
 * a negative code, and the finally block then closes the statements, rolls back and throws
 * JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOISFetchAuditReport extends NGOServerInterface {

	public NGOISFetchAuditReport() {
	}

	@Override
	public String execute(Connection con, XMLParser inObj, XMLGenerator outObj)
			throws JTSException {
		PreparedStatement pst = null;
		int retCode = 0;
		String errString = null;
		StringBuffer op = null;
		ResultSet rsCursor1 = null;
		ResultSet rsCursor2 = null;
		Statement stmtCursor = null;
		try {
			inObj.getValueOf("CabinetName");
			// Auto-commit is turned off because PostgreSQL refcursors exist only until the
			// transaction ends, so both FETCH statements must run inside the same transaction as
			// the procedure call.
			con.setAutoCommit(false);
			pst = con.prepareStatement("Select DBFetchAuditReport (?,?,?,?)");
			// A non-numeric or out-of-range value such as "40000" makes parseShort throw
			// NumberFormatException, which becomes code -1012.
			pst.setShort(1, Short.parseShort(inObj.getValueOf("VolumeIndex")));
			pst.setShort(2, Short.parseShort(inObj.getValueOf("ClientSite")));
			String startDate = inObj.getValueOf("StartDate");
			// An empty StartDate or EndDate is sent as SQL NULL of type CHAR instead
			// of an empty string.
			if (startDate.equals(""))
				pst.setNull(3, Types.CHAR);
			else
				pst.setString(3, startDate);
			String endDate = inObj.getValueOf("EndDate");
			if (endDate.equals(""))
				pst.setNull(4, Types.CHAR);
			else
				pst.setString(4, endDate);
			pst.execute();
			op = new StringBuffer(500);
			op.append(outObj.createOutputFile("NGOISFetchAuditReport"));
			int retCode1 = 0;
			int count = 0;
			rsCursor1 = pst.getResultSet();
			// If the call returns no row, no Status element is written, retCode1 stays 0, and the
			// transaction is committed with only the wrapper in the output.
			if (rsCursor1 != null && rsCursor1.next()) {
				stmtCursor = con.createStatement();
				// the procedure returns a refcursor holding the status and a second refcursor
				rsCursor2 = stmtCursor.executeQuery("FETCH ALL IN  \""
						+ rsCursor1.getString(1).trim() + "\"");
				// The first fetched row holds the status in column 1 and the name of the fragment
				// cursor in column 2.
				rsCursor2.next();
				retCode1 = Integer.parseInt(rsCursor2.getString(1).trim());
				op.append(outObj.writeValueOf("Status",
						String.valueOf(retCode1)));
				if (retCode1 != 0) {
					op.append(outObj.writeValueOf("Error",
							JTSDBError.getMessage(retCode1)));
				} else {
					// The cursor name is read from rsCursor2 while the argument is built, before
					// the query runs. This matters because re-executing stmtCursor closes its
					// earlier result set under JDBC rules.
					ResultSet rsFragments = stmtCursor.executeQuery("FETCH ALL IN  \""
							+ rsCursor2.getString(2).trim() + "\"");

					// The columns are read by position: volume id, site id, available blocks, free
					// space, compacted blocks and freed space. Three rows produce three Fragment
					// elements and countFragment 3, and no rows gives countFragment 0.
					while (rsFragments.next()) {
						op.append("<Fragment>\n");
						op.append(outObj.writeValueOf("VolumeId",
								String.valueOf(rsFragments.getShort(1))));
						op.append(outObj.writeValueOf("SiteId",
								String.valueOf(rsFragments.getShort(2))));
						op.append(outObj.writeValueOf("AvBlocks",
								String.valueOf(rsFragments.getInt(3))));
						op.append(outObj.writeValueOf("FreeSpace",
								rsFragments.getString(4)));
						op.append(outObj.writeValueOf("CompBlocks",
								String.valueOf(rsFragments.getInt(5))));
						op.append(outObj.writeValueOf("FreedSpace",
								rsFragments.getString(6)));
						op.append("</Fragment>\n");
						count++;
					}
					op.append(outObj.writeValueOf("countFragment",
							String.valueOf(count)));
					rsFragments.close();
				}
				if (stmtCursor != null) {
					stmtCursor.close();
					// Nulling the statement stops the finally block from closing it a second time.
					stmtCursor = null;
				}
				rsCursor2.close();
				rsCursor2 = null;
			}
			op.append("\n");
			op.append(outObj
					.closeOutputFile("NGOISFetchAuditReport"));
			// The database status alone decides the outcome: 0 commits, and any other value, for
			// example -5, rolls back after the Error element has been written.
			if (retCode1 == 0)
				con.commit();
			else
				con.rollback();
			if (rsCursor1 != null) {
				rsCursor1.close();
				rsCursor1 = null;
			}
		} catch (SQLException exp) {
			ErrorLogger.getError(exp);
			retCode = -1003;
			errString = exp.getMessage();
		} catch (NumberFormatException nexp) {
			ErrorLogger.getError(nexp);
			retCode = -1012;
		} catch (NullPointerException nexp) {
			ErrorLogger.getError(nexp);
			retCode = -1001;
		} catch (Exception exp) {
			ErrorLogger.getError(exp);
			retCode = -1000;
			errString = exp.toString();
		} catch (Error ERR) {
			ErrorLogger.getError(ERR);
			retCode = -1000;
			errString = ERR.toString();
		} finally {
			try {
				if (pst != null) {
					pst.close();
					pst = null;
				}
			} catch (SQLException sexception) {
			}
			try {
				if (stmtCursor != null) {
					stmtCursor.close();
					stmtCursor = null;
				}
			} catch (SQLException sexception) {
			}

			// retCode is nonzero only when a catch block ran. For -1012 and -1001, errString stays
			// null, so the exception carries only the code.
			if (retCode != 0) {
				try {
					con.rollback();
				} catch (SQLException sexception) {
				}
				throw new JTSException(retCode, errString);
			}
		}
		return op.toString();
	}
}
