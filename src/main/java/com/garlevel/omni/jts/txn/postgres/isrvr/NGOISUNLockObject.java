/*
 * Releases a lock by calling the DBUnlockObject database function for the site, volume and volume
 * block given in the request, and returns the function's status as XML. The call runs with
 * auto-commit off. Status zero commits; anything else rolls back and adds an Error element from
 * JTSDBError. Every exception is logged and mapped to a JTSException code thrown from finally.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISUNLockObject extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXML   = null;

		CallableStatement cstmt = null;

		int returnCode   = 0;
		int errorCode    = 0;

		String errorMessage = null;

		try
		{
			con.setAutoCommit(false);

			short volumeId  = 0;

			int volBlockId  = 0;

			ResultSet       rs    = null;
			cstmt = con.prepareCall("Select DBUnlockObject(?,?,?)");
			// SiteId and VolumeId are parsed as shorts and VolBlockId as an int. A non-number, or
			// a short out of range such as 40000, ends as -1012 before the call runs.
			cstmt.setShort(1, Short.parseShort(parser.getValueOf("SiteId")));
			cstmt.setShort(2, Short.parseShort(parser.getValueOf("VolumeId")));
			cstmt.setInt(3, Integer.parseInt(parser.getValueOf("VolBlockId")));

			String cabName  = parser.getValueOf("CabinetName");

			cstmt.execute();

			rs = cstmt.getResultSet();

			outputXML = new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGOISUNLockObject"));

			// When the function returns no row, errorCode stays 0, so no Status element is written
			// and the transaction still commits.
			if ((rs != null) && rs.next())
			{
				errorCode = Integer.parseInt(rs.getString(1));

				outputXML.append(generator.writeValueOf("Status",String.valueOf(errorCode)));
			}

			if (errorCode != 0)
			{
				outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorCode)));
				con.rollback();
			}
			else
			{
				con.commit();
			}

			outputXML.append(generator.closeOutputFile("NGOISUNLockObject"));
		}
		catch(SQLException sqle)
		{
			// data base error
			ErrorLogger.getError(sqle);

			// -1003 marks a database failure. A failed rollback changes this to -1000, with the
			// full exception text as the message.
			returnCode   = -1003;
			errorMessage = sqle.getMessage();

			try
			{
				// rollback if exception comes
				con.rollback();
			}
			catch(Exception e)
			{
				ErrorLogger.getError(e);

				returnCode   = -1000;
				errorMessage = sqle.toString();
			}
		}
		catch(NumberFormatException nfe)
		{
			ErrorLogger.getError(nfe);
			returnCode = -1012;
		}
		catch(NullPointerException npe)
		{
			ErrorLogger.getError(npe);
			returnCode = -1001;
		}
		catch(Exception e)
		{
			ErrorLogger.getError(e);

			returnCode   = -1000;
			errorMessage = e.toString();
		}
		catch(Error err)
		{
			ErrorLogger.getError(err);

			returnCode   = -1000;
			errorMessage = err.toString();
		}
		finally
		{
			try
			{
				if (cstmt != null)
				{
					cstmt.close();
					cstmt = null;
				}
			}
			catch(SQLException ex)
			{
				// no action required
			}

			if (returnCode != 0)
			{
				throw new  JTSException(returnCode,errorMessage);
			}
		}

		return outputXML.toString();
	}
}
