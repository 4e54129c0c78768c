/*
 * Removes aliases from a keyword through the PRTDeleteAliasesFromKeyword database function and
 * returns the status as XML. The execute method binds six arguments in order: user id, server host
 * name, keyword, alias count, group index and a Char255-terminated alias list. It then runs the
 * call with auto-commit off. The status is the first Char255-separated token of the returned text;
 * a negative status rolls back and adds an Error element, and any other status commits. Exceptions
 * become fixed main codes rethrown as JTSException, and the finally block always rolls back and
 * closes the statement.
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

public class NGODeleteAliasesFromKeyword extends NGOServerInterface
{

    public String execute(Connection con, XMLParser inputParser,
            XMLGenerator outputGenerator) throws JTSException
    {
        PreparedStatement pstmt = null;
        int retVal,mainCode = 0;
        int i = 0;
        String val = null;
        ResultSet rs=null;
        StringBuffer outputBuff = null;
        String sMessage = null;

        try
        {
            // The statement is prepared before auto-commit is switched off, and both happen before
            // any argument is bound.
            pstmt = con.prepareStatement(" select PRTDeleteAliasesFromKeyword(?,?,?,?,?,?)");
            con.setAutoCommit(false);
            pstmt.setInt(1, Integer.parseInt(inputParser.getValueOf("UserDBId")));
            pstmt.setString(2,  DatabaseTransactionServer.hostName);
            pstmt.setString(3, inputParser.getValueOf("Keyword"));
            int noOfAliases=inputParser.getNoOfFields("Alias");
            // The alias count is bound as its own argument and equals the number of entries joined
            // into the sixth argument below.
            pstmt.setInt(4,noOfAliases);
			// An empty GroupIndex is sent as 0. Any other value must parse as an integer, or the
			// -1012 handler is reached.
			String gi=inputParser.getValueOf("GroupIndex");
			if(gi.equals(""))
				gi="0";
			pstmt.setInt(5, Integer.parseInt(gi));
            // Each alias is followed by Char255, so aliases a and b become a<Char255>b<Char255>.
            // With no aliases, NULL is bound and the count is 0.
            if(noOfAliases>0)
            {
                String alias=inputParser.getFirstValueOf("Alias");
                alias+=JTSConstant.Char255;
                for(i=1;i<noOfAliases;i++)
                {
                    alias+=inputParser.getNextValueOf("Alias");
                    alias+=JTSConstant.Char255;
                }
                pstmt.setString(6, alias);
           }
            else
            {
                pstmt.setNull(6,Types.CHAR);
            }
            
            pstmt.execute();
            
            

            val=null;
            // Status defaults to -1, so a missing row or an empty string adds no Status element
            // and leads to a rollback.
            retVal=-1;
            outputBuff = new StringBuffer(500);
            outputBuff.append(outputGenerator.createOutputFile("NGODeleteAliasesFromKeyword"));
            rs=pstmt.getResultSet();
            if(rs!=null && rs.next())
            {
                val = rs.getString(1);
                if(!val.equals(""))
                {
                    StringTokenizer tokens = new StringTokenizer(val,
                            JTSConstant.Char255);
                    // Only the text before the first Char255 counts, so "-3<Char255>x" yields
                    // status -3 and an Error element with the message for -3.
                    val = tokens.nextToken().trim();
                    retVal=Integer.parseInt(val);
                    outputBuff.append(outputGenerator.writeValueOf("Status",
                            String.valueOf(retVal)));
                    if (retVal < 0)
                    {
                        outputBuff.append(outputGenerator.writeValueOf("Error",
                                JTSDBError.getMessage(retVal)));

                    }
                }
            }
                
            outputBuff.append(outputGenerator.closeOutputFile("NGODeleteAliasesFromKeyword"));
            
			// The result set is closed before the commit or rollback, and the statement is closed
			// in the finally block.
			if (rs != null)
			{
				rs.close();
			}
			rs = null;

			
            if ((retVal < 0))
            {
                con.rollback();
            }
            else
            {
                con.commit();
            }
        }

        catch (SQLException ex)
        {
        	DatabaseTransactionServer.errorlog.debug("", ex);
            mainCode = -1003;
            sMessage = ex.getMessage();

        }
        catch (NumberFormatException ex)
        {
        	DatabaseTransactionServer.errorlog.debug("", ex);
            mainCode = -1012;

        }

        catch (NullPointerException ex)
        {
        	DatabaseTransactionServer.errorlog.debug("", ex);
        	DatabaseTransactionServer.errorlog.debug("", ex);
            mainCode = -1001;
        }
        catch (Exception ex)
        {
        	DatabaseTransactionServer.errorlog.debug("", ex);
            mainCode = -1000;
            sMessage =  ex.toString();

        }
        catch (Error ex)
	    {	
	    	DatabaseTransactionServer.errorlog.debug("", ex);	
	        mainCode = -1000;
	        sMessage =  ex.toString();
	    }
        
        finally
        {
            try
            {
                // Rolling back here discards uncommitted work on failure paths and leaves an
                // already committed run in place.
                con.rollback();
                if (pstmt != null)
                {
                    pstmt.close();
                    pstmt = null;
                }
            }
            catch (Exception ex)
            {
            	DatabaseTransactionServer.errorlog.debug("", ex);
                // A failure while rolling back or closing replaces any earlier code with -1000.
                // This happens even after a successful commit, so the caller gets an exception
                // instead of the response.
                mainCode = -1000;
                sMessage =  ex.toString();
            }
            if (mainCode != 0)
                throw new JTSException(mainCode, sMessage);
            // This return is reached only when mainCode is 0, which means the try block ran to its
            // end and built outputBuff.
            return outputBuff.toString();
        }

    }
}
