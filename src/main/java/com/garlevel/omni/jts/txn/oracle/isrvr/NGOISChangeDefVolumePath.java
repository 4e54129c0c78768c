/*
 * Changes the default path of a volume at a site through ISOraVolumePkg.DBChangeDefVolumePath. It
 * sends the volume index, site index, current volume block and new path. The XML reply carries the
 * status from output 5 and, when that status is non-zero, its error message. Failures are logged
 * and turned into a JTSException after the statement is closed.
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

public class NGOISChangeDefVolumePath extends NGOServerInterface {

	public NGOISChangeDefVolumePath() {
	}

	public String execute(Connection connection, XMLParser request, XMLGenerator response) throws JTSException {
		int omniStatus = 0;
		String statusMessage = null;
		StringBuffer outputString = null;
		CallableStatement cstmt = null;

		try {
			Short volumeIndex = null;
			Short siteIndex = null;
			Integer currentVolumeBlockIndex = null;
			int currentVolBlockIndex = 0;
			int currentVolBlockPath = 0;
			String newDefVolumePath = null;

			String cabinetName = request.getValueOf("CabinetName");

			cstmt = connection.prepareCall("{call ISOraVolumePkg.DBChangeDefVolumePath(?,?,?,?,?)}");
			// VolumeIndex and SiteIndex must fit in a short and CurrentVolumeBlock in an int;
			// otherwise the request ends with status -1012.
			cstmt.setShort(1, Short.parseShort(request.getValueOf("VolumeIndex")));
			cstmt.setShort(2, Short.parseShort(request.getValueOf("SiteIndex")));
			cstmt.setInt(3, Integer.parseInt(request.getValueOf("CurrentVolumeBlock")));
			// NewDefVolumePath is bound unchanged, without the empty-to-NULL mapping that the
			// optional inputs of the add operations use.
			cstmt.setString(4, request.getValueOf("NewDefVolumePath"));

			cstmt.registerOutParameter(5, java.sql.Types.INTEGER);

			// The per-cabinet timeout, in seconds, limits how long the procedure may run; 0 means
			// no limit.
			int DBQueryTimeoutInSecond = ServerProperty.getReference().getQueryTimeout(cabinetName);
			cstmt.setQueryTimeout(DBQueryTimeoutInSecond);

			cstmt.execute();

			outputString = new StringBuffer(500);

			outputString.append(response.createOutputFile("NGOISChangeDefVolumePath"));

			// The reply contains only the status and, for a non-zero status, the Error text from
			// JTSDBError.
			int dbStatus = cstmt.getInt(5);
			outputString.append(response.writeValueOf("Status", String.valueOf(dbStatus)));
			if (dbStatus != 0) {
				outputString.append(response.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
			}

			outputString.append(response.closeOutputFile("NGOISChangeDefVolumePath"));

		} /* try ends here */
		catch (SQLException sqlex) {
			// SQL errors give -1003 with the driver message, parse errors -1012, null dereferences
			// -1001, and every other Exception or Error -1000.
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
			// A failure while closing the statement is dropped so that it cannot hide the status
			// recorded above.
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch (SQLException ex) {
				ex = null;
			}

			if (omniStatus != 0) {
				throw (new JTSException(omniStatus, statusMessage));
			}

		} /* end of finally*/

		return (outputString.toString());
	} /* end of execute */

}
