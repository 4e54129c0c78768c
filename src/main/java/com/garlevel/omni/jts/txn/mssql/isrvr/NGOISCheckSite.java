/*
 * Looks up a site by id through the SQLCheckSite stored procedure, using a query timeout picked by
 * cabinet name. It returns XML with the status, an Error text for a non-zero status, and the
 * site's address and port from the first row. Failures are logged, coded and rethrown as a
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

public class NGOISCheckSite extends NGOServerInterface {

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

			objCallable = con.prepareCall("exec SQLCheckSite ?");

			// SiteId must fit a short; "", "abc" or "50000" fails with code -1012.
			objCallable.setShort(1, Short.parseShort(objParser
					.getValueOf("SiteId")));

			// -------------------------------------
			// EXECUTE THE STORED PROCEDURE
			// -------------------------------------

		     objCallable.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(wCabName));
		   
			 // The statement runs under the cabinet-specific timeout set just above.
			 objCallable.execute();

			ResultSet resultSet = objCallable.getResultSet();

			wdoc = new StringBuffer(500);
			wdoc.append(objGen.createOutputFile("NGOISCheckSite"));

			// When no row is returned, wStatus stays 0, so no Status or Error element appears.
			if (resultSet != null && resultSet.next()) {

				wStatus = resultSet.getInt(1);

				wdoc.append(objGen
						.writeValueOf("Status", String.valueOf(wStatus)));
			}

			if (wStatus != 0)
				wdoc.append(objGen.writeValueOf("Error", JTSDBError
						.getMessage(wStatus)));

				// Address and port are columns 2 and 3 of the status row. A NULL address becomes
				// an empty element, and a NULL port reads as 0.
				String wSiteAddress = resultSet.getString(2);
				
				wdoc.append(objGen.writeValueOf("SiteAddress", resultSet.wasNull() ? "" : wSiteAddress.trim()));
				
				wdoc.append(objGen.writeValueOf("PortId", String
							.valueOf(resultSet.getShort(3))));

			wdoc.append(objGen.closeOutputFile("NGOISCheckSite"));
		}

		catch (SQLException e) {
			// SQL errors give -1003 with the driver message, a NullPointerException gives -1001,
			// and other throwables give -1000 with their text.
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
			// Closing comes before the error check so the statement is freed on both paths; a
			// close failure is ignored.
			try {
				if (objCallable != null) {
					objCallable.close();
					objCallable = null;
				}
			} catch (SQLException ignoreSQLExp) {
			}
			// This throw replaces the return whenever a code was recorded.
			if (errCode != 0)
				throw new JTSException(errCode, errMsg);
		}

		// Reached only when the try block finished, so wdoc is complete.
		return wdoc.toString();

	}

}
