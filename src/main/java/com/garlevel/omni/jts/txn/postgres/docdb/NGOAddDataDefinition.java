/*
 * Adds a data definition by calling the database function PRTAddDataDefinition with values read
 * from the request XML, then builds a response XML that describes the stored definition. execute
 * binds the scalar tags, packs every Field element into one delimited string, runs the function,
 * and splits its first result column into tokens: a status, then an optional definition index,
 * then an optional extra statement. When the status is non-negative and an index follows, the
 * definition row and its field rows are read back into the response. Work is committed only for a
 * non-negative status, and any caught failure is rethrown as a JTSException carrying a numeric
 * code.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAddDataDefinition extends NGOServerInterface{
	
	
	/**
	 * Returns the response XML text. Auto-commit is switched off below and is not switched back on
	 * here.
	 */
	public String execute(Connection con,XMLParser xmlOpt, XMLGenerator xmlGen) throws JTSException {
	
		// default the variables
		int result = 0;
		int numberOfFields = 0;
		int startField, endField = 0;
		String valueStr = null;
		String errorString = null;
		PreparedStatement insStatement = null;
		Statement s = null;
		StringBuffer outputXmlStrBuff = null;

		try {
			// turn off auto commit
			con.setAutoCommit(false);

			// Binds fourteen positional parameters in the order below, and every one is set on
			// each path before execute runs.
			insStatement = con.prepareStatement("select PRTAddDataDefinition(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
	
			// A missing or non-numeric UserDBId raises NumberFormatException, which the catch
			// below reports as -1012.
			insStatement.setInt(1,Integer.parseInt(xmlOpt.getValueOf("UserDBId")));
		
			insStatement.setString(2,DatabaseTransactionServer.hostName);
		
			valueStr = xmlOpt.getValueOf("DataDefName");
			// An empty tag value is sent as SQL NULL rather than as an empty string, and the later
			// optional parameters follow the same pattern. If getValueOf returned null, equals
			// would throw NullPointerException, which is reported as -1001.
			if (valueStr.equals("")) {
				insStatement.setNull(3, Types.CHAR);
			} else {
				insStatement.setString(3, valueStr);
			}
			
			valueStr = xmlOpt.getValueOf("Comment");
			if (valueStr.equals("")) {
				insStatement.setNull(4, Types.CHAR);
			} else {
				insStatement.setString(4, valueStr);
			}
	
			// A count of zero or less sends NULL both for the count and for the packed field list
			// in parameter 6.
			numberOfFields = xmlOpt.getNoOfFields("Field");
			if (numberOfFields > 0) {
				insStatement.setInt(5, numberOfFields);
			} else {
				insStatement.setNull(5, Types.INTEGER);
			}
	
			String allIndexDefStr = "";

			if (numberOfFields > 0) {
				startField = endField = 0;
				outputXmlStrBuff = new StringBuffer(255);
				// Passing the previous endField to getStartIndex moves each pass on to the next
				// Field element, and the count from getNoOfFields bounds the number of passes.
				while (numberOfFields > 0) { // one entry per Field, values separated by Char255
					startField = xmlOpt.getStartIndex("Field", endField, 0);
					endField = xmlOpt.getEndIndex("Field", startField, 0);
					
					// Each field adds eleven values in this fixed order, joined by Char255 and
					// ended by a comma. For example, two fields give
					// "id1<sep>name1...<sep>rights1,id2<sep>...<sep>rights2,".
					outputXmlStrBuff.append(xmlOpt.getValueOf("IndexId",
							startField, endField));
					outputXmlStrBuff.append(JTSConstant.Char255);
					
					outputXmlStrBuff.append(xmlOpt.getValueOf("IndexName",
							startField, endField));
					outputXmlStrBuff.append(JTSConstant.Char255);
					
					outputXmlStrBuff.append(xmlOpt.getValueOf("IndexType",
							startField, endField));
					outputXmlStrBuff.append(JTSConstant.Char255);
					
					outputXmlStrBuff.append(xmlOpt.getValueOf("IndexLength",
							startField, endField));
					outputXmlStrBuff.append(JTSConstant.Char255);
					
					outputXmlStrBuff.append(xmlOpt.getValueOf(
							"UsefulInfoFlag", startField, endField));
					outputXmlStrBuff.append(JTSConstant.Char255);

					outputXmlStrBuff.append(xmlOpt.getValueOf("UsefulInfoSize",
							startField, endField));
					
					outputXmlStrBuff.append(JTSConstant.Char255);
					outputXmlStrBuff.append(xmlOpt.getValueOf("IndexAttribute",
							startField, endField));
					
					outputXmlStrBuff.append(JTSConstant.Char255);
					outputXmlStrBuff.append(xmlOpt.getValueOf("IndexFlag",
							startField, endField));

					outputXmlStrBuff.append(JTSConstant.Char255);
					outputXmlStrBuff.append(xmlOpt.getValueOf("UserUpdatable",
							startField, endField));

					outputXmlStrBuff.append(JTSConstant.Char255);
					outputXmlStrBuff.append(xmlOpt.getValueOf("Pickable",
							startField, endField));
					outputXmlStrBuff.append(JTSConstant.Char255);
					outputXmlStrBuff.append(xmlOpt.getValueOf("RightsCheckFlag",
							startField, endField));
					outputXmlStrBuff.append(",");
					
					numberOfFields--;
				} 
	
				allIndexDefStr = outputXmlStrBuff.toString();
				insStatement.setString(6, allIndexDefStr);
			} else {
				insStatement.setNull(6, Types.CHAR);
			}
	
			valueStr = xmlOpt.getValueOf("EnableLogFlag");
			if (valueStr.equals("")) {
				insStatement.setNull(7, Types.CHAR);
			} else {
				// The flags and Type are trimmed, while DataDefName, Comment and Extra are sent
				// exactly as read.
				insStatement.setString(7, valueStr.trim());
			}

			valueStr = xmlOpt.getValueOf("CheckExistenceOnly");
			if (valueStr.equals("")) {
				insStatement.setNull(8, Types.CHAR);
			} else {
				insStatement.setString(8, valueStr.trim());
			}

			valueStr = xmlOpt.getValueOf("Type");
			if (valueStr.equals("")) {
				insStatement.setNull(9, Types.CHAR);
			} else {
				insStatement.setString(9, valueStr.trim());
			}
		
			valueStr = xmlOpt.getValueOf("GroupId");
			if (valueStr.equals("")) {
				insStatement.setNull(10, Types.INTEGER);
			} else {
				insStatement.setInt(10, Integer.parseInt(valueStr));
			}

			valueStr = xmlOpt.getValueOf("Extra");
			if (valueStr.equals("")) {
				insStatement.setNull(11, Types.CHAR);
			} else {
				insStatement.setString(11, valueStr);
			}
		
			valueStr = xmlOpt.getValueOf("LimitOnDataClassCount");
			if (valueStr.equals("")) {
				insStatement.setNull(12, Types.INTEGER);
			} else {
				insStatement.setInt(12, Integer.parseInt(valueStr.trim()));
			}

			valueStr = xmlOpt.getValueOf("LimitOnFieldCount");
			if (valueStr.equals("")) {
				insStatement.setNull(13, Types.INTEGER);
			} else {
				insStatement.setInt(13, Integer.parseInt(valueStr.trim()));
			}
		
			// Parameter 14 carries the server-wide unicode flag as Y or N.
			if (DatabaseTransactionServer.unicodeFlag) {
				insStatement.setString(14, "Y");
			} else {
				insStatement.setString(14, "N");
			}

			insStatement.execute();
	
			ResultSet rs = null;
			outputXmlStrBuff = new StringBuffer(500);
			outputXmlStrBuff.append(xmlGen
					.createOutputFile("NGOAddDataDefinition"));
			// status returned by the procedure; stays negative when nothing is returned
			int status = -1;
	
			rs = insStatement.getResultSet();
			// With no row, or with an empty first column, status stays -1. The response then holds
			// only the output wrapper and the work is rolled back.
			if(rs != null && rs.next())
			{
				valueStr = rs.getString(1);
				if(!valueStr.equals(""))
				{
					// StringTokenizer skips empty tokens, so the tokens in order are the status,
					// the definition index and an optional statement.
					StringTokenizer st = new StringTokenizer(valueStr, JTSConstant.Char255);

					s = con.createStatement();
					
					// Status 0 means success. A positive status also writes an Error element but
					// is still committed, because the commit only needs status >= 0; for example,
					// status 5 gives Status 5, an Error and a commit.
					status = Integer.parseInt(st.nextToken().trim());
					outputXmlStrBuff.append(xmlGen.writeValueOf("Status", String.valueOf(status)));
					if (status != 0) {
						outputXmlStrBuff.append(xmlGen
								.writeValueOf("Error", JTSDBError.getMessage(status)));
					}
	
					// A negative status, or a status with no index token, skips the read-back, so
					// no DataDefinition element is written.
					if ((status >= 0) && (st.hasMoreTokens())) {
						int dataDefIndex = Integer.parseInt(st.nextToken().trim());
	
						outputXmlStrBuff.append("<DataDefinition>\n");
						String dataDefSqlStr = "Select "
								+ "	DataDefIndex, DataDefName, DataDefComment, EnableLogFlag, "
								+ "Type, GroupId, Unused"
								+ "	From PDBDataDefinition"
								+ "	Where DataDefIndex = "
								+ dataDefIndex;

						// The row read here was written by the function in the same uncommitted
						// transaction, and it is visible because the same connection is used.
						ResultSet dataRs = s.executeQuery(dataDefSqlStr);
						if (dataRs.next()) {
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("DataDefIndex", dataRs.getString(1)));
							valueStr = dataRs.getString(2);
							// wasNull is checked before trim, so a NULL column is written as null
							// and trim is never called on it.
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("DataDefName",
											((dataRs.wasNull()) ? null
													: valueStr.trim()
															)));
	
							valueStr = dataRs.getString(3);
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("Comment",
											((dataRs.wasNull()) ? null
													: valueStr.trim()
															)));
	
							valueStr = dataRs.getString(4);
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("EnableLogFlag",
											((dataRs.wasNull()) ? null
													: valueStr.trim()
															)));
	
							valueStr = dataRs.getString(5);
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("Type",
											((dataRs.wasNull()) ? null
													: valueStr.trim()
															)));
	
	
							// DataDefIndex, GroupId and several field columns are written as
							// returned, without trimming.
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("GroupId", dataRs.getString(6)));
							
							valueStr = dataRs.getString(7);
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("Extra",
											((dataRs.wasNull()) ? null
													: valueStr.trim()
															)));
	
						}
	
						dataRs.close();

						// Joins the global index table to the per-definition field table on
						// DataFieldIndex, which gives one row per field of this definition.
						String fieldSqlStr = "Select "
								+ "	B.DataFieldName, B.DataFieldIndex, B.DataFieldType,"
								+ " B.DataFieldlength, B.GlobalOrDataFlag, C.UseFulInfoFlag,C.UseFulInfoSize,"
								+ " C.FieldAttribute, C.UserUpdatable, B.Pickable"
								+ " From PDBGlobalIndex B, PDBDataFieldsTable C"
								+ " Where B.DatafieldIndex = C.DatafieldIndex"
								+ " And C.DataDefIndex  = " + dataDefIndex;
						
						ResultSet fieldRs = s.executeQuery(fieldSqlStr);
						outputXmlStrBuff.append("<Fields>\n");
						while (fieldRs.next()) {
							outputXmlStrBuff.append("<Field>\n");
							// The output order differs from the input packing: IndexName comes
							// before IndexId, IndexFlag is taken from GlobalOrDataFlag, and
							// RightsCheckFlag is not returned.
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("IndexName", fieldRs
											.getString(1)));

							outputXmlStrBuff.append(xmlGen
									.writeValueOf("IndexId", fieldRs
											.getString(2)));

							valueStr = fieldRs.getString(3);
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("IndexType", ((fieldRs
											.wasNull()) ? null
											: valueStr.trim())));

							outputXmlStrBuff.append(xmlGen
									.writeValueOf("IndexLength", fieldRs
											.getString(4)));

							valueStr = fieldRs.getString(5);
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("IndexFlag", ((fieldRs
											.wasNull()) ? null
											: valueStr.trim())));

							valueStr = fieldRs.getString(6);
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("UsefulInfoFlag",
											((fieldRs.wasNull()) ? null
													: valueStr.trim()
													)));

							outputXmlStrBuff.append(xmlGen
									.writeValueOf("UsefulInfoSize", fieldRs
											.getString(7)));

							outputXmlStrBuff.append(xmlGen
									.writeValueOf("IndexAttribute", fieldRs
											.getString(8)));

							outputXmlStrBuff.append(xmlGen
									.writeValueOf("UserUpdatable", fieldRs
											.getString(9)));
							
							outputXmlStrBuff.append(xmlGen
									.writeValueOf("Pickable", fieldRs
											.getString(10)));
							
							outputXmlStrBuff.append("</Field>\n");
						}
							
						outputXmlStrBuff.append("</Fields>\n");
						outputXmlStrBuff.append("</DataDefinition>\n");
						// an extra token is a statement to run; its failure is ignored
						if (st.hasMoreTokens()) {
							try {

								s.executeUpdate(st.nextToken());
							} catch (Exception e) {
							}
						}
						s.close();
					}	
				}
			}

			// The closing wrapper is appended on every path that reaches this point, including a
			// negative status.
			outputXmlStrBuff.append(xmlGen.closeOutputFile("NGOAddDataDefinition"));
			
			// Commits the function's work and the extra statement together. A negative status
			// discards both.
			if (status >= 0) {
				con.commit();
			} else {
				con.rollback();
			}
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			// Each catch only records a code and a message. The throw happens in finally after
			// cleanup, so callers receive a JTSException rather than the original exception.
			result = -1001;
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			result = -1012;
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			result = -1003;
			errorString = e.getMessage();
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			result = -1000;
			errorString = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			result = -1000;
			errorString = e.toString();
		} finally {
			try {
				// After a commit this rollback has nothing pending. On the failure paths it
				// discards everything the function and the extra statement did.
				con.rollback();
				if (insStatement != null) insStatement.close();
				if (s != null) s.close();
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("",e);
				// A failure during cleanup replaces any earlier code and message with -1000.
				result = -1000;
				errorString = e.toString();
			}
	
			// Any non-zero result throws here, so the return below runs only when no exception was
			// recorded.
			if (result != 0) {
				throw new JTSException(result, errorString);
			}
		}
		// Returns the assembled XML: the wrapper, Status, an optional Error, and the optional
		// DataDefinition block.
		return outputXmlStrBuff.toString();
	}


	
}
