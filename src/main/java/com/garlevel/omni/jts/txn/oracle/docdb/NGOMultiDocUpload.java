/*
 * Creates documents in many folders in one request by packing each folder entry from the request
 * into batches and passing each batch to PRTMultiDocUpload. execute turns auto-commit off and
 * builds batches whose total length stays below maxInputLen * maxInputVars. It calls
 * executeProcedure for each full batch and for the last one. Rows returned for each batch are
 * appended to a shared Documents element. One commit or rollback covers every batch, after which
 * the original auto-commit setting is restored.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

/**
 * This class used for upload the multiple documents
 * 
 *
 */
public class NGOMultiDocUpload extends NGOServerInterface
{
	/**
	 * These limits are reset at the start of each execute and read by executeProcedure: 3500
	 * characters per input parameter, across 15 input parameters.
	 */
	int maxInputLen;
	int maxInputVars;
	boolean firstCall;
	/**
	 * This method Creates the multiple documents in folder
	 *
	 * <p>
	 * stored procedure call :
	 * {call PRTMultiDocUpload(l_UserDbId,hostName,l_Inputdata,l_Status,l_DocCursor)}
	 * </p>
	 *
	 * @param con
	 *            instance of jtsconnection
	 * @param parser
	 *            instance of XMLParser
	 * @param xmlGen
	 *            instance of XMLGenerator
	 *
	 * @return xml string
	 * @throws JTSException
	 */
	public String execute(Connection con, XMLParser parser, XMLGenerator xmlGen)
	    throws JTSException
	{
		maxInputLen = 3500;
		maxInputVars = 15;
		firstCall = true;
		boolean AutoComitBehaviour = false;
		StringBuffer xmlBuffer = null;
		int errCode = 0;
		String error = null;
		int status = 0;
		try
		{
			// get connection autocommit behaviour
			AutoComitBehaviour = con.getAutoCommit();
			// Auto-commit is turned off so that the batches of this request can be committed or
			// rolled back together in the finally block.
			if (AutoComitBehaviour == true)
				con.setAutoCommit(false);
			// One call can carry 3500 * 15 = 52500 characters; availableLen tracks how much of
			// that the current batch still has free.
			int remLength = maxInputLen * maxInputVars;
			int availableLen = remLength;
			StringBuffer folderStr = new StringBuffer(5000);
			xmlBuffer = new StringBuffer(5000);
			xmlBuffer.append(xmlGen.createOutputFile("NGOMultiDocUpload"));
			xmlBuffer.append("<Documents>");

			int l_UserDbId = Integer.parseInt(parser.getValueOf("UserDBId"));
			// The Folders value is itself XML and is parsed again to list its Folder entries; with
			// no entries, no procedure call is made and Status is 0.
			XMLParser xmlFolder = new XMLParser(parser.getFirstValueOf("Folders"));
			int noOfFolder = xmlFolder.getNoOfFields("Folder");
			String str = "";
			if (noOfFolder > 0)
			{
				str = JTSConstant.Char252 + xmlFolder.getFirstValueOf("Folder")
				    + JTSConstant.Char255;
				// A single wrapped folder that cannot fit into one call sets -50074; nothing has
				// been executed yet at this point.
				if (str.length() >= remLength)
					status = -50074;
				else
				{
					folderStr.append(str);
					availableLen = remLength - str.length();
				}
				if (status != -50074)
				{
					for (int i = 1; i < noOfFolder; i++)
					{
						str = JTSConstant.Char252 + xmlFolder.getNextValueOf("Folder")
						    + JTSConstant.Char255;
						if (str.length() >= remLength)
						{
							status = -50074;
							break;
						}
						// If the next entry does not fit, the current batch is sent first. For
						// example, with wrapped entries of 20000 characters each, after two
						// entries availableLen is 12500, so the third entry starts a new batch
						// with 32500 left.
						if (str.length() >= availableLen)
						{
							status = executeProcedure(con, l_UserDbId, folderStr,
							    xmlBuffer);
							// A nonzero status stops batching; it is reported in the XML and
							// triggers the rollback below.
							if (status != 0)
								break;
							folderStr = new StringBuffer(5000);
							folderStr.append(str);
							availableLen = remLength - str.length();
						}
						else
						{
							folderStr.append(str);
							availableLen = availableLen - str.length();
						}
					}
				}
				// availableLen differs from remLength only when the pending batch holds at least
				// one entry, so an empty batch is never sent.
				if (status == 0 && availableLen != remLength)
				{
					status = executeProcedure(con, l_UserDbId, folderStr, xmlBuffer);
				}
			}
			// Status and Error are written after the Documents element, so they follow any rows
			// from batches that have already run.
			xmlBuffer.append("</Documents>");
			xmlBuffer.append(xmlGen.writeValueOf("Status", String.valueOf(status)));
			if (status < 0)
				xmlBuffer.append(xmlGen.writeValueOf("Error", JTSDBError
				    .getMessage(status, con, l_UserDbId)));
			xmlBuffer.append(xmlGen.closeOutputFile("NGOMultiDocUpload"));

		}
		catch (SQLException ex)
		{
			DatabaseTransactionServer.errorlog.debug("", ex);
			errCode = -1003;

			if (ex.getErrorCode() == 0)
			{
				JTSSQLError sqlerr = new JTSSQLError(ex.getSQLState());
				error = sqlerr.getMessage() + "(SQL State : " + ex.getSQLState()
				    + ")";
			}
			else
				error = ex.getMessage();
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
			error = ex.toString();
		}
		catch (Error er)
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			errCode = -1000;
			error = er.toString();
		}
		finally
		{
			try
			{
				// Any nonzero status, including one from an earlier batch, rolls back every batch
				// of this request. Auto-commit is restored after the commit or rollback.
				if ((status != 0) || (errCode != 0))
					con.rollback();
				else
				{
					try
					{
						con.commit();
					}
					catch (SQLException e)
					{
						// A failed commit is reported as -1003 and followed by a rollback.
						DatabaseTransactionServer.errorlog.debug("", e);
						errCode = -1003;
						error = e.getMessage();
						con.rollback();
					}
				}
				if (AutoComitBehaviour == true)
					con.setAutoCommit(true);
			}
			catch (SQLException e)
			{
				// do nothing
			}
			// Thrown only after the transaction has ended and auto-commit has been restored.
			if (errCode != 0)
				throw new JTSException(errCode, error);
		}

