/*
 * Builds the XML reply to a user-property request by calling the PRTGetUserProperty stored
 * procedure and rendering its return code and cursors through the generator. execute parses the
 * database and user indexes from the request, binds them with the host name and the data flag, and
 * runs the call. It then reads the user cursor and the folder cursor. When the flag is Y it also
 * reads a role cursor and a data-definition cursor, whose field values come from a second query on
 * a DDT_ table. Each caught failure is mapped to a negative code and raised as JTSException after
 * the call is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Declares no fields, so each execute call keeps all of its state in locals and calls share
 * nothing.
 */
public class NGOGetUserProperty extends NGOServerInterface {

	/**
	 * Returns the finished XML on success; on any caught failure it throws JTSException with the
	 * mapped code instead, so a partly built reply is never returned.
	 */
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
		CallableStatement sp = null;
		StringBuffer outputXML = new StringBuffer(500);
		// Stays 0 on success; each catch block sets a negative code, which the finally block turns
		// into a thrown JTSException.
		int errorCode = 0;
		String errorMsg = new String();
		String IMSId = null;

		try {
			// A non-numeric UserDBId or UserIndex throws NumberFormatException before the call is
			// prepared, which ends in code -1012 with an empty message.
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			int userIndex = Integer.parseInt(parser.getValueOf("UserIndex"));
			sp = con.prepareCall("{call PRTGetUserProperty(?,?,?,?,?,?,?,?,?,?)}");
			sp.setInt(1, userDBId);
			sp.setString(2, DatabaseTransactionServer.hostName);
			// Zero or a negative index is sent as SQL NULL rather than as the number, so only a
			// positive index is passed on as a user index.
			if (userIndex > 0)
				sp.setInt(3, userIndex);
			else
				sp.setNull(3, Types.INTEGER);
			// The flag is uppercased so that later checks against Y also match lower-case input; a
			// blank flag becomes N, which skips the role and data-definition cursors.
			String dataAlso = parser.getValueOf("DataAlsoFlag").toUpperCase().trim();
			if (dataAlso.equals(""))
				dataAlso = "N";
			sp.setString(4, dataAlso);
			String BatchID = null;
			// Out parameter 5 carries the return code; 6 to 9 are cursors, read below in this
			// order: user rows, folder rows, roles, data-definition fields.
			sp.registerOutParameter(5, Types.INTEGER);
			sp.registerOutParameter(6, oracle.jdbc.OracleTypes.CURSOR);
			sp.registerOutParameter(7, oracle.jdbc.OracleTypes.CURSOR);
			sp.registerOutParameter(8, oracle.jdbc.OracleTypes.CURSOR);
			sp.registerOutParameter(9, oracle.jdbc.OracleTypes.CURSOR);
			sp.registerOutParameter(10, Types.CHAR);
			// The timeout is looked up per cabinet, so the CabinetName in the request decides how
			// long the call may run.
			sp.setQueryTimeout(ServerProperty.getReference()
					.getQueryTimeout(parser.getValueOf("CabinetName")));
			sp.execute();

			IMSId = null;
			int retCode = sp.getInt(5);
			BatchID = null;
			// The buffer is replaced here, so the reply holds only what is built from this point
			// on.
			outputXML = new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGOGetUserProperty"));

			outputXML.append(generator.writeValueOf("Status", String.valueOf(retCode)));
			// A negative return code writes an Error element and skips every cursor, but the reply
			// is still closed and returned without an exception.
			if (retCode < 0)
			{
				outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(retCode, con, userDBId)));
			}
			else
			{

				// Each user row opens a User element and writes its columns in order. Column 8 is
				// never read, so Account comes from column 9 and each later tag reads one column
				// past its position in the list.
				ResultSet rsData = (ResultSet) sp.getObject(6);
				if (rsData != null)
				{
					while (rsData.next())
					{
						outputXML.append("<User>\n");

						// wasNull reports on the getString call just made, so the check must
						// follow each read; a null column reaches writeValueOf as null rather than
						// as empty text.
						Object field1 = rsData.getString(1);
						outputXML.append(generator.writeValueOf("UserIndex", rsData.wasNull() ? null : field1.toString().trim()));

						Object field2 = rsData.getString(2);
						outputXML.append(generator.writeValueOf("Name", rsData.wasNull() ? null : field2.toString().trim()));

						Object field3 = rsData.getString(3);
						outputXML.append(generator.writeValueOf("PersonalName", rsData.wasNull() ? null : field3.toString().trim()));

						Object field4 = rsData.getString(4);
						outputXML.append(generator.writeValueOf("FamilyName", rsData.wasNull() ? null : field4.toString().trim()));

						Object field5 = rsData.getString(5);
						outputXML.append(generator.writeValueOf("CreationDateTime", rsData.wasNull() ? null : field5.toString().trim()));

						Object field6 = rsData.getString(6);
						outputXML.append(generator.writeValueOf("ExpiryDateTime", rsData.wasNull() ? null : field6.toString().trim()));

						Object field7 = rsData.getString(7);
						outputXML.append(generator.writeValueOf("Privileges", rsData.wasNull() ? null : field7.toString().trim()));

						Object field8 = rsData.getString(9);
						outputXML.append(generator.writeValueOf("Account", rsData.wasNull() ? null : field8.toString().trim()));

						Object field9 = rsData.getString(10);
						outputXML.append(generator.writeValueOf("Comment", rsData.wasNull() ? null : field9.toString().trim()));

						Object field10 = rsData.getString(11);
						outputXML.append(generator.writeValueOf("DeletedDateTime", rsData.wasNull() ? null : field10.toString().trim()));

						Object field11 = rsData.getString(12);
						outputXML.append(generator.writeValueOf("UserAlive", rsData.wasNull() ? null : field11.toString().trim()));

						Object field12 = rsData.getString(13);
						outputXML.append(generator.writeValueOf("MailId", rsData.wasNull() ? null : field12.toString().trim()));

						Object field13 = rsData.getString(14);
						outputXML.append(generator.writeValueOf("Fax", rsData.wasNull() ? null : field13.toString().trim()));

						// NoteColor is passed through as read, with no trim and no wasNull check.
						Object field14 = rsData.getString(15);
						outputXML.append(generator.writeValueOf("NoteColor", (String) field14));

						Object field15 = rsData.getString(16);
						outputXML.append(generator.writeValueOf("ParentGroupIndex", rsData.wasNull() ? null : field15.toString().trim()));

						Object field16 = rsData.getString(17);
						// A non-null flag is written and then selects the column layout. G in any
						// case reads SuperiorIndex from 18 and GroupRoleIndex from 19. Any other
						// flag reads SuperiorIndex from 19 and writes no GroupRoleIndex. A null
						// flag writes neither. All three take the password, lock and type values
						// from 20 to 23.
						if (!rsData.wasNull())
						{
							String superiorFlag = field16.toString().trim();
							outputXML.append(generator.writeValueOf("SuperiorFlag", superiorFlag));
							if (superiorFlag.equalsIgnoreCase("G"))
							{
								Object field17 = rsData.getString(18);
								outputXML.append(generator.writeValueOf("SuperiorIndex", rsData.wasNull() ? null : field17.toString().trim()));
								Object field18 = rsData.getString(19);
								outputXML.append(generator.writeValueOf("GroupRoleIndex", rsData.wasNull() ? null : field18.toString().trim()));
								Object field19 = rsData.getString(20);
								outputXML.append(generator.writeValueOf("PasswordNeverExpire", rsData.wasNull() ? null : field19.toString().trim()));
								Object field20 = rsData.getString(21);
								outputXML.append(generator.writeValueOf("PasswordExpiryTime", rsData.wasNull() ? null : field20.toString().trim()));
								Object field21 = rsData.getString(22);
								outputXML.append(generator.writeValueOf("UserLock", rsData.wasNull() ? null : field21.toString().trim()));
								Object field22 = rsData.getString(23);
								outputXML.append(generator.writeValueOf("UserType", rsData.wasNull() ? null : field22.toString().trim()));
							}
							else
							{
								Object field17 = rsData.getString(19);
								outputXML.append(generator.writeValueOf("SuperiorIndex", rsData.wasNull() ? null : field17.toString().trim()));
								Object field18 = rsData.getString(20);
								outputXML.append(generator.writeValueOf("PasswordNeverExpire", rsData.wasNull() ? null : field18.toString().trim()));
								Object field19 = rsData.getString(21);
								outputXML.append(generator.writeValueOf("PasswordExpiryTime", rsData.wasNull() ? null : field19.toString().trim()));
								Object field20 = rsData.getString(22);
								outputXML.append(generator.writeValueOf("UserLock", rsData.wasNull() ? null : field20.toString().trim()));
								Object field21 = rsData.getString(23);
								outputXML.append(generator.writeValueOf("UserType", rsData.wasNull() ? null : field21.toString().trim()));
							}
						}
						else
						{
							Object field17 = rsData.getString(20);
							outputXML.append(generator.writeValueOf("PasswordNeverExpire", rsData.wasNull() ? null : field17.toString().trim()));
							Object field18 = rsData.getString(21);
							outputXML.append(generator.writeValueOf("PasswordExpiryTime", rsData.wasNull() ? null : field18.toString().trim()));
							Object field19 = rsData.getString(22);
							outputXML.append(generator.writeValueOf("UserLock", rsData.wasNull() ? null : field19.toString().trim()));
							Object field20 = rsData.getString(23);
							outputXML.append(generator.writeValueOf("UserType", rsData.wasNull() ? null : field20.toString().trim()));
						}
					}
					rsData.close();
					rsData = null;
				}

				// The folder cursor is read by position: its first three rows, when present, fill
				// UserInbox, UserSentItem and UserTrash in that order, each from column 1, and any
				// further rows are ignored.
				ResultSet rsInfo = (ResultSet) sp.getObject(7);
				if (rsInfo != null)
				{
					if (rsInfo.next())
						outputXML.append(generator.writeValueOf("UserInbox", rsInfo.getString(1)));
					if (rsInfo.next())
						outputXML.append(generator.writeValueOf("UserSentItem", rsInfo.getString(1)));
					if (rsInfo.next())
						outputXML.append(generator.writeValueOf("UserTrash", rsInfo.getString(1)));
					rsInfo.close();
					rsInfo = null;
				}

				// The closing tag is written once, after the folder values, rather than per user
				// row, so with one user row the folder values sit inside that row's User element.
				outputXML.append("</User>\n");
				// Role and data-definition cursors are read only for flag Y; any case of Y
				// qualifies.
				if (dataAlso.equalsIgnoreCase("Y"))
				{
					ResultSet rsRoleInfo = (ResultSet) sp.getObject(8);
					if (rsRoleInfo != null)
					{
						// RoleInfo is written whenever the cursor is non-null, so an empty cursor
						// still yields an empty RoleInfo element.
						outputXML.append("  <RoleInfo>\n");
						while (rsRoleInfo.next())
						{
							outputXML.append("  <Role>\n");
							Object ref1 = rsRoleInfo.getString(1);
							outputXML.append(generator.writeValueOf("GroupIndex", rsRoleInfo.wasNull() ? null : ref1.toString().trim()));

							Object ref2 = rsRoleInfo.getString(2);
							outputXML.append(generator.writeValueOf("GroupName", rsRoleInfo.wasNull() ? null : ref2.toString().trim()));

							Object ref3 = rsRoleInfo.getString(3);
							outputXML.append(generator.writeValueOf("UserIndex", rsRoleInfo.wasNull() ? null : ref3.toString().trim()));

							Object ref4 = rsRoleInfo.getString(4);
							outputXML.append(generator.writeValueOf("UserName", rsRoleInfo.wasNull() ? null : ref4.toString().trim()));

							Object ref5 = rsRoleInfo.getString(5);
							outputXML.append(generator.writeValueOf("GroupRoleId", rsRoleInfo.wasNull() ? null : ref5.toString().trim()));

							Object ref6 = rsRoleInfo.getString(6);
							outputXML.append(generator.writeValueOf("RoleId", rsRoleInfo.wasNull() ? null : ref6.toString().trim()));

							Object ref7 = rsRoleInfo.getString(7);
							outputXML.append(generator.writeValueOf("RoleName", rsRoleInfo.wasNull() ? null : ref7.toString().trim()));
							outputXML.append("  </Role>\n");
						}
						outputXML.append("  </RoleInfo>\n");
						rsRoleInfo.close();
						rsRoleInfo = null;
					}


					ResultSet rsDataDef = (ResultSet) sp.getObject(9);
					if (rsDataDef != null)
					{
						String fieldName = "";
						List listField = new ArrayList();
						String datadefName = "";
						int datadefIndex = 0;
						// Each row describes one field; datadefName and datadefIndex are
						// overwritten on every row, so the values from the last row are the ones
						// reported.
						while (rsDataDef.next())
						{
							Object ref1 = rsDataDef.getString(1);
							datadefName = rsDataDef.wasNull() ? "" : ref1.toString().trim();

							Object field2 = Integer.valueOf(rsDataDef.getInt(2));
							datadefIndex = ((Integer)field2).intValue();

							Object field3 = Integer.valueOf(rsDataDef.getInt(3));
							int indexID = ((Integer)field3).intValue();
							// fieldName gathers the select list with a leading comma that
							// substring(1) strips later; field ids 3 and 7 give
							// ",Field_3,Field_7".
							fieldName = new StringBuilder().append(fieldName).append(",").append("Field_").append(indexID).toString();

							Object ref4 = rsDataDef.getString(4);
							String indexName = rsDataDef.wasNull() ? "" : ref4.toString().trim();

							String ref5 = rsDataDef.getString(5);
							// charAt(0) needs a non-empty value: a null column gives
							// NullPointerException (code -1001) and an empty one
							// StringIndexOutOfBoundsException (code -1000). The same holds for
							// columns 9 and 11 below.
							char indexType = ref5.charAt(0);

							Object field6 = Integer.valueOf(rsDataDef.getInt(6));
							int indexLength = ((Integer)field6).intValue();

							Object field7 = Integer.valueOf(rsDataDef.getInt(7));
							int indexAttribute = ((Integer)field7).intValue();

							// Columns 8 and 10 are skipped; the flag comes from column 9 and the
							// updatable marker from column 11.
							String ref8 = rsDataDef.getString(9);
							char indexFlag = ref8.charAt(0);

							String ref9 = rsDataDef.getString(11);
							char userUpdatable = ref9.charAt(0);

							// Field attributes packed as Char255-separated tokens; the field value is appended later
							StringBuffer fieldDefinition = new StringBuffer();
							fieldDefinition.append(indexID);
							fieldDefinition.append(JTSConstant.Char255);
							fieldDefinition.append(indexName);
							fieldDefinition.append(JTSConstant.Char255);
							fieldDefinition.append(indexType);
							fieldDefinition.append(JTSConstant.Char255);
							fieldDefinition.append(indexLength);
							fieldDefinition.append(JTSConstant.Char255);
							fieldDefinition.append(indexAttribute);
							fieldDefinition.append(JTSConstant.Char255);
							fieldDefinition.append(indexFlag);
							fieldDefinition.append(JTSConstant.Char255);
							fieldDefinition.append(userUpdatable);
							fieldDefinition.append(JTSConstant.Char255);

							// Each entry holds seven tokens, each followed by Char255, so the
							// value appended later becomes an eighth token.
							listField.add(fieldDefinition.toString());
						}
						rsDataDef.close();

						// datadefIndex stays 0 when the cursor has no rows, which also keeps
						// substring(1) from running on an empty fieldName. With index 4, user 12
						// and fields 3 and 7, the query is SELECT Field_3,Field_7 FROM DDT_4 WHERE
						// FOLDDOCINDEX = 12 AND FOLDDOCFLAG = 'U'.
						if (datadefIndex > 0)
						{
							Statement st = con.createStatement();
							try {
							ResultSet rs = st.executeQuery(new StringBuilder().append("SELECT ").append(fieldName.substring(1).trim()).append(" FROM DDT_").append(datadefIndex).append(" WHERE FOLDDOCINDEX = ").append(userIndex).append(" AND FOLDDOCFLAG = 'U'").toString());
							// Only the first matching row is used; with no row, no values are
							// appended and every field's IndexValue comes out empty.
							if (rs.next())
							{
								for (int i = 0; i < listField.size(); ++i)
								{
									char indexType = '\000';
									fieldName = "";
									String tmpField = (String)listField.get(i);

									// The limit of -1 keeps the trailing empty token, so an entry
									// with nothing appended still splits into eight tokens; token
									// 0 is the field id and token 2 the type.
									String[] stToken = tmpField.split(Pattern.quote(JTSConstant.Char255), -1);

									if (stToken.length > 0) 
										fieldName = stToken[0];
									if (stToken.length > 2 && stToken[2].length() > 0) 
										indexType = stToken[2].charAt(0);

									Object field = "";
									// Type T in either case is read as a character stream, 512
									// characters at a time until read returns -1. Other types are
									// read as trimmed strings, with null becoming empty.
									if ((indexType == 'T') || (indexType == 't'))
									{
										Object ref2 = rs.getCharacterStream(new StringBuilder().append("FIELD_").append(fieldName).toString());
										StringBuffer data = new StringBuffer();
										if (!rs.wasNull())
										{
											for (; ; )
											{
												char[] buff = new char[512];
												int read = ((Reader)ref2).read(buff);
												if (read == -1) break;
												data.append(buff, 0, read);
											}
										}
										field = data.toString();
									}
									else
									{
										Object ref2 = rs.getString(new StringBuilder().append("FIELD_").append(fieldName).toString());
										field = rs.wasNull() ? "" : ref2.toString().trim();
									}

									// The value goes after the trailing separator, so it becomes
									// token 7, which is read back later as IndexValue.
									listField.set(i, new StringBuilder().append(tmpField).append(field).toString());
								}
							}
							rs.close();
							} finally {
								// The statement is closed even when the query or a column read
								// throws, before the exception reaches the catch blocks below.
								st.close();
								st = null;
							}
						}


						// DataDefinition is written whenever the cursor is non-null; with no rows
						// it shows index 0, an empty name and no Field elements.
						outputXML.append("<DataDefinition>\n");
						outputXML.append(generator.writeValueOf("DataDefIndex", String.valueOf(datadefIndex)));
						outputXML.append(generator.writeValueOf("DataDefName", datadefName));
						outputXML.append("\n<Fields>\n");

						for (int i = 0; i < listField.size(); ++i)
						{
							outputXML.append("<Field>\n");

							fieldName = (String)listField.get(i);
							String[] stToken = fieldName.split(Pattern.quote(JTSConstant.Char255), -1);

							// Tokens 0 to 6 are read unconditionally, relying on every entry
							// having been built with the seven-token layout above.
							outputXML.append(generator.writeValueOf("IndexId", stToken[0]));
							outputXML.append(generator.writeValueOf("IndexName", stToken[1]));
							outputXML.append(generator.writeValueOf("IndexType", stToken[2]));
							outputXML.append(generator.writeValueOf("IndexLength", stToken[3]));
							outputXML.append(generator.writeValueOf("IndexAttribute", stToken[4]));
							outputXML.append(generator.writeValueOf("IndexFlag", stToken[5]));
							outputXML.append(generator.writeValueOf("UserUpdatable", stToken[6]));
							// IndexValue is token 7; an entry that splits into fewer tokens falls
							// back to empty text.
							if (stToken.length > 7)
								outputXML.append(generator.writeValueOf("IndexValue", stToken[7]));
							else
								outputXML.append(generator.writeValueOf("IndexValue", ""));

							outputXML.append("</Field>\n");
						}
						outputXML.append("</Fields>\n");
						outputXML.append("</DataDefinition>\n");
					}
				}

			}

			outputXML.append(generator.closeOutputFile("NGOGetUserProperty"));

			IMSId = null;
			BatchID = null;
		}
		catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// Codes by cause: -1003 for SQL failures, -1012 for a bad number, -1001 for a null
			// reference, and -1000 for anything else, Errors included.
			errorCode = -1003;
			// Only an error code of 0 with SQL state 08S01 gets a mapped message. Any other
			// failure carries the driver's message.
			if (e.getErrorCode() == 0 && "08S01".equalsIgnoreCase(e.getSQLState())) {
				JTSSQLError sqlError = new JTSSQLError(e.getSQLState());
				errorMsg = new StringBuilder().append(sqlError.getMessage()).append("(SQL State : ").append(e.getSQLState()).append(")").toString();
			}
			else {
				errorMsg = e.getMessage();
			}
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// errorMsg keeps the empty string set at the start, so this exception carries only its
			// code.
			errorCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			errorMsg = e.toString();
		} catch (Error e) {
			// Catching Error as well lets failures such as OutOfMemoryError reach the finally
			// block and leave as JTSException with code -1000.
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			errorMsg = e.toString();
		} finally {
			// sp is still null when parsing fails before prepareCall, so close throws here and
			// that failure is only logged. A recorded error, such as -1012, is raised after the
			// close; otherwise the finally block returns whatever outputXML holds.
			try { sp.close(); } catch (Exception ex) {
				DatabaseTransactionServer.errorlog.debug("", ex);
			}
			if (errorCode != 0) {
				// Throwing here skips the return below, so a caller gets either the complete XML
				// or an exception, never a partial reply.
				throw new JTSException(errorCode, errorMsg);
			}
			return outputXML.toString();
		}
	}
}
