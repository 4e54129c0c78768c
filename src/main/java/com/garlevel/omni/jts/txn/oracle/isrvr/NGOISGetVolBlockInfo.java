/*
 * Looks up one volume block through the stored procedure ISOraReportPkg.DBGetVolblockInfo and
 * renders its OUT parameters as an XML reply. execute binds VolumeIndex, ClientSite and VolBlockId
 * from the request as the three IN parameters and runs the call under the cabinet's query timeout.
 * It then writes Status, an optional Error, Version, VolBlockHeader, DiskId and OldVolumeId
 * between the generator's open and close tags. Any failure is logged, mapped to a negative code
 * and rethrown as JTSException from the finally block after the statement is closed.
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
import java.sql.SQLException;

//NGOISGetVolBlockInfo
public class NGOISGetVolBlockInfo extends NGOServerInterface
{
	public NGOISGetVolBlockInfo()
	{
	}

	public String execute(
		Connection con,
		XMLParser inputXMLParser,
		XMLGenerator outputXMLGenerator)
		throws JTSException
	{
		int errorCode = 0;
		String errorDescription = null;
		StringBuffer outXml = null;
		CallableStatement psStmt = null;

		try
		{
			short volumeIndex = 0,
				volumeBlockSize_isnull = 0,
				clientSite = 0,
				diskID = 0,
				oldVolumeID = 0;
			int volumeBlockID = 0;
			String volumeName = null,
				cabinetName = inputXMLParser.getValueOf("CabinetName");

			//Set and Register Output Parameters.
			psStmt = con.prepareCall("{call ISOraReportPkg.DBGetVolblockInfo(?,?,?,?,?,?,?,?)}");
			// Short.parseShort throws NumberFormatException for text outside -32768..32767, such
			// as "40000", and for a null value; the handler below reports that as -1012.
			psStmt.setShort(1, Short.parseShort(inputXMLParser.getValueOf("VolumeIndex")));
			psStmt.setShort(2, Short.parseShort(inputXMLParser.getValueOf("ClientSite")));
			psStmt.setInt(3, Integer.parseInt(inputXMLParser.getValueOf("VolBlockId")));

			// Positions 4 to 8 are OUT values read back after execute, with position 8 carrying
			// the procedure's status code.
			psStmt.registerOutParameter(4, java.sql.Types.CHAR);
			psStmt.registerOutParameter(5, java.sql.Types.SMALLINT);
			psStmt.registerOutParameter(6, java.sql.Types.SMALLINT);
			psStmt.registerOutParameter(7, java.sql.Types.SMALLINT);
			psStmt.registerOutParameter(8, java.sql.Types.INTEGER);

			//Set Query Timeout.
			psStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));

			//Execute the Procedure.
			psStmt.execute();

			//Prepare Output XML.
			outXml = new StringBuffer(500);

			outXml.append(outputXMLGenerator.createOutputFile("NGOISGetVolBlockInfo"));
			//Get the Error Code from the executed stored procedure.
			int status = psStmt.getInt(8);

			outXml.append(outputXMLGenerator.writeValueOf("Status", String.valueOf(status)));

			// A nonzero status does not stop the method: the block fields below are still read and
			// written, so their values appear beside the error in the reply.
			if (status != 0)    //If error code is not zero get get the error description.
				outXml.append(
					outputXMLGenerator.writeValueOf(
						"Error",
						JTSDBError.getMessage(status)));

			//Build Output Xml From the Stored Procedure's Result.
			String rsColTmp = psStmt.getString(4);
			// wasNull reports on the most recent get, so it must directly follow getString(4); on
			// SQL NULL, Version is written as null instead of calling trim on a null string.
			outXml.append(
				outputXMLGenerator.writeValueOf(
					"Version",
					psStmt.wasNull() ? null : rsColTmp.trim()));
			// getShort is widened into an int, and a SQL NULL reads back as 0, so these three
			// fields cannot tell NULL from zero.
			int intColTmp = psStmt.getShort(5);
			outXml.append(
				outputXMLGenerator.writeValueOf("VolBlockHeader", String.valueOf(intColTmp)));

			intColTmp = psStmt.getShort(6);
			outXml.append(outputXMLGenerator.writeValueOf("DiskId", String.valueOf(intColTmp)));

			intColTmp = psStmt.getShort(7);
			outXml.append(outputXMLGenerator.writeValueOf("OldVolumeId", String.valueOf(intColTmp)));

			outXml.append(outputXMLGenerator.closeOutputFile("NGOISGetVolBlockInfo"));

		} //Catch SQL Exception
		catch (SQLException sqle)
		{
			ErrorLogger.getError(sqle);
			// Only the SQL, general Exception and Error cases fill errorDescription; the
			// NumberFormatException and NullPointerException cases leave it null.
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
				// A failure while closing is ignored, so it neither replaces an earlier error code
				// nor fails a call that otherwise succeeded.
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
				// Throwing here replaces the return, so outXml.toString() below runs only when no
				// catch block set a code, after outXml has been built.
				throw new JTSException(errorCode, errorDescription);
			}
		}

		return outXml.toString();
	}

}
