/*
 * Reads, inserts or updates the web address and port stored for a site in ISSiteMap, as chosen by
 * the WebProcessid input. It first counts the site in ISSite. If the site is absent,
 * ISOraGenPkg.DBISError turns the Site_Not_Found key into a code, which becomes a nonzero Status
 * with a null address and a port of -1. Otherwise process 1 inserts a row, process 2 reads the
 * stored row, and any other value updates it. All statements are closed in the finally block
 * before any error is rethrown as JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOISWebProcessForSite extends NGOServerInterface {

	public String execute(Connection con, XMLParser ip, XMLGenerator op)
			throws JTSException {
		
		int errorCode = 0;
		String errorMsg = null;
		StringBuffer outputBuffer  = null;
		CallableStatement cstmt = null;
		Statement stmt_select   = null;
		PreparedStatement stmt_update	= null;
		ResultSet result_set	= null;
		
		try {
			short siteId;
			short processId;
			int webPort;
			int retCode			= 0;
			String webAddress	= null;
			
			String cabinetName = ip.getValueOf("CabinetName");
			
			// All four inputs are parsed before any database work, so a bad number fails with code
			// -1012 without touching the tables.
			siteId = Short.parseShort(ip.getValueOf("Siteid"));
			webAddress = ip.getValueOf("WebAddress");
			webPort = Integer.parseInt(ip.getValueOf("WebPort"));
			processId = Short.parseShort(ip.getValueOf("WebProcessid"));

			stmt_select = con.createStatement();
	        stmt_select.setQueryTimeout(
	        		ServerProperty.getReference().getQueryTimeout(cabinetName));
			
			// siteId is a parsed short, so only its numeric text is joined into the query.
			result_set = stmt_select.executeQuery("Select count(*) From ISSite " +
			"Where SiteId = " + siteId);
			
			outputBuffer = new StringBuffer(500);
			outputBuffer.append(op.createOutputFile("NGOISWebProcessForSite"));
			
			// count(*) returns one row; a count of 0 means the site is unknown, while any positive
			// count leaves retCode at 0.
			if(result_set != null && result_set.next() && 
			result_set.getShort(1) == 0) {
			    cstmt = con.prepareCall("{call ISOraGenPkg.DBISError(?,?)}");
			    cstmt.setString(1,
				                         "Site_Not_Found");
				cstmt.registerOutParameter
                (2,java.sql.Types.INTEGER);
				cstmt.setQueryTimeout(
						ServerProperty.getReference().getQueryTimeout(cabinetName));
			    cstmt.execute();
				retCode = cstmt.getInt(2);
			}
			
			outputBuffer.append(op.writeValueOf("Status", String.valueOf(retCode)));
			if (retCode != 0) 
			{
				outputBuffer.append(op.writeValueOf("Error", JTSDBError
						.getMessage(retCode)));
				// On the not-found path, WebPort is reported as -1, WebAddress as null, and
				// ISSiteMap is not changed.
				outputBuffer.append(op.writeValueOf("WebAddress", null));
				outputBuffer.append(op.writeValueOf("WebPort", "-1"));
			}
			else if(processId == 1) {
				// The insert gives no column list, so the three values are bound by position (site
				// id, address, port) to the table's column order.
				stmt_update = con.prepareStatement("Insert into ISSiteMap "+
				                 "values (?,?,?)");
				stmt_update.setShort(1,siteId);
				stmt_update.setString(2,
									  webAddress);
				stmt_update.setInt(3,webPort);
				stmt_update.setQueryTimeout(
						ServerProperty.getReference().getQueryTimeout(cabinetName));
				stmt_update.execute();
				outputBuffer.append(op.writeValueOf("WebAddress", webAddress));
				outputBuffer.append(op.writeValueOf("WebPort", String.valueOf(webPort)));
			}
			else if(processId == 2) {
				// The first statement is closed before it is reused; under JDBC this also closes
				// the count result set it held.
				stmt_select.close();
				stmt_select = con.createStatement();
		        stmt_select.setQueryTimeout(
		        		ServerProperty.getReference().getQueryTimeout(cabinetName));
				result_set = stmt_select.executeQuery(
						"Select WebAddress,WebPort from ISSiteMap " +
						 "where SiteId =" +
					 siteId
				);

				// If the site has no mapping row, neither WebAddress nor WebPort is written, so
				// the reply holds only Status.
				if(result_set!=null && result_set.next()) {
					outputBuffer.append(op.writeValueOf(
					"WebAddress", result_set.getString(1)));
					outputBuffer.append(op.writeValueOf(
					"WebPort", String.valueOf(result_set.getInt(2))));
				}				
			}
			else {
				// Any processId other than 1 or 2, such as 0 or 3, ends up here; the reply echoes
				// the input values, not values read back from the table.
				stmt_update = con.prepareStatement("Update ISSiteMap set "+
						 "WebAddress = ?, WebPort =? where SiteId = ?");
				stmt_update.setString(1,webAddress);
				stmt_update.setInt(2,webPort);
				stmt_update.setShort(3,siteId);
				stmt_update.setQueryTimeout(
						ServerProperty.getReference().getQueryTimeout(cabinetName));
				stmt_update.execute();
				
				outputBuffer.append(op.writeValueOf("WebAddress", webAddress));
				outputBuffer.append(op.writeValueOf("WebPort", String.valueOf(webPort)));
			}

			outputBuffer.append(op.closeOutputFile("NGOISWebProcessForSite"));

		} catch (SQLException e) {
			ErrorLogger.getError(e);
			errorCode 	= -1003;
			errorMsg	= e.getMessage();
		} catch (NumberFormatException e) {
			ErrorLogger.getError(e);
			errorCode 	= -1012;
		} catch (NullPointerException e) {
			ErrorLogger.getError(e);
			errorCode 	= -1001;
		} catch (Exception e) {
			ErrorLogger.getError(e);
			errorCode 	= -1000;
			errorMsg	= e.toString();
		} catch (Error e) {
			ErrorLogger.getError(e);
			errorCode 	= -1000;
			errorMsg	= e.toString();
		} finally {
			// cstmt is set only on the not-found path and stmt_update only for an insert or
			// update, hence the null checks.
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
				if (stmt_update != null) {
					stmt_update.close();
					stmt_update = null;
				}
				if (stmt_select != null) {
					stmt_select.close();
					stmt_select = null;
				}
			} catch (SQLException s) {}
			if (errorCode != 0)
				throw new JTSException(errorCode, errorMsg);
		}

		return outputBuffer.toString();
	}
}
