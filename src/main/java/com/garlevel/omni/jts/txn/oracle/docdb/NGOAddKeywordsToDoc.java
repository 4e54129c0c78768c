/*
 * Adds keywords to a document by calling the stored procedure PRTAddKeywordsToDoc and turns its
 * out parameters into a reply XML. execute reads the request fields from the parser, binds eleven
 * procedure parameters and runs the call with the cabinet's query timeout. It then writes Status
 * between createOutputFile and closeOutputFile, and for a negative status also lock details or an
 * Error element. Any failure becomes a negative code that is thrown as JTSException from finally,
 * after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOAddKeywordsToDoc extends NGOServerInterface
{
	public NGOAddKeywordsToDoc()
	{
		super();	
	}

	public String execute(Connection con, XMLParser sXMLParser,
			XMLGenerator sXMLGen) throws JTSException
	{
		CallableStatement cstmt = null;
		int dbRetCode = 0;
		String sErrorMsg = null;
		StringBuffer outputXml = null;
		StringBuffer sKeywords = null;

		String sLockMessage = null;
		int iLockByUserIndex = 0;

		try
		{
			cstmt = con
					.prepareCall("{call PRTAddKeywordsToDoc(?,?,?,?,?,?,?,?,?,?,?)}");

			int iUserDbId = Integer
					.parseInt(sXMLParser.getValueOf("UserDBId"));
			cstmt.setInt(1, iUserDbId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			
			String asDocumentIndex = sXMLParser
					.getValueOf("DocumentIndex");
			// An empty DocumentIndex is bound as SQL NULL instead of being parsed; a non-numeric
			// value raises NumberFormatException, which ends as code -1012.
			if(!asDocumentIndex.equals(""))
				cstmt.setInt(3, Integer.parseInt(asDocumentIndex));
			else
				cstmt.setNull(3,Types.INTEGER);
			
			// A request with no Keyword fields binds NULL for both the count and the keyword
			// string.
			int iNoOfKeywords = sXMLParser.getNoOfFields("Keyword");
			if(iNoOfKeywords > 0)
				cstmt.setInt(4, iNoOfKeywords);
			else
				cstmt.setNull(4,Types.INTEGER);

			String sGroupIndex = sXMLParser.getValueOf("GroupIndex");
			if (sGroupIndex.equals(""))
				cstmt.setNull(5, Types.INTEGER);
			else
				cstmt.setInt(5, Integer.parseInt(sGroupIndex));
			

			// All keywords go in one string, each followed by JTSConstant.Char255, so keywords a,
			// b, c give a, separator, b, separator, c, separator; the count is bound on its own at
			// parameter 4.
			if(iNoOfKeywords > 0)
			{
				sKeywords = new StringBuffer(255);
				sKeywords.append(sXMLParser.getFirstValueOf("Keyword")).append(JTSConstant.Char255);
				// The loop starts at 1 because getFirstValueOf has already read the first keyword
				// and getNextValueOf moves on from there.
				for(int i = 1; i < iNoOfKeywords; i++)
					sKeywords.append(sXMLParser.getNextValueOf("Keyword")).append(JTSConstant.Char255);
				cstmt.setString(6,sKeywords.toString());
			}
			else
				cstmt.setNull(6,Types.CHAR);

			cstmt.setString(7, "Y");
			cstmt.registerOutParameter(8, Types.INTEGER); //Status
		
			String asCurrentDateTime = sXMLParser.getValueOf("CurrentDateTime"); 
			if(!asCurrentDateTime.equals(""))
				cstmt.setString(9,asCurrentDateTime);
			else
				cstmt.setNull(9,Types.CHAR);

			cstmt.registerOutParameter(10,Types.SMALLINT); //LockByUser
			cstmt.registerOutParameter(11, Types.CHAR); //LockMessage

			cstmt.setQueryTimeout(ServerProperty.getReference()
					.getQueryTimeout(sXMLParser.getValueOf("CabinetName")));

			cstmt.execute();
			outputXml = new StringBuffer(500);
			outputXml
					.append(sXMLGen.createOutputFile("NGOAddKeywordsToDoc"));

			// The status comes from out parameter 8; zero or a positive value adds no Error
			// element.
			int iDBRetCode = cstmt.getInt(8);
			outputXml.append(sXMLGen.writeValueOf("Status",String.valueOf(iDBRetCode)));

			if(iDBRetCode < 0)
			{
				// Only for these four status codes are the lock out parameters 10 and 11 read; a
				// non-null LockMessage becomes the Error text, otherwise the message comes from
				// JTSDBError for the status.
				if(iDBRetCode == -50026 || iDBRetCode == -50021 || iDBRetCode == -50147 || iDBRetCode == -50192)
				{
					iLockByUserIndex = cstmt.getInt(10);
					outputXml.append(sXMLGen.writeValueOf("LockByUser",String.valueOf(iLockByUserIndex)));

					sLockMessage = cstmt.getString(11);
					outputXml.append(sXMLGen.writeValueOf("LockMessage",sLockMessage));
					
					if(sLockMessage != null)
					{
						outputXml.append(sXMLGen.writeValueOf("Error",sLockMessage));
					}
					else
						outputXml.append(sXMLGen.writeValueOf("Error",JTSDBError.getMessage(iDBRetCode, con, iUserDbId)));
				}
				else
				{
					outputXml.append(sXMLGen.writeValueOf("Error",JTSDBError.getMessage(iDBRetCode, con, iUserDbId)));
				}
			}

			outputXml.append(sXMLGen
					.closeOutputFile("NGOAddKeywordsToDoc"));
		}
		catch (SQLException sqlex)
		{
			DatabaseTransactionServer.errorlog.debug("", sqlex);
			dbRetCode = -1003;
			// With error code 0, only SQL state 08S01 gets a translated message with the state
			// appended; any other state leaves sErrorMsg null in the thrown exception.
			if (sqlex.getErrorCode() == 0)
			{ 
				if (sqlex.getSQLState().equalsIgnoreCase("08S01"))
				{
					JTSSQLError sError = new JTSSQLError(sqlex.getSQLState());
					sErrorMsg = sError.getMessage()+ "(SQL State : " + sqlex.getSQLState() + ")";
				}
			}
			else
				sErrorMsg = sqlex.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			dbRetCode = -1012;
		}
		catch (NullPointerException nulex)
		{
			dbRetCode = -1001;
		}
		catch (Exception allex)
		{
			dbRetCode = -1000;
			sErrorMsg = allex.toString();
		}
		catch (Error e)
		{
			dbRetCode = -1000;
			sErrorMsg = e.toString();
		}
		finally
		{
			try
			{
				if(cstmt != null)
				{
					cstmt.close();
					cstmt = null;
				}
			}
			catch(Exception ce)
			{
			}
			// Throwing here means the return below runs only on success, when outputXml has been
			// built.
			if (dbRetCode != 0)
			{
				throw new JTSException(dbRetCode, sErrorMsg);
			}
		}
		return outputXml.toString();
	}
}
