/*
 * Adds one user through the PRTAddUser stored procedure and returns an XML reply built with the
 * supplied generator. The single execute method first uses one plain statement to read the license
 * cap for the requested user type and the password policy. It then checks the cap, binds the
 * procedure's 34 parameters from the request XML, runs the procedure, and turns its status and
 * cursors into reply tags. When maker-checker is on, the request XML with the encoded password is
 * saved against the returned action id instead of echoing the new user. Each caught failure
 * becomes an error code that the finally block rethrows as JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.security.EncodeImage;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.JTSEncryption;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.CheckPasswdStr;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Declares no fields of its own, so all working state lives in locals of execute and one call
 * leaves nothing behind for the next.
 */
public class NGOAddUser extends NGOServerInterface {

	/**
	 * Works on the caller's connection and issues no commit or rollback itself. The reply starts
	 * with Status, followed by Error on failure or by the user, group, folder and data definition
	 * details on success.
	 */
	public String execute(java.sql.Connection dbConnect, XMLParser parser , XMLGenerator generator) throws JTSException {
		
		CallableStatement statement = null;
		// Zero means success; any catch block sets it non-zero, and the finally block rethrows
		// with it.
		int	errorCode = 0;
		String errorMessage = null;
		Statement _statement = null;
		int userDBId = 0;
		StringBuffer outputXML = null;
		
		int minSplCharCount = 0;
		// Default minimum length, kept when PDBUserConfig has no row or its query fails.
		int minPasswdLength = 8 ;
		// Offset in outputXML just before MailId inside the User element, where folder name tags
		// are spliced in later.
		int folderInsertPoint = 0;
		
		int noOfFields = 0;
		int fieldStartIndex = 0;
		int fieldEndIndex = 0;
		int dataDefStartIndex = 0;
		int dataDefEndIndex = 0;
		
		ResultSet resultSet = null;
		ResultSet tempResultSet  = null;
		int maxUsers = 0;
		
		JTSEncryption enc = null;
		int localeId = 0;
		String localeStr;
		
		// Stays "N" unless PDBLicense supplies a flag; "N" selects the branch that echoes the new
		// user, "Y" the branch that stores the operation XML.
		String makerCheckerEnabled = "N";
		int actionId = -1;
		String operationXML = null;
		
		PreparedStatement preparedStatement = null;
		
		String password = null;
		String encodedPasswordStr = null;
		// Becomes 'Y' only from the AutoPassword column, in which case the request's Password
		// value is ignored and one is generated.
		char AddUserOpt = 'N';
		// Picks which license columns are read and is sent as parameter 34; letters outside the
		// switch are folded to 'U'.
		char fUserType = 'U';
		String passwordAlgorithm = null;
		int characterSet = 85;
		try {
			
			int startIndex = 0;
			int searchEndIndex = 0;
			_statement = dbConnect.createStatement();
			
			enc = new JTSEncryption();
			localeStr = "";
			
			// holds the requested user type until the license string is read
			String license = parser.getValueOf("UserType");
			// An absent UserType means a regular 'U' user; otherwise only the first letter counts,
			// so "external" and "E" both select the external portal limits.
			if(license.equals("")) {
				fUserType = 'U';
			} else {
				fUserType = license.trim().toUpperCase().charAt(0);
			}
			
			// Each case reads a pair from one table: the maximum count in column 1 and, in column
			// 2, the license string that compareLocaleString checks that count against.
			switch(fUserType) {
				case 'I':
					resultSet = _statement.executeQuery("select MaxNoOfInternalPortalUsers , EncrInternalPortalUsers  from PDBLicense");
					break;
					
				case 'E':
					resultSet = _statement.executeQuery("select MaxNoOfExternalPortalUsers , EncrExternalPortalUsers  from PDBLicense");
					break;
					
				case 'S':
					resultSet = _statement.executeQuery("select MaxNoOfSUsers , EncrSUsers  from PDBLicense");
					break;
					
				case 'F':
					resultSet = _statement.executeQuery("select MaxNoOfFixedUsers , EncrFixedUsers  from PDBLicense");
					break;
				
				case 'U':
					resultSet = _statement.executeQuery("select License , Encr  from PDBCabinet");
					break;
					
				default :
					fUserType = 'U';
					resultSet = _statement.executeQuery("select License , Encr  from PDBCabinet");
					break;
			}
			
			// With no row, maxUsers stays 0 and license still holds the request's UserType text,
			// which then goes to the license check as is.
			if (resultSet.next()) {
				maxUsers = resultSet.getInt(1);
				license = resultSet.getString(2);
				resultSet.close();
			}
			
			/********** 1.	To decide whether sensitive or non-sensitive password **********/
			String passSensitive1 = "Y";
			
			// Failures here are swallowed: a NULL maker-checker flag throws on trim and leaves
			// makerCheckerEnabled at "N", and a NULL algorithm leaves passwordAlgorithm null for
			// the encoder.
			try {
				resultSet = _statement.executeQuery("select PwdSensitivity, IsMakerCheckerEnabled, PasswordAlgorithm from PDBLicense");
				if(resultSet.next()) {
					// A NULL sensitivity keeps "Y", so that the maker-checker flag after it is still read
					if (resultSet.getString(1) != null)
						passSensitive1 = resultSet.getString(1).trim();
					makerCheckerEnabled = resultSet.getString(2).trim();
					passwordAlgorithm = resultSet.getString(3).trim();
					resultSet.close();
				}
			} catch (Exception ignore) {
				resultSet.close();
			}
			
			/********** 2.	Checking Password Length **********/
			try {
				// Only the first row is used; the loop closes the result set and breaks after it,
				// so it acts as an if.
				resultSet = _statement.executeQuery("SELECT Passwordlen FROM PDBUserConfig");
				while (resultSet.next()) {
					minPasswdLength = resultSet.getInt(1);
					resultSet.close();
					break;
				}
			} catch (Exception ignore) {
				resultSet.close();
			}
			
			/********** 3.	Minimum special characters and auto password option **********/
			try { 			
				// A NULL or empty AutoPassword value throws here and is swallowed, which leaves
				// AddUserOpt at 'N' while keeping the special character count read just before it.
				resultSet = _statement.executeQuery("SELECT MinSpecialCharCount, AutoPassword FROM PDBUserConfig");
				while (resultSet.next()) {			
					minSplCharCount = resultSet.getInt(1);
					AddUserOpt = resultSet.getString(2).charAt(0);
					resultSet.close();
					break;
				}
			} catch(Exception ignore) {
				resultSet.close();
			}
			
			// The plain statement is closed once all settings are read; later steps use only the
			// callable and prepared statements.
			_statement.close();
			
			// A missing or non-numeric UserDBId ends in NumberFormatException, reported as -1012
			// by the catch below.
			userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			
			outputXML = new StringBuffer(500);
			
			outputXML.append(generator.createOutputFile("NGOAddUser"));
			
			localeId = 0;
			
			int _canAdd = 0;
			
			// A count of -1 means no limit: the check is skipped and the cap becomes 32767, the
			// largest value parameter 13 can carry as a short.
			if(maxUsers == -1) {
				maxUsers = 32767;
				_canAdd = 1;
			} else {
				// Only a result of 1 lets the add go on; a NULL license column throws
				// NullPointerException on trim, reported as "Invalid License Information".
				_canAdd = enc.compareLocaleString(localeId, maxUsers, license.trim(), ServerProperty.getReference().getCharacterSet());
			}
			
			// A refused license writes Status and Error into the reply and returns normally,
			// without calling the procedure.
			if(!(_canAdd == 1 )) {
				outputXML.append(generator.writeValueOf("Status", "-50177"));
				outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(-50177, dbConnect, userDBId)));
			} else {
				String 	userName=null;
				
				// The placeholders are bound by position below; parameters 15 to 19, 23 and 29 to
				// 31 are outputs, all others are inputs.
				statement = dbConnect.prepareCall("{call PRTAddUser(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
				
				//1 userdbid
				statement.setInt(1, userDBId);
				
				//2 hostname
				statement.setString(2, DatabaseTransactionServer.hostName);
				
				//3 creationdatetime
				String creationDateTime = parser.getValueOf("CreationDateTime");
				if(creationDateTime.equals("")) {
					// Blank request values are sent as SQL NULL throughout.
					statement.setNull(3,java.sql.Types.CHAR);
				} else {
					statement.setString(3, creationDateTime);
				}
				
				//4 name
				userName = parser.getValueOf("Name");
				if(userName.equals("")) {
					statement.setNull(4,java.sql.Types.CHAR);
				} else {
					statement.setString(4, userName);
				}
				
				/********** - Auto password option **********/
				if ( AddUserOpt == 'Y' ) {
					//Generate a random password for the user
					password = CheckPasswdStr.generatePassword((minPasswdLength+5+minSplCharCount),1,1,1,minSplCharCount,'N');
				} else {
					//GET the password from the XML itself.
					password = parser.getValueOf("Password");
				}
							
				// Now check whether password is valid or not.
				int errCode = (new CheckPasswdStr(password)).checkPasswordStrength(minPasswdLength, minSplCharCount);
				
				// A generated password is minimum length + 5 + special count long, e.g. 8 + 5 + 2
				// = 15 characters. Either way a password the strength check rejects aborts the add
				// before the call, with the checker's own code as the error.
				if (errCode == 0) {
					// do nothing if password is valid
				} else {
					throw new JTSException(errCode, JTSDBError.getMessage(errCode, dbConnect, userDBId));
				}
				
				//Password Encoding Logic
				String _mySaltKey;
				// The encoder returns the bytes sent as parameter 5 and may also yield a salt or
				// key, which goes to parameter 33 and, with maker-checker, into the stored
				// operation XML.
				JTSSecurity jtsSecurity = new JTSSecurity();
				byte[] encode = jtsSecurity.encode(password.trim(), passwordAlgorithm, null, passSensitive1, ServerProperty.getReference().getCharacterSet());
				_mySaltKey = jtsSecurity.getPasswordSaltOrKey();
				
				// with maker-checker the encoded password is kept for the stored operation XML
				if(makerCheckerEnabled.equalsIgnoreCase("Y")) {
					// encodedPasswordStr is set only for a non-blank password, and the
					// maker-checker branch below reads it only under the same condition.
					if(!password.equals("")) {
						encodedPasswordStr = EncodeImage.encodeImageData(encode).toString();
					}
				}        
				
				// If password is blank
				if ( password.equals("") )
					statement.setNull(5,java.sql.Types.VARBINARY);
				else				
					statement.setBytes(5,encode);
				// Personal and family names are kept in locals because the password is compared
				// against them before the call.
				String personalName = parser.getValueOf("PersonalName");
				if(personalName.equals("")) {
					statement.setNull(6,java.sql.Types.CHAR);
				} else {
					statement.setString(6, personalName);
				}
				
				String familyName = parser.getValueOf("FamilyName");
				if(familyName.equals("")) {
					statement.setNull(7,java.sql.Types.CHAR);
				} else {
					statement.setString(7, familyName);
				}
				
				String privileges = parser.getValueOf("Privileges");
				if(privileges.equals("")) {
					statement.setNull(8,java.sql.Types.CHAR);
				} else {
					statement.setString(8, privileges);
				}
				
				String account = parser.getValueOf("Account");
				if(account.equals("")) {
					statement.setNull(9,java.sql.Types.INTEGER);
				} else {
					// Numeric fields such as Account go through Integer.parseInt, so a non-numeric
					// value ends as -1012 rather than as a procedure error.
					statement.setInt(9, Integer.parseInt(account));
				}
				
				String comment = parser.getValueOf("Comment");
				if(comment.equals("")) {
					statement.setNull(10,java.sql.Types.CHAR);
				} else {
					statement.setString(10, comment);
				}
				
				String expiryDateTime = parser.getValueOf("ExpiryDateTime");
				if(expiryDateTime.equals("")) {
					statement.setNull(11,java.sql.Types.CHAR);
				} else {
					statement.setString(11, expiryDateTime);
				}
				
				String companyFolderId = parser.getValueOf("CompanyFolderId");
				if(companyFolderId.equals("")) {
					statement.setNull(12,java.sql.Types.INTEGER);
				} else {
					statement.setInt(12, Integer.parseInt(companyFolderId));
				}
				
				// Without LimitCount the license cap is sent, e.g. a cap of -1 becomes 32767; a
				// value outside the short range fails parsing with -1012.
				String limitCount = parser.getValueOf("LimitCount");
				if(limitCount.equals("")) {
					statement.setShort(13, (short)maxUsers);
				} else {
					statement.setShort(13, Short.parseShort(limitCount));
				}
				
				// GroupRole entries are flattened to GroupIndex, Char255, RoleIndex, Char252 per
				// entry; entries (3,1) and (7,2) give "3" Char255 "1" Char252 "7" Char255 "2"
				// Char252.
				int noOfGroups = parser.getNoOfFields("GroupRole");
				
				if(noOfGroups > 0) {
					StringBuffer valuesOfFields = new StringBuffer();
					
					// The first entry comes from getFirstValueOf and each further one from
					// getNextValueOf, so the loop runs noOfGroups - 1 times.
					XMLParser _parser = new XMLParser(parser.getFirstValueOf("GroupRole"));
					valuesOfFields.append(_parser.getValueOf("GroupIndex"));
					valuesOfFields.append(JTSConstant.Char255);
					valuesOfFields.append(_parser.getValueOf("RoleIndex"));
					valuesOfFields.append(JTSConstant.Char252);
					
					for(int k = 1; k < noOfGroups; k++) {
						_parser = new XMLParser(parser.getNextValueOf("GroupRole"));
						valuesOfFields.append(_parser.getValueOf("GroupIndex"));
						valuesOfFields.append(JTSConstant.Char255);
						valuesOfFields.append(_parser.getValueOf("RoleIndex"));
						valuesOfFields.append(JTSConstant.Char252);
					}
					statement.setString(14, valuesOfFields.toString());
				} else {
					statement.setNull(14,java.sql.Types.CHAR);
				}
				
				//15 status
				statement.registerOutParameter(15,java.sql.Types.INTEGER);
				
				//16 image volume index
				statement.registerOutParameter(16,java.sql.Types.INTEGER);
				
				//17 user record
				statement.registerOutParameter(17,oracle.jdbc.OracleTypes.CURSOR);
				
				//18 added groups
				statement.registerOutParameter(18,oracle.jdbc.OracleTypes.CURSOR);
				
				//19 failed groups
				statement.registerOutParameter(19,oracle.jdbc.OracleTypes.CURSOR);
				
				//20 mail id
				String mailId = parser.getValueOf("MailId");
				if(mailId.equals("")) {
					statement.setNull(20,java.sql.Types.CHAR);
				} else {
					statement.setString(20, mailId);
				}
				
				//21 fax
				String fax = parser.getValueOf("Fax");
				if(fax.equals("")) {
					statement.setNull(21,java.sql.Types.CHAR);
				} else {
					statement.setString(21, fax);
				}
				
				//22 note color
				String userNoteColor = parser.getValueOf("NoteColor");
				if(userNoteColor.equals("")) {
					statement.setNull(22,java.sql.Types.INTEGER);
				} else {
					statement.setInt(22, Integer.parseInt(userNoteColor));
				}
				
				//23 user folders
				statement.registerOutParameter(23,oracle.jdbc.OracleTypes.CURSOR);
				
				//24 superiorindex
				String superiorIndex = parser.getValueOf("SuperiorIndex");
				if(superiorIndex.equals("")) {
					statement.setNull(24,java.sql.Types.INTEGER);
				} else {
					statement.setInt(24, Integer.parseInt(superiorIndex));
				}
				
				//25 superiorflag
				String superiorFlag = parser.getValueOf("SuperiorFlag");
				if(superiorFlag.equals("")) {
					statement.setNull(25, java.sql.Types.CHAR);
				} else {
					statement.setString(25, superiorFlag);
				}
				
				//26 parentgroupindex
				String parentGroupIndex = parser.getValueOf("ParentGroupIndex");
				if(parentGroupIndex.equals("")) {
					statement.setNull(26,java.sql.Types.INTEGER);
				} else {
					statement.setInt(26, Integer.parseInt(parentGroupIndex));
				}
				
				//27 passwordexpirytime
				String passwordExpiryTime = parser.getValueOf("PasswordExpiryTime");
				if (passwordExpiryTime.equals("")) {
					statement.setNull(27, java.sql.Types.CHAR);
				} else {
					statement.setString(27, passwordExpiryTime);
				}
				
				//28 passwordneverexpire
				String passwordNeverExpire = parser.getValueOf("PasswordNeverExpire");
				if (passwordNeverExpire.equals("")) {					
					statement.setNull(28, java.sql.Types.CHAR);
				} else {
					statement.setString(28, passwordNeverExpire);
				}
				
				//29 data definition
				statement.registerOutParameter(29,oracle.jdbc.OracleTypes.CURSOR);
				
				// Parameter 30 returns a flag read after the call; only "Y" lets the type T values
				// be written to the data definition afterwards.
				statement.registerOutParameter(30,java.sql.Types.CHAR);
				
				//31 fieldname
				statement.registerOutParameter(31,java.sql.Types.VARCHAR);
				
				// Both bounds at 0 are passed as the search range for the DataDefinition block,
				// and the Field count below is limited to that block.
				startIndex = 0;
				searchEndIndex = 0;
				dataDefStartIndex = parser.getStartIndex("DataDefinition",startIndex,searchEndIndex);
				dataDefEndIndex = parser.getEndIndex("DataDefinition",dataDefStartIndex,searchEndIndex);
				noOfFields = parser.getNoOfFields("Field",dataDefStartIndex,dataDefEndIndex);
				
				// The real values of the type T fields, as id, Char255, value, Char255. They are written to the
				// user's row of the data definition table after the call when out parameter 30 comes back "Y".
				StringBuffer indexValues = new StringBuffer(500);
				if(noOfFields > 0) {
					int indexId = 0;
					String indexValue = null;
					
					StringBuffer transIndexValues = new StringBuffer(250);
					// Each pass finds the next Field from dataDefStartIndex and then moves that
					// start to the field's end, so successive passes read successive fields.
					while (noOfFields > 0) {
						fieldStartIndex = parser.getStartIndex("Field",dataDefStartIndex,dataDefEndIndex);
						fieldEndIndex = parser.getEndIndex("Field",fieldStartIndex,dataDefEndIndex);
						
						// A missing or non-numeric IndexId fails with NumberFormatException and
						// ends the whole add with -1012.
						indexId = Integer.parseInt(parser.getValueOf("IndexId",fieldStartIndex,dataDefEndIndex));
						
						indexValue = parser.getValueOf("IndexValue",fieldStartIndex,dataDefEndIndex);
						
						String indexType = parser.getValueOf("IndexType",fieldStartIndex,dataDefEndIndex);
						// Type T values are not sent to the procedure: it gets a single blank for
						// them, and the real value, or a blank when empty, is kept in indexValues.
						if(indexType.equalsIgnoreCase("T")){
							indexValues.append(indexId);
							indexValues.append(JTSConstant.Char255);
							indexValues.append(indexValue.equals("")?" ":indexValue);
							indexValues.append(JTSConstant.Char255);
							
							transIndexValues.append(indexId);
							transIndexValues.append(JTSConstant.Char255);
							transIndexValues.append(" ");
							transIndexValues.append(JTSConstant.Char252);
						} else {
							transIndexValues.append(indexId);
							transIndexValues.append(JTSConstant.Char255);
							transIndexValues.append(indexValue);
							transIndexValues.append(JTSConstant.Char252);
						}
						
						dataDefStartIndex = fieldEndIndex;
						noOfFields--;
					}
					// The list is sent as a character stream, e.g. a non-T field 5 with value 42
					// and a T field 6 give "5" Char255 "42" Char252 "6" Char255 " " Char252.
					statement.setCharacterStream(32,new StringReader(transIndexValues.toString()),transIndexValues.toString().length());
					
				} else {
					statement.setNull(32,java.sql.Types.LONGVARCHAR);
				}
				
				// When the encoder yields no salt or key, NULL is sent.
				if(_mySaltKey == null) {
					statement.setNull(33, java.sql.Types.CHAR);
				} else {
					statement.setString(33, _mySaltKey);
				}
				
				// The password may not equal the login, personal or family name in any letter
				// case; this is checked after binding but before execute, so a match never reaches
				// the procedure.
				if(password.equalsIgnoreCase(userName) || password.equalsIgnoreCase(personalName) || password.equalsIgnoreCase(familyName)) {
					throw new JTSException(-50214, JTSDBError.getMessage(-50214, dbConnect, userDBId));
				}
				
				// Sends the folded type letter, so an unknown UserType is added as 'U'.
				statement.setString(34,String.valueOf(fUserType));
				
				// The timeout is looked up for the cabinet named in the request.
				statement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
				
				statement.execute();
				
				// Status is the first tag after the header. A negative value is an error with its
				// message; zero or positive means the user was added, and a positive value also
				// reports failed groups.
				int status = statement.getInt(15);
				outputXML.append(generator.writeValueOf("Status", String.valueOf(status)));
				
				if (status < 0) {
					// For this code the procedure also names the offending field in out parameter
					// 31.
					if(status == -50137) {
						outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, dbConnect, userDBId)));
						outputXML.append(generator.writeValueOf("FieldName", statement.getString(31)));
					} else {
						outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(status, dbConnect, userDBId)));
					}
				} else if (status >= 0) {
					// Without maker-checker the procedure's cursors describe the new user and are
					// echoed, each read once in the order 17, 18, 19, 23, 29.
					if(makerCheckerEnabled.equalsIgnoreCase("N")) {
						String userIndex = null;
						int dataDefIndex = 0;
						outputXML.append(generator.writeValueOf("ImageVolumeIndex", String.valueOf(statement.getInt(16))));
						
						// Columns 8, 13 to 15 and 19 of the user cursor are not echoed; each
						// trimmed text column keeps NULL as null through wasNull.
						tempResultSet = (ResultSet)statement.getObject(17);
						
						if(tempResultSet.next()) {
							outputXML.append("<User>\n");
							
							userIndex = tempResultSet.getString(1);
							outputXML.append(generator.writeValueOf("UserIndex", userIndex));
							
							String temp = tempResultSet.getString(2);
							outputXML.append(generator.writeValueOf("Name", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(3);
							outputXML.append(generator.writeValueOf("PersonalName", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(4);
							outputXML.append(generator.writeValueOf("FamilyName", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(5);
							outputXML.append(generator.writeValueOf("CreationDateTime", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(6);
							outputXML.append(generator.writeValueOf("ExpiryDateTime", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(7);
							outputXML.append(generator.writeValueOf("Privileges", tempResultSet.wasNull()?null:temp.trim()));
							outputXML.append(generator.writeValueOf("Account", tempResultSet.getString(9)));
							temp = tempResultSet.getString(10);
							outputXML.append(generator.writeValueOf("Comment", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(11);
							outputXML.append(generator.writeValueOf("DeletedDateTime",tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(12);
							outputXML.append(generator.writeValueOf("UserAlive", tempResultSet.wasNull()?null:temp.trim()));
							
							// folder insertpoint is just before mailid
							folderInsertPoint  = outputXML.length();
							
							temp = tempResultSet.getString(16);
							outputXML.append(generator.writeValueOf("MailId", tempResultSet.wasNull()?null:temp.trim()));
							
							temp = tempResultSet.getString(17);
							outputXML.append(generator.writeValueOf("Fax", tempResultSet.wasNull()?null:temp.trim()));
							outputXML.append(generator.writeValueOf("NoteColor", tempResultSet.getString(18)));
							
							temp = tempResultSet.getString(20);
							outputXML.append(generator.writeValueOf("ParentGroupIndex", tempResultSet.wasNull()?null:temp.trim()));
							// The superior flag decides the layout after it: with "G", column 23
							// holds GroupRoleIndex and the password, lock and type columns move to
							// 24 to 27, otherwise they are 23 to 26.
							temp = tempResultSet.getString(21);
							if(!tempResultSet.wasNull()) {
								outputXML.append(generator.writeValueOf("SuperiorFlag", temp + ""));
								
								if(temp.trim().equalsIgnoreCase("G")) {
									superiorIndex = tempResultSet.getString(22);
									outputXML.append(generator.writeValueOf("SuperiorIndex", tempResultSet.wasNull()?null:superiorIndex.trim()));
									temp = tempResultSet.getString(23);
									outputXML.append(generator.writeValueOf("GroupRoleIndex", tempResultSet.wasNull()?null:temp.trim()));
									outputXML.append(generator.writeValueOf("PasswordNeverExpire", tempResultSet.getString(24)));
									outputXML.append(generator.writeValueOf("PasswordExpiryTime", tempResultSet.getString(25)));
									outputXML.append(generator.writeValueOf("UserLocked", tempResultSet.getString(26)));
									outputXML.append(generator.writeValueOf("UserType", tempResultSet.getString(27)));
								} else {
									superiorIndex = tempResultSet.getString(22);
									outputXML.append(generator.writeValueOf("SuperiorIndex", tempResultSet.wasNull()?null:superiorIndex.trim()));
									outputXML.append(generator.writeValueOf("PasswordNeverExpire", tempResultSet.getString(23)));
									outputXML.append(generator.writeValueOf("PasswordExpiryTime", tempResultSet.getString(24)));
									outputXML.append(generator.writeValueOf("UserLocked", tempResultSet.getString(25)));
									outputXML.append(generator.writeValueOf("UserType", tempResultSet.getString(26)));
								}
								
							} else {
								// With a NULL superior flag no SuperiorIndex is written and the
								// remaining columns are read at 23 to 26.
								outputXML.append(generator.writeValueOf("PasswordNeverExpire", tempResultSet.getString(23)));
								outputXML.append(generator.writeValueOf("PasswordExpiryTime", tempResultSet.getString(24)));
								outputXML.append(generator.writeValueOf("UserLocked", tempResultSet.getString(25)));
								outputXML.append(generator.writeValueOf("UserType", tempResultSet.getString(26)));
							}
							
							outputXML.append("</User>\n");
						}
						tempResultSet.close();
						
						// Groups are reported only when the request sent any; the AddedGroups
						// element is written even if its cursor is empty.
						if(noOfGroups > 0) {
							tempResultSet = (ResultSet) statement.getObject(18);
							outputXML.append("<AddedGroups>\n");
							while(tempResultSet.next()) {
								outputXML.append(generator.writeValueOf("GroupIndex", tempResultSet.getString(1)));
								outputXML.append(generator.writeValueOf("RoleIndex", tempResultSet.getString(2)));
							}
							tempResultSet.close();
							outputXML.append("</AddedGroups>\n");
							
							if(status > 0) {
								tempResultSet = (ResultSet)statement.getObject(19);
								outputXML.append("<FailedGroups>\n");
								while(tempResultSet.next()) {
									outputXML.append("<FailedGroup>\n");
									
									outputXML.append(generator.writeValueOf("GroupIndex", tempResultSet.getString(1)));
									outputXML.append(generator.writeValueOf("RoleIndex", tempResultSet.getString(2)));
									outputXML.append(generator.writeValueOf("StatusCode", tempResultSet.getString(3)));
									
									outputXML.append("</FailedGroup>\n");
								}
								tempResultSet.close();
								outputXML.append("</FailedGroups>\n");
							}
						}
						// The folder cursor is read whether or not groups were sent; columns 13,
						// 19 and 23 are not echoed.
						tempResultSet = (ResultSet)statement.getObject(23);
						outputXML.append("<Folders>\n");
						// _canAdd is 1 here and goes on as the folder counter
						while(tempResultSet.next()) {
							outputXML.append("<Folder>\n");
							String tmpFolderIndex = tempResultSet.getString(1);
							// The first four folder rows are also named inside the User element.
							// Each insert goes at the same offset, so later ones land before
							// earlier ones: four rows give UserAttachment, UserTrash,
							// UserSentItem, UserInbox before MailId.
							switch(_canAdd) {
								case 1 :
									outputXML.insert(folderInsertPoint,generator.writeValueOf("UserInbox",tmpFolderIndex));
									break;
									
								case 2 :
									outputXML.insert(folderInsertPoint,generator.writeValueOf("UserSentItem",tmpFolderIndex));
									break;
									
								case 3 :
									outputXML.insert(folderInsertPoint,generator.writeValueOf("UserTrash",tmpFolderIndex));
									break;
									
								case 4 :
									outputXML.insert(folderInsertPoint,generator.writeValueOf("UserAttachment",tmpFolderIndex));
									break;
									
								default:
									break;
							} // end of switch
							
							// The counter also feeds FolderCount below, e.g. four folder rows
							// leave it at 5.
							_canAdd++;
							
							outputXML.append(generator.writeValueOf("FolderIndex", tmpFolderIndex));
							
							outputXML.append(generator.writeValueOf("ParentFolderIndex", tempResultSet.getString(2)));
							
							String temp = tempResultSet.getString(3);
							outputXML.append(generator.writeValueOf("FolderName", tempResultSet.wasNull()?null:temp.trim()));
							
							outputXML.append(generator.writeValueOf("OwnerIndex", tempResultSet.getString(4)));
							temp = tempResultSet.getString(5);
							outputXML.append(generator.writeValueOf("CreationDateTime", tempResultSet.wasNull()?null:temp.trim()));
							
							temp = tempResultSet.getString(6);
							outputXML.append(generator.writeValueOf("RevisedDateTime", tempResultSet.wasNull()?null:temp.trim()));
							
							temp = tempResultSet.getString(7);
							outputXML.append(generator.writeValueOf("AccessDateTime", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(8);
							outputXML.append(generator.writeValueOf("DataDefIndex", tempResultSet.wasNull()?null:temp.trim()));
							
							temp = tempResultSet.getString(9);
							outputXML.append(generator.writeValueOf("AccessType", tempResultSet.wasNull()?null:temp.trim()));
							
							outputXML.append(generator.writeValueOf("ImageVolumeIndex", tempResultSet.getString(10)));
							
							temp = tempResultSet.getString(11);
							outputXML.append(generator.writeValueOf("FolderType", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(12);
							outputXML.append(generator.writeValueOf("FolderLock", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(14);
							outputXML.append(generator.writeValueOf("Location", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(15);
							outputXML.append(generator.writeValueOf("DeletedDateTime",tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(16);
							outputXML.append(generator.writeValueOf("VersionFlag", tempResultSet.wasNull()?null:temp.trim()));
							
							temp = tempResultSet.getString(17);
							outputXML.append(generator.writeValueOf("ExpiryDateTime", tempResultSet.wasNull()?null:temp.trim()));
							
							temp = tempResultSet.getString(18);
							outputXML.append(generator.writeValueOf("Comment", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(20);
							outputXML.append(generator.writeValueOf("ACL", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(21);
							outputXML.append(generator.writeValueOf("FinalizedFlag", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(22);
							outputXML.append(generator.writeValueOf("FinalizedDateTime", tempResultSet.wasNull()?null:temp.trim()));
							temp = tempResultSet.getString(24);
							outputXML.append(generator.writeValueOf("ACLMoreFlag", tempResultSet.wasNull()?null:temp.trim()));
							
							outputXML.append("</Folder>\n");
						}
						tempResultSet.close();
						outputXML.append("</Folders>\n");
						outputXML.append(generator.writeValueOf("FolderCount", String.valueOf(_canAdd)));
						tempResultSet = (ResultSet)statement.getObject(29);
						outputXML.append("<DataDefinition>\n");
						// The data definition's name and index come from the first row only;
						// dataDefIndex stays 0 when the cursor is empty, which later blocks the
						// text field write.
						boolean startFlag = false;
						while(tempResultSet.next()) {
							if(!startFlag) {
								String temp = tempResultSet.getString(1);
								outputXML.append(generator.writeValueOf("DataDefName", tempResultSet.wasNull()?null:temp.trim()));
								
								dataDefIndex = tempResultSet.getInt(2);
								outputXML.append(generator.writeValueOf("DataDefIndex", String.valueOf(dataDefIndex)));
								outputXML.append("\n<Fields>\n");
								startFlag = true;
							}
							outputXML.append("<Field>\n");
							outputXML.append(generator.writeValueOf("IndexId", String.valueOf(tempResultSet.getInt(3))));
							
							String temp = tempResultSet.getString(4);
							outputXML.append(generator.writeValueOf("IndexName", tempResultSet.wasNull()?null:temp.trim()));
							
							temp = tempResultSet.getString(5);
							outputXML.append(generator.writeValueOf("IndexType", tempResultSet.wasNull()?null:temp.trim()));
							
							outputXML.append(generator.writeValueOf("IndexLength", String.valueOf(tempResultSet.getInt(6))));
							outputXML.append(generator.writeValueOf("IndexAttribute", String.valueOf(tempResultSet.getInt(7))));
							temp = tempResultSet.getString(8);
							outputXML.append(generator.writeValueOf("IndexValue", tempResultSet.wasNull()?null:temp.trim()));
							
							outputXML.append("</Field>\n");
						}
						tempResultSet.close();
						outputXML.append("</Fields>\n");
						outputXML.append("</DataDefinition>\n");
						
						// The flag is trimmed and NULL is treated as "". Only a returned "Y",
						// together with collected type T values and a known data definition,
						// triggers writeTextFields for the new user index.
						String keptFlag = statement.getString(30);
						keptFlag = statement.wasNull() ? "" : keptFlag.trim();
						if(indexValues.length() > 0 && dataDefIndex != 0 && keptFlag.equalsIgnoreCase("Y"))
							NGOChangeUserProperty.writeTextFields(dbConnect, dataDefIndex, userIndex, indexValues.toString());
						
					} else {
						
						/********************************** Maker Checker Enabled ***********************************/
						
						tempResultSet = (ResultSet) statement.getObject(17);
						// In this branch cursor 17 holds the action id of the pending request
						// rather than the user record.
						if (tempResultSet != null && tempResultSet.next()) {
							actionId = tempResultSet.getInt(1);
							outputXML.append(generator.writeValueOf("ActionId", String.valueOf(actionId)));
							tempResultSet.close();
						}
						// The stored request carries the encoded password instead of the plain
						// one. The text between the Password tags, found case-insensitively
						// through toUpperCase, is replaced; when the request had no Password
						// element, as with a generated password, one is added right after the
						// closing Name tag.
						String tempPwd = "<PASSWORD>";
						operationXML = parser.toString();
							if (!password.equals("")) {
								int passIndexEnd = operationXML.toUpperCase().indexOf("</NAME>");
								if (operationXML.toUpperCase().indexOf(tempPwd) >= 0)
									operationXML = operationXML.substring(0, operationXML.toUpperCase().indexOf(tempPwd) + tempPwd.length())
											+ encodedPasswordStr
											+ operationXML.substring(operationXML.toUpperCase().indexOf("</PASSWORD>"));
								else
									operationXML = operationXML.substring(0, passIndexEnd + "</NAME>".length())
											+ "<Password>" + encodedPasswordStr + "</Password>"
											+ operationXML.substring(passIndexEnd + "</NAME>".length());
								// A salt or key, when present, is inserted right after the closing
								// Password tag, so the pending request keeps both.
								if (_mySaltKey != null)
									operationXML = operationXML.substring(0, operationXML.toUpperCase().indexOf("</PASSWORD>") + "</PASSWORD>".length())
										+ "<PasswordSaltOrKey>" + _mySaltKey + "</PasswordSaltOrKey>"
										+ operationXML.substring(operationXML.toUpperCase().indexOf("</PASSWORD>") + "</PASSWORD>".length());
							}
						
						// Replaces the OperationXML of the row for this action id; the saved text
						// drops whatever precedes the first "<NGO".
						preparedStatement = dbConnect.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
						preparedStatement.setString(1, operationXML.substring(operationXML.indexOf("<NGO")));
						preparedStatement.setInt(2, actionId);

						preparedStatement.executeUpdate();

						preparedStatement.close();
					}
				}
			}
			// Reached on success and on a refused license alike, so both replies are closed the
			// same way.
			outputXML.append(generator.closeOutputFile("NGOAddUser"));
		} catch(JTSException j) {
			// A JTSException keeps its own code and message, such as the password strength and
			// name match errors thrown above.
			errorCode = j.getErrorCode();
			errorMessage = j.getMessage();
		} catch (SQLException s) {
			DatabaseTransactionServer.errorlog.debug("",s);
			errorCode = -1003;
			
			// A zero vendor code gives a message looked up from the SQL state, with the state
			// appended; otherwise the driver's message is used.
			if(s.getErrorCode() == 0) {
				errorMessage = new JTSSQLError(s.getSQLState()).getMessage() + "(SQL State : " +s.getSQLState() +")";
			} else {
				errorMessage = s.getMessage();
			}
		} catch(NumberFormatException n) {
			// Bad numbers in the request are logged and reported as -1012 with no message.
			DatabaseTransactionServer.errorlog.debug("",n);
			errorCode = -1012;
		} catch (NullPointerException n) {
			// Any NullPointerException in the try, including the license trim above, gets this
			// message.
			DatabaseTransactionServer.errorlog.debug("",n);
			errorCode = -1001;
			errorMessage = "Invalid License Information";
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode = -1000;
			errorMessage = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode = -1000;
			errorMessage = e.toString();
		} finally {
			// Only the callable statement is closed here; the plain and prepared statements are
			// closed inside the try.
			try {
				if(statement != null) {
					statement.close();
				}
				
				statement = null;
			} catch(Exception e) {}
			
			// Rethrowing here turns every caught failure into a JTSException, so the return below
			// is reached only after success or a refused license.
			if(errorCode != 0) {
				throw new JTSException(errorCode, errorMessage);
			}
		}
		return outputXML.toString();
	}
}
