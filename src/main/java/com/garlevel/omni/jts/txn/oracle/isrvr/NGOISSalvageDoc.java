/*
 * Salvages one document by calling ISOraDocPkg.DBSalvageDoc with a volume index and a document
 * index, then reports the procedure's integer result as the Status of an XML reply. A nonzero
 * result adds an Error element with the text JTSDBError gives for that code. Parsing, database and
 * other failures become JTSException codes thrown from the finally block.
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

public class NGOISSalvageDoc extends NGOServerInterface {

	public String execute(Connection con, XMLParser ip, XMLGenerator op)
			throws JTSException {
		int errorCode = 0;
		String errorMsg = null;
		StringBuffer outputBuffer   = null;
		CallableStatement cstmt	    = null;
		
		try {
			short volId;
			int retCode;
			int docId;
			
			String cabinetName = ip.getValueOf("CabinetName");
			cstmt = con.prepareCall("{call ISOraDocPkg.DBSalvageDoc(?,?,?)}");

			// VolumeIndex must fit a short, so "40000" (above 32767) or a non-number throws
			// NumberFormatException and ends as code -1012 before execute runs.
			volId = Short.parseShort( ip.getValueOf("VolumeIndex") );
			cstmt.setShort(1,volId);
			
			docId = Integer.parseInt( ip.getValueOf("DocumentIndex") );
			cstmt.setInt(2, docId);
			
			cstmt.registerOutParameter
                (3,java.sql.Types.INTEGER);
            
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            cstmt.execute();

            // ----- Return value of the procedure -----
            outputBuffer = new StringBuffer(500);
			outputBuffer.append(op.createOutputFile("NGOISSalvageDoc"));
            // The result code is read from OUT parameter 3, which was registered as INTEGER before
            // execute.
            retCode = cstmt.getInt(3);
			outputBuffer.append(op.writeValueOf("Status", String.valueOf(retCode)));
			if (retCode != 0) 
			{
				outputBuffer.append(op.writeValueOf("Error", JTSDBError
						.getMessage(retCode)));
			}
			outputBuffer.append(op.closeOutputFile("NGOISSalvageDoc"));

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
			// The statement is closed on every path; a close failure is ignored so that any
			// pending JTSException is still thrown.
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}				
			} catch (SQLException s) {}

			if (errorCode != 0)
				throw new JTSException(errorCode, errorMsg);		
		}

		// Reached only when no catch ran, since any error code makes the finally block throw
		// first.
		return outputBuffer.toString();
	}
}
