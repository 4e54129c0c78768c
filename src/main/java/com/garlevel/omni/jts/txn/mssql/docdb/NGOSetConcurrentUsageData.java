/*
 * Records one sample of concurrent usage. It counts the rows in PDBCONNECTION, takes the database
 * server's current time, deletes samples older than Duration days from PDBConcurrentUsageInfo, and
 * inserts the new count and time. The reply carries the count, the time and a Status of 0. Any
 * failure is logged and thrown as a JTSException instead.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOSetConcurrentUsageData extends NGOServerInterface {

	public NGOSetConcurrentUsageData() {

	}

	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException {
		StringBuffer outputXmlString = null;
		Statement stmt = null;
		ResultSet rs = null;
		int errCode = 0;
		String errString = null;
		Object object = null;
		int connUserCount = 0;
		String recordedDateTime = null;
		try 
		{
			String duration = parser.getValueOf("Duration");
			stmt    = con.createStatement();
			// NOLOCK reads the table without waiting on locks, so the count may include rows from
			// uncommitted work. COUNT(*) always returns exactly one row.
			rs 		= stmt.executeQuery("SELECT COUNT(*) FROM PDBCONNECTION WITH(NOLOCK)");
			
			if (rs!= null){
				rs.next();
				connUserCount = rs.getInt(1);
			}
			rs.close();
			// The time comes from the database clock, not the application server's. It is kept as
			// the driver's string form for both the insert and the reply.
			rs = stmt.executeQuery("SELECT GETDATE()");
			
			if (rs!= null){
				rs.next();
				recordedDateTime = rs.getString(1);
			}
			
			rs.close();
			// duration must be numeric before it is put into the statement
			stmt.executeUpdate("DELETE FROM PDBConcurrentUsageInfo where (RecordedDateTime) <= (SELECT GETDATE()-" + new BigDecimal(duration.trim()).toPlainString() + ")" );
			// The count and the time are both inserted as quoted strings, and the table's column
			// order decides which value lands in which column.
			stmt.executeUpdate("INSERT INTO PDBConcurrentUsageInfo VALUES (\'" + connUserCount + "\',\'" + recordedDateTime + "\')" );
			outputXmlString = new StringBuffer(500);
			outputXmlString.append(gen.createOutputFile("NGOSetConcurrentUsageData"));
			outputXmlString.append(gen.writeValueOf("ConnUserCount",String.valueOf(connUserCount)));
			outputXmlString.append("\n");
			outputXmlString.append(gen.writeValueOf("RecordedTime",recordedDateTime));
			outputXmlString.append("\n");
			outputXmlString.append(gen.writeValueOf("Status",String.valueOf(0)));
			outputXmlString.append("\n");
			outputXmlString.append(gen.closeOutputFile("NGOSetConcurrentUsageData"));
			
		} catch (SQLException sqle){
			DatabaseTransactionServer.errorlog.debug("",sqle);
			errCode = -1003;
		    
		    if(sqle.getErrorCode()==0){
		    	errString = new JTSSQLError(sqle.getSQLState()).getMessage()+"(SQL State : "+sqle.getSQLState()+")";
		    }
		    else{
		        errString = sqle.getMessage();
		    }
		} catch (NumberFormatException nfe){
			DatabaseTransactionServer.errorlog.debug("",nfe);
			// A non-numeric Duration ends up here as -1012.
			errCode = -1012;
		}
		catch (NullPointerException npe){
			DatabaseTransactionServer.errorlog.debug("",npe);
			errCode = -1001;
		}
		catch (Exception e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errString = e.toString();
		}
		finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception mexc) {
				// Unlike the other failures, an exception while closing is only logged and does
				// not change errCode.
				DatabaseTransactionServer.errorlog.debug("",mexc);
			}

			if (errCode != 0)
				throw new JTSException(errCode, errString);

		}

		return outputXmlString.toString();
	}

}
