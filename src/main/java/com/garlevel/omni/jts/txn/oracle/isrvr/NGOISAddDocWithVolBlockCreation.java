/*
 * Adds a document through the ISOraDocPkg.DBAddDocWithVolBlockCreation stored procedure and turns
 * the procedure's output parameters into an XML reply. The three-argument execute reads
 * TransactionRequired and passes a lock mode character to the four-argument execute. That method
 * binds the volume index, document size, optional user index and volume block id, then sends the
 * lock mode last. It runs the call under the cabinet's query timeout and copies eleven outputs
 * into the response in a fixed order. Any failure is logged, the statement is closed, and a
 * JTSException carrying a status code is thrown.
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

public class NGOISAddDocWithVolBlockCreation extends NGOServerInterface {

	public NGOISAddDocWithVolBlockCreation() {
	}

	/**
	 * Only a value equal to "N" ignoring case, such as "n", selects 'N'; any other value,
	 * including an empty one, runs with 'Y'.
	 */
	public String execute(Connection connection, XMLParser request, XMLGenerator response) throws JTSException {
		CallableStatement cstmt = null;

		if (request.getValueOf("TransactionRequired").equalsIgnoreCase("N")) {
			return execute(connection, request, response, 'N');
		}
		return execute(connection, request, response, 'Y');
	}

	/**
	 * lockMode travels as a one-character string in the sixteenth parameter. The XML text is
	 * returned only when nothing was caught; otherwise the finally block throws before the return
	 * is reached, so outputString is always built when it is read.
	 */
	public String execute(Connection connection, XMLParser request, XMLGenerator response, char lockMode) throws JTSException {
		CallableStatement cstmt = null;
		int omniStatus = 0;
		String statusMessage = null;
		StringBuffer outputString = null;
		int documentIndex = 0;
		int volBlockIndex = 0;
		int documentOffset = 0;
		String replicateType = null;

		try {
			Short volBlockSize = null;
			int newBlockIndex = 0;
			int newBlockPath = 0;
			String volBlockPath = null;
			String volumeName = null;
			String siteAddress = null;
			Short portId = null;
			Short siteIndex = null;

			String cabinetName = request.getValueOf("CabinetName");

			// There are sixteen placeholders: 1 to 4 are inputs, 5 to 15 are outputs and 16 is the
			// lock mode. Every index used below must follow this order.
			cstmt = connection.prepareCall("{call ISOraDocPkg.DBAddDocWithVolBlockCreation(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			// A non-numeric or out-of-range VolumeIndex throws NumberFormatException and is
			// reported as -1012. For example, "40000" is out of range because it exceeds
			// Short.MAX_VALUE, 32767.
			cstmt.setShort(1, Short.parseShort(request.getValueOf("VolumeIndex")));
			cstmt.setInt(2, Integer.parseInt(request.getValueOf("DocumentSize")));

			String userIndex = request.getValueOf("UserIndex");
			// An empty UserIndex is bound as SQL NULL instead of as an empty string.
			if (userIndex.equals("")) {
				cstmt.setNull(3, java.sql.Types.CHAR);
			} else {
				cstmt.setString(3, userIndex);
			}

			cstmt.setInt(4, Integer.parseInt(request.getValueOf("VolBlockId")));
			cstmt.registerOutParameter(5, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(6, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(7, java.sql.Types.CHAR);
			cstmt.registerOutParameter(8, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(9, java.sql.Types.CHAR);
			cstmt.registerOutParameter(10, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(11, java.sql.Types.CHAR);
			cstmt.registerOutParameter(12, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(13, java.sql.Types.CHAR);
			cstmt.registerOutParameter(14, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(15, java.sql.Types.INTEGER);
			cstmt.setString(16, String.valueOf(lockMode));

			// The timeout is looked up per cabinet and is in seconds; JDBC treats 0 as no limit.
			int DBQueryTimeoutInSecond = ServerProperty.getReference().getQueryTimeout(cabinetName);
			cstmt.setQueryTimeout(DBQueryTimeoutInSecond);

			cstmt.execute();

			outputString = new StringBuffer(500);

			outputString.append(response.createOutputFile("NGOISAddDocWithVolBlockCreation"));

			// Output 15 holds the procedure's own status and is written first. A non-zero status
			// adds an Error element with the mapped message, and the remaining outputs are still
			// written after it.
			int dbStatus = cstmt.getInt(15);
			outputString.append(response.writeValueOf("Status", String.valueOf(dbStatus)));

			if (dbStatus != 0) {
				outputString.append(response.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
			}

			documentIndex = cstmt.getInt(5);
			outputString.append(response.writeValueOf("DocumentIndex", String.valueOf(documentIndex)));

			volBlockIndex = cstmt.getInt(6);
			outputString.append(response.writeValueOf("VolBlockIndex", String.valueOf(volBlockIndex)));

			// wasNull reports on the most recent get, so it must directly follow getString(7). A
			// NULL path becomes an empty element instead of reaching trim.
			volBlockPath = cstmt.getString(7);
			outputString.append(response.writeValueOf("VolBlockPath",
					cstmt.wasNull() ? "" : volBlockPath.trim()));

			documentOffset = cstmt.getInt(8);
			outputString.append(response.writeValueOf("DocumentOffset", String.valueOf(documentOffset)));

			volumeName = cstmt.getString(9);
			outputString.append(response.writeValueOf("VolumeName",
					cstmt.wasNull() ? "" : volumeName.trim()));

			// JDBC getShort returns 0 for SQL NULL, so a missing block size appears as 0 rather
			// than as an empty element.
			volBlockSize = new Short(cstmt.getShort(10));
			outputString.append(response.writeValueOf("VolBlockSize", String.valueOf(volBlockSize)));

			replicateType = cstmt.getString(11);
			outputString.append(response.writeValueOf("ReplicateType",
					cstmt.wasNull() ? "" : replicateType.trim()));

			siteIndex = new Short(cstmt.getShort(12));
			outputString.append(response.writeValueOf("SiteId", String.valueOf(siteIndex)));

			siteAddress = cstmt.getString(13);
			outputString.append(response.writeValueOf("SiteAddress",
					cstmt.wasNull() ? "" : siteAddress.trim()));

			portId = new Short(cstmt.getShort(14));
			outputString.append(response.writeValueOf("PortId", String.valueOf(portId)));

			outputString.append(response.closeOutputFile("NGOISAddDocWithVolBlockCreation"));

		} /* try ends here */
		catch (SQLException sqlex) {
			// SQL failures map to -1003 with the driver's message. Parse failures map to -1012 and
			// null dereferences to -1001, both with no message. Any other Exception or Error maps
			// to -1000 with its toString.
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
			// The statement is closed before the status is checked. A failure while closing is
			// swallowed so that it cannot replace the original error.
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch (SQLException ex) {
				ex = null;
			}

			// Because this throw sits in finally, it becomes the method's outcome after any caught
			// exception.
			if (omniStatus != 0) {
				throw (new JTSException(omniStatus, statusMessage));
			}

		} /* end of finally*/

		return (outputString.toString());
	} /* end of execute */

}
