/*
 * Runs one user or group administration request by filling the 51 parameters of the stored
 * procedure PRTProcessUserGroupRequest and turning its status row and later result sets into an
 * XML reply. Values come from the incoming parser. When PDBMakerCheckerInfo holds OperationXML for
 * the request's ActionId, most values are read from that stored XML instead, and its passwords are
 * only decoded, not encoded again. OperationType picks the operation code, which decides the
 * license check, the record type, how group, user and role lists are packed, and which result sets
 * are read back afterwards in a fixed order. Failures become a JTSException with a numeric code,
 * except duplicate-key SQL errors, which may be answered with an error XML.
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
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Request handler with no fields, so each call of execute keeps all its state in locals and works
 * only on the connection it is given.
 */
public class NGOProcessUserGroupRequest extends NGOServerInterface
{
	public NGOProcessUserGroupRequest() 
	{
	}
	/**
	 * Returns the reply built by gen, or throws JTSException. The code comes from the procedure's
	 * status row, from a thrown JTSException, or from the fixed codes set in the handlers below.
	 * The connection is neither committed nor closed here; the finally block closes only rs, stmt
	 * and cstmt.
	 */
	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException
	{
		
		String 			errDesc = null;
		int 			errCode = 0;	
		// Stays null until the procedure has run or the duplicate-key handler builds a reply, so a
		// failure before that point has nothing to return and has to end in an exception.
		StringBuffer 	outputXML = null;
		int				actionId = 0;
		
		CallableStatement cstmt = null;
		ResultSet		rs = null;
		Statement		stmt = null;
		PreparedStatement pstm = null;
		int i = 0;
		int				noOfGroups = 0;
		int				noOfUsers = 0;
		int				dataDefId = 0;
		// Set to 1 by operations 7 and 8 when a main group is given without a parent; it later
		// switches how MainGroupIndex and ParentGroupIndex are written in the reply.
		int				mainGroupFlag = 0;
		
		StringBuffer	xmlBuf = null;
		String 			xmlDef = null;
		String 			xmlData = null;
		int				noOfFields = 0;
		// ParentGroupIndex from the data source; operation 7 may replace it with MainGroupIndex
		// after parameter 24 has already been bound.
		int				parentIndex = 0;
		int				userDBId = 0;
		try
		{
			// The do/while(false) runs the body exactly once.
			do
			{
				String	outputData = null;
				boolean	validLicence = false;
				boolean	dataContainsGroupIndexOnly = false;
				// Shared buffer for the packed lists of operations 1, 5, 12 and 13. Each entry
				// joins its fields with JTSConstant.Char255 and ends with JTSConstant.Char252.
				StringBuffer userInfo = new StringBuffer();
				int		licenseCount = 0, usedLicenseCount =  0, licenseDate = 0, tempXml;
				int		durationInDays = 0;
				int		noOfAdminUsers = 0;
				String	incType = "";
				String 	roleInfo = null;
				String	folderXML = null;
				String 	userIndex = null;
				String 	userFileFolderXML = null;
				int 	FolderCount = 0; 
				StringBuffer sNoAdminToken = null;
				boolean checkAdminTokenCount = true;
				int	headerLength = 0;
				char	folderType ='\0';
				int		dataDefIndex = 0;
				StringBuffer dataDefXML = null;
				StringBuffer indexBuf = null;
				StringBuffer textIndexBuf = null;
				int				versionNo = 0;
				String			operationAction = null;
				StringTokenizer	stIndex = null;
				String 			xmlDocument = null;
				String 			dataDefinitionTableName 	= null;
				String 			dataField 				= null; 
				String 			indexValue 				= "";
				String 			tokens 					= "";
				String 			dataDefTableName 		= null;
				String 			columnName 				= null;
				char 			tempRoleFlag 			= '\0';
				StringBuffer	transferDocBuf 			= null;
				boolean 		prtUserGroupRequest 	= true;
				String 			recordType = "";
				String 			processType = "";
				int				limit 					= 0;
				String 			encLimit 				= "";
				char 			licType 				= 0;
				StringBuffer 	tempBuffer 				= null;
				int 			startIndex 				= 0;
				int 			endIndex 				= 0;
				int 			groupRoleStart 			= 0;
				StringBuffer 	passWordDecoded 		= null;
				byte[] 			sOldPassWord 			= null;
				String 	tempSXMLString = null;
				XMLParser objXMLParser = null;
				int iSOperation = 0;
				// UserDBId and ActionId always come from the incoming request, even when the rest
				// of the data is read from stored OperationXML. A missing or non-numeric value
				// ends in the NumberFormatException handler with code -1012.
				userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
				actionId = Integer.parseInt(parser.getValueOf("ActionId"));
				stmt = con.createStatement();
				
				// A row here means the request approves a stored maker-checker operation. Its
				// OperationXML replaces the request as the source of user and group data, and
				// iSOperation is set to the char code of 'Y' to select that path for password
				// handling.
				rs = stmt.executeQuery(" SELECT OperationXML FROM PDBMakerCheckerInfo WHERE ActionId = "+actionId);
				
				if (rs.next())
				{
					tempSXMLString = rs.getString(1);
					rs.close();
					objXMLParser = new XMLParser(tempSXMLString);
					iSOperation = 'Y';
				}
				else
				{
					// Without a stored operation the request itself is the data source, and
					// iSOperation stays 0 so that passwords are encoded below.
					objXMLParser = parser;
				}
				// The placeholder list adds up to 51 parameters, and each one is set below, either
				// to a value or to SQL NULL, before execute. Adding a parameter means extending
				// this string and binding the new parameter on every path.
				cstmt = con.prepareCall("exec PRTProcessUserGroupRequest ?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?,?" + 
						",?,?,?");
				
				cstmt.setInt(1, userDBId);
				cstmt.setString(2, DatabaseTransactionServer.hostName);
				// OperationType is read from the request, not from the stored XML, and trimmed. It
				// is parsed for parameter 3 but compared as a string everywhere else, so "01"
				// sends 1 yet matches none of the operation branches. A non-numeric value ends in
				// handler -1012.
				operationAction = parser.getValueOf("OperationType").trim();
				if(operationAction.equals(""))
					cstmt.setNull(3,java.sql.Types.CHAR);
				else
					cstmt.setInt(3,Integer.parseInt(operationAction));
				// ChkUserType selects the license counter to check and is sent as parameter 51.
				// Without a UserType, an add (1) and every other code use 'U', while a modify (2)
				// gets '\0', which skips the license check and sends NULL. With a UserType, its
				// first letter in upper case is used, e.g. " external" gives 'E'.
				char ChkUserType;
				ChkUserType='U';
				incType = objXMLParser.getValueOf("UserType");
				if(incType.equals(""))
				{
					if(operationAction.equalsIgnoreCase("1"))
						ChkUserType='U';
					else if(operationAction.equalsIgnoreCase("2"))
						ChkUserType='\0';
				}
				else
					ChkUserType=incType.trim().toUpperCase().charAt(0);
				
				
				// For an add, the id of the pdbcabinet object from sysobjects is passed to
				// compareLocaleString together with the limit and its encoded value for the user
				// type. The check passes only when the call returns 1.
				if(operationAction.equalsIgnoreCase("1"))
				{
					//To CHECK THE LICENSE.
					rs = stmt.executeQuery("select id from sysobjects where name = 'pdbcabinet' ");
					String License = "";
					int id = 0;
					int Valid = 0;
					JTSEncryption jtsEncryption = new JTSEncryption();
					
					if(rs.next())
					{
						id = rs.getInt(1);
						rs.close();
					}

					switch(ChkUserType)
					{
					case 'U': 
					rs = stmt.executeQuery("select License , Encr  from PDBCabinet");
					break;
					
					case 'E':
					rs = stmt.executeQuery("select MaxNoOfExternalPortalUsers , EncrExternalPortalUsers  from PDBLicense");						 
					break;
					
					case 'F':
					rs = stmt.executeQuery("select MaxNoOfFixedUsers , EncrFixedUsers  from PDBLicense");						 
					break;
					
					case 'I':
					rs = stmt.executeQuery("select MaxNoOfInternalPortalUsers , EncrInternalPortalUsers  from PDBLicense");						 
					break;
					
					case 'S':
					rs = stmt.executeQuery("select MaxNoOfSUsers , EncrSUsers  from PDBLicense");						 
					break;
					
					default:
					ChkUserType='U';
					rs = stmt.executeQuery("select License , Encr  from PDBCabinet");
					break;
					}

					// With no row, limit stays 0 and License stays empty for the comparison.
					if(rs.next())
					{
						limit = rs.getInt(1);
						License = rs.getString(2);
						rs.close();
					}

					// A stored limit of -1 skips the comparison. limit becomes 32767, the largest
					// short, so it still fits parameter 38, and Valid is forced to 1.
					if(limit == -1)
					{
						limit = 32767;
						Valid = 1;
					}
					else	
						Valid =  jtsEncryption.compareLocaleString(id, limit, License.trim(),ServerProperty.getReference().getCharacterSet());
					if(Valid != 1)
					{
						// outputXML is not created yet, so an invalid license ends in the NullPointerException handler
						outputXML.append(gen.writeValueOf("Status", "-50177"));
						outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(-50177,con,userDBId)));
					}
				}
	

				// A modify with a user type repeats the same limit check, but passes an id of 0 to
				// compareLocaleString, and a failed check throws JTSException -50177 at once.
				if(operationAction.equalsIgnoreCase("2") && !( ChkUserType=='\0') )
				{
					switch(ChkUserType)
					{
					case 'U':
					rs = stmt.executeQuery("select License , Encr  from PDBCabinet");
					break;

					case 'E':
					rs = stmt.executeQuery("select MaxNoOfExternalPortalUsers , EncrExternalPortalUsers  from PDBLicense");						 
					break;

					case 'F':
					rs = stmt.executeQuery("select MaxNoOfFixedUsers , EncrFixedUsers  from PDBLicense");						 
					break;

					case 'I':
					rs = stmt.executeQuery("select MaxNoOfInternalPortalUsers , EncrInternalPortalUsers  from PDBLicense");						 
					break;

					case 'S':
					rs = stmt.executeQuery("select MaxNoOfSUsers , EncrSUsers  from PDBLicense");						 
					break;

					default:
					ChkUserType='U';
					rs = stmt.executeQuery("select License , Encr  from PDBCabinet");
					break;
					}

					int id = 0;
					limit = 0;
					String License = "";
					int Valid = 0;
					JTSEncryption jtsEncryption = new JTSEncryption();

					if(rs.next())
					{
						limit = rs.getInt(1);
						License = rs.getString(2);
						rs.close();
					}

					if(limit == -1)
					{
						limit= 32767;
						Valid = 1;
					}
					else 
						Valid =  jtsEncryption.compareLocaleString(id, limit, License.trim(),ServerProperty.getReference().getCharacterSet());
					if(Valid != 1)
					{
						throw new JTSException(-50177,JTSDBError.getMessage(-50177,con,userDBId));

					}	

				}
				// Operation codes map to parameter 4. Codes 1, 2, 3, 5, 6, 10, 11 and 12 give "U";
				// codes 4, 7, 8, 9 and 13 give "G"; any other code sends NULL.
				if (operationAction.equals("1")||operationAction.equals("2")|| operationAction.equals("3") || operationAction.equals("5") || operationAction.equals("6") || operationAction.equals("10") || operationAction.equals("11") || operationAction.equals("12"))
				{
					recordType = "U";
				}
				else if (operationAction.equals("4") || operationAction.equals("7") || operationAction.equals("8") || operationAction.equals("9") || operationAction.equals("13"))
				{
					recordType = "G";
				}
				if(recordType.equals(""))
					cstmt.setNull(4,java.sql.Types.CHAR);	
				else
					cstmt.setString(4, recordType);
				// OperationStatus also comes from the request. Only the value "A", in any case,
				// leads to the per-operation result sets being read after execution.
				String operationStatus = parser.getValueOf("OperationStatus");
				if(operationStatus.equals(""))
					cstmt.setNull(5,java.sql.Types.CHAR);
				else
					cstmt.setString(5, operationStatus);
				incType = objXMLParser.getValueOf("CreationDateTime");
				if (incType.equals(""))
					cstmt.setNull(6, java.sql.Types.CHAR);
				else
					cstmt.setString(6, incType);
				// Parameter 7 is Name for user records and GroupName otherwise, including unknown
				// codes whose recordType is empty.
				String userNameOfGroupName = "";
				if (recordType.equals("U"))
					userNameOfGroupName = objXMLParser.getValueOf("Name");
				else
					userNameOfGroupName = objXMLParser.getValueOf("GroupName");
				if (userNameOfGroupName.equals(""))
					cstmt.setNull(7, java.sql.Types.CHAR);
				else
					cstmt.setString(7, userNameOfGroupName);
				// Parameter 8 is the RoleIndex for operation 12 and the UserIndex for the other
				// user operations. The UserIndex is also kept in userIndex as the row key for
				// operation 2's text updates. Group operations send the GroupIndex.
				String roleIndex = "";
				if (recordType.equals("U"))
				{
					if (operationAction.equals("12"))
					{

						roleIndex =  objXMLParser.getValueOf("RoleIndex");
					}
					else
					{
						roleIndex =  objXMLParser.getValueOf("UserIndex");
						userIndex = roleIndex;
					}
				}
				else
					roleIndex = objXMLParser.getValueOf("GroupIndex");
				if (roleIndex.equals(""))
					cstmt.setNull(8, java.sql.Types.CHAR);
				else
					cstmt.setString(8, roleIndex);
				
				// Password settings come from PDBLicense. Any failure here, including a NULL
				// column whose trim throws, is ignored and leaves sensitivity "Y" and a null
				// algorithm for the encoding below.
				String isSensitive = "Y";
				byte[] encodePassword = null;
				String passWordAlgo=null;
				byte[] decodePassword = null;
				try
				{
					rs = stmt.executeQuery("select PwdSensitivity, PasswordAlgorithm from PDBLicense");
					if(rs.next())
					{
						isSensitive = rs.getString(1).trim();
						passWordAlgo = rs.getString(2).trim();
						rs.close();
					}
				}
				catch(Exception ex)
				{
				}
				
				String password = objXMLParser.getValueOf("Password");
				String passkey = objXMLParser.getValueOf("PasswordSaltOrKey");

				// On the maker-checker path the stored value is passed through
				// EncodeImage.decodeImageData as it is. Otherwise the request's password is
				// trimmed and encoded by JTSSecurity.encode with the algorithm, the sensitivity
				// and the server character set.
				if(iSOperation=='Y')
					{
					if  (!password.equals("")){
					decodePassword= EncodeImage.decodeImageData(password);
					} else{ decodePassword = null ;}
					}else{
					JTSSecurity security = new JTSSecurity();
					
					encodePassword = security.encode(password.trim(), passWordAlgo, null,isSensitive,ServerProperty.getReference().getCharacterSet());
					}

				// An empty password sends NULL to parameter 9 on both paths.
				if (password.equals(""))
					cstmt.setNull(9, java.sql.Types.VARBINARY);
				else
					{
					 if(iSOperation=='Y')
					{
					cstmt.setBytes(9, decodePassword);
					}else
					{
					// Parameter 9 must be bound before the old password is handled, because the
					// next block reuses encodePassword for the old password's encoding.
					cstmt.setBytes(9, encodePassword);
					}
			        }
				String oldPassword = objXMLParser.getValueOf("OldPassword");
				// On the maker-checker path, a value equal to JTSConstant.Char22 and an empty
				// value both leave sOldPassWord null; only other values are decoded.
				if(iSOperation=='Y')
                {
                   if (!oldPassword.equals(JTSConstant.Char22))
                   {
                           if (!oldPassword.equals(""))
                           {
                                   sOldPassWord = EncodeImage.decodeImageData(oldPassword);
                           }

                   }else
                   {
                           sOldPassWord = null;
                   }
                }else
                {
                	JTSSecurity security = new JTSSecurity();
                	encodePassword = security.encode(oldPassword.trim(), passWordAlgo,null,isSensitive,ServerProperty.getReference().getCharacterSet());
                }
			

				// For a non-empty old password, the bound bytes are sOldPassWord (null for the
				// Char22 value) on the maker-checker path, or the freshly encoded old password
				// otherwise.
				if (oldPassword.equals(""))
					cstmt.setNull(10,java.sql.Types.VARBINARY);
				else
					if(iSOperation=='Y')
					{
					cstmt.setBytes(10, sOldPassWord);
					}
					else
					{
					cstmt.setBytes(10, encodePassword);
					}
					
				incType = objXMLParser.getValueOf("PersonalName");
				if (incType.equals(""))
					cstmt.setNull(11, java.sql.Types.CHAR);
				else
					cstmt.setString(11, incType);
				incType = objXMLParser.getValueOf("FamilyName");
				if (incType.equals(""))
					cstmt.setNull(12, java.sql.Types.CHAR);
				else
					cstmt.setString(12, incType);
				incType = objXMLParser.getValueOf("UserAlive");
				if (incType.equals(""))
					cstmt.setNull(13, java.sql.Types.CHAR);
				else
					cstmt.setString(13, incType.trim());
				incType = objXMLParser.getValueOf("Privileges");
				if (incType.equals(""))
					cstmt.setNull(14, java.sql.Types.CHAR);
				else
					cstmt.setString(14, incType);
				// Account, NoteColor, SuperiorIndex, OwnerIndex, CompanyFolderId and GroupIndex
				// are parsed as int, so non-numeric text in any of them ends in handler -1012.
				incType = objXMLParser.getValueOf("Account");
				if (incType.equals(""))
					cstmt.setNull(15, java.sql.Types.INTEGER);
				else
					cstmt.setInt(15, Integer.parseInt(incType));
				incType = objXMLParser.getValueOf("Comment");
				if (incType.equals(""))
					cstmt.setNull(16, java.sql.Types.CHAR);
				else
					cstmt.setString(16, incType);
				incType = objXMLParser.getValueOf("ExpiryDateTime");
				if (incType.equals(""))
					cstmt.setNull(17, java.sql.Types.CHAR);
				else
					cstmt.setString(17, incType);
				// Parameter 18 carries the operation's packed group and role list. For example,
				// two GroupRole elements (GroupIndex 10, RoleIndex 2) and (GroupIndex 11,
				// RoleIndex 3) give "10", Char255, "2", Char252, "11", Char255, "3", Char252. An
				// empty list sends NULL.
				String groupRoleIds = "";
				if (operationAction.equals("1"))
				{
					noOfGroups = objXMLParser.getNoOfFields("GroupRole");
					if (noOfGroups > 0)
					{
						// getFirstValueOf and then getNextValueOf walk the GroupRole elements in
						// document order, so the first call has to come before the loop.
						XMLParser tempParser = new XMLParser(objXMLParser.getFirstValueOf("GroupRole"));
						userInfo.append(tempParser.getValueOf("GroupIndex"));

						userInfo.append(JTSConstant.Char255);
						userInfo.append(tempParser.getValueOf("RoleIndex"));
						userInfo.append(JTSConstant.Char252);
						for (i = 1;i < noOfGroups;i ++)
						{
							tempParser = new XMLParser(objXMLParser.getNextValueOf("GroupRole"));
							userInfo.append(tempParser.getValueOf("GroupIndex"));
							userInfo.append(JTSConstant.Char255);
							userInfo.append(tempParser.getValueOf("RoleIndex"));
							userInfo.append(JTSConstant.Char252);
						}//end for
						groupRoleIds = userInfo.toString();
					}
					else
						groupRoleIds = "";
				}
				else if (operationAction.equals("5") || operationAction.equals("12"))
				{
					// Operations 5 and 12 pack Group elements as index and role pairs. Without
					// them, bare GroupIndex elements are packed with an empty role, and
					// dataContainsGroupIndexOnly switches operation 5's reply to the shorter form.
					dataDefIndex  = 0;
					noOfGroups = objXMLParser.getNoOfFields("Group");
					tempBuffer = null;
					if (noOfGroups > 0)
					{
						XMLParser tempParser = new XMLParser(objXMLParser.getFirstValueOf("Group"));
						userInfo.append(tempParser.getValueOf("GroupIndex"));
						userInfo.append(JTSConstant.Char255);
						userInfo.append(tempParser.getValueOf("RoleIndex"));
						userInfo.append(JTSConstant.Char252);
						for (i = 1;i < noOfGroups;i ++)
						{
							tempParser = new XMLParser(objXMLParser.getNextValueOf("Group"));
							userInfo.append(tempParser.getValueOf("GroupIndex"));
							userInfo.append(JTSConstant.Char255);
							userInfo.append(tempParser.getValueOf("RoleIndex"));
							userInfo.append(JTSConstant.Char252);
						}//end for
						groupRoleIds = userInfo.toString();
					}
					else
					{
						// Each fallback entry is the GroupIndex, Char255 and then Char252, e.g.
						// "10", Char255, Char252.
						noOfGroups = objXMLParser.getNoOfFields("GroupIndex");
						if (noOfGroups > 0)
						{
							userInfo.append(objXMLParser.getFirstValueOf("GroupIndex"));
							userInfo.append(JTSConstant.Char255);
							userInfo.append(JTSConstant.Char252);
							for (i = 1;i < noOfGroups;i ++)
							{
								userInfo.append(objXMLParser.getNextValueOf("GroupIndex"));
								userInfo.append(JTSConstant.Char255);
								userInfo.append(JTSConstant.Char252);
							}//end for
							groupRoleIds = userInfo.toString();
						}
						else
							groupRoleIds = "";
						// The flag is set even when no GroupIndex element is found either.
						dataContainsGroupIndexOnly = true;
					}
				}
				else if (operationAction.equals("11"))
				{
					// Operation 11 entries carry three fields: GroupIndex, UserIndex and
					// RoleIndex.
					noOfGroups = objXMLParser.getNoOfFields("Role");
					if (noOfGroups > 0)
					{
						tempBuffer = new StringBuffer();
						XMLParser tempParser = new XMLParser(objXMLParser.getFirstValueOf("Role"));
						tempBuffer.append(tempParser.getValueOf("GroupIndex"));
						tempBuffer.append(JTSConstant.Char255);
						tempBuffer.append(tempParser.getValueOf("UserIndex"));
						tempBuffer.append(JTSConstant.Char255);
						tempBuffer.append(tempParser.getValueOf("RoleIndex"));
						tempBuffer.append(JTSConstant.Char252);
						for (i = 1;i < noOfGroups;i ++)
						{
							tempParser = new XMLParser(objXMLParser.getNextValueOf("Role"));
							tempBuffer.append(tempParser.getValueOf("GroupIndex"));
							tempBuffer.append(JTSConstant.Char255);
							tempBuffer.append(tempParser.getValueOf("UserIndex"));
							tempBuffer.append(JTSConstant.Char255);
							tempBuffer.append(tempParser.getValueOf("RoleIndex"));
							tempBuffer.append(JTSConstant.Char252);
						}
						groupRoleIds = tempBuffer.toString();
						tempBuffer = null;
					}
					else
						groupRoleIds = "";
				}
				else if (operationAction.equals("13"))
				{
					// Operation 13 reads GroupRole elements only inside GroupRoles, using start
					// and end offsets instead of the first/next walk.
					startIndex = 0;
					endIndex = 0;
					groupRoleStart = 0;
					startIndex = objXMLParser.getStartIndex("GroupRoles", startIndex, endIndex);
					endIndex = objXMLParser.getEndIndex("GroupRoles", startIndex, endIndex);
					noOfGroups = objXMLParser.getNoOfFields("GroupRole",startIndex,endIndex);
					if (noOfGroups > 0)
					{
						int groupRoleEnd = 0;
						// Each pass starts its search at the end of the previous GroupRole, and
						// the count from getNoOfFields decides how many passes run.
						while (noOfGroups > 0)
						{
							groupRoleStart = objXMLParser.getStartIndex("GroupRole",startIndex,endIndex);
							groupRoleEnd = objXMLParser.getEndIndex("GroupRole",groupRoleStart,endIndex);
							String tempgid = objXMLParser.getValueOf("GroupIndex",groupRoleStart,groupRoleEnd);
							String temppid = objXMLParser.getValueOf("RoleIndex",groupRoleStart,groupRoleEnd);
							userInfo.append(tempgid);
							userInfo.append(JTSConstant.Char255);
							userInfo.append(temppid);
							userInfo.append(JTSConstant.Char252);
							startIndex = groupRoleEnd;
							noOfGroups--;
						}
						groupRoleIds = userInfo.toString();
					}
					else
					{
						groupRoleIds = "";
					}
				}
				else
				{
					// Every other operation sends NULL for parameter 18.
					tempBuffer = null;

					groupRoleIds = "";
				}
					if (groupRoleIds.equals(""))
				cstmt.setNull(18, java.sql.Types.VARCHAR);
				else
					cstmt.setString(18, groupRoleIds);
				incType = objXMLParser.getValueOf("MailId");
				if (incType.equals(""))
					cstmt.setNull(19, java.sql.Types.CHAR);
				else
					cstmt.setString(19, incType);
				String userFax = objXMLParser.getValueOf("Fax");
				if (userFax.equals(""))
					cstmt.setNull(20, java.sql.Types.CHAR);
				else
					cstmt.setString(20, userFax);
				incType = objXMLParser.getValueOf("NoteColor");
				if (incType.equals(""))
					cstmt.setNull(21, java.sql.Types.INTEGER);
				else
					cstmt.setInt(21, Integer.parseInt(incType));
				incType = objXMLParser.getValueOf("SuperiorIndex");
				if (incType.equals(""))
					cstmt.setNull(22, java.sql.Types.INTEGER);
				else
					cstmt.setInt(22, Integer.parseInt(incType));
				incType = objXMLParser.getValueOf("SuperiorFlag");
				if (incType.equals(""))
					cstmt.setNull(23, java.sql.Types.CHAR);
				else
					cstmt.setString(23, incType);
				// A ParentGroupIndex that is absent, 0 or negative sends NULL. The parsed value is
				// kept for operation 7's main-group rule.
				incType = objXMLParser.getValueOf("ParentGroupIndex");
				parentIndex = (incType.equals("")) ? 0 : Integer.parseInt(incType);
				if (parentIndex > 0)
					cstmt.setInt(24, parentIndex);
				else
					cstmt.setNull(24, java.sql.Types.INTEGER);
				incType = objXMLParser.getValueOf("PasswordExpiryTime");
				if (incType.equals(""))
					cstmt.setNull(25, java.sql.Types.CHAR);
				else
					cstmt.setString(25, incType);
				incType = objXMLParser.getValueOf("PasswordNeverExpire");
				if (incType.equals(""))
					cstmt.setNull(26, java.sql.Types.CHAR);
				else
					cstmt.setString(26, incType);
				incType = objXMLParser.getValueOf("DeletePrevMembership");
				if (incType.equals(""))
					cstmt.setNull(27, java.sql.Types.CHAR);
				else
					cstmt.setString(27, incType.trim());
				incType = objXMLParser.getValueOf("UserLock");
				if (incType.equals(""))
					cstmt.setNull(28, java.sql.Types.CHAR);
				else
					cstmt.setString(28, incType);
				incType = objXMLParser.getValueOf("OwnerIndex"); 
				if (incType.equals("")) 
					cstmt.setNull(29, java.sql.Types.INTEGER);
				else 
					cstmt.setInt(29, Integer.parseInt(incType));
				// Only the first character of TransferSysDocuments is sent, padded with one space,
				// e.g. "Yes" gives "Y ".
				String transferSysDocuments = objXMLParser.getValueOf("TransferSysDocuments");
				char transferSysDocFlag =  (transferSysDocuments.equals("")) ? '\0' : transferSysDocuments.charAt(0);
				if (transferSysDocFlag != '\0')
					cstmt.setString(30,String.valueOf(transferSysDocFlag)+" ");
				else
					cstmt.setNull(30, java.sql.Types.CHAR);
				transferSysDocuments = objXMLParser.getValueOf("NameLength");
				// A NameLength of 0 or less sends NULL.
				int nameLength =  (transferSysDocuments.equals("")) ? 0 : Integer.parseInt(transferSysDocuments);
				if (nameLength <=  0 )
					cstmt.setNull(31, java.sql.Types.INTEGER);
				else
					cstmt.setInt(31,nameLength);
				// Parameter 32 is filled only for operation 4; this reset makes every other
				// operation send NULL.
				groupRoleIds = "";
				if (operationAction.equals("4"))
				{
					// User elements give UserIndex and RoleIndex pairs. Without them, bare
					// UserIndex elements are packed with an empty role, and
					// dataContainsGroupIndexOnly switches operation 4's reply to the shorter
					// UsersAdded form.
					noOfUsers = objXMLParser.getNoOfFields("User");
					tempBuffer = null;
					if (noOfUsers > 0)
					{
						tempBuffer = new StringBuffer();
						XMLParser tempParser = new XMLParser(objXMLParser.getFirstValueOf("User"));
						tempBuffer.append(tempParser.getValueOf("UserIndex"));
						tempBuffer.append(JTSConstant.Char255);
						tempBuffer.append(tempParser.getValueOf("RoleIndex"));
						tempBuffer.append(JTSConstant.Char252);
						for (i = 1;i < noOfUsers;i ++)
						{
							tempParser = new XMLParser(objXMLParser.getNextValueOf("User"));
							tempBuffer.append(tempParser.getValueOf("UserIndex"));
							tempBuffer.append(JTSConstant.Char255);
							tempBuffer.append(tempParser.getValueOf("RoleIndex"));
							tempBuffer.append(JTSConstant.Char252);
						}//end for						
						groupRoleIds = tempBuffer.toString();
					}//end if
					else
					{
						noOfUsers = objXMLParser.getNoOfFields("UserIndex");
						if (noOfUsers > 0)
						{
							tempBuffer = new StringBuffer();
							tempBuffer.append(objXMLParser.getFirstValueOf("UserIndex"));
							tempBuffer.append(JTSConstant.Char255);
							tempBuffer.append(JTSConstant.Char252);
							for (i = 1;i < noOfUsers;i ++)
							{
								tempBuffer.append(objXMLParser.getNextValueOf("UserIndex"));
								tempBuffer.append(JTSConstant.Char255);
								tempBuffer.append(JTSConstant.Char252);
							}//end for						
							groupRoleIds = tempBuffer.toString();
						}
						else
						groupRoleIds = "";
						dataContainsGroupIndexOnly = true;
					}//end else
				}

				if (groupRoleIds.equals(""))
					cstmt.setNull(32, java.sql.Types.VARCHAR);
				else
				{
					// Unlike parameter 18, this list is bound as a character stream of its full
					// length.
					cstmt.setCharacterStream(32, new StringReader(groupRoleIds), groupRoleIds.length());
				}
				// Parameter 33 is always 1, and parameter 34 is the ActionId.
				cstmt.setInt(33, 1);
				cstmt.setInt(34, actionId);
				// CheckerComments is taken from the request, not from the stored XML.
				incType = parser.getValueOf("CheckerComments");
				if (incType.equals(""))
					cstmt.setNull(35, java.sql.Types.CHAR);
				else
					cstmt.setString(35, incType.trim());
				incType = objXMLParser.getValueOf("GroupIndex");
				if (incType.equals(""))
					cstmt.setNull(36, java.sql.Types.INTEGER);
				else
					cstmt.setInt(36, Integer.parseInt(incType));
				// MainGroupIndex is read only for operations 7 and 8.
				int mainGroupIndex = 0;
				if (operationAction.equalsIgnoreCase("7") || operationAction.equalsIgnoreCase("8") )
				{
					incType = objXMLParser.getValueOf("MainGroupIndex");
					mainGroupIndex = (incType.equals("")) ? 0 :  Integer.parseInt(incType);
				}
				// For operation 7 with a main group and no parent, the main group becomes
				// parentIndex, parameter 37 is 0 and mainGroupFlag is set. With both given,
				// parameter 37 is the main group; without a main group it is 0. E.g.
				// MainGroupIndex 5 and no ParentGroupIndex give parameter 24 NULL, parameter 37 0
				// and mainGroupFlag 1.
				if (operationAction.equalsIgnoreCase("7"))
				{
					if(mainGroupIndex > 0)
					{
						if (parentIndex == 0)
						{
							mainGroupFlag = 1;
							parentIndex = mainGroupIndex;
							cstmt.setInt(37,0);
						}
						else
							cstmt.setInt(37,mainGroupIndex);
					}
					else
						cstmt.setInt(37,0);
				}
				else
				{
					cstmt.setNull(37, java.sql.Types.INTEGER);
				}
				// Operation 8 only records mainGroupFlag for the reply; its parameter 37 stays
				// NULL.
				if (operationAction.equalsIgnoreCase("8"))
				{
					if(mainGroupIndex > 0 && parentIndex == 0)
					{
						mainGroupFlag = 1;
					}
				}
				
				// An explicit LimitCount is parsed as a short, so a value above 32767 ends in
				// -1012. Without one, add and modify send the license limit found above, which
				// stays 0 when the check was skipped. Other operations send NULL.
				incType = objXMLParser.getValueOf("LimitCount");
				
				if(incType.equals(""))
				{
					if(operationAction.equalsIgnoreCase("1")|| operationAction.equalsIgnoreCase("2"))
					{
						cstmt.setShort(38,(short)limit);	
					}
					else
						cstmt.setNull(38, java.sql.Types.SMALLINT);	
				}	
				else	
				{
					cstmt.setShort(38,Short.parseShort(incType));		
				}
			
				incType = objXMLParser.getValueOf("GroupType");
				if (incType.equals(""))
					cstmt.setNull(39, java.sql.Types.CHAR);
				else
					cstmt.setString(39, incType);
				incType = objXMLParser.getValueOf("CompanyFolderId");
				if (incType.equals(""))
					cstmt.setNull(40, java.sql.Types.INTEGER);
				else
					cstmt.setInt(40, Integer.parseInt(incType));
				// Operation 10 packs one role record into parameter 41: RoleId (or "0"), RoleName,
				// ManyUserFlag and RoleDescription, joined by Char255 and ended by Char252. An
				// empty ManyUserFlag or RoleDescription makes the ternary yield a null String,
				// which StringBuffer.append writes as the text "null".
				if (operationAction.equalsIgnoreCase("10")) //Query roles
				{
					roleInfo = objXMLParser.getValueOf("RoleInfo");
					StringBuffer roleInfoBuf = new StringBuffer(255);

					XMLParser insParser = new XMLParser(roleInfo);
					String roleId =  insParser.getValueOf("RoleId");
					roleInfoBuf.append((roleId.equals("") ? "0" : roleId));

					roleInfoBuf.append(JTSConstant.Char255);
					roleId =  insParser.getValueOf("RoleName");
					if( ! roleId.equals(""))
						roleInfoBuf.append(roleId);
					roleInfoBuf.append(JTSConstant.Char255);
					roleId =  insParser.getValueOf("ManyUserFlag");
					roleInfoBuf.append((roleId.equals("") ? null : roleId));
					roleInfoBuf.append(JTSConstant.Char255);
					roleId =  insParser.getValueOf("RoleDescription");
					roleInfoBuf.append((roleId.equals("") ? null : roleId));
					roleInfoBuf.append(JTSConstant.Char252);

					cstmt.setString(41, roleInfoBuf.toString());
					// ProcessType is upper-cased, and the reply skips role details when it is "D".
					processType = objXMLParser.getValueOf("ProcessType").trim().toUpperCase();
					if(processType.equals(""))
						cstmt.setNull(42,java.sql.Types.CHAR);
					else
						cstmt.setString(42,processType);
				}
				else if (operationAction.equalsIgnoreCase("13"))
				{
					cstmt.setNull(41,java.sql.Types.CHAR);
					// Operation 13 takes its process type from OperationType in objXMLParser,
					// while the operation code came from parser. A value of "A" later selects the
					// added form of the reply.
					processType = objXMLParser.getValueOf("OperationType").trim().toUpperCase();
					if(processType.equals(""))
						cstmt.setNull(42,java.sql.Types.CHAR);
					else
						cstmt.setString(42,processType);
				}	
				else
				{
					cstmt.setNull(41,java.sql.Types.CHAR);
					cstmt.setNull(42,java.sql.Types.CHAR);
				}
				int startDataDefIndex = 0;
				int dataDefid = 0;
				// The DataDefinition section is located first, so the Field count covers only that
				// section.
				startIndex = objXMLParser.getStartIndex("DataDefinition", startDataDefIndex, dataDefid);
				noOfFields = objXMLParser.getNoOfFields("Field", startIndex,objXMLParser.getEndIndex("DataDefinition", startIndex, dataDefid));
				dataDefId =  0;
				endIndex = 0;
				int asciiLen = 0;
				indexBuf = new StringBuffer(500);
				textIndexBuf = new StringBuffer(500);
				// Each Field search starts at the previous Field's end, so fields are read in
				// document order. IndexId must be numeric, and IndexType must not be empty: an
				// empty type makes charAt(0) throw StringIndexOutOfBoundsException, which ends in
				// handler -1000.
				for(i=0; i< noOfFields; i++)
				{
					startIndex = objXMLParser.getStartIndex("Field", endIndex, 0);
					endIndex = objXMLParser.getEndIndex("Field", startIndex, 0);
					dataDefId = Integer.parseInt(objXMLParser.getValueOf("IndexId", startIndex, endIndex));
					char IndexType = objXMLParser.getValueOf("IndexType", startIndex, endIndex).charAt(0);
					String IndexValue = objXMLParser.getValueOf("IndexValue", startIndex, endIndex);
					// Empty values are dropped. Text-type values ('T' or 't') are kept apart for a
					// direct table update after an add or a modify, and all others go to parameters 43..47.
					if (!IndexValue.equals(""))
					{
						if (IndexType == 'T' || IndexType == 't')
						{
							textIndexBuf.append(dataDefId);
							textIndexBuf.append(JTSConstant.Char255);
							textIndexBuf.append(IndexValue);
							textIndexBuf.append(JTSConstant.Char252);
						}
						else
						{
							indexBuf.append(dataDefId);
							indexBuf.append(JTSConstant.Char255);
							indexBuf.append(IndexValue);
							indexBuf.append(JTSConstant.Char252);
						}
					}
				}//for
				// non-text index values go to parameters 43..47 in chunks of at most 255 characters
				startIndex = 43;
				asciiLen = 0;
				StringBuffer strBuf = null;
				asciiLen = indexBuf.length();
				startDataDefIndex = 0;
				endIndex = 0;
				String idxStr = null;
				if(asciiLen > 0)
				{
					// For example, 600 characters go out as 255, 255 and 90 in parameters 43, 44
					// and 45, and 46 and 47 are set to NULL. Anything beyond 5 × 255 = 1275
					// characters is not sent.
					while(startDataDefIndex < asciiLen )
					{
						if((asciiLen - startDataDefIndex) > 255)
						{
							endIndex = startDataDefIndex+255;
							dataDefId = asciiLen-endIndex;
						}
						else
						{
							dataDefId = asciiLen - startDataDefIndex;
							endIndex = asciiLen;
						}
						// Copies the current chunk, from startDataDefIndex up to but not including
						// endIndex, into a new String.
						char[] indexBuffer = new char[endIndex - startDataDefIndex];
						indexBuf.getChars(startDataDefIndex, endIndex, indexBuffer, 0);
						idxStr = new String(indexBuffer);
						cstmt.setString(startIndex, idxStr);
						startDataDefIndex = endIndex;
						startIndex++;
						if (startIndex == 48)
							break;
					}//end while
				}//end if
				if (startIndex < 48)
				{
					for(i=startIndex ;i < 48; i++)
					{
						cstmt.setNull(i,java.sql.Types.CHAR);
					}//end for
				}//end if
				// Parameter 48 is the count of Field elements, including those whose empty values
				// were left out of both buffers.
				if (noOfFields > 0)
					cstmt.setInt(48,noOfFields);
				else
				{
					cstmt.setNull(48, java.sql.Types.INTEGER);
				}
				// RunAsJob comes from the request, not from the stored XML.
				incType = parser.getValueOf("RunAsJob");
				if (incType.equals(""))
					cstmt.setNull(49, java.sql.Types.CHAR);
				else
					cstmt.setString(49, incType.trim());
				if (passkey.equals(""))
					cstmt.setNull(50,java.sql.Types.CHAR);
				else
					cstmt.setString(50, passkey);
 // Both paths bind parameter 51 the same way: the user type letter, or NULL when it is '\0'.
 if(iSOperation=='Y')
           {
             if(ChkUserType != '\0')
             {

		String ChkUserTypes =String.valueOf(ChkUserType);
		cstmt.setString(51,ChkUserTypes);
             }else
             {
             cstmt.setNull(51,java.sql.Types.CHAR);
	}
	}
		else
		{
			if(ChkUserType != '\0')
			{

				String ChkUserTypes =String.valueOf(ChkUserType);
				cstmt.setString(51,ChkUserTypes);
			}else
			{
				cstmt.setNull(51,java.sql.Types.CHAR);
			}
	}
                // The timeout is looked up for the request's CabinetName.
                cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
				cstmt.execute();
				// The reply is started only after execution, so an exception thrown by execute
				// leaves outputXML null for the handlers.
				outputXML = new StringBuffer(500);
				outputXML.append(gen.createOutputFile("NGOProcessUserGroupRequest"));
				// The first row of the first result set holds the status in column 1. With no set
				// or no row, only the opening and closing of the reply are written.
				rs = cstmt.getResultSet();
				String temp = null;
				if (rs != null && rs.next())
				{
					errCode = rs.getInt(1);
					outputXML.append(gen.writeValueOf("Status", String.valueOf(errCode)));
					if (errCode < 0)
					{
						errDesc = JTSDBError.getMessage(errCode,con,userDBId);
						outputXML.append(gen.writeValueOf("Error", errDesc));
						// For add or modify with -50137, column 2 names the field behind the
						// error.
						if ((operationAction.equalsIgnoreCase("1") || operationAction.equalsIgnoreCase("2")) && (errCode == -50137) )
						{
							temp = rs.getString(2);
							outputXML.append(gen.writeValueOf("FieldName", (rs.wasNull()) ? "" : temp.trim() ));
						}
						// Except for -50226, -50227 and -50228, a failed status moves the
						// maker-checker row from Status 'A' to 'F', with the error text as its
						// comment. Rows in any other state are left unchanged.
						if(!(errCode == -50226 || errCode == -50227 || errCode == -50228))
						{
							pstm = con.prepareStatement("Update PDBMakerCheckerInfo SET Status = ?, Comments = ? WHERE ActionId = ? AND Status = ?");
							pstm.setString(1, "F");
							pstm.setString(2, errDesc);
							pstm.setInt(3, actionId);
							pstm.setString(4, "A");
							pstm.executeUpdate();
							pstm.close();
						}
					}
					else
					{
						// Extra result sets are read only when OperationStatus is "A"; any other
						// status answers with Status alone. Each getMoreResults call moves to the
						// next set, so the reads below follow the procedure's output order, and
						// skipping one would shift every later set.
						if(operationStatus.equalsIgnoreCase("A"))
						{
							if(operationAction.equalsIgnoreCase("1")) //New user
							{
								// For an add, column 2 of the status row is the ImageVolumeIndex.
								// The sets that follow are the new user, its folders, its data
								// definition, the added groups and the failed groups.
								i = 0;
								outputXML.append(gen.writeValueOf("ImageVolumeIndex", rs.getString(2)));
								if (errCode >= 0)
								{
									if( (prtUserGroupRequest = cstmt.getMoreResults()) ==  true)
									{
										rs = cstmt.getResultSet();
										if (rs.next())
										{
											outputXML.append("<User>\n");
											// The new user's index is the row key of the text-index update below.
											userIndex = rs.getString(1);
											outputXML.append(gen.writeValueOf("UserIndex", userIndex));
											temp = rs.getString(2);
											outputXML.append(gen.writeValueOf("Name", (rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(3);
											outputXML.append(gen.writeValueOf("PersonalName", (rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(4);
											outputXML.append(gen.writeValueOf("FamilyName", (rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(5);
											outputXML.append(gen.writeValueOf("CreationDateTime", (rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(6);
											outputXML.append(gen.writeValueOf("ExpiryDateTime", (rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(7);
											outputXML.append(gen.writeValueOf("Privileges", (rs.wasNull()) ? null : temp.trim() ));
											// Columns are read by fixed position; column 8 is not
											// written, and Account comes from column 9.
											outputXML.append(gen.writeValueOf("Account", rs.getString(9)));
											temp = rs.getString(10);
											outputXML.append(gen.writeValueOf("Comment", (rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(11);
											outputXML.append(gen.writeValueOf("DeletedDateTime", (rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(12);
											outputXML.append(gen.writeValueOf("UserAlive", (rs.wasNull()) ? null : temp.trim() ));
											// i marks the offset just before MailId, where folder
											// indexes are later inserted.
											i = outputXML.length();
											temp = rs.getString(13);
											outputXML.append(gen.writeValueOf("MailId", (rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(14);
											outputXML.append(gen.writeValueOf("Fax", (rs.wasNull()) ? null : temp.trim() ));
											outputXML.append(gen.writeValueOf("NoteColor", rs.getString(15)));
											temp = rs.getString(16);
											outputXML.append(gen.writeValueOf("ParentGroupIndex", (rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(17);
											// When SuperiorFlag is "G", column 19 holds a
											// GroupRoleIndex, and the password and lock columns
											// move to 20–22. Otherwise they are 19–21.
											if (!rs.wasNull())
											{
												outputXML.append(gen.writeValueOf("SuperiorFlag",""+ temp));
												if (temp.trim().equalsIgnoreCase("G"))
												{
													temp = rs.getString(18);
													outputXML.append(gen.writeValueOf("SuperiorIndex",(rs.wasNull()) ? null : temp.trim() ));
													temp = rs.getString(19);
													outputXML.append(gen.writeValueOf("GroupRoleIndex",(rs.wasNull()) ? null : temp.trim() ));
													outputXML.append(gen.writeValueOf("PasswordNeverExpire", rs.getString(20)));
													outputXML.append(gen.writeValueOf("PasswordExpiryTime", rs.getString(21)));
													outputXML.append(gen.writeValueOf("UserLocked", rs.getString(22)));
												}
												else
												{
													temp = rs.getString(18);
													outputXML.append(gen.writeValueOf("SuperiorIndex", (rs.wasNull()) ? null : temp.trim() ));
													outputXML.append(gen.writeValueOf("PasswordNeverExpire", rs.getString(19)));
													outputXML.append(gen.writeValueOf("PasswordExpiryTime", rs.getString(20)));
													outputXML.append(gen.writeValueOf("UserLocked", rs.getString(21)));
												}
											}
											else
											{
												outputXML.append(gen.writeValueOf("PasswordNeverExpire", rs.getString(19)));
												outputXML.append(gen.writeValueOf("PasswordExpiryTime", rs.getString(20)));
												outputXML.append(gen.writeValueOf("UserLocked", rs.getString(21)));
											}
											outputXML.append("</User>\n");
										}//end if
									}//end if
								}//end if
								// The folder list is wrapped in Folders even when the set has no
								// rows.
								FolderCount = 0;
								if (errCode >= 0)
									if( (prtUserGroupRequest = cstmt.getMoreResults()) ==  true)
								{
									rs = cstmt.getResultSet();
									outputXML.append("<Folders>\n");
									while (rs.next())
									{
										outputXML.append("<Folder>\n");
										String tmp = rs.getString(1);
										// The first folder row (FolderCount 0) is not inserted,
										// but rows 2 to 5 are. Each insert goes at the same offset
										// i, so later ones land in front: the User element shows
										// UserAttachment, UserTrash, UserSentItem and then
										// UserInbox just before MailId.
										switch (FolderCount)
										{
										case 1:	//Inbox
											outputXML.insert(i , gen.writeValueOf("UserInbox", tmp));
											break;
										case 2: 	//Sent Items
											outputXML.insert(i , gen.writeValueOf("UserSentItem", tmp));
											break;
										case 3:	//Trash
											outputXML.insert(i , gen.writeValueOf("UserTrash", tmp));
											break;
										case 4:	//Attachments
											outputXML.insert(i , gen.writeValueOf("UserAttachment", tmp));
											break;
										}//end switch
										// FolderCount ends as the number of folder rows and is
										// written after the list.
										FolderCount++;
										outputXML.append(gen.writeValueOf("FolderIndex", tmp));
										outputXML.append(gen.writeValueOf("ParentFolderIndex", rs.getString(2)));
										temp = rs.getString(3);
										outputXML.append(gen.writeValueOf("FolderName", (rs.wasNull()) ? null : temp.trim() ));
										outputXML.append(gen.writeValueOf("OwnerIndex", rs.getString(4)));
										temp = rs.getString(5);
										outputXML.append(gen.writeValueOf("CreationDateTime", (rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(6);
										outputXML.append(gen.writeValueOf("RevisedDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(7);
										outputXML.append(gen.writeValueOf("AccessDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(8);
										outputXML.append(gen.writeValueOf("DataDefIndex",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(9);
										outputXML.append(gen.writeValueOf("AccessType",(rs.wasNull()) ? null : temp.trim() ));
										outputXML.append(gen.writeValueOf("ImageVolumeIndex", rs.getString(10)));
										temp = rs.getString(11);
										outputXML.append(gen.writeValueOf("FolderType",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(12);
										outputXML.append(gen.writeValueOf("FolderLock",(rs.wasNull()) ? null : temp.trim() ));
										// Folder columns 13, 19 and 23 are not written.
										temp = rs.getString(14);
										outputXML.append(gen.writeValueOf("Location",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(15);
										outputXML.append(gen.writeValueOf("DeletedDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(16);
										outputXML.append(gen.writeValueOf("VersionFlag",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(17);
										outputXML.append(gen.writeValueOf("ExpiryDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(18);
										outputXML.append(gen.writeValueOf("Comment",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(20);
										outputXML.append(gen.writeValueOf("ACL",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(21);
										outputXML.append(gen.writeValueOf("FinalizedFlag",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(22);
										outputXML.append(gen.writeValueOf("FinalizedDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(24);
										outputXML.append(gen.writeValueOf("ACLMoreFlag",(rs.wasNull()) ? null : temp.trim() ));
										outputXML.append("</Folder>\n");
									}
									outputXML.append("</Folders>\n");
								}//end if
								if (errCode >= 0) 
									outputXML.append(gen.writeValueOf("FolderCount", String.valueOf(FolderCount)));
								if (errCode >= 0 && (prtUserGroupRequest = cstmt.getMoreResults()) ==  true)
								{
									// In this set, column 2 gives dataDefIndex, which the
									// text-field write at the end of this branch needs.
									rs = cstmt.getResultSet();
									outputXML.append("\n<DataDefinition>\n");
									boolean flag = false;
									int Id = 0;
									while (rs.next())
									{
										if(flag == false)
										{
											temp = rs.getString(1);
											outputXML.append(gen.writeValueOf("DataDefName",(rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(2);
											if (!rs.wasNull())
												dataDefIndex = Integer.parseInt(temp.trim());
											outputXML.append(gen.writeValueOf("DataDefIndex",(rs.wasNull()) ? null : temp.trim() ));
											outputXML.append("\n<Fields>\n");
											flag = true;
										}
										outputXML.append("<Field>\n");
										outputXML.append(gen.writeValueOf("IndexId", String.valueOf(rs.getInt(3))));
										temp = rs.getString(4);
										outputXML.append(gen.writeValueOf("IndexName",(rs.wasNull()) ? "" : temp.trim()));
										outputXML.append(gen.writeValueOf("IndexType", rs.getString(5).trim()));
										outputXML.append(gen.writeValueOf("IndexLength", String.valueOf(rs.getInt(6))));
										outputXML.append(gen.writeValueOf("IndexAttribute", String.valueOf(rs.getInt(7))));
										temp = rs.getString(8);
										outputXML.append(gen.writeValueOf("IndexValue",(rs.wasNull()) ? "" : temp.trim()));
										outputXML.append("\n</Field>\n");
									}//end while
									if (flag)
										outputXML.append("</Fields>\n");
									outputXML.append("</DataDefinition>\n");
								}//end if
								// The added and failed group sets list GroupIndex and RoleIndex
								// pairs, and each failure also carries a StatusCode.
								if (errCode >= 0 && (prtUserGroupRequest = cstmt.getMoreResults()) ==  true)
								{
									rs = cstmt.getResultSet();
									outputXML.append("<AddedGroups>\n");
									while (rs.next())
									{
										outputXML.append("<AddedGroup>\n");
										outputXML.append(gen.writeValueOf("GroupIndex",rs.getString(1)));
										outputXML.append(gen.writeValueOf("RoleIndex",rs.getString(2)));
										outputXML.append("</AddedGroup>\n");
									}//end while
									outputXML.append("</AddedGroups>\n");
								}//end if
								if (errCode >= 0 && (prtUserGroupRequest = cstmt.getMoreResults()) ==  true)
								{
									rs = cstmt.getResultSet();
									outputXML.append("<FailedGroups>\n");
									while (rs.next())
									{
										outputXML.append("<FailedGroup>\n");
										outputXML.append(gen.writeValueOf("GroupIndex",rs.getString(1)));
										outputXML.append(gen.writeValueOf("RoleIndex",rs.getString(2)));
										outputXML.append(gen.writeValueOf("StatusCode",rs.getString(3)));
										outputXML.append("</FailedGroup>\n");
									}//end while
									outputXML.append("</FailedGroups>\n");
								}
								// text index values are written straight into the data definition table
								if (errCode >= 0 && textIndexBuf.length() > 0 && dataDefIndex != 0 && userIndex != null)
									NGOAddUser.writeTextFields(con, dataDefIndex, userIndex, textIndexBuf.toString());
							}//ADD USER
							else if(operationAction.equalsIgnoreCase("2"))	//Modify User
							{
								// For a modify, the sets are the updated user, its data
								// definition, and then a set whose rows, if any, allow the
								// text-field updates.
								if( (prtUserGroupRequest = cstmt.getMoreResults()) ==  true)
								{

									rs = cstmt.getResultSet();
									if (rs.next())
									{
										outputXML.append("<User>\n");
										outputXML.append(gen.writeValueOf("UserIndex", rs.getString(1)));
										temp = rs.getString(2);
										outputXML.append(gen.writeValueOf("Name", (rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(3);
										outputXML.append(gen.writeValueOf("PersonalName", (rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(4);
										outputXML.append(gen.writeValueOf("FamilyName", (rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(5);
										outputXML.append(gen.writeValueOf("CreationDateTime", (rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(6);
										outputXML.append(gen.writeValueOf("ExpiryDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(7);
										outputXML.append(gen.writeValueOf("Privileges",(rs.wasNull()) ? null : temp.trim() ));
										outputXML.append(gen.writeValueOf("Account", rs.getString(9)));
										temp = rs.getString(10);
										outputXML.append(gen.writeValueOf("Comment",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(11);
										outputXML.append(gen.writeValueOf("DeletedDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(12);
										outputXML.append(gen.writeValueOf("UserAlive",(rs.wasNull()) ? null : temp.trim() ));
										// Unlike the add reply, the folder indexes are columns
										// 13–15 of the user row.
										outputXML.append(gen.writeValueOf("UserInbox", rs.getString(13)));
										outputXML.append(gen.writeValueOf("UserSentItem", rs.getString(14)));
										outputXML.append(gen.writeValueOf("UserTrash", rs.getString(15)));
										temp = rs.getString(16);
										outputXML.append(gen.writeValueOf("MailID", (rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(17);
										outputXML.append(gen.writeValueOf("Fax", (rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(18);
										outputXML.append(gen.writeValueOf("NoteColor", (rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(19);
										outputXML.append(gen.writeValueOf("ParentGroupIndex", (rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(20);
										// A "G" SuperiorFlag adds GroupRoleIndex at column 22 and
										// moves the password and lock columns to 23–25. A NULL
										// flag reads them from 22–24.
										if (!rs.wasNull())
										{
											outputXML.append(gen.writeValueOf("SuperiorFlag",""+ temp));
											if (temp.trim().equalsIgnoreCase("G"))
											{
												temp = rs.getString(21);
												outputXML.append(gen.writeValueOf("SuperiorIndex", (rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(22);
												outputXML.append(gen.writeValueOf("GroupRoleIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(23);
												outputXML.append(gen.writeValueOf("PasswordNeverExpire",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(24);
												outputXML.append(gen.writeValueOf("PasswordExpiryTime",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(25);
												outputXML.append(gen.writeValueOf("UserLock",(rs.wasNull()) ? null : temp.trim() ));
											}
											else
											{
												temp = rs.getString(21);
												outputXML.append(gen.writeValueOf("SuperiorIndex", (rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(22);
												outputXML.append(gen.writeValueOf("PasswordNeverExpire",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(23);
												outputXML.append(gen.writeValueOf("PasswordExpiryTime",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(24);
												outputXML.append(gen.writeValueOf("UserLock",(rs.wasNull()) ? null : temp.trim() ));
											}
										}
										else
										{
											temp = rs.getString(22);
											outputXML.append(gen.writeValueOf("PasswordNeverExpire",(rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(23);
											outputXML.append(gen.writeValueOf("PasswordExpiryTime",(rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(24);
											outputXML.append(gen.writeValueOf("UserLock",(rs.wasNull()) ? null : temp.trim() ));
										}
										outputXML.append("</User>\n");
										// The data-definition set and the text updates are read
										// only when the user row exists.
										FolderCount = 0;
										if( (prtUserGroupRequest = cstmt.getMoreResults()) ==  true)
										{
											boolean flag = false;
											rs = cstmt.getResultSet();
											outputXML.append("<DataDefinition>\n");
											while (rs.next())
											{
												if(flag == false)
												{
													// Here the data definition index is column 1 and its
													// name column 2, the reverse of the add reply.
													dataDefIndex = rs.getInt(1);
													outputXML.append(gen.writeValueOf("DataDefIndex", String.valueOf(dataDefIndex)));
													outputXML.append(gen.writeValueOf("DataDefName", rs.getString(2)));
													outputXML.append("\n<Fields>\n");
													flag = true;
												}
												outputXML.append("<Field>\n");
												outputXML.append(gen.writeValueOf("IndexId", String.valueOf(rs.getInt(3))));
												temp = rs.getString(4);
												outputXML.append(gen.writeValueOf("IndexName",(rs.wasNull()) ? "" : temp.trim()));
												outputXML.append(gen.writeValueOf("IndexType", rs.getString(5)));
												outputXML.append(gen.writeValueOf("IndexLength", String.valueOf(rs.getInt(6))));
												outputXML.append(gen.writeValueOf("IndexAttribute", String.valueOf(rs.getInt(7))));
												temp = rs.getString(8);
												outputXML.append(gen.writeValueOf("IndexValue",(rs.wasNull()) ? "" : temp.trim()));
												outputXML.append("</Field>\n");
											}//end while
											if (flag)
												outputXML.append("</Fields>\n");
											outputXML.append("</DataDefinition>\n");
										}//end if
										boolean textIndexFlag = false;
										// Any row in this set sets textIndexFlag; without one, no
										// text index values are written.
										if( (prtUserGroupRequest = cstmt.getMoreResults()) ==  true)
										{
											rs = cstmt.getResultSet();                 
											if (rs.next())
												textIndexFlag = true;
										}//End if
										idxStr = null;
										if(textIndexBuf != null)
											idxStr = textIndexBuf.toString();
										// textIndexBuf is always created above, so the length of
										// its text decides whether any update is tried.
										asciiLen = idxStr.length();
										// text index values are written straight into the data definition table
										if(asciiLen > 0 && errCode == 0 && dataDefIndex != 0 && textIndexFlag == true)
										{
											// Updates run only when errCode is exactly 0. For
											// example, the record "7", Char255, "abc", Char252
											// with dataDefIndex 3 becomes UPDATE DDT_3 SET FIELD_7
											// = ? WHERE foldDocFlag = 'U' AND foldDocIndex = ?,
											// bound with "abc" and userIndex, which must parse as
											// an int.
											stIndex =  new StringTokenizer(idxStr,JTSConstant.Char252);
											dataField = null; 
											indexValue = "";
											tokens = "";
											dataDefTableName = null;
											columnName = null;
											tempRoleFlag = '\0'; 
											dataDefinitionTableName = "DDT_"+dataDefIndex;
											while (stIndex.hasMoreTokens()) 
											{
												tokens = stIndex.nextToken();
												StringTokenizer innerToken = new StringTokenizer(tokens,JTSConstant.Char255);
												if (innerToken.hasMoreTokens()) 
													columnName = "FIELD_"+innerToken.nextToken();
												if (innerToken.hasMoreTokens()) 
													indexValue = innerToken.nextToken();
												pstm = con.prepareStatement("UPDATE " +dataDefinitionTableName +" SET "+columnName +" = ? WHERE foldDocFlag = 'U'  AND foldDocIndex = ?");
												// A value equal to JTSConstant.Char22 is written as
												// NULL, just as an empty one would be.
												if (!indexValue.equals("") && !indexValue.equals(JTSConstant.Char22))
												{
													byte[] xml = new byte[indexValue.length()];
													xml = indexValue.getBytes();
													ByteArrayInputStream bais = new ByteArrayInputStream(xml);
													pstm.setCharacterStream(1,new StringReader(indexValue), indexValue.length());
												}
												else
													pstm.setNull(1,java.sql.Types.LONGVARCHAR);
												pstm.setInt(2, Integer.parseInt(userIndex));
												pstm.executeUpdate();
												pstm.close();
											}
										}
									}//end if
								}//end if
							}//End Modify User
							else if(operationAction.equalsIgnoreCase("5"))	//Add Group To User(s)
							{
								// For adding a group to users, the added set and the failed set
								// are read in turn. In the bare GroupIndex form, only GroupIndex
								// is written, plus StatusCode from column 3 for failures, with no
								// wrapper per entry.
								if(errCode >= 0)
								{
									if((prtUserGroupRequest = cstmt.getMoreResults()) == true)
									{
										rs = cstmt.getResultSet();
										if (!dataContainsGroupIndexOnly)
										{
											outputXML.append("<AddedGroups>\n");
											while (rs.next())
											{
												outputXML.append("<AddedGroup>\n");
												temp = rs.getString(1);
												outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(2);
												outputXML.append(gen.writeValueOf("RoleIndex",(rs.wasNull()) ? null : temp.trim() ));
												outputXML.append("</AddedGroup>\n");
											}
											outputXML.append("</AddedGroups>\n");
										}
										else
										{
											outputXML.append("<AddedGroups>\n");
											while (rs.next())
											{
												temp = rs.getString(1);
												outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
											}
											outputXML.append("</AddedGroups>\n");
										}
										if((prtUserGroupRequest = cstmt.getMoreResults()) == true)
										{
											rs = cstmt.getResultSet();
											if (!dataContainsGroupIndexOnly)
											{
												outputXML.append("<FailedGroups>\n");
												while (rs.next())
												{
													outputXML.append("<FailedGroup>\n");
													temp = rs.getString(1);
													outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
													temp = rs.getString(2);
													outputXML.append(gen.writeValueOf("RoleIndex",(rs.wasNull()) ? null : temp.trim() ));
													temp = rs.getString(3);
													outputXML.append(gen.writeValueOf("StatusCode",(rs.wasNull()) ? null : temp.trim() ));
													outputXML.append("</FailedGroup>\n");
												}
												outputXML.append("</FailedGroups>\n");
											}
											else
											{
												outputXML.append("<FailedGroups>\n");
												while (rs.next())
												{
													temp = rs.getString(1);
													outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
													temp = rs.getString(3);
													outputXML.append(gen.writeValueOf("StatusCode",(rs.wasNull()) ? null : temp.trim() ));
												}
												outputXML.append("</FailedGroups>\n");
											}
										}
									}
									// Operation 5 closes the last result set it read before
									// leaving.
									rs.close();
									rs = null;
								}
							}//End Add Group To User(s)
							else if(operationAction.equalsIgnoreCase("7"))	//MODIFY GROUP
							{
								// For a group modify, the group fields of each row are written
								// straight into the reply, without a Group wrapper.
								if( (prtUserGroupRequest = cstmt.getMoreResults()) ==  true)
								{
									rs = cstmt.getResultSet();
									while(rs.next())
									{
										int iData=0;
										temp = rs.getString(1);
										outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim()));
										iData = rs.getInt(2);
										temp = rs.getString(3);
										outputXML.append(gen.writeValueOf("GroupName",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(4);
										outputXML.append(gen.writeValueOf("CreationDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(5);
										outputXML.append(gen.writeValueOf("ExpiryDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(6);
										outputXML.append(gen.writeValueOf("Privileges",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(7);
										outputXML.append(gen.writeValueOf("OwnerIndex", (rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(8);
										outputXML.append(gen.writeValueOf("Comment",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(9);
										outputXML.append(gen.writeValueOf("GroupType",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(10);
										outputXML.append(gen.writeValueOf("OwnerName",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(11);
										// With mainGroupFlag set, column 11 is written as
										// MainGroupIndex. Otherwise column 2 becomes
										// MainGroupIndex and column 11 ParentGroupIndex. E.g. main
										// group 5 with no parent (flag 1) writes column 11 as
										// MainGroupIndex and no ParentGroupIndex.
										if (mainGroupFlag != 0)
											outputXML.append(gen.writeValueOf("MainGroupIndex",(rs.wasNull()) ? null : temp.trim() ));	
										else
										{
											outputXML.append(gen.writeValueOf("MainGroupIndex", String.valueOf(iData)));
											outputXML.append(gen.writeValueOf("ParentGroupIndex",(rs.wasNull()) ? null : temp.trim() ));	
										}
									}//while
								}//End if
							}//END MODIFY GROUP
							else if(operationAction.equalsIgnoreCase("8"))	//MODIFY MAIN GROUP
							{
								// Uses the same layout as operation 7, except that each row is
								// wrapped in Group, GroupIndex is read as an int, and columns 8
								// and 9 are GroupType and Comment.
								if( (prtUserGroupRequest = cstmt.getMoreResults()) ==  true)
								{
									rs = cstmt.getResultSet();
									while(rs.next())
									{
										outputXML.append("<Group>\n");
										int iData = 0;
										outputXML.append(gen.writeValueOf("GroupIndex", String.valueOf(rs.getInt(1))));
										iData = rs.getInt(2);
										temp = rs.getString(3);
										outputXML.append(gen.writeValueOf("GroupName",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(4);
										outputXML.append(gen.writeValueOf("CreationDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(5);
										outputXML.append(gen.writeValueOf("ExpiryDateTime",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(6);
										outputXML.append(gen.writeValueOf("Privileges",(rs.wasNull()) ? null : temp.trim() ));
										outputXML.append(gen.writeValueOf("OwnerIndex", String.valueOf(rs.getInt(7))));
										temp = rs.getString(8);
										// GroupType is written as the first character of column 8.
										outputXML.append(gen.writeValueOf("GroupType", String.valueOf( (rs.wasNull())? '\0' : temp.charAt(0))));
										temp = rs.getString(9);
										outputXML.append(gen.writeValueOf("Comment",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(10);
										outputXML.append(gen.writeValueOf("OwnerName",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(11);
										if (mainGroupFlag != 0)
										{
											outputXML.append(gen.writeValueOf("MainGroupIndex",temp.trim()));
										}
										else
										{
											outputXML.append(gen.writeValueOf("MainGroupIndex",String.valueOf(iData)));
											outputXML.append(gen.writeValueOf("ParentGroupIndex", (rs.wasNull()) ? null : temp.trim() ));
										}
										outputXML.append("</Group>\n");
									}//end while
								}//End if
							}//END MODIFY MAIN GROUP
							else if(operationAction.equalsIgnoreCase("4"))	//ADD USER To Group(s)
							{
								// Mirrors operation 5 with users: an added set and then a failed
								// set, with the bare UserIndex form writing UsersAdded.
								if(errCode >= 0)
								{
									if((prtUserGroupRequest = cstmt.getMoreResults()) == true)
									{
										rs = cstmt.getResultSet();
										if (!dataContainsGroupIndexOnly)
										{
											outputXML.append("<AddedUsers>\n");
											while (rs.next())
											{
												outputXML.append("<AddedUser>\n");
												temp = rs.getString(1);
												outputXML.append(gen.writeValueOf("UserIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(2);
												outputXML.append(gen.writeValueOf("RoleIndex",(rs.wasNull()) ? null : temp.trim() ));
												outputXML.append("</AddedUser>\n");
											}

											outputXML.append("</AddedUsers>\n");
										}
										else
										{
											outputXML.append("<UsersAdded>\n");
											while(rs.next())	
											{
												temp = rs.getString(1);
												outputXML.append(gen.writeValueOf("UserIndex",(rs.wasNull()) ? null : temp.trim() ));
											}
											outputXML.append("</UsersAdded>\n");
										}
									}
									if((prtUserGroupRequest = cstmt.getMoreResults()) == true)
									{
										rs = cstmt.getResultSet();
										if (!dataContainsGroupIndexOnly)
										{
											outputXML.append("<FailedUsers>\n");
											while (rs.next())
											{
												outputXML.append("<FailedUser>\n");
												temp = rs.getString(1);
												outputXML.append(gen.writeValueOf("UserIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(2);
												outputXML.append(gen.writeValueOf("RoleIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(3);
												outputXML.append(gen.writeValueOf("StatusCode",(rs.wasNull()) ? null : temp.trim() ));
												outputXML.append("</FailedUser>\n");
											}
											outputXML.append("</FailedUsers>\n");
										}
										else
										{
											rs = cstmt.getResultSet();
											outputXML.append("<FailedUsers>\n");
											while (rs.next())
											{
												temp = rs.getString(1);
												outputXML.append(gen.writeValueOf("UserIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(3);
												outputXML.append(gen.writeValueOf("StatusCode",(rs.wasNull()) ? null : temp.trim() ));
											}
											outputXML.append("</FailedUsers>\n");
										}
									}
								}//end if	
							}//End ADD USER To Group(s)
							else if(operationAction.equalsIgnoreCase("10")) //Query roles
							{
								// Role details are written only when another set follows and
								// ProcessType is not "D".
								if(prtUserGroupRequest = cstmt.getMoreResults() == true && !processType.trim().equalsIgnoreCase("D"))
								{
									rs = cstmt.getResultSet();
									if(rs.next())
									{
										outputXML.append("<RoleInfo>\n");
										temp = rs.getString(1);
										outputXML.append(gen.writeValueOf("RoleId",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(2);
										outputXML.append(gen.writeValueOf("RoleName",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(3);
										outputXML.append(gen.writeValueOf("RoleDescription",(rs.wasNull()) ? null : temp.trim() ));
										temp = rs.getString(4);
										outputXML.append(gen.writeValueOf("ManyUserFlag",(rs.wasNull()) ? null : temp.trim() ));
										outputXML.append("</RoleInfo>\n");
									}//end if
								}//end if
							}
							else if (operationAction.equalsIgnoreCase("11")) //Revoke roles
							{
								// Revoking roles lists the deleted roles and then the failed ones,
								// each with GroupIndex, UserIndex and RoleIndex, plus StatusCode
								// for failures.
								if(errCode >= 0)
								{
									if((prtUserGroupRequest = cstmt.getMoreResults()) == true)
									{
										rs = cstmt.getResultSet();
										outputXML.append("<DeletedRoles>\n");
										while(rs.next())
										{
											outputXML.append("<Role>\n");
											temp = rs.getString(1);
											outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(2);
											outputXML.append(gen.writeValueOf("UserIndex",(rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(3);
											outputXML.append(gen.writeValueOf("RoleIndex",(rs.wasNull()) ? null : temp.trim() ));
											outputXML.append("</Role>\n");
										}
										outputXML.append("</DeletedRoles>\n");
									}//end if
									if((prtUserGroupRequest = cstmt.getMoreResults()) == true)
									{
										rs = cstmt.getResultSet();
										outputXML.append("<FailedRoles>\n");
										while(rs.next())
										{
											outputXML.append("<Role>\n");
											temp = rs.getString(1);
											outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(2);
											outputXML.append(gen.writeValueOf("UserIndex",(rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(3);
											outputXML.append(gen.writeValueOf("RoleIndex",(rs.wasNull()) ? null : temp.trim() ));
											temp = rs.getString(4);
											outputXML.append(gen.writeValueOf("StatusCode",(rs.wasNull()) ? null : temp.trim() ));
											outputXML.append("</Role>\n");
										}//end while
										outputXML.append("</FailedRoles>\n");
									}//end if
								}
							}

							else if (operationAction.equalsIgnoreCase("12"))	//Map user To Group(s)
							{
								// Mapping a user to groups lists the added and then the failed
								// user and group pairs, failures with a StatusCode.
								if(errCode >= 0)
								{
									if((prtUserGroupRequest = cstmt.getMoreResults()) == true)
									{
										rs = cstmt.getResultSet();
											outputXML.append("<AddedUsers>\n");
											while (rs.next())
											{
												outputXML.append("<User>\n");
												temp = rs.getString(1);
												outputXML.append(gen.writeValueOf("UserIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(2);
												outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
												outputXML.append("</User>\n");
											}
											outputXML.append("</AddedUsers>\n");
									}
									if((prtUserGroupRequest = cstmt.getMoreResults()) == true)
									{
										rs = cstmt.getResultSet();
											outputXML.append("<FailedUsers>\n");
											while (rs.next())
											{
												outputXML.append("<User>\n");
												temp = rs.getString(1);
												outputXML.append(gen.writeValueOf("UserIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(2);
												outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(3);
												outputXML.append(gen.writeValueOf("StatusCode",(rs.wasNull()) ? null : temp.trim() ));
												outputXML.append("</User>\n");
											}
										outputXML.append("</FailedUsers>\n");
									}
								}//end if
							}//End Map User To Group(s)
							else if(operationAction.equalsIgnoreCase("13"))	//ADD / Delete GROUP To ROLE
							{
								if(errCode >= 0)
								{
									if((prtUserGroupRequest = cstmt.getMoreResults()) == true)
									{
										rs = cstmt.getResultSet();
										if (rs != null)
										{
											// A ProcessType of "A" names the first set
											// AddedGroupRoles; any other value, including empty,
											// names it DeletedGroupRoles.
											if (processType.trim().equalsIgnoreCase("A"))
											{
												outputXML.append("\n<AddedGroupRoles>\n");
												while (rs.next())
												{
													outputXML.append("<AddedGroupRole>");
													temp = rs.getString(1);
													outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
													temp = rs.getString(2);
													outputXML.append(gen.writeValueOf("RoleIndex",(rs.wasNull()) ? null : temp.trim() ));
													outputXML.append("</AddedGroupRole>\n");
												}//end while
												outputXML.append("</AddedGroupRoles>\n");
											}
											else	
											{
												outputXML.append("\n<DeletedGroupRoles>\n");
												while (rs.next())
												{
													outputXML.append("<DeletedGroupRole>");
													temp = rs.getString(1);
													outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
													temp = rs.getString(2);
													outputXML.append(gen.writeValueOf("RoleIndex",(rs.wasNull()) ? null : temp.trim() ));
													outputXML.append("</DeletedGroupRole>\n");
												}//end while
												outputXML.append("</DeletedGroupRoles>\n");
											}	//end else
											// Each operation-13 set is closed right after it is
											// read.
											rs.close();
										}//end if
									}//end if

									if((prtUserGroupRequest = cstmt.getMoreResults()) == true)
									{
										rs = cstmt.getResultSet();
										if (rs != null)
										{
											outputXML.append("<FailedGroupRoles>\n");
											while (rs.next())
											{
												outputXML.append("<FailedGroupRole>");
												temp = rs.getString(1);
												outputXML.append(gen.writeValueOf("GroupIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(2);
												outputXML.append(gen.writeValueOf("RoleIndex",(rs.wasNull()) ? null : temp.trim() ));
												temp = rs.getString(3);
												outputXML.append(gen.writeValueOf("StatusCode",(rs.wasNull()) ? null : temp.trim() ));
												outputXML.append("</FailedGroupRole>\n");
											}
											outputXML.append("</FailedGroupRoles>\n");
											rs.close();
										}
									}//end if
								}
							}//End ADD / Delete GROUP To ROLE
						}//MAIN IF
					}//END else
				}//end if
				// Closing is reached for every request that got past execution, including error
				// statuses.
				outputXML.append(gen.closeOutputFile("NGOProcessUserGroupRequest"));
			}while(false);
		}
		catch (JTSException excp)
		{
			// A JTSException keeps its own code and message, such as -50177 from the modify
			// license check.
			errCode = excp.getErrorCode();
			errDesc = excp.getMessage();
		}
		catch(SQLException excp)
		{
			// SQL errors without a vendor code are described by JTSSQLError from the SQL state,
			// with the state appended; otherwise the driver message is used.
			if(excp.getErrorCode() == 0)
				errDesc = new JTSSQLError(excp.getSQLState()).getMessage() +"(SQL State : "+excp.getSQLState() +")";
			else
				errDesc = excp.getMessage();

			if(excp.getErrorCode() == 2627)
			{
				// duplicate key: find the column behind the violated constraint
				String constraintName = new String(),columnName = new String() , tableName = null;
				String tmpStr = errDesc;
				// The message is cut at single quotes: the first quoted text is the constraint,
				// and the second is the table with its schema dropped. For a message containing
				// 'C1' and later 'dbo.T1', constraintName is C1 and tableName is T1.
				tmpStr = tmpStr.substring(tmpStr.indexOf("'")+1);
				constraintName = tmpStr.substring(0,tmpStr.indexOf("'"));
				tmpStr = tmpStr.substring(tmpStr.indexOf("'")+1);
				tmpStr = tmpStr.substring(tmpStr.indexOf("'")+1);
				tableName = tmpStr.substring(0,tmpStr.indexOf("'"));
				tableName = tableName.substring(tableName.lastIndexOf('.') + 1);
				// A fresh reply is built here and errCode is not changed. When errCode is still 0,
				// as when execute itself fails, the finally block returns this reply instead of
				// throwing.
				outputXML = new StringBuffer(500);
				outputXML.append(gen.createOutputFile("NGOProcessUserGroupRequest"));
				try
				{
					String query = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS A, INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE B " +
					"WHERE\tB.TABLE_NAME = ?" + " AND\tA.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND " +
					"     A.CONSTRAINT_NAME = ?";
					pstm = con.prepareStatement(query);
					pstm.setString(1, tableName);
					pstm.setString(2, constraintName);
					
					pstm.execute();
					ResultSet columnRs = pstm.getResultSet();
					if (columnRs!=null && columnRs.next())
						columnName = columnRs.getString(1);
					// A constraint on FOLDOCINDEX or FOLDOCFLAG gives error -50033 with no field
					// name.
					if (columnName.equalsIgnoreCase("FOLDOCINDEX") || columnName.equalsIgnoreCase("FOLDOCFLAG"))
					{
						outputXML.append(gen.writeValueOf("Error",JTSDBError.getMessage(-50033,con,userDBId) ));
						outputXML.append(gen.closeOutputFile("NGOProcessUserGroupRequest"));
					}
					else
					{
						// The first six characters are dropped, so FIELD_12 gives 12, which is
						// looked up in PDBGLOBALINDEX for the field's name. Without a match, the
						// column name itself is reported as FieldName.
						String tempStr = columnName.substring(6);
						query = " SELECT RTRIM(DataFieldName) " +
						"\tFROM PDBGLOBALINDEX" +
						"\tWHERE DataFieldIndex = ?";
						PreparedStatement fieldPstm = con.prepareStatement(query);
						fieldPstm.setString(1, tempStr);
						fieldPstm.execute();
						ResultSet fieldRs = fieldPstm.getResultSet();
						if (fieldRs!=null && fieldRs.next())
							columnName = fieldRs.getString(1);
						outputXML.append(gen.writeValueOf("Error",JTSDBError.getMessage(-50137,con,userDBId) ));
						outputXML.append(gen.writeValueOf("FieldName", columnName ));
						outputXML.append(gen.closeOutputFile("NGOProcessUserGroupRequest"));
						fieldPstm.close();
						fieldRs.close();
					}
					pstm.close();
					columnRs.close();
				}
				catch(SQLException sqlExp)
				{
					// A failure in this lookup is only logged, and whatever part of the reply was
					// built remains.
					DatabaseTransactionServer.errorlog.debug("",sqlExp);
				}
			}
			
			else
			{
				// Other SQL errors are logged and reported as -1003 with the description chosen
				// above.
				DatabaseTransactionServer.errorlog.debug("",excp);
				errCode = -1003;
			}
		}
		catch(NumberFormatException excp)
		{
			// A NumberFormatException becomes -1012 and leaves errDesc null.
			DatabaseTransactionServer.errorlog.debug("",excp);
			errCode = -1012;
		}
		catch(NullPointerException excp)
		{
			// Any NullPointerException, whatever its cause, is reported as -1001 with the fixed
			// license text.
			DatabaseTransactionServer.errorlog.debug("",excp);
			errCode = -1001;
			errDesc = "Invalid license information";
		}
		catch(Exception excp)
		{
			// Any other exception becomes -1000 with its toString as the description.
			DatabaseTransactionServer.errorlog.debug("",excp);
			errCode = -1000;
			errDesc = excp.toString();
		}
		catch(Error excp)
		{
			DatabaseTransactionServer.errorlog.debug("",excp);
			errCode = -1000;
			errDesc = excp.toString();
		}
		finally
		{
			try
			{
				// Errors while closing are ignored.
				if (rs != null) 
					rs.close();
				if (stmt != null)
					stmt.close();
				if (cstmt != null) 
					cstmt.close();
			}
			catch(Exception excp)	{}
			// Because this throw and the return below sit in finally, they override the outcome of
			// the try and catch blocks: any nonzero code becomes a JTSException, and otherwise
			// outputXML is returned.
			if (errCode != 0)
			{
				throw new JTSException(errCode, errDesc);
			}

			return outputXML.toString();
		}
	}
}
