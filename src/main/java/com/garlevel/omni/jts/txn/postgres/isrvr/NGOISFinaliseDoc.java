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
 * NGOISFinaliseDoc class finalizes document for a given volume
 *
 */

public class NGOISFinaliseDoc extends NGOServerInterface {// start of NGOISFinaliseDoc class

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
			short volumeIndex=0, clientSite=0,processId = 0;
			int documentIndex=0,userId=0;			
			char flag;
			short checkLock = 0;
			inObj.getValueOf("CabinetName");
			// All inputs are parsed before any database call. A non-numeric or out-of-range value,
			// such as 40000 for a short, raises NumberFormatException, reported as -1012.
			volumeIndex = Short.parseShort(inObj.getValueOf("VolumeIndex"));
			clientSite = Short.parseShort(inObj.getValueOf("ClientSite"));
			documentIndex = Integer.parseInt(inObj.getValueOf("DocumentIndex"));
			// Only the first character of DocumentFlag is used. An empty value throws
			// StringIndexOutOfBoundsException, which the generic catch reports as -1000.
			flag = (inObj.getValueOf("DocumentFlag")).charAt(0);
			checkLock = Short.parseShort(inObj.getValueOf("CheckLock"));
			userId = Integer.parseInt(inObj.getValueOf("UserId"));
			processId = Short.parseShort(inObj.getValueOf("ProcessId"));
			
			ResultSet rs = null;
			retCode = 0;

			// Autocommit is off so the procedure's changes are committed or rolled back below
			// according to the status it returns.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select DBFinaliseDoc(?,?,?,?,?,?,?)");
			pstmt.setShort(1, volumeIndex);
			pstmt.setShort(2, clientSite);
			pstmt.setInt(3, documentIndex);
			pstmt.setString(4, String.valueOf(flag));
			pstmt.setShort(5, checkLock);
			pstmt.setInt(6, userId);
			pstmt.setShort(7, processId);
			pstmt.execute();
			String res = new String();//Output String 
			rs = pstmt.getResultSet();
			int orCode = 0;
			
			// With no row, res stays "", so no Status is written and neither commit nor rollback
			// runs. A NULL column makes res null, which fails at equals and is reported as -1001.
			if (rs != null && rs.next()) {
				res = rs.getString(1);					
			}

			op = new StringBuffer(500); 
			// The root element is spelled NGOISFinalizeDoc, which differs from the class name.
			op.append(outObj.createOutputFile("NGOISFinalizeDoc"));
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
			op.append(outObj.closeOutputFile("NGOISFinalizeDoc"));
			
		} catch (SQLException exp) { // start of catch block
			ErrorLogger.getError(exp);
			retCode = -1003;
			errString = exp.getMessage();
			// If the rollback also fails, the code becomes -1000 but the message still comes from
			// the original SQLException.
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

			if (retCode != 0) // if some error is there throw exception
			{
				throw new JTSException(retCode, errString);
			}

		}

		return op.toString();
	} // end of execute method
} // end class NGOISFinaliseDoc
