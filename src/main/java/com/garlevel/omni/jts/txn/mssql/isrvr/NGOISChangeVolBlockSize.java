/*
 * Sets a new block size for a volume through the SQLChangeVolBlockSize stored procedure, with an
 * optional compare flag and a per-cabinet query timeout. It writes the first returned row as XML:
 * status, an Error text for a non-zero status, block id, block path, old block size, home site,
 * site address and port. Any failure is logged, converted to a numeric code and rethrown as a
 * JTSException after the statement is closed.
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

public class NGOISChangeVolBlockSize extends NGOServerInterface {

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

			objCallable = con.prepareCall("exec SQLChangeVolBlockSize ?,?,?");

			// VolumeIndex and NewVolumeBlockSize must both fit a short; for instance "512" binds
			// 512, and "40000" fails with -1012.
			objCallable.setShort(1, Short.parseShort(objParser
					.getValueOf("VolumeIndex")));

			objCallable.setShort(2, Short.parseShort(objParser
					.getValueOf("NewVolumeBlockSize")));

			// CompareFlag is optional: an empty value sends 1. Otherwise it must parse as an int,
			// so "0" sends 0 and "yes" fails with -1012.
			String wCompareFlag = objParser.getValueOf("CompareFlag");

			objCallable.setInt(3, (wCompareFlag.equals("") ? 1 : Integer
					.parseInt(wCompareFlag)));

			// -------------------------------------
			// EXECUTE THE STORED PROCEDURE
			// -------------------------------------

			
		       objCallable.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(wCabName));
		      
			// The timeout set just before applies to this call.
			objCallable.execute();

			ResultSet resultSet = objCallable.getResultSet();

			wdoc = new StringBuffer(500);
			wdoc.append(objGen.createOutputFile("NGOISChangeVolBlockSize"));

			// If the procedure returns no row, wStatus stays 0 and the Status and Error elements
			// are left out.
			if (resultSet != null && resultSet.next()) {

				wStatus = resultSet.getInt(1);

				wdoc.append(objGen
						.writeValueOf("Status", String.valueOf(wStatus)));
			}

			if (wStatus != 0)
				wdoc.append(objGen.writeValueOf("Error", JTSDBError
						.getMessage(wStatus)));

			// Columns 2 to 7 come from the same first row. The string columns turn a SQL NULL into
			// an empty element through wasNull, checked right after each read.
			wdoc.append(objGen.writeValueOf("VolBlockId", String
					.valueOf(resultSet.getInt(2))));

			String wVolBlockPath = resultSet.getString(3);

			wdoc.append(objGen.writeValueOf("VolBlockPath", resultSet
					.wasNull() ? "" : wVolBlockPath.trim()));

			// The block size before the change comes back as a short; a SQL NULL reads as 0.
			wdoc.append(objGen.writeValueOf("OldVolBlockSize", String
					.valueOf(resultSet.getShort(4))));

			wdoc.append(objGen.writeValueOf("HomeSite", String
					.valueOf(resultSet.getShort(5))));

			String wSiteAddress = resultSet.getString(6);

			wdoc.append(objGen.writeValueOf("SiteAddress", resultSet
					.wasNull() ? "" : wSiteAddress.trim()));

			wdoc.append(objGen.writeValueOf("PortId", String
					.valueOf(resultSet.getShort(7))));

			wdoc.append(objGen.closeOutputFile("NGOISChangeVolBlockSize"));
		}

		catch (SQLException e) {
			// The code is -1003 with the driver message for SQL errors, -1001 for a
			// NullPointerException, and -1000 with the throwable text otherwise.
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
			// The statement is released on every path, and close errors are swallowed so they keep
			// the recorded code intact.
			try {
				if (objCallable != null) {
					objCallable.close();
					objCallable = null;
				}
			} catch (SQLException ignoreSQLExp) {
			}
			// A non-zero code turns into a JTSException here, which skips the return.
			if (errCode != 0)
				throw new JTSException(errCode, errMsg);
		}

		// Only reached on success, with the reply fully built and closed.
		return wdoc.toString();

	}

}
