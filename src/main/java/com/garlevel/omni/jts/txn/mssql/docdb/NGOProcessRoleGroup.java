/*
 * Adds or removes group-to-role links through a stored procedure and reports the results as an XML
 * response. The maker-checker flag read from PDBLicense decides how the first results are read and
 * whether the request XML is stored under the returned action id. GroupRole pairs from the request
 * are packed into one delimited string for the procedure. Later result sets list the links that
 * were processed and those that failed. No commit or rollback is issued, so the procedure call and
 * the update run under the connection's current commit mode.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOProcessRoleGroup extends NGOServerInterface
{
    public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException {
        String result = null;
        StringBuffer sb = null;
        CallableStatement cstmt = null;
        String errorMsg = null;
        ResultSet rs = null;
        int errorCode = 0;
        int result_status = 0;
        int actionType = 1;
        String operationXML = null;
        String operationType = null;
        String pdbQuery = null;
        String makerChecker = null;
        Statement stmt = null;
        int actionId = 0;

        try {
            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));

            stmt = con.createStatement();
            // Defaults to "N"; any failure while reading the flag, including an empty table,
            // leaves the default in place.
            makerChecker = "N";
            try
            {
                rs = stmt.executeQuery("SELECT IsMakerCheckerEnabled FROM PDBLicense");
                if(rs.next())
                {
                    makerChecker = (rs.getString(1)).trim();
                    rs.close();
                }
            } catch(Exception ex) { }
            stmt.close();

            cstmt = con.prepareCall("exec PRTProcessRoleGroup ?,?,?,?,?");
            cstmt.setInt(1, userDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);

            int startIndex = 0;
            int endIndex = 0;
            // The GroupRoles element bounds the search for GroupRole entries, so entries outside
            // it are not counted.
            startIndex = parser.getStartIndex("GroupRoles", startIndex, endIndex);
            endIndex = parser.getEndIndex("GroupRoles", startIndex, endIndex);

            int count = parser.getNoOfFields("GroupRole", startIndex, endIndex);

            if(count > 0) {
                int nextStartIndex = 0;
                StringBuffer valueList = new StringBuffer(250);

                // Each pair is written as group index, Char255, role index, Char252: pairs (1,5)
                // and (2,7) become "1" Char255 "5" Char252 "2" Char255 "7" Char252.
                for(; count > 0; count--) {

                    nextStartIndex = parser.getStartIndex("GroupRole", startIndex, endIndex);
                    int nextEndIndex = parser.getEndIndex("GroupRole", nextStartIndex, endIndex);

                    String groupIndex = parser.getValueOf("GroupIndex",nextStartIndex, nextEndIndex);
                    String roleIndex = parser.getValueOf("RoleIndex",nextStartIndex, nextEndIndex);
                    valueList.append(groupIndex);
                    valueList.append(JTSConstant.Char255);
                    valueList.append(roleIndex);
                    valueList.append(JTSConstant.Char252);

                    // The next search starts at the end of the entry just read, so each GroupRole
                    // is visited once in document order.
                    startIndex = nextEndIndex;
                }
                // The list is passed as a character stream sized to its length; with no entries
                // the parameter is SQL NULL.
                cstmt.setCharacterStream(3, new StringReader(valueList.toString()), valueList.toString().length());
            }
            else cstmt.setNull(3, java.sql.Types.VARCHAR);

            // OperationType is trimmed and upper-cased; a blank value is bound as NULL, and later
            // output treats anything other than "A" as deletions.
            operationType = (parser.getValueOf("OperationType")).trim().toUpperCase();
            if(operationType.equals("")) cstmt.setNull(4, java.sql.Types.CHAR);
            else cstmt.setString(4, operationType);

            // The action type is always bound as 1.
            cstmt.setInt(5, actionType);
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));

            cstmt.execute();
            rs = cstmt.getResultSet();
            if(rs != null)
            {
                while(rs.next())
                {
                    // With maker-checker on, column 1 of the first result set is the action id and
                    // the next result set gives the status; otherwise column 1 of the first set is
                    // the status. Status stays 0 when no result set is returned.
                    if(makerChecker.equalsIgnoreCase("Y"))
                    {
                        actionId = rs.getInt(1);
                        if(cstmt.getMoreResults())
                        {
                            rs = cstmt.getResultSet();
                            if(rs != null && rs.next())
                                result_status = rs.getInt(1);
                        }
                    }
                    else
                        result_status = rs.getInt(1);
                }
                rs.close();
            }

            sb = new StringBuffer(500);
            sb.append(gen.createOutputFile("NGOProcessRoleGroup"));
            // Status is written before the other elements; a negative value adds an Error element
            // and skips the lists.
            sb.append(gen.writeValueOf("Status", String.valueOf(result_status)));

            // The stored XML starts at the first "<NGO". If the update fails, including when that
            // tag is absent, the error is rethrown and the request fails.
            if(makerChecker.equalsIgnoreCase("Y") && result_status >= 0)
            {
                sb.append(gen.writeValueOf("ActionId", String.valueOf(actionId)));
                operationXML = parser.toString();
                PreparedStatement pstmt = null;
                try
                {
                    pstmt = con.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
                    pstmt.setString(1, operationXML.substring(operationXML.indexOf("<NGO")));
                    pstmt.setInt(2, actionId);
                    pstmt.executeUpdate();
                    pstmt.close();
                    pstmt = null;
                }
                catch(Exception ex) { throw ex; }
                finally
                {
                    try { if(pstmt != null) pstmt.close(); } catch(Exception e) { }
                }
            }

            if(result_status < 0) sb.append(gen.writeValueOf("Error", JTSDBError.getMessage(result_status, con, userDBId)));
            else
            {
                // getMoreResults continues from the last set read, so in maker-checker mode the
                // status set has already been used and this is the set after it.
                if(cstmt.getMoreResults())
                {
                    rs = cstmt.getResultSet();
                    if(rs != null)
                    {
                        // Only "A" selects the AddedGroupRoles element; every other operation type
                        // writes the same rows as DeletedGroupRoles.
                        if(operationType.equalsIgnoreCase("A"))
                        {
                            sb.append("\n<AddedGroupRoles>\n");
                            while(rs.next())
                            {
                                sb.append("<AddedGroupRole>");
                                String tmpField = rs.getString(1);
                                // Column values are trimmed; SQL NULL is detected with wasNull and
                                // written as null.
                                sb.append(gen.writeValueOf("GroupIndex", rs.wasNull() ? null : tmpField.trim()));
                                tmpField = rs.getString(2);
                                sb.append(gen.writeValueOf("RoleIndex", rs.wasNull() ? null : tmpField.trim()));
                                sb.append("</AddedGroupRole>\n");
                            }
                            sb.append("</AddedGroupRoles>\n");
                        }
                        else
                        {
                            sb.append("\n<DeletedGroupRoles>\n");
                            while(rs.next())
                            {
                                sb.append("<DeletedGroupRole>");
                                String tmpField = rs.getString(1);
                                sb.append(gen.writeValueOf("GroupIndex", rs.wasNull() ? null : tmpField.trim()));
                                tmpField = rs.getString(2);
                                sb.append(gen.writeValueOf("RoleIndex", rs.wasNull() ? null : tmpField.trim()));
                                sb.append("</DeletedGroupRole>\n");
                            }
                            sb.append("</DeletedGroupRoles>\n");
                        }
                        rs.close();
                    }
                }

                // The next result set lists pairs that failed, each with a status code from column
                // 3.
                if(cstmt.getMoreResults())
                {
                    rs = cstmt.getResultSet();
                    if(rs != null)
                    {
                        sb.append("<FailedGroupRoles>\n");
                        while(rs.next())
                        {
                            sb.append("<FailedGroupRole>");
                            String tmpField = rs.getString(1);
                            sb.append(gen.writeValueOf("GroupIndex", rs.wasNull() ? null : tmpField.trim()));
                            tmpField = rs.getString(2);
                            sb.append(gen.writeValueOf("RoleIndex", rs.wasNull() ? null : tmpField.trim()));
                            tmpField = rs.getString(3);
                            sb.append(gen.writeValueOf("StatusCode", rs.wasNull() ? null : tmpField.trim()));
                            sb.append("</FailedGroupRole>\n");
                        }
                        sb.append("</FailedGroupRoles>\n");
                        rs.close();
                    }
                }
            }
            sb.append(gen.closeOutputFile("NGOProcessRoleGroup"));
            result = sb.toString();

            sb = null;
            operationType = null;
            pdbQuery = null;
            operationXML = null;
            if(rs != null) rs.close();
            if(cstmt != null) cstmt.close();

        }
        catch(SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1003;
            if(e.getErrorCode() == 0) {
                errorMsg = (new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
            }
            else {
                errorMsg = e.getMessage();
            }
        }
        catch(NumberFormatException nfe) {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            errorCode = -1012;
        }
        catch(NullPointerException npe) {
            DatabaseTransactionServer.errorlog.debug("", npe);
            errorCode = -1001;
        }
        catch(Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1000;
            errorMsg = e.toString();
        }
        catch(Error er) {
            DatabaseTransactionServer.errorlog.debug("", er);
            errorCode = -1000;
            errorMsg = er.toString();
        }
        finally {
            try {
                if(rs != null) rs.close();
                if(cstmt != null) cstmt.close();
            }
            catch (Exception e) { }

            // Thrown from finally after the result set and statement are closed, carrying the code
            // chosen by the matching catch block.
            if(errorCode != 0)
                throw new JTSException(errorCode, errorMsg);
        }
        return result;
    }
}
