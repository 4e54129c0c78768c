/*
 * Fetches the attributes of one volume through ISOraReportPkg.DBGetVolumeAttributes, whose only IN
 * parameter is the volume index. execute registers SMALLINT and CHAR OUT slots 2 to 7, plus the
 * status in slot 8, and runs the call under the cabinet's query timeout. It then writes Status, an
 * optional Error and the six attribute fields in slot order. Failures are logged, mapped to
 * negative codes and rethrown after the statement is closed.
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

//NGOISGetVolumeAttributes
public class NGOISGetVolumeAttributes extends NGOServerInterface
{
	public NGOISGetVolumeAttributes()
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
				preferredSiteId = 0,
				volBlockSize_isnull = 0;
			String siteName = null,
				volumeName = null,
				defaultVolumePath = null,
				replicationType = null,
				cabinetName = null;

			cabinetName = inputXMLParser.getValueOf("CabinetName");
			//Set and Register the IN and OUT Parameters to Stored Procedure.
			psStmt = con.prepareCall("{call ISOraReportPkg.DBGetVolumeAttributes(?,?,?,?,?,?,?,?)}");
			// VolumeIndex must fit in a short; "70000" or a null value raises
			// NumberFormatException, and the call fails with -1012.
			psStmt.setShort(1, Short.parseShort(inputXMLParser.getValueOf("VolumeIndex")));

			// Slots 2 and 5 are SMALLINT and slots 3, 4, 6 and 7 are CHAR; each is read below with
			// the matching getShort or getString at the same index.
			psStmt.registerOutParameter(2, java.sql.Types.SMALLINT);

			psStmt.registerOutParameter(3, java.sql.Types.CHAR);

			psStmt.registerOutParameter(4, java.sql.Types.CHAR);

			psStmt.registerOutParameter(5, java.sql.Types.SMALLINT);

			psStmt.registerOutParameter(6, java.sql.Types.CHAR);

			psStmt.registerOutParameter(7, java.sql.Types.CHAR);
			psStmt.registerOutParameter(8, java.sql.Types.INTEGER);

			//Set Query Timeout.
			psStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));

			//Execute the Statement and Catch SQL Exceptions.
			psStmt.execute();

			//Prepare Output XML.
			outXml = new StringBuffer(500);

			outXml.append(outputXMLGenerator.createOutputFile("NGOISGetVolumeAttributes"));
			//Get Error Code from the statement.
			int status = psStmt.getInt(8);

			outXml.append(outputXMLGenerator.writeValueOf("Status", String.valueOf(status)));

			// A nonzero status still lets every attribute below be written, so those values travel
			// with the error.
			if (status != 0) //If error code is not zero get the error description.
				outXml.append(
					outputXMLGenerator.writeValueOf(
						"Error",
						JTSDBError.getMessage(status)));

			//Get Field values from the Statement.
			int intColTmp = psStmt.getShort(2);
			// intColTmp was read with getShort, which returns 0 for SQL NULL, so PreferredSiteId
			// and VolBlockSize print 0 in that case.
			outXml.append(
				outputXMLGenerator.writeValueOf("PreferredSiteId", String.valueOf(intColTmp)));
			String rsColTmp = psStmt.getString(3);
			// CHAR values are blank-padded to their declared length, which is why they are
			// trimmed; wasNull must directly follow getString(3) to test that slot, and a NULL is
			// written as null instead of trimming a null string.
			outXml.append(
				outputXMLGenerator.writeValueOf(
					"SiteName",
					psStmt.wasNull() ? null : rsColTmp.trim()));
			rsColTmp = psStmt.getString(4);
			outXml.append(
				outputXMLGenerator.writeValueOf(
					"VolumeName",
					psStmt.wasNull() ? null : rsColTmp.trim()));

			intColTmp = psStmt.getShort(5);
			outXml.append(
				outputXMLGenerator.writeValueOf("VolBlockSize", String.valueOf(intColTmp)));

			rsColTmp = psStmt.getString(6);

			// ReplicationType differs from the other text fields: a NULL is written as an empty
			// string, not as null.
			outXml.append(
				outputXMLGenerator.writeValueOf(
					"ReplicationType",
					psStmt.wasNull() ? "" : rsColTmp.trim()));

			rsColTmp = psStmt.getString(7);
			outXml.append(
				outputXMLGenerator.writeValueOf(
					"DefaultVolumePath",
					psStmt.wasNull() ? null : rsColTmp.trim()));

			outXml.append(outputXMLGenerator.closeOutputFile("NGOISGetVolumeAttributes"));

		} //Catch SQL Exceptions.
		catch (SQLException sqle)
		{
			ErrorLogger.getError(sqle);
			errorCode = -1003;
			errorDescription = sqle.getMessage();

		} //Catch NumberFormat Exception.
		catch (NumberFormatException nfe)
		{
			ErrorLogger.getError(nfe);
			errorCode = -1012;

		} //Catch NullPointer Exceptions.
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
				// Throwing from finally replaces the return, so outXml.toString() runs only when
				// no catch block set a code.
				throw new JTSException(errorCode, errorDescription);
			}
		}

		return outXml.toString();
	}

}
