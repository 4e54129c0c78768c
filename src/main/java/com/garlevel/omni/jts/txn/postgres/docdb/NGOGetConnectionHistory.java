/*
 * Answers a request for one user's connection history as an XML string. The caller's UserDBId and
 * this server's host name are first checked by the database function PRTCheckUser, whose first
 * Char255-separated token is the status. On status 0, the UserIndex from the request must exist in
 * PDBUser. The rows of PDBConnectionHistory for that user, narrowed by an optional UserType and
 * optional login time bounds, are then written as Connection elements inside a ConnectionList. The
 * Status element goes last, before the closing tag, and the finally block decides whether the
 * built XML is returned or a JTSException is thrown.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOGetConnectionHistory extends NGOServerInterface
{
    public NGOGetConnectionHistory()
    {}

    /**
     * A failed user check or an unknown UserIndex is answered with its Status and Error. Any other
     * failure is thrown as a JTSException with a negative code: -1003 for SQL errors, -1012 for a
     * bad number, -1001 for a null, -1000 for anything else.
     */
    public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
    {
        StringBuffer strBuff = null;
        PreparedStatement stmt = null;
        int errCode = 0;
        String errDesc = null;
        String errString = null;
        ResultSet rs = null;
        
        int status = 0;
        try
        {
            // The output document is opened before any query, so every later branch appends to the
            // same buffer.
            strBuff = new StringBuffer(500);
            strBuff.append(xmlGen.createOutputFile("NGOGetConnectionHistory"));
            // PRTCheckUser is given the numeric UserDBId and the host name held by
            // DatabaseTransactionServer. A UserDBId that is not a number stops here with -1012,
            // before anything is executed.
            stmt = con.prepareStatement("Select PRTCheckUser(?,?)");
            int uId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
            stmt.setInt(1,uId);
            stmt.setString(2, DatabaseTransactionServer.hostName);
            stmt.execute();
            rs = stmt.getResultSet();
            // Only the first column of the first row is read; it holds the status and possibly
            // more Char255-separated text.
            if(rs!=null && rs.next())
            errString = rs.getString(1);
            rs.close();

            if(!errString.equals(""))
            {
                StringTokenizer st = new StringTokenizer(errString,JTSConstant.Char255);
                // Only the first token is used, after trimming, so a result of " 0" followed by
                // Char255 and further text gives status 0.
                status = Integer.parseInt(st.nextToken().trim());
                if(status != 0)
                {
                    // A nonzero status is turned into a message by JTSDBError, and the history is
                    // not queried.
                    strBuff.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status,con,uId)));
                }
                else
                {
                    Statement stmt1 = con.createStatement();
                    // UserIndex is parsed to an int before it is joined into the SQL text, so only
                    // a number reaches the query; a non-numeric value ends as -1012.
                    int userIndex = Integer.parseInt(xmlParser.getValueOf("UserIndex"));
                    rs = stmt1.executeQuery("SELECT USERNAME FROM PDBUser  WHERE  UserIndex = "+userIndex);
                    if(!rs.next())
                    {
                        // An unknown user is reported with status -50003, and that value is also
                        // the Status written below.
                        status = -50003;
                        strBuff.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(status,con,uId)));
                        stmt1.close();
                    }
                    else
                    {
                        stmt1.close();
                        // The base query filters only by user. Each non-empty filter below appends
                        // one clause with a placeholder, so the clauses and the bindings must stay
                        // in the same order.
                        String strQuery = "SELECT UserIndex, UserName, UserType, LoginTime, ConnectionAllowed, NoOfConcurrentUsers FROM PDBConnectionHistory " + 
                                      "WHERE UserIndex = "+userIndex;
                        String strUserType = null;
                        strUserType = xmlParser.getValueOf("UserType");
                        if(!strUserType.equals(""))
                            strQuery += " AND UserType = ?";
                        String strFromDateTime = null;
                        strFromDateTime = xmlParser.getValueOf("FromDateTime");
                        if(!strFromDateTime.equals(""))
                            strQuery += " AND LoginTime >= CAST(? AS TIMESTAMP)";
                        String strToDateTime = null;
                        strToDateTime = xmlParser.getValueOf("ToDateTime");
                        if(!strToDateTime.equals(""))
                            strQuery += " AND LoginTime <= CAST(? AS TIMESTAMP)";
                        if(errCode < 0)
                        {
                            strBuff.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(errCode,con,uId)));
                        }
                        else
                        if(errCode >= 0)
                        {
                            // Optional filters are bound in the order they were added to the query
                            PreparedStatement histStmt = con.prepareStatement(strQuery);
                            // paramIndex advances only for filters that were added, so when only
                            // ToDateTime is given it is bound at index 1.
                            int paramIndex = 1;
                            if(!strUserType.equals(""))
                                histStmt.setString(paramIndex++, strUserType);
                            if(!strFromDateTime.equals(""))
                                histStmt.setString(paramIndex++, strFromDateTime);
                            if(!strToDateTime.equals(""))
                                histStmt.setString(paramIndex++, strToDateTime);

                            rs = histStmt.executeQuery();
                            strBuff.append ("<ConnectionList>");
                            // The update part of the loop closes each Connection after its fields
                            // are appended, so an empty result gives just an empty ConnectionList.
                            for(; rs.next(); strBuff.append("</Connection>"))
                            {
                                strBuff.append("\n<Connection>");
                                // getInt reads an SQL NULL as 0, so a missing UserIndex or
                                // concurrent-user count is written as 0.
                                strBuff.append(xmlGen.writeValueOf("UserIndex", String.valueOf(rs.getInt(1))));
                                String strUserName = rs.getString(2);
                                // wasNull refers to the column just read, so a null column passes
                                // null to writeValueOf instead of calling trim on it.
                                strBuff.append(xmlGen.writeValueOf("UserName", rs.wasNull() ? null : strUserName.trim()));
                                strUserType = rs.getString(3);
                                strBuff.append(xmlGen.writeValueOf("UserType", rs.wasNull() ? null : strUserType.trim()));
                                String strLoginTime = rs.getString(4);
                                strBuff.append(xmlGen.writeValueOf("LoginTime", rs.wasNull() ? null : strLoginTime.trim()));
                                String strConnAllowed = rs.getString(5);
                                strBuff.append(xmlGen.writeValueOf("ConnectionAllowed", rs.wasNull() ? null : strConnAllowed.trim()));
                                // The sixth column is written under the element name
                                // NoOfConcurrentUser.
                                strBuff.append(xmlGen.writeValueOf("NoOfConcurrentUser", String.valueOf(rs.getInt(6))));
                            }

                            strBuff.append("</ConnectionList>\n");
                            rs.close();
                            histStmt.close();
                        }
                        stmt.close();
                        stmt = null;
                    }
                }
                // The Status is written last, once the user check and the user are known.
                strBuff.append(xmlGen.writeValueOf("Status", String.valueOf(status)));
                strBuff.append(xmlGen.closeOutputFile("NGOGetConnectionHistory"));
            }
        }
        catch(SQLException sqle)
        {
            DatabaseTransactionServer.errorlog.debug("",sqle);
            errCode = -1003;
            // When the driver error code is 0, a description is built from JTSSQLError only for
            // SQL state 08S01, and other states leave errDesc null. A nonzero code uses the
            // driver's own message.
            if(sqle.getErrorCode() == 0)
            {
                if(sqle.getSQLState().equalsIgnoreCase("08S01"))
                {
                    errDesc = new JTSSQLError(sqle.getSQLState()).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
                }
            } else
            {
                errDesc = sqle.getMessage();
            }
        }
        catch(NumberFormatException ne)
        {
            DatabaseTransactionServer.errorlog.debug("",ne);
            errCode = -1012;
        }
        catch(NullPointerException npe)
        {
            DatabaseTransactionServer.errorlog.debug("",npe);
            errCode = -1001;
        }
        catch(Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1000;
            errDesc = e.toString();
        }
        catch(Error er)
        {
            errCode = -1000;
            errDesc = er.toString();
        }
        finally
        {
            try
            {
                // The success path has already closed stmt and set it to null, so this close only
                // acts on paths that left it open.
                if(stmt != null)
                {
                    stmt.close();
                    stmt = null;
                }
                if(rs != null)
                {
                    rs.close();
                    rs = null;
                }
            }
            catch(Exception e) { }
            // Because this branch returns or throws inside finally, the outcome is decided here: a
            // nonzero errCode becomes a JTSException, and otherwise the built XML is returned.
            if(errCode != 0)
                throw new JTSException(errCode, errDesc);
            else
                return strBuff.toString();
        }
    }
}
