/*
 * Runs PRTGetConcurrentUsageInfo with the user database id, the host name, a fetch criterion and
 * optional scheduler start and end hours, then formats the concurrent usage rows as XML. Blank
 * optional inputs are sent as SQL NULL. The status in the first result set decides the path. A
 * non-negative status echoes the criterion and the server's current time, then lists each usage
 * row with a record count; a negative status yields only Status and an error message. Failures are
 * mapped to numeric codes and thrown as JTSException once the result set and statement are closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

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
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * This API retrieves concurrent usage count information.
 * </p>
 */

public class NGOGetConcurrentUsageInfo extends NGOServerInterface{

	/**
	 * Constructs a NGOGetConcurrentUsageInfo object.
	 */

	public NGOGetConcurrentUsageInfo(){}

	/**
	 * Retrieves concurrent usage count information.
	 * 
	 * @param  con the connection object.
	 * @param  xmlparser has the parsed XML document.
	 * @param  xmlgen used to create XML document.
	 * @return the concurrent usage records matching the arguments passed.
	 */
	public String execute(Connection con, XMLParser xmlparser, XMLGenerator xmlgen) throws JTSException {

		StringBuffer outputXml = null;
		CallableStatement stmt = null;
		ResultSet rs = null;
		int errorcode = 0;
		ResultSet totalrecord = null;
		String mysqlerrormsg = null;
		int status = 0;
		// Counts the UsageInfo elements written, which is reported as TotalNoOfRecordsFetched.
		int recordcount = 0;
		try{
			String      cabinetname			= xmlparser.getValueOf("CabinetName");
			int         userdbid			= Integer.parseInt(xmlparser.getValueOf("UserDBId"));
			stmt	= con.prepareCall("exec PRTGetConcurrentUsageInfo ?,?,?,?,?");
			stmt.setInt(1, userdbid);
			stmt.setString(2, DatabaseTransactionServer.hostName);
			String fetchCriteria		= xmlparser.getValueOf("FetchCriteria");
			// Trimmed and upper-cased so that " d " and "D" are sent alike; a null value throws
			// NullPointerException, which is reported as -1001.
			fetchCriteria				= fetchCriteria.trim();
			fetchCriteria				= fetchCriteria.toUpperCase();
			if (fetchCriteria.equals("")){
				stmt.setNull(3, Types.CHAR);
				// The procedure receives NULL, but the reply echoes "D".
				fetchCriteria = "D";
			} else {
				stmt.setString(3, fetchCriteria);
			}
			String schedulerstarthour	= xmlparser.getValueOf("SchedulerStartHour");
			schedulerstarthour			= schedulerstarthour.trim();
			// Blank hours are sent as NULL VARCHAR rather than as an empty string; the end hour
			// below follows the same rule.
			if(schedulerstarthour.equals(""))
				stmt.setNull(4, Types.VARCHAR);
			else
				stmt.setString(4, schedulerstarthour);

			String schedulerendhour		= xmlparser.getValueOf("SchedulerEndHour");
			schedulerendhour			= schedulerendhour.trim();
			if(schedulerendhour.equals(""))
				stmt.setNull(5, Types.VARCHAR);
			else
				stmt.setString(5, schedulerendhour);

			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetname));
			stmt.execute();
			rs = stmt.getResultSet();
			if(rs != null){
				// Only the first row's first column is read as the status; with no row it stays 0,
				// which counts as success.
				if(rs.next()){
					status = rs.getInt(1);
				}
				rs.close();
				rs = null;
			}

			outputXml =  new StringBuffer(500);
			outputXml.append(xmlgen.createOutputFile("NGOGetConcurrentUsageInfo"));
			if(status >= 0){
				// Formatted from the server's clock in its default time zone, using a 24-hour
				// clock.
				SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
				String currentDateTime = sdf.format ( new Date() );
				currentDateTime = currentDateTime.trim();
				outputXml.append(xmlgen.writeValueOf("FetchCriteria", fetchCriteria));
				outputXml.append("\n");
				outputXml.append(xmlgen.writeValueOf("CurrentDateTime", currentDateTime));
				outputXml.append("\n");
				// The rows, the count and Status are written only when the procedure returns a
				// second result.
				if(stmt.getMoreResults()){
					rs = stmt.getResultSet();
					if(rs != null){
						outputXml.append("<ConcurrentUsageInfo>\n");
						while(rs.next()){
							outputXml.append("<UsageInfo>\n");
							int peakusage = rs.getInt(1);
							// wasNull tells SQL NULL apart from a real 0, so a NULL peak is
							// written as null rather than "0"; the average below works the same
							// way.
							outputXml.append(xmlgen.writeValueOf("PeakUsage",rs.wasNull() ? null : String.valueOf(peakusage)));
							outputXml.append("\n");
							int averageusage = rs.getInt(2);
							outputXml.append(xmlgen.writeValueOf("AverageUsage",rs.wasNull() ? null : String.valueOf(averageusage)));
							outputXml.append("\n");
							String usageduration = rs.getString(3);
							outputXml.append(xmlgen.writeValueOf("UsageDuration",rs.wasNull() ? null : usageduration.trim()));
							outputXml.append("\n");
							outputXml.append("</UsageInfo>\n");
							recordcount++;
						}
						outputXml.append("</ConcurrentUsageInfo>\n");
						rs.close();
					}
					// Equals the number of UsageInfo elements written, and stays 0 when the second
					// result has no rows.
					outputXml.append(xmlgen.writeValueOf("TotalNoOfRecordsFetched", String.valueOf(recordcount)));
					outputXml.append("\n");
					outputXml.append(xmlgen.writeValueOf("Status", String.valueOf(status)));
					outputXml.append("\n");
				}
			}else{
				// On a negative status the reply holds Status and the JTSDBError message, with no
				// echoed inputs.
				outputXml.append(xmlgen.writeValueOf("Status", String.valueOf(status)));
				String errorMsg = JTSDBError.getMessage(status, con, userdbid);
				outputXml.append(xmlgen.writeValueOf("Error", errorMsg));
			}
			outputXml.append(xmlgen.closeOutputFile("NGOGetConcurrentUsageInfo"));
		}catch(SQLException se){
			DatabaseTransactionServer.errorlog.debug("",se);
			errorcode = -1003;
			// With no vendor code, the message comes from JTSSQLError for the SQL state; otherwise
			// the driver's message is kept.
			if(se.getErrorCode() == 0){
				mysqlerrormsg = (new JTSSQLError(se.getSQLState())).getMessage() +"(SQL State : "+se.getSQLState()+")";
			}else{
				mysqlerrormsg = se.getMessage();
			}
		}catch(NullPointerException npe){
			DatabaseTransactionServer.errorlog.debug("",npe);
			errorcode = -1001;
		}catch(Exception e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errorcode = -1000;
			mysqlerrormsg = e.toString();
		}catch(Error e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errorcode = -1000;
			mysqlerrormsg = e.toString();
		}finally{
			try{
				// The result set is closed before its statement; close errors are only logged, so
				// the pending error code still reaches the caller.
				if(rs!=null){
					rs.close();
					rs = null;
				}
				if(stmt!=null){
					stmt.close();
					stmt = null;
				}
			}catch(Exception e){
				DatabaseTransactionServer.errorlog.debug("",e);
			}
			// Because the throw happens in finally, outputXml is returned only when no handler
			// ran.
			if(errorcode != 0){
				throw new JTSException(errorcode, mysqlerrormsg);
			}
		}
		return outputXml.toString();
	}
}
