/*
 * Calls the PRTPickList2 stored procedure with values read from the request XML and turns its
 * status, counts and cursor rows into an NGOPickListExt response. Input parameters one to eight
 * come from the parser and from server settings. Out parameters nine to twelve carry the fetched
 * count, the total count, the status and a cursor of field values. Each caught failure is logged,
 * except an Error, and mapped to a negative code. That code is thrown as a JTSException from the
 * finally block once the statement is closed.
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
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOPickListExt extends NGOServerInterface {
	public NGOPickListExt() {
	}

	public String execute(Connection sqlConn, XMLParser ipXMLParser, XMLGenerator opXMLGenerator) throws JTSException {
		StringBuffer	outputXML					= null;
		CallableStatement	cStmt							= null;
		ResultSet			rs								= null;
		int					dbStatus					= 0;
		int					errorCode					= 0;
		String				errDesc						= null;

		try {
			cStmt = sqlConn.prepareCall("{call PRTPickList2(?,?,?,?,?,?,?,?,?,?,?,?)}");

			// Kept in a local because error messages for negative statuses are looked up again
			// with this user id.
			int userDBId = Integer.parseInt( ipXMLParser.getValueOf("UserDBId") );
			cStmt.setInt( 1, userDBId );
			cStmt.setString( 2, DatabaseTransactionServer.hostName );
			cStmt.setInt( 3, Integer.parseInt( ipXMLParser.getValueOf("DataDefIndex") ) );
			cStmt.setString( 4, ipXMLParser.getValueOf("ObjectType") );
			cStmt.setInt( 5, Integer.parseInt( ipXMLParser.getValueOf("FieldIndex") ) );
			String prefixString = ipXMLParser.getValueOf("PrefixString");
			// translate user wildcards into SQL LIKE wildcards
			if (!prefixString.equals(""))
				cStmt.setString( 6, prefixString.replace('?', '_').replace('*', '%') );
			else
				cStmt.setNull( 6, Types.CHAR );
			// An empty StartFrom is bound as SQL null. Otherwise it is parsed as a short, so a
			// value above 32767 throws NumberFormatException, which is reported as -1012.
			String startFrom = ipXMLParser.getValueOf("StartFrom");
			if (!startFrom.equals(""))
				cStmt.setShort( 7, Short.parseShort(startFrom) );
			else
				cStmt.setNull( 7, Types.INTEGER );
			String noOfRecordsToFetch = ipXMLParser.getValueOf("NoOfRecordsToFetch");
			if ( noOfRecordsToFetch.equals("") ) 
				cStmt.setInt( 8, DatabaseTransactionServer.batchSize );
			else {
				int noRecords = Integer.parseInt(noOfRecordsToFetch);
				// Out-of-range requests are clamped to the server batch size. With batchSize 100,
				// a request of 500 or of -1 becomes 100, while 0 passes through unchanged.
				if ( noRecords < 0 || noRecords > DatabaseTransactionServer.batchSize )
					noRecords = DatabaseTransactionServer.batchSize;
				cStmt.setInt( 8, noRecords );
			}

			// Positions 9 and 10 are later read back with getString and written as the record
			// counts. Position 11 is the status and position 12 is the result cursor.
			cStmt.registerOutParameter( 9, Types.SMALLINT );
			cStmt.registerOutParameter( 10, Types.SMALLINT );
			cStmt.registerOutParameter( 11, Types.INTEGER );
			cStmt.registerOutParameter( 12, OracleTypes.CURSOR );

			// The timeout is looked up per cabinet name from the request, not fixed for the
			// server.
			cStmt.setQueryTimeout( ServerProperty.getReference().getQueryTimeout(ipXMLParser.getValueOf("CabinetName")) );

			cStmt.execute();

			outputXML = new StringBuffer(500);
			outputXML.append( opXMLGenerator.createOutputFile("NGOPickListExt") );

			// Only a non-negative status leads to reading the counts and the cursor. Negative
			// statuses never touch parameters 9, 10 or 12.
			dbStatus = cStmt.getInt(11);
			if ( dbStatus < 0 ) {
				// this status is reported as an empty result
				if ( dbStatus == -50112 ) {
					outputXML.append( opXMLGenerator.writeValueOf("Status", "0") );
					outputXML.append( opXMLGenerator.writeValueOf("NoOfRecordsFetched", "0") );
					outputXML.append( opXMLGenerator.writeValueOf("TotalNoOfRecords", "0") );
				}
				else {
					// Other negative statuses emit only Status and Error, with no count elements
					// and no Fields block.
					outputXML.append( opXMLGenerator.writeValueOf("Status", String.valueOf(dbStatus)) );
					outputXML.append( opXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(dbStatus, sqlConn, userDBId)) );
				}
			}
			else {
				outputXML.append( opXMLGenerator.writeValueOf("Status", "0") );
				outputXML.append( opXMLGenerator.writeValueOf("NoOfRecordsFetched", cStmt.getString(9)) );
				outputXML.append( opXMLGenerator.writeValueOf("TotalNoOfRecords", cStmt.getString(10)) );

				// When the cursor comes back null, no Fields element is written at all, though the
				// counts are still present.
				rs = (ResultSet)cStmt.getObject(12);
				if ( rs != null ) {
					String val;
					outputXML.append("<Fields>\n");
					while (rs.next()) {
						val = rs.getString(1);
						// wasNull is checked after getString so that an SQL NULL column is passed
						// on as Java null.
						outputXML.append( opXMLGenerator.writeValueOf("FieldValue", rs.wasNull() ? null : val) );
					}
					outputXML.append("</Fields>\n");
					rs.close();
				}
			}
			outputXML.append( opXMLGenerator.closeOutputFile("NGOPickListExt") );

			// Closed and cleared here so that the finally block does not close the statement a
			// second time.
			cStmt.close();
			cStmt = null;
		}
		catch (SQLException err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			errorCode = -1003;
			errDesc = null;
			// A zero vendor error code gets a description only for SQL state 08S01. Any other
			// state leaves errDesc null in the thrown exception.
			if ( err.getErrorCode() == 0 ) {
				if (err.getSQLState().equalsIgnoreCase("08S01"))
					errDesc = new JTSSQLError(err.getSQLState()).getMessage() + "(SQL State : " + err.getSQLState() + ")";
			} 
			else
				errDesc = err.getMessage();
		} 
		catch (NumberFormatException err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			errorCode = -1012;
			errDesc = err.toString();
		} 
		catch (NullPointerException err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			errorCode = -1001;
			errDesc = err.toString();
		} 
		catch (Exception err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			errorCode = -1000;
			errDesc = err.toString();
		} 
		catch (Error err) {
			errorCode = -1000;
			errDesc = err.toString();
		} 
		finally {
			try {
				if ( cStmt != null ) {
					cStmt.close();
					cStmt = null;
				}
			} 
			catch (Exception e1) {}
			// Throwing from finally means the return below is reached only on success, when
			// outputXML has been built.
			if ( errorCode != 0 )
				throw new JTSException(errorCode, errDesc);
		}
		return outputXML.toString();
	}
}
