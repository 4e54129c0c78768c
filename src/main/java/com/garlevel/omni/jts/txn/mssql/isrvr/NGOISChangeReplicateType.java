/*
 * Sends a volume index and a new replicate type to the SQLChangeReplicateType stored procedure,
 * with a query timeout chosen by cabinet name. It turns the first returned row into an XML reply:
 * status, an Error text when the status is non-zero, block id, block path, the old replicate type,
 * home site, site address and port. Failures are logged, given a numeric code, and rethrown as a
 * JTSException once the statement is closed.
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

public class NGOISChangeReplicateType extends NGOServerInterface {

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

			objCallable = con.prepareCall("exec SQLChangeReplicateType ?,?");

			// VolumeIndex must parse as a short; for example "7" binds 7, while "abc" or "99999"
			// fails with code -1012.
			objCallable.setShort(1, Short.parseShort(objParser
					.getValueOf("VolumeIndex")));

			// The new type is trimmed before binding, so surrounding spaces never reach the
			// procedure.
			objCallable.setString(2, objParser.getValueOf("NewReplicateType")
					.trim());

			// -------------------------------------
			// EXECUTE THE STORED PROCEDURE
			// -------------------------------------

		     objCallable.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(wCabName));
		    
			 objCallable.execute();

			ResultSet resultSet = objCallable.getResultSet();

			wdoc = new StringBuffer(500);
			wdoc.append(objGen.createOutputFile("NGOISChangeReplicateType"));

			// wStatus keeps 0 when the result set is null or empty, and then no Error element is
			// added.
			if (resultSet != null && resultSet.next()) {

				wStatus = resultSet.getInt(1);

				wdoc.append(objGen
						.writeValueOf("Status", String.valueOf(wStatus)));
			}

			if (wStatus != 0)
				wdoc.append(objGen.writeValueOf("Error", JTSDBError
						.getMessage(wStatus)));

			// In this procedure's row, block id is column 2 and path is column 3, so any index
			// change must follow its select list.
			wdoc.append(objGen.writeValueOf("VolBlockId", String
					.valueOf(resultSet.getInt(2))));

			String wVolBlockPath = resultSet.getString(3);

			// wasNull refers to the getString just before it, so each read must stay directly
			// ahead of its check.
			wdoc.append(objGen.writeValueOf("VolBlockPath", resultSet
					.wasNull() ? "" : wVolBlockPath.trim()));

			String wOldReplicateType = resultSet.getString(4);

			wdoc.append(objGen.writeValueOf("OldReplicateType", resultSet
					.wasNull() ? "" : wOldReplicateType.trim()));

			// HomeSite and PortId come back as shorts; a SQL NULL reads as 0.
			wdoc.append(objGen.writeValueOf("HomeSite", String
					.valueOf(resultSet.getShort(5))));

			String wSiteAddress = resultSet.getString(6);

			wdoc.append(objGen.writeValueOf("SiteAddress", resultSet
					.wasNull() ? "" : wSiteAddress.trim()));

			wdoc.append(objGen.writeValueOf("PortId", String
					.valueOf(resultSet.getShort(7))));

			wdoc.append(objGen.closeOutputFile("NGOISChangeReplicateType"));
		}

		catch (SQLException e) {
			// SQL errors map to -1003 with the driver message, NullPointerException maps to -1001,
			// and any other throwable maps to -1000 with its text.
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
			// A close failure is swallowed, so it cannot replace the code recorded above.
			try {
				if (objCallable != null) {
					objCallable.close();
					objCallable = null;
				}
			} catch (SQLException ignoreSQLExp) {
			}
			// When an error was recorded, this throw ends the method and the return below is
			// skipped.
			if (errCode != 0)
				throw new JTSException(errCode, errMsg);
		}

		// Only reached on success, when wdoc has been filled and closed.
		return wdoc.toString();

	}

}
