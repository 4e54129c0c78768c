/*
 * Updates a user's properties through the PRTChangeUserProperty stored procedure and returns the
 * XML response built by the generator. It first resolves the acting user with PRTCheckUser and
 * reads password and licensing settings from PDBLicense and PDBUserConfig. It then validates and
 * encodes any new password, binds 33 positional parameters from the request and runs the
 * procedure. Afterwards it either stores the request XML for maker-checker approval or writes the
 * updated user, its data definition fields, and text-type index values in the matching DDT_ table.
 * Caught errors are turned into a code and message that the finally block rethrows as JTSException
 * after closing the statements.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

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

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * Request handler plugged into NGOServerInterface; its whole behaviour is in execute.
 */
public class NGOChangeUserProperty extends NGOServerInterface{

	/**
	 * The parser supplies the request values, con runs every statement and generator builds the
	 * output. The result is the text collected in tmpStr, returned only when no error code was
	 * recorded.
	 */
	public String execute(Connection con, XMLParser parser,
			XMLGenerator generator) throws JTSException {
		CallableStatement cstmt=null;
		int dataDefIndex=0;
		int exception=0;
		// Default minimum length, kept when PDBUserConfig returns no row or its query fails.
		int passwordLength=8;
		// Default count of required special characters, kept under the same conditions as
		// passwordLength.
		int minSpecialcharCount = 0;
		String exceptionMsg=null;
		int status=0;
		StringBuffer tmpStr=null;
		Statement stmt=null;
		ResultSet rs=null;
		ByteArrayInputStream bais = null;
		StringReader strReader = null;
		PreparedStatement ps = null;
		String encodedImageData = null;
		StringTokenizer sToken=null;
		String fieldName = "";
		String encodedOldPassword = "";
		// Only the value 'Y' read from PDBUserConfig turns on password generation below.
		char autoPassword = 'N';
		String passwordAlgorithm = null;
		String strPasswordKey = null;
		String strSalt = null;
		try {
			
			// PRTCheckUser is called with the session id and host name. Only out parameter 3, the
			// acting user's index, is read. It later tells a user changing their own record apart
			// from an administrator changing someone else's.
			cstmt = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			// A non-numeric UserDBId throws NumberFormatException, which is reported as -1012.
			int userDBId=Integer.parseInt(parser.getValueOf("UserDBId"));
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			cstmt.registerOutParameter(3,Types.INTEGER);
			cstmt.registerOutParameter(4,Types.INTEGER);
			cstmt.registerOutParameter(5,Types.INTEGER);
			cstmt.execute();
			int actionUserIndex=cstmt.getInt(3);
			cstmt.close();
			// Every request value that arrives empty is bound as SQL NULL, so each of the 33
			// positions must be set before execute.
			cstmt = con.prepareCall("exec PRTChangeUserProperty ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
			cstmt.setInt(1,userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			
			String createDateTime = parser.getValueOf("CreationDateTime");
			if(createDateTime.equals(""))
				cstmt.setNull(3, Types.CHAR);
			else
				cstmt.setString(3,createDateTime);
			
			String strUserIndex = parser.getValueOf("UserIndex");
			// The raw request index is kept as text because it is compared with actionUserIndex,
			// placed in SQL text and parsed again for the DDT_ update.
			String strTmpUserIndex = strUserIndex;
			if(strUserIndex.equals(""))
				cstmt.setNull(4, Types.INTEGER);
			else
				cstmt.setInt(4, Integer.parseInt(strUserIndex));
			
			String strTmpUserName = parser.getValueOf("Name");
			// The request name is saved here because strTmpUserName is overwritten by the stored
			// name below. This lets the password be checked against both.
			String strUserName=strTmpUserName;
			if(strTmpUserName.equals(""))
				cstmt.setNull(5,Types.CHAR);
			else
				cstmt.setString(5,strTmpUserName);
			// The password is not bound yet; parameter 6 receives the encoded bytes further down.
			String strPassword=parser.getValueOf("Password");
			
			String strTmpPersonalName = parser.getValueOf("PersonalName");
			String strPersonalName=strTmpPersonalName;
			if(strTmpPersonalName.equals(""))
				cstmt.setNull(7,Types.CHAR);
			else
				cstmt.setString(7,strTmpPersonalName);
			
			String strTmpFamilyName = parser.getValueOf("FamilyName");
			String strFamilyName = strTmpFamilyName;
			if(strTmpFamilyName.equals(""))
				cstmt.setNull(8,Types.CHAR);
			else
				cstmt.setString(8,strTmpFamilyName);
			// Case sensitivity defaults to "Y" when PDBLicense cannot be read.
			String strPasswordSensitivity="Y";
			stmt = con.createStatement();
			// Each settings query sits in its own try with an empty catch. Any failure, including
			// a null column value reaching trim, just leaves the defaults in place.
			try{
			rs=stmt.executeQuery("select PwdSensitivity, PasswordAlgorithm from PDBLicense");	
				if(rs.next()) {
					strPasswordSensitivity = rs.getString(1).trim();
					// passwordAlgorithm stays null if this query fails, and null is then passed to
					// every encode call.
					passwordAlgorithm = rs.getString(2).trim();
					rs.close();
				}
			}
			catch(Exception e){}
			try
			{
				rs=stmt.executeQuery("SELECT Passwordlen FROM PDBUserConfig");		
				if(rs.next())
				{
					passwordLength=rs.getInt(1);
					rs.close();
				}
			}
			catch(Exception e){}
			try
			{
				rs=stmt.executeQuery("SELECT MinSpecialCharCount,AutoPassword FROM PDBUserConfig");	
				if(rs.next())
				{
					minSpecialcharCount=rs.getInt(1);
					// Only the first character of AutoPassword is compared with 'Y' later.
					autoPassword=rs.getString(2).charAt(0);
					rs.close();
				}
			}
			catch(Exception e){}
			String strMakerCheckerEnabled="N";
			try		{
				rs=stmt.executeQuery("SELECT IsMakerCheckerEnabled FROM PDBLicense");		
				if(rs.next())
				{
					strMakerCheckerEnabled=rs.getString(1).trim();
					rs.close();
				}
			}
			catch(Exception e){}
			if(!strPassword.equals("")){
				// Generation happens only when auto-password is on and the target is not the
				// acting user. The typed value is then replaced by a generated one of length
				// passwordLength+5+minSpecialcharCount, for example 8+5+2 = 15. A self-change
				// keeps the typed password.
				if(autoPassword=='Y'&& !strTmpUserIndex.equalsIgnoreCase( String.valueOf(actionUserIndex))){
					strPassword = CheckPasswdStr.generatePassword(passwordLength+5+minSpecialcharCount,1,1,1,minSpecialcharCount,'N');
				}
			}
			byte[] passwordByte=null;
			if(!strPassword.equals("")){
				String str = null;
				// This loads the target user's stored names and salt. strSalt is assigned only
				// here, so when no new password is sent the old password below is encoded with a
				// null salt.
				rs = stmt.executeQuery("Select UserName, PersonalName, FamilyName, PasswordSaltOrKey from PDBUser where UserIndex = " + strTmpUserIndex );
				if(rs.next()) {
					str = rs.getString(1); 
					strTmpUserName = str!=null?str.trim():null;
					str = rs.getString(2); 
					strTmpPersonalName = str!=null ? str.trim() : null;;
					str = rs.getString(3); 
					strTmpFamilyName = str!=null ? str.trim() : null;
					strSalt = rs.getString(4);
					rs.close();
				}
				// A password equal to any stored name, ignoring case, is rejected with -50214. A
				// null stored name never matches, because equalsIgnoreCase(null) is false.
				if(strPassword.equalsIgnoreCase(strTmpUserName) || strPassword.equalsIgnoreCase(strTmpPersonalName) || strPassword.equalsIgnoreCase(strTmpFamilyName)) 										
					throw new JTSException(-50214,JTSDBError.getMessage(-50214,con,userDBId));
				
				// The same rule is applied to the names sent in this request, which may be new
				// values.
				if(strPassword.equalsIgnoreCase(strUserName) || strPassword.equalsIgnoreCase(strPersonalName) || strPassword.equalsIgnoreCase(strFamilyName)) 										
					throw new JTSException(-50214,JTSDBError.getMessage(-50214,con,userDBId));
				CheckPasswdStr passwdcheck=new CheckPasswdStr(strPassword);
				// A non-zero result is itself the error code used to look up the message.
				exception = passwdcheck.checkPasswordStrength(passwordLength,minSpecialcharCount);
				if(exception!=0)
					throw new JTSException(exception,JTSDBError.getMessage(exception,con,userDBId));
				// The history check runs only when users change their own password.
				if(strTmpUserIndex.equalsIgnoreCase(String.valueOf(actionUserIndex))){
					String tmpPassByte = null;
					// The loop keeps only the last row's value if several rows match.
					rs = stmt.executeQuery("SELECT PasswordSaltOrKeyHistory FROM UserSecurity WHERE UserIndex = " + actionUserIndex);
					if(rs != null) {
						while(rs.next())					
							tmpPassByte = rs.getString(1);
						rs.close();
						
					}

					int i = 0;
					int j = 0;
					byte[] oldPass = null;
					// The history is one string of salts, each ended by character code 21. For
					// "a<21>b<21>", i and j step through "a" and then "b". Any text after the last
					// delimiter is never checked.
					if(tmpPassByte!=null) {
						String  strPassKey= null;
						// Encode the new password with each salt from the history and reject it if it was used before
						while((j = tmpPassByte.indexOf(21,i) )!= -1) {
							strPassKey=tmpPassByte.substring(i,j);
							i=j+1;
							JTSSecurity securityObj = new JTSSecurity();
							oldPass = securityObj.encode(strPassword,passwordAlgorithm,strPassKey,strPasswordSensitivity,ServerProperty.getReference().getCharacterSet());
							CallableStatement cstmtPasswordCheck = null;	
							try {  					
								// VerifyPassword receives the encoded bytes and the flag "H". A
								// zero code in out 4 together with "Y" in out 5 is turned into
								// -50209. Any other non-zero code is thrown as is.
								cstmtPasswordCheck = con.prepareCall("{call VerifyPassword(?,?,?,?,?)}");	
								cstmtPasswordCheck.setInt(1,actionUserIndex);
								cstmtPasswordCheck.setBytes(2,oldPass);
								cstmtPasswordCheck.setString(3,"H");
								cstmtPasswordCheck.registerOutParameter(4,Types.INTEGER);
								cstmtPasswordCheck.registerOutParameter(5,Types.VARCHAR);
								cstmtPasswordCheck.execute();				
								int sqlCode=cstmtPasswordCheck.getInt(4);
								if (sqlCode == 0 && cstmtPasswordCheck.getString(5).trim().equalsIgnoreCase("Y")) {
									sqlCode = -50209;
								}
		
								if(sqlCode!=0) {
									throw new JTSException(sqlCode,JTSDBError.getMessage(sqlCode,con,userDBId));
								} 
							} finally {
					     		if(cstmtPasswordCheck!=null)
					     	    	cstmtPasswordCheck.close();
					       }
							
						}
					}
				}
				// Encoding with a null key lets JTSSecurity create the salt or key.
				// getPasswordSaltOrKey must be called after encode to fetch it for parameter 31
				// and the maker-checker XML.
				JTSSecurity securityObj = new JTSSecurity();
				passwordByte = securityObj.encode(strPassword.trim(),passwordAlgorithm,null,strPasswordSensitivity,ServerProperty.getReference().getCharacterSet());
				strPasswordKey = securityObj.getPasswordSaltOrKey();
				securityObj = null;
			}
			if(strPassword.equals(""))
				cstmt.setNull(6,Types.VARBINARY);
			else
				cstmt.setBytes(6,passwordByte);

			// With maker-checker on, the encoded password is kept as text so it can replace the
			// plain password in the stored request XML.
			if(strMakerCheckerEnabled.equalsIgnoreCase("Y"))
			{
				if(!strPassword.equals(""))
				{
					encodedImageData = EncodeImage.encodeImageData(passwordByte).toString();
				}
			}

			String strTmpExpiryDateTime = parser.getValueOf("ExpiryDateTime");
			if(strTmpExpiryDateTime.equals(""))
				cstmt.setNull(9,Types.CHAR);
			else
				cstmt.setString(9,strTmpExpiryDateTime);
			
			String strTmpPrivileges = parser.getValueOf("Privileges");
			if(strTmpPrivileges.equals(""))
				cstmt.setNull(10,Types.CHAR);
			else
				cstmt.setString(10,strTmpPrivileges);
			
			String strAccount=parser.getValueOf("Account");
			if(strAccount.equals(""))
				cstmt.setNull(11,Types.INTEGER);
			else
				cstmt.setInt(11,Integer.parseInt(strAccount));
			String strLiveUser=parser.getValueOf("UserAlive");
			if(strLiveUser.equals(""))
				cstmt.setNull(12,Types.CHAR);
			else
				cstmt.setString(12,strLiveUser.trim());
			
			String strTmpComment = parser.getValueOf("Comment");
			if(strTmpComment.equals(""))
				cstmt.setNull(13,Types.CHAR);
			else
				cstmt.setString(13,strTmpComment);
			
			String strTmpMailID = parser.getValueOf("MailId");
			if(strTmpMailID.equals(""))
				cstmt.setNull(14,Types.CHAR);
			else
				cstmt.setString(14,strTmpMailID);
			
			String strFaxNo=parser.getValueOf("Fax");
			if(strFaxNo.equals(""))
				cstmt.setNull(15,Types.CHAR);
			else
				cstmt.setString(15,strFaxNo);
			
			String strNoteColor=parser.getValueOf("NoteColor");
			if(strNoteColor.equals(""))
				cstmt.setNull(16,Types.INTEGER);
			else
				cstmt.setInt(16,Integer.parseInt(strNoteColor));
			
			byte[] oldPasswordByte = null;
			String strOldPassword = parser.getValueOf("OldPassword");
			// Encoding is skipped only for the JTSConstant.Char22 value. Parameter 17 below,
			// however, is bound as NULL on an empty string, so an empty old password is encoded
			// but not sent.
			if(!strOldPassword.equals(JTSConstant.Char22))
			{
				JTSSecurity securityObj = new JTSSecurity();
				oldPasswordByte = securityObj.encode(strOldPassword.trim(),passwordAlgorithm,strSalt,strPasswordSensitivity,ServerProperty.getReference().getCharacterSet());
				securityObj = null;
			}
			if(strMakerCheckerEnabled.equalsIgnoreCase("Y"))
			{
				if(!strOldPassword.equals(JTSConstant.Char22))
				{
					encodedOldPassword = EncodeImage.encodeImageData(oldPasswordByte).toString();
				}
			}

			if(strOldPassword.equals(""))
				cstmt.setNull(17,Types.VARBINARY);
			else
				cstmt.setBytes(17, oldPasswordByte);

			String strSuperIndex=parser.getValueOf("SuperiorIndex");
			if(strSuperIndex.equals(""))
				cstmt.setNull(18,Types.INTEGER);
			else
				cstmt.setInt(18,Integer.parseInt(strSuperIndex));
			String strSuperFlag=parser.getValueOf("SuperiorFlag");
			if(strSuperFlag.equals(""))
				cstmt.setNull(19,Types.CHAR);
			else
				cstmt.setString(19,strSuperFlag);
			String strParentGroupIndex=parser.getValueOf("ParentGroupIndex");
			if(strParentGroupIndex.equals(""))
				cstmt.setNull(20,Types.INTEGER);
			else
				cstmt.setInt(20,Integer.parseInt(strParentGroupIndex));
			String strDeletePrevMembership=parser.getValueOf("DeletePrevMembership");
			if(strDeletePrevMembership.equals(""))
				cstmt.setNull(21,Types.CHAR);
			else
				cstmt.setString(21,strDeletePrevMembership.trim());
			String strUserLock=parser.getValueOf("UserLock");
			if(strUserLock.equals(""))
				cstmt.setNull(22,Types.CHAR);
			else
				cstmt.setString(22,strUserLock);
			String strPwdNeverExpiry=parser.getValueOf("PasswordNeverExpire");
			if(strPwdNeverExpiry.equals(""))
				cstmt.setNull(23,Types.CHAR);
			else
				cstmt.setString(23,strPwdNeverExpiry);
			String strPwdExpiryTime=parser.getValueOf("PasswordExpiryTime");
			if(strPwdExpiryTime.equals(""))
				cstmt.setNull(24,Types.CHAR);
			else
				cstmt.setString(24,strPwdExpiryTime);
			int intDataDefIndex=0;
			// The Field elements are counted only between the start and end of the first
			// DataDefinition element.
			intDataDefIndex=parser.getStartIndex("DataDefinition",0,0);
			int intNoOfFields=parser.getNoOfFields("Field",intDataDefIndex,parser.getEndIndex("DataDefinition",intDataDefIndex,0));
			if(intNoOfFields>0)
				cstmt.setInt(25,intNoOfFields);
			else
				cstmt.setNull(25, Types.INTEGER);
			StringBuffer asbVal=null,asbText=null;
			int intIndexId=0;
			char chrIndexType='0';
			int intEndIndex =0;
			int intStartIndex = 0;
			// Index values are passed in chunks of 255 characters through parameters 26 to 30
			int count = 26;
			if(intNoOfFields>0)
			{
				intEndIndex=intDataDefIndex;
				asbVal=new StringBuffer(255);
				asbText=new StringBuffer(255);
				String strVal = null;
				// Each field search starts at the previous field's end index, so fields are read
				// in document order.
				for(int i=0;i<intNoOfFields;i++)
				{
					intStartIndex=parser.getStartIndex("Field",intEndIndex,0);
					intEndIndex=parser.getEndIndex("Field",intStartIndex,0);
					intIndexId=Integer.parseInt(parser.getValueOf("IndexId",intStartIndex,intEndIndex));
					// An IndexId of -1 binds JTSConstant.Char22 to the current slot and stops
					// reading any further fields.
					if(intIndexId==-1){
						cstmt.setString(count,JTSConstant.Char22);
						count++;
						break;
					}
					chrIndexType=(parser.getValueOf("IndexType",intStartIndex,intEndIndex)).charAt(0);
					// Non-text types go into asbVal as id, Char255, value, Char252. Text types add
					// a blank placeholder to asbVal and put the real value in asbText. asbText is
					// later written straight into the DDT_ table.
					if(chrIndexType!='T' && chrIndexType!='t'){
						asbVal.append(intIndexId);
						asbVal.append(JTSConstant.Char255);
						asbVal.append(parser.getValueOf("IndexValue",intStartIndex,intEndIndex));
						asbVal.append(JTSConstant.Char252);
					}
					else{
						asbVal.append(intIndexId);
						asbVal.append(JTSConstant.Char255);
						asbVal.append(" ");
						asbVal.append(JTSConstant.Char252);
						asbText.append(intIndexId);
						asbText.append(JTSConstant.Char255);
						asbText.append(parser.getValueOf("IndexValue",intStartIndex,intEndIndex));
						asbText.append(JTSConstant.Char252);
					}
					strVal = asbVal.toString();
					if(intIndexId != -1) {
						// When the buffer reaches 255 characters, the first 255 go to the next
						// slot and the rest is carried over. For example, 300 characters fill slot
						// 26 and leave 45 in the buffer.
						if(strVal.length() >= 255) {
							try	{
								cstmt.setString(count,strVal.substring(0,255));
								count++;
								asbVal=new StringBuffer(255);
								asbVal.append(strVal.substring(255));
								strVal = null;
							}
							catch(StringIndexOutOfBoundsException sbe) {
								// If splitting fails, the buffer is emptied and the unsent text is
								// dropped.
								asbVal=new StringBuffer(255);
							}
						}
					}
				}
			}
			// Leftover buffered text takes the next free slot and the remaining slots up to 30 are
			// set to NULL. For example, after one chunk count is 27, the leftover goes to 27 and
			// slots 28 to 30 get NULL.
			if(count<31) {
				if(asbVal!=null && asbVal.length()>0) {
					cstmt.setString(count,asbVal.toString());
					count++;
				}
				while(count<31) {
					cstmt.setNull(count,Types.CHAR);
					count++;
				}
			}
			// strPasswordKey is set only when a new password was encoded above.
			if(strPasswordKey==null)
				cstmt.setNull(31,Types.CHAR);
			else
				cstmt.setString(31,strPasswordKey);

			String strUserType=parser.getValueOf("UserType");
			if(strUserType.equals(""))				
			{
				cstmt.setNull(32,Types.CHAR);
				cstmt.setNull(33,Types.INTEGER);
			}
			else
			{
				char UT_Option = strUserType.trim().toUpperCase().charAt(0);
				// The statement is recreated for the licence query and closed straight after, so
				// the finally block has nothing left to close.
				stmt.close();
				stmt = con.createStatement();	
				switch(UT_Option)
				{
				case 'U':
					rs=stmt.executeQuery("select License , Encr  from PDBCabinet");
					break;
				case 'F':
					rs=stmt.executeQuery("select MaxNoOfFixedUsers , EncrFixedUsers  from PDBLicense");
					break;
				case 'E':
					rs=stmt.executeQuery("select MaxNoOfExternalPortalUsers , EncrExternalPortalUsers  from PDBLicense");
					break;
				case 'S':
					rs=stmt.executeQuery("select MaxNoOfSUsers , EncrSUsers  from PDBLicense");
					break;
				case 'I':
					rs=stmt.executeQuery("select MaxNoOfInternalPortalUsers , EncrInternalPortalUsers  from PDBLicense");
					break;
				default:
					UT_Option = 'U';
					rs=stmt.executeQuery("select License , Encr  from PDBCabinet");
					break;
				}
				int shtLicense=0;
				int intCheckLic=0;
				String strEncr="";
				JTSEncryption Encryption=new JTSEncryption();
				if(rs.next())
				{
					shtLicense=rs.getInt(1);
					strEncr=rs.getString(2);
					rs.close();
				}
				if (stmt!= null) 
				{
					stmt.close();
					stmt=null;
				}
				// A limit of -1 is passed on as Short.MAX_VALUE (32767) and accepted without the
				// comparison.
				if(shtLicense==-1)
				{
					shtLicense=Short.MAX_VALUE;
					intCheckLic=1;
				}
				else
					intCheckLic=Encryption.compareLocaleString(0,shtLicense,strEncr.trim(),ServerProperty.getReference().getCharacterSet());
				if(intCheckLic==1)
				{
					cstmt.setShort(32,(short)shtLicense);
					cstmt.setString(33,String.valueOf(UT_Option));
				}
				else
				{
					throw new JTSException(-50177,JTSDBError.getMessage(-50177,con,userDBId));
				}
			}
			// The timeout is looked up per cabinet named in the request.
			int queryTimeOut = ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName"));
			cstmt.setQueryTimeout(queryTimeOut);
			cstmt.execute();
			tmpStr = new StringBuffer(500);
			tmpStr.append(generator.createOutputFile("NGOChangeUserProperty"));
			// The first result set holds the status. Later result sets hold either the
			// maker-checker action or the user, data definition and a final flag row.
			ResultSet rsTemp = cstmt.getResultSet();
			if(rsTemp !=null)
			{
				if (rsTemp.next())
				{
					status=rsTemp.getInt(1);
					tmpStr.append(generator.writeValueOf("Status",String.valueOf(status)));
				}
				if (status < 0)
				{
					tmpStr.append(generator.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
					// For -50137 the procedure also returns the offending field name in column 2.
					if(status == -50137)
					{
						fieldName = rsTemp.getString(2);
						tmpStr.append(generator.writeValueOf("FieldName", (rsTemp.wasNull())?"":fieldName.trim()));
					}
				}
				else if(cstmt.getMoreResults()) {
					rsTemp = cstmt.getResultSet();
					if(rsTemp.next()) {
						// This branch runs when maker-checker is not "N" and the target is another
						// user. Column 1 is then the action id. The request XML is stored with
						// encoded passwords in place of the plain ones for later approval.
						if(!strMakerCheckerEnabled.equalsIgnoreCase("N") && !strTmpUserIndex.equalsIgnoreCase(String.valueOf(actionUserIndex))) {
							int intActionId = rsTemp.getInt(1);
							tmpStr.append(generator.writeValueOf("ActionId",String.valueOf(intActionId)));
							String tmpkey = "<Password>";
							String tmpBuf = parser.toString();
							if(!strPassword.equals(""))
							{
								// The encoded bytes are spliced between the Password tags.
								tmpBuf = tmpBuf.substring(1, tmpBuf.indexOf("<Password>")+tmpkey.length()) + encodedImageData +tmpBuf.substring(tmpBuf.indexOf("</Password>"));
							}
							// A PasswordSaltOrKey element is inserted right after the closing
							// Password tag. The tag is found case-insensitively.
							if(strPasswordKey!=null)
								tmpBuf = tmpBuf.substring(0,tmpBuf.toUpperCase().indexOf("</PASSWORD>")+"</PASSWORD>".length()) + "<PasswordSaltOrKey>" + strPasswordKey + "</PasswordSaltOrKey>" + tmpBuf.substring(tmpBuf.toUpperCase().indexOf("</PASSWORD>")+"</PASSWORD>".length());
							tmpkey = "<OldPassword>";

							if(!strOldPassword.equals(JTSConstant.Char22) && !strOldPassword.equals(""))
							{
								// The old password is spliced in only when it was actually encoded
								// and is not empty.
								tmpBuf = tmpBuf.substring(1, tmpBuf.indexOf("<OldPassword>")+tmpkey.length()) + encodedOldPassword + tmpBuf.substring(tmpBuf.indexOf("</OldPassword>"));
							}
							try{
								ps = con.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
								// The stored XML starts at the first "<NGO", so anything before
								// the request root is dropped.
								ps.setString(1, tmpBuf.substring(tmpBuf.indexOf("<NGO")));
								ps.setInt(2, intActionId);
								
								ps.executeUpdate();
								ps.close();
							} 
							catch(Exception e){ throw e; }
						}
						else {
							// The user is written from the second result set by column position.
							// Column 8 is skipped and column 9 is the account.
							tmpStr.append("<User>\n");
							tmpStr.append(generator.writeValueOf("UserIndex",rsTemp.getString(1)));
							strTmpUserName=rsTemp.getString(2);
							tmpStr.append(generator.writeValueOf("Name",(rsTemp.wasNull())?null:strTmpUserName.trim()));
							strTmpPersonalName=rsTemp.getString(3);
							tmpStr.append(generator.writeValueOf("PersonalName",(rsTemp.wasNull())?null:strTmpPersonalName.trim()));
							strTmpFamilyName=rsTemp.getString(4);
							tmpStr.append(generator.writeValueOf("FamilyName",(rsTemp.wasNull())?null:strTmpFamilyName.trim()));
							String strTmpCreationDateTime=rsTemp.getString(5);
							tmpStr.append(generator.writeValueOf("CreationDateTime",(rsTemp.wasNull())?null:strTmpCreationDateTime.trim()));
							strTmpExpiryDateTime=rsTemp.getString(6);
							tmpStr.append(generator.writeValueOf("ExpiryDateTime",(rsTemp.wasNull())?null:strTmpExpiryDateTime.trim()));
							strTmpPrivileges=rsTemp.getString(7);
							tmpStr.append(generator.writeValueOf("Privileges",(rsTemp.wasNull())?null:strTmpPrivileges.trim()));
							tmpStr.append(generator.writeValueOf("Account",rsTemp.getString(9)));
							strTmpComment=rsTemp.getString(10);
							tmpStr.append(generator.writeValueOf("Comment",(rsTemp.wasNull())?null:strTmpComment.trim()));
							String strTmpDeletedDateTime=rsTemp.getString(11);
							tmpStr.append(generator.writeValueOf("DeletedDateTime",(rsTemp.wasNull())?null:strTmpDeletedDateTime.trim()));
							strLiveUser=rsTemp.getString(12);
							tmpStr.append(generator.writeValueOf("UserAlive",(rsTemp.wasNull())?null:strLiveUser.trim()));
							tmpStr.append(generator.writeValueOf("UserInbox",rsTemp.getString(13)));
							tmpStr.append(generator.writeValueOf("UserSentItem",rsTemp.getString(14)));
							tmpStr.append(generator.writeValueOf("UserTrash",rsTemp.getString(15)));
							strTmpMailID=rsTemp.getString(16);
							tmpStr.append(generator.writeValueOf("MailID",(rsTemp.wasNull())?null:strTmpMailID.trim()));
							strAccount=rsTemp.getString(17);
							// Column 17 is written as Fax and column 18 as NoteColor; strAccount
							// and strFaxNo are only reused as holders.
							tmpStr.append(generator.writeValueOf("Fax",(rsTemp.wasNull())?null:strAccount.trim()));
							strFaxNo=rsTemp.getString(18);
							tmpStr.append(generator.writeValueOf("NoteColor",(rsTemp.wasNull())?null:strFaxNo.trim()));
							String strTmpGroupIndex=rsTemp.getString(19);
							tmpStr.append(generator.writeValueOf("ParentGroupIndex",(rsTemp.wasNull())?null:strTmpGroupIndex.trim()));
							strSuperFlag=rsTemp.getString(20);
							if(!rsTemp.wasNull())
							{
								tmpStr.append(generator.writeValueOf("SuperiorFlag",""+strSuperFlag));
								// When the superior flag is "G", column 22 holds the group role
								// index and the later columns shift by one. UserType is therefore
								// read from 26 instead of 25.
								if(strSuperFlag.trim().equalsIgnoreCase("G"))
								{

									strSuperIndex=rsTemp.getString(21);
									tmpStr.append(generator.writeValueOf("SuperiorIndex",(rsTemp.wasNull())?null:strSuperIndex.trim()));
									String strGroupRoleIndex=rsTemp.getString(22);
									tmpStr.append(generator.writeValueOf("GroupRoleIndex",(rsTemp.wasNull())?null:strGroupRoleIndex.trim()));
									String strPasswordNeverExpire=rsTemp.getString(23);
									tmpStr.append(generator.writeValueOf("PasswordNeverExpire",(rsTemp.wasNull())?null:strPasswordNeverExpire.trim()));
									String strPasswordExpiryTime=rsTemp.getString(24);
									tmpStr.append(generator.writeValueOf("PasswordExpiryTime",(rsTemp.wasNull())?null:strPasswordExpiryTime.trim()));
									String strUserLockFlag=rsTemp.getString(25);
									tmpStr.append(generator.writeValueOf("UserLock",(rsTemp.wasNull())?null:strUserLockFlag.trim()));
									String strTmpUserType = rsTemp.getString(26);
									tmpStr.append(generator.writeValueOf("UserType",(rsTemp.wasNull())?null:strTmpUserType.trim()));
								}
								else
								{

									strSuperIndex=rsTemp.getString(21);
									tmpStr.append(generator.writeValueOf("SuperiorIndex",(rsTemp.wasNull())?null:strSuperIndex.trim()));
									String strPasswordNeverExpire=rsTemp.getString(22);
									tmpStr.append(generator.writeValueOf("PasswordNeverExpire",(rsTemp.wasNull())?null:strPasswordNeverExpire.trim()));
									String strPasswordExpiryTime=rsTemp.getString(23);
									tmpStr.append(generator.writeValueOf("PasswordExpiryTime",(rsTemp.wasNull())?null:strPasswordExpiryTime.trim()));
									String strUserLockFlag=rsTemp.getString(24);
									tmpStr.append(generator.writeValueOf("UserLock",(rsTemp.wasNull())?null:strUserLockFlag.trim()));
									String strTmpUserType = rsTemp.getString(25);
									tmpStr.append(generator.writeValueOf("UserType",(rsTemp.wasNull())?null:strTmpUserType.trim()));
								}
							}
							else
							{
								String strPasswordNeverExpire=rsTemp.getString(22);
								tmpStr.append(generator.writeValueOf("PasswordNeverExpire",(rsTemp.wasNull())?null:strPasswordNeverExpire.trim()));
								String strPasswordExpiryTime=rsTemp.getString(23);
								tmpStr.append(generator.writeValueOf("PasswordExpiryTime",(rsTemp.wasNull())?null:strPasswordExpiryTime.trim()));
								String strUserLockFlag=rsTemp.getString(24);
								tmpStr.append(generator.writeValueOf("UserLock",(rsTemp.wasNull())?null:strUserLockFlag.trim()));
								String strTmpUserType = rsTemp.getString(25);
								tmpStr.append(generator.writeValueOf("UserType",(rsTemp.wasNull())?null:strTmpUserType.trim()));
							}
							tmpStr.append("</User>\n");

							// The first row supplies DataDefIndex and name; every row, including
							// the first, becomes a Field.
							if(cstmt.getMoreResults())
							{
								boolean tagCreated=false;
								rsTemp = cstmt.getResultSet();
								tmpStr.append("\n<DataDefinition>\n");
								while(rsTemp.next())
								{
									if(!tagCreated)
									{
										dataDefIndex=rsTemp.getInt(1);
										tmpStr.append(generator.writeValueOf("DataDefIndex",String.valueOf(dataDefIndex)));
										tmpStr.append(generator.writeValueOf("DataDefName",rsTemp.getString(2)));
										tmpStr.append("\n<Fields>\n");
										tagCreated=true;
									}
									tmpStr.append("<Field>\n");
									tmpStr.append(generator.writeValueOf("IndexId",String.valueOf(rsTemp.getInt(3))));
									String strText=rsTemp.getString(4);
									tmpStr.append(generator.writeValueOf("IndexName",(rsTemp.wasNull())?"":strText.trim()));
									tmpStr.append(generator.writeValueOf("IndexType",rsTemp.getString(5)));
									tmpStr.append(generator.writeValueOf("IndexLength",String.valueOf(rsTemp.getInt(6))));
									tmpStr.append(generator.writeValueOf("IndexAttribute",String.valueOf(rsTemp.getInt(7))));
									strText=rsTemp.getString(8);
									tmpStr.append(generator.writeValueOf("IndexValue",(rsTemp.wasNull())?"":strText.trim()));
									tmpStr.append("</Field>\n");
								}
								// The Fields wrapper is closed only if at least one row opened it.
								if(tagCreated)
									tmpStr.append("</Fields>\n");
								tmpStr.append("</DataDefinition>\n");
							}
							boolean result = false;
							// The text-index update below runs only if a fourth result set exists
							// and has at least one row.
							if(cstmt.getMoreResults())
							{
								if(cstmt.getResultSet().next())
								{
									result = true;
								}
							}
							// Setting cstmt to null stops the finally block from closing it again.
							cstmt.close();
							cstmt = null;
							int valTxtLen=0;
							if(asbText!=null)
								valTxtLen=asbText.length();
							// The text values are written only when some were collected, the
							// status is 0 and a data definition was returned. For example,
							// dataDefIndex 5 and IndexId 12 give "UPDATE DDT_5 SET FIELD_12 = ?".
							if(valTxtLen>0 && status==0 && dataDefIndex!=0 && result)
							{
								String tname=null,fname=null,fvalue="";
								String strSQLUpdateQuery = null;						
								sToken=new StringTokenizer(asbText.toString(),JTSConstant.Char252);
								tname="DDT_"+dataDefIndex;
								while(sToken.hasMoreTokens())
								{
									fname=sToken.nextToken();
									StringTokenizer vToken=new StringTokenizer(fname,JTSConstant.Char255);
									if(vToken.hasMoreTokens())
										fname="FIELD_"+vToken.nextToken();
									if(vToken.hasMoreTokens())
										fvalue=vToken.nextToken();
									strSQLUpdateQuery = "UPDATE "+tname+" SET "+fname+" = ? "+"WHERE foldDocFlag = 'U' "+" AND foldDocIndex = ?";
									ps = con.prepareStatement(strSQLUpdateQuery);
									// An empty value or JTSConstant.Char22 clears the column. Any
									// other value is streamed as characters with its length.
									if(fvalue.equals("") || fvalue.equals(JTSConstant.Char22))
										ps.setNull(1, Types.LONGVARCHAR);
									else {
										bais = new ByteArrayInputStream(fvalue.getBytes());
										strReader = new StringReader(fvalue);
										ps.setCharacterStream(1,strReader, fvalue.length());
									}
									// The row is keyed by the request UserIndex together with
									// foldDocFlag 'U'.
									ps.setInt(2, Integer.parseInt(strTmpUserIndex));
									ps.executeUpdate();
									ps.close();
								}
							}
						}
					}
				}
			}
			// The output is closed only on the success path; errors skip it and are thrown from
			// finally.
			tmpStr.append(generator.closeOutputFile("NGOChangeUserProperty"));
		} catch(JTSException jtsExcep)	{
			// The code and message of a JTSException are kept unchanged for the rethrow.
			exception=jtsExcep.getErrorCode();
			exceptionMsg=jtsExcep.getMessage();
		}
		catch(SQLException sqlException) {
			DatabaseTransactionServer.errorlog.debug("",sqlException);
			// Every SQL error becomes -1003. With a driver code of 0, a message is set only for
			// SQLState 08S01; otherwise it stays null.
			exception=-1003;
			if(sqlException.getErrorCode() == 0)	{	
				if(sqlException.getSQLState().equalsIgnoreCase("08S01"))	{
					exceptionMsg = new JTSSQLError(sqlException.getSQLState()).getMessage() + "(SQL State : " + sqlException.getSQLState()+")";					
				}
			}
			else {
				exceptionMsg=sqlException.getMessage();
			}
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			// Non-numeric request values such as UserIndex, Account or IndexId end up here.
			exception=-1012;
		}
		catch(NullPointerException nullException)
		{
			DatabaseTransactionServer.errorlog.debug("",nullException);
			exception=-1001;
		}
		catch(Exception exp)
		{
			DatabaseTransactionServer.errorlog.debug("",exp);
			exception=-1000;
			exceptionMsg=exp.toString();
		}
		catch(Error error)
		{
			DatabaseTransactionServer.errorlog.debug("",error);
			exception=-1000;
			exceptionMsg=error.toString();
		}
		finally{
			// All three statements are closed and any failure while closing is ignored.
			try{
				if(cstmt!=null)
					cstmt.close();
				if(ps!=null)
				{
					ps.close();
					ps = null;
				}
				if(stmt!=null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch(Exception exp){}
			// Throwing here replaces the return, so callers get either the full XML or a
			// JTSException carrying the recorded code.
			if(exception!=0)
				throw new JTSException(exception,exceptionMsg);
			return tmpStr.toString();
		}
	}

}
