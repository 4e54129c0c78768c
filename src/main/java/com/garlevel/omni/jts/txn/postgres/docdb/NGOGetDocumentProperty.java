/*
 * Calls PRTGetDocumentProperty, which hands back the name of a refcursor, reads the first row of
 * that cursor and turns it into the NGOGetDocumentProperty response. The row's first column packs
 * the status, the login user's rights and a values flag, split on JTSConstant.Char255; the other
 * columns are the document's properties. A document with a data class gets its fields from
 * PDBDataFieldsTable joined to PDBGlobalIndex and, when values are wanted, each field's value from
 * the class's DDT_ table. Failures are logged and rethrown as JTSException codes only after every
 * statement is closed.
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

/**
 * A document's properties (PRTGetDocumentProperty) with the fields of its data class, and their values
 * when DataAlsoFlag is Y: what the alarm mailer and the mail viewer read (ISIndex is "image#volume#").
 */
public class NGOGetDocumentProperty extends NGOServerInterface {

	/**
	 * Takes UserDBId and DocumentIndex, which must parse as ints (else -1012), plus
	 * CurrentDateTime, DataAlsoFlag and RightsFlag; returns the response XML or throws
	 * JTSException.
	 */
	public String execute(Connection con, XMLParser objInput, XMLGenerator objGenerator) throws JTSException {

		StringBuffer retString = null;
		PreparedStatement stmt = null;
		Statement cursorStmt = null;
		PreparedStatement fields = null;
		PreparedStatement values = null;
		// Stays 0 on success; each catch sets it, and the finally block throws it once cleanup is
		// done.
		int nErrorCode = 0;
		String sErrDesc = null;

		try {
			// the cursor the function hands back lives only while the transaction is open
			con.setAutoCommit(false);
			stmt = con.prepareStatement("select PRTGetDocumentProperty(?,?,?,?,?,?)");
			stmt.setInt(1, Integer.parseInt(objInput.getValueOf("UserDBId")));
			stmt.setString(2, DatabaseTransactionServer.hostName);
			String sValue = objInput.getValueOf("CurrentDateTime");
			// An empty CurrentDateTime is passed as SQL NULL rather than as an empty string.
			if (sValue.equals(""))
				stmt.setNull(3, Types.VARCHAR);
			else
				stmt.setString(3, sValue);
			stmt.setInt(4, Integer.parseInt(objInput.getValueOf("DocumentIndex")));
			sValue = objInput.getValueOf("DataAlsoFlag");
			// Only the first character is sent, e.g. Yes gives Y; an empty flag is sent as NULL.
			if (sValue.equals(""))
				stmt.setNull(5, Types.CHAR);
			else
				stmt.setString(5, sValue.substring(0, 1));
			sValue = objInput.getValueOf("RightsFlag");
			// RightsFlag defaults to Y when it is absent.
			stmt.setString(6, sValue.equals("") ? "Y" : sValue.substring(0, 1));
			stmt.execute();

			retString = new StringBuffer(objGenerator.createOutputFile("NGOGetDocumentProperty"));
			// Stays -1 when the cursor yields no row; the response then has no Status and the work
			// is rolled back.
			int nStatus = -1;
			ResultSet rsCursor = stmt.getResultSet();
			// The first column of the function's result is the refcursor's name, which Fetch All
			// reads on this same connection.
			if (rsCursor != null && rsCursor.next()) {
				cursorStmt = con.createStatement();
				ResultSet rs = cursorStmt.executeQuery("Fetch All In \"" + rsCursor.getString(1) + "\"");
				if (rs.next()) {
					// Tokens in order: status, the login user's rights, then a flag whose leading
					// Y makes the field values be fetched; the rest of the row is read by column
					// number.
					StringTokenizer stkz = new StringTokenizer(rs.getString(1), JTSConstant.Char255);
					nStatus = Integer.parseInt(stkz.nextToken().trim());
					retString.append(objGenerator.writeValueOf("Status", String.valueOf(nStatus)));
					// A negative status is answered with its message from JTSDBError and no
					// Document element.
					if (nStatus < 0)
						retString.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(nStatus)));
					else {
						retString.append("<Document>\n");
						retString.append(objGenerator.writeValueOf("LoginUserRights", stkz.nextToken()));
						boolean bValues = stkz.nextToken().startsWith("Y");
						int nDocumentIndex = rs.getInt(2);
						retString.append(objGenerator.writeValueOf("DocumentIndex", String.valueOf(nDocumentIndex)));
						retString.append(objGenerator.writeValueOf("DocumentName", rs.getString(3)));
						retString.append(objGenerator.writeValueOf("ParentFolderIndex", rs.getString(4)));
						retString.append(objGenerator.writeValueOf("OwnerIndex", rs.getString(5)));
						retString.append(objGenerator.writeValueOf("Owner", rs.getString(6)));
						retString.append(objGenerator.writeValueOf("DocumentType", rs.getString(7)));
						// Columns 8 and 9 joined, e.g. 12 and 3 give 12#3#.
						retString.append(objGenerator.writeValueOf("ISIndex", rs.getInt(8) + "#" + rs.getInt(9) + "#"));
						retString.append(objGenerator.writeValueOf("NoOfPages", rs.getString(10)));
						retString.append(objGenerator.writeValueOf("DocumentSize", rs.getString(11)));
						retString.append(objGenerator.writeValueOf("CreationDateTime", rs.getString(12)));
						retString.append(objGenerator.writeValueOf("RevisedDateTime", rs.getString(13)));
						retString.append(objGenerator.writeValueOf("Comment", rs.getString(16)));
						// Column 14; 0 or less means no data class, so DataDefinition then holds
						// only the index and name.
						int nDataDefIndex = rs.getInt(14);
						retString.append("<DataDefinition>\n");
						retString.append(objGenerator.writeValueOf("DataDefIndex", String.valueOf(nDataDefIndex)));
						retString.append(objGenerator.writeValueOf("DataDefName", rs.getString(15)));
						if (nDataDefIndex > 0) {
							// Fields come in DataFieldIndex order.
							fields = con.prepareStatement("SELECT G.DataFieldIndex, G.DataFieldName, G.DataFieldType, "
									+ "G.DataFieldLength, F.FieldAttribute, G.GlobalOrDataFlag FROM PDBDataFieldsTable F JOIN PDBGlobalIndex G "
									+ "ON G.DataFieldIndex = F.DataFieldIndex WHERE F.DataDefIndex = ? ORDER BY G.DataFieldIndex");
							fields.setInt(1, nDataDefIndex);
							ResultSet rsFields = fields.executeQuery();
							ResultSet rsValues = null;
							if (bValues) {
								// the data class's table is named after its index, an int read from the cabinet
								values = con.prepareStatement("SELECT * FROM DDT_" + nDataDefIndex
										+ " WHERE FoldDocIndex = ? AND FoldDocFlag = 'D'");
								values.setInt(1, nDocumentIndex);
								rsValues = values.executeQuery();
							}
							// Only the document's first DDT row is used; without one, or when
							// values are not wanted, no IndexValue is written.
							boolean bRow = rsValues != null && rsValues.next();
							retString.append("<Fields>\n");
							while (rsFields.next()) {
								retString.append("<Field>\n");
								retString.append(objGenerator.writeValueOf("IndexId", rsFields.getString(1)));
								retString.append(objGenerator.writeValueOf("IndexName", rsFields.getString(2)));
								retString.append(objGenerator.writeValueOf("IndexType", rsFields.getString(3)));
								retString.append(objGenerator.writeValueOf("IndexLength", rsFields.getString(4)));
								retString.append(objGenerator.writeValueOf("IndexAttribute", rsFields.getString(5)));
								retString.append(objGenerator.writeValueOf("IndexFlag", rsFields.getString(6)));
								// The value column is Field_ plus the field index, e.g. field 7 is
								// read from Field_7.
								if (bRow)
									retString.append(objGenerator.writeValueOf("IndexValue", rsValues.getString("Field_" + rsFields.getString(1))));
								retString.append("</Field>\n");
							}
							retString.append("</Fields>\n");
							fields.close();
						}
						retString.append("</DataDefinition>\n");
						retString.append("</Document>\n");
					}
				}
			}
			retString.append(objGenerator.closeOutputFile("NGOGetDocumentProperty"));
			// Only a non-negative status is committed; the finally block's rollback then has
			// nothing left to undo.
			if (nStatus >= 0)
				con.commit();
			else
				con.rollback();
		} catch (SQLException e) {
			// Codes: -1003 with the driver's message for SQL errors, -1012 for an unparseable
			// number, -1001 for a missing value, -1000 with the exception text otherwise.
			DatabaseTransactionServer.errorlog.debug("", e);
			nErrorCode = -1003;
			sErrDesc = e.getMessage();
		} catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			nErrorCode = -1012;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			nErrorCode = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			nErrorCode = -1000;
			sErrDesc = e.toString();
		} finally {
			try {
				if (values != null)
					values.close();
				if (fields != null)
					fields.close();
				if (cursorStmt != null)
					cursorStmt.close();
				// The inner try closes stmt even when the rollback throws; any cleanup failure
				// replaces the error code with -1000.
				try {
					con.rollback();
				} finally {
					if (stmt != null)
						stmt.close();
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				nErrorCode = -1000;
				sErrDesc = e.toString();
			}
			// Throwing only after cleanup means a partial or null retString is never returned.
			if (nErrorCode != 0)
				throw new JTSException(nErrorCode, sErrDesc);
		}
		return retString.toString();
	}
}
