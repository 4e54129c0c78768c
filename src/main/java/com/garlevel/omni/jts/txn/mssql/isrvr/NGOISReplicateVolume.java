/*
 * Runs the SQLReplicateVolume stored procedure for one volume and replication site and turns its
 * results into an XML reply. The first result row carries a status code and, when that code is not
 * negative, the volume's replication details. A second result set is read only when the status is
 * exactly zero; it lists document indexes, with their count placed ahead of them. Any exception or
 * error is logged and rethrown from the finally block as a JTSException, so the XML is returned
 * only on success.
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

public class NGOISReplicateVolume extends NGOServerInterface {
	public NGOISReplicateVolume() {
	} 

	public String execute(java.sql.Connection con, XMLParser objParser, XMLGenerator objGenerator) throws JTSException {

		int iInputLength = 0;
		CallableStatement cstmt = null;
		int jtsErrCode = 0;
		String jtsErrMsg = null;
		int sqlRet = 0;
		ResultSet rs = null;
		StringBuffer opXML = null;
		String strCabinetName = null;
		String tmpval = null;
		try {
			sqlRet = 0;
			strCabinetName = objParser.getValueOf("CabinetName");
			cstmt = con.prepareCall("exec SQLReplicateVolume ?,?");
			// Both indexes must parse as a short (-32768 to 32767); a non-numeric or larger value
			// such as 40000 throws NumberFormatException and ends as error -1012.
			cstmt.setShort(1, Short.parseShort(objParser.getValueOf("VolumeIndex")));
			cstmt.setShort(2, Short.parseShort(objParser.getValueOf("ReplicationSite")));
			rs = null;
			// The timeout, in seconds, comes from the server settings for the requested cabinet,
			// so each cabinet can have its own limit.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(strCabinetName));
			cstmt.execute();
			rs = cstmt.getResultSet();
			opXML = new StringBuffer(500);
			opXML.append(objGenerator.createOutputFile("NGOISReplicateVolume"));
			sqlRet = 0;
			if (rs != null) {
				// Only the first row is read; if the result set is empty, no Status element is
				// written and sqlRet stays 0, so the detail branch below still runs.
				if (rs.next()) {
					sqlRet = rs.getInt(1);
					opXML.append(objGenerator.writeValueOf("Status", String.valueOf(sqlRet)));
				}
			}
			if (sqlRet < 0) {
				opXML.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(sqlRet)));
			} else {
				// Columns 2 to 11 come from the same row as the status. Each string is read into
				// tmpval before wasNull is checked, because wasNull refers to the last column
				// read, and a SQL NULL is written as an empty string.
				tmpval = rs.getString(2);
				opXML.append(objGenerator.writeValueOf("VolumeName", (rs.wasNull() == true ? "" : tmpval.trim())));
				opXML.append(objGenerator.writeValueOf("VolBlockSize", String.valueOf(rs.getShort(3))));
				tmpval = rs.getString(4);
				// ReplicateType is handled differently: a SQL NULL is passed to writeValueOf as
				// null rather than as an empty string.
				opXML.append(objGenerator.writeValueOf("ReplicateType", (rs.wasNull() == true ? null : tmpval.trim())));
				opXML.append(objGenerator.writeValueOf("NewVolumeBlockId", String.valueOf(rs.getInt(5))));
				opXML.append(objGenerator.writeValueOf("DocsReplicated", String.valueOf(rs.getInt(6))));
				opXML.append(objGenerator.writeValueOf("NoOfDocsToReplicate", String.valueOf(rs.getInt(7))));
				tmpval = rs.getString(8);
				opXML.append(objGenerator.writeValueOf("ReplicatePath", (rs.wasNull() == true ? "" : tmpval.trim())));
				tmpval = rs.getString(9);
				opXML.append(objGenerator.writeValueOf("ReplicateSiteAddress", (rs.wasNull() == true ? "" : tmpval.trim())));
				opXML.append(objGenerator.writeValueOf("ReplicatePortId", String.valueOf(rs.getShort(10))));
				opXML.append(objGenerator.writeValueOf("HomeSite", String.valueOf(rs.getShort(11))));
			}
			// position where the document count is inserted once it is known
			iInputLength = opXML.length();
			// A positive status skips this block even though the details were written;
			// getMoreResults closes the first result set before moving to the next.
			if (sqlRet == 0 && cstmt.getMoreResults() == true) {
				int tmNoOfDocuments = 0;
				rs = cstmt.getResultSet();
				while (rs.next()) {
					opXML.append("<ReplicatedDoc>\n");
					opXML.append(objGenerator.writeValueOf("DocumentISIndex", String.valueOf(rs.getInt(1))));
					opXML.append("</ReplicatedDoc>\n");
					tmNoOfDocuments++;
				}
				// The count is inserted only when at least one row came back. For example, three
				// rows give three ReplicatedDoc blocks preceded by NoOfDocuments 3 at the saved
				// offset, while zero rows add nothing.
				if (tmNoOfDocuments > 0)
					opXML.insert(iInputLength, objGenerator.writeValueOf("NoOfDocuments", String.valueOf(tmNoOfDocuments)));
			}
			opXML.append(objGenerator.closeOutputFile("NGOISReplicateVolume"));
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
			// Throwing here replaces the normal return, so opXML is never read after a failure;
			// NumberFormatException and NullPointerException carry a null message.
			if (jtsErrCode != 0)
				throw new JTSException(jtsErrCode, jtsErrMsg);
		}
		return opXML.toString();
	}
}
