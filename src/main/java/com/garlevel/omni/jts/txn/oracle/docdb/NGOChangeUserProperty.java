/*
 * Applies a change-user-properties request to the database and returns an XML reply. It reads the
 * caller's index, then the password and licence settings. Any new password is checked against the
 * user's names, a strength rule and, when users change their own password, their archived salts,
 * and is then hashed. All inputs, including the packed data-definition fields, are bound to one
 * PRTChangeUserProperty call. The reply is built from the procedure's cursors, or the request is
 * stored for maker-checker approval. Text (T) fields are written in a separate step after the
 * call.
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
import java.util.StringTokenizer;

/**
 * Has no fields, so each execute call keeps all of its state in locals and in the given
 * connection.
 */
public class NGOChangeUserProperty extends NGOServerInterface
{
	
	
	/**
	 * Builds the reply in sbOut only on the normal path; every failure is turned into a
	 * JTSException with a code, thrown from the finally block after the statements are closed.
	 */
	public String execute(Connection con, XMLParser objInputParser, XMLGenerator objXmlGen) throws JTSException
	{
		
		// Reused for PRTCheckUser and then for PRTChangeUserProperty; the finally block closes
		// whichever one it holds.
		CallableStatement objCallStmt = null;
		Statement stmt1 = null;
		int iErrCode = 0;
		String strErrMessage = null;
		// These defaults stay in force when PDBUserConfig has no row or its query fails, giving a
		// minimum length of 8 and no required special characters.
		int minPaswdLen = 8,noOfSpecialChar = 0;
		StringBuffer sbOut = null;
		ResultSet rsConfigDetails = null;
		String encodedPassword = "";
		String encodedOldPassword = "";
		// Filled only when a new password is given, because PDBUser is read only in that branch;
		// otherwise the old password is hashed with a null salt.
		String oldSaltOrKey = null;
		JTSSecurity objPasswordEncoder;
		String archivePwd=null;
		String passwordSaltOrKey = null;
		
		try 
		{
			int iUserIndex=0;
			// A non-numeric UserDBId throws NumberFormatException here, which the outer catch maps
			// to -1012.
			iUserIndex = Integer.parseInt(objInputParser.getValueOf("UserDBId"));
			// PRTCheckUser returns the index of the logged-in user
			objCallStmt = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			objCallStmt.setInt(1, iUserIndex); //UserDBId
			objCallStmt.setString(2, DatabaseTransactionServer.hostName);
			objCallStmt.registerOutParameter(3, java. sql. Types.INTEGER);
			objCallStmt.registerOutParameter(4, java. sql. Types.INTEGER);
			objCallStmt.registerOutParameter(5, java. sql. Types.INTEGER);
			objCallStmt.execute();
			// Compared later with the UserIndex input to tell whether users are changing their own
			// record, which decides the archive check and the maker-checker path.
			int userIndex=objCallStmt.getInt(3);
			if (objCallStmt != null)
			{
				objCallStmt.close();
				objCallStmt = null;
			}
			// Has 34 parameters: 6 and 17 (new and old password hashes) are bound only after
			// hashing, and 22, 23, 27, 28 and 29 are outputs.
			objCallStmt = con.prepareCall("{call PRTChangeUserProperty(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			objCallStmt.setInt(1,iUserIndex); //UserDBId
			objCallStmt.setString(2, DatabaseTransactionServer.hostName);
			
			// Each empty input element is bound as SQL NULL, and the same pattern repeats for
			// every optional field below.
			String strCreationDateTime = objInputParser.getValueOf("CreationDateTime");
            if(strCreationDateTime.equals("")){
				objCallStmt.setNull(3,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(3,strCreationDateTime);
			}
			
			String strUserIndex = objInputParser.getValueOf("UserIndex");
			if(strUserIndex.equals("")){
				objCallStmt.setNull(4,java.sql.Types.INTEGER); 
			}
			else{
				objCallStmt.setInt(4,Integer.parseInt(strUserIndex)); 
			}
			
			String strName = objInputParser.getValueOf("Name");
            if(strName.equals("")){
				objCallStmt.setNull(5,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(5,strName);
			}
			// Not bound yet: the hash needs the algorithm and case-sensitivity settings read from
			// PDBLicense just below.
			String strPassword = objInputParser.getValueOf("Password");
			
			String strPersonalName = objInputParser.getValueOf("PersonalName");
            if(strPersonalName.equals("")){
				objCallStmt.setNull(7,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(7,strPersonalName);
			}
			
			String strFamilyName = objInputParser.getValueOf("FamilyName");
            if(strFamilyName.equals("")){
				objCallStmt.setNull(8,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(8,strFamilyName);
			}
			stmt1 = con.createStatement();
			String strQuery1 = "";
			String strPsdSensitivity = "Y", sPasswordAlgorithm = null;
			String strIsMakerCheckerEnabled = "N";
			strQuery1 = "select PwdSensitivity, IsMakerCheckerEnabled, PasswordAlgorithm from PDBLicense";
			try
			{
				rsConfigDetails = stmt1.executeQuery(strQuery1);
	
				if (rsConfigDetails.next())
				{
					// A NULL sensitivity keeps "Y", so that the maker-checker flag after it is still read
					if (rsConfigDetails.getString(1) != null)
						strPsdSensitivity = rsConfigDetails.getString(1).trim();
					// A NULL maker-checker column throws on trim, and the catch below then keeps
					// "N" and leaves the algorithm null.
					strIsMakerCheckerEnabled = rsConfigDetails.getString(2).trim();
					
					sPasswordAlgorithm = rsConfigDetails.getString(3).trim();
					rsConfigDetails.close();
					
				}
			}
			catch (Exception ex)
			{
				// Failures reading the licence row are swallowed, so the defaults set above are
				// used.
				if (rsConfigDetails != null) rsConfigDetails.close();
			}			
			strQuery1 = "SELECT Passwordlen FROM PDBUserConfig";
			try
			{
				rsConfigDetails = stmt1.executeQuery(strQuery1);
	
				if (rsConfigDetails.next())
				{
					minPaswdLen = rsConfigDetails.getInt(1);
					rsConfigDetails.close();
				}
			}
			catch (Exception ex)
			{
				rsConfigDetails.close();
			}

			strQuery1 = "SELECT MinSpecialCharCount, AutoPassword FROM PDBUserConfig";
			char autoPwsd = 'N';
			try
			{
				rsConfigDetails = stmt1.executeQuery(strQuery1);
	
				if (rsConfigDetails.next())
				{
				
					noOfSpecialChar = rsConfigDetails.getInt(1);
					// A NULL or empty AutoPassword makes this throw, and the catch keeps 'N'.
					autoPwsd = ((rsConfigDetails.getString(2)).toString().charAt(0));
					rsConfigDetails.close();
				}
			}
			catch (Exception ex)
			{
				rsConfigDetails.close();
			}
			// A supplied password is replaced by a generated one only when auto-password is on.
			// For example, a minimum of 8 and 2 special characters give a length of 8 + 5 + 2 =
			// 15.
			if (!strPassword.equals("") && autoPwsd == 'Y') 
			{
				strPassword = CheckPasswdStr.generatePassword(minPaswdLen + 5 + noOfSpecialChar, 1, 1, 1, noOfSpecialChar, 'N');				
			}			
			byte[] imgPass = null;

			// All validation and hashing happen only when a new password was supplied; otherwise
			// imgPass stays null and parameter 6 is bound as NULL.
			if(strPassword.equals("") == false)
            {
			    String strUName = null;
			    String strPersonalName_ = null;
			    String strFamilyName_ = null;
                // Reads the stored names and current salt of the target user (the UserIndex
                // input), not the caller.
                strQuery1 = "Select UserName, PersonalName, FamilyName, PasswordSaltOrKey from PDBUser where UserIndex = " + strUserIndex;
                ResultSet rs1 = stmt1.executeQuery(strQuery1);
	            if(rs1.next())
	            {
	            	strUName = rs1.getString(1);
				strUName = strUName != null ? strUName.trim():null;
	            	strPersonalName_ = rs1.getString(2);
				strPersonalName_ = strPersonalName_ != null ? strPersonalName_.trim():null;
	            	strFamilyName_ = rs1.getString(3);
				strFamilyName_ = strFamilyName_ != null ? strFamilyName_.trim():null;
				// Kept to hash OldPassword below, so that it can be compared with the stored hash.
				oldSaltOrKey = rs1.getString(4);
				rs1.close();
	            }
	            // equalsIgnoreCase(null) is false, so a missing stored name never rejects the
	            // password.
	            if(strPassword.equalsIgnoreCase(strUName) ||
	            		strPassword.equalsIgnoreCase(strPersonalName_) ||
						strPassword.equalsIgnoreCase(strFamilyName_))
	            	throw new JTSException(-50214, JTSDBError.getMessage(-50214, con, iUserIndex));
	            
		        	// Also rejects a password equal to a name sent in this same request, which may
		        	// differ from the stored one.
		        	if (strPassword.equalsIgnoreCase(strName) || strPassword.equalsIgnoreCase(strPersonalName) || strPassword.equalsIgnoreCase(strFamilyName)) 
	                {
	            		throw new JTSException(-50214, JTSDBError.getMessage(-50214, con, iUserIndex));
	                }

				// Zero means the password passes; any other value is itself the error code thrown.
				int iStrength = new CheckPasswdStr(strPassword).checkPasswordStrength(minPaswdLen, noOfSpecialChar);
				if (iStrength != 0)
				{
					throw new JTSException(iStrength, JTSDBError.getMessage(iStrength, con, iUserIndex));
				}

				// A user changing his own password may not reuse an archived one
	            if(strUserIndex.equalsIgnoreCase(String.valueOf(userIndex)))
	            {
  					archivePwd = null;
  					// If several rows exist, the loop leaves the last row's history in archivePwd.
  					ResultSet rsPwdArchiving = stmt1.executeQuery("SELECT PasswordSaltOrKeyHistory FROM UserSecurity WHERE UserIndex = " + userIndex);
  					
  					if(rsPwdArchiving != null){
  						while(rsPwdArchiving.next())
  							archivePwd = rsPwdArchiving.getString(1);   					
  						rsPwdArchiving.close();
  					}
  					
  					if(archivePwd != null){
  						int iStart = 0;
  						// Archived salts are separated by character 21
  						while(true){
  							int iLen = archivePwd.indexOf(21,iStart); 
  							if(iLen == -1){
  								break;
  							}
  							String oldSalt = archivePwd.substring(iStart,iLen);
  							iStart = iLen + 1;
  							objPasswordEncoder = new JTSSecurity();
  							// Hashing the new password with each archived salt gives a value
  							// VerifyPassword can compare with the matching archived hash.
  							imgPass = objPasswordEncoder.encode(strPassword, sPasswordAlgorithm, oldSalt, strPsdSensitivity,ServerProperty.getReference().getCharacterSet());
  							CallableStatement stmt12 = null;
  							try 
  							{
							
  								stmt12 = con.prepareCall("{call VerifyPassword(?,?,?,?,?)}");
  								stmt12.setInt(1, userIndex);				
  								stmt12.setBytes(2,imgPass);
  								stmt12.setString(3,"H");
  								stmt12.registerOutParameter(4, java. sql. Types.INTEGER);
  								stmt12.registerOutParameter(5, java. sql. Types.VARCHAR);
					
  								stmt12.execute();
  								int iStatus = stmt12.getInt(4);
								
  								// Status 0 with "Y" in output 5 is turned into -50209; any other
  								// nonzero status from the procedure also aborts the request.
  								if(iStatus == 0 && stmt12.getString(5).trim().equalsIgnoreCase("Y")) iStatus = -50209;
								
  								if(iStatus != 0){
  									throw new JTSException(iStatus,JTSDBError.getMessage(iStatus, con, iUserIndex));
  								}
  							} finally 
  							{
  								// Closed on each pass, including when the check throws.
  								if (stmt12 != null) stmt12.close();				
  							}
  						}
  					}
  				}
  							
  				objPasswordEncoder = new JTSSecurity();
  				// No salt is passed here, so the salt or key the encoder used is read back and
  				// later sent as parameter 32 and placed in the maker-checker XML.
  				imgPass	= objPasswordEncoder.encode(strPassword.trim(), sPasswordAlgorithm, null, strPsdSensitivity,ServerProperty.getReference().getCharacterSet());
  				passwordSaltOrKey = objPasswordEncoder.getPasswordSaltOrKey();
	        }	        

			// The text form of the hash is built only when the flag is exactly "Y", and is used
			// only when the request is stored for approval.
			if (strIsMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{
				if(!strPassword.equals("")){
					encodedPassword = EncodeImage.encodeImageData(imgPass).toString();
				}
			}
            if(strPassword.equals("")){
				objCallStmt.setNull(6,java.sql.Types.VARBINARY);
			}
			else{
				objCallStmt.setBytes(6,imgPass);
			}
			
			// Only this field is trimmed before the empty test, so an expiry of just spaces is
			// sent as NULL.
			String strExpiryDateTime = (objInputParser.getValueOf("ExpiryDateTime")).trim();
			
			if(strExpiryDateTime.equals("")){
				objCallStmt.setNull(9,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(9,strExpiryDateTime);
			}
			
			String strPrivileges = objInputParser.getValueOf("Privileges");
            if(strPrivileges.equals("")){
				objCallStmt.setNull(10,java.sql.Types.CHAR); 
			}
			else{
				objCallStmt.setString(10,strPrivileges);
			}
			
			String strAccount = objInputParser.getValueOf("Account");
            if(strAccount.equals("")){
				objCallStmt.setNull(11,java.sql.Types.INTEGER);
			}
			else{
				objCallStmt.setInt(11,Integer.parseInt(strAccount));
			}
			
			String strUserAlive = objInputParser.getValueOf("UserAlive");
            if(strUserAlive.equals("")){
				objCallStmt.setNull(12,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(12,strUserAlive.trim());
			}
			
			String strComment = objInputParser.getValueOf("Comment");
            if(strComment.equals("")){
				objCallStmt.setNull(13,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(13,strComment);
			}
			
			String strMailID = objInputParser.getValueOf("MailId");
            if(strMailID.equals("")){
				objCallStmt.setNull(14,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(14,strMailID);
			}
			
			String strFax = objInputParser.getValueOf("Fax");
            if(strFax.equals("")){
				objCallStmt.setNull(15,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(15,strFax);
			}
			
			String strNoteColor = objInputParser.getValueOf("NoteColor");
            if(strNoteColor.equals("")){
				objCallStmt.setNull(16,java.sql.Types.INTEGER);
			}
			else{
				objCallStmt.setInt(16,Integer.parseInt(strNoteColor));
			}
			
			// Hashed only when the value differs from JTSConstant.Char22, using the target user's
			// stored salt read above.
			String strOldPassword = objInputParser.getValueOf("OldPassword");
            
            String tempPwd = strOldPassword;

            imgPass	= null;
			
			if(strOldPassword.equals(JTSConstant.Char22) == false)
            {
		        objPasswordEncoder= new JTSSecurity();
		        imgPass	= objPasswordEncoder.encode(tempPwd.trim(), sPasswordAlgorithm, oldSaltOrKey, strPsdSensitivity,ServerProperty.getReference().getCharacterSet());
            }
            
            if (strIsMakerCheckerEnabled.equalsIgnoreCase("Y") && tempPwd.equals(JTSConstant.Char22)==false && tempPwd.equals("") == false)
				{
                    encodedOldPassword = EncodeImage.encodeImageData(imgPass).toString();
				}

			// An empty old password is sent as NULL; a Char22 value reaches setBytes with a null
			// imgPass.
			if(strOldPassword.equals(""))
			{
				objCallStmt.setNull(17,java.sql.Types.VARBINARY);
			}
			else{
				objCallStmt.setBytes(17,imgPass);
			}
			
			String strSuperior = objInputParser.getValueOf("SuperiorIndex");
            if(strSuperior.equals("")){
				objCallStmt.setNull(18,java.sql.Types.INTEGER);
			}
			else{
				objCallStmt.setInt(18,Integer.parseInt(strSuperior));
			}
			
			String strSuperiorFlag = objInputParser.getValueOf("SuperiorFlag");
            if(strSuperiorFlag.equals("")){
				objCallStmt.setNull(19,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(19,strSuperiorFlag);
			}
			
			String strParentGroupIndex = objInputParser.getValueOf("ParentGroupIndex");
            if(strParentGroupIndex.equals("")){
				objCallStmt.setNull(20,java.sql.Types.INTEGER);
			}

			else{
				objCallStmt.setInt(20,Integer.parseInt(strParentGroupIndex));
			}
			
			String strDeletePrevMember = objInputParser.getValueOf("DeletePrevMembership");
            if(strDeletePrevMember.equals("")){
				objCallStmt.setNull(21,java.sql.Types.CHAR);
			}
			else{
				String trimStr=strDeletePrevMember.trim(); 
				objCallStmt.setString(21,trimStr);
			}
			
			objCallStmt.registerOutParameter(22,java.sql.Types.INTEGER);
			objCallStmt.registerOutParameter(23,oracle.jdbc.OracleTypes.CURSOR);	
			
			String strUserLock = objInputParser.getValueOf("UserLock");
            if(strUserLock.equals(""))
            {
				objCallStmt.setNull(24,java.sql.Types.CHAR);
			}
			else
			{
				objCallStmt.setString(24,strUserLock);
			}
			
			String strPwdNeverExpire = objInputParser.getValueOf("PasswordNeverExpire");
            if(strPwdNeverExpire.equals("")){
				objCallStmt.setNull(25,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(25,strPwdNeverExpire);
			}
			
			String strPwdExpiryTime = objInputParser.getValueOf("PasswordExpiryTime");
            if(strPwdExpiryTime.equals("")){
				objCallStmt.setNull(26,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(26,strPwdExpiryTime);
			}

			objCallStmt.registerOutParameter(27,oracle.jdbc.OracleTypes.CURSOR);
			
			objCallStmt.registerOutParameter(28,java.sql.Types.CHAR);
			objCallStmt.registerOutParameter(29,java.sql.Types.VARCHAR);
			
			int iOff=0,iCount=0,lno1,lno2;
            // lno1 and lno2 mark the DataDefinition element, and the Field elements are counted
            // within it.
            lno1 = objInputParser.getStartIndex("DataDefinition",0,0);
			lno2 = objInputParser.getEndIndex("DataDefinition",0,0);
			iCount = objInputParser.getNoOfFields("Field",lno1,lno2); 

			// The real values of the type T fields, as IndexId Char255 IndexValue Char255. They are written to the
			// user's row of the data definition table after the call when out parameter 28 comes back "Y".
			StringBuffer sbTranslatable = new StringBuffer(100);
			if(iCount > 0)
			{
			    objCallStmt.setInt(30,iCount);
				iOff=0;
				sbOut = new StringBuffer(100);

				// Each field is written as IndexId Char255 IndexValue Char252; an IndexId of -1 ends the list
				while((iCount--)>0)
				{
					String strValues="";
					int l2 = objInputParser.getStartIndex("Field",lno1,lno2);
					int l1 = objInputParser.getEndIndex("Field",l2,lno2);  
					strValues = objInputParser.getValueOf("IndexId",l2,l1);
					if(!strValues.equals("-1"))
					{
						sbOut.append(strValues);		
	                    sbOut.append(JTSConstant.Char255);

						// Text-type values are not sent to the procedure. A blank goes in their
						// place and the real value is saved. For example, field 5 "abc" (not T)
						// and field 7 "xyz" (T) give sbOut 5 Char255 abc Char252 7 Char255 blank
						// Char252 and sbTranslatable 7 Char255 xyz Char255.
						if(objInputParser.getValueOf("IndexType", l2, l1).equalsIgnoreCase("T")){
							sbTranslatable.append(strValues);
							sbTranslatable.append(JTSConstant.Char255);
							sbTranslatable.append(objInputParser.getValueOf("IndexValue", l2, l1));
							sbTranslatable.append(JTSConstant.Char255);
							
							sbOut.append(" ");
							sbOut.append(JTSConstant.Char252);
						}
						else{
							sbOut.append(objInputParser.getValueOf("IndexValue", l2, l1));
							sbOut.append(JTSConstant.Char252);
						}
						lno1 = l1;
					}
					else
					{
						// The -1 marker ends the packed list with Char22; parameter 30 still holds
						// the count found in the XML.
						sbOut.append(JTSConstant.Char22);
						break;
        		    }
				}

				// The packed text goes in as a character stream whose length is the string length.
				objCallStmt.setCharacterStream(31,new StringReader(sbOut.toString()),sbOut.toString().length());
			}
			else
			{
				objCallStmt.setNull(30,java.sql.Types.INTEGER);
				objCallStmt.setNull(31,java.sql.Types.CHAR);
			}
			
			if(passwordSaltOrKey == null){
				objCallStmt.setNull(32,java.sql.Types.CHAR);
			}
			else{
				objCallStmt.setString(32,passwordSaltOrKey);
			}
			
				String usertype=objInputParser.getValueOf("UserType");
				if(usertype.equals(""))
				{
					objCallStmt.setNull(33,java.sql.Types.CHAR);
					objCallStmt.setNull(34,java.sql.Types.INTEGER);

				}
				else
				{
					usertype=usertype.trim();
					usertype = usertype.toUpperCase();
					// Only the first character of the trimmed, upper-cased type is used, so
					// "internal" selects 'I'.
					char cCheck=usertype.charAt(0);
					String CabEncryptStr="";
					int userMD=0;
					Statement stmt121=con.createStatement();
					ResultSet rs121=null;
					// Licence limit for the user type; unknown types are treated as 'U'
					switch(cCheck){
					case 'U':
						rs121=stmt121.executeQuery("select License , Encr  from PDBCabinet");
						break;
					case 'I':
						rs121=stmt121.executeQuery("select MaxNoOfInternalPortalUsers , EncrInternalPortalUsers  from PDBLicense");
						break;	
					case 'E':
						rs121=stmt121.executeQuery("select MaxNoOfExternalPortalUsers , EncrExternalPortalUsers  from PDBLicense");
						break;
					case 'F':
						rs121=stmt121.executeQuery("select MaxNoOfFixedUsers , EncrFixedUsers  from PDBLicense");
						break;	
					case 'S':
						rs121=stmt121.executeQuery("select MaxNoOfSUsers , EncrSUsers  from PDBLicense");
						break;
					default:
						cCheck='U';
						rs121=stmt121.executeQuery("select License , Encr  from PDBCabinet");
						break;
					}
					// userCount stays 0 and is passed to compareLocaleString with the licence
					// limit and its encrypted form; only a result of 1 lets the request go on.
					int userCount = 0;
					int  bCompare = 0;
					JTSEncryption encr=new JTSEncryption();
					if(rs121.next())
					{
						userMD=rs121.getInt(1);
						CabEncryptStr=rs121.getString(2);
						rs121.close();
					}
					if(stmt121 != null)
					{
						stmt121.close();
						stmt121 = null;
					}
					if(userMD == -1){
						userMD = Short.MAX_VALUE;
						bCompare = 1;
					}else{
						bCompare = encr.compareLocaleString(userCount,userMD,CabEncryptStr.trim(),ServerProperty.getReference().getCharacterSet() );
					}
					if(bCompare != 1)
					{
						throw new JTSException(-50177, JTSDBError.getMessage(-50177, con, iUserIndex));
					}
					else
					{
						objCallStmt.setShort(33, (short)userMD);
						objCallStmt.setString(34, String.valueOf(cCheck));
					}
				}
			
			// The timeout is looked up per cabinet, using the CabinetName input.
			objCallStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objInputParser.getValueOf("CabinetName")));
			objCallStmt.execute();

			sbOut = new StringBuffer(500);
			sbOut.append(objXmlGen.createOutputFile("NGOChangeUserProperty"));
			
			// A negative status still yields a normal reply carrying Status and Error; no
			// exception is raised for it.
			int iOpStatus = objCallStmt.getInt(22);
			sbOut.append(objXmlGen.writeValueOf("Status",String.valueOf(iOpStatus)));


			if(iOpStatus < 0)
			{
				// For -50137 the procedure also names the field concerned in output 29.
				if(iOpStatus==-50137){
					sbOut.append(objXmlGen.writeValueOf("Error",JTSDBError.getMessage(iOpStatus, con, iUserIndex)));
					sbOut.append(objXmlGen.writeValueOf("FieldName", objCallStmt.getString(29)));

				}
				else{
					sbOut.append(objXmlGen.writeValueOf("Error",JTSDBError.getMessage(iOpStatus, con, iUserIndex)));

				}
			}
			else
			{
				// Maker-checker: store the request with the passwords replaced by their encoded form
	            if(!strIsMakerCheckerEnabled.equalsIgnoreCase("N") && !strUserIndex.equalsIgnoreCase(String.valueOf(userIndex))){
	            
				rsConfigDetails = (ResultSet)objCallStmt.getObject(23);

				int iActionId = -1;
				// ActionId stays -1 when the cursor is empty, and the later update then targets
				// ActionId -1.
				if (rsConfigDetails != null && rsConfigDetails.next())
				{
					iActionId = rsConfigDetails.getInt(1);
					sbOut.append(objXmlGen.writeValueOf("ActionId",String.valueOf(iActionId)));
					rsConfigDetails.close();				
					rsConfigDetails = null;
				}
				
				String strPasswordTagName ="<PASSWORD>";
				String strOldPasswordTagName ="<OLDPASSWORD>";
				int iNameIndex = 0;
				// Tags are found on an upper-cased copy, so <Password> and <PASSWORD> are both
				// matched, and the positions are then applied to the original text.
				String strCabInput = objInputParser.toString();
				
				if(!strPassword.equals(""))
				{
					iNameIndex = strCabInput.toUpperCase().indexOf("</NAME>");
					if(strCabInput.toUpperCase().indexOf("<PASSWORD>") >= 0)
					{
                         // Replaces the text between <PASSWORD> and </PASSWORD> with the encoded
                         // hash, so the stored XML holds no plain password.
                         strCabInput = strCabInput.substring(0, strCabInput.toUpperCase().indexOf("<PASSWORD>")+strPasswordTagName.length())+encodedPassword+strCabInput.substring(strCabInput.toUpperCase().indexOf("</PASSWORD>"));
					}
                     else
					{
                         // With no Password element in the request, one holding the encoded hash
                         // is inserted right after </NAME>.
                         strCabInput = strCabInput.substring(0, iNameIndex+"</NAME>".length())+"<Password>"+encodedPassword+"</Password>"+strCabInput.substring(iNameIndex+"</NAME>".length());
					}
					 if(passwordSaltOrKey != null){
		                // Inserted after the Password element, which exists by now because of
		                // either branch above.
		                strCabInput = strCabInput.substring(0, strCabInput.toUpperCase().indexOf("</PASSWORD>")+"</PASSWORD>".length())+"<PasswordSaltOrKey>"+passwordSaltOrKey+"</PasswordSaltOrKey>"+strCabInput.substring(strCabInput.toUpperCase().indexOf("</PASSWORD>")+"</PASSWORD>".length());
			   		 }
					
				}
				
				if(tempPwd.equals(JTSConstant.Char22) == false)
				{
					if(tempPwd.equals("") == false)
					{
					    // The old password is replaced the same way, only when a real, non-empty
					    // value was sent.
					    strCabInput = strCabInput.substring(0, strCabInput.toUpperCase().indexOf("<OLDPASSWORD>")+strOldPasswordTagName.length())+encodedOldPassword+strCabInput.substring(strCabInput.toUpperCase().indexOf("</OLDPASSWORD>"));
					}
				}

				PreparedStatement pstmt = con.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
				// Only the text from "<NGO" onward is stored.
				pstmt.setString(1,(strCabInput.substring(strCabInput.indexOf("<NGO"))));
				pstmt.setInt(2,iActionId);
			    pstmt.executeUpdate();
			    pstmt.close();
			}
			else{
				// Direct path: cursor 23 holds the updated user's row, and its columns are written
				// out in a fixed order.
				rsConfigDetails = (ResultSet)objCallStmt.getObject(23);
				String strFieldValue="";

				if(rsConfigDetails.next())
				{
					sbOut.append("<User>\n");
					sbOut.append(objXmlGen.writeValueOf("UserIndex",rsConfigDetails.getString(1)));
					
					strFieldValue=rsConfigDetails.getString(2);
					sbOut.append(objXmlGen.writeValueOf("Name", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
				
					strFieldValue=rsConfigDetails.getString(3);
					sbOut.append(objXmlGen.writeValueOf("PersonalName", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					
					strFieldValue=rsConfigDetails.getString(4);
					sbOut.append(objXmlGen.writeValueOf("FamilyName", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					
					strFieldValue=rsConfigDetails.getString(5);
					sbOut.append(objXmlGen.writeValueOf("CreationDateTime", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					
					strFieldValue=rsConfigDetails.getString(6);
					sbOut.append(objXmlGen.writeValueOf("ExpiryDateTime", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					
					strFieldValue=rsConfigDetails.getString(7);
					sbOut.append(objXmlGen.writeValueOf("Privileges", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					
					// Column 8 is never read, and Account is written without a trim or null check.
					sbOut.append(objXmlGen.writeValueOf("Account",rsConfigDetails.getString(9)));
					
					strFieldValue=rsConfigDetails.getString(10);
					sbOut.append(objXmlGen.writeValueOf("Comment", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					
					strFieldValue=rsConfigDetails.getString(11);
					sbOut.append(objXmlGen.writeValueOf("DeletedDateTime", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					
					strFieldValue=rsConfigDetails.getString(12);
					sbOut.append(objXmlGen.writeValueOf("UserAlive", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					
					sbOut.append(objXmlGen.writeValueOf("UserInbox",rsConfigDetails.getString(13)));
					sbOut.append(objXmlGen.writeValueOf("UserSentItem",rsConfigDetails.getString(14)));
					sbOut.append(objXmlGen.writeValueOf("UserTrash",rsConfigDetails.getString(15)));
					
					strFieldValue=rsConfigDetails.getString(16); 
					sbOut.append(objXmlGen.writeValueOf("MailID", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					
					strFieldValue=rsConfigDetails.getString(17); 
					sbOut.append(objXmlGen.writeValueOf("Fax", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
		                
					strFieldValue=rsConfigDetails.getString(18);
					sbOut.append(objXmlGen.writeValueOf("NoteColor", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					
					strFieldValue=rsConfigDetails.getString(19);
					sbOut.append(objXmlGen.writeValueOf("ParentGroupIndex", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					

					// The superior flag sets the column layout. "G" adds GroupRoleIndex at column
					// 22 and moves the later columns up by one; a NULL flag skips SuperiorIndex
					// and reads columns 22 to 25.
					strFieldValue=rsConfigDetails.getString(20);
		            if(!rsConfigDetails.wasNull()){
						sbOut.append(objXmlGen.writeValueOf("SuperiorFlag",strFieldValue+""));
						// Group superiors carry an extra GroupRoleIndex column
						if(strFieldValue.trim().equalsIgnoreCase("G")){
							
							strFieldValue=rsConfigDetails.getString(21);
							sbOut.append(objXmlGen.writeValueOf("SuperiorIndex", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
							
							strFieldValue=rsConfigDetails.getString(22);
							sbOut.append(objXmlGen.writeValueOf("GroupRoleIndex", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
							
							strFieldValue=rsConfigDetails.getString(23);
							sbOut.append(objXmlGen.writeValueOf("PasswordNeverExpire", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
							
							strFieldValue=rsConfigDetails.getString(24);
							sbOut.append(objXmlGen.writeValueOf("PasswordExpiryTime", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
							
							strFieldValue=rsConfigDetails.getString(25);
							sbOut.append(objXmlGen.writeValueOf("UserLock", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
							
							strFieldValue=rsConfigDetails.getString(26);
							sbOut.append(objXmlGen.writeValueOf("UserType", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
						}
						else{
							strFieldValue=rsConfigDetails.getString(21);
							sbOut.append(objXmlGen.writeValueOf("SuperiorIndex", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
							
							strFieldValue=rsConfigDetails.getString(22);
							sbOut.append(objXmlGen.writeValueOf("PasswordNeverExpire", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
							
							strFieldValue=rsConfigDetails.getString(23);
							sbOut.append(objXmlGen.writeValueOf("PasswordExpiryTime", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
							
							strFieldValue=rsConfigDetails.getString(24);
							sbOut.append(objXmlGen.writeValueOf("UserLock", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));

							strFieldValue=rsConfigDetails.getString(25);
							sbOut.append(objXmlGen.writeValueOf("UserType", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
							
						}
					}
					else{
						strFieldValue=rsConfigDetails.getString(22);
						sbOut.append(objXmlGen.writeValueOf("PasswordNeverExpire", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
						
						strFieldValue=rsConfigDetails.getString(23);
						sbOut.append(objXmlGen.writeValueOf("PasswordExpiryTime", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
						
						strFieldValue=rsConfigDetails.getString(24);
						sbOut.append(objXmlGen.writeValueOf("UserLock", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
						
						strFieldValue=rsConfigDetails.getString(25);
						sbOut.append(objXmlGen.writeValueOf("UserType", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
					}

					rsConfigDetails.close();
					// Cursor 27 has one row per field, and the first row also supplies the
					// definition's name and index.
					rsConfigDetails =  (ResultSet)objCallStmt.getObject(27);
					sbOut.append("<DataDefinition>\n");
					boolean bFirst=false;
					int iDataDefIndex = 0;
					while(rsConfigDetails.next())
					{
						if(bFirst==false)
						{
							
							strFieldValue=rsConfigDetails.getString(1);
							sbOut.append(objXmlGen.writeValueOf("DataDefName", rsConfigDetails.wasNull() ? null:strFieldValue.trim()));
							
							iDataDefIndex = rsConfigDetails.getInt(2);
							sbOut.append(objXmlGen.writeValueOf("DataDefIndex",String.valueOf(iDataDefIndex)));
							sbOut.append("\n<Fields>\n");
							bFirst=true;
						}

						sbOut.append("<Field>\n");
						sbOut.append(objXmlGen.writeValueOf("IndexId",String.valueOf(rsConfigDetails.getInt(3))));
						strFieldValue =rsConfigDetails.getString(4);
						sbOut.append(objXmlGen.writeValueOf("IndexName",rsConfigDetails.wasNull() ? null:strFieldValue.trim()));


						strFieldValue =rsConfigDetails.getString(5);
						sbOut.append(objXmlGen.writeValueOf("IndexType",rsConfigDetails.wasNull() ? null:strFieldValue.trim()));

						sbOut.append(objXmlGen.writeValueOf("IndexLength",String.valueOf(rsConfigDetails.getInt(6))));
						sbOut.append(objXmlGen.writeValueOf("IndexAttribute",String.valueOf(rsConfigDetails.getInt(7))));

						strFieldValue =rsConfigDetails.getString(8);
						sbOut.append(objXmlGen.writeValueOf("IndexValue",rsConfigDetails.wasNull() ? null:strFieldValue.trim()));

						sbOut.append("</Field>\n");
					}

					rsConfigDetails.close();
					// Fields is closed only if the first row opened it, so an empty cursor gives
					// an empty DataDefinition.
					if(bFirst) sbOut.append("</Fields>\n");
					sbOut.append("</DataDefinition>\n");
					
					String strKept = objCallStmt.getString(28);
					strKept = objCallStmt.wasNull() ? "" : strKept.trim();
					// Text values are written only when some were saved, a data definition came
					// back (its index is not 0) and output 28 is "Y", with NULL counted as not
					// "Y".
					if(sbTranslatable.length() > 0 && iDataDefIndex != 0 && strKept.equalsIgnoreCase("Y"))
						writeTextFields(con, iDataDefIndex, strUserIndex, sbTranslatable.toString());

					sbOut.append("</User>\n");
				}
			}
				if (rsConfigDetails != null)
					{
					rsConfigDetails.close();
					rsConfigDetails = null;
				}
		     }
			sbOut.append(objXmlGen.closeOutputFile("NGOChangeUserProperty"));
		} catch(JTSException jtsex) {
			// Validation errors thrown above, such as -50214 or -50209, keep their own code and
			// message.
			iErrCode = jtsex.getErrorCode();
			strErrMessage = jtsex.getMessage();
		} catch(SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			// A vendor code of 0 with state 08S01 gets a message from JTSSQLError; a vendor code
			// of 0 with any other state leaves the message null.
			iErrCode = -1003;
			
			int errNo=sqle.getErrorCode();
			if (errNo == 0)
			{
				String sqlState=sqle.getSQLState();
				if (sqlState.equalsIgnoreCase("08S01"))
				{
					strErrMessage=new JTSSQLError(sqlState).getMessage()+"(SQL State : "+sqle.getSQLState()+")";
				}
			}
			else
				strErrMessage = sqle.getMessage();
			
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			// Reached when a numeric input such as UserIndex or Account is not a number; no
			// message is set.
			iErrCode = -1012;
		}catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			iErrCode = -1001;
		} catch(Exception ex){
			DatabaseTransactionServer.errorlog.debug("", ex);
			iErrCode = -1000;
			strErrMessage = ex.toString();
		} catch(Error er){
			DatabaseTransactionServer.errorlog.debug("", er);
			iErrCode = -1000;
			strErrMessage = er.toString();
		} finally {
			try {
				// Close failures are ignored so that they cannot hide the error code already
				// recorded.
				if(objCallStmt != null) objCallStmt.close();
			} catch (Exception e) {}
			try {
				if(stmt1 != null) stmt1.close();
			} catch (Exception e) {}
			
			// Rethrown after cleanup, so the return below is reached only when no error was
			// recorded.
			if(iErrCode != 0)
				throw new JTSException(iErrCode, strErrMessage);
		}
		return sbOut.toString();

	
		
	}

	/**
	 * Writes the text (T) field values sent to the procedure as a blank, each "IndexId Char255 value Char255" (the
	 * value may be empty), to the user's row of DDT_dataDefIndex, one update per field.
	 */
	static void writeTextFields(Connection con, int dataDefIndex, String userIndex, String textFields) throws SQLException
	{
		// With returnDelims set to true each Char255 is returned as a token, which is how an empty
		// value can be told apart from a missing one.
		StringTokenizer stFields = new StringTokenizer(textFields, JTSConstant.Char255, true);
		while(stFields.hasMoreTokens())
		{
			// The field id and the user index are parsed as ints before going into the SQL text,
			// and one statement is prepared per field.
			PreparedStatement pstmt = con.prepareStatement("Update DDT_" + dataDefIndex + " Set Field_" + Integer.parseInt(stFields.nextToken())
					+ " = ? Where FoldDocFlag = 'U' and FoldDocIndex = " + Integer.parseInt(userIndex.trim()));
			// Skips the separator after the field id.
			stFields.nextToken();
			try {
				String fieldValue = stFields.nextToken();
				// For an empty value the tokenizer returns the closing separator itself: "7"
				// Char255 Char255 gives the tokens 7, Char255, Char255, so the value is "" and no
				// token is left to skip.
				if(fieldValue.equals(JTSConstant.Char255))
					fieldValue = "";
				else
					stFields.nextToken();
				// The value is sent as a stream with its string length; the statement is closed in
				// finally even if the update throws.
				pstmt.setCharacterStream(1, new StringReader(fieldValue), fieldValue.length());
				pstmt.execute();
			} finally {
				pstmt.close();
			}
		}
	}
}
