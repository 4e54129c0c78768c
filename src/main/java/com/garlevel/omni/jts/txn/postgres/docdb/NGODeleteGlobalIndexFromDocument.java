/*
 * Removes one global index value from a document through the PostgreSQL function
 * PRTDeleteGlobalIndexFromObject and reports the result as XML. execute parses every request field
 * first, binds non-positive ids and empty strings as SQL NULL, and always passes "D" as the fourth
 * argument. The function's rows are read by column: the code, and for lock errors the locking user
 * id and an optional message. The last row's code decides the Status, the Error text and whether
 * the transaction commits or rolls back. Java failures become JTSException codes thrown from the
 * finally block.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGODeleteGlobalIndexFromDocument extends NGOServerInterface
{

    public NGODeleteGlobalIndexFromDocument()
    {
    }

    public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGenerator)
        throws JTSException
    {
        StringBuffer outputXML = null;
        PreparedStatement cstmt = null;
        ResultSet rs = null;
        int iMainCode = 0;
        String sErrorDescription = null;
        try
        {
            con.setAutoCommit(false);
            // All inputs are parsed before the statement is prepared, so an empty or non-numeric
            // UserDBId, DocumentIndex or IndexId fails with -1012 before any statement is opened.
            int userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
            String currentDateTime = sXMLParser.getValueOf("CurrentDateTime");
            int objectIndex = Integer.parseInt(sXMLParser.getValueOf("DocumentIndex"));
            int indexId = Integer.parseInt(sXMLParser.getValueOf("IndexId"));
            String indexValue = sXMLParser.getValueOf("IndexValue");
            cstmt = con.prepareStatement("select PRTDeleteGlobalIndexFromObject(?,?,?,?,?,?,?)");
            cstmt.setInt(1, userDBId);
            String hostName = DatabaseTransactionServer.hostName;
            cstmt.setString(2, hostName);
            // A zero or negative index is bound as SQL NULL of type INTEGER.
            if(objectIndex > 0)
                cstmt.setInt(3, objectIndex);
            else
                cstmt.setNull(3, Types.INTEGER);
            cstmt.setString(4, "D");
            if(indexId > 0)
                cstmt.setInt(5, indexId);
            else
                cstmt.setNull(5, Types.INTEGER);
            if(!indexValue.equals(""))
                cstmt.setString(6, indexValue);
            else
                cstmt.setNull(6, Types.CHAR);
            // An empty date goes as NULL of type VARCHAR, whereas an empty index value goes
            // as CHAR.
            if(!currentDateTime.equals(""))
                cstmt.setString(7, currentDateTime);
            else
                cstmt.setNull(7, Types.VARCHAR);
            cstmt.execute();
            // Stays -1 when no row comes back, giving Status -1, the JTSDBError text for -1 and a
            // rollback.
            int errCode = -1;
            int lockByUser = 0;
            String lockMessage = null;
            // Each row overwrites errCode, so the last row's code wins, while the lock fields keep
            // the values from the last lock row seen.
            for(rs = cstmt.getResultSet(); rs != null && rs.next();)
            {
                errCode = rs.getInt(1);
                // lock errors carry the locking user and an optional lock message
                if(errCode == -50021 || errCode == -50026 || errCode == -50147 || errCode == -50190)
                {
                    lockByUser = rs.getInt(2);
                    String result = rs.getString(3);
                    // wasNull is checked right after getString(3), so a NULL message column leaves
                    // lockMessage null instead of calling trim() on null.
                    lockMessage = rs.wasNull() ? null : result.trim();
                }
            }

            outputXML = new StringBuffer(500);
            outputXML.append(sXMLGenerator.createOutputFile("NGODeleteGlobalIndexFromDocument"));
            // Status is written on every call that reaches this point, including when no row came
            // back.
            outputXML.append(sXMLGenerator.writeValueOf("Status", String.valueOf(errCode)));
            // Any non-zero code, positive ones included, adds an Error element. A row (-50026, 7,
            // NULL) gives LockByUser 7, LockMessage null and the JTSDBError text for -50026, then
            // a rollback.
            if(errCode != 0)
                if(errCode == -50021 || errCode == -50026 || errCode == -50147 || errCode == -50190)
                {
                    outputXML.append(sXMLGenerator.writeValueOf("LockByUser", String.valueOf(lockByUser)));
                    outputXML.append(sXMLGenerator.writeValueOf("LockMessage", lockMessage));
                    if(lockMessage != null)
                        outputXML.append(sXMLGenerator.writeValueOf("Error", lockMessage));
                    else
                        outputXML.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(errCode)));
                } else
                {
                    outputXML.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(errCode)));
                }
            outputXML.append(sXMLGenerator.closeOutputFile("NGODeleteGlobalIndexFromDocument"));
            cstmt.close();
            cstmt = null;
            rs = null;
            // A positive code such as 1 still commits even though an Error element was written.
            if(errCode >= 0)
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
            sErrorDescription = e.getMessage();
        }
        catch(NullPointerException e)
        {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
            iMainCode = -1001;
            sErrorDescription = e.getMessage();
        }
        catch(Exception e)
        {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
            iMainCode = -1000;
            sErrorDescription = e.getMessage();
        }
        catch(Error e)
        {
            // Errors are mapped to -1000 without being logged.
            iMainCode = -1000;
            sErrorDescription = e.getMessage();
        }
        finally
        {
            try
            {
                if(cstmt != null)
                {
                    // Close failures are ignored so they cannot replace the outcome.
                    try { cstmt.close(); } catch(SQLException ignored) { }
                    cstmt = null;
                }
                // On success nothing is rolled back here, since the try block already committed or
                // rolled back. On failure the pending work is rolled back and a JTSException is
                // thrown. The empty catch swallows that exception, and the check below throws it
                // again with the same code; this also happens when the rollback itself fails.
                if(iMainCode != 0)
                {
                    con.rollback();
                    throw new JTSException(iMainCode, sErrorDescription);
                }
            }
            catch(Exception exception) { }
            if(iMainCode != 0)
                throw new JTSException(iMainCode, sErrorDescription);
            else
                return outputXML.toString();
        }
    }
}
