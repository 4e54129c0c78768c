/*
 * Builds an XML reply with one user's properties by calling the PostgreSQL function
 * PRTGetUserProperty, which returns a cursor whose first row holds a status code followed by the
 * user's columns. If the status is non-negative and DataAlsoFlag is "Y", it also reads a nested
 * role cursor from that row. It then finds the data definition of Type "U", loads that
 * definition's field metadata and reads the user's values from the matching DDT_ table. The
 * transaction is committed on a non-negative status and rolled back otherwise. Caught failures
 * become negative codes that are rethrown as JTSException after a rollback.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Handles one request type through the execute entry point that NGOServerInterface declares.
 */
public class NGOGetUserProperty extends NGOServerInterface 
{
	/**
	 * Reads UserDBId, UserIndex and DataAlsoFlag from omniXml and returns the reply text that
	 * outputXml opens and closes under the name NGOGetUserProperty. When any error is recorded, it
	 * throws instead of returning.
	 */
	public String execute(Connection con, XMLParser omniXml, XMLGenerator outputXml)  throws JTSException
	{
		// Stays 0 on success; the finally block tests it to decide whether to roll back and throw,
		// so every catch sets it to a non-zero code.
		int sqlErrorCode = 0;
		String sqlErrorDescription = "";

		String errStr = "";
		String errTag = "";
		String errDesc ="";

		StringBuffer dataElements = null;
		

		// Stays 0 when no definition of Type "U" is found, and that skips the whole DataDefinition
		// section.
		int dataDefIndex = 0;
		

		// These four are declared outside the try so the finally block can close whichever are
		// still open.
		CallableStatement cstmt = null;
		ResultSet rs = null;
		ResultSet rsDef = null;
		PreparedStatement pstmtGetData = null;
		
		try
		{
			// The PostgreSQL driver can read a returned refcursor only inside an open transaction,
			// so auto-commit is switched off before the call; the commit or rollback below ends
			// it.
			con.setAutoCommit(false);

			// Slot 1 receives the function's result, a cursor; slots 2 to 5 carry UserDBId, this
			// server's host name, the user index and the data flag.
			String sProcedure = "{? = CALL PRTGetUserProperty(?,?,?,?)}";

			cstmt = con.prepareCall(sProcedure);

			// A non-numeric UserDBId throws NumberFormatException, which is reported as -1012.
			int nUserDBId   = Integer.parseInt(omniXml.getValueOf("UserDBId"));

			// Registering OTHER lets the driver return the cursor as a ResultSet through
			// getObject(1).
			cstmt.registerOutParameter(1,Types.OTHER);
			cstmt.setInt(2, nUserDBId);
			cstmt.setString(3, DatabaseTransactionServer.hostName);

			String sUserIndex = omniXml.getValueOf("UserIndex");
			// An empty UserIndex becomes 0 here and is sent to the function as SQL NULL; this same
			// 0 is later bound as FOLDDOCINDEX in the DDT_ query.
			int nUserIndex = sUserIndex.equals("") ? 0 : Integer.parseInt(sUserIndex);

			if (!sUserIndex.equals(""))
				cstmt.setInt(4, nUserIndex);
			else
				cstmt.setNull(4, Types.INTEGER);

		
			String sDataAlsoFlag = "";
			// Trimmed once here, so both the empty test below and the later "Y" test ignore
			// surrounding spaces; an empty flag is sent as a NULL CHAR.
			sDataAlsoFlag = omniXml.getValueOf("DataAlsoFlag").trim();

			if(!sDataAlsoFlag.equals(""))
				cstmt.setString(5, sDataAlsoFlag.trim());
			else
				cstmt.setNull(5, Types.CHAR);
			
			cstmt.execute();

			// Stays -1 when the cursor is null or has no rows, so that case ends in a rollback and
			// the reply has no Status element.
			int iStatus = -1;

			dataElements = new StringBuffer(500);
			rs = (ResultSet)cstmt.getObject(1);
			dataElements.append(outputXml.createOutputFile("NGOGetUserProperty"));

			String sData = null;
		
			if (rs != null)
			{
				// Only the first row is read.
				if (rs.next())
				{
					iStatus = rs.getInt(1);

					dataElements.append(outputXml.writeValueOf("Status", String.valueOf(iStatus)));
					// With a negative status the reply carries the status and the message that
					// JTSDBError gives for that code, and no user data.
					if (iStatus < 0)
					{
						dataElements.append(outputXml.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
					}
					else
					{
						dataElements.append("<User>\n");
						// Columns 2 and 3 are trimmed without a null check, so a NULL there throws
						// NullPointerException and the request fails with -1001. The later columns
						// test wasNull first, so NULL is passed as null rather than trimmed.
						dataElements.append(outputXml.writeValueOf("UserIndex", rs.getString(2).trim()));
						dataElements.append(outputXml.writeValueOf("Name", rs.getString(3).trim()));
						sData = rs.getString(4);
						dataElements.append(outputXml.writeValueOf("PersonalName", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(5);
						dataElements.append(outputXml.writeValueOf("FamilyName", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(6);
						dataElements.append(outputXml.writeValueOf("CreationDateTime", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(7);
						dataElements.append(outputXml.writeValueOf("ExpiryDateTime", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(8);
						dataElements.append(outputXml.writeValueOf("Privileges", (rs.wasNull() ? null : sData.trim())));
						// Column 9 is skipped; the numbering follows the layout of the function's
						// cursor.
						sData = rs.getString(10);
						dataElements.append(outputXml.writeValueOf("Account", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(11);
						dataElements.append(outputXml.writeValueOf("Comment", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(12);
						dataElements.append(outputXml.writeValueOf("DeletedDateTime", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(13);
						dataElements.append(outputXml.writeValueOf("UserAlive", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(14);
						dataElements.append(outputXml.writeValueOf("MailId", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(15);
						dataElements.append(outputXml.writeValueOf("Fax", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(16);
						dataElements.append(outputXml.writeValueOf("NoteColor", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(17);
						dataElements.append(outputXml.writeValueOf("ParentGroupIndex", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(18);
						dataElements.append(outputXml.writeValueOf("SuperiorFlag", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(19);
						dataElements.append(outputXml.writeValueOf("SuperiorIndex", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(20);
						dataElements.append(outputXml.writeValueOf("GroupRoleIndex", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(21);
						dataElements.append(outputXml.writeValueOf("PasswordNeverExpire", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(22);
						dataElements.append(outputXml.writeValueOf("PasswordExpiryTime", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(23);
						dataElements.append(outputXml.writeValueOf("UserLock", (rs.wasNull() ? null : sData.trim())));
						sData = rs.getString(24);
						dataElements.append(outputXml.writeValueOf("UserType", (rs.wasNull() ? null : sData.trim())));
						
						// getInt gives 0 for SQL NULL, so these four counters are written as "0"
						// and never left out.
						dataElements.append(outputXml.writeValueOf("UserInbox", String.valueOf(rs.getInt(25))));
						dataElements.append(outputXml.writeValueOf("UserSentItem", String.valueOf(rs.getInt(26))));
						dataElements.append(outputXml.writeValueOf("UserTrash", String.valueOf(rs.getInt(27))));
						dataElements.append(outputXml.writeValueOf("UserAttachment", String.valueOf(rs.getInt(28))));
						dataElements.append("</User>\n");

						

						// Matches "Y" or "y"; any other value ends the reply after the User
						// element.
						if (sDataAlsoFlag.equalsIgnoreCase("Y"))
						{
							dataElements.append("<RoleInfo>\n");
							// Column 29 holds a second cursor with one row per role. An empty
							// RoleInfo element is still written when that cursor is null or has no
							// rows, and rsDef is reused for the queries that follow.
							rsDef = (ResultSet)rs.getObject(29);
							if(rsDef != null)
							{
								while(rsDef.next())
								{
									dataElements.append("  <Role>\n");
									sData = rsDef.getString(1);
									dataElements.append(outputXml.writeValueOf("GroupIndex", (rsDef.wasNull() ? null : sData.trim())));
									sData = rsDef.getString(2);
									dataElements.append(outputXml.writeValueOf("GroupName", (rsDef.wasNull() ? null : sData.trim())));
									sData = rsDef.getString(3);
									dataElements.append(outputXml.writeValueOf("UserIndex", (rsDef.wasNull() ? null : sData.trim())));
									sData = rsDef.getString(4);
									dataElements.append(outputXml.writeValueOf("UserName", (rsDef.wasNull() ? null : sData.trim())));
									sData = rsDef.getString(5);
									dataElements.append(outputXml.writeValueOf("GroupRoleId", (rsDef.wasNull() ? null : sData.trim())));
									sData = rsDef.getString(6);
									dataElements.append(outputXml.writeValueOf("RoleId", (rsDef.wasNull() ? null : sData.trim())));
									sData = rsDef.getString(7);
									dataElements.append(outputXml.writeValueOf("RoleName", (rsDef.wasNull() ? null : sData.trim())));

									dataElements.append("</Role>\n");
								}
								rsDef.close();
							}
							dataElements.append("</RoleInfo>\n");
							// Only the first row returned is used as the definition index.
							pstmtGetData = con.prepareStatement("SELECT DataDefIndex FROM PDBDataDefinition WHERE Type = ?");
							pstmtGetData.setString(1, "U");
							rsDef = pstmtGetData.executeQuery();
							if (rsDef != null)
							{
								if(rsDef.next())
									dataDefIndex = rsDef.getInt(1);
								rsDef.close();
							}
							pstmtGetData.close();

							

							if(dataDefIndex > 0)
							{
								// Returns one row per field of the definition, ordered by
								// DataFieldIndex; column 8 is a NULL placeholder, so the reads
								// below skip it.
								pstmtGetData = con.prepareStatement
										("SELECT A.DataDefName, A.DataDefIndex, C.DataFieldIndex, C.DataFieldName, C.DataFieldType, " +
										  "C.DataFieldlength, B.FieldAttribute, NULL , C.GlobalOrDataFlag, B.UsefulInfoFlag, " +
										  "B.UserUpdatable FROM PDBDATADEFINITION A, PDBDATAFIELDSTABLE B, PDBGLOBALINDEX C " +
										  "WHERE A.DataDefIndex = B.DataDefIndex " +
										  "AND B.DatafieldIndex = C.DatafieldIndex " +
										  "AND A.DataDefIndex  = ? ORDER BY C.DataFieldIndex");

								pstmtGetData.setInt(1, dataDefIndex);
								rsDef = pstmtGetData.executeQuery();
								String sDataFieldNames = "";
								List lstFieldInfo = new ArrayList();
								String dataDefName = "";
								int dataDefIndexLocal = 0;

								if (rsDef != null)
								{
									while(rsDef.next())
									{
										sData = rsDef.getString(1);
										// The name and index are overwritten on each row; every
										// row has the same definition because of the filter, so
										// the final values stand for all of them.
										dataDefName = rsDef.wasNull() ? "" : sData.trim();
										dataDefIndexLocal = rsDef.getInt(2);
										int dataFieldIndex = rsDef.getInt(3);
										// Builds a list such as ",Field_3,Field_7"; the leading
										// comma is removed with substring(1) when the SELECT list
										// is assembled.
										sDataFieldNames = sDataFieldNames + "," + "Field_" + dataFieldIndex;
										sData = rsDef.getString(4);
										String dataFieldName = rsDef.wasNull() ? "" : sData.trim();
										// charAt(0) on columns 5 and 9 needs a non-empty value.
										// NULL fails with -1001, and an empty string fails with
										// -1000 through the general Exception catch.
										char dataFieldType = rsDef.getString(5).charAt(0);
										int dataFieldLength = rsDef.getInt(6);
										int nFieldAttribute = rsDef.getInt(7);
										char globalOrDataFlag = rsDef.getString(9).charAt(0);
										sData = rsDef.getString(11);
										String userUpdatable = rsDef.wasNull() ? "" : sData.trim();
										// Field info is stored Char255-delimited; the value is appended later
										StringBuffer tempString = new StringBuffer();
										// Token order is index, name, type, length, attribute,
										// flag, updatable; both the value loop and the output loop
										// read by these positions.
										tempString.append(dataFieldIndex);
										tempString.append(JTSConstant.Char255);
										tempString.append(dataFieldName);
										tempString.append(JTSConstant.Char255);
										tempString.append(dataFieldType);
										tempString.append(JTSConstant.Char255);
										tempString.append(dataFieldLength);
										tempString.append(JTSConstant.Char255);
										tempString.append(nFieldAttribute);
										tempString.append(JTSConstant.Char255);
										tempString.append(globalOrDataFlag);
										tempString.append(JTSConstant.Char255);
										tempString.append(userUpdatable);
										tempString.append(JTSConstant.Char255);

										lstFieldInfo.add(tempString.toString());
									}
									rsDef.close();
								}
								pstmtGetData.close();
								
								// For definition 5 with fields 3 and 7, this gives "SELECT
								// Field_3,Field_7 FROM DDT_5 WHERE FOLDDOCINDEX = ? AND
								// FOLDDOCFLAG = ?". If the field query returned no rows, the list
								// is empty, substring(1) throws, and the request fails with -1000.
								pstmtGetData = con.prepareStatement("SELECT " + sDataFieldNames.substring(1).trim() + 
										" FROM DDT_" + dataDefIndexLocal + 
										" WHERE FOLDDOCINDEX = ?" + 
										" AND FOLDDOCFLAG = ? ");
								
								

								pstmtGetData.setInt(1, nUserIndex);
								pstmtGetData.setString(2, "U");
								rsDef = pstmtGetData.executeQuery();
								if (rsDef != null)
								{
									// Only the first matching row is read; when the user has no
									// row, every field keeps an empty value.
									if(rsDef.next())
									{
										for (int i=0; i<lstFieldInfo.size(); i++)
										{
											char fieldType = 0;
											String fieldIndex = "";
											String fieldInfo = (String)lstFieldInfo.get(i);
											// Pattern.quote makes the delimiter match literally,
											// and the -1 limit keeps trailing empty tokens so each
											// position stays fixed.
											String[] tokens = fieldInfo.split(Pattern.quote(JTSConstant.Char255), -1);
											fieldIndex = tokens[0];
											fieldType = tokens[2].charAt(0);
											
											String indexValue = "";
											// Fields of type 'T' or 't' are read as a character
											// stream; their text is not trimmed, unlike the
											// getString branch.
											if (fieldType == 'T' || fieldType == 't')
											{
											// JDBC matches column labels without regard to case,
											// so "FIELD_" finds the "Field_" columns selected
											// above.
											Reader rdrIndexValue = rsDef.getCharacterStream("FIELD_" + fieldIndex);
											char[] cArrayIndexValue = null;
											StringBuffer strIndexValue = new StringBuffer();
											
											// wasNull after getCharacterStream shows a NULL
											// column, which then gives an empty value.
											if(!rsDef.wasNull())
											{
												while(true) 
												{     
													// Only charsRead characters are appended, so a short
													// last read of a 512-character buffer adds no
													// padding.
													cArrayIndexValue = new char[512];
													int charsRead = rdrIndexValue.read(cArrayIndexValue);
													if(charsRead == -1)     
														break;     
														strIndexValue.append(cArrayIndexValue, 0, charsRead);
												}
											}
											
											indexValue = strIndexValue.toString();
											}
											else
											{
											sData = rsDef.getString("FIELD_" + fieldIndex);
											indexValue = rsDef.wasNull() ? "" : sData.trim();
											}
											// An empty value leaves the eighth token empty, so the
											// output loop writes an empty IndexValue for it.
											lstFieldInfo.set(i, fieldInfo + indexValue);
										}
									}
									rsDef.close();
								}
								pstmtGetData.close();

								
								dataElements.append("<DataDefinition>\n");
								dataElements.append(outputXml.writeValueOf("DataDefIndex", String.valueOf(dataDefIndexLocal)));
								dataElements.append(outputXml.writeValueOf("DataDefName", dataDefName));
								dataElements.append("\n<Fields>\n");
								// Writes one Field element for each definition field, in
								// DataFieldIndex order, whether or not a value was found.
								for (int i=0; i<lstFieldInfo.size(); i++)
								{
									dataElements.append("<Field>\n");
									String fieldInfo = (String)lstFieldInfo.get(i);
									String[] tokens = fieldInfo.split(Pattern.quote(JTSConstant.Char255), -1);
									dataElements.append(outputXml.writeValueOf("IndexId", tokens[0]));
									dataElements.append(outputXml.writeValueOf("IndexName", tokens[1]));
									dataElements.append(outputXml.writeValueOf("IndexType", tokens[2]));
									dataElements.append(outputXml.writeValueOf("IndexLength", tokens[3]));
									dataElements.append(outputXml.writeValueOf("IndexAttribute", tokens[4]));
									dataElements.append(outputXml.writeValueOf("IndexFlag", tokens[5]));
									dataElements.append(outputXml.writeValueOf("UserUpdatable", tokens[6]));

									// The value token follows the seventh delimiter and is empty
									// when no value was appended.
									if (tokens.length > 7)
										dataElements.append(outputXml.writeValueOf("IndexValue", tokens[7]));
									else
										dataElements.append(outputXml.writeValueOf("IndexValue", ""));
									dataElements.append("</Field>\n");
								}
								dataElements.append("</Fields>\n");
								dataElements.append("</DataDefinition>\n");
							}
						}
					}
				}
				rs.close();
			}

			cstmt.close();
			dataElements.append(outputXml.closeOutputFile("NGOGetUserProperty"));
			
			// The status from the first cursor row decides between commit and rollback; a missing
			// row leaves -1 and ends in a rollback.
			if (iStatus >= 0)
			{
				con.commit();
			}
			else
				con.rollback();
			
			// Nulling these makes the finally block skip resources already closed on this path.
			rs = null;
			rsDef =null;
			pstmtGetData = null;
			cstmt = null;
		}
		catch(SQLException e)
		{
			// Each catch logs the failure and records a code and the exception's message; SQL
			// errors map to -1003.
			DatabaseTransactionServer.errorlog.debug("", e);
			sqlErrorCode = -1003;
			sqlErrorDescription = e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			sqlErrorCode = -1012;
			sqlErrorDescription = e.getMessage();
		}
		catch(NullPointerException e)
		{
			// Catches the NullPointerException from the unchecked trims and charAt calls on NULL
			// columns above.
			DatabaseTransactionServer.errorlog.debug("", e);
			sqlErrorCode = -1001;
			sqlErrorDescription = e.getMessage();
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			sqlErrorCode = -1000;
			sqlErrorDescription = e.getMessage();
		}
		catch(Error e)
		{
			// Errors such as OutOfMemoryError also become -1000, so they reach the caller as a
			// JTSException.
			DatabaseTransactionServer.errorlog.debug("", e);
			sqlErrorCode = -1000;
			sqlErrorDescription = e.getMessage();
		}
		finally
		{
			
			// Each close has its own try, so one failed close does not stop the others or hide the
			// recorded error.
			try
			{
				if(rs!=null) rs.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
			}
			try
			{
				if(rsDef!=null) rsDef.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
			}
			try
			{
				if(pstmtGetData!=null) pstmtGetData.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
			}

			try
			{
				if(cstmt!=null) cstmt.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
			}
			// Rolls back and throws on any recorded error; a failed rollback is only logged, so
			// the caller still receives the original code and message.
			if (sqlErrorCode != 0)
			{
				try
				{
					con.rollback();
				}
				catch(Exception e)
				{
					DatabaseTransactionServer.errorlog.debug("", e);
				}
				throw new JTSException(sqlErrorCode, sqlErrorDescription);
			}
		}
		// Reached only when no error was recorded, so dataElements has been set at this point.
		return dataElements.toString();
	}
}
