/*
 * Pages through the blocks of a volume for a client site through
 * ISOraReportPkg.DBGetVolBlocksList, with optional paging, an optional date range and an optional
 * sort order. execute turns empty or non-positive paging inputs into SQL NULL and caps the page
 * size at DatabaseTransactionServer.batchSize. It registers the cursor at position 3, the status
 * at 4 and the counts at 9 and 10, then builds the reply. The fetched and total counts are written
 * only when both paging inputs were given, and Fragment rows only when Status is 0. Failures are
 * logged, mapped to negative codes and rethrown after the statement is closed.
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

//NGOISGetVolBlocksList
public class NGOISGetVolBlocksList extends NGOServerInterface
{

	public NGOISGetVolBlocksList()
	{
	}

	public String execute(
		Connection con,
		XMLParser inputXMLParser,
		XMLGenerator outputXMLGenerator)
		throws JTSException
	{
		String volumeName = null,
			errorDescription = null;
		int errorCode = 0;

		StringBuffer outXml = null;

		CallableStatement psStmt = null;

		try
		{
			short volumeIndex = 0,
				volumeBlockSize_isnull = 0,
				clientSite = 0;
			int no_of_records_fetched = 0,
				total_no_of_records = 0,
				intColTmp = 0;
			String cabinetName = null,
				rsColTmp = null;

			cabinetName = inputXMLParser.getValueOf("CabinetName");

			//Set and Register the IN and the OUT parameters of the Statement.
			psStmt = con.prepareCall("{call ISOraReportPkg.DBGetVolBlocksList(?,?,?,?,?,?,?,?,?,?,?)}");
			psStmt.setShort(1, Short.parseShort(inputXMLParser.getValueOf("VolumeIndex")));
			psStmt.setShort(2, Short.parseShort(inputXMLParser.getValueOf("ClientSite")));

			String startIndex = null;
			startIndex = inputXMLParser.getValueOf("StartIndex");

			// StartIndex takes three paths: empty sends NULL, a positive number such as 21 is sent
			// as is, and 0 or a negative number also sends NULL; non-numeric text raises
			// NumberFormatException (-1012).
			if (startIndex.equals(""))
				psStmt.setNull(7, java.sql.Types.INTEGER);
			else
			{
				int tmpStartIndex = 0;
				tmpStartIndex = Integer.parseInt(inputXMLParser.getValueOf("StartIndex"));
				if (tmpStartIndex > 0)
					psStmt.setInt(7, tmpStartIndex);
				else
					psStmt.setNull(7, java.sql.Types.INTEGER);
			}

			String noOfRecords = null;
			noOfRecords = inputXMLParser.getValueOf("NoOfRecordsToFetch");

			if (noOfRecords.equals(""))
				psStmt.setNull(8, java.sql.Types.INTEGER);
			else
			{
				int noOfRecordsToFetch = Integer.parseInt(inputXMLParser.getValueOf("NoOfRecordsToFetch"));
				// The page size is capped before the sign check: with a batchSize of 50, 80 sends
				// 50, 10 sends 10, and 0 sends NULL.
				if (noOfRecordsToFetch >= DatabaseTransactionServer.batchSize)
					noOfRecordsToFetch = DatabaseTransactionServer.batchSize;
				if (noOfRecordsToFetch > 0)
					psStmt.setInt(8, noOfRecordsToFetch);
				else
					psStmt.setNull(8, java.sql.Types.INTEGER);
			}

			String startdate = null;
			startdate = inputXMLParser.getValueOf("StartDate");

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

			// The sort order is read from the lower-case tag sortorder; an empty value is bound as
			// a NULL INTEGER, while text is bound as a string.
			String sortorder = inputXMLParser.getValueOf("sortorder");

			if (sortorder.equals(""))
				psStmt.setNull(11, java.sql.Types.INTEGER);

			else
				psStmt.setString(11, sortorder);

			psStmt.registerOutParameter(3, oracle.jdbc.OracleTypes.CURSOR);
			psStmt.registerOutParameter(4, java.sql.Types.INTEGER);
			psStmt.registerOutParameter(9, java.sql.Types.INTEGER);
			psStmt.registerOutParameter(10, java.sql.Types.INTEGER);

			//Set Query Timeout.
			psStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));

			//Execute the Statement.
			psStmt.execute();

			outXml = new StringBuffer(500);

			// The reply is opened and closed with the name NGOISGetVolBlockList rather than the
			// class name, and this call must stay paired with the close near the end.
			outXml.append(outputXMLGenerator.createOutputFile("NGOISGetVolBlockList"));

			//Get Error Code from the Executed Statement.
			int status = psStmt.getInt(4);

			outXml.append(outputXMLGenerator.writeValueOf("Status", String.valueOf(status)));

			if (status != 0) //If Error Code is not Zero Get the Error Description.
				outXml.append(
					outputXMLGenerator.writeValueOf(
						"Error",
						JTSDBError.getMessage(status)));

			no_of_records_fetched = psStmt.getInt(9);

			// The counts are skipped when either paging input was empty, so OUT parameter 10 is
			// read only for a paged request; NoOfBlocks below is still written from OUT parameter
			// 9 whenever the reply is built.
			if (startIndex.equals("") || noOfRecords.equals(""))
			{
				//do nothing
			}

			else
			{
				outXml.append(
					outputXMLGenerator.writeValueOf(
						"NoOfRecordsFetched",
						String.valueOf(no_of_records_fetched)));

				//Get the TotalNoOfRecords.
				total_no_of_records = psStmt.getInt(10);

				outXml.append("\n");
				outXml.append(
					outputXMLGenerator.writeValueOf(
						"TotalNoOfRecords",
						String.valueOf(total_no_of_records)));

			}

			if (status == 0)    //Build Output Xml From the Result of the Statement if Error Code is Zero.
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

						// wasNull refers to the last column read, so it must stay directly after
						// getString(2); a NULL Path is written as null.
						rsColTmp = rs.getString(2);

						outXml.append(
							outputXMLGenerator.writeValueOf(
								"Path",
								rs.wasNull() ? null : rsColTmp.trim()));

						// Column 3 is read as an int here, so a SQL NULL SpaceFragment is written
						// as "0".
						intColTmp = rs.getInt(3);
						outXml.append(
							outputXMLGenerator.writeValueOf(
								"SpaceFragment",
								String.valueOf(intColTmp)));

						intColTmp = rs.getInt(4);

						outXml.append(
							outputXMLGenerator.writeValueOf(
								"CurrentOffset",
								String.valueOf(intColTmp)));

						outXml.append("</Fragment>\n");
					}

					rs.close();
				}

			}

			outXml.append("\n");
			outXml.append(
				outputXMLGenerator.writeValueOf("NoOfBlocks", String.valueOf(no_of_records_fetched)));

			outXml.append("\n");
			outXml.append(outputXMLGenerator.closeOutputFile("NGOISGetVolBlockList"));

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
				// A code set by any catch block is thrown here after the close, so the return
				// below is reached only with a built outXml.
				throw new JTSException(errorCode, errorDescription);
			}
		}

		return outXml.toString();
	}

}
