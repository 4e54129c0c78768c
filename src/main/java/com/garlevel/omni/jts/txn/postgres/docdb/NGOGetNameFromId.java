/*
 * Looks up the name of a single object by type and index through PRTGetNameFromId and returns it
 * as XML. Request values are parsed, with empty optional values mapped to defaults or SQL NULL,
 * and each returned row is a delimited string whose first token is a status. A negative status
 * becomes an Error tag; otherwise the second token is written as ObjectName. Failures are turned
 * into a JTSException with a numeric code after the statement is closed.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetNameFromId extends NGOServerInterface {

	@Override
	public String execute(Connection con, XMLParser objXMLParser, XMLGenerator objXMLGenerator) throws JTSException {

		StringBuffer outputXML = null;
		PreparedStatement objPreparedStmt = null;
		ResultSet objResultSet = null;
		int iResultCount = 0;
		String sObjectName = "";
		int iMainCode = 0;
		String sSubErrorDesc = null;

		try {
			// Parsing the XML
			int iUserDBId = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
			String sObjectType = objXMLParser.getValueOf("ObjectType");
			// An empty ObjectType becomes char 0, which is sent as NULL below; an empty
			// ObjectIndex becomes 0, and an empty MainGroupIndex becomes -1, meaning not given.
			char cObjectType = sObjectType.equals("") ? 0 : sObjectType.charAt(0);
			String sObjectIndex = objXMLParser.getValueOf("ObjectIndex");
			int iObjectIndex = sObjectIndex.equals("") ? 0 : Integer.parseInt(sObjectIndex);
			String sMainGroupIndex = objXMLParser.getValueOf("MainGroupIndex");
			int iMainGroupIndex = sMainGroupIndex.equals("") ? -1 : Integer.parseInt(sMainGroupIndex);

			// Procedure Call
			String sTempObjectIndex = Integer.toString(iObjectIndex);

			// ObjectIndex is bound as a string, so an empty request value reaches the function as
			// "0".
			objPreparedStmt = con.prepareStatement("Select PRTGetNameFromId(?,?,?,?,?)");
			objPreparedStmt.setInt(1, iUserDBId);
			objPreparedStmt.setString(2, DatabaseTransactionServer.hostName);

			// Only the first character of ObjectType is sent.
			if (cObjectType != 0) {
				objPreparedStmt.setString(3, String.valueOf(cObjectType));
			} else
				objPreparedStmt.setNull(3, Types.CHAR);
			objPreparedStmt.setString(4, sTempObjectIndex);
			// A MainGroupIndex of -1 in the request is treated the same as an empty one and sent
			// as NULL.
			if (iMainGroupIndex != -1)
				objPreparedStmt.setInt(5, iMainGroupIndex);
			else
				objPreparedStmt.setNull(5, java.sql.Types.INTEGER);

			objPreparedStmt.execute();
			// Process Result set and build OutputXML

			objResultSet = objPreparedStmt.getResultSet();
			outputXML = new StringBuffer(50);
			outputXML.append(objXMLGenerator.createOutputFile("NGOGetNameFromId"));

			// Each row adds its own Status tag; a row of 0, Char255, then a name gives Status 0
			// and that name with spaces trimmed.
			while (objResultSet.next() && objResultSet != null) {
				++iResultCount;

				String sResultString = objResultSet.getString(1);
				StringTokenizer objStringTokenizer = new StringTokenizer(sResultString, JTSConstant.Char255);
				// The status token is trimmed before parsing; a non-numeric token is reported as
				// -1012.
				int iReturnStatus = Integer.parseInt(objStringTokenizer.nextToken().trim());
				outputXML.append(objXMLGenerator.writeValueOf("Status", String.valueOf(iReturnStatus)));
				if (iReturnStatus < 0) {
					// The error text for a negative status is looked up with the connection and
					// user id.
					outputXML.append(objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(iReturnStatus, con, iUserDBId)));
				} else {
					sObjectName = objStringTokenizer.nextToken().trim();
					outputXML.append(objXMLGenerator.writeValueOf("ObjectName", sObjectName.trim()));
				}
			}

			outputXML.append(objXMLGenerator.closeOutputFile("NGOGetNameFromId"));
			objResultSet = null;

		} catch (SQLException ex) {
			DatabaseTransactionServer.errorlog.debug("", ex);
			iMainCode = -1003;
			sSubErrorDesc = ex.getMessage();
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			iMainCode = -1012;
			sSubErrorDesc = nfe.toString();
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			iMainCode = -1001;
			sSubErrorDesc = npe.toString();
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			iMainCode = -1000;
			sSubErrorDesc = e.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			iMainCode = -1000;
			sSubErrorDesc = err.toString();
		} finally {
			// Auto-commit is not changed in this method, so only the statement is closed; close
			// failures are ignored and the error code set in a catch decides whether to throw.
			try {
				if (objPreparedStmt != null)
					objPreparedStmt.close();
				objPreparedStmt = null;

			} catch (Exception ee) {
			}

			if (iMainCode != 0)
				throw new JTSException(iMainCode, sSubErrorDesc);

		}

		return outputXML.toString();

	}

}
