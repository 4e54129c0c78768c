/*
 * Serves the same pick-list request through PRTPickList2, but every numeric input is required and
 * the reply is used in two ways. After a status token and a field-type token, the next token is a
 * query when DataDefIndex is positive. The method then pages that query's rows itself by StartFrom
 * and the capped batch size, counting what it returns. Otherwise the token names a table whose Val
 * column is read in full, and the counts come from the two remaining reply tokens. A negative
 * status is rolled back and reported, with -50112 mapped to an empty successful result.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOPickListExt extends NGOServerInterface
{

	public String execute(Connection con, XMLParser objInputXMLParser, XMLGenerator objOutputXMLGen)
			throws JTSException
	{

		int jtsErrCode = 0;
		String errDesc = null;
		StringBuffer outputXml = null;
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		int userDBId = 0;
		int dataDefIndex = 0;
		char objectType = '0';
		int fieldIndex = 0;
		int dbErrCode = 0;
		short startFrom = 0;
		String prefixString = "";
		short noOfRecords = 0;
		short batchSize = 0;
		String tempData = "";
		StringTokenizer st = null;
		try
		{
			con.setAutoCommit(false);
			userDBId = Integer.parseInt(objInputXMLParser.getValueOf("UserDBId"));
			// Unlike NGOPickList, an empty DataDefIndex or FieldIndex is not sent as NULL;
			// parseInt throws and the request fails with -1012.
			dataDefIndex = Integer.parseInt(objInputXMLParser.getValueOf("DataDefIndex"));
			objectType = objInputXMLParser.getValueOf("ObjectType").charAt(0);
			fieldIndex = Integer.parseInt(objInputXMLParser.getValueOf("FieldIndex"));
			prefixString = objInputXMLParser.getValueOf("PrefixString");
			startFrom = Short.parseShort(objInputXMLParser.getValueOf("StartFrom"));
			noOfRecords = Short.parseShort(objInputXMLParser.getValueOf("NoOfRecordsToFetch"));
			// never fetch more than the server batch size
			batchSize = (short) ((noOfRecords < DatabaseTransactionServer.batchSize) ? noOfRecords
					: DatabaseTransactionServer.batchSize);
			pstmt = con.prepareStatement("Select PRTPickList2(?,?,?,?,?,?,?,?)");
			pstmt.setInt(1, userDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);

			pstmt.setInt(3, dataDefIndex);

			pstmt.setString(4, String.valueOf(objectType));
			pstmt.setInt(5, fieldIndex);

			// The emptiness check is on the raw prefix; a non-empty one is translated to LIKE
			// wildcards, for example "x?*" to "x_%".
			if (!prefixString.equals(""))
				pstmt.setString(6,prefixString.replace('?', '_').replace('*', '%'));
			else
				pstmt.setNull(6,Types.CHAR);

			pstmt.setShort(7, startFrom);
			// The short batch size is widened and sent with setInt here, where NGOPickList uses
			// setShort.
			pstmt.setInt(8, batchSize);

			pstmt.execute();			
			rs = pstmt.getResultSet();
			if (rs != null)
			{
				if (rs.next())
				{
					tempData = rs.getString(1);
						st = new StringTokenizer(tempData, JTSConstant.Char255);
						dbErrCode = Integer.parseInt(st.nextToken().trim());
				}
			}
			outputXml = new StringBuffer(500);			
			outputXml.append(objOutputXMLGen.createOutputFile("NGOPickListExt"));
			if (dbErrCode < 0)
			{
				// The rollback comes before the reply is built, and the error text is looked up
				// with the connection and user, unlike the single-argument lookup in NGOPickList.
				con.rollback();
				if (dbErrCode == -50112)
				{
					outputXml.append(objOutputXMLGen.writeValueOf("Status", "0"));
					outputXml.append(objOutputXMLGen.writeValueOf("NoOfRecordsFetched", "0"));
					outputXml.append(objOutputXMLGen.writeValueOf("TotalNoOfRecords", "0"));
				}
		else
		{
			outputXml.append(objOutputXMLGen.writeValueOf("Status", String.valueOf(dbErrCode)));
			outputXml.append(objOutputXMLGen.writeValueOf("Error", JTSDBError.getMessage(dbErrCode,con,userDBId)));						
		}
			}
			else
			{
				// The commit comes before the follow-up reads, so those reads run in a new
				// transaction, which the rollback in finally then ends.
				con.commit();
				outputXml.append(objOutputXMLGen.writeValueOf("Status", "0"));
				String fieldType = st.nextToken();
				stmt = con.createStatement();
				if (dataDefIndex > 0)
				{					
					// the next token is a query; paging is done here on its rows
					rs = stmt.executeQuery(st.nextToken());
					if (rs != null)
					{
						outputXml.append("<Fields>\n");
						short TotalRowsCount = 0;
						short NoFetchedRecords = 0;
						short TotalRecords = 0;
						if (fieldType.equals("F") || fieldType.equals("f"))
						{
							while (rs.next())
							{
								// Rows are counted from 1 and those before startFrom are skipped.
								// With startFrom 3, batchSize 2 and six rows, rows 3 and 4 are
								// written, and row 5 makes TotalRecords 3, which breaks the loop.
								// The reply then has NoOfRecordsFetched 2 and TotalNoOfRecords 3.
								TotalRowsCount++;
								if (TotalRowsCount < startFrom)
									continue;

								TotalRecords++;
								if (TotalRecords > batchSize)
									break;
								NoFetchedRecords++;
								tempData = rs.getString(1);
								// The float branch passes the untrimmed text to getfloatValue and
								// writes null for SQL NULL; the other branch trims and writes an
								// empty string for SQL NULL.
								outputXml.append(objOutputXMLGen.writeValueOf("FieldValue", (rs.wasNull() ? null
										: objOutputXMLGen.getfloatValue(tempData))));
							}
						}
		else
		{
			while (rs.next())
			{
				TotalRowsCount++;
				if (TotalRowsCount < startFrom)
					continue;

				TotalRecords++;
				if (TotalRecords > batchSize)
					break;

				NoFetchedRecords++;
				tempData = rs.getString(1);
				outputXml.append(objOutputXMLGen.writeValueOf("FieldValue", rs.wasNull() ? "" : tempData.trim()));
			}
		}
						outputXml.append("</Fields>\n");
						outputXml.append(objOutputXMLGen.writeValueOf("NoOfRecordsFetched", String
								.valueOf(NoFetchedRecords)));
						outputXml.append(objOutputXMLGen.writeValueOf("TotalNoOfRecords", String
								.valueOf(TotalRecords)));
					}
					rs.close();
					stmt.close();
				}
		else
		{
			outputXml.append("<Fields>\n");			
			// In this branch no paging is done here: every Val row of the named table is written,
			// and the fetched and total counts are the next two reply tokens.
			rs = stmt.executeQuery("Select Val From " + st.nextToken());			
			if (rs != null)
			{
				if (fieldType.equals("F") || fieldType.equals("f"))
				{
					while (rs.next())
					{
						tempData = rs.getString(1);
						outputXml.append(objOutputXMLGen.writeValueOf("FieldValue", rs.wasNull() ? null
								: objOutputXMLGen.getfloatValue(tempData.trim())));
					}
				}
		else
		{
			while (rs.next())

			{
				tempData = rs.getString(1);
				outputXml.append(objOutputXMLGen.writeValueOf("FieldValue", rs.wasNull() ? "" : tempData.trim()));
			}
		}
			}
			outputXml.append("</Fields>\n");
			outputXml.append(objOutputXMLGen.writeValueOf("NoOfRecordsFetched", st.nextToken()));
			outputXml.append(objOutputXMLGen.writeValueOf("TotalNoOfRecords", st.nextToken()));
			stmt.close();
		}
			}
			outputXml.append(objOutputXMLGen.closeOutputFile("NGOPickListExt"));
			pstmt.close();
			pstmt = null;
		}
		catch (SQLException SQLEx)
		{
			DatabaseTransactionServer.errorlog.debug("", SQLEx);
			jtsErrCode = -1003;
			// With vendor code 0, only SQL state 08S01 gets a description, built from JTSSQLError;
			// other code-0 states leave errDesc null.
			if (SQLEx.getErrorCode() == 0)
			{
				if (SQLEx.getSQLState().equalsIgnoreCase("08S01"))
					errDesc = (new JTSSQLError(SQLEx.getSQLState())).getMessage() + "(SQL State : "
						+ SQLEx.getSQLState() + ")";
			}
    	else
    		errDesc = SQLEx.getMessage();
		}
		catch (NumberFormatException NumEx)
		{
			DatabaseTransactionServer.errorlog.debug("", NumEx);
			jtsErrCode = -1012;
			errDesc = NumEx.toString();
		}
		catch (NullPointerException NullEx)
		{
			DatabaseTransactionServer.errorlog.debug("", NullEx);
			jtsErrCode = -1001;
			errDesc = NullEx.toString();
		}
		catch (Exception Ex)
		{
			DatabaseTransactionServer.errorlog.debug("", Ex);
			jtsErrCode = -1000;
			errDesc = Ex.toString();
		}
		catch (Error Ex)
		{
			// Unlike the other handlers, an Error is not written to the error log.
			jtsErrCode = -1000;
			errDesc = Ex.toString();
		}
		finally
		{
			try
			{
				// Failures while rolling back or closing are ignored here, so they never change
				// the code thrown below.
				con.rollback();
				if (pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (Exception e)
			{
			}
			if (jtsErrCode != 0)
				throw new JTSException(jtsErrCode, errDesc);
		}
		return outputXml.toString();
	}
}
