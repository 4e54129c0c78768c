/*
 * Validates a session against a cabinet and builds the XML reply for it. The UserDBId number picks
 * a PDBConnection row, which gives the user index. That index gives the user's salt or key, which
 * JTSSecurity.encode combines with the license's password settings to encode the submitted
 * password. The stored procedure PRTValidateUserForSession then runs, and its result sets (first
 * folder, further folders, cabinet, services) and output parameters become XML. Each failure is
 * turned into a code and message that the finally block throws after closing both statements.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOValidateUserForSession extends NGOServerInterface{
	
	/**
	 * Returns the full reply document only when mainCode is still zero at the end. Any nonzero
	 * code, whether set by a catch block or read from the procedure, leaves through the
	 * JTSException thrown in finally.
	 */
	public String execute(Connection con,XMLParser parser,XMLGenerator generator)throws JTSException{
		StringBuffer outputXML=null;
		CallableStatement sqlStmt =null;
		// Zero means success and is the only value that lets the method return. Every catch block
		// apart from the JTSException one sets a nonzero code.
		int mainCode =0;
		String subject=null;
		ResultSet rs=null;
		Reader clobReader=null;
		char[] buf=null;
		Statement stmt=null;
		
		String pwdSensitivity = null;
		byte[] encPassword=null;
		String passwordAlgorithm = null;
		try{
			
			int intUserIndex = 0;
			// A missing or non-numeric UserDBId makes parseInt throw NumberFormatException, which
			// maps to -1012.
			int intDBNumber=Integer.parseInt(parser.getValueOf("UserDBId"));
			String strPassword=parser.getValueOf("Password");
			stmt = con.createStatement();
			// Sensitivity defaults to "Y" and the algorithm to null when the license row is absent
			// or the query fails.
			pwdSensitivity = "Y";
			try {
				// Any exception here is swallowed. A null PwdSensitivity throws in trim() before
				// the assignment, so "Y" remains; a null PasswordAlgorithm leaves
				// passwordAlgorithm null after pwdSensitivity has already been read.
				rs = stmt.executeQuery("select PwdSensitivity, PasswordAlgorithm from PDBLicense");
				if (rs.next()) {
					pwdSensitivity = rs.getString(1).trim();
					passwordAlgorithm=rs.getString(2).trim();
					rs.close();
				}
			} catch (Exception e) {}
			stmt.close();
			stmt = con.createStatement();
			// The session number is an int, so only its digits reach the SQL text.
			ResultSet connRs = stmt.executeQuery("SELECT UserIndex FROM PDBConnection WHERE RandomNumber = "
					+ intDBNumber);
			if (connRs != null) {
				// No connection row for this number means no valid session, reported as -50146.
				if (!connRs.next()) {
					throw new JTSException(-50146, JTSDBError.getMessage(-50146));
				}
				intUserIndex = connRs.getInt(1);
				connRs.close();
			}
			// Running a new query on the same Statement closes any result set it still has open,
			// as JDBC requires.
			rs = stmt.executeQuery("SELECT PasswordSaltOrKey FROM PDBUser WHERE UserIndex = '"
						+ intUserIndex + "'");
			// A missing user row gives -50003, with its message resolved through the connection
			// and session number.
			if (!rs.next()) {
				throw new JTSException(-50003, JTSDBError.getMessage(-50003,con,intDBNumber));
			}
			String strPasswordSaltOrKey = rs.getString(1);
			rs.close();
			stmt.close();
			rs=null;
			JTSSecurity pms = new JTSSecurity();
			encPassword = pms.encode(
					strPassword.trim(),passwordAlgorithm, strPasswordSaltOrKey, pwdSensitivity,
					ServerProperty.getReference().getCharacterSet());
			// Parameter 1 is the session number, 2 this server's host name, 3 the encoded
			// password, and 4 to 9 are outputs read after the result sets.
			sqlStmt = con.prepareCall("exec PRTValidateUserForSession ?,?,?,?,?,?,?,?,?");
			sqlStmt.setInt(1,intDBNumber);
			sqlStmt.setString(2,DatabaseTransactionServer.hostName);
			if(strPassword.equals(""))
				sqlStmt.setNull(3,Types.VARBINARY);
			else {
				
				sqlStmt.setBytes(3,encPassword);
			}
			// Output 4 is the status read into mainCode; outputs 5 to 9 carry the user details
			// written on success.
			sqlStmt.registerOutParameter(4,Types.INTEGER);
			sqlStmt.registerOutParameter(5,Types.INTEGER);
			sqlStmt.registerOutParameter(6,Types.CHAR);
			sqlStmt.registerOutParameter(7,Types.CHAR);
			sqlStmt.registerOutParameter(8,Types.CHAR);
			sqlStmt.registerOutParameter(9,Types.CHAR);			
			// The timeout comes from server properties, keyed by the request's CabinetName.
			sqlStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
			sqlStmt.execute();
			rs=null;
			outputXML =new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGOValidateUserForSession"));
			String str = null;
			// Result sets are expected in a fixed order: a first folder, further folders, the
			// cabinet, then services. A null first set skips all of them, and the output
			// parameters are still read.
			rs=sqlStmt.getResultSet();
			if(rs != null){
				outputXML.append("<Folders>\n");
				// Only the first row of this set is written. Columns 13, 19, 23 and 27 to 29 are
				// never read, so they do not appear in the XML.
				if(rs.next()){
					outputXML.append("<Folder>\n");
					outputXML.append(generator.writeValueOf("FolderIndex", rs.getString(1)));
					outputXML.append(generator.writeValueOf("ParentFolderIndex", rs.getString(2)));
					str=rs.getString(3);
					// wasNull() reports on the getString just made, so a SQL NULL writes null
					// instead of calling trim() on a null string.
					outputXML.append(generator.writeValueOf("FolderName",rs.wasNull()?null:str.trim()));
					outputXML.append(generator.writeValueOf("OwnerIndex", rs.getString(4)));
					str=rs.getString(5);
					outputXML.append(generator.writeValueOf("CreationDateTime",rs.wasNull()?null:str.trim()));
					str=rs.getString(6);
					outputXML.append(generator.writeValueOf("RevisedDateTime",rs.wasNull()?null:str.trim()));
					str=rs.getString(7);
					outputXML.append(generator.writeValueOf("AccessDateTime",rs.wasNull()?null:str.trim()));
					outputXML.append(generator.writeValueOf("DataDefIndex", rs.getString(8)));
					str=rs.getString(9);
					outputXML.append(generator.writeValueOf("AccessType",rs.wasNull()?null:str.trim()));
					outputXML.append(generator.writeValueOf("ImageVolumeIndex", rs.getString(10)));
					str=rs.getString(11);
					outputXML.append(generator.writeValueOf("FolderType",rs.wasNull()?null:str.trim()));
					str=rs.getString(12);
					outputXML.append(generator.writeValueOf("FolderLock",rs.wasNull()?null:str.trim()));
					str=rs.getString(14);
					outputXML.append(generator.writeValueOf("Location",rs.wasNull()?null:str.trim()));
					str=rs.getString(15);
					outputXML.append(generator.writeValueOf("DeletedDateTime",rs.wasNull()?null:str.trim()));
					str=rs.getString(16);
					outputXML.append(generator.writeValueOf("VersionFlag",rs.wasNull()?null:str.trim()));
					str=rs.getString(17);
					outputXML.append(generator.writeValueOf("ExpiryDateTime",rs.wasNull()?null:str.trim()));
					str=rs.getString(18);
					outputXML.append(generator.writeValueOf("Comment",rs.wasNull()?null:str.trim()));
					str=rs.getString(20);
					outputXML.append(generator.writeValueOf("ACL",rs.wasNull()?null:str.trim()));
					str=rs.getString(21);
					outputXML.append(generator.writeValueOf("FinalizedFlag",rs.wasNull()?null:str.trim()));
					str=rs.getString(22);
					outputXML.append(generator.writeValueOf("FinalizedDateTime",rs.wasNull()?null:str.trim()));
					str=rs.getString(24);
					outputXML.append(generator.writeValueOf("ACLMoreFlag",rs.wasNull()?null:str.trim()));
					str=rs.getString(25);
					outputXML.append(generator.writeValueOf("LoginUserRights",rs.wasNull()?null:str.trim()));
					str=rs.getString(26);
					outputXML.append(generator.writeValueOf("Owner",rs.wasNull()?null:str.trim()));
					str=rs.getString(30);
					outputXML.append(generator.writeValueOf("NoOfDocuments",rs.wasNull()?null:str.trim()));
					str=rs.getString(31);
					outputXML.append(generator.writeValueOf("NoOfSubFolders",rs.wasNull()?null:str.trim()));
					outputXML.append("</Folder>\n");
				}
				// getMoreResults closes the current set and returns false when the next result is
				// an update count or there are none. In that case this section is skipped.
				if(sqlStmt.getMoreResults()){
					rs = sqlStmt.getResultSet();
					while(rs.next()){
						outputXML.append("<Folder>\n");
						// The same column-to-element mapping as the first folder, repeated for
						// every row of the second set.
						outputXML.append(generator.writeValueOf("FolderIndex", rs.getString(1)));
						outputXML.append(generator.writeValueOf("ParentFolderIndex", rs.getString(2)));
						str=rs.getString(3);
						outputXML.append(generator.writeValueOf("FolderName",rs.wasNull()?null:str.trim()));
						outputXML.append(generator.writeValueOf("OwnerIndex", rs.getString(4)));
						str=rs.getString(5);
						outputXML.append(generator.writeValueOf("CreationDateTime",rs.wasNull()?null:str.trim()));
						str=rs.getString(6);
						outputXML.append(generator.writeValueOf("RevisedDateTime",rs.wasNull()?null:str.trim()));
						str=rs.getString(7);
						outputXML.append(generator.writeValueOf("AccessDateTime",rs.wasNull()?null:str.trim()));
						outputXML.append(generator.writeValueOf("DataDefIndex", rs.getString(8)));
						str=rs.getString(9);
						outputXML.append(generator.writeValueOf("AccessType",rs.wasNull()?null:str.trim()));
						outputXML.append(generator.writeValueOf("ImageVolumeIndex", rs.getString(10)));
						str=rs.getString(11);
						outputXML.append(generator.writeValueOf("FolderType",rs.wasNull()?null:str.trim()));
						str=rs.getString(12);
						outputXML.append(generator.writeValueOf("FolderLock",rs.wasNull()?null:str.trim()));
						str=rs.getString(14);
						outputXML.append(generator.writeValueOf("Location",rs.wasNull()?null:str.trim()));
						str=rs.getString(15);
						outputXML.append(generator.writeValueOf("DeletedDateTime",rs.wasNull()?null:str.trim()));
						str=rs.getString(16);
						outputXML.append(generator.writeValueOf("VersionFlag",rs.wasNull()?null:str.trim()));
						str=rs.getString(17);
						outputXML.append(generator.writeValueOf("ExpiryDateTime",rs.wasNull()?null:str.trim()));
						str=rs.getString(18);
						outputXML.append(generator.writeValueOf("Comment",rs.wasNull()?null:str.trim()));
						str=rs.getString(20);
						outputXML.append(generator.writeValueOf("ACL",rs.wasNull()?null:str.trim()));
						str=rs.getString(21);
						outputXML.append(generator.writeValueOf("FinalizedFlag",rs.wasNull()?null:str.trim()));
						str=rs.getString(22);
						outputXML.append(generator.writeValueOf("FinalizedDateTime",rs.wasNull()?null:str.trim()));
						str=rs.getString(24);
						outputXML.append(generator.writeValueOf("ACLMoreFlag",rs.wasNull()?null:str.trim()));
						str=rs.getString(25);
						outputXML.append(generator.writeValueOf("LoginUserRights",rs.wasNull()?null:str.trim()));
						str=rs.getString(26);
						outputXML.append(generator.writeValueOf("Owner",rs.wasNull()?null:str.trim()));
						str=rs.getString(30);
						outputXML.append(generator.writeValueOf("NoOfDocuments",rs.wasNull()?null:str.trim()));
						str=rs.getString(31);
						outputXML.append(generator.writeValueOf("NoOfSubFolders",rs.wasNull()?null:str.trim()));
						outputXML.append("</Folder>\n");
					}
				}
				// Folders is closed whether or not a second set arrived; cabinet and services are
				// emitted only if further sets follow.
				outputXML.append("</Folders>\n");
				if(sqlStmt.getMoreResults()){
					rs = sqlStmt.getResultSet();
					// Only the first cabinet row is used; column 8 is skipped.
					if(rs.next()){
						outputXML.append("<Cabinet>\n");
						str=rs.getString(1);
						outputXML.append(generator.writeValueOf("CabinetName",rs.wasNull()?null:str.trim()));
						str=rs.getString(2);
						outputXML.append(generator.writeValueOf("CabinetType",rs.wasNull()?null:str.trim()));
						str=rs.getString(3);
						outputXML.append(generator.writeValueOf("CreationDateTime",rs.wasNull()?null:str.trim()));
						str=rs.getString(4);
						outputXML.append(generator.writeValueOf("VersionFlag",rs.wasNull()?null:str.trim()));
						str=rs.getString(5);
						outputXML.append(generator.writeValueOf("SecurityLevel",rs.wasNull()?null:str.trim()));
						str=rs.getString(6);
						outputXML.append(generator.writeValueOf("FTSDatabasePath",rs.wasNull()?null:str.trim()));
						str=rs.getString(7);
						outputXML.append(generator.writeValueOf("CabinetLockFlag",rs.wasNull()?null:str.trim()));
						str=rs.getString(9);
						outputXML.append(generator.writeValueOf("ImageVolumeIndex",rs.wasNull()?null:str.trim()));
						str=rs.getString(10);
						outputXML.append(generator.writeValueOf("LoginUserIndex",rs.wasNull()?null:str.trim()));
						outputXML.append("</Cabinet>\n");
					}
				}
				if(sqlStmt.getMoreResults()){
					rs = sqlStmt.getResultSet();
					// The Services element is written only when a fourth result set exists, and
					// may be empty if it has no rows.
					outputXML.append("<Services>\n");
					while(rs.next()){
						outputXML.append("<Service>\n");
						str=rs.getString(1);
						outputXML.append(generator.writeValueOf("ServiceType",rs.wasNull()?null:str.trim()));
						str=rs.getString(2);
						outputXML.append(generator.writeValueOf("HostName",rs.wasNull()?null:str.trim()));
						str=rs.getString(3);
						outputXML.append(generator.writeValueOf("DBName",rs.wasNull()?null:str.trim()));
						// The comment column is a CLOB, read it in chunks.
						str=new String();
						StringBuffer tmp = new StringBuffer();
						// A null stream, meaning a SQL NULL comment, skips the loop and yields an
						// empty Comment. Otherwise it is read 512 chars at a time: 1200 chars
						// arrive as 512, 512 and 176, then -1 ends the loop.
						clobReader=rs.getCharacterStream(4);
						while(clobReader != null) {
							buf=new char[512];
							int count = clobReader.read(buf);
							if(count == -1)
								break;
							tmp.append(buf, 0, count);
						}
						// An empty buffer is written as "", anything else is trimmed first.
						outputXML.append(generator.writeValueOf("Comment",tmp.toString().equals("")?"":tmp.toString().trim()));
						buf=null;
						outputXML.append(generator.writeValueOf("ServiceIndex",rs.getString(5)));
						outputXML.append("</Service>\n");
					}
					outputXML.append("</Services>\n");
				}
			}
			// Output parameters are read only after the result sets have been walked, the point at
			// which JDBC drivers make them available.
			mainCode = sqlStmt.getInt(4);
			outputXML.append(generator.writeValueOf("Status", String.valueOf(mainCode)));
			// A negative status writes an Error element. mainCode is then nonzero, though, so the
			// finally block throws JTSException with a null subject, and this XML is never
			// returned.
			if(mainCode<0) {
				outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(mainCode,con,intDBNumber)));
			} else {
				// User fields are written only for a non-negative status; Privileges and
				// LockByUser are written untrimmed.
				str=sqlStmt.getString(5);
				outputXML.append(generator.writeValueOf("UserIndex",sqlStmt.wasNull()?null:str.trim()));
				str=sqlStmt.getString(6);
				outputXML.append(generator.writeValueOf("UserName",sqlStmt.wasNull()?null:str.trim()));
				str=sqlStmt.getString(7);
				outputXML.append(generator.writeValueOf("Super",sqlStmt.wasNull()?null:str.trim()));
				outputXML.append(generator.writeValueOf("Privileges", sqlStmt.getString(8)));
				outputXML.append(generator.writeValueOf("LockByUser", sqlStmt.getString(9)));
			}
			outputXML.append(generator.closeOutputFile("NGOValidateUserForSession"));
			str=null;

		}catch(JTSException excep){
			// JTSExceptions raised above, such as -50146 and -50003, keep their own code and
			// message.
			mainCode=excep.getErrorCode();
			subject=excep.getMessage();
		}catch(SQLException excep){
			DatabaseTransactionServer.errorlog.debug("",excep);
			// SQL failures map to -1003. A vendor code of zero takes its text from JTSSQLError for
			// the SQLState, with the state appended in brackets; otherwise the driver's message is
			// used.
			mainCode=-1003;
			if(excep.getErrorCode() == 0)
				subject=new JTSSQLError(excep.getSQLState()).getMessage()+"(SQL State : "+excep.getSQLState()+")";
			else
				subject=excep.getMessage();
		}catch(NumberFormatException excep){
			DatabaseTransactionServer.errorlog.debug("",excep);
			// No subject is set, so the thrown exception carries a null message.
			mainCode=-1012;
		}catch(NullPointerException excep){
			DatabaseTransactionServer.errorlog.debug("",excep);
			// Null request values or null database columns passed to trim() end up here as -1001.
			mainCode=-1001;
		}catch(Exception excep){
			DatabaseTransactionServer.errorlog.debug("",excep);
			// Catch-all for other checked and runtime exceptions, using the exception's toString
			// as the message.
			mainCode=-1000;
			subject=excep.toString();
		}catch(Error excep){
			// Errors are caught too and reported with the same -1000 code instead of propagating.
			DatabaseTransactionServer.errorlog.debug("",excep);
			mainCode=-1000;
			subject=excep.toString();
		}finally {
			// Close failures are ignored so that they cannot hide the real outcome. stmt was
			// already closed on the normal path, and closing it again has no effect under JDBC.
			try {
				if(stmt!=null)
					stmt.close();
				stmt=null;
			}catch(Exception excep){
			}
			try {
				if(sqlStmt!=null)
					sqlStmt.close();
				sqlStmt=null;
			}catch(Exception excep){
			}
			// Throwing from finally makes this the method's only failure exit, whichever catch
			// block set the code.
			if(mainCode != 0)
				throw new JTSException(mainCode,subject);
		}
		
		
		// Reached only with mainCode zero, after the reply document has been fully built and
		// closed.
		return outputXML.toString();
	}

}
