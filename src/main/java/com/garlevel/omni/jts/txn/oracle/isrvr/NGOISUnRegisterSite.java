/*
 * Removes a site registration through ISOraSitePkg.DBUnRegisterSite, passing the site id and
 * reading the procedure's integer result from its second parameter. The result is written as
 * Status, with an Error text from JTSDBError when it is nonzero. Failures are converted into
 * JTSException codes after the statement is closed.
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

public class NGOISUnRegisterSite extends NGOServerInterface {

	public String execute(Connection con, XMLParser ip, XMLGenerator op)
			throws JTSException {
		int errorCode = 0;
		String errorMsg = null;
		StringBuffer outputBuffer  = null;
		CallableStatement cstmt	   = null;
		
		try {
			short siteId;
			int retCode;
			
			String cabinetName = ip.getValueOf("CabinetName");
			cstmt = con.prepareCall("{call ISOraSitePkg.DBUnRegisterSite(?,?)}");

			// Short.parseShort throws NumberFormatException for a null, empty or out-of-range
			// value, for example "-40000", which ends as code -1012.
			siteId = Short.parseShort(ip.getValueOf("SiteId"));
			cstmt.setShort(1, siteId);
			
			cstmt.registerOutParameter
                (2,java.sql.Types.INTEGER);
            
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
            cstmt.execute();

            // ----- Return value of the procedure -----
            outputBuffer = new StringBuffer(500);
			outputBuffer.append(op.createOutputFile("NGOISUnRegisterSite"));
            // Read only after execute, because JDBC does not allow reading an OUT parameter before
            // the call has run.
            retCode = cstmt.getInt(2);
			outputBuffer.append(op.writeValueOf("Status", String.valueOf(retCode)));
			if (retCode != 0) 
			{
				outputBuffer.append(op.writeValueOf("Error", JTSDBError
						.getMessage(retCode)));
			}
			outputBuffer.append(op.closeOutputFile("NGOISUnRegisterSite"));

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
