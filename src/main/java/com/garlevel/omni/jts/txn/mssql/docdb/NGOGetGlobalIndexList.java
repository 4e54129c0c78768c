/*
 * Lists global indexes for the XML response by calling the stored procedure PRTGetGlobalIndexList
 * and reading its result sets in a fixed order: a status set, then the index rows, then a counts
 * set. Request values come from the XMLParser, and the reply is built in one StringBuffer between
 * createOutputFile and closeOutputFile. Every exception is turned into a numeric code in the catch
 * blocks. That code is thrown as a JTSException from finally, after the statement is closed, so
 * the caller gets either the whole XML or an exception.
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

public class NGOGetGlobalIndexList extends NGOServerInterface {
	public String execute(Connection con, XMLParser ngoXMLParser, XMLGenerator ngoXMLGenerator) throws JTSException {
		StringBuffer outputXml = null;
		CallableStatement stmt = null;
		int error = 0;
		String errorDesc = null;
		try {
			int userDbId = Integer.parseInt(ngoXMLParser.getValueOf("UserDBId"));
			String strIndexFlag = ngoXMLParser.getValueOf("IndexFlag");
			// An empty IndexFlag becomes char 0, which later sends SQL NULL as parameter 5;
			// otherwise only the first character is sent, so "AB" sends "A".
			char indexFlag = ((strIndexFlag.equals("") ? 0 : strIndexFlag.charAt(0)));
			String strIndexType = ngoXMLParser.getValueOf("IndexType");
			char indexType = ((strIndexType.equals("") ? 0 : strIndexType.charAt(0)));
			short startPos = Short.parseShort(ngoXMLParser.getValueOf("StartPos"));
			short numOfRec= Short.parseShort(ngoXMLParser.getValueOf("NoOfRecordsToFetch"));
			
			
			// Caps the page at DatabaseTransactionServer.batchSize: with a batch size of 100, a
			// request for 250 sends 100 and a request for 30 sends 30.
			short noOfRecordsToFetch = numOfRec < DatabaseTransactionServer.batchSize?numOfRec:(short)DatabaseTransactionServer.batchSize;
			String query = "exec PRTGetGlobalIndexList ?,?,?,?,?,?";
			
			int status=0;
			
			stmt = con.prepareCall(query);
			// Parameters are positional and must follow the procedure's order: user DB id, host
			// name, start position, index type, index flag, record count.
			stmt.setInt(1, userDbId);
			
			stmt.setString(2, DatabaseTransactionServer.hostName);
			stmt.setShort(3, startPos);
			if (indexType != 0)
				stmt.setString(4, String.valueOf(indexType));
			else
				stmt.setNull(4, Types.CHAR);
			if (indexFlag != 0)
				stmt.setString(5, String.valueOf(indexFlag));
			else
				stmt.setNull(5, Types.CHAR);
			
			stmt.setShort(6, noOfRecordsToFetch);
			// to fetch 50 resultset chunk at a time
			stmt.setFetchSize(50);
			// The query timeout is looked up per cabinet name through ServerProperty.
			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(ngoXMLParser.getValueOf("CabinetName")));
			ResultSet rs;
			stmt.execute();
			String strRet=new String();
			
			rs = stmt.getResultSet();
			
			if(rs != null)
			{
				
				// If the status set has several rows, only the last row's first column is kept; if
				// there is no set, status stays 0.
				while (rs.next()) {
					
					status = rs.getInt(1);
				}
			}
			outputXml = new StringBuffer(500);
			outputXml.append(ngoXMLGenerator.createOutputFile("NGOGetGlobalIndexList"));
			// -50112 is reported as success with zero fetched and zero total records, and no
			// further result sets are read.
			if(status == -50112){
				status=0;
				outputXml.append(ngoXMLGenerator.writeValueOf("Status", String.valueOf(status)));
				outputXml.append(ngoXMLGenerator.writeValueOf("NoOfRecordsFetched", "0"));
				outputXml.append(ngoXMLGenerator.writeValueOf("TotalNoOfRecords", "0"));
			}
			else{
			
			if(status < 0){
				outputXml.append(ngoXMLGenerator.writeValueOf("Status", String.valueOf(status)));
				// For a negative status, JTSDBError supplies the Error text from the code,
				// connection and user DB id, and no index rows are read.
				outputXml.append(ngoXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDbId)));
				
			}else if (status >= 0) {
				outputXml.append(ngoXMLGenerator.writeValueOf("Status", String.valueOf(status)));				
				
				// getMoreResults moves to the next result set. The index rows are expected before
				// the counts set, because the two calls below are read in that order.
				if(stmt.getMoreResults()){
					
					rs = stmt.getResultSet();				
					outputXml.append("<GlobalIndexes>\n");					
					while (rs.next()) {						
						outputXml.append("<Field>\n");
						outputXml.append(ngoXMLGenerator.writeValueOf("indexId", String.valueOf(rs.getInt(1))));
						strRet = rs.getString(2);
						// wasNull refers to the getString call just above it, so a NULL name is
						// passed to writeValueOf as null and any other name is trimmed.
						outputXml.append(ngoXMLGenerator.writeValueOf("IndexName", rs.wasNull() ? null : strRet.trim()));
						strRet = rs.getString(3);						
						// A NULL type is written as '0'; otherwise only the first character of the
						// column is kept.
						outputXml.append(ngoXMLGenerator.writeValueOf("IndexType", String.valueOf(rs.wasNull() ? '0' : strRet.charAt(0) )));
						outputXml.append(ngoXMLGenerator.writeValueOf("IndexLength", String.valueOf(rs.getInt(4))));
						strRet = rs.getString(5);
						outputXml.append(ngoXMLGenerator.writeValueOf("IndexFlag", String.valueOf(rs.wasNull() ? '0' : strRet.charAt(0))));
						// IndexValue is always written empty, and column 6 of the row is not read.
						outputXml.append(ngoXMLGenerator.writeValueOf("IndexValue", ""));
						strRet = rs.getString(7);
						outputXml.append(ngoXMLGenerator.writeValueOf("Pickable", String.valueOf(rs.wasNull() ? '0' : strRet.charAt(0) )));
						outputXml.append("</Field>\n");
					}
					outputXml.append("</GlobalIndexes>\n");
				}
				if (stmt.getMoreResults()) {
				
					rs = stmt.getResultSet();
					// Each row of the counts set adds both elements, so a single row gives one
					// pair.
					while (rs.next()) {						
						outputXml.append(ngoXMLGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(rs.getShort(1))));						
						outputXml.append(ngoXMLGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(rs.getInt(2))));						
					}
				}
			}
			}
			outputXml.append(ngoXMLGenerator.closeOutputFile("NGOGetGlobalIndexList"));
			// The statement is closed here on success, and setting it to null makes finally skip a
			// second close.
			stmt.close();
			stmt =null;
			
		} catch (SQLException se) {
			
			DatabaseTransactionServer.errorlog.debug("", se);
			error = -1003;
			// With error code 0, only SQL state 08S01 gets a JTSSQLError message with the state
			// appended; any other state leaves errorDesc null. A nonzero code uses the driver's
			// message.
			if (se.getErrorCode() == 0){
				if(se.getSQLState().equalsIgnoreCase("08S01"))
					errorDesc = (new JTSSQLError(se.getSQLState())).getMessage() + "(SQL State : " + se.getSQLState() + ")";
			}else{
				errorDesc = se.getMessage();
			}
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			// Non-numeric UserDBId, StartPos or NoOfRecordsToFetch ends up here as -1012.
			error = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			error = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			error = -1000;
			errorDesc = e.toString();
		} catch (Error ee) {
			// Unlike the other branches, this one does not log before setting -1000.
			error = -1000;
			errorDesc = ee.toString();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
			}
			// The exception is thrown from finally after the close, so outputXml is returned only
			// when no branch set a code.
			if (error != 0)
				throw new JTSException(error, errorDesc);
		}
		return outputXml.toString();
	}

}
