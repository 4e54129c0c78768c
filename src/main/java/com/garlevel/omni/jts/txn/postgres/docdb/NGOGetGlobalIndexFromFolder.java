/*
 * Reads a database id, a folder index and two optional one-character flags from the request, calls
 * the PRTGetGlobalIndexFromObject database function for that folder, and builds an XML reply. The
 * function returns one string split on JTSConstant.Char255: first a status, then, when the status
 * is not negative, the name of a table. The rows of that table are read into Field elements and
 * then deleted. A negative status adds an Error element instead, and any caught failure is turned
 * into a negative code and thrown as JTSException from the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetGlobalIndexFromFolder extends NGOServerInterface
{
	public String execute(Connection con, XMLParser aXMLParserObj, XMLGenerator aXMLGeneratorObj) throws JTSException
	{
		int returnCode = 0;
		StringBuffer outputXML = null;
		String errorDescription = null;
		PreparedStatement cStmt = null;
		Statement stToFetchList = null;
		
		try
		{
			int userDatabaseId = Integer.parseInt(aXMLParserObj.getValueOf("UserDBId"));
			int folderIndex = Integer.parseInt(aXMLParserObj.getValueOf("FolderIndex"));
			String indexFlagStr = aXMLParserObj.getValueOf("IndexFlag");
			String globalOrDataFlagStr = aXMLParserObj.getValueOf("GlobalOrDataFlag");
			
			// An empty flag becomes the char 0, which later means bind SQL NULL; otherwise only
			// the first character is kept, so "AB" sends "A".
			char indexFlag = indexFlagStr.equals("") ? 0 : indexFlagStr.charAt(0);
			char globalOrDataFlag = globalOrDataFlagStr.equals("") ? 0 : globalOrDataFlagStr.charAt(0);
			// Auto-commit is off so that the function call, the reads and the DELETE of the table
			// below are committed or rolled back together.
			con.setAutoCommit(false);
		
			cStmt = con.prepareStatement("select PRTGetGlobalIndexFromObject(?,?,?,?,?,?)");
			cStmt.setInt(1, userDatabaseId);
			cStmt.setString(2, DatabaseTransactionServer.hostName);
			// A folder index of zero or less is bound as SQL NULL rather than as a number.
			if(folderIndex > 0)
				cStmt.setInt(3, folderIndex);
			else
				cStmt.setNull(3, Types.INTEGER);

			// The fourth argument is always the literal "F".
			cStmt.setString(4, "F");
			if (indexFlag != 0)
				cStmt.setString(5, String.valueOf(indexFlag));
			else
				cStmt.setNull(5, Types.CHAR);

			if (globalOrDataFlag != 0)
				cStmt.setString(6, String.valueOf(globalOrDataFlag));
			else
				cStmt.setNull(6, Types.CHAR);
			cStmt.execute();
			
			String tableNameOfGlobalIndexInfos = new String();
			String resultString = null;
			ResultSet resultSet = null;
			int noOfRecordsFetched = 0;
			// status reported by the stored procedure, separate from the transaction error code
			int status = -1;
			outputXML = new StringBuffer(500);
			outputXML.append(aXMLGeneratorObj.createOutputFile("NGOGetGlobalIndexFromFolder"));
			
			resultSet = cStmt.getResultSet();
			
			// If there is no result set, no row or an empty string, status keeps its initial -1
			// and the transaction is rolled back below.
			if (resultSet != null)
			{
				if (resultSet.next())
				{
					resultString = resultSet.getString(1);

					if (resultString.equals("") == false)
					{
						// For example, "0" + Char255 + "tmp_tbl" gives status 0 and table name
						// tmp_tbl.
						StringTokenizer st = new StringTokenizer(resultString, JTSConstant.Char255);

						status = Integer.parseInt(st.nextToken().trim());

						outputXML.append(aXMLGeneratorObj.writeValueOf("Status", String.valueOf(status)));
						
						if (status >=  0)
						{
							tableNameOfGlobalIndexInfos = st.nextToken();

							stToFetchList = con.createStatement();
							
							// The table name comes from the function's reply and is put straight
							// into the SQL text; columns are read by position from 2 to 9, so
							// column 1 never reaches the reply.
							resultSet  = stToFetchList.executeQuery(" SELECT * FROM  " + tableNameOfGlobalIndexInfos);
							outputXML.append("<GlobalIndexes>\n");
							String tempStr = null;
							while (resultSet.next())
							{
								noOfRecordsFetched++;
								outputXML.append("<Field>\n");
								outputXML.append(aXMLGeneratorObj.writeValueOf("IndexId", resultSet.getString(2)));
								tempStr = resultSet.getString(3);
								// wasNull is checked after each getString so that a NULL column is
								// passed on as null instead of being trimmed.
								outputXML.append(aXMLGeneratorObj.writeValueOf("IndexName", resultSet.wasNull() ? null : tempStr.trim()));
								tempStr = resultSet.getString(4);
								outputXML.append(aXMLGeneratorObj.writeValueOf("IndexType", resultSet.wasNull() ? null : tempStr.trim()));
								outputXML.append(aXMLGeneratorObj.writeValueOf("IndexLength", resultSet.getString(5)));
								tempStr = resultSet.getString(6);
								outputXML.append(aXMLGeneratorObj.writeValueOf("IndexFlag", resultSet.wasNull() ? null : tempStr.trim()));
								tempStr = resultSet.getString(7);
								outputXML.append(aXMLGeneratorObj.writeValueOf("IndexValue", resultSet.wasNull() ? null : tempStr.trim()));
								tempStr = resultSet.getString(8);							
								outputXML.append(aXMLGeneratorObj.writeValueOf("Pickable", resultSet.wasNull() ? null : tempStr.trim()));
								tempStr = resultSet.getString(9);
								outputXML.append(aXMLGeneratorObj.writeValueOf("RightsCheckFlag", resultSet.wasNull() ? null : tempStr.trim()));
								outputXML.append("</Field>\n");
							}
							resultSet.close();
							// The rows are deleted once they have been read; the DELETE is part of
							// the same transaction as the function call and is committed only for
							// a non-negative status.
							stToFetchList.execute("DELETE FROM  " + tableNameOfGlobalIndexInfos);
							stToFetchList.close();
							outputXML.append("</GlobalIndexes>\n");
							outputXML.append(aXMLGeneratorObj.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecordsFetched)));				
						}
						else
						{
							outputXML.append(aXMLGeneratorObj.writeValueOf("Error", JTSDBError.getMessage(status)));
						}
						outputXML.append(aXMLGeneratorObj.closeOutputFile("NGOGetGlobalIndexFromFolder"));
						cStmt.close();
					}
				}
			}
			
			// Commit only for a non-negative status; a negative or unset (-1) status rolls back
			// the work done by the function.
			if(status >= 0)
				con.commit();
			else
				con.rollback();
		}		
		catch(SQLException sqEx)
		{
			DatabaseTransactionServer.errorlog.debug("", sqEx);
			
			returnCode = -1003;
			
			// With vendor code 0, only SQL state 08S01 gets a description, built from JTSSQLError
			// plus the state, and other states leave it null; a non-zero vendor code uses the
			// exception message.
			if(sqEx.getErrorCode() == 0)
			{
				if(sqEx.getSQLState().equalsIgnoreCase("08S01"))
				{
					JTSSQLError sError = new JTSSQLError(sqEx.getSQLState());
					errorDescription = sError.getMessage() + "(SQL State : " + sqEx.getSQLState() + ")";
				}
			}
			else
				errorDescription = sqEx.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			
			// -1012 reports a non-numeric UserDBId, FolderIndex or status token.
			returnCode = -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("", npe);

			returnCode = -1001;
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("", ex);
			
			returnCode = -1000;
			errorDescription = ex.toString();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			
			returnCode = -1000;
			errorDescription = er.toString();
		}
		finally
		{
			// Each close has its own try so that a failure closing one statement still lets the
			// other close and the rollback run.
			try
			{
				if (stToFetchList != null)
					stToFetchList.close();
			}
			catch(SQLException e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
			}
			try
			{
				if (cStmt != null)
					cStmt.close();
			}
			catch(SQLException e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
			}
			try
			{
				// The rollback runs on every path; after a commit there is no pending work left
				// for it, and a failure here overrides any earlier code with -1000.
				con.rollback();
			}
			catch(Exception e) 
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				returnCode = -1000;
				errorDescription = e.toString();
			}
			
			// A non-zero code is thrown with its description; otherwise the built XML is returned.
			if(returnCode != 0)
				throw new JTSException(returnCode, errorDescription);
			return outputXML.toString();
		}
	}
}
