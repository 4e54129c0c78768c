/*
 * Builds a cabinet report by calling the PRTGetCabinetReport stored procedure and turning its
 * output parameters into an XML reply. The request's UserDBId and FTSInfoFlag are passed in, along
 * with the server host name. The procedure's status in parameter 4 decides between an Error
 * element and a set of counts. The flag then chooses which set of counts is written. Any exception
 * is mapped to a numeric code, and after the statement is closed the method either returns the
 * finished XML or throws JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class NGOGetCabinetReport extends NGOServerInterface {
	public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
		CallableStatement callableStatement = null;
		StringBuffer outputBuffer = null;
		String error = null;
		int errorCode = 0;

		try {			
			// A non-numeric UserDBId makes parseInt throw NumberFormatException, which the handler
			// below turns into code -1012.
			int userDbId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			String sFieldValue = xmlParser.getValueOf("FTSInfoFlag");
			// An empty flag defaults to 'N'; otherwise only the first character counts, so a value
			// of "Yes" is treated as 'Y'.
			char ftsInfoFlag = sFieldValue.equals("") ? 'N' : sFieldValue.charAt(0);

			// Parameters 1 to 3 are inputs and 4 to 20 are outputs, so the twenty placeholders
			// must stay in step with the setter and registration calls that follow.
			callableStatement = connection.prepareCall("{call PRTGetCabinetReport(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

			callableStatement.setInt(1, userDbId);
			callableStatement.setString(2,  DatabaseTransactionServer.hostName);
			callableStatement.setString(3,  String.valueOf(ftsInfoFlag));
			callableStatement.registerOutParameter(4, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(5, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(6, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(7, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(8, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(9, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(10, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(11, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(12, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(13, java.sql.Types.INTEGER);			
			callableStatement.registerOutParameter(14, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(15, java.sql.Types.INTEGER);			
			callableStatement.registerOutParameter(16, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(17, java.sql.Types.INTEGER);
			// Parameter 18 is the one CHAR output among the integers; it is later written out as
			// FTSIndexingFlag.
			callableStatement.registerOutParameter(18, java.sql.Types.CHAR);
			callableStatement.registerOutParameter(19, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(20, java.sql.Types.INTEGER);
			// The query timeout is looked up in the server properties by the request's
			// CabinetName.
			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			
			callableStatement.execute();
			// The status is read before any other output; a negative value means the procedure
			// failed and the other outputs are not used.
			int status = callableStatement.getInt(4);

			outputBuffer = new StringBuffer(500);
			outputBuffer.append(xmlGenerator.createOutputFile("NGOGetCabinetReport"));
			outputBuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));

			// On failure, JTSDBError turns the status into a message for this user's database, and
			// no counts are written.
			if (status < 0) {
				outputBuffer.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status, connection, userDbId)));
			} else {
				// Only 'Y' or 'y' selects the full-text-search summary; any other character,
				// including the 'N' default, selects the general counts. Outputs 8 to 17, 19 and
				// 20 are read only here, and 5 to 7 and 18 only in the other branch.
				if (ftsInfoFlag != 'Y' && ftsInfoFlag != 'y') {						
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfFolders", callableStatement.getString(8)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfDocuments", callableStatement.getString(9)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfDataDefinitions", callableStatement.getString(10)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfAuthorizedKeywords", callableStatement.getString(11)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfUnauthorizedKeywords", callableStatement.getString(12)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfGlobalIndexes", callableStatement.getString(13)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfDataTypeIndexes", callableStatement.getString(14)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfUsers", callableStatement.getString(15)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfGroups", callableStatement.getString(16)));
					outputBuffer.append(xmlGenerator.writeValueOf("DataSize", callableStatement.getString(17)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfFolderReferences", callableStatement.getString(19)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfDocumentReferences", callableStatement.getString(20)));
				} else {						
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfFTSedDocuments", callableStatement.getString(5)));
					outputBuffer.append(xmlGenerator.writeValueOf("TotalNoOfDocuments", callableStatement.getString(6)));
					outputBuffer.append(xmlGenerator.writeValueOf("NoOfUnftsedDocuments", callableStatement.getString(7)));
					outputBuffer.append(xmlGenerator.writeValueOf("FTSIndexingFlag", callableStatement.getString(18)));
				}
			}

			// The reply is closed only on the success path; any exception skips it and reaches the
			// handlers below.
			outputBuffer.append(xmlGenerator.closeOutputFile("NGOGetCabinetReport"));
			error = null;
		} catch (java.sql.SQLException sqlException) {
			// SQL failures use code -1003. When the vendor error code is 0, the message comes from
			// JTSSQLError looked up by SQLState, with the state appended; otherwise the driver's
			// message is used.
			errorCode = -1003;
			int tmp = sqlException.getErrorCode();
			if (tmp == 0) {
				JTSSQLError localError = new JTSSQLError(sqlException.getSQLState());
				error = localError.getMessage();
				error += "(SQL State : " + sqlException.getSQLState() + ")";
			} else {
				error = sqlException.getMessage();
			}
		} catch (NumberFormatException numberFormatException) {
			// This code is thrown with error still null, so the exception carries no message text.
			errorCode = -1012;
		} catch (NullPointerException nullPointerException) {
			errorCode = -1001;
		} catch (Exception exception) {
			errorCode = -1000;
			error = exception.toString();
		} catch (Error err) {
			errorCode = -1000;
			error = err.toString();
		} finally {
			// The statement is closed on every path, and a failure while closing is swallowed so
			// it cannot replace the error code already chosen.
			try {
				if (callableStatement != null)
					callableStatement.close();
			} catch (Exception exception) {
			}
			// The JTSException is thrown only after cleanup. Each catch sets a non-zero code, so
			// outputBuffer is read below only when the try block finished normally.
			if (errorCode != 0)
				throw new JTSException(errorCode, error);
		}
		String outputXML = outputBuffer.toString();
		return outputXML;
	}
}
