/*
 * Fetches a folder's ancestor chain for a user and returns it as XML, with each folder's stored
 * attributes and, when asked, the login user's rights on it. The stored function
 * PRTGetAncestorList returns one delimited string holding a status, the login user index and the
 * ancestor folder indexes. Each index is then looked up in PDBFolder, walking from the last token
 * back to the first. Rights are carried from one folder to the next, so the order of that walk
 * decides what each folder reports. Every failure becomes a JTSException with a negative code.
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
import java.util.StringTokenizer;

public class NGOGetAncestorList extends NGOServerInterface
{
    public String execute(Connection con, XMLParser p_objXmlParser, XMLGenerator p_objXmlGenerator ) throws JTSException
    {
        int sReturnCode = 0;
        String buff = null;
        StringBuffer sOutputXML = null;
        ResultSet result = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmt1 = null;

        try
        {

			// Both ids must be numeric; a missing or non-numeric value raises
			// NumberFormatException, which is reported as -1012 with a null message.
			int UserDBId		= Integer.parseInt(p_objXmlParser.getValueOf("UserDBId"));
			int FolderIndex = Integer.parseInt(p_objXmlParser.getValueOf("FolderIndex"));

			pstmt=con.prepareStatement("Select PRTGetAncestorList(?,?,?,?,?)");
            pstmt.setInt(1,UserDBId);
            pstmt.setString(2,DatabaseTransactionServer.hostName);
            pstmt.setInt(3,FolderIndex);

           	// Only the first character of each flag is sent (for example "Yes" sends "Y"); an
           	// empty value is sent as SQL NULL in place of a character.
           	char RightFlag = (p_objXmlParser.getValueOf("RightFlag").equals("")) ? '\0' :
                                p_objXmlParser.getValueOf("RightFlag").charAt(0);

			char SubFolderCount =(p_objXmlParser.getValueOf("SubFolderCount").equals("")) ? '\0' :
                                p_objXmlParser.getValueOf("SubFolderCount").charAt(0);

            if(RightFlag == '\0')
                pstmt.setNull(4,java.sql.Types.CHAR);
            else
                pstmt.setString(4,String.valueOf(RightFlag));

            if(SubFolderCount == '\0')
                pstmt.setNull(5,java.sql.Types.CHAR);
            else
                pstmt.setString(5,String.valueOf(SubFolderCount));

            pstmt.execute();

			int noOfRecordsFetched = 0;

    		sOutputXML= new StringBuffer(500);
            sOutputXML.append(p_objXmlGenerator.createOutputFile("NGOGetAncestorList"));

        	// When the function returns no row, the output is only the opened and closed file,
        	// with no Status element.
        	result = pstmt.getResultSet();
            if(result != null && result.next())
            {
				// The single column holds tokens separated by JTSConstant.Char255, and the status
				// comes first; for example status 0, user 12, then 5, 9 and 1.
				StringTokenizer st = new StringTokenizer(result.getString(1),JTSConstant.Char255);
				noOfRecordsFetched = Integer.parseInt(st.nextToken().trim());

				sOutputXML.append(p_objXmlGenerator.writeValueOf(  "Status",String.valueOf(noOfRecordsFetched)));

				// A negative status is written together with its mapped error message, and no
				// Folders element is produced.
				if (noOfRecordsFetched < 0)
					sOutputXML.append(p_objXmlGenerator.writeValueOf("Error", JTSDBError.getMessage(noOfRecordsFetched)));

				else
				{
					int iLoginUserIndex		= Integer.parseInt(st.nextToken().trim());
					int iNTokens = st.countTokens();
					noOfRecordsFetched = 0;

					String sLoginUserRights = "";

					String sPrevLoginUserRights = "";
					String sACLMoreFlag = "N";

					int sOwnerIndex = 0;
					String sAccessType = "";
					String sACLInformation = "";
					String sACLMoreFlag1 = "N";


					// For the example, sFIs is {5, 9, 1}. The counter is reused as the fill index
					// and ends at 3, so the walk below handles folders 1, 9 and 5 in that order.
					String sFIs[] = new String[iNTokens];

					while(st.hasMoreTokens())
						sFIs[noOfRecordsFetched++] = st.nextToken().trim();

		            result.close();

					// Rights are computed only when this raw value equals "Y", ignoring case;
					// otherwise LoginUserRights is written as an empty string for every folder.
					String sRightFlag = p_objXmlParser.getValueOf("RightFlag");

					pstmt.close();
					// The reads below depend on this fixed column order (Owner is 1, ACL is 4,
					// FolderIndex is 5 and so on).
					pstmt=con.prepareStatement
						(
							" SELECT Owner, AccessType, ACLMoreFlag, ACL, FolderIndex, ParentFolderIndex, Name, CreatedDatetime, RevisedDateTime, AccessedDateTime, DataDefinitionIndex, ImageVolumeIndex, FolderType, FolderLock, LockByUser, Location, DeletedDateTime, EnableVersion, ExpiryDateTime, Comment, UseFulData, FinalizedFlag, FinalizedDateTime, FinalizedBy FROM PDBFolder WHERE FolderIndex = ?::int8"
						);

					// Prepared once and reused for every folder that needs its ACL evaluated.
					pstmt1 = con.prepareStatement("SELECT PRTGetRights2(?,?,?,?,?,?,?)");

					//Appending <Folders> tag after successful completion
					sOutputXML.append("<Folders>");
            		// Folders are walked from the last token back to the first
            		while(--noOfRecordsFetched >= 0)
            		{
	                	pstmt.setInt(1,Integer.parseInt(sFIs[noOfRecordsFetched]));
						pstmt.execute();
                		result = pstmt.getResultSet();

               		 	// An index with no PDBFolder row is skipped, with no Folder element and no
               		 	// change to the carried rights.
               		 	if(result != null && result.next())
                    	{
							sOwnerIndex				= result.getInt(1);
							if(sRightFlag.equalsIgnoreCase("Y"))
							{
								// This saves the rights of the previously handled folder, so the
								// else branch below inherits them unchanged.
								sPrevLoginUserRights = sLoginUserRights;
								// The owner gets all ten positions set. Once a rights call has
								// returned an ACLMoreFlag other than "N", every later folder in
								// the walk also gets full rights, because sACLMoreFlag is never
								// reset.
								if( iLoginUserIndex == sOwnerIndex || !sACLMoreFlag.equals("N") )
									sLoginUserRights = "1111111111";
								else
								{
									sAccessType = result.getString(2);
									if(result.wasNull()) sAccessType = "";
									sACLMoreFlag1 = result.getString(3);
									if(result.wasNull()) sACLMoreFlag1 = "";
									sACLInformation = result.getString(4);
									if(result.wasNull()) sACLInformation = "";

									// By precedence this reads A || (B && (C || D)). The rights
									// function is called for the first folder that reaches here,
									// or when the access type isn't "I" and either the ACL is
									// non-empty or the type isn't "S". For type "I", or type "S"
									// with an empty ACL, the previous folder's rights are
									// inherited.
									if( sLoginUserRights.equals("") || (!sAccessType.equals("I")) && (!(sACLInformation.equals("")) || !sAccessType.equals("S")) )
									{
										pstmt1.setInt(1,iLoginUserIndex);
										pstmt1.setString(2,"F");
										pstmt1.setInt(3,Integer.parseInt(sFIs[noOfRecordsFetched]));
										pstmt1.setInt(4,sOwnerIndex);
										pstmt1.setString(5,sAccessType);
										pstmt1.setString(6,sACLMoreFlag1);
										pstmt1.setString(7,sACLInformation);

										pstmt1.execute();
										ResultSet res1 = pstmt1.getResultSet();

										if( res1 != null && res1.next())
										{
											st   = new StringTokenizer(res1.getString(1),JTSConstant.Char255);
											// Only a non-negative status updates the flag and the
											// rights. After the status, exactly two more tokens
											// are read: ACLMoreFlag and then the rights string.
											if(st.hasMoreTokens() && Integer.parseInt(st.nextToken().trim()) >= 0)
											{

												sACLMoreFlag = st.nextToken().trim();
                                                sLoginUserRights =st.nextToken().trim();

											}
											res1.close();
										}
									}
									else
										sLoginUserRights = sPrevLoginUserRights;
								}
							}
							//Appending <Folder> tag & outputs for each folder

							String sValue;

							sOutputXML.append("<Folder>");

                        	// Text columns are trimmed and nulls are passed through as null. Index
                        	// columns (5, 6, 11, 12 and 15) are written exactly as returned.
                        	sOutputXML.append(p_objXmlGenerator.writeValueOf(    "FolderIndex",result.getString(5)));
                        	sOutputXML.append(p_objXmlGenerator.writeValueOf(    "ParentFolderIndex",result.getString(6)));
	                    	sOutputXML.append(p_objXmlGenerator.writeValueOf(        "FolderName", (sValue = result.getString(   7   )) == null ? null : sValue.trim()));
							sOutputXML.append(p_objXmlGenerator.writeValueOf(        "OwnerIndex",sOwnerIndex + ""));
	                    	sOutputXML.append(p_objXmlGenerator.writeValueOf(        "CreationDateTime",   (sValue = result.getString(   8   )) == null ? null : sValue.trim()));
    	                	sOutputXML.append(p_objXmlGenerator.writeValueOf(        "RevisedDateTime",    (sValue = result.getString(   9   )) == null ? null : sValue.trim()));
        	            	sOutputXML.append(p_objXmlGenerator.writeValueOf(        "AccessDateTime",     (sValue = result.getString(   10  )) == null ? null : sValue.trim()));

                			sOutputXML.append("<DataDefinition>");
			                sOutputXML.append(p_objXmlGenerator.writeValueOf("DataDefIndex",result.getString(11)));
            			    sOutputXML.append("</DataDefinition>");

	            			sOutputXML.append(p_objXmlGenerator.writeValueOf("ImageVolumeIndex",result.getString(12)));
	                    	sOutputXML.append(p_objXmlGenerator.writeValueOf(        "FolderType",         (sValue = result.getString(   13  )) == null ? null : sValue.trim()));
                       		sOutputXML.append(p_objXmlGenerator.writeValueOf(        "FolderLock",         (sValue = result.getString(   14  )) == null ? null : sValue.trim()));
                       		sOutputXML.append(p_objXmlGenerator.writeValueOf(        "LockByUserId",       result.getString(   15) ));
                       		sOutputXML.append(p_objXmlGenerator.writeValueOf(        "Location",           (sValue = result.getString(   16  )) == null ? null : sValue.trim()));
                       		sOutputXML.append(p_objXmlGenerator.writeValueOf(        "DeletedDateTime",    (sValue = result.getString(   17  )) == null ? null : sValue.trim()));
         		        	sOutputXML.append(p_objXmlGenerator.writeValueOf(        "VersionFlag",        (sValue = result.getString(   18  )) == null ? null : sValue.trim()));
	                    	sOutputXML.append(p_objXmlGenerator.writeValueOf(        "ExpiryDateTime",     (sValue = result.getString(   19  )) == null ? null : sValue.trim()));
                        	sOutputXML.append(p_objXmlGenerator.writeValueOf(        "Comment",            (sValue = result.getString(   20  )) == null ? null : sValue.trim()));
	                    	sOutputXML.append(p_objXmlGenerator.writeValueOf(        "FinalizedFlag",      (sValue = result.getString(   21  )) == null ? null : sValue.trim()));
    	                	sOutputXML.append(p_objXmlGenerator.writeValueOf(        "FinalizedDateTime",   (sValue = result.getString(   22  )) == null ? null : sValue.trim()));
						    sOutputXML.append(p_objXmlGenerator.writeValueOf(	  "LoginUserRights",sLoginUserRights));
	                    	sOutputXML.append("</Folder>");   //Closing </Folder> tag
                    	}
                	}
                	sOutputXML.append("</Folders>");//Closing </Folders> tag


					if(pstmt1 != null)
						pstmt1.close();

				}

            }
 			// Reached for both a positive and a negative status, so the file is always closed on
 			// the success path.
 			sOutputXML.append(p_objXmlGenerator.closeOutputFile("NGOGetAncestorList"));
	    }

	    catch(SQLException e)
	    {
		DatabaseTransactionServer.errorlog.debug("",e);
		// Each catch only records a code and a message; the throw happens in finally, after the
		// statements are closed.
		sReturnCode = -1003;	//SQLException(-1003);
		buff = e.getMessage();
	    }
	    catch(NumberFormatException nfe)
	    {
		DatabaseTransactionServer.errorlog.debug("",nfe);
		sReturnCode = -1012;
	    }
	    catch(NullPointerException npe)
	    {
		DatabaseTransactionServer.errorlog.debug("",npe);
		sReturnCode = -1001; //NullPointerException(-1001)
	    }
	    catch(Exception e)
	    {
			DatabaseTransactionServer.errorlog.debug("",e);
			sReturnCode = -1000;
			buff = e.toString();
	    }
	    catch(Error e)
	    {
			DatabaseTransactionServer.errorlog.debug("",e);
			sReturnCode = -1000;
			buff = e.toString();
	    }
		finally
		{
			try
			{
				if(pstmt1 != null)
				pstmt1.close();
				if(pstmt != null)
				pstmt.close();

			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);

				sReturnCode = -1000;
				buff = e.toString();
			}

			// Because the throw and the return sit in finally, the caller gets either the full XML
			// or a JTSException, never a partial document. A failure while closing also turns a
			// successful run into -1000.
			if( sReturnCode != 0 )
				throw new JTSException( sReturnCode, buff );

			return sOutputXML.toString();
		}
    }
}
