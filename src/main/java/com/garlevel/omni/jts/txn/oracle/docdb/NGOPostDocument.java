/*
 * Calls the PRTPostDocument stored procedure and reports the status it returns as an
 * NGOPostDocument response. The inputs are user, host, an optional date-time, the user index, a
 * '#'-joined document index list, an optional parent folder, the name length and the rights flag.
 * Positions are assigned by a running counter, so the order of the set and register calls fixes
 * the parameter numbers. The out parameters are 8, 10, 11 and 12. Lock-related statuses also
 * return the document name, the lock owner and the lock message. Exceptions map to negative codes,
 * which are rethrown after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOPostDocument extends NGOServerInterface
{
	public NGOPostDocument()
	{	
	}
	
	public String execute(Connection sqlConn, XMLParser ipXMLParser, XMLGenerator opXMLGenerator) throws JTSException
	{
		StringBuffer	outputXML			= null;
		CallableStatement	cStmt			= null;
		int					dbStatus		= 0;
		int					fetchStatus		= 0;
		String				errDesc			= null;

		try
		{
			StringBuffer	buffer	= null;
			int				i, index;		
			String			rs;

			cStmt = sqlConn.prepareCall("{call PRTPostDocument(?,?,?,?,?,?,?,?,?,?,?,?)}");
			
			// Each parameter takes the next value of i. Adding or removing one shifts every later
			// position, including the hard-coded reads of 8, 10, 11 and 12 after execute.
			i = 1;
			
			int userDBId = Integer.parseInt( ipXMLParser.getValueOf("UserDBId") );
			cStmt.setInt( i++, userDBId  );
			cStmt.setString( i++, DatabaseTransactionServer.hostName );
			String currentDateTime = ipXMLParser.getValueOf("CurrentDateTime");
			if ( currentDateTime.equals("") ) 
				cStmt.setNull( i++, Types.CHAR );
			else
				cStmt.setString( i++, currentDateTime );
			cStmt.setInt( i++, Integer.parseInt(ipXMLParser.getValueOf("UserIndex")) );
			// For example, three DocumentIndex values 10, 11 and 12 are sent as "10#11#12#", with
			// a trailing separator. No values at all sends SQL null.
			index = ipXMLParser.getNoOfFields("DocumentIndex");
			// document indexes are passed as a '#' separated list
			if ( index > 0 ) { 
				buffer = new StringBuffer(255);
				while ( index > 0 ) {
					buffer.append( ipXMLParser.getNextValueOf("DocumentIndex") ).append("#");
					index--;
				}
				cStmt.setString(i++, buffer.toString() );
			}
			else
				cStmt.setNull(i++, Types.CHAR);
			String parentFolderIndex = ipXMLParser.getValueOf("ParentFolderIndex");
			// The empty check runs before trim, so a value of only spaces reaches parseInt and
			// fails with NumberFormatException, reported as -1012.
			if ( parentFolderIndex.equals("") ) 
				cStmt.setNull( i++, Types.INTEGER );
			else
				cStmt.setInt( i++, Integer.parseInt( parentFolderIndex.trim() ) );
			String nameLength = ipXMLParser.getValueOf("NameLength");
			if ( nameLength.equals("") ) 
				cStmt.setNull( i++, Types.INTEGER );
			else
				cStmt.setInt( i++, Integer.parseInt( nameLength.trim() ) );
		
			// Position 8 is the procedure status, read back as fetchStatus.
			cStmt.registerOutParameter( i++, Types.INTEGER );
			
			String rightsFlag = ipXMLParser.getValueOf("RightsFlag");
			if ( rightsFlag.equals("") ) 
				cStmt.setNull( i++, Types.CHAR );
			else
				cStmt.setString( i++, rightsFlag );
				
			cStmt.registerOutParameter( i++, Types.VARCHAR );
			cStmt.registerOutParameter( i++, Types.CHAR );
			cStmt.registerOutParameter( i++, Types.INTEGER );

			cStmt.setQueryTimeout( ServerProperty.getReference().getQueryTimeout(ipXMLParser.getValueOf("CabinetName")) );

			cStmt.execute();
			
			// The procedure status goes into the XML as Status whatever its sign. Only exceptions
			// become a thrown JTSException.
			fetchStatus = cStmt.getInt(8);
			outputXML = new StringBuffer(500);
			outputXML.append( opXMLGenerator.createOutputFile("NGOPostDocument") );
			outputXML.append( opXMLGenerator.writeValueOf("Status", String.valueOf(fetchStatus)) );

			if ( fetchStatus < 0 ) {
				// lock related statuses also report the document and lock details
				if ( fetchStatus == -50021 || fetchStatus == -50026 || fetchStatus == -50147 || fetchStatus == -50190) {
					rs = cStmt.getString(10);
					outputXML.append( opXMLGenerator.writeValueOf("DocumentName", rs==null?null:rs.trim()) );
					
					// Position 12 is read with getInt, so an SQL NULL lock owner is written as 0.
					outputXML.append( opXMLGenerator.writeValueOf("LockByUser",  String.valueOf(cStmt.getInt(12)) ) );

					rs = cStmt.getString(11);
					outputXML.append( opXMLGenerator.writeValueOf("LockMessage",rs==null?null:rs.trim()) );
					// When the procedure supplies a lock message, it becomes the Error text.
					// Otherwise the text falls back to the message looked up for the status.
					if ( rs == null )
						outputXML.append( opXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(fetchStatus, sqlConn, userDBId)) );
					else
						outputXML.append( opXMLGenerator.writeValueOf("Error", rs.trim()) );
				}
				else {
					outputXML.append( opXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(fetchStatus, sqlConn, userDBId)) );
				}
			}
			else if (fetchStatus > 0) {
				outputXML.append( opXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(fetchStatus, sqlConn, userDBId)) );
			}
			outputXML.append( opXMLGenerator.closeOutputFile("NGOPostDocument") );
		} 
		catch (SQLException err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			dbStatus = -1003;
			errDesc = err.getMessage();
		} 
		catch (NumberFormatException err) {
			// NumberFormatException and NullPointerException leave errDesc null, so the exception
			// carries only the code.
			DatabaseTransactionServer.errorlog.debug("",err);
			dbStatus = -1012;
		} 
		catch (NullPointerException err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			dbStatus = -1001;
		} 
		catch (Exception err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			dbStatus = -1000;
			errDesc = err.toString();
		} 
		catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			dbStatus = -1000;
			errDesc = err.toString();
		} 
		finally {			
			try {
				if ( cStmt != null )
					cStmt.close();
			} 
			catch (Exception e1) {}
			// Only the negative codes set in the catch blocks are thrown. A negative procedure
			// status stays in the returned XML.
			if ( dbStatus < 0 )
				throw new JTSException(dbStatus, errDesc);
		}
		
		return outputXML.toString();
	}

}
