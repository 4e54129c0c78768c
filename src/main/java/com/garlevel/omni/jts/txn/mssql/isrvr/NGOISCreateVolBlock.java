/*
 * Creates a volume block by calling the SQLCreateVolBlock stored procedure with a volume index, a
 * site id and an optional block id. It then turns the first row of the procedure's result into
 * output XML: a status, the block path, volume name, size, replicate type, new block id, site
 * address, port and home site. Any exception or Error is logged and mapped to a numeric code. That
 * code is thrown as a JTSException only after the statement has been closed.
 */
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
import java.sql.Types;

/**
* This is Volume Block create function
*/
public class NGOISCreateVolBlock extends NGOServerInterface
{
	/**
	* This function implements volume block create function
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
			
			int volBlkId = 0;
			String volBlkPath = null, volName = null, replicateType = null, siteAdd = null;
			
			String cabinetName = parser.getValueOf("CabinetName");
			
			//Creating the call statement with the parameter marker
			stmt = con.prepareCall("exec SQLCreateVolBlock ?,?,?");
			stmt.setShort(1, Short.parseShort(parser.getValueOf("VolumeIndex")));
			stmt.setShort(2, Short.parseShort(parser.getValueOf("SiteId")));
			
			String strVolBlkId = parser.getValueOf("VolBlockId");
			// An empty VolBlockId binds SQL NULL instead of being parsed, so Integer.parseInt
			// never sees the empty string, which would raise NumberFormatException and end as code
			// -1012.
			if (strVolBlkId.equals(""))
      			stmt.setNull(3, Types.INTEGER);
      		else
				stmt.setInt(3, Integer.parseInt(strVolBlkId));
			
			//Setting the query timeout for the execution
			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			 
			//Executing the statement
			stmt.execute();
			
			// The result holds the status in column 1 and the block details in columns 2 to 9, all
			// read from the same first row.
			result = stmt.getResultSet();
			
			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOISCreateVolBlock"));
			int errorCode = 0;
			if (result != null)
			{
				if (result.next())
				{
					errorCode = result.getInt(1);
					outputXml.append(generator.writeValueOf("Status", String.valueOf(errorCode)));
				}						
			}
			// A nonzero status adds an Error element with the message from JTSDBError, and the
			// block fields are still written after it.
			if (errorCode != 0)
				outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorCode)));
			
			volBlkPath = result.getString(2);	
			// wasNull must follow the getString call for the same column, so a NULL path becomes
			// an empty element instead of trim being called on null.
			outputXml.append(generator.writeValueOf("VolBlockPath",result.wasNull()?"":volBlkPath.trim()));
			
			volName = result.getString(3);	
			outputXml.append(generator.writeValueOf("VolumeName",result.wasNull()?"":volName.trim()));
			// getShort returns 0 for SQL NULL, so an absent numeric column appears as 0 in the
			// output.
			outputXml.append(generator.writeValueOf("VolBlockSize",String.valueOf(result.getShort(4))));
			replicateType = result.getString(5);
			outputXml.append(generator.writeValueOf("ReplicateType",result.wasNull()?"":replicateType.trim()));	  
			volBlkId = result.getInt(6);	
			outputXml.append(generator.writeValueOf("NewBlockId",String.valueOf(volBlkId)));	
			siteAdd = result.getString(7);	
			outputXml.append(generator.writeValueOf("SiteAdd",result.wasNull()?"":siteAdd.trim()));	 
			outputXml.append(generator.writeValueOf("PortId",String.valueOf(result.getShort(8))));	 
			outputXml.append(generator.writeValueOf("HomeSite",String.valueOf(result.getShort(9))));	 
					 
			//Closing the root tag of the outputXML
			outputXml.append(generator.closeOutputFile("NGOISCreateVolBlock"));
		}
		catch (SQLException exec)
		{
			ErrorLogger.getError(exec);
			// The codes are -1003 for SQL errors with the driver message, -1012 for unparsable
			// numbers, -1001 for null values and -1000 for anything else.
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

			// The throw sits in finally after the close, so the statement is released first, and
			// outputXml is returned only when mainCode stays 0.
			if (mainCode != 0)
				throw new JTSException(mainCode, errDesc);
		} 	
		return outputXml.toString();
	}
}
