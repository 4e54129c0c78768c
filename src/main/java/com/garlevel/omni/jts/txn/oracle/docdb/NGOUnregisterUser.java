/*
 * Unregisters a user by passing the user name, the user, main group, home folder and start folder
 * indexes, and optional case-superior details to PRTUnRegisterUser. The procedure's out parameter
 * 8 is returned as Status, followed by an Error element when it is negative. All numeric inputs
 * are parsed before the statement is prepared, so malformed input fails without touching the
 * database. The query timeout is taken per cabinet from ServerProperty. Exceptions are mapped to
 * JTS error codes and rethrown from finally after the statement is closed.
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
import java.sql.SQLException;

/**
 * Class : <code>NGOUnregisterUser</code>
 * Handles
 * 1. UnregisterUser
 */
public class NGOUnregisterUser extends NGOServerInterface
{    
	public String execute(Connection con, XMLParser parser, XMLGenerator generator)
		throws JTSException
	{
		int errorCode = 0;		// JTS Error Code
		String errorDescription = null;	// JTS Error Description
	    CallableStatement callableStatement = null;
		StringBuffer outputXML = null;
		try
		{
			// Get the input values from parser 
			String userName = parser.getValueOf("UserName");
			// A non-numeric value raises NumberFormatException and is reported as -1012.
			// MainGroupIndex must fit a short, from -32768 to 32767, so "40000" fails the same
			// way.
			int userIndex = Integer.parseInt(parser.getValueOf("UserIndex"));
			short mainGroupIndex = Short.parseShort(parser.getValueOf("MainGroupIndex"));
			int homeFolderIndex = Integer.parseInt(parser.getValueOf("HomeFolderIndex"));			
			int startFolderIndex = Integer.parseInt(parser.getValueOf("StartFolderIndex"));
	
			// Prepare the stored procedure call PRTUnRegisterUser 
			callableStatement = con.prepareCall("{call PRTUnRegisterUser(?,?,?,?,?,?,?,?)}");
	
			// Set the IN parameters for the stored procedure
	
			callableStatement.setString(1, userName);
			callableStatement.setInt(2, userIndex);
			callableStatement.setShort(3, mainGroupIndex);
			callableStatement.setInt(4, homeFolderIndex);
			callableStatement.setInt(5, startFolderIndex);

		   // Read the case superiors information
	       String 	superiorIndex					=   parser.getValueOf("SuperiorIndex");
		   // Empty input becomes -1, and any value of 0 or less is sent as SQL NULL, so "" and "0"
		   // both mean no superior. An input of "12" is sent as 12.
		   int iSuperiorIndex 						= 	superiorIndex.equals("")? -1 : Integer.parseInt(superiorIndex);
		   if (iSuperiorIndex > 0)
			   callableStatement.setInt(6, iSuperiorIndex);
		   else
			   callableStatement.setNull(6, java.sql.Types.INTEGER);
		   
		   String superiorFlag							=   parser.getValueOf("SuperiorFlag");
		   // An empty flag is sent as a NULL CHAR; any other text is passed unchanged.
		   if (superiorFlag.equals("")) 
		   	  callableStatement.setNull(7, java.sql.Types.CHAR);
		   else			  
	      	  callableStatement.setString(7,superiorFlag);
	            
		   callableStatement.registerOutParameter(8, java.sql.Types.INTEGER);
		   String cabinetName = parser.getValueOf("CabinetName");			
		   // The timeout is looked up by cabinet name before execution, because setQueryTimeout
		   // only affects calls made after it is set.
		   callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
	
		   // Execute the stored procedure 
		   callableStatement.execute();
	
		   // Retrieve the output parameters of the procedure 
		   int mainCode = callableStatement.getInt(8);
	
		   // Write the output XML 
		   outputXML = new StringBuffer();
		   outputXML.append(generator.createOutputFile("NGOUnregisterUser"));			
		   outputXML.append(generator.writeValueOf("Status", String.valueOf(mainCode)));
		   // This uses the one-argument JTSDBError.getMessage, without the connection and user id
		   // that the other handlers pass.
		   if(mainCode < 0)
		   {
			   outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(mainCode)));
		   }

		   outputXML.append(generator.closeOutputFile("NGOUnregisterUser"));
	
		}
		catch (SQLException sqle) 
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);	
			errorCode = -1003;
			// A vendor error code of 0 means the message is built from the SQLState lookup;
			// otherwise the driver's own message is used.
			if (sqle.getErrorCode() == 0)
				errorDescription = (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
			else
				errorDescription = sqle.getMessage();
		}
		catch (NumberFormatException nfe) 
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errorCode = -1012;
		}
		catch (NullPointerException npe) 
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			errorCode = -1001;
		}		
		catch (Exception e) 
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			errorDescription = e.toString();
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
				// Cleaning up ...	
	          	if (callableStatement != null)
	    			 callableStatement.close();   
			}
			catch(Exception e)
			{
			}
            
			// The exception is raised only after the statement has been closed. For -1012 and
			// -1001 the description is null.
			if(errorCode != 0)
				throw new JTSException(errorCode, errorDescription);
		}
		return outputXML.toString();
	}
}
