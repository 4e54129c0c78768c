/*
 * Registers a remote site for replicating a volume by calling
 * ISOraSitePkg.DBAddSiteForVolReplication, and returns an XML reply holding only the procedure's
 * status. The volume index and remote site are parsed as shorts, and the replicate path is
 * optional. Output 4 carries the status. Errors are logged, the statement is closed, and a
 * JTSException with a status code is thrown.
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
import java.sql.SQLException;

public class NGOISAddSiteForVolReplication extends NGOServerInterface {

	public NGOISAddSiteForVolReplication() {
	}

	public String execute(Connection connection, XMLParser request, XMLGenerator response) throws JTSException {
		int omniStatus = 0;
		String statusMessage = null;
		StringBuffer outputString = null;
		CallableStatement cstmt = null;

		try {
			Short volumeIndex = null;
			Short remoteSite = null;
			String replicatePath = null;
			Short siteIndex = null;
			Short portId = null;

			// The cabinet name is used only to look up the query timeout.
			String cabinetName = request.getValueOf("CabinetName");

			cstmt = connection.prepareCall("{call ISOraSitePkg.DBAddSiteForVolReplication(?,?,?,?)}");
			cstmt.setShort(1, Short.parseShort(request.getValueOf("VolumeIndex")));
			// RemoteSite must parse as a short. For example, "-1" is accepted, while "1.0" fails
			// with status -1012.
			cstmt.setShort(2, Short.parseShort(request.getValueOf("RemoteSite")));

			replicatePath = request.getValueOf("ReplicatePath");
			// An empty ReplicatePath is bound as SQL NULL; any other value is passed unchanged.
			if (replicatePath.equals(""))
				cstmt.setNull(3, java.sql.Types.CHAR);
			else
				cstmt.setString(3, replicatePath);

			cstmt.registerOutParameter(4, java.sql.Types.INTEGER);

			int DBQueryTimeoutInSecond = ServerProperty.getReference().getQueryTimeout(cabinetName);
			cstmt.setQueryTimeout(DBQueryTimeoutInSecond);

			cstmt.execute();

			outputString = new StringBuffer(500);

			// The reply element is named NGOISAddSiteForVolumeReplication, with the full word
			// Volume, which differs from the class name; readers of the reply must use this name.
			outputString.append(response.createOutputFile("NGOISAddSiteForVolumeReplication"));

			// A zero status produces a reply with the Status element only. A non-zero status adds
			// the mapped Error text.
			int dbStatus = cstmt.getInt(4);
			outputString.append(response.writeValueOf("Status", String.valueOf(dbStatus)));
			if (dbStatus != 0) {
				outputString.append(response.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
			}

			outputString.append(response.closeOutputFile("NGOISAddSiteForVolumeReplication"));

		} /* try ends here */
		catch (SQLException sqlex) {
			// The status codes are -1003 for SQL errors with their message, -1012 for bad numbers,
			// -1001 for null dereferences, and -1000 for anything else with its toString.
			ErrorLogger.getError(sqlex);

			omniStatus = -1003;
			statusMessage = sqlex.getMessage();

		} catch (NumberFormatException numfmtexp) {
			ErrorLogger.getError(numfmtexp);

			omniStatus = -1012;

		} catch (NullPointerException nullpe) {
			ErrorLogger.getError(nullpe);

			omniStatus = -1001;
		} catch (Exception gene) {
			ErrorLogger.getError(gene);

			omniStatus = -1000;
			statusMessage = gene.toString();
		} catch (Error ge) {
			ErrorLogger.getError(ge);

			omniStatus = -1000;
			statusMessage = ge.toString();
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch (SQLException ex) {
				ex = null;
			}

			// This throw runs after the statement has been closed, so no statement stays open on
			// failure.
			if (omniStatus != 0) {
				throw (new JTSException(omniStatus, statusMessage));
			}

		} /* end of finally*/

		return (outputString.toString());
	} /* end of execute */

}
