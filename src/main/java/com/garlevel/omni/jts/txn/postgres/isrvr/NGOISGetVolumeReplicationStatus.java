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

// This API fetches the Replication status based on the volume.

/*
 * @NGOISGetVolumeReplicationStatus() : 
 *
 * Parameters Passed:
 * 1. CabinetName 
 * 2. VolumeIndex (Short)
*/
 
public class NGOISGetVolumeReplicationStatus extends NGOServerInterface
{
	
	/**
	 * Reads the replication counts for a volume. The database function leaves the per-site counts
	 * in a table whose name comes back in the reply; this method reads that table, drops it, then
	 * commits. Autocommit is turned off so the call, the read and the drop share one transaction.
	 */
	@Override
	public String execute(Connection dbConnection,XMLParser xmlParser,XMLGenerator xmlGen) throws JTSException
	{

		// Variable decalartions for internal use.....
		int errCode=0;
		String errDescription=null;
		StringBuffer outputXml = null;

		PreparedStatement sqlStmt = null;
		PreparedStatement selStmt = null;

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

				//Start the transaction...
			dbConnection.setAutoCommit(false);
			
			sql = new String("Select DBGetVolumeReplicationStatus(?)");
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
			outputXml.append(xmlGen.createOutputFile("NGOISGetVolumeReplicationStatus"));

			int status = 0;
				
			if (!dbResponse.equals(""))
			{
				// The reply order is status, VolPrefSite, NoOfDocsOnPrefSite, NoOfReplicationSite,
				// then the table name.
				tokenizer = new StringTokenizer(dbResponse,JTSConstant.Char255);
				if (tokenizer.hasMoreTokens())
				{
					status= Integer.parseInt(tokenizer.nextToken().trim());
					outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
					
					
					if (status !=0){
							outputXml.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status)));
							// A nonzero status undoes whatever the function did in this
							// transaction.
							dbConnection.rollback();
					}
							
					else
					{
						// This block will be executed in only success case.
						String volPrefSite;
						String noOfDocsOnPrefSite;
						String noOfReplicationSite;
						String replTempTableName;

						// Parse the out obtained from DB
						volPrefSite = null;
						if (tokenizer.hasMoreTokens()){
							volPrefSite = tokenizer.nextToken().trim();
						
							outputXml.append(xmlGen.writeValueOf("VolPrefSite",volPrefSite));

							noOfDocsOnPrefSite = tokenizer.nextToken().trim();
							outputXml.append(xmlGen.writeValueOf("NoOfDocsOnPrefSite",noOfDocsOnPrefSite));

							noOfReplicationSite = tokenizer.nextToken().trim();
					
							outputXml.append(xmlGen.writeValueOf("NoOfReplicationSite",noOfReplicationSite));

							// Temporary table holding the per-site replication counts
							replTempTableName = tokenizer.nextToken().trim();
							
						
							// Each row is read as column 1, a short site id, and column 2, an int
							// document count. Each row produces one ISReplicate element.
							selStmt = dbConnection.prepareStatement(" SELECT * FROM " + replTempTableName);
							
							ResultSet selResultSet = selStmt.executeQuery();

							if (selResultSet != null)
							{							
								while(selResultSet.next())
								{
									outputXml.append("  <ISReplicate>\n");
									outputXml.append(xmlGen.writeValueOf("SiteId",String.valueOf(selResultSet.getShort(1))));
									outputXml.append(xmlGen.writeValueOf("DocsReplicated",String.valueOf(selResultSet.getInt(2))));
									outputXml.append("  </ISReplicate>\n");
								}    

							}// if ends here..
							try
							{
								// A failed drop is only logged. The counts already read are still
								// returned, and the commit below still runs.
								selStmt.close();
								selStmt = dbConnection.prepareStatement(" DROP TABLE  " + replTempTableName);
								selStmt.executeUpdate();
							}
							catch(Exception exp)
							{
								ErrorLogger.getError(exp);
							}
						}
						// This commit runs for status 0 even when no fields follow the status.
						dbConnection.commit();
					}
				}
				else
				{
					// When the status token is missing, nothing from the call is kept.
					dbConnection.rollback();
				}
				
			}

			// Write </Output> here.....
			outputXml.append(xmlGen.closeOutputFile("NGOISGetVolumeReplicationStatus"));
		
		}
		catch(SQLException sqlExcp) 
		{
			errCode=-1003;
			errDescription=sqlExcp.getMessage();

			// Roll the connection back here if error is generated here..
			try
			{
				// If the rollback itself fails, the code becomes -1000 with the original SQL
				// exception's text.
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
				// selStmt is closed separately because it is created only on the success path.
				if(selStmt!=null)
				{
					selStmt.close();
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
