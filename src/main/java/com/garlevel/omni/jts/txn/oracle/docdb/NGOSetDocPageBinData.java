/*
 * Stores binary annotation data for one page of a given document version and returns an XML reply
 * with the procedure's status. The request's indexes and version are converted first, and then
 * PRTSetDocPageBinData runs with auto-commit turned off. When its return code is non-negative, the
 * statement, out parameter 7 (registered as a BLOB) and the AnnotationData text go to a
 * LargeObjectInterface implementation whose class name is configured per cabinet. The transaction
 * is committed after the reply is built; on any caught failure the finally block rolls back,
 * restores auto-commit and throws a JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.LargeObjectInterface;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class NGOSetDocPageBinData extends NGOServerInterface
{
	public NGOSetDocPageBinData() 
	{
	}

	/**
	 * Transaction method to implement the setting of Document Page Bin Data Attributes .
	 * @param connection java.sql.Connection
	 * @param xmlParser XMLParser
	 * @param xmlGen XMLGenerator
	 * @return java.lang.String
	 */
	public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
	{
		StringBuffer outputTagBuffer=null;
		CallableStatement callableStatement = null;
		int errorCode = 0;
		String errorDescription = null;

		try
		{
			String tmpStr=null;
			int binDataSize=0;
			int returnCode=0;

			int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));

			tmpStr=xmlParser.getValueOf("DocumentIndex");
			int DocumentIndex=((tmpStr.equals(""))?0:Integer.parseInt(tmpStr));

			tmpStr=xmlParser.getValueOf("PageNo");
			int pageNo=((tmpStr.equals(""))?0:Integer.parseInt(tmpStr));

			tmpStr=xmlParser.getValueOf("VersionNo");

			// Keep only one digit after the decimal point
			String versionNo=(tmpStr.equals(""))?"0":(tmpStr.indexOf('.') < 0 ? tmpStr : tmpStr.substring(0,Math.min(tmpStr.length(),tmpStr.indexOf('.')+2)));
			// A version that is not numeric makes BigDecimal throw NumberFormatException, which is
			// reported as -1012.
			BigDecimal VersionNo = new BigDecimal((versionNo));

			String binClassName=ServerProperty.getReference().getBinClassName(xmlParser.getValueOf("CabinetName"));

			callableStatement = connection.prepareCall("{call PRTSetDocPageBinData(?,?,?,?,?,?,?)}");
			callableStatement.setInt(1, userDBId);
			callableStatement.setString(2, DatabaseTransactionServer.hostName);
			callableStatement.setInt(3, DocumentIndex);
			callableStatement.setInt(4,pageNo);

			// Turned off before execute so that the procedure's changes and the binary write are
			// committed together below, or rolled back in finally.
			connection.setAutoCommit(false);

			callableStatement.setBigDecimal(5, VersionNo);
			callableStatement.registerOutParameter(6, java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(7, java.sql.Types.BLOB);

			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			callableStatement.execute();

			outputTagBuffer=new StringBuffer(500);
			outputTagBuffer.append(xmlGen.createOutputFile("NGOSetDocPageBinData"));
			// A negative code is not an exception, so in that case the procedure's work is still
			// committed below, with only an Error message in the reply.
			returnCode=callableStatement.getInt(6);

			outputTagBuffer.append(xmlGen.writeValueOf("Status",String.valueOf(returnCode)));

			if (returnCode < 0)
			{
				outputTagBuffer.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(returnCode, connection, userDBId)));
			}
			else
			{
				tmpStr=xmlParser.getValueOf("AnnotationData","Binary");
				// If the configured class cannot be loaded or instantiated, or does not implement
				// LargeObjectInterface, the general Exception handler reports -1000 with the
				// exception text.
				LargeObjectInterface LOMObject = (LargeObjectInterface) Class.forName(binClassName).newInstance();

				LOMObject.SetBinaryObject(callableStatement, 7, tmpStr);

			}
			outputTagBuffer.append(xmlGen.closeOutputFile("NGOSetDocPageBinData"));

			// The statement is closed before the commit.
			callableStatement.close();
			callableStatement = null;

			connection.commit();
			// Auto-commit is restored only on this success path; failure paths restore it in the
			// finally block.
			connection.setAutoCommit(true);
		}
		catch (SQLException excp)
		{
			DatabaseTransactionServer.errorlog.debug("", excp);
			errorCode = -1003;
			if(excp.getErrorCode() == 0)
			{
				// With a vendor code of 0, only SQLState 08S01 gets a description; any other state
				// leaves the description null.
				if (excp.getSQLState().equalsIgnoreCase("08S01"))
					errorDescription = new JTSSQLError(excp.getSQLState()).getMessage() + "(SQL State : " + excp.getSQLState() + ")";
			}
			else
			{
				errorDescription = excp.getMessage();
			}
		}
		catch (NumberFormatException Err)
		{
			DatabaseTransactionServer.errorlog.debug("", Err);
			errorCode = -1012;
		}
		catch (NullPointerException excp)
		{
			DatabaseTransactionServer.errorlog.debug("", excp);
			errorCode = -1001;
		}
		catch (Exception Excp)
		{
			DatabaseTransactionServer.errorlog.debug("", Excp);
			errorCode = -1000;
			errorDescription = Excp.toString();
		}
		catch (Error er)
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			errorCode = -1000;
			errorDescription = er.toString();
		}
		finally
		{
			try 
			{
				if(callableStatement != null)
				{
					callableStatement.close();
					callableStatement = null;
				}
			} 
			catch (Exception excp) 
			{
			}

			// Rollback undoes both the procedure's changes and any binary write, since auto-commit
			// was off; a failure during rollback is ignored so the original error is still thrown.
			if(errorCode != 0)
			{
				try 
				{
					connection.rollback();
					connection.setAutoCommit(true);
				} 
				catch (Exception excp) 
				{
				}
				throw new JTSException(errorCode, errorDescription);
			}
		}
		return outputTagBuffer.toString();
	}
}
