/*
 * Deletes a list of keywords through the database function PRTDeleteKeywords in one manual
 * transaction and answers with an XML status. The keyword count, the group index and a
 * #-terminated list of keyword values are built from the request and bound as the procedure's
 * arguments. The first token of the returned string becomes the status. A non-negative status
 * commits and a negative one rolls back; the finally block rolls back again and closes the
 * statement, and exceptions are turned into JTSException main codes.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODeleteKeywords extends NGOServerInterface
{

    public NGODeleteKeywords()
    {
    }

	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGen) throws JTSException
    {
        int     nStatus             =   -1;
        String SQLString = "";
        
        StringBuffer    sOutputXml  =   null;
        PreparedStatement stmt      =   null;
        ResultSet       rs          = null;

        int     mainCode    =   0;
        String  subCode     =   null;

        try
        {
        	
        	
        	// Manual transaction control so the deletion can be rolled back
    		con.setAutoCommit(false);
			
            // STEP 1   PREPARE FIELDS
        	
        	SQLString = "Select PRTDeleteKeywords(?,?,?,?,?)";
            stmt = con.prepareStatement(SQLString);
            
            // A missing or non-numeric UserDBId throws NumberFormatException, reported as -1012.
            int nTempUserDbId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
            stmt.setInt(1, nTempUserDbId);
        	
        	stmt.setString(2, DatabaseTransactionServer.hostName);
            
            String strGroupIndex = null;
            int nKeywordCount=0;

            nKeywordCount = sXMLParser.getNoOfFields("Keyword");
            
            // The third argument is the number of Keyword fields, or NULL when there are none.
            if(nKeywordCount > 0)
            	stmt.setInt(3, sXMLParser.getNoOfFields("Keyword"));
            else
            	stmt.setNull(3, Types.INTEGER);            	

            
                strGroupIndex = sXMLParser.getValueOf("GroupIndex");
                // An empty GroupIndex is sent as 0, not NULL; a non-numeric one ends as -1012.
                int nGroupIndex = (strGroupIndex.equals("") ? 0 : Integer.parseInt(strGroupIndex));
                stmt.setInt(4, nGroupIndex);
            
            String sInputKeywordString = "";

            nKeywordCount = sXMLParser.getNoOfFields("Keyword");
            // Keywords are read with getFirstValueOf and then getNextValueOf, so the calls must
            // stay in this order. Each value is followed by #, so Keyword values a and b give
            // a#b#, and a single empty keyword still gives # and is sent as a string.
            if(nKeywordCount > 0)
            {
                StringBuffer sInputBuffer = new StringBuffer(); 
                String sKeywordName = sXMLParser.getFirstValueOf("Keyword");
                sInputBuffer.append(sKeywordName);
                sInputBuffer.append("#");                        
                                
                for(int i=1;i<sXMLParser.getNoOfFields("Keyword");++i)
                {
                    sKeywordName = sXMLParser.getNextValueOf("Keyword");
                    sInputBuffer.append(sKeywordName);
                    sInputBuffer.append("#");                        
                }
                
                sInputKeywordString = sInputBuffer.toString(); 
           }

            // With no Keyword fields the list is empty and goes in as a NULL CHAR.
            if(sInputKeywordString.equals(""))
                stmt.setNull(5,Types.CHAR);
            else
                stmt.setString(5, sInputKeywordString);
         
            // STEP 2   EXECUTE PROCEDURE
            stmt.execute();

            // STEP 3   PROCESS OUTPUT RESULT
            rs = stmt.getResultSet();
            nStatus = -1;
            String sReturn = "";
            String sFuncName = new String("NGODeleteKeywords");
            sOutputXml = new StringBuffer(500);
            sOutputXml.append(sXMLGen.createOutputFile(sFuncName));

            // No row or an empty string leaves nStatus at -1, writes no Status element and rolls
            // back; otherwise only the first Char255-separated token is parsed as the status.
            if(rs != null && rs.next())
            {
                sReturn = rs.getString(1);

                if(!sReturn.equals(""))
                {
                
                    StringTokenizer st=new StringTokenizer(sReturn,JTSConstant.Char255);
                    String temp=st.nextToken();

                    nStatus = Integer.parseInt(temp.trim());
                    sOutputXml.append(sXMLGen.writeValueOf("Status", String.valueOf(nStatus)));

                    if(nStatus < 0)
                    {
                        sOutputXml.append(sXMLGen.writeValueOf("Error",JTSDBError.getMessage(nStatus)));
                    }
                }
            }
            sOutputXml.append(sXMLGen.closeOutputFile("NGODeleteKeywords"));

            // Positive statuses commit as well; only negative ones roll back.
            if(nStatus >= 0)
            {
                con.commit();
            }
            else
            {
                con.rollback();
            }

        } // end of try
        catch (SQLException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            mainCode = -1003;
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
            DatabaseTransactionServer.errorlog.debug("", expErr);
            mainCode = -1000;
            subCode = expErr.toString();
        }
        finally
        {
            try
            {   
                // This rollback runs on every path and has nothing to undo after a commit. A
                // failure here or in close turns even a successful call into main code -1000.
                con.rollback();
                if(stmt != null)
                {
                    stmt.close();
                    stmt = null;
                }
            } 
            catch (Exception e)
            {
                DatabaseTransactionServer.errorlog.debug("", e);
                mainCode = -1000;
                subCode = e.toString();
            }
            // The reply XML is returned only when no handler set a main code.
            if(mainCode != 0)
            {
                throw new JTSException(mainCode, subCode);
            }
            else
            {
                return sOutputXml.toString();
            }
        }
    } // end of Execute
}
