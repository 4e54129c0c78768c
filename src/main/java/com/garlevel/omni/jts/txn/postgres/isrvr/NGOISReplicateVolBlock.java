/*
 * Replicates one volume block through the database function DBReplicateVolBlock and reports the
 * result as XML. The single execute method binds five integer request values and runs the
 * function. It then follows the cursor name the function returns with FETCH ALL, and from that row
 * follows a second cursor of replicated document indexes. All fetches run inside one transaction
 * opened by turning autocommit off. The work is committed only after both cursors are read, or
 * rolled back when the database reports a nonzero status, and any failure becomes a JTSException
 * with a fixed error code.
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
import java.sql.Types;

// <summary>
// This Class "NGOISReplicateVolBlock" DOES THE FOLLOWING
//  	[I]	Replicates the documents of a particular Volume Block
//		[II]	Gives the list of Documents replicated
// </summary>


public class NGOISReplicateVolBlock extends NGOServerInterface{
	
	/**
	 * Returns the XML response. Each empty request value goes to the function as SQL NULL, and a
	 * value that is not a valid int, such as "12a", ends in error code -1012.
	 */
	public String execute(Connection con,XMLParser parser, XMLGenerator gen) throws JTSException{
		
		PreparedStatement pStmt=null;
		int errCode=0, noOfDocuments=0;
		String errDescription=null;
		StringBuffer outputXML = null;
		ResultSet rs=null;
		Statement stmt =null;
		
		try{
	    		
			int	volId	=0;
			int	volBlockIndex	=0;
			int	userId	=0;
			int	repSite1	=0;
			int	processId	=0;
		
						
			parser.getValueOf("CabinetName");
			
			
			// Cursors returned by the function live only until the transaction ends, so autocommit
			// must stay off until both FETCH ALL statements below have run.
			con.setAutoCommit(false);
			pStmt = con.prepareStatement("select DBReplicateVolBlock(?,?,?,?,?)");
			
			
			String tempval=parser.getValueOf("VolumeIndex");
			
			if (tempval.equals(""))
			{
				pStmt.setNull(1, Types.INTEGER);
			}
			else
			{
				volId	= Integer.parseInt(tempval);
				pStmt.setInt(1, volId);
			}
			
			tempval=parser.getValueOf("VolBlockIndex");
			if (tempval.equals(""))
			{
				pStmt.setNull(2, Types.INTEGER);
			}
			else
			{
				volBlockIndex	= Integer.parseInt(tempval);
				pStmt.setInt(2, volBlockIndex);
			}
			
			
			tempval=parser.getValueOf("ReplicationSite");
			if (tempval.equals(""))
			{
				pStmt.setNull(3, Types.INTEGER);
			}
			else
			{
				repSite1	= Integer.parseInt(tempval);
				pStmt.setInt(3, repSite1);
			}
			
			
			tempval=parser.getValueOf("UserId");
			if (tempval.equals(""))
			{
				pStmt.setNull(4, Types.INTEGER);
			}
			else
			{
				userId	= Integer.parseInt(tempval);
				pStmt.setInt(4, userId);
			}
			
			
			tempval=parser.getValueOf("ProcessId");
			if (tempval.equals(""))
			{
				pStmt.setNull(5, Types.INTEGER);
			}
			else
			{
				processId	= Integer.parseInt(tempval);
				pStmt.setInt(5, processId);
			}
			
		
			rs=null;
			// The function's single result column is a cursor name, not the data itself; the rows
			// are read through the FETCH statements below.
			pStmt.execute();
									
						
			int status 		= -1;
			outputXML = new StringBuffer(500);
			outputXML.append(gen.createOutputFile("NGOISReplicateVolBlock"));
			String cursorName=null;
			String fetchQry=null;
			ResultSet out;
			
			rs=pStmt.getResultSet();
			
			ResultSet rs2=null;
			
			
			if(rs!=null)
            {
				
				 if(rs.next()){
					// The same statement later runs the document fetch, which closes this first
					// result set, so every column of out must be read before that fetch runs.
					stmt = con.createStatement();
					
					// Double quotes keep the returned name exactly as given, since PostgreSQL
					// folds unquoted identifiers to lower case; trim drops any padding around it.
					cursorName="\"" + rs.getString(1).trim() + "\"";
	    	   	     
	    	        fetchQry="FETCH ALL IN  "+ cursorName;
	    	            
	    	        out = stmt.executeQuery(fetchQry);
	    	        
	    	        
	             if (out != null)
	             {
	               if(out.next()){
	            	   String temp=out.getString(1);
	            	    // An empty status string skips the whole result and rolls back with no
	            	    // Status element, while a null one throws NullPointerException and ends as
	            	    // -1001.
	            	    if(!temp.equals("")){
	            	    	status= Integer.parseInt(temp.trim());
	                    	
	                    	outputXML.append(gen.writeValueOf("Status", String.valueOf(status)));
	                    	
	                    	// On a nonzero status the Error element carries the message looked up
	                    	// for that code, and nothing the function did is kept.
	                    	if (status != 0)
	                    	{
	                    		
	                    		
	                    		outputXML.append(gen.writeValueOf("Error",
	             						JTSDBError.getMessage(status)));
                    			con.rollback();
	                    	}
	                    	else{
	                    	
	                    	String volName=out.getString(2);
	                    	// wasNull refers to the column just read, so each getString must come
	                    	// right before its check; a SQL NULL is passed to the generator as
	                    	// null instead of being trimmed.
	                    	outputXML.append(gen.writeValueOf("VolumeName", out.wasNull() ? null : volName.trim()));
	                    	
	                    	String volBlockSize=out.getString(3);
	                    	outputXML.append(gen.writeValueOf("VolBlockSize", out.wasNull() ? null : volBlockSize.trim()));
	                    	
	                    	String repType=out.getString(4);
	                    	outputXML.append(gen.writeValueOf("ReplicateType", out.wasNull() ? null : repType.trim()));
	                    	
	                    	
	                    	String newVolBlockId=out.getString(5);
	                    	outputXML.append(gen.writeValueOf("NewVolumeBlockId", out.wasNull() ? null : newVolBlockId.trim()));
	                    	
	                    	String dReplicated=out.getString(6);
	                    	outputXML.append(gen.writeValueOf("DocsReplicated", out.wasNull() ? null : dReplicated.trim()));
	                    
	                    	String replPath=out.getString(7);
	                    	outputXML.append(gen.writeValueOf("ReplicatePath", out.wasNull() ? null : replPath.trim()));
	                    	
	                    	
	                    	String repSiteAdd=out.getString(8);
	                    	outputXML.append(gen.writeValueOf("ReplicateSiteAddress", out.wasNull() ? null : repSiteAdd.trim()));
	                    	
	                    	
	                    	String repSitePort=out.getString(9);
	                    	outputXML.append(gen.writeValueOf("ReplicatePortId", out.wasNull() ? null : repSitePort.trim()));
	                    	
	                    	
	                    	String hsite=out.getString(10);
	                    	outputXML.append(gen.writeValueOf("HomeSite", out.wasNull() ? null : hsite.trim()));
	                    	
	                    	
	                    	
	                    	String lockedByUser=out.getString(11);
	                    	outputXML.append(gen.writeValueOf("LockByUser", out.wasNull() ? null : lockedByUser.trim()));
	                    	String procId=out.getString(12);
	                    	outputXML.append(gen.writeValueOf("ProcessId", out.wasNull() ? null : procId.trim()));
	                    	
	                    	
	                    	
	                    	String createVolBlock=out.getString(13);
	                    	outputXML.append(gen.writeValueOf("CreateVolBlock", out.wasNull() ? null : createVolBlock.trim()));
	                    	
	                    	
	                    	
	                   		
	                    
	                 	// Column 14 names a second cursor holding the replicated document indexes;
	                 	// it must be fetched before the commit, which would close it.
	                 	String cuName2="\"" + out.getString(14).trim() + "\"";
	         	   	     
	         	        String fQry2="FETCH ALL IN  "+ cuName2;
	         	            
	         	        rs2 = stmt.executeQuery(fQry2);
	                        
	                   		                   	
	                    
	                      if(rs2 != null){
	                    	  noOfDocuments=0;
	                    		
	                      // Each row becomes one ReplicatedDoc element; with three rows the loop
	                      // leaves noOfDocuments at 3.
	                      while (rs2.next())
	                    	{
	                    		
	                        	++noOfDocuments;
	                    		outputXML.append("<ReplicatedDoc>\n");
	                    		outputXML.append(gen.writeValueOf("DocumentISIndex", String.valueOf(rs2.getInt(1))));
	                    		outputXML.append("</ReplicatedDoc>\n");
	                    	}
	                      }
	                    	
	                      
	                    	// The commit comes only after the document cursor is fully read.
	                    	con.commit();
	                    
	                    	outputXML.append(gen.writeValueOf("NoOfDocuments", String.valueOf(noOfDocuments)));
	                    	
	                    	// Both count elements carry the same value, the number of rows read
	                    	// from the document cursor.
	                    	outputXML.append(gen.writeValueOf("NoOfDocsToReplicate", String.valueOf(noOfDocuments)));
	                    	
	                   	}
	                
						}
	                    else{
	        	    	
	        	    	con.rollback();
	        	    	
	        	    }
	                 out.close();
	                 
	                 // the document cursor is only opened on success
	                 if (rs2 != null)
	                 {
	                 	rs2.close();
	                 }
	             }
	            
	             
	            }
	            stmt.close();
	            }
            }
			
			
			
			// The closing tag is added on every path that reaches here, including a nonzero
			// status, so the response is closed whether or not replication happened.
			outputXML.append(gen.closeOutputFile("NGOISReplicateVolBlock"));
			
			
			if (rs!= null)
			{
				rs.close();
				rs= null;
			}
			
			
		}
		catch (SQLException sqe)
		{

			ErrorLogger.getError(sqe);
			// SQL failures report -1003 with the driver message after rolling back; if the
			// rollback itself fails, the code becomes -1000 and the description is the original
			// exception's full text.
			errCode = -1003;
			errDescription = sqe.getMessage();
			try {
				con.rollback();
			}catch(Exception e){
				
				ErrorLogger.getError(e);
				errCode = -1000;
				errDescription =sqe.toString();
			}
		}
		catch (NumberFormatException e)
		{
			ErrorLogger.getError(e);
			// Parse failures here and null values below leave errDescription null, so the
			// JTSException thrown from finally carries no description.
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
			ErrorLogger.getError(e);
			errCode = -1000;
			errDescription = e.toString();
		}
		finally
		{
			// A failure closing pStmt or stmt, which close their result sets, overrides any earlier code with -1000. A nonzero code is
			// thrown from here, which replaces the return below.
			try
			{
				if (pStmt != null)
				{
					pStmt.close();
					pStmt = null;
				}
				if (stmt != null)
				{
					stmt.close();
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.getError(ex);
				errCode = -1000;
				errDescription =ex.toString();
			}
			if(errCode != 0){
				throw new JTSException(errCode, errDescription);
			}
		}
		return outputXML.toString();		

	} //execute
} //NGOISReplicateVolBlock
