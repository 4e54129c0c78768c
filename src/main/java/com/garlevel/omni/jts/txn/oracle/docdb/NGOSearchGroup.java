/*
 * Searches user groups by calling the stored procedure PRTSearchGroup and returns the result as an
 * XML reply. `execute` reads each filter from the request XML and binds it as an IN parameter,
 * using SQL NULL for absent or out-of-range values. It then runs the call with the cabinet's query
 * timeout and reads the status, the counts and a cursor of group rows from the OUT parameters.
 * Each row becomes a Group element. Every failure is caught, mapped to a numeric code and rethrown
 * as a JTSException once the statement is closed.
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

public class NGOSearchGroup extends NGOServerInterface {

	/**
	 * Returns the reply text built in ngXmlOutput. Any failure reaches the caller only as the
	 * JTSException thrown from the finally block, because every catch sets a non-zero errCode.
	 */
	public String execute(Connection con, XMLParser ngXmlParser, XMLGenerator ngXmlWriter) throws JTSException {		
		StringBuffer ngXmlOutput = null;		
		CallableStatement cs = null;
		
		int errCode = 0, recordsFetched , totalRecords, inpCnt , status;
		String errMsg=null;
		
		try {			
			///// Query
			cs = con.prepareCall("{call PRTSearchGroup(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");		
			
			// UserDBId is required. An empty or non-numeric value raises NumberFormatException,
			// which is reported as -1012.
			int userDBId = Integer.parseInt(ngXmlParser.getValueOf("UserDBId"));
			cs.setInt(1, userDBId);

			cs.setString(2,DatabaseTransactionServer.hostName);
			
			int groupIndex = -1;
			String tmp = ngXmlParser.getValueOf("GroupIndex");
			if (!tmp.equals("")){
				groupIndex = Integer.parseInt(tmp);
			}
			// Only a positive index filters the search. An absent value stays -1, and 0 is also
			// sent as NULL.
			if (groupIndex > 0) {
				cs.setInt(3, groupIndex);
			}else {
				cs.setNull(3, java.sql.Types.INTEGER);
			}
			
			tmp = ngXmlParser.getValueOf("GroupName");
			if (tmp.equals("")){
				cs.setNull(4, java.sql.Types.CHAR);
			}else {				
				// The name is passed through convertToSQLString first, then each '*' from the
				// request becomes '%'. For example, Fin* is sent as Fin%.
				cs.setString(4, ngXmlParser.convertToSQLString(tmp).replace('*','%'));
			}
		
			tmp = ngXmlParser.getValueOf("CreationDateTime");
			if (tmp.equals("")){
				cs.setNull(5, java.sql.Types.CHAR);
			}else {
				cs.setString(5, tmp);
			}
		
			tmp = ngXmlParser.getValueOf("ExpiryDateTime");
			if (tmp.equals("")){
				cs.setNull(6, java.sql.Types.CHAR);
			}else {
				cs.setString(6, tmp);
			}		

			int parentGroupIndex = -1;
			tmp = ngXmlParser.getValueOf("ParentGroupIndex");
			if (!tmp.equals("")){
				parentGroupIndex = Integer.parseInt(tmp);
			}
			// Unlike GroupIndex, a parent index of 0 is bound as a real value. Only an absent
			// value (-1) or a negative one becomes NULL.
			if (parentGroupIndex >= 0) {
				cs.setInt(7, parentGroupIndex);
			}else {
				cs.setNull(7, java.sql.Types.INTEGER);
			}

			short orderBy = -1;
			tmp = ngXmlParser.getValueOf("OrderBy");
			if (!tmp.equals("")){
				orderBy = Short.parseShort(tmp);
			}
			if (orderBy > 0) {
				cs.setShort(8, orderBy);
			}else {
				cs.setNull(8, java.sql.Types.SMALLINT);
			}
			
			tmp = ngXmlParser.getValueOf("SortOrder");
			if(tmp.equals(""))
				tmp = "A";
			// Only the first character is sent, and an empty field defaults to A. For example,
			// Descending is sent as D.
			cs.setString(9, String.valueOf(tmp.charAt(0)));
			
			int startFrom = -1;
			tmp = ngXmlParser.getValueOf("StartFrom");
			if (!tmp.equals("")){
					startFrom = Integer.parseInt(tmp);
			}
			if (startFrom >= 0){
				cs.setInt(10, startFrom);
			}else {
				cs.setNull(10, java.sql.Types.INTEGER);
			}

			int noOfRecordsToFetch = -1;
			tmp = ngXmlParser.getValueOf("NoOfRecordsToFetch");
			if (!tmp.equals("")){
				noOfRecordsToFetch = Integer.parseInt(tmp);
			}
			// The row count is capped at the server batch size. With a batch size of 100, a
			// request for 500 binds 100 and a request for 20 binds 20. An absent count stays -1
			// and becomes NULL when the batch size is not negative.
			if(noOfRecordsToFetch < DatabaseTransactionServer.batchSize)
				inpCnt = noOfRecordsToFetch;
			else
				inpCnt = DatabaseTransactionServer.batchSize;
			if (inpCnt >= 0){
				cs.setInt(11, inpCnt);
			}else {
				cs.setNull(11, java.sql.Types.INTEGER);
			}			
		
			cs.registerOutParameter(12, java.sql.Types.INTEGER);
			cs.registerOutParameter(13, java.sql.Types.INTEGER);
			cs.registerOutParameter(14, java.sql.Types.INTEGER);
			cs.registerOutParameter(15, oracle.jdbc.OracleTypes.CURSOR);
			
			// The timeout is looked up per cabinet and must be set before execute for it to apply.
			int timeout = ServerProperty.getReference().getQueryTimeout(ngXmlParser.getValueOf("CabinetName"));					
			cs.setQueryTimeout(timeout);
			
			cs.execute();

			ResultSet rs = null;
			
			// OUT values can be read only after execute. Index 14 holds the status, 13 the rows
			// fetched and 12 the total matches.
			status = cs.getInt(14);
			
			recordsFetched = cs.getInt(13);
			
			totalRecords = cs.getInt(12);
			
			rs = null;				
							
			ngXmlOutput = new StringBuffer(500);		
			ngXmlOutput.append(ngXmlWriter.createOutputFile("NGOSearchGroup"));				
			// IF:1
			if (status < 0) {									
				// IF:2 ~ IF:2_ELSE
				// IF:2				
				if(status == (-50112))
				{
					// A status of -50112 is reported as an empty success: Status 0, both counts 0
					// and no Groups element.
					ngXmlOutput.append(ngXmlWriter.writeValueOf("Status", "0"));					
					ngXmlOutput.append(ngXmlWriter.writeValueOf("NoOfRecordsFetched", "0"));
					ngXmlOutput.append(ngXmlWriter.writeValueOf("TotalNoOfRecords", "0"));
				}
				// IF:2_ELSE
				else
				{				
					ngXmlOutput.append(ngXmlWriter.writeValueOf("Status",String.valueOf(status)));
					// Any other negative status is returned with its error text, which JTSDBError
					// looks up using the same connection and user.
					ngXmlOutput.append(ngXmlWriter.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
				}				
				// } END : IF:2 ~ IF:2_ELSE
			}
			// IF:1_ELSE
			else  {								
				ngXmlOutput.append(ngXmlWriter.writeValueOf("Status",String.valueOf(status)));
				ngXmlOutput.append(ngXmlWriter.writeValueOf("NoOfRecordsFetched",String.valueOf(recordsFetched)));
				ngXmlOutput.append(ngXmlWriter.writeValueOf("TotalNoOfRecords",String.valueOf(totalRecords)));
				// The cursor is opened only on the success path. A null cursor still yields the
				// counts but no Groups element.
				rs = (ResultSet)cs.getObject(15);
				// IF:3 ~ IF:3_ELSE
				if(rs != null) {												
					ngXmlOutput.append("<Groups>\n");						
					//	LOOP-L1 : 
					while(rs.next()) { //all Groups					
						ngXmlOutput.append("<Group>\n");						
						// getInt returns 0 for a NULL column, so GroupIndex is always written as a
						// number.
						ngXmlOutput.append(ngXmlWriter.writeValueOf("GroupIndex",String.valueOf(rs.getInt(1))));	
						// wasNull refers to the column read just before it, so each getString must
						// come before its check. NULL columns are written as null and others are
						// trimmed.
						tmp = rs.getString(2);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("GroupName",(rs.wasNull()==true) ? null : tmp.trim()));
						tmp = rs.getString(3);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("CreationDateTime",(rs.wasNull()==true) ? null : tmp.trim()));
						tmp = rs.getString(4);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("ExpiryDateTime",(rs.wasNull()==true) ? null : tmp.trim()));
						tmp = rs.getString(5);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("Privileges",(rs.wasNull()==true) ? null : tmp.trim()));
						tmp = rs.getString(6);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("Comment",(rs.wasNull()==true) ? null : tmp.trim()));
						tmp = rs.getString(7);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("Owner",(rs.wasNull()==true) ? null : tmp.trim()));
						tmp = rs.getString(8);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("GroupType",(rs.wasNull()==true) ? null : tmp.trim()));						
						tmp = rs.getString(9);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("ParentGroupIndex",(rs.wasNull()==true) ? null : tmp.trim()));
						ngXmlOutput.append("</Group>\n");
					}
					// } END : LOOP-L1				
					ngXmlOutput.append("</Groups>\n");							
					
					rs.close();
				}							
				// } END : IF:3 ~ IF:3_ELSE	
			}
			// } END : IF:1 ~ IF:1_ELSE
			ngXmlOutput.append(ngXmlWriter.closeOutputFile("NGOSearchGroup"));
			rs=null;
		}
		catch(SQLException e) {
			DatabaseTransactionServer.errorlog.debug("",e); 
			
			// For SQL failures the code is -1003. When the driver gives no vendor error code, the
			// message is built from the SQLState instead.
			errCode = -1003;
			
			if (e.getErrorCode() == 0) {
			         errMsg = (new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")"; 
			} 
			else {
			        errMsg = e.getMessage();
			} 
		}
		catch(NumberFormatException e){			
			DatabaseTransactionServer.errorlog.debug("",e);
			// Number and null-pointer failures leave errMsg null, so the JTSException carries only
			// the code.
			errCode = -1012;
		}
		catch(NullPointerException e){			
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1001;
		}
		catch(Exception e){			
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errMsg = e.toString();
		}
		catch(Error e){			
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errMsg = e.toString();
		}finally{
			// A failure while closing is ignored. The pending error is thrown only after the close
			// has been attempted.
			try{
				if(cs != null)
					cs.close();
			}catch(Exception e){}
			if (errCode != 0)
					throw new JTSException(errCode, errMsg);
		}
		return ngXmlOutput.toString();			
	}
}
