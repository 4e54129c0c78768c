/*
 * Reports concurrent usage statistics by calling PRTGetConcurrentUsageInfo and converting the rows
 * of its returned cursor into XML. FetchCriteria, SchedulerStartHour and SchedulerEndHour are
 * passed as inputs, and blank values are sent as SQL NULL. Parameter 6 returns a status and
 * parameter 7 a cursor. On success the reply carries the criteria, the server's current time, one
 * UsageInfo element per row, the row count and then the status. On failure it carries only the
 * status and an error message. Exceptions are logged, mapped to numeric codes and thrown as
 * JTSException after the statement and cursor are closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NGOGetConcurrentUsageInfo extends NGOServerInterface {
	public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
		CallableStatement callableStatement = null;
		String error = null;
		int errorCode = 0;
		int userDbId = 0;
		StringBuffer outputBuffer = null;
		ResultSet resultSet = null;
		int recordsFetched = 0;		
		try {
			String cabinetName=xmlParser.getValueOf("CabinetName");
			userDbId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			callableStatement = connection.prepareCall("{call PRTGetConcurrentUsageInfo(?,?,?,?,?,?,?)}");
			callableStatement.setInt(1, userDbId);
			callableStatement.setString(2,  DatabaseTransactionServer.hostName);
			// Criteria are trimmed and upper-cased, so " d " is sent as "D". A blank value goes to
			// the procedure as NULL but is reported back as "D".
			String fetchCriteria = xmlParser.getValueOf("FetchCriteria").trim().toUpperCase();						
			if (fetchCriteria.equals("")) {							
				callableStatement.setNull(3, java.sql.Types.CHAR);							
				fetchCriteria = "D";						
			} else {							
				callableStatement.setString(3, fetchCriteria);						
			}
			// Blank start and end hours are sent as VARCHAR NULL rather than as empty strings.
			String startHour = xmlParser.getValueOf("SchedulerStartHour").trim();					
			if (startHour.equals("")) {							
				callableStatement.setNull(4, java.sql.Types.VARCHAR);						
			} else {							
				callableStatement.setString(4, startHour);						
			}
			String endHour = xmlParser.getValueOf("SchedulerEndHour").trim();					
			if (endHour.equals("")) {							
				callableStatement.setNull(5, java.sql.Types.VARCHAR);						
			} else {							
				callableStatement.setString(5, endHour);						
			}
			
			callableStatement.registerOutParameter(6, java.sql.Types.INTEGER);			
			// The cursor type comes from the Oracle JDBC driver; the cursor is later fetched with
			// getObject and cast to ResultSet.
			callableStatement.registerOutParameter(7, oracle.jdbc.OracleTypes.CURSOR);
			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));			
			callableStatement.execute();						
			int status = callableStatement.getInt(6);			
			outputBuffer = new StringBuffer(500);			
			outputBuffer.append(xmlGenerator.createOutputFile("NGOGetConcurrentUsageInfo"));		
			// On failure, Status is written before Error; on success, Status is the last element,
			// after the records.
			if (status < 0) {				
				outputBuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));    			
				outputBuffer.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status, connection, userDbId)));    		
			} else {		
    			// The timestamp comes from the application server's clock in its default time
    			// zone, formatted to the second.
    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");				
    			String currDateTime = sdf.format(new Date()).trim();				
    			outputBuffer.append(xmlGenerator.writeValueOf("FetchCriteria", fetchCriteria));				
    			outputBuffer.append("\n");				
    			outputBuffer.append(xmlGenerator.writeValueOf("CurrentDateTime", currDateTime));				
    			outputBuffer.append("\n");				
    			// If the cursor is null, the ConcurrentUsageInfo wrapper is left out, but
    			// TotalNoOfRecordsFetched is still written, as 0.
    			resultSet = ((ResultSet)callableStatement.getObject(7));											   	
    			if (resultSet != null) {    			
    				outputBuffer.append("<ConcurrentUsageInfo>\n");
    				while (resultSet.next()) {    				
    					outputBuffer.append("<UsageInfo>\n");						
    					// getInt returns 0 for SQL NULL, so wasNull is checked right after each
    					// getter to write a null value instead of a misleading 0. Each check must
    					// follow its own read.
    					int peakUsage = resultSet.getInt(1);						
    					outputBuffer.append(xmlGenerator.writeValueOf("PeakUsage" ,resultSet.wasNull() ? null : String.valueOf(peakUsage)));						
    					outputBuffer.append("\n");						
    					int avgUsage = resultSet.getInt(2);						
    					outputBuffer.append(xmlGenerator.writeValueOf("AverageUsage" ,resultSet.wasNull() ? null :  String.valueOf(avgUsage)));						
    					outputBuffer.append("\n");						
    					String usageDuration = resultSet.getString(3);						
    					// The trim runs only for non-null values, because a NULL duration leaves
    					// usageDuration null.
    					outputBuffer.append(xmlGenerator.writeValueOf("UsageDuration" ,resultSet.wasNull() ? null : usageDuration.trim()));						
    					outputBuffer.append("\n");						
    					outputBuffer.append("</UsageInfo>\n");						
    					// One increment per row, so a cursor with three rows reports
    					// TotalNoOfRecordsFetched as 3.
    					recordsFetched++;					
    				}					
    				outputBuffer.append("</ConcurrentUsageInfo>\n");					
    				// The cursor is closed here and again in finally; JDBC treats closing an
    				// already closed ResultSet as a no-op.
    				resultSet.close();				
    			}			
    			outputBuffer.append(xmlGenerator.writeValueOf("TotalNoOfRecordsFetched", String.valueOf(recordsFetched)));								
    			outputBuffer.append("\n");							
    			outputBuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));						
    			outputBuffer.append("\n");		
			}//end of else		
			outputBuffer.append(xmlGenerator.closeOutputFile("NGOGetConcurrentUsageInfo"));	
		} catch (SQLException sqlException) {			
			// Each handler logs its throwable at debug level before mapping it. SQL failures
			// become -1003, with the message taken from the SQLState through JTSSQLError when the
			// vendor code is 0, and from the driver otherwise.
			DatabaseTransactionServer.errorlog.debug("", sqlException);			
			errorCode = -1003;			
			int tmp = sqlException.getErrorCode();			
			if (tmp == 0) {				
				JTSSQLError localError = new JTSSQLError(sqlException.getSQLState());				
				error = localError.getMessage();				
				error += "(SQL State : " + sqlException.getSQLState() + ")";			
			} else {				
				error = sqlException.getMessage();			
			}		
		} catch (NullPointerException nullPointerException) {			
			DatabaseTransactionServer.errorlog.debug("", nullPointerException);			
			// A null pointer becomes -1001 with no message text.
			errorCode = -1001;		
		} catch (Exception exception) {	
			DatabaseTransactionServer.errorlog.debug("", exception);
			// There is no separate NumberFormatException handler here, so a non-numeric UserDBId
			// ends up in this handler as -1000 with the exception's text.
			errorCode = -1000;			
			error = exception.toString();		
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			errorCode = -1000;			
			error = err.toString();		
		} finally {				
			// Close failures are logged and otherwise ignored, so the error code already chosen
			// still reaches the caller.
			try {					
				if (callableStatement != null) {						
					callableStatement.close();					
				}					
				if (resultSet != null) {						
					resultSet.close();					
				}			
			} catch (Exception exception) {					
				DatabaseTransactionServer.errorlog.debug("", exception);			
			}			
			// Throwing from finally, after cleanup, means outputBuffer is read below only when the
			// try block completed.
			if (errorCode != 0) {				
				throw new JTSException(errorCode, error);			
			}		
		}		
		String outputXML = outputBuffer.toString(); 
		return outputXML;	
	}
}
