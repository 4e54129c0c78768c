/*
 * Calls the PostgreSQL function PRTGetDocForFTS, which returns the name of a cursor. All rows of
 * that cursor are read and rendered as an FTSDocuments list in the XML reply. Optional request
 * values that are empty are bound as SQL NULL. The transaction is committed when the status in the
 * first cursor row is non-negative and rolled back otherwise, or when any exception is mapped to a
 * JTSException code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOFTSGetDocForFTS extends NGOServerInterface {
	public String execute(Connection connection, XMLParser sJPDBParentXmlParser,
			XMLGenerator sJPDBXmlGenerator) throws JTSException {

		StringBuffer outputXML = null;
		PreparedStatement statement = null;
		Statement statementLocal = null;
		ResultSet resultSet = null;

		int error = 0;
		String message = null;
		try {
			// The cursor returned by the function stays open only within the current transaction,
			// so auto-commit must be off for the FETCH below to find it.
			connection.setAutoCommit(false);
			int userDBID = Integer.parseInt(sJPDBParentXmlParser.getValueOf("UserDBId"));
			String currentDateTime = sJPDBParentXmlParser.getValueOf("CurrentDateTime");
			String foldDocIndexStr = sJPDBParentXmlParser.getValueOf("FoldDocIndex");
			// An empty FoldDocIndex becomes -1 and is later bound as NULL. An explicit 0 passes
			// the >= 0 test and is bound as 0.
			int foldDocIndex = (foldDocIndexStr.equals("")) ? -1 : Integer.parseInt(foldDocIndexStr);
			String foldDocFlagStr = sJPDBParentXmlParser.getValueOf("FoldDocFlag");
			char foldDocFlag = (foldDocFlagStr.equals("")) ? '\0' : foldDocFlagStr.charAt(0);
			String recToFetchStr = sJPDBParentXmlParser.getValueOf("NoOfRecordsToFetch");
			// The request is capped at the server batch size. For example, asking for 500 with
			// batchSize 100 binds 100, while empty or 0 binds NULL. A value above 32767 fails
			// Short.parseShort and is reported as -1012.
			short recordsToFetch = (recToFetchStr.equals("")) ? 0 : Short.parseShort(recToFetchStr.trim());
			int fetchingValue = (recordsToFetch < DatabaseTransactionServer.batchSize) ? recordsToFetch
					: DatabaseTransactionServer.batchSize;
			short noOfRecordsToFetch = (short) fetchingValue;
			String docTypeStr = sJPDBParentXmlParser.getValueOf("DocumentType");
			char documentType = (docTypeStr.equals("")) ? '\0' : docTypeStr.charAt(0);
			String prevdocindexStr = sJPDBParentXmlParser.getValueOf("PreviousIndex");
			int previousDocIndex = (prevdocindexStr.equals("")) ? -1 : Integer.parseInt(prevdocindexStr);
			String includeSubfoldersStr = sJPDBParentXmlParser.getValueOf("IncludeSubFolder");
			// Unlike the other optional inputs, IncludeSubFolder defaults to 'N' and is always
			// bound, never NULL.
			char includeSubfolders = (includeSubfoldersStr.equals("")) ? 'N' : includeSubfoldersStr.charAt(0);
			statement = connection.prepareStatement("select PRTGetDocForFTS(?,?,?,?,?,?,?,?,?)");
			statement.setInt(1, userDBID);
			statement.setString(2, DatabaseTransactionServer.hostName);

			if (!currentDateTime.equals("")) {
				statement.setString(3, currentDateTime);
			} else {
				statement.setNull(3, java.sql.Types.CHAR);
			}

			if (foldDocIndex >= 0) {
				statement.setInt(4, foldDocIndex);
			} else {
				statement.setNull(4, java.sql.Types.INTEGER);
			}

			if (foldDocFlag != 0) {
				statement.setString(5, String.valueOf(foldDocFlag));
			} else {
				statement.setNull(5, java.sql.Types.CHAR);
			}

			if (noOfRecordsToFetch > 0) {
				statement.setShort(6, noOfRecordsToFetch);
			} else {
				statement.setNull(6, java.sql.Types.SMALLINT);
			}

			if (documentType != 0) {
				statement.setString(7, String.valueOf(documentType));
			} else {
				statement.setNull(7, java.sql.Types.CHAR);
			}

			if (previousDocIndex > -1) {
				statement.setInt(8, previousDocIndex);
			} else {
				statement.setNull(8, java.sql.Types.INTEGER);
			}
			statement.setString(9, String.valueOf(includeSubfolders));

			System.out.println(statement);
			statement.execute();
			outputXML = new StringBuffer(500);
			outputXML.append(sJPDBXmlGenerator.createOutputFile("NGOFTSGetDocForFTS"));
			int retVal = -1;
			resultSet = statement.getResultSet();
			statementLocal = connection.createStatement();
			ResultSet result = null;
			if (resultSet != null && resultSet.next()) {
				// The single value returned is the cursor name, which is quoted in FETCH and CLOSE
				// so that its exact case is kept.
				String resultSetString = resultSet.getString(1).trim(); // cursor name
				result = statementLocal.executeQuery("FETCH ALL IN  \"" + resultSetString + "\"");

				// Every cursor row carries the status in column 1 and the total count in column 2,
				// and the document data is in columns 3 to 10. The first row therefore supplies
				// both the status and the first document, which is why the loop reads before it
				// advances.
				if (result != null && result.next()) {
					boolean cursorDataAvailable = true;
					retVal = result.getInt(1);
					outputXML.append(sJPDBXmlGenerator.writeValueOf("Status", String.valueOf(retVal)));
					if (retVal >= 0) {
						outputXML.append(sJPDBXmlGenerator.writeValueOf("TotalNoOfRecords",
								String.valueOf(result.getShort(2))));
						outputXML.append("<FTSDocuments>\n");
						while (cursorDataAvailable) {
							outputXML.append("<FTSDocument>\n");
							outputXML.append(sJPDBXmlGenerator.writeValueOf("DocumentIndex",
									String.valueOf(result.getInt(3))));
							String docName = result.getString(4);
							outputXML.append(sJPDBXmlGenerator.writeValueOf("DocumentName",
									result.wasNull() ? null : docName.trim()));
							int isIndex = result.getInt(5);
							int isSubIndex = result.getInt(6);
							StringBuffer buf = new StringBuffer();
							// For example, index 12 and sub-index 3 are written as ISIndex "12#3".
							buf.append(isIndex);
							buf.append("#");
							buf.append(isSubIndex);
							outputXML.append(sJPDBXmlGenerator.writeValueOf("ISIndex", buf.toString()));
							outputXML.append(sJPDBXmlGenerator.writeValueOf("FTSFlag", result.getString(7)));
							String str = result.getString(8);
							// A NULL document type is written as the character '\0', not as an
							// absent value.
							outputXML.append(sJPDBXmlGenerator.writeValueOf("DocumentType",
									String.valueOf(result.wasNull() ? '\0' : str.charAt(0))));
							String createApp = result.getString(9);
							outputXML.append(sJPDBXmlGenerator.writeValueOf("CreatedByAppName",
									result.wasNull() ? null : createApp.trim()));
							outputXML.append(sJPDBXmlGenerator.writeValueOf("ParentFolderIndex",
									String.valueOf(result.getInt(10))));
							outputXML.append("</FTSDocument>\n");
							cursorDataAvailable = result.next();
						}
						outputXML.append("</FTSDocuments>\n");
					} else {
						outputXML.append(sJPDBXmlGenerator.writeValueOf("Error",
								JTSDBError.getMessage(retVal)));
					}
					result.close();
				}
				resultSet.close();

				statementLocal.execute("CLOSE \"" + resultSetString + "\"");

				// TempReminder is emptied only for a folder request ('F' or 'f') with a positive
				// folder index.
				if (foldDocFlag == 'F' || foldDocFlag == 'f') {
					if (foldDocIndex > 0) {
						statementLocal.execute("DELETE FROM TempReminder");
					}
				}

			}
			outputXML.append(sJPDBXmlGenerator.closeOutputFile("NGOFTSGetDocForFTS"));
			// retVal stays -1 when the function or cursor returns no row, so that case is rolled
			// back as well.
			if (retVal >= 0) {
				connection.commit();
			} else {
				connection.rollback();
			}
		} catch (SQLException sqlexception) {
			DatabaseTransactionServer.errorlog.debug("", sqlexception);
			error = -1003;
			message = sqlexception.getMessage();
		} catch (NumberFormatException numberformatexception) {
			DatabaseTransactionServer.errorlog.debug("", numberformatexception);
			error = -1012;
		} catch (NullPointerException nullpointerexception) {
			DatabaseTransactionServer.errorlog.debug("", nullpointerexception);
			error = -1001;
		} catch (Exception exception) {
			DatabaseTransactionServer.errorlog.debug("", exception);
			error = -1000;
			message = exception.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			error = -1000;
			message = err.toString();
		} finally {
			try {
				// Unlike the success path, the finally block rolls back only when an error code
				// was set.
				if (error != 0) {
					connection.rollback();

				}

				if (statement != null) {
					statement.close();
				}
				if (statementLocal != null) {
					statementLocal.close();
				}

			} catch (Exception ex) {
				DatabaseTransactionServer.errorlog.debug("", ex);
				error = -1000;
				message = ex.toString();
			}
			if (error != 0) {

				throw new JTSException(error, message);
			}
		}
		return outputXML.toString();
	}
}
