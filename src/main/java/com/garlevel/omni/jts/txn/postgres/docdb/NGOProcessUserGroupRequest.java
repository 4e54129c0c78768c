/*
 * Runs one user or group maintenance request against a PostgreSQL database. It collects the user
 * or group fields, binds them to the 47 parameters of a single stored function call, and turns
 * that function's Char255-delimited reply into response XML. When the LDAP flag is N, the fields
 * and an already-encoded password come from the pending maker-checker row for the action. On any
 * other flag they come from the request, and the plain password is checked and hashed. Licence
 * limits are checked before the call, and on an approved request each operation type reads its own
 * follow-up tokens, cursors or tables to describe what changed. Each caught failure is mapped to
 * an error code, the transaction is rolled back, and a JTSException is thrown from the finally
 * block.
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

/*
Description				:Group related operations
*/
public class NGOProcessUserGroupRequest extends NGOServerInterface{

	/**
	 * Returns the response XML built by the generator, or throws a JTSException carrying an error
	 * code. The parser supplies UserDBId, ActionId, LDAP, OperationType, OperationStatus,
	 * CheckerComments and RunAsJob, and con must allow manual commit and savepoints.
	 */
	public String execute(java.sql.Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		// Holds the response, which is returned only when no error was recorded, because the
		// finally block throws otherwise.
		StringBuffer outputXML = new StringBuffer();
		PreparedStatement pstmt = null;
		String errString = null;
		String _outputXml = null;
		Statement select_stmt=null;
		ResultSet rs=null;
		ResultSet rset1 = null;
		String checkUserResult = null;
		// The requesting user's id from UserDBId; it is the function's first argument, the key for
		// error message lookups and the input to PRTCheckUser.
		int uid = 0;
		int retCode =0;
		int errCode = 0;
		int actionId = 0;
		String operationXml = "";
		String qry = null;
		java.util.StringTokenizer _strTknzr = null;
		String _ldap = null;
		int len = 0;
		int compVal;
		String pwdSensitivity = "";
		int iLicAllowedUser = 0;
		String pwdAlgorithm = null;
		String decLicKey = "";

		PreparedStatement auab_stmt1 = null;
		ResultSet auab_rs1 = null;
		String valueToGet = "";
		StringTokenizer strTknzr = null;
		StringTokenizer _strTknzr2 = null;
		String valueToGet2 = "";

		// Both stay -1 unless operation type 3 gets a row from PRTCheckUser; they then become the
		// login user and permission arguments of DeleteUser.
		int loginUserIndex =-1;
		int permission = -1;

		try {
			// Manual commit lets the stored function, the fail-marking update and the text-field
			// writes be committed or rolled back together, and gives the finally block uncommitted
			// work to discard.
			con.setAutoCommit(false);

			String ProcessType = null;
			int folderCount = 0;

			// A missing or non-numeric UserDBId or ActionId raises NumberFormatException, which is
			// reported as -1012.
			uid = Integer.parseInt(parser.getValueOf("UserDBId"));
			actionId = Integer.parseInt(parser.getValueOf("ActionId"));
			_ldap = parser.getValueOf("LDAP");
			// An empty LDAP value is treated as N. Only its first character is tested and the test
			// is case sensitive, so a lowercase "n" or a "Y" both take the LDAP path.
			len=_ldap.length();
			if(len==0)
			{
				_ldap="N";
			}
			char LDAP = _ldap.charAt(0);

			// One statement serves most queries below; each new executeQuery on it closes the
			// previous result set from it, which is why rs can be reassigned freely.
			select_stmt = con.createStatement();
			// Without LDAP the user/group data comes from the pending maker-checker request
			XMLParser userParser;
			if(LDAP=='N') {
				// ActionId is an int, so it can only add digits to the query, and only a row still
				// in status P is read.
				qry = " SELECT OperationXML FROM PDBMakerCheckerInfo WHERE ActionId = "+actionId+" AND Status = 'P'";
				rs = select_stmt.executeQuery(qry);
				if(rs.next()) {
					operationXml = rs.getString(1);
					new XMLParser(operationXml);
					// A NULL OperationXML yields an empty string, so every user field below then
					// reads as empty and is bound as NULL.
					if(rs.wasNull()) {
						operationXml = "";
					}

					rs.close();
				}
				else
					operationXml = "";
				// userParser supplies the user and group fields, while the operation-level fields
				// are always read from the request parser on either path.
				userParser = new XMLParser(operationXml);
			}
			else
				userParser = parser;

			// The placeholders are bound 1 to 47 in order below, and the recurring rule is that an
			// empty request value is bound as SQL NULL of the column's type.
			pstmt = con.prepareStatement("Select PRTProcessUserGroupRequest(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			pstmt.setInt(1, uid);
			pstmt.setString(2,DatabaseTransactionServer.hostName);
			pstmt.setInt(3, actionId);

			// Kept for the output stage, where only A (in any case) produces the detailed
			// per-operation XML.
			String OperationStatus = parser.getValueOf("OperationStatus");
			if(OperationStatus.equals(""))
				pstmt.setNull(4, java.sql.Types.CHAR);
			else
				pstmt.setString(4, OperationStatus);

			// A non-numeric OperationType fails Short.parseShort with NumberFormatException, which
			// is reported as -1012.
			String OperationType = parser.getValueOf("OperationType");
			if(OperationType.equals(""))
				pstmt.setNull(5,Types.SMALLINT);
			else
				pstmt.setShort(5,Short.parseShort(OperationType));

			String UserOrGroup;

			// Checker comments are trimmed, so text made only of spaces is sent as NULL.
			String CheckerComment = parser.getValueOf("CheckerComments").trim();
			if(CheckerComment.equals("")) {
				pstmt.setNull(6,Types.CHAR);
			}
			else{
				pstmt.setString(6, CheckerComment);
			}

			// Types 1, 2, 3, 5 and 6 are user operations. Every other value, including an empty
			// one, counts as a group operation and switches the name and index lookups to
			// GroupName and GroupIndex.
			if(OperationType.equals("1") || OperationType.equals("2") || OperationType.equals("3") || OperationType.equals("5") || OperationType.equals("6"))
				UserOrGroup = "U";
			else
				UserOrGroup = "G";
			pstmt.setString(7,UserOrGroup);

			// Date and time values are passed through as text, with no parsing or format check
			// here.
			String ExpiryTime = userParser.getValueOf("ExpiryDateTime");
			if(ExpiryTime.equals(""))
				pstmt.setNull(8, java.sql.Types.CHAR);
			else
				pstmt.setString(8, ExpiryTime);

			String CreationTime = userParser.getValueOf("CreationDateTime");

			if(CreationTime.equals(""))
				pstmt.setNull(9, java.sql.Types.CHAR);
			else
				pstmt.setString(9, CreationTime);

			String PwdExpiryTime = userParser.getValueOf("PasswordExpiryTime");
			if(PwdExpiryTime.equals(""))
				pstmt.setNull(10, java.sql.Types.CHAR);
			else
				pstmt.setString(10, PwdExpiryTime);

			String Privileges = userParser.getValueOf("Privileges");
			if(Privileges.equals(""))
				pstmt.setNull(11, java.sql.Types.CHAR);
			else
				pstmt.setString(11, Privileges);

			// Name is also compared with the password on the LDAP path, so for a group operation
			// the group name takes part in that check.
			String Name = "";
			if(UserOrGroup.equalsIgnoreCase("U"))
				Name = userParser.getValueOf("Name");
			else
				Name = userParser.getValueOf("GroupName");

			if(Name.equals(""))
				pstmt.setNull(12, java.sql.Types.CHAR);
			else
				pstmt.setString(12, Name);

			// Account, SuperiorIndex, NoteColor, CompanyFolderId and OwnerIndex are parsed as int,
			// so a non-numeric value ends the request with -1012.
			String Account = userParser.getValueOf("Account");
			if(Account.equals(""))
				pstmt.setNull(13, java.sql.Types.INTEGER);
			else
				pstmt.setInt(13, Integer.parseInt(Account));

			String Comment = userParser.getValueOf("Comment");
			if(Comment.equals(""))
				pstmt.setNull(14, java.sql.Types.CHAR);
			else
				pstmt.setString(14, Comment);

			// SuperiorFlag also chooses the shape of the superior query in the type 1 output and
			// is passed again to DeleteUser for type 3.
			String SuperiorFlag = userParser.getValueOf("SuperiorFlag");
			if(SuperiorFlag.equals(""))
				pstmt.setNull(15, java.sql.Types.CHAR);
			else
				pstmt.setString(15, SuperiorFlag);

			// SuperiorIndex is reused, trimmed, as the fifth DeleteUser argument for type 3.
			String SuperiorIndex = userParser.getValueOf("SuperiorIndex");
			
			if(SuperiorIndex.equals(""))
				pstmt.setNull(16, java.sql.Types.INTEGER);
			else
				pstmt.setInt(16, Integer.parseInt(SuperiorIndex));

			String PersonalName = userParser.getValueOf("PersonalName");
			
			if(PersonalName.equals(""))
				pstmt.setNull(17, java.sql.Types.CHAR);
			else
				pstmt.setString(17, PersonalName);

			String FamilyName = userParser.getValueOf("FamilyName");
			
			if(FamilyName.equals(""))
				pstmt.setNull(18, java.sql.Types.CHAR);
			else
				pstmt.setString(18, FamilyName);
			
			// The same raw Password text decides below whether parameter 19 is NULL, whichever
			// path encoded it.
			String Password = userParser.getValueOf("Password");

			/*
				Password arrives already encoded when LDAP='N'
				and as plain text to be hashed when LDAP='Y'
			*/

			// Password sensitivity and hashing algorithm come from PDBLicense
			pwdSensitivity = "Y";
			// Receives the salt or key that JTSSecurity used for the new password; it is set only
			// on the LDAP path and bound as parameter 46.
			String keyId = null;
			byte Password_img[] = null;
			final int DEFAULT_PASSWORD_LENGTH = 8;
			// minPasswordLength stays 8 and minimumSpecialCharCount stays 0 when PDBUserConfig has
			// no row or its query fails.
			int minPasswordLength = DEFAULT_PASSWORD_LENGTH;
			int minimumSpecialCharCount = 0; 
			int status = 0;
			// One savepoint guards the three configuration reads. A failed query is rolled back to
			// it so that PostgreSQL does not leave the whole transaction aborted for the
			// statements that follow.
			java.sql.Savepoint cfgSavepoint = con.setSavepoint();
			try {
			rs = select_stmt.executeQuery("select PwdSensitivity, PasswordAlgorithm from PDBLicense");
			if(rs.next()) {
					// A NULL in either column makes trim throw NullPointerException, which the
					// catch below logs. Values assigned before that point are kept; otherwise
					// pwdSensitivity stays Y and pwdAlgorithm stays null for the hashing call.
					pwdSensitivity = rs.getString(1).trim();
					pwdAlgorithm = rs.getString(2).trim(); 
					rs.close();
			}
			
			} catch(Exception et){
				DatabaseTransactionServer.errorlog.debug("",et);
				con.rollback(cfgSavepoint);
				rs.close();
			}

			try {
				rs = select_stmt.executeQuery("SELECT Passwordlen FROM PDBUserConfig");
				
				// Only the first row of PDBUserConfig is read; any later rows are ignored.
				if(rs.next()) {
					minPasswordLength = rs.getInt(1);
					rs.close();
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("",e);
				con.rollback(cfgSavepoint);
				rs.close();
			}
			
			try {
				rs = select_stmt.executeQuery("SELECT MinSpecialCharCount FROM PDBUserConfig");
				if(rs.next()) {
					minimumSpecialCharCount = rs.getInt(1);
					rs.close();
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("",e);
				con.rollback(cfgSavepoint);
				rs.close();
			}
		
			// On this path the password is only decoded to bytes; the strength and name checks
			// below apply to the LDAP path alone.
			if(LDAP=='N'){
				if(!Password.equals("")) {
					Password_img = EncodeImage.decodeImageData(Password);
				}
			}
			else {
			
				if(!Password.equals("")) {
					// checkPasswordStrength returns 0 for an acceptable password. Any other value
					// is thrown as the error code with its looked-up message, so the stored
					// function is never called.
					CheckPasswdStr check = new CheckPasswdStr(Password);
					status = check.checkPasswordStrength(minPasswordLength, minimumSpecialCharCount);
				}
				
				if (status != 0) {

					throw new JTSException(status,
							JTSDBError.getMessage(status, con, uid));
				}
				
				// The comparison ignores case, so for a user name "jsmith" the password "JSmith"
				// is rejected with -50214. An empty password skips this test.
				if  (!Password.equals("")&&(Password.equalsIgnoreCase(Name)||Password.equalsIgnoreCase(PersonalName)||Password.equalsIgnoreCase(FamilyName)))
				 {
							throw new JTSException(-50214,
									JTSDBError.getMessage(-50214, con, uid));
					}	
				JTSSecurity jtsSec = new JTSSecurity();
				// The trimmed password is hashed with the licence's algorithm, the sensitivity
				// flag and the server character set. This also runs for an empty password, whose
				// bytes are then not sent.
				Password_img = jtsSec.encode(Password.trim(),pwdAlgorithm,null,pwdSensitivity,ServerProperty.getReference().getCharacterSet());
				
				keyId = jtsSec.getPasswordSaltOrKey();
				
			}
			
			// Parameter 19 depends only on whether the raw Password text is empty, so an empty
			// password is sent as NULL on either path.
			if (Password.equals(""))
				pstmt.setNull(19, java.sql.Types.VARBINARY);
			else
				pstmt.setBytes(19, Password_img);

			String MailId = userParser.getValueOf("MailId");
			if(MailId.equals(""))
				pstmt.setNull(20, java.sql.Types.CHAR);
			else
				pstmt.setString(20, MailId);

			String Fax = userParser.getValueOf("Fax");
			if(Fax.equals(""))
				pstmt.setNull(21, java.sql.Types.CHAR);
			else
				pstmt.setString(21, Fax);

			String NoteColor = userParser.getValueOf("NoteColor");
			if(NoteColor.equals(""))
				pstmt.setNull(22, java.sql.Types.INTEGER);
			else
				pstmt.setInt(22, Integer.parseInt(NoteColor));

			// A ParentGroupIndex that is empty, 0 or negative is sent as NULL.
			String ParentGroupIndex = userParser.getValueOf("ParentGroupIndex");
			int parentGroupIndex;
			if(ParentGroupIndex.equals(""))
				parentGroupIndex = 0;
			else
				parentGroupIndex = Integer.parseInt(ParentGroupIndex);

			if(parentGroupIndex > 0)
				pstmt.setInt(23, parentGroupIndex);
			else
				pstmt.setNull(23, java.sql.Types.INTEGER);

			String PasswordNeverExpire = userParser.getValueOf("PasswordNeverExpire");
			if(PasswordNeverExpire.equals(""))
				pstmt.setNull(24, java.sql.Types.CHAR);
			else
				pstmt.setString(24, PasswordNeverExpire);

			String CompanyFolderId = userParser.getValueOf("CompanyFolderId");
			if(CompanyFolderId.equals(""))
				pstmt.setNull(25, java.sql.Types.INTEGER);
			else
				pstmt.setInt(25, Integer.parseInt(CompanyFolderId));

			// GroupRole packs repeated child elements into one delimited string for parameter 26;
			// which elements are read depends on the operation type.
			String GroupRole = "";
			StringBuffer _s = null;
		
			// Type 1 reads every GroupRole element as GroupIndex, Char255, RoleIndex, Char252. For
			// entries (10,3) and (12,0) the result is 10, Char255, 3, Char252, 12, Char255, 0,
			// Char252 concatenated.
			if(OperationType.equalsIgnoreCase("1")){
				int _Field_Count = userParser.getNoOfFields("GroupRole");
				if(_Field_Count>0){
					_s = new StringBuffer();
					XMLParser _grp = new XMLParser(userParser.getFirstValueOf("GroupRole"));
					_s.append(_grp.getValueOf("GroupIndex"));
					_s.append(JTSConstant.Char255);
					_s.append(_grp.getValueOf("RoleIndex"));
					_s.append(JTSConstant.Char252);
					// The loop starts at 1 because getFirstValueOf already consumed the first
					// element, and each getNextValueOf continues from the parser's last position.
					for(int pIndex = 1; pIndex<_Field_Count; pIndex++){
						_grp = new XMLParser(userParser.getNextValueOf("GroupRole"));
						_s.append(_grp.getValueOf("GroupIndex"));
						_s.append(JTSConstant.Char255);
						_s.append(_grp.getValueOf("RoleIndex"));
						_s.append(JTSConstant.Char252);
					}
					GroupRole = _s.toString();
					_s = null;
					_grp = null;
				}
			}
			else if(OperationType.equalsIgnoreCase("5")){
				// Type 5 reads Group elements in the same two-part form, but trims both values.
				int _Field_Count  = userParser.getNoOfFields("Group");
				if(_Field_Count>0){
					_s = new StringBuffer();
					XMLParser _grp = new XMLParser(userParser.getFirstValueOf("Group"));
					_s.append(_grp.getFirstValueOf("GroupIndex").trim());
					_s.append(JTSConstant.Char255);
					_s.append(_grp.getValueOf("RoleIndex").trim());
					_s.append(JTSConstant.Char252);
					for(int pIndex = 1; pIndex<_Field_Count; pIndex++){
						_grp = new XMLParser(userParser.getNextValueOf("Group"));
						_s.append(_grp.getValueOf("GroupIndex").trim());
						_s.append(JTSConstant.Char255);
						_s.append(_grp.getValueOf("RoleIndex").trim());
						_s.append(JTSConstant.Char252);
					}
					GroupRole = _s.toString();
					_s = null;
					_grp = null;
				}
			}
			else if(OperationType.equalsIgnoreCase("11")){
				// Type 11 reads Role elements in a three-part form: GroupIndex, Char255,
				// UserIndex, Char255, RoleIndex, with each record closed by Char252.
				int _Field_Count = userParser.getNoOfFields("Role");
				if(_Field_Count>0){
					_s = new StringBuffer();
					XMLParser _grp = new XMLParser(userParser.getFirstValueOf("Role"));
					_s.append(_grp.getValueOf("GroupIndex"));
					_s.append(JTSConstant.Char255);
					_s.append(_grp.getValueOf("UserIndex"));
					_s.append(JTSConstant.Char255);
					_s.append(_grp.getValueOf("RoleIndex"));
					_s.append(JTSConstant.Char252);
					for(int pIndex = 1; pIndex<_Field_Count; pIndex++){
						_grp = new XMLParser(userParser.getNextValueOf("Role"));
						_s.append(_grp.getValueOf("GroupIndex"));
						_s.append(JTSConstant.Char255);
						_s.append(_grp.getValueOf("UserIndex"));
						_s.append(JTSConstant.Char255);
						_s.append(_grp.getValueOf("RoleIndex"));
						_s.append(JTSConstant.Char252);
					}
					GroupRole = _s.toString();
					_s = null;
					_grp = null;
				}
			}
			else if(OperationType.equalsIgnoreCase("12")){
				// Type 12 reads Group elements as GroupIndex, Char255, UserIndex pairs, each
				// closed by Char252.
				int _Field_Count = userParser.getNoOfFields("Group");
				if(_Field_Count>0){
					_s = new StringBuffer();
					XMLParser _grp = new XMLParser(userParser.getFirstValueOf("Group"));
					_s.append(_grp.getFirstValueOf("GroupIndex"));
					_s.append(JTSConstant.Char255);
					_s.append(_grp.getValueOf("UserIndex"));
					_s.append(JTSConstant.Char252);
					for(int pIndex = 1; pIndex<_Field_Count; pIndex++){
						_grp = new XMLParser(userParser.getNextValueOf("Group"));
						_s.append(_grp.getValueOf("GroupIndex"));
						_s.append(JTSConstant.Char255);
						_s.append(_grp.getValueOf("UserIndex"));
						_s.append(JTSConstant.Char252);
					}
					GroupRole = _s.toString();
					_s = null;
					_grp = null;
				}
			}
			else if(OperationType.equals("13")) {				
				int ndx1 = 0;
				int ndx2 = 0;
				StringBuffer sb = new StringBuffer();
				// Type 13 limits the search to the span of the GroupRoles element by its start and
				// end offsets, so GroupRole elements elsewhere in the document are not counted.
				ndx1 = userParser.getStartIndex("GroupRoles", 0, 0);
				ndx2 = userParser.getEndIndex("GroupRoles", ndx1, 0);				
				int Field_Count = userParser.getNoOfFields("GroupRole", ndx1, ndx2);
				
				if(Field_Count > 0) {
					int ndx = 0;
					while(Field_Count > 0) {
						
						// Each pass finds the next GroupRole starting at ndx1, then moves ndx1 to
						// that element's end so the following pass starts after it; Field_Count
						// counts the passes down to zero.
						ndx = userParser.getStartIndex("GroupRole", ndx1, ndx2);
						ndx1 = userParser.getEndIndex("GroupRole", ndx, ndx2);
						
						sb.append(userParser.getValueOf("GroupIndex", ndx, ndx1));
						sb.append(JTSConstant.Char255);
						sb.append(userParser.getValueOf("RoleIndex", ndx, ndx1));
						sb.append(JTSConstant.Char252);
						Field_Count--;
					}
					GroupRole = sb.toString();
					sb = null;
				}
			}
			else
				GroupRole = "";

			// Operation types with no branch above, and branches that found no elements, send
			// NULL.
			if(GroupRole.equals(""))
				pstmt.setNull(26, java.sql.Types.VARCHAR);
			else
				pstmt.setString(26, GroupRole);

			// UType defaults to U. Only type 2 with no UserType turns it into the '\0' marker,
			// which skips the licence check and sends NULL as parameter 47.
			char UType = 'U';
			String UserType1 = userParser.getValueOf("UserType");
			if(UserType1.equals(""))
			{
				if(OperationType.equalsIgnoreCase("1"))
					UType='U';
			    else if(OperationType.equalsIgnoreCase("2"))
					UType='\0';
			}
			else 
			{
				// Only the first character, upper-cased, is kept, so "fixed" becomes F.
				UType = UserType1.trim().toUpperCase().charAt(0);	
			}

			// Check the licensed user count for the user type being added or modified
			if(OperationType.equalsIgnoreCase("1") || (OperationType.equalsIgnoreCase("2") && UType!='\0')) 
			{				
				// Each user type reads its own maximum and encrypted key from PDBLicense. U and
				// any unlisted letter read License and Encr from PDBCabinet instead, and an
				// unlisted letter such as X is rewritten to U before it is sent.
				switch(UType)
				{
					case 'F': 
							  rs = select_stmt.executeQuery("select MaxNoOfFixedUsers , EncrFixedUsers  from PDBLicense");
							  break;

					case 'I': 
							   rs = select_stmt.executeQuery("select MaxNoOfInternalPortalUsers , EncrInternalPortalUsers  from PDBLicense");
							   break;
					
					case 'E': 
							   rs = select_stmt.executeQuery("select MaxNoOfExternalPortalUsers , EncrExternalPortalUsers  from PDBLicense");
							  break;

					case 'S': 
							   rs = select_stmt.executeQuery("select MaxNoOfSUsers , EncrSUsers  from PDBLicense");
							   break;

					case 'U':
					default:  
							   UType = 'U';
							   rs = select_stmt.executeQuery("select License , Encr  from PDBCabinet");
				} 
			
				iLicAllowedUser = 0;
				decLicKey = "";

				// compareLocaleString receives the licensed count and the stored key. Only a
				// result of 1 lets the request continue; anything else throws -50177.
				JTSEncryption enc=new JTSEncryption();
				if(rs.next()) 
				{
					// Only the first row is read; when there is none the count stays 0.
					iLicAllowedUser = rs.getInt(1);
					decLicKey = rs.getString(2);
					rs.close();
				}
				
				compVal = 0;
				
				// -1 means an unlimited licence
				if (iLicAllowedUser== -1) {
					// The count is replaced by 32767 and compVal is set to 1 directly, so the key
					// comparison is skipped; 32767 is also what LimitCount falls back to below.
					iLicAllowedUser = 32767;
					compVal = 1;
				} else {
					compVal = enc
							.compareLocaleString(compVal, iLicAllowedUser, decLicKey
									.trim(),
									ServerProperty.getReference()
											.getCharacterSet());

				}
				if (compVal != 1) {
					throw new JTSException(-50177);
				}
			}
			
			// An empty LimitCount falls back to the count from the licence check for types 1 and
			// 2. That is 32767 for an unlimited licence and the stored maximum otherwise. For type
			// 2 without a UserType it is 0, because the licence query was skipped.
			String nos = userParser.getValueOf("LimitCount");

			if(nos.equals("")) {
				if(OperationType.equalsIgnoreCase("1") || OperationType.equalsIgnoreCase("2"))
					pstmt.setInt(27, iLicAllowedUser);
				else
					pstmt.setNull(27,java.sql.Types.INTEGER);
			}
			else
				pstmt.setInt(27,Integer.parseInt(nos));

			// For user operations, UserIndex also fills uid1, which DeleteUser uses. An empty
			// value gives 0, which is later sent as NULL.
			String UserOrGroupIndex = "";
			int uid1 = -1;
			if(UserOrGroup.equalsIgnoreCase("U")){
				UserOrGroupIndex = userParser.getValueOf("UserIndex");
				if(UserOrGroupIndex.equals(""))
					uid1 = 0;
				else
					uid1 = Integer.parseInt(UserOrGroupIndex);
			}
			else
				UserOrGroupIndex = userParser.getValueOf("GroupIndex");

			// Parameter 28 carries the user index or the group index, as chosen by UserOrGroup; a
			// non-numeric value is reported as -1012.
			if(UserOrGroupIndex.equals(""))
				pstmt.setNull(28,java.sql.Types.INTEGER);
			else
				pstmt.setInt(28,Integer.parseInt(UserOrGroupIndex));

			byte OldPassword_img[] = null;
			String OldPasswordText = userParser.getValueOf("OldPassword");

			if(LDAP=='N'){
				// An OldPassword of Char22 is not decoded, and because it is not empty, null bytes
				// are passed for parameter 29. On the LDAP path the old password is hashed like
				// the new one.
				if(!OldPasswordText.equals(JTSConstant.Char22) && !OldPasswordText.equals(""))
					OldPassword_img = EncodeImage.decodeImageData(OldPasswordText);
			}
			else {
				
				JTSSecurity jtsSec = new JTSSecurity();
				// The JTSSecurity used here is not asked for its salt or key, so parameter 46
				// keeps the one from the new password.
				OldPassword_img = jtsSec.encode(OldPasswordText.trim(),pwdAlgorithm,null,pwdSensitivity,ServerProperty.getReference().getCharacterSet());
			}

			// setNull is used only for empty text, whatever the path produced for OldPassword_img.
			if(OldPasswordText.equals(""))
				pstmt.setNull(29,java.sql.Types.VARBINARY);
			else
				pstmt.setBytes(29, OldPassword_img);

			// UserAlive and DeletePrevMembership are trimmed before binding, while UserLock is
			// sent as given.
			String UserAlive = userParser.getValueOf("UserAlive");
			if(UserAlive.equals(""))
				pstmt.setNull(30, java.sql.Types.CHAR);
			else
				pstmt.setString(30, UserAlive.trim());

			String DeletePrevMembership = userParser.getValueOf("DeletePrevMembership");
			if(DeletePrevMembership.equals(""))
				pstmt.setNull(31, java.sql.Types.CHAR);
			else
				pstmt.setString(31, DeletePrevMembership.trim());

			String UserLock = userParser.getValueOf("UserLock");
			if(UserLock.equals(""))
				pstmt.setNull(32, java.sql.Types.CHAR);
			else
				pstmt.setString(32, UserLock);

			String OwnerIndex = userParser.getValueOf("OwnerIndex");
			if(OwnerIndex.equals(""))
				pstmt.setNull(33, java.sql.Types.INTEGER);
			else
				pstmt.setInt(33, Integer.parseInt(OwnerIndex));

			String TransferSysDoc = userParser.getValueOf("TransferSysDocuments");
			// Only the first character of TransferSysDocuments is kept for the DeleteUser call of
			// type 3, and '\0' marks an empty value; the full text goes to parameter 34.
			char TransferSysDocCh=TransferSysDoc.equals("") ? '\0' : TransferSysDoc.charAt(0);

			if(TransferSysDoc.equals(""))
				pstmt.setNull(34, java.sql.Types.CHAR);
			else
				pstmt.setString(34, TransferSysDoc);

        		// A NameLength that is empty, 0 or negative is sent as NULL, both here and to
        		// DeleteUser.
        		String ss1=userParser.getValueOf("NameLength");
			int nameLength;
			if(ss1.equals(""))
				nameLength = 0;
			else
				nameLength = Integer.parseInt(ss1);

			if(nameLength>0)
				pstmt.setInt(35, nameLength);
			else
				pstmt.setNull(35,Types.INTEGER);


			// Every User element, for any operation type, becomes UserIndex, Char255, RoleIndex,
			// Char252 in Users.
			String Users = "";
			int numUsers = userParser.getNoOfFields("User");
			if(numUsers>0){
				_s = new StringBuffer();
				XMLParser _grp = new XMLParser(userParser.getFirstValueOf("User"));
				_s.append(_grp.getValueOf("UserIndex"));
				_s.append(JTSConstant.Char255);
				_s.append(_grp.getValueOf("RoleIndex"));
				_s.append(JTSConstant.Char252);
				for(int pIndex = 1; pIndex<numUsers; pIndex++){
					_grp = new XMLParser(userParser.getNextValueOf("User"));
					_s.append(_grp.getValueOf("UserIndex"));
					_s.append(JTSConstant.Char255);
					_s.append(_grp.getValueOf("RoleIndex"));
					_s.append(JTSConstant.Char252);
				}
				Users = _s.toString();
				_s = null;
				_grp = null;
			}

			// The list is passed as a character stream whose length is the string's char count.
			if(Users.equals(""))
				pstmt.setNull(36, java.sql.Types.VARCHAR);
			else
				pstmt.setCharacterStream(36, new StringReader(Users), Users.length());

			// Parameter 37 is 1 only for types 5 and 13, and NULL otherwise.
			if(OperationType.equalsIgnoreCase("5") || OperationType.equals("13"))
				pstmt.setInt(37, 1);
			else
				pstmt.setNull(37,Types.INTEGER);

			// GroupIndex is read again here for every operation type, so for group operations the
			// same value reaches both parameter 28 and parameter 38.
			String groupValue = userParser.getValueOf("GroupIndex");
			if(groupValue.equalsIgnoreCase(""))
				pstmt.setNull(38,java.sql.Types.INTEGER);
			else	
				pstmt.setInt(38,Integer.parseInt(groupValue));
				
			groupValue = userParser.getValueOf("GroupType");
			if(groupValue.equals(""))
				pstmt.setNull(39,java.sql.Types.CHAR);
			else
				pstmt.setString(39, groupValue);

			String mGI = userParser.getValueOf("MainGroupIndex");
			int mainGroupIndex;
			
			if(mGI.equals(""))
				mainGroupIndex = 0;
			else
				mainGroupIndex = Integer.parseInt(mGI);
			
			// Parameter 40 is never NULL: an empty or negative MainGroupIndex is sent as 0, so -5
			// becomes 0.
			if (mainGroupIndex >= 0)
				pstmt.setInt(40, mainGroupIndex);
			else
				pstmt.setInt(40,0);

			// RoleInfo is itself an XML fragment that always yields exactly one four-part record,
			// so parameter 41 is never NULL. With no RoleInfo the record is 0 followed by three
			// empty parts, separated by Char255 and ended by Char252.
			String RoleInfo = userParser.getValueOf("RoleInfo");
			StringBuffer sRoleInfo = new StringBuffer(255);
			XMLParser parser2 = new XMLParser(RoleInfo);
			String sRoleId = parser2.getValueOf("RoleId");
			if (sRoleId.equals("")) {
				sRoleInfo.append("0");
			} else {
				sRoleInfo.append(sRoleId);
			}
			sRoleInfo.append(JTSConstant.Char255);
			sRoleInfo.append(parser2.getValueOf("RoleName"));
			sRoleInfo.append(JTSConstant.Char255);
			sRoleInfo.append(parser2.getValueOf("ManyUserFlag"));
			sRoleInfo.append(JTSConstant.Char255);
			sRoleInfo.append(parser2.getValueOf("RoleDescription"));
			sRoleInfo.append(JTSConstant.Char252);

			pstmt.setString(41,sRoleInfo.toString());

			// For type 13 the process type comes from the user data's own OperationType element,
			// and for all other types from ProcessType. It is upper-cased and later decides
			// between added and deleted group-role output.
			if(OperationType.equalsIgnoreCase("13"))
				ProcessType = userParser.getValueOf("OperationType").trim().toUpperCase();
			else 
				ProcessType = userParser.getValueOf("ProcessType").trim().toUpperCase();

			if(ProcessType.equals("")) {
				pstmt.setNull(42, java.sql.Types.CHAR);
			}
			else
				pstmt.setString(42, ProcessType);

			int numFields =0;
			int ndx1 = 0, ndx2 = 0, ndx=0;

			// ndx1 and ndx2 bound the DataDefinition element. numFields counts the Field elements
			// inside it and is sent as parameter 43, even when a -1 entry stops the loop early.
			ndx1 =userParser.getStartIndex("DataDefinition",0,0);
			ndx2 = userParser.getEndIndex("DataDefinition",0,0);			
			numFields = userParser.getNoOfFields("Field", ndx1, ndx2);
			// The real values of the type 'T' fields are kept in meta_string, as IndexId+Char255+value+Char252, and
			// written to the user's row of the data definition table after the procedure.
			StringBuffer meta_string = new StringBuffer(100);
			if(numFields>0){
				pstmt.setInt(43,numFields);

				StringBuffer num_fields_string = new StringBuffer(100);
				while(numFields>0){
					numFields--;
					// Each pass looks for the next Field from ndx1 and reads IndexId, IndexType
					// and IndexValue only within that field's span.
					ndx =userParser.getStartIndex("Field",ndx1, ndx2);
					int fieldEnd = userParser.getEndIndex("Field",ndx,ndx2);
					String indexId = userParser.getValueOf("IndexId", ndx,fieldEnd);
					// an IndexId of -1 ends the field list
					if(indexId.equals("-1")){
						// The list is closed with Char22 in place of that entry.
						num_fields_string.append(JTSConstant.Char22);
						break;
					}
					num_fields_string.append(indexId);
					num_fields_string.append(JTSConstant.Char255);
					// A type T field sends a single space as its value to the function, while its
					// real value goes to meta_string. For example, field 7 of type T holding "abc"
					// and field 9 holding "42" give 7, Char255, space, Char252, 9, Char255, 42,
					// Char252 for the function, and 7, Char255, abc, Char252 for meta_string.
					if(userParser.getValueOf("IndexType", ndx, fieldEnd).equalsIgnoreCase("T")){
						meta_string.append(indexId);
						meta_string.append(JTSConstant.Char255);
						meta_string.append(userParser.getValueOf("IndexValue", ndx,fieldEnd));
						meta_string.append(JTSConstant.Char252);
						num_fields_string.append(" ");
						num_fields_string.append(JTSConstant.Char252);
					}
					else{
						num_fields_string.append(userParser.getValueOf("IndexValue", ndx,fieldEnd));
						num_fields_string.append(JTSConstant.Char252);
					}
					// Moving ndx1 to the end of the current field makes the next getStartIndex
					// find the following field.
					ndx1 = fieldEnd;
				}

				pstmt.setCharacterStream(44, new StringReader(num_fields_string.toString()), num_fields_string.toString().length());
			}
			else{
				// With no Field elements, parameters 43 and 44 are both NULL and meta_string stays
				// empty.
				pstmt.setNull(43,java.sql.Types.INTEGER);
				pstmt.setNull(44,java.sql.Types.CHAR);
			}
			
			// RunAsJob is read from the request parser, never from the maker-checker data.
			String RunAsj = parser.getValueOf("RunAsJob");
			if(RunAsj.equals(""))
				pstmt.setNull(45,java.sql.Types.CHAR);
			else
				pstmt.setString(45,RunAsj.trim());
		
			// keyId is set only on the LDAP path, so requests with LDAP N always send NULL here.
			if(keyId!=null && !keyId.equals("")){
					pstmt.setString(46,keyId);
			}
              		else{
                  		pstmt.setNull(46,java.sql.Types.CHAR);
			}
               	
		// Parameter 47 is NULL only for type 2 without a UserType; otherwise it is the single
		// letter chosen above.
		if(UType!='\0'){
				pstmt.setString(47, String.valueOf(UType));
		}
		else 
				pstmt.setNull(47, Types.CHAR);
			// The function returns one row whose first column is the reply string. Its first
			// Char255 token is the status, and the remaining tokens depend on the operation type.
			pstmt.execute();
			
		
			rset1 = pstmt.getResultSet();
			outputXML.append(generator.createOutputFile("NGOProcessUserGroupRequest"));

			// With no row, or an empty reply, retCode stays 0, no Status element is written and
			// the transaction is committed.
			if(rset1!=null && rset1.next())
			{
				_outputXml = rset1.getString(1);

				if(!_outputXml.equals("")) {
					_strTknzr = new StringTokenizer(_outputXml,JTSConstant.Char255);
					// A non-numeric first token raises NumberFormatException, which is reported as
					// -1012.
					retCode = Integer.parseInt(_strTknzr.nextToken().trim());
					outputXML.append(generator.writeValueOf("Status", String.valueOf(retCode)));

					if(retCode < 0) {
						errString = JTSDBError.getMessage(retCode, con, uid);
						outputXML.append(generator.writeValueOf("Error", errString));

						// For any other negative status, the action's maker-checker row in status
						// A is set to F with the error text, and this update is committed at the
						// end. The three listed codes skip it and roll everything back instead.
						if(retCode != -50226 && retCode != -50227 && retCode != -50228){
							PreparedStatement failStmt = con.prepareStatement("Update PDBMakerCheckerInfo SET Status = 'F', Comments = ? WHERE ActionId = ? AND Status = 'A'");
							failStmt.setString(1,errString.toString());
							failStmt.setInt(2,actionId);
							failStmt.executeUpdate();
							failStmt.close();
						}
					}	
					else if(OperationStatus.equalsIgnoreCase("A")) {
						// Detailed output is produced only when OperationStatus is A, ignoring
						// case; other statuses get just Status (and Error on a negative code).
						if(OperationType.equalsIgnoreCase("1")) {
							if(retCode>=0) {
								// For type 1 the reply tokens come in this order: image volume
								// index, new user index, four folder indexes, then an optional
								// data definition index, added groups and failed groups. A reply
								// with too few of the first six raises NoSuchElementException,
								// which is reported as -1000.
								if(_strTknzr.hasMoreTokens()) {
									valueToGet = _strTknzr.nextToken();
									outputXML.append(generator.writeValueOf("ImageVolumeIndex", valueToGet));

									valueToGet = _strTknzr.nextToken().trim();
									valueToGet2 = _strTknzr.nextToken().trim();
									String valueToGet3 = _strTknzr.nextToken().trim();
									String valueToGet4 = _strTknzr.nextToken().trim();
									String valueToGet5 = _strTknzr.nextToken().trim();

									// The statement is recreated before the follow-up queries on
									// the new user.
									select_stmt.close();
									select_stmt = con.createStatement();
									// With SuperiorFlag G, PDBGroupRoles is joined so that its
									// UserIndex is reported as SuperiorIndex and the stored
									// Superior as GroupRoleIndex. With any other flag, Superior
									// itself is reported as SuperiorIndex.
									if(SuperiorFlag.equalsIgnoreCase("G")) {
										rs = select_stmt.executeQuery("SELECT A.UserIndex, A.UserName, A.PersonalName,"
										+"A.FamilyName, A.CreatedDateTime, A.ExpiryDateTime,"
										+"A.PrivilegeControlList,A.Password, A.Account,A.Comment, A.DeletedDateTime, A.UserAlive,"
										+"A.MailId,A.Fax,A.NoteColor, A.ParentGroupIndex, A.SuperiorFlag,"
										+"B.UserIndex,A.Superior,A.PasswordNeverExpire,A.PasswordExpiryTime,C.UserLocked,C.UserType"
										+"\tFROM PDBUSER A, PDBGroupRoles B, USERSECURITY C"
										+"\tWHERE B.GroupRoleIndex = A.Superior  AND A.USERINDEX = C.USERINDEX"
										+" AND  A.UserIndex ='"+valueToGet+"'");

										// Because of the inner join, no User element is written
										// when no PDBGroupRoles row matches the stored Superior.
										if(rs.next()) {
											outputXML.append("<User>\n");
											outputXML.append(generator.writeValueOf("UserIndex", rs.getString(1)));
											String dbValue = rs.getString(2);
											outputXML.append(generator.writeValueOf("Name",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(3);
											outputXML.append(generator.writeValueOf("PersonalName",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(4);
											outputXML.append(generator.writeValueOf("FamilyName",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(5);
											outputXML.append(generator.writeValueOf("CreationDateTime",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(6);
											outputXML.append(generator.writeValueOf("ExpiryDateTime",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(7);
											outputXML.append(generator.writeValueOf("Privileges",rs.wasNull()? null : dbValue.trim()));
											outputXML.append(generator.writeValueOf("Account", rs.getString(9)));
											dbValue = rs.getString(10);
											outputXML.append(generator.writeValueOf("Comment",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(11);
											outputXML.append(generator.writeValueOf("DeletedDateTime",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(12);
											outputXML.append(generator.writeValueOf("UserAlive",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(13);
											outputXML.append(generator.writeValueOf("MailId",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(14);
											outputXML.append(generator.writeValueOf("Fax",rs.wasNull()? null : dbValue.trim()));
											outputXML.append(generator.writeValueOf("NoteColor", rs.getString(15)));
											dbValue = rs.getString(16);
											outputXML.append(generator.writeValueOf("ParentGroupIndex",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(17);
											// String concatenation writes a NULL flag as the text
											// null rather than as a missing value.
											outputXML.append(generator.writeValueOf("SuperiorFlag", ""+dbValue));
											dbValue = rs.getString(18);
											outputXML.append(generator.writeValueOf("SuperiorIndex",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(19);
											outputXML.append(generator.writeValueOf("GroupRoleIndex",rs.wasNull()? null : dbValue.trim()));
											outputXML.append(generator.writeValueOf("PasswordNeverExpire", rs.getString(20)));
											outputXML.append(generator.writeValueOf("PasswordExpiryTime", rs.getString(21)));
											outputXML.append(generator.writeValueOf("UserLocked",rs.getString(22)));
											outputXML.append(generator.writeValueOf("UserType", rs.getString(23)));
											outputXML.append(generator.writeValueOf("UserInbox", valueToGet2));
											outputXML.append(generator.writeValueOf("UserSentItem", valueToGet3));
											outputXML.append(generator.writeValueOf("UserTrash", valueToGet4));
											outputXML.append(generator.writeValueOf("UserAttachment", valueToGet5));
											outputXML.append("</User>\n");
										}
										rs.close();
									}
									else {
										rs = select_stmt.executeQuery("SELECT"
										+"\tA.UserIndex, A.UserName, A.PersonalName,"
										+"A.FamilyName, A.CreatedDateTime, A.ExpiryDateTime,"
										+"A.PrivilegeControlList,A.Password, A.Account,A.Comment, A.DeletedDateTime, A.UserAlive,"
										+"A.MailId,A.Fax,A.NoteColor, A.ParentGroupIndex, A.SuperiorFlag, A.Superior, A.PasswordNeverExpire,"
										+" A.PasswordExpiryTime, B.UserLocked, B.UserType "
										+"\tFROM PDBUSER A , USERSECURITY B WHERE A.USERINDEX = B.USERINDEX and A.UserIndex ='"+valueToGet+"'");

										if(rs.next()) {
											outputXML.append("<User>\n");
											outputXML.append(generator.writeValueOf("UserIndex", rs.getString(1)));
											String dbValue = rs.getString(2);
											outputXML.append(generator.writeValueOf("Name",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(3);
											outputXML.append(generator.writeValueOf("PersonalName",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(4);
											outputXML.append(generator.writeValueOf("FamilyName",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(5);
											outputXML.append(generator.writeValueOf("CreationDateTime",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(6);
											outputXML.append(generator.writeValueOf("ExpiryDateTime",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(7);
											outputXML.append(generator.writeValueOf("Privileges",rs.wasNull()? null : dbValue.trim()));
											rs.getString(8);
											outputXML.append(generator.writeValueOf("Account", rs.getString(9)));
											dbValue = rs.getString(10);
											outputXML.append(generator.writeValueOf("Comment",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(11);
											outputXML.append(generator.writeValueOf("DeletedDateTime",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(12);
											outputXML.append(generator.writeValueOf("UserAlive",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(13);
											outputXML.append(generator.writeValueOf("MailId",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(14);
											outputXML.append(generator.writeValueOf("Fax",rs.wasNull()? null : dbValue.trim()));
											outputXML.append(generator.writeValueOf("NoteColor", rs.getString(15)));
											dbValue = rs.getString(16);
											outputXML.append(generator.writeValueOf("ParentGroupIndex",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(17);
											outputXML.append(generator.writeValueOf("SuperiorFlag", ""+dbValue));
											dbValue = rs.getString(18);
											outputXML.append(generator.writeValueOf("SuperiorIndex",rs.wasNull()? null : dbValue.trim()));
											outputXML.append(generator.writeValueOf("PasswordNeverExpire", rs.getString(19)));
											outputXML.append(generator.writeValueOf("PasswordExpiryTime", rs.getString(20)));
											outputXML.append(generator.writeValueOf("UserLocked",rs.getString(21)));
											outputXML.append(generator.writeValueOf("UserType", rs.getString(22)));
											outputXML.append(generator.writeValueOf("UserInbox", valueToGet2));
											outputXML.append(generator.writeValueOf("UserSentItem", valueToGet3));
											outputXML.append(generator.writeValueOf("UserTrash", valueToGet4));
											outputXML.append(generator.writeValueOf("UserAttachment", valueToGet5));
											outputXML.append("</User>\n");
										}
										rs.close();
									}
									// The four folder indexes from the reply are looked up
									// together, and FolderCount is the number of rows found (4
									// when the inbox, sent item, trash and attachment folders all
									// exist). Only some of the selected columns are written to
									// each Folder element.
									rs = select_stmt.executeQuery(" SELECT FolderIndex, ParentFolderIndex, Name, "
										+"Owner, CreatedDatetime, RevisedDateTime, AccessedDateTime, "
										+"DataDefinitionIndex, AccessType, ImageVolumeIndex, FolderType, "
										+"FolderLock, TO_NUMBER(RTRIM(SUBSTR(LockByUser, 1, STRPOS (LockByUser, '#') - 1)), '9999999999'), Location, DeletedDateTime, "
										+"EnableVersion, ExpiryDateTime,Comment, UseFulData, ACL, "
										+"FinalizedFlag, FinalizedDateTime, FinalizedBy, ACLMoreFlag, EnableFTS "
										+"FROM PDBFolder WHERE FolderIndex in ( '"+valueToGet2+"','"+valueToGet3+"','"+valueToGet4+"','"+valueToGet5+"')");

									outputXML.append("<Folders>\n");
									while(rs.next()){
										folderCount++;
										
										outputXML.append("<Folder>\n");
										
										outputXML.append(generator.writeValueOf("FolderIndex", rs.getString(1)));
										outputXML.append(generator.writeValueOf("ParentFolderIndex", rs.getString(2)));
										String dbValue = rs.getString(3);
										outputXML.append(generator.writeValueOf("FolderName",rs.wasNull()? null : dbValue.trim()));
										outputXML.append(generator.writeValueOf("OwnerIndex", rs.getString(4)));
										dbValue = rs.getString(5);
										outputXML.append(generator.writeValueOf("CreationDateTime",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(6);
										outputXML.append(generator.writeValueOf("RevisedDateTime",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(7);
										outputXML.append(generator.writeValueOf("AccessDateTime",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(8);
										outputXML.append(generator.writeValueOf("DataDefIndex",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(9);
										outputXML.append(generator.writeValueOf("AccessType",rs.wasNull()? null : dbValue.trim()));
										outputXML.append(generator.writeValueOf("ImageVolumeIndex", rs.getString(10)));
										dbValue=rs.getString(11);
										outputXML.append(generator.writeValueOf("FolderType",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(12);
										outputXML.append(generator.writeValueOf("FolderLock",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(14);
										outputXML.append(generator.writeValueOf("Location",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(15);
										outputXML.append(generator.writeValueOf("DeletedDateTime",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(16);
										outputXML.append(generator.writeValueOf("VersionFlag",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(17);
										outputXML.append(generator.writeValueOf("ExpiryDateTime",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(18);
										outputXML.append(generator.writeValueOf("Comment",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(20);
										outputXML.append(generator.writeValueOf("ACL",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(21);
										outputXML.append(generator.writeValueOf("FinalizedFlag",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(22);
										outputXML.append(generator.writeValueOf("FinalizedDateTime",rs.wasNull()? null : dbValue.trim()));
										
										dbValue = rs.getString(24);
										outputXML.append(generator.writeValueOf("ACLMoreFlag",rs.wasNull()? null : dbValue.trim()));
										
										outputXML.append("</Folder>\n");
									}
									outputXML.append("</Folders>\n");
									outputXML.append(generator.writeValueOf("FolderCount", String.valueOf(folderCount)));
									rs.close();
								}

								if(_strTknzr.hasMoreTokens()) {
									// valueToGet still holds the user index read above
									String userIndex = valueToGet;
									// The next token is the data definition index; a value of 0 or
									// less produces no DataDefinition element and no text-field
									// write.
									valueToGet = _strTknzr.nextToken();
									if(Integer.parseInt(valueToGet.trim())>0){
										// Value is selected as NULL, so each IndexValue below is
										// written from a NULL column rather than from stored data.
										rs = select_stmt.executeQuery(" SELECT A.DataDefName, A.DataDefIndex, C.DataFieldIndex,"
										+" C.DataFieldName, C.DataFieldType, C.DataFieldlength, B.FieldAttribute, NULL AS Value"
										+" FROM PDBDATADEFINITION A, PDBDATAFIELDSTABLE B, PDBGLOBALINDEX C"
										+" WHERE A.DataDefIndex = B.DataDefIndex AND B.DatafieldIndex = C.DatafieldIndex"
										+" AND A.DataDefIndex  = '"+valueToGet.trim()+"'");

										outputXML.append("<DataDefinition>\n");
										boolean bfr = false;
										while(rs.next()) {
											// bfr records that the header and the opening Fields
											// tag were written, so a definition with no fields
											// gets an empty DataDefinition element without Fields.
											if(!bfr) {
												String dbValue = rs.getString(1);
												outputXML.append(generator.writeValueOf("DataDefName",rs.wasNull()? null : dbValue.trim()));
												outputXML.append(generator.writeValueOf("DataDefIndex", String.valueOf(rs.getInt(2))));
												outputXML.append("\n<Fields>\n");
												bfr = true;
											}
											outputXML.append("<Field>\n");
											outputXML.append(generator.writeValueOf("IndexId",String.valueOf(rs.getInt(3))));
											String dbValue = rs.getString(4);
											outputXML.append(generator.writeValueOf("IndexName",rs.wasNull()? null : dbValue.trim()));
											dbValue = rs.getString(5);
											outputXML.append(generator.writeValueOf("IndexType",rs.wasNull()? null : dbValue.trim()));
											outputXML.append(generator.writeValueOf("IndexLength",String.valueOf(rs.getInt(6))));
											outputXML.append(generator.writeValueOf("IndexAttribute",String.valueOf(rs.getInt(7))));
											dbValue = rs.getString(8);
											outputXML.append(generator.writeValueOf("IndexValue",rs.wasNull()? null : dbValue.trim()));
											outputXML.append("</Field>\n");
										}
										rs.close();
										if(bfr)
											outputXML.append("</Fields>\n");
										outputXML.append("</DataDefinition>\n");
										// Text index values are written directly into the data definition table
										NGOChangeUserProperty.writeTextFields(con, Integer.parseInt(valueToGet.trim()), userIndex, meta_string.toString());
									}
								}

								if(_strTknzr.hasMoreTokens()) {
									// Added groups arrive as comma-separated entries of
									// GroupIndex#RoleIndex, and each entry gets its own
									// AddedGroups wrapper. For example, "4#2,7#1" gives two
									// wrappers, each holding one AddedGroup.
									valueToGet = _strTknzr.nextToken().trim();
									if(valueToGet.length()>0) {
										strTknzr = new StringTokenizer(valueToGet,",");
										while(strTknzr.hasMoreTokens()) {
											valueToGet2 = strTknzr.nextToken();
											_strTknzr2 = new StringTokenizer(valueToGet2,"#");
											outputXML.append("<AddedGroups>\n");
											while(_strTknzr2.hasMoreTokens()) {
												outputXML.append("<AddedGroup>");
												outputXML.append(generator.writeValueOf("GroupIndex", _strTknzr2.nextToken().trim()));
												outputXML.append(generator.writeValueOf("RoleIndex", _strTknzr2.nextToken().trim()));
												outputXML.append("</AddedGroup>\n");
											}
											outputXML.append("</AddedGroups>\n");
										}
									}
								}

								if(_strTknzr.hasMoreTokens()) {
									// Failed groups use GroupIndex#RoleIndex#StatusCode triples;
									// an entry with fewer parts raises NoSuchElementException,
									// which is reported as -1000.
									valueToGet = _strTknzr.nextToken().trim();

									if(valueToGet.length()>0) {
										strTknzr = new StringTokenizer(valueToGet,",");
										while(strTknzr.hasMoreTokens()) {
											valueToGet2 = strTknzr.nextToken();
											_strTknzr2 = new StringTokenizer(valueToGet2,"#");
											outputXML.append("<FailedGroups>\n");
											while(_strTknzr2.hasMoreTokens()) {
												outputXML.append("<FailedGroup>");
												outputXML.append(generator.writeValueOf("GroupIndex", _strTknzr2.nextToken().trim()));
												outputXML.append(generator.writeValueOf("RoleIndex", _strTknzr2.nextToken().trim()));
												outputXML.append(generator.writeValueOf("StatusCode", _strTknzr2.nextToken().trim()));
												outputXML.append("</FailedGroup>\n");
											}
											outputXML.append("</FailedGroups>\n");
										}
									}
								}
							}
						}
						else if(OperationType.equalsIgnoreCase("2")) {
							// For type 2 the next token names a cursor opened by the function. A
							// PostgreSQL cursor lasts only until its transaction ends, so Fetch
							// All In must run before any commit.
							if(retCode>=0) {
								select_stmt.close();
								select_stmt = con.createStatement();
								if(_strTknzr.hasMoreTokens())
									valueToGet = _strTknzr.nextToken().trim();
								rs = select_stmt.executeQuery("Fetch All In \""+valueToGet+"\"");
								if(rs!=null) {
									if(rs.next()) {
										outputXML.append("<User>\n");
										String dbValue = rs.getString(1);
										outputXML.append(generator.writeValueOf("UserIndex",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(2);
										outputXML.append(generator.writeValueOf("Name",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(3);
										outputXML.append(generator.writeValueOf("PersonalName",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(4);
										outputXML.append(generator.writeValueOf("FamilyName",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(5);
										outputXML.append(generator.writeValueOf("CreationDateTime",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(6);
										outputXML.append(generator.writeValueOf("ExpiryDateTime",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(7);
										outputXML.append(generator.writeValueOf("Privileges",rs.wasNull()? null : dbValue.trim()));
										outputXML.append(generator.writeValueOf("Account", rs.getString(9)));
										dbValue = rs.getString(10);
										outputXML.append(generator.writeValueOf("Comment",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(11);
										outputXML.append(generator.writeValueOf("DeletedDateTime",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(12);
										outputXML.append(generator.writeValueOf("UserAlive",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(13);
										outputXML.append(generator.writeValueOf("MailID",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(14);
										outputXML.append(generator.writeValueOf("Fax",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(15);
										outputXML.append(generator.writeValueOf("NoteColor",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(16);
										outputXML.append(generator.writeValueOf("ParentGroupIndex",rs.wasNull()? null : dbValue.trim()));
										// A NULL SuperiorFlag writes none of the superior,
										// password-expiry or lock fields. A flag of G adds
										// GroupRoleIndex from column 19, and any other flag skips
										// that column.
										String superiorFlag = rs.getString(17);
										if(!rs.wasNull()){
											outputXML.append(generator.writeValueOf("SuperiorFlag", ""+superiorFlag));
											if(superiorFlag.trim().equalsIgnoreCase("G")){
												dbValue = rs.getString(18);
												outputXML.append(generator.writeValueOf("SuperiorIndex",rs.wasNull()? null : dbValue.trim()));
												dbValue = rs.getString(19);
												outputXML.append(generator.writeValueOf("GroupRoleIndex",rs.wasNull()? null : dbValue.trim()));
												dbValue = rs.getString(20);
												outputXML.append(generator.writeValueOf("PasswordNeverExpire",rs.wasNull()? null : dbValue.trim()));
												dbValue = rs.getString(21);
												outputXML.append(generator.writeValueOf("PasswordExpiryTime",rs.wasNull()? null : dbValue.trim()));
												dbValue = rs.getString(22);
												outputXML.append(generator.writeValueOf("UserLock",rs.wasNull()? null : dbValue.trim()));
											}
											else{
												dbValue = rs.getString(18);
												outputXML.append(generator.writeValueOf("SuperiorIndex",rs.wasNull()? null : dbValue.trim()));
												dbValue = rs.getString(20);
												outputXML.append(generator.writeValueOf("PasswordNeverExpire",rs.wasNull()? null : dbValue.trim()));
												dbValue = rs.getString(21);
												outputXML.append(generator.writeValueOf("PasswordExpiryTime",rs.wasNull()? null : dbValue.trim()));
												dbValue = rs.getString(22);
												outputXML.append(generator.writeValueOf("UserLock",rs.wasNull()? null : dbValue.trim()));
											}
										}
										outputXML.append(generator.writeValueOf("UserInbox", rs.getString(23)));
										outputXML.append(generator.writeValueOf("UserSentItem", rs.getString(24)));
										outputXML.append(generator.writeValueOf("UserTrash", rs.getString(25)));
										// Column 27 holds the data definition index. A NULL there
										// makes trim throw NullPointerException, which is reported
										// as -1001, and a value of 0 or less skips the definition.
										String ndxDataDef = rs.getString(27);
										if(Integer.parseInt(ndxDataDef.trim()) > 0){
											Statement dataDefStmt = con.createStatement();
											// rset1 is reused for this query, after the function's
											// own result has already been read.
											rset1 = dataDefStmt.executeQuery(" SELECT A.DataDefName, A.DataDefIndex, C.DataFieldIndex,"
											+" C.DataFieldName, C.DataFieldType, C.DataFieldlength, B.FieldAttribute, NULL AS Value"
											+" FROM PDBDATADEFINITION A, PDBDATAFIELDSTABLE B, PDBGLOBALINDEX C"
											+" WHERE A.DataDefIndex = B.DataDefIndex AND B.DatafieldIndex = C.DatafieldIndex"
											+" AND A.DataDefIndex  = "+ndxDataDef.trim());

											outputXML.append("<DataDefinition>\n");
											boolean bfr = false;
											while(rset1.next()) {
												if(!bfr) {
													dbValue = rset1.getString(1);
													outputXML.append(generator.writeValueOf("DataDefName",rset1.wasNull()? null : dbValue.trim()));
													outputXML.append(generator.writeValueOf("DataDefIndex", String.valueOf(rset1.getInt(2))));
													outputXML.append("\n<Fields>\n");
													bfr = true;
												}
												outputXML.append("<Field>\n");
												outputXML.append(generator.writeValueOf("IndexId",String.valueOf(rset1.getInt(3))));
												dbValue = rset1.getString(4);
												outputXML.append(generator.writeValueOf("IndexName",rset1.wasNull()? null : dbValue.trim()));
												dbValue = rset1.getString(5);
												outputXML.append(generator.writeValueOf("IndexType",rset1.wasNull()? null : dbValue.trim()));
												outputXML.append(generator.writeValueOf("IndexLength",String.valueOf(rset1.getInt(6))));
												outputXML.append(generator.writeValueOf("IndexAttribute",String.valueOf(rset1.getInt(7))));
												dbValue = rset1.getString(8);
												outputXML.append(generator.writeValueOf("IndexValue",rset1.wasNull()? null : dbValue.trim()));
												outputXML.append("</Field>\n");
											}
											rset1.close();
											dataDefStmt.close();
											if(bfr)
												outputXML.append("</Fields>\n");
											outputXML.append("</DataDefinition>\n");
											// Text index values are written directly into the data definition table
											NGOChangeUserProperty.writeTextFields(con, Integer.parseInt(ndxDataDef.trim()), String.valueOf(rs.getInt(1)), meta_string.toString());
										}
										String ud = rs.getString(28);
										outputXML.append(generator.writeValueOf("UserType",rs.wasNull()? null : ud.trim()));
										outputXML.append("</User>\n");
									}
									rs.close();
								}
							}
						} else if(OperationType.equalsIgnoreCase("3")) {							
							if (retCode >= 0) {
								// rtrnVal1 starts at 2, so DeleteUser runs at least once.
								int rtrnVal1 = 2;
								
								pstmt.close();
								// PRTCheckUser re-reads the requesting user and replies with a
								// status, the login user index and a permission. That status
								// replaces retCode for the final commit-or-rollback test.
								pstmt = con.prepareStatement("SELECT PRTCheckUser(?,?)");
								pstmt.setInt(1, uid);            
								pstmt.setString(2, DatabaseTransactionServer.hostName);
								pstmt.execute();
								rs = pstmt.getResultSet();							
				
								// loginUserIndex and permission stay -1 when PRTCheckUser returns no
								// row.
								if (rs != null && rs.next()) {
									checkUserResult = rs.getString(1);
									rs.close();
									if (!checkUserResult.equals("")) {
										StringTokenizer checkTknzr = new StringTokenizer(checkUserResult,JTSConstant.Char255);
										retCode = Integer.parseInt(checkTknzr.nextToken().trim());
										loginUserIndex = Integer.parseInt(checkTknzr.nextToken().trim());
										permission = Integer.parseInt(checkTknzr.nextToken().trim());
									}
								}
								
								// DeleteUser returns 2 while more work remains
								while(rtrnVal1 == 2){
							
							// Each pass prepares a fresh DeleteUser call, and another pass follows
							// whenever the call returns 2.
							pstmt.close();
							pstmt = con.prepareStatement("Select DeleteUser(?,?,?,?,?,?,?,?)");
							pstmt.setInt(1, loginUserIndex);
							
							// Only a positive UserIndex is passed; the 0 that comes from an empty
							// value is sent as NULL.
							if(uid1>0)
								pstmt.setInt(2, uid1);
							else
							pstmt.setNull(2, java.sql.Types.INTEGER);

							if(TransferSysDocCh!='\0')
								pstmt.setString(3,String.valueOf(TransferSysDocCh));
							else
								pstmt.setNull(3,java.sql.Types.CHAR);
							if(nameLength>0)
								pstmt.setInt(4, nameLength);
							else
								pstmt.setNull(4,java.sql.Types.INTEGER);

							if(SuperiorIndex.equals(""))
								pstmt.setNull(5, java.sql.Types.INTEGER);
							else
								pstmt.setInt(5, Integer.parseInt(SuperiorIndex.trim()));

							if(SuperiorFlag.equals(""))
								pstmt.setNull(6, java.sql.Types.CHAR);
							else
								pstmt.setString(6, SuperiorFlag.trim());
							
				// The seventh argument is always N.
				pstmt.setString(7,"N");
							
							pstmt.setInt(8,permission);
							
							pstmt.execute();
							rs = pstmt.getResultSet();
							
							if(rs!=null && rs.next()){
								String deleteResult = rs.getString(1);
								rs.close();
								rtrnVal1 = Integer.parseInt(deleteResult);
							}
							// Committing after each pass keeps that pass's work. The first commit
							// also makes the main function's changes permanent, so the rollback in
							// finally no longer reaches them.
							con.commit();
							
						 }	
							con.commit();
				 	}
						}
						else if(OperationType.equalsIgnoreCase("4")) {
							if(retCode>=0) {
								if(_strTknzr.hasMoreTokens()) {
									// Type 4 replies with added users as Char246-separated
									// UserIndex,RoleIndex entries. An AddedUsers wrapper is
									// written even when the token holds no entries.
									valueToGet = _strTknzr.nextToken();
									strTknzr = new StringTokenizer(valueToGet,JTSConstant.Char246);
									outputXML.append("<AddedUsers>\n");
									while(strTknzr.hasMoreTokens()) {
										valueToGet2 = strTknzr.nextToken().trim();
										outputXML.append("<AddedUser>\n");
										_strTknzr2 = new StringTokenizer(valueToGet2,",");
										if(_strTknzr2.hasMoreTokens()) {
											outputXML.append(generator.writeValueOf("UserIndex", _strTknzr2.nextToken()));
											outputXML.append(generator.writeValueOf("RoleIndex", _strTknzr2.nextToken()));
										}
										outputXML.append("</AddedUser>\n");
									}
									outputXML.append("</AddedUsers>\n");
								}

								if(_strTknzr.hasMoreTokens()) {
									valueToGet = _strTknzr.nextToken();
									// Failed users are read as UserIndex, StatusCode and RoleIndex
									// in that order; an entry with fewer than three comma parts
									// raises NoSuchElementException.
									strTknzr = new StringTokenizer(valueToGet,JTSConstant.Char246);
									outputXML.append("<FailedUsers>\n");
									while(strTknzr.hasMoreTokens()) {
										outputXML.append("<FailedUser>\n");
										valueToGet2 = strTknzr.nextToken().trim();
										_strTknzr2 = new StringTokenizer(valueToGet2,",");
										if(_strTknzr2.hasMoreTokens()) {
											outputXML.append(generator.writeValueOf("UserIndex", _strTknzr2.nextToken()));
											outputXML.append(generator.writeValueOf("StatusCode", _strTknzr2.nextToken()));
											outputXML.append(generator.writeValueOf("RoleIndex", _strTknzr2.nextToken()));
										}
										outputXML.append("</FailedUser>\n");
									}
									outputXML.append("</FailedUsers>\n");
								}
							}
						} else if(OperationType.equalsIgnoreCase("5")) {
							if(retCode>=0) {
								// Type 5 reads both tokens without checking hasMoreTokens, so a
								// reply with fewer than two further tokens ends with -1000. The
								// formats match the added and failed groups of type 1.
								valueToGet = _strTknzr.nextToken().trim();
								if(valueToGet.length()>0) {
									strTknzr = new StringTokenizer(valueToGet,",");
									while(strTknzr.hasMoreTokens()) {
										valueToGet2 = strTknzr.nextToken();
										_strTknzr2 = new StringTokenizer(valueToGet2,"#");
										outputXML.append("<AddedGroups>\n");
										while(_strTknzr2.hasMoreTokens()) {
											outputXML.append("<AddedGroup>");
											outputXML.append(generator.writeValueOf("GroupIndex", _strTknzr2.nextToken().trim()));
											outputXML.append(generator.writeValueOf("RoleIndex", _strTknzr2.nextToken().trim()));
											outputXML.append("</AddedGroup>\n");
										}
										outputXML.append("</AddedGroups>\n");
									}
								}

								valueToGet = _strTknzr.nextToken().trim();
								if(valueToGet.length()>0) {
									strTknzr = new StringTokenizer(valueToGet,",");
									while(strTknzr.hasMoreTokens()) {
										valueToGet2 = strTknzr.nextToken();
										_strTknzr2 = new StringTokenizer(valueToGet2,"#");
										outputXML.append("<FailedGroups>\n");
										while(_strTknzr2.hasMoreTokens()) {
											outputXML.append("<FailedGroup>");
											outputXML.append(generator.writeValueOf("GroupIndex", _strTknzr2.nextToken().trim()));
											outputXML.append(generator.writeValueOf("RoleIndex", _strTknzr2.nextToken().trim()));
											outputXML.append(generator.writeValueOf("StatusCode", _strTknzr2.nextToken().trim()));
											outputXML.append("</FailedGroup>\n");
										}
										outputXML.append("</FailedGroups>\n");
									}
								}
							}
						} else if(OperationType.equalsIgnoreCase("6")) {
							// no additional output
						} else if(OperationType.equalsIgnoreCase("7")) {
							if(retCode>=0) {
								if(_strTknzr.hasMoreTokens()) {
									valueToGet = _strTknzr.nextToken().trim();
									// Type 7 reads group rows from a cursor named in the reply;
									// OwnerName comes from column 10 and is written before Comment
									// from column 8.
									rs = select_stmt.executeQuery("Fetch All In \""+valueToGet+"\"");
									while(rs.next()) {
										outputXML.append("<Group>\n");
										outputXML.append(generator.writeValueOf("GroupIndex", rs.getString(1)));
										outputXML.append(generator.writeValueOf("MainGroupIndex", rs.getString(2)));
										String dbValue = rs.getString(3);
										outputXML.append(generator.writeValueOf("GroupName",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(4);
										outputXML.append(generator.writeValueOf("CreationDateTime",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(5);
										outputXML.append(generator.writeValueOf("ExpiryDateTime",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(6);
										outputXML.append(generator.writeValueOf("Privileges",rs.wasNull()? null : dbValue.trim()));
										outputXML.append(generator.writeValueOf("OwnerIndex", rs.getString(7)));
										dbValue = rs.getString(10);
										outputXML.append(generator.writeValueOf("OwnerName",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(8);
										outputXML.append(generator.writeValueOf("Comment",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(9);
										outputXML.append(generator.writeValueOf("GroupType",rs.wasNull()? null : dbValue.trim()));
										dbValue = rs.getString(11);
										outputXML.append(generator.writeValueOf("ParentGroupIndex",rs.wasNull()? null : dbValue.trim()));
										outputXML.append("</Group>\n");
									}
									rs.close();
								}
							}
						} else if(OperationType.equalsIgnoreCase("8")) {
							if(retCode>=0) {
								valueToGet = "";
								if(_strTknzr.hasMoreTokens())
									valueToGet = _strTknzr.nextToken().trim();
								// Type 8 uses a different column layout from type 7. Column 8 is
								// GroupType, cut to its first character, column 9 is Comment and
								// column 10 is OwnerName. A NULL GroupType is written as the '\0'
								// character.
								rs = select_stmt.executeQuery("Fetch All In \""+valueToGet+"\"");
								while(rs.next()) {
									outputXML.append("<Group>\n");
									outputXML.append(generator.writeValueOf("GroupIndex", rs.getString(1)));
									outputXML.append(generator.writeValueOf("MainGroupIndex", rs.getString(2)));
									String dbValue = rs.getString(3);
									outputXML.append(generator.writeValueOf("GroupName",rs.wasNull()? null : dbValue.trim()));
									dbValue = rs.getString(4);
									outputXML.append(generator.writeValueOf("CreationDateTime",rs.wasNull()? null : dbValue.trim()));
									dbValue = rs.getString(5);
									outputXML.append(generator.writeValueOf("ExpiryDateTime",rs.wasNull()? null : dbValue.trim()));
									dbValue = rs.getString(6);
									outputXML.append(generator.writeValueOf("Privileges",rs.wasNull()? null : dbValue.trim()));
									outputXML.append(generator.writeValueOf("OwnerIndex", rs.getString(7)));
									dbValue = rs.getString(8);
									outputXML.append(generator.writeValueOf("GroupType",String.valueOf(rs.wasNull()? '\0' : dbValue.charAt(0))));
									dbValue = rs.getString(9);
									outputXML.append(generator.writeValueOf("Comment",rs.wasNull()? null : dbValue.trim()));
									dbValue = rs.getString(10);
									outputXML.append(generator.writeValueOf("OwnerName",rs.wasNull()? null : dbValue.trim()));
									dbValue = rs.getString(11);
									outputXML.append(generator.writeValueOf("ParentGroupIndex",rs.wasNull()? null : dbValue.trim()));
									outputXML.append("</Group>\n");
								}
								rs.close();
							}
						} else if(OperationType.equalsIgnoreCase("9")) {
							// no additional output
						} else if(OperationType.equalsIgnoreCase("10")) {
							if(retCode>=0) {
								// Type 10 writes RoleInfo only when ProcessType is not D. The
								// token is the role index, cast to int8 in the query, and each
								// matching row gives one RoleInfo element.
								if(!ProcessType.trim().equalsIgnoreCase("D")) {
									if(_strTknzr.hasMoreTokens()) {
										valueToGet = _strTknzr.nextToken();
										auab_stmt1 = con.prepareStatement(" SELECT RoleIndex, RoleName, Description, ManyUserFlag "
										+" FROM PDBRoles WHERE RoleIndex = ?::int8");
										auab_stmt1.setInt(1, Integer.parseInt(valueToGet.trim()));
										auab_stmt1.execute();
										auab_rs1 = auab_stmt1.getResultSet();
										while(auab_rs1.next()) {
											outputXML.append("<RoleInfo>\n");
											String dbValue = auab_rs1.getString(1);
											outputXML.append(generator.writeValueOf("RoleId", auab_rs1.wasNull()? null : dbValue.trim()));
											dbValue = auab_rs1.getString(2);
											outputXML.append(generator.writeValueOf("RoleName", auab_rs1.wasNull()? null : dbValue.trim()));
											dbValue = auab_rs1.getString(3);
											outputXML.append(generator.writeValueOf("RoleDescription", auab_rs1.wasNull()? null : dbValue.trim()));
											dbValue = auab_rs1.getString(4);
											outputXML.append(generator.writeValueOf("ManyUserFlag", auab_rs1.wasNull()? null : dbValue.trim()));
											outputXML.append("</RoleInfo>\n");
										}
										auab_rs1.close();
										auab_rs1 = null;
										auab_stmt1.close();
										auab_stmt1 = null;
									}
								}
							}
						} else if(OperationType.equalsIgnoreCase("11")) {
							if(retCode>=0) {
								if(_strTknzr.hasMoreTokens()) {
									// Type 11's tokens are table names. The first table holds the
									// deleted group, user and role indexes, and the second the
									// failed ones with a status code in column 4.
									valueToGet = _strTknzr.nextToken().trim();
									select_stmt.close();
									select_stmt = con.createStatement();
									rs = select_stmt.executeQuery("SELECT * FROM "+valueToGet);
									outputXML.append("<DeletedRoles>\n");
									while(rs.next()) {
										outputXML.append("<Role>\n");
										outputXML.append(generator.writeValueOf("GroupIndex", String.valueOf(rs.getInt(1))));
										outputXML.append(generator.writeValueOf("UserIndex", String.valueOf(rs.getInt(2))));
										outputXML.append(generator.writeValueOf("RoleIndex", String.valueOf(rs.getInt(3))));
										outputXML.append("</Role>\n");
									}
									outputXML.append("</DeletedRoles>\n");
									select_stmt.close();
									rs.close();
								}

								if(_strTknzr.hasMoreTokens()) {
									valueToGet = _strTknzr.nextToken().trim();
									select_stmt = con.createStatement();
									rs = select_stmt.executeQuery("SELECT * FROM "+valueToGet);
									outputXML.append("<FailedRoles>\n");
									while(rs.next()) {
										outputXML.append("<Role>\n");
										outputXML.append(generator.writeValueOf("GroupIndex", String.valueOf(rs.getInt(1))));
										outputXML.append(generator.writeValueOf("UserIndex", String.valueOf(rs.getInt(2))));
										outputXML.append(generator.writeValueOf("RoleIndex", String.valueOf(rs.getInt(3))));
										outputXML.append(generator.writeValueOf("StatusCode", String.valueOf(rs.getInt(4))));
										outputXML.append("</Role>\n");
									}
									outputXML.append("</FailedRoles>\n");
									select_stmt.close();
									rs.close();
								}
							}
						}
						else if(OperationType.equalsIgnoreCase("12")) {
							if(retCode >=0){
								// Type 12 reads the added-users token without a hasMoreTokens
								// check. Its entries are Char246-separated UserIndex,GroupIndex
								// pairs, while the optional failed-users token adds a StatusCode
								// to each entry.
								valueToGet = _strTknzr.nextToken().trim();
								strTknzr = new StringTokenizer(valueToGet,JTSConstant.Char246);
								outputXML.append("<AddedUsers>\n");
								while(strTknzr.hasMoreTokens()){
									valueToGet2 = strTknzr.nextToken().trim();
									_strTknzr2 = new StringTokenizer(valueToGet2,",");
									if(_strTknzr2.hasMoreTokens()){
										outputXML.append("<User>\n");
										outputXML.append(generator.writeValueOf("UserIndex", _strTknzr2.nextToken()));
										outputXML.append(generator.writeValueOf("GroupIndex", _strTknzr2.nextToken()));
										outputXML.append("</User>\n");
									}
								}
								outputXML.append("</AddedUsers>\n");
								if(_strTknzr.hasMoreTokens()){
									valueToGet = _strTknzr.nextToken();
									strTknzr = new StringTokenizer(valueToGet,JTSConstant.Char246);
									outputXML.append("<FailedUsers>\n");
									while(strTknzr.hasMoreTokens()) {
										valueToGet2 = strTknzr.nextToken().trim();
										_strTknzr2 = new StringTokenizer(valueToGet2,",");
										if(_strTknzr2.hasMoreTokens()) {
											outputXML.append("<User>\n");
											outputXML.append(generator.writeValueOf("UserIndex", _strTknzr2.nextToken()));
											outputXML.append(generator.writeValueOf("GroupIndex", _strTknzr2.nextToken()));
											outputXML.append(generator.writeValueOf("StatusCode", _strTknzr2.nextToken()));
											outputXML.append("</User>\n");
										}
									}
									outputXML.append("</FailedUsers>\n");
								}
							}
						}
						else if(OperationType.equalsIgnoreCase("13")) {							
							if(retCode>=0) {
								
								// Type 13 reports the first token as added group roles when
								// ProcessType is A, and as deleted group roles for any other
								// process type, using the same comma and # layout as groups.
								valueToGet = _strTknzr.nextToken().trim();
								
								if(valueToGet.length()>0) {
									strTknzr = new StringTokenizer(valueToGet,",");
									while(strTknzr.hasMoreTokens()) {
										valueToGet2 = strTknzr.nextToken();
										_strTknzr2 = new StringTokenizer(valueToGet2,"#");
										if(ProcessType.equalsIgnoreCase("A")) {
											outputXML.append("\n<AddedGroupRoles>\n");
											while(_strTknzr2.hasMoreTokens()) {
												outputXML.append("<AddedGroupRole>");
												outputXML.append(generator.writeValueOf("GroupIndex", _strTknzr2.nextToken().trim()));
												outputXML.append(generator.writeValueOf("RoleIndex", _strTknzr2.nextToken().trim()));
												outputXML.append("</AddedGroupRole>\n");
											}
											outputXML.append("</AddedGroupRoles>\n");
										}
										else {
											outputXML.append("\n<DeletedGroupRoles>\n");
											while(_strTknzr2.hasMoreTokens()) {
												outputXML.append("<DeletedGroupRole>");
												outputXML.append(generator.writeValueOf("GroupIndex", _strTknzr2.nextToken().trim()));
												outputXML.append(generator.writeValueOf("RoleIndex", _strTknzr2.nextToken().trim()));
												outputXML.append("</DeletedGroupRole>\n");
											}
											outputXML.append("</DeletedGroupRoles>\n");
										}
									}
								}
								
								// The failed group-role token is also read without a check; its
								// entries are GroupIndex#RoleIndex#StatusCode triples.
								valueToGet = _strTknzr.nextToken().trim();

								if(valueToGet.length()>0) {
									strTknzr = new StringTokenizer(valueToGet,",");
									while(strTknzr.hasMoreTokens()) {
										valueToGet2 = strTknzr.nextToken();
										_strTknzr2 = new StringTokenizer(valueToGet2,"#");
										outputXML.append("<FailedGroupRoles>\n");
										while(_strTknzr2.hasMoreTokens()) {
											outputXML.append("<FailedGroupRole>");
											outputXML.append(generator.writeValueOf("GroupIndex", _strTknzr2.nextToken().trim()));
											outputXML.append(generator.writeValueOf("RoleIndex", _strTknzr2.nextToken().trim()));
											outputXML.append(generator.writeValueOf("StatusCode", _strTknzr2.nextToken().trim()));
											outputXML.append("</FailedGroupRole>\n");
										}
										outputXML.append("</FailedGroupRoles>\n");
									}
								}
							}
						}
					}
				}
			}
	
			outputXML.append(generator.closeOutputFile("NGOProcessUserGroupRequest"));
						
			// Only -50226, -50227 and -50228 roll the work back. Every other outcome, including
			// other negative codes and their fail-marking update, is committed.
			if(retCode < 0 && (retCode==-50226 || retCode==-50227||retCode==-50228))
				con.rollback();
			else
				con.commit();
		}
		catch(JTSException exception) {
			// A JTSException keeps its own code and message; the catches below log the cause and
			// map it to a fixed code.
			errCode = exception.getErrorCode();
			errString = exception.getMessage();
		}
		catch(SQLException exception) {
			DatabaseTransactionServer.errorlog.debug("",exception);
			// Database errors map to -1003, number parsing to -1012, null references to -1001, and
			// anything else, Errors included, to -1000.
			errCode = -1003;
			errString = exception.getMessage(); 
		}
		catch(NumberFormatException numFormatException) {
			DatabaseTransactionServer.errorlog.debug("",numFormatException);
			errCode = -1012;
			errString = numFormatException.getMessage();
		}
		catch(java.lang.NullPointerException nullPointerException) {
			DatabaseTransactionServer.errorlog.debug("",nullPointerException);
			errCode = -1001;
			errString = nullPointerException.getMessage();
		}
		catch(Exception exception) {
			DatabaseTransactionServer.errorlog.debug("",exception);
			errCode = -1000;
			errString = exception.getMessage();
		}
		catch(Error error) {
			DatabaseTransactionServer.errorlog.debug("",error);
			errCode = -1000;
			errString = error.getMessage();
		}
		finally {
			// After a successful commit this rollback has nothing left to undo; on any exception
			// it discards whatever was not yet committed.
			try {
				con.rollback();
			}
			catch(Exception e) {
				DatabaseTransactionServer.errorlog.debug("",e);
			}

			// Close failures are ignored, so they cannot replace the recorded error.
			try {
				if(rs != null) {
					rs.close();
				}
				if(rset1 != null) {
					rset1.close();
				}

				if( select_stmt != null) {
					select_stmt.close();
				}
				if( pstmt != null) {
					pstmt.close();
				}
				if (auab_rs1 != null) {
					auab_rs1.close();
				}
				
				if (auab_stmt1 != null) {
					auab_stmt1.close();
				}

			}
			catch(Exception e) {}

			// Throwing here discards outputXML, so a caller gets either the full response or a
			// JTSException with the mapped code and message.
			if(errCode!=0)
				throw new JTSException(errCode, errString);
		}

		// Reached only when errCode stayed 0.
		return outputXML.toString();
	}
}
