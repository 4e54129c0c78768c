/*
 * Replaces a group's keywords by calling the PRTChangeKeywords database function in a manual
 * transaction, and returns XML with a Status plus either an Error message or a KeywordIndex. All
 * repeated Keyword fields in the request are joined into one string, each followed by
 * JTSConstant.Char255, with single quotes doubled. FinalKeyword is quoted the same way. The
 * function's text result is split on Char255 into a status and an index. The work is committed
 * only for a non-negative status, and failures become JTSException codes -1003, -1012, -1001 or
 * -1000.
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

public class NGOChangeKeywords extends NGOServerInterface
{

    public NGOChangeKeywords()
    {
    }

    public String execute(Connection con, XMLParser parser, XMLGenerator gen)
        throws JTSException
    {

        StringBuffer xmlOutputStr = null;
        PreparedStatement hstmt_ChangeKeywords = null;
        int errCode = 0;
        String errMessage = null;
        try
        {
            con.setAutoCommit(false);

            hstmt_ChangeKeywords = con.prepareStatement
                ("select PRTChangeKeywords(?,?,?,?,?,?,?)");
            hstmt_ChangeKeywords.setInt(1, Integer.parseInt
                (parser.getValueOf("UserDBId")));
            hstmt_ChangeKeywords.setString(2,
                DatabaseTransactionServer.hostName);
            // The count is sent as the third parameter and also bounds the loop that reads the
            // repeated Keyword fields.
            int noOfFields = parser.getNoOfFields("Keyword");
            hstmt_ChangeKeywords.setInt(3, noOfFields);

            String strTemp = parser.getValueOf("GroupIndex");
            // An empty GroupIndex is sent as 0, not NULL.
            if(strTemp.equals(""))
            {
                hstmt_ChangeKeywords.setInt(4, 0);
            }

            else
            {
                hstmt_ChangeKeywords.setInt(4, Integer.parseInt(
                    strTemp));
            }

            if(noOfFields > 0)
            {
                StringBuffer sb = new StringBuffer(255);
                // getFirstValueOf and then getNextValueOf walk the repeated fields in order. Every
                // value, the last included, gets a trailing delimiter, so keywords a and b give a,
                // Char255, b, Char255.
                sb.append(parser.getFirstValueOf("Keyword"));
                sb.append(JTSConstant.Char255);
                for(int i = 1; i < noOfFields; i++)
                {
                    sb.append(parser.getNextValueOf("Keyword"));
                    sb.append(JTSConstant.Char255);

                }
                // double every single quote in the keyword list
                int temp = 0;
                int index = 0;
                // The search resumes two characters past each match so the quote just inserted is
                // not found again; "it's" becomes "it''s" after one pass.
                index = sb.indexOf( "'", temp );
                while( index > -1 )
                {
                    sb.replace( index, index + 1, "''" );
                    temp = index + 2;
                    index = sb.indexOf( "'", temp );
                }
                hstmt_ChangeKeywords.setString( 5, sb.toString() );
            }
            else
            {
                // With no Keyword fields the list parameter is NULL rather than an empty string.
                hstmt_ChangeKeywords.setNull( 5, Types.LONGVARCHAR );
            }

            strTemp = parser.getValueOf("FinalKeyword");
            if(strTemp.equals(""))
            {
                hstmt_ChangeKeywords.setNull(6, Types.CHAR);
            }
            else
            {
    			// Every quote is doubled, so a'b'c becomes a''b''c.
    			strTemp = strTemp.replace( "'", "''" ) ;
                hstmt_ChangeKeywords.setString(6, 
                    strTemp);
            }

            strTemp = parser.getValueOf("AuthorizationFlag");
            if(strTemp.equals(""))
            {
                hstmt_ChangeKeywords.setNull(7, Types.CHAR);
            }
            else
            {
                // The authorization flag is trimmed before binding; an empty flag is sent as NULL.
                hstmt_ChangeKeywords.setString(7, strTemp.trim());
            }

            hstmt_ChangeKeywords.execute();

            ResultSet result_ChangeKeywords =
                hstmt_ChangeKeywords.getResultSet();
            // Starts at -1 so that a missing row or empty result leads to rollback.
            int status = -1;
            xmlOutputStr = new StringBuffer(500);
            xmlOutputStr.append(gen.createOutputFile
                ("NGOChangeKeywords"));
            if(result_ChangeKeywords != null
                && result_ChangeKeywords.next())
            {
                strTemp = result_ChangeKeywords.getString(1);
                if(!strTemp.equals(""))
                {
                    StringTokenizer stk = new StringTokenizer(strTemp, JTSConstant.Char255);
                    if(stk.hasMoreTokens())
                    {
						status = Integer.parseInt(stk.nextToken().trim());
                        xmlOutputStr.append(gen.writeValueOf("Status",
                            String.valueOf(status)));
                        if(status < 0) //Check if the operation failed
                        {
                            xmlOutputStr.append(gen.writeValueOf("Error",
                                JTSDBError.getMessage(status)));

                        }
                        else
                        {
                            // The second token is written untrimmed as KeywordIndex, and only when
                            // the function returned one.
                            if(stk.hasMoreTokens())
                            {
                                xmlOutputStr.append(gen.writeValueOf(
                                    "KeywordIndex", stk.nextToken()));
                            }
                        }
                        // The closing tag is appended only inside this branch, so with no result
                        // row or an empty result the output holds just the opening part.
                        xmlOutputStr.append(gen.closeOutputFile("NGOChangeKeywords"));
                    }
                }
                result_ChangeKeywords.close();
            }
            // The commit depends only on the database status; tokens after the status do not
            // affect it.
            if(status >= 0)
            {
                con.commit();
            }
            else
            {
                con.rollback();
            }
        }
        catch(SQLException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1003;
            errMessage = e.getMessage();
        }
        catch(NumberFormatException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1012;
        }
        catch(NullPointerException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1001;
        }
        catch(Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errMessage = e.toString();
        }
        catch(Error e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errMessage = e.toString();
        }

        finally
        {
            try
            {
                // This rollback runs on every path; after a commit nothing is pending, so it only
                // undoes work when an error or negative status occurred.
                con.rollback();
                if(hstmt_ChangeKeywords != null)
                {
                    hstmt_ChangeKeywords.close();
                }
            }

            catch(Exception e)
            {
                DatabaseTransactionServer.errorlog.debug("", e);
                errCode = -1000;
                errMessage = e.toString();
            }

            // Throwing from finally means a failure while closing also becomes error -1000, even
            // after a commit.
            if(errCode != 0)
            {
                throw new JTSException(errCode, errMessage);
            }
        }
        return xmlOutputStr.toString();
    }

}
