/*
 * Reads one folder's properties through the database function PRTGetFolderProperty and renders
 * them as an XML response. The function's only result column is a cursor name, and a second
 * statement runs FETCH ALL on that cursor to get the folder row. The row's first column holds a
 * Char255-separated status string that decides whether a Folder element is written. When the
 * folder has a data definition, a third query lists its fields and a fourth, optional query reads
 * the folder's values from the DDT_ table; both are spliced into the earlier DataDefinition block
 * by offset. A status of zero or more commits and a negative status rolls back, the finally block
 * then always calls rollback, and any caught failure is rethrown as a JTSException carrying a
 * numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetFolderProperty extends NGOServerInterface {

	/**
	 * Returns the complete XML text built in retString. Failures become a JTSException: -1003 for
	 * SQL errors with the driver message, -1012 for unparsable numbers, -1001 for null
	 * dereferences, and -1000 for anything else, including errors raised during cleanup.
	 */
	public String execute(Connection con, XMLParser objInput, XMLGenerator objGenerator) throws JTSException {

		StringBuffer retString = null;
		PreparedStatement stmtGetFolderProperty = null;
		Statement stmtFetchAllQuery = null;
		Statement dataquery = null;
		Statement stmt2 = null;
		InputStream ios = null;
		int nErrorCode = 0;
		String sErrDesc = null;

		try {
			// An empty or non-numeric value makes parseInt throw NumberFormatException, reported
			// as -1012. The same applies to FolderIndex.
			int nUserDBId = Integer.parseInt(objInput.getValueOf("UserDBId"));
			String sCurrentDateTime = objInput.getValueOf("CurrentDateTime");
			int nFolderIndex = Integer.parseInt(objInput.getValueOf("FolderIndex"));

			String sTempDataAlsoFlag = objInput.getValueOf("DataAlsoFlag");
			// Only the first character is passed on, so "Yes" is sent as 'Y'. The value 0 marks an
			// empty input and becomes SQL NULL below.
			char cDataAlsoFlag = (sTempDataAlsoFlag.equals("") ? 0 : sTempDataAlsoFlag.charAt(0));

			String sTempRightsFlag1 = objInput.getValueOf("RightsFlag");
			char cRightsFlag = (sTempRightsFlag1.equals("") ? 0 : sTempRightsFlag1.charAt(0));

			// A PostgreSQL cursor returned by a function lives only inside the open transaction,
			// so the FETCH ALL below needs autocommit off.
			con.setAutoCommit(false);

			// The function returns a single column holding the name of a cursor to fetch.
			stmtGetFolderProperty = con.prepareStatement("select PRTGetFolderProperty(?,?,?,?,?,?)");

			stmtGetFolderProperty.setInt(1, nUserDBId);
			stmtGetFolderProperty.setString(2, DatabaseTransactionServer.hostName);

			// An empty date is sent as a NULL of type CHAR rather than as an empty string.
			if (!sCurrentDateTime.equals(""))
				stmtGetFolderProperty.setString(3, sCurrentDateTime);
			else
				stmtGetFolderProperty.setNull(3, Types.CHAR);

			stmtGetFolderProperty.setInt(4, nFolderIndex);

			if (cDataAlsoFlag != 0)
				stmtGetFolderProperty.setString(5, String.valueOf(cDataAlsoFlag));
			else
				stmtGetFolderProperty.setNull(5, Types.CHAR);

			if (cRightsFlag != 0)
				stmtGetFolderProperty.setString(6, String.valueOf(cRightsFlag));
			else
				stmtGetFolderProperty.setString(6, "Y");// defaults to "Y"

			stmtGetFolderProperty.execute();

			retString = new StringBuffer();
			retString.append(objGenerator.createOutputFile("NGOGetFolderProperty"));
			// If no cursor row arrives or the return string is empty, nStatus stays -1: no Status
			// element is written and the transaction is rolled back.
			int nStatus = -1;

			ResultSet rsCursor = stmtGetFolderProperty.getResultSet();
			if (rsCursor != null && rsCursor.next()) {
				stmtFetchAllQuery = con.createStatement();

				// The cursor name from the first row is placed between double quotes so that a
				// mixed-case name is kept as it is.
				ResultSet rsFetchAllRSet = stmtFetchAllQuery
						.executeQuery("Fetch All In \"" + rsCursor.getString(1) + "\"");
				rsCursor = null;

				// Only the first fetched row is used.
				if (rsFetchAllRSet != null && rsFetchAllRSet.next()) {
					// first column: status, rights and flag separated by Char255
					String sReturnString = rsFetchAllRSet.getString(1);

					if (!sReturnString.equals("")) {
						// Tokens are the status, the login user's rights and an optional DataAlso
						// flag. A status that is not a number throws NumberFormatException, which
						// is reported as -1012.
						StringTokenizer stkz = new StringTokenizer(sReturnString, JTSConstant.Char255);
						// The token is trimmed before parsing, so " 0" gives 0.
						nStatus = Integer.parseInt(stkz.nextToken().trim());
						retString.append(objGenerator.writeValueOf("Status", String.valueOf(nStatus)));

						// A negative status writes only Status and Error and emits no Folder
						// element. The transaction is then rolled back further down.
						if (nStatus < 0) {
							retString.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(nStatus)));
						} else if (nStatus >= 0 && stkz.hasMoreTokens()) {
							retString.append("<Folder>\n");

							retString.append(objGenerator.writeValueOf("LoginUserRights", stkz.nextToken()));
							String sDataAlsoFlag = "N"; // "Y" makes the index values be fetched below
							if (stkz.hasMoreTokens())
								sDataAlsoFlag = stkz.nextToken();

							int nDataDefIndex = 0;
							int nAccessType = 0;
							int nOwnerIndex = 0;

							// FolderIndex is replaced by the value in column 2, and that value is
							// what the DDT_ lookup below uses.
							nFolderIndex = rsFetchAllRSet.getInt(2);

							retString.append(objGenerator.writeValueOf("FolderIndex", String.valueOf(nFolderIndex)));
							retString.append(objGenerator.writeValueOf("ParentFolderIndex", rsFetchAllRSet.getString(3)));
							String sFolderName2 = rsFetchAllRSet.getString(4);
							// wasNull refers to the most recent getter, so it has to follow the
							// getString for the same column. NULL text columns are written as
							// null, and other values are trimmed.
							retString.append(objGenerator.writeValueOf("FolderName",
									rsFetchAllRSet.wasNull() ? null : sFolderName2.trim()));
							retString.append(objGenerator.writeValueOf("OwnerIndex", rsFetchAllRSet.getString(5)));
							String sCreationDateTime6 = rsFetchAllRSet.getString(6);
							retString.append(objGenerator.writeValueOf("CreationDateTime",
									rsFetchAllRSet.wasNull() ? null : sCreationDateTime6.trim()));

							String sRevisedDateTime7 = rsFetchAllRSet.getString(7);
							retString.append(objGenerator.writeValueOf("RevisedDateTime",
									rsFetchAllRSet.wasNull() ? null : sRevisedDateTime7.trim()));

							String sAccessDateTime8 = rsFetchAllRSet.getString(8);
							retString.append(objGenerator.writeValueOf("AccessDateTime",
									rsFetchAllRSet.wasNull() ? null : sAccessDateTime8.trim()));

							retString.append("<DataDefinition>\n");
							nDataDefIndex = rsFetchAllRSet.getInt(9);
							retString.append(objGenerator.writeValueOf("DataDefIndex", String.valueOf(nDataDefIndex)));

							// nIndex marks the point just after DataDefIndex inside
							// DataDefinition. DataDefName and the Fields block, further down, are
							// both inserted at this same offset, so the later Fields
							// insert lands ahead of DataDefName. Nothing may be inserted before
							// this offset in between, or both inserts would shift.
							int nIndex = retString.length();
							retString.append("</DataDefinition>\n");

							String sAccessType = rsFetchAllRSet.getString(10);
							// Single-letter columns keep only their first character, and NULL
							// becomes '0'. A non-null empty string would make charAt throw, which
							// is reported as -1000.
							retString.append(objGenerator.writeValueOf("AccessType", String.valueOf(
									rsFetchAllRSet.wasNull() ? '0' : sAccessType.charAt(0))));

							retString.append(objGenerator.writeValueOf("ImageVolumeIndex", rsFetchAllRSet.getString(11)));

							String sFolderType = rsFetchAllRSet.getString(12);
							retString.append(objGenerator.writeValueOf("FolderType",
									String.valueOf(rsFetchAllRSet.wasNull() ? '0' : sFolderType.charAt(0))));

							String sFolderLock = rsFetchAllRSet.getString(13);
							retString.append(objGenerator.writeValueOf("FolderLock",
									String.valueOf(rsFetchAllRSet.wasNull() ? '0' : sFolderLock.charAt(0))));

							retString.append(objGenerator.writeValueOf("LockByUserID", rsFetchAllRSet.getString(14)));
							String sLocation = rsFetchAllRSet.getString(15);
							retString.append(objGenerator.writeValueOf("Location",
									String.valueOf(rsFetchAllRSet.wasNull() ? '0' : sLocation.charAt(0))));

							String sDeletedDateTime = rsFetchAllRSet.getString(16);
							retString.append(objGenerator.writeValueOf("DeletedDateTime",
									rsFetchAllRSet.wasNull() ? null : sDeletedDateTime.trim()));

							String sVersionFlag = rsFetchAllRSet.getString(17);
							retString.append(objGenerator.writeValueOf("VersionFlag",
									String.valueOf(rsFetchAllRSet.wasNull() ? '0' : sVersionFlag.charAt(0))));

							String sExpiryDateTime = rsFetchAllRSet.getString(18);
							retString.append(objGenerator.writeValueOf("ExpiryDateTime",
									rsFetchAllRSet.wasNull() ? null : sExpiryDateTime.trim()));

							String sComment19 = rsFetchAllRSet.getString(19);
							retString.append(objGenerator.writeValueOf("Comment",
									rsFetchAllRSet.wasNull() ? null : sComment19.trim()));

							// Column 20 is not read. Columns 24 and 27 are skipped in the same way
							// further down.
							String sACL21 = rsFetchAllRSet.getString(21);
							retString.append(objGenerator.writeValueOf("ACL",
									rsFetchAllRSet.wasNull() ? null : sACL21.trim()));
							String sFinalizedFlag22 = rsFetchAllRSet.getString(22);
							retString.append(objGenerator.writeValueOf("FinalizedFlag",
									String.valueOf(rsFetchAllRSet.wasNull() ? '0' : sFinalizedFlag22.charAt(0))));

							String sFinalizedDateTime23= rsFetchAllRSet.getString(23);
							retString.append(objGenerator.writeValueOf("FinalizedDateTime",
									rsFetchAllRSet.wasNull() ? null : sFinalizedDateTime23.trim()));
							String sACLMoreFlag25= rsFetchAllRSet.getString(25);
							retString.append(objGenerator.writeValueOf("ACLMoreFlag",
									String.valueOf(rsFetchAllRSet.wasNull() ? '0' : sACLMoreFlag25.charAt(0))));
							String sEnableFTSFlag26= rsFetchAllRSet.getString(26);
							retString.append(objGenerator.writeValueOf("EnableFTSFlag",
									String.valueOf(rsFetchAllRSet.wasNull() ? '0' : sEnableFTSFlag26.charAt(0))));
							String sOwnerInheritance28= rsFetchAllRSet.getString(28);
							retString.append(objGenerator.writeValueOf("OwnerInheritance",
									String.valueOf(rsFetchAllRSet.wasNull() ? '0' : sOwnerInheritance28.charAt(0))));

							String sOwnerName29 = rsFetchAllRSet.getString(29);
							retString.append(objGenerator.writeValueOf("Owner",
									rsFetchAllRSet.wasNull() ? null : sOwnerName29.trim()));
							String sLockByUserName30 = rsFetchAllRSet.getString(30);
							retString.append(objGenerator.writeValueOf("LockByUser",
									rsFetchAllRSet.wasNull() ? null : sLockByUserName30.trim()));
							String sFinalizedByName31 = rsFetchAllRSet.getString(31);
							retString.append(objGenerator.writeValueOf("FinalizedBy",
									rsFetchAllRSet.wasNull() ? null : sFinalizedByName31.trim()));

							String sDataDefName32 = rsFetchAllRSet.getString(32);
							// The insert places DataDefName right after DataDefIndex. Its length
							// moves everything after nIndex, but nIndex itself still points at the
							// same spot.
							retString.insert(nIndex, objGenerator.writeValueOf("DataDefName",
									rsFetchAllRSet.wasNull() ? null : sDataDefName32.trim()));

							retString.append(objGenerator.writeValueOf("NoOfSubFolders", rsFetchAllRSet.getString(33)));
							retString.append(objGenerator.writeValueOf("NoOfDocuments", rsFetchAllRSet.getString(34)));
							retString.append(objGenerator.writeValueOf("NoOfReferencedDocuments", rsFetchAllRSet.getString(35)));
							retString.append(objGenerator.writeValueOf("NoOfReferencedFolders", rsFetchAllRSet.getString(36)));
							// The cursor rows are closed before the data-definition queries run on
							// the same connection.
							rsFetchAllRSet.close();
							rsFetchAllRSet = null;

							// An index of zero or less writes no Fields block, so DataDefinition
							// holds only DataDefIndex and DataDefName.
							if (nDataDefIndex > 0) {

								dataquery = con.createStatement();

								// This query joins the definition, its field list and the global
								// index entries, ordered by field index so that Field elements
								// come out in a stable order.
								ResultSet rs = dataquery
										.executeQuery(" SELECT\tA.DataDefName, A.DataDefComment, C.DataFieldIndex, "
												+ "C.DataFieldName, C.DataFieldType, C.DataFieldlength, B.FieldAttribute, "
												+ "NULL as nul, C.GlobalOrDataFlag, C.Pickable "
												+ "FROM PDBDataDefinition a, PDBDataFieldsTable b, PDBglobalindex c WHERE a.DataDefIndex = b.DataDefIndex "
												+ "AND b.DatafieldIndex = c.DatafieldIndex AND a.DataDefIndex  = '"
												+ nDataDefIndex + "'" + " ORDER BY C.DataFieldIndex ");
								// The Fields block is built separately and inserted as a whole
								// after the loop.
								StringBuffer values = new StringBuffer(300);

								stmt2 = con.createStatement();
								ResultSet rsvalues = null;
								boolean bValuesFetched = false;
								int nFetchCount = 0;

								values.append("<Fields>\n");
								while (rs.next()) {

									String sIndexId4 = rs.getString(3);
									// The per-folder value row is queried at most once, on the
									// first field, and only when the DataAlsoFlag starts with "Y".
									// With no field rows it is never queried.
									if (nFetchCount == 0 && sDataAlsoFlag.startsWith("Y")) // Fire
																				// Query
																				// ONLY
																				// ONCE
										{
											// The table name and the column names come from the
											// indexes; for example, data definition 5 with field
											// 12 reads column Field_12 of table DDT_5.
											rsvalues = stmt2.executeQuery("Select * from  DDT_" + nDataDefIndex
													+ "  WHERE FOLDDOCINDEX = '" + nFolderIndex + "'"
													+ " AND FOLDDOCFLAG = 'F'");
											// With no matching row, bValuesFetched stays false and
											// no Field gets an IndexValue.
											bValuesFetched = rsvalues.next();
											nFetchCount = 1;
										}

									values.append("<Field>\n");
									values.append(objGenerator.writeValueOf("IndexId", sIndexId4));
									values.append(objGenerator.writeValueOf("IndexName", rs.getString(4)));
									// A NULL field type makes charAt throw NullPointerException,
									// reported as -1001.
									char chType5 = (rs.getString(5)).charAt(0);
									values.append(objGenerator.writeValueOf("IndexType", String.valueOf(chType5)));
									values.append(objGenerator.writeValueOf("IndexLength", rs.getString(6)));
									values.append(objGenerator.writeValueOf("IndexAttribute", rs.getString(7)));
									values.append(objGenerator.writeValueOf("IndexFlag", rs.getString(9)));
									values.append(objGenerator.writeValueOf("Pickable", rs.getString(10)));

									if (bValuesFetched) {

										// Text fields ('T' or 't') are read as an ASCII stream
										// instead of with getString.
										if (chType5 == 'T' || chType5 == 't') {

											ios = rsvalues.getAsciiStream("Field_" + sIndexId4);

											if (!rsvalues.wasNull()) {
												StringBuffer clobBuf = new StringBuffer(1024);

												while (true) {
													byte[] buf = new byte[1024];

													// read returns -1 at end of stream. Otherwise n
													// bytes are decoded with the platform default
													// charset and appended.
													int n = ios.read(buf);

													if (n == -1) {
														break;
													}

													clobBuf.append(new String(buf, 0, n));
												}

												values.append(objGenerator.writeValueOf("IndexValue", clobBuf.toString()));
												ios.close();
											}
										} else if (chType5 == 'F' || chType5 == 'f') {
											// Float fields ('F' or 'f') are formatted by
											// getfloatValue. A NULL float writes no IndexValue at
											// all, whereas other types write null.
											String sValue = rsvalues.getString("Field_" + sIndexId4);

											if (!rsvalues.wasNull())
												values.append(objGenerator.writeValueOf("IndexValue",
														objGenerator.getfloatValue(sValue.trim())));
										} else {
											String sValue = rsvalues.getString("Field_" + sIndexId4);
											values.append(objGenerator.writeValueOf("IndexValue",
													rsvalues.wasNull() ? null : sValue.trim()));
										}
									}
									values.append("</Field>\n");
								}
								values.append("</Fields>\n");
								// Inserting at nIndex puts Fields ahead of the DataDefName
								// inserted earlier.
								retString.insert(nIndex, values);
								stmt2.close();
								stmt2 = null;
								rsvalues = null;
								rs = null;
								dataquery.close();
								dataquery = null;
							}

							rsFetchAllRSet = null;
							retString.append("</Folder>\n");
						}

					}
				}
			}
			retString.append(objGenerator.closeOutputFile("NGOGetFolderProperty"));

			// A non-negative status keeps the function's changes and a negative one discards them.
			if (nStatus >= 0)
				con.commit();
			else
				con.rollback();

		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// Only this branch and the two -1000 branches keep a description. -1012 and -1001 are
			// thrown with a null description.
			nErrorCode = -1003;
			sErrDesc = e.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			nErrorCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			nErrorCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			nErrorCode = -1000;
			sErrDesc = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			nErrorCode = -1000;
			sErrDesc = e.toString();
		} finally {
			// Cleanup runs on success and on failure, with the nested streams and statements
			// closed first.
			try {
				if (ios != null)
					ios.close();
				if (stmt2 != null)
					stmt2.close();
				if (dataquery != null)
					dataquery.close();
				if (stmtFetchAllQuery != null)
					stmtFetchAllQuery.close();
				// The inner finally closes the prepared statement even if rollback throws.
				try {
					con.rollback();
				} finally {
					if (stmtGetFolderProperty != null) {
						stmtGetFolderProperty.close();
						stmtGetFolderProperty = null;
					}
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				// A failure during cleanup replaces any earlier error code and description with
				// -1000.
				nErrorCode = -1000;
				sErrDesc = e.toString();
			}

			// Throwing here ends the method before the return below, so a caught failure never
			// yields partial XML.
			if (nErrorCode != 0)
				throw new JTSException(nErrorCode, sErrDesc);
		}
		// retString is set by this point: every failure before its creation sets a non-zero code
		// and throws above.
		return retString.toString();
	}
}
