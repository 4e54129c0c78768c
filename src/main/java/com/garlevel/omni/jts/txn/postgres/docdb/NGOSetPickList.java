/*
 * Maintains the pick list of allowed values for one global data field and returns the resulting
 * list as XML. `execute` validates the user with `PRTCheckUser` and loads the field definition
 * from `PDBGlobalIndex`. It rejects text fields and unknown operation types, then applies
 * operation D (drop the whole list), A (add values), R (remove values) or M (make the stored list
 * match the given values). Per-item `PRTCheckRights2` checks run only when the field's
 * `RightsCheckEnabled` is 'Y', and stop once a check returns 'Y' in `rightsDone`. All statements
 * share one transaction that is committed or rolled back at the end; the `finally` block either
 * throws a `JTSException` built from the recorded error or returns the XML.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

public class NGOSetPickList extends NGOServerInterface
{
	public String execute(Connection con, XMLParser parser,XMLGenerator generator) throws JTSException
	{
		int							errCode			= 0;
		String						errMsg			= null;
		String						outXML			= null;
		StringBuffer 				outputXmlString	= null;
		ResultSet					rs				= null;
		ResultSet					rs1				= null;
		String						query			= null;
		PreparedStatement			pstmt			= null;
		PreparedStatement			pstmt1			= null;
		// Fallback error code, kept whenever `PRTRaiseError` returns no row. It is also the status
		// checked before commit if `PRTCheckUser` yields no row.
		int							mainCode		= -50000;
		int							userIndex		= 0;
		int							fieldIndex		= 0;
		String						fieldName		= null;
		char						fieldType		= 'N';
		int							fieldLen		= 0;
		char						pickable		= 'N';
		char						rightsEnabled	= 'N';
		char						opType			= 'O';
		int							pickListIndex	= 0;
		// rights flag returned by PRTCheckRights2; 'Y' stops further per-item checks
		char						rightsDone		= 'N';
		String						ACL				= null;
		String						tmpStr			= null;
		String						tmpFieldVal		= null;
		StringTokenizer				st				= null;
		StringTokenizer				st1				= null;
		try
		{
			// Autocommit is off, so every delete, insert and update below stays one unit until the
			// commit or rollback at the end of the `try` or in a `catch`.
			con.setAutoCommit(false);
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			
			// `PRTCheckUser` answers with one string split by `Char255`: the first token is a
			// status code (negative means failure) and the second is the user index. That user
			// index is later used for rights checks and the ACL.
			query = "select PRTCheckUser(?,?)";
			pstmt = con.prepareStatement(query);
			pstmt.setInt(1, userDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			pstmt.execute();
			rs = pstmt.getResultSet();
			outputXmlString = new StringBuffer(500);
			outputXmlString.append(generator.createOutputFile("NGOSetPickList"));
			if(rs != null)
			{
				if( rs.next())
				{
					tmpStr = rs.getString(1);
					tmpStr = tmpStr.trim();
					st = new StringTokenizer(tmpStr, JTSConstant.Char255);
							
					if(st.hasMoreTokens())
					{
						mainCode = Integer.parseInt(st.nextToken().trim());
						if(mainCode < 0)
						{
							rs.close();
							rs = null;
							pstmt.close();
							pstmt = null;
							throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
						}
						userIndex = Integer.parseInt(st.nextToken().trim());
					}
				}
				rs.close();
				rs = null;
			}
			pstmt.close();
			pstmt = null;
			
			// A non-numeric `FieldIndex` raises `NumberFormatException`, which the outer handler
			// maps to -1012.
			fieldIndex = Integer.parseInt(parser.getValueOf("FieldIndex"));
			query = "SELECT DataFieldName, DataFieldType, DataFieldLength, Pickable, RightsCheckEnabled " +
					"FROM PDBGlobalIndex WHERE DataFieldIndex = ?::int8";
			pstmt = con.prepareStatement(query);
			pstmt.setInt(1, fieldIndex);
			pstmt.execute();
			rs = pstmt.getResultSet();
			
			// An unknown field index becomes the database error `PRT_ERR_GlobalIndex_Not_Exist`.
			// Its numeric code is fetched through `PRTRaiseError` so the message comes from
			// `JTSDBError`.
			if(rs == null || !rs.next())
			{
				if(rs != null)
				{
					rs.close();
					rs = null;
				}
				pstmt.close();
				pstmt = null;
				mainCode = -50000;
				query = "SELECT PRTRaiseError(?)";
				pstmt = con.prepareStatement(query);
				pstmt.setString(1, "PRT_ERR_GlobalIndex_Not_Exist");
				pstmt.execute();
				rs = pstmt.getResultSet();
				if(rs.next())
					mainCode = rs.getInt(1);
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
			}
			
			// Only the first character of the type, `Pickable` and rights columns is used. A null
			// in any of them would throw `NullPointerException`, which is mapped to -1001.
			fieldName		= rs.getString(1);
			fieldType		= rs.getString(2).charAt(0);
			fieldLen		= rs.getInt(3);
			pickable		= rs.getString(4).charAt(0);
			rightsEnabled	= rs.getString(5).charAt(0);
			if(rs != null)
			{
				rs.close();
				rs = null;
			}
			pstmt.close();
			pstmt = null;
			// Fields of type 'T' cannot carry a pick list at all, so the request is refused before
			// any change is made.
			if(fieldType == 'T')
			{
				mainCode = -50000;
				query = "SELECT PRTRaiseError(?)";
				pstmt = con.prepareStatement(query);
				pstmt.setString(1, "PRT_ERR_PickList_NotAvailable_For_TextType");
				pstmt.execute();
				rs = pstmt.getResultSet();
				if(rs.next())
					mainCode = rs.getInt(1);
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
			}
			
			// Only the upper-cased first character counts, so "add" and "A" both select 'A'. An
			// empty value becomes '\0', which fails the check below.
			tmpStr = parser.getValueOf("OperationType");
			tmpStr = tmpStr.trim();
			if(tmpStr.equals(""))
				opType = '\0';
			else
				opType = tmpStr.toUpperCase(Locale.ENGLISH).charAt(0);
			if(!(opType == 'A' || opType == 'D' || opType == 'M' || opType == 'R'))
			{
				mainCode = -50000;
				query = "SELECT PRTRaiseError(?)";
				pstmt = con.prepareStatement(query);
				pstmt.setString(1, "PRT_ERR_Invalid_Parameter");
				pstmt.execute();
				rs = pstmt.getResultSet();
				if(rs.next())
					mainCode = rs.getInt(1);
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
			}
			
			// The ACL stored on new items depends on the licence. When `IsPowerLess` is present
			// and not "N`, or when the user index is not 1, the ACL is "U<index>#010000,"; for
			// user 7 that is "U7#010000,". Otherwise, and also when `PDBLicense` has no row, `ACL`
			// stays null and inserts store SQL NULL.
			query = "SELECT IsPowerLess FROM PDBLicense";
			pstmt = con.prepareStatement(query);
			pstmt.execute();
			rs = pstmt.getResultSet();
			if(rs != null && rs.next())
			{
				tmpStr = rs.getString(1);
				if(!rs.wasNull() && !(tmpStr.trim().equalsIgnoreCase("N")))
					ACL = "U"+userIndex+"#"+"010000,";
				else if(userIndex != 1)
					ACL = "U"+userIndex+"#"+"010000,";
			}
			if(rs != null)
			{
				rs.close();
				rs = null;
			}
			pstmt.close();
			pstmt = null;
			
			// D checks rights on the existing items (when enabled) before deleting every row of
			// the field and forcing `Pickable` to 'N'. It then skips the `Pickable` resync used by
			// the other modes.
			if(opType == 'D')
			{
				if(rightsEnabled == 'Y' && rightsDone == 'N')
				{
					query = "SELECT PickListIndex FROM PDBPickList WHERE DataFieldIndex = ?::int8";
					pstmt = con.prepareStatement(query);
					pstmt.setInt(1, fieldIndex);
					
					pstmt.execute();
					rs = pstmt.getResultSet();
					if(rs != null)
					{
						// The loop stops as soon as a rights check reports 'Y' in `rightsDone`, so
						// at most one check per item and usually fewer are made.
						while(rs.next() && rightsDone == 'N')
						{
							pickListIndex = rs.getInt(1);
							query = "SELECT PRTCheckRights2(?,?,?,?,?,?,?,?)";
				
							pstmt1 = con.prepareStatement(query);
							pstmt1.setInt(1, userIndex);
							pstmt1.setString(2, "P");
							pstmt1.setInt(3, pickListIndex);
							pstmt1.setInt(4, 2);
							pstmt1.setNull(5, Types.INTEGER);
							pstmt1.setNull(6, Types.VARCHAR);
							pstmt1.setNull(7, Types.VARCHAR);
							pstmt1.setNull(8, Types.VARCHAR);
							pstmt1.execute();
							rs1 = pstmt1.getResultSet();
							if(rs1 != null)
							{
								if(rs1.next())
								{
									tmpStr = rs1.getString(1);
									st = new StringTokenizer(tmpStr, JTSConstant.Char255);
					
									// The rights reply is again split by `Char255`: status code,
									// then the `rightsDone` flag, then a third token where "0"
									// means the right is missing.
									mainCode = Integer.parseInt(st.nextToken().trim());
									if(mainCode < 0)
									{
										rs1.close();
										rs1 = null;
										pstmt1.close();
										pstmt1 = null;
										rs.close();
										rs = null;
										pstmt.close();
										pstmt = null;
										throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
									}
									rightsDone = st.nextToken().trim().charAt(0);
									// A third token of "0" means the user lacks the right on this
									// item. The whole operation is aborted with
									// `PRT_ERR_Invalid_Rights_PickList` and rolled back.
									if(st.nextToken().trim().equals("0"))
									{
										rs1.close();
										rs1 = null;
										pstmt1.close();
										pstmt1 = null;
										rs.close();
										rs = null;
										pstmt.close();
										pstmt = null;
										query = "SELECT PRTRaiseError(?)";
										pstmt = con.prepareStatement(query);
										pstmt.setString(1, "PRT_ERR_Invalid_Rights_PickList");
										pstmt.execute();
										rs = pstmt.getResultSet();
										if(rs.next())
											mainCode = rs.getInt(1);
										rs.close();
										rs = null;
										pstmt.close();
										pstmt = null;
										throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
									}
								}
								rs1.close();
								rs1 = null;
							}
							pstmt1.close();
							pstmt1 = null;
						}
						rs.close();
						rs = null;
					}
					pstmt.close();
					pstmt = null;
				}
				
				query = "DELETE FROM PDBPickList WHERE DataFieldIndex = ?::int8";
				pstmt = con.prepareStatement(query);
				pstmt.setInt(1, fieldIndex);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				query = "UPDATE PDBGlobalIndex SET Pickable = ? WHERE DataFieldIndex = ?::int8";
				pstmt = con.prepareStatement(query);
				pstmt.setString(1, "N");
				pstmt.setInt(2, fieldIndex);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}
			else
			{
				// `FieldValuesList` is a `Char255`-separated list. Empty tokens between adjacent
				// delimiters are skipped by `StringTokenizer`.
				tmpStr = parser.getValueOf("FieldValuesList");
				// Non-lenient parsing rejects impossible dates, such as day 31 of a 30-day month,
				// instead of rolling them into the next month.
				SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
				dtFormat.setLenient(false);
				
				StringBuffer fieldValsBuff = new StringBuffer();
				// The buffer starts with a delimiter and each value appended in mode M is followed
				// by one. Every value therefore sits between two delimiters, which the whole-value
				// search in mode M relies on.
				fieldValsBuff.append(JTSConstant.Char255);
				st = new StringTokenizer(tmpStr, JTSConstant.Char255);
				while(st.hasMoreTokens())
				{
					try
					{
						tmpFieldVal = st.nextToken().trim();
						// Each value is normalised to the field type before it is compared or
						// stored. 'I' must fit a `short` (-32768 to 32767) and "007" becomes "7";
						// 'L' must fit an `int`; 'F' goes through `Double` to a plain decimal, so
						// "1e3" becomes "1000.0"; 'D' is re-rendered as yyyy-MM-dd. 'S' values
						// longer than `DataFieldLength` are refused with
						// `PRT_ERR_Invalid_Field_Length`.
						if(fieldType == 'I')
							tmpFieldVal = String.valueOf(Short.parseShort(tmpFieldVal));
						else if(fieldType == 'L')
							tmpFieldVal = String.valueOf(Integer.parseInt(tmpFieldVal));
						else if(fieldType == 'F')
							tmpFieldVal = new BigDecimal(Double.toString(Double.parseDouble(tmpFieldVal))).toPlainString();
						else if(fieldType == 'D')
							tmpFieldVal = dtFormat.format(dtFormat.parse(tmpFieldVal));
						else if(fieldType == 'S' && tmpFieldVal.length() > fieldLen)
						{
							mainCode = -50000;
							query = "SELECT PRTRaiseError(?)";
							pstmt = con.prepareStatement(query);
							pstmt.setString(1, "PRT_ERR_Invalid_Field_Length");
							pstmt.execute();
							rs = pstmt.getResultSet();
							if(rs.next())
								mainCode = rs.getInt(1);
							rs.close();
							rs = null;
							pstmt.close();
							pstmt = null;
							throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
						}
						// A inserts a value only when no equal value exists for the field; for 'S'
						// the comparison ignores case. Duplicates are skipped without error.
						if(opType == 'A')
						{
							if(fieldType == 'S')
							{
								query = "SELECT 1 FROM PDBPickList WHERE DataFieldIndex = ?::int8 AND UPPER(FieldValue) = ?";
								pstmt = con.prepareStatement(query);
								pstmt.setString(2, tmpFieldVal.toUpperCase(Locale.ENGLISH));
							}
							else
							{
								query = "SELECT 1 FROM PDBPickList WHERE DataFieldIndex = ?::int8 AND FieldValue = ?";
								pstmt = con.prepareStatement(query);
								pstmt.setString(2, tmpFieldVal);
							}
							pstmt.setInt(1, fieldIndex);
							
							pstmt.execute();
							rs = pstmt.getResultSet();
							if(rs != null)
							{
								if(!rs.next())
								{
									rs.close();
									rs = null;
									pstmt.close();
									pstmt = null;
									// New `PickListIndex` values come from the `PickListId`
									// sequence. The value is stored exactly as normalised, keeping
									// the case the caller sent.
									query = "INSERT INTO PDBPickList(PickListIndex, DataFieldIndex, FieldValue, ACL, ACLMoreFlag) " +
											"VALUES (NextVal('PickListId'), ?, ?, ?, ?)";
									pstmt = con.prepareStatement(query);
									pstmt.setInt(1, fieldIndex);
									pstmt.setString(2, tmpFieldVal);
									if(ACL == null)
										pstmt.setNull(3, Types.CHAR);
									else
										pstmt.setString(3, ACL);
									pstmt.setString(4, "N");							
									pstmt.execute();
								}
								else
								{
									rs.close();
									rs = null;
								}
							}
							pstmt.close();
							pstmt = null;
						}
						else if(opType == 'R')
						{
							// When rights checking is off, or a previous check already returned
							// 'Y', the value is deleted directly by field and value.
							if(rightsEnabled == 'N' || rightsDone == 'Y')
							{
								if(fieldType == 'S')
								{
									query = "DELETE FROM PDBPickList WHERE DataFieldIndex = ?::int8 AND UPPER(FieldValue) = ?";
									pstmt = con.prepareStatement(query);
									pstmt.setString(2, tmpFieldVal.toUpperCase(Locale.ENGLISH));
								}
								else
								{
									query = "DELETE FROM PDBPickList WHERE DataFieldIndex = ?::int8 AND FieldValue = ?";
									pstmt = con.prepareStatement(query);
									pstmt.setString(2, tmpFieldVal);
								}
								pstmt.setInt(1, fieldIndex);
								
								pstmt.execute();
								pstmt.close();
								pstmt = null;
							}
							else
							{
								// Otherwise the item's `PickListIndex` is looked up first so
								// rights can be checked on that item, and the row is then deleted
								// by that index.
								if(fieldType == 'S')
								{
									query = "SELECT PickListIndex FROM PDBPickList " +
											"WHERE DataFieldIndex = ?::int8 " +
											"AND UPPER(FieldValue) = ?";
									pstmt = con.prepareStatement(query);
									pstmt.setString(2, tmpFieldVal.toUpperCase(Locale.ENGLISH));
								}
								else
								{
									query = "SELECT PickListIndex FROM PDBPickList WHERE DataFieldIndex = ?::int8 AND FieldValue = ?";
									pstmt = con.prepareStatement(query);
									pstmt.setString(2, tmpFieldVal);
								}
								pstmt.setInt(1, fieldIndex);
								
								pstmt.execute();
								rs = pstmt.getResultSet();
								if(rs != null)
								{
									if(rs.next())
									{
										pickListIndex = rs.getInt(1);
										query = "SELECT PRTCheckRights2(?,?,?,?,?,?,?,?)";
							
										pstmt1 = con.prepareStatement(query);
										pstmt1.setInt(1, userIndex);
										pstmt1.setString(2, "P");
										pstmt1.setInt(3, pickListIndex);
										pstmt1.setInt(4, 2);
										pstmt1.setNull(5, Types.INTEGER);
										pstmt1.setNull(6, Types.VARCHAR);
										pstmt1.setNull(7, Types.VARCHAR);
										pstmt1.setNull(8, Types.VARCHAR);
										pstmt1.execute();
										rs1 = pstmt1.getResultSet();
										if(rs1 != null)
										{
											if(rs1.next())
											{
												tmpStr = rs1.getString(1);
												st1 = new StringTokenizer(tmpStr, JTSConstant.Char255);
								
												mainCode = Integer.parseInt(st1.nextToken().trim());
												if(mainCode < 0)
												{
													rs1.close();
													rs1 = null;
													pstmt1.close();
													pstmt1 = null;
													rs.close();
													rs = null;
													pstmt.close();
													pstmt = null;
													throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
												}
												rightsDone = st1.nextToken().trim().charAt(0);
												if(st1.nextToken().trim().equals("0"))
												{
													rs1.close();
													rs1 = null;
													pstmt1.close();
													pstmt1 = null;
													rs.close();
													rs = null;
													pstmt.close();
													pstmt = null;
													query = "SELECT PRTRaiseError(?)";
													pstmt = con.prepareStatement(query);
													pstmt.setString(1, "PRT_ERR_Invalid_Rights_PickList");
													pstmt.execute();
													rs = pstmt.getResultSet();
													if(rs.next())
														mainCode = rs.getInt(1);
													rs.close();
													rs = null;
													pstmt.close();
													pstmt = null;
													throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
												}
											}
											rs1.close();
											rs1 = null;
										}
										pstmt1.close();
										pstmt1 = null;
									}
									rs.close();
									rs = null;
								}
								pstmt.close();
								pstmt = null;
								query = "DELETE FROM PDBPickList WHERE PickListIndex = ?::int8";
								pstmt = con.prepareStatement(query);
								pstmt.setInt(1, pickListIndex);
								pstmt.execute();
								pstmt.close();
								pstmt = null;
							}
						}
						else if(opType == 'M')
						{
							// Mode M makes no change inside this loop; it only collects the
							// normalised values, upper-cased one by one, as upper-casing
							// would turn the Char255 delimiters into another character.
							fieldValsBuff.append(tmpFieldVal.toUpperCase(Locale.ENGLISH));
							fieldValsBuff.append(JTSConstant.Char255);
						}
					}
					catch(NumberFormatException e)
					{
						mainCode = -50000;
						query = "SELECT PRTRaiseError(?)";
						pstmt = con.prepareStatement(query);
						pstmt.setString(1, "PRT_ERR_Invalid_Parameter");
						pstmt.execute();
						rs = pstmt.getResultSet();
						if(rs.next())
							mainCode = rs.getInt(1);
						rs.close();
						rs = null;
						pstmt.close();
						pstmt = null;
						throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
					}
					catch(ParseException e)
					{
						mainCode = -50000;
						query = "SELECT PRTRaiseError(?)";
						pstmt = con.prepareStatement(query);
						pstmt.setString(1, "PRT_ERR_Invalid_Parameter");
						pstmt.execute();
						rs = pstmt.getResultSet();
						if(rs.next())
							mainCode = rs.getInt(1);
						rs.close();
						rs = null;
						pstmt.close();
						pstmt = null;
						throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
					}
					catch(Exception e)
					{
						throw e;
					}
				}
				// M runs in two passes. It first deletes stored rows whose upper-cased value is
				// not in the collected list, checking rights when enabled. It then inserts list
				// values that are still missing.
				if(opType == 'M')
				{
					tmpStr = fieldValsBuff.toString();
					query = "SELECT PickListIndex, FieldValue FROM PDBPickList WHERE DataFieldIndex = ?::int8";
					pstmt = con.prepareStatement(query);
					pstmt.setInt(1, fieldIndex);
					
					pstmt.execute();
					rs = pstmt.getResultSet();
					if(rs != null)
					{
						while(rs.next())
						{
							pickListIndex = rs.getInt(1);
							tmpFieldVal = rs.getString(2).trim();
							// Both the list and each stored value are wrapped in the delimiter, so
							// only a whole value matches. A stored "a" is not kept just because
							// "ab" is in the list. Both the list side and the stored side are
							// compared upper-cased.
							if(tmpStr.indexOf(JTSConstant.Char255+tmpFieldVal.toUpperCase(Locale.ENGLISH)+JTSConstant.Char255) == -1)
							{
								if(rightsEnabled == 'Y' && rightsDone == 'N')
								{
									query = "SELECT PRTCheckRights2(?,?,?,?,?,?,?,?)";
						
									pstmt1 = con.prepareStatement(query);
									pstmt1.setInt(1, userIndex);
									pstmt1.setString(2, "P");
									pstmt1.setInt(3, pickListIndex);
									pstmt1.setInt(4, 2);
									pstmt1.setNull(5, Types.INTEGER);
									pstmt1.setNull(6, Types.VARCHAR);
									pstmt1.setNull(7, Types.VARCHAR);
									pstmt1.setNull(8, Types.VARCHAR);
									pstmt1.execute();
									rs1 = pstmt1.getResultSet();
									if(rs1 != null)
									{
										if(rs1.next())
										{
											String rightsStr = rs1.getString(1);
											st1 = new StringTokenizer(rightsStr, JTSConstant.Char255);
							
											mainCode = Integer.parseInt(st1.nextToken().trim());
											if(mainCode < 0)
											{
												rs1.close();
												rs1 = null;
												pstmt1.close();
												pstmt1 = null;
												rs.close();
												rs = null;
												pstmt.close();
												pstmt = null;
												throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
											}
											rightsDone = st1.nextToken().trim().charAt(0);
											if(st1.nextToken().equals("0"))
											{
												rs1.close();
												rs1 = null;
												pstmt1.close();
												pstmt1 = null;
												rs.close();
												rs = null;
												pstmt.close();
												pstmt = null;
												query = "SELECT PRTRaiseError(?)";
												pstmt = con.prepareStatement(query);
												pstmt.setString(1, "PRT_ERR_Invalid_Rights_PickList");
												pstmt.execute();
												rs = pstmt.getResultSet();
												if(rs.next())
													mainCode = rs.getInt(1);
												rs.close();
												rs = null;
												pstmt.close();
												pstmt = null;
												throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
											}
										}
										rs1.close();
										rs1 = null;
									}
									pstmt1.close();
									pstmt1 = null;
								}
								
								// The delete uses `pstmt1` because `pstmt` owns the result set
								// still being iterated; preparing a new statement into `pstmt`
								// would close `rs` mid-loop.
								query = "DELETE FROM PDBPickList WHERE PickListIndex = ?::int8";
								pstmt1 = con.prepareStatement(query);
								pstmt1.setInt(1, pickListIndex);
								pstmt1.execute();
								pstmt1.close();
								pstmt1 = null;
							}
						}
						rs.close();
						rs = null;
					}
					pstmt.close();
					pstmt = null;

					// The outer delimiters are stripped before re-tokenising. A buffer of length 1
					// holds only the leading delimiter, meaning no values were given, and yields
					// an empty string.
					tmpStr = tmpStr.length() > 1 ? tmpStr.substring(1, tmpStr.length()-1) : "";
					st = new StringTokenizer(tmpStr, JTSConstant.Char255);
					while(st.hasMoreTokens())
					{
						// Values come from the upper-cased buffer, so rows inserted in mode M are
						// stored upper-cased, unlike rows inserted in mode A.
						tmpFieldVal = st.nextToken().trim();
						if(fieldType == 'S')
						{
							query = "SELECT 1 FROM PDBPickList WHERE DataFieldIndex = ?::int8 AND UPPER(FieldValue) = ?";
							pstmt = con.prepareStatement(query);
							pstmt.setString(2, tmpFieldVal.toUpperCase(Locale.ENGLISH));
						}
						else
						{
							query = "SELECT 1 FROM PDBPickList WHERE DataFieldIndex = ?::int8 AND FieldValue = ?";
							pstmt = con.prepareStatement(query);
							pstmt.setString(2, tmpFieldVal);
						}
						pstmt.setInt(1, fieldIndex);
						
						pstmt.execute();
						rs = pstmt.getResultSet();
						if(rs != null)
						{
							if(!rs.next())
							{
								rs.close();
								rs = null;
								pstmt.close();
								pstmt = null;
								query = "INSERT INTO PDBPickList(PickListIndex, DataFieldIndex, FieldValue, ACL, ACLMoreFlag) " +
										"VALUES (NextVal('PickListId'), ?, ?, ?, ?)";
								pstmt = con.prepareStatement(query);
								pstmt.setInt(1, fieldIndex);
								pstmt.setString(2, tmpFieldVal);
								if(ACL == null)
									pstmt.setNull(3, Types.CHAR);
								else
									pstmt.setString(3, ACL);
								pstmt.setString(4, "N");							
								pstmt.execute();
							}
							else
							{
								rs.close();
								rs = null;
							}
						}
						pstmt.close();
						pstmt = null;
					}
				}
				
				// After A, R or M, the field counts as pickable exactly when at least one
				// pick-list row remains. `PDBGlobalIndex` is written only when that differs from
				// the stored flag.
				query = "SELECT 1 WHERE EXISTS(SELECT 1 FROM PDBPickList WHERE DataFieldIndex = ?::int8)";
				pstmt = con.prepareStatement(query);
				pstmt.setInt(1, fieldIndex);
				
				pstmt.execute();
				rs = pstmt.getResultSet();
				char flag = '\0';
				if(rs != null && rs.next())
					flag = 'Y';
				else
					flag = 'N';
				rs.close();
				rs = null;
				pstmt.close();
				pstmt = null;
				if(flag != pickable)
				{
					query = "UPDATE PDBGlobalIndex SET Pickable = ? " +
							"WHERE DataFieldIndex = ?::int8";
					pstmt = con.prepareStatement(query);
					pstmt.setString(1, String.valueOf(flag));
					pstmt.setInt(2, fieldIndex);
					pstmt.execute();
					pstmt.close();
					pstmt = null;
				}
			}
			// Values are sorted by their typed meaning rather than as text. 'I' and 'L' are
			// ordered numerically, so "10" comes after "9"; 'F' is ordered as a decimal and 'D' as
			// a date; 'S' is ordered case-insensitively; any other type is ordered by raw text.
			query = "SELECT FieldValue FROM PDBPickList WHERE DataFieldIndex = ?::int8 ORDER BY ";
			switch(fieldType)
			{
				case 'I':
				case 'L':
					query += " TO_NUMBER(FieldValue, '9999999999') ";
					break;
				case 'S':
					query += " UPPER(FieldValue) ";
					break;
				case 'F':
					query += " TO_NUMBER(FieldValue, '99999999999999999999999999999999999999999999999.99999999999999999999') ";
					break;
				case 'D':
					query += " TO_DATE(FieldValue, 'YYYY-MM-DD') ";
					break;
				default: query += " FieldValue ";
			}
			// The reply always carries `Status` 0, the field's name, type and index, then every
			// current value in a `FieldValues` block. Null values are written as empty strings.
			outputXmlString.append(generator.writeValueOf("Status", "0"));
			outputXmlString.append(generator.writeValueOf("FieldName", fieldName));
			outputXmlString.append(generator.writeValueOf("FieldType", String.valueOf(fieldType)));
			outputXmlString.append(generator.writeValueOf("FieldIndex", String.valueOf(fieldIndex)));
			pstmt = con.prepareStatement(query);
			pstmt.setInt(1, fieldIndex);
			pstmt.execute();
			rs = pstmt.getResultSet();
			if(rs != null)
			{
				outputXmlString.append("\n<FieldValues>\n");
				while(rs.next())
				{
					tmpFieldVal = rs.getString(1);
					outputXmlString.append(generator.writeValueOf("FieldValue", 
											(rs.wasNull() ? "" : tmpFieldVal.trim())));
				}
				outputXmlString.append("\n</FieldValues>\n");
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			outputXmlString.append(generator.closeOutputFile("NGOSetPickList"));
			// Changes are kept only when the last status code is not negative; otherwise
			// everything done in this call is undone.
			if(mainCode >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch(JTSException ex)
		{
			errCode = ex.getErrorCode();
			errMsg = ex.getMessage();
			con.rollback();
		}	
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			errMsg = e.getMessage();
			con.rollback();
		}	
		catch(NumberFormatException n)
		{
			DatabaseTransactionServer.errorlog.debug("", n);
			errCode = -1012;
			errMsg = n.getMessage();
			con.rollback();
		}
		catch(NullPointerException n)
		{
			DatabaseTransactionServer.errorlog.debug("", n);
			errCode = -1001;
			errMsg = n.getMessage();
			con.rollback();
		}	
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errMsg = e.getMessage();
			con.rollback();
		}	
		catch(Error err)
		{
			errCode = -1000;
			errMsg = err.getMessage();
			con.rollback();
		}	
		finally
		{
				// Leftover result sets and statements are closed here, and close failures are
				// ignored, so the error recorded above is not replaced by a secondary one.
				try
				{
					if (rs != null)
					{
						rs.close();
						rs = null;
					}
					if (rs1 != null)
					{
						rs1.close();
						rs1 = null;
					}
					if (pstmt != null)
					{
						pstmt.close();
						pstmt = null;
					}
					if (pstmt1 != null)
					{
						pstmt1.close();
						pstmt1 = null;
					}
				}
				catch(Exception e2)
				{
				}
				// A non-zero `errCode` is turned into a `JTSException` for the caller; otherwise
				// the XML built above is returned.
				if(errCode != 0)
					throw new JTSException(errCode, errMsg);
				else
				{
					outXML = outputXmlString.toString();
					return outXML;
				}
		}
	}
}
