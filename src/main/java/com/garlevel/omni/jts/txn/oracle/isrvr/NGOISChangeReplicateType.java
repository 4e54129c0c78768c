/*
 * Changes a volume's replicate type through ISOraVolumePkg.DBChangeReplicateType and reports the
 * block and home-site details that the procedure returns. The volume index and new type are the
 * only inputs. Outputs 3 to 8 carry the block id, path, old type, home site, site address and
 * port, and output 9 carries the status. The reply writes the status first and then those six
 * values. Errors are logged, the statement is closed, and a JTSException with a status code is
 * thrown.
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

public class NGOISChangeReplicateType extends NGOServerInterface {

	public NGOISChangeReplicateType() {
	}

	public String execute(Connection connection, XMLParser request, XMLGenerator response) throws JTSException {
		int omniStatus = 0;
		String statusMessage = null;
		StringBuffer outputString = null;
		CallableStatement cstmt = null;

		try {
			Short volumeIndex = null;
			String newReplicateType = null;
			Short homeSite = null;
			Short portId = null;
			int volBlockId = 0;
			String volBlockPath = null;
			String oldReplicateType = null;
			String siteAddress = null;

			String cabinetName = request.getValueOf("CabinetName");

			cstmt = connection.prepareCall("{call ISOraVolumePkg.DBChangeReplicateType(?,?,?,?,?,?,?,?,?)}");
			// A VolumeIndex that is not a valid short ends the request with status -1012 before
			// the procedure runs.
			cstmt.setShort(1, Short.parseShort(request.getValueOf("VolumeIndex")));
			// NewReplicateType is bound unchanged, with no empty-to-NULL mapping.
			cstmt.setString(2, request.getValueOf("NewReplicateType"));

			cstmt.registerOutParameter(3, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(4, java.sql.Types.CHAR);
			cstmt.registerOutParameter(5, java.sql.Types.CHAR);
			cstmt.registerOutParameter(6, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(7, java.sql.Types.CHAR);
			cstmt.registerOutParameter(8, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(9, java.sql.Types.INTEGER);

			int DBQueryTimeoutInSecond = ServerProperty.getReference().getQueryTimeout(cabinetName);
			cstmt.setQueryTimeout(DBQueryTimeoutInSecond);

			cstmt.execute();

			outputString = new StringBuffer(500);

			outputString.append(response.createOutputFile("NGOISChangeReplicateType"));

			// The status sits at the last position, 9, but it is read and written before the block
			// details. A non-zero status adds the Error text.
			int dbStatus = cstmt.getInt(9);
			outputString.append(response.writeValueOf("Status", String.valueOf(dbStatus)));

			if (dbStatus != 0) {
				outputString.append(response.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
			}

			volBlockId = cstmt.getInt(3);
			outputString.append(response.writeValueOf("VolBlockId", String.valueOf(volBlockId)));

			// A NULL path passes null to writeValueOf. OldReplicateType below passes "" instead,
			// so how these two fields render depends on XMLGenerator.
			volBlockPath = cstmt.getString(4);
			outputString.append(response.writeValueOf("VolBlockPath",
					cstmt.wasNull() ? null : volBlockPath.trim()));

			oldReplicateType = cstmt.getString(5);
			outputString.append(response.writeValueOf("OldReplicateType",
					cstmt.wasNull() ? "" : oldReplicateType.trim()));

			// getShort gives 0 for SQL NULL, so HomeSite and PortId show 0 when unset.
			homeSite = new Short(cstmt.getShort(6));
			outputString.append(response.writeValueOf("HomeSite", String.valueOf(homeSite)));

			siteAddress = cstmt.getString(7);
			// SiteAddress follows the same rule as VolBlockPath: null, not "", is handed to
			// writeValueOf when the output is NULL.
			outputString.append(response.writeValueOf("SiteAddress",
					cstmt.wasNull() ? null : siteAddress.trim()));

			portId = new Short(cstmt.getShort(8));
			outputString.append(response.writeValueOf("PortId", String.valueOf(portId)));

			outputString.append(response.closeOutputFile("NGOISChangeReplicateType"));

		} /* try ends here */
		catch (SQLException sqlex) {
			// SQL errors map to -1003 with the driver message, bad numbers to -1012, null
			// dereferences to -1001, and anything else to -1000 with its toString.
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

			// Throwing inside finally makes the JTSException the result after the statement is
			// closed.
			if (omniStatus != 0) {
				throw (new JTSException(omniStatus, statusMessage));
			}

		} /* end of finally*/

		return (outputString.toString());
	} /* end of execute */

}
