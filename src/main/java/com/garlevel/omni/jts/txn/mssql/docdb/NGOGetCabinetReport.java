/*
 * Runs the PRTGetCabinetReport procedure and renders the counts it returns as XML for
 * NGOGetCabinetReport. The request's FTSInfoFlag selects the report. With 'Y' or 'y', the second
 * result set holds full-text indexing counts; otherwise it holds general counts of folders,
 * documents, keywords, indexes, users, groups and data size. A status code from the first result
 * set decides whether the second result set is read or an error message is written instead. Each
 * failure is mapped to a numeric code and thrown as JTSException after the statement is closed.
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
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * Cabinet Report Retrieval
 * </p>
 */

public class NGOGetCabinetReport extends NGOServerInterface{

	/**
	 * Constructs a NGOGetCabinetReport object.
	 */

	public NGOGetCabinetReport(){}

	/**
	 * Retrieve Cabinet Report
	 * 
	 * @param  con the connection object.
	 * @param  xmlparser has the parsed XML document.
	 * @param  xmlgen used to create XML document.
	 * @return Information about Cabinet.
	 */

	public String execute(Connection con, XMLParser xmlparser, XMLGenerator xmlgen) throws JTSException {

		StringBuffer outputXml = null;
		CallableStatement stmt = null;
		ResultSet rs = null;
		String mysqlerrormsg = null;
		int errorcode = 0;

		try{
			int         userdbid	= Integer.parseInt(xmlparser.getValueOf("UserDBId"));
			String      strInfoFlag	= xmlparser.getValueOf("FTSInfoFlag");
			// An empty flag defaults to 'N'; otherwise only the first character is kept, so "Yes"
			// becomes 'Y'. A null value throws NullPointerException here, which is reported as
			// -1001.
			char		ftsinfoflag	= strInfoFlag.equals("") ? 'N' : strInfoFlag.charAt(0);
			stmt	= con.prepareCall("exec PRTGetCabinetReport ?,?,?");
			stmt.setInt(1, userdbid);
			stmt.setString(2, DatabaseTransactionServer.hostName);
			// The flag is sent as a one-character string, and the column layout read below depends
			// on that same value.
			stmt.setString(3, String.valueOf(ftsinfoflag));
			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlparser.getValueOf("CabinetName")));
			stmt.execute();

