/*
 * Registers a document in a volume by calling ISOraDocPkg.DBAddDocument and renders the outputs as
 * an NGOISAddDocument XML reply. The shorter execute maps TransactionRequired to a lock mode and
 * delegates to the longer one. The longer execute binds the volume index, document size and
 * optional user index, registers eleven outputs, and sends the lock mode last. After the call runs
 * under the cabinet's query timeout, it appends the status, document index, volume block details,
 * replication type, site address and port in order. Failures are logged, the statement is closed,
 * and a JTSException with a status code is thrown.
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

public class NGOISAddDocument extends NGOServerInterface {

	public NGOISAddDocument() {
	}

	/**
	 * 'N' is chosen only when TransactionRequired equals "N" ignoring case; every other value,
	 * empty included, gives 'Y'.
	 */
	public String execute(Connection oraclesession, XMLParser request, XMLGenerator response) throws JTSException {
		CallableStatement cstmt = null;

		if (request.getValueOf("TransactionRequired").equalsIgnoreCase("N")) {
			return execute(oraclesession, request, response, 'N');
		}
		return execute(oraclesession, request, response, 'Y');
	}

	/**
	 * lockmode is bound as a single-character string at position 15. The return at the end runs
	 * only when no exception was caught, because the finally block throws otherwise.
	 */
	public String execute(Connection oraclesession, XMLParser request, XMLGenerator response, char lockmode)
			throws JTSException {
		CallableStatement cstmt = null;
		int omniStatus = 0;
		String statusMessage = null;
		StringBuffer outputString = null;
		int documentIndex = 0;
		int volBlockIndex = 0;
		int documentOffset = 0;

		try {
			Short volBlockSize = null;
			int newBlockIndex = 0;
			int newBlockPath = 0;
			String volBlockPath = null;
			String volumeName = null;
			String siteAddress = null;
			Short portId = null;
			String replicateType = null;
			Short siteIndex = null;

			String cabinetName = request.getValueOf("CabinetName");

			// There are fifteen placeholders: 1 to 3 are inputs, 4 to 14 are outputs and 15 is the
			// lock mode. This procedure takes no volume block id input, so each output index is
			// one lower than in NGOISAddDocWithVolBlockCreation.
			cstmt = oraclesession.prepareCall("{call ISOraDocPkg.DBAddDocument(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			// Parsing VolumeIndex or DocumentSize fails with -1012 for text such as "" or "12a",
			// or for values outside the short or int range.
			cstmt.setShort(1, Short.parseShort(request.getValueOf("VolumeIndex")));
			cstmt.setInt(2, Integer.parseInt(request.getValueOf("DocumentSize")));

			String userIndex = request.getValueOf("UserIndex");
			// An empty UserIndex is sent as SQL NULL.
			if (userIndex.equals("")) {
				cstmt.setNull(3, java.sql.Types.CHAR);
			} else {
				cstmt.setString(3, userIndex);
			}

			cstmt.registerOutParameter(4, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(5, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(6, java.sql.Types.CHAR);
			cstmt.registerOutParameter(7, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(8, java.sql.Types.CHAR);
			cstmt.registerOutParameter(9, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(10, java.sql.Types.CHAR);
			cstmt.registerOutParameter(11, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(12, java.sql.Types.CHAR);
			cstmt.registerOutParameter(13, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(14, java.sql.Types.INTEGER);
			cstmt.setString(15, String.valueOf(lockmode));

			// The timeout is in seconds and is resolved from the cabinet name; 0 means no limit
			// under JDBC.
			int DBQueryTimeoutInSecond = ServerProperty.getReference().getQueryTimeout(cabinetName);
			cstmt.setQueryTimeout(DBQueryTimeoutInSecond);

			cstmt.execute();

			outputString = new StringBuffer(500);

			outputString.append(response.createOutputFile("NGOISAddDocument"));

			// The status comes from output 14 and is written before any data. When it is non-zero,
			// the Error text is added, but the other outputs are still read and written.
			int dbStatus = cstmt.getInt(14);
			outputString.append(response.writeValueOf("Status", String.valueOf(dbStatus)));

			if (dbStatus != 0) {
				outputString.append(response.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
			}

			documentIndex = cstmt.getInt(4);
			outputString.append(response.writeValueOf("DocumentIndex", String.valueOf(documentIndex)));

			volBlockIndex = cstmt.getInt(5);
			outputString.append(response.writeValueOf("VolBlockIndex", String.valueOf(volBlockIndex)));

			// wasNull must be checked immediately after getString(6), because it reflects only the
			// last value read. A NULL becomes "" so that trim is never called on null.
			volBlockPath = cstmt.getString(6);
			outputString.append(response.writeValueOf("VolBlockPath",
					cstmt.wasNull() ? "" : volBlockPath.trim()));

			documentOffset = cstmt.getInt(7);
			outputString.append(response.writeValueOf("DocumentOffset", String.valueOf(documentOffset)));

			volumeName = cstmt.getString(8);
			outputString.append(response.writeValueOf("VolumeName",
					cstmt.wasNull() ? "" : volumeName.trim()));

			// getShort yields 0 for SQL NULL, so the block size, SiteId and PortId show 0 when the
			// procedure leaves them unset.
			volBlockSize = new Short(cstmt.getShort(9));
			outputString.append(response.writeValueOf("VolBlockSize", String.valueOf(volBlockSize)));

			replicateType = cstmt.getString(10);
			outputString.append(response.writeValueOf("ReplicateType",
					cstmt.wasNull() ? "" : replicateType.trim()));

			siteIndex = new Short(cstmt.getShort(11));
			outputString.append(response.writeValueOf("SiteId", String.valueOf(siteIndex)));

			siteAddress = cstmt.getString(12);
			outputString.append(response.writeValueOf("SiteAddress",
					cstmt.wasNull() ? "" : siteAddress.trim()));

			portId = new Short(cstmt.getShort(13));
			outputString.append(response.writeValueOf("PortId", String.valueOf(portId)));

			outputString.append(response.closeOutputFile("NGOISAddDocument"));

		} /* try ends here */
		catch (SQLException sqlex) {
			// SQLException maps to -1003 with its message, NumberFormatException to -1012,
			// NullPointerException to -1001, and any other Exception or Error to -1000 with its
			// toString.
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
			// The statement is closed first, and errors from close are ignored so that the stored
			// status decides the outcome.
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
