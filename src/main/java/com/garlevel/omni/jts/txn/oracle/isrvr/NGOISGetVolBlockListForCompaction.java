/*
 * Pages through volume blocks by calling ISOraReportPkg.DBGetVolBlockListForComp with twelve
 * parameters and turning its cursor into Fragment elements. execute binds the volume, the site,
 * the start index, a page size capped at DatabaseTransactionServer.batchSize, an optional date
 * range, a sort order and an order type. It registers the cursor at position 3 and the status and
 * two counts at 4, 11 and 12. The reply carries Status, an optional Error and both counts, and it
 * includes rows only when Status is 0. Failures are logged, mapped to negative codes and rethrown
 * after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

//NGOISGetVolBlockListForCompaction
public class NGOISGetVolBlockListForCompaction extends NGOServerInterface
{
	public NGOISGetVolBlockListForCompaction()
	{
	}

	public String execute(
		Connection con,
		XMLParser inputXMLParser,
		XMLGenerator outputXMLGenerator)
		throws JTSException
	{
		int no_of_records_fetched = 0,
			total_no_of_records = 0;

		int errorCode = 0;
		String errorDescription = null;
		StringBuffer outXml = null;
		CallableStatement psStmt = null;

		try
		{
			int intColTmp = 0;
			short volumeIndex = 0,
				clientSite = 0;

			String cabinetName = inputXMLParser.getValueOf("CabinetName"),
				rsColTmp = null;

			psStmt = con.prepareCall("{call ISOraReportPkg.DBGetVolBlockListForComp(?,?,?,?,?,?,?,?,?,?,?,?)}");
			//Set and Register the IN & OUT Parameters.
			psStmt.setShort(1, Short.parseShort(inputXMLParser.getValueOf("VolumeIndex")));
			psStmt.setShort(2, Short.parseShort(inputXMLParser.getValueOf("ClientSite")));
			// Unlike NoOfRecordsToFetch, StartIndex is passed through unchanged, including zero or
			// negative values.
			psStmt.setInt(7, Integer.parseInt(inputXMLParser.getValueOf("StartIndex")));
			int noOfRecordsToFetch = Integer.parseInt(inputXMLParser.getValueOf("NoOfRecordsToFetch"));
			// The page size is clamped before the sign check: with a batchSize of 100, a request
			// of 250 sends 100, 40 sends 40, and 0 or -5 sends SQL NULL.
			if (noOfRecordsToFetch >= DatabaseTransactionServer.batchSize)
				noOfRecordsToFetch = DatabaseTransactionServer.batchSize;
			if (noOfRecordsToFetch > 0)
				psStmt.setInt(8, noOfRecordsToFetch);

			else
				psStmt.setNull(8, java.sql.Types.INTEGER);

			String startdate = null;
			startdate = inputXMLParser.getValueOf("StartDate");

			// An empty StartDate or EndDate is sent as SQL NULL; if getValueOf returned null here,
			// equals would throw NullPointerException and the call would fail with -1001.
			if (startdate.equals(""))
				psStmt.setNull(5, java.sql.Types.CHAR);
			else
				psStmt.setString(5, startdate);

			String endDate = null;
			endDate = inputXMLParser.getValueOf("EndDate");

			if (endDate.equals(""))
				psStmt.setNull(6, java.sql.Types.CHAR);
			else
				psStmt.setString(6, endDate);

			String sortorder = inputXMLParser.getValueOf("SortOrder");
			// An empty SortOrder is bound as a NULL INTEGER, while a non-empty one is bound as a
			// string.
			if (sortorder.equals(""))
				psStmt.setNull(9, java.sql.Types.INTEGER);
			else
				psStmt.setString(9, sortorder);

			psStmt.setString(10, inputXMLParser.getValueOf("OrderType"));

			psStmt.registerOutParameter(3, oracle.jdbc.OracleTypes.CURSOR);
			psStmt.registerOutParameter(4, java.sql.Types.INTEGER);
			psStmt.registerOutParameter(11, java.sql.Types.INTEGER);
			psStmt.registerOutParameter(12, java.sql.Types.INTEGER);

			//Set Query Timeout.
			psStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));

			//Execute the Statement.
			psStmt.execute();

			//Prepare Output XML.
			outXml = new StringBuffer(500);

			outXml.append(
				outputXMLGenerator.createOutputFile("NGOISGetVolBlockListForCompaction"));
			//Get the Error Code from the Executed Stored Procedure Statement.
			int status = psStmt.getInt(4);
			outXml.append(outputXMLGenerator.writeValueOf("Status", String.valueOf(status)));

			if (status != 0)    //Get the Error Description for the error code.
				outXml.append(
					outputXMLGenerator.writeValueOf(
						"Error",
						JTSDBError.getMessage(status)));

			// The fetched count comes from OUT parameter 11, not from counting cursor rows, and
			// the same value is written again as NoOfBlocks at the end.
			no_of_records_fetched = psStmt.getInt(11);
			outXml.append("\n");

			outXml.append(
				outputXMLGenerator.writeValueOf(
					"NoOfRecordsFetched",
					String.valueOf(no_of_records_fetched)));

			total_no_of_records = psStmt.getInt(12);
			outXml.append("\n");
			outXml.append(
				outputXMLGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(total_no_of_records)));

			// The cursor is read only when Status is 0; otherwise the reply holds the counts but
			// no Fragment elements.
			if (status == 0)    //Build Output Xml From the Result of the Stored Procedure if Error Code is Zero.
			{

				ResultSet rs = (ResultSet) psStmt.getObject(3);
				if (rs != null)
				{
					while (rs.next())
					{
						outXml.append("\n<Fragment>\n");
						intColTmp = rs.getInt(1);
						outXml.append(
							outputXMLGenerator.writeValueOf("Id", String.valueOf(intColTmp)));
						// wasNull must come right after getString(2) to reflect that column; a
						// NULL Path is written as null rather than trimmed.
						rsColTmp = rs.getString(2);
						outXml.append(
							outputXMLGenerator.writeValueOf(
								"Path",
								rs.wasNull() ? null : rsColTmp.trim()));
						// SpaceFragment is written as the raw string from column 3, untrimmed and
						// without the int conversion used for Id and CurrentOffset.
						outXml.append(
							outputXMLGenerator.writeValueOf("SpaceFragment", rs.getString(3)));

						intColTmp = rs.getInt(4);
						outXml.append(
							outputXMLGenerator.writeValueOf(
								"CurrentOffset",
								String.valueOf(intColTmp)));
						outXml.append("</Fragment>");

					}
					rs.close();
				}
			}
			outXml.append("\n");
			outXml.append(
				outputXMLGenerator.writeValueOf("NoOfBlocks", String.valueOf(no_of_records_fetched)));
			outXml.append("\n");
			outXml.append(
				outputXMLGenerator.closeOutputFile("NGOISGetVolBlockListForCompaction"));

		} //Catch SQL Exception
		catch (SQLException sqle)
		{
			ErrorLogger.getError(sqle);
			errorCode = -1003;
			errorDescription = sqle.getMessage();

		} //Catch NumberFormat Exception
		catch (NumberFormatException nfe)
		{
			ErrorLogger.getError(nfe);
			errorCode = -1012;

		} //Catch NullPointer Exception
		catch (NullPointerException npe)
		{
			ErrorLogger.getError(npe);
			errorCode = -1001;

		} //Catch All Other Exception
		catch (Exception ex)
		{
			ErrorLogger.getError(ex);
			errorCode = -1000;
			errorDescription = ex.toString();

		} //Catch All Other Errors.
		catch (Error er)
		{
			ErrorLogger.getError(er);
			errorCode = -1000;
			errorDescription = er.toString();

		}
		finally
		{
			try
			{
				if (psStmt != null)
				{
					psStmt.close();
					psStmt = null;
				}
			}
			catch (SQLException sqle)
			{
			}

			if (errorCode != 0)
			{
				// A nonzero code set by a catch block is thrown here after the close, so the
				// return below runs only on success.
				throw new JTSException(errorCode, errorDescription);
			}
		}

		return outXml.toString();
	}
}
