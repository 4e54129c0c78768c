/*
 * Fetches the next document for thumbnail handling in a folder through PRTGetNextDocForThumbNail
 * and writes it as XML. Request values are bound to nine parameters, with empty ones sent as NULL
 * or defaults, and the single result column is a delimited string holding a status, a record
 * count, and then the fields of at most one document. A non-negative status writes the document
 * and commits; a negative or missing status rolls back. On any caught error the statement is
 * closed, the transaction rolled back and a JTSException thrown.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetNextThumbNailDoc extends NGOServerInterface {

	@Override
	public String execute(Connection con, XMLParser objXMLParser, XMLGenerator objXMLGenerator) throws JTSException {
		int mainCode = 0, forPageNo = 0;
		String subErrorDesc = null;
		String sCabinetName = null;
		ResultSet rs = null, rsTemp = null;
		StringBuffer outXML = null;
		PreparedStatement objPrepStmt = null;

		try {
			// takes the parameters in parameter List.
			sCabinetName = objXMLParser.getValueOf("CabinetName");
			// Auto-commit is off so the commit or rollback chosen below decides the outcome of the
			// call.
			con.setAutoCommit(false);
			objPrepStmt = con.prepareStatement("Select PRTGetNextDocForThumbNail(?,?,?,?,?,?,?,?,?)");
			objPrepStmt.setInt(1, Integer.parseInt(objXMLParser.getValueOf("UserDBId")));
			objPrepStmt.setString(2, DatabaseTransactionServer.hostName);
			// Parameter 3 is always sent as NULL.
			objPrepStmt.setNull(3, Types.CHAR);

			// An empty FoldDocIndex is sent as NULL; otherwise it is trimmed and parsed, and a bad
			// number is reported as -1012.
			String sParamFolderIndex = objXMLParser.getValueOf("FoldDocIndex");
			if (sParamFolderIndex.equals("")) {
				objPrepStmt.setNull(4, Types.INTEGER);
			} else {
				objPrepStmt.setInt(4, Integer.parseInt(sParamFolderIndex.trim()));
			}

			String sTempFlag = objXMLParser.getValueOf("FoldDocFlag");
			if (sTempFlag.equals(""))
				objPrepStmt.setNull(5, Types.CHAR);
			else
				objPrepStmt.setString(5, sTempFlag);

			sTempFlag = objXMLParser.getValueOf("FoldDocFlag");
			if (sTempFlag.equals(""))
				objPrepStmt.setNull(5, Types.CHAR);
			else
				objPrepStmt.setString(5, sTempFlag);

			// When NoOfRecordsToFetch is empty, the server-wide batchSize is used.
			sTempFlag = objXMLParser.getValueOf("NoOfRecordsToFetch");
			if (sTempFlag.equals(""))
				objPrepStmt.setInt(6, DatabaseTransactionServer.batchSize);
			else
				objPrepStmt.setInt(6, Integer.parseInt(sTempFlag.trim()));

			String sDocumentType = objXMLParser.getValueOf("DocumentType");
			if (sDocumentType.equals(""))
				objPrepStmt.setNull(7, Types.CHAR);
			else
				objPrepStmt.setString(7, sDocumentType);

			// An empty PreviousIndex is sent as 0.
			String sPreviousIndex = objXMLParser.getValueOf("PreviousIndex");
			if (sPreviousIndex.equals(""))
				objPrepStmt.setInt(8, 0);
			else
				objPrepStmt.setInt(8, Integer.parseInt(sPreviousIndex.trim()));

			String sIncludeSubFolder = objXMLParser.getValueOf("IncludeSubFolder");
			if (sIncludeSubFolder.equals(""))
				objPrepStmt.setNull(9, Types.CHAR);
			else
				objPrepStmt.setString(9, sIncludeSubFolder);

			objPrepStmt.execute();

			// takes the previous result set and gets the data.
			outXML = new StringBuffer(100);
			outXML.append(objXMLGenerator.createOutputFile("NGOGetNextThumbNailDoc"));

			// sIncludeSubFolder is reused to hold the returned string; when no row comes back it
			// still holds the request's IncludeSubFolder value.
			rsTemp = objPrepStmt.getResultSet();
			rs = null;

			// checks the status

			if (rsTemp != null && rsTemp.next())
				sIncludeSubFolder = rsTemp.getString(1);

			// An empty string writes no Status and rolls back, leaving only the envelope in the
			// output.
			if (!sIncludeSubFolder.equals("")) {
				StringTokenizer st = new StringTokenizer(sIncludeSubFolder, JTSConstant.Char255);
				// The status token is not trimmed, so surrounding spaces make parseInt fail with
				// -1012.
				int iReturnStatus = Integer.parseInt(st.nextToken());
				if (iReturnStatus >= 0) {
					// Any non-negative status is written as "0", e.g. a returned 3 still gives
					// Status 0.
					outXML.append(objXMLGenerator.writeValueOf("Status", "0"));
					String iNoOfRecords = st.nextToken();
					outXML.append(objXMLGenerator.writeValueOf("NoOfRecordsFetched", iNoOfRecords));
					outXML.append("<ThumbNailDocuments>");
					// The count is compared as text, so only exactly "0" skips the Document block.
					if (!iNoOfRecords.equals("0")) {

						outXML.append("<Document>");
						// Tokens are read in fixed order; a string with too few tokens throws
						// NoSuchElementException, which falls to the generic catch as -1000.
						outXML.append(objXMLGenerator.writeValueOf("DocumentIndex", st.nextToken()));
						outXML.append(objXMLGenerator.writeValueOf("VersionNo", st.nextToken()));
						outXML.append(objXMLGenerator.writeValueOf("DocumentName", st.nextToken()));
						// ISIndex joins two tokens, each followed by '#', so tokens 12 and 3 give
						// "12#3#".
						sIncludeSubFolder = st.nextToken();
						sIncludeSubFolder = sIncludeSubFolder + "#";
						sIncludeSubFolder = sIncludeSubFolder + st.nextToken();
						sIncludeSubFolder = sIncludeSubFolder + "#";
						outXML.append(objXMLGenerator.writeValueOf("ISIndex", sIncludeSubFolder));
						outXML.append(objXMLGenerator.writeValueOf("ThumbNailFlag", st.nextToken()));
						outXML.append(objXMLGenerator.writeValueOf("DocumentType", st.nextToken()));
						outXML.append(objXMLGenerator.writeValueOf("CreatedByAppName", st.nextToken()));
						outXML.append(objXMLGenerator.writeValueOf("NoOfPages", st.nextToken()));
						outXML.append(objXMLGenerator.writeValueOf("PullPrintFlag", st.nextToken()));
						outXML.append(objXMLGenerator.writeValueOf("NextPage", st.nextToken()));
						outXML.append("</Document>");
					}

					outXML.append("</ThumbNailDocuments>");

					// Committed only after the whole Document block is written, so a parse failure
					// above leads to the rollback in finally.
					con.commit();
				} else {
					outXML.append(objXMLGenerator.writeValueOf("Status", String.valueOf(iReturnStatus)));
					outXML.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(iReturnStatus)));
					con.rollback();
				}

			} else
				con.rollback();

			outXML.append(objXMLGenerator.closeOutputFile("NGOGetNextThumbNailDoc"));

		} catch (SQLException ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			mainCode = -1003;
			subErrorDesc = ex.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subErrorDesc = e.toString();
		} catch (Error er) {
			DatabaseTransactionServer.errorlog.debug("", er);
			mainCode = -1000;
			subErrorDesc = er.toString();
		} finally {
			try {
				// On the error path, the rollback runs before the throw. A failure while closing
				// is reported as -1001 when no earlier error is set.
				if (objPrepStmt != null)
					objPrepStmt.close();
			} catch (Exception e) {
				// A close failure only sets an error when nothing failed earlier, so the first
				// error's code and text are kept.
				if (mainCode == 0) {
					mainCode = -1001;
					subErrorDesc = e.getMessage();
				}
			}
			if (mainCode != 0) {
				try {
					con.rollback();
				} catch (Exception e) {
					DatabaseTransactionServer.errorlog.debug("", e);
				}
				throw new JTSException(mainCode, subErrorDesc);
			}
			rs = null;
			objPrepStmt = null;
			rsTemp = null;
			sCabinetName = null;
			subErrorDesc = null;
		}
		return outXML.toString();

	}

}
