/*
 * Reads the delete-replica details for one volume and replication site from the
 * DBGetDeleteVolumeReplicaInfo database function and renders them as XML. The function returns a
 * single string split on JTSConstant.Char255. It holds a status and, on success, the block count,
 * the remote site address, the port and an optional table name whose rows supply block ids and
 * paths. Each row of that table becomes an ISIdPath element. Everything runs in one transaction
 * that is committed on a zero status and rolled back otherwise, and any failure is turned into a
 * JTSException carrying a numeric code.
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
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOISGetDeleteVolumeReplicaInfo extends NGOServerInterface
{

	/**
	 * Returns the response XML text only when every step succeeds, because the finally block
	 * throws a JTSException whenever errorCode has been set.
	 */
	public String execute(	Connection con,XMLParser reqDocument,XMLGenerator response)throws JTSException
		{
			int errorCode=0;
			String errorDescription = null;	
			short sVolumeId,sReplicationSite=0;
			int nStatus = 0;
			StringBuffer outputXML = null;
			String sStatus=null;
			String returnData = null;
			ResultSet rs=null;
			PreparedStatement sStmt = null;
			PreparedStatement pStmt = null;
			try
			{
				reqDocument.getValueOf("CabinetName");
				// Short.parseShort rejects non-numeric text or values outside -32768..32767 (for
				// example "40000") with NumberFormatException, which the catch maps to code -1012.
				sVolumeId = Short.parseShort(reqDocument.getValueOf("VolumeIndex"));
				sReplicationSite = Short.parseShort(reqDocument.getValueOf("ReplicationSite"));
				// Auto-commit is turned off so the function call and the later table read share
				// one transaction, which ends at the commit or rollback below.
				con.setAutoCommit(false);
				sStmt = con.prepareStatement("Select DBGetDeleteVolumeReplicaInfo(?,?)");
				sStmt.setShort(1,sVolumeId);
				sStmt.setShort(2,sReplicationSite);
				sStmt.execute();
				rs=sStmt.getResultSet();
				// Only the first column of the first row is used; if there is no row, returnData
				// stays null and the equals check below throws NullPointerException, which is
				// reported as -1001.
				if(rs!=null)
				 {
				   if(rs.next())
				   {   returnData=rs.getString(1);
			       }	
                }         	  
				outputXML = new StringBuffer(500);
				outputXML.append(response.createOutputFile("NGOISGetDeleteVolumeReplicaInfo"));			
				// An empty result writes only the envelope with no Status, and because nStatus
				// stays 0 the transaction is committed.
				if(!returnData.equals(""))
				{    
					// For example, "0", "12", "host", "5000", "tmp1" joined by Char255 gives
					// Status 0, NoOfBlocks 12, RemoteSiteAddress host and PortId 5000, and rows
					// are then read from tmp1.
					StringTokenizer st1 = new StringTokenizer(returnData, JTSConstant.Char255);
					if(st1.hasMoreTokens())
					{
						// A non-numeric status token makes Integer.parseInt throw, giving code
						// -1012.
						nStatus =  Integer.parseInt(st1.nextToken().trim());
						sStatus = String.valueOf(nStatus);
						outputXML.append(response.writeValueOf("Status",sStatus));
						if(nStatus != 0){
							outputXML.append(response.writeValueOf("Error",JTSDBError.getMessage(nStatus)));
							// Because nStatus stays non-zero, the rollback after the envelope is
							// closed also runs.
							con.rollback();
						}
						else
						{
							// Once a block count is present, the address and port tokens must
							// follow; if one is absent, nextToken throws NoSuchElementException,
							// which falls to the general catch as -1000.
							if(st1.hasMoreTokens())
							{
								outputXML.append(response.writeValueOf("NoOfBlocks", st1.nextToken().trim()));
								String g=st1.nextToken(); //RemoteSiteAddress
								outputXML.append(response.writeValueOf("RemoteSiteAddress", (g==null)?"":g.trim()));
								outputXML.append(response.writeValueOf("PortId", st1.nextToken().trim()));
								// the last token names the table holding the block ids and paths
								String tableName=null;
                                 if(st1.hasMoreTokens())
								tableName = st1.nextToken();
                               if(tableName!=null && !tableName.equals(""))
                               {
							   // The table name comes from the function's result and is
							   // concatenated into the SQL, since JDBC cannot bind an identifier
							   // as a parameter.
							   pStmt = con.prepareStatement(" SELECT * FROM "+tableName);
							   ResultSet rsPath = pStmt.executeQuery();
							   if(rsPath != null)
							   {   
								    while(rsPath.next())
									{
								     outputXML.append("<ISIdPath>\n");
									// Column 1 is read as an int id and column 2 as a path, and a
									// null path is written as an empty value.
									outputXML.append(response.writeValueOf("Id", String.valueOf(rsPath.getInt(1))));
									outputXML.append(response.writeValueOf("Path", (g=rsPath.getString(2))==null?"":g.trim()));
									outputXML.append("</ISIdPath>\n");
										
									}

								}
				 				Statement stmt = null;
				 				// Any SQLException here is swallowed after the statement is
				 				// closed, so it never sets errorCode or changes the response.
				 				try
				                   {
				                    stmt = con.createStatement();
				                    stmt.executeQuery("DROP TABLE VolList");
				                    if(stmt!=null)
				                    {
				                    	stmt.close();
										stmt = null;
									}
						            }
								catch(SQLException se)
									{
									if(stmt!=null)
									{
										try{ stmt.close(); }catch(SQLException se2){}
										stmt = null;
									}
									
									}
				 			   	 rsPath.close();
						      }
							}						
						}		
					}	
				}		
				// The envelope is closed before the transaction ends, so the XML is complete on
				// both the commit and the rollback path.
				outputXML.append(response.closeOutputFile("NGOISGetDeleteVolumeReplicaInfo"));	
				rs.close();
				// A zero status, including an empty result, commits; any non-zero status rolls
				// back.
				if(nStatus==0)
					con.commit();
				else
					con.rollback();
			}
			catch(SQLException e)
			{
				// SQL failures map to -1003 with the driver message; if the rollback also fails,
				// the code becomes -1000 with the original exception's text.
				ErrorLogger.getError(e);
				errorCode = -1003;
				errorDescription = e.getMessage();
				try
				{
					con.rollback();
				}
				catch(Exception e1)
				{
					ErrorLogger.getError(e1);
					errorCode = -1000;
					errorDescription = e.toString();
				}
			}
			catch(NumberFormatException e)
			{
				errorCode = -1012;
			}
			catch(NullPointerException e)
			{
				errorCode=-1001;
			}
			catch(Exception e)
			{
				errorCode=-1000;
				errorDescription = e.toString();
			}
			catch(Error e)
			{
				errorCode=-1000;
				errorDescription = e.toString();
			}
			finally
			{
				// Both statements are closed on every path, and close errors are ignored so they
				// cannot replace the error code already recorded.
				try{
					if(sStmt != null)
						{
							sStmt.close();
							sStmt = null;}
						if(pStmt != null)
							{
							pStmt.close();
							pStmt = null;
							}
				}catch(SQLException e)
					{
					}
                // Throwing from finally overrides the normal return, so callers receive either the
                // full XML or a JTSException.
                if(errorCode!=0)
				  throw(new JTSException(errorCode,errorDescription));
			}		
			return outputXML.toString();	
		}
}
