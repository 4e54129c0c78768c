/*
 * Reads the cabinet name, volume index, site id and new block path from the request, and passes
 * the last three to the SQLChangeDefVolumePathExt stored procedure. It builds an XML reply from
 * the first row the procedure returns, framed by NGOISChangeDefVolumePathExt output tags. The
 * reply holds the status, an Error text when the status is non-zero, and the volume's block path,
 * name, block size, replicate type, new block id, site address, port and home site. Any throwable
 * is logged and mapped to a numeric code, and it is rethrown as a JTSException after the statement
 * is closed.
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

public class NGOISChangeDefVolumePathExt extends NGOServerInterface {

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

			objCallable = con.prepareCall("exec SQLChangeDefVolumePathExt ?,?,?");

			// VolumeIndex and SiteId must fit a short (-32768 to 32767). A value such as "40000"
			// or "" makes parseShort throw NumberFormatException, which ends as code -1012.
			objCallable.setShort(1, Short.parseShort(objParser
					.getValueOf("VolumeIndex")));

			objCallable.setShort(2, Short.parseShort(objParser
					.getValueOf("SiteId")));

			objCallable.setString(3, objParser.getValueOf("NewBlockPath"));

			// -------------------------------------
			// EXECUTE THE STORED PROCEDURE
			// -------------------------------------

		     objCallable.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(wCabName));
		    
			// The statement runs with the query timeout looked up for this cabinet, set just
			// above.
			objCallable.execute();

			ResultSet resultSet = objCallable.getResultSet();

			wdoc = new StringBuffer(500);
			wdoc.append(objGen.createOutputFile("NGOISChangeDefVolumePathExt"));

			// If no row comes back, wStatus stays 0, so neither a Status nor an Error element is
			// written.
			if (resultSet != null && resultSet.next()) {

				wStatus = resultSet.getInt(1);

				wdoc.append(objGen.writeValueOf("Status", String.valueOf(wStatus)));
			}

			if (wStatus != 0)
				wdoc.append(objGen.writeValueOf("Error", JTSDBError.getMessage(wStatus)));

			// Columns 2 to 9 are read from the same first row. For string columns, wasNull is
			// checked right after each getString, so a SQL NULL becomes an empty element and
			// non-null text is trimmed.
			String wVolBlockPath = resultSet.getString(2);

			wdoc.append(objGen.writeValueOf("VolBlockPath",
					resultSet.wasNull() ? "" : wVolBlockPath.trim()));

			String wVolumeName = resultSet.getString(3);

			wdoc.append(objGen.writeValueOf("VolumeName",
					resultSet.wasNull() ? "" : wVolumeName.trim()));

			// getShort and getInt return 0 for a SQL NULL, so numeric fields then read "0" rather
			// than empty.
			wdoc.append(objGen.writeValueOf("VolBlockSize", String.valueOf(resultSet.getShort(4))));

			String wReplicateType = resultSet.getString(5);

			wdoc.append(objGen.writeValueOf("ReplicateType",resultSet.wasNull() ? "" : wReplicateType.trim()));

			wdoc.append(objGen.writeValueOf("NewBlockId", String.valueOf(resultSet.getInt(6))));

			String wSiteAdd = resultSet.getString(7);
			wdoc.append(objGen.writeValueOf("SiteAdd",resultSet.wasNull() ? "" : wSiteAdd.trim()));

			wdoc.append(objGen.writeValueOf("PortId", String.valueOf(resultSet.getShort(8))));

			wdoc.append(objGen.writeValueOf("HomeSite", String.valueOf(resultSet.getShort(9))));

			
			wdoc.append(objGen.closeOutputFile("NGOISChangeDefVolumePathExt"));
		}

		catch (SQLException e) {
			// Each handler logs the throwable and records a code: -1003 with the driver message
			// for SQL errors, -1001 for a NullPointerException, and -1000 with the throwable text
			// for anything else.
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
			// The statement is closed before the error check, so it is released on both the
			// success and failure paths. A failure while closing is ignored and does not change
			// errCode.
			try {
				if (objCallable != null) {
					objCallable.close();
					objCallable = null;
				}
			} catch (SQLException ignoreSQLExp) {
				
			}
			
			// Throwing here replaces the normal return. Callers get either the full reply or a
			// JTSException; its errMsg is null for format and null-pointer errors.
			if (errCode != 0)
				throw new JTSException(errCode, errMsg);
			
		}

		

		// Reached only when errCode is 0, that is, when the try block ran to the end and wdoc
		// holds the closed reply.
		return wdoc.toString();
	}

}
