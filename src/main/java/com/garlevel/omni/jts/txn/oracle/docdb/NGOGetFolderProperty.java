/*
 * Builds the reply to a folder-properties request by calling the PRTGetFolderProperty stored
 * procedure and turning its status, output values and four cursors into nested XML elements.
 * execute binds the request fields and then reads cursor 9 for the folder row and cursor 10 for
 * the owner, lock, finalizer and data definition names. It then reads cursor 11 for counts and,
 * when field data is requested, cursor 12 for field definitions. Field definitions are built in a
 * separate buffer with recorded insert offsets. A second query on the DDT_ table puts the field
 * values at those offsets, and the finished block is spliced into the DataDefinition element.
 * Java-side failures become a JTSException carrying a numeric code.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.OracleTypes;

/**
 * Transaction handler with no fields, so all state lives in the locals of one execute call.
 */
public class NGOGetFolderProperty extends NGOServerInterface
{
    /**
     * Returns the whole reply document; a negative procedure status is reported inside the reply
     * as an Error element, while Java-side failures are thrown from the finally block, so the
     * final return runs only when no handler set mainCode.
     */
    public String execute(Connection con, XMLParser inputData, XMLGenerator outputData) throws JTSException
    {
        StringBuffer outputBuffer=null;
        CallableStatement cStmt=null;
        // mainCode stays 0 unless a catch block sets it, and the finally block treats any nonzero
        // value as the signal to throw.
        int mainCode=0, folderIndex;
        int dataDefIndex, userDBId, status;
        int infoIndex, insertIndex;
        int fieldType, propertyFlag;
        String cabName, currentDateTime, dataAlsoFlag, lockByUser, strFieldValue;
        String mainMessage=null, fieldsList, loginUserRights, eventRaised;
        char rightsFlag, dataAlso, fieldFlag;
        String temp;
        ResultSet rsFolder, rsFolderTmp, rsFolderTmp1, rsData;
        StringBuffer fieldsOutputBuffer;
        // fieldsInfoList holds one int[3] per data field: the field index id, a type code (1 text
        // stream, 2 float, 0 other), and the offset in fieldsOutputBuffer where its value element
        // is to be inserted.
        ArrayList fieldsInfoList;
        int[] fieldInfo;
        PreparedStatement pStmt=null;
        Reader charReader;
      
        try
        {
            cabName=inputData.getValueOf("CabinetName");         
            // A non-numeric UserDBId or FolderIndex makes parseInt throw NumberFormatException,
            // which is reported as -1012.
            userDBId=Integer.parseInt(inputData.getValueOf("UserDBId"));
            currentDateTime=inputData.getValueOf("CurrentDateTime");
            folderIndex=Integer.parseInt(inputData.getValueOf("FolderIndex"));
            dataAlsoFlag=inputData.getValueOf("DataAlsoFlag");
            // An empty flag defaults to 'N'; otherwise only the first character is kept, case
            // unchanged, and field data is later fetched only for an uppercase 'Y'.
            dataAlso=(dataAlsoFlag.equals(""))?'N':dataAlsoFlag.charAt(0);
            temp=inputData.getValueOf("RightsFlag");
            // RightsFlag is uppercased, and the char value 0 marks it as absent, in which case "Y"
            // is sent as parameter 13.
            rightsFlag=(temp.equals(""))?(char)0:temp.toUpperCase().charAt(0);			
            // call the stored procedure            
            cStmt = con.prepareCall("{call PRTGetFolderProperty(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            // Parameters 1 to 5 and 13 are inputs; 6 to 8 are scalar outputs and 9 to 12 are
            // cursors that are read below.
            cStmt.setInt(1,userDBId);
            cStmt.setString(2,DatabaseTransactionServer.hostName);
            // An empty CurrentDateTime is sent as SQL NULL rather than as an empty string.
            if(!currentDateTime.equals(""))
            	cStmt.setString(3,currentDateTime);
            else
            	cStmt.setNull(3,Types.CHAR);	
            cStmt.setInt(4,folderIndex);
            cStmt.setString(5,String.valueOf(dataAlso));            
            cStmt.registerOutParameter(6,Types.INTEGER);
            cStmt.registerOutParameter(7,Types.VARCHAR);
            cStmt.registerOutParameter(8,Types.CHAR);
            cStmt.registerOutParameter(9,OracleTypes.CURSOR);  
            cStmt.registerOutParameter(10,OracleTypes.CURSOR);  
            cStmt.registerOutParameter(11,OracleTypes.CURSOR);  
            cStmt.registerOutParameter(12,OracleTypes.CURSOR);  
            if(rightsFlag != 0)
            	cStmt.setString(13,String.valueOf(rightsFlag));
            else
            	cStmt.setString(13,"Y");	
            
            cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(inputData.getValueOf("CabinetName")));
            cStmt.execute();
            
            rsFolder = rsFolderTmp = rsFolderTmp1 = rsData = null;
            fieldsInfoList = null;
            
            // get the status
            status=cStmt.getInt(6);
            // get the value at parameter no. 7, null if not set
            loginUserRights=cStmt.getString(7);
            // wasNull refers to the getString call just before it, so the two must stay adjacent;
            // a NULL rights value stays null instead of being trimmed.
            loginUserRights=(cStmt.wasNull())?null:loginUserRights.trim();
            // get the value at parameter no. 8; data is read only when it is set to Y
            eventRaised=cStmt.getString(8);
			// propertyFlag ends as 1 only when parameter 8 is non-NULL and trims to "Y" in any
			// case, so " y " gives 1 while "N" or NULL give 0; it decides whether field values are
			// queried.
			propertyFlag=( cStmt.wasNull())?0:1;
			if(propertyFlag != 0){
				propertyFlag = (eventRaised.trim().equalsIgnoreCase("Y"))?1:0;
			}            

            outputBuffer=new StringBuffer(500);                            
            outputBuffer.append(outputData.createOutputFile("NGOGetFolderProperty"));           
            outputBuffer.append(outputData.writeValueOf("Status",String.valueOf(status)));
            // A negative status writes only Status and Error, and none of the cursors are read.
            if(status < 0)
            {             
                outputBuffer.append(outputData.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
            }
            else
            {
                outputBuffer.append(outputData.writeValueOf("LoginUserRights",loginUserRights));               
                // folderIndex is reset and then read back from the folder row, so the later value
                // query uses the index the procedure returned; if no row comes back, dataDefIndex
                // stays 0 and the field data block is skipped.
                dataDefIndex=folderIndex=insertIndex=0;               
                outputBuffer.append("<Folder>\n");
                
                // get the resultset at parameter no. 9
                rsFolder=(ResultSet)cStmt.getObject(9);
                // Only the first row of the folder cursor is used, and the fixed column positions
                // decide which element each value lands in.
                if(rsFolder != null)
                {
                    if(rsFolder.next())
                    {
						folderIndex= rsFolder.getInt(1);
                    	outputBuffer.append(outputData.writeValueOf("FolderIndex",String.valueOf(folderIndex))); 
                        outputBuffer.append(outputData.writeValueOf("ParentFolderIndex",rsFolder.getString(2)));     
                        // lockByUser serves as a scratch variable for every nullable column; NULL
                        // text columns are written as null and others are trimmed.
                        lockByUser=rsFolder.getString(3);
                        outputBuffer.append(outputData.writeValueOf("FolderName",(rsFolder.wasNull())?null:lockByUser.trim()));
                        outputBuffer.append(outputData.writeValueOf("OwnerIndex",rsFolder.getString(4)));  
                        lockByUser=rsFolder.getString(5);
                        outputBuffer.append(outputData.writeValueOf("CreationDateTime",(rsFolder.wasNull())?null:lockByUser.trim())); 
                        lockByUser=rsFolder.getString(6);
                        outputBuffer.append(outputData.writeValueOf("RevisedDateTime",(rsFolder.wasNull())?null:lockByUser.trim())); 
                        lockByUser=rsFolder.getString(7);
                        outputBuffer.append(outputData.writeValueOf("AccessDateTime",(rsFolder.wasNull())?null:lockByUser.trim()));
                        outputBuffer.append("<DataDefinition>\n");
                        dataDefIndex=rsFolder.getInt(8);
                        outputBuffer.append(outputData.writeValueOf("DataDefIndex",String.valueOf(dataDefIndex)));
                        // position inside the data definition where the name and fields are inserted
                        insertIndex=outputBuffer.length();
                        outputBuffer.append("</DataDefinition>\n");
                        lockByUser=rsFolder.getString(9);
                        // For one-character columns, a NULL becomes the character '0' rather
                        // than a missing element.
                        outputBuffer.append(outputData.writeValueOf("AccessType",String.valueOf((rsFolder.wasNull())?'0':lockByUser.charAt(0))));
                        outputBuffer.append(outputData.writeValueOf("ImageVolumeIndex",rsFolder.getString(10))); 
                        lockByUser=rsFolder.getString(11);
                        outputBuffer.append(outputData.writeValueOf("FolderType",String.valueOf((rsFolder.wasNull())?'0':lockByUser.charAt(0)))); 
                        lockByUser=rsFolder.getString(12);
                        outputBuffer.append(outputData.writeValueOf("FolderLock",String.valueOf((rsFolder.wasNull())?'0':lockByUser.charAt(0))));
                        outputBuffer.append(outputData.writeValueOf("LockByUserID",rsFolder.getString(13)));
                        lockByUser=rsFolder.getString(14);
                        outputBuffer.append(outputData.writeValueOf("Location",String.valueOf((rsFolder.wasNull())?'0':lockByUser.charAt(0))));
                        lockByUser=rsFolder.getString(15);
                        outputBuffer.append(outputData.writeValueOf("DeletedDateTime",(rsFolder.wasNull())?null:lockByUser.trim()));
                        lockByUser=rsFolder.getString(16);
                        outputBuffer.append(outputData.writeValueOf("VersionFlag",String.valueOf((rsFolder.wasNull())?'0':lockByUser.charAt(0))));
                        lockByUser=rsFolder.getString(17);
                        outputBuffer.append(outputData.writeValueOf("ExpiryDateTime",(rsFolder.wasNull())?null:lockByUser.trim()));
                        lockByUser=rsFolder.getString(18);
                        outputBuffer.append(outputData.writeValueOf("Comment",(rsFolder.wasNull())?null:lockByUser.trim()));
                        lockByUser=rsFolder.getString(20);
                        outputBuffer.append(outputData.writeValueOf("ACL",(rsFolder.wasNull())?null:lockByUser.trim()));
                        lockByUser=rsFolder.getString(21);
                        outputBuffer.append(outputData.writeValueOf("FinalizedFlag",String.valueOf((rsFolder.wasNull())?'0':lockByUser.charAt(0))));
                        lockByUser=rsFolder.getString(22);
                        outputBuffer.append(outputData.writeValueOf("FinalizedDateTime",(rsFolder.wasNull())?null:lockByUser.trim()));                                               
                        lockByUser=rsFolder.getString(24);
              			outputBuffer.append(outputData.writeValueOf("ACLMoreFlag",String.valueOf((rsFolder.wasNull())?'0':lockByUser.charAt(0)))); 
              			lockByUser=rsFolder.getString(25);
              			outputBuffer.append(outputData.writeValueOf("EnableFTSFlag",(rsFolder.wasNull())?null:lockByUser.trim()));                                               
                        lockByUser=rsFolder.getString(27);
              			outputBuffer.append(outputData.writeValueOf("OwnerInheritance",(rsFolder.wasNull())?null:lockByUser.trim()));                                               
                    }
                    // Each cursor is closed once read; all of them are read before cStmt itself is
                    // closed.
                    rsFolder.close();       
                    
                    
                }
                // get the resultset at parameter no. 10
                
                rsFolderTmp=(ResultSet)cStmt.getObject(10);
				if(rsFolderTmp != null)
				{
	                // Each row appends Owner, LockByUser and FinalizedBy after the folder columns
	                // and inserts DataDefName inside DataDefinition, so with several rows the last
	                // row's name ends up first.
	                while(rsFolderTmp.next())
	                {
	                    // owner of the folder
	                    lockByUser=rsFolderTmp.getString(1);
                        outputBuffer.append(outputData.writeValueOf("Owner",(rsFolderTmp.wasNull())?null:lockByUser.trim()));
                        // user who has locked the folder
                        lockByUser=rsFolderTmp.getString(2);
                        outputBuffer.append(outputData.writeValueOf("LockByUser",(rsFolderTmp.wasNull())?null:lockByUser.trim()));                                                 
                        // user who has finalized the folder
                        lockByUser=rsFolderTmp.getString(3);
						outputBuffer.append(outputData.writeValueOf("FinalizedBy",(rsFolderTmp.wasNull())?null:lockByUser.trim()));                        
                        lockByUser=rsFolderTmp.getString(4);
						outputBuffer.insert(insertIndex,outputData.writeValueOf("DataDefName",(rsFolderTmp.wasNull())?null:lockByUser.trim()));
	                }
	                rsFolderTmp.close();        
				}
				
				// get the resultset at parameter no. 11
				rsFolderTmp1 = (ResultSet)cStmt.getObject(11);
				if(rsFolderTmp1 != null)
				{
					while(rsFolderTmp1.next())
					{
						// Counts are written as the driver's string form of each column, with NULL
						// passed through as null.
						outputBuffer.append(outputData.writeValueOf("NoOfSubFolders",rsFolderTmp1.getString(1))); 
						outputBuffer.append(outputData.writeValueOf("NoOfDocuments",rsFolderTmp1.getString(2)));
						outputBuffer.append(outputData.writeValueOf("NoOfReferencedDocuments",rsFolderTmp1.getString(3)));
						outputBuffer.append(outputData.writeValueOf("NoOfReferencedFolders",rsFolderTmp1.getString(4)));	
					}
					rsFolderTmp1.close();
				}	
				
				// if data also requested       
                if(dataAlso == 'Y' && dataDefIndex > 0)
                {
                    fieldsList="";
                    // Fields are built in their own buffer, so each recorded value offset is
                    // relative to this buffer and is unaffected by inserts into outputBuffer.
                    fieldsOutputBuffer=new StringBuffer(300);
                    fieldsInfoList=new ArrayList();
                    fieldsOutputBuffer.append("<Fields>\n");    
                    // get the resultset at parameter no. 12
                    rsData=(ResultSet)cStmt.getObject(12);
                    if(rsData != null)
                    {
                        // for all the data fields, represented as rows
                        while(rsData.next())
                        {
                            fieldInfo=new int[3];
                            
                            // add field to field list
                            temp=rsData.getString(3);
                            // fieldsList gains ",Field_<id>" per field, so ids 3 and 7 give
                            // ",Field_3,Field_7"; the leading comma is dropped when the SELECT is
                            // built.
                            fieldsList+=",Field_"+temp;    
                            // add to output buffer 
                            fieldsOutputBuffer.append("<Field>\n");
                            fieldsOutputBuffer.append(outputData.writeValueOf("IndexId",temp));
                            // The index id must be numeric, otherwise parseInt throws and the
                            // request fails with -1012.
                            fieldInfo[0]=Integer.parseInt(temp);
                            fieldsOutputBuffer.append(outputData.writeValueOf("IndexName",rsData.getString(4).trim()));
                            // type of field
                          	fieldFlag=rsData.getString(5).charAt(0);
                            
                            // 't' or 'T' maps to 1 and is read as a character stream, 'f' or 'F'
                            // maps to 2 and is formatted by getfloatValue, and anything else maps
                            // to 0 and is read as a trimmed string.
                            if(fieldFlag == 't' || fieldFlag == 'T')
            					fieldType=1;
            				else if(fieldFlag == 'f' || fieldFlag == 'F')
            					fieldType=2;
            				else
            					fieldType=0;
            					
                            fieldInfo[1]=fieldType;
                            
                            fieldsOutputBuffer.append(outputData.writeValueOf("IndexType",String.valueOf(fieldFlag)));
                            fieldsOutputBuffer.append(outputData.writeValueOf("IndexLength",rsData.getString(6)));
                            fieldsOutputBuffer.append(outputData.writeValueOf("IndexAttribute",rsData.getString(7)));          
                            // flag of the field
                            fieldsOutputBuffer.append(outputData.writeValueOf("IndexFlag",rsData.getString(9)));
                            fieldsOutputBuffer.append(outputData.writeValueOf("Pickable",rsData.getString(11)));
                            
                            // position where the value of this field is inserted
                            fieldInfo[2] = fieldsOutputBuffer.length();
                            
                            // The offset is taken before </Field> is appended, so the value
                            // element becomes the last child of its Field.
                            fieldsInfoList.add(fieldInfo);
                            // end tag
                            fieldsOutputBuffer.append("</Field>\n");
                        }
                        // close the resultset
                        rsData.close();
                    }
                    // end tag
                    fieldsOutputBuffer.append("</Fields>\n");
                    
                    // close the callable statement
                    cStmt.close();
                    // cStmt is closed and nulled once all cursors have been read, so finally does
                    // not close it again and only pStmt is open during the value query.
                    cStmt=null;
                    
                    // read the field values of the folder
                    if(propertyFlag != 0)
                    {
                        rsData=rsFolderTmp=rsFolderTmp1=null;
                        // The table name comes from the data definition index, so index 12 gives
                        // DDT_12, and the folder's row is matched by FOLDDOCINDEX with FOLDDOCFLAG
                        // 'F'.
                        pStmt=con.prepareStatement("Select "+fieldsList.substring(1).trim()+" from  DDT_"+dataDefIndex+"  WHERE FOLDDOCINDEX = ? AND FOLDDOCFLAG = ?");
                        pStmt.setInt(1,folderIndex);
                        pStmt.setString(2,"F");
                        rsData=pStmt.executeQuery();
                        
                        // Only the first matching row is read; with no row, no IndexValue elements
                        // are added.
                        if(rsData.next())
                        {
                        	strFieldValue=null;
                            // shift of the insert positions caused by the values already inserted
                            infoIndex=0;
                            // dataDefIndex is reused here as the number of fields.
                            dataDefIndex=fieldsInfoList.size();
							// for the length of field list
							for(int ind=0;ind < dataDefIndex ; ind++)
	                        {
								
								fieldInfo=(int[])fieldsInfoList.get(ind);
								// check field Type
								if(fieldInfo[1] == 1){
	                           		charReader= rsData.getCharacterStream("Field_"+fieldInfo[0]);
	                        		if(!rsData.wasNull()){
	                        		
	                        			StringBuffer strBufferNew = new StringBuffer(1024);
							        	// The text value is read in 1024-character chunks until
							        	// read returns -1, so values longer than one chunk are
							        	// joined whole.
							        	while(true) {
							            	char auchBuffer[] = new char[1024];
								            int  iCharactersRead = charReader.read(auchBuffer);
							            	if(iCharactersRead == -1) 
							               		break;
								            strBufferNew.append(new String(auchBuffer,0,iCharactersRead));
										}
										strFieldValue = strBufferNew.toString();	
										charReader.close();
										
										fieldsOutputBuffer.insert(fieldInfo[2]+infoIndex,outputData.writeValueOf("IndexValue",strFieldValue));
                                	    // Each insert pushes every later recorded offset to the
                                	    // right, so infoIndex grows by the value length plus 25
                                	    // per insert; after inserting "ABC", later offsets are
                                	    // raised by 28, while a NULL value adds nothing.
                                	    infoIndex+=strFieldValue.length()+25;
                                	}
	                        	}
	                        	else if(fieldInfo[1] == 2){
	                        		strFieldValue=rsData.getString("Field_"+fieldInfo[0]);
	                        		if(!rsData.wasNull()){
                                	    // The trimmed value is passed through getfloatValue before
                                	    // writing, and the shift uses the length of the formatted
                                	    // result.
                                	    strFieldValue = outputData.getfloatValue(strFieldValue.trim());
									    fieldsOutputBuffer.insert(fieldInfo[2]+infoIndex,outputData.writeValueOf("IndexValue",strFieldValue));
									    infoIndex+=strFieldValue.length()+25;
                                    }
	                        	}
	                        	else{
	                            		strFieldValue=rsData.getString("Field_"+fieldInfo[0]);
	                                	if(!rsData.wasNull()){
									    	fieldsOutputBuffer.insert(fieldInfo[2]+infoIndex,outputData.writeValueOf("IndexValue",strFieldValue.trim()));
									    	// The shift uses the trimmed length, matching the
									    	// trimmed text that was written.
									    	infoIndex+=strFieldValue.trim().length()+25;
                                    	}
                            	}
                            }
                        }
                        	
                        // close the resultset
                        rsData.close();
                        // close the statement 	
                        pStmt.close();
                        pStmt = null;
                        rsData = null;
                    }
                    // insert wholestring buffer in output 
                    outputBuffer.insert(insertIndex,fieldsOutputBuffer);
                    fieldsOutputBuffer = null;                          
                    // clear the arraylist
                    fieldsInfoList.clear();
                    fieldsInfoList = null;
                    
                }
    			// </Folder> is written only on the non-negative status path, while the document is
    			// closed on both paths.
    			outputBuffer.append("</Folder>\n");
            }
			outputBuffer.append(outputData.closeOutputFile("NGOGetFolderProperty"));            
        }
        catch(SQLException e)
        {
            // With an error code of 0, the message is built from the SQLState through JTSSQLError;
            // otherwise the driver's message is used, and -1003 marks every SQL failure.
            DatabaseTransactionServer.errorlog.debug("",e);                     
            mainCode=-1003;
	        if(e.getErrorCode() == 0)			
		        mainMessage=new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
	        else
		        mainMessage=e.getMessage();
        }
    	catch(NumberFormatException nfe)
        {
            // Non-numeric request values end up here with -1012 and no message.
            mainCode=-1012;
        }
        catch(NullPointerException npe)
        {
            DatabaseTransactionServer.errorlog.debug("",npe);
            // -1001 covers null values such as a NULL IndexName or IndexType in the field cursor,
            // which are trimmed or indexed without a null check.
            mainCode=-1001;
        }
        catch(Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("",e);
            mainCode=-1000;
            mainMessage=e.toString();
        }
        catch(Error err)
        {
            mainCode=-1000;
            mainMessage=err.toString();
        }
    	finally
        {
            // Each close sits in its own try, so a failure closing one statement still lets the
            // other close and lets the error code propagate.
            try 
            {
            	if(cStmt != null)
                	cStmt.close(); 
            }
            catch (Exception e) {}				         
            try 
            {
            	if(pStmt != null)
                	pStmt.close(); 
            }
            catch (Exception e) {}
            // Throwing from finally replaces any return, so the return below runs only when no
            // handler fired.
            if(mainCode != 0)
            	throw new JTSException(mainCode,mainMessage);
        }
        // return the string buffer
        return(outputBuffer.toString());
    }	
}
