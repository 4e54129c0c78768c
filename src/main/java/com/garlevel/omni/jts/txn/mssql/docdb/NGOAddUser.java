/*
 * Adds a user to a cabinet: it checks the licence allowance for the requested user type, validates
 * and encodes the password, passes the request values to the PRTAddUser stored procedure as 29
 * positional parameters, and turns the procedure's result sets into the XML reply. Before the
 * call, execute reads optional policy settings from PDBLicense and PDBUserConfig and keeps its
 * coded defaults when a query fails or finds no row. The result sets are read in a fixed order:
 * status, new user row, folders, data definition, added groups, failed groups. With maker-checker
 * on, the stored operation XML is rewritten to carry the encoded password, and text-type index
 * values are written afterwards by writeTextFields.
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
  * Adds new user to the database.
  */

public class NGOAddUser extends NGOServerInterface
{
	/**
	 * Adds new user to the database.
	 * @param	con	Connection with database.
	 * @param	parser	Parser containing values required to
	 *	add new user to the cabinet.
	 * @param	gen	Generator containing structure format of XML
	 * output bytes.
	 * @return	String	containing XML output bytes
	 * @exception	JTSException	occurres in case of some error condition
	 */
	public String execute (Connection con,XMLParser parser,
												 XMLGenerator gen) 
													throws JTSException
	{
		CallableStatement cstmt = null;
		int errorCode = 0;
		// Default minimum password length, kept when PDBUserConfig has no Passwordlen row or the
		// query fails.
		int minpwdlen=8; 
		int minPwdSpCharCnt=0; 
		String errorMsg = null;
		StringBuffer strB = null;
		strB = null;
		int folderIndex = 0;
		// Used only for the maker-checker OperationXML update; the finally block closes it if that
		// update did not.
		PreparedStatement pstmt =null;	
		Statement stmt = null;
		String temp = null;
		// Holds the encoded-image text of the encrypted password, built only when maker-checker is
		// on and the password is not empty.
		String operationXml = null;
		char autoPassword  = 'N';
		String passwordAlgorithm=null;
		try
		{
			// A missing or non-numeric UserDBId raises NumberFormatException, which is reported as
			// -1012 with no message.
			int DBIndex			= Integer.parseInt(parser.getValueOf("UserDBId"));
			stmt		= con.createStatement();
			ResultSet rs		= null;
			int limitCount		= 0;
			int countIndex		= 0;
			int encres			= 0;
			JTSEncryption enc	= new JTSEncryption();
			String limit = parser.getValueOf("UserType");
			// An empty UserType means 'U'; otherwise only the first letter counts, upper-cased, so
			// "internal" gives 'I'.
			char c = limit.equals("")
			? 'U':limit.trim().toUpperCase().charAt(0);
			
			switch(c)
			{
				case 'U':rs=stmt.executeQuery("select License , Encr  from PDBCabinet");
						break;
				case 'I':rs=stmt.executeQuery("select MaxNoOfInternalPortalUsers , EncrInternalPortalUsers  from PDBLicense");break;
				case 'E':rs=stmt.executeQuery("select MaxNoOfExternalPortalUsers , EncrExternalPortalUsers  from PDBLicense");break;
				case 'F':rs=stmt.executeQuery("select MaxNoOfFixedUsers , EncrFixedUsers  from PDBLicense");break;
				case 'S':rs=stmt.executeQuery("select MaxNoOfSUsers , EncrSUsers  from PDBLicense");break;
				// Any other letter is treated as 'U', and c keeps that value because it is sent as
				// parameter 29.
				default :c = 'U';
						rs=stmt.executeQuery("select License , Encr  from PDBCabinet");
			}
			// With no row, limitCount stays 0 and limit still holds the UserType text, which then
			// goes to the licence comparison.
			if (rs.next())
			{
				limitCount = rs.getInt(1);
				// If this column is SQL NULL, limit.trim() below raises NullPointerException,
				// reported as -1001 "Invalid license information".
				limit=rs.getString(2);
				rs.close();
			}
			String pwdSensitivity = "Y"; 
			// Each optional setting is read in its own try so that a missing column or table keeps
			// only that setting at its default.
			try
			{
				rs = stmt.executeQuery("select PwdSensitivity, PasswordAlgorithm from PDBLicense");
				if (rs.next()) 
				{
					// A NULL column throws inside the try, so pwdSensitivity keeps "Y" and
					// passwordAlgorithm stays null.
					pwdSensitivity = rs.getString(1).trim(); 
					passwordAlgorithm=rs.getString(2).trim();
					rs.close();
				}
			}
			catch (Exception ign) {}
				
			try 
			{
				rs=stmt.executeQuery("SELECT Passwordlen FROM PDBUserConfig");
				if (rs.next()) 
				{
					minpwdlen=rs.getInt(1);
					rs.close();
				}

			} 
			catch (Exception ignore) {}

		
			try 
			{
				rs=stmt.executeQuery("SELECT MinSpecialCharCount,AutoPassword FROM PDBUserConfig");
				if (rs.next())
				{
					minPwdSpCharCnt=rs.getInt(1);
					// Only the first character is compared with 'Y'; an empty value throws here
					// and leaves autoPassword at 'N'.
					autoPassword = rs.getString(2).charAt(0);
					rs.close();
				}
			} 
			catch (Exception ignore) {}

			String isMakerCheckerEnabled = "N"; 
			try
			{
				rs = stmt.executeQuery("SELECT IsMakerCheckerEnabled FROM PDBLicense");
				if (rs.next()) 
				{
					isMakerCheckerEnabled = rs.getString(1).trim(); 
					rs.close();
				}
			}
			catch (Exception ign) {}
			
			// Closed here because the rest of the method uses the callable statement; the finally
			// block closes it again.
			stmt.close();
			
			strB = new StringBuffer(500);
			strB.append(gen.createOutputFile ("NGOAddUser"));

			// A limit of -1 skips the encrypted comparison and is replaced by 32767, the largest
			// short, so it fits parameter 13.
			if(limitCount == -1) 
			{
				encres = 1;
				limitCount = 32767;
			}
			else 
			{
				// countIndex is always 0 here; only a result of 1 lets the insert go ahead.
				encres = enc.compareLocaleString(countIndex, limitCount,
										limit.trim(), ServerProperty.getReference().getCharacterSet());
			}

			// A failed licence check writes status -50177 into the reply and returns normally
			// instead of throwing.
			if (encres != 1)
			{
				strB.append(gen.writeValueOf ("Status","-50177"));
				strB.append(gen.writeValueOf ("Error", JTSDBError.getMessage(-50177,con,DBIndex)));
			}
			else
			{
				// The parameter order is fixed: 1 to 22 user fields, 23 to 27 index chunks, 28
				// salt or key, 29 user type letter.
				cstmt=con.prepareCall("exec PRTAddUser ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");

				cstmt.setInt(1,DBIndex);
				cstmt.setString(2,DatabaseTransactionServer.hostName);
				temp = parser.getValueOf("CreationDateTime");
				// Each optional request value follows the same rule: an empty string is sent as
				// SQL NULL of the column's type.
				if(temp.equals(""))
					cstmt.setNull(3,Types.CHAR);
				else
					cstmt.setString(3,temp);
				temp = parser.getValueOf("Name");
				// Kept to reject a password equal to the user's name after all parameters are set.
				String uName = temp;
				if(temp.equals(""))
					cstmt.setNull(4,Types.CHAR);
				else
					cstmt.setString(4,temp);
				String password = null;
				if (autoPassword=='Y')
					password = CheckPasswdStr.generatePassword(minpwdlen+5+minPwdSpCharCnt,1,1,1,minPwdSpCharCnt,'N');
				else
					password = parser.getValueOf("Password");

				CheckPasswdStr chkpwd = new CheckPasswdStr(password);
				// Generated passwords are checked the same way as supplied ones; any non-zero
				// result is thrown as a JTSException with that code and its message.
				int IsPasswordValidStrong = chkpwd.checkPasswordStrength(minpwdlen,minPwdSpCharCnt);
				if(IsPasswordValidStrong != 0)
				{
					
					throw new JTSException (IsPasswordValidStrong, JTSDBError.getMessage(IsPasswordValidStrong,con,DBIndex));
				}

                JTSSecurity jtssecurity = new JTSSecurity();
                // The password is trimmed before encoding, so leading or trailing blanks are not
                // part of the stored value.
                byte [] encpwd = jtssecurity.encode(password.trim(),passwordAlgorithm, null, pwdSensitivity,ServerProperty.getReference().getCharacterSet()); 

				// Read from the same JTSSecurity instance after encode; null makes parameter 28
				// SQL NULL and skips the PasswordSaltOrKey element.
				String pwdSaltOrKey = jtssecurity.getPasswordSaltOrKey();

				if(isMakerCheckerEnabled.equalsIgnoreCase("Y") && !password.equals(""))
				{
					operationXml = EncodeImage.encodeImageData(encpwd).toString();
				}
				// An empty password is sent as NULL instead of the encoded bytes.
				if(password.equals(""))
					cstmt.setNull(5,Types.VARBINARY);
				else
					cstmt.setBytes(5,encpwd);

				temp = parser.getValueOf("PersonalName");
				String pName = temp;
				if(temp.equals(""))
					cstmt.setNull(6,Types.CHAR);
				else
					cstmt.setString(6,temp);

				temp = parser.getValueOf("FamilyName");
				String fName = temp;
				if(temp.equals(""))
					cstmt.setNull(7,Types.CHAR);
				else
					cstmt.setString(7,temp);

				temp = parser.getValueOf("Privileges");
				if(temp.equals(""))
					cstmt.setNull(8,Types.CHAR);
				else
					cstmt.setString(8,temp);

				temp = parser.getValueOf("Account");
				if(temp.equals(""))
					cstmt.setNull(9,Types.INTEGER);
				else
					cstmt.setInt(9,Integer.parseInt(temp));

				temp = parser.getValueOf("Comment");
				if(temp.equals(""))
					cstmt.setNull(10,Types.CHAR);
				else
					cstmt.setString(10,temp);

				temp = parser.getValueOf("ExpiryDateTime");
				if(temp.equals(""))
					cstmt.setNull(11,Types.CHAR);
				else
					cstmt.setString(11,temp);

				temp = parser.getValueOf("CompanyFolderId");
				if(temp.equals(""))
					cstmt.setNull(12,Types.INTEGER);
				else
					cstmt.setInt(12,Integer.parseInt(temp));

				temp = parser.getValueOf("LimitCount");
				// An explicit LimitCount overrides the licence value; a value outside short range,
				// such as 40000, fails with -1012.
				if(temp.equals(""))
					cstmt.setShort(13,(short)limitCount);
				else
					cstmt.setShort(13,Short.parseShort(temp));

				// Group and role pairs are packed as GroupIndex Char255 RoleIndex Char252, for
				// example (3,1) and (7,2) give 3 Char255 1 Char252 7 Char255 2 Char252.
				int i = 0, groups = parser.getNoOfFields("GroupRole");
				if (groups > 0)
				{
					StringBuffer free_str = new StringBuffer();
					// getFirstValueOf and getNextValueOf walk the GroupRole elements in order, so
					// the first must be read before the loop.
					XMLParser groupParser = new XMLParser(parser.getFirstValueOf("GroupRole"));
					free_str.append(groupParser.getValueOf("GroupIndex"));
					free_str.append(JTSConstant.Char255);
					free_str.append(groupParser.getValueOf("RoleIndex"));
					free_str.append(JTSConstant.Char252);
					for (i=1; i<groups;i++)
					{
						groupParser = new XMLParser(parser.getNextValueOf("GroupRole"));
						free_str.append(groupParser.getValueOf("GroupIndex"));
						free_str.append(JTSConstant.Char255);
						free_str.append(groupParser.getValueOf("RoleIndex"));
						free_str.append(JTSConstant.Char252);
					}
					cstmt.setString(14,free_str.toString());
				}
				else
					cstmt.setNull(14,Types.CHAR);

				temp = parser.getValueOf("MailId");
				if (temp.equals(""))
					cstmt.setNull(15,Types.CHAR);
				else
					cstmt.setString(15,temp);

				temp = parser.getValueOf("Fax");
				if (temp.equals(""))
					cstmt.setNull(16,Types.CHAR);
				else
					cstmt.setString(16,temp);

				temp = parser.getValueOf("NoteColor");
				if (temp.equals(""))
					cstmt.setNull(17,Types.INTEGER);
				else
					cstmt.setInt(17,Integer.parseInt(temp));

				temp = parser.getValueOf("SuperiorIndex");
				if (temp.equals(""))
					cstmt.setNull(18,Types.INTEGER);
				else
					cstmt.setInt(18,Integer.parseInt(temp));

				temp = parser.getValueOf("SuperiorFlag");
				if (temp.equals(""))
					cstmt.setNull(19,Types.CHAR);
				else
					cstmt.setString(19,temp);

				temp = parser.getValueOf("ParentGroupIndex");
				if (temp.equals(""))
					cstmt.setNull(20,Types.INTEGER);
				else
					cstmt.setInt(20,Integer.parseInt(temp));

				temp = parser.getValueOf("PasswordExpiryTime");
				if (temp.equals(""))
					cstmt.setNull(21,Types.CHAR);
				else
					cstmt.setString(21,temp);

				temp = parser.getValueOf("PasswordNeverExpire");
				if (temp.equals(""))
					cstmt.setNull(22,Types.CHAR);
				else
					cstmt.setString(22,temp);

				// The comparison ignores case, so "Admin" matches a name "admin"; an empty
				// password also matches any empty name.
				if(password.equalsIgnoreCase(uName) || password.equalsIgnoreCase(pName) || password.equalsIgnoreCase(fName))
					throw new JTSException(-50214,JTSDBError.getMessage(-50214,con,DBIndex));

				int startIndex = 0, endIndex = 0;
				// Only the Field count is limited to the DataDefinition section; each Field is
				// then located by searching on from the end of the previous one.
				startIndex = parser.getStartIndex("DataDefinition", startIndex, endIndex);
				endIndex = parser.getEndIndex("DataDefinition", startIndex, endIndex);
				int noOfFields = parser.getNoOfFields("Field", startIndex, endIndex);

				char  IndexType = ' ';
				int IndexId = 0;
				String NameLiteral = null;
				int loop=0,start=0,end=0;
				StringBuffer str = new StringBuffer(500);
				StringBuffer strTextIndexes = new StringBuffer(500);
				String indexName = null;
				for(; loop < noOfFields; loop++)
				{
					start = parser.getStartIndex("Field", end, 0);
					end  = parser.getEndIndex("Field", start, 0);
					NameLiteral = parser.getValueOf("IndexId", start, end);
					// An empty or non-numeric IndexId fails with -1012, and an empty IndexType
					// makes charAt throw, reported as -1000.
					IndexId	= Integer.parseInt(NameLiteral);
					NameLiteral = parser.getValueOf("IndexType", start, end);
					IndexType = NameLiteral.charAt(0);
					indexName = parser.getValueOf("IndexValue", start, end);
					// Fields with an empty IndexValue are dropped, so they are neither sent nor
					// updated.
					if (!indexName.equals("")) 
					{
						// Text fields bypass the procedure and are kept for writeTextFields, which
						// needs the user index and data definition returned later.
						if (IndexType == 'T' || IndexType == 't') 
						{
							strTextIndexes.append(IndexId);
							strTextIndexes.append(JTSConstant.Char255);
							strTextIndexes.append(indexName);
							strTextIndexes.append(JTSConstant.Char252);
						} 
						else 
						{
							str.append(IndexId);
							str.append(JTSConstant.Char255);
							str.append(indexName);
							str.append(JTSConstant.Char252);
						}
					}
				}
				// non-text index values go in chunks of up to 255 characters through parameters 23 to 27
				int parameterIndex = 23;
				// For example, 600 characters go out as 255, 255 and 90 in parameters 23 to 25,
				// and 26 and 27 become NULL; anything past 1275 characters is not sent.
				int intInvariantSBLen = str.length();
				int maxInvariantVarcharLen = 255;

				int offset = 0;
				int remainingLength = 0;

				if (intInvariantSBLen > 0) 
				{
					int length = 0;
					remainingLength = intInvariantSBLen;
					while (offset < intInvariantSBLen) 
					{
						if (remainingLength > maxInvariantVarcharLen) 
						{
							length = maxInvariantVarcharLen;
							remainingLength = remainingLength - maxInvariantVarcharLen;
							// length becomes the end offset of the chunk, not its size.
							length = offset + length;
						}
						else 
						{
							length = intInvariantSBLen;
							remainingLength = length;
						}

						char[] temp1 = new char[length - offset];
						str.getChars(offset, length, temp1,0);
						cstmt.setString(parameterIndex, new String(temp1));

						// The break stops after parameter 27 even if text remains.
						if (++parameterIndex == 28) 
						{
							break;
						}
						offset = length;
					}
				}
				
				// Unused chunk parameters must still be bound, so each one left up to 27 is set to
				// NULL.
				if (parameterIndex < 28) 
				{
					while ((parameterIndex) < 28) 
					{
						cstmt.setNull(parameterIndex, Types.CHAR);
						parameterIndex++;
					}
				}

				if(pwdSaltOrKey==null)
				{
					cstmt.setNull(28, Types.CHAR);
				}
				else
				{
					cstmt.setString(28,pwdSaltOrKey);
				}

				// Sends the normalised user type letter, which is 'U' when the request gave an
				// unknown letter.
				cstmt.setString(29,String.valueOf(c).toString());

				// The timeout is looked up by the request's CabinetName.
				cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));



				// Each later getMoreResults call moves to the next result set and closes the
				// current one, so the sets must be read in this order.
				cstmt.execute();
				ResultSet RS = cstmt.getResultSet();
				String userIndex = null;
				int dataDefIndex = 0;
				if(RS != null)
				{
					if(RS.next())
					{
						// The password-check variable is reused for the procedure status; if no
						// status row comes back it keeps 0 and reading goes on.
						IsPasswordValidStrong = RS.getInt(1); 
						strB.append(gen.writeValueOf ("Status", String.valueOf(IsPasswordValidStrong)));
						if(IsPasswordValidStrong < 0)
						 {
							strB.append(gen.writeValueOf ("Error",JTSDBError.getMessage(IsPasswordValidStrong,con,DBIndex)));
							// For -50137, column 2 carries a field name, written as empty when
							// NULL.
							if(IsPasswordValidStrong==-50137)
								{
									String FieldName=RS.getString(2);
									strB.append(gen.writeValueOf("FieldName",RS.wasNull()?"":FieldName.trim()));
								}
						}
						else if(isMakerCheckerEnabled.equalsIgnoreCase("Y") )
						{
							// With maker-checker on, column 2 is the pending action id instead of
							// an image volume index.
							int actionId = RS.getInt(2);
							strB.append(gen.writeValueOf("ActionId",String.valueOf(actionId)));

							String pwdTAG = "<Password>";
							String newOperationXml = parser.toString();

							if (!password.equals("") && newOperationXml.indexOf(pwdTAG) != -1)
							{
								// Rebuilds the request text with the plain password between the
								// Password tags replaced by the encoded form, for example
								// <Password>abc</Password> becomes <Password> followed by the
								// encoded text and </Password>.
								newOperationXml = newOperationXml.substring(1,(newOperationXml.indexOf(pwdTAG) + pwdTAG.length()));
								newOperationXml = newOperationXml + operationXml;
								newOperationXml = newOperationXml + parser.toString().substring(parser.toString().indexOf("</Password>"));
							}
							else if (!password.equals(""))
							{
								// An auto password has no Password element in the request, so the
								// encoded one is put in after UserDBId.
								int idEnd = newOperationXml.toUpperCase().indexOf("</USERDBID>") + "</USERDBID>".length();
								newOperationXml = newOperationXml.substring(0, idEnd) + pwdTAG + operationXml + "</Password>"
										+ newOperationXml.substring(idEnd);
							}

							if (pwdSaltOrKey!=null && newOperationXml.toUpperCase().indexOf("</PASSWORD>") != -1)
							{
								// The salt or key element goes right after the first closing
								// Password tag, found regardless of case.
								int pwdEnd = newOperationXml.toUpperCase().indexOf("</PASSWORD>") + "</PASSWORD>".length();
								newOperationXml = newOperationXml.substring(0,pwdEnd)
										+ "<PasswordSaltOrKey>" + pwdSaltOrKey + "</PasswordSaltOrKey>"
										+ newOperationXml.substring(pwdEnd);
							}

							try
							{
								pstmt = con.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
								// Stored from the first "<NGO" onward; if that text is absent,
								// substring throws and the call fails with -1000.
								pstmt.setString(1,newOperationXml.substring(newOperationXml.indexOf("<NGO")));
								pstmt.setInt(2, actionId);
								pstmt.executeUpdate();
								pstmt.close();
							}
							catch (SQLException e)
							{
								// Rethrown unchanged so the outer handler reports it as -1003 with
								// the database message.
								throw e;
							}
							catch (Exception e)
							{
								throw new JTSException(-1000, e.toString());
							}
						}
						else
						{
							strB.append(gen.writeValueOf ("ImageVolumeIndex",RS.getString(2)));
						}
					}
					// A negative status stops all further reading of result sets.
					if(IsPasswordValidStrong<0)
						;
					else if(cstmt.getMoreResults())
					{
						RS = cstmt.getResultSet();
						if(RS.next())
						{
							strB.append("<User>\n");
							userIndex=RS.getString(1);
							strB.append(gen.writeValueOf ("UserIndex",userIndex));
							String Name=RS.getString(2);
							strB.append(gen.writeValueOf("Name",RS.wasNull()?null:Name.trim()));
							String PersonalName=RS.getString(3);
							strB.append(gen.writeValueOf("PersonalName",RS.wasNull()?null:PersonalName.trim()));
							String FamilyName=RS.getString(4);
							strB.append(gen.writeValueOf("FamilyName",RS.wasNull()?null:FamilyName.trim()));
							String CreationDateTime=RS.getString(5);
							strB.append(gen.writeValueOf ("CreationDateTime", RS.wasNull()?null:CreationDateTime.trim()));
							String ExpiryDateTime=RS.getString(6);
							strB.append(gen.writeValueOf("ExpiryDateTime", RS.wasNull()?null:ExpiryDateTime.trim()));
							String Privileges=RS.getString(7);
							strB.append(gen.writeValueOf ("Privileges",RS.wasNull()?null:Privileges.trim()));
							// Column 8 is not read; Account comes from column 9.
							strB.append(gen.writeValueOf("Account",RS.getString(9)));
							String Comment=RS.getString(10);
							strB.append(gen.writeValueOf ("Comment",RS.wasNull()?null:Comment.trim()));
							String DeletedDateTime=RS.getString(11);
							strB.append(gen.writeValueOf ("DeletedDateTime",RS.wasNull()?null:DeletedDateTime.trim()));
							String userAlive=RS.getString(12);
							strB.append(gen.writeValueOf("UserAlive",RS.wasNull()?null:userAlive.trim()));
							// Marks the position before MailId where the folder loop later inserts
							// the user's special folder indexes.
							folderIndex = strB.length();
							String MailId=RS.getString(13);
							strB.append(gen.writeValueOf("MailId",RS.wasNull()?null:MailId.trim()));
							String Fax=RS.getString(14);
							strB.append(gen.writeValueOf("Fax",RS.wasNull()?null:Fax.trim()));
							strB.append(gen.writeValueOf ("NoteColor",RS.getString(15)));
							String ParentGroupIndex=RS.getString(16);
							strB.append(gen.writeValueOf("ParentGroupIndex",RS.wasNull()?null:ParentGroupIndex.trim()));
							String SuperiorFlag=RS.getString(17);
							if(!RS.wasNull())
							{
								strB.append(gen.writeValueOf("SuperiorFlag",""+SuperiorFlag));
								// A "G" flag adds GroupRoleIndex at column 19, shifting the
								// remaining values one column right compared with the other
								// branches.
								if (SuperiorFlag.trim().equalsIgnoreCase("G"))
								{
									String  SuperiorIndex=RS.getString(18);
									strB.append(gen.writeValueOf("SuperiorIndex",RS.wasNull()?null:SuperiorIndex.trim()));

									String  GroupRoleIndex=RS.getString(19);
									strB.append(gen.writeValueOf("GroupRoleIndex",RS.wasNull()?null: GroupRoleIndex.trim()));
									strB.append(gen.writeValueOf ("PasswordNeverExpire",RS.getString(20)));
									strB.append(gen.writeValueOf ("PasswordExpiryTime",RS.getString(21)));
									strB.append(gen.writeValueOf ("UserLocked",RS.getString(22)));
									strB.append(gen.writeValueOf ("UserType",RS.getString(23)));
								}
								else
								{
									String  SuperiorIndex=RS.getString(18);
									strB.append(gen.writeValueOf("SuperiorIndex",RS.wasNull()?null:SuperiorIndex.trim()));
									strB.append(gen.writeValueOf ("PasswordNeverExpire",RS.getString(19)));
									strB.append(gen.writeValueOf ("PasswordExpiryTime",RS.getString(20)));
									strB.append(gen.writeValueOf ("UserLocked",RS.getString(21)));
									strB.append(gen.writeValueOf ("UserType",RS.getString(22)));
								}
							}
							else
							{
								// Without a superior flag, neither SuperiorIndex nor
								// GroupRoleIndex is written.
								strB.append(gen.writeValueOf ("PasswordNeverExpire",RS.getString(19)));
								strB.append(gen.writeValueOf ("PasswordExpiryTime",RS.getString(20)));
								strB.append(gen.writeValueOf ("UserLocked",RS.getString(21)));
								strB.append(gen.writeValueOf ("UserType",RS.getString(22)));
							}	
							strB.append("</User>\n");
						}
					}
					// counts the returned folders; keeps the licence check result when no folder list comes back
					int type=encres;
					if (IsPasswordValidStrong >=0 && cstmt.getMoreResults())
					{
						RS = cstmt.getResultSet();
						strB.append("<Folders>\n");
						// The first folder row has type 0 and adds no user field; rows two to five
						// add UserInbox, UserSentItem, UserTrash and UserAttachment.
						type=0;
						while(RS.next())
						{
							strB.append("<Folder>\n");
							switch(type)
							{
								// All four inserts go to the same position, so they end up in
								// reverse order: UserAttachment, UserTrash, UserSentItem,
								// UserInbox; if no user row was read, folderIndex is still 0 and
								// they go to the start of the reply.
								case 1:strB.insert(folderIndex,gen.writeValueOf("UserInbox",RS.getString(1)));break;
								case 2:strB.insert(folderIndex,gen.writeValueOf("UserSentItem",RS.getString(1)));break;
								case 3:strB.insert(folderIndex,gen.writeValueOf("UserTrash",RS.getString(1)));break;
								case 4:strB.insert(folderIndex,gen.writeValueOf("UserAttachment",RS.getString(1)));break;
							}
							// After the loop type equals the number of folder rows, for example 5
							// folders give FolderCount 5.
							type++;
							strB.append(gen.writeValueOf("FolderIndex",RS.getString(1)));
							strB.append(gen.writeValueOf ("ParentFolderIndex",RS.getString(2)));
							String FolderName=RS.getString(3);
							strB.append(gen.writeValueOf ("FolderName",RS.wasNull()?null:FolderName.trim()));
							strB.append(gen.writeValueOf ("OwnerIndex",RS.getString(4)));
							String CreationDateTime=RS.getString(5);
							strB.append(gen.writeValueOf ("CreationDateTime",RS.wasNull()?null:CreationDateTime.trim()));
							String RevisedDateTime=RS.getString(6);
							strB.append(gen.writeValueOf ("RevisedDateTime",RS.wasNull()?null:RevisedDateTime.trim()));
							String AccessDateTime=RS.getString(7);
							strB.append(gen.writeValueOf ("AccessDateTime",RS.wasNull()?null:AccessDateTime.trim()));
							String DataDefinitionindex=RS.getString(8);
							strB.append(gen.writeValueOf ("DataDefIndex",RS.wasNull()?null:DataDefinitionindex.trim()));
							String AccessType=RS.getString(9);
							strB.append(gen.writeValueOf ("AccessType",RS.wasNull()?null:AccessType.trim()));
							strB.append(gen.writeValueOf ("ImageVolumeIndex",RS.getString(10)));
							String FolderType=RS.getString(11);
							strB.append(gen.writeValueOf("FolderType",RS.wasNull()?null:FolderType.trim()));
							String FolderLock=RS.getString(12);
							strB.append(gen.writeValueOf ("FolderLock",RS.wasNull()?null:FolderLock.trim()));
							// Columns 13, 19 and 23 of the folder row are not read.
							String Location=RS.getString(14);
							strB.append(gen.writeValueOf ("Location",RS.wasNull()?null:Location.trim()));
							String DeletedDateTime=RS.getString(15);
							strB.append(gen.writeValueOf ("DeletedDateTime",RS.wasNull()?null:DeletedDateTime.trim()));
							String VersionFlag=RS.getString(16);
							strB.append(gen.writeValueOf("VersionFlag",RS.wasNull()?null:VersionFlag.trim()));
							String ExpiryDateTime=RS.getString(17);
							strB.append(gen.writeValueOf ("ExpiryDateTime",RS.wasNull()?null:ExpiryDateTime.trim()));
							String Comment=RS.getString(18);
							strB.append(gen.writeValueOf("Comment",RS.wasNull()?null:Comment.trim()));
							String ACL=RS.getString(20);
							strB.append(gen.writeValueOf("ACL",RS.wasNull()?null:ACL.trim()));
							String FinalizedFlag=RS.getString(21);
							strB.append(gen.writeValueOf("FinalizedFlag",RS.wasNull()?null:FinalizedFlag.trim()));
							String FinalizedDateTime=RS.getString(22);
							strB.append(gen.writeValueOf("FinalizedDateTime",RS.wasNull()?null:FinalizedDateTime.trim()));
							String ACLMoreFlag=RS.getString(24);
							strB.append(gen.writeValueOf("ACLMoreFlag",RS.wasNull()?null:ACLMoreFlag.trim()));
							strB.append("</Folder>\n");
						}
						strB.append("</Folders>\n");
					}
					// FolderCount is written only when maker-checker is "N", ignoring case.
					if (IsPasswordValidStrong >=0 && isMakerCheckerEnabled.equalsIgnoreCase("N"))
					{
						strB.append(gen.writeValueOf ("FolderCount",String.valueOf(type)));
					}
					if(IsPasswordValidStrong >=0)
					{
						if (cstmt.getMoreResults())
						{
							RS = cstmt.getResultSet();
							strB.append("\n<DataDefinition>\n");
							int x=0;
							while(RS.next())
							{
								// The data definition name and index come only from the first row;
								// every row adds one Field.
								if( x==0)
								{
									String DataDefName=RS.getString(1);
									strB.append(gen.writeValueOf ("DataDefName",RS.wasNull()?null:DataDefName.trim()));
									String DataDefIndex_String=RS.getString(2);
									// dataDefIndex stays 0 when the column is NULL, which later
									// skips the text field updates.
									if(!RS.wasNull())
										dataDefIndex=Integer.parseInt(DataDefIndex_String.trim());
									strB.append(gen.writeValueOf ("DataDefIndex",RS.wasNull()?null:DataDefIndex_String.trim()));
									strB.append("\n<Fields>\n");
									x=1;
								}
								strB.append("<Field>\n");
								strB.append(gen.writeValueOf ("IndexId",String.valueOf(RS.getInt(3))));
								indexName=RS.getString(4);
								strB.append(gen.writeValueOf("IndexName",RS.wasNull()?"":indexName.trim()));
								strB.append(gen.writeValueOf ("IndexType",RS.getString(5).trim()));
								strB.append(gen.writeValueOf ("IndexLength",String.valueOf(RS.getInt(6))));
								strB.append(gen.writeValueOf ("IndexAttribute",String.valueOf(RS.getInt(7))));
								String IndexValue=RS.getString(8);
								strB.append(gen.writeValueOf ("IndexValue",RS.wasNull()?"":IndexValue.trim()));
								strB.append("\n</Field>\n");
							}
							strB.append("</Fields>\n");
							strB.append("</DataDefinition>\n");
						}
						if (cstmt.getMoreResults())
						{
							RS = cstmt.getResultSet();
							strB.append("<AddedGroups>\n");
							while(RS.next())
							{
								strB.append("<AddedGroup>\n");
								strB.append(gen.writeValueOf ("GroupIndex",RS.getString(1)));
								strB.append(gen.writeValueOf ("RoleIndex",RS.getString(2)));
								strB.append("</AddedGroup>\n");
							}
							strB.append("</AddedGroups>\n");
						}
						if (cstmt.getMoreResults())
						{
							RS = cstmt.getResultSet();
							strB.append("<FailedGroups>\n");
							while(RS.next())
							{
								strB.append("<FailedGroup>\n");
								strB.append(gen.writeValueOf ("GroupIndex",RS.getString(1)));
								strB.append(gen.writeValueOf ("RoleIndex",RS.getString(2)));
								strB.append(gen.writeValueOf ("StatusCode",RS.getString(3)));
								strB.append("</FailedGroup>\n");
							}
							strB.append("</FailedGroups>\n");
						}
						// The text index values kept in strTextIndexes are written directly into the data
						// definition table, one UPDATE per field, for the user's row.
						if(strTextIndexes.length()>0 && dataDefIndex!=0 && userIndex!=null)
							writeTextFields(con,dataDefIndex,userIndex,strTextIndexes.toString());
					}
				}
			}
			// Only reached without an exception, so failed calls never get a closing tag.
			strB.append(gen.closeOutputFile ("NGOAddUser"));
		}
		catch(JTSException jExp)
		{
			errorCode = jExp.getErrorCode();
			errorMsg = jExp.getMessage();
		}
		catch(SQLException sqlExp)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlExp);
			errorCode = -1003;
			// A driver error code of 0 means the message is taken from the SQL state through
			// JTSSQLError.
			if(sqlExp.getErrorCode()==0)
			{
				JTSSQLError sqle = new JTSSQLError(sqlExp.getSQLState());
				errorMsg = sqle.getMessage()+"(SQL State : "+sqlExp.getSQLState()+")";
			}
			else
				errorMsg = sqlExp.getMessage();
		}
		catch(NumberFormatException formatExp)
		{
			DatabaseTransactionServer.errorlog.debug("",formatExp);
			// errorMsg stays null, so the thrown JTSException carries only the code.
			errorCode = -1012;
		}
		catch(NullPointerException nullExp)
		{
			DatabaseTransactionServer.errorlog.debug("",nullExp);
			// Any NullPointerException in the method is reported with this licence message,
			// whatever its cause.
			errorCode = -1001;
			errorMsg = "Invalid license information";
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			errorCode=-1000;
			errorMsg=ex.toString();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			errorCode=-1000;
			errorMsg=err.toString();
		}
		finally
		{
			// Close failures are ignored so they cannot replace the original error or the reply.
			try
			{
				if(stmt != null)
					stmt.close();
				if(cstmt!=null)	
					cstmt.close();	
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}	
			}catch(Exception ex){}

			// Throwing from finally turns every caught failure into a JTSException; otherwise the
			// built reply is returned.
			if(errorCode!=0)
				throw new JTSException(errorCode,errorMsg);
			return strB.toString();
		}
	}
	/**
	 * Writes the text (T) field values, each "IndexId Char255 value Char252", to the user's row of
	 * DDT_dataDefIndex, one UPDATE per field.
	 */
	static void writeTextFields(Connection con, int dataDefIndex, String userIndex, String textFields) throws SQLException
	{
		// Each Char252-separated token is one field, for example 5 Char255 hello Char252 updates
		// FIELD_5 with "hello".
		StringTokenizer sToken=new StringTokenizer(textFields,JTSConstant.Char252);
		while(sToken.hasMoreTokens())
		{
			// A token with no Char255 has only one part, so the nextToken call for the value
			// throws NoSuchElementException.
			StringTokenizer vToken=new StringTokenizer(sToken.nextToken(),JTSConstant.Char255);
			// Only the parsed integers go into the statement text; the value and the user index
			// are bound as parameters.
			PreparedStatement pstmt=con.prepareStatement("UPDATE DDT_"+dataDefIndex+" SET FIELD_"+Integer.parseInt(vToken.nextToken())+" = ? WHERE foldDocFlag = 'U' AND foldDocIndex = ?");
			try
			{
				String fvalue=vToken.nextToken();
				// The value is passed as a character stream whose length is its char count.
				pstmt.setCharacterStream(1,new StringReader(fvalue),fvalue.length());
				pstmt.setInt(2,Integer.parseInt(userIndex.trim()));
				pstmt.executeUpdate();
			}
			finally
			{
				// Closed in finally so a failed update does not leave the statement open before
				// the SQLException reaches execute.
				pstmt.close();
			}
		}
	}
}
