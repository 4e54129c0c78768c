/*
 * Creates a folder by calling the database function PRTAddFolder with 21 arguments read from the
 * request XML. The function's result is read as a cursor name, and the row fetched from that
 * cursor is written out as a Folder element in the output XML. When the new folder has a data
 * definition, its field list is added to the output. Text-type index values from the request are
 * then written one by one into the folder's row of the DDT_<n> table. Auto-commit is switched off
 * before the call, so the folder insert, the rollbacks on failure, the commit after the Folder
 * element and the per-field commits all run in one explicitly managed transaction. Any exception
 * becomes a negative code thrown as JTSException from the finally block.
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
 * Holds no state; all work happens inside the four-argument execute, so one instance can serve
 * successive calls.
 */
public class NGOAddFolder extends NGOServerInterface{
	public NGOAddFolder(){
	}


	/**
	 * Delegates with validation 'Y', which reaches the database function as its 20th argument.
	 */
	public String execute(Connection con,XMLParser ngoXMLInParser,XMLGenerator ngoXmlOPDoc)
		throws JTSException
	{
		return execute(con,ngoXMLInParser,ngoXmlOPDoc,'Y');
	}

	/**
	 * Returns the output XML built in ipXML. Errors do not return partial output: they set
	 * mainCode, and the finally block throws JTSException with that code.
	 */
	public String execute(Connection con,XMLParser ngoXMLInParser,XMLGenerator ngoXmlOPDoc,char validation)
		throws JTSException
	{
		int mainCode=0;
        String mainMessage=null;
        String SQL="";

        StringBuffer ipXML=null;
        PreparedStatement ps = null;
        ResultSet resultset=null;
        Statement stmtRes=null;

        // Set from the third status token; the text-field updates after the commit run only when
        // this is true.
        boolean loginUserRights=false;
        // Stays -2 unless a successful result row supplies column 2; it becomes the foldDocIndex
        // in the field updates.
        int folderIndex=-2;

		try{
			
			String TxnReqd=ngoXMLInParser.getValueOf("TransactionRequired");
			if(!TxnReqd.equals("") && TxnReqd.equalsIgnoreCase("Y"))
			{
			}
				// auto-commit is switched off whatever TransactionRequired says
				con.setAutoCommit(false);
				
				// The 21 placeholders are bound by position and must keep the function's parameter
				// order; position 12 carries the packed index values built below.
				ps=con.prepareStatement("select PRTAddFolder(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				// UserDBId is required: an empty or non-numeric value throws
				// NumberFormatException, which is reported as -1012.
				ps.setInt(1,Integer.parseInt(ngoXMLInParser.getValueOf("UserDBId")));
				ps.setString(2,DatabaseTransactionServer.hostName);

				String tempVar=ngoXMLInParser.getValueOf("CreationDateTime");
				if(tempVar.equals(""))
					ps.setNull(3, java.sql.Types.CHAR);
				else
					ps.setString(3,tempVar);

				// A missing parent index is sent as 0 rather than SQL NULL, unlike the other
				// numeric arguments.
				tempVar=ngoXMLInParser.getValueOf("ParentFolderIndex");
				if(tempVar.equals(""))
					ps.setInt(4,0);
				else
					ps.setInt(4,Integer.parseInt(tempVar));
				
				
				tempVar=ngoXMLInParser.getValueOf("FolderName");
				if(tempVar.equals(""))
					ps.setNull(5, java.sql.Types.CHAR);
				else
					ps.setString(5,tempVar);
				
				// Flag-like values are trimmed before binding, while names, comments and dates are
				// passed exactly as received.
				tempVar=ngoXMLInParser.getValueOf("AccessType");
				if(!tempVar.equals(""))
					ps.setString(6,tempVar.trim());
				else
					ps.setNull(6, java.sql.Types.CHAR);
				
				tempVar=ngoXMLInParser.getValueOf("ImageVolumeIndex");
				if(tempVar.equals(""))
					ps.setNull(7, java.sql.Types.INTEGER);
				else
					ps.setInt(7,Integer.parseInt(tempVar.trim()));
				
				tempVar=ngoXMLInParser.getValueOf("FolderType");
				if(tempVar.equals(""))
					ps.setNull(8, java.sql.Types.CHAR);
				else
					ps.setString(8,tempVar.trim());

				tempVar=ngoXMLInParser.getValueOf("VersionFlag");
				if(!tempVar.equals(""))
					ps.setString(9,tempVar.trim());
				else
					ps.setNull(9, java.sql.Types.CHAR);				

				tempVar=ngoXMLInParser.getValueOf("Comment");
				if(tempVar.equals(""))
					ps.setNull(10, java.sql.Types.CHAR);
				else
					ps.setString(10,tempVar);
				
				tempVar=ngoXMLInParser.getValueOf("DataDefName");
				if(tempVar.equals(""))
					ps.setNull(11,java.sql.Types.CHAR);
				else 
					ps.setString(11,tempVar);
				
				// Each Field becomes id Char255 value Char252 in ipXML. Text-type fields instead
				// send a single space as the value and are copied to SBuf1 for the later UPDATE.
				// Example: fields (5, I, 10) and (7, T, abc) give ipXML
				// "5"+C255+"10"+C252+"7"+C255+" "+C252 and SBuf1 "7"+C255+"abc"+C252.
				int startIndex=0;
				int endIndex=0;
				int noOfFld=0;
				String ipType = null;
				String textIndexValue = null;
				String idxId=null;
				StringBuffer SBuf1=new StringBuffer(500);
				SBuf1.append("");
				
				// Field lookups are bounded by the DataDefinition element, so Field tags elsewhere
				// in the request are not counted.
				startIndex=ngoXMLInParser.getStartIndex("DataDefinition",0,0);
				endIndex=ngoXMLInParser.getEndIndex("DataDefinition",startIndex,0);
				noOfFld=ngoXMLInParser.getNoOfFields("Field",startIndex,endIndex);

				// The first Field's bounds; each later Field is searched from the previous Field's
				// end.
				int fldStrIndex=ngoXMLInParser.getStartIndex("Field",startIndex,endIndex);
				int fldEndIndex=ngoXMLInParser.getEndIndex("Field",fldStrIndex,endIndex);
				
				// A count of zero skips the loop and binds an empty string, not NULL; only a
				// negative count sends NULL.
				if(noOfFld>=0)
				{
					ipXML = new StringBuffer(255);
					while(noOfFld>0)
					{
						idxId =ngoXMLInParser.getValueOf("IndexId",fldStrIndex,fldEndIndex);
						ipXML.append(idxId);
						ipXML.append(JTSConstant.Char255);
						ipType =ngoXMLInParser.getValueOf("IndexType",fldStrIndex,fldEndIndex);
						// Any IndexType starting with T or t is treated as text, whatever follows.
						if(ipType.startsWith("T") || ipType.startsWith("t"))
						{
							SBuf1.append(idxId);
							SBuf1.append(JTSConstant.Char255);
							ipXML.append(" ");
							ipXML.append(JTSConstant.Char252);
							
							textIndexValue = ngoXMLInParser.getValueOf("IndexValue",fldStrIndex,fldEndIndex);
							SBuf1.append(textIndexValue);
							SBuf1.append(JTSConstant.Char252);
						}
						else {
							ipXML.append(ngoXMLInParser.getValueOf("IndexValue",fldStrIndex,fldEndIndex));
							ipXML.append(JTSConstant.Char252);
						}
						fldStrIndex=ngoXMLInParser.getStartIndex("Field",fldEndIndex,endIndex);
						fldEndIndex=ngoXMLInParser.getEndIndex("Field",fldStrIndex,endIndex);
						noOfFld--;
					}
                    ps.setString(12,ipXML.toString());
                }
				else
				{
					ps.setNull(12,java.sql.Types.LONGVARCHAR);
				}

				tempVar=ngoXMLInParser.getValueOf("OwnerIndex");
				if(!tempVar.equals(""))
					ps.setInt(13,Integer.parseInt(tempVar.trim()));
				else
					ps.setNull(13,java.sql.Types.INTEGER);
					
				tempVar=ngoXMLInParser.getValueOf("LogGeneration");
				if(!tempVar.equals(""))
					ps.setString(14,tempVar.trim());
				else
					ps.setNull(14, java.sql.Types.CHAR);
					
				tempVar=ngoXMLInParser.getValueOf("ExpiryDateTime");
				if(tempVar.equals(""))
					ps.setNull(15, java.sql.Types.CHAR);
				else
					ps.setString(15,tempVar);
				
				tempVar=ngoXMLInParser.getValueOf("NameLength");
				if(tempVar.equals(""))
					ps.setNull(16,java.sql.Types.INTEGER);
				else
					ps.setInt(16,Integer.parseInt(tempVar.trim()));
				
				tempVar=ngoXMLInParser.getValueOf("LimitCount");
				if(tempVar.equals(""))
					ps.setNull(17,java.sql.Types.INTEGER);
				else
					ps.setInt(17,Integer.parseInt(tempVar.trim()));
				
				tempVar=ngoXMLInParser.getValueOf("EnableFTSFlag");
				if(!tempVar.equals(""))
					ps.setString(18,tempVar.trim());
				else
					ps.setNull(18,java.sql.Types.CHAR);
				
				tempVar=ngoXMLInParser.getValueOf("DuplicateName");
				if(!tempVar.equals(""))
					ps.setString(19,tempVar.trim());
				else
					ps.setNull(19, java.sql.Types.CHAR);
				
				// The one-character validation flag is bound as a string.
				ps.setString(20,String.valueOf(validation));
				
				
				tempVar=ngoXMLInParser.getValueOf("OwnerInheritanceFlag");
				if(tempVar.equals(""))
					ps.setNull(21, java.sql.Types.CHAR);
				else
					ps.setString(21,tempVar.trim());
				
				// The first column of the function's result is used below as the name of a cursor
				// holding the real result.
				ps.execute();
				
					// returnCode stays -1 if no status row arrives. temp receives the data
					// definition index and stays 0 otherwise. Both are checked before the field
					// updates.
					int returnCode=-1;
					int temp=0;
					
					char tmpCh='\0';
					String lcl_tempVar=null;
					
					// From here on ipXML holds the output document; the packed index string it
					// held earlier is already bound.
					ipXML = new StringBuffer(500);
					ipXML.append(ngoXmlOPDoc.createOutputFile("NGOAddFolder"));
					resultset=ps.getResultSet();
					stmtRes=con.createStatement();
					if(resultset!=null && resultset.next())
					{
						// The cursor is fetched on the same connection inside the still-open
						// transaction, which requires auto-commit to be off.
						SQL="Fetch All In \"" + resultset.getString(1) + "\"";
						resultset=stmtRes.executeQuery(SQL);
						if(resultset!=null && resultset.next())
						{
							tempVar=resultset.getString(1);
							if(!tempVar.equals(""))
							{
								// Column 1 is a Char255-separated list. The first token is the
								// status; the rest are either error details or, on success, the
								// LoginUserRights value and an optional Y/N flag.
								StringTokenizer resultSt=new StringTokenizer(tempVar,JTSConstant.Char255);
								returnCode=Integer.parseInt(resultSt.nextToken().trim());
								ipXML.append(ngoXmlOPDoc.writeValueOf("Status",String.valueOf(returnCode)));
	                            tempVar="";
                                // A negative status rolls back the insert and writes the mapped
                                // error text. For the listed codes, the next tokens are written as
                                // FieldName, FolderIndex, or LockByUser and LockMessage.
                                if(returnCode<0)
								{
									con.rollback();
						
									ipXML.append(ngoXmlOPDoc.writeValueOf("Error",JTSDBError.getMessage(returnCode)));
								
								    if(returnCode == -50137 && resultSt.hasMoreTokens()){
										ipXML.append(ngoXmlOPDoc.writeValueOf("FieldName",resultSt.nextToken()));
		                            }
		                            else if(returnCode == -50124 && resultSt.hasMoreTokens())
		                            {
		                            	ipXML.append(ngoXmlOPDoc.writeValueOf("FolderIndex",resultSt.nextToken()));
		                            }
		                            else if(((returnCode == -50021)||(returnCode == -50026)||(returnCode == -50147)||(returnCode == -50190)) && resultSt.hasMoreTokens())
		                            {
		                            	ipXML.append(ngoXmlOPDoc.writeValueOf("LockByUser",resultSt.nextToken()));
		                            	ipXML.append(ngoXmlOPDoc.writeValueOf("LockMessage",resultSt.nextToken()));
		                            }
								}
								else
								{									
									// Columns are read by position; columns 14, 20, 24, 26 and 30
									// are not written to the output.
									ipXML.append("<Folder>\n");

									ipXML.append(ngoXmlOPDoc.writeValueOf("LoginUserRights",resultSt.nextToken()));
									if(resultSt.hasMoreTokens())
				                         tempVar=resultSt.nextToken();
			                        else
				                         tempVar="N";
			                        // A missing third token counts as N, so the field updates are
			                        // skipped.
			                        loginUserRights = tempVar.equalsIgnoreCase("Y")?true:false;
									// A non-numeric column 2 throws NumberFormatException,
									// reported as -1012.
									folderIndex=Integer.parseInt(resultset.getString(2));
									ipXML.append(ngoXmlOPDoc.writeValueOf("FolderIndex",String.valueOf(folderIndex)));
								
									ipXML.append(ngoXmlOPDoc.writeValueOf("ParentFolderIndex",resultset.getString(3)));
									lcl_tempVar=resultset.getString(4);
									ipXML.append(ngoXmlOPDoc.writeValueOf("FolderName",(resultset.wasNull())?null : lcl_tempVar.trim()));
									ipXML.append(ngoXmlOPDoc.writeValueOf("OwnerIndex",resultset.getString(5)));
									lcl_tempVar=resultset.getString(6);
									ipXML.append(ngoXmlOPDoc.writeValueOf("CreationDateTime",(resultset.wasNull())?null : lcl_tempVar.trim()));
									lcl_tempVar=resultset.getString(7);
									ipXML.append(ngoXmlOPDoc.writeValueOf("RevisedDateTime",(resultset.wasNull())?null : lcl_tempVar.trim()));
									lcl_tempVar=resultset.getString(8);
									ipXML.append(ngoXmlOPDoc.writeValueOf("AccessDateTime",(resultset.wasNull())?null : lcl_tempVar.trim()));
									ipXML.append("<DataDefinition>\n");	
									
									// getInt returns 0 for SQL NULL, so a folder without a data
									// definition gets no field list and no field updates.
									temp=resultset.getInt(9);
									ipXML.append(ngoXmlOPDoc.writeValueOf("DataDefIndex",String.valueOf(temp)));
									ipXML.append("</DataDefinition>\n");

									lcl_tempVar=resultset.getString(10);
									// Single-character columns output their first character, or
									// '\0' when the column is NULL.
									tmpCh=(resultset.wasNull()?'\0':lcl_tempVar.charAt(0));
									ipXML.append(ngoXmlOPDoc.writeValueOf("AccessType",String.valueOf(tmpCh)));
									ipXML.append(ngoXmlOPDoc.writeValueOf("ImageVolumeIndex",resultset.getString(11)));
									lcl_tempVar=resultset.getString(12);
									tmpCh=(resultset.wasNull()?'\0':lcl_tempVar.charAt(0));
									ipXML.append(ngoXmlOPDoc.writeValueOf("FolderType",String.valueOf(tmpCh)));

									lcl_tempVar=resultset.getString(13);
									tmpCh=(resultset.wasNull()?'\0':lcl_tempVar.charAt(0));
									ipXML.append(ngoXmlOPDoc.writeValueOf("FolderLock",String.valueOf(tmpCh)));
									
									lcl_tempVar=resultset.getString(15);
									tmpCh=(resultset.wasNull()?'\0':lcl_tempVar.charAt(0));
									ipXML.append(ngoXmlOPDoc.writeValueOf("Location",String.valueOf(tmpCh)));
									lcl_tempVar=resultset.getString(16);
									ipXML.append(ngoXmlOPDoc.writeValueOf("DeletedDateTime",(resultset.wasNull())?null :lcl_tempVar.trim()));
																			
									lcl_tempVar=resultset.getString(17);
									tmpCh=(resultset.wasNull()?'\0':lcl_tempVar.charAt(0));
									ipXML.append(ngoXmlOPDoc.writeValueOf("VersionFlag",String.valueOf(tmpCh)));
									
									lcl_tempVar=resultset.getString(18);
									ipXML.append(ngoXmlOPDoc.writeValueOf("ExpiryDateTime",(resultset.wasNull())?null :lcl_tempVar.trim()));
									lcl_tempVar=resultset.getString(19);
									ipXML.append(ngoXmlOPDoc.writeValueOf("Comment",(resultset.wasNull())?null :lcl_tempVar.trim()));
									
									lcl_tempVar=resultset.getString(21);
									ipXML.append(ngoXmlOPDoc.writeValueOf("ACL",(resultset.wasNull())?null :lcl_tempVar.trim()));
									
									lcl_tempVar=resultset.getString(22);
									tmpCh=(resultset.wasNull()?'\0':lcl_tempVar.charAt(0));
									ipXML.append(ngoXmlOPDoc.writeValueOf("FinalizedFlag",String.valueOf(tmpCh)));									
									lcl_tempVar=resultset.getString(23);
									ipXML.append(ngoXmlOPDoc.writeValueOf("FinalizedDateTime",(resultset.wasNull())?null :lcl_tempVar.trim()));
															
									lcl_tempVar=resultset.getString(25);
									tmpCh=(resultset.wasNull()?'\0':lcl_tempVar.charAt(0));
									ipXML.append(ngoXmlOPDoc.writeValueOf("ACLMoreFlag",String.valueOf(tmpCh)));
									lcl_tempVar=resultset.getString(27);
									ipXML.append(ngoXmlOPDoc.writeValueOf("Owner",(resultset.wasNull())?null :lcl_tempVar.trim()));
									lcl_tempVar=resultset.getString(28);
									ipXML.append(ngoXmlOPDoc.writeValueOf("LockByUser",(resultset.wasNull())?null :lcl_tempVar.trim()));
									
									lcl_tempVar=resultset.getString(29);
									ipXML.append(ngoXmlOPDoc.writeValueOf("FinalizedBy",(resultset.wasNull())?null :lcl_tempVar.trim()));									
									ipXML.append(ngoXmlOPDoc.writeValueOf("NoOfSubFolders",resultset.getString(31)));									
									ipXML.append(ngoXmlOPDoc.writeValueOf("NoOfDocuments",resultset.getString(32)));									
									ipXML.append(ngoXmlOPDoc.writeValueOf("NoOfReferencedDocuments",resultset.getString(33)));									
									ipXML.append(ngoXmlOPDoc.writeValueOf("NoOfReferencedFolders",resultset.getString(34)));									
									lcl_tempVar=resultset.getString(35);
									ipXML.append(ngoXmlOPDoc.writeValueOf("OwnerInheritance",(resultset.wasNull())?null :lcl_tempVar.trim()));
									ipXML.append("</Folder>\n");
									// The commit happens before the data definition query and
									// field updates. A later failure therefore rolls back only
									// those steps, and the folder itself stays created.
									con.commit();

									// list the fields of the folder's data definition
									if(temp>0)
									{
										// Value is selected as a constant NULL, so each IndexValue
										// below is written as an empty string.
										PreparedStatement psDataDef=con.prepareStatement("SELECT A.DataDefName, A.DataDefComment, C.DataFieldIndex, C.DataFieldName, C.DataFieldType, C.DataFieldlength, B.FieldAttribute, NULL AS Value, C.Pickable FROM PDBDataDefinition A, PDBDataFieldsTable B, PDBGlobalIndex C WHERE A.DataDefIndex = B.DataDefIndex AND B.DatafieldIndex = C.DatafieldIndex AND A.DataDefIndex = ?::bigint");
										psDataDef.setInt(1,temp);
										psDataDef.execute();
										ResultSet rsDataDef=psDataDef.getResultSet();
										if(rsDataDef!=null)
										{
											ipXML.append("<DataDefinition>\n");
											ipXML.append("<Fields>\n");
											while(rsDataDef.next())
											{
												ipXML.append("<Field>\n");
												lcl_tempVar=rsDataDef.getString(1);
												ipXML.append(ngoXmlOPDoc.writeValueOf("DataDefName",(rsDataDef.wasNull())?null :lcl_tempVar.trim()));
												ipXML.append(ngoXmlOPDoc.writeValueOf("IndexId",String.valueOf(rsDataDef.getInt(3))));
												lcl_tempVar=rsDataDef.getString(4);
												ipXML.append(ngoXmlOPDoc.writeValueOf("IndexName",String.valueOf((rsDataDef.wasNull())?"" :lcl_tempVar.trim())));
												// Only the first character of the field type is
												// output; a NULL type here would throw
												// NullPointerException, reported as -1001.
												ipXML.append(ngoXmlOPDoc.writeValueOf("IndexType",String.valueOf(rsDataDef.getString(5).charAt(0))));
												ipXML.append(ngoXmlOPDoc.writeValueOf("IndexLength",String.valueOf(rsDataDef.getInt(6))));
												ipXML.append(ngoXmlOPDoc.writeValueOf("IndexAttribute",String.valueOf(rsDataDef.getInt(7))));
												lcl_tempVar=rsDataDef.getString(8);
												ipXML.append(ngoXmlOPDoc.writeValueOf("IndexValue",String.valueOf((rsDataDef.wasNull())?"" :lcl_tempVar.trim())));
												lcl_tempVar=rsDataDef.getString(9);
												ipXML.append(ngoXmlOPDoc.writeValueOf("Pickable",(rsDataDef.wasNull())?"" :lcl_tempVar.trim()));
												ipXML.append("</Field>\n");
											}
											ipXML.append("</Fields>\n");
											ipXML.append("</DataDefinition>\n");
											rsDataDef.close();
										}
										psDataDef.close();
									}
								}
							}
							else{
								con.rollback();
							}
						}
						else{
							con.rollback();
						}
					}
					else{
						con.rollback();
					}
						
					// The closing tag is appended before the field updates, so their outcome does
					// not change the returned XML.
					ipXML.append(ngoXmlOPDoc.closeOutputFile("NGOAddFolder"));
				/********for Folder Field********************/
	          	String tempSbuf=SBuf1.toString();
				// Updates run only if a text field was sent, the status was 0, a data definition
				// exists and the rights flag was Y.
				if(!tempSbuf.equals("") && returnCode==0 && temp!=0 && loginUserRights)
				{
					String fldValue="";
					String fldName = null;

					// Splits SBuf1 back into id/value pairs, first on Char252 between fields and
					// then on Char255 within a pair.
					StringTokenizer tempSt1=new StringTokenizer(tempSbuf,JTSConstant.Char252);						
					while(tempSt1.hasMoreTokens())
					{
						StringTokenizer tempSt2=new StringTokenizer(tempSt1.nextToken(),JTSConstant.Char255);
						fldValue="";
						
						// the field id becomes part of a column name, so only a number is accepted
						if(tempSt2.hasMoreTokens())
							fldName=("FIELD_" + Integer.parseInt(tempSt2.nextToken().trim()));
						if(tempSt2.hasMoreTokens())
									fldValue = tempSt2.nextToken();							
								
						// Closes the previous statement, on the first pass the PRTAddFolder call,
						// before ps is reassigned; the finally block closes the last one.
						ps.close();
						// For data definition 12 and field id 7, this prepares UPDATE DDT_12 SET
						// FIELD_7 = ? for the folder's row.
						ps=con.prepareStatement("UPDATE DDT_"+temp+" SET "+fldName+" = ? WHERE foldDocFlag = 'F'  AND foldDocIndex = ?::int8");
							// An empty value, or one equal to the single Char22 character, is
							// stored as SQL NULL.
							if(fldValue.equals("") || fldValue.equals(JTSConstant.Char22+""))
								ps.setNull(1,java.sql.Types.LONGVARCHAR);							
							else
								ps.setString(1,fldValue);	
							ps.setInt(2,folderIndex);
						ps.execute();
						// Each field is committed on its own, so a failure partway through keeps
						// the fields already written.
						con.commit();
					}																	
				}
			}
		
		catch(SQLException se)
		{
			// SQL errors become -1003 and keep the driver's message.
			DatabaseTransactionServer.errorlog.debug("",se);
			mainCode=-1003;
			mainMessage=se.getMessage();
		}
		catch(NumberFormatException ne)
		{
			DatabaseTransactionServer.errorlog.debug("",ne);
			// Number parsing failures become -1012 with no message text.
			mainCode=-1012;
		}
		catch(NullPointerException ne)
		{
			DatabaseTransactionServer.errorlog.debug("",ne);
			mainCode=-1001;
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode=-1000;
			mainMessage=ex.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode=-1000;
			mainMessage=e.toString();
		}
		finally
		    {
                try
                {
                    if(ps!=null)
                        ps.close();
                    if(stmtRes!=null)
                        stmtRes.close();
                	// Rolls back only work not yet committed; on an error after the folder commit,
                	// the folder remains.
                	if(mainCode!=0)
						con.rollback();
                    
                }
                catch (Exception e)
                {
					// A failure while closing or rolling back replaces any earlier code with -1001
					// and is thrown at once.
					mainCode=-1001;
					mainMessage=e.toString();
					throw new JTSException(mainCode,mainMessage);
                }
                if(mainCode!=0)
                    throw new JTSException(mainCode,mainMessage);
            }

            // Reached only when mainCode is 0, by which point ipXML holds the output document.
            return ipXML.toString();
	}
}
