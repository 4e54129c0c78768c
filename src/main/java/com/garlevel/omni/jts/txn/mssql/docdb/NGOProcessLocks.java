/*
 * Runs a lock-processing stored procedure for one object and returns its outcome as an XML
 * response. Request values (user database id, date and time, operation type, version, object type,
 * object index and lock message) are converted and bound as the eight procedure parameters, and
 * each row of the returned result set is written as a status followed by either a type or an error
 * description. No commit or rollback is issued here; only the statement is closed. Any failure is
 * turned into a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOProcessLocks extends NGOServerInterface {

    public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException
    {
        StringBuffer sb = null;
        CallableStatement cstmt = null;
        int errorCode = 0;
        String errorMsg = null;
        String result = "";

        try
        {
            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            String currentDateTime = parser.getValueOf("CurrentDateTime");
            String operation = parser.getValueOf("Type");
            String versionNo = parser.getValueOf("VersionNo");
            // The version is cut to one digit after the point: "12.345" gives "12.3", "7" stays
            // "7" and an empty value becomes "0.0".
            if(versionNo.equals("")) versionNo = "0.0"; else if(versionNo.indexOf('.') >= 0) versionNo = versionNo.substring(0,Math.min(versionNo.indexOf('.')+2, versionNo.length()));
            BigDecimal version = new BigDecimal(versionNo);
            // Only the first character of ObjectType is used; an empty value throws and is
            // reported as -1000.
            char objectType = (parser.getValueOf("ObjectType")).charAt(0);
            int objectIndex = Integer.parseInt(parser.getValueOf("ObjectIndex"));
            String lockMessage = parser.getValueOf("LockMessage");

            cstmt = con.prepareCall("exec PRTProcessLocks ?,?,?,?,?,?,?,?");
            cstmt.setInt(1, userDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            // An empty CurrentDateTime is bound as SQL NULL rather than as an empty string.
            if(!currentDateTime.equals("")) cstmt.setString(3, currentDateTime);
            else cstmt.setNull(3, java.sql.Types.CHAR);
            cstmt.setBigDecimal(4, version);
            // Operation and object type are bound with one trailing space added.
            cstmt.setString(5, operation + " ");
            cstmt.setString(6, objectType + " ");
            cstmt.setInt(7, objectIndex);
            cstmt.setString(8, lockMessage);
            // The query timeout is looked up for the cabinet named in the request.
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
            cstmt.execute();

            int returnValue = 0;
            String type = null;
            String lockBy = null;

            sb = new StringBuffer(500);
            sb.append(gen.createOutputFile("NGOProcessLocks"));
            ResultSet rs = cstmt.getResultSet();
            if(rs != null)
            {
                // Each row adds its own Status element, so several rows produce several status
                // entries in one response.
                while(rs.next())
                {
                    returnValue = rs.getInt(1);
                    sb.append(gen.writeValueOf("Status", String.valueOf(returnValue)));
                    type = rs.getString(2);
                    // Non-negative status writes the trimmed type, or the literal text "null" when
                    // column 2 is SQL NULL.
                    if(returnValue >= 0)
                        if(type == null)
                            sb.append(gen.writeValueOf("Type", "null"));
                        else
                            sb.append(gen.writeValueOf("Type", type.trim()));
                    else
                    {
                        sb.append(gen.writeValueOf("Error", JTSDBError.getMessage(returnValue, con, userDBId)));
                        // For these five status codes the row also carries the lock owner and lock
                        // message in columns 3 and 4; wasNull makes SQL NULL values be written as
                        // null.
                        if(returnValue == -50021 || returnValue == -50026 || returnValue == -50147 || returnValue == -50190 || returnValue == -50192)
                        {
                            lockBy = rs.getString(3);
                            sb.append(gen.writeValueOf("LockByUser", rs.wasNull() ? null : lockBy.trim()));
                            lockBy = rs.getString(4);
                            sb.append(gen.writeValueOf("LockMessage", rs.wasNull() ? null : lockBy.trim()));
                        }
                    }
                }
            }

            if(rs != null) rs.close();
            rs = null;
            sb.append(gen.closeOutputFile("NGOProcessLocks"));
            result = sb.toString();
            sb = null;
            type = null;
            lockBy = null;
        }
        catch(SQLException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1003;
            if(e.getErrorCode() == 0)
                errorMsg = (new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
            else
                errorMsg = e.getMessage();
        }
        catch(NumberFormatException nfe)
        {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            errorCode = -1012;
        }
        catch(NullPointerException npe)
        {
            DatabaseTransactionServer.errorlog.debug("", npe);
            errorCode = -1001;
        }
        catch(Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1000;
            errorMsg = e.toString();
        }
        catch(Error er)
        {
            errorCode = -1000;
            errorMsg = er.toString();
        }
        finally
        {
            try
            {
                if(cstmt != null) cstmt.close();
            }
            catch(Exception e) { }

            // Thrown from finally so the statement is closed before the error reaches the caller.
            if(errorCode != 0) throw new JTSException(errorCode, errorMsg);
        }
        return result;
    }
}
