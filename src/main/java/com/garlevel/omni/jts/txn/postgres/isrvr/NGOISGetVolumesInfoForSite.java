/*
 * Lists every volume of a client site. It calls DBGetVolumesInfoForSite with the ClientSite index,
 * which returns a cursor name, then fetches all rows of that cursor in the same transaction and
 * writes one Fragment per row. Autocommit is switched off first because a PostgreSQL cursor
 * returned by a function lives only until its transaction ends. The transaction is committed once
 * the XML is built. Failures are mapped to JTS error codes and thrown as JTSException after both
 * statements are closed.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

 /**
 *
 * Description: This API gets the information of all the volumes of the
 * given site, fetched from the cursor returned by the database.
*/
public class NGOISGetVolumesInfoForSite extends NGOServerInterface {
	public String execute(Connection dbConnection, XMLParser xmlParser,XMLGenerator xmlGen) throws JTSException {
		CallableStatement sqlStmt = null;

		int errCode = 0;
		String errDescription = null;
		StringBuffer outputXml = null;
		Statement stmt = null;
		String cursorStr = null;
		String cabName = null;

		try {
			String sql = null;
			cabName = xmlParser.getValueOf("CabinetName");
			// Must come before the function call: a commit between the call and the FETCH would
			// close the cursor whose name the function returns.
			dbConnection.setAutoCommit(false);

			ResultSet resultSet = null;
			sql = new String("Select DBGetVolumesInfoForSite(?)");
			sqlStmt = dbConnection.prepareCall(sql);

			// A ClientSite value that does not parse as a short raises NumberFormatException,
			// reported as -1012 with no description.
			short siteIndex = Short.parseShort( xmlParser.getValueOf("ClientSite"));
			sqlStmt.setShort(1, siteIndex);

			sqlStmt.execute();

			resultSet = sqlStmt.getResultSet();
			outputXml = new StringBuffer(500);
			outputXml.append(xmlGen.createOutputFile("NGOISGetVolumesInfoForSite"));
			String  tempStr;
			short noOfRecords =0;
			String defaultVolumePath;
			outputXml.append("<VolumesInfoForSite>\n");
			if (resultSet != null && resultSet.next()) {
				stmt = dbConnection.createStatement();
				cursorStr = resultSet.getString(1);
				// The first column of the single returned row holds the cursor name; it is
				// double-quoted so a mixed-case name is kept as is.
				resultSet = stmt.executeQuery("Fetch All In \"" + cursorStr+ "\"");
				if (resultSet != null) {
					while (resultSet.next()) {
						outputXml.append("<Fragment>\n");

						int status = resultSet.getInt(1);
						outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status)));

						// A row with a nonzero status gets a Fragment holding only Status and
						// Error and is not counted; for example three rows with one failure give
						// TotalNoOfRecords 2.
						if (status != 0) {
								outputXml.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status)));
							outputXml.append("</Fragment>\n");

							continue;
						}
						noOfRecords++;
						outputXml.append(xmlGen.writeValueOf("VolumeIndex",String.valueOf(resultSet.getShort(2))));
						tempStr = resultSet.getString(3);
						// wasNull is checked before trim, so a null name or path becomes an empty
						// element instead of a NullPointerException.
						outputXml.append(xmlGen.writeValueOf("VolumeName",resultSet.wasNull() ? "" : tempStr.trim()));
						outputXml.append(xmlGen.writeValueOf("VolumeBlockSize",String.valueOf(resultSet.getShort(4))));
						outputXml.append(xmlGen.writeValueOf("CurrVolBlock",String.valueOf(resultSet.getInt(5))));
						defaultVolumePath = resultSet.getString(6);
						outputXml.append(xmlGen.writeValueOf("DefaultVolumePath",resultSet.wasNull() ? "" :defaultVolumePath.trim()));
						outputXml.append("</Fragment>\n");

					}//while Loop Ends here
				}//if Loop of Result set Ends here
			}//If Loop of Main Resultset ends here

			resultSet.close();



			outputXml.append("\n");
			outputXml.append("</VolumesInfoForSite>\n");
			// Written after the closing VolumesInfoForSite tag, and 0 when the cursor has no rows.
			outputXml.append(xmlGen.writeValueOf("TotalNoOfRecords",String.valueOf(noOfRecords)));

			// Write end of output file entry here...
			outputXml.append("\n");
			dbConnection.commit();
			outputXml.append(xmlGen.closeOutputFile("NGOISGetVolumesInfoForSite"));
		} catch (SQLException sqlExcp) {
			ErrorLogger.getError(sqlExcp);
			errCode = -1003;
			errDescription = sqlExcp.getMessage();
			try {
				dbConnection.rollback();
			}
			catch (SQLException rbExcp) { }
		}// end of catch
		catch (NumberFormatException numExcp) {
			ErrorLogger.getError(numExcp);
			errCode = -1012;
		}

		catch (NullPointerException nullExcp) {
			ErrorLogger.getError(nullExcp);
			errCode = -1001;
		}

		catch (Exception excp) {
			ErrorLogger.getError(excp);
			errCode = -1000;
			errDescription = excp.toString();
		}
		catch (Error err) {
			ErrorLogger.getError(err);
			errCode = -1000;
			errDescription = err.toString();
		}// end of catch block....
		finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			}
			catch (SQLException sqlexp) { }
			try {
				if (sqlStmt != null) {
					sqlStmt.close();
					sqlStmt = null;
				}
			}
			catch (SQLException sqlexp) { }
		}// end of finally block...

		if (errCode != 0) {
			throw new JTSException(errCode, errDescription);
		}// End of if ErrorCode

		return outputXml.toString();// Converting StringBuffer into String

	}// End of Execute block

}
