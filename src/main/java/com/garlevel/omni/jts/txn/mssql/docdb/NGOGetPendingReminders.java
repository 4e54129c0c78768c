/*
 * Reads reminder filters from the request XML, runs the stored procedure PRTGetPendingReminders
 * and turns its result sets into an XML reply. The single execute method reads the result sets in
 * a fixed order: first a status row, then the reminder rows (skipped for count-only requests),
 * then the fetched and total counts, and, when DataAlsoFlag is Y, per-reminder field descriptors.
 * While reminders are written, global indexes are queried per document and output offsets are
 * recorded. Data field values from the DDT_ tables are later spliced in at those offsets. Any
 * failure is turned into a JTSException carrying a negative code.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * <p>
 * Description: NGOGetPendingReminders is called for
 * retrieving the reminders that are pending for a particular user,
 * optionally together with the data of each reminder's document.
 * </p>
 */
public class NGOGetPendingReminders extends NGOServerInterface {

	/**
	 * Binds nineteen procedure parameters from the request, writing an unset value as SQL NULL. It
	 * then builds the reply in outXml, and for data requests inserts per-document field blocks
	 * into it afterwards. Resources left open are closed in the finally block, and the method
	 * either returns the XML or throws.
	 */
	@Override
	public String execute(Connection con, XMLParser parser,
			XMLGenerator generator) throws JTSException {

		StringBuffer outXml = null;
		int mainCode = 0;
		CallableStatement callableStatement = null;
		String mainMessage = null;
		PreparedStatement annProcQuery = null;
		ResultSet annReader = null;

		String sErrorName = "";

		try {

			// UserDBId is mandatory: an empty or non-numeric value throws NumberFormatException,
			// which is reported as code -1012.
			int userDbId = Integer.parseInt(parser.getValueOf("UserDBId"));
			String currentDateTime = parser.getValueOf("CurrentDateTime");
			String dummy = parser.getValueOf("LastReminderIndex");
			// An empty value maps to 0, and any value of 0 or less is later sent as NULL in
			// parameter 4.
			int iLastReminderIndex = (dummy.equals("") ? 0 : Integer
					.parseInt(dummy));
			dummy = parser.getValueOf("NoOfRecordsToFetch");
			int iRecordsToFetch = (dummy.equals("") ? 0 : Integer
					.parseInt(dummy));
			// The requested count is capped at the server batch size, e.g. asking for 500 with a
			// batch size of 100 sends 100. A result of 0 or less becomes NULL in parameter 5.
			int iNoOfRecordsReq = (iRecordsToFetch < DatabaseTransactionServer.batchSize ? iRecordsToFetch
					: DatabaseTransactionServer.batchSize);
			dummy = parser.getValueOf("GetAllForUser");
			// Char 0 marks an absent single-character option and is bound as NULL further down.
			char chGetAllForUser = (dummy.equals("") ? 0 : dummy.charAt(0));
			dummy = parser.getValueOf("SortOrder");
			char chSortOrder = (dummy.equals("") ? 0 : dummy.charAt(0));
			dummy = parser.getValueOf("UserIndex");
			int iUserIndex = (dummy.equals("") ? 0 : Integer.parseInt(dummy));
			dummy = parser.getValueOf("DocumentType");
			char chDocType = (dummy.equals("") ? 0 : dummy.charAt(0));
			dummy = parser.getValueOf("DocumentIndex");
			int iDocIndex = (dummy.equals("") ? 0 : Integer.parseInt(dummy));
			dummy = parser.getValueOf("InformMode");
			char chInformMode = (dummy.equals("") ? 0 : dummy.charAt(0));
			// Lets the caller ask for the count of reminders only
			dummy = parser.getValueOf("ReminderCountOnly");
			char cCountOnly = (dummy.equals("") ? 0 : dummy.charAt(0));
			// Any other value, including an empty one, becomes 'N', so parameter 12 is never NULL.
			if (cCountOnly != 'N' && cCountOnly != 'n' && cCountOnly != 'y'
					&& cCountOnly != 'Y') {
				cCountOnly = 'N';
			}

			dummy = parser.getValueOf("ReminderType");
			char chReminderType = (dummy.equals("") ? 0 : dummy.charAt(0));
			dummy = parser.getValueOf("MailFlag");
			char chMailFlag = (dummy.equals("") ? 0 : dummy.charAt(0));
			dummy = parser.getValueOf("FaxFlag");
			char chFaxFlag = (dummy.equals("") ? 0 : dummy.charAt(0));
			dummy = parser.getValueOf("RightsFlag");
			// RightsFlag defaults to 'Y', so parameter 16 is always bound as a string.
			char chRightsFlag = (dummy.equals("") ? 'Y' : dummy.charAt(0));
			String sLastReminderDate = parser.getValueOf("LastReminderDate")
					.trim();
			// Y also returns the data definition, global indexes and data
			// fields of each reminder's document
			dummy = parser.getValueOf("DataAlsoFlag");
			// Only 'Y' or 'y' turns on the extra output, but any given character is still passed
			// to the procedure as parameter 19.
			char chDataAlsoFlag = (dummy.equals("") ? 'N' : dummy.charAt(0));

			// The nineteen placeholders are bound in the order the procedure expects; the setters
			// below fill positions 1 through 19.
			callableStatement = con.prepareCall("exec PRTGetPendingReminders ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");

			callableStatement.setInt(1, userDbId);
			callableStatement.setString(2, DatabaseTransactionServer.hostName);
			if (currentDateTime.equals("")) {
				callableStatement.setNull(3, Types.CHAR);
			} else {
				callableStatement.setString(3, currentDateTime);
			}
			if (iLastReminderIndex > 0) {
				callableStatement.setInt(4, iLastReminderIndex);
			} else {
				callableStatement.setNull(4, Types.INTEGER);
			}
			if (iNoOfRecordsReq > 0) {
				callableStatement.setInt(5, iNoOfRecordsReq);
			} else {
				callableStatement.setNull(5, Types.INTEGER);
			}
			if (chGetAllForUser == 0) {
				callableStatement.setNull(6, Types.CHAR);
			} else {
				// Appending " " sends a two-character value, e.g. 'A' becomes "A ". Parameters 13
				// to 16 and 19 are built with "" and stay one character.
				callableStatement.setString(6, chGetAllForUser + " ");
			}
			if (chSortOrder == 0) {
				callableStatement.setNull(7, Types.CHAR);
			} else {
				callableStatement.setString(7, chSortOrder + " ");
			}
			if (iUserIndex > 0) {
				callableStatement.setInt(8, iUserIndex);
			} else {
				callableStatement.setNull(8, Types.INTEGER);
			}
			if (chDocType == 0) {
				callableStatement.setNull(9, Types.CHAR);
			} else {
				callableStatement.setString(9, chDocType + " ");
			}
			// Unlike the other indexes, only exactly 0 is sent as NULL here, so a negative
			// document index is passed through.
			if (iDocIndex == 0) {
				callableStatement.setNull(10, Types.INTEGER);
			} else {
				callableStatement.setInt(10, iDocIndex);
			}
			if (chInformMode != 0) {
				callableStatement.setString(11, chInformMode + " ");
			} else {
				callableStatement.setNull(11, Types.CHAR);
			}
			if (cCountOnly != 0) {
				callableStatement.setString(12, cCountOnly + " ");
			} else {
				callableStatement.setNull(12, Types.CHAR);
			}

			if (chReminderType != 0) {
				callableStatement.setString(13, chReminderType + "");

			} else {
				callableStatement.setNull(13, Types.CHAR);
			}
			if (chMailFlag != 0) {
				callableStatement.setString(14, chMailFlag + "");
			} else {
				callableStatement.setNull(14, Types.CHAR);
			}
			if (chFaxFlag != 0) {
				callableStatement.setString(15, chFaxFlag + "");
			} else {
				callableStatement.setNull(15, Types.CHAR);
			}

			callableStatement.setString(16, chRightsFlag + "");

			if (sLastReminderDate.equals("")) {
				callableStatement.setNull(17, Types.CHAR);
			} else {
				// The trimmed date is sent with a trailing space appended.
				callableStatement.setString(17, sLastReminderDate + " ");
			}
			// Passed as the whole string rather than reduced to its first character.
			String sFlatReminderAlso = parser.getValueOf("FlatReminderAlso");
			if (sFlatReminderAlso.equals("")) {
				callableStatement.setNull(18, Types.CHAR);
			} else {
				callableStatement.setString(18, sFlatReminderAlso);
			}
			if (chDataAlsoFlag != 0) {
				callableStatement.setString(19, chDataAlsoFlag + "");
			} else {
				callableStatement.setNull(19, Types.CHAR);
			}
			// The query timeout is looked up per cabinet name, and the fetch size of 50 is only a
			// hint to the driver.
			callableStatement.setFetchSize(50);
              callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
			callableStatement.execute();
			String errMsg = null;
			ResultSet reader;
			reader = callableStatement.getResultSet();
			int errCode;
			int totalCount = 0;
			float fVersion = 0;
						errCode = 0;
			// The first result set carries the status in column 1. With no result set or no row,
			// errCode stays 0 and the call is treated as successful.
			if (reader != null && reader.next()) {
				errCode = reader.getInt(1);
			}
			outXml = new StringBuffer(500);
			outXml.append(generator.createOutputFile("NGOGetPendingReminders"));
			outXml.append(generator.writeValueOf("Status", String.valueOf(errCode)));
			// A negative status is turned into an Error element, and none of the remaining result
			// sets are read.
			if (errCode < 0) {
				sErrorName = (JTSDBError.getMessage(errCode, con, userDbId));
				outXml.append(generator.writeValueOf("Error", sErrorName));
			} else {
				int iLastReminderIdx = 0;
				int iTotalRecords = 0;
				int iNoOfRecordsFetched = 0;
				// Keeps, per reminder, the document index, its data definition index and the
				// position in the output where the document's data fields are inserted later.
				// The field names and values are filled in afterwards as one string delimited
				// by Char255.
				Hashtable htab = new Hashtable();
				// Local holder for one reminder's document: insert is the length of outXml when it
				// was recorded, just before "</DataDefinition>", so the field block lands inside
				// that element. theflats receives the column list and field descriptors, joined by
				// Char255.
				class Obj {
					int docindex;
					int datadefindex;
					int insert;
					String theflats;

					public Obj(int adocid, int addindex, int aninsert, String theflat) {
						docindex = adocid;
						datadefindex = addindex;
						insert = aninsert;
						theflats = theflat;

					}

					public void setString(String astr) {
						theflats = astr;
					}

					private String getFields() {
						return theflats;
					}

					private int getDatadefIndex() {
						return datadefindex;
					}

					private int getInsert() {
						return insert;
					}

					private int getDocIndex() {
						return docindex;
					}
				}
				Obj objobj = null;

				// Count-only requests do not read the reminder result set, so the next
				// getMoreResults call below moves straight to the counts.
				if (cCountOnly != 'Y' && cCountOnly != 'y') {
					ResultSet reader3 = null;
					// getMoreResults returns true only when the next result is a ResultSet, so an
					// update count here means no Reminders element is written.
					if (callableStatement.getMoreResults()) {
						reader3 = callableStatement.getResultSet();

						outXml.append("<Reminders>\n");

						int ireminderIndex = 0;
						int idocindex = 0;

						while (reader3.next()) {
							outXml.append("<Reminder>\n");
							ireminderIndex = reader3.getInt(1);
							outXml.append(generator.writeValueOf("ReminderIndex", String.valueOf(ireminderIndex)));
							outXml.append(generator.writeValueOf("UserIndex", String.valueOf(reader3.getInt(2))));
							idocindex = reader3.getInt(3);
							outXml.append(generator.writeValueOf("DocumentIndex", String.valueOf(idocindex)));
							String sDumm = reader3.getString(4);
							// wasNull reports on the column just read, so a NULL name is written
							// as null rather than trimmed.
							outXml.append(generator.writeValueOf("DocumentName", (reader3.wasNull() ? null : sDumm
									.trim())));
							sDumm = reader3.getString(5);
							outXml.append(generator.writeValueOf("ReminderDateTime", (reader3.wasNull() ? null
									: sDumm.trim())));
							sDumm = reader3.getString(6);
							outXml.append(generator.writeValueOf("Comment", (reader3.wasNull() ? null : sDumm
									.trim())));
							outXml.append(generator.writeValueOf("SetByUser", String.valueOf(reader3.getInt(7))));
							sDumm = reader3.getString(8);
							outXml.append(generator.writeValueOf("InformMode", (reader3.wasNull() ? null
									: sDumm.trim())));
							sDumm = reader3.getString(9);
							outXml.append(generator.writeValueOf("UserName", (reader3.wasNull() ? null : sDumm
									.trim())));
							sDumm = reader3.getString(10);
							outXml.append(generator.writeValueOf("DocumentType", (reader3.wasNull() ? null
									: sDumm.trim())));
							// Columns 11 and 12 are joined as "a#b#", e.g. 12 and 3 give "12#3#".
							// wasNull reflects column 12 only, and a NULL column 11 appears as the
							// text "null".
							sDumm = reader3.getString(11) + "#" + reader3.getString(12) + "#";
							outXml.append(generator.writeValueOf("ISIndex", (reader3.wasNull() ? null : sDumm
									.trim())));
							sDumm = reader3.getString(13);
							outXml.append(generator.writeValueOf("DocumentSize", (reader3.wasNull() ? null
									: sDumm.trim())));
							sDumm = reader3.getString(14);
							outXml.append(generator.writeValueOf("NoOfPages", (reader3.wasNull() ? null : sDumm
									.trim())));
							sDumm = reader3.getString(15);
							outXml.append(generator.writeValueOf("CreatedByAppName", (reader3.wasNull() ? null
									: sDumm.trim())));
							// The version is read as a float and printed by String.valueOf, e.g. 1
							// becomes "1.0".
							outXml.append(generator.writeValueOf("VersionNo", String.valueOf(reader3.getFloat(16))));

							if (chDataAlsoFlag == 'Y' || chDataAlsoFlag == 'y') {
								outXml.append("<DataDefinition>\n");

								int idataDefIndex = reader3.getInt(17);
								outXml.append(generator.writeValueOf("DataDefIndex", String.valueOf(idataDefIndex)));
								String sDataDefName = reader3.getString(18);
								outXml.append(generator.writeValueOf("DataDefName",
										(reader3.wasNull() ? null : sDataDefName.trim())));

								// Only documents with a positive data definition are registered,
								// keyed by reminder index. A repeated reminder index replaces the
								// earlier entry.
								if (idataDefIndex > 0)
									htab.put(new Integer(ireminderIndex), new Obj(idocindex, idataDefIndex, outXml
											.length(), null));

								outXml.append("</DataDefinition>\n");
								outXml.append("<GlobalIndexes>\n");

								String theGlblIndexTable = null;
								String theGlblValueCol = null;
								ResultSet theT = null;
								Statement theSt = null;
								try {
								// Runs one query per typed global-index table, in the order int,
								// long, bool, float, date, string. Each query joins the typed
								// table to PDBGlobalIndex on DataFieldIndex for this document, so
								// fields come out grouped by type in that order.
								for (int jIndexType = 1; jIndexType <= 6; jIndexType++) {
									if (jIndexType == 1) {
										theGlblIndexTable = " PDBIntGlobalIndex b ";
										theGlblValueCol = " b.IntValue";
									}
									if (jIndexType == 2) {
										theGlblIndexTable = " PDBLongGlobalIndex b ";
										theGlblValueCol = " b.LongValue";
									}
									if (jIndexType == 3) {
										theGlblIndexTable = " PDBBoolglobalIndex b ";
										theGlblValueCol = " b.BoolValue";
									}
									if (jIndexType == 4) {
										theGlblIndexTable = " PDBFloatglobalIndex b ";
										theGlblValueCol = " b.FloatValue";
									}
									if (jIndexType == 5) {
										theGlblIndexTable = " PDBDateglobalIndex b ";
										theGlblValueCol = " b.DateValue";
									}
									if (jIndexType == 6) {
										theGlblIndexTable = " PDBStringglobalIndex b ";
										theGlblValueCol = " b.StringValue";
									}
									theSt = con.createStatement();
									// idocindex is an int, so the concatenated filter can only
									// contain a number.
									theT = theSt
											.executeQuery("SELECT  a.DataFieldIndex,a.DataFieldName,a.DataFieldType,a.DataFieldLength,"
													+ " a.GlobalOrDataFlag ,"
													+ theGlblValueCol
													+ ",a.Pickable "
													+ "From PDBGlobalIndex a,"
													+ theGlblIndexTable
													+ "WHERE b.DocumentIndex ="
													+ idocindex
													+ " AND a.DataFieldIndex =" + " b.DataFieldIndex");
									while (theT.next()) {
										outXml.append("<Field>\n");
										outXml.append(generator.writeValueOf("IndexId", String.valueOf(theT
												.getInt(1))));
										String sDummm = theT.getString(2);
										outXml.append(generator.writeValueOf("IndexName", (theT.wasNull() ? null
												: sDummm.trim())));
										sDummm = theT.getString(3);
										// cType is 0 for a NULL type. It is kept so that float
										// values below can be formatted through getfloatValue.
										char cType = (theT.wasNull() ? 0 : sDummm.charAt(0));
										outXml.append(generator.writeValueOf("IndexType",
												String.valueOf(theT.wasNull() ? '0' : sDummm.charAt(0))));
										outXml.append(generator.writeValueOf("IndexLength", String.valueOf(theT
												.getInt(4))));
										sDummm = theT.getString(5);
										outXml.append(generator.writeValueOf("IndexFlag",
												String.valueOf(theT.wasNull() ? '0' : sDummm.charAt(0))));
										if (cType == 'F') {
											sDummm = theT.getString(6);
											outXml.append(generator
													.writeValueOf("IndexValue",
															(theT.wasNull() ? null : generator
																	.getfloatValue(sDummm))));
										} else {
											sDummm = theT.getString(6);
											outXml.append(generator.writeValueOf("IndexValue",
													(theT.wasNull() ? null : sDummm.trim())));
										}
										sDummm = theT.getString(7);
										outXml.append(generator.writeValueOf("Pickable", (theT.wasNull() ? null
												: sDummm.trim())));
										outXml.append("</Field>\n");
									}
									// Each statement is closed and nulled inside the loop, so the
									// finally block only closes what an exception left open.
									if (theT != null) {
										theT.close();
										theT = null;
									}
									if (theSt != null) {
										theSt.close();
										theSt = null;
									}
								}
								} finally {
									if (theT != null) {
										theT.close();
									}
									if (theSt != null) {
										theSt.close();
									}
								}
								outXml.append("</GlobalIndexes>\n");
							}

							// Columns 19 to 21 are read for every reminder, while columns 22 to 25
							// exist in the output only when data is requested.
							sDumm = reader3.getString(19);
							outXml.append(generator.writeValueOf("ReminderType", (reader3.wasNull() ? null : sDumm
									.trim())));

							sDumm = reader3.getString(20);
							outXml.append(generator.writeValueOf("MailFlag", (reader3.wasNull() ? null : sDumm
									.trim())));
							sDumm = reader3.getString(21);
							outXml.append(generator.writeValueOf("FaxFlag", (reader3.wasNull() ? null : sDumm
									.trim())));

							if (chDataAlsoFlag == 'Y' || chDataAlsoFlag == 'y') {
								sDumm = reader3.getString(22);
								outXml.append(generator.writeValueOf("ParentFolderIndex", (reader3.wasNull() ? null
										: sDumm.trim())));
								sDumm = reader3.getString(23);
								outXml.append(generator.writeValueOf("ParentFolderName", (reader3.wasNull() ? null
										: sDumm.trim())));
								sDumm = reader3.getString(24);
								outXml.append(generator.writeValueOf("FolderDataDefIndex",
										(reader3.wasNull() ? null : sDumm.trim())));
								sDumm = reader3.getString(25);
								outXml.append(generator.writeValueOf("FolderDataDefName", (reader3.wasNull() ? null
										: sDumm.trim())));

							}

							outXml.append("</Reminder>\n");
						}

						outXml.append("</Reminders>\n");
					}

				}

				// Number of reminders fetched and total number of reminders
				if (callableStatement.getMoreResults()) {
					reader = callableStatement.getResultSet();

					// Each row writes its own pair of elements, so several rows would repeat
					// NoOfRecordsFetched and TotalNoOfRecords.
					while (reader.next()) {
						iNoOfRecordsFetched = reader.getInt(1);
						iTotalRecords = reader.getInt(2);
						outXml.append(generator.writeValueOf("NoOfRecordsFetched",
								String.valueOf(iNoOfRecordsFetched)));
						outXml.append(generator.writeValueOf("TotalNoOfRecords", String.valueOf(iTotalRecords)));
					}
				}

				if (chDataAlsoFlag == 'Y' || chDataAlsoFlag == 'y') {

					String finalQuery = "";
					annProcQuery = null;
					annReader = null;
					// Data field names and values of each reminder, collected per reminder index
					String flatfieldname = "";
					String flatsplaceheld = "";
					ArrayList hisarr = new ArrayList();
					int oldhisindx = 0; int curhisindx = 0;
					// Rows are grouped by consecutive reminder index in column 1. Column 3 names
					// the DDT_ column, and column 4 is a '#'-separated field descriptor. E.g. rows
					// (7,…,3,d3), (7,…,5,d5), (9,…) close the group for 7 with "Field_3,Field_5" +
					// Char255 + "d3" + Char255 + "d5" + Char255.
					if (callableStatement.getMoreResults()) {
						reader = callableStatement.getResultSet();
						while (reader.next()) {

							curhisindx = reader.getInt(1);
							// oldhisindx 0 means no group is open yet, so the first change of
							// index flushes nothing.
							if (oldhisindx != curhisindx) {
								if (oldhisindx != 0) {
									// If the reminder index was never registered in htab, get
									// returns null and setString throws NullPointerException,
									// which is reported as -1001.
									objobj = (Obj) htab.get(new Integer(oldhisindx));
									// substring(1) drops the leading comma left by the first
									// append.
									objobj.setString(flatfieldname.substring(1) + JTSConstant.Char255 + flatsplaceheld);
									hisarr.add(objobj);
									flatsplaceheld = "";
									flatfieldname = "";
								}
								oldhisindx = curhisindx;
							}

							flatfieldname = flatfieldname + "," + "Field_" + reader.getString(3);
							String sDummy = reader.getString(4);
							// A NULL descriptor adds nothing, so that field still appears in the
							// column list but produces no Field element.
							flatsplaceheld = flatsplaceheld + (reader.wasNull() ? "" : sDummy.trim() + JTSConstant.Char255);

						}

						if (oldhisindx != 0) {
							objobj = (Obj) htab.get(new Integer(oldhisindx));
							objobj.setString(flatfieldname.substring(1) + JTSConstant.Char255 + flatsplaceheld);
							hisarr.add(objobj);
						}
					}

					// The Obj entries still needed are held by hisarr, so the lookup table can be
					// emptied.
					htab.clear();

					reader = null;
					// The procedure statement is closed before the per-document queries run on the
					// same connection. Nulling it makes the finally block skip it.
					callableStatement.close();
					callableStatement = null;

					StringBuffer stbufPDBFields = new StringBuffer(300);

					// iInsert is the running count of characters already inserted. Example: a
					// 400-character block at offset 1200 moves a recorded offset of 2000 to 2400.
					// This correction holds while hisarr lists documents in the same order as
					// their reminders appear in outXml.
					int iInsert = 0;
					for (int ihislim = 0; ihislim < hisarr.size(); ihislim++) {
						objobj = (Obj) hisarr.get(ihislim);
						int idocindex = objobj.getDocIndex();
						int dataDefIndex = objobj.getDatadefIndex();
						finalQuery = objobj.getFields();
						StringTokenizer stok = null;
						if (finalQuery != null) {
							// The first Char255 token is the comma-separated column list, and each
							// remaining token is one field descriptor. StringTokenizer skips the
							// empty token after the trailing Char255.
							stok = new StringTokenizer(finalQuery, JTSConstant.Char255);
							finalQuery = stok.nextToken();
							annProcQuery = null;
							annReader = null;
							// Selects the listed Field_ columns for this document from its data
							// definition table, with FOLDDOCFLAG 'D'. Only the first returned row
							// is used.
							annProcQuery = con.prepareStatement("Select " + finalQuery + " from DDT_"
									+ dataDefIndex + "" + "  WHERE FOLDDOCINDEX = ? AND FOLDDOCFLAG = ?");
							annProcQuery.setInt(1, idocindex);
							annProcQuery.setString(2, "D");
							annReader = annProcQuery.executeQuery();

							if (annReader.next()) {
								stbufPDBFields.append("<Fields>\n");

								while (stok.hasMoreTokens()) {
									stbufPDBFields.append("<Field>\n");
									// A descriptor is split into eight '#' tokens in this order:
									// index, name, type, length, flag, useful-info flag,
									// useful-info size, attribute. A short descriptor throws
									// NoSuchElementException and is reported as -1000. A
									// non-numeric index is reported as -1012.
									StringTokenizer ddIndexStr = new StringTokenizer(stok.nextToken(), "#");
									int ienmIndex = Integer.parseInt(ddIndexStr.nextToken().trim());

									stbufPDBFields
											.append(generator.writeValueOf("IndexId", String.valueOf(ienmIndex)));
									stbufPDBFields.append(generator.writeValueOf("IndexName", ddIndexStr
											.nextToken()));

									char cSearchType = ddIndexStr.nextToken().charAt(0);
									stbufPDBFields.append(generator.writeValueOf("IndexType",
											String.valueOf(cSearchType)));
									stbufPDBFields.append(generator.writeValueOf("IndexLength", ddIndexStr
											.nextToken()));
									stbufPDBFields.append(generator
											.writeValueOf("IndexFlag", ddIndexStr.nextToken()));

									stbufPDBFields.append(generator.writeValueOf("UsefulInfoFlag", ddIndexStr
											.nextToken()));

									stbufPDBFields.append(generator.writeValueOf("UsefulInfoSize", ddIndexStr
											.nextToken()));
									stbufPDBFields.append(generator.writeValueOf("IndexAttribute", ddIndexStr
											.nextToken()));

									String strValue = null;
									// Text fields are read as a character stream in 1024-char
									// chunks. A NULL text field writes no IndexValue element at
									// all, while other types write an empty string for NULL.
									if (cSearchType == 'T' || cSearchType == 't') {
										Reader readerT = annReader.getCharacterStream("Field_" + ienmIndex);
										if (!annReader.wasNull()) {
											StringBuffer strBuff = new StringBuffer();
											while (true) {
												char ch[] = new char[1024];
												int read = readerT.read(ch);
												if (read == -1) {
													break;
												}
												strBuff.append(new String(ch, 0, read));
											}
											strValue = strBuff.toString();
											stbufPDBFields.append(generator.writeValueOf("IndexValue", strValue));
											readerT.close();
										}
									} else {
										strValue = annReader.getString("Field_" + ienmIndex);
										stbufPDBFields.append(generator.writeValueOf("IndexValue",
												(annReader.wasNull() ? "" : strValue.trim())));
									}
									stbufPDBFields.append("</Field>\n");

								}

								stbufPDBFields.append("</Fields>\n");

								// Positions recorded earlier shift by everything inserted before
								outXml.insert(objobj.getInsert() + iInsert, stbufPDBFields);
								// The inserted length is added so the offsets of later documents
								// shift correctly.
								iInsert += stbufPDBFields.length();
								// A fresh buffer is created because the old one now belongs to
								// outXml's inserted content.
								stbufPDBFields = new StringBuffer(300);
							}

						}
						// Closed per document so that each loop pass opens its own statement.
						// Nulling leaves nothing for the finally block to close twice.
						if (annReader != null) {
							annReader.close();
							annReader = null;
						}
						if (annProcQuery != null) {
							annProcQuery.close();
							annProcQuery = null;
						}

					}
				}
			}
			// The closing tag is appended both after a successful result and after an error
			// status.
			outXml.append(generator.closeOutputFile("NGOGetPendingReminders"));
			reader = null;
		} catch (SQLException sqlExe) {
			// SQL failures map to -1003. With a vendor error code of 0, the message comes from the
			// SQLState lookup plus the state itself; otherwise the driver's message is used.
			DatabaseTransactionServer.errorlog.debug("", sqlExe);
			mainCode = -1003;
			if (sqlExe.getErrorCode() == 0) {
				mainMessage = new JTSSQLError(sqlExe.getSQLState()).getMessage()+ "(SQL State : "
						+ sqlExe.getSQLState() + ")";
			} else {
				mainMessage = sqlExe.getMessage();
			}
		} catch (NumberFormatException numExp) {
			// Any bad number in the request maps to -1012, with no message.
			DatabaseTransactionServer.errorlog.debug("", numExp);
			mainCode = -1012;
		} catch (NullPointerException nullExp) {
			// Null dereferences, such as a missing htab entry, map to -1001.
			DatabaseTransactionServer.errorlog.debug("", nullExp);
			mainCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			mainMessage = e.toString();
		} catch (Error er) {
			mainCode = -1000;
			mainMessage = er.toString();
		} finally {
			// Close failures are ignored so they cannot replace the code already recorded.
			try {
				if (callableStatement != null) {
					callableStatement.close();
					callableStatement = null;
				}
			} catch (Exception ex) {
			}
			try {
				if (annReader != null) {
					annReader.close();
					annReader = null;
				}
				if (annProcQuery != null) {
					annProcQuery.close();
					annProcQuery = null;
				}
			} catch (Exception ex) {
			}
			// A non-zero code is rethrown from the finally block, so the return below runs only on
			// success, when outXml has been built.
			if (mainCode != 0) {
				throw new JTSException(mainCode, mainMessage);
			}
		}
		return outXml.toString();
	}

}
