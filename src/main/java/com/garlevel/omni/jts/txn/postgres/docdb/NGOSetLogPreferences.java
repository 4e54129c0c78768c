/*
 * Updates which audit actions are logged. It checks the caller with PRTCheckUser1 and requires
 * membership of group 2 in PDBGroupMember. It then splits the ActionLog entries of the request
 * into actions to switch on and actions to switch off, and runs one UPDATE on PDBAuditAction for
 * each non-empty set. The reply carries Status and, for a negative status, an Error text. The work
 * runs in one transaction that is committed before the reply is returned, and any thrown exception
 * or error becomes a JTSException with a negative code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSetLogPreferences extends NGOServerInterface {

	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
		StringBuffer outputXML = null;
		final String methodName = "NGOSetLogPreferences";
		PreparedStatement pstmt = null;
		int sqlErrorCode = 0;
		String sqlErrorText = null;
		ResultSet rs = null;
		Statement stmt = null;
		int mainCode = 0;
		try {
			// Auto-commit is off so the two UPDATEs are kept together by the commit below or
			// discarded by the rollback in the finally block.
			con.setAutoCommit(false);	
			// A non-numeric UserDBId ends the request with -1012 through the NumberFormatException
			// handler.
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			pstmt = con.prepareStatement("SELECT PRTCheckUser1(?,?)");
			pstmt.setInt(1, userDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			pstmt.execute();
			rs = pstmt.getResultSet();
			if(rs != null && rs.next()) {
				// result holds the status code followed by the user index
				String retString = rs.getString(1);
				StringTokenizer st = new StringTokenizer(retString, JTSConstant.Char255);
				if(st.hasMoreTokens())
					mainCode = Integer.parseInt(st.nextToken().trim());
				if (mainCode >= 0) {
					// A non-negative status with no second token makes nextToken throw
					// NoSuchElementException, which the generic handler turns into -1000.
					int userIndex = Integer.parseInt(st.nextToken().trim());
					StringBuffer sb1 = new StringBuffer(255);
					StringBuffer sb2 = new StringBuffer(255);
					stmt = con.createStatement(); 
					// The user index is a parsed int, so only digits enter this SQL text.
					// Membership of group 2 is required; with no row the status becomes -50078 and
					// no update runs.
					rs = stmt.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + userIndex);
					if (!rs.next())
						mainCode = -50078;
					if(rs != null)				
						rs.close();
					if (mainCode >= 0){			
						int noOfFields = parser.getNoOfFields("ActionLog");
						if(noOfFields > 0) {	
							int nStartIndex = 0, nEndIndex = 0, nMemLen = 78;					
							for (int i = 0; i < noOfFields; ++i) {								
								// Each search starts at the end of the previous ActionLog element,
								// so the loop visits every element once, in order.
								nStartIndex = parser.getStartIndex("ActionLog", nEndIndex, 0);
								nEndIndex = parser.getEndIndex("ActionLog", nStartIndex, 0);
								// Only the first character of EnableLog counts: Y or y enables,
								// anything else disables. An empty value throws
								// StringIndexOutOfBoundsException, which is mapped to -1000.
								char enableLog = parser.getValueOf("EnableLog", nStartIndex, nEndIndex).trim().charAt(0);
								if(enableLog == 'Y' || enableLog == 'y')  {
									// ActionId is parsed as an int before it is appended, so a
									// non-numeric id stops the request with -1012 and only numbers
									// reach the IN lists. For entries (3,Y), (5,N) and (7,y) the
									// buffers hold ",3,7" and ",5".
									sb1.append("," + Integer.parseInt(parser.getValueOf("ActionId", nStartIndex, nEndIndex).trim()));
								} else {
									sb2.append("," + Integer.parseInt(parser.getValueOf("ActionId", nStartIndex, nEndIndex).trim()));
								}								
							}						    	
						    // substring(1) drops the leading comma, giving IN (3,7); an empty
						    // buffer means no UPDATE for that side.
						    if(sb1.length() > 0)
						    	stmt.executeUpdate("UPDATE PDBAuditAction SET EnableLog = 'Y' WHERE ActionId IN (" + sb1.toString().substring(1) + ")");
						    if(sb2.length() > 0)
						    	stmt.executeUpdate("UPDATE PDBAuditAction SET EnableLog = 'N' WHERE ActionId IN (" + sb2.toString().substring(1) + ")");						    
						    sb1 = null;
						    sb2 = null;
						}
					}		
				}
			}
			outputXML = new StringBuffer(100);
			outputXML.append(generator.createOutputFile(methodName));				
			outputXML.append(generator.writeValueOf("Status", String.valueOf(mainCode)));
			if (mainCode < 0) {
		    	// The negative status is turned into a message by JTSDBError, using the connection
		    	// and the caller's database id.
		    	outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(mainCode, con, userDBId)));		    	
		    }
			outputXML.append(generator.closeOutputFile(methodName));			
			sqlErrorCode = 0;
			sqlErrorText = null;						
			// The commit comes after the reply is built, so an exception while building it leaves
			// the updates uncommitted.
			con.commit();
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (pstmt != null)
				pstmt.close();
			 
		}catch (SQLException se) {
			DatabaseTransactionServer.errorlog.debug("", se);
			sqlErrorCode = -1003;
			// An error code of 0 means the driver supplied no vendor code, so the text comes from
			// JTSSQLError for the SQL state, with the state appended.
			if(se.getErrorCode() == 0) {
				JTSSQLError jerr = new JTSSQLError(se.getSQLState());
				sqlErrorText = jerr.getMessage() + "(SQL State : " + se.getSQLState() + ")";
				jerr = null;
			}else {
				sqlErrorText = se.getMessage();
			}
		} 
		catch (NumberFormatException ne) {
			DatabaseTransactionServer.errorlog.debug( "", ne);
			sqlErrorCode = -1012;
		} 
		catch (NullPointerException ne) {
			DatabaseTransactionServer.errorlog.debug( "", ne);
			sqlErrorCode = -1001;
		} 
		catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug( "", e);
			sqlErrorCode = -1000;
			sqlErrorText = e.toString();
		} 
		catch (Error e) {
			DatabaseTransactionServer.errorlog.debug( "", e);
			sqlErrorCode = -1000;
			sqlErrorText = e.toString();
		} 
		finally {
			try {
				// The rollback runs on every path. After a failure it discards the UPDATEs; after
				// the commit above nothing is pending. Close failures are ignored.
				con.rollback();
				if (pstmt != null) 
		    		pstmt.close();
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			}catch (Exception se) {}
			// A recorded error is thrown instead of returning, so the return below is reached only
			// on success.
			if (sqlErrorCode != 0) {
				throw new JTSException(sqlErrorCode, sqlErrorText);
			}
		}
		return outputXML.toString();		
	}

}
