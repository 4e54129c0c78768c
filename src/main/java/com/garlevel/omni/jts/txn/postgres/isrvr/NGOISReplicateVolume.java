/*
 * Marks a volume for replication through the database function DBReplicateVolume and lists the
 * documents to replicate as XML. The function returns one delimited string. Its first token is a
 * status, and the remaining tokens are volume details, a document count and the name of a table
 * holding document indexes. On success execute copies the details, reads every row of that table,
 * drops the table and commits; a nonzero status adds the matching error message and rolls back.
 */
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

// <summary>
// This Class "NGOISReplicateVolume" DOES THE FOLLOWING
//  	[I]  Marks the volume for replication
//		[II]	Gives the list of Documents to be replicated.
// </summary>

public class NGOISReplicateVolume extends NGOServerInterface {

	/**
	 * Both request values must parse as short: an empty value, or one outside -32768 to 32767 such
	 * as 40000, ends in error code -1012.
	 */
	public String execute(Connection con,XMLParser parser, XMLGenerator gen) throws JTSException{
		
		StringBuffer outputXML = null;
		
		PreparedStatement pStmt=null;
		int errCode=0;
		String errDescription=null;
		PreparedStatement pStmt2=null;
		
		
		short	volumeId	=0;
		short	replSite	=0;


		
		try
		{
			parser.getValueOf("CabinetName");
			volumeId 		= 	Short.parseShort(parser.getValueOf("VolumeIndex"));
			replSite 	= 	Short.parseShort(parser.getValueOf("ReplicationSite"));

			con.setAutoCommit(false);
			
			pStmt = con.prepareStatement("Select DBReplicateVolume(?,?)");
					
			pStmt.setShort(1, volumeId);
			
			pStmt.setShort(2, replSite);
			
			pStmt.execute();
						
			
		String replVolData	= null;
			
		
		ResultSet resultSet = pStmt.getResultSet();

        // When the function yields no row, replVolData stays null and the equals call below throws
        // NullPointerException, reported as -1001.
        if (resultSet != null&&resultSet.next())
         {
        	replVolData = resultSet.getString(1);
         }
			 

		
        outputXML = new StringBuffer(800);
		
		
		String status_code		= "";
		
		outputXML.append(gen.createOutputFile("NGOISReplicateVolume"));
		
		
		if (!replVolData.equals(""))
		{
			StringTokenizer resTokens;
			// Tokens are split on JTSConstant.Char255; StringTokenizer treats adjacent delimiters
			// as one, so an empty field yields no token and shifts every later field by one
			// position.
			resTokens = new StringTokenizer(replVolData, JTSConstant.Char255);
			if (resTokens.hasMoreTokens()) 
			{
				status_code	 = resTokens.nextToken().trim();
				int errorcode=Integer.parseInt(status_code);
			
				outputXML.append(gen.writeValueOf("Status", String.valueOf(errorcode)));
				
				if(errorcode != 0){
					outputXML.append(gen.writeValueOf("Error",
							JTSDBError.getMessage(errorcode)));
					con.rollback();
				}
				
				else
				{
						
					// The eleven tokens after the status are read in a fixed order; if fewer are
					// present, nextToken throws NoSuchElementException, caught below as a general
					// exception with code -1000.
					if (resTokens.hasMoreTokens()) 
					{
						outputXML.append(gen.writeValueOf("VolumeName", resTokens.nextToken().trim()));
						outputXML.append(gen.writeValueOf("VolBlockSize", resTokens.nextToken().trim()));
						outputXML.append(gen.writeValueOf("ReplicateType", resTokens.nextToken().trim()));			
						outputXML.append(gen.writeValueOf("NewVolumeBlockId", resTokens.nextToken().trim()));						
						outputXML.append(gen.writeValueOf("DocsReplicated", resTokens.nextToken().trim()));
						
						// The same count is written as both NoOfDocsToReplicate and NoOfDocuments;
						// it comes from the function, not from the rows read below.
						String noOfDocs = resTokens.nextToken().trim();
							
						outputXML.append(gen.writeValueOf("NoOfDocsToReplicate", noOfDocs));
							
						outputXML.append(gen.writeValueOf("ReplicatePath", resTokens.nextToken().trim()));
						outputXML.append(gen.writeValueOf("ReplicateSiteAddress", resTokens.nextToken().trim()));
						outputXML.append(gen.writeValueOf("ReplicatePortId", resTokens.nextToken().trim()));
						outputXML.append(gen.writeValueOf("HomeSite", resTokens.nextToken().trim()));
						
													
						outputXML.append(gen.writeValueOf("NoOfDocuments", noOfDocs));

						// The last token names the table filled with document indexes, whose first
						// column is read as an int for each row.
						String tableName=resTokens.nextToken().trim();
							
						pStmt2 = con.prepareStatement( " SELECT * FROM " +tableName);
							
						ResultSet set1 = pStmt2.executeQuery();
							
						if (set1 != null)
                        {
							while (set1.next())
                            {
								outputXML.append("<ReplicatedDoc>\n");
								outputXML.append(gen.writeValueOf("DocumentISIndex",   String.valueOf(set1.getInt(1))));
								outputXML.append(" </ReplicatedDoc>\n");
                            }
                         }

                        // The table is dropped in its own try, so a failed drop is only logged and
                        // the commit still runs.
                        try
                        {
                              pStmt2.close();
                              pStmt2 = con.prepareStatement(" DROP TABLE  " +tableName);
                              pStmt2.executeUpdate();
                        }
                        catch(Exception e){
                             ErrorLogger.getError(e);
                        }
							
												
												
					}		
																	
				// This commit is reached with status 0 whether or not detail tokens followed;
				// without them only Status is written.
				con.commit();
						
				}
							
			}
			else
			{
				// A result made only of delimiters yields no token and is rolled back with no
				// Status element.
				con.rollback();
			}
		}		
			outputXML.append(gen.closeOutputFile("NGOISReplicateVolume"));
		}
		catch (SQLException e)
		{ 
			ErrorLogger.getError(e);
			errCode = -1003;
			errDescription = e.getMessage();
			try {
				con.rollback();
			} catch (Exception ex) {
				ErrorLogger.getError(ex);
				errCode = -1000;
				errDescription = e.toString();
			}
		}
		catch (NumberFormatException e)
		{
			ErrorLogger.getError(e);
			errCode = -1012;
		}
		catch (NullPointerException npe)
		{ 
			ErrorLogger.getError(npe);
			errCode = -1001;
		}
		catch (Exception e)
		{ 
			ErrorLogger.getError(e);
			errCode = -1000;
			errDescription = e.toString();
		}
		catch (Error e)
		{ 
			errCode = -1000;
			errDescription = e.toString();
		}
		finally
		{
			// Close failures are ignored, so they never change the error code thrown below.
			try
			{
				if (pStmt != null)
				{
					pStmt.close();
				}
			}
			catch (SQLException sqlX)
			{
			}
			
			try
               {
                    if (pStmt2 != null)
                         pStmt2.close();
               }
               catch (SQLException sqlX)
               {
               }
			if(errCode != 0){
				throw new JTSException(errCode, errDescription);
					
			}
		}
			
		return outputXML.toString();

	} //execute
} //NGOISReplicateVolume
