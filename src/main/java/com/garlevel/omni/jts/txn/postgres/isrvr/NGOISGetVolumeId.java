package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/*
 * @NGOISGetVolumeId() :This API fetches the VolumeIndex of the 
 * corresponding volume given by the User 
 *
 * Parameters Passed:
 * 1. CabinetName 
 * 2. VolumeName (String) 
*/
 
public class NGOISGetVolumeId extends NGOServerInterface
{
	

	/**
	 * Looks up the index of a named volume through DBGetVolumeId. Error codes follow the same
	 * mapping: -1003 for SQL, -1012 for a number, -1001 for null, and -1000 for anything else.
	 */
	public String execute(Connection dbConnection,XMLParser xmlParser,XMLGenerator xmlGen) throws JTSException
	{

		// Variable decalartions for internal use.....
		int errCode=0;
		String errDescription=null;
		StringBuffer outputXml = null;

		PreparedStatement sqlStmt = null;

	
		try 
		{
			// Mandatory param must be Non-Null:::
		
			//Comman Parameters
			String cabinetName      = xmlParser.getValueOf("CabinetName");

			//Special Parameters
			String volumeName       = xmlParser.getValueOf("VolumeName");

			// Start processing of Input XML's
			ResultSet resultSet = null;
			String dbResponse = null;
			String sql=null;
			
			sql = new String("Select DBGetVolumeId(?)");
			sqlStmt = dbConnection.prepareStatement(sql);
		
			// An empty VolumeName is bound as SQL NULL of type CHAR, not as an empty string, so
			// the database function receives no name at all.
			if(volumeName.equals(""))
			{
				sqlStmt.setNull(1, java.sql.Types.CHAR);
			}
			else
			{
				sqlStmt.setString(1,volumeName);
			}

			
			sqlStmt.execute();
			//Get the result set and get the result....
			dbResponse = null;
			resultSet = sqlStmt.getResultSet();
			if ((resultSet != null && resultSet.next()))
			{
				dbResponse = resultSet.getString(1);
				
			}

			StringTokenizer tokenizer = null;
			// Parsing of DB Outputs will take place....
			outputXml = new StringBuffer(500);
			outputXml.append(xmlGen.createOutputFile("NGOISGetVolumeId"));

			int status = 0;
				
			if (!dbResponse.equals(""))
			{
				// The reply tokens are the status followed by VolumeIndex, split on Char255.
				tokenizer = new StringTokenizer(dbResponse, JTSConstant.Char255);
				if (tokenizer.hasMoreTokens())
				{
					// A non-numeric status token ends the call with -1012.
					status= Integer.parseInt(tokenizer.nextToken().trim());
					outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
					
					// A nonzero status only adds its message to the output, and the call still
					// returns normally without a JTSException.
					if (status !=0){
							outputXml.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status)));
						}
							
					else
					{
						// This block will be executed in only success case.
						String volumeIndex;
						volumeIndex = null;
						// With status 0 and no second token, the output carries Status 0 but no
						// VolumeIndex.
						if (tokenizer.hasMoreTokens())
						{
							volumeIndex = tokenizer.nextToken().trim();
							outputXml.append(xmlGen.writeValueOf("VolumeIndex",volumeIndex));
						}
			  
					}
				}
				
			}

			// Write </Output> here.....
			outputXml.append(xmlGen.closeOutputFile("NGOISGetVolumeId"));
		
		}
		catch(SQLException sqlExcp) 
		{
			errCode=-1003;
			errDescription=sqlExcp.getMessage();
		}

		catch(NumberFormatException numExcp) 
		{
			ErrorLogger.getError(numExcp);
			errCode=-1012;
		}
		
		catch(NullPointerException nullExcp) 
		{
			errCode=-1001;
		} 
	
		catch(Exception excp) 
		{
			errCode=-1000;
			errDescription=excp.toString();
		}
		catch(Error err) 
		{
			errCode=-1000;
			errDescription=err.toString();
		}// end of catch block....
		finally
		{					
			try
			{
				if(sqlStmt!=null)
				{
					sqlStmt.close();
				}
			}
			catch(SQLException sqlexp){}
		}// end of finally block...

		if (errCode!=0)
			{
				throw new JTSException(errCode,errDescription);
			}// End of if ErrorCode
			
			// Convert StringBuffer to String...
			return outputXml.toString();
	
	}// End of Execute block
	

}// End of Class
