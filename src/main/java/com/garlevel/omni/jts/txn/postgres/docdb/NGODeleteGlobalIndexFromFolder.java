/*
 * Removes a global index value from a folder by calling the database function
 * PRTDeleteGlobalIndexFromObject inside one manual transaction, then builds an XML reply. Request
 * fields are read from the parser, and non-positive numbers and an empty value are sent as SQL
 * NULL. The rows the function returns decide the Status written back. A non-negative status
 * commits and a negative one rolls back. Every exception or error is mapped to a numeric main code
 * and rethrown as JTSException after the finally block rolls back.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGODeleteGlobalIndexFromFolder extends NGOServerInterface
{

    public NGODeleteGlobalIndexFromFolder()
    {
    }

	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGen) throws JTSException
    {
        
        StringBuffer    sOutputXml          =   null;

        PreparedStatement stmt = null;

		int     mainCode    =   0;
        String  subCode     =   null;

        try
        {
        	// Autocommit is turned off so the commit or rollback chosen from the returned status
        	// decides whether the deletion stays.
        	con.setAutoCommit(false);

        	// STEP 1  PREPARE FIELDS
        	int userdbid      = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
        			
        	sXMLParser.getValueOf("CurrentDateTime");

        	// A missing or non-numeric FolderIndex or IndexId throws NumberFormatException, which
        	// ends as main code -1012.
        	int folderindex   = Integer.parseInt(sXMLParser.getValueOf("FolderIndex"));
        	int indexId      = Integer.parseInt(sXMLParser.getValueOf("IndexId"));
        	String indexValue     = sXMLParser.getValueOf("IndexValue");
        	
        	String query = "select PRTDeleteGlobalIndexFromObject(?,?,?,?,?,?)";
        	
        	stmt = con.prepareStatement(query);
        	stmt.setInt(1,userdbid);
        	stmt.setString(2, DatabaseTransactionServer.hostName);
        	
        	// A zero or negative folder index is passed as SQL NULL rather than as the number.
        	if(folderindex > 0)
            {    stmt.setInt(3,folderindex);    }
            else
            {    stmt.setNull(3, Types.INTEGER);    }
            
        	
        	// The fourth argument is always the literal F.
        	stmt.setString(4,"F");
        	
        	if(indexId > 0)
            {    stmt.setInt(5,indexId);    }
            else
            {    stmt.setNull(5, Types.INTEGER);    }
        	
        	// An empty IndexValue goes in as a NULL CHAR; a null one throws NullPointerException
        	// here and ends as main code -1001.
        	if(!indexValue.equals(""))
            {    stmt.setString(6,indexValue);    }
            else
            {    stmt.setNull(6, Types.CHAR);    }
        	
        	
        	// STEP 2  EXECUTE PROCEDURE
        	stmt.execute();
        		
        	// STEP 3 Process the resultset
        	
        	int nStatus=-1;
        	int nLockByUser=0;
        	String strLockMessage=null;
        	// nStatus starts at -1, so if the function returns no rows the reply carries Status -1
        	// and the transaction is rolled back.
        	ResultSet rst = stmt.getResultSet();
            if(rst != null)
            {
            	// Each row overwrites nStatus, so the last row decides the result. Lock user and
            	// message are taken only from rows whose status is one of the four listed codes; a
            	// SQL NULL message stays null and any other message is trimmed.
            	while(rst.next ())
		        {
            		nStatus = rst.getInt(1);
            		if(nStatus == -50021|| nStatus == -50026 || nStatus == -50147 || nStatus == -50190 )
            		{
            			nLockByUser = rst.getInt(2);
            			strLockMessage = rst.getString(3);
            			if (rst.wasNull())
            				strLockMessage = null;
            			else
            				strLockMessage = strLockMessage.trim();
            		}
        
		        }
        	}
            
            sOutputXml = new StringBuffer(500);

            sOutputXml.append(sXMLGen.createOutputFile("NGODeleteGlobalIndexFromFolder"));
    		sOutputXml.append(sXMLGen.writeValueOf("Status", String.valueOf(nStatus)));

    		// Status 0 gets no Error element. For the four lock codes the reply also carries
    		// LockByUser and LockMessage, and Error uses the lock message when there is one,
    		// otherwise the text JTSDBError gives for the code. Every other non-zero status,
    		// positive ones included, gets only that text.
    		if(nStatus != 0 )
    			if(nStatus == -50021|| nStatus == -50026 || nStatus == -50147 || nStatus == -50190 )
    			{
    				sOutputXml.append(sXMLGen.writeValueOf("LockByUser", String.valueOf(nLockByUser)));
    				sOutputXml.append(sXMLGen.writeValueOf("LockMessage", strLockMessage));
    				if(strLockMessage!=null)
    					sOutputXml.append(sXMLGen.writeValueOf("Error", strLockMessage));
    				else
    					sOutputXml.append(sXMLGen.writeValueOf("Error", JTSDBError.getMessage(nStatus)));
    			}
    			else	
    				sOutputXml.append(sXMLGen.writeValueOf("Error", JTSDBError.getMessage(nStatus)));

    		sOutputXml.append(sXMLGen.closeOutputFile("NGODeleteGlobalIndexFromFolder"));
    		
    		// The statement is closed and nulled before the commit so the finally block finds
    		// nothing left to close.
    		stmt.close();
    		stmt=null;
    		// Positive statuses commit too; only negative ones roll back.
    		if(nStatus>=0)
    			con.commit();
    		else
    			con.rollback();
    		            	
        } // end of try
        catch (SQLException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            mainCode = -1003;
            // A driver error code of 0 leaves subCode null unless the SQL state is 08S01, in which
            // case the JTSSQLError message for that state plus the state itself form the subCode;
            // any other error code uses the exception message.
            if(e.getErrorCode()==0)
            {	if(e.getSQLState().equalsIgnoreCase("08S01"))
            	subCode = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
            }
            else
            	subCode = e.getMessage();
        }
        catch (NumberFormatException nfe)
        {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            mainCode = -1012;
        }
        catch (NullPointerException npe)
        {
            DatabaseTransactionServer.errorlog.debug("", npe);
            mainCode = -1001;
        }
        catch (Exception expExp)
        {
            DatabaseTransactionServer.errorlog.debug("", expExp);
            mainCode = -1000;
            subCode = expExp.toString();
        }
        catch (Error expErr)
        {
            mainCode = -1000;
            subCode = expErr.toString();
        }
        finally
        {
            try
            {
                // On failure the statement is closed quietly and the transaction rolled back. The
                // JTSException thrown here is swallowed by the empty catch below, as is a rollback
                // failure, so it is the throw after this block that reaches the caller.
                if(mainCode != 0)
                {
                    if(stmt != null)
                    {
                        try
                        {
                            stmt.close();
                        }
                        catch (Exception ce)
                        {
                        }
                        stmt = null;
                    }
                    con.rollback();
                    throw new JTSException(mainCode, subCode);
                }
                else
                {
                    if(stmt != null)
	                {
	                    stmt.close();
	                    stmt = null;
	                }
                }
            }
            catch (Exception e)
            {
            }
            
            // Throwing or returning from finally replaces anything still in flight, so the caller
            // sees only this JTSException or the reply XML.
            if(mainCode != 0)
                throw new JTSException(mainCode, subCode);
            else
                return sOutputXml.toString();
        }
    
        
    } // end of Execute
}
