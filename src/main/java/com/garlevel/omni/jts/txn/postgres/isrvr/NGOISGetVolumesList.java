/*
 * Builds the list of all volumes by calling DBGetVolumesList, which returns a cursor name in its
 * single row. A second statement then fetches every row of that cursor, and one Volume element is
 * written per row, followed by the count. Autocommit is turned off before the call so the cursor
 * stays open until the FETCH. The transaction is committed when status is 0 and rolled back
 * otherwise. Both statements are closed in finally, and any error becomes a JTSException with the
 * mapped code.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

//This API retrives all the information realted to Volume

/*
 * @NGOISGetVolumesList() : 
 *
 * Parameters Passed:
 * 1. CabinetName 
*/
public class NGOISGetVolumesList extends NGOServerInterface
{
	

	@Override
	public String execute(Connection dbConnection,XMLParser xmlParser,XMLGenerator xmlGen) throws JTSException
	{

		// Variable decalartions for internal use.....
		int errCode=0;
     	// Written to the output as Status, and at the end decides between commit and rollback.
     	int status=0;
		Statement stmt = null;
		String errDescription=null;
		StringBuffer outputXml = null;

		PreparedStatement sqlStmt = null;

	
		try 
		{
			// Mandatory param must be Non-Null:::
		
			//Comman Parameters
			String cabinetName      = xmlParser.getValueOf("CabinetName");

			// Start processing of Input XML's
			ResultSet resultSet = null;
			ResultSet resultSet2 = null;
			String sql=null;
			
			//Start the transaction...
			dbConnection.setAutoCommit(false);

			sql = new String("Select DBGetVolumesList()");
			sqlStmt = dbConnection.prepareStatement(sql);
			sqlStmt.execute();

			//Get the result set and get the result....
			resultSet = sqlStmt.getResultSet();

	
			// Parsing of DB Outputs will take place....
			outputXml = new StringBuffer(800);
			outputXml.append(xmlGen.createOutputFile("NGOISGetVolumesList"));

			// If the function returns no row, the output holds only the opening and closing
			// wrapper, with neither Status nor NoOfVolumes.
			if ((resultSet != null && resultSet.next()))
			{
				 stmt = dbConnection.createStatement();

				 resultSet2 = stmt.executeQuery("Fetch All In \"" + (resultSet.getString(1))+ "\"");

				 // This next() both tests for rows and positions on the first row, which the loop
				 // below reads before advancing.
				 if ((resultSet2 != null && resultSet2.next()))
				{
					boolean gotRecord = true; 
					
					// An empty first column on the first row skips all volume output, leaving only
					// the wrapper.
					if(!resultSet2.getString(1).equals(""))
					{
				
						outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
				
						if(status!=0 )
						{
							outputXml.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status)));
						}// If ends over here
						else
						{
							int iNoOfVolumes =  0;
						
							int iVolumeIndex =  0;
						
							int iHomeSite = 0;
						
							int iVolumeBlockSize = 0;
					
							String strReplicationType = null;
							
							String strDefaultVolumePath = null;

							String strSiteName =null;

							outputXml.append("<Volumes>\n");

							// gotRecord starts true because the first row is already current; each
							// pass reads that row, then advances, so two cursor rows give
							// NoOfVolumes 2.
							while(gotRecord)
							{
								iNoOfVolumes +=1;
						
								//add one Element Volume...!!
								outputXml.append("<Volume>\n");
							
								//Volume Index..
								iVolumeIndex = resultSet2.getShort(2);
								// Columns 2 to 8 hold index, home site, name, replication type,
								// block size, default path and site name; columns 4, 5, 7 and 8
								// are trimmed directly, so a null there raises
								// NullPointerException and the call fails with -1001.
								outputXml.append(xmlGen.writeValueOf("VolumeIndex", String.valueOf(iVolumeIndex)));
							
								//Home Site.
								iHomeSite = resultSet2.getShort(3);
								outputXml.append(xmlGen.writeValueOf("HomeSite", String.valueOf(iHomeSite)));
							
								//VolumeName
								outputXml.append(xmlGen.writeValueOf("VolumeName", resultSet2.getString(4).trim()));
							
								//Replication Type
								strReplicationType = resultSet2.getString(5).trim();
								outputXml.append(xmlGen.writeValueOf("ReplicateType", strReplicationType));
							
								//VolumeBlockSize
								iVolumeBlockSize = resultSet2.getShort(6);
								outputXml.append(xmlGen.writeValueOf("VolumeBlockSize", String.valueOf(iVolumeBlockSize)));
							
								//DefaultVolume Path
								strDefaultVolumePath = resultSet2.getString(7).trim();
								outputXml.append(xmlGen.writeValueOf("DefaultVolumePath", strDefaultVolumePath));

								//Sitename
								strSiteName = resultSet2.getString(8).trim();
								outputXml.append(xmlGen.writeValueOf("SiteName", strSiteName));
		

								// Advancing before the Volume element is closed ends the loop
								// after the last row without reading past it.
								gotRecord = resultSet2.next();

								//Now closee the Volume Item
								outputXml.append("</Volume>\n");

							}

							outputXml.append("</Volumes>\n");

							outputXml.append(xmlGen.writeValueOf("NoOfVolumes", String.valueOf(iNoOfVolumes)));

							resultSet2.close();
					
						}
					}
				}
				else
				{
					// An open cursor with no rows is reported as success with zero volumes.
					outputXml.append(xmlGen.writeValueOf("Status", "0"));
					outputXml.append(xmlGen.writeValueOf("NoOfVolumes", String.valueOf(0)));
				}			
			}
			// Write </Output> here.....
			outputXml.append(xmlGen.closeOutputFile("NGOISGetVolumesList"));

			// Reached only after the whole XML is built; a failure while reading rows goes to a
			// handler instead.
			if(status==0)
			{
				dbConnection.commit();
			}
			else
			{
				dbConnection.rollback();
			}
		}
		catch(SQLException sqlExcp) 
		{
			// If the rollback itself fails, the code becomes -1000 and the description becomes the
			// original SQL exception's text.
			errCode=-1003;
			errDescription=sqlExcp.getMessage();
			try
			{
				dbConnection.rollback();
			}
			catch(Exception e)
			{
				ErrorLogger.getError(e);
				errCode=-1000;
				errDescription=sqlExcp.toString();
			}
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
			try
			{
				if(stmt!=null)
				{
					stmt.close();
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
