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
* This is for create a volume in system
*/
public class NGOISCreateVolume extends NGOServerInterface
{
	/**
	* This function implements create volume function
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
			
			int iVolId = 0, iPortId = 0;
			String siteAdd = null;
			
			String cabinetName = parser.getValueOf("CabinetName");
			
			//Creating the call statement with the parameter marker  
			stmt = con.prepareCall("exec SQLCreateVolume ?,?,?,?,?");
			// ClientSite and VolBlockSize must parse as shorts. Empty or out-of-range values end
			// in code -1012.
			stmt.setShort(1, Short.parseShort(parser.getValueOf("ClientSite")));  
			
			String volName = parser.getValueOf("VolumeName");
			// An empty name is sent as SQL NULL. A one-character name gets a trailing space, so
			// "A" is sent as "A ". Longer names go as given.
			if (volName.equals(""))
      			stmt.setNull(2, Types.CHAR);
      		else {
      			if (volName.length() != 1) {
      				stmt.setString(2, volName);  
      			} else {
 					stmt.setString(2, volName + " ");  
      			}
      		}
		
			stmt.setShort(3, Short.parseShort(parser.getValueOf("VolBlockSize")));	  
			String volPathU = parser.getValueOf("VolBlockPath");
			// Same rule as the volume name: an empty path becomes NULL and a single character is
			// padded to two.
			if (volPathU.equals(""))
      			stmt.setNull(4, Types.CHAR);
      		else {
      			if (volPathU.length() != 1) {
	      			stmt.setString(4, volPathU);  
      			} else {
      				stmt.setString(4, volPathU + " ");  
      			}
      		}
			// ReplicationType is trimmed but is never sent as NULL, even when empty.
			stmt.setString(5, parser.getValueOf("ReplicationType").trim()); 		  
			//Setting the query timeout for the execution
			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			 
			//Executing the statement
			stmt.execute();
			result = stmt.getResultSet();
			
			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOISCreateVolume"));
			int errorCode = 0;
			// Status and Error are written only when the procedure returns a row. A nonzero status
			// is reported in the XML, not thrown.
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
			
			// The volume id is read as a short and widened to int. A NULL column gives 0.
			iVolId = result.getShort(2);	
			outputXml.append(generator.writeValueOf("NewVolumeId",String.valueOf(iVolId)));
			
			// wasNull() refers to this getString, so keep the two adjacent.
			siteAdd = result.getString(3);	
			outputXml.append(generator.writeValueOf("SiteAddress",result.wasNull()?"":siteAdd.trim()));	

			iPortId = result.getShort(4);	
			outputXml.append(generator.writeValueOf("PortId",String.valueOf(iPortId)));	
			
			//Closing the root tag of the outputXML	
			outputXml.append(generator.closeOutputFile("NGOISCreateVolume"));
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

			// The statement is closed first, so it is released even when a JTSException follows.
			if (mainCode != 0)
				throw new JTSException(mainCode, errDesc);
		} 	
		return outputXml.toString();
	}
}
