/*
 * Sets the password history count by calling PRTChangePasswordHistoryCount with the user DB id,
 * host name and count, and returns XML with a Status and either an Error or the stored count. The
 * function's text result is split on JTSConstant.Char255 into a status and the count. A negative
 * status rolls back and writes an Error; otherwise the count is parsed, committed and echoed back.
 * Here the finally block rolls back only when an exception was caught.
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

public class NGOChangePasswordHistoryCount extends NGOServerInterface
{

    public NGOChangePasswordHistoryCount()
    {
    }

    public String execute(Connection con, XMLParser parser, XMLGenerator gen)
        throws JTSException
    {

        StringBuffer xmlOutputStr = null;
        PreparedStatement hstmt = null;
        int errCode = 0;
        // Starts at 0, so with no result row the success branch runs with a null count, and trim
        // throws NullPointerException, reported as -1001.
        int status=0;
        String errMessage = null;
        String strTemp = null;
        String PasswordHistoryCount = null;
        try
        {
            con.setAutoCommit(false);

            // get the parameter values, and set in hstmt...
            int userDbId = Integer.parseInt(parser.getValueOf(
                "UserDBId"));
            // An empty count is sent as a NULL SMALLINT; a value outside the short range, such as
            // "40000", throws NumberFormatException, reported as -1012.
            String strPasswordHistoryCount = parser.getValueOf(
                "PasswordHistoryCount").trim();

            //Creating the query
            hstmt = con.prepareStatement("Select PRTChangePasswordHistoryCount(?,?,?)");

            //Adding the parameters with there values to PreparedStatement
            hstmt.setInt(1, userDbId);
            hstmt.setString(2, DatabaseTransactionServer.hostName);
            if(strPasswordHistoryCount.equals(""))
            {
                hstmt.setNull(3, Types.SMALLINT);
            }
            else
            {
                hstmt.setShort(3, Short.parseShort(strPasswordHistoryCount));
            }

            // execute the procedure
            hstmt.execute();
            ResultSet result_ChangePaswordHistoryCount = hstmt.getResultSet();
            
            //The final XML to be returned

            xmlOutputStr = new StringBuffer(500);
            xmlOutputStr.append(gen.createOutputFile
                ("NGOChangePasswordHistoryCount"));
            
            //If even a row is present in result set
            
            if(result_ChangePaswordHistoryCount != null
                && result_ChangePaswordHistoryCount.next())
            {
                strTemp = result_ChangePaswordHistoryCount.getString(1);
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
                            if(stk.hasMoreTokens())
                            {
                                PasswordHistoryCount = stk.nextToken();
                            }
                        }
                    }
                }
            }
            // For a negative status the Error element is appended here as well as above; this one
            // uses the lookup that also takes the connection and user id, run after the rollback.
            if(status < 0) //Check if the operation failed
            {
                con.rollback();
                xmlOutputStr.append(gen.writeValueOf("Error",
                    JTSDBError.getMessage(status, con, userDbId)));

            }
            else
            {
                // The second token is parsed and written back, so " 5" is returned as "5". The
                // parse comes before the commit, so a bad token leaves the work uncommitted and
                // ends in -1012.
                int noOfPasswords = Integer.parseInt(PasswordHistoryCount.trim());
                con.commit();
                xmlOutputStr.append(gen.writeValueOf
                    ("PasswordHistoryCount", String.valueOf(noOfPasswords)));
            }
			// Appended on both branches, so every output that reaches this point is closed.
			xmlOutputStr.append(gen.closeOutputFile("NGOChangePasswordHistoryCount"));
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
            // Every catch here keeps the exception message, so the JTSException carries it for
            // each error code.
            errMessage = e.getMessage();
        }
        catch(NullPointerException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1001;
            errMessage = e.getMessage();
        }
        catch(Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errMessage = e.getMessage();
        }
        catch(Error e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errMessage = e.getMessage();
        }

        finally
        {
            try
            {
                // The rollback runs only on error, since the success path has already committed
                // and a negative status has already rolled back.
                if(errCode != 0)
                {
                    con.rollback();
                }
            }
            catch(Exception e)
            {
                DatabaseTransactionServer.errorlog.debug("", e);
            }
            try
            {
                // Close failures are ignored and never change errCode, so they cannot turn a
                // success into an error.
                if(hstmt != null)
                {
                    hstmt.close();
                    hstmt = null;
                }

            }
            catch(Exception e)
            {
            }

            // The exception is thrown from finally, which replaces the normal return whenever any
            // catch above ran.
            if(errCode != 0)
            {
                throw new JTSException(errCode, errMessage);
            }
        }
        return xmlOutputStr.toString();
    }
}