		return xmlBuffer.toString();
	}

	/**
	 * Splits one batch across the 15 input parameters of PRTMultiDocUpload, runs the procedure,
	 * and appends one Document element for each returned row. It returns the procedure's status,
	 * and any exception propagates to execute.
	 */
	private int executeProcedure(Connection con, int l_UserDbId,
	    StringBuffer folderStr, StringBuffer xmlBuff) throws Exception
	{
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int status = 0;
		try
		{
			cstmt = con.prepareCall("{call PRTMultiDocUpload(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			cstmt.setInt(1, l_UserDbId); // User DbId
			cstmt.setString(2, DatabaseTransactionServer.hostName); // hostname

			// set input variable, split into chunks of maxInputLen
			String inputData = folderStr.toString();
			// For example, 8000 characters give iter = ceil(8000 / 3500) = 3; because execute
			// keeps each batch below 52500 characters, iter never exceeds 15.
			int iter = (int)Math.ceil(inputData.length() / (double)maxInputLen);
			int pos = 0;
			int part;
			for (part = 1; part < iter; part++)
			{
				cstmt.setString(2 + part, inputData.substring((part - 1) * maxInputLen, (part)
				    * maxInputLen));
			}
			// After the loop, part equals iter, so this binds the remainder; for 8000 characters,
			// parameter 5 gets characters 7000 to 7999. An empty batch would give iter 0 and bind
			// "" to parameter 3.
			cstmt.setString(2 + part, inputData.substring((part - 1) * maxInputLen));
			// The input parameters after the last chunk, up to parameter 17, are bound as SQL
			// NULL.
			for (int i = part + 1; i <= maxInputVars; i++)
				cstmt.setNull(2 + i, Types.VARCHAR);

			// Status is parameter 18 and the cursor is parameter 19, directly after the 15 input
			// parameters.
			int stat = 2 + maxInputVars + 1;
			int cur = 2 + maxInputVars + 2;

			cstmt.registerOutParameter(stat, Types.INTEGER); // Status
			cstmt.registerOutParameter(cur, OracleTypes.CURSOR); // AttachedRefCursor

			cstmt.execute();
			status = cstmt.getInt(stat);
			// The cursor is read only on success; otherwise only the status goes back to execute.
			if (status == 0)
			{
				rs = (ResultSet)cstmt.getObject(cur);
				XMLGenerator xmlgen = new XMLGenerator();
				while (rs.next())
				{
					xmlBuff.append("<Document>");
					// Cursor columns 2 to 5 are read by position and written without trimming or
					// NULL checks.
					xmlBuff.append(xmlgen.writeValueOf("DocumentIndex", String
					    .valueOf(rs.getInt(2))));
					xmlBuff.append(xmlgen.writeValueOf("DocumentName", rs.getString(3)));
					xmlBuff.append(xmlgen.writeValueOf("ParentFolderIndex", String
					    .valueOf(rs.getInt(4))));
					xmlBuff.append(xmlgen.writeValueOf("ParentFolderName", rs.getString(5)));
					xmlBuff.append("</Document>\n");
				}
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
			}
		}
		finally
		{
			// Closing here also covers exceptions thrown during the call, which still propagate to
			// execute.
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
			if (cstmt != null)
			{
				cstmt.close();
				cstmt = null;
			}
		}
		return status;
	}
}
