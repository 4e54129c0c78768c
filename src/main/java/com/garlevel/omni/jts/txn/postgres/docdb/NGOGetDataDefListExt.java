/*
 * Fetches one page of data definitions by calling PRTGetDataDefinitionList2 with eleven positional
 * arguments built from request fields. Empty optional fields are bound as typed SQL NULLs. The
 * function returns a delimited string holding a status, a total record count and, optionally, the
 * name of a table that holds the matching rows. Rows from that table are written as DataDefinition
 * elements, up to the batch size, and the table is then emptied. The transaction is committed only
 * when the status is zero or more, and every failure is rethrown as a JTSException code.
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

public class NGOGetDataDefListExt extends NGOServerInterface {
	public String execute(Connection con, XMLParser objXmlParser, XMLGenerator objXmlGen)
			throws JTSException {
		int mainCode = 0;
		String subError = null;

		StringBuffer outputXml = null;
		PreparedStatement psmt = null;
		int psmtIndex = 0;
		String objOPParam = null;
		ResultSet resultSet = null;
		
		try
		{
			
			int iNoOfRspRecords = Integer.parseInt(objXmlParser.getValueOf("NoOfRecordsToFetch")); 
			
			// The page size is the smaller of the requested count and the server limit. A request
			// of 50 against a limit of 100 gives 50. A request of zero or less binds NULL below
			// and emits no rows.
			int batchSize = (iNoOfRspRecords < DatabaseTransactionServer.batchSize) ? iNoOfRspRecords :
				DatabaseTransactionServer.batchSize;
			
			con.setAutoCommit(false);
			psmt = con.prepareStatement("select PRTGetDataDefinitionList2(?,?,?,?,?,?,?,?,?,?,?)");

	        psmtIndex = 0;
			psmt.setInt(++psmtIndex, Integer.parseInt(objXmlParser.getValueOf("UserDBId")));

			psmt.setString(++psmtIndex, DatabaseTransactionServer.hostName);

			// The bind order must match the function's parameter list, because each argument is
			// placed by the running psmtIndex.
			psmt.setString(++psmtIndex, "* ");	

			String strDataDefFlag = objXmlParser.getValueOf("Flag");
			if (!strDataDefFlag.equals("")) {
				psmt.setString(++psmtIndex, strDataDefFlag.trim());
			} else {
				psmt.setNull(++psmtIndex, Types.CHAR);
			}

			String strOrderBy = objXmlParser.getValueOf("OrderBy");
			if (!strOrderBy.equals("")) {
				// A non-numeric OrderBy or PreviousIndex fails with NumberFormatException and code
				// -1012.
				psmt.setShort(++psmtIndex, Short.parseShort(strOrderBy));
			} else {
				psmt.setNull(++psmtIndex, Types.SMALLINT);
			}

			String strSortOrder = objXmlParser.getValueOf("SortOrder");
			if (strSortOrder.equals("")) {
				// An empty SortOrder defaults to "A". Flag and SortOrder are trimmed, but
				// LastSortField and Type are passed unchanged.
				psmt.setString(++psmtIndex, "A");
			} else {
				psmt.setString(++psmtIndex, strSortOrder.trim());
			}

			
			String strPreviousIndex = objXmlParser.getValueOf("PreviousIndex");
			if (!strPreviousIndex.equals("")) {
				psmt.setInt(++psmtIndex, Integer.parseInt(strPreviousIndex));
			} else {
				psmt.setNull(++psmtIndex, Types.INTEGER);
			}

			String strLastSortValue = objXmlParser.getValueOf("LastSortField");
			if (strLastSortValue.equals("")) {
				psmt.setNull(++psmtIndex, Types.CHAR);
			} else {
				psmt.setString(++psmtIndex, strLastSortValue);
			}

		    
			if (batchSize > 0)
				psmt.setShort(++psmtIndex, (short) batchSize);
			else
				psmt.setNull(++psmtIndex, Types.SMALLINT);

			String strType = objXmlParser.getValueOf("Type") ;	
			if(strType.equals("")){
				psmt.setNull(++psmtIndex, Types.CHAR);	
			}
			else{
				psmt.setString(++psmtIndex,strType);
			}
	
			String IGroupId = objXmlParser.getValueOf("GroupId") ;	
			if(!IGroupId.equals("")){
				int iGroupId = Integer.parseInt(IGroupId);
				psmt.setInt	(++psmtIndex,iGroupId);	
			}
			else{
				psmt.setNull(++psmtIndex, Types.INTEGER);
			}	
				
			psmt.execute();

            int iNoOfRecFetched = 0;
            // The value -1 means an absent row or an empty result leaves no Status element and
            // leads to a rollback.
            int iStatus = -1;
            
			outputXml = new StringBuffer(500);
			outputXml.append(objXmlGen.createOutputFile("NGOGetDataDefListExt"));

			resultSet = psmt.getResultSet();
			if ((resultSet != null) && (resultSet.next()))
			{
				objOPParam = resultSet.getString(1);
				if (!objOPParam.equals(""))
				{
					StringTokenizer stValues = new StringTokenizer(objOPParam, JTSConstant.Char255);
					// The first token is read without a hasMoreTokens check. A result made only of
					// separators throws NoSuchElementException, which is caught as a general
					// Exception and reported as -1000.
					iStatus = Integer.parseInt(stValues.nextToken().trim());
					// a -50112 result is reported as success, like 0
					if(iStatus!=-50112 && iStatus !=0){
						if (iStatus != 0)
						{
							// A positive status other than zero is written here with an Error
							// element, yet it still takes the branch below and is committed.
							outputXml.append(objXmlGen.writeValueOf("Status", String.valueOf(iStatus)));
							outputXml.append(objXmlGen.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
						}
					}
					else{
						// A -50112 status prints 0, but iStatus stays negative. As a result, no
						// counts are written and the transaction is rolled back.
						outputXml.append(objXmlGen.writeValueOf("Status",String.valueOf(0)));
					}

					if (iStatus >= 0)
					{
						// The total count is copied as raw text. If this token is missing, the
						// call throws and the request fails with -1000.
						outputXml.append(objXmlGen.writeValueOf("TotalNoOfRecords", stValues.nextToken()));

						if (stValues.hasMoreTokens()) {
							// Without a third token, no DataDefinitions element is written and
							// NoOfRecordsFetched is 0.
							String strTableName = stValues.nextToken();
							Statement stmt = con.createStatement();
							try {
							// Columns are read by position: 1 index, 2 name, 3 comment, 5 log
							// flag, 7 type, 8 group, 9 extra and 10 rights. Columns 4 and 6 are
							// skipped.
							ResultSet rs = stmt.executeQuery("SELECT * FROM  " + strTableName);
							iNoOfRecFetched = 0;
							int index = 0;

							outputXml.append("<DataDefinitions>\n");
							// The index check caps the output at batchSize elements. With a batch
							// of 10 and 25 rows, 10 are written.
							while (rs.next() && index < batchSize) {

								outputXml.append("<DataDefinition>\n");
								outputXml.append(objXmlGen.writeValueOf("DataDefIndex", String.valueOf(rs.getInt(1))));

								String strTempDataDefName = rs.getString(2);
								// wasNull is checked right after each getString, so a NULL column
								// becomes a null value instead of failing on trim. GroupId is
								// passed through untrimmed.
								outputXml.append(objXmlGen.writeValueOf("DataDefName", (rs.wasNull()) ? null
										: strTempDataDefName.trim()));

								String strTempComment = rs.getString(3);
								outputXml.append(objXmlGen.writeValueOf("Comment", (rs.wasNull()) ? null
										: strTempComment.trim()));	

								String strEnableLogFlag = rs.getString(5);
								outputXml.append(objXmlGen.writeValueOf("EnableLogFlag", (rs.wasNull()) ? null
										: strEnableLogFlag.trim()));
			
								String strTempType = rs.getString(7);
								outputXml.append(objXmlGen.writeValueOf("Type", (rs.wasNull()) ? null
										: strTempType.trim()));	
				
								String IGroup = rs.getString(8);
								outputXml.append(objXmlGen.writeValueOf("GroupId", IGroup));	
				
								String strExtra = rs.getString(9);
								outputXml.append(objXmlGen.writeValueOf("Extra", (rs.wasNull()) ? null
										: strExtra.trim()));	
				
								String strLoginUserRights = rs.getString(10);
								outputXml.append(objXmlGen.writeValueOf("LoginUserRights", (rs.wasNull()) ? null
										: strLoginUserRights.trim()));	
								outputXml.append("</DataDefinition>\n");
								iNoOfRecFetched++;
								index++;

							}
							outputXml.append("</DataDefinitions>\n");
							rs.close();

							// The delete runs in the same transaction as the function call, so it
							// is committed or rolled back together with it.
							stmt.execute(" DELETE FROM  " + strTableName);
							} finally {
							stmt.close();
							}
						}

						// The count is written whenever the status is zero or more, even when no
						// table was returned.
						outputXml.append(objXmlGen.writeValueOf("NoOfRecordsFetched", String.valueOf(iNoOfRecFetched)));
					}
				}

			}
			
			outputXml.append(objXmlGen.closeOutputFile("NGOGetDataDefListExt"));

			if (iStatus >= 0)
			{
				con.commit();
			}
			else
			{
				con.rollback();
			}

		}
		
		catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			mainCode = -1003;
			subError = sqle.getMessage();
		}
		catch (NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			mainCode = -1012;
		}
		catch (NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			mainCode = -1001;
		}
		catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subError = e.toString();
		} catch (Error error) {
			DatabaseTransactionServer.errorlog.debug("", error);
			mainCode = -1000;
			subError = error.toString();
		} finally {
			// Rollback runs on every path and discards any uncommitted work. The statement is
			// closed even if rollback throws, and a failure here overwrites the code with -1000.
			try {
				try {
					con.rollback();
				} finally {
					if (psmt != null) {
						psmt.close();
						psmt = null;
					}
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				mainCode = -1000;
				subError = e.toString();
			}
			// The thrown exception replaces the return, so the caller gets either the XML or a
			// coded JTSException.
			if (mainCode != 0) {
				throw new JTSException(mainCode, subError);
			}

		}
		return outputXml.toString();
	}

}
