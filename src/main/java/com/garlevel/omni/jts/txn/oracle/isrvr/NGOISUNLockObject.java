/*
 * Unlocks an object identified by site, volume and volume block by calling
 * ISOraVolumePkg.DBUNLockObject, and returns an XML reply whose Status is the procedure's OUT
 * result. When that result is nonzero, an Error element carries the matching JTSDBError text.
 * Exceptions are mapped to negative codes and rethrown as JTSException after the statement is
 * closed.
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

public class NGOISUNLockObject extends NGOServerInterface {

	public String execute(Connection con, XMLParser ip, XMLGenerator op)
			throws JTSException {
		CallableStatement cstmt	= null;
		int errorCode = 0;
		String errorMsg = null;
		StringBuffer outputBuffer = null;

		try {
			short siteId;
			short volId;
			int volBlockId;
			
			String cabinetName = ip.getValueOf("CabinetName");
			cstmt = con.prepareCall("{call ISOraVolumePkg.DBUNLockObject(?,?,?,?)}");

			// SiteId and VolumeId are parsed as shorts and VolBlockId as an int, in parameter
			// order 1 to 3; a value such as "70000" for SiteId overflows a short and yields code
			// -1012.
			siteId	= Short.parseShort( ip.getValueOf("SiteId") );
			cstmt.setShort(1, siteId);
			
			volId	= Short.parseShort( ip.getValueOf("VolumeId") );
			cstmt.setShort(2, volId);
			
			volBlockId	= Integer.parseInt(ip.getValueOf("VolBlockId"));
			cstmt.setInt(3,volBlockId);
			
			cstmt.registerOutParameter(4,
					java.sql.Types.INTEGER);

			cstmt.setQueryTimeout(ServerProperty.getReference()
					.getQueryTimeout(cabinetName));
			cstmt.execute();

			// ----- Return value of the procedure -----
			outputBuffer = new StringBuffer(500);
			outputBuffer.append(op.createOutputFile("NGOISUNLockObject"));
			// Status 0 means the procedure reported success; any other value is both written and
			// explained by the Error element.
			int retCode	= cstmt.getInt(4);
			outputBuffer.append(op.writeValueOf("Status", String.valueOf(retCode)));
			
			if (retCode != 0) 
			{
				outputBuffer.append(op.writeValueOf("Error", JTSDBError
						.getMessage(retCode)));
			}
			outputBuffer.append(op.closeOutputFile("NGOISUNLockObject"));

		} catch (SQLException e) {
			ErrorLogger.getError(e);
			errorCode = -1003;
			errorMsg = e.getMessage();
		} catch (NumberFormatException e) {
			ErrorLogger.getError(e);
			errorCode = -1012;
		} catch (NullPointerException e) {
			ErrorLogger.getError(e);
			errorCode = -1001;
		} catch (Exception e) {
			ErrorLogger.getError(e);
			errorCode = -1000;
			errorMsg = e.toString();
		} catch (Error e) {
			ErrorLogger.getError(e);
			errorCode = -1000;
			errorMsg = e.toString();
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}				
			} catch (SQLException s) {}
			// Runs after the close attempt, so the statement is released before the exception
			// leaves.
			if (errorCode != 0)
				throw new JTSException(errorCode, errorMsg);
		}

		return outputBuffer.toString();
	}
}
