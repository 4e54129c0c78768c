/*
 * Creates a user account in one transaction and returns the result as XML. It first checks the
 * license for the requested user type and loads the password rules, then validates and encodes the
 * password. It binds 25 parameters to the PRTAddUser database function and splits the function's
 * Char255-delimited result string. When maker-checker is off, the remaining tokens drive lookups
 * of the new user, its four folders, its data definition and its group results. When maker-checker
 * is on, the result carries an action id, and the request XML is stored against it for approval.
 * The work commits when the final status is zero or positive and rolls back otherwise. Any caught
 * error is rethrown as a JTSException after the statements are closed.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.security.EncodeImage;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.JTSEncryption;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.CheckPasswdStr;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * Request handler whose single shown method, execute, does all the work with the connection,
 * parser and generator passed in by the caller.
 */
public class NGOAddUser extends NGOServerInterface
{

	/**
	 * Reads every input from inputXmlparser and builds the reply through xmlGen, with every SQL
	 * statement run on con. It returns the reply XML only when no error was caught; otherwise the
	 * finally block throws a JTSException carrying the mapped code.
	 */
	public String execute(Connection con, XMLParser inputXmlparser, XMLGenerator xmlGen)throws JTSException
	{
		int errorCode = 0;
		String errDescription = null;
		StringBuffer outputXML = null;
		PreparedStatement stmt = null;
		// Counts the folder rows written to the reply, for the FolderCount element.
		int noOfFolders = 0;
		String folderCount = "N";
		String userType = null;		
		String query = null;
		// Set only in the maker-checker branch, where it keys the stored request XML.
		int actionId = 0;
		PreparedStatement stmtMakerChecker = null;

		String password="";
		String tempPwd=null;
		char isAutoPwd;
		int passLength=8;
		int specialCharCnt=0;
		isAutoPwd = 'N';
		int passwordStrength=85;
		String passwordAlgo=null;
		String base64Password =null;
		Statement stmt1=null;
		try {
			// Auto-commit is turned off so that the function call, the DDT updates and the
			// maker-checker update are committed or rolled back together at the end.
			con.setAutoCommit(false);
			// Status starts at -1, so a failed license check leaves it negative and the
			// transaction is rolled back. The password check later sets it to 0.
			int status = -1;
			ResultSet rs = null;
			ResultSet rs1 = null;

			int userDBId = 0;
			// A value that is not an integer throws NumberFormatException, which maps to -1012.
			// The parsed id is used to localize error messages.
			userDBId = Integer.parseInt(inputXmlparser.getValueOf("UserDBId"));
			
			outputXML = new StringBuffer(500);
			outputXML.append(xmlGen.createOutputFile("NGOAddUser"));

			stmt1 = con.createStatement();

			int cabinetLicense = 50000;
			int userLicense = 0;
			int licenseStatus = 0;
			JTSEncryption encryption=new JTSEncryption();
			
			userType = inputXmlparser.getValueOf("UserType");	
			// If the license query returns no row, userEncr keeps the raw user type text and
			// userLicense stays 0.
			String userEncr = userType;

			// The type code is the first letter of the trimmed, upper-cased UserType. For example,
			// " external" gives 'E', and an empty value gives 'U'.
			char userTypeCode = userType.equals("") ? 'U' : userType.trim().toUpperCase().charAt(0);
			switch(userTypeCode){
		
				case 'E' :
					query = "select MaxNoOfExternalPortalUsers , EncrExternalPortalUsers  from PDBLicense";
					break;
				case 'I' :
					query = "select MaxNoOfInternalPortalUsers , EncrInternalPortalUsers  from PDBLicense";
					break;
				case 'F' :
					query = "select MaxNoOfFixedUsers , EncrFixedUsers  from PDBLicense";
					break;
				case 'S' :
					query = "select MaxNoOfSUsers , EncrSUsers  from PDBLicense";
					break;
				default:
					// Any unrecognised letter is normalised to 'U'. That code reads the cabinet
					// license and is sent as parameter 25.
					userTypeCode='U';
					query = "select License , Encr  from PDBCabinet";
			}
			// Each branch selects the count first and the encrypted value second, so the same two
			// getters work for every type.
			rs = stmt1.executeQuery(query);
			if (rs.next()){
				userLicense = rs.getInt(1);
				userEncr = rs.getString(2);
				rs.close();
			}
             
			String pwdSensitivity = "Y";
			String IsMakerCheckerEnabled = "N";
			// Failures while reading these settings are ignored. The defaults then apply:
			// case-sensitive passwords ("Y"), maker-checker off and a null algorithm. A null
			// sensitivity or algorithm column keeps its default; a null maker-checker column makes
			// trim throw, and the values read before it are kept.
			try
			{
				query = "select PwdSensitivity,PasswordAlgorithm, IsMakerCheckerEnabled from PDBLicense";
				rs=stmt1.executeQuery(query);
				if(rs.next()){
					if (rs.getString(1) != null)
						pwdSensitivity = rs.getString(1).trim();
					passwordAlgo = rs.getString(2);
					passwordAlgo = passwordAlgo == null ? null : passwordAlgo.trim();
					IsMakerCheckerEnabled = rs.getString(3).trim();
					rs.close();
				}

			}catch(Exception e){
			
			}

			//Set default password complexity rules
			query = "SELECT Passwordlen, MinSpecialCharCount, AutoPassword FROM PDBUserConfig";
			try
			{
				// A failure part-way through, for example a null AutoPassword column making charAt
				// throw, keeps the values already read and the defaults for the rest.
				rs = stmt1.executeQuery(query);
				if(rs.next()) {
					passLength=rs.getInt(1);
					specialCharCnt=rs.getInt(2);
					isAutoPwd=rs.getString(3).charAt(0);
					rs.close(); 
				}
			} catch(Exception e){
				rs.close(); 
			}

			// stmt1 is closed here and reopened only when the function returns a non-empty result.
			stmt1.close(); 
			// A license count of -1 skips the encrypted comparison. It sets userLicense to 32767
			// and marks the license valid. Any other count is valid only when compareLocaleString
			// returns 1.
			if(userLicense == -1){
					userLicense = 32767;
					licenseStatus = 1;
			}else
				licenseStatus = encryption.compareLocaleString(cabinetLicense , userLicense, userEncr.trim(), ServerProperty.getReference().getCharacterSet());	
			
			// On a failed license check, only Status -50177 and its message are written. No
			// exception is thrown, so the XML is returned normally and rolled back because status
			// is still -1.
			if (licenseStatus != 1) {
					outputXML.append(xmlGen.writeValueOf("Status", "-50177"));
					outputXML.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(-50177)));
				} else {
					// The placeholder order must match the PRTAddUser parameter list. Each
					// optional input below is sent as SQL NULL when the parser returns an empty
					// string.
					stmt = con.prepareStatement("select PRTAddUser(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
					stmt.setInt(1, Integer.parseInt(inputXmlparser.getValueOf("UserDBId")));
					stmt.setString(2, DatabaseTransactionServer.hostName);
					String temp = inputXmlparser.getValueOf("CreationDateTime");
					if (temp.equals("")) {
						stmt.setNull(3, Types.CHAR);
					} else
						stmt.setString(3, temp);

					temp = inputXmlparser.getValueOf("Name");
					String userName = temp;
					if (temp.equals("")) {
						stmt.setNull(4, Types.CHAR);
					} else
						stmt.setString(4, temp);

					temp = null;
					temp = userName;	
					
					//Auto password Generation
					if(isAutoPwd == 'Y')
					{
						// The generated length is passLength+5+specialCharCnt. With the defaults 8
						// and 0 that is 13 characters, and with 10 and 2 it is 17.
						password = CheckPasswdStr.generatePassword(passLength+5+specialCharCnt,1,1,1,specialCharCnt, 'N');
					}
					else
					{
						password = inputXmlparser.getValueOf("Password");
					}
					tempPwd = password;
					//Check for password complexity rules
					CheckPasswdStr pwdObj = new CheckPasswdStr(password);
					// Both generated and supplied passwords go through the same rule check. A
					// non-zero result is thrown with a localized message, and the catch block
					// rolls back.
					status = pwdObj.checkPasswordStrength(passLength, specialCharCnt);
					if(status!=0)
					{
						throw new JTSException(status, JTSDBError.getMessage(status,con,userDBId));
					}
					
					JTSSecurity security = new JTSSecurity();
					// The password is trimmed before encoding. getPasswordSaltOrKey reads state
					// left by this encode call on the same JTSSecurity instance, so it must come
					// after it.
					byte[] bytPwd = security.encode(tempPwd.trim(), passwordAlgo, null,pwdSensitivity, ServerProperty.getReference().getCharacterSet());
					String passwordSaltOrKey = security.getPasswordSaltOrKey();
					// The Base64 form is made only when maker-checker is on and a password exists.
					// It replaces the plain password in the stored request XML.
					if(IsMakerCheckerEnabled.equalsIgnoreCase("Y") && !tempPwd.equals("")){
						base64Password = EncodeImage.encodeImageData(bytPwd).toString(); 
					}
					// The empty check uses the untrimmed password. A non-empty password sends the
					// encoded bytes, not the text.
					if(password.equals("")) {
						stmt.setNull(5, Types.VARBINARY);
					} else
						stmt.setBytes(5, bytPwd);

					temp = inputXmlparser.getValueOf("PersonalName");
					String personalName = temp;
					if (temp.equals("")) {
						stmt.setNull(6, Types.CHAR);
					} else
						stmt.setString(6, temp);

					temp = inputXmlparser.getValueOf("FamilyName");
					String familyName = temp;
					if (temp.equals("")) {
						stmt.setNull(7, Types.CHAR);
					} else
						stmt.setString(7, temp);

					temp = inputXmlparser.getValueOf("Privileges");
					if (temp.equals("")) {
						stmt.setNull(8, Types.CHAR);
					} else
						stmt.setString(8, temp);

					temp = inputXmlparser.getValueOf("Account");
					if (temp.equals("")) {
						stmt.setNull(9, Types.INTEGER);
					} else
						stmt.setInt(9, Integer.parseInt(temp));

					temp = inputXmlparser.getValueOf("Comment");
					if (temp.equals("")) {
						stmt.setNull(10, Types.CHAR);
					} else
						stmt.setString(10, temp);

					temp = inputXmlparser.getValueOf("ExpiryDateTime");
					if (temp.equals("")) {
						stmt.setNull(11, Types.CHAR);
					} else
						stmt.setString(11, temp);

					temp = inputXmlparser.getValueOf("CompanyFolderId");
					if (temp.equals("")) {
						stmt.setNull(12, Types.INTEGER);
					} else
						stmt.setInt(12, Integer.parseInt(temp));

					// An empty LimitCount falls back to the licensed count, for example 32767 when
					// the license column held -1.
					temp = inputXmlparser.getValueOf("LimitCount");
					if (temp.equals("")) {
						stmt.setInt(13, userLicense);
					} else
						stmt.setInt(13, Integer.parseInt(temp));

					// Each GroupRole entry is packed as GroupIndex, Char255, RoleIndex, Char252.
					// For example, (3,1) and (7,2) become 3 Char255 1 Char252 7 Char255 2 Char252.
					// The first entry uses getFirstValueOf and the rest getNextValueOf, so the
					// parser cursor must advance in this order.
					int noOfGroupRole = inputXmlparser.getNoOfFields("GroupRole");
					if (noOfGroupRole > 0) {
						StringBuffer groupIdIndices = new StringBuffer();
						XMLParser input = new XMLParser(inputXmlparser.getFirstValueOf("GroupRole"));
						groupIdIndices.append(input.getValueOf("GroupIndex"));
						groupIdIndices.append(JTSConstant.Char255);
						groupIdIndices.append(input.getValueOf("RoleIndex"));
						groupIdIndices.append(JTSConstant.Char252);
						for (int j = 1; j < noOfGroupRole; j++) {
							input = new XMLParser(inputXmlparser.getNextValueOf("GroupRole"));
							groupIdIndices.append(input.getValueOf("GroupIndex"));
							groupIdIndices.append(JTSConstant.Char255);
							groupIdIndices.append(input.getValueOf("RoleIndex"));
							groupIdIndices.append(JTSConstant.Char252);
						}

						stmt.setString(14, groupIdIndices.toString());
						
					} else {
						stmt.setNull(14, Types.CHAR);
					}

					temp = inputXmlparser.getValueOf("MailId");
					if (temp.equals("")) {
						stmt.setNull(15, Types.CHAR);
					} else
						stmt.setString(15, temp);

					temp = inputXmlparser.getValueOf("Fax");
					if (temp.equals("")) {
						stmt.setNull(16, Types.CHAR);
					} else
						stmt.setString(16, temp);

					temp = inputXmlparser.getValueOf("NoteColor");
					if (temp.equals("")) {
						stmt.setNull(17, Types.INTEGER);
					} else
						stmt.setInt(17, Integer.parseInt(temp));

					temp = inputXmlparser.getValueOf("SuperiorIndex");
					if (temp.equals("")) {
						stmt.setNull(18, Types.INTEGER);
					} else
						stmt.setInt(18, Integer.parseInt(temp));

					temp = inputXmlparser.getValueOf("SuperiorFlag");
					// The raw SuperiorFlag is kept because a value of "G" later selects the
					// group-role lookup.
					String superiorFlag = temp;
					if (temp.equals("")) {
						stmt.setNull(19, Types.CHAR);
					} else
						stmt.setString(19, temp);

					temp = inputXmlparser.getValueOf("ParentGroupIndex");
					if (temp.equals("")) {
						stmt.setNull(20, Types.INTEGER);
					} else {
						stmt.setInt(20, Integer.parseInt(temp));
						
					}	

					temp = inputXmlparser.getValueOf("PasswordExpiryTime");
					if (temp.equals("")) {
						stmt.setNull(21, Types.CHAR);
					} else {
						stmt.setString(21, temp);
					}	
					
					temp = inputXmlparser.getValueOf("PasswordNeverExpire");
					if (temp.equals("")) {
						stmt.setNull(22, Types.CHAR);
					} else {
						stmt.setString(22, temp);
					}	
					
					//Check password for username/personal name/family name
					if(tempPwd.equalsIgnoreCase(userName) || tempPwd.equalsIgnoreCase(personalName) || tempPwd.equalsIgnoreCase(familyName))
					{
						throw new JTSException(-50214, JTSDBError.getMessage(-50214,con,userDBId));
					}

					
					int n = 0;
					int dataDefEndIndex = 0;			
					n = 0;
					dataDefEndIndex = 0;
					// n and dataDefEndIndex bound the DataDefinition element. Field lookups below are
					// limited to that range.
					n = inputXmlparser.getStartIndex("DataDefinition", n, dataDefEndIndex);
					dataDefEndIndex = inputXmlparser.getEndIndex("DataDefinition", n, dataDefEndIndex);
					int fields = inputXmlparser.getNoOfFields("Field", n, dataDefEndIndex);
					StringBuffer bufFieldIndices = new StringBuffer(500);
					if (fields > 0) {
						int m = 0;
						StringBuffer bufFieldValues = new StringBuffer(250);
						int num = 0;
						// Each pass starts searching at n, reads the field's tags from that
						// field's start to the end of DataDefinition, and then moves n past the
						// field.
						for (int k = 0; k < fields; k++) {
							m = 0;
							m = inputXmlparser.getStartIndex("Field", n, dataDefEndIndex);
							num = m;
							num = inputXmlparser.getEndIndex("Field", m, dataDefEndIndex);
							// IndexId must be an integer, or the request fails with -1012.
							int dataFieldIndex = Integer.parseInt(inputXmlparser.getValueOf("IndexId", m, dataDefEndIndex));
							String dataFieldValue = inputXmlparser.getValueOf("IndexValue", m, dataDefEndIndex);
							String dataFieldType = inputXmlparser.getValueOf("IndexType", m, dataDefEndIndex);
							// For type "T" fields, parameter 23 gets a single space in place of
							// the value. For example, field 5 = "abc" is sent as 5, Char255, " ",
							// Char252. Other types send the real value. The real text value goes
							// into bufFieldIndices the same way and is written to the user's row
							// of the data definition table after the function.
							if (dataFieldType.equalsIgnoreCase("T")) {
								bufFieldIndices.append(dataFieldIndex);
								bufFieldIndices.append(JTSConstant.Char255);
								// An empty text value is stored as a single space, so the
								// Char255/Char252 split later still yields a value token.
								dataFieldValue = dataFieldValue.equals("") ? " " : dataFieldValue;
								bufFieldIndices.append(dataFieldValue);
								bufFieldIndices.append(JTSConstant.Char252);

								bufFieldValues.append(dataFieldIndex);
								bufFieldValues.append(JTSConstant.Char255);
								bufFieldValues.append(" ");
								bufFieldValues.append(JTSConstant.Char252);
							} else {
								bufFieldValues.append(dataFieldIndex);
								bufFieldValues.append(JTSConstant.Char255);
								bufFieldValues.append(dataFieldValue);
								bufFieldValues.append(JTSConstant.Char252);
							}
							// continue searching after the current field
							n = num;
						}
						// The packed field string is bound as a character stream of its own
						// length. With no Field elements, parameter 23 is NULL.
						temp = bufFieldValues.toString();
						StringReader strReader = new StringReader(temp);
						stmt.setCharacterStream(23, strReader, temp.length());
					} else
						stmt.setNull(23, Types.LONGVARCHAR);	
					
					// The salt or key comes from the encode call above. A null value is sent as
					// NULL.
					if(passwordSaltOrKey == null) {
						stmt.setNull(24,Types.CHAR);
					} else
						stmt.setString(24, passwordSaltOrKey);
					
				
					// This is always one of E, I, F, S or U after the switch.
					stmt.setString(25, String.valueOf(userTypeCode));
					
					// The function's single result column holds the status and details as one
					// delimited string.
					stmt.execute();

					rs = stmt.getResultSet();
					// With no result row, status keeps the 0 from the password check. The
					// transaction commits and the reply has only its opening and closing parts.
					if (rs != null && rs.next()) {
								String strResult = rs.getString(1);
								if (!strResult.equals("")) {
									stmt1 = con.createStatement();
									// With maker-checker off, the tokens are: status,
									// ImageVolumeIndex, user index, inbox, sent items, trash,
									// attachment, data definition index, added groups, failed
									// groups. With maker-checker on, they are status and then
									// action id.
									StringTokenizer tokens = new StringTokenizer(strResult, JTSConstant.Char255);
									if (tokens.hasMoreTokens()) {
										// A negative status adds an Error element. Only -50137 may
										// also be followed by a FieldName token. The remaining
										// tokens are still read afterwards.
										status = Integer.parseInt(tokens.nextToken().trim());
										outputXML.append(xmlGen.writeValueOf("Status", String.valueOf(status)));
										if (status < 0) {
											if(status == -50137) {
												outputXML.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status)));
												if(tokens.hasMoreTokens()) {
													outputXML.append(xmlGen.writeValueOf("FieldName", tokens.nextToken()));
												}
											}else {
												outputXML.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status)));
											}
											
										}
										// Only a value of "N", in any case, takes this branch. Any
										// other value, including the default read when the
										// settings query fails, is treated as maker-checker on.
										if(IsMakerCheckerEnabled.equalsIgnoreCase("N"))
										{
											String usrIndex = null;
											if (tokens.hasMoreTokens()) {
												// After ImageVolumeIndex, the next five tokens are
												// read without checks. A shorter result throws
												// NoSuchElementException, which maps to -1000.
												outputXML.append(xmlGen.writeValueOf("ImageVolumeIndex", tokens.nextToken()));
												String inbox = "";
												String attachment = "";
												String sentItem = "";
												String trash = "";
												usrIndex = tokens.nextToken().trim();
												
												inbox = tokens.nextToken().trim();
												sentItem = tokens.nextToken().trim();
												trash = tokens.nextToken().trim();
												attachment = tokens.nextToken().trim();
												String query1;
												// For flags other than "G", the user row is read
												// from PDBUSER joined to USERSECURITY. The "G"
												// branch also joins PDBGroupRoles on Superior, which
												// adds a column and shifts the later indexes by one.
												if (!superiorFlag.equalsIgnoreCase("G")) {
													query1 = "SELECT\tA.UserIndex, A.UserName, A.PersonalName,A.FamilyName, A.CreatedDateTime, A.ExpiryDateTime,A.PrivilegeControlList,A.Password, A.Account,A.Comment, A.DeletedDateTime, A.UserAlive,A.MailId,A.Fax,A.NoteColor, A.ParentGroupIndex, A.SuperiorFlag, A.Superior, A.PasswordNeverExpire, A.PasswordExpiryTime, B.UserLocked, B.UserType FROM PDBUSER A , USERSECURITY B WHERE A.USERINDEX = B.USERINDEX and A.UserIndex ='"
															+ usrIndex + "'";
													rs1 = stmt1.executeQuery(query1);
													if (rs1.next()) {
														outputXML.append("<User>\n");
														outputXML.append(xmlGen.writeValueOf("UserIndex", rs1.getString(1)));
														temp = rs1.getString(2);
														// wasNull refers to the getString just before it, so
														// each read must happen right before its check. A
														// null column is written as a null value rather than
														// being trimmed.
														outputXML.append(xmlGen.writeValueOf("Name", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(3);
														outputXML.append(xmlGen.writeValueOf("PersonalName", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(4);
														outputXML.append(xmlGen.writeValueOf("FamilyName", rs1.wasNull() ? null : temp.trim()));													
														temp = rs1.getString(5);
														outputXML.append(xmlGen.writeValueOf("CreationDateTime", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(6);
														outputXML.append(xmlGen.writeValueOf("ExpiryDateTime", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(7);
														outputXML.append(xmlGen.writeValueOf("Privileges",rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(8);
														outputXML.append(xmlGen.writeValueOf("Account", rs1.getString(9)));
														temp = rs1.getString(10);
														outputXML.append(xmlGen.writeValueOf("Comment", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(11);
														outputXML.append(xmlGen.writeValueOf("DeletedDateTime", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(12);
														outputXML.append(xmlGen.writeValueOf("UserAlive", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(13);
														outputXML.append(xmlGen.writeValueOf("MailId", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(14);
														outputXML.append(xmlGen.writeValueOf("Fax", rs1.wasNull() ? null : temp.trim()));
														outputXML.append(xmlGen.writeValueOf("NoteColor", rs1.getString(15)));
														temp = rs1.getString(16);
														outputXML.append(xmlGen.writeValueOf("ParentGroupIndex", rs1.wasNull() ? null : temp.trim()));													
														temp = rs1.getString(17);
														// Appending "" turns a null SuperiorFlag into the
														// text "null".
														outputXML.append(xmlGen.writeValueOf("SuperiorFlag", temp + ""));
														temp = rs1.getString(18);
														outputXML.append(xmlGen.writeValueOf("SuperiorIndex", rs1.wasNull() ? null : temp.trim()));
														outputXML.append(xmlGen.writeValueOf("PasswordNeverExpire",rs1.getString(19)));
														outputXML.append(xmlGen.writeValueOf("PasswordExpiryTime",rs1.getString(20)));
														outputXML.append(xmlGen.writeValueOf("UserLocked",rs1.getString(21)));
														outputXML.append(xmlGen.writeValueOf("UserType",rs1.getString(22)));
														outputXML.append(xmlGen.writeValueOf("UserInbox", inbox));
														outputXML.append(xmlGen.writeValueOf("UserSentItem", sentItem));
														outputXML.append(xmlGen.writeValueOf("UserTrash", trash));
														outputXML.append(xmlGen.writeValueOf("UserAttachment", attachment));
														outputXML.append("</User>\n");
													}
													rs1.close();
												} else {
													// In this branch, SuperiorIndex comes from column
													// 18, the group role's UserIndex, and GroupRoleIndex
													// from column 19, A.Superior.
													query1 = "SELECT A.UserIndex, A.UserName, A.PersonalName,A.FamilyName, A.CreatedDateTime, A.ExpiryDateTime,A.PrivilegeControlList,A.Password, A.Account,A.Comment, A.DeletedDateTime, A.UserAlive,A.MailId,A.Fax,A.NoteColor, A.ParentGroupIndex, A.SuperiorFlag,B.UserIndex,A.Superior,A.PasswordNeverExpire,A.PasswordExpiryTime,C.UserLocked,C.UserType"
															+ "\tFROM PDBUSER A, PDBGroupRoles B, USERSECURITY C"
															+ "\tWHERE B.GroupRoleIndex = A.Superior "
															+ " AND A.USERINDEX = C.USERINDEX"
															+ " AND  A.UserIndex ='" + usrIndex + "'";
													rs1 = stmt1.executeQuery(query1);
													if (rs1.next()) {
														outputXML.append("<User>\n");
														outputXML.append(xmlGen.writeValueOf("UserIndex",rs1.getString(1)));
														temp = rs1.getString(2);
														outputXML.append(xmlGen.writeValueOf("Name", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(3);
														outputXML.append(xmlGen.writeValueOf("PersonalName", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(4);
														outputXML.append(xmlGen.writeValueOf("FamilyName", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(5);
														outputXML.append(xmlGen.writeValueOf("CreationDateTime", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(6);
														outputXML.append(xmlGen.writeValueOf("ExpiryDateTime", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(7);
														outputXML.append(xmlGen.writeValueOf("Privileges",rs1.wasNull() ? null : temp.trim()));
														outputXML.append(xmlGen.writeValueOf("Account", rs1.getString(9)));
														temp = rs1.getString(10);
														outputXML.append(xmlGen.writeValueOf("Comment", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(11);
														outputXML.append(xmlGen.writeValueOf("DeletedDateTime", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(12);
														outputXML.append(xmlGen.writeValueOf("UserAlive", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(13);
														outputXML.append(xmlGen.writeValueOf("MailId", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(14);
														outputXML.append(xmlGen.writeValueOf("Fax", rs1.wasNull() ? null : temp.trim()));
														outputXML.append(xmlGen.writeValueOf("NoteColor",rs1.getString(15)));
														temp = rs1.getString(16);
														outputXML.append(xmlGen.writeValueOf("ParentGroupIndex", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(17);
														outputXML.append(xmlGen.writeValueOf("SuperiorFlag", temp + ""));
														temp = rs1.getString(18);
														outputXML.append(xmlGen.writeValueOf("SuperiorIndex", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(19);
														outputXML.append(xmlGen.writeValueOf("GroupRoleIndex", rs1.wasNull() ? null : temp.trim()));
														outputXML.append(xmlGen.writeValueOf("PasswordNeverExpire",rs1.getString(20)));
														outputXML.append(xmlGen.writeValueOf("PasswordExpiryTime",rs1.getString(21)));
														outputXML.append(xmlGen.writeValueOf("UserLocked",rs1.getString(22)));
														outputXML.append(xmlGen.writeValueOf("UserType",rs1.getString(23)));
														outputXML.append(xmlGen.writeValueOf("UserInbox", inbox));
														outputXML.append(xmlGen.writeValueOf("UserSentItem", sentItem));
														outputXML.append(xmlGen.writeValueOf("UserTrash", trash));
														outputXML.append(xmlGen.writeValueOf("UserAttachment",attachment));
														outputXML.append("</User>\n");
													}
													rs1.close();
												}

												// The four folder indexes from the result tokens are
												// quoted into an IN list. Each row found becomes one
												// Folder element.
												query1 = " SELECT FolderIndex, ParentFolderIndex, Name, Owner, CreatedDatetime, RevisedDateTime, AccessedDateTime, DataDefinitionIndex, AccessType, "
														+ "ImageVolumeIndex, FolderType, FolderLock,"
														+ " TO_NUMBER(RTRIM(SUBSTR(LockByUser, 1, STRPOS (LockByUser, '#') - 1)), '9999999999')," 
														+ " Location, DeletedDateTime, EnableVersion, ExpiryDateTime,"
														+ "Comment, UseFulData, ACL, FinalizedFlag, FinalizedDateTime, FinalizedBy, ACLMoreFlag, EnableFTS "
														+ "FROM PDBFolder "
														+ "WHERE FolderIndex in ( '"
														+ inbox + "','" + sentItem
														+ "','" + trash + "','"
														+ attachment + "')";
												rs1 = stmt1.executeQuery(query1);
												outputXML.append("<Folders>\n");
												while (rs1.next()) {
													// noOfFolders counts the folder rows returned and becomes
													// FolderCount.
													++noOfFolders;
													outputXML.append("<Folder>\n");
													outputXML.append(xmlGen.writeValueOf("FolderIndex",rs1.getString(1)));
													outputXML.append(xmlGen.writeValueOf("ParentFolderIndex",rs1.getString(2)));
													temp = rs1.getString(3);
													outputXML.append(xmlGen.writeValueOf("FolderName", rs1.wasNull() ? null : temp.trim()));
													outputXML.append(xmlGen.writeValueOf("OwnerIndex", rs1.getString(4)));
													temp = rs1.getString(5);
													outputXML.append(xmlGen.writeValueOf("CreationDateTime", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(6);
													outputXML.append(xmlGen.writeValueOf("RevisedDateTime", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(7);
													outputXML.append(xmlGen.writeValueOf("AccessDateTime", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(8);
													outputXML.append(xmlGen.writeValueOf("DataDefIndex", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(9);
													outputXML.append(xmlGen.writeValueOf("AccessType", rs1.wasNull() ? null : temp.trim()));
													outputXML.append(xmlGen.writeValueOf("ImageVolumeIndex", rs1.getString(10)));
													temp = rs1.getString(11);
													outputXML.append(xmlGen.writeValueOf("FolderType", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(12);
													outputXML.append(xmlGen.writeValueOf("FolderLock", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(14);
													outputXML.append(xmlGen.writeValueOf("Location", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(15);
													outputXML.append(xmlGen.writeValueOf("DeletedDateTime", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(16);
													outputXML.append(xmlGen.writeValueOf("VersionFlag", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(17);
													outputXML.append(xmlGen.writeValueOf("ExpiryDateTime", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(18);
													outputXML.append(xmlGen.writeValueOf("Comment", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(20);
													outputXML.append(xmlGen.writeValueOf("ACL", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(21);
													outputXML.append(xmlGen.writeValueOf("FinalizedFlag", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(22);
													outputXML.append(xmlGen.writeValueOf("FinalizedDateTime", rs1.wasNull() ? null : temp.trim()));
													temp = rs1.getString(24);
													outputXML.append(xmlGen.writeValueOf("ACLMoreFlag", rs1.wasNull() ? null : temp.trim()));
													outputXML.append("</Folder>\n");
												}

												outputXML.append("</Folders>\n");

												// FolderCount is the number of rows actually
												// returned, for example 4 when all four folders
												// exist.
												outputXML.append(xmlGen.writeValueOf("FolderCount", String.valueOf(noOfFolders)));
												rs1.close();
											}

											// Data definition assigned to the user
											if (tokens.hasMoreTokens()) {
												// A non-numeric index throws NumberFormatException,
												// mapped to -1012. Zero or a negative index skips
												// both the lookup and the text updates.
												String userDataDefIndex = tokens.nextToken();
												if (Integer.parseInt(userDataDefIndex.trim()) > 0) {
													String dataDefQuery = " SELECT A.DataDefName, A.DataDefIndex, C.DataFieldIndex, C.DataFieldName, C.DataFieldType, C.DataFieldlength, B.FieldAttribute, NULL AS Value FROM PDBDATADEFINITION A, PDBDATAFIELDSTABLE B, PDBGLOBALINDEX C WHERE A.DataDefIndex = B.DataDefIndex AND B.DatafieldIndex = C.DatafieldIndex AND A.DataDefIndex  = '"
															+ userDataDefIndex.trim() + "'";
													rs1 = stmt1.executeQuery(dataDefQuery);
													outputXML.append("<DataDefinition>\n");
													// The name, index and opening Fields tag are written
													// once, from the first row. With no rows, an empty
													// DataDefinition element with no Fields is written.
													boolean headerWritten = false;
													while (rs1.next()) {
														if (!headerWritten) {
															temp = rs1.getString(1);
															outputXML.append(xmlGen.writeValueOf("DataDefName", rs1.wasNull() ? null : temp.trim()));
															outputXML.append(xmlGen.writeValueOf("DataDefIndex", String.valueOf(rs1.getInt(2))));
															outputXML.append("\n<Fields>\n");
															headerWritten = true;
														}
														outputXML.append("<Field>\n");
														outputXML.append(xmlGen.writeValueOf("IndexId", String.valueOf(rs1.getInt(3))));
														temp = rs1.getString(4);
														outputXML.append(xmlGen.writeValueOf("IndexName", rs1.wasNull() ? null : temp.trim()));
														temp = rs1.getString(5);
														outputXML.append(xmlGen.writeValueOf("IndexType", rs1.wasNull() ? null : temp.trim()));
														outputXML.append(xmlGen.writeValueOf("IndexLength", String.valueOf(rs1.getInt(6))));
														outputXML.append(xmlGen.writeValueOf("IndexAttribute", String.valueOf(rs1.getInt(7))));
														temp = rs1.getString(8);
														// Column 8 is selected as NULL, so IndexValue is
														// written with a null value for every field.
														outputXML.append(xmlGen.writeValueOf("IndexValue", rs1.wasNull() ? null : temp.trim()));
														outputXML.append("</Field>\n");
													}
													rs1.close();
													if (headerWritten)
														outputXML.append("</Fields>\n");
													outputXML.append("</DataDefinition>\n");
													// Text index values are written directly into the data definition
													// table, one UPDATE per field, for the user's row.
													StringTokenizer textTokens = new StringTokenizer(bufFieldIndices.toString(), JTSConstant.Char252);
													while (textTokens.hasMoreTokens()) {
														// Each Char252 entry splits into a field index and a
														// value. The table and column names are built from
														// parsed integers, and the value and user index are
														// bound. For example, definition 12 with field 5
														// "abc" becomes UPDATE DDT_12 SET FIELD_5 = 'abc'
														// for the user's row.
														StringTokenizer textToken = new StringTokenizer(textTokens.nextToken(), JTSConstant.Char255);
														PreparedStatement textStmt = con.prepareStatement("UPDATE DDT_" + Integer.parseInt(userDataDefIndex.trim()) + " SET FIELD_"
																+ Integer.parseInt(textToken.nextToken()) + " = ? WHERE foldDocFlag = 'U'  AND foldDocIndex = ?::int8");
														textStmt.setString(1, textToken.nextToken());
														textStmt.setInt(2, Integer.parseInt(usrIndex));
														textStmt.execute();
														textStmt.close();
													}
												}
											}

											// Groups the user was added to, as GroupIndex#RoleIndex entries
											if (tokens.hasMoreTokens()) {
												// Entries are comma-separated GroupIndex#RoleIndex
												// pairs. For example, "3#1,7#2" gives two
												// AddedGroups blocks with one AddedGroup each. An
												// entry without a second part throws
												// NoSuchElementException.
												String addedGroups = tokens.nextToken().trim();
												if (addedGroups.length() > 0) {
													StringTokenizer groupTokens = new StringTokenizer(addedGroups, ",");
													while (groupTokens.hasMoreTokens()) {
														String groupRole = groupTokens.nextToken();
														StringTokenizer groupRoleTokens = new StringTokenizer(groupRole, "#");
														outputXML.append("<AddedGroups>\n");
														while (groupRoleTokens.hasMoreTokens()) {
															outputXML.append("<AddedGroup>");
															outputXML.append(xmlGen.writeValueOf("GroupIndex", groupRoleTokens.nextToken().trim()));
															outputXML.append(xmlGen.writeValueOf("RoleIndex", groupRoleTokens.nextToken().trim()));
															outputXML.append("</AddedGroup>\n");
														}
														outputXML.append("</AddedGroups>\n");
													}
												}
											}

											// Groups that could not be added, as GroupIndex#RoleIndex#StatusCode entries
											if (tokens.hasMoreTokens()) {
												// Entries are handled like added groups, but each
												// entry must hold three #-separated parts, the last
												// being the status code.
												String failedGroups = tokens.nextToken().trim();
												if (failedGroups.length() > 0) {
													StringTokenizer groupTokens = new StringTokenizer(failedGroups, ",");
													while (groupTokens.hasMoreTokens()) {
														String groupRole = groupTokens.nextToken();
														StringTokenizer groupRoleTokens = new StringTokenizer(groupRole, "#");
														outputXML.append("<FailedGroups>\n");
														while (groupRoleTokens.hasMoreTokens()) {
															outputXML.append("<FailedGroup>");
															outputXML.append(xmlGen.writeValueOf("GroupIndex", groupRoleTokens.nextToken().trim()));
															outputXML.append(xmlGen.writeValueOf("RoleIndex", groupRoleTokens.nextToken().trim()));
															outputXML.append(xmlGen.writeValueOf("StatusCode", groupRoleTokens.nextToken().trim()));
															outputXML.append("</FailedGroup>\n");
														}
														outputXML.append("</FailedGroups>\n");
													}
												}
											}
											
										}else{
											// If the result carries no action id, nothing is
											// stored and no ActionId element is written.
											actionId = -1;
											if (tokens.hasMoreTokens()) {
												actionId = Integer.parseInt(tokens.nextToken().trim());
												outputXML.append(xmlGen.writeValueOf("ActionId", String.valueOf(actionId)));
												
												// Store the request XML, with the encoded password, for maker-checker approval
												stmtMakerChecker = con.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
												// The request text is rewritten so that the stored
												// copy holds the Base64 password. An existing
												// Password element has its content replaced.
												// Otherwise a PASSWORD element is inserted after the
												// opening User tag or, failing that, after the
												// closing UserDBId tag. The tag searches ignore
												// case.
												query = inputXmlparser.toString();

												String tmp = "<Password>";
												if(!tempPwd.equals("")){
													if(query.toUpperCase().indexOf("<PASSWORD>")>=0) {
														query = query.substring(1, query.toUpperCase().indexOf("<PASSWORD>")+tmp.length())+ base64Password+query.substring(query.toUpperCase().indexOf("</PASSWORD>"));
													}else if(query.toUpperCase().indexOf("<USER>")>=0){
														tmp = "<User>";
														query = query.substring(1, query.toUpperCase().indexOf("<USER>")+tmp.length())+ "<PASSWORD>"+ base64Password+"</PASSWORD>"+query.substring(query.toUpperCase().indexOf("<USER>")+tmp.length());
													}else{
														tmp = "</UserDBId>";
														query = query.substring(1, query.toUpperCase().indexOf("</USERDBID>")+tmp.length())+ "<PASSWORD>"+ base64Password+"</PASSWORD>"+query.substring(query.toUpperCase().indexOf("</USERDBID>")+tmp.length());
													}
												}
												// The salt or key element is inserted right after
												// the first closing PASSWORD tag.
												if(passwordSaltOrKey != null) {
													query = query.substring(0, query.toUpperCase().indexOf("</PASSWORD>")+"</PASSWORD>".length())+ "<PasswordSaltOrKey>"+ passwordSaltOrKey +"</PasswordSaltOrKey>"+query.substring(query.toUpperCase().indexOf("</PASSWORD>")+"</PASSWORD>".length());
												}
												// Only the text from the first "<NGO" onward is
												// stored.
												stmtMakerChecker.setString(1, query.substring(query.indexOf("<NGO")));
												stmtMakerChecker.setInt(2, actionId);
												stmtMakerChecker.executeUpdate();
												stmtMakerChecker.close();
												stmtMakerChecker = null;
											}											
										}																																										
									}
									// stmt1 is set to null after closing so that the finally block
									// does not close it again.
									if(stmt1 != null) {
										stmt1.close();
										stmt1 = null;
									}
								}								
					}																
				}		
			
			// The closing tag is appended on every path that reaches this point, including a
			// failed license check.
			outputXML.append(xmlGen.closeOutputFile("NGOAddUser"));
			// A negative status from the license check or the function rolls back, but the reply
			// XML is still returned to the caller.
			if(status >= 0) {
				con.commit(); 
			} else {
				con.rollback();
			}
		} catch (JTSException ex) {
			errorCode = ex.getErrorCode();
			errDescription = ex.getMessage();
			con.rollback();
		} catch (SQLException ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			errorCode = -1003;
			errDescription = ex.getMessage();
			con.rollback();
		} catch (NumberFormatException ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			errorCode = -1012;
			errDescription = ex.getMessage();
			con.rollback();
		} catch (NullPointerException ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			errorCode = -1001;
			errDescription = ex.getMessage();
			con.rollback();
		} catch (Exception ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			errorCode = -1000;
			errDescription = ex.getMessage();
			con.rollback();
		} catch (Error ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			errorCode = -1000;
			errDescription = ex.getMessage();
			con.rollback();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (stmtMakerChecker != null)
					stmtMakerChecker.close();
				if (stmt1 != null){
					stmt1.close();
					stmt1 = null;
				}
			} catch (Exception ex) {
				DatabaseTransactionServer.errorlog.debug("", ex);
				errorCode = -1000;
				errDescription = ex.getMessage();
			}
			// Because the throw is in the finally block, any recorded error replaces the return.
			// The XML is returned only when errorCode is still 0.
			if (errorCode != 0) {
				throw new JTSException(errorCode, errDescription);
			}
			return outputXML.toString();
		}
	}
}
