/*
 * Changes a user's password through the stored procedure PRTChangeUserPassword and returns an XML
 * reply with the status and, on success, the user's record. It first reads password settings from
 * configuration tables: case sensitivity, algorithm, minimum length and minimum special
 * characters. A non-empty new password is then rejected if it matches one of the user's names,
 * fails CheckPasswdStr, or matches an entry in the user's history as judged by VerifyPassword. The
 * new password is encoded with a freshly generated salt, which is passed to the procedure along
 * with the encoded old password. Every failure becomes a numeric code rethrown as a JTSException
 * from the finally block.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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

public class NGOChangeUserPassword extends NGOServerInterface {

	public String execute(Connection connection, XMLParser parser,XMLGenerator generator) 	throws JTSException 
	{
		CallableStatement cstmt 		= null;
		
		int errorCode					= 0;

		// These defaults stay in force when the PDBUserConfig queries below fail or return no row.
		int pwdMinLength				= 8;//default minimum password length
		int pwdMinSplCharCount			=0;
		String errorDescription			= null;
		byte dbPassword[] 				= null;
		byte dbOldPassword[] 			= null;
		int statusFlag					= 0;
		StringBuffer outputBuffer		= null;
		ResultSet rsUserData = null;

		String dbPasswordAlgorithm		=	null;
		String userSaltOrKey		=	null;
		String actualSaltOrKeyForPwd	=	null;
		// One Statement runs all the configuration and history queries; under JDBC each new
		// executeQuery closes the previous ResultSet, so a result left open when no row came back
		// is closed by the next query or by the finally block.
		Statement stmtPDBLicense				= null;
			
		try{
			cstmt = connection.prepareCall( "{call PRTChangeUserPassword(?,?,?,?,?,?)}");
				
			String name = parser.getValueOf("Name");
			String tempName = name.trim();
			// The untrimmed name is sent to the procedure, while tempName (trimmed) is used for
			// the user lookup and the name comparison.
			if(name.equals("")) cstmt.setNull(1,java.sql.Types.CHAR);
			else cstmt.setString(1,name);			
			String password = parser.getValueOf("Password");
			
			stmtPDBLicense = connection.createStatement();
			
			// With no PDBLicense row, sensitivity stays "Y" and the algorithm stays null, and that
			// null algorithm is then passed to every encode call.
			String dbPwdSensitivity = "Y";	// default
			
			
			try
			{
			ResultSet rsPDBLicense = stmtPDBLicense.executeQuery("select PwdSensitivity, PasswordAlgorithm  from PDBLicense");
				
				if(rsPDBLicense.next())
				{
				// A NULL column makes trim throw before the assignment, and the empty catch keeps
				// the defaults, so a NULL sensitivity also leaves the algorithm unread.
				dbPwdSensitivity = rsPDBLicense.getString(1).trim();									 	
				dbPasswordAlgorithm	= rsPDBLicense.getString(2).trim();
				rsPDBLicense.close();
				}
	
			}
			catch(Exception e){}
			
			/*
			 * Password length check.
			 */
			try
			{
			ResultSet rsPwdLen = stmtPDBLicense.executeQuery("SELECT Passwordlen FROM PDBUserConfig");
				
				if(rsPwdLen.next() )
				{
				pwdMinLength = rsPwdLen.getInt(1);
				rsPwdLen.close();
				}
	
			}catch(Exception e){}
		
			/*
			 * Password minimum special character check.
			 */
			try
			{
			ResultSet rsPwdSplChar = stmtPDBLicense.executeQuery("SELECT MinSpecialCharCount FROM PDBUserConfig");
				
				if(rsPwdSplChar.next())
				{
				pwdMinSplCharCount = rsPwdSplChar.getInt(1);
				rsPwdSplChar.close();
				}
	
			}catch(Exception e){}			
			
			// An empty new password skips every check and all encoding, so parameter 2 and the
			// salt parameter 6 are both sent as NULL.
			if(!password.equals(""))
			{  
				/** Password must not be the same as the user name, personal name or family name **/
			
				int userIndex=0;

				// The match is on the trimmed, upper-cased user name. With no matching row the
				// names and salt stay null and userIndex stays 0; equalsIgnoreCase(null) is false,
				// so missing names never trigger -50214.
				PreparedStatement userData = connection.prepareStatement("Select PersonalName, FamilyName, UserIndex, PasswordSaltOrKey from PDBUser WHERE UPPER(LTRIM(RTRIM(UserName))) =  ?");
		
				userData.setString(1,tempName.toUpperCase());
				
				String dbPersonalName	= null;
				String dbFamilyName		= null;
				
				try {
				rsUserData = userData.executeQuery();

				if(rsUserData!=null)
				{
					// If several users share the same trimmed, upper-cased name, only the first
					// row returned is used.
					if(rsUserData.next())
					{
						String personalNameValue;
						dbPersonalName	= ((personalNameValue = rsUserData.getString(1))!= null ? personalNameValue.trim() : null);
						String familyNameValue;
						dbFamilyName	= ((familyNameValue = rsUserData.getString(2))!= null ? familyNameValue.trim() : null);
						userIndex		= rsUserData.getInt(3);	
						//Salt or key of the currently stored password
						userSaltOrKey = rsUserData.getString(4);
					}
					rsUserData.close();
					rsUserData = null;
				}		
				} finally {
				if(  userData != null )
				{
					userData.close();
					userData = null;
				}
				}

				ResultSet rsPDBUser;
				// The comparison ignores case and uses the trimmed password. A match with any
				// name gives -50214.
				if(!(password.trim().equalsIgnoreCase(tempName)||password.trim().equalsIgnoreCase(dbPersonalName)||password.trim().equalsIgnoreCase(dbFamilyName)))
				{
					/*Checking of Trivial Password*/
					CheckPasswdStr objCheckPasswdStr = new CheckPasswdStr(password.trim());
					// A nonzero result is thrown as a JTSException and reported with that code and
					// its message by the first catch below.
					int errorcode = objCheckPasswdStr.checkPasswordStrength(pwdMinLength,pwdMinSplCharCount);
				
					if(errorcode !=0)
					{
						throw new JTSException(errorcode ,JTSDBError.getMessage(errorcode));
					}/*Trivial Password checking Ends*/

					
					String passwordHistoryString =null;

					// If several rows come back, only the last row's history string is kept.
					rsPDBUser = stmtPDBLicense.executeQuery("SELECT PasswordSaltOrKeyHistory FROM UserSecurity WHERE UserIndex = " + userIndex);
					if(rsPDBUser != null){
						while(rsPDBUser.next()){
							passwordHistoryString = rsPDBUser.getString(1);
						}
						rsPDBUser.close();
					}
					
					/*Password History Check Start*/
					int lastIndex=0;

					if(passwordHistoryString != null){
						int iTempIndex = 0;
						String encodedSaltOrKey = null;
						
						byte oldPasswordToCompare[] = null;
   
						JTSSecurity objJTSSecurity1;

						CallableStatement csVerifyPassword = null;
						int historyErrorFlag=0;
						while(true){
							// history entries are separated by the character code 21
							iTempIndex = passwordHistoryString.indexOf(21, lastIndex);
							if(iTempIndex==-1)
								break;

							// Each entry must end with the separator, and text after the last
							// separator is not compared. With separators at 4 and 9, the entries
							// are characters 0-3 and 5-8, and lastIndex moves to 5 and then to 10.
							encodedSaltOrKey = passwordHistoryString.substring(lastIndex,iTempIndex);

							// Equivalent to lastIndex = iTempIndex + 1, which steps past the
							// separator itself.
							lastIndex += (iTempIndex - lastIndex) + 1;
							
							objJTSSecurity1=new JTSSecurity();
							// Each entry is the salt or key of an earlier password, so the new
							// password is encoded with it and compared by VerifyPassword in
							// history mode "H".
							oldPasswordToCompare = objJTSSecurity1.encode(password.trim(), 
														 dbPasswordAlgorithm,
														 encodedSaltOrKey,
														 dbPwdSensitivity,
														 ServerProperty. getReference().getCharacterSet());
								
						
							try{
									csVerifyPassword = connection.prepareCall("{call VerifyPassword(?,?,?,?,?)}");

									csVerifyPassword.setInt(1,userIndex);
									csVerifyPassword.setBytes(2,oldPasswordToCompare);
									csVerifyPassword.setString(3,"H");
									csVerifyPassword.registerOutParameter(4,java.sql.Types.INTEGER);
									csVerifyPassword.registerOutParameter(5,java.sql.Types.VARCHAR);
									csVerifyPassword.execute();			
									historyErrorFlag=csVerifyPassword.getInt(4);
									
									if( (historyErrorFlag==0) && ((csVerifyPassword.getString(5)).trim().equalsIgnoreCase("Y")) )
									{
										// new password matches one from the history
										historyErrorFlag = -50209;
									}
									// A nonzero flag from the procedure itself, or the -50209
									// match, ends the loop with that code; the finally below still
									// closes the statement.
									if(historyErrorFlag!=0)
									{

										throw new JTSException(historyErrorFlag,JTSDBError.getMessage(historyErrorFlag));
									}

								}
							finally{
								if( csVerifyPassword != null){
									csVerifyPassword.close();
									csVerifyPassword = null;
								}
							}//try						
						}//while ends
					}//if passwordHistoryString is not null ends

					JTSSecurity objJTSSecurity  = new JTSSecurity();
	
					// The encoding must run before getPasswordSaltOrKey, which returns the salt
					// this call produced; that salt is sent as parameter 6.
					dbPassword	= objJTSSecurity.encode(password.trim(), 
						 dbPasswordAlgorithm, 
						 null, //in this case Salt will be generated
						 dbPwdSensitivity,
						 ServerProperty. getReference().getCharacterSet());

					//****** Get the new Saltor for the password **********//
					actualSaltOrKeyForPwd = objJTSSecurity.getPasswordSaltOrKey();
					//****** Get the new Saltor for the Password ends **********//

					
				}
				else
				{
					throw new JTSException(-50214, JTSDBError.getMessage(-50214));
				}
			} // end of non-empty password handling
				
			if(password.equals("")) cstmt.setNull(2,java.sql.Types.VARBINARY);
			else cstmt.setBytes(2,dbPassword);

			String oldPassword = parser.getValueOf("OldPassword");

			/**** Password History Support & Salt Support ****/
			
			if(!oldPassword.equals(JTSConstant.Char22)){
			// The old password is encoded with the salt or key read from PDBUser for this user,
			// not with a fresh one. An empty old password is still encoded here unless it equals
			// JTSConstant.Char22, but it is then sent as NULL.
			JTSSecurity objJTSSecurity1=new JTSSecurity();
			 dbOldPassword = objJTSSecurity1.encode(oldPassword.trim(), dbPasswordAlgorithm,userSaltOrKey,dbPwdSensitivity, ServerProperty. getReference().getCharacterSet());
			}
			/**** Password History Support & Salt Support **** ENDS ****/
			
			if(oldPassword.equals("")) cstmt.setNull(3,java.sql.Types.VARBINARY); 
			else cstmt.setBytes(3,dbOldPassword);

			cstmt.registerOutParameter(4,java.sql.Types.INTEGER);
			// Parameter 5 is an Oracle REF CURSOR that is read only when the status is not
			// negative.
			cstmt.registerOutParameter(5, oracle.jdbc.OracleTypes.CURSOR);
			
			if(actualSaltOrKeyForPwd ==null){
				cstmt.setNull(6,java.sql.Types.CHAR);	
			}else{
				cstmt.setString(6,actualSaltOrKeyForPwd);
			}

			// The timeout comes from the server properties for the named cabinet.
			cstmt.setQueryTimeout(ServerProperty. getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
				
			cstmt.execute();
			outputBuffer = new StringBuffer(500);

			outputBuffer.append(generator.createOutputFile("NGOChangeUserPassword"));
			statusFlag=cstmt.getInt(4);
				
			outputBuffer.append(generator.writeValueOf("Status",String.valueOf(statusFlag))); 

			// Unlike the history-count transaction, the error message here is looked up from the
			// status alone.
			if(statusFlag < 0)
				outputBuffer.append(generator.writeValueOf("Error",JTSDBError.getMessage(statusFlag)));
			else{
				// Only the first row of the cursor is written; with no row, the reply holds just
				// the status.
				ResultSet result = (ResultSet)cstmt.getObject(5);
				if(result.next()){		
					outputBuffer.append("<User>\n");
					outputBuffer.append(generator.writeValueOf("UserIndex", result.getString(1))); 
					String userName = result.getString(2);
					// wasNull reports on the getString just before it, so each read must precede
					// its null check; a NULL column is written as null instead of being trimmed.
					outputBuffer.append(generator.writeValueOf("Name", result.wasNull() ? null: userName.trim()));
					String personalName = result.getString(3);
					outputBuffer.append(generator.writeValueOf("PersonalName", result.wasNull() ? null: personalName.trim()));
					String familyName = result.getString(4);
					outputBuffer.append(generator.writeValueOf("FamilyName", result.wasNull() ? null: familyName.trim()));
					String creationDateTime = result.getString(5);
					outputBuffer.append(generator.writeValueOf("CreationDateTime", result.wasNull() ? null: creationDateTime.trim()));
					String expiryDateTime = result.getString(6);
					outputBuffer.append(generator.writeValueOf("ExpiryDateTime", result.wasNull() ? null: expiryDateTime.trim()));
					String privileges = result.getString(7);
					outputBuffer.append(generator.writeValueOf("Privileges", result.wasNull() ? null: privileges.trim()));
					// Column 8 is never read, and columns 9, 13, 14 and 15 are written as
					// returned, without trimming.
					outputBuffer.append(generator.writeValueOf("Account", result.getString(9)));
					String comment = result.getString(10);
					outputBuffer.append(generator.writeValueOf("Comment", result.wasNull() ? null: comment.trim()));
					String deletedDateTime = result.getString(11);
					outputBuffer.append(generator.writeValueOf("DeletedDateTime", result.wasNull() ? null: deletedDateTime.trim()));
					String userAlive = result.getString(12);
					outputBuffer.append(generator.writeValueOf("UserAlive", result.wasNull() ? null: userAlive.trim()));
					outputBuffer.append(generator.writeValueOf("UserInbox", result.getString(13)));
					outputBuffer.append(generator.writeValueOf("UserSentItem", result.getString(14)));
					outputBuffer.append(generator.writeValueOf("UserTrash", result.getString(15)));
					String mailID = result.getString(16);
					outputBuffer.append(generator.writeValueOf("MailID", result.wasNull() ? null: mailID.trim()));
					String fax = result.getString(17);
					outputBuffer.append(generator.writeValueOf("Fax", result.wasNull() ? null: fax.trim()));
					String notecolor = result.getString(18);
					outputBuffer.append(generator.writeValueOf("NoteColor", result.wasNull() ? null: notecolor.trim()));
					String parentGroupIndex = result.getString(19);
					outputBuffer.append(generator.writeValueOf("ParentGroupIndex", result.wasNull() ? null: parentGroupIndex.trim()));
					String superiorFlag = result.getString(20);
					// The layout of columns 21 onward depends on SuperiorFlag. With "G", columns
					// 21-25 are SuperiorIndex, GroupRoleIndex, PasswordNeverExpire,
					// PasswordExpiryTime and UserLock; with any other value GroupRoleIndex is
					// absent and the rest shift to 21-24.
					if(!result.wasNull())
					{
						outputBuffer.append(generator.writeValueOf("SuperiorFlag", ""+superiorFlag));
						
						if((superiorFlag.trim()).equalsIgnoreCase("G")){
							String superiorIndex = result.getString(21);
							outputBuffer.append(generator.writeValueOf("SuperiorIndex", result.wasNull() ? null: superiorIndex.trim()));
							String groupRoleIndex = result.getString(22);
							outputBuffer.append(generator.writeValueOf("GroupRoleIndex", result.wasNull() ? null: groupRoleIndex.trim()));
							String passwordNeverExpire = result.getString(23);
							outputBuffer.append(generator.writeValueOf("PasswordNeverExpire", result.wasNull() ? null: passwordNeverExpire.trim()));
							String passwordExpiryTime = result.getString(24);
							outputBuffer.append(generator.writeValueOf("PasswordExpiryTime", result.wasNull() ? null: passwordExpiryTime.trim()));
							String userLock = result.getString(25);
							outputBuffer.append(generator.writeValueOf("UserLock", result.wasNull() ? null: userLock.trim()));
						}else{
							String superiorIndex = result.getString(21);
							outputBuffer.append(generator.writeValueOf("SuperiorIndex", result.wasNull() ? null: superiorIndex.trim()));
							String passwordNeverExpire = result.getString(22);
							outputBuffer.append(generator.writeValueOf("PasswordNeverExpire", result.wasNull() ? null: passwordNeverExpire.trim()));
							String passwordExpiryTime = result.getString(23);
							outputBuffer.append(generator.writeValueOf("PasswordExpiryTime", result.wasNull() ? null: passwordExpiryTime.trim()));
							String userLock = result.getString(24);
							outputBuffer.append(generator.writeValueOf("UserLock", result.wasNull() ? null: userLock.trim()));
						}
					}
					else
					{
						// With a NULL SuperiorFlag, SuperiorIndex is not written and only columns
						// 22-24 are read.
						String passwordNeverExpire = result.getString(22);
						outputBuffer.append(generator.writeValueOf("PasswordNeverExpire", result.wasNull() ? null: passwordNeverExpire.trim()));
						String passwordExpiryTime = result.getString(23);
						outputBuffer.append(generator.writeValueOf("PasswordExpiryTime", result.wasNull() ? null: passwordExpiryTime.trim()));
						String userLock = result.getString(24);
						outputBuffer.append(generator.writeValueOf("UserLock", result.wasNull() ? null: userLock.trim()));
					}
					outputBuffer.append("</User>\n");
				}//if ends
					
				result.close();
			}//else ends
				
			outputBuffer.append(generator.closeOutputFile("NGOChangeUserPassword"));
			
		}//try ends
		catch(JTSException e)
		{
			// Rule violations thrown above (-50214, -50209 and strength-check codes) keep their
			// own code and message here.
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=e.getErrorCode();
			errorDescription=e.getMessage();
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1003;
			// When the driver error code is 0, only state 08S01 gets a description; other states
			// leave the description null.
			if(e.getErrorCode()==0){
				if(e.getSQLState().equalsIgnoreCase("08S01"))
					errorDescription = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			}else{
			    errorDescription=e.getMessage();
			}
			
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode= -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode = -1000;
			errorDescription=e.toString();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("",er);
			errorCode = -1000;
			errorDescription=er.toString();
		} 
		finally {
				
			// Close errors are ignored so they cannot replace the code set by a catch; both
			// statements stay open until this point on every path.
			try {
				if ( cstmt != null) { cstmt.close(); cstmt=null; }
				if( stmtPDBLicense	!=	null )	{	stmtPDBLicense.close();	stmtPDBLicense	= null;	}
				
			} catch (Exception ex){
			}
			
			// Because of this throw, the return below is reached only on success, when
			// outputBuffer has been fully built.
			if (errorCode != 0)throw new JTSException(errorCode, errorDescription);
		}

		return outputBuffer.toString();
	}

}//class ends
