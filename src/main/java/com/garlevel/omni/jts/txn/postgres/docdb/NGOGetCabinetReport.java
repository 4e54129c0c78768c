/*
 * Produces a cabinet statistics report as XML by calling the PRTGetCabinetReport database function
 * and splitting its single delimited result into elements. The FTSInfoFlag input chooses between
 * two report shapes: three full-text-search document counts, or twelve cabinet-wide counts such as
 * folders, documents, users and data size. The status token decides between commit and rollback.
 * Failures become a JTSException with a numeric code, raised from the finally block.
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
import java.util.StringTokenizer;

public class NGOGetCabinetReport extends NGOServerInterface {
	public String execute(Connection con, XMLParser objXMLParser,
			XMLGenerator objXMLGenerator) throws JTSException {
		PreparedStatement objPreparedStatement = null;
		StringBuffer objOutputXML = null;
		int iReturnCode = 0;
		String strErrorDescription = null;
		ResultSet resultSet = null;
		int iMainCode = 0;
		String outputMessage = null;
		StringTokenizer tokenizer = null;
		String strNoOfFolders = null;
		String strNoOfDocuments = null;
		String strNoOfDataDefinitions = null;
		String strNoOfAuthorizedKeywords = null;
		String strNoOfUnauthorizedKeywords = null;
		String strNoOfGlobalIndexes = null;
		String strNoOfDataTypeIndexes = null;
		String strNoOfUsers = null;
		String strNoOfGroups = null;
		String strDataSize = null;
		String strNoOfFolderReferences = null;
		String strNoOfDocumentReferences = null;
		String strFTSedDocs = null;
		String strTotalDocs = null;
		String strUnFTSedDocs = null;
		char ch = 'n';
		try {
			con.setAutoCommit(false);
			String query = " select PRTGetCabinetReport(?,?,?)";
			objPreparedStatement = con.prepareStatement(query);
			objPreparedStatement.setInt(1, Integer.parseInt(objXMLParser.getValueOf("UserDBId")));
			objPreparedStatement.setString(2, DatabaseTransactionServer.hostName);
			String strFTSInfo = objXMLParser.getValueOf("FTSInfoFlag");
			// An empty FTSInfoFlag defaults to 'N'; otherwise only the first character is used, so
			// "Yes" is sent as 'Y'.
			ch = strFTSInfo.equals("")? 'N':strFTSInfo.charAt(0);
			// The same character is sent to the procedure and tested again below, so the
			// procedure's output layout and the parsing here must agree on it.
			objPreparedStatement.setString(3, String.valueOf(ch));
			
			outputMessage = "";
			objPreparedStatement.execute();
			resultSet = null;
			outputMessage = new String();
			// With -1 as the starting status, a missing row or an empty string from the procedure
			// ends in rollback with only the outer XML tags written.
			iMainCode = -1;

			objOutputXML = new StringBuffer(500);
			objOutputXML.append(objXMLGenerator.createOutputFile(
					"NGOGetCabinetReport"));
			resultSet = objPreparedStatement.getResultSet();
			if (resultSet != null && resultSet.next()) {
				outputMessage = resultSet.getString(1);
				if (!outputMessage.equals("")) {
					// StringTokenizer merges adjacent Char255 delimiters, so an empty count in the
					// output would shift every later value into the wrong element.
					tokenizer = new StringTokenizer(outputMessage,
							JTSConstant.Char255);
					iMainCode = Integer.parseInt(tokenizer.nextToken().trim());
					objOutputXML.append(objXMLGenerator.writeValueOf(
							"Status", String.valueOf(iMainCode)));
					if (iMainCode < 0) {
						objOutputXML.append(objXMLGenerator.writeValueOf(
								"Error", JTSDBError.getMessage(iMainCode)));
					} else {
						// Only 'Y' or 'y' picks the FTS layout. For example, FTSInfoFlag "y"
						// yields NoOfFTSedDocuments, TotalNoOfDocuments and NoOfUnftsedDocuments,
						// while "N", "x" or an empty flag yields the twelve-count layout.
						if (ch == 'Y' || ch == 'y') {
							strFTSedDocs =tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfFTSedDocuments", strFTSedDocs));
							strTotalDocs = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"TotalNoOfDocuments", strTotalDocs));
							strUnFTSedDocs = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfUnftsedDocuments", strUnFTSedDocs));
						} else {
							// The twelve tokens are read strictly in this order; fewer tokens make
							// nextToken throw NoSuchElementException, reported as code -1000.
							strNoOfFolders = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfFolders", strNoOfFolders));
							strNoOfDocuments = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfDocuments",
									strNoOfDocuments));
							strNoOfDataDefinitions = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfDataDefinitions",
									strNoOfDataDefinitions));
							strNoOfAuthorizedKeywords = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfAuthorizedKeywords",
									strNoOfAuthorizedKeywords));
							strNoOfUnauthorizedKeywords = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfUnauthorizedKeywords",
									strNoOfUnauthorizedKeywords));
							strNoOfGlobalIndexes = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfGlobalIndexes",
									strNoOfGlobalIndexes));
							strNoOfDataTypeIndexes = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfDataTypeIndexes",
									strNoOfDataTypeIndexes));
							strNoOfUsers = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfUsers", strNoOfUsers));
							strNoOfGroups = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfGroups", strNoOfGroups));
							strDataSize = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"DataSize", strDataSize));
							strNoOfFolderReferences = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfFolderReferences",
									strNoOfFolderReferences));
							strNoOfDocumentReferences = tokenizer.nextToken();
							objOutputXML.append(objXMLGenerator.writeValueOf(
									"NoOfDocumentReferences",
									strNoOfDocumentReferences));
						}
					}
				}
			}
			objOutputXML.append(objXMLGenerator.closeOutputFile(
					"NGOGetCabinetReport"));
			outputMessage = null;
			// Whatever the procedure changed is committed only when the status is non-negative.
			if (iMainCode >= 0) {
				con.commit();
			} else {
				con.rollback();
			}
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			iReturnCode = -1003;

			// The driver's message is passed through unchanged with code -1003, with no SQLState
			// translation.
			strErrorDescription = e.getMessage();

		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// A non-numeric UserDBId or status token lands here as -1012 with no description.
			iReturnCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			DatabaseTransactionServer.errorlog.debug("", e);
			iReturnCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			iReturnCode = -1000;
			strErrorDescription = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			iReturnCode = -1000;
			strErrorDescription = e.toString();
		} finally {
			try {
				try {
					// Rollback runs on every path, after a commit as well, and the inner finally
					// closes the statement even if the rollback throws.
					con.rollback();
				} finally {
					if(objPreparedStatement != null)
					{
						objPreparedStatement.close();
						objPreparedStatement = null;
					}
				}
			} catch (Exception e) {

				DatabaseTransactionServer.errorlog.debug("", e);
				iReturnCode = -1000;
				strErrorDescription = e.toString();
			}
			if (iReturnCode != 0) {
				// Any nonzero code is raised here instead of returning the XML, including one set
				// by a cleanup failure after a successful commit.
				throw new JTSException(iReturnCode, strErrorDescription);
			}
		}
		return objOutputXML.toString();
	}
}
