/*
 * Deletes a form object through the PostgreSQL function PRTDeleteForm and turns its reply into an
 * XML response. execute binds the user, server host, date, flag and object index from the request
 * XML and runs the function inside a manual transaction. It then splits the single returned string
 * into a status code and, for lock errors, the locking user and message. A non-negative status
 * commits and a negative or missing one rolls back. Java failures are mapped to JTSException codes
 * in the catch blocks and thrown from the finally block.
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

public class NGODeleteForm extends NGOServerInterface
{

    public NGODeleteForm()
    {
    }

    /**
     * Returns the response XML on success; the finally block decides between returning and
     * throwing, so every path, including a failed rollback, ends there.
     */
    public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGenerator)
        throws JTSException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int iMainCode = 0;
        String sErrorDescription = null;
        StringBuffer outputXML = null;
        try
        {
            pstmt = con.prepareStatement(" select PRTDeleteForm(?,?,?,?,?)");
            // Auto-commit is turned off before the call so the function's changes stay pending
            // until the commit or rollback chosen below.
            con.setAutoCommit(false);
            // A missing or non-numeric UserDBId ends in NumberFormatException and code -1012, with
            // no description.
            int userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
            pstmt.setInt(1, userDBId);
            String hostName = DatabaseTransactionServer.hostName;
            pstmt.setString(2, hostName);
            String currentDateTime = sXMLParser.getValueOf("CurrentDateTime");
            // A blank date is sent as SQL NULL of type CHAR, not as an empty
            // string.
            if(currentDateTime.trim().equals(""))
                pstmt.setNull(3, Types.CHAR);
            else
                pstmt.setString(3, currentDateTime);
            String flag = sXMLParser.getValueOf("Flag");
            if(flag.trim().equals(""))
                pstmt.setNull(4, Types.CHAR);
            else
                pstmt.setString(4, flag);
            int objectIndex = Integer.parseInt(sXMLParser.getValueOf("ObjectIndex"));
            pstmt.setInt(5, objectIndex);
            pstmt.execute();
            outputXML = new StringBuffer(150);
            outputXML.append(sXMLGenerator.createOutputFile("NGODeleteForm"));
            StringTokenizer st = null;
            String result = null;
            // Stays -1 when no row or an empty string comes back; then no Status element is
            // written and the work is rolled back.
            int iCode = -1;
            rs = pstmt.getResultSet();
            if(rs != null && rs.next())
            {
                result = rs.getString(1);
                if(!result.equals(""))
                {
                    // The reply is one string whose fields are separated by JTSConstant.Char255,
                    // and the first field is the status; a reply of "0" followed by the separator
                    // gives Status 0 and a commit.
                    st = new StringTokenizer(result, JTSConstant.Char255);
                    iCode = Integer.parseInt(st.nextToken().trim());
                    outputXML.append(sXMLGenerator.writeValueOf("Status", String.valueOf(iCode)));
                    if(iCode < 0)
                    {
                        switch(iCode)
                        {
                        // lock errors carry the locking user and an optional lock message
                        case -50021: 
                        case -50026: 
                        case -50147: 
                        case -50190: 
                            // A lock reply must carry two more fields; if either is missing,
                            // nextToken throws NoSuchElementException, which the generic catch
                            // maps to -1000.
                            outputXML.append(sXMLGenerator.writeValueOf("LockByUser", st.nextToken().trim()));
                            String temp = st.nextToken().trim();
                            // A third field equal to JTSConstant.Char22 means no lock message:
                            // LockMessage is written as null and Error falls back to the
                            // JTSDBError text for the code, e.g. -50021. Otherwise the trimmed
                            // field is used for both.
                            outputXML.append(sXMLGenerator.writeValueOf("LockMessage", temp.equals(JTSConstant.Char22 + "") ? null : temp.trim()));
                            if(temp.equals(JTSConstant.Char22 + ""))
                                outputXML.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(iCode)));
                            else
                                outputXML.append(sXMLGenerator.writeValueOf("Error", temp.trim()));
                            break;

                        default:
                            outputXML.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(iCode)));
                            break;
                        }
                    }
                }
            }

            outputXML.append(sXMLGenerator.closeOutputFile("NGODeleteForm"));
            pstmt.close();
            pstmt = null;
            rs = null;
            // Only the status decides: 0 or higher commits, -1 or below rolls back.
            if(iCode >= 0)
                con.commit();
            else
                con.rollback();
        }
        catch(SQLException e)
        {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
            iMainCode = -1003;
            sErrorDescription = e.getMessage();
        }
        catch(NumberFormatException e)
        {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
            iMainCode = -1012;
        }
        catch(NullPointerException e)
        {
            // A null field value from the parser reaching trim() lands here as -1001.
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
            iMainCode = -1001;
        }
        catch(Exception e)
        {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
            iMainCode = -1000;
            sErrorDescription = e.toString();
        }
        catch(Error e)
        {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
            iMainCode = -1000;
            sErrorDescription = e.toString();
        }
        finally
        {
            try
            {
                // Runs on every path: after a commit it has nothing left to undo, and after an
                // exception it discards the function's uncommitted work. pstmt is non-null here
                // only if an exception came before it was closed.
                con.rollback();
                if(pstmt != null)
                    pstmt.close();
            }
            catch(Exception e)
            {
                com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
                // A failing rollback or close turns even a successful call into a -1000
                // JTSException.
                iMainCode = -1000;
                sErrorDescription = e.toString();
            }
            if(iMainCode != 0)
                throw new JTSException(iMainCode, sErrorDescription);
            else
                return outputXML.toString();
        }
    }
}
