/*
 * Runs SQLREPLICATIONREPORT over an optional date range and renders up to four result sets as XML
 * sections: volume home sites, volume replication sites, documents per volume and site, and the
 * same document counts limited to the dates. Each section is a wrapper element of repeated entries
 * followed by a count element. The last three sections are emitted, in fixed order, only when
 * getMoreResults finds another result set. Failures are logged and surfaced as a JTSException with
 * a numeric code.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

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

public class NGOISReplicationReport extends NGOServerInterface {
	public NGOISReplicationReport() {
	} 

	public String execute(java.sql.Connection con, XMLParser objParser, XMLGenerator objGenerator) throws JTSException {
		CallableStatement cstmt = null;
		int jtsErrCode = 0;
		int sqlRet = 0;
		String jtsErrMsg = null;
		ResultSet rs = null;
		String strCabinetName = null;
		StringBuffer opXML = null;
		try {
			sqlRet = 0;
			cstmt = con.prepareCall("exec SQLREPLICATIONREPORT ?,?");
			String Startdatetime = objParser.getValueOf("StartDate");
			// An empty date is sent as SQL NULL of type CHAR; otherwise the text is passed
			// unchanged for the procedure to interpret.
			if (Startdatetime.equals(""))
				cstmt.setNull(1, java.sql.Types.CHAR);
			else 
				cstmt.setString(1, Startdatetime);
			String Enddatetime = objParser.getValueOf("EndDate");
			if (Enddatetime.equals(""))
				cstmt.setNull(2, java.sql.Types.CHAR);
			else 
				cstmt.setString(2, Enddatetime);
			strCabinetName = objParser.getValueOf("CabinetName");
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(strCabinetName));
			cstmt.execute();
			rs = cstmt.getResultSet();
			opXML = new StringBuffer(500);
			opXML.append(objGenerator.createOutputFile("NGOISReplicationReport"));
			// Status is written as 0 before any rows are read, since these rows carry no status
			// code; a failure shows up only as an exception.
			opXML.append(objGenerator.writeValueOf("Status", String.valueOf(0)));
			int tmpCount = 0;
			opXML.append("<VolumeHomesites>\n");
			// Each row becomes one VolumeInfo entry. For example, two rows yield two entries
			// inside VolumeHomesites and then NoOfVolumes 2 after the closing tag.
			while (rs.next()) {
				opXML.append("<VolumeInfo>\n");
				opXML.append(objGenerator.writeValueOf("VolumeId", String.valueOf(rs.getInt(1))));
				opXML.append(objGenerator.writeValueOf("HomeSite", String.valueOf(rs.getInt(2))));
				opXML.append("</VolumeInfo>\n");
				tmpCount++;
			}
			opXML.append("</VolumeHomesites>\n");
			opXML.append(objGenerator.writeValueOf("NoOfVolumes", String.valueOf(tmpCount)));
			// getMoreResults closes the previous result set and moves to the next; when it returns
			// false, this section and its count are left out entirely rather than written empty.
			if (cstmt.getMoreResults()) {
				ResultSet rs1 = cstmt.getResultSet();
				// The shared counter is reset so each section counts only its own rows.
				tmpCount = 0;
				opXML.append("<VolumeRepsites>\n");
				while (rs1.next()) {
					opXML.append("<VolumeRepsite>\n");
					opXML.append(objGenerator.writeValueOf("VolumeId", String.valueOf(rs1.getInt(1))));
					opXML.append(objGenerator.writeValueOf("SiteId", String.valueOf(rs1.getInt(2))));
					opXML.append("</VolumeRepsite>\n");
					tmpCount++;
				}
				opXML.append("</VolumeRepsites>\n");
				opXML.append(objGenerator.writeValueOf("NoOfVolRepSites", String.valueOf(tmpCount)));
			}
			if (cstmt.getMoreResults()) {
				ResultSet rs1 = cstmt.getResultSet();
				tmpCount = 0;
				opXML.append("<DocsPerVolumeSites>\n");
				while (rs1.next()) {
					opXML.append("<DocsPerVolumePerSite>\n");
					opXML.append(objGenerator.writeValueOf("DocsExisting", String.valueOf(rs1.getInt(1))));
					opXML.append(objGenerator.writeValueOf("SiteId", String.valueOf(rs1.getInt(2))));
					opXML.append(objGenerator.writeValueOf("VolumeId", String.valueOf(rs1.getInt(3))));
					// The size sum is read as text, so it goes out as the database formats it,
					// with no conversion to a Java number.
					opXML.append(objGenerator.writeValueOf("DocSizeSum", rs1.getString(4	)));
					opXML.append("</DocsPerVolumePerSite>\n");
					tmpCount++;
				}
				opXML.append("</DocsPerVolumeSites>\n");
				opXML.append(objGenerator.writeValueOf("NoOfDocsPerVol", String.valueOf(tmpCount)));
			}
			// The fourth result set has the same column layout as the third but uses distinct
			// element names, so the date-limited counts can be told apart.
			if (cstmt.getMoreResults()) {
				ResultSet rs1 = cstmt.getResultSet();
				tmpCount = 0;
				opXML.append("<DocsPerVolumeSitesBtwDates>\n");
				while (rs1.next()) {
					opXML.append("<DocsPerVolumePerSiteBtwDates>\n");
					opXML.append(objGenerator.writeValueOf("DocsExisting", String.valueOf(rs1.getInt(1))));
					opXML.append(objGenerator.writeValueOf("SiteId", String.valueOf(rs1.getInt(2))));
					opXML.append(objGenerator.writeValueOf("VolumeId", String.valueOf(rs1.getInt(3))));
					opXML.append(objGenerator.writeValueOf("DocSizeSum", rs1.getString(4)));
					opXML.append("</DocsPerVolumePerSiteBtwDates>\n");
					tmpCount++;
				}
				opXML.append("</DocsPerVolumeSitesBtwDates>\n");
				opXML.append(objGenerator.writeValueOf("NoOfDocsPerVolBtwDates", String.valueOf(tmpCount)));
			}
			opXML.append(objGenerator.closeOutputFile("NGOISReplicationReport"));
		} 
		catch (SQLException sqlErr) {
			ErrorLogger.getError(sqlErr);
			jtsErrCode = -1003;
			jtsErrMsg = sqlErr.getMessage();
		} catch (NumberFormatException nFe) {
			ErrorLogger.getError(nFe);
			jtsErrCode = -1012;
		} catch (NullPointerException npe) {
			ErrorLogger.getError(npe);
			jtsErrCode = -1001;
		} catch (Exception e) {
			ErrorLogger.getError(e);
			jtsErrCode = -1000;
			jtsErrMsg = e.toString();
		} catch (Error err) {
			ErrorLogger.getError(err);
			jtsErrCode = -1000;
			jtsErrMsg = err.toString();
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch (SQLException  sqe) { }
			// Throwing from finally means the reply is returned only when no catch block set an
			// error code.
			if (jtsErrCode != 0)
				throw new JTSException(jtsErrCode, jtsErrMsg);
		}
		return opXML.toString();
	}
}
