/*
 * Reads a user database id and a group index from the request XML, runs the PRTGetGroupProperty
 * stored procedure and returns its result as an XML response string. The first result set carries
 * a status code. A negative status adds an Error element whose text JTSDBError resolves. Otherwise
 * the next result set's rows are written as group property elements. Each caught failure becomes a
 * numeric server return code, and the finally block turns that code into a JTSException after
 * closing the statement.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOGetGroupProperty extends com.garlevel.omni.jts.txn.NGOServerInterface {
    public NGOGetGroupProperty() {}
  
    /**
     * Returns the complete response document, or throws JTSException with -1003 for SQL errors,
     * -1012 for unparsable numbers, -1001 for null pointers and -1000 for anything else.
     */
    public String execute(Connection jtsCon, XMLParser inputXMLparser, XMLGenerator xmlGenerator) throws JTSException {
        int serverRetCode = 0;
        String errorMessage = null;
        String outputXMLString = null;
        StringBuffer outputXMLbuffer = null;
        CallableStatement stmt = null;
        int status = 0;
      
        String userDBId = null;
        String groupIndex = null;
      
        int iUserDBId = 0;
        int iGroupIndex = 0;
      
        try {
            userDBId = inputXMLparser.getValueOf("UserDBId");
            groupIndex = inputXMLparser.getValueOf("GroupIndex");
          //Variable Initialize
            iUserDBId = Integer.parseInt(userDBId);
            // GroupIndex must parse as an int; an empty or non-numeric value such as "abc" throws
            // NumberFormatException and ends the call with code -1012.
            iGroupIndex = Integer.parseInt(groupIndex);
            // SP to get Group Property
            stmt = jtsCon.prepareCall("exec PRTGetGroupProperty ?,?,?");
            stmt.setInt(1, iUserDBId);
            // The second procedure argument is the server's own static host name, not a value from
            // the request.
            stmt.setString(2, com.garlevel.omni.jts.srvr.DatabaseTransactionServer.hostName);
          
            // A zero or negative GroupIndex is sent as SQL NULL of type INTEGER.
            if (iGroupIndex > 0)
                stmt.setInt(3, iGroupIndex);
            else
                stmt.setNull(3, Types.INTEGER);
          
            // The timeout is looked up per cabinet, using the CabinetName element of the same
            // request.
            stmt.setQueryTimeout(
          				 com.garlevel.omni.jts.srvr.ServerProperty.getReference().getQueryTimeout(inputXMLparser.getValueOf("CabinetName")));
            stmt.execute();
            ResultSet rs = null;
            // If the procedure produces no first result set or no rows, status stays 0 and the
            // call is treated as a success.
            rs = stmt.getResultSet();
            if (rs != null)
                while (rs.next())
                    status = rs.getInt(1);
            outputXMLbuffer = new StringBuffer(500);
            outputXMLbuffer.append(xmlGenerator.createOutputFile("NGOGetGroupProperty"));
            outputXMLbuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
            // The error text is resolved from the status code with the same connection and user
            // database id, so that lookup can also throw SQLException into the handler below.
            if (status < 0) {
                outputXMLbuffer.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status, jtsCon, iUserDBId)));
            } else {
                // getMoreResults moves to the second result set and, under default JDBC behaviour,
                // closes the status result set that rs still points to.
                if (stmt.getMoreResults()) {
                    // returnvalues
                    rs = stmt.getResultSet();
                    // Every column is read as a string and trimmed, and wasNull is checked right
                    // after each getString, so a SQL NULL reaches writeValueOf as null rather than
                    // failing on trim. Rows are not wrapped in a per-row element, so several rows
                    // would repeat the same element names at one level.
                    while (rs.next()) {
                        String sGroupIndex = rs.getString(1);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("GroupIndex", rs.wasNull() ? null : sGroupIndex.trim()));
                        String sMainGroupIndex = rs.getString(2);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("MainGroupIndex", rs.wasNull() ? null : sMainGroupIndex.trim()));
                        String sGroupName = rs.getString(3);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("GroupName", rs.wasNull() ? null : sGroupName.trim()));
                        String sCreationDateTime = rs.getString(4);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("CreationDateTime", rs.wasNull() ? null : sCreationDateTime.trim()));
                        String sExpiryDateTime = rs.getString(5);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("ExpiryDateTime", rs.wasNull() ? null : sExpiryDateTime.trim()));
                        String sPrivileges = rs.getString(6);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("Privileges", rs.wasNull() ? null : sPrivileges.trim()));
                        String sOwnerIndex = rs.getString(7);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("OwnerIndex", rs.wasNull() ? null : sOwnerIndex.trim()));
                        String sGroupType = rs.getString(8);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("GroupType", rs.wasNull() ? null : sGroupType.trim()));
                        String sComment = rs.getString(9);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("Comment", rs.wasNull() ? null : sComment.trim()));
                        String sOwnerName = rs.getString(10);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("OwnerName", rs.wasNull() ? null : sOwnerName.trim()));
                        String sParentGroupIndex = rs.getString(11);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("ParentGroupIndex", rs.wasNull() ? null : sParentGroupIndex.trim()));
                    }
                }
            }
            // Closes whichever result set rs last referred to, which is the status set when the
            // status is negative.
            if (rs != null)
                rs.close();
            rs = null;
            outputXMLbuffer.append(xmlGenerator.closeOutputFile("NGOGetGroupProperty"));
            outputXMLString = outputXMLbuffer.toString();
        } catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            serverRetCode = -1003;
            // A zero vendor error code means the driver gave no database message, so the text
            // comes from JTSSQLError for the SQL state, e.g. "...(SQL State : 08S01)".
            if (e.getErrorCode() == 0) {
                JTSSQLError error = new JTSSQLError(e.getSQLState());
                errorMessage = error.getMessage() + '(' + "SQL State : "
                               + e.getSQLState() + ')';
            } else
                errorMessage = e.getMessage();
        } catch (NumberFormatException numberFormatEx) {
            DatabaseTransactionServer.errorlog.debug("", numberFormatEx);
            serverRetCode = -1012;
        } catch (NullPointerException nullException) {
            DatabaseTransactionServer.errorlog.debug("", nullException);
            serverRetCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            serverRetCode = -1000;
            errorMessage = e.toString();
        } catch (Error e) {
            serverRetCode = -1000;
            errorMessage = e.toString();
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception exception) {
              /* Nothing To Do */
            }
            // Because every Exception and Error is caught above, this finally block is the
            // method's only exit, and it either throws the mapped code or returns the built XML.
            if (serverRetCode != 0)
                throw new JTSException(serverRetCode, errorMessage);
            else
                return outputXMLString;
        }
    }
  
  
}
