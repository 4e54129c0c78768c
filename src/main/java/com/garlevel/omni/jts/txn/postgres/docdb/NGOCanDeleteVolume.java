/*
 * Asks the stored function PRTCanDeleteVolume whether the volume given by VolumeIndex can be
 * deleted, and wraps the answer in an XML reply. The function returns one string: a status before
 * the first Char255 and a flag after it. Status 0 writes Status and DeleteVolumeFlag, and any
 * other status writes an Error message. Failures are mapped to negative codes and thrown as a
 * JTSException after the statement and result set are closed.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOCanDeleteVolume extends NGOServerInterface {

	public NGOCanDeleteVolume() {
	}

	public String execute(Connection con, XMLParser parser, 
			   XMLGenerator xmlGen) throws JTSException {
		StringBuffer sbOutput = null;
		PreparedStatement pstmtGetDBData = null;
		int error = 0;
		String sError = null;
		int iUserDBId = 0;
		String sInput = null;
		ResultSet rs = null;
		int iStatus = -1;
		String sOutput = null;
		int iSep= -1;
		try {
			pstmtGetDBData = con.prepareCall("SELECT PRTCanDeleteVolume(?,?,?)");
			iUserDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			pstmtGetDBData.setInt(1, iUserDBId);
			pstmtGetDBData.setString(2, DatabaseTransactionServer.hostName);
			sInput = parser.getValueOf("VolumeIndex");
			// VolumeIndex is required: an empty value fails parsing and gives error -1012.
			pstmtGetDBData.setInt(3, Integer.parseInt(sInput));
			sbOutput = new StringBuffer(500);
			sbOutput.append(xmlGen.createOutputFile("NGOCanDeleteVolume"));
			rs = pstmtGetDBData.executeQuery();
			if(rs != null && rs.next())
				sOutput = rs.getString(1).trim();
			
			if (sOutput != null && !sOutput.equals("")) {
				// For example, "0", Char255, "Y" yields status 0 and flag "Y".
				iSep = sOutput.indexOf(JTSConstant.Char255);
				iStatus = Integer.parseInt(sOutput.substring(0,iSep));
			}
			// iStatus stays -1 when no row or an empty string is returned, so that case takes the
			// Error branch.
			if ( iStatus == 0 ) {
				sbOutput.append(xmlGen.writeValueOf("Status",String.valueOf(iStatus)));
				sbOutput.append(xmlGen.writeValueOf("DeleteVolumeFlag",sOutput.substring(iSep+1)));
			}	
			else
				sbOutput.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(iStatus, con, iUserDBId)));
		}
		catch (SQLException se) {
			DatabaseTransactionServer.errorlog.debug("",se);
			error = -1003;
			// When the driver reports error code 0, the message is built from the SQLState through
			// JTSSQLError, with the state appended.
			if (se.getErrorCode() == 0)
				sError = new JTSSQLError(se.getSQLState()).getMessage() +"(SQL State : "+se.getSQLState()+")";
			else
				sError = se.getMessage();
		}
		catch (NumberFormatException ne) {
			DatabaseTransactionServer.errorlog.debug("",ne);
			error = -1012;
			sError = ne.toString();
		}
		catch (NullPointerException ne) {
			DatabaseTransactionServer.errorlog.debug("",ne);
			error = -1001;
			sError = ne.toString();
		}
		catch (Exception e2) {
			DatabaseTransactionServer.errorlog.debug("",e2);
			error = -1000;
			sError = e2.toString();
		}
		catch (Error e3) {
			DatabaseTransactionServer.errorlog.debug("",e3);
			error = -1000;
			sError = e3.toString();
		}
		finally {
			// The closing tag is added even after an error, but the reply is then not returned
			// because the throw below follows.
			if (sbOutput != null)
				sbOutput.append(xmlGen.closeOutputFile("NGOCanDeleteVolume"));
			try {
				if (pstmtGetDBData != null) {
					pstmtGetDBData.close();
					pstmtGetDBData = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			}
			catch (Exception e) {
			}
			// Exceptions from closing the statement or result set are swallowed, so only the
			// recorded error is thrown.
			if (error != 0)
				throw new JTSException(error, sError);
		}
		return sbOutput.toString();
	}

}
