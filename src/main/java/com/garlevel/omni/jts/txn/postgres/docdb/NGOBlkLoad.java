/*
 * Collects about thirty request values, binds them in order to the 33 parameters of one call to
 * the stored function Prtblkload, and turns its single returned string into an XML reply. The call
 * runs in a manual transaction. The repeated Field entries under DataDefinition and the DocField
 * entries under DocDataDefinition are each flattened into one string before binding. The first
 * Char255-separated token of the result is a status: 0 commits and writes the new indexes, and any
 * other value rolls back and writes an error. Exceptions become negative error codes, which the
 * finally block turns into a rollback and a JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOBlkLoad extends NGOServerInterface {

	public NGOBlkLoad() {
	}

	public String execute(Connection con, XMLParser parser, XMLGenerator xmlGen) throws JTSException {

		int error = 0;
		int userDBId = 0;
		String sError = null;
		String sInput = null;
		String status = null;
		StringBuffer sbOutput = null;
		StringTokenizer st = null;
		PreparedStatement pstmtGetDBData = null;
		ResultSet resultSet = null;
		try {
			// Auto-commit is switched off so the function's changes can be committed or rolled
			// back according to the returned status, and the finally block's rollback can undo
			// them after an exception.
			con.setAutoCommit(false);
			// The bind calls below must follow the function's parameter order position by
			// position, from 1 to 33.
			pstmtGetDBData = con.prepareStatement("Select Prtblkload(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// UserDBId is mandatory: an empty or non-numeric value makes parseInt throw
			// NumberFormatException, which is reported as error -1012.
			userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			pstmtGetDBData.setInt(1, userDBId);

			pstmtGetDBData.setString(2, DatabaseTransactionServer.hostName);

			sInput = parser.getValueOf("FolderName");
			// An empty value stands for an absent or blank tag and is sent as SQL NULL, not as an
			// empty string. Most optional parameters below follow the same pattern.
			if (sInput.equals("")) {
				pstmtGetDBData.setNull(3, Types.CHAR);
			} else
				pstmtGetDBData.setString(3, sInput);

			sInput = parser.getValueOf("RootFolderPath");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(4, Types.CHAR);
			else {
				// Every '/' becomes the first character of Char252, and one is appended if the
				// path doesn't already end with it. For example, "Root/Sub" becomes Root,
				// separator, Sub, separator. The empty case is handled above, so charAt(length -
				// 1) always has a character to read.
				sInput = sInput.replace('/', JTSConstant.Char252.charAt(0));
				if (sInput.charAt(sInput.length() - 1) != JTSConstant.Char252.charAt(0)) {
					sInput = sInput + JTSConstant.Char252;
				}
				pstmtGetDBData.setString(4, sInput);
			}

			sInput = parser.getValueOf("DataClassNamFold");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(5, Types.CHAR);
			else {
				pstmtGetDBData.setString(5, sInput);
			}

			int iEndIndex = 0;
			int iStartIndex = 0;
			int iLoop = 0;
			int iFieldEnd = 0;
			StringBuffer sbTemp = null;
			// The Field count is taken only between the start and end of the DataDefinition
			// section, so Field tags outside it are not counted.
			iStartIndex = parser.getStartIndex("DataDefinition", 0, 0); // DataDefinition start
			iEndIndex = parser.getEndIndex("DataDefinition", iStartIndex, 0); // DataDefinition end
			int iNoOfFields = parser.getNoOfFields("Field", iStartIndex, iEndIndex); // No of Field tags

			if (iNoOfFields > 0) {
				sbTemp = new StringBuffer(500);
				sbOutput = new StringBuffer(250);
				// Each pass finds the next Field after iStartIndex and reads its values. It then
				// moves iStartIndex to that field's end so the next search skips it. The loop
				// stops after exactly iNoOfFields passes.
				while (iNoOfFields > 0) {
					iLoop = parser.getStartIndex("Field", iStartIndex, iEndIndex);
					iFieldEnd = parser.getEndIndex("Field", iLoop, iEndIndex);

					String sIndexId = parser.getValueOf("IndexId", iLoop, iFieldEnd);
					// A missing IndexId is sent as "0" so the record always starts with a number.
					if (sIndexId.equals(""))
						sIndexId = "0";
					String sIndexName = parser.getValueOf("IndexName", iLoop, iFieldEnd);
					String sIndexValue = parser.getValueOf("IndexValue", iLoop, iFieldEnd);
					String sIndexType = parser.getValueOf("IndexType", iLoop, iFieldEnd);
					if (sIndexType.equalsIgnoreCase("T")) {
						sbTemp.append(sIndexId).append(JTSConstant.Char255).append(sIndexValue.equals("") ? " " : sIndexName).append(JTSConstant.Char255).append(sIndexValue.equals("") ? " " : sIndexValue).append(JTSConstant.Char255);
						// Both branches append the same record to sbOutput: id, name and value
						// separated by Char255 and ended by Char252. For example, IndexId 5,
						// IndexName Amount and IndexValue 10 give 5, Char255, Amount, Char255, 10,
						// Char252.
						sbOutput.append(sIndexId).append(JTSConstant.Char255).append(sIndexName).append(JTSConstant.Char255).append(sIndexValue).append(JTSConstant.Char252);
					} else
						sbOutput.append(sIndexId).append(JTSConstant.Char255).append(sIndexName).append(JTSConstant.Char255).append(sIndexValue).append(JTSConstant.Char252);
					iStartIndex = iFieldEnd;
					--iNoOfFields;
				}
				// The flattened records are bound as a character stream of their full length. With
				// no Field tags, parameter 6 is NULL typed as LONGVARCHAR.
				pstmtGetDBData.setCharacterStream(6, new StringReader(sbOutput.toString()), sbOutput.toString().length());
			} else {
				pstmtGetDBData.setNull(6, Types.LONGVARCHAR);
			}

			sInput = parser.getValueOf("DocumentName");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(7, Types.CHAR);
			else
				pstmtGetDBData.setString(7, sInput);

			sInput = parser.getValueOf("DataClassDoc");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(8, Types.CHAR);
			else
				pstmtGetDBData.setString(8, sInput);

			// DocField records inside DocDataDefinition are flattened the same way and bound to
			// parameter 9.
			iStartIndex = 0;
			iEndIndex = 0;
			iStartIndex = parser.getStartIndex("DocDataDefinition", 0, 0); // DocDataDefinition start
			iEndIndex = parser.getEndIndex("DocDataDefinition", iStartIndex, 0); // DocDataDefinition end
			iNoOfFields = parser.getNoOfFields("DocField", iStartIndex, iEndIndex); // No of DocField tags

			if (iNoOfFields > 0) {
				sbTemp = new StringBuffer(500);
				sbOutput = new StringBuffer(250);

				while (iNoOfFields > 0) {
					iLoop = parser.getStartIndex("DocField", iStartIndex, iEndIndex);
					iFieldEnd = parser.getEndIndex("DocField", iLoop, iEndIndex);

					String sDocIndexId = parser.getValueOf("DocIndexId", iLoop, iFieldEnd);
					if (sDocIndexId.equals(""))
						sDocIndexId = "0";

					String sDocIndexName = parser.getValueOf("DocIndexName", iLoop, iFieldEnd);
					String sDocIndexValue = parser.getValueOf("DocIndexValue", iLoop, iFieldEnd);
					String sDocIndexType = parser.getValueOf("DocIndexType", iLoop, iFieldEnd);
					if (sDocIndexType.equalsIgnoreCase("T")) {
						sbTemp.append(sDocIndexId).append(JTSConstant.Char255).append(sDocIndexValue.equals("") ? " " : sDocIndexName).append(JTSConstant.Char255).append(sDocIndexValue.equals("") ? " " : sDocIndexValue).append(JTSConstant.Char255);

						sbOutput.append(sDocIndexId).append(JTSConstant.Char255).append(sDocIndexName).append(JTSConstant.Char255).append(sDocIndexValue).append(JTSConstant.Char252);
					} else
						sbOutput.append(sDocIndexId).append(JTSConstant.Char255).append(sDocIndexName).append(JTSConstant.Char255).append(sDocIndexValue).append(JTSConstant.Char252);
					iStartIndex = iFieldEnd;
					--iNoOfFields;

				}
				pstmtGetDBData.setCharacterStream(9, new StringReader(sbOutput.toString()), sbOutput.toString().length());
			} else {
				pstmtGetDBData.setNull(9, Types.LONGVARCHAR);
			}

			// Numeric optional values become an INTEGER NULL when empty. Otherwise they are
			// parsed, and a non-numeric value aborts the whole call with error -1012 and a
			// rollback.
			sInput = parser.getValueOf("Imageindex");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(10, Types.INTEGER);
			else
				pstmtGetDBData.setInt(10, Integer.parseInt(sInput));

			sInput = parser.getValueOf("VolumeIndex");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(11, Types.INTEGER);
			else
				pstmtGetDBData.setInt(11, Integer.parseInt(sInput));

			sInput = parser.getValueOf("CreatedbyApp");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(12, Types.INTEGER);
			else
				pstmtGetDBData.setInt(12, Integer.parseInt(sInput));

			sInput = parser.getValueOf("DocSize");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(13, Types.INTEGER);
			else
				pstmtGetDBData.setInt(13, Integer.parseInt(sInput));

			sInput = parser.getValueOf("DocPages");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(14, Types.INTEGER);
			else
				pstmtGetDBData.setInt(14, Integer.parseInt(sInput));

			sInput = parser.getValueOf("TransFlag");
			// TransFlag and Incremental default to "Y", and InludeIsrvr to "N", instead of being
			// sent as NULL.
			if (sInput.equals(""))
				pstmtGetDBData.setString(15, "Y");
			else
				pstmtGetDBData.setString(15, sInput);

			sInput = parser.getValueOf("CreatedbyAppname");
			if (sInput.equals("")) {
				// CreatedbyAppname is always bound as a string, so an absent value reaches the
				// function as an empty string rather than NULL.
				pstmtGetDBData.setString(16, "");
			} else
				pstmtGetDBData.setString(16, sInput);

			sInput = parser.getValueOf("Incremental");
			if (sInput.equals(""))
				pstmtGetDBData.setString(17, "Y");
			else
				pstmtGetDBData.setString(17, sInput);

			sInput = parser.getValueOf("VolBlockId");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(18, Types.INTEGER);
			else
				pstmtGetDBData.setInt(18, Integer.parseInt(sInput));

			sInput = parser.getValueOf("VolBlockOffSet");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(19, Types.INTEGER);
			else
				pstmtGetDBData.setInt(19, Integer.parseInt(sInput));

			sInput = parser.getValueOf("ISDocSize");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(20, Types.INTEGER);
			else
				pstmtGetDBData.setInt(20, Integer.parseInt(sInput));

			sInput = parser.getValueOf("VolumeId");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(21, Types.INTEGER);
			else
				pstmtGetDBData.setInt(21, Integer.parseInt(sInput));

			sInput = parser.getValueOf("InludeIsrvr");
			if (sInput.equals(""))
				pstmtGetDBData.setString(22, "N");
			else
				pstmtGetDBData.setString(22, sInput);

			sInput = parser.getValueOf("Author");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(23, Types.VARCHAR);
			else
				pstmtGetDBData.setString(23, sInput);

			sInput = parser.getValueOf("CreateDateTime");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(24, Types.VARCHAR);
			else
				pstmtGetDBData.setString(24, sInput);

			sInput = parser.getValueOf("DuplicateFolderFlag");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(25, Types.VARCHAR);
			else
				pstmtGetDBData.setString(25, sInput);

			sInput = parser.getValueOf("DuplicateDocFlag");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(26, Types.VARCHAR);
			else
				pstmtGetDBData.setString(26, sInput);

			sInput = parser.getValueOf("FastMode");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(27, Types.CHAR);
			else
				pstmtGetDBData.setString(27, sInput);

			sInput = parser.getValueOf("ParentFolderIndex");
			// A non-empty ParentFolderIndex is bound as a string without parsing, so it cannot
			// raise NumberFormatException here.
			if (sInput.equals(""))
				pstmtGetDBData.setNull(28, Types.INTEGER);
			else
				pstmtGetDBData.setString(28, sInput);

			sInput = parser.getValueOf("GenerateLog");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(29, Types.CHAR);
			else
				pstmtGetDBData.setString(29, sInput);

			sInput = parser.getValueOf("GenerateName");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(30, Types.CHAR);
			else
				pstmtGetDBData.setString(30, sInput);

			sInput = parser.getValueOf("CheckExistenceFlag");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(31, Types.CHAR);
			else
				pstmtGetDBData.setString(31, sInput);

			sInput = parser.getValueOf("EnableFTSFlag");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(32, Types.CHAR);
			else
				pstmtGetDBData.setString(32, sInput);
			
			sInput = parser.getValueOf("Owner");
			if (sInput.equals(""))
				pstmtGetDBData.setNull(33, Types.INTEGER);
			else
				pstmtGetDBData.setInt(33, Integer.parseInt(sInput));
			
			// The call is issued as a SELECT, so its answer comes back as a one-row, one-column
			// result set.
			pstmtGetDBData.execute();
			// sbOutput is reused for the reply now that parameter 9 has been bound.
			sbOutput = new StringBuffer(500);
			sbOutput.append(xmlGen.createOutputFile("NGOBlkLoad"));
			// recStatus stays -1 when no row or an empty string comes back. The transaction is
			// then rolled back, and the reply holds only the opening and closing tags.
			int recStatus = -1;
			resultSet = pstmtGetDBData.getResultSet();
			if (resultSet != null && resultSet.next()) {
				sInput = resultSet.getString(1).trim();
				if (!sInput.equals("")) {
					// The returned string is split on Char255, and the first token is the numeric
					// status code.
					st = new StringTokenizer(sInput, JTSConstant.Char255);
					status = String.valueOf(st.nextToken());
					recStatus = Integer.parseInt(status);
					sbOutput.append(xmlGen.writeValueOf("Status", String.valueOf(recStatus)));
					// Status -50072 carries three more tokens: volume block id, volume id and
					// document index. These are written next to the error message, and the
					// transaction is still rolled back.
					if (recStatus == -50072) {
						sbOutput.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(recStatus, con, userDBId)));
						sbOutput.append(xmlGen.writeValueOf("VolblockId", st.nextToken()));
						sbOutput.append(xmlGen.writeValueOf("VolumeId", st.nextToken()));
						sbOutput.append(xmlGen.writeValueOf("DocIndex", st.nextToken()));								
					}
					else if (recStatus != 0) {
						sbOutput.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(recStatus, con, userDBId)));
					} else {
						// On success ImageIndex is always present, and VolBlockPath is written
						// empty when it is missing. The last three values are read only if another
						// token exists, and all three are then expected.
						sbOutput.append(xmlGen.writeValueOf("ImageIndex", st.nextToken()));
						if (st.hasMoreTokens())
							sbOutput.append(xmlGen.writeValueOf("VolBlockPath", st.nextToken()));
						else
							sbOutput.append(xmlGen.writeValueOf("VolBlockPath", ""));

						if (st.hasMoreTokens()) {
							sbOutput.append(xmlGen.writeValueOf("DocumentIndex", st.nextToken()));
							sbOutput.append(xmlGen.writeValueOf("DocumentName", st.nextToken()));
							sbOutput.append(xmlGen.writeValueOf("ParentFolderIndex",String.valueOf(st.nextToken())));
						}
					}
				}
			}

			// Only status 0 keeps the function's changes. Every other status, including the -1
			// default, undoes them.
			if (recStatus == 0) {
				con.commit();
			} else {
				con.rollback();
			}
			// The closing tag is added only on the normal path, because after an exception the
			// finally block throws instead of returning.
			sbOutput.append(xmlGen.closeOutputFile("NGOBlkLoad"));
		} catch (SQLException se) {
			// Error codes map as follows: SQL failures give -1003 with the driver message, parse
			// failures -1012, null pointers -1001, and any other exception or Error -1000.
			DatabaseTransactionServer.errorlog.debug("", se);
			error = -1003;
			sError = se.getMessage();
		} catch (NumberFormatException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			error = -1012;
		} catch (NullPointerException ne) {
			DatabaseTransactionServer.errorlog.debug("", ne);
			error = -1001;
		} catch (Exception e2) {
			DatabaseTransactionServer.errorlog.debug("", e2);
			error = -1000;
			sError = e2.toString();
		} catch (Error e3) {
			DatabaseTransactionServer.errorlog.debug("", e3);
			error = -1000;
			sError = e3.toString();
		} finally {
			// After an error the finally block closes the statement, rolls back and throws. If the
			// close or the rollback itself fails, the error is reported as -1001 instead.
			try {
				if (pstmtGetDBData != null) {
					pstmtGetDBData.close();
					pstmtGetDBData = null;
				}
				if (error != 0) {
					con.rollback();
					throw new JTSException(error, sError);
				}
			} catch (JTSException je) {
				// The JTSException is rethrown unchanged so the general catch below does not
				// relabel it as -1001.
				throw je;
			} catch (Exception e) {
				throw new JTSException(-1001, e.toString());
			}
		}	
		// This line is reached only when no error was recorded.
		return sbOutput.toString();
	}
}
