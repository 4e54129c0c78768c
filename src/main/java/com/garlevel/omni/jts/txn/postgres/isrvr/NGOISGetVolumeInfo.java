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
 * @NGOISGetVolumeInfo() :This API gets the volume information
 *
 * Parameters Passed:
 * 1. CabinetName 
 * 2. VolumeIndex (short) 
 * 3. SiteIndex (short)
*/
 
public class NGOISGetVolumeInfo extends NGOServerInterface
{
	/**
	 * Fetches the path, current block, site address and port of one volume at one site through
	 * DBGetVolumeInfo. Both indexes must parse as short, otherwise the call fails with -1012
	 * before any SQL runs.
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
			short volumeIndex       = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
			short siteIndex         = Short.parseShort(xmlParser.getValueOf("SiteIndex"));

			// Start processing of Input XML's
			ResultSet resultSet = null;
			String dbResponse = null;
			String sql=null;
			
			sql = new String("Select DBGetVolumeInfo(?,?)");
			sqlStmt = dbConnection.prepareStatement(sql);
		
			// The bind order matches the function's arguments: volume first, site second.
			sqlStmt.setShort(1,volumeIndex);
			sqlStmt.setShort(2,siteIndex);
			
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
			outputXml.append(xmlGen.createOutputFile("NGOISGetVolumeInfo"));

			int status = 0;
				
			// If no row came back, dbResponse is still null, so this check throws and the call
			// ends with -1001.
			if (!dbResponse.equals(""))
			{
				// The reply order is status, DefVolumePath, CurrentVolumeBlock, SiteAddress,
				// PortId. StringTokenizer skips empty fields, which shifts later values left.
				tokenizer = new StringTokenizer(dbResponse,JTSConstant.Char255);
				if (tokenizer.hasMoreTokens())
				{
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
						String defVolumePath;
						String currentVolumeBlock;
						String siteAddress;
						String portId;

						// Parse the out obtained from DB
						defVolumePath = null;
						if (tokenizer.hasMoreTokens()){
							
							defVolumePath = tokenizer.nextToken().trim();
							
							outputXml.append(xmlGen.writeValueOf("DefVolumePath",defVolumePath));

							// Only the first field is checked for presence. Fewer than four fields
							// after the status throws NoSuchElementException, reported as -1000.
							currentVolumeBlock = tokenizer.nextToken().trim();
							outputXml.append(xmlGen.writeValueOf("CurrentVolumeBlock",currentVolumeBlock));

							siteAddress = tokenizer.nextToken().trim();
							outputXml.append(xmlGen.writeValueOf("SiteAddress",siteAddress));

							portId = tokenizer.nextToken().trim();
							outputXml.append(xmlGen.writeValueOf("PortId",portId));	
						}

					}
				}
				
			}

			// Write </Output> here.....
			outputXml.append(xmlGen.closeOutputFile("NGOISGetVolumeInfo"));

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
