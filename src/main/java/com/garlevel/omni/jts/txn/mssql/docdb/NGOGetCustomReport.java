/*
 * Builds a custom report by calling PRTGetCustomReport with eleven parameters taken from the
 * request. These are the user id and host, six optional filters sent as SQL NULL when empty, two
 * delimited strings flattened from the DataDefinitions and DataDefCriterion blocks, and a
 * distribution code that defaults to T. The first result set supplies a status. When that status
 * is not negative, the next result set is read, and its columns, whose layout depends on
 * ReportType and ReportDistribution, are written as one CustomReport block. Failures become
 * numeric codes and are rethrown as JTSException from finally.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOGetCustomReport extends NGOServerInterface {

	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
		StringBuffer outXML = null;
		CallableStatement cs1 = null;
		int errorCode = 0;
		String errorMsg = null;
		String defXML = null;
		ResultSet rs = null;
		int  status = 0;

		
		try {

			String cabinetName = parser.getValueOf("CabinetName");
			cs1 = con.prepareCall("exec PRTGetCustomReport ?,?,?,?,?,?,?,?,?,?,?");
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			cs1.setInt(1, userDBId);
			cs1.setString(2, DatabaseTransactionServer.hostName);

			String reportType = parser.getValueOf("ReportType");

			// An empty filter value is bound as SQL NULL, typed CHAR or VARCHAR per parameter, so
			// the procedure never receives an empty string for it.
			if (!reportType.equals(""))
				cs1.setString(3, reportType);
			else
				cs1.setNull(3, java.sql.Types.CHAR);

			String lookInFolder = parser.getValueOf("LookInFolder");

			if (!lookInFolder.equals(""))
				cs1.setString(4, lookInFolder);
			else
				cs1.setNull(4, java.sql.Types.VARCHAR);

			String includeSubFolder = parser.getValueOf("IncludeSubFolder");

			if (!includeSubFolder.equals(""))
				cs1.setString(5, includeSubFolder);
			else
				cs1.setNull(5, java.sql.Types.CHAR);
			 
			String objectType = parser.getValueOf("ObjectType");

			if (!objectType.equals(""))
				cs1.setString(6, objectType);
			else
				cs1.setNull(6, java.sql.Types.CHAR);
 
			String dateFrom = parser.getValueOf("DateFrom");

			if (!dateFrom.equals(""))
				cs1.setString(7, dateFrom);
			else
				cs1.setNull(7, java.sql.Types.VARCHAR);

			String dateTo = parser.getValueOf("DateTo");

			if (!dateTo.equals(""))
				cs1.setString(8, dateTo);
			else
				cs1.setNull(8, java.sql.Types.VARCHAR);

			// DataDefinitions carries its own XML fragment, parsed separately so that
			// getFirstValueOf and getNextValueOf walk only its DataDefIndex entries.
			XMLParser parser1 = new XMLParser(parser.getValueOf("DataDefinitions"));
			int count = parser1.getNoOfFields("DataDefIndex");
			String dataDefXML;

			if (count > 0)
			{
				StringBuffer mdSB = new StringBuffer();
				// Each index is followed by Char255, the last one included; indices 4 and 7 give 4
				// Char255 7 Char255.
				mdSB.append(parser1.getFirstValueOf("DataDefIndex"));
				mdSB.append(JTSConstant.Char255);
				 
				for (int i = 1; i < count; i++)
				{
					mdSB.append(parser1.getNextValueOf("DataDefIndex"));
					mdSB.append(JTSConstant.Char255);
					 
				}

				dataDefXML = mdSB.toString();
			}
			else
				dataDefXML = "";

			if (!dataDefXML.equals(""))
				cs1.setCharacterStream(9, new StringReader(dataDefXML), dataDefXML.length());
			else
				cs1.setNull(9, java.sql.Types.VARCHAR);

			int start = 0;
			int end = 0;
			int numFields = 0;

			// The search for DataDefCriteria entries is confined to the span returned for
			// DataDefCriterion, and numFields is the count found inside it.
			start = parser.getStartIndex("DataDefCriterion", start, end);
			end = parser.getEndIndex("DataDefCriterion", start, end);
			numFields = parser.getNoOfFields("DataDefCriteria", start, end);

			if (numFields > 0)
			{
				StringBuffer mdSB = new StringBuffer(500);

				// fields separated by Char255, each criterion terminated by Char252
				while (numFields > 0)
				{
					// Each pass searches from start, which is then moved to the end of the entry
					// just read, so the next pass finds the following entry. For criteria (1, 10,
					// abc) and (1, 11, x) the result is 1 Char255 10 Char255 abc Char252 1 Char255
					// 11 Char255 x Char252.
					int i = parser.getStartIndex("DataDefCriteria", start, end);
					int j = parser.getEndIndex("DataDefCriteria", i, end);

					String dataDefIndex = parser.getValueOf("DataDefIndex", i, j);
					String indexId = parser.getValueOf("IndexId", i, j);
					String indexValue = parser.getValueOf("IndexValue", i, j);

					mdSB.append(dataDefIndex);
					mdSB.append(JTSConstant.Char255);
					mdSB.append(indexId);
					mdSB.append(JTSConstant.Char255);
					mdSB.append(indexValue);
					mdSB.append(JTSConstant.Char252);

					start = j;
					numFields--;
				}

				defXML = mdSB.toString();
			}
			else
				defXML = "";

			if (!defXML.equals(""))
				cs1.setCharacterStream(10, new StringReader(defXML), defXML.length());
			else
				cs1.setNull(10, java.sql.Types.VARCHAR);

			String reportDistribution = parser.getValueOf("ReportDistribution");

			// A missing distribution is treated as T, which takes the same branches below as D.
			if (reportDistribution.equals(""))
				reportDistribution = "T";
			
			
			// D (Daily), W (Weekly), M (Monthly), Y (Yearly), T (Total)
			cs1.setString(11, String.valueOf(reportDistribution));

			cs1.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			
			cs1.execute();

			// Only the first row of the first result set is read, as the status; no row gives 0,
			// and with no result set at all status keeps its initial 0.
			rs = cs1.getResultSet();
			if (rs != null)
			{ 
				if (rs.next())
					status = rs.getInt(1);
				else
					status = 0;

				rs.close();	
			
			} 
			
			
			
			outXML = new StringBuffer(500);
			outXML.append(generator.createOutputFile("NGOGetCustomReport"));

			// No Status element is written by this transaction; a negative status shows only as an
			// Error element.
			if (status < 0)
			{
				outXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));

			} // end if statement for status < 0
			else
			{
				// Report type and distribution are compared ignoring case. An unknown report type,
				// or a DDFNS or DDFCR request with a distribution other than D, T, W, M or Y,
				// produces no CustomReport block between the opening and closing elements.
				if (reportType.equalsIgnoreCase("DDFNS"))
				{
					if (reportDistribution.equalsIgnoreCase("D") || reportDistribution.equalsIgnoreCase("T"))
					{
						// The report rows come from the next result set; if the procedure returns
						// no further result set, nothing is added.
						if (cs1.getMoreResults())
						{
							rs = cs1.getResultSet();
														
							outXML.append("<CustomReport>\n");
							// D and T rows carry CreatedDateTime, DataDefIndex and Count, while W,
							// M and Y rows start instead with a DateFrom and DateTo pair.
							while (rs.next())
							{

								String value = rs.getString(1);
								// wasNull refers to the column fetched just before it, so it must
								// stay directly after its getString; a SQL NULL is written as null
								// and never trimmed.
								outXML.append(generator.writeValueOf("CreatedDateTime",rs.wasNull() ? null : value.trim()));

								value = rs.getString(2);
								outXML.append(generator.writeValueOf("DataDefIndex",rs.wasNull() ? null : value.trim()));

								value = rs.getString(3);
								outXML.append(generator.writeValueOf("Count", rs.wasNull() ? null : value.trim()));

								outXML.append("\n");
							}

							outXML.append("</CustomReport>\n");
							rs.close();

						} // end if statement for getMoreResults
					} // end if statement for Report Distributed Daily or Total
					else if (reportDistribution.equalsIgnoreCase("W") || reportDistribution.equalsIgnoreCase("M") || reportDistribution.equalsIgnoreCase("Y"))
					{
						if (cs1.getMoreResults())
						{

							rs = cs1.getResultSet();
							outXML.append("<CustomReport>\n");

							while (rs.next())
							{

								String value = rs.getString(1);
								outXML.append(generator.writeValueOf("DateFrom", rs.wasNull() ? null : value.trim()));

								value = rs.getString(2);
								outXML.append(generator.writeValueOf("DateTo", rs.wasNull() ? null : value.trim()));

								value = rs.getString(3);
								outXML.append(generator.writeValueOf("DataDefIndex", rs.wasNull() ? null : value.trim()));

								value = rs.getString(4);
								outXML.append(generator.writeValueOf("Count",rs.wasNull() ? null : value.trim()));

								outXML.append("\n");
							}

							outXML.append("</CustomReport>\n");
							rs.close();

						} // end if statement for getMoreResults
					} // end if condition for Weekly Monthly and Yearly
				}
				else if (reportType.equalsIgnoreCase("DDFCR"))
				{
					if (reportDistribution.equalsIgnoreCase("D") || reportDistribution.equalsIgnoreCase("T"))
					{

						if (cs1.getMoreResults())
						{
							rs = cs1.getResultSet();
							outXML.append("<CustomReport>\n");

							while (rs.next())
							{
								String value = rs.getString(1);
								// DDFCR rows add IndexId and IndexValue after DataDefIndex, so
								// Count moves two columns later than in the DDFNS layout: column 5
								// here instead of 3.
								outXML.append(generator.writeValueOf("CreatedDateTime",rs.wasNull() ? null : value.trim()));

								value = rs.getString(2);
								outXML.append(generator.writeValueOf("DataDefIndex",rs.wasNull() ? null : value.trim()));

								value = rs.getString(3);
								outXML.append(generator.writeValueOf("IndexId", rs.wasNull() ? null : value.trim()));
 
								value = rs.getString(4);
								outXML.append(generator.writeValueOf("IndexValue", rs.wasNull() ? null : value.trim()));

								value = rs.getString(5);
								outXML.append(generator.writeValueOf("Count",rs.wasNull() ? null : value.trim()));

								outXML.append("\n");
							}

							outXML.append("</CustomReport>\n");
							rs.close();

						} // end if statement for getMoreResults
					} // end if statement for Report Distributed Daily or Total
					else if (reportDistribution.equalsIgnoreCase("W") || reportDistribution.equalsIgnoreCase("M") || reportDistribution.equalsIgnoreCase("Y"))
					{
						if (cs1.getMoreResults())
						{
							rs = cs1.getResultSet();
							outXML.append("<CustomReport>\n");
							while (rs.next())
							{

								String value = rs.getString(1);
								outXML.append(generator.writeValueOf("DateFrom",rs.wasNull() ? null : value.trim()));

								value = rs.getString(2);
								outXML.append(generator.writeValueOf("DateTo", rs.wasNull() ? null : value.trim()));

								value = rs.getString(3);
								outXML.append(generator.writeValueOf("DataDefIndex", rs.wasNull() ? null : value.trim()));
 
								value = rs.getString(4);
								outXML.append(generator.writeValueOf("IndexId", rs.wasNull() ? null : value.trim()));

								value = rs.getString(5);
								outXML.append(generator.writeValueOf("IndexValue", rs.wasNull() ? null :  value.trim()));
  
								value = rs.getString(6);
								outXML.append(generator.writeValueOf("Count",  rs.wasNull() ? null : value.trim()));

								outXML.append("\n");
							}

							outXML.append("</CustomReport>\n");
							rs.close();

						} // end if statement for getMoreResults
					} // end if condition for Weekly Monthly and Yearly
				}
				else if (reportType.equalsIgnoreCase("NODDF"))
				{
					// NODDF ignores the distribution code and reads a single Count column per row.
					if (cs1.getMoreResults())
					{
						rs = cs1.getResultSet();
						outXML.append("<CustomReport>\n");
						while (rs.next())
						{

							String value = rs.getString(1);
							outXML.append(generator.writeValueOf("Count", rs.wasNull() ? null :  value.trim()));

							outXML.append("\n");
						}

						outXML.append("</CustomReport>\n");
						rs.close();

					} // end if statement for getMoreResults
				}
 
			} // end else statement for status >= 0

			outXML.append(generator.closeOutputFile("NGOGetCustomReport"));
			// On success the message is cleared and the objects closed here; the repeated closes
			// in finally then have no further effect.
			errorMsg = null;
			if (rs != null)
				rs.close();
			if (cs1 != null)
				cs1.close();
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1003;

			// With a vendor code of 0, the message is built from the SQLState through JTSSQLError
			// instead of the driver text.
			if (e.getErrorCode() == 0)
				errorMsg = (new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			else
				errorMsg = e.getMessage();
		}
		catch (NumberFormatException e2)
		{
			DatabaseTransactionServer.errorlog.debug("", e2);
			// A non-numeric UserDBId ends here with code -1012 and no message, because this
			// handler comes before the generic Exception one.
			errorCode = -1012;
		}
		catch (NullPointerException e3)
		{
			DatabaseTransactionServer.errorlog.debug("", e3);
			errorCode = -1001;
		}
		catch (Exception e4)
		{
			DatabaseTransactionServer.errorlog.debug("", e4);
			errorCode = -1000;
			errorMsg = e4.toString();
		}
		catch (Error err)
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			errorCode = -1000;
			errorMsg = err.toString();
		}

		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (cs1 != null)
					cs1.close();
			}
			catch (Exception ex)
			{}

			// Throwing after cleanup means outXML is returned only when the try block finished
			// without any handler setting a code.
			if (errorCode != 0)
				throw new JTSException(errorCode, errorMsg);
		}

		return outXML.toString();
	}

}
