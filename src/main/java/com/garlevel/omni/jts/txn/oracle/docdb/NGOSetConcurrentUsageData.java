/*
 * Records a snapshot of concurrent usage. It counts the rows in PDBCONNECTION and purges
 * PDBConcurrentUsageInfo rows whose difference between SYSDATE and RECORDEDDATETIME is at least
 * the requested Duration. It then inserts the current count with SYSDATE. The reply holds the
 * count, a freshly read database time and Status 0. Any failure is rethrown as a JTSException
 * whose message is prefixed with the class name.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOSetConcurrentUsageData extends NGOServerInterface  {
	public NGOSetConcurrentUsageData() {
	}
	

	public String  execute(Connection p_objCon,XMLParser p_objXMLParser,XMLGenerator p_objXMLGenerator)throws JTSException {
				
		StringBuffer objInputXMLBuf = null;
		Statement objStmt = null;
		PreparedStatement objPstmt = null;
		ResultSet objRS = null;
		int nErrCode = 0;
		String strErrMsg = null;
		int nConnUserCount = 0;
		int nDelCount = 0;
		String strRecordedTime = null;
		try {
			// Duration is bound as a string in both statements below, so the database converts it
			// for the comparison with the date difference.
			String strDuration = p_objXMLParser.getValueOf("Duration");
		
			objStmt = p_objCon.createStatement();
			objRS = objStmt.executeQuery("SELECT COUNT(*) FROM PDBCONNECTION");
			if(objRS!=null){
				// COUNT(*) returns exactly one row, so the result of next() is not checked.
				objRS.next();
				nConnUserCount = objRS.getInt(1);
			}
			objRS.close();
			objPstmt = p_objCon.prepareStatement("Select Count(*) from PDBConcurrentUsageInfo where ((SELECT SYSDATE FROM DUAL) - RECORDEDDATETIME ) >= ?");
			objPstmt.setString(1, strDuration);
			objRS = objPstmt.executeQuery();
			if(objRS != null){
			objRS.next();
			nDelCount = objRS.getInt(1);
			}
			objRS.close();
			objPstmt.close();
			// The DELETE runs only when the count query found rows to remove.
			if(nDelCount > 0){
				objPstmt = p_objCon.prepareStatement("DELETE FROM PDBConcurrentUsageInfo WHERE ((SELECT SYSDATE FROM DUAL) - RECORDEDDATETIME ) >= ?");
				objPstmt.setString(1, strDuration);
				objPstmt.executeUpdate();
				objPstmt.close();
			}
			// The VALUES list has no column names, so the count goes into the table's first column
			// and SYSDATE into its second.
			objStmt.executeUpdate("INSERT INTO PDBConcurrentUsageInfo VALUES ('" + nConnUserCount + "',(SELECT SYSDATE FROM DUAL))");
			// RecordedTime comes from a separate SYSDATE query and is not read back from the
			// inserted row.
			objRS = objStmt.executeQuery("SELECT SYSDATE FROM DUAL");
			if(objRS != null)
			{
				objRS.next();
				strRecordedTime = objRS.getString(1);
			}
			objRS.close();
			
			objInputXMLBuf = new StringBuffer(500); //500 buffer size
			objInputXMLBuf.append(p_objXMLGenerator.createOutputFile("NGOSetConcurrentUsageData"));
			objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("ConnUserCount", String.valueOf(nConnUserCount)));	
			objInputXMLBuf.append("\n");
			objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("RecordedTime", strRecordedTime));
			objInputXMLBuf.append("\n");
			// Status is always 0 here, because every failure leaves through the JTSException in
			// the finally block.
			objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("Status",String.valueOf(0)));
			objInputXMLBuf.append("\n");
			objInputXMLBuf.append(p_objXMLGenerator.closeOutputFile("NGOSetConcurrentUsageData"));
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nErrCode = -1003;
			if(e.getErrorCode()==0){ 
				JTSSQLError objJTSSQLError = new JTSSQLError(e.getSQLState());
				strErrMsg	=objJTSSQLError.getMessage()+"(SQL State : "+e.getSQLState()+")";
			}
			else
				strErrMsg = e.getMessage();
			
			
		} catch(NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nErrCode = -1012;
		} catch(NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nErrCode = -1001;
		} catch(Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nErrCode = -1000;
			strErrMsg = e.toString();
		}
		finally {
			try {
				if(objStmt != null)
					objStmt.close();
				if(objPstmt != null)
					objPstmt.close();
				if(objRS != null)
					objRS.close();
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("",e);
			}
			// NumberFormatException and NullPointerException leave strErrMsg null, so their
			// message ends in "null".
			if(nErrCode != 0) {
				if(nErrCode == -1003)
					throw new JTSException(nErrCode,"NGOSetConcurrentUsageData : "+ strErrMsg);
				else
					throw new JTSException(nErrCode,"NGOSetConcurrentUsageData : " + strErrMsg);
			}
		}
		return objInputXMLBuf.toString();
	}
}
