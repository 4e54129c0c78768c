/*
 * Updates a site's address, port and name through the SQLChangeSiteProperty stored procedure.
 * Empty request values are sent as SQL NULLs, and one-character strings are padded with a space.
 * It echoes back the first returned row as XML with the status, an optional Error text, site id,
 * address, port and name. Errors are logged, coded and rethrown as a JTSException after the
 * statement is closed.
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
import java.sql.Types;

public class NGOISChangeSiteProperty extends NGOServerInterface {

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

			objCallable = con.prepareCall("exec SQLChangeSiteProperty ?,?,?,?");

			// SiteId is required and must fit a short; an empty or out-of-range value fails with
			// -1012.
			objCallable.setShort(1, Short.parseShort(objParser
					.getValueOf("SiteId")));

			String wSiteAddress = objParser.getValueOf("SiteAddress");

			// An empty SiteAddress binds a CHAR NULL, and a single character gets a trailing space
			// ("A" is sent as "A "). Longer values pass unchanged.
			if (wSiteAddress.equals(""))
				objCallable.setNull(2, Types.CHAR);
			else if (wSiteAddress.length() != 1)
				objCallable.setString(2, wSiteAddress);
			else
				objCallable.setString(2, wSiteAddress + " ");

			String wPortId = objParser.getValueOf("PortId");

			// An empty PortId binds a SMALLINT NULL. Otherwise it must parse as a short: "8080"
			// binds 8080, and "70000" fails with -1012.
			if (wPortId.equals(""))
				objCallable.setNull(3, Types.SMALLINT);
			else
				objCallable.setShort(3, Short.parseShort(wPortId));

			String wSiteName = objParser.getValueOf("SiteName");

			// SiteName follows the same empty, one-character and longer rules as SiteAddress.
			if (wSiteName.equals(""))
				objCallable.setNull(4, Types.CHAR);
			else if (wSiteName.length() != 1)
				objCallable.setString(4, wSiteName);
			else
				objCallable.setString(4, wSiteName + " ");

			// -------------------------------------
			// EXECUTE THE STORED PROCEDURE
			// -------------------------------------

		     objCallable.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(wCabName));
		    
			// The per-cabinet query timeout set above applies to this execution.
			objCallable.execute();

			ResultSet resultSet = objCallable.getResultSet();

			wdoc = new StringBuffer(500);
			wdoc.append(objGen.createOutputFile("NGOISChangeSiteProperty"));

			// Without a first row, wStatus stays 0 and no Status or Error element is written.
			if (resultSet != null && resultSet.next()) {

				wStatus = resultSet.getInt(1);

				wdoc.append(objGen
						.writeValueOf("Status", String.valueOf(wStatus)));
			}

			if (wStatus != 0)
				wdoc.append(objGen.writeValueOf("Error", JTSDBError
						.getMessage(wStatus)));

			// SiteId and PortId are read as shorts, so a SQL NULL appears as "0".
			wdoc.append(objGen.writeValueOf("SiteId", String
					.valueOf(resultSet.getShort(2))));

			wdoc
					.append(objGen.writeValueOf("SiteAddress", resultSet
							.getString(3)));

			wdoc.append(objGen.writeValueOf("PortId", String
					.valueOf(resultSet.getShort(4))));

			wdoc.append(objGen.writeValueOf("SiteName", resultSet.getString(5)));

			wdoc.append(objGen.closeOutputFile("NGOISChangeSiteProperty"));
		}

		catch (SQLException e) {
			// The code is -1003 for SQL failures, -1001 for a NullPointerException, and -1000 for
			// other throwables; errMsg is left null for the format and null-pointer cases.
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
			// The statement is closed whether or not an error occurred, and a failure to close is
			// ignored.
			try {
				if (objCallable != null) {
					objCallable.close();
					objCallable = null;
				}
			} catch (SQLException ignoreSQLExp) {
			}
			// Raising here replaces the return, so callers never receive a partial reply.
			if (errCode != 0)
				throw new JTSException(errCode, errMsg);
		}

		// Reached only after the try block completed without any recorded error.
		return wdoc.toString();

	}

}
