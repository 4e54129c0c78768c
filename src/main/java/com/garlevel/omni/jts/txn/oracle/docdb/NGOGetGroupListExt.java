/*
 * Runs the PRTGetGroupList2 stored procedure to fetch one page of groups and returns the result as
 * an XML string. Request fields are read from the parser, and absent ones get defaults. They are
 * bound as procedure inputs, using SQL NULL where a value means "not given". The status, the
 * record counts and the rows of the returned Oracle ref cursor are then written through the XML
 * generator between createOutputFile and closeOutputFile. Any failure is mapped to a numeric code
 * and thrown as a JTSException once the statement has been closed.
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

public class NGOGetGroupListExt extends NGOServerInterface {

	/**
	 * Returns the XML response on success, or throws a JTSException carrying -1003 (SQL), -1012
	 * (bad number), -1001 (null) or -1000 (anything else).
	 */
	public String execute(Connection con, XMLParser objXMLParser, XMLGenerator objXMLGen) throws JTSException {

		CallableStatement cstmt = null;
		StringBuffer ipbuffer = null;
		int nError = 0;
		String oError = null;
		ResultSet rs = null;


		try {

			int nUserDBId = 0;
			String sTemp = null;

			sTemp = objXMLParser.getValueOf("UserDBId");
			// An empty field becomes 0, while non-numeric text throws NumberFormatException, which
			// is reported as -1012.
			nUserDBId = (sTemp.equals("")) ? 0 : Integer.parseInt(sTemp);

			int nUserIndex = 0;
			sTemp = objXMLParser.getValueOf("UserIndex");
			nUserIndex = (sTemp.equals("")) ? 0 : Integer.parseInt(sTemp);

			short nOrderBy = 0;
			sTemp = objXMLParser.getValueOf("OrderBy");
			// OrderBy defaults to 1 and SortOrder to 'A'; only the first character of SortOrder is
			// ever sent.
			nOrderBy = (sTemp.equals("")) ? (short) 1 : Short.parseShort(sTemp);

			char cSortOrder = '0';
			sTemp = objXMLParser.getValueOf("SortOrder");
			cSortOrder = (sTemp.equals("")) ? 'A' : sTemp.charAt(0);

			short nPrevIndex = 0;
			sTemp = objXMLParser.getValueOf("PreviousIndex");
			nPrevIndex = (sTemp.equals("")) ? 0 : Short.parseShort(sTemp);

			String sLastSortField = objXMLParser.getValueOf("LastSortField");

			short nNoOfRecordsRequested = 0,	nNoOfRecordsToFetch = 0;
			sTemp = objXMLParser.getValueOf("NoOfRecordsToFetch");
			nNoOfRecordsRequested = (sTemp.equals("")) ? 0 : Short.parseShort(sTemp);
			// Caps the page at the server batch size; with a batch size of 100, a request for 250
			// fetches 100 and a request for 40 fetches 40.
			nNoOfRecordsToFetch = (nNoOfRecordsRequested < DatabaseTransactionServer.batchSize) ?
					nNoOfRecordsRequested : (short)DatabaseTransactionServer.batchSize;

			short nMainGroupIndex = 0;
			sTemp = objXMLParser.getValueOf("MainGroupIndex");
			nMainGroupIndex = (sTemp.equals("")) ? 0 : Short.parseShort(sTemp);

			char cGroupType = '\0';
			sTemp = objXMLParser.getValueOf("GroupType");
			cGroupType = (sTemp.equals("")) ? '\0' : sTemp.charAt(0);
			// Parameters 1 to 10 are inputs, 11 to 13 are the status, fetched count and total
			// count, and 14 is the group cursor.
			cstmt = con.prepareCall("{call PRTGetGroupList2(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			cstmt.setInt(1, nUserDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			// A UserIndex of 0 or less, including an absent one, is passed as SQL NULL.
			if (nUserIndex > 0){
				cstmt.setInt(3, nUserIndex);
			}else{
				cstmt.setNull(3,java.sql.Types.INTEGER);
			}

			cstmt.setShort(4, nOrderBy);
			cstmt.setString(5, String.valueOf(cSortOrder));
			// A PreviousIndex of 0, the default, is sent as a value; only a negative index becomes
			// NULL.
			if (nPrevIndex >= 0){
				cstmt.setShort(6, nPrevIndex);
			}else{
				cstmt.setNull(6,java.sql.Types.SMALLINT);
			}

			cstmt.setString(7, sLastSortField);
			// Zero or a negative requested count is still below the batch size, so it reaches here
			// and is sent as NULL.
			if (nNoOfRecordsToFetch > 0){
				cstmt.setShort(8, nNoOfRecordsToFetch);
			}else{
				cstmt.setNull(8,java.sql.Types.SMALLINT);
			}
			cstmt.setShort(9, nMainGroupIndex);

			if (cGroupType != '\0'){
				cstmt.setString(10, String.valueOf(cGroupType));
			}else{
				cstmt.setNull(10,java.sql.Types.CHAR);
			}
			cstmt.registerOutParameter(11, java.sql.Types.INTEGER);
			cstmt.registerOutParameter(12, java.sql.Types.SMALLINT);
			cstmt.registerOutParameter(13, java.sql.Types.INTEGER);
			// Oracle ref cursor
			cstmt.registerOutParameter(14, oracle.jdbc.OracleTypes.CURSOR);

			// The cursor is read 50 rows per round trip, and the timeout is looked up per
			// CabinetName.
			cstmt.setFetchSize(50);
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));

			cstmt.execute();

			ipbuffer = new StringBuffer(500);
			ipbuffer.append(objXMLGen.createOutputFile("NGOGetGroupListExt"));

			//Fetch the Return Value
			int nStatus = cstmt.getInt(11);
			int groupFound = 0;
			int nFetchStatus = 0;
			// No groups found is reported as success without a group list
			if (nStatus == -50112) {
				ipbuffer.append(objXMLGen.writeValueOf("Status", String.valueOf(groupFound)));
				nStatus = groupFound;
				nFetchStatus = -50112;
			} else {
				ipbuffer.append(objXMLGen.writeValueOf("Status", String.valueOf(nStatus)));
			}
			//If Error occurred then get error message else get other values.
			if (nStatus >= 0) {
				// The counts come from output parameters 12 and 13 and are written before the
				// group list.
				ipbuffer.append(
						objXMLGen.writeValueOf("NoOfRecordsFetched", String.valueOf(cstmt.getShort(12))));
				ipbuffer.append(
						objXMLGen.writeValueOf("TotalNoOfRecords", String.valueOf(cstmt.getInt(13))));

				if (nFetchStatus >= 0) {
					// Nullable text columns are checked with wasNull after getString and trimmed;
					// integer columns are written with getInt or getShort, which yield 0 for SQL
					// NULL.
					rs = (ResultSet)cstmt.getObject(14);
					if (rs != null){
						ipbuffer.append("<Groups>\n");
						while(rs.next()){
							ipbuffer.append("<Group>\n");

							ipbuffer.append(
									objXMLGen.writeValueOf("GroupIndex", String.valueOf(rs.getInt(1))));

							ipbuffer.append(
									objXMLGen.writeValueOf("MainGroupIndex", String.valueOf(rs.getShort(2))));

							sTemp = rs.getString(3);
							ipbuffer.append(
									objXMLGen.writeValueOf("GroupName", rs.wasNull() ? null : sTemp.trim()));

							sTemp = rs.getString(4);
							ipbuffer.append(
									objXMLGen.writeValueOf("CreationDateTime", rs.wasNull() ? null : sTemp.trim()));

							sTemp = rs.getString(5);
							ipbuffer.append(
									objXMLGen.writeValueOf("ExpiryDateTime", rs.wasNull() ? null : sTemp.trim()));

							sTemp = rs.getString(6);
							ipbuffer.append(
									objXMLGen.writeValueOf("Privileges", rs.wasNull() ? null : sTemp.trim()));

							ipbuffer.append(
									objXMLGen.writeValueOf("OwnerIndex", String.valueOf(rs.getInt(7))));

							sTemp = rs.getString(8);
							// Only the first character of GroupType is written, and a NULL or empty
							// column gives an empty element.
							ipbuffer.append(
									objXMLGen.writeValueOf("GroupType", rs.wasNull() || sTemp.length() == 0
											? null
											: String.valueOf(sTemp.charAt(0))));

							sTemp = rs.getString(9);
							ipbuffer.append(objXMLGen.writeValueOf("Comment",
									rs.wasNull() ? null : sTemp.trim()));

							sTemp = rs.getString(10);
							ipbuffer.append(
									objXMLGen.writeValueOf("OwnerName", rs.wasNull() ? null : sTemp.trim()));

							sTemp = rs.getString(11);
							ipbuffer.append(objXMLGen.writeValueOf("ParentGroupIndex", rs.wasNull() ? null : sTemp.trim()));

							ipbuffer.append("</Group>\n");
						}
						ipbuffer.append("</Groups>\n");
						rs.close();
					}
				}
			} else {
				// A negative status gets an Error element whose text JTSDBError looks up for that
				// code and user database.
				ipbuffer.append(objXMLGen.writeValueOf("Error", JTSDBError.getMessage(nStatus, con, nUserDBId)));
			}


			ipbuffer.append(objXMLGen.closeOutputFile("NGOGetGroupListExt"));
			// The statement is nulled after closing so that the finally block does not close it
			// again.
			cstmt.close(); 
			cstmt = null; 
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError = -1003;

			// An error code of 0 is treated by SQL state: only 08S01 gets a message, and other
			// states leave oError null.
			if (e.getErrorCode() == 0) {
				if (e.getSQLState().equalsIgnoreCase("08S01"))
					oError = (new JTSSQLError(e.getSQLState())).getMessage() 
					+ "(SQL State : " + e.getSQLState() +")";
			} else {
				oError = e.getMessage();
			}
		} catch (NumberFormatException e) {
			nError = -1012;
		} catch (NullPointerException npe) {
			nError = -1001;
		} catch(Exception e) {
			nError = -1000;
			oError = e.toString();
		} catch(Error e) {
			nError = -1000;
			oError = e.toString();
		} finally {
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch(Exception ignored){}
			// The outcome is decided here, after cleanup: a code set by any catch is thrown, and
			// otherwise the built XML is returned.
			if (nError != 0){
				throw new JTSException(nError, oError);
			} else {
				return ipbuffer.toString();
			}
		}
	}
}
