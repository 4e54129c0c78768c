/*
 * Checks a session user's password against the database and, if it passes, builds an XML reply
 * describing the cabinet, folders and services. Password settings are read from PDBLicense, the
 * request's UserDBId is mapped to a UserIndex through PDBConnection, and that user's salt and
 * inbox, sent and trash folder indexes come from PDBUser. The password is encoded with JTSSecurity
 * and passed, with the id and the server host name, to the stored function
 * PRTValidateUserForSession. Its delimited result string drives the reply and whether the
 * transaction commits or rolls back. Any failure becomes a numeric code that the finally block
 * rethrows as a JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOValidateUserForSession extends NGOServerInterface {
    
    
 /**
  * Runs the whole check on the caller's connection and reads UserDBId and Password from the
  * parser. It returns the finished XML only when no error code was recorded; otherwise it throws a
  * JTSException carrying that code and message.
  */
 public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
 {
    // Stays 0 on success; any other value makes the finally block roll back and throw instead of
    // returning.
    int mainCode					= 0;
    String mainMessage				= null ;
    PreparedStatement pstmt 		= null;
    String query					= null;
    StringBuffer outputXML			= null;
    Statement stmtNew				= null;
    Statement stmt				= null;
 	ResultSet recordSet				= null;
		
	int	UserIndex 					= 0;	
	String passwordSaltOrKey 		= null;
	// These stay -1 until a PDBUser row supplies the real folder indexes.
	int sentItemFolderIndex 		= -1;
	int inboxFolderIndex			= -1;
	int trashFolderIndex			= -1;
    
    try
    {
        // Autocommit is turned off so the stored function's work is committed or rolled back once
        // the reply has been built, not as soon as it runs.
        con.setAutoCommit(false);
        query = "select PRTValidateUserForSession(?,?,?)";
        pstmt= con.prepareStatement(query);
        // A non-numeric UserDBId throws NumberFormatException here, which ends as code -1012.
        int userDBId=Integer.parseInt(parser.getValueOf("UserDBId"));
        pstmt.setInt(1, userDBId);
        pstmt.setString(2,DatabaseTransactionServer.hostName);
        String passWord=(parser.getValueOf("Password"));


        // These defaults ("Y" and null) are what reach the encoder when PDBLicense has no row or
        // the inner read fails.
        String Sensitivity = "Y";
        String PwdAlgorithm = null;

        //1. Get password sensitivity and algorithm.
        stmtNew=con.createStatement();
        // A failure while reading the license settings is caught here, so it does not abort
        // validation.
        try
        {
            recordSet=stmtNew.executeQuery("select PwdSensitivity, PasswordAlgorithm from PDBLicense");				
            if(recordSet.next())
            {	
                Sensitivity=recordSet.getString(1);
                Sensitivity=Sensitivity.trim();
                PwdAlgorithm=recordSet.getString(2);
                PwdAlgorithm=PwdAlgorithm.trim();
                recordSet.close();
            }

        }
        catch(Exception e)
        {
            recordSet.close();
        }
        stmtNew.close();
        //End 1.
        
        //2.Get Salt Key based on user id
        stmtNew=con.createStatement();		
        // The request's UserDBId is matched against PDBConnection.RandomNumber, not against a user
        // column; with no matching row the call fails with -50146.
        ResultSet userRecordSet = stmtNew.executeQuery("SELECT UserIndex FROM PDBConnection WHERE RandomNumber = "+userDBId);
        if(userRecordSet != null)
        {
            if(userRecordSet.next())
                UserIndex=userRecordSet.getInt(1);
            else
                throw new JTSException(-50146,JTSDBError.getMessage(-50146));		
            recordSet.close();
        }
        // Salt and folder indexes are looked up by the UserIndex just found; if PDBUser has no row
        // the call fails with -50003.
        recordSet = stmtNew.executeQuery("SELECT PasswordSaltOrKey, InboxFolderIndex, "+
			"SentItemFolderIndex, TrashFolderIndex FROM PDBUser WHERE UserIndex = '"+UserIndex+"'");
		
        if(recordSet.next())
        {
            //3. Get Password SaltKey
            passwordSaltOrKey = recordSet.getString(1);
            inboxFolderIndex = recordSet.getInt(2);
            sentItemFolderIndex = recordSet.getInt(3);
            trashFolderIndex = recordSet.getInt(4);
        }
        else
        {
            throw new JTSException(-50003,JTSDBError.getMessage(-50003));
        }
        recordSet.close();
        stmtNew.close();
        //End 2

        //4. Encode variables before calling the sp.
        JTSSecurity jsec = new JTSSecurity();
        // Encoding runs even for an empty password, with the trimmed text. A null Password throws
        // NullPointerException here, which ends as -1001.
        byte[] PwdSalt = jsec.encode(passWord.trim(), PwdAlgorithm, passwordSaltOrKey, Sensitivity, ServerProperty.getReference().getCharacterSet());
        //End 4.
        //5. Call the sp with encoded value.

        byte[] pwd = null;
        // Only an exactly empty password sends SQL NULL. A password of only spaces is not equal to
        // "", so the encoded form of its trimmed text is sent.
        if (passWord.equals("")){
            pstmt.setNull(3, Types.VARBINARY);
        }
        else
        {
            pstmt.setBytes(3,PwdSalt);
        }
        // The function's single text value is read from the statement's result set just below.
        pstmt.execute();
        //End 5.
				
    //6. Process the Output XML.
                

        String SuperUser	= "";
        String LoginRights	= "";
        int	NoofDatabase 	= -1;
        int	DBInfoOffset 	= 0;
        ResultSet rs		= pstmt.getResultSet();
				
        outputXML=new StringBuffer(500);
				
        // The opening element is written before any branch, so every path that reaches the close
        // at the end shares it.
        outputXML.append(generator.createOutputFile("NGOValidateUserForSession"));

        // With no row, or an empty string from the function, the work is rolled back and the reply
        // holds only the open and close elements, with no Status.
        if(rs!=null && rs.next())
        {
            String strRes=rs.getString(1);
            if(!strRes.equals(""))
            {
		// Tokens split on JTSConstant.Char255 are consumed strictly in order: status, user index,
		// user name, Super, then Privileges and LockByUser in the cabinet block, then
		// LoginUserRights and NoOfSubFolders in the root folder block. Running out of tokens
		// throws NoSuchElementException, which ends as -1000.
		StringTokenizer st=new StringTokenizer(strRes,JTSConstant.Char255);
                int status=Integer.parseInt(st.nextToken().trim());
                outputXML.append(generator.writeValueOf("Status",String.valueOf(status)));
                // A negative status, say -5, writes Status -5 plus the message JTSDBError gives
                // for -5. It then commits rather than rolling back and returns normally.
                if(status<0)
                {

                    outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(status)));
                    con.commit();
                }
                else
                {
                    int loginUserIndex=Integer.parseInt(st.nextToken().trim());
                    String UserName	 =st.nextToken().trim() ;
                    outputXML.append(generator.writeValueOf("UserIndex",String.valueOf(loginUserIndex)));
                    outputXML.append(generator.writeValueOf("UserName",UserName));
                    outputXML.append(generator.writeValueOf("Super",st.nextToken()));
                    // This single statement is reused for the cabinet, root folder, user folder
                    // and service queries; each result set is closed before the next query runs on
                    // it.
                    stmt=con.createStatement();
                                        
                    //8. Get the Cabinet Details. (PDBCabinet)

                    query = "SELECT CabinetName, CabinetType, CreatedDateTime, VersioningFlag, SecurityLevel, FtsDatabasePath, CabinetLock, LockByUser, ImageVolumeIndex FROM PDBCabinet";

                    // Only the first PDBCabinet row is used.
                    rs=stmt.executeQuery(query); 
                    if(rs!=null && rs.next())
                    {

                        outputXML.append("<Cabinet>\n");
                        outputXML.append(generator.writeValueOf("CabinetName",rs.getString(1)));
                        outputXML.append(generator.writeValueOf("CabinetType",rs.getString(2)));
                        outputXML.append(generator.writeValueOf("CreationDateTime",rs.getString(3)));
                        outputXML.append(generator.writeValueOf("VersionFlag",rs.getString(4)));
                        outputXML.append(generator.writeValueOf("SecurityLevel",rs.getString(5)));
                        outputXML.append(generator.writeValueOf("FTSDatabasePath",rs.getString(6)));
                        outputXML.append(generator.writeValueOf("CabinetLockFlag",rs.getString(7)));
                        // The LockByUser column fetched as column 8 is never written; the
                        // LockByUser element takes the next result token instead.
                        outputXML.append(generator.writeValueOf("ImageVolumeIndex",rs.getString(9)));
                        outputXML.append(generator.writeValueOf("LoginUserIndex",String.valueOf(loginUserIndex)));
                        outputXML.append(generator.writeValueOf("Privileges",st.nextToken()));
                        outputXML.append(generator.writeValueOf("LockByUser",st.nextToken()));
                        outputXML.append("</Cabinet>\n");

                    }
                    rs.close();	
//9. Get the Folder Details of the root folder (PDBFolder)
                    query = "SELECT FolderIndex, ParentFolderIndex, Name, Owner, CreatedDatetime, RevisedDateTime, AccessedDateTime, DataDefinitionIndex, AccessType, ImageVolumeIndex, FolderType, FolderLock, LockByUser, Location, DeletedDateTime, EnableVersion, ExpiryDateTime, Comment, UseFulData, ACL, FinalizedFlag, FinalizedDateTime, FinalizedBy, ACLMoreFlag, 'Supervisor', 0 FROM PDBFolder WHERE ParentFolderIndex = -1::bigint";

                    // Root folders are those whose ParentFolderIndex is -1, and only the first
                    // such row is used. Its Owner is the literal 'Supervisor' and its
                    // NoOfDocuments the literal 0, both supplied by the query itself.
                    rs=stmt.executeQuery(query);
                    if(rs!=null && rs.next())
                    {							
                        outputXML.append("<Folders>\n");
                        outputXML.append("<Folder>\n");
                        outputXML.append(generator.writeValueOf("FolderIndex",rs.getString(1)));
                        outputXML.append(generator.writeValueOf("ParentFolderIndex",rs.getString(2)));
                        outputXML.append(generator.writeValueOf("FolderName",rs.getString(3)));
                        outputXML.append(generator.writeValueOf("OwnerIndex",rs.getString(4)));
                        outputXML.append(generator.writeValueOf("CreationDateTime",rs.getString(5)));
                        outputXML.append(generator.writeValueOf("RevisedDateTime",rs.getString(6)));
                        outputXML.append(generator.writeValueOf("AccessDateTime",rs.getString(7)));
                        outputXML.append(generator.writeValueOf("DataDefIndex",rs.getString(8)));
                        outputXML.append(generator.writeValueOf("AccessType",rs.getString(9)));
                        outputXML.append(generator.writeValueOf("ImageVolumeIndex",rs.getString(10)));
                        outputXML.append(generator.writeValueOf("FolderType",rs.getString(11)));
                        outputXML.append(generator.writeValueOf("FolderLock",rs.getString(12)));
                        outputXML.append(generator.writeValueOf("Location",rs.getString(14)));
                        outputXML.append(generator.writeValueOf("DeletedDateTime",rs.getString(15)));
                        outputXML.append(generator.writeValueOf("VersionFlag",rs.getString(16)));
                        outputXML.append(generator.writeValueOf("ExpiryDateTime",rs.getString(17)));
                        outputXML.append(generator.writeValueOf("Comment",rs.getString(18)));
                        outputXML.append(generator.writeValueOf("ACL",rs.getString(20)));
                        outputXML.append(generator.writeValueOf("FinalizedFlag",rs.getString(21)));
                        outputXML.append(generator.writeValueOf("FinalizedDateTime",rs.getString(22)));
                        outputXML.append(generator.writeValueOf("ACLMoreFlag",rs.getString(24)));
                        outputXML.append(generator.writeValueOf("LoginUserRights",st.nextToken()));
                        outputXML.append(generator.writeValueOf("Owner",rs.getString(25)));
                        outputXML.append(generator.writeValueOf("NoOfDocuments",rs.getString(26)));
                        outputXML.append(generator.writeValueOf("NoOfSubFolders",st.nextToken()));
                        outputXML.append("</Folder>\n");
                    }
                    rs.close();
                    //10. Get the Details of Login User Folders.
                    query = "SELECT FolderIndex, ParentFolderIndex, Name, Owner, CreatedDatetime, RevisedDateTime, AccessedDateTime, DataDefinitionIndex, AccessType, ImageVolumeIndex, FolderType, FolderLock, TO_NUMBER(RTRIM(SUBSTR(LockByUser, 1, STRPOS (LockByUser, '#') - 1)), '9999999999'), Location, DeletedDateTime, EnableVersion, ExpiryDateTime, Comment, UseFulData, ACL, FinalizedFlag, FinalizedDateTime, FinalizedBy, ACLMoreFlag, '1111111' as rights FROM PDBFolder WHERE FolderIndex IN ('"+inboxFolderIndex+"', '"+sentItemFolderIndex+"', '"+trashFolderIndex+"') ";
                            // The three indexes from PDBUser are quoted into the IN list, and
                            // sorting by FolderIndex makes the output order stable. Every row gets
                            // the fixed rights string '1111111' from the query, and Owner is
                            // written as the login user's name rather than column 4.
                            query+=" ORDER BY FolderIndex";
							rs=stmt.executeQuery(query);
							// This loop writes between zero and three folders, one per index that
							// matches a PDBFolder row.
							while(rs.next())
							{		
								outputXML.append("<Folder>\n");
								outputXML.append(generator.writeValueOf("FolderIndex",rs.getString(1)));
								outputXML.append(generator.writeValueOf("ParentFolderIndex",rs.getString(2)));
								outputXML.append(generator.writeValueOf("FolderName",rs.getString(3)));
								outputXML.append(generator.writeValueOf("OwnerIndex",rs.getString(4)));
								outputXML.append(generator.writeValueOf("CreationDateTime",rs.getString(5)));
								outputXML.append(generator.writeValueOf("RevisedDateTime",rs.getString(6)));
								outputXML.append(generator.writeValueOf("AccessDateTime",rs.getString(7)));
								outputXML.append(generator.writeValueOf("DataDefIndex",rs.getString(8)));
								outputXML.append(generator.writeValueOf("AccessType",rs.getString(9)));
								outputXML.append(generator.writeValueOf("ImageVolumeIndex",rs.getString(10)));
								outputXML.append(generator.writeValueOf("FolderType",rs.getString(11)));
								outputXML.append(generator.writeValueOf("FolderLock",rs.getString(12)));
								outputXML.append(generator.writeValueOf("Location",rs.getString(14)));
								outputXML.append(generator.writeValueOf("DeletedDateTime",rs.getString(15)));
								outputXML.append(generator.writeValueOf("VersionFlag",rs.getString(16)));
								outputXML.append(generator.writeValueOf("ExpiryDateTime",rs.getString(17)));
								outputXML.append(generator.writeValueOf("Comment",rs.getString(18)));
								outputXML.append(generator.writeValueOf("ACL",rs.getString(20)));
								outputXML.append(generator.writeValueOf("FinalizedFlag",rs.getString(21)));
								outputXML.append(generator.writeValueOf("FinalizedDateTime",rs.getString(22)));
								outputXML.append(generator.writeValueOf("ACLMoreFlag",rs.getString(24)));
								outputXML.append(generator.writeValueOf("LoginUserRights",rs.getString(25)));		
								outputXML.append(generator.writeValueOf("Owner",UserName));
								outputXML.append("</Folder>\n");
							}
							outputXML.append("</Folders>\n");	
							rs.close();
                                                        
                                //11. Get the Service Details (PDBService).
								query = "SELECT Comment,ServiceType, HostName, DataBaseName, ServiceIndex FROM PDBService";
								// Every PDBService row is listed, and the Services element is
								// written even when the table is empty.
								rs=stmt.executeQuery(query);
								outputXML.append("<Services>\n");
								while(rs.next())
								{
									outputXML.append("<Service>\n");
									outputXML.append(generator.writeValueOf("Comment",rs.getString(1)));
									outputXML.append(generator.writeValueOf("ServiceType",rs.getString(2)));
									outputXML.append(generator.writeValueOf("HostName",rs.getString(3)));
									outputXML.append(generator.writeValueOf("DBName",rs.getString(4)));
									outputXML.append(generator.writeValueOf("ServiceIndex",rs.getString(5)));
									outputXML.append("</Service>\n");
								}
								outputXML.append("</Services>");
								rs.close();
								
								stmt.close();
		                    	// The commit comes only after every reply query has succeeded, so
		                    	// a failure in any of them rolls back the stored function's work
		                    	// in the finally block.
		                    	con.commit();		
        		    
                }
            }
            else
            {
                con.rollback();
            }
        }
        else
        {
            con.rollback();
        }
	// This runs on all three status outcomes, so every reply returned closes with this element.
	outputXML.append(generator.closeOutputFile("NGOValidateUserForSession"));
	
    }
    catch(JTSException e)
    {
        // Codes raised inside the try, such as -50146 or -50003, keep their own code and message.
        mainCode = e.getErrorCode();
        mainMessage = e.getMessage();
    }
    catch(SQLException e)
    {
       DatabaseTransactionServer.errorlog.debug("",e);
       mainCode		= -1003;
       mainMessage	= e.getMessage();
    }
    catch(NumberFormatException e)
    {
       DatabaseTransactionServer.errorlog.debug("",e);
       // No message is set here, so the thrown JTSException carries -1012 with a null message.
       mainCode		= -1012;
    }
    catch(NullPointerException e)
    {
        DatabaseTransactionServer.errorlog.debug("",e);
        mainCode = -1001;
    }
    catch(Exception e)
    {
        DatabaseTransactionServer.errorlog.debug("",e);
        mainCode = -1000;
        mainMessage = e.toString();
    }
    catch(Error e)
    {
        // Errors as well as exceptions are turned into -1000, so the finally block can still roll
        // back and report them as a JTSException.
        DatabaseTransactionServer.errorlog.debug("",e);
        mainCode	=	-1000;
        mainMessage	=	e.toString();
    }
	finally
	{
	   
		try
		{
		// Any recorded failure rolls back the open transaction and is rethrown. The prepared
		// statement and the plain statements are closed in every case.
		if (mainCode != 0){
			con.rollback();
		}
		if (pstmt != null){
			pstmt.close();
		}
		if (stmtNew != null){
			stmtNew.close();
		}
		if (stmt != null){
			stmt.close();
		}
		}
		catch(Exception e)
		{
                    // A failure while cleaning up after a successful run is reported as -1001,
                    // with the exception's toString as the message.
                    if (mainCode == 0){
                        mainCode	= -1001;
                        mainMessage	= e.toString();
                    }
		}
		// Throwing from finally replaces the return below, so a caller never sees partial XML
		// after a failure.
		if (mainCode != 0){
		    throw new JTSException(mainCode,mainMessage);
		}
	}
    // Reached only with mainCode 0, which happens only after the reply buffer has been created and
    // closed.
    return (outputXML.toString());
   }	/* function ends. */
    
}
