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
* This is Function for create a volume replica in system.
*/
public class NGOISCreateVolumeReplica extends NGOServerInterface
{
	/**
	* This function implements create volume replica function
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
			int iPort = 0;
			String siteAdd = null;

			String cabinetName = parser.getValueOf("CabinetName");
			
			//Creating the call statement with the parameter marker
			stmt = con.prepareCall("exec SQLCreateVolumeReplica ?,?,?");
			// VolumeIndex and RemoteSite must parse as shorts. Empty or out-of-range values end in
			// code -1012.
			stmt.setShort(1, Short.parseShort(parser.getValueOf("VolumeIndex")));
			stmt.setShort(2, Short.parseShort(parser.getValueOf("RemoteSite")));
			String remPath = parser.getValueOf("RemotePath");
			// An empty RemotePath is sent as SQL NULL. A one-character path is padded with a
			// space, so "D" becomes "D ".
			if (remPath.equals(""))
      			stmt.setNull(3, Types.CHAR);
      		else {
      			if (remPath.length() != 1) {
	      			stmt.setString(3, remPath);  
      			} else {
      				stmt.setString(3, remPath + " ");  
      			}
      		}
			
			//Setting the query timeout for the execution
			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			 
			//Executing the statement
			stmt.execute();
			result = stmt.getResultSet();
			
			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOISCreateVolumeReplica"));
			int errorCode = 0;
			// With no row returned, errorCode stays 0 and neither Status nor Error is written.
			if (result != null)
			{
				if (result.next())
				{
					errorCode = result.getInt(1);
					outputXml.append(generator.writeValueOf("Status", String.valueOf(errorCode)));
				}						
			}
			if (errorCode != 0)
				outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorCode)));
			
			// wasNull() checks the column read just before it, so this read and its check stay
			// together.
			siteAdd = result.getString(2);
			outputXml.append(generator.writeValueOf("RemoteSiteAddress",result.wasNull()?"":siteAdd.trim()));
			
			// A NULL port column is written as 0.
			iPort = result.getShort(3);
			outputXml.append(generator.writeValueOf("PortId",String.valueOf(iPort)));
			 
			outputXml.append(generator.closeOutputFile("NGOISCreateVolumeReplica"));
		}
		catch (SQLException exec)
		{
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

			// NumberFormatException and NullPointerException leave errDesc null, so those codes
			// carry no description.
			if (mainCode != 0)
				throw new JTSException(mainCode, errDesc);
		} 	
		return outputXml.toString();
	}
}
