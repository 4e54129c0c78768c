/*
 * Adds a record through the PRTAddData stored procedure, which takes 35 parameters read from the
 * request XML, and returns an NGOAddData XML reply built from the rows the procedure returns.
 * Index fields are packed as IndexId#IndexValue entries into string parameters 6 to 35, and unused
 * slots are bound to NULL. On a duplicate-key error (2627) the offending column is looked up and
 * the reply reports that field instead of failing. Any other failure ends in a JTSException
 * carrying a numeric code.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOAddData extends NGOServerInterface {
	@Override
	public String execute(Connection con, XMLParser ipXML, XMLGenerator opXML)
			throws JTSException {
		CallableStatement call = null;
		int i, iErrorCode = 0, iNoOfIndices = 0;
		String sErrorTag = null;
		StringBuffer sIndexList = null;
		PreparedStatement prepSelect = null;
		ResultSet rsValues = null;
		int iUserDBId = 0;
		try {
			call = con
					.prepareCall("exec PRTAddData ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
			iUserDBId = Integer.parseInt(ipXML.getValueOf("UserDBId"));
			call.setInt(1, iUserDBId);
			call.setString(2, DatabaseTransactionServer.hostName);

			String sTemp = ipXML.getValueOf("ObjectIndex");
			// An empty value is sent as SQL NULL instead of being parsed. The same rule applies to
			// ObjectType and DataDefIndex.
			if (sTemp.equals(""))
				call.setNull(3, Types.INTEGER);
			else
				call.setInt(3, Integer.parseInt(sTemp));

			sTemp = ipXML.getValueOf("ObjectType");
			if (sTemp.equals(""))
				call.setNull(4, Types.CHAR);
			else
				call.setString(4, sTemp.trim());

			sTemp = ipXML.getValueOf("DataDefIndex");
			if (sTemp.equals(""))
				call.setNull(5, Types.INTEGER);
			else
				call.setInt(5, Integer.parseInt(sTemp));

			// IndexId#IndexValue pairs are packed into chunks of at most 255 chars, one per parameter 6..35
			int iStartPos = 0;
			i = 6;
			iNoOfIndices = ipXML.getNoOfFields("Field");
			if (iNoOfIndices > 0) {
				sIndexList = new StringBuffer(255);
				StringBuffer sTempIndexList;
				int iLen = 0;
				int iTempLen = 0;
				for (int j = 0; j < iNoOfIndices; j++) {
					sTempIndexList = new StringBuffer();
					iStartPos = ipXML.getStartIndex("Field", iStartPos, 0);
					int iEndPos = ipXML.getEndIndex("Field", iStartPos, 0);

					sTempIndexList.append(ipXML.getValueOf("IndexId",
							iStartPos, iEndPos)
							+ "#"
							+ ipXML.getValueOf("IndexValue", iStartPos, iEndPos) + ",");
					iTempLen = sTempIndexList.length();
					// A chunk is flushed once adding the next entry would pass 255 characters. For
					// example, a 250-character chunk plus the 7-character entry "12#abc," gives
					// 257, so the chunk goes to parameter i and a new chunk starts with iLen = 7.
					if (iLen + iTempLen > 255) {
						if (i == 35)
							break;
						call.setString(i, sIndexList.toString());
						i++;
						sIndexList = new StringBuffer(255);
						sIndexList.append(sTempIndexList);
						iLen = iTempLen;
					} else {
						sIndexList.append(sTempIndexList);
						iLen += iTempLen;
					}
				}

				call.setString(i, sIndexList.toString());
				i++;
			}

			// Every placeholder up to 35 must be bound before execute, so the slots left over get
			// NULL.
			for (; i <= 35; i++) {
				call.setNull(i, Types.CHAR);
			}

			int queryTimeout = 0;
			// The timeout is looked up per cabinet name from the server properties.
			queryTimeout = ServerProperty.getReference().getQueryTimeout(ipXML.getValueOf("CabinetName"));
			call.setQueryTimeout(queryTimeout);
			call.execute();
			sIndexList = new StringBuffer(500);
			sIndexList.append(opXML.createOutputFile("NGOAddData"));
			ResultSet rsResultSet = call.getResultSet();
			if (rsResultSet != null) {
				// The first column of each row is a status. A negative status also adds an Error
				// element with the message resolved for that code and database.
				while (rsResultSet.next()) {
					int recAdded = rsResultSet.getInt(1);
					sIndexList.append(opXML.writeValueOf("Status", String.valueOf(recAdded)));

					if (recAdded < 0) {
						sIndexList.append(opXML.writeValueOf("Error",
								JTSDBError.getMessage(recAdded, con, iUserDBId)));
					}
					
				}
			}
			sIndexList.append(opXML.closeOutputFile("NGOAddData"));
		} catch (SQLException e) {
			int dbErrCode = 0;
			String sqlState = "";
			dbErrCode = e.getErrorCode();
			// When the driver gives no vendor code, only SQLState 08S01 produces a message, so
			// sErrorTag stays null for any other state.
			if(dbErrCode == 0){
				sqlState = e.getSQLState();
				if (sqlState.equalsIgnoreCase("08S01"))
					sErrorTag = (new JTSSQLError(e.getSQLState()).getMessage())
							+ "(SQL State : " + e.getSQLState() + ")";
			}
			else
			sErrorTag = e.getMessage();
			

			// duplicate key: resolve the constraint to the offending field and report it
			if (e.getErrorCode() == 2627) {
				String constraintName = new String();
				String ind = new String();
				String message = new String();
				String sIndexId = new String();
				message = sErrorTag;
				// The constraint name is the text between the first pair of single quotes and the
				// table name is the text between the next pair. For example, 'PK_X' then 'dbo.T1'
				// gives PK_X and T1.
				int start = message.indexOf("'");
				int end = 0;
				end = message.indexOf("'", start + 1);
				constraintName = message.substring(start + 1, end);
				ind = message.substring(end + 1);
				start = ind.indexOf("'");
				end = ind.indexOf("'", start + 1);
				String sTableName = ind.substring(start + 1, end);
				// lastIndexOf returns -1 when there is no dot, so a name without a schema prefix
				// is kept whole.
				sTableName = sTableName.substring(sTableName.lastIndexOf('.') + 1);
				sIndexList = new StringBuffer(500);
				sIndexList.append(opXML.createOutputFile("NGOAddData"));
				try {
					prepSelect = con
							.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS A, INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE B WHERE\tB.TABLE_NAME = ?"
									+" AND\tA.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND     A.CONSTRAINT_NAME = ?");
					prepSelect.setString(1, sTableName);
					prepSelect.setString(2, constraintName);
					prepSelect.execute();
					rsValues = prepSelect.getResultSet();
					if (rsValues != null && rsValues.next())
						sIndexId = rsValues.getString(1);
					// These two columns produce error -50033 with no FieldName element.
					if (sIndexId.equalsIgnoreCase("FOLDOCINDEX")
							|| sIndexId.equalsIgnoreCase("FOLDOCFLAG")) {
						sIndexList
								.append(opXML
										.writeValueOf(
												"Error",
												JTSDBError
														.getMessage(-50033,
																con, iUserDBId)));
						sIndexList.append(opXML
								.closeOutputFile("NGOAddData"));
					} else {
						// The column name after its first six characters is used as the
						// DataFieldIndex. If PDBGLOBALINDEX has no match, FieldName keeps the raw
						// column name.
						String sDataFieldIndex = sIndexId.substring(6);
						PreparedStatement prepField = con
								.prepareStatement("SELECT RTRIM(DataFieldName) \tFROM PDBGLOBALINDEX\tWHERE DataFieldIndex = ?");
						try {
						prepField.setString(1, sDataFieldIndex);
						prepField.execute();
						ResultSet rsField = prepField.getResultSet();

						if (rsField != null && rsField.next())
							sIndexId = rsField.getString(1);

						sIndexList
								.append(opXML
										.writeValueOf(
												"Error",
												JTSDBError
														.getMessage(-50137,
																con, iUserDBId)));
						sIndexList.append(opXML.writeValueOf("FieldName",
								sIndexId));
						sIndexList.append(opXML
								.closeOutputFile("NGOAddData"));
						rsField.close();
						} finally {
							prepField.close();
						}
					}
					prepSelect.close();
					rsValues.close();
				} catch (SQLException e1) {
					DatabaseTransactionServer.errorlog.debug("", e1);
					iErrorCode = -1003;
				} catch (StringIndexOutOfBoundsException e1) {
					DatabaseTransactionServer.errorlog.debug("", e1);
					iErrorCode = -1000;
					sErrorTag = e1.toString();
				} finally {
					try {
						if (rsValues != null)
							rsValues.close();
						if (prepSelect != null)
							prepSelect.close();
					} catch (SQLException e2) {
					}
				}
			} else {
				// SQL errors other than 2627 are logged and reported as -1003.
				DatabaseTransactionServer.errorlog.debug("", e);
				iErrorCode = -1003;
			}
		} 
		catch (NumberFormatException e) {
			// A value that cannot be parsed as a number, such as UserDBId, maps to -1012.
			DatabaseTransactionServer.errorlog.debug("", e);
			iErrorCode = -1012;
		}

		catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			iErrorCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			iErrorCode = -1000;
			sErrorTag = e.toString();
		} catch (Error e) {
			// Errors are not logged here, only converted to -1000.
			iErrorCode = -1000;
			sErrorTag = e.toString();
		} finally {
			try {
				if (call != null) {
					call.close();
					call = null;
				}
			} catch (Exception e) {
			}
		}
		// A handled duplicate key leaves iErrorCode at 0, so its error reply is returned as a
		// normal result.
		if (iErrorCode != 0)
			throw new JTSException(iErrorCode, sErrorTag);
		else {
			return sIndexList.toString();
		}

	}

}
