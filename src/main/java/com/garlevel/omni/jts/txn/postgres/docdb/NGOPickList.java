/*
 * Runs one pick-list request. It reads filter and paging values from the input XML, calls the
 * PRTPickList database function, and turns the single delimited string it returns into an XML
 * reply. On success the reply names a table: its rows are read and written as FieldValue elements,
 * as float text when the field-type token is F, and the table's rows are then deleted through a
 * second Statement. A negative status rolls the work back and writes either an empty result (for
 * -50112) or the status and its message. A thrown failure is mapped to a JTSException code in the
 * finally block, after the connection is rolled back and both statements are closed.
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

public class NGOPickList extends NGOServerInterface
{

	public String execute(Connection con, XMLParser objInputXMLParser, XMLGenerator objOutputXMLGen) throws JTSException
	{
		PreparedStatement pst = null;
		Statement stmt = null;
		int jtsErrCode = 0;
		// Starts at -1 so that if the function returns no row or an empty string, the reply holds
		// only its header and footer and the transaction is rolled back.
		int dbErrCode = -1;
		String errDesc = null;
		StringBuffer outputXml = null;
		int userDBId = 0;
		short noOfRecords = 0;
		int batchSize = 0;
		try
		{
			// With autocommit off, the function call, the read of the returned table and the
			// delete of its rows commit or roll back together.
			con.setAutoCommit(false);
			pst = con.prepareStatement("Select PRTPickList(?,?,?,?,?,?,?,?)");

			userDBId = Integer.parseInt(objInputXMLParser.getValueOf("UserDBId"));
			pst.setInt(1, userDBId);
			pst.setString(2, DatabaseTransactionServer.hostName);
			// An empty DataDefIndex or FieldIndex is sent as SQL NULL; a non-numeric value throws
			// NumberFormatException and is reported as -1012.
			if (!objInputXMLParser.getValueOf("DataDefIndex").equals(""))
				pst.setInt(3, Integer.parseInt(objInputXMLParser.getValueOf("DataDefIndex")));
		else
			pst.setNull(3, Types.INTEGER);
			// Only the first character of ObjectType is sent; an empty value makes charAt throw,
			// which falls to the generic -1000 handler.
			pst.setString(4, String.valueOf(objInputXMLParser.getValueOf("ObjectType").charAt(0)));
			if (!objInputXMLParser.getValueOf("FieldIndex").equals(""))
				pst.setInt(5, Integer.parseInt(objInputXMLParser.getValueOf("FieldIndex")));
		else
			pst.setNull(5, Types.INTEGER);
			// Wildcards become SQL LIKE syntax, '?' to '_' and '*' to '%', so "ab*?" is sent as
			// "ab%_"; an empty prefix is sent as NULL.
			String ss = objInputXMLParser.getValueOf("PrefixString").replace('?', '_');
			if (ss.equals(""))
				pst.setNull(6, Types.CHAR);
		else
			pst.setString(6, ss.replace('*', '%'));
			
			pst.setShort(7, Short.parseShort(objInputXMLParser.getValueOf("StartFrom")));
			noOfRecords = Short.parseShort(objInputXMLParser.getValueOf("NoOfRecordsToFetch"));
			// never fetch more than the server batch size
			batchSize = ((noOfRecords < DatabaseTransactionServer.batchSize) ? noOfRecords
					: DatabaseTransactionServer.batchSize);

			// With 500 requested and a server batch size of 100, the eighth parameter is 100.
			pst.setShort(8, (new Integer(batchSize)).shortValue());
			pst.execute();

			ResultSet rs = null;
			String s = "";

			java.lang.String funcName = new java.lang.String("NGOPickList");

			outputXml = new StringBuffer();
			outputXml.append(objOutputXMLGen.createOutputFile(funcName));
			StringTokenizer st = null;
			dbErrCode = -1;
			// The function returns one string in the first column of the first row, with its
			// fields separated by JTSConstant.Char255.
			rs = pst.getResultSet();
			if (rs != null)
			{
				if (rs.next())
				{
					s = rs.getString(1);
					if (!s.equals("") )
					{
						// status, fetched count, total count, field type and the temporary table name
						st = new StringTokenizer(s, JTSConstant.Char255);
						dbErrCode = Integer.parseInt(st.nextToken().trim());
						if (dbErrCode < 0)
						{
							// -50112 is reported as a successful empty result, with zero fetched
							// and zero total, yet the status is still negative, so the transaction
							// is rolled back below.
							if (dbErrCode == -50112)
							{
								outputXml.append(objOutputXMLGen.writeValueOf("Status", "0"));
								outputXml.append(objOutputXMLGen.writeValueOf("NoOfRecordsFetched", "0"));
								outputXml.append(objOutputXMLGen.writeValueOf("TotalNoOfRecords", "0"));
							}
		else
		{
			outputXml.append(objOutputXMLGen.writeValueOf("Status", String.valueOf(dbErrCode)));
			outputXml.append(objOutputXMLGen.writeValueOf("Error", JTSDBError.getMessage(dbErrCode)));
		}
						}
		else
		{
			outputXml.append(objOutputXMLGen.writeValueOf("Status", "0"));
			stmt = con.createStatement();

			outputXml.append(objOutputXMLGen.writeValueOf("NoOfRecordsFetched", st.nextToken().trim()));
			outputXml.append(objOutputXMLGen.writeValueOf("TotalNoOfRecords", st.nextToken().trim()));
			// The fourth token is the field type and the fifth names the table holding the values,
			// read from column 2.
			String str1 = st.nextToken();
			String tableName = st.nextToken();
			if (!tableName.equals(""))
			{
				rs = stmt.executeQuery(" SELECT * FROM  " + tableName);
				if (rs != null)
				{
					outputXml.append("<Values>\n");
					if (str1.equals("F") || str1.equals("f"))
					{
						while (rs.next())
						{
							String tempData = rs.getString(2);
							outputXml.append(objOutputXMLGen.writeValueOf("FieldValue", (rs.wasNull() ? null
								: objOutputXMLGen.getfloatValue(tempData.trim()).trim())));
						}
					}
					else
					{
						while (rs.next())

							{
							String tempData = rs.getString(2);
							// In this branch a SQL NULL reaches String.valueOf(Object) and is
							// written as the text "null".
							outputXml.append(objOutputXMLGen.writeValueOf("FieldValue", String
	                                        .valueOf(rs.wasNull() ? null : tempData.trim())));
							}
					}
					outputXml.append("</Values>\n");
				}
				rs.close();

				// The delete runs in the same transaction as the function call, so it takes effect
				// only if the commit below runs.
				stmt.execute(" Delete from " + tableName);
				stmt.close();

			}
		}
					}
				}
			}

			outputXml.append(objOutputXMLGen.closeOutputFile("NGOPickList"));
			if (dbErrCode < 0)
			{
				con.rollback();
			}
		else
		{
			con.commit();
		}
		}

		catch (SQLException SQLEx)
		{
			DatabaseTransactionServer.errorlog.debug("", SQLEx);
			jtsErrCode = -1003;
			errDesc = SQLEx.getMessage();
		}

		catch (NumberFormatException NumEx)
		{
			DatabaseTransactionServer.errorlog.debug("", NumEx);
			jtsErrCode = -1012;
		}
		catch (NullPointerException NullEx)
		{
			DatabaseTransactionServer.errorlog.debug("", NullEx);
			jtsErrCode = -1001;
		}
		catch (Exception Ex)
		{
			DatabaseTransactionServer.errorlog.debug("", Ex);
			jtsErrCode = -1000;
			errDesc = Ex.toString();
		}
		catch (Error Ex)
		{
			DatabaseTransactionServer.errorlog.debug("", Ex);
			jtsErrCode = -1000;
			errDesc = Ex.toString();
		}
		finally
		{
			try
			{
				// The rollback runs on every path; after the commit above there is nothing left to
				// undo, and after a failure it discards the function's changes.
				con.rollback();
				if (pst != null)
					pst.close();
				if (stmt != null)
					stmt.close();
			}
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				jtsErrCode = -1000;
				errDesc = e.toString();
			}

			// A code set by a failed close (-1000) replaces any earlier code, and errDesc stays
			// null for number and null-pointer failures.
			if (jtsErrCode != 0)
				throw new JTSException(jtsErrCode, errDesc);
		}

		return outputXml.toString();
	}
}
