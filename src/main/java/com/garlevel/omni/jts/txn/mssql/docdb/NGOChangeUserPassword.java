/*
 * Changes a user's password after checking it against policy and past passwords, and returns the
 * procedure's status and user record as XML. It reads the user name, new password and old password
 * from the request parser. Policy comes from the license and config tables: case sensitivity,
 * algorithm, minimum length and special character count. A non-empty new password is tested
 * against the user's names, strength rules and each salt in the user's history, then encoded; the
 * old password is encoded with the user's stored salt. Both are passed with the new salt or key to
 * PRTChangeUserPassword, whose first result set holds a status and second the user row. Caught
 * failures become an error code that the finally block rethrows as a JTSException after the
 * statements are closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.CheckPasswdStr;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
* Handles the NGOChangeUserPassword transaction call.
*/
public class NGOChangeUserPassword extends NGOServerInterface {
	/**
	* Changes the password of the named user through PRTChangeUserPassword and
	* returns the resulting status and user details as XML.
	* */
	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException {
		// Both statements are closed in the finally block; usercaseVal is reused for the three
		// policy queries and the history query.
		CallableStatement callstmt = null;
		StringBuffer buff = null;
		// These values stay in force when a policy query fails or finds no row: minimum length 8,
		// zero special characters, case sensitivity "Y".
		int iErrCode = 0, iPasswdStatus = 0, iMinPasswdlen = 8, noOfSplChars = 0;
		String sErrDesc = null;
		String s = null;
		String sPwdSensitivity = "Y";
		Statement usercaseVal = null;
		String sEncodingKey = null;
		String sPasswordAlgorithm = null;
		String sUserSaltOrKey = null;
		String sUserName = null;
		int iQueryTimeout = 0;

		try{
			callstmt = con
			.prepareCall("exec PRTChangeUserPassword ?,?,?,? ");
			sUserName = parser.getValueOf("Name");
			// s holds the trimmed name used for the name comparisons and the PDBUser lookup, while
			// parameter 1 receives the untrimmed name and is SQL NULL only when the name is
			// exactly empty.
			s = sUserName.trim();
			if(sUserName.equals(""))
			callstmt.setNull(1, Types.CHAR);
			else
			callstmt.setString(1, sUserName);
			
			String sPasswd = parser.getValueOf("Password");
			usercaseVal = con.createStatement();
			// Each policy read has its own try, so one failing query leaves only its own default
			// in place and does not stop the change.
			try{					
				java.sql.ResultSet rsUserCase = usercaseVal.executeQuery("select PwdSensitivity, PasswordAlgorithm from PDBLicense");
				if(rsUserCase.next()){
					sPwdSensitivity = rsUserCase.getString(1).trim();							
					sPasswordAlgorithm = rsUserCase.getString(2).trim();
					rsUserCase.close();
				}
				
			}catch(Exception e){
				//Do Nothing
			}			
			
			try{					
				java.sql.ResultSet rsPwdLen = usercaseVal.executeQuery("SELECT Passwordlen FROM PDBUserConfig");
				if(rsPwdLen.next()){
					iMinPasswdlen = rsPwdLen.getInt(1);
					rsPwdLen.close();
				}				
			}catch(Exception e){
				//Do Nothing
			}			
			
			try{					
				java.sql.ResultSet rsPwdComplexity = usercaseVal.executeQuery("SELECT MinSpecialCharCount FROM PDBUserConfig");
				if(rsPwdComplexity.next()){
					noOfSplChars = rsPwdComplexity.getInt(1);
					rsPwdComplexity.close();
				}				
			}catch(Exception e){
				//Do Nothing
			}
			
			byte[] inpEncodedPasswd = null;
			// Validation and encoding run only for a non-empty password; an empty one leaves
			// inpEncodedPasswd, sEncodingKey and sUserSaltOrKey null.
			if (!sPasswd.equals("")) {
				
				PreparedStatement pStmt = null;
				ResultSet rs = null;
				
				int int_userIndex = 0;
				String s_PersonalName = null;
				String s_FamilyName = null;
				JTSSecurity objJTSSecurity = new JTSSecurity();
					
	                try {
	                // The match ignores case and surrounding spaces on both sides; with no
	                // matching row the names and salt stay null and the user index stays 0.
	                pStmt = con.prepareStatement("Select PersonalName, FamilyName, UserIndex, PasswordSaltOrKey from PDBUser WHERE UPPER(LTRIM(RTRIM(UserName))) =  ?");
	                pStmt.setString(1,s.toUpperCase());
	                rs = pStmt.executeQuery();
	                if(rs!=null)
	                {
	                	if(rs.next()){
		                    s_PersonalName = rs.getString(1);    
		                    s_PersonalName = s_PersonalName != null? s_PersonalName.trim() : null;
	
		                    s_FamilyName = rs.getString(2);    
		                    s_FamilyName = s_FamilyName != null? s_FamilyName.trim() : null;
	
		                    int_userIndex = rs.getInt(3);        
	
		                    sUserSaltOrKey = rs.getString(4);
	                	}
	                	rs.close();
	                	rs = null;
	                }
	                // Both objects are nulled after closing, so the finally block below closes
	                // only what an exception left open.
	                if(pStmt != null){
	                	pStmt.close();
	                	pStmt = null;
	                }
	                } finally {
	                	if (rs != null) rs.close();
	                	if (pStmt != null) pStmt.close();
	                }
	                // Comparison uses the trimmed password and ignores case; equalsIgnoreCase
	                // returns false for a null argument, so a user without a personal or family
	                // name is not rejected on that count.
	                if (sPasswd.trim().equalsIgnoreCase(s) || sPasswd.trim().equalsIgnoreCase(s_PersonalName)|| sPasswd.trim().equalsIgnoreCase(s_FamilyName))
				    {
						throw new JTSException(-50214, JTSDBError
								.getMessage(-50214));//Password can not be same as the user, personal or family name
				    }
				
					
					// Thresholds come from PDBUserConfig; any non-zero result from the strength
					// check is thrown directly as the error code.
					CheckPasswdStr chkPwd = new CheckPasswdStr(sPasswd.trim());
					iPasswdStatus = chkPwd.checkPasswordStrength(iMinPasswdlen, noOfSplChars);
					if(iPasswdStatus != 0)
						throw new JTSException(iPasswdStatus, JTSDBError.getMessage(iPasswdStatus));
	
	                //Salt history of earlier passwords, entries terminated by char 21
	                String passwordAndSaltHistory = null;
					java.sql.ResultSet rs2 = usercaseVal.executeQuery("SELECT PasswordSaltOrKeyHistory FROM UserSecurity WHERE UserIndex = "+int_userIndex);
	                if(rs2!=null)
	                {
	                	 // When several rows come back, only the last row's history is kept.
	                	 while(rs2.next()) {
	                         passwordAndSaltHistory = rs2.getString(1);
	                	 }
	                	 rs2.close();
	                }
	                
	                // Without any history the reuse check is skipped entirely.
	                if(passwordAndSaltHistory!=null)
	                {
						CallableStatement callstmt1 = null;
	                    
						String sPasswordSaltOrKey = "";
						byte[] byVal;
						int index = 0, prevIndex = 0;

						//Reject the new password if it matches any earlier one
						while ((index = passwordAndSaltHistory.indexOf(21, prevIndex)) != -1) 
						{			
							sPasswordSaltOrKey = passwordAndSaltHistory.substring(prevIndex, index);
							prevIndex = index + 1;
											
							// The new password is encoded with each earlier salt so that
							// VerifyPassword, in mode "H", can compare it with the stored history.
							byVal = new JTSSecurity().encode(sPasswd.trim(), sPasswordAlgorithm, sPasswordSaltOrKey, sPwdSensitivity, ServerProperty.getReference().getCharacterSet());
							try 
							{
								callstmt1 = con.prepareCall("{call VerifyPassword(?,?,?,?,?)}");
								callstmt1.setInt(1, int_userIndex);
								callstmt1.setBytes(2, byVal);
								callstmt1.setString(3, "H");
								callstmt1.registerOutParameter(4, Types.INTEGER);
								callstmt1.registerOutParameter(5, Types.VARCHAR);
								callstmt1.execute();	 
								int iVerifyStatus = callstmt1.getInt(4);
								// A zero status with a "Y" flag is turned into -50209, so the loop
								// stops with an exception at the first entry that reports a match
								// or an error.
								if (iVerifyStatus == 0 && callstmt1.getString(5).trim().equalsIgnoreCase("Y"))
									iVerifyStatus = -50209;
								if (iVerifyStatus != 0)
									throw new JTSException(iVerifyStatus, JTSDBError.getMessage(iVerifyStatus));
								 
							} finally {
								if (callstmt1 != null)
									callstmt1.close();
							}
						}        
	                }

				// The new password is encoded with a null salt, and the salt or key the encoder
				// reports afterwards is read on the next line and sent as parameter 4.
				inpEncodedPasswd = objJTSSecurity.encode(sPasswd.trim(), sPasswordAlgorithm ,null,sPwdSensitivity, ServerProperty.getReference().getCharacterSet());
				
				sEncodingKey = objJTSSecurity.getPasswordSaltOrKey();
				
			}
			if(sPasswd.equals(""))
			callstmt.setNull(2, Types.BINARY);
			else
			callstmt.setBytes(2, inpEncodedPasswd);
			
			byte[] inpEncodedOldPasswd = null;
			String LocalPass2 = "";
			LocalPass2 = parser.getValueOf("OldPassword");
			//Char 22 as old password is not encoded
			if (!LocalPass2.equals(JTSConstant.Char22)) {
				// The stored salt is only loaded when a new password was given; otherwise the old
				// password is encoded with a null salt.
				inpEncodedOldPasswd = new JTSSecurity().encode(LocalPass2.trim(), sPasswordAlgorithm ,sUserSaltOrKey ,sPwdSensitivity, ServerProperty.getReference().getCharacterSet());
			}
			
			// An empty old password is sent as SQL NULL regardless of whether it was encoded.
			if(LocalPass2.equals(""))			
			callstmt.setNull(3, Types.BINARY);			
			else			
			callstmt.setBytes(3, inpEncodedOldPasswd);
			
			if(sEncodingKey == null)
				callstmt.setNull(4, Types.CHAR);
			else
				callstmt.setString(4, sEncodingKey);
			
			// The timeout is looked up per cabinet from the request's CabinetName.
			iQueryTimeout = ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName"));
			callstmt.setQueryTimeout(iQueryTimeout);			
			
			// The procedure's first result set carries the status; the user row is read from the
			// next one only when the status is not negative.
			boolean bHasRS = callstmt.execute();
			buff = new StringBuffer(500);
			buff.append(gen.createOutputFile("NGOChangeUserPassword"));
			ResultSet rsPwdSet = callstmt.getResultSet();
			if (rsPwdSet != null) {
				if (rsPwdSet.next()) {
					iPasswdStatus = rsPwdSet.getInt(1);
					buff.append(gen.writeValueOf("Status", String.valueOf(iPasswdStatus)));
				}

				// A negative status adds the Error message and skips the user record; the closing
				// tag is still appended below.
				if (iPasswdStatus < 0) {
					buff.append(gen.writeValueOf("Error", JTSDBError.getMessage(iPasswdStatus)));
				}
				else 
				{
					bHasRS = callstmt.getMoreResults();
					if (bHasRS == true) 
					{
						ResultSet usr = callstmt.getResultSet();
						if (usr.next()) 
						{
							// String columns are trimmed and written as null when SQL NULL; column
							// 8 is never read, and columns 1, 9 and 13 to 15 are written
							// untrimmed.
							buff.append("<User>\n");
							buff.append(gen.writeValueOf("UserIndex", usr.getString(1)));
							s = usr.getString(2);
							buff.append(gen.writeValueOf("Name", usr.wasNull() ? null : s.trim()));
							s = usr.getString(3);
							buff.append(gen.writeValueOf("PersonalName", usr.wasNull() ? null : s.trim()));
							s = usr.getString(4);
							buff.append(gen.writeValueOf("FamilyName", usr.wasNull() ? null : s.trim()));
							s = usr.getString(5);
							buff.append(gen.writeValueOf("CreationDateTime", usr.wasNull() ? null : s.trim()));
							s = usr.getString(6);
							buff.append(gen.writeValueOf("ExpiryDateTime", usr.wasNull() ? null : s.trim()));
							s = usr.getString(7);
							buff.append(gen.writeValueOf("Privileges", usr.wasNull() ? null : s.trim()));
							buff.append(gen.writeValueOf("Account", usr.getString(9)));
							s = usr.getString(10);
							buff.append(gen.writeValueOf("Comment", usr.wasNull() ? null : s.trim()));
							s = usr.getString(11);
							buff.append(gen.writeValueOf("DeletedDateTime", usr.wasNull() ? null : s.trim()));
							s = usr.getString(12);
							buff.append(gen.writeValueOf("UserAlive", usr.wasNull() ? null : s.trim()));
							buff.append(gen.writeValueOf("UserInbox", usr.getString(13)));
							buff.append(gen.writeValueOf("UserSentItem", usr.getString(14)));
							buff.append(gen.writeValueOf("UserTrash", usr.getString(15)));
							s = usr.getString(16);
							buff.append(gen.writeValueOf("MailID", usr.wasNull() ? null : s.trim()));
							s = usr.getString(17);
							
							
							buff.append(gen.writeValueOf("Fax", usr.wasNull() ? null : s.trim()));
							s = usr.getString(18);
							buff.append(gen.writeValueOf("NoteColor", usr.wasNull() ? null : s.trim()));
							s = usr.getString(19);
							buff.append(gen.writeValueOf("ParentGroupIndex", usr.wasNull() ? null : s.trim()));	
							s = usr.getString(20);
							// Column 20 sets the layout: a "G" flag adds GroupRoleIndex at 22 and
							// shifts the last three fields to 23–25, another flag reads them from
							// 22–24 after SuperiorIndex, and a null flag skips 21 and reads 22–24.
							if(!usr.wasNull()) 
							{
								buff.append(gen.writeValueOf("SuperiorFlag", "" + s));	
								if(s.trim().equalsIgnoreCase("G"))	
								{
									s = usr.getString(21);
									buff.append(gen.writeValueOf("SuperiorIndex", usr.wasNull() ? null : s.trim()));
									s = usr.getString(22);
									buff.append(gen.writeValueOf("GroupRoleIndex", usr.wasNull() ? null : s.trim()));
									s = usr.getString(23);
									buff.append(gen.writeValueOf("PasswordNeverExpire", usr.wasNull() ? null : s.trim()));
									s = usr.getString(24);
									buff.append(gen.writeValueOf("PasswordExpiryTime", usr.wasNull() ? null : s.trim()));
									s = usr.getString(25);
									buff.append(gen.writeValueOf("UserLock", usr.wasNull() ? null : s.trim()));
								}
								else
								{
									s = usr.getString(21);
									buff.append(gen.writeValueOf("SuperiorIndex", usr.wasNull() ? null : s.trim()));
									s = usr.getString(22);
									buff.append(gen.writeValueOf("PasswordNeverExpire", usr.wasNull() ? null : s.trim()));
									s = usr.getString(23);
									buff.append(gen.writeValueOf("PasswordExpiryTime", usr.wasNull() ? null : s.trim()));
									s = usr.getString(24);
									buff.append(gen.writeValueOf("UserLock", usr.wasNull() ? null : s.trim()));
								}
							}
							else
							{
								s = usr.getString(22);
								buff.append(gen.writeValueOf("PasswordNeverExpire", usr.wasNull() ? null : s.trim()));
								s = usr.getString(23);
								buff.append(gen.writeValueOf("PasswordExpiryTime", usr.wasNull() ? null : s.trim()));
								s = usr.getString(24);
								buff.append(gen.writeValueOf("UserLock", usr.wasNull() ? null : s.trim()));
							}
							buff.append("</User>\n");
						}
					}
				}
				
			}
			buff.append(gen.closeOutputFile("NGOChangeUserPassword"));
		}catch(JTSException ex){
			// Codes and messages from JTSException, including the password checks above, pass
			// through unchanged.
			iErrCode =ex.getErrorCode();
			sErrDesc = ex.getMessage();
			}
			catch(SQLException sqlex){
			DatabaseTransactionServer.errorlog.debug("",sqlex);
			iErrCode = -1003;
			// When the driver reports error code 0, only SQL state 08S01 gets a description; other
			// states leave sErrDesc null.
			if(sqlex.getErrorCode() == 0){
				if(sqlex.getSQLState().equalsIgnoreCase("08S01"))
				{
					sErrDesc = new JTSSQLError(sqlex.getSQLState()).getMessage()+ "(SQL State : " + sqlex.getSQLState()+ ")";
				}
				}else{
				sErrDesc = sqlex.getMessage();
				}
			}
			catch(NumberFormatException nfex){
			DatabaseTransactionServer.errorlog.debug("",nfex);
			iErrCode = -1012;
			}
			catch(NullPointerException npex){
			DatabaseTransactionServer.errorlog.debug("",npex);
			iErrCode = -1001;
			}
			catch(Exception ex){
			DatabaseTransactionServer.errorlog.debug("",ex);
			iErrCode = -1000;
			sErrDesc = ex.toString();
			}
			catch(Error er){
			DatabaseTransactionServer.errorlog.debug("",er);
			iErrCode = -1000;
			sErrDesc = er.toString();
		}finally
			{
				// Close failures are swallowed so they cannot replace the recorded error code.
				try
				{
				
				if(callstmt != null)
				{
				callstmt.close();
				callstmt = null;
				}	
				
				if(usercaseVal != null)
				{
					usercaseVal.close();
					usercaseVal = null;
				}
				}catch(Exception exp)
				{}
				
				// Throwing here replaces the return, so the XML is returned only when no error
				// code was recorded.
				if(iErrCode != 0)
					throw new JTSException(iErrCode, sErrDesc);
			}
			return buff.toString();
		} // end of execute
} // end of class
