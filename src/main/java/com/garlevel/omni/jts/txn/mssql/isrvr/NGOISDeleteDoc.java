package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* This is for deleting a document 
*/
public class NGOISDeleteDoc extends NGOServerInterface
{
	/**
	* This function implements delete document function
	* @return Returns the XML containing success message if the execution is successfull else throw JTSException
	* @param con database connection
	* @param parser input XML parser
	* @param generator output XML generator
	* @throws JTSException 
	*/
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		CallableStatement stmt = null;
		int mainCode = 0;
		String errDesc = null;
		StringBuffer outputXml = null;

		try
		{
			//Getting the values of the input XML
			ResultSet result = null;		
			
			String cabinetName = parser.getValueOf("CabinetName");
			
			//Creating the call statement with the parameter marker
			stmt = con.prepareCall("exec SQLDeleteDoc ?,?");
			// VolumeIndex must fit a short and DocumentIndex an int. An empty or out-of-range
			// value ends in code -1012.
			stmt.setShort(1, Short.parseShort(parser.getValueOf("VolumeIndex")));
			stmt.setInt(2, Integer.parseInt(parser.getValueOf("DocumentIndex")));
			
			//Setting the query timeout for the execution
			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			 
			//Executing the statement
			stmt.execute();
			result = stmt.getResultSet();
			
			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOISDeleteDoc"));
			int errorCode = 0;
			// With no row returned, errorCode stays 0 and no Status or Error is written.
			if (result != null)
			{
				if (result.next())
				{
					errorCode = result.getInt(1);
					outputXml.append(generator.writeValueOf("Status", String.valueOf(errorCode)));
				}						
			}
			// A nonzero status from the procedure goes into the XML rather than being thrown.
			if (errorCode != 0)
				outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorCode)));
			
			outputXml.append(generator.closeOutputFile("NGOISDeleteDoc"));
		}
		catch (SQLException exec)
		{
			// SQL errors map to -1003 with the driver message. Parse errors map to -1012 and null
			// references to -1001, both without a description.
			ErrorLogger.getError(exec);
			mainCode = -1003;
			errDesc = exec.getMessage();
		}
		catch (NumberFormatException ne)
		{
			ErrorLogger.getError(ne);
			mainCode = -1012;
		}
		catch (NullPointerException nl)
		{
			ErrorLogger.getError(nl);
			mainCode = -1001;
		}
	  	catch (Exception exceptionAll)
		{
			ErrorLogger.getError(exceptionAll);
			mainCode = -1000;
			errDesc = exceptionAll.toString();
		}
	  	catch(Error err)
	  	{
			ErrorLogger.getError(err);
			mainCode = -1000;
			errDesc = err.toString();
	  	} 	
	  	finally
	  	{
			try
			{
				if (stmt != null)
				{
					stmt.close();
					stmt=null;
				}						
			}
			catch(SQLException ex){}

			// The statement is closed first, so it is released even when this throw follows.
			if (mainCode != 0)
				throw new JTSException(mainCode, errDesc);
		} 	
		return outputXml.toString();
	}
}
