/*
 * Moves a volume's default block path at a site through ISOraVolumePkg.DBChangeDefVolumePathExt
 * and reports the resulting block. Three inputs go in: volume index, site id and new block path.
 * Nine outputs come back, starting with the status at position 4. The reply lists the status, an
 * optional error, and then block path, volume name, block size, replicate type, new block id, site
 * address, port and home site. Any exception is logged, the statement is closed, and a
 * JTSException with a status code is raised.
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

public class NGOISChangeDefVolumePathExt extends NGOServerInterface {

	public NGOISChangeDefVolumePathExt() {
	}

	public String execute(Connection connection, XMLParser request, XMLGenerator response) throws JTSException {
		int omniStatus = 0;
		String statusMessage = null;
		StringBuffer outputString = null;
		CallableStatement cstmt = null;

		try {
			Short volumeIndex = null;
			Short siteIndex = null;
			String newBlockPath = null;
			Short volBlockSize = null;
			Short homeSite = null;
			int blockIndex = 0;
			String volumeName = null;
			String replicateType = null;
			String siteAddress = null;
			Short portId = null;
			int volBlockIndex = 0;
			String volBlockPath = null;

			String cabinetName = request.getValueOf("CabinetName");

			// There are twelve placeholders: 1 to 3 are inputs and 4 to 12 are outputs. No lock
			// mode is sent.
			cstmt = connection.prepareCall("{call ISOraVolumePkg.DBChangeDefVolumePathExt(?,?,?,?,?,?,?,?,?,?,?,?)}");
			cstmt.setShort(1, Short.parseShort(request.getValueOf("VolumeIndex")));
			// The site is read from the request key SiteId here, not SiteIndex as in
			// NGOISChangeDefVolumePath.
			cstmt.setShort(2, Short.parseShort(request.getValueOf("SiteId")));
			// NewBlockPath is bound as given, with no empty-to-NULL mapping.
			cstmt.setString(3, request.getValueOf("NewBlockPath"));

			cstmt.registerOutParameter(4, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(5, java.sql.Types.CHAR);
			cstmt.registerOutParameter(6, java.sql.Types.CHAR);
			cstmt.registerOutParameter(7, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(8, java.sql.Types.CHAR);
			cstmt.registerOutParameter(9, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(10, java.sql.Types.CHAR);
			cstmt.registerOutParameter(11, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(12, java.sql.Types.SMALLINT);

			int DBQueryTimeoutInSecond = ServerProperty.getReference().getQueryTimeout(cabinetName);
			cstmt.setQueryTimeout(DBQueryTimeoutInSecond);

			cstmt.execute();

			outputString = new StringBuffer(500);

			outputString.append(response.createOutputFile("NGOISChangeDefVolumePathExt"));

			// The status at output 4 is written first. When it is non-zero, the Error text
			// follows, and the block details are still written after it.
			int dbStatus = cstmt.getInt(4);
			outputString.append(response.writeValueOf("Status", String.valueOf(dbStatus)));
			if (dbStatus != 0) {
				outputString.append(response.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
			}

			// Each wasNull check must come right after its getString, because it reports only the
			// last value read. NULL text outputs become "" rather than reaching trim.
			volBlockPath = cstmt.getString(5);
			outputString.append(response.writeValueOf("VolBlockPath",
					cstmt.wasNull() ? "" : volBlockPath.trim()));

			volumeName = cstmt.getString(6);
			outputString.append(response.writeValueOf("VolumeName",
					cstmt.wasNull() ? "" : volumeName.trim()));

			// getShort returns 0 for SQL NULL, so VolBlockSize, PortId and HomeSite read 0 when
			// unset.
			volBlockSize = new Short(cstmt.getShort(7));
			outputString.append(response.writeValueOf("VolBlockSize", String.valueOf(volBlockSize)));

			replicateType = cstmt.getString(8);
			outputString.append(
					response.writeValueOf("ReplicateType", cstmt.wasNull() ? "" : replicateType.trim()));

			// Output 9 is an int, the index of the block now in use, and it is reported as
			// NewBlockId.
			volBlockIndex = cstmt.getInt(9);
			outputString.append(response.writeValueOf("NewBlockId", String.valueOf(volBlockIndex)));

			siteAddress = cstmt.getString(10);
			// This reply names the element SiteAdd, whereas the document replies use SiteAddress.
			outputString.append(response.writeValueOf("SiteAdd",
					cstmt.wasNull() ? "" : siteAddress.trim()));

			portId = new Short(cstmt.getShort(11));
			outputString.append(response.writeValueOf("PortId", String.valueOf(portId)));

			homeSite = new Short(cstmt.getShort(12));
			outputString.append(response.writeValueOf("HomeSite", String.valueOf(homeSite)));

			outputString.append(response.closeOutputFile("NGOISChangeDefVolumePathExt"));

		} /* try ends here */
		catch (SQLException sqlex) {
			// SQLException maps to -1003 with its message, NumberFormatException to -1012,
			// NullPointerException to -1001, and other throwables to -1000 with their toString.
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
			// The statement is released before the status check, and close failures are ignored.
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
