/*
 * Reads a request to change a data definition from parsed XML, binds its values to the thirteen
 * parameters of the database function PRTChangeDataDefinition, and builds an XML reply from the
 * function's delimited result string. When that result carries extra tokens, the definition's
 * header row and field rows are read back and written into the reply, and a trailing token may be
 * run as one more SQL statement. The transaction is committed when the parsed status is zero or
 * above and rolled back otherwise. Cleanup in the finally block then either throws a JTSException
 * with the collected error code or returns the reply.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOChangeDataDefinition extends NGOServerInterface {

	public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator) throws JTSException {
		PreparedStatement pstmtProc = null;
		int errorCode = 0, returnCode = -1;
		String errorMessage = null;
		StringBuffer outputXML = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
			// Auto-commit is turned off so that the function call and any follow-up statement are
			// committed or rolled back together, depending on returnCode.
			con.setAutoCommit(false);
			pstmtProc = con.prepareStatement("select PRTChangeDataDefinition(?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int userDBId = Integer.parseInt(objParser.getValueOf("UserDBId"));
			pstmtProc.setInt(1, userDBId);
			pstmtProc.setString(2, DatabaseTransactionServer.hostName);
			String value = objParser.getValueOf("DataDefIndex");
			// An empty DataDefIndex becomes -1 and is bound as SQL NULL. The same -1 is later
			// placed as a literal in the read-back queries.
			int dataDefIndex = (value.equals("")) ? -1 : Integer.parseInt(value);
			if (dataDefIndex == -1) {
				pstmtProc.setNull(3, java.sql.Types.INTEGER);
			} else {
				pstmtProc.setInt(3, dataDefIndex);
			}
			// Optional text values follow one rule: an empty string is bound as SQL NULL, not as
			// an empty string. The values for parameters 5, 6 and 9 to 12 use the same rule.
			value = objParser.getValueOf("DataDefName");
			if (value.equals(""))
				pstmtProc.setNull(4, java.sql.Types.CHAR);
			else
				pstmtProc.setString(4, value);

			value = objParser.getValueOf("Comment");
			if (value.equals(""))
				pstmtProc.setNull(5, java.sql.Types.CHAR);
			else
				pstmtProc.setString(5, value);

			value = objParser.getValueOf("EnableLogFlag");
			if (value.equals(""))
				pstmtProc.setNull(6, java.sql.Types.CHAR);
			else
				pstmtProc.setString(6, value.trim());

			StringBuffer strBuff = null;
			// Parameter 7 gets the field count and parameter 8 a packed string. Each field's
			// eleven values are joined with Char255 and each field ends with Char252. For two
			// fields, parameter 7 is 2 and the string holds two Char252-terminated records.
			int noOfFields = objParser.getNoOfFields("Field");
			if (noOfFields > 0) {
				String strIndex = null;
				String strVal = null;
				int fieldCount = 0;
				strBuff = new StringBuffer(255);
				// start and end bound the current Field element, so each getValueOf call below
				// reads only that field's values.
				int start = objParser.getStartIndex("Field", 0, 0);
				int end = objParser.getEndIndex("Field", start, 0);
				strIndex = objParser.getValueOf("IndexId", start, end);
				// Only the first field's IndexId is checked. A value of "-1" sends a count of 0
				// and a single Char22 in place of field records.
				if (strIndex.trim().equals("-1")) {
					pstmtProc.setInt(7, 0);
					pstmtProc.setString(8, JTSConstant.Char22 + "");
				} else {
					pstmtProc.setInt(7, noOfFields);
					while (fieldCount < noOfFields) {
						strVal = objParser.getValueOf("IndexId", start, end);
						strBuff.append(strVal);
						strBuff.append(JTSConstant.Char255);
						strVal = objParser.getValueOf("IndexName", start, end);
						strBuff.append(strVal);
						strBuff.append(JTSConstant.Char255);
						strVal = objParser.getValueOf("IndexType", start, end);
						strBuff.append(strVal);
						strBuff.append(JTSConstant.Char255);
						strVal = objParser.getValueOf("IndexLength", start, end);
						strBuff.append(strVal);
						strBuff.append(JTSConstant.Char255);
						strVal = objParser.getValueOf("UsefulInfoFlag", start, end);
						strBuff.append(strVal);
						strBuff.append(JTSConstant.Char255);
						strVal = objParser.getValueOf("UsefulInfoSize", start, end);
						strBuff.append(strVal);
						strBuff.append(JTSConstant.Char255);
						strVal = objParser.getValueOf("IndexAttribute", start, end);
						strBuff.append(strVal);
						strBuff.append(JTSConstant.Char255);
						strVal = objParser.getValueOf("IndexFlag", start, end);
						strBuff.append(strVal);
						strBuff.append(JTSConstant.Char255);
						// A blank UserUpdatable is sent as "Y".
						strVal = objParser.getValueOf("UserUpdatable", start, end).trim();
					
						if (strVal == null || strVal.equalsIgnoreCase("")) {
							strVal = "Y";
						}
						strBuff.append(strVal);
						strBuff.append(JTSConstant.Char255);
						strVal = objParser.getValueOf("Pickable", start, end);
						strBuff.append(strVal.trim());
						strBuff.append(JTSConstant.Char255);
						strVal = objParser.getValueOf("RightsCheckFlag", start, end);
						strBuff.append(strVal.trim());
						// The last value of a field ends with Char252 rather than Char255, which
						// marks where one field record ends.
						strBuff.append(JTSConstant.Char252);
						fieldCount++;
						// The search for the next Field starts from the end of the current one, so
						// the loop walks the fields in document order.
						start = objParser.getStartIndex("Field", end, 0);
						end = objParser.getEndIndex("Field", start, 0);
					}
					pstmtProc.setString(8, strBuff.toString());
				}
			} else {
				// With no Field elements, both the count and the packed field string are bound as
				// NULL.
				pstmtProc.setNull(7, java.sql.Types.INTEGER);
				pstmtProc.setNull(8, java.sql.Types.LONGVARCHAR);
			}

			value = objParser.getValueOf("Type");
			if (value.equals(""))
				pstmtProc.setNull(9, java.sql.Types.CHAR);
			else
				pstmtProc.setString(9, value.trim());

			value = objParser.getValueOf("GroupId");
			if (value.equals(""))
				pstmtProc.setNull(10, java.sql.Types.INTEGER);
			else
				pstmtProc.setInt(10, Integer.parseInt(value));

			value = objParser.getValueOf("Extra");
			if (value.equals(""))
				pstmtProc.setNull(11, java.sql.Types.CHAR);
			else
				pstmtProc.setString(11, value);

			value = objParser.getValueOf("LimitOnFieldCount");
			if (value.equals(""))
				pstmtProc.setNull(12, java.sql.Types.INTEGER);
			else
				pstmtProc.setInt(12, Integer.parseInt(value));
			
			// Parameter 13 is "Y" or "N", taken from the server-wide unicodeFlag.
			if(DatabaseTransactionServer.unicodeFlag){
				pstmtProc.setString(13,"Y");
			}else{
				pstmtProc.setString(13, "N");
			}
			// The reply header is written before the call runs, so the SQL error branch below can
			// append its status to the same buffer.
			outputXML = new StringBuffer(500);
			outputXML.append(objGenerator.createOutputFile("NGOChangeDataDefinition"));
			pstmtProc.execute();
			// returnCode stays -1 unless a non-empty result string is parsed, and -1 leads to a
			// rollback.
			returnCode = -1;
			rs = pstmtProc.getResultSet();
			if (rs != null) {
				if (rs.next()) {
					String resultString = rs.getString(1);
					if (!resultString.equals("")) {
							// The result is split on Char255. The first token is the status. When
							// more tokens follow, they are a rights value, a numeric token, and
							// optionally an SQL statement.
							StringTokenizer strTok = new StringTokenizer(resultString, JTSConstant.Char255);
							returnCode = Integer.parseInt(strTok.nextToken().trim());
							outputXML.append(objGenerator.writeValueOf("Status", String.valueOf(returnCode)));
							if (returnCode != 0)
								outputXML.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(returnCode)));
							// The definition is read back only when the result carries more than a
							// status token.
							if (strTok.hasMoreTokens()) {
								outputXML.append(objGenerator.writeValueOf("LoginUserRights", strTok.nextToken()));
								// next token is only validated as a number, its value is not used
								Integer.parseInt(strTok.nextToken().trim());
								stmt = con.createStatement();
								// dataDefIndex is joined into the query text as an integer, so an
								// empty index in the request queries for -1.
								ResultSet rst = stmt.executeQuery("SELECT DataDefIndex, DataDefName, DataDefComment,"
										+ "ACL, EnableLogflag, ACLMoreFlag,Type," + " GroupId, Unused FROM PDBDataDefinition"
										+ " WHERE DataDefIndex =" + dataDefIndex);
								outputXML.append("<DataDefinition>\n");
								// At most one header row is read. Columns 4 and 6 are selected but
								// not written to the reply.
								if(rst.next()) {
									outputXML.append(objGenerator.writeValueOf("DataDefIndex", rst.getString(1)));
									String sVal = rst.getString(2);
									// wasNull is checked straight after getString so that trim is
									// never called on a NULL column. A NULL column is written
									// through as null.
									outputXML.append(objGenerator.writeValueOf("DataDefName", ((rst.wasNull()) ? null : sVal.trim())));
									sVal = rst.getString(3);
									outputXML.append(objGenerator.writeValueOf("Comment", ((rst.wasNull()) ? null : sVal.trim())));
									sVal = rst.getString(5);
									outputXML.append(objGenerator.writeValueOf("EnableLogFlag", ((rst.wasNull()) ? null : sVal.trim())));
									sVal = rst.getString(7);
									outputXML.append(objGenerator.writeValueOf("Type", ((rst.wasNull()) ? null : sVal.trim())));
									outputXML.append(objGenerator.writeValueOf("GroupId", rst.getString(8)));
									sVal = rst.getString(9);
									outputXML.append(objGenerator.writeValueOf("Extra", ((rst.wasNull()) ? null : sVal.trim())));
								}
							rst.close();
							// The join keeps only fields that have a row in both PDBglobalindex
							// and PDBDataFieldsTable for this definition.
							rst = stmt.executeQuery
							("SELECT 	B.DataFieldIndex, B.DataFieldName, B.DataFieldType,"
									+ " B.DataFieldlength, B.GlobalOrDataFlag, C.UseFulInfoFlag,"
									+ " C.UseFulInfoSize, C.FieldAttribute, C.UserUpdatable, B.Pickable"
									+ "	FROM PDBglobalindex B, PDBDataFieldsTable C"
									+ "	WHERE B.DatafieldIndex = C.DatafieldIndex"
									+ " AND C.DataDefIndex  = "	+ dataDefIndex);
							outputXML.append("<Fields>\n");
							while (rst.next()) {
								outputXML.append("<Field>\n");
								outputXML.append(objGenerator.writeValueOf("IndexId", rst.getString(1)));
								String sVal = rst.getString(2);
								outputXML.append(objGenerator.writeValueOf("IndexName", ((rst.wasNull()) ? null : sVal.trim())));
								sVal = rst.getString(3);
								outputXML.append(objGenerator.writeValueOf("IndexType", ((rst.wasNull()) ? null : sVal.trim())));
								// Numeric columns are written as they are read, without trimming
								// or NULL mapping.
								outputXML.append(objGenerator.writeValueOf("IndexLength", rst.getString(4)));
								sVal = rst.getString(5);
								outputXML.append(objGenerator.writeValueOf("IndexFlag", ((rst.wasNull()) ? null : sVal.trim())));
								sVal = rst.getString(6);
								outputXML.append(objGenerator.writeValueOf("UsefulInfoFlag", ((rst.wasNull()) ? null : sVal.trim())));
								outputXML.append(objGenerator.writeValueOf("UsefulInfoSize", rst.getString(7)));
								outputXML.append(objGenerator.writeValueOf("IndexAttribute", rst.getString(8)));
								sVal = rst.getString(9);
								outputXML.append(objGenerator.writeValueOf("UserUpdatable", ((rst.wasNull()) ? null : sVal.trim())));
								sVal = rst.getString(10);
								outputXML.append(objGenerator.writeValueOf("Pickable", ((rst.wasNull()) ? null : sVal.trim())));
								outputXML.append("</Field>\n");
						}
							outputXML.append("</Fields>\n");
							outputXML.append("</DataDefinition>\n");
							rst.close();
							// A fourth token, when present, runs as SQL on the same connection, so
							// it is committed or rolled back with the function call.
							if (strTok.hasMoreTokens())
								stmt.execute(strTok.nextToken());
							stmt.close();
						}
					}
				}
			}
			outputXML.append(objGenerator.closeOutputFile("NGOChangeDataDefinition"));
			// A status of 0 or above commits. Negative statuses, including the default -1, roll
			// back.
			if (returnCode >= 0)
				con.commit();
			else
				con.rollback();
		} catch (SQLException sqlexp) {
			errorMessage = sqlexp.getMessage();
			// These four messages are reported in the reply as status -50074 instead of being
			// thrown. errorCode stays 0, so the finally block returns the closed reply.
			if (errorMessage.indexOf("You will need to rewrite or cast the expression") != -1 || errorMessage.indexOf("ERROR:  value too long for type ") != -1 || errorMessage.indexOf("Fail to add null value in not null attribute") != -1 || errorMessage.indexOf("Cannot insert a duplicate key into unique index") != -1) {
				errorCode = 0;
				returnCode = -50074;
				outputXML.append(objGenerator.writeValueOf("Status", String.valueOf(returnCode)));
				outputXML.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(returnCode)));
				outputXML.append(objGenerator.closeOutputFile("NGOChangeDataDefinition"));
			} else {
				DatabaseTransactionServer.errorlog.debug("", sqlexp);
				// Any other SQL failure is logged, and its message is kept for the exception
				// thrown with code -1003.
				errorCode = -1003;
			}
		} catch (NumberFormatException numExp) {
			DatabaseTransactionServer.errorlog.debug("", numExp);
			// A non-numeric UserDBId, GroupId, LimitOnFieldCount or result token ends up here with
			// code -1012.
			errorCode = -1012;
		} catch (NullPointerException npExp) {
			DatabaseTransactionServer.errorlog.debug("", npExp);
			errorCode = -1001;
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			// Other exceptions and errors both map to -1000, and their text becomes the exception
			// message.
			errorCode = -1000;
			errorMessage = exp.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			errorCode = -1000;
			errorMessage = err.toString();
		} finally {
			try {
				// The rollback runs on every path. After a commit there is nothing left for it to
				// undo, but after a failure it discards the uncommitted work.
				con.rollback();
				if (pstmtProc != null)
					pstmtProc.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception exp) {
				DatabaseTransactionServer.errorlog.debug("", exp);
				// A failure while closing or rolling back also sets -1000, so the caller gets an
				// exception even after a successful call.
				errorCode = -1000;
				errorMessage = exp.toString();
			}

			// Any nonzero errorCode replaces the XML reply with a JTSException carrying that code
			// and the saved message.
			if (errorCode != 0)
				throw new JTSException(errorCode, errorMessage);
			return outputXML.toString();
		}
	}

}
