/*
 * Reads audit-trail entries for a request. execute copies filter values from the XML request into
 * the sixteen positional parameters of the PRTFetchLog database function. It takes the cursor name
 * that function returns, fetches every row of that cursor, and writes a Status, an AuditTrails
 * list and record counts into the XML response. Auto-commit is switched off first so the cursor
 * can be read on the same connection within the same transaction, and the finally block rolls that
 * transaction back on every path. Failures reach the caller as a JTSException carrying a numeric
 * code instead of a response.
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

public class NGOFetchLog extends NGOServerInterface
{

	/**
	 * Returns the XML built in outputXML. The return after the finally block is reached only when
	 * errorCode stayed 0, so a caller gets either a complete document or an exception.
	 */
	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGenerator) throws JTSException
	{
		PreparedStatement callAPI = null;
		ResultSet resultSet = null;
		Statement fetchStmt = null;
		StringTokenizer dataTokenizer;
		StringBuffer outputXML = null;
		String paramGroupUserIndex = null;
		String paramActionLogId = null;
		String paramObjectIndex = null;
		String paramUserDBId = null;
		String paramDateFrom = null;
		String paramDateTo = null;
		String paramPreviousAction = null;
		String paramSortOrder = null;
		String userName = null;
		String outputResponse = null;
		boolean moreRecords = true;
		String logName = null;
		long totalRecords = 0;
		long fetchedRecords = 0;
		long noOfRecordsToFetch = 0;
		char groupUserFlag = 0;
		char paramObjectType = 0;
		int paramPreviousActionIndex = 0;
		// -2 means no folder filter. It is below the -1 threshold tested later, so it is sent as
		// SQL NULL.
		int paramFolderIndex = -2;
		char paramIncludeSubFolders = 0;
		char paramTotalCountFlag = 'N';
		// Starts at -1, so if the function returns no row, the check after the response is closed
		// still rolls back.
		int retCode = -1;
		int errorCode = 0;
		// Next 1-based parameter position. Each bind increments it, so the binds below must stay
		// in the same order as the sixteen placeholders of PRTFetchLog.
		int option = 1;

		try
		{
			con.setAutoCommit(false);

			callAPI = con.prepareStatement("Select PRTFetchLog(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			paramUserDBId = sXMLParser.getValueOf("UserDBId");
			// A missing or non-numeric UserDBId makes parseInt throw NumberFormatException, which
			// is reported as -1012.
			callAPI.setInt(option++, Integer.parseInt(paramUserDBId));

			//ServerIP Address.
			callAPI.setString(option++, DatabaseTransactionServer.hostName);

			//GroupUserIndex.
			paramGroupUserIndex =  null;
			// Repeated GroupUserIndex tags are joined with commas and wrapped in parentheses, so
			// indexes 5, 7 and 9 are sent as "(5,7,9)". With no tags the parameter is SQL NULL.
			int count  = sXMLParser.getNoOfFields("GroupUserIndex");
			if(count>0){
				StringBuffer values = new StringBuffer();
				values.append(sXMLParser.getFirstValueOf("GroupUserIndex"));
				for(int i=1;i<count;i++){
					values.append(",");
					values.append(sXMLParser.getNextValueOf("GroupUserIndex"));
				}
				paramGroupUserIndex = values.toString();
			}else{
				paramGroupUserIndex = "";
			}
			paramGroupUserIndex = paramGroupUserIndex.equals("") ? "" : ("(" + paramGroupUserIndex + ")");
			if (paramGroupUserIndex.equals(""))
			{
				callAPI.setNull(option++, Types.CHAR);
			} else
			{
				callAPI.setString(option++, paramGroupUserIndex);
			}

			//GroupUserFlag.
			String value = sXMLParser.getValueOf("GroupUserFlag");
			// Only the first character is sent. An empty value maps to char 0, which is bound as
			// NULL.
			groupUserFlag = value.equals("") ? 0 : value.charAt(0);
			if (groupUserFlag == 0)
			{
				callAPI.setNull(option++, Types.CHAR);
			} else
			{
				callAPI.setString(option++, String.valueOf(groupUserFlag));
			}

			// ActionLogId.
			paramActionLogId =  null;
			// Joined and wrapped the same way as GroupUserIndex; ObjectIndex below follows the
			// same pattern.
			count  = sXMLParser.getNoOfFields("ActionLogId");
			if(count>0){
				StringBuffer values = new StringBuffer();
				values.append(sXMLParser.getFirstValueOf("ActionLogId"));
				for(int i=1;i<count;i++){
					values.append(",");
					values.append(sXMLParser.getNextValueOf("ActionLogId"));
				}
				paramActionLogId = values.toString();
			}else{
				paramActionLogId = "";
			}
			paramActionLogId = paramActionLogId.equals("") ? "" : ("(" + paramActionLogId + ")");
			if (paramActionLogId.equals(""))
			{
				callAPI.setNull(option++, Types.CHAR);
			} else
			{
				callAPI.setString(option++, paramActionLogId);
			}

			//ObjectIndex.
			paramObjectIndex =  null;
			count  = sXMLParser.getNoOfFields("ObjectIndex");
			if(count>0){
				StringBuffer values = new StringBuffer();
				values.append(sXMLParser.getFirstValueOf("ObjectIndex"));
				for(int i=1;i<count;i++){
					values.append(",");
					values.append(sXMLParser.getNextValueOf("ObjectIndex"));
				}
				paramObjectIndex = values.toString();
			}else{
				paramObjectIndex = "";
			}
			paramObjectIndex = paramObjectIndex.equals("") ? "" : ("(" + paramObjectIndex + ")");
			if (paramObjectIndex.equals(""))
			{
				callAPI.setNull(option++, Types.CHAR);
			} else
			{
				callAPI.setString(option++, paramObjectIndex);
			}

			//ObjectType.
			value = sXMLParser.getValueOf("ObjectType");
			paramObjectType = value.equals("") ? 0 : value.charAt(0);
			if (paramObjectType == 0)
			{
				callAPI.setNull(option++, Types.CHAR);
			} else
			{
				callAPI.setString(option++, String.valueOf(paramObjectType));
			}

			//FolderIndex.
			value = sXMLParser.getValueOf("FolderIndex");
			paramFolderIndex = value.equals("") ? -2 : Integer.parseInt(value);
			// Values of -1 and above are passed through. Anything lower, including the -2 used for
			// an absent value, becomes NULL.
			if (paramFolderIndex < -1) {
				callAPI.setNull(option++, Types.INTEGER);
			} else {
				callAPI.setInt(option++, paramFolderIndex);
			}

			//IncludeSubFolders.
			value = sXMLParser.getValueOf("IncludeSubFolders");
			paramIncludeSubFolders = value.equals("") ? 0 : value.charAt(0);
			if (paramIncludeSubFolders == 0) {
				callAPI.setNull(option++, Types.CHAR);
			} else {
				callAPI.setString(option++, String.valueOf(paramIncludeSubFolders));
			}

			//DateFrom.
			paramDateFrom = sXMLParser.getValueOf("DateFrom");
			if (paramDateFrom.equals("")){
				callAPI.setNull(option++, Types.CHAR);
			}else {
				callAPI.setString(option++, paramDateFrom);
			}

			//DateTo.
			paramDateTo = sXMLParser.getValueOf("DateTo");
			if (paramDateTo.equals("")){
				callAPI.setNull(option++, Types.CHAR);
			} else {
				callAPI.setString(option++, paramDateTo);
			}

			//PreviousActionIndex.
			value = sXMLParser.getValueOf("PreviousActionIndex");
			// Unlike most filters this is never NULL: an absent value is sent as 0.
			paramPreviousActionIndex = value.equals("") ? 0 : Integer.parseInt(value);
			callAPI.setInt(option++, paramPreviousActionIndex);

			//PreviousAction.
			paramPreviousAction = sXMLParser.getValueOf("PreviousAction");
			if (paramPreviousAction.equals(""))
			{
				callAPI.setNull(option++, Types.CHAR);
			} else
			{
				callAPI.setString(option++, paramPreviousAction);
			}

			//NoOfRecordsToFetch.
			value = sXMLParser.getValueOf("NoOfRecordsToFetch");
			noOfRecordsToFetch = value.equals("") ? 0 : Long.parseLong(value);
			// Zero or negative counts are sent as NULL. The same value also bounds the read loop
			// below.
			if (noOfRecordsToFetch > 0) {
				callAPI.setLong(option++, noOfRecordsToFetch);
			} else {
				callAPI.setNull(option++, Types.INTEGER);
			}

			//TotalCountFlag.
			value = sXMLParser.getValueOf("TotalCountFlag");
			// Always sent, and absent means 'N'. 'N' later makes the response compute
			// TotalNoOfRecords locally instead of using the count returned by the function.
			paramTotalCountFlag = value.equals("") ? 'N' : value.charAt(0);
			callAPI.setString(option++, String.valueOf(paramTotalCountFlag));

			//SortOrder.
			paramSortOrder = sXMLParser.getValueOf("SortOrder");
			if (paramSortOrder.equals(""))
			{
				callAPI.setNull(option++, Types.CHAR);
			} else
			{
				callAPI.setString(option++, paramSortOrder);
			}

			callAPI.execute();

			logName = new String("NGOFetchLog");
			outputXML = new StringBuffer();
			outputXML.append(sXMLGenerator.createOutputFile(logName));

			resultSet = callAPI.getResultSet();
			if (resultSet != null && resultSet.next())
			{
				// The function's result is the name of a cursor. FETCH ALL on the same connection,
				// inside the still-open transaction, reads its rows.
				String cursorName = resultSet.getString(1);

				fetchStmt = con.createStatement();
				resultSet = fetchStmt.executeQuery("Fetch All In \"" + cursorName + "\"");

				if (resultSet != null && resultSet.next())
				{
					// The first row does double duty: column 1 holds a status and a total count
					// separated by JTSConstant.Char255, while columns 2 to 11 hold the first audit
					// entry read by the loop below.
					String data = resultSet.getString(1);

					if (!data.equals(""))
					{
						dataTokenizer = new StringTokenizer(data, JTSConstant.Char255);

						if (dataTokenizer.hasMoreTokens())
						{
							// A negative status adds an Error text from JTSDBError and skips the
							// entries. The connection is rolled back after the response is closed.
							retCode = Integer.parseInt(dataTokenizer.nextToken().trim());
							outputXML.append(sXMLGenerator.writeValueOf("Status", String.valueOf(retCode)));
							if(retCode<0)
								outputXML.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(retCode)));

							if (retCode >= 0)
							{
								// The second token is the count reported by the function. It is
								// kept only when TotalCountFlag is not 'N'.
								totalRecords = Long.parseLong(dataTokenizer.nextToken().trim());

								outputXML.append("<AuditTrails>\n");
								// The cursor already sits on its first row, so each pass writes
								// the current row and then advances. The loop stops when rows run
								// out or when noOfRecordsToFetch entries have been written.
								while (moreRecords && fetchedRecords < noOfRecordsToFetch)
								{
									fetchedRecords++;

									outputXML.append("<AuditLog>\n");

									outputXML.append(sXMLGenerator.writeValueOf("ActionId", String.valueOf(resultSet.getInt(2))));
									outputXML.append(sXMLGenerator.writeValueOf("ActionLogId", String.valueOf(resultSet.getInt(3))));
									outputXML.append(sXMLGenerator.writeValueOf("ObjectIndex", String.valueOf(resultSet.getInt(4))));

									value = resultSet.getString(5);
									// A NULL ObjectType is written as "0"; otherwise only its
									// first character is written.
									outputXML.append(sXMLGenerator.writeValueOf("ObjectType", resultSet.wasNull() ? "0" : String.valueOf(value.charAt(0))));
									value = resultSet.getString(6);
									// The remaining text columns are trimmed, and a NULL column
									// passes null to writeValueOf.
									outputXML.append(sXMLGenerator.writeValueOf("ObjectName", resultSet.wasNull() ? null : value.trim()));
									outputXML.append(sXMLGenerator.writeValueOf("UserIndex", String.valueOf(resultSet.getInt(7))));
									userName = resultSet.getString(8);
									outputXML.append(sXMLGenerator.writeValueOf("UserName", resultSet.wasNull() ? null : userName.trim()));
									value = resultSet.getString(9);
									outputXML.append(sXMLGenerator.writeValueOf("OldValue", resultSet.wasNull() ? null : value.trim()));
									value = resultSet.getString(10);
									outputXML.append(sXMLGenerator.writeValueOf("NewValue", resultSet.wasNull() ? null : value.trim()));
									value = resultSet.getString(11);
									outputXML.append(sXMLGenerator.writeValueOf("ActionDateTime", resultSet.wasNull() ? null : value.trim()));

									outputXML.append("</AuditLog>\n");

									moreRecords = resultSet.next();
								}
								outputXML.append("</AuditTrails>\n");

								resultSet.close();
								outputXML.append(sXMLGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(fetchedRecords)));

								// Without a real count the total is estimated. If 10 entries were
								// written and another row remained, TotalNoOfRecords is 11,
								// showing that more exist; otherwise it equals the number of
								// entries written.
								if (paramTotalCountFlag == 'N')
								{
									if (moreRecords)
									{
										totalRecords = fetchedRecords + 1;
									} else
									{
										totalRecords = fetchedRecords;
									}
								}
								outputXML.append(sXMLGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(totalRecords)));
							}
						}
					}
				} else
				{
					// A cursor with no rows is reported as success with zero counts.
					outputXML.append(sXMLGenerator.writeValueOf("Status", "0"));
					outputXML.append(sXMLGenerator.writeValueOf("NoOfRecordsFetched", "0"));
					outputXML.append(sXMLGenerator.writeValueOf("TotalNoOfRecords", "0"));
					con.rollback();
				}
			}

			outputXML.append(sXMLGenerator.closeOutputFile("NGOFetchLog"));

			if(retCode<0)
				con.rollback();
		} catch (SQLException sqlExp)
		{
			DatabaseTransactionServer.errorlog.debug("", sqlExp);
			// Each failure type maps to its own code. Only SQL failures and general failures carry
			// a message.
			errorCode = -1003;
			outputResponse = sqlExp.getMessage();
		} catch (NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errorCode = -1012;
		} catch (NullPointerException nullExp)
		{
			DatabaseTransactionServer.errorlog.debug("", nullExp);
			errorCode = -1001;
		} catch (Exception exp)
		{
			DatabaseTransactionServer.errorlog.debug("", exp);
			errorCode = -1000;
			outputResponse = exp.toString();
		} catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			outputResponse = e.toString();
		} finally
		{
			try
			{
				// Rolls back unconditionally, ending the transaction that kept the cursor open. A
				// failure here or in the closes also turns a good result into a -1000 error.
				con.rollback();
				if (fetchStmt != null)
				{
					fetchStmt.close();
				}
				if (callAPI != null)
				{
					callAPI.close();
				}
			} catch (Exception exp)
			{
				DatabaseTransactionServer.errorlog.debug("", exp);
				errorCode = -1000;
				outputResponse = exp.toString();
			}
			if (errorCode != 0) {
				// Throwing from finally replaces the normal return, so outputXML is never returned
				// after a failure.
				throw new JTSException(errorCode, outputResponse);
			}
		}
		return outputXML.toString();
	}
}
