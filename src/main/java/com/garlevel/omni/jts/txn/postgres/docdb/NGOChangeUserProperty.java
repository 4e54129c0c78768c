/*
 * Changes one user's stored properties by binding values from the request XML to the 29 parameters
 * of the PRTChangeUserProperty database function, all inside one transaction that commits only on
 * a non-negative status. Before the call it validates the caller with PRTCheckUser, checks and
 * hashes a new password (name match, strength, history) and checks the license count for the
 * requested user type. It then reads the function's status and cursor rows into the response XML.
 * With maker-checker on, it rewrites the request XML with encoded hashes into PDBMakerCheckerInfo;
 * otherwise it echoes the updated user and writes queued text field values through
 * writeTextFields.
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
 * Request handler that the server calls through execute; it declares no fields of its own, so each
 * call keeps all of its state in locals.
 */
public class NGOChangeUserProperty extends NGOServerInterface {

	/**
	 * Returns the response XML on success; every failure becomes a JTSException thrown from the
	 * finally block, with the code taken from the exception or mapped: -1003 for SQLException,
	 * -1012 for NumberFormatException, -1001 for NullPointerException and -1000 for any other
	 * Exception or Error.
	 */
	public String execute(
		Connection connectObject,
		XMLParser parserObject,
		XMLGenerator generatorObject)
		throws JTSException {
			
		// Zero means success; any nonzero value left here when the finally block runs is thrown
		// instead of returning the output.
		int errCode = 0;
		int userIndex = 0;
		String errorDescription = null;
		StringBuffer outputXml = null;
		PreparedStatement JTS_ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		CheckPasswdStr cpsObject = null;
		// Minimum password length used when PDBUserConfig has no row or the read fails.
		int pwdLen = 8;
		int specialChar = 0, maxLoginAttempts = 0;
		String tempStr = "";
		PreparedStatement pstmt = null;
		// Stays -1 unless PRTCheckUser returns a second token; compared with the requested
		// UserIndex to tell whether the caller is changing their own record.
		int sessionId = -1;
		char autoPassword = 'N';
		String algorithm = null;
		String hashDataWithSalt = null;
		String saltOrKey = null;
		String hashDataSaltOrKey = null;
		String passwordStr = "";
		String passwordStrOld = "";

		try {
			// Auto-commit is off so that the function call, the maker-checker update and the text
			// field updates are committed or rolled back together.
			connectObject.setAutoCommit(false);
			stmt = connectObject.createStatement();
			
            String passwordSensitivity  = "Y";
            String isMakerCheckerEnabled = "N";
            try{
                // License settings: if the query fails or has no row, sensitivity stays "Y",
                // maker-checker stays "N" and the algorithm stays null.
                rs = stmt.executeQuery("select PwdSensitivity,IsMakerCheckerEnabled, PasswordAlgorithm from PDBLicense");
                if(rs.next()){			
	                // A NULL sensitivity keeps "Y", so that the maker-checker flag after it is still read
	                if (rs.getString(1) != null)
	                    passwordSensitivity = rs.getString(1).trim();
                    isMakerCheckerEnabled = rs.getString(2).trim();
	                algorithm = rs.getString(3).trim();
	                rs.close();				            
                }
            }catch(Exception e){
                rs.close();
            }
            stmt.close();			
			
			// Checks the caller named by UserDBId against this host; the result is a
			// Char255-separated string whose first token is parsed and dropped and whose second
			// becomes sessionId, so "0" Char255 "42" gives sessionId 42.
			JTS_ps = connectObject.prepareCall(" Select PRTCheckUser(?,?)");
			userIndex = Integer.parseInt(parserObject.getValueOf("UserDBId"));
			JTS_ps.setInt(1, userIndex);
			JTS_ps.setString(2, DatabaseTransactionServer.hostName);
			JTS_ps.execute();
			rs = JTS_ps.getResultSet();
			if (rs != null) {
				if (rs.next()) {
					String resultString = rs.getString(1);
					rs.close();
					StringTokenizer st = new StringTokenizer(resultString ,JTSConstant.Char255 );
					if (st.hasMoreTokens())
						Integer.parseInt(st.nextToken().trim());

					if (st.hasMoreTokens())
						sessionId = Integer.parseInt(st.nextToken().trim());

				}
			}

			JTS_ps.close();
			// The 29 placeholders are bound out of order: 1 to 5, 7 and 8 now, 6 after the
			// password is hashed, then 9 to 29; every one must be set before the execute near the
			// end.
			JTS_ps = connectObject.prepareStatement(
					"Select PRTChangeUserProperty(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			JTS_ps.setInt(1, userIndex);
			JTS_ps.setString(2, DatabaseTransactionServer.hostName);
			String temp= parserObject.getValueOf("CreationDateTime");
			// Each optional request value follows this rule: an empty string is bound as SQL NULL
			// of the column's type, anything else as the value; integer values go through
			// Integer.parseInt, so non-numeric text ends in error -1012.
			if (temp.equals("")) {
				JTS_ps.setNull(3, Types.CHAR);
			} else {
				JTS_ps.setString(3, temp);
			}

			String userIdxStr   = parserObject.getValueOf("UserIndex");
			if (userIdxStr.equals("")) {
				JTS_ps.setNull(4, Types.INTEGER);
			} else {
				JTS_ps.setInt(4, Integer.parseInt(userIdxStr));
			}
			temp = parserObject.getValueOf("Name");
			if (temp.equals("")) {
				JTS_ps.setNull(5, Types.CHAR);
			} else {
				JTS_ps.setString(5, temp);
			}
			// Requested name values are kept so a new password can be compared with them as well
			// as with the stored ones.
			String userNameStr  = temp;
			// The password is read here but bound to parameter 6 only after it has been validated
			// and hashed.
			String passwordData = parserObject.getValueOf("Password");
			temp = parserObject.getValueOf("PersonalName");
			if (temp.equals("")) {
				JTS_ps.setNull(7, Types.CHAR);
			} else {
				JTS_ps.setString(7, temp);
			}
			String personalNameStr = temp;
			temp = parserObject.getValueOf("FamilyName");
			if (temp.equals("")) {
				JTS_ps.setNull(8, Types.CHAR);
			} else {
				JTS_ps.setString(8, temp);
			}
			String userFamilyStr   = temp;

			stmt = connectObject.createStatement();
			try{
				// On failure or no row the default length of 8 is kept.
				rs = stmt.executeQuery("SELECT Passwordlen FROM PDBUserConfig");
				if(rs.next()){			
					pwdLen     = rs.getInt(1);
					rs.close();
				}
			} catch (Exception e) {
				rs.close();
			}
			
		 	try{
				// AutoPassword is taken from the first character of the column; on failure both
				// values keep their defaults 0 and 'N'.
				rs = stmt.executeQuery("SELECT MinSpecialCharCount, AutoPassword FROM PDBUserConfig");
				if(rs.next()){			
					specialChar     = rs.getInt(1);
					autoPassword    = rs.getString(2).charAt(0);				
					rs.close();
				}
			} catch (Exception e) {
				rs.close();
			}
			stmt.close();
			
			//Auto Password Generation
			if( (!passwordData.equals("")) && (autoPassword == 'Y') ) {
				// Generated length is pwdLen + 5 + specialChar, so a minimum of 8 with 2 special
				// characters gives 15 characters.
				passwordData = cpsObject.generatePassword(( pwdLen+5+specialChar ), 1, 1, 1, specialChar, 'N');
			}

			byte[] data = null;
			// Validation and hashing run only when a new password was supplied; otherwise data
			// stays null and parameter 6 is bound NULL.
			if(!passwordData.equals("")) {

				stmt = connectObject.createStatement();
				ResultSet rSet = null;
				String lUserName   = null;
				String lPersname  = null;
				String lFamname   = null;

				// Reads the stored names and current salt or key of the target user; saltOrKey is
				// reused to hash OldPassword further down, and stays null when no row matches.
				rSet = stmt.executeQuery("Select UserName, PersonalName, FamilyName, PasswordSaltOrKey from PDBUser where UserIndex = '" +userIdxStr + "'");
				
				if(rSet.next()) {
					lUserName  = rSet.getString(1);
					lUserName  = (lUserName!=null)?lUserName.trim():null;
					lPersname  = rSet.getString(2);
					lPersname  = (lPersname!=null)?lPersname.trim():null;
					lFamname   = rSet.getString(3);
					lFamname   = (lFamname!=null)?lFamname.trim():null;
					saltOrKey = rSet.getString(4);
					rSet.close();
				}
				
				// Case-insensitive match of the new password against the stored names rejects it
				// with -50214; a missing row leaves these null and equalsIgnoreCase(null) is
				// false, so it does not reject.
				if ( (passwordData.equalsIgnoreCase(lUserName)) ||  (passwordData.equalsIgnoreCase(lPersname)) || (passwordData.equalsIgnoreCase(lFamname)) ) {
					errCode = -50214;
					throw new JTSException(errCode, JTSDBError.getMessage(errCode, connectObject, userIndex));
				} else if ( (passwordData.equalsIgnoreCase(userNameStr)) ||  (passwordData.equalsIgnoreCase(personalNameStr)) || (passwordData.equalsIgnoreCase(userFamilyStr)) ) { // Check if new password is same as supplied user data
					errCode = -50214;
					throw new JTSException(errCode, JTSDBError.getMessage(errCode, connectObject, userIndex));
				} else {
					// Strength is checked against the configured minimum length and special
					// character count; any nonzero result is thrown as the error.
					cpsObject = new CheckPasswdStr(passwordData);
					errCode = cpsObject.checkPasswordStrength(pwdLen, specialChar);
					if(errCode != 0){
						throw new JTSException(errCode, JTSDBError.getMessage(errCode, connectObject, userIndex));
					}
				}
				
				//Password History
				if (userIdxStr.equalsIgnoreCase(String.valueOf(sessionId))) {
					String pwdHist = null;
					// If several rows come back, the loop keeps the last one's value.
					ResultSet drs = stmt.executeQuery("SELECT PasswordSaltOrKeyHistory FROM UserSecurity WHERE UserIndex = '"+sessionId+"'");

					if (drs != null) {
						while (drs.next())	 pwdHist = drs.getString(1);
						drs.close();
					}

					if (pwdHist != null) {
						data = null;
						int startReadIndex = 0;
						int lastRead = 0;
						// The history string is a run of salts, each ended by the (byte)21
						// delimiter; text after the last delimiter is never read. For each salt
						// the new password is hashed and passed to VerifyPassword with "H".
						while (true) {
							lastRead = pwdHist.indexOf((byte)21,startReadIndex);
							if(lastRead == -1)
								break;
							String historySaltOrKey = pwdHist.substring(startReadIndex,lastRead);
							startReadIndex = lastRead+1;
							JTSSecurity jSecObject = new JTSSecurity();
							data = jSecObject.encode(passwordData,algorithm,historySaltOrKey,passwordSensitivity,ServerProperty.getReference().getCharacterSet());
							pstmt = null;
							drs = null;
							try {
								pstmt = connectObject.prepareStatement("SELECT VerifyPassword(?,?,?)");
								pstmt.setInt(1, sessionId);
								pstmt.setBytes(2, data);
								pstmt.setString(3, "H");
								pstmt.execute();

								drs = pstmt.getResultSet();

								if (drs != null) {
									if (drs.next()) {
										String outputPwdRes = drs.getString(1);
										StringTokenizer strTokObjRes = new StringTokenizer(outputPwdRes , JTSConstant.Char255) ;
										// The result's first token is an error code; a zero code
										// whose second token is "Y" becomes -50209, and any
										// nonzero code is thrown, aborting the whole change.
										errCode = Integer.parseInt(strTokObjRes.nextToken().trim());
										if(errCode == 0 && strTokObjRes.nextToken().trim().equalsIgnoreCase("Y")) {
											errCode = -50209;	
										}
										if(errCode != 0) {
											throw new JTSException(errCode, JTSDBError.getMessage(errCode, connectObject, userIndex));
										}
									}
								}
							} finally {
								if (drs != null) {
									pstmt.close();
									drs = null;
								}
								if (pstmt != null) {
									pstmt.close();
									pstmt = null;
								}
							}
						}
					}
				}
				// The final hash is built from the trimmed password with a null salt argument; the
				// salt or key the encoder reports is bound as parameter 27 and, under
				// maker-checker, copied into the stored operation XML.
				JTSSecurity jSecObject = new JTSSecurity();
				data = jSecObject.encode(passwordData.trim(),algorithm,null,passwordSensitivity,ServerProperty.getReference().getCharacterSet());
				hashDataSaltOrKey = jSecObject.getPasswordSaltOrKey();
				jSecObject = null;
				
				stmt.close();
				stmt = null;
			}
			
			// Under maker-checker the hash is also kept as encoded text, to replace the plain
			// password in the stored request XML.
			if(isMakerCheckerEnabled.equalsIgnoreCase("Y")){
                if(!passwordData.equals(""))
                passwordStr = EncodeImage.encodeImageData(data).toString();
            }            

			if (passwordData.equals("")) {
				JTS_ps.setNull(6, Types.VARBINARY);
			} else {
				JTS_ps.setBytes(6, data);
			}

			temp = parserObject.getValueOf("ExpiryDateTime");
			if (temp.equals("")) {
				JTS_ps.setNull(9, Types.CHAR);
			} else {
				JTS_ps.setString(9, temp);
			}
			temp = parserObject.getValueOf("Privileges");
			if (temp.equals("")) {
				JTS_ps.setNull(10, Types.CHAR);
			} else {
				JTS_ps.setString(10, temp);
			}
			temp = parserObject.getValueOf("Account");
			if (temp.equals("")) {
				JTS_ps.setNull(11, Types.INTEGER);
			} else {
				JTS_ps.setInt(11, Integer.parseInt(temp));
			}
			temp = parserObject.getValueOf("UserAlive");
			if (temp.equals("")) {
				JTS_ps.setNull(12, Types.CHAR);
			} else {
				JTS_ps.setString(12,temp.trim());
			}
			temp = parserObject.getValueOf("Comment");
			if (temp.equals("")) {
				JTS_ps.setNull(13, Types.CHAR);
			} else {
				JTS_ps.setString(13, temp);
			}
			temp = parserObject.getValueOf("MailId");
			if (temp.equals("")) {
				JTS_ps.setNull(14, Types.CHAR);
			} else {
				JTS_ps.setString(14, temp);
			}

			temp = parserObject.getValueOf("Fax");
			if (temp.equals("")) {
				JTS_ps.setNull(15, Types.CHAR);
			} else {
				JTS_ps.setString(15, temp);
			}

			temp = parserObject.getValueOf("NoteColor");
			if (temp.equals("")) {
				JTS_ps.setNull(16, Types.INTEGER);
			} else {
				JTS_ps.setInt(16, Integer.parseInt(temp));
			}

			temp = parserObject.getValueOf("SuperiorIndex");
			if (temp.equals("")) {
				JTS_ps.setNull(17, Types.INTEGER);
			} else {
				JTS_ps.setInt(17, Integer.parseInt(temp));
			}

			temp = parserObject.getValueOf("SuperiorFlag");
			if (temp.equals("")) {
				JTS_ps.setNull(18, Types.CHAR);
			} else {
				JTS_ps.setString(18, temp);
			}

			temp = parserObject.getValueOf("ParentGroupIndex");
			if (temp.equals("")) {
				JTS_ps.setNull(19, Types.INTEGER);
			} else {
				JTS_ps.setInt(19, Integer.parseInt(temp));
			}

			temp = parserObject.getValueOf("DeletePrevMembership");
			if (temp.equals("")) {
				JTS_ps.setNull(20, Types.CHAR);
			} else {
				JTS_ps.setString(20,temp.trim());
			}
			
			// data is cleared so the new password hash is not reused; OldPassword is hashed with
			// the user's stored salt unless it equals the Char22 marker. Empty binds NULL, while
			// the marker binds data, which is still null.
			data = null;
			String str    = parserObject.getValueOf("OldPassword");
			String strOld = str;
			if (!str.equals(JTSConstant.Char22))
			{
				JTSSecurity jSecObject = new JTSSecurity();
				data = jSecObject.encode(str.trim(),algorithm,saltOrKey,passwordSensitivity,ServerProperty.getReference().getCharacterSet());
				jSecObject = null;
			}
			if(isMakerCheckerEnabled.equalsIgnoreCase("Y")){
                if(!strOld.equals(JTSConstant.Char22) && !strOld.equals(""))
                passwordStrOld = EncodeImage.encodeImageData(data).toString();
            }

			if (str.equals(""))
				JTS_ps.setNull(21, Types.VARBINARY);
			else
				JTS_ps.setBytes(21, data);

			temp = parserObject.getValueOf("UserLock");
			if (temp.equals("")) {
				JTS_ps.setNull(22, Types.CHAR);
			} else {
				JTS_ps.setString(22, temp);
			}

			temp = parserObject.getValueOf("PasswordNeverExpire");
			if (temp.equals("")) {
				JTS_ps.setNull(23, Types.CHAR);
			} else {
				JTS_ps.setString(23, temp);
			}

			temp = parserObject.getValueOf("PasswordExpiryTime");
			if (temp.equals("")) {
				JTS_ps.setNull(24, Types.CHAR);
			} else {
				JTS_ps.setString(24, temp);
			}
            
			int lastRead = 0;
			int startReadIndex = 0;

			// The DataDefinition block of the request is scanned for its Field elements, each read
			// between its own start and end indexes.
			int idxStart = parserObject.getStartIndex("DataDefinition",0,0);
			int idxEnd = parserObject.getEndIndex("DataDefinition",0,0);
			int count = parserObject.getNoOfFields("Field",idxStart,idxEnd);

			// Text index values are sent as a blank and kept in buff, to be written to the user's row of the
			// data definition table after the function.
			StringBuffer buff = new StringBuffer(100);
			// Parameter 25 gets the Field count and 26 a string of "IndexId Char255 value Char252"
			// entries; text (T) fields send " " while the real value goes to buff. Ids 3 (T,
			// "abc") and 4 (other type, "7") give "3" Char255 " " Char252 "4" Char255 "7" Char252,
			// and buff "3" Char255 "abc" Char252.
			if(count > 0) {
				JTS_ps.setInt(25,count);
				int prev_start = 0;
				outputXml = new  StringBuffer(100);
				while(count-- > 0) {
					int T_startIndex = parserObject.getStartIndex("Field",idxStart,idxEnd);
					int endIndex   = parserObject.getEndIndex("Field",T_startIndex,idxEnd);
					// Moving the search start to this field's end makes the next getStartIndex
					// find the following Field.
					idxStart = endIndex;
					temp = parserObject.getValueOf("IndexId",T_startIndex,endIndex);
					// An IndexId of -1 ends the list: the (char)0x16 marker is appended and no
					// later fields are read, though parameter 25 still carries the full count.
					if(!temp.equals("-1")) {
						outputXml.append(temp);
						outputXml.append(JTSConstant.Char255);
						String type = parserObject.getValueOf("IndexType",T_startIndex,endIndex);

						if (type.equalsIgnoreCase("T")) {
							buff.append(temp);
							buff.append(JTSConstant.Char255);
							buff.append(parserObject.getValueOf("IndexValue",T_startIndex,endIndex));
							buff.append(JTSConstant.Char252);
							outputXml.append(" ");
							outputXml.append(JTSConstant.Char252);
						} else {
							outputXml.append(parserObject.getValueOf("IndexValue",T_startIndex,endIndex));
							outputXml.append(JTSConstant.Char252);
						}
					} else {
						outputXml.append((char)0x16);
						break;
					}
				}
				// The entry string is passed as a character stream whose length is the string's
				// length.
				JTS_ps.setCharacterStream(26, new StringReader(outputXml.toString()),outputXml.toString().length());
			} else {
				JTS_ps.setNull(25, Types.INTEGER);
				JTS_ps.setNull(26, Types.CHAR);
			}

			if(hashDataSaltOrKey == null) {
				JTS_ps.setNull(27, Types.CHAR);
			} else {
				JTS_ps.setString(27, hashDataSaltOrKey);
			}

			temp = parserObject.getValueOf("UserType");
			if (temp.equals("")) {
				JTS_ps.setNull(28, Types.INTEGER);
				JTS_ps.setNull(29, Types.CHAR);
			} else {
				char userType = temp.trim().toUpperCase().charAt(0);
				stmt = connectObject.createStatement();
				rs = null;
				switch(userType) {
					case 'E': rs = stmt.executeQuery("select MaxNoOfExternalPortalUsers , EncrExternalPortalUsers  from PDBLicense"); break;
					case 'F': rs = stmt.executeQuery("select MaxNoOfFixedUsers , EncrFixedUsers  from PDBLicense"); break;
					case 'I': rs = stmt.executeQuery("select MaxNoOfInternalPortalUsers , EncrInternalPortalUsers  from PDBLicense"); break;
					case 'S': rs = stmt.executeQuery("select MaxNoOfSUsers , EncrSUsers  from PDBLicense"); break;
					case 'U': rs = stmt.executeQuery("select License , Encr  from PDBCabinet"); break;
					default:  rs = stmt.executeQuery("select License , Encr  from PDBCabinet"); userType = 'U'; break;
				}

				int dbVal = 0;
				int val = 0;
				String dbStr = "";
				JTSEncryption jTSEnctObject = new JTSEncryption();
				if(rs.next()) {
					val = rs.getInt(1);
					dbStr = rs.getString(2);
					rs.close();
				}
				if (stmt!=null) {
					stmt.close();
					stmt = null;
				}

				// ret starts at 1 so that an unlimited licence (-1) passes without a comparison;
				// otherwise compareLocaleString must return 1 for the count and its stored
				// encrypted text, or the change fails with -50177. With no row, val 0 and an empty
				// string are compared.
				int ret = 1;
				if ( val == -1 )
				{
					val   = 32767; // Unlimited users are passed on as a count of 32767
				}
				else
					ret = jTSEnctObject.compareLocaleString(dbVal,val,dbStr.trim(),ServerProperty.getReference().getCharacterSet());

				if( ret != 1 ) {
					errCode = -50177;
					throw new JTSException(errCode, JTSDBError.getMessage( errCode, connectObject, userIndex));
				}
				// Parameters 28 and 29 carry the license count (32767 when unlimited) and the
				// normalized type letter.
				JTS_ps.setInt(28,val);
				JTS_ps.setString(29,String.valueOf(userType));
			}

			JTS_ps.execute();
			outputXml = new StringBuffer(500);
			outputXml.append(generatorObject.createOutputFile("NGOChangeUserProperty"));

			// The function's one-column result is a status, optionally followed by Char255 and a
			// cursor name; "0" Char255 "c1" gives status 0 and a fetch of all rows of cursor "c1"
			// on a new statement. With no row, returnValue stays -1.
			rs = JTS_ps.getResultSet();
			long returnValue = -1;
			if (rs != null && rs.next()) {
		
				stmt = null;
				int actionId = -1;

				stmt = connectObject.createStatement();
				String resultString = rs.getString(1);
				if (!resultString.equals("")) {
					StringTokenizer st = new StringTokenizer(resultString,JTSConstant.Char255);
					returnValue = Integer.parseInt(st.nextToken().trim());

					if (st.hasMoreTokens()) {
						String cursorName = st.nextToken().trim();
						rs = stmt.executeQuery("Fetch All In \"" + cursorName + "\"");
					}

					outputXml.append(generatorObject.writeValueOf("Status",String.valueOf(returnValue)));

					// A negative status writes its error text; for -50137 the first cursor row's
					// second column is also returned as FieldName.
					if (returnValue < 0) {
						if(returnValue == -50137) {
							outputXml.append(generatorObject.writeValueOf("Error",JTSDBError.getMessage((int)returnValue)));
							if (rs.next())
								outputXml.append(generatorObject.writeValueOf("FieldName",rs.getString(2)));
						} else {
							outputXml.append(generatorObject.writeValueOf("Error",JTSDBError.getMessage((int)returnValue)));
						}
					} else {
						// With maker-checker on and someone else's record changed, the first
						// cursor row holds the ActionId, and the request XML is rewritten and
						// stored against that action instead of returning the user.
						if ( (!isMakerCheckerEnabled.equalsIgnoreCase("N")) && !(userIdxStr.equalsIgnoreCase(String.valueOf(sessionId))) ) {
                            if (rs != null) {
                                if (rs.next()) {
                                    outputXml.append(generatorObject.writeValueOf("ActionId",String.valueOf(rs.getInt(1))));
                                    actionId = rs.getInt(1);
                                    rs.close();
                                }
                            }                 
                            try{
                                // Tag positions are searched in an upper-cased copy so any tag
                                // case matches, and the cuts are applied to the original string.
                                // The Password body is replaced with the encoded hash, or a
                                // Password element is inserted after "</NAME>" (7 characters,
                                // hence index+7); then PasswordSaltOrKey is inserted after
                                // "</PASSWORD>".
                                String oldPwd = "<OLDPASSWORD>";
                                String newPwd = "<PASSWORD>";
                                String oldInputXml   = parserObject.toString();
                                
                                if (!passwordData.equals("")) {
                                    int index = oldInputXml.toUpperCase().indexOf("</NAME>");
                                    if (oldInputXml.toUpperCase().indexOf("<PASSWORD>") >= 0 ) {
                                        oldInputXml = oldInputXml.substring(0,(oldInputXml.toUpperCase().indexOf("<PASSWORD>"))+newPwd.length()) + passwordStr + oldInputXml.substring(oldInputXml.toUpperCase().indexOf("</PASSWORD>"));
                                    } else {                
                                        oldInputXml = oldInputXml.substring(0,index+7)+"<Password>"+passwordStr+"</Password>"+oldInputXml.substring(index+7);
                                    }
                                    if(hashDataSaltOrKey != null)
                                        oldInputXml = oldInputXml.substring(0,oldInputXml.toUpperCase().indexOf("</PASSWORD>")+"</PASSWORD>".length()) + "<PasswordSaltOrKey>"+ hashDataSaltOrKey +"</PasswordSaltOrKey>" + oldInputXml.substring(oldInputXml.toUpperCase().indexOf("</PASSWORD>")+"</PASSWORD>".length());                        
                                } 
                                // A supplied OldPassword body is replaced the same way with its
                                // encoded hash.
                                if (!strOld.equals(JTSConstant.Char22) && !strOld.equals("") ) {
                                    oldInputXml = oldInputXml.substring(0,(oldInputXml.toUpperCase().indexOf("<OLDPASSWORD>"))+oldPwd.length()) + passwordStrOld + oldInputXml.substring(oldInputXml.toUpperCase().indexOf("</OLDPASSWORD>"));
                                }                           
                                pstmt = connectObject.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
                                // The stored XML starts at the first "<NGO", dropping anything
                                // before it in the parser's text.
                                pstmt.setString(1, oldInputXml.substring(oldInputXml.indexOf("<NGO")));
                                pstmt.setInt(2,actionId);
                                pstmt.executeUpdate();                            
                                pstmt.close();                           
                            }catch(Exception e){
                                DatabaseTransactionServer.errorlog.debug("", e);
                                rs.close();                       
                                pstmt.close();
                                throw e;
                            }
                        } else {
                            // Otherwise the updated user is returned from the first cursor row;
                            // column 8 is never read and column 26 is skipped.
                            if (rs != null) {
								if (rs.next()) {
									outputXml.append("<User>\n");
									temp = rs.getString(1);
									// wasNull reports whether the column just read was NULL, so
									// NULL columns pass null to writeValueOf instead of being
									// trimmed.
									outputXml.append(generatorObject.writeValueOf("UserIndex", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(2);
									outputXml.append(generatorObject.writeValueOf("Name", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(3);
									outputXml.append(generatorObject.writeValueOf("PersonalName", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(4);
									outputXml.append(generatorObject.writeValueOf("FamilyName", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(5);
									outputXml.append(generatorObject.writeValueOf("CreationDateTime", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(6);
									outputXml.append(generatorObject.writeValueOf("ExpiryDateTime", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(7);
									outputXml.append(generatorObject.writeValueOf("Privileges", rs.wasNull()?null:temp.trim()));
									outputXml.append(generatorObject.writeValueOf("Account",rs.getString(9)));
									temp = rs.getString(10);
									outputXml.append(generatorObject.writeValueOf("Comment", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(11);
									outputXml.append(generatorObject.writeValueOf("DeletedDateTime", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(12);
									outputXml.append(generatorObject.writeValueOf("UserAlive", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(13);
									outputXml.append(generatorObject.writeValueOf("MailID", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(14);
									outputXml.append(generatorObject.writeValueOf("Fax", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(15);
									outputXml.append(generatorObject.writeValueOf("NoteColor", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(16);
									outputXml.append(generatorObject.writeValueOf("ParentGroupIndex", rs.wasNull()?null:temp.trim()));
									temp = rs.getString(17);
									// When SuperiorFlag is NULL, columns 18 to 22 are not
									// returned; GroupRoleIndex (column 19) is returned only for
									// flag "G".
									if (!rs.wasNull()) {
										outputXml.append(generatorObject.writeValueOf("SuperiorFlag", "" + temp));
										if (temp.trim().equalsIgnoreCase("G")) {
											temp = rs.getString(18);
											outputXml.append(generatorObject.writeValueOf("SuperiorIndex", rs.wasNull()?null:temp.trim()));
											temp = rs.getString(19);
											outputXml.append(generatorObject.writeValueOf("GroupRoleIndex", rs.wasNull()?null:temp.trim()));
											temp = rs.getString(20);
											outputXml.append(generatorObject.writeValueOf("PasswordNeverExpire", rs.wasNull()?null:temp.trim()));
											temp = rs.getString(21);
											outputXml.append(generatorObject.writeValueOf("PasswordExpiryTime", rs.wasNull()?null:temp.trim()));
											temp = rs.getString(22);
											outputXml.append(generatorObject.writeValueOf("UserLock", rs.wasNull()?null:temp.trim()));
										} else {
											temp = rs.getString(18);
											outputXml.append(generatorObject.writeValueOf("SuperiorIndex", rs.wasNull()?null:temp.trim()));
											temp = rs.getString(20);
											outputXml.append(generatorObject.writeValueOf("PasswordNeverExpire", rs.wasNull()?null:temp.trim()));
											temp = rs.getString(21);
											outputXml.append(generatorObject.writeValueOf("PasswordExpiryTime", rs.wasNull()?null:temp.trim()));
											temp = rs.getString(22);
											outputXml.append(generatorObject.writeValueOf("UserLock", rs.wasNull()?null:temp.trim()));
										}
									}
									outputXml.append(generatorObject.writeValueOf("UserInbox",rs.getString(23)));
									outputXml.append(generatorObject.writeValueOf("UserSentItem",rs.getString(24)));
									outputXml.append(generatorObject.writeValueOf("UserTrash",rs.getString(25)));
									// Column 27 is the user's data definition index; a value above
									// 0 lists its fields with NULL values and then writes the
									// queued text values to that definition's table.
									String defIndex = rs.getString(27);
									int T_temp              = Integer.parseInt(defIndex.trim());
									int i                   = 0;
									int dataDefIndex        = 0;
									int indexID             = 0;
									int indexLength         = 0;
									int indexAttribute      = 0;

									if( T_temp > 0 ) {  // Check if Default attributes are defined for this User
										Statement stmt2 = connectObject.createStatement();

										ResultSet defRs = stmt2.executeQuery(" SELECT A.DataDefName, A.DataDefIndex, C.DataFieldIndex, C.DataFieldName, C.DataFieldType, C.DataFieldlength, B.FieldAttribute, NULL AS Value FROM PDBDATADEFINITION A, PDBDATAFIELDSTABLE B, PDBGLOBALINDEX C WHERE A.DataDefIndex = B.DataDefIndex AND B.DatafieldIndex = C.DatafieldIndex AND A.DataDefIndex  = " + defIndex.trim());
										outputXml.append("<DataDefinition>\n");

										while(defRs.next()) {
											// i marks the first row, so the definition's name and
											// index are written once, and "</Fields>" only when at
											// least one field row came back.
											if ( i == 0 ) {
												temp = defRs.getString(1);
												outputXml.append(generatorObject.writeValueOf("DataDefName", defRs.wasNull()?null:temp.trim()));
												dataDefIndex = defRs.getInt(2);
												outputXml.append(generatorObject.writeValueOf("DataDefIndex", String.valueOf(dataDefIndex)));
												outputXml.append("\n<Fields>\n");
												i++;
											}
											outputXml.append("<Field>\n");
											indexID = defRs.getInt(3);
											outputXml.append(generatorObject.writeValueOf("IndexId",String.valueOf(indexID)));
											temp = defRs.getString(4);
											outputXml.append(generatorObject.writeValueOf("IndexName", defRs.wasNull()?null:temp.trim()));
											temp = defRs.getString(5);
											outputXml.append(generatorObject.writeValueOf("IndexType", defRs.wasNull()?null:temp.trim()));
											indexLength = defRs.getInt(6);
											outputXml.append(generatorObject.writeValueOf("IndexLength",String.valueOf(indexLength)));
											indexAttribute = defRs.getInt(7);
											outputXml.append(generatorObject.writeValueOf("IndexAttribute", String.valueOf(indexAttribute)));
											temp = defRs.getString(8);
											outputXml.append(generatorObject.writeValueOf("IndexValue", defRs.wasNull()?null:temp.trim()));
											outputXml.append("</Field>\n");
										}
										defRs.close();
										stmt2.close();
										stmt2 = null;
										if (i > 0)
											outputXml.append("</Fields>\n");
										outputXml.append("</DataDefinition>\n");
										writeTextFields(connectObject, T_temp, userIdxStr, buff.toString());
									}
									temp = rs.getString(28);
									outputXml.append(generatorObject.writeValueOf("UserType", rs.wasNull()?null:temp.trim()));
									outputXml.append("</User>\n");
								}
								rs.close();
							}
                        }
                    }
                } else {
                    // An empty result string rolls back; returnValue stays -1, so no Status is
                    // written and the commit below is skipped.
                    connectObject.rollback();
                }
            } else {
                connectObject.rollback();
            }
            // The output is closed in every path that reaches here, whatever the status.
            outputXml.append(generatorObject.closeOutputFile("NGOChangeUserProperty"));

            // Only a non-negative status commits the function's work, the maker-checker update and
            // the text field updates.
            if (returnValue >= 0) {
                connectObject.commit();
            } else {
                connectObject.rollback();
            }
		}
		catch (JTSException jtse) {
			// errorDescription stays null for number format and null pointer failures, so only the
			// code is reported.
			errCode = jtse.getErrorCode();
			errorDescription = jtse.getMessage();
		} catch (SQLException e) {
	 		DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			errorDescription = e.getMessage();

		} catch(NumberFormatException nfe) {
	 		DatabaseTransactionServer.errorlog.debug("", nfe);
			errCode = -1012;

		} catch (NullPointerException npe) {
	 		DatabaseTransactionServer.errorlog.debug("", npe);
			errCode = -1001;

		} catch (Exception e) {
	 		DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errorDescription = e.toString();

		} catch (Error t) {
	 		DatabaseTransactionServer.errorlog.debug("", t);
			errCode = -1000;
			errorDescription = t.toString();

		} finally {
			try {
				// The rollback runs on every exit: after a commit nothing is pending, and after
				// any failure it discards all changes. A failure while closing overrides the code
				// with -1000.
				connectObject.rollback();
				if (JTS_ps != null) {
					JTS_ps.close();
				}
				if(stmt != null) {
					stmt.close();
				}
			}catch (Exception e) {
		 		DatabaseTransactionServer.errorlog.debug("", e);
				errCode = -1000;
				errorDescription = e.toString();
			}

			// Any nonzero code is thrown from here, replacing the normal return of the response
			// XML.
			if (errCode != 0) {
				throw new JTSException(errCode, errorDescription);
			}
			return outputXml.toString();
		}
	}

	/**
	 * Writes the text (T) field values sent to the function as a blank, each "IndexId Char255 value Char252", to the
	 * user's row of DDT_dataDefIndex. An empty value or the Char22 marker clears the column to NULL.
	 */
	static void writeTextFields(Connection con, int dataDefIndex, String userIndex, String textFields) throws SQLException {
		// Each Char252-separated entry gets its own prepared UPDATE; the column number goes
		// through Integer.parseInt, so a non-numeric id throws NumberFormatException. For
		// dataDefIndex 12, user "5" and "3" Char255 "abc" Char252, FIELD_3 of DDT_12 is set to
		// "abc" where foldDocIndex is 5.
		StringTokenizer textTokens = new StringTokenizer(textFields, JTSConstant.Char252);
		while (textTokens.hasMoreTokens()) {
			StringTokenizer textToken = new StringTokenizer(textTokens.nextToken(), JTSConstant.Char255);
			PreparedStatement textStmt = con.prepareStatement("UPDATE DDT_" + dataDefIndex + " SET FIELD_" + Integer.parseInt(textToken.nextToken())
					+ " = ? WHERE foldDocFlag = 'U'  AND foldDocIndex = ?::int8");
			try {
				// StringTokenizer returns no empty tokens, so an entry with nothing after Char255
				// has no value token and is written as NULL.
				String textValue = textToken.hasMoreTokens() ? textToken.nextToken() : "";
				if (textValue.equals("") || textValue.equals(JTSConstant.Char22))
					textStmt.setNull(1, Types.LONGVARCHAR);
				else
					textStmt.setString(1, textValue);
				// The user index is parsed to an int and cast to int8 on the server side to match
				// foldDocIndex.
				textStmt.setInt(2, Integer.parseInt(userIndex));
				textStmt.execute();
			} finally {
				// Each statement is closed even when its update fails; the SQLException then
				// reaches execute, which reports it as -1003 and rolls back.
				textStmt.close();
			}
		}
	}
}
