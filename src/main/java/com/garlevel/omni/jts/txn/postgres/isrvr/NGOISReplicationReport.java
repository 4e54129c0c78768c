/*
 * Builds a replication report as XML from the database function DBReplicationReport, optionally
 * limited by a start and an end date. The function returns one cursor name, and fetching it gives
 * a row holding a status and four more cursor names. Each of those is fetched in turn to produce a
 * section: volume home sites, volume replication sites, documents per volume and site, and the
 * same between the given dates. Each section is followed by a count of its rows. The transaction
 * is committed after all sections are read, even when the status is nonzero, and failures become a
 * JTSException with a fixed code.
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

public class NGOISReplicationReport extends NGOServerInterface {
	
	/**
	 * Autocommit is turned off: the returned cursors can only be fetched while their transaction is
	 * still open.
	 */
	public String execute(Connection con,XMLParser parser, XMLGenerator gen) throws JTSException{
		
		PreparedStatement pStmt=null;
		Statement stmt =null;
		Statement stmt1 =null;
		int errCode=0;
		String errDescription=null;
		StringBuffer outputXML = null;
		ResultSet resultSet=null;
		
		try{
	    		
			con.setAutoCommit(false);
			pStmt = con.prepareStatement("select DBReplicationReport(?,?)");
			
			// Empty dates are sent as SQL NULL of type CHAR; other values are passed as text, and
			// any format checking is left to the function.
			String tempval=parser.getValueOf("StartDate");
			
			if (tempval.equals(""))
			{
				pStmt.setNull(1, Types.CHAR);
			}
			else
			{
				pStmt.setString(1, tempval);
			}
			
			tempval=parser.getValueOf("EndDate");
			if (tempval.equals(""))
			{
				pStmt.setNull(2, Types.CHAR);
			}
			else
			{
				pStmt.setString(2, tempval);
			}
					
			parser.getValueOf("CabinetName");
		
			pStmt.execute();
        
			
			int status 		= -1;
			
			
			
			outputXML = new StringBuffer(500);
			
			
			outputXML.append(gen.createOutputFile("NGOISReplicationReport"));
			
		
			
			
			String cursorName1=null;
			String cursorName2=null;
			String cursorName3=null;
			String cursorName4=null;
			String fetchQry=null;
			resultSet=pStmt.getResultSet();
            
			if(resultSet!=null)
			{
				if(resultSet.next())
				{
					stmt = con.createStatement();
					// Double quotes keep the returned cursor name exact, since PostgreSQL folds
					// unquoted identifiers to lower case.
					cursorName1="\"" + resultSet.getString(1).trim() + "\"";
					    	        
		             fetchQry="FETCH ALL IN  "+ cursorName1;
		            
		                
		             // on a statement of its own: the fetches below on stmt would close it before columns 3 to 5 are read
		             stmt1 = con.createStatement();
		             ResultSet res1 = stmt1.executeQuery(fetchQry);
					// Only the first row of the status cursor is used; its columns 2 to 5 hold the
					// names of the four section cursors.
					res1.next();
					
					status	 = Integer.parseInt(res1.getString(1).trim());
					outputXML.append(gen.writeValueOf("Status", String.valueOf(status)));
					
					
					// A nonzero status writes only the Error element and produces no section, yet
					// the transaction is still committed below.
					if (status != 0){
						outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
					}
					else{
						
						int noOfVolumes = 0;
						
						
						
						
			             cursorName2="\"" + res1.getString(2).trim() + "\"";
			    	        
			             fetchQry="FETCH ALL IN  "+ cursorName2;
			            
			                
			             // Each executeQuery on stmt closes the previous res2, so res2 can be
			             // reassigned for every section without closing it first.
			             ResultSet res2 = stmt.executeQuery(fetchQry);
			             
			             
			             		
			             outputXML.append("<VolumeHomesites>\n");
			             
								while(res2.next()){
								
									
									outputXML.append("<VolumeInfo>\n");
									   	outputXML.append( gen.writeValueOf("VolumeId", String.valueOf(res2.getInt(1))));
							
									   	outputXML.append( gen.writeValueOf("HomeSite", String.valueOf(res2.getInt(2))));
							
									outputXML.append( "</VolumeInfo>\n");
							
									++noOfVolumes;
									
									
								}
								outputXML.append( "</VolumeHomesites>\n");
			

				outputXML.append(gen.writeValueOf("NoOfVolumes",String.valueOf(noOfVolumes)));
				
				int noOfVolRepSites=0;
				
				
				
				
	             cursorName3="\"" + res1.getString(3).trim() + "\"";
	    	        
	             fetchQry="FETCH ALL IN  "+ cursorName3;
	             
	             res2 = stmt.executeQuery(fetchQry);
		             
		             
		             		
		             outputXML.append("<VolumeRepsites>\n");
		             
									while(res2.next()){
									
										
										outputXML.append( "<VolumeRepsite>\n");
										   	outputXML.append(gen.writeValueOf("VolumeId", String.valueOf(res2.getInt(1))));
								
										   	outputXML.append(gen.writeValueOf("SiteId", String.valueOf(res2.getInt(2))));
								
										outputXML.append("</VolumeRepsite>\n");
								
										++noOfVolRepSites;
										
										
									}
									outputXML.append("</VolumeRepsites>\n");
				
	outputXML.append(gen.writeValueOf("NoOfVolRepSites",String.valueOf(noOfVolRepSites)));
	
	



int noOfDocsPerRep=0;



// In the third section each row gives a document count, a site, a volume and a summed size, in
// that column order.
cursorName4="\"" + res1.getString(4).trim() + "\"";
	        
fetchQry="FETCH ALL IN  "+ cursorName4;

res2 = stmt.executeQuery(fetchQry);



		
		             		
		             outputXML.append("<DocsPerVolumeSites>\n");
		             
									while(res2.next()){
									
										
										outputXML.append( "<DocsPerVolumePerSite>\n");
										
										 
									
										
										   	outputXML.append( gen.writeValueOf("DocsExisting", String.valueOf(res2.getInt(1))));
								
										   	outputXML.append(  gen.writeValueOf("SiteId", String.valueOf(res2.getInt(2))));
								
										   	outputXML.append( gen.writeValueOf("VolumeId", String.valueOf(res2.getInt(3))));
								
										   	// The size sum is read as text rather than int, so a
										   	// total past the int range keeps all its digits.
										   	outputXML.append( gen.writeValueOf("DocSizeSum", res2.getString(4)));	
										
										outputXML.append("</DocsPerVolumePerSite>\n");
								
										++noOfDocsPerRep;
										
										
									}
									outputXML.append("</DocsPerVolumeSites>\n");
				
	outputXML.append(gen.writeValueOf("NoOfDocsPerVol",String.valueOf(noOfDocsPerRep)));





// The counter is reset so the between-dates section counts only its own rows; cursorName1 is
// reused for the fifth column.
noOfDocsPerRep=0;


cursorName1="\"" + res1.getString(5).trim() + "\"";
fetchQry="FETCH ALL IN  "+ cursorName1;

res2 = stmt.executeQuery(fetchQry);



		
		             		
		             outputXML.append("<DocsPerVolumeSitesBtwDates>\n");
		             
									while(res2.next()){
									
										
										outputXML.append( "<DocsPerVolumePerSiteBtwDates>\n");
										
										 
									
										
										   	outputXML.append(gen.writeValueOf("DocsExisting", String.valueOf(res2.getInt(1))));
								
										   	outputXML.append( gen.writeValueOf("SiteId", String.valueOf(res2.getInt(2))));
								
										   	outputXML.append(gen.writeValueOf("VolumeId", String.valueOf(res2.getInt(3))));
								
										   	outputXML.append(gen.writeValueOf("DocSizeSum", res2.getString(4)));	
										
										outputXML.append("</DocsPerVolumePerSiteBtwDates>\n");
								
										++noOfDocsPerRep;
										
										
									}
									outputXML.append("</DocsPerVolumeSitesBtwDates>\n");
				
	outputXML.append( gen.writeValueOf("NoOfDocsPerVolBtwDates",String.valueOf(noOfDocsPerRep)));






					}
				}
			}
			// The commit comes only after every cursor has been fetched, since ending the
			// transaction closes them.
			con.commit();
			 outputXML.append(gen.closeOutputFile("NGOISReplicationReport"));
		}	 
		catch (SQLException sqe)
		{
			ErrorLogger.getError(sqe);
			// SQL failures report -1003 with the driver message; a failed rollback is ignored and
			// keeps that code.
			errCode = -1003;
			errDescription = sqe.getMessage();
			try
			{
				con.rollback();
			}
			catch (SQLException sqlX)
			{
			}
		}
		catch (NumberFormatException e)
		{
			ErrorLogger.getError(e);
			// Parse errors, such as a non-numeric status, give -1012 with a null description.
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
			// Each close has its own try, so a failed close of one statement still lets the others
			// close, and close failures never alter the error code.
			try
			{
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (SQLException sqlX)
			{
			}
			try
			{
				if (stmt1 != null)
				{
					stmt1.close();
					stmt1 = null;
				}
			}
			catch (SQLException sqlX)
			{
			}
			try
			{
				if (pStmt != null)
				{
					pStmt.close();
					pStmt = null;
				}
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

} //NGOISReplicationReport
