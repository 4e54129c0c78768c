/*
 * Passes a volume index, site id, block index, user id and process id to the SQLCompactVolumeBlock
 * stored procedure, with a per-cabinet query timeout. The first returned row becomes XML with the
 * status, an Error text for a non-zero status, and the LockByUser and ProcessId values. Errors are
 * logged, mapped to a code and rethrown as a JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISCompactVolumeBlock extends NGOServerInterface {

	public String execute(Connection con, XMLParser objParser,
			XMLGenerator objGen) throws JTSException {

		CallableStatement objCallable = null;

		int errCode = 0;
		String errMsg = null;

		StringBuffer wdoc = null;

		try {

			String wCabName = null;
			int wStatus = 0;

			// -------------------------------------
			// GET THE DATA FROM THE PARSER
			// -------------------------------------

			wCabName = objParser.getValueOf("CabinetName");

			// -------------------------------------
			// PREPARE THE STATEMENT
			// -------------------------------------

			objCallable = con.prepareCall("exec SQLCompactVolumeBlock ?,?,?,?,?");

			// The five inputs are bound in this order. VolumeIndex, SiteId and ProcessId must fit
			// a short, and VolBlockIndex and UserId must fit an int (-2147483648 to 2147483647);
			// anything else, including "", fails with -1012.
			objCallable.setShort(1, Short.parseShort(objParser
					.getValueOf("VolumeIndex")));

			objCallable.setShort(2, Short.parseShort(objParser
					.getValueOf("SiteId")));

			objCallable.setInt(3, Integer.parseInt(objParser
					.getValueOf("VolBlockIndex")));

			objCallable.setInt(4, Integer.parseInt(objParser
					.getValueOf("UserId")));

			objCallable.setShort(5, Short.parseShort(objParser
					.getValueOf("ProcessId")));

			// -------------------------------------
			// EXECUTE THE STORED PROCEDURE
			// -------------------------------------

		       objCallable.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(wCabName));
		      
			// The statement runs with the cabinet's query timeout, set just above.
			objCallable.execute();

			ResultSet resultSet = objCallable.getResultSet();

			wdoc = new StringBuffer(500);
			wdoc.append(objGen.createOutputFile("NGOISCompactVolumeBlock"));

			// wStatus remains 0 if no row comes back, and the Error element is then skipped.
			if (resultSet != null && resultSet.next()) {

				wStatus = resultSet.getInt(1);

				wdoc.append(objGen
						.writeValueOf("Status", String.valueOf(wStatus)));
			}

			if (wStatus != 0)
				wdoc.append(objGen.writeValueOf("Error", JTSDBError
						.getMessage(wStatus)));

			// LockByUser and ProcessId are read from the same row as the status; getInt and
			// getShort turn a SQL NULL into 0.
			wdoc.append(objGen.writeValueOf("LockByUser", String
					.valueOf(resultSet.getInt(2))));

			wdoc.append(objGen.writeValueOf("ProcessId", String
					.valueOf(resultSet.getShort(3))));

			wdoc.append(objGen.closeOutputFile("NGOISCompactVolumeBlock"));
		}

		catch (SQLException e) {
			// The code is -1003 with the driver message for SQL errors, -1001 for a
			// NullPointerException, and -1000 with the throwable text for anything else.
			ErrorLogger.getError(e);
			errCode = -1003;
			errMsg = e.getMessage();
		} catch (NumberFormatException e) {
			ErrorLogger.getError(e);
			errCode = -1012; // -Format Error Code
		} catch (NullPointerException e) {
			ErrorLogger.getError(e);
			errCode = -1001;
		} catch (Exception e) {
			ErrorLogger.getError(e);
			errCode = -1000;
			errMsg = e.toString();
		} catch (Error e) {
			ErrorLogger.getError(e);
			errCode = -1000;
			errMsg = e.toString();
		} finally {
			// The statement is closed on every path, and an exception from close is dropped.
			try {
				if (objCallable != null) {
					objCallable.close();
					objCallable = null;
				}
			} catch (SQLException ignoreSQLExp) {
			}
			// A recorded code raises a JTSException here, so the return is skipped.
			if (errCode != 0)
				throw new JTSException(errCode, errMsg);
		}

		// Reached only on success, returning the full XML reply.
		return wdoc.toString();

	}

}
