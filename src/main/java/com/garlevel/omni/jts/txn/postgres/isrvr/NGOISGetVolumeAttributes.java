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
 * @NGOISGetVolumeAttributes() :This API fetches all the Volume attributes
 * filled up by Administrator. 
 *
 * Parameters Passed:
 * 1. CabinetName 
 * 2. VolumeIndex (Short) 
*/
 
public class NGOISGetVolumeAttributes extends NGOServerInterface
{
	

	/**
	 * Calls DBGetVolumeAttributes for one volume and turns its single delimited reply into output
	 * XML. Any exception becomes a JTSException, with the code chosen by exception type: -1003 for
	 * SQL, -1012 for a bad number, -1001 for null, and -1000 for anything else.
	 */
	@Override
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
			short volumeIndex       = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));

			// Start processing of Input XML's
			ResultSet resultSet = null;
			String dbResponse = null;
			String sql=null;
			
			sql = new String(" Select DBGetVolumeAttributes(?)");
			sqlStmt = dbConnection.prepareStatement(sql);
		
			sqlStmt.setShort(1,volumeIndex);
			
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
			outputXml.append(xmlGen.createOutputFile("NGOISGetVolumeAttributes"));

			int status = 0;
				
			// When the function returns no row, dbResponse is still null here, so this call throws
			// NullPointerException and the result is -1001.
			if (!dbResponse.equals(""))
			{
				// The reply is split on Char255: status first, then PreferredSiteId, SiteName,
				// VolumeName, VolBlockSize, ReplicationType and DefaultVolumePath. Each delimiter is
				// padded with spaces so that a blank field still yields a token, trimmed to empty.
				tokenizer = new StringTokenizer(dbResponse.replace(JTSConstant.Char255, " " + JTSConstant.Char255 + " "), JTSConstant.Char255);
				if (tokenizer.hasMoreTokens())
				{
					// A non-numeric status token ends the call with -1012.
					status= Integer.parseInt(tokenizer.nextToken().trim());
					outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
					
					if (status !=0){
							outputXml.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status)));
						}
							
					else
					{
						// This block will be executed in only success case.
						String preferredSiteId;
						String siteName;
						String volumeName;
						String volBlockSize;
						String replicationType;
						String defaultVolumePath;

						// Parse the out obtained from DB
						preferredSiteId = null;
						if (tokenizer.hasMoreTokens()){
							preferredSiteId = tokenizer.nextToken().trim();
						
							outputXml.append(xmlGen.writeValueOf("PreferredSiteId",preferredSiteId));

							// Only the first field is checked for presence. A reply with too few
							// fields throws NoSuchElementException, reported as -1000.
							siteName = tokenizer.nextToken().trim();
							outputXml.append(xmlGen.writeValueOf("SiteName",siteName));

							volumeName = tokenizer.nextToken().trim();
							outputXml.append(xmlGen.writeValueOf("VolumeName",volumeName));

							volBlockSize = tokenizer.nextToken().trim();
							outputXml.append(xmlGen.writeValueOf("VolBlockSize",volBlockSize));	

							replicationType = tokenizer.nextToken().trim();
							outputXml.append(xmlGen.writeValueOf("ReplicationType",replicationType));	

							defaultVolumePath = tokenizer.nextToken().trim();
							outputXml.append(xmlGen.writeValueOf("DefaultVolumePath",defaultVolumePath));	
						}

					}
				}
				
			}

			// Write </Output> here.....
			outputXml.append(xmlGen.closeOutputFile("NGOISGetVolumeAttributes"));
		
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
					// This close runs on every path, before any JTSException is thrown below.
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
