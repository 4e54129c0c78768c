/*
 * Sets full-text-search data for one document by calling the database function PRTSetFTSDataEx
 * with the user database id, this server's host name, a timestamp, the document index and a flag
 * taken from the request XML. The first column of the returned row is a status, which is written
 * to the reply XML; a negative status also adds its error message and rolls back, and any other
 * status commits. Every caught exception is turned into a JTSException that carries a main code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOFTSSetFTSDataEx extends NGOServerInterface
{

	public NGOFTSSetFTSDataEx()
	{
		super();
	}

	public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException 
	{
		PreparedStatement stmt_SetFTSDataEx		=	null;
		ResultSet resultSet						=	null;
		StringBuffer outputXML					=	null;
		int mainCode							=	0;
		String subCode							=	null;
		try 
		{
		
			// Auto-commit is off so the procedure's changes are kept only by the explicit commit
			// below.
			connection.setAutoCommit(false);
			int userDbId									=	Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			String lastModifiedDateTime						=	xmlParser.getValueOf("CurrentDateTime");
			String docIndex									=	xmlParser.getValueOf("DocumentIndex");
			// An empty DocumentIndex is sent as 0, while a non-numeric one ends with main code
			// -1012.
			int documentIndex								=	((docIndex.equals(""))?0:Integer.parseInt(docIndex));	
			String ftsFlag									=	xmlParser.getValueOf("FTSFlag");

			stmt_SetFTSDataEx			=	connection.prepareStatement("select PRTSetFTSDataEx(?,?,?,?,?)");
			
			stmt_SetFTSDataEx.setInt(1, userDbId);
			stmt_SetFTSDataEx.setString(2, DatabaseTransactionServer.hostName);
			// An empty date or flag is bound as SQL NULL rather than as an empty string.
			if(!lastModifiedDateTime.equals(""))
			stmt_SetFTSDataEx.setString(3,lastModifiedDateTime);
			else
				stmt_SetFTSDataEx.setNull(3, Types.CHAR);
			stmt_SetFTSDataEx.setInt(4, documentIndex);
			if(!ftsFlag.equals(""))
			stmt_SetFTSDataEx.setString(5, ftsFlag);
			else
				stmt_SetFTSDataEx.setNull(5, Types.VARCHAR);
			stmt_SetFTSDataEx.execute();

			outputXML	=	new StringBuffer(500);
			outputXML.append(xmlGen.createOutputFile("NGOFTSSetFTSDataEx"));
			
			// Status returned by the procedure; stays negative if no row comes back
			int status = -1;
			
			resultSet = stmt_SetFTSDataEx.getResultSet();
			// If no row comes back, no Status element is written and status stays -1, so the work
			// is rolled back.
			if(resultSet!=null && resultSet.next())
			{
				status	=	resultSet.getInt(1);
				outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
				if (status < 0)
					outputXML.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status)));
				resultSet.close();
			}
			outputXML.append(xmlGen.closeOutputFile("NGOFTSSetFTSDataEx"));
			
			// A failing commit is caught as SQLException and becomes main code -1003.
			if(status >= 0)
				connection.commit();
			else
				connection.rollback();
		}
		catch (SQLException sqe) 
		{
			DatabaseTransactionServer.errorlog.debug("", sqe);
			mainCode = -1003;
			subCode = sqe.getMessage();
		}
		catch (NumberFormatException ne) 
		{
			DatabaseTransactionServer.errorlog.debug("", ne);
			mainCode = -1012;
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		}
		finally
		{
			try 
			{
				// mainCode is nonzero only after a catch block ran, so this rollback covers
				// failures that skipped the commit or rollback above.
				if(mainCode!=0)
					connection.rollback();
				if(stmt_SetFTSDataEx != null)
					stmt_SetFTSDataEx.close();
			} 
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				mainCode = -1000;
				subCode = e.toString();
			}
			// Throwing from finally means the return below runs only when no exception was caught.
			if (mainCode != 0)
				throw new JTSException(mainCode, subCode);
		}
		return outputXML.toString();
	}
}
