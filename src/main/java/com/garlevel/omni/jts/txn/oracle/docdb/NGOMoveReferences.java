/*
 * Moves the references of one or more objects from one folder to another through the
 * PRTMoveReferenceList stored procedure and reports the result as XML. execute reads the request
 * fields from the parser and binds them. A folder index of zero or less, or an empty index list,
 * is bound as SQL NULL. It then runs the procedure with the cabinet's query timeout and writes
 * Status followed by either an Error message or NoOfObjects and the rows of the returned cursor.
 * Those rows are written as folder references when the object type is F and as documents
 * otherwise. Any failure is turned into a JTSException, but only after the statement has been
 * closed.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

/**
 * This class moves references of objects from a source folder into a
 * destination folder.
 */
public class NGOMoveReferences extends NGOServerInterface
{

	/**
	 * This method performs move of an object from a folder into another.
	 *
	 * <pre>
	 * stored procedure call : 
	 * PRTMoveReferenceList(l_UserDBId,l_hostName,l_SourceFolderIndex,l_DestinationFolderIndex,l_ObjectType,
	 * 						l_ObjectIndexList,l_Status,l_NoOfObjects,l_VolRefCur)  
	 * </pre>
	 *
	 * @param objJtsConnection
	 *            instance of jtsconnection.
	 * @param params
	 *            instance of XMLParser.
	 * @param objXMLGen
	 *            instance of XMLGenerator.
	 * 
	 * @return XML String
	 * 
	 * @exception JTSException
	 *                if any error occurs while execution
	 */
	public String execute(Connection objJtsConnection, XMLParser params,
	    XMLGenerator objXMLGen) throws JTSException
	{
		// Built only on the success path; the final return depends on it, and it is reached only
		// when errCode is still 0.
		StringBuffer xmlBuff = null;

		// Stays 0 unless a catch block sets it; the finally block turns any nonzero value into a
		// JTSException, so the method either returns XML or throws.
		int errCode = 0;
		int nStatus = 0;
		int l_UserDBId = 0;
		int l_SourceFolderIndex = 0;
		int l_DestinationFolderIndex = 0;
		char l_ObjectType = '\0';
		int l_NoOfFields = 0;
		int l_NoOfObjects = 0;
		CallableStatement cstmt = null;
		ResultSet rs = null;
		String error = null;
		String key = null;
		String tempStr = null;
		StringBuffer strBuff = null;
		try
		{
			// Integer.parseInt throws NumberFormatException on non-numeric or null text, which is
			// reported as code -1012 with no message.
			l_UserDBId = Integer.parseInt(params.getValueOf("UserDBId"));
			params.getValueOf("CurrentDateTime");
			l_SourceFolderIndex = Integer.parseInt(params.getValueOf(
			    "SourceFolder"));
			l_DestinationFolderIndex = Integer.parseInt(params.getValueOf(
			    "DestinationFolder"));
			// Only the first character is kept, so "F" and "Folder" both select folder output; an
			// empty value throws StringIndexOutOfBoundsException, which is reported as -1000.
			l_ObjectType = params.getValueOf("ObjectType").charAt(0);

			// call the stored procedure
			cstmt = objJtsConnection.prepareCall(
			    "{call PRTMoveReferenceList(?,?,?,?,?,?,?,?,?)}");

			// SET THE INPUT PARAMETERS FOR THE PRTMoveReferenceList
			// STORED PROCEDURE

			cstmt.setInt(1, l_UserDBId); // l_UserDBId
			// The host name comes from the static field on DatabaseTransactionServer, not from the
			// request.
			cstmt.setString(2, DatabaseTransactionServer.hostName); // hostname

			// sourcefolder Index
			if (l_SourceFolderIndex > 0)
				cstmt.setInt(3, l_SourceFolderIndex);
			else
				cstmt.setNull(3, Types.INTEGER);

			// destinationfolder Index
			if (l_DestinationFolderIndex > 0)
				cstmt.setInt(4, l_DestinationFolderIndex);
			else
				cstmt.setNull(4, Types.INTEGER);

			// object type
			if (l_ObjectType != '\0')
				cstmt.setString(5, String.valueOf(l_ObjectType));
			else
				cstmt.setNull(5, Types.CHAR);

			// object index list
			l_NoOfFields = params.getNoOfFields("ObjectIndex");
			strBuff = null;
			// The ObjectIndex values are joined, as given and unparsed, into parenthesised
			// comma-separated text; for example, the values 5, 7 and 9 become "(5,7,9)". With no
			// values, parameter 6 is SQL NULL.
			if (l_NoOfFields > 0)
			{
				StringBuffer objIndexList = new StringBuffer();
				objIndexList.append("(");
				objIndexList.append(params.getFirstValueOf("ObjectIndex"));
				// getFirstValueOf was already called once, so getNextValueOf is called
				// l_NoOfFields - 1 more times, which keeps the values in request order.
				for (int i = 1; i < l_NoOfFields; i++)
				{
					objIndexList.append(",");
					objIndexList.append(params.getNextValueOf("ObjectIndex"));
				}
				objIndexList.append(")");
				cstmt.setString(6, objIndexList.toString());
			}
			else
				cstmt.setNull(6, Types.VARCHAR);

			// register output parameter for PRTMoveReferenceList stored
			cstmt.registerOutParameter(7, Types.INTEGER); // nStatus
			// Parameters 7, 8 and 9 are registered as outputs before execute, because they can
			// only be read after the call returns.
			cstmt.registerOutParameter(8, Types.INTEGER); // nNoOfObjects
			cstmt.registerOutParameter(9, OracleTypes.CURSOR); // VolRefCursor

			// The timeout is looked up per cabinet from the request's CabinetName.
			cstmt.setQueryTimeout(ServerProperty.getReference()
			    .getQueryTimeout(params.getValueOf("CabinetName")));
			cstmt.execute();
			rs = null;
			int nReference = 0;
			float nVersionNo = 0;
			String sAttachedName = null;
			String sLoginUserRights = null;
			String sOwner = null;

			// READ THE OUTPUT PARAMETERS OF THE PRTMoveReferenceList
			// STORED PROCEDURE
			// GET THE STATUS FROM THE OUTPUT VALUE(FROM STORED
			// PROCEDURE
			nStatus = cstmt.getInt(7);
			// The count is written to the XML only when the status is not negative.
			l_NoOfObjects = cstmt.getInt(8);

			xmlBuff = new StringBuffer(500);
			xmlBuff.append(objXMLGen.createOutputFile("NGOMoveReferences"));
			// Status is always written first. A negative status adds an Error text from JTSDBError
			// and skips both the count and the cursor rows.
			xmlBuff.append(objXMLGen.writeValueOf("Status", String.valueOf(nStatus)));
			if (nStatus < 0)
				xmlBuff.append(objXMLGen.writeValueOf("Error", JTSDBError
				    .getMessage(nStatus, objJtsConnection, l_UserDBId)));
			else
			{
				xmlBuff.append(objXMLGen.writeValueOf("NoOfObjects", String
				    .valueOf(l_NoOfObjects)));
				// Only 'F' or 'f' selects the four-column folder layout; every other type
				// character reads the cursor as document rows.
				if (l_ObjectType == 'F' || l_ObjectType == 'f')
				{
					// The REF CURSOR output comes back as a ResultSet; if it is null, the
					// FolderReferences element is left out entirely.
					rs = (ResultSet)cstmt.getObject(9);
					if (rs != null)
					{
						xmlBuff.append("<FolderReferences>\n");
						while (rs.next())
						{
							xmlBuff.append("<Reference>\n");
							xmlBuff.append(objXMLGen.writeValueOf("FolderIndex", String.valueOf(rs.getInt(1))));
							tempStr = rs.getString(2);
							// wasNull must be checked right after getString on the same column. A
							// SQL NULL passes null to writeValueOf, and any other value is
							// trimmed.
							xmlBuff.append(objXMLGen.writeValueOf("FolderName", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(3);
							xmlBuff.append(objXMLGen.writeValueOf("FileDatetime", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(4);
							xmlBuff.append(objXMLGen.writeValueOf("Rights", (rs.wasNull()) ? null : tempStr.trim()));
							xmlBuff.append("</Reference>\n");
						}
						xmlBuff.append("</FolderReferences>\n");
						rs.close();
					}
				}
				else
				{
					rs = (ResultSet)cstmt.getObject(9);
					if (rs != null)
					{
						xmlBuff.append("<Documents>\n");
						while (rs.next())
						{
							xmlBuff.append("<Document>\n");
							// Columns are read by position, so this element order depends on the
							// column order of the procedure's cursor; columns 3 and 37 are not
							// read here.
							xmlBuff.append(objXMLGen.writeValueOf("DocumentIndex", String.valueOf(rs.getInt(1))));
							xmlBuff.append(objXMLGen.writeValueOf("DocumentVersionNo", String.valueOf(rs.getFloat(2))));
							tempStr = rs.getString(4);
							xmlBuff.append(objXMLGen.writeValueOf("DocumentName", (rs.wasNull()) ? null : tempStr.trim()));
							xmlBuff.append(objXMLGen.writeValueOf("OwnerIndex", String.valueOf(rs.getInt(5))));
							tempStr = rs.getString(6);
							xmlBuff.append(objXMLGen.writeValueOf("CreationDateTime", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(7);
							xmlBuff.append(objXMLGen.writeValueOf("RevisedDateTime", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(8);
							xmlBuff.append(objXMLGen.writeValueOf("AccessDateTime", (rs.wasNull()) ? null : tempStr.trim()));
							xmlBuff.append(objXMLGen.writeValueOf("DataDefIndex", String.valueOf(rs.getInt(9))));
							tempStr = rs.getString(10);
							xmlBuff.append(objXMLGen.writeValueOf("VersionFlag", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(11);
							xmlBuff.append(objXMLGen.writeValueOf("DocumentType", (rs.wasNull()) ? null : tempStr.trim()));
							xmlBuff.append(objXMLGen.writeValueOf("CreatedByApp", String.valueOf(rs.getInt(12))));
							tempStr = rs.getString(13);
							// If column 13 is SQL NULL, key is null, and the concatenation then
							// yields "null#".
							key = (rs.wasNull()) ? null : tempStr.trim();
							key += "#";
							tempStr = rs.getString(14);
							// ISIndex joins columns 13 and 14 with '#'; for example, "12" and "3"
							// give "12#3", and a NULL column 14 gives "12#null".
							xmlBuff.append(objXMLGen.writeValueOf("ISIndex", key + (rs.wasNull()? null : tempStr.trim())));
							xmlBuff.append(objXMLGen.writeValueOf("NoOfPages", String.valueOf(rs.getInt(15))));
							xmlBuff.append(objXMLGen.writeValueOf("DocumentSize", String.valueOf(rs.getInt(16))));
							xmlBuff.append(objXMLGen.writeValueOf("FTSDocumentIndex", String.valueOf(rs.getInt(17))));
							tempStr = rs.getString(18);
							xmlBuff.append(objXMLGen.writeValueOf("ODMADocumentIndex", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(19);
							xmlBuff.append(objXMLGen.writeValueOf("EnableLog", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(20);
							xmlBuff.append(objXMLGen.writeValueOf("DocumentLock", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(21);
							xmlBuff.append(objXMLGen.writeValueOf("Comment", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(22);
							xmlBuff.append(objXMLGen.writeValueOf("Author", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(23);
							key = (rs.wasNull()) ? null : tempStr.trim();
							key += "#";
							tempStr = rs.getString(24);
							// TextISIndex is built the same way from columns 23 and 24.
							xmlBuff.append(objXMLGen.writeValueOf("TextISIndex", key + (rs.wasNull()? null : tempStr.trim())));
							tempStr = rs.getString(25);
							xmlBuff.append(objXMLGen.writeValueOf("FTSFlag", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(26);
							xmlBuff.append(objXMLGen.writeValueOf("DocStatus", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(27);
							xmlBuff.append(objXMLGen.writeValueOf("ExpiryDateTime", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(28);
							xmlBuff.append(objXMLGen.writeValueOf("FinalizedFlag", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(29);
							xmlBuff.append(objXMLGen.writeValueOf("FinalizedDateTime", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(30);
							xmlBuff.append(objXMLGen.writeValueOf("CheckoutStatus", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(31);
							xmlBuff.append(objXMLGen.writeValueOf("UsefulInfo", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(32);
							xmlBuff.append(objXMLGen.writeValueOf("Location", (rs.wasNull()) ? null : tempStr.trim()));
							xmlBuff.append(objXMLGen.writeValueOf("DocOrderNo", String.valueOf(rs.getInt(33))));
							tempStr = rs.getString(34);
							xmlBuff.append(objXMLGen.writeValueOf("ReferenceFlag", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(35);
							xmlBuff.append(objXMLGen.writeValueOf("LoginUserRights", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(36);
							xmlBuff.append(objXMLGen.writeValueOf("Owner", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(38);
							xmlBuff.append(objXMLGen.writeValueOf("LockByUser", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(39);
							xmlBuff.append(objXMLGen.writeValueOf("FinalizedBy", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(40);
							xmlBuff.append(objXMLGen.writeValueOf("CheckoutBy", (rs.wasNull()) ? null : tempStr.trim()));		
							tempStr = rs.getString(41);
							xmlBuff.append(objXMLGen.writeValueOf("CreatedByAppName", (rs.wasNull()) ? null : tempStr.trim()));
							tempStr = rs.getString(42);
							xmlBuff.append(objXMLGen.writeValueOf("DataDefName", (rs.wasNull()) ? null : tempStr.trim()));
							xmlBuff.append("</Document>\n");

						} // while ends
						xmlBuff.append("</Documents>\n");
						// Closed here on the normal path; the statement itself is closed in the
						// finally block.
						rs.close();

					}
				}
			}

			xmlBuff.append(objXMLGen.closeOutputFile("NGOMoveReferences"));
			rs = null;

		} // try end
		catch (SQLException ex)
		{
			DatabaseTransactionServer.errorlog.debug("", ex);
			// Every SQLException maps to -1003; only the message text depends on the vendor error
			// code.
			errCode = -1003;

			// A vendor code of 0 means the driver gave no database error number, so the message is
			// taken from the SQLState through JTSSQLError and the state is appended in
			// parentheses.
			if (ex.getErrorCode() == 0)
			{
				JTSSQLError sqlerr = new JTSSQLError(ex.getSQLState());
				error = sqlerr.getMessage() + "(SQL State : " + ex.getSQLState()
				    + ")";
			}
			else
				error = ex.getMessage();
		} // catch SQL Exceptions
		catch (NumberFormatException nfex)
		{
			DatabaseTransactionServer.errorlog.debug("", nfex);
			// No message is set, so the JTSException carries only the code.
			errCode = -1012;
		}
		catch (NullPointerException npex)
		{
			DatabaseTransactionServer.errorlog.debug("", npex);
			errCode = -1001;
		}
		catch (Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("", ex);
			// A general exception, including StringIndexOutOfBoundsException from an empty
			// ObjectType, is reported with its toString text.
			errCode = -1000;
			error = ex.toString();
		}
		catch (Error er)
		{
			// Errors such as OutOfMemoryError are caught as well and reported with the same -1000
			// code.
			DatabaseTransactionServer.errorlog.debug("", er);
			errCode = -1000;
			error = er.toString();
		}
		finally
		{
			try
			{
				// Any failure while closing is ignored, so it cannot hide the original error or
				// the XML that was built.
				if (cstmt != null)
					cstmt.close();
			}
			catch (Exception e)
			{
				// do nothing
			}
			// The exception is thrown only after the statement has been closed, so the close is
			// attempted on every path.
			if (errCode != 0)
				throw new JTSException(errCode, error);
		} // finally block ends here

		return xmlBuff.toString();

	} // execute method ends here
}