			int maincode = 0;
			rs = stmt.getResultSet();
			if(rs!=null){
				// Only the last row's first column survives as the status; with no rows or no
				// result set it stays 0 and counts as success.
				while(rs.next()){
					maincode	= rs.getInt(1);
				}
			}
			outputXml =  new StringBuffer(500);
			outputXml.append(xmlgen.createOutputFile("NGOGetCabinetReport"));
			// Status is written once, before either the error text or the counts.
			outputXml.append(xmlgen.writeValueOf("Status", String.valueOf(maincode)));
			if(maincode < 0){
				// A negative status is resolved to text by JTSDBError for this connection and user
				// database id.
				String error = JTSDBError.getMessage(maincode, con, userdbid);
				outputXml.append(xmlgen.writeValueOf("Error", error));
			}else{
				// Moves to the second result; if the procedure returns none, the reply holds only
				// the status.
				if(stmt.getMoreResults()){
					rs = stmt.getResultSet();
					// Both cases are accepted, so a request value such as "yes" also selects the
					// full-text report.
					if(ftsinfoflag == 'Y' || ftsinfoflag == 'y'){
						while(rs.next()){
							// Each count is read as a string, so its text reaches the XML
							// unchanged apart from trimming; SQL NULL is passed to writeValueOf as
							// null.
							String tempNoOfFTSedDocuments	= rs.getString(1);
							tempNoOfFTSedDocuments			= rs.wasNull() ? null : tempNoOfFTSedDocuments.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfFTSedDocuments", tempNoOfFTSedDocuments));

							String tempTotalNoOfDocuments	= rs.getString(2);
							tempTotalNoOfDocuments			= rs.wasNull() ? null : tempTotalNoOfDocuments.trim();
							outputXml.append(xmlgen.writeValueOf("TotalNoOfDocuments", tempTotalNoOfDocuments));

							String tempNoOfUnftsedDocuments	= rs.getString(3);
							tempNoOfUnftsedDocuments		= rs.wasNull() ? null : tempNoOfUnftsedDocuments.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfUnftsedDocuments", tempNoOfUnftsedDocuments));

							String tempFTSIndexingFlag		= rs.getString(4);
							tempFTSIndexingFlag				= rs.wasNull() ? null : tempFTSIndexingFlag.trim();
							outputXml.append(xmlgen.writeValueOf("FTSIndexingFlag", tempFTSIndexingFlag));
						}
					}else{
						// Reads twelve columns by fixed index, so the order here must match the
						// procedure's select list for the general report.
						while(rs.next()){
							String tempNoOfFolders	= rs.getString(1);
							tempNoOfFolders			= rs.wasNull() ? null : tempNoOfFolders.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfFolders", tempNoOfFolders));

							String tempNoOfDocuments	= rs.getString(2);
							tempNoOfDocuments			= rs.wasNull() ? null : tempNoOfDocuments.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfDocuments", tempNoOfDocuments));

							String tempNoOfDataDefinitions	= rs.getString(3);
							tempNoOfDataDefinitions			= rs.wasNull() ? null : tempNoOfDataDefinitions.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfDataDefinitions", tempNoOfDataDefinitions));

							String tempNoOfAuthorizedKeywords	= rs.getString(4);
							tempNoOfAuthorizedKeywords			= rs.wasNull() ? null : tempNoOfAuthorizedKeywords.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfAuthorizedKeywords", tempNoOfAuthorizedKeywords));

							String tempNoOfUnauthorizedKeywords	= rs.getString(5);
							tempNoOfUnauthorizedKeywords		= rs.wasNull() ? null : tempNoOfUnauthorizedKeywords.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfUnauthorizedKeywords", tempNoOfUnauthorizedKeywords));

							String tempNoOfGlobalIndexes	= rs.getString(6);
							tempNoOfGlobalIndexes			= rs.wasNull() ? null : tempNoOfGlobalIndexes.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfGlobalIndexes", tempNoOfGlobalIndexes));

							String tempNoOfDataTypeIndexes	= rs.getString(7);
							tempNoOfDataTypeIndexes			= rs.wasNull() ? null : tempNoOfDataTypeIndexes.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfDataTypeIndexes", tempNoOfDataTypeIndexes));

							String tempNoOfUsers	= rs.getString(8);
							tempNoOfUsers			= rs.wasNull() ? null : tempNoOfUsers.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfUsers", tempNoOfUsers));

							String tempNoOfGroups	= rs.getString(9);
							tempNoOfGroups			= rs.wasNull() ? null : tempNoOfGroups.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfGroups", tempNoOfGroups));

							// DataSize is copied as text, with no unit conversion.
							String tempDataSize	= rs.getString(10);
							tempDataSize		= rs.wasNull() ? null : tempDataSize.trim();
							outputXml.append(xmlgen.writeValueOf("DataSize", tempDataSize));

							String tempNoOfFolderReferences	= rs.getString(11);
							tempNoOfFolderReferences		= rs.wasNull() ? null : tempNoOfFolderReferences.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfFolderReferences", tempNoOfFolderReferences));

							String tempNoOfDocumentReferences	= rs.getString(12);
							tempNoOfDocumentReferences			= rs.wasNull() ? null : tempNoOfDocumentReferences.trim();
							outputXml.append(xmlgen.writeValueOf("NoOfDocumentReferences", tempNoOfDocumentReferences));
						}
					}
				}
			}
			// Depending on the branch taken, this may be the first or the second result set; it is
			// closed here on success, while the finally block closes only the statement.
			if(rs!=null){
				rs.close();
			}
			rs = null;
			outputXml.append(xmlgen.closeOutputFile("NGOGetCabinetReport"));
		}catch(SQLException se){
			DatabaseTransactionServer.errorlog.debug("",se);
			errorcode = -1003;
			// With no vendor code, the message is built from JTSSQLError for the SQL state,
			// followed by the state itself in parentheses.
			if(se.getErrorCode() == 0){
				mysqlerrormsg = (new JTSSQLError(se.getSQLState())).getMessage() +"(SQL State : "+se.getSQLState()+")";
			}else{
				mysqlerrormsg = se.getMessage();
			}
		}catch(NumberFormatException nfe){
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errorcode = -1012;
		}catch(NullPointerException npe){
			DatabaseTransactionServer.errorlog.debug("",npe);
			errorcode = -1001;
		}catch(Exception e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errorcode = -1000;
			mysqlerrormsg = e.toString();
		}catch(Error e){
			errorcode = -1000;
			mysqlerrormsg = e.toString();
		}finally{
			// Exceptions from close are ignored so that the error code set above is what the
			// caller sees.
			try{
				if(stmt!=null){
					stmt.close();
				}
			}catch(Exception e){}
			// Because the throw happens in finally, the return below is reached only when no
			// handler ran.
			if(errorcode != 0){
				throw new JTSException(errorcode, mysqlerrormsg);
			}
		}
		return outputXml.toString();
	}
}
