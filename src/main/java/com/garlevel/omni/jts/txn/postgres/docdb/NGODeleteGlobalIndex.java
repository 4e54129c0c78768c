/*
 * Deletes a global index through the PostgreSQL function PRTDeleteGlobalIndex and reports the
 * outcome as XML. execute binds the user, server host, optional index id and optional delete flag,
 * and runs the function with auto-commit off. It reads a single result string whose first
 * separated field is the status. A status of 0 or above commits; a negative status adds the
 * JTSDBError message and rolls back. Java failures become JTSException codes thrown from the
 * finally block, which also rolls back on every path.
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

public class NGODeleteGlobalIndex extends NGOServerInterface
{

    public NGODeleteGlobalIndex()
    {
    }

    public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGenerator)
        throws JTSException
    {
        PreparedStatement cstmt = null;
        ResultSet rs = null;
        int iMainCode = 0;
        String sErrorDescription = null;
        StringBuffer outputXML = null;
        try
        {
            cstmt = con.prepareStatement(" select PRTDeleteGlobalIndex(?,?,?,?)");
            // Turned off so PRTDeleteGlobalIndex's changes wait for the commit or rollback chosen
            // from its status.
            con.setAutoCommit(false);
            int userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
            cstmt.setInt(1, userDBId);
            String hostName = DatabaseTransactionServer.hostName;
            cstmt.setString(2, hostName);
            int i = 0;
            // Empty binds NULL of type INTEGER. The value is not trimmed, so "
            // 5" fails to parse.
            if(!sXMLParser.getValueOf("IndexId").equals(""))
                cstmt.setInt(3, Integer.parseInt(sXMLParser.getValueOf("IndexId")));
            else
                cstmt.setNull(3, Types.INTEGER);
            String temp = sXMLParser.getValueOf("DeleteFlag");
            // Like IndexId, an empty flag binds NULL INTEGER, and a non-empty one must parse
            // untrimmed as an int: "1" binds 1, while "x" ends as -1012.
            if(temp.equals(""))
                cstmt.setNull(4, Types.INTEGER);
            else
                cstmt.setInt(4, Integer.parseInt(temp));
            cstmt.execute();
            String sData = new String();
            StringTokenizer st = null;
            String result = null;
            // Stays -1 when the function returns no row or an empty string, so no Status element
            // is written and the work is rolled back.
            int iCode = -1;
            outputXML = new StringBuffer(500);
            outputXML.append(sXMLGenerator.createOutputFile("NGODeleteGlobalIndex"));
            rs = cstmt.getResultSet();
            if(rs != null && rs.next())
            {
                result = rs.getString(1);
                if(!result.equals(""))
                {
                    // Only the first Char255-separated field is read; any further fields are
                    // ignored.
                    st = new StringTokenizer(result, JTSConstant.Char255);
                    iCode = Integer.parseInt(st.nextToken().trim());
                    outputXML.append(sXMLGenerator.writeValueOf("Status", String.valueOf(iCode)));
                    // Lock codes get no LockByUser or LockMessage here: a status of -50021 yields
                    // Status -50021 plus the JTSDBError text for -50021, and the transaction rolls
                    // back.
                    if(iCode < 0)
                    {
                        outputXML.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(iCode)));
                    }
                }
            }

            outputXML.append(sXMLGenerator.closeOutputFile("NGODeleteGlobalIndex"));
            cstmt.close();
            cstmt = null;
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
            // A null field value from the parser, such as a null DeleteFlag reaching equals, lands
            // here as -1001.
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
                // Always runs: after a commit it undoes nothing, and after an exception it
                // discards the function's pending work. A failure here or in close replaces the
                // result with a -1000 JTSException.
                con.rollback();
                if(cstmt != null)
                    cstmt.close();
            }
            catch(Exception e)
            {
                com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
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
