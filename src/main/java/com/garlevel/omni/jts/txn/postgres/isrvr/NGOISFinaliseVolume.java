package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * NGOISFinaliseVolume class finalizes a volume with a given volume Index
 *
 */

public class NGOISFinaliseVolume extends NGOServerInterface {// start of NGOISFinaliseVolume class

	/**
	 * returns output XML string to application
	 * 
	 * @param con Connection object to get database connection
	 * @param inObj XMLParser Object holding input XML string
	 * @param outObj XMLGenerator Object holding output XML string to be
	 * returned to the application
	 * @return String holding output XML which is executed by the application
	 */
	public String execute(Connection con, XMLParser inObj, XMLGenerator outObj) throws JTSException {
		int retCode = 0;
		String errString = null;
		StringBuffer op = null;
		PreparedStatement pstmt = null;

		try {
			short volumeIndex=0;
			inObj.getValueOf("CabinetName");
			// A non-numeric or out-of-short-range VolumeIndex is reported as -1012 before any
			// database call.
			volumeIndex = Short.parseShort(inObj.getValueOf("VolumeIndex"));			
			ResultSet rs = null;
			retCode = 0;

			// Autocommit is off so the finalisation is committed only when the procedure returns
			// status 0.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select DBFinaliseVolume(?)");
			pstmt.setShort(1, volumeIndex);
			pstmt.execute();
			String res = new String();//Output String 
			rs = pstmt.getResultSet();
			int orCode = 0;
			// With no row, res stays "" and the output holds only the envelope, with no commit or
			// rollback. A NULL column leads to -1001.
			if (rs != null && rs.next()) {
				res = rs.getString(1);					
			}
			op = new StringBuffer(500); 
			op.append(outObj.createOutputFile("NGOISFinaliseVolume"));
			if (!res.equals("")) {
				orCode = Integer.parseInt(res.trim());
				op.append(outObj.writeValueOf("Status", String.valueOf(orCode)));
				if (orCode != 0) {
					op.append(outObj.writeValueOf("Error", JTSDBError.getMessage(orCode)));
					con.rollback();
				} else {
					con.commit();
				}
			}
			op.append(outObj.closeOutputFile("NGOISFinaliseVolume"));
			
		} catch (SQLException exp) { // start of catch block
			retCode = -1003;
			errString = exp.getMessage();
			// A failed rollback turns the code into -1000 but keeps the original SQLException
			// text.
			try {
				con.rollback();
			} catch (Exception ee) {
				ErrorLogger.getError(ee);
				retCode = -1000;
				errString = exp.toString();
			}

		}  // end of catch block
		catch (NumberFormatException nexp) {
			retCode = -1012;
		}
		catch (NullPointerException nexp) {
			retCode = -1001;
		}
		catch (Exception exp) {
			retCode = -1000;
			errString = exp.toString();
		} catch (Error ERR) {
			retCode = -1000;
			errString = ERR.toString();
		} finally {
			try {
				if (pstmt != null) { // pst is not closed
					pstmt.close(); // closing the pst
					pstmt = null;
				}

			} catch (SQLException sexception) { // start of catch block
			}

			// Any failure throws after pstmt is closed, so the output is returned only on success.
			if (retCode != 0) // if some error is there throw exception
			{
				throw new JTSException(retCode, errString);
			}

		}

		return op.toString();
	} // end of execute method
} // end class NGOISFinaliseVolume
