/*
 * Calls the PRTChangeFolderVolume stored procedure with the user id, host name, old and new image
 * volume indexes and a RunAsJob flag. It returns an XML response holding the status and, for a
 * negative status, an error message. Failures map to the same codes as NGOChangeFolderProperty:
 * -1003 for SQL errors, -1012 for bad numbers, -1001 for null pointers and -1000 otherwise.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOChangeFolderVolume extends NGOServerInterface {
    @Override
    public String execute(Connection con, XMLParser parser, XMLGenerator generator)
        throws JTSException {

        StringBuffer sbOutputXML = null;
        CallableStatement cstmt = null;
        int nStatus;
        String strJTSError = null;
        int nErrorFlag = 0;
        ResultSet rs;
        try {

            cstmt = con.prepareCall("{call PRTChangeFolderVolume(?,?,?,?,?,?)}");
            // UserDBId is parsed without an empty check, so a missing value ends as error -1012.
            int userDbId = Integer.parseInt(parser.getValueOf("UserDBId"));
            cstmt.setInt(1, userDbId);
            cstmt.setString( 2, DatabaseTransactionServer.hostName);
            String strOldImageVolIndex = parser.getValueOf("OldImageVolIndex");
            // An empty index is sent as NULL. A non-empty, non-numeric value throws
            // NumberFormatException and becomes -1012.
            if(strOldImageVolIndex.equalsIgnoreCase(""))
            {
                cstmt.setNull(3, Types.INTEGER);
            }
            else
            {
                cstmt.setInt(3, Integer.parseInt(strOldImageVolIndex));
            }
            String strNewImageVolIndex = parser.getValueOf("NewImageVolIndex");
            if(strNewImageVolIndex.equalsIgnoreCase(""))
            {
                cstmt.setNull(4, Types.INTEGER);
            }
            else
            {
                cstmt.setInt(4, Integer.parseInt(strNewImageVolIndex));
            }
            String strRunAsJob = parser.getValueOf("RunAsJob");
            if(strRunAsJob.equalsIgnoreCase(""))
            {
                cstmt.setNull(5, Types.CHAR);
            }
            else
            {
                // The trim happens after the empty check, so a whitespace-only RunAsJob is sent as
                // an empty string.
                cstmt.setString(5, strRunAsJob.trim());
            }
            cstmt.registerOutParameter(6, java.sql.Types.INTEGER);
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf(
                    "CabinetName")));
            cstmt.execute();
            rs = cstmt.getResultSet();
            nStatus = cstmt.getInt(6);
            sbOutputXML = new StringBuffer(500);
            sbOutputXML.append(generator.createOutputFile("NGOChangeFolderVolume"));
            sbOutputXML.append(generator.writeValueOf("Status", String.valueOf(nStatus)));
            // The Error element is added only for negative statuses, using the catalogue text for
            // that status.
            if(nStatus < 0)
            sbOutputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(nStatus, con, userDbId)));
            if(rs != null)
            rs.close();
            sbOutputXML.append(generator.closeOutputFile("NGOChangeFolderVolume"));
        }
        catch (SQLException e) 		{
            DatabaseTransactionServer.errorlog.debug("", e);
            nErrorFlag = -1003;
            if(e.getErrorCode()==0)
                strJTSError = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : "+e.getSQLState()+ ")";
            else
                strJTSError = e.getMessage();
        }
        catch (NumberFormatException e) 		{
            DatabaseTransactionServer.errorlog.debug("", e);
            nErrorFlag = -1012;
        }
        catch (NullPointerException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            nErrorFlag = -1001;
        }
        catch (Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            nErrorFlag = -1000;
            strJTSError = e.toString();
        }
        catch (Error e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            nErrorFlag = -1000;
            strJTSError = e.toString();
        }
        finally
        {
            // Close failures are ignored, so the original error code is kept.
            try
            {
                if (cstmt != null)
                {
                    cstmt.close();
                    cstmt = null;
                }
            }
            catch (Exception e)
            {
            }

            if (nErrorFlag != 0)
            {
                throw new JTSException(nErrorFlag, strJTSError);
            }
        }

        // Reached only when no exception was recorded, because the finally block throws otherwise.
        return sbOutputXML.toString();
    }
}
