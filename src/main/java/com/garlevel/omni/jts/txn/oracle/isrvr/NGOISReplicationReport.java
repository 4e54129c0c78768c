/*
 * Runs the stored procedure ISOraReportPkg.DBReplicationReport for an optional date range and
 * turns its four returned cursors into one XML reply. The start and end dates are bound as inputs,
 * and parameters 3 to 6 come back as cursors. Each cursor is read in turn into its own wrapper
 * element, followed by a row count element. Any failure is reduced to a numeric code in the catch
 * blocks and thrown as JTSException from the finally block, so the XML string is returned only
 * when every step succeeded.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISReplicationReport extends NGOServerInterface {
	
	/**
	 * Binds the inputs, runs the call, then walks cursors 3, 4, 5 and 6 in that order; the layout
	 * of the reply follows that order exactly.
	 */
	public String execute(Connection con, XMLParser ip, XMLGenerator op) throws JTSException {
		CallableStatement cstmt 	= null;
		ResultSet rs				= null;
		
		int errorCode				= 0;
		int errorSubCode			= 0;
		String errorMsg				= null;		
		StringBuffer outputBuffer 	= null;
		
		try {
			// retCode is never reassigned, so the Status element of this reply is always 0; errors
			// surface only as JTSException.
			short retCode	= 0;
			String ipBuffer	= null;
			
			String cabinetName = ip.getValueOf("CabinetName");
			cstmt = con.prepareCall("{call ISOraReportPkg.DBReplicationReport(?,?,?,?,?,?)}");

			ipBuffer = ip.getValueOf("StartDate");
			// An empty StartDate is sent as SQL NULL rather than as an empty string; a null from
			// getValueOf would throw NullPointerException here and end as code -1001.
			if(ipBuffer.equals(""))
				cstmt.setNull(1, Types.CHAR);
			else
				cstmt.setString(1, ipBuffer);

			ipBuffer = ip.getValueOf("EndDate");
			if(ipBuffer.equals(""))
				cstmt.setNull(2, Types.CHAR);
			else
				cstmt.setString(2, ipBuffer);

			rs			= null;

		    // JDBC requires OUT parameters to be registered before execute; registering them as
		    // OracleTypes.CURSOR lets getObject below return each one as a ResultSet.
		    cstmt.registerOutParameter(3,
					   oracle.jdbc.OracleTypes.CURSOR);
			cstmt.registerOutParameter(4,
					   oracle.jdbc.OracleTypes.CURSOR);
			cstmt.registerOutParameter(5,
					   oracle.jdbc.OracleTypes.CURSOR);
			cstmt.registerOutParameter(6,
					   oracle.jdbc.OracleTypes.CURSOR);
		    
			// The timeout comes from per-cabinet server settings, keyed by the CabinetName value
			// read above.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			
			cstmt.execute();
			
			outputBuffer = new StringBuffer(500);
			outputBuffer.append(op.createOutputFile("NGOISReplicationReport"));

			outputBuffer.append(op.writeValueOf("Status", String.valueOf(retCode)));
			// count is reused for every cursor and reset before each loop, so each NoOf element
			// counts only the rows of the section just before it; an empty cursor yields an empty
			// wrapper and a count of 0.
			int count	= 0;
			rs = (ResultSet)cstmt.getObject(3);
			outputBuffer.append("<VolumeHomesites>\n");
			while(rs.next()) {
				outputBuffer.append("<VolumeInfo>\n");
				outputBuffer.append(
						op.writeValueOf("VolumeId", String.valueOf(rs.getInt(1))));
				outputBuffer.append(
						op.writeValueOf("HomeSite", String.valueOf(rs.getInt(2))));
				outputBuffer.append("</VolumeInfo>\n");
				count++;
			}
			
			outputBuffer.append("</VolumeHomesites>\n");
			outputBuffer.append(
						op.writeValueOf("NoOfVolumes", String.valueOf(count)));
			
			// Each cursor is closed before the next is fetched, so only one is open at a time; the
			// last one, from parameter 6, is left for the finally block to close.
			rs.close();
			rs		= null;
			rs		= (ResultSet)cstmt.getObject(4);
			count	= 0;
			outputBuffer.append("<VolumeRepsites>\n");
			while(rs.next()) {
				outputBuffer.append("<VolumeRepsite>\n");				
				outputBuffer.append(
						op.writeValueOf("VolumeId", String.valueOf(rs.getInt(1))));
				outputBuffer.append(
						op.writeValueOf("SiteId", String.valueOf(rs.getInt(2))));
				outputBuffer.append("</VolumeRepsite>\n");
				count++;
			}
			outputBuffer.append("</VolumeRepsites>\n");
			outputBuffer.append(
						op.writeValueOf("NoOfVolRepSites", String.valueOf(count)));
			
			rs.close();
			rs		= null;
			rs		= (ResultSet)cstmt.getObject(5);
			count	= 0;
			outputBuffer.append("<DocsPerVolumeSites>\n");
			while(rs.next()) {
				outputBuffer.append("<DocsPerVolumePerSite>\n");
				
				outputBuffer.append(
						op.writeValueOf("DocsExisting", String.valueOf(rs.getInt(1))));
				outputBuffer.append(
						op.writeValueOf("SiteId", String.valueOf(rs.getInt(2))));
				outputBuffer.append(
						op.writeValueOf("VolumeId", String.valueOf(rs.getInt(3))));
				// DocSizeSum is read as a string and passed through unconverted, unlike the
				// integer columns.
				outputBuffer.append(
						op.writeValueOf("DocSizeSum", rs.getString(4)));
				
				outputBuffer.append("</DocsPerVolumePerSite>\n");
				count++;
			}
			outputBuffer.append("</DocsPerVolumeSites>\n");
			outputBuffer.append(
					op.writeValueOf("NoOfDocsPerVol", String.valueOf(count)));
			
			rs.close();
			rs		= null;
			rs		= (ResultSet)cstmt.getObject(6);
			count	= 0;
			// The rows here have the same four-column shape as cursor 5 but are written under
			// different element names.
			outputBuffer.append("<DocsPerVolumeSitesBtwDates>\n");
			while(rs.next()) {
				outputBuffer.append("<DocsPerVolumePerSiteBtwDates>\n");
				
				outputBuffer.append(
						op.writeValueOf("DocsExisting", String.valueOf(rs.getInt(1))));
				outputBuffer.append(
						op.writeValueOf("SiteId", String.valueOf(rs.getInt(2))));
				outputBuffer.append(
						op.writeValueOf("VolumeId", String.valueOf(rs.getInt(3))));
				outputBuffer.append(
						op.writeValueOf("DocSizeSum", rs.getString(4)));
				
				outputBuffer.append("</DocsPerVolumePerSiteBtwDates>\n");
				count++;
			}
			outputBuffer.append("</DocsPerVolumeSitesBtwDates>\n");
			outputBuffer.append(op.writeValueOf("NoOfDocsPerVolBtwDates", String.valueOf(count)));
			outputBuffer.append(op.closeOutputFile("NGOISReplicationReport"));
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
			// Close failures are ignored so they cannot replace the JTSException thrown below.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException s) {}
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}				
			} catch (SQLException s) {}
			// The throw comes after cleanup, and it fires whenever a catch set errorCode. The
			// return below is therefore reached only on success, when outputBuffer is non-null.
			if (errorCode != 0)
				throw new JTSException(errorCode, errorMsg);
		}
		return outputBuffer.toString();
	}
}
