/*
 * Deletes a folder through the database function PRTDeleteFolder and returns the XML reply.
 * Request values are bound with defaults and NULLs for the eight parameters. The function's text
 * result is split on JTSConstant.Char255. On success, the folder flags, the count of deleted
 * documents and the total size are written, followed by an ISIndexes block. That block is built
 * either from two inline comma lists or from rows of a temporary table named in the result, which
 * is then emptied. Commit or rollback follows the status, and failures become a JTSException with
 * a fixed code.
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

public class NGODeleteFolder extends NGOServerInterface
{
	public NGODeleteFolder()
	{
	}

	public String execute(Connection con, XMLParser parser,
			XMLGenerator outputXML) throws JTSException
	{
		PreparedStatement callstmt = null;
		int errCode = 0;
		String errString = null;
		int dbStatus = 0;
		StringBuffer response = null;
		Statement stmt = null;
		try
		{

			String transactionRequired = parser.getValueOf("TransactionRequired");

			// Only an empty value or "Y" (any case) switches off auto-commit; any other value
			// leaves the connection's mode unchanged.
			if (transactionRequired.equals("") || transactionRequired.equalsIgnoreCase("Y"))
			{
				con.setAutoCommit(false);
			}

			callstmt = con.prepareStatement("Select PRTDeleteFolder(?,?,?,?,?,?,?,?)");
			// An empty UserDBId is bound as SQL NULL; FolderIndex below is handled the same way.
			if (!parser.getValueOf("UserDBId").equals(""))
				callstmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			else
				callstmt.setNull(1, Types.INTEGER);
			callstmt.setString(2, DatabaseTransactionServer.hostName);

			if (!parser.getValueOf("FolderIndex").equals(""))
				callstmt.setInt(3, Integer.parseInt(parser.getValueOf("FolderIndex")));
			else
				callstmt.setNull(3, Types.INTEGER);

			String refFlag = parser.getValueOf("ReferenceFlag");
			// Only the first character is sent, so "Yes" becomes "Y". The defaults are 'N' for
			// ReferenceFlag and LockFlag and 'Y' for CheckOutFlag.
			callstmt.setString(4, String.valueOf(((refFlag.equals("")) ? 'N' : refFlag.charAt(0))));

			String sLogGeneration = parser.getValueOf("LogGeneration");
			// '\0' marks an absent LogGeneration, which is then sent as NULL.
			char logGeneration = (sLogGeneration.equals("")) ? '\0' : sLogGeneration.charAt(0);
			if (logGeneration != '\0')
				callstmt.setString(5, String.valueOf(logGeneration));
			else
				callstmt.setNull(5, Types.CHAR);

			String lockFlag = parser.getValueOf("LockFlag");
			callstmt.setString(6, String.valueOf(((lockFlag.equals("")) ? 'N' : lockFlag.charAt(0))));

			String checkoutFlag = parser.getValueOf("CheckOutFlag");
			callstmt.setString(7, String.valueOf(((checkoutFlag.equals("")) ? 'Y' : checkoutFlag.charAt(0))));

			String sParentFolderIndex = parser.getValueOf("ParentFolderIndex");
			// -2 marks an absent ParentFolderIndex. A value of -1 is bound as given, while -2 or
			// anything lower is sent as NULL, the same as an empty value.
			int parentFolderIndex = (sParentFolderIndex.equals("")) ? -2 : Integer.parseInt(sParentFolderIndex);
			if (parentFolderIndex > -2)
				callstmt.setInt(8, parentFolderIndex);
			else
				callstmt.setNull(8, Types.INTEGER);

			callstmt.execute();
			String functionName = new String("NGODeleteFolder");
			response = new StringBuffer();
			response.append(outputXML.createOutputFile(functionName));

			String delRet = "";
			StringTokenizer st = null;
			ResultSet results = null;
			int iStatus = -1;
			results = callstmt.getResultSet();
			// With no row, iStatus stays -1, the reply holds only the envelope, and the work is
			// rolled back.
			if (results != null && results.next())
			{
				delRet = results.getString(1);
				if (!delRet.equals(""))
				{
					st = new StringTokenizer(delRet, JTSConstant.Char255);
					iStatus = Integer.parseInt(st.nextToken().trim());
					response.append(outputXML.writeValueOf("Status", String.valueOf(iStatus)));
					if (iStatus < 0)
						response.append(outputXML.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
					else
					{
						// The success tokens come in this order: reference, lock and check-out
						// flags, document count, total size, a mode flag, and then either two
						// index lists or a temporary table name. A missing token or an empty flag
						// token throws, which is reported as -1000.
						response.append(outputXML.writeValueOf("ReferenceFlag", String.valueOf(st.nextToken().trim().charAt(0))));
						response.append(outputXML.writeValueOf("LockFlag", String.valueOf(st.nextToken().trim().charAt(0))));
						response.append(outputXML.writeValueOf("CheckOutFlag", String.valueOf(st.nextToken().trim().charAt(0))));
						// The count is parsed and rewritten, so "007" is returned as "7"; a
						// non-numeric count is reported as -1012.
						response.append(outputXML.writeValueOf("NoOfDeletedDocuments", String.valueOf(Integer.parseInt(st.nextToken().trim()))));

						response.append(outputXML.writeValueOf("TotalDocumentSize", (st.nextToken().trim())));
						// 'T': index lists returned inline; otherwise they are read from a temporary table
						if (st.nextToken().trim().charAt(0) == 'T')
						{
							String sISIndexes = st.nextToken().trim();
							String sISVolIndexes = st.nextToken().trim();
							response.append("<ISIndexes>");
							StringTokenizer innStr = null;
							// The text between the first and last comma is used: ",3,9," yields
							// ISIndex entries 3 and 9, without the trailing comma that
							// NGODeleteDocumentVersion adds. Volume indexes use the same ISIndex
							// tag.
							int startIndex = sISIndexes.indexOf(",");
							int tempIndex = sISIndexes.lastIndexOf(",");
							if (tempIndex > startIndex)
							{
								innStr = new StringTokenizer(sISIndexes.substring(startIndex + 1, tempIndex), ",");
								while (innStr.hasMoreTokens())
									response.append(outputXML.writeValueOf("ISIndex", innStr.nextToken()));
							}
							startIndex = sISVolIndexes.indexOf(",");
							tempIndex = sISVolIndexes.lastIndexOf(",");
							if (tempIndex > startIndex)
							{
								innStr = new StringTokenizer(sISVolIndexes.substring(startIndex + 1, tempIndex), ",");
								while (innStr.hasMoreTokens())
									response.append(outputXML.writeValueOf("ISIndex", innStr.nextToken()));
							}
							response.append("</ISIndexes>");
						}
						else
						{
							stmt = con.createStatement();
							// This token is not trimmed, unlike the others, and it is placed
							// directly into the SQL text below.
							String tempTable = st.nextToken();
							if (!tempTable.equals(""))
							{
								// Each distinct row becomes one "index#volume#" entry, with NULL
								// columns written as empty: 12 and NULL give "12##".
								ResultSet tempResults = stmt.executeQuery(" SELECT distinct * FROM  " + tempTable);
								if (tempResults != null)
								{
									String sISIndex = null, sISVolumeIndex = null;
									response.append("<ISIndexes>");
									while (tempResults.next())
									{
										sISIndex = tempResults.getString(1);
										sISIndex = tempResults.wasNull() ? "" : sISIndex.trim();
										sISVolumeIndex = tempResults.getString(2);
										sISVolumeIndex = tempResults.wasNull() ? "" : sISVolumeIndex.trim();
										response.append(outputXML.writeValueOf("ISIndex", (sISIndex + '#' + sISVolumeIndex + '#')));

										sISIndex = sISVolumeIndex = "";
									}
									response.append("</ISIndexes>\n");
									tempResults.close();
									// The table is emptied inside the same transaction, so the
									// deletion persists only if the status leads to a commit.
									stmt.execute("Delete from  " + tempTable);
									stmt.close();
								}
							}
						}
					}
				}
			}
			response.append(outputXML.closeOutputFile(functionName));

			// The -1 left by an empty or missing result leads to a rollback.
			if (iStatus >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch (SQLException sqlex)
		{
			DatabaseTransactionServer.errorlog.debug("", sqlex);
			errCode = -1003;
			errString = sqlex.getMessage();
		}
		catch (NumberFormatException nfex)
		{
			DatabaseTransactionServer.errorlog.debug("", nfex);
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
			errCode = -1000;
			errString = ex.toString();
		}
		catch (Error err)
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			errString = err.toString();
		}
		finally
		{
			try
			{
				// This rollback runs on every path, including after a commit. Both statements are
				// closed here in case an exception skipped the earlier close.
				con.rollback();
				if (callstmt != null)
				{

					callstmt.close();
					callstmt = null;
				}
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (Exception ex)
			{
				DatabaseTransactionServer.errorlog.debug("", ex);
				errCode = -1000;
				errString = ex.toString();
			}
			// The exception is thrown only after cleanup; otherwise the built response is
			// returned.
			if (errCode != 0)
				throw new JTSException(errCode, errString);
		}
		return response.toString();
	}
}
