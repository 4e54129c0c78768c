/*
 * Checks the caller's session through PRTCheckUser, then requires the returned user index to have
 * a row in PDBGroupMember with GroupIndex 2, and only then writes the requested
 * PasswordExpiryWarnTime into PDBUserConfig and reads it back. The session-check result in
 * mainCode decides which branch runs: a negative code produces an Error element, and anything else
 * produces the update and an ExpiryWarnTime element. One CallableStatement, one Statement and one
 * ResultSet are shared by the steps, and all three are closed both at the end of the try and again
 * in finally. The Status element is appended in finally, so it always comes after Error or
 * ExpiryWarnTime in the output.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
* Class          : NGOSetWarnTimeForPasswordExpiry 
* Handles		   : 
  * 1. SetWarnTimeForPasswordExpiry  
*/

public class NGOSetWarnTimeForPasswordExpiry extends NGOServerInterface 
{
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException 
	{
		StringBuffer outputXML 				= null;		// Output XML
		CallableStatement callableStatement = null;
		String errorDescription 			= null;		// JTS Error Description
		String query						= null;
		ResultSet rs 						= null;
		Statement stmt 						= null;
		
		int errCode = 0;		// JTS Error Code
		int mainCode = 0;
		
		try
		{
			/*-------------------------------------------------------
				Validate the user session through PRTCheckUser
			  -------------------------------------------------------*/
			 callableStatement = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			 
			/*-------------------------------------------------------
				Get input values from parser
			  -------------------------------------------------------*/
 
			
			int userDBId 			= new Integer(parser.getValueOf("UserDBId")).intValue();
			String expiryWarnTime	= parser.getValueOf("ExpiryWarnTime").trim();
			// The value is trimmed first, so blank input such as "  " becomes 0. Non-numeric text
			// such as "ten" raises NumberFormatException, which is reported as -1012.
			int warnTime			= expiryWarnTime.equals("")?0:Integer.parseInt(expiryWarnTime);
			
			callableStatement.setInt(1,userDBId);
			callableStatement.setString(2,DatabaseTransactionServer.hostName);
			// Out parameter 3 carries the user index used in the membership query, and out
			// parameter 5 carries the status. Out parameter 4 is registered but never read.
			callableStatement.registerOutParameter(3,Types.INTEGER);
			callableStatement.registerOutParameter(4,Types.INTEGER);
			callableStatement.registerOutParameter(5,Types.INTEGER);
			
			callableStatement.execute();
	
			int userIndex = callableStatement.getInt(3);
			mainCode		= callableStatement.getInt(5); 
	
			outputXML = new StringBuffer(100);
			outputXML.append(generator.createOutputFile("NGOSetWarnTimeForPasswordExpiry"));			
			stmt = con.createStatement();
			// The membership check runs only when the session check returned 0. If no row matches,
			// mainCode is forced to -50012, so the update below is skipped. For example, user
			// index 17 with no GroupIndex 2 row yields Status -50012 plus an Error message.
			if(mainCode == 0)
			{
				query = "SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = "+userIndex+" AND GroupIndex = 2";
				rs = stmt.executeQuery(query);
				if(!rs.next())
					mainCode = -50012;
				else
					rs.close();
			}
			
			// The error text is looked up with the connection and user id. A positive mainCode is
			// not treated as an error and falls through to the update.
			if(mainCode<0)
				outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(mainCode,con,userDBId)));
			else
			{
				// The update has no WHERE clause, so it sets the column on all rows of
				// PDBUserConfig.
				query = "Update PDBUserConfig set PasswordExpiryWarnTime = "+warnTime;
				stmt.executeUpdate(query);
				
				query = " SELECT PasswordExpiryWarnTime FROM PDBUserConfig ";
				rs = stmt.executeQuery(query);					
				// If the table has no rows, warnTime keeps the parsed input value. Otherwise the
				// stored value is echoed back; for example, input "30" is written and then read
				// back as 30.
				if(rs.next())
					warnTime = rs.getInt(1);
				outputXML.append(generator.writeValueOf("ExpiryWarnTime", String.valueOf(warnTime)));				
			}
			query = null;
			// Closing here and again in finally is harmless, because JDBC close on an already
			// closed object has no effect.
			if (rs != null)			rs.close();
			if (stmt != null)  		stmt.close();
			if (callableStatement != null)	callableStatement.close();	
		}
		catch (SQLException sqle) 
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);	
			errCode = -1003;
			
			if (sqle.getErrorCode() == 0)
				errorDescription = (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
			else
				errorDescription = sqle.getMessage();
		}
		catch (NumberFormatException nfe) 
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errCode = -1012;
		}
		catch (NullPointerException npe) 
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			errCode = -1001;
		}		
		catch (Exception e) 
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errorDescription = e.toString();
		}
		catch (Error er) 
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			errCode = -1000;
			errorDescription = er.toString();
		}
		finally
		{
			try
			{
				// Cleaning up ...
								
				if (rs != null)			
					rs.close();
				
				if (stmt != null) 
					stmt.close();
				
				if (callableStatement != null)	
					callableStatement.close();	
				
				// Status is written even when an exception was caught, but in that case the buffer
				// is discarded because the throw below follows. Any failure inside this block is
				// swallowed.
				outputXML.append(generator.writeValueOf("Status", String.valueOf(mainCode)));
				outputXML.append(generator.closeOutputFile("NGOSetWarnTimeForPasswordExpiry"));
			}
			catch(Exception e)
			{
			}
			
			// For the NumberFormatException and NullPointerException cases the description stays
			// null.
			if(errCode != 0)
				throw new JTSException(errCode, errorDescription);
		}
		return outputXML.toString();
	}
}
