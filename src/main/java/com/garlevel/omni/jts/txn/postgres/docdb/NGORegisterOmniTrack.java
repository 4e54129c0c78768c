/*
 * Registers a track entry through the PostgreSQL function PRTRegisterOmniTrack, inside a manually
 * controlled transaction. Eight values come from the request XML and the server's host name. The
 * function's text result is split on JTSConstant.Char255, and its first token becomes the Status
 * element. A negative status adds an Error message and rolls back, while zero or above commits.
 * Failures map to JTSException codes -1003 (SQL), -1012 (bad number), -1001 (null) or -1000
 * (anything else), thrown from finally once the statement is closed.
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

public class NGORegisterOmniTrack extends NGOServerInterface
{
	public String execute(Connection gObjDBConnection, XMLParser gObjInXMLParser, XMLGenerator gObjOutputXML) throws JTSException
	{
		PreparedStatement inStatement			= null;
		ResultSet rs					= null;
		java.lang.Object gObjectValue				= null;

		String dbErrorDescription		= null;
		int mainCode				= 0;

		StringBuffer gBufOutputXML		= null;

		// Because the function is called through SELECT, its return value arrives as the first
		// column of a one-row result set.
		String gStrCallString		= "Select PRTRegisterOmniTrack(?,?,?,?,?,?,?,?)";

		try
		{
 			// With auto-commit off, the function's changes stay pending until the status is known
 			// below.
 			gObjDBConnection.setAutoCommit(false);
			inStatement = gObjDBConnection.prepareStatement(gStrCallString);

			inStatement.setInt(1,Integer.parseInt(gObjInXMLParser.getValueOf("UserDBId")));
			inStatement.setString(2,DatabaseTransactionServer.hostName);
			inStatement.setString(3,gObjInXMLParser.getValueOf("UserName"));
			String tempString = gObjInXMLParser.getValueOf("MainGroupIndex");
			// An empty MainGroupIndex becomes 0 and an empty FolderIndex becomes -2; non-numeric
			// text throws NumberFormatException, which is reported as -1012.
			inStatement.setInt(4, tempString.equals("") ? 0 : Integer.parseInt(tempString));
			tempString = gObjInXMLParser.getValueOf("FolderIndex");
			inStatement.setInt(5, tempString.equals("") ? -2 : Integer.parseInt(tempString));
			if(gObjInXMLParser.getValueOf("CurrentDateTime").equals(""))
				inStatement.setNull(6, Types.LONGVARCHAR);
			else
				inStatement.setString(6,gObjInXMLParser.getValueOf("CurrentDateTime"));
			tempString = gObjInXMLParser.getValueOf("ImageVolumeIndex");
			// -1 marks an absent volume index and is sent as SQL NULL, so a request that
			// explicitly holds "-1" is also sent as NULL.
			int tempInt = tempString.equals("") ? -1 : Integer.parseInt(tempString);
			if(tempInt != -1)
				inStatement.setInt(7, tempInt);
			else
				inStatement.setNull(7, Types.INTEGER);
			tempString = gObjInXMLParser.getValueOf("ActionItemFolderIndex");
			inStatement.setInt(8, tempString.equals("") ? -2 : Integer.parseInt(tempString));
			inStatement.execute();
			rs = null;
			tempString = "";
			// Starting at -1 means that if no row or an empty string comes back, no Status is
			// written and the transaction is rolled back.
			tempInt = -1;
			gBufOutputXML = new StringBuffer(500);
			gBufOutputXML.append(gObjOutputXML.createOutputFile("NGORegisterOmniTrack"));
			rs = inStatement.getResultSet();
			if(rs!=null && rs.next())
			{
				tempString = rs.getString(1);
				if(!tempString.equals(""))
				{
					StringTokenizer stTokenizer = new StringTokenizer(tempString,JTSConstant.Char255);
					// Only the first token is used: a result whose first token is " 3 " trims to
					// 3, writes Status 3 and commits.
					tempInt = Integer.parseInt(stTokenizer.nextToken().trim());
					gBufOutputXML.append(gObjOutputXML.writeValueOf("Status",String.valueOf(tempInt)));
					if(tempInt < 0)
						gBufOutputXML.append(gObjOutputXML.writeValueOf("Error",JTSDBError.getMessage(tempInt)));
				}
			}
			gBufOutputXML.append(gObjOutputXML.closeOutputFile("NGORegisterOmniTrack"));
			if(tempInt >= 0)
				gObjDBConnection.commit();
			else
				gObjDBConnection.rollback();
		}
		catch(SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("",sqle);
			mainCode		= -1003;
			dbErrorDescription	= sqle.getMessage(); 
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			mainCode		= -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			mainCode		= -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode		= -1000;
			dbErrorDescription	= e.toString();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("",er);
			mainCode = -1000;
			dbErrorDescription = er.toString();
		}
		finally
		{
			try
			{
				// This rollback runs on every path; after a commit it has nothing left to undo,
				// and after a failure it discards the function's pending work.
				gObjDBConnection.rollback();
				if(inStatement != null)
				{
					inStatement.close();
					inStatement		= null;
				}
				rs = null;
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mainCode		= -1000;
				dbErrorDescription	= e.toString();
			}

			if(mainCode != 0)
			{
				// Throwing inside finally overrides the return below, so the caller receives
				// either the full XML or an exception, never both.
				throw new JTSException(mainCode,dbErrorDescription);
			}
		}
        
        return gBufOutputXML.toString();
    }	
}
