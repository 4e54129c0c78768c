/*
 * Lists volume block ids for a given volume, home site and replica site through
 * ISOraReportPkg.DBGetVolBlockListForRep. execute binds the three IN values and reads the status
 * from OUT parameter 5. Only when the status is 0 does it walk the cursor from OUT parameter 4,
 * wrapping each row's Id in a VolBlock element inside one VolBlocks element. NoOfBlocks is the
 * number of rows the loop counted. Errors are logged, mapped to negative codes and rethrown after
 * the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

//NGOISGetVolBlockListForReplication
public class NGOISGetVolBlockListForReplication extends NGOServerInterface
{
	public NGOISGetVolBlockListForReplication()
	{
	}

	public String execute(
		Connection con,
		XMLParser inputXMLParser,
		XMLGenerator outputXMLGenerator)
		throws JTSException
	{
		// no_of_record starts at 0 and stays 0 whenever the cursor is not walked.
		int errorCode = 0,
			intColTmp = 0,
			no_of_record = 0;

		String errorDescription = null,
			cabinetName = null;

		StringBuffer outXml = null;

		CallableStatement psStmt = null;

		try
		{
			short volumeIndex = 0,
				homeSite = 0,
				replicaSite = 0;
			cabinetName = inputXMLParser.getValueOf("CabinetName");

			//Set and Register the IN & OUT Parameters of Stored Procedure.
			psStmt = con.prepareCall("{call ISOraReportPkg.DBGetVolBlockListForRep(?,?,?,?,?)}");
			// Each of the three values must parse as a short; an out-of-range or null value raises
			// NumberFormatException, reported as -1012.
			psStmt.setShort(1, Short.parseShort(inputXMLParser.getValueOf("VolumeIndex")));
			psStmt.setShort(2, Short.parseShort(inputXMLParser.getValueOf("HomeSite")));
			psStmt.setShort(3, Short.parseShort(inputXMLParser.getValueOf("ReplicaSite")));

			psStmt.registerOutParameter(4, oracle.jdbc.OracleTypes.CURSOR);
			psStmt.registerOutParameter(5, java.sql.Types.INTEGER);

			//Set Query Timeout.
			psStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));

			//Execute the Statement.
			psStmt.execute();

			//Prepare Output XML.
			outXml = new StringBuffer(500);

			outXml.append(outputXMLGenerator.createOutputFile("NGOISGetVolBlockListForReplication"));
			//Get ErrorCode from the Executed Statement.
			int status = psStmt.getInt(5);
			outXml.append(outputXMLGenerator.writeValueOf("Status", String.valueOf(status)));

			// With a nonzero status the cursor is never read, so the reply holds Status, Error and
			// a NoOfBlocks of 0.
			if (status != 0)    //Get Error Description if Error Code is Not Zero.
				outXml.append(
					outputXMLGenerator.writeValueOf(
						"Error",
						JTSDBError.getMessage(status)));

			else
			{

				//Build the Output Xml From the Result of the Statement if Error Code is Zero.
				ResultSet rs = (ResultSet) psStmt.getObject(4);

				// A null cursor writes no VolBlocks element at all, whereas an empty cursor writes
				// an empty VolBlocks pair.
				if (rs != null)
				{
					outXml.append("<VolBlocks>\n");

					while (rs.next())
					{
						// Rows are counted here rather than taken from an OUT count: three rows
						// give a NoOfBlocks of 3.
						no_of_record++;
						outXml.append("<VolBlock>\n");
						// Only column 1 of each row is read, as an int.
						intColTmp = rs.getInt(1);
						outXml.append(
							outputXMLGenerator.writeValueOf("Id", String.valueOf(intColTmp)));

						outXml.append("</VolBlock>\n");
					}

					outXml.append("</VolBlocks>\n");
					rs.close();

				}
			}

			outXml.append(
				outputXMLGenerator.writeValueOf("NoOfBlocks", String.valueOf(no_of_record)));
			outXml.append(
				outputXMLGenerator.closeOutputFile("NGOISGetVolBlockListForReplication"));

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

		} //Catch All Other Exceptions.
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
				// Throwing here skips the return, so outXml is read only after a successful build.
				throw new JTSException(errorCode, errorDescription);
			}
		}

		return outXml.toString();
	}
}
