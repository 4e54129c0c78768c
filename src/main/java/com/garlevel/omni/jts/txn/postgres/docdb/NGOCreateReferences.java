/*
 * Adds references to a batch of documents or folders inside a destination folder by calling the
 * database function PRTAddReferenceList, then builds an XML reply from what the function returns.
 * The request fields are bound as seven parameters and the function runs once. Its single result
 * string is split into a status, a count, a failed-object list and an index list. When the count
 * is positive, the referenced objects are read back, with extra per-row lookups for user names and
 * data definition names. A status of 50019 also lists the failed objects. Commit or rollback
 * follows the status, and every caught failure becomes a JTSException carrying a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Declares no fields, so each call to execute depends only on its arguments and its own local
 * variables.
 */
public class NGOCreateReferences extends NGOServerInterface {

	public NGOCreateReferences() {

	}

	/**
	 * Expects xmlParserObj to already hold the parsed request and returns the complete
	 * NGOCreateReferences reply; any caught failure is rethrown as a JTSException instead of
	 * returning partial XML.
	 */
	public String execute(Connection con, XMLParser xmlParserObj,XMLGenerator outputXmlObj)
			throws JTSException {
		
		String sTransactionRequired="";
		String sObjectIndex="";
		String sDatetime="";
		String sFailedObject = null;
		String sSelectQuery = null;
		String sLockBy = null;
		
		StringTokenizer stFailedObj=null;
		StringTokenizer stTemp=null;
		// Holds the status parsed from the function result and is later read to decide between
		// commit and rollback.
		int iReturn = 0;
		int iErrorCode = 0;
		String sErrorMessage = null;
		StringBuffer mainCodeBuffer = null;
		PreparedStatement cstmt = null;
		
		try {
			/**
			 * Get The Required Values 
			 */
			sTransactionRequired=xmlParserObj.getValueOf("TransactionRequired");
			// An empty value or "Y" in any case turns on a manual transaction. Any other value
			// leaves the connection's auto-commit setting unchanged, so the commit and rollback
			// steps at the end are skipped.
			if (sTransactionRequired.equals("") 
					|| sTransactionRequired.equalsIgnoreCase("Y"))
				con.setAutoCommit(false);

                  // Parameter order: user id, host name, date time, object type, object count,
                  // destination folder and the '#'-joined index list.
                  cstmt = con.prepareStatement("Select PRTAddReferenceList(?,?,?,?,?,?,?)");
				/**
				 * Get the UserId then Set the UserId of the database
				 * server
				 */
				cstmt.setInt(1,Integer.parseInt(xmlParserObj.getValueOf("UserDBId")));
				// Passes the host name held by the transaction server, not a value from the
				// request.
				cstmt.setString(2,DatabaseTransactionServer.hostName);
				
				/**
				 * Set the current date time or an empty value
				 */
				sDatetime=xmlParserObj.getValueOf("CurrentDateTime");
				// A missing CurrentDateTime is sent as SQL NULL rather than as an empty string.
				if(!sDatetime.equals(""))
					cstmt.setString(3,sDatetime);
				else
					cstmt.setNull(3,java.sql.Types.CHAR);

				// Stays the zero char when ObjectType is missing, so the result section later
				// takes the document branch.
				char cObjectType = (char) 0;
				sDatetime=xmlParserObj.getValueOf("ObjectType");
				if(!sDatetime.equals(""))
				{
					// Only the first character decides the folder or document branch, while the
					// whole trimmed value goes to the function.
					cObjectType = sDatetime.charAt(0);
					cstmt.setString(4,sDatetime.trim());
				}
				else
					cstmt.setNull(4,java.sql.Types.CHAR);

				int iBatchCount=0;
				// The count of ObjectIndex fields is sent as parameter 5 as-is, even when it is
				// zero.
				iBatchCount=xmlParserObj.getNoOfFields("ObjectIndex");
				if(iBatchCount>0)
				{
					// Joins every index with a trailing '#'. For example, indexes 101 and 102 give
					// "101#102#" with a count of 2.
					mainCodeBuffer=new StringBuffer(255);
					mainCodeBuffer.append(xmlParserObj.getFirstValueOf("ObjectIndex"));
					mainCodeBuffer.append("#");
					for(int i=1; i<iBatchCount;i++)
					{
					  mainCodeBuffer.append(xmlParserObj.getNextValueOf("ObjectIndex"));
					  mainCodeBuffer.append("#");
					}
				}
				cstmt.setInt(5,iBatchCount);

				String sDestinationFolder = xmlParserObj.getValueOf("DestinationFolder");
				// The same folder text is later pasted into the detail queries, so a non-numeric
				// value fails here first with NumberFormatException and error code -1012.
				if(!sDestinationFolder.equals(""))
					cstmt.setInt(6, Integer.parseInt(sDestinationFolder));
				else
					cstmt.setNull(6, java.sql.Types.INTEGER);

				// With no ObjectIndex fields the buffer is still null, and the list is sent as SQL
				// NULL.
				if(mainCodeBuffer == null || mainCodeBuffer.length() <=0)
					cstmt.setNull(7, java.sql.Types.LONGVARCHAR);
				else
					cstmt.setString(7,  mainCodeBuffer.toString());

				cstmt.execute();

				// Starts at -1 so that a missing or empty result row leads to rollback rather than
				// commit.
				iReturn = -1;
                mainCodeBuffer=new StringBuffer(500);
                // The reply opens here, so later appends land inside the NGOCreateReferences
                // element.
                mainCodeBuffer.append(outputXmlObj.createOutputFile("NGOCreateReferences"));
				// The function's answer is expected in the first column of the first row of this
				// result set.
				ResultSet rs = cstmt.getResultSet();
                if (rs != null)
                {
                    if (rs.next())
                    {
    					/**
    					 * Result tokens: status, count, failed objects, object index list
    					 */
    					String sResultString = rs.getString(1);
    					// An empty result string leaves iReturn at -1, so only the open and close
    					// tags are written.
    					if(!sResultString.equals(""))
    					{
    						// Tokens come in a fixed order: status, referenced count,
    						// failed-object list, then an index list usable inside a SQL IN
    						// clause.
    						stTemp = new StringTokenizer(sResultString,JTSConstant.Char255);
    						if(stTemp.hasMoreTokens())
    						{
    							iReturn = Integer.parseInt(stTemp.nextToken().trim());
    							mainCodeBuffer.append(outputXmlObj.writeValueOf("Status",String.valueOf(iReturn)));
    						}
    						// Any nonzero status, including the 50019 partial case, adds an Error
    						// element with the text from JTSDBError.
    						if(iReturn != 0)
    							mainCodeBuffer.append(outputXmlObj.writeValueOf("Error",
    											JTSDBError.getMessage(iReturn)));

    						// The three remaining tokens are read only for a non-negative status.
    						// If one is missing, NoSuchElementException is caught as a general
    						// error with code -1000.
    						if(iReturn >= 0)
    						{
    							int iReturn2 = Integer.parseInt(stTemp.nextToken().trim()); 
    							sFailedObject = stTemp.nextToken();
    							sObjectIndex = stTemp.nextToken();
    							String sName = null;
    							String sFiledDateTime = null;

    							// s1 serves the main detail query in either branch and is closed
    							// after both branches.
    							Statement s1 = con.createStatement();
    							Statement s2 = null;
    							ResultSet rs1=null;
    							ResultSet rsCount=null;

    							
    							// A count of zero skips the detail section, so the reply holds
    							// only the status and possibly the failed list.
    							if(iReturn2 > 0)
    							{
        					          // ObjectType 'F' or 'f' reads folder references; every other
        					          // value, including none, reads documents.
        					          if(!(cObjectType == 'F' || cObjectType == 'f'))
        					          {
    	    							// Joins document rows to their content rows, keeping only
    	    							// those filed under the destination folder whose index
    	    							// appears in the returned list.
    	    							sSelectQuery = " SELECT A.DocumentIndex, A.VersionNumber,"
    	    								+	" A.VersionComment, A.Name, A.Owner,"
    	    								+	" A.CreatedDateTime, A.RevisedDateTime, A.AccessedDateTime,"
    	    								+	" A.DataDefinitionIndex, A.Versioning, A.DocumentType,"
    	    								+	" A.CreatedbyApplication, A.ImageIndex, A.VolumeId,"
    	    								+	" A.NoOfPages, A.DocumentSize, A.FTSDocumentIndex,"
    	    								+	" A.ODMADocumentIndex, A.HistoryEnableFlag, A.DocumentLock,"
    	    								+	" A.Comment, A.Author, A.TextImageIndex, A.TextVolumeId,"
    	    								+	" A.FTSFlag, A.DocStatus, A.ExpiryDateTime,"
    	    								+	" A.FinalizedFlag, A.FinalizedDateTime, A.CheckOutstatus,"
    	    								+	" A.UseFulData, A.PhysicalLocation, B.DocumentOrderNo,"
    	    								+	" B.RefereceFlag, A.LockByUser, A.FinalizedBy,"
    	    								+	" A.CheckOutbyUser"
    	    								+	" FROM PDBDocument A, PDBDocumentContent B"+
    								      	" WHERE B.ParentFolderIndex = "+sDestinationFolder.trim()+"::int8 " +
    	    									" AND A.DocumentIndex = B.DocumentIndex" +
    	    									" AND A.DocumentIndex IN (" + sObjectIndex.trim() + ")";
    	    							
    									mainCodeBuffer.append("<Documents>\n");
    									// The Documents element is opened before the query runs,
    									// and it is closed only when rs1 is not null.
    									rs1 = s1.executeQuery(sSelectQuery);
    	    							
    	    							if(rs1 != null)
    	    							{
    	    								while (rs1.next()) 
    	    								{
    	    									mainCodeBuffer.append("<Document>\n");
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"DocumentIndex",rs1
    													.getString(1)));
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"DocumentVersionNo",rs1
    													.getString(2)));
    		    								// Each nullable text column is read, then wasNull
    		    								// chooses null so that trim is never called on a
    		    								// null value.
    		    								sName = rs1.getString(4);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"DocumentName",rs1
    													.wasNull() ? null 
    															: sName.trim()));
    		    								// iOwner is reused below for the FinalizedBy and
    		    								// CheckOutBy user indexes after the owner lookup.
    		    								int iOwner = rs1.getInt(5);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"OwnerIndex",String
    													.valueOf(iOwner)));
    		    								sDatetime = rs1.getString(6);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"CreationDateTime",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(7);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"RevisedDateTime",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(8);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"AccessDateTime",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								int iDataDefIndex;
    		    								iDataDefIndex = rs1.getInt(9);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"DataDefIndex",String
    													.valueOf(iDataDefIndex)));
    		    								sDatetime = rs1.getString(10);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"VersionFlag",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(11);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"DocumentType",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								// CreatedByApp is copied as fetched. The ISIndex
    		    								// written next joins ImageIndex and VolumeId, so 40
    		    								// and 3 give "40#3#".
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"CreatedByApp",rs1
    													.getString(12)));

    		    								/**
    		    								 * ISIndex : VolumeIdNo
    		    								 */
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"ISIndex",rs1
    													.getInt(13)
    													+ "#"
    														+ rs1.getInt(14)
    														+ "#"));
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"NoOfPages",rs1
    													.getString(15)));
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"DocumentSize",rs1
    													.getString(16)));
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"FTSDocumentIndex",rs1
    													.getString(17)));
    		    								sDatetime = rs1.getString(18);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"ODMADocumentIndex",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(19);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"EnableLog",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(20);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"DocumentLock",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(21);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"Comment",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(22);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"Author",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"FTSFlag",rs1
    													.getString(25)));
    		    								sDatetime = rs1.getString(26);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"DocStatus",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(27);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"ExpiryDateTime",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(28);
    		    								// Unlike the neighboring text columns, FinalizedFlag
    		    								// is passed without trimming.
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"FinalizedFlag",rs1
    													.wasNull() ? null 
    															: sDatetime));
    		    								sDatetime = rs1.getString(29);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"FinalizedDateTime",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(30);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"CheckoutStatus",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								sDatetime = rs1.getString(31);
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"ACL",rs1
    													.wasNull() ? null 
    															: sDatetime.trim()));
    		    								mainCodeBuffer.append(
    											outputXmlObj.writeValueOf(
    													"DocOrderNo",rs1
    													.getString(33)));
    		    								sDatetime = rs1.getString(34);
    		    								mainCodeBuffer.append(
    													outputXmlObj.writeValueOf(
    															"ReferenceFlag",rs1
    															.wasNull() ? null 
    																	: sDatetime.trim()));
    		    								
                                                // The lookups use separate statements because
                                                // running another query on s1 would close rs1, which
                                                // is still being iterated.
                                                ResultSet rsCount1 = null;
                                                /**
                                                 * Fetching UserName For Userindex rs1.getInt(5)
                                                 */
                                                s2 = con.createStatement();
                                                // If no user matches the owner index, the Owner
                                                // element is left out.
                                                sSelectQuery = " SELECT UserName FROM PDBUser"+
                                                    " WHERE UserIndex = '"+iOwner+"'";
                                                rsCount1 = s2.executeQuery(sSelectQuery);
                                                if (rsCount1.next())
                                                {
    					                            mainCodeBuffer.append(
				                           				outputXmlObj.writeValueOf("Owner",rsCount1.getString(1)));
                                                }
                                                rsCount1.close();
                                                s2.close();
                                                /**
                                                 * Fetching DataDefName  From PDBDataDefinition  
                                                 * For DataDefIndex rs1.getInt(9)
                                                 * If The Retuned DataDefIndex value is greater than 0
                                                 */
                                                if (iDataDefIndex > 0)
                                                    {
                                                        // Runs only for a positive DataDefIndex; getInt
                                                        // returns 0 for SQL NULL, so documents without a
                                                        // definition skip the lookup.
                                                        s2 = con.createStatement();
                                                        sSelectQuery =
                                                            "SELECT DataDefName" +
                                                            " FROM PDBDataDefinition" +
                                                            " WHERE DataDefIndex ="+iDataDefIndex +"::bigint";  
                                                        rsCount1 = s2.executeQuery(sSelectQuery);
                                                        if(rsCount1 != null && rsCount1.next())
                                                            mainCodeBuffer.append(
                   				                      				outputXmlObj.writeValueOf("DataDefName",rsCount1.getString(1)));

                                                        rsCount1.close();
                                                        s2.close();
                                                    }

    		    								/**
    		    								 * Fetching UserName For LockByUser
    		    								 */
    		    								sLockBy = rs1.getString(35);
    		    								// LockByUser holds text whose leading part, before
    		    								// the first '#', is a user index; the query trims
    		    								// and converts that part, so "7#x" looks up user 7.
    		    								if(!rs1.wasNull())
    		    								{
    		    									sSelectQuery =
    		    									 " SELECT UserName From PDBUser"+
    		    									 " Where UserIndex = TO_NUMBER(RTRIM(SUBSTR(?,"+
    		    									 " 1, STRPOS(?, '#')-1)), '9999999999')";
    		    									// Both placeholders take the lock text, once trimmed
    		    									// for SUBSTR and once as-is for STRPOS.
    		    									PreparedStatement psLockBy = con.prepareStatement(sSelectQuery);
    		    									psLockBy.setString(1, sLockBy.trim());
    		    									psLockBy.setString(2, sLockBy);
    		    									rsCount1 = psLockBy.executeQuery();
    														if(rsCount1 != null && rsCount1.next())
    						    								mainCodeBuffer.append(
    						    										outputXmlObj.writeValueOf(
    						    												"LockByUser",rsCount1
    						    												.getString(1)));
    		    									rsCount1.close();
    		    									psLockBy.close();
    		    								}
    				                      				
    		    								/**
    		    								 * Fetching UserName For FinalizedBy
    		    								 */
    		    								 
    		    								iOwner = rs1.getInt(36);
    		    								// Zero, which is also what a NULL FinalizedBy reads
    		    								// as, skips the lookup and leaves the element out.
    		    								if(iOwner > 0)
    		    								{
    		    									s2 = con.createStatement();
    		    									 sSelectQuery =
    		    									" SELECT UserName From PDBUser"+	
     		    						        	" Where UserIndex = '"+iOwner+"'";
    		    									rsCount1 = s2.executeQuery(sSelectQuery);
    														if(rsCount1 != null && rsCount1.next())
    						    								mainCodeBuffer.append(outputXmlObj.writeValueOf("FinalizedBy",rsCount1.getString(1)));
    		    									rsCount1.close();
    		    									s2.close();
    		    								}
    		    								
    		    								/**
    		    								 * Fetching UserName For CheckOutBy 
    		    								 */
    		    								iOwner = rs1.getInt(37);
    		    								// The same rule applies to CheckOutbyUser: only a
    		    								// positive index gets a CheckOutBy element.
    		    								if(iOwner > 0)
    		    								{
    		    									s2 = con.createStatement();
    		    									sSelectQuery = " SELECT UserName From PDBUser"+
    		    					        		" Where UserIndex = '"+iOwner+"'";
    		    									rsCount1 = s2.executeQuery(sSelectQuery);
    														if(rsCount1 != null && rsCount1.next())
    						    								mainCodeBuffer.append(
    						    										outputXmlObj.writeValueOf(
    						    												"CheckOutBy",rsCount1
    						    												.getString(1)));
    		    									rsCount1.close();
    		    									s2.close();
    		    								}			    									
    		    								
    		    								mainCodeBuffer.append ("</Document>\n");
    		    							}
    				                      	mainCodeBuffer.append("</Documents>\n");
    	    							}
    	    							rs1.close();	
    					          	}
        					        else
        					         {
        				            	  // The folder query also returns FiledDatetime from the
        				            	  // content row, which the document query does not.
        				            	  sSelectQuery =
        				            		    " SELECT A.FolderIndex, A.Name, A.DataDefinitionIndex, B.FiledDatetime"+
        		  	    					    " FROM PDBFolder A, PDBFolderContent B"+ 
        		  	    					    " WHERE B.ParentFolderIndex = "+sDestinationFolder.trim()+"::int8 "+	
        		  	    					    " AND A.FolderIndex = B.FolderIndex"+
        		  	    					    " AND A.FolderIndex IN ( "+sObjectIndex.trim()+")";
	  	    							    mainCodeBuffer.append("<FolderReferences>\n");
	  	    							    rs1 = s1.executeQuery(sSelectQuery);
	  	    							
	  	    							    // Each folder row becomes a Reference element inside
	  	    							    // FolderReferences.
	  	    							    while (rs1.next())
	  	    							    {
	  	    								    mainCodeBuffer.append("  <Reference>\n");
	  	    								    mainCodeBuffer.append(outputXmlObj.writeValueOf("FolderIndex",rs1.getString(1)));
	  	    									sName = rs1.getString(2);
	  	    									mainCodeBuffer.append(outputXmlObj.writeValueOf("FolderName",rs1.wasNull() ? null : sName.trim()));
	  	    									int iDataDefIndex1;
	  	    									iDataDefIndex1 = rs1.getInt(3);
	  	    									sFiledDateTime = rs1.getString(4).trim();
	  	    									mainCodeBuffer.append(outputXmlObj.writeValueOf("FileDatetime",rs1.wasNull() ? null : sFiledDateTime.trim()));
	  	    									// The data definition name is looked up per folder,
	  	    									// only for a positive index.
	  	    									if (iDataDefIndex1 > 0)
	  	    						              {
	  	    									  s2 = con.createStatement();
	  	    									  rsCount = s2.executeQuery("SELECT DataDefName FROM PDBDataDefinition WHERE DataDefIndex ="+iDataDefIndex1 +"::bigint");  
	  	    										if(rsCount != null && rsCount.next())
	  	    											mainCodeBuffer.append(outputXmlObj.writeValueOf("DataDefName",rsCount.getString(1)));
                                          	            rsCount.close();
                                          	            s2.close();
	  	    										}		       				            
	  	    									mainCodeBuffer.append("  </Reference>\n");
	  	    								  }
	  	    								
	  	    								  rs1.close();
	  	    								  mainCodeBuffer.append("</FolderReferences>\n");
        				           }
       				              }
    							// Closes the statement shared by both branches after either detail
    							// section finishes.
    							s1.close();
    							}
    							
    							// Failed objects are listed only for status 50019. The comma list
    							// is read in pairs, so "12,5,15,6" gives two Reference elements:
    							// 12 with 5 and 15 with 6.
    							if(iReturn == 50019)
    							{
    								stFailedObj = new StringTokenizer(sFailedObject,",");
    								mainCodeBuffer.append("<FailedReferences>");
    								while(stFailedObj.hasMoreTokens())
    								{
    									mainCodeBuffer.append("<Reference>\n");
    									mainCodeBuffer.append(outputXmlObj.writeValueOf(
    				                 				"ObjectIndex",stFailedObj.nextToken()));
    									mainCodeBuffer.append(outputXmlObj.writeValueOf(
    				                 				"StatusCode",stFailedObj.nextToken()));
    									mainCodeBuffer.append("</Reference>\n");
    								}
    								mainCodeBuffer.append("</FailedReferences>");
    							}
    						}
                    	}
                }
			// The closing tag is appended whether or not a result row was found.
			mainCodeBuffer.append(outputXmlObj.closeOutputFile("NGOCreateReferences"));
			// In a manual transaction, a non-negative status commits the function's work and a
			// negative one, including the initial -1, rolls it back.
			if(!con.getAutoCommit())
			{
				if(iReturn >= 0)
					con.commit();
				else
					con.rollback();
			}
		}
		catch (SQLException se)
		{
			DatabaseTransactionServer.errorlog.debug("",se);
			// Each exception type maps to a fixed code: -1003 for SQL, -1012 for number parsing,
			// -1001 for null access and -1000 otherwise, with a message kept for some of them.
			iErrorCode = -1003;
			sErrorMessage = se.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrorCode = -1012;
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrorCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrorCode = -1000;
			sErrorMessage = e.toString();
		}
		catch (Error er)
		{
			DatabaseTransactionServer.errorlog.debug("",er);
			iErrorCode = -1000;
			sErrorMessage = er.toString();
		}
		finally
		{
			try
			{
				// Runs on every path. After a commit there is nothing left to undo, and after an
				// exception skipped the commit this discards the uncommitted work.
				if (!con.getAutoCommit())
					con.rollback();
				if (cstmt != null)
					cstmt.close();
			} catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				iErrorCode = -1000;
				sErrorMessage = e.toString();
			
			} 

			// Throwing here replaces the normal return, so a caller never receives the partly
			// built reply after a failure.
			if (iErrorCode != 0)
				throw new JTSException(iErrorCode, sErrorMessage);
		}	
		
		// Reached only when no error code was set, and it returns the full XML reply.
		return mainCodeBuffer.toString();

	}
}
