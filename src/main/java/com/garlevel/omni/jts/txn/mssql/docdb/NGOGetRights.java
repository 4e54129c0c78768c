/*
 * Fetches one user's access rights on an object and returns them as XML by calling the
 * PRTGetUserRights procedure with the user id, the server host name, an object type and an object
 * index taken from the request. The procedure's first result set supplies status rows. When the
 * last status is zero or positive, the next three result sets are read in a fixed order and
 * written as one list of entries tagged U (user), G (group) and R (role). A negative status writes
 * an error message instead. Any exception becomes a JTSException raised from the finally block
 * after the statement is closed.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * NGOGetRights server side class
 **/
public class NGOGetRights extends NGOServerInterface {

    /**
     * This method is used to get the rights information
     **/
    public String execute(Connection dbConn, XMLParser objXMLParser, XMLGenerator objXMLGen) throws JTSException {

        // Stays null until the call has run; it is returned only when no handler has set a nonzero
        // returnCode.
        StringBuffer sbOutXML = null;
        CallableStatement cstmt = null;
        // Zero means success; each catch block sets a negative code that the finally block turns
        // into a JTSException.
        int returnCode = 0;
        String errorDescription = null;

        try {
            int userID = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
            String objectTypeTmp = objXMLParser.getValueOf("ObjectType");
            // Only the first character is sent; an empty ObjectType makes charAt(0) throw
            // StringIndexOutOfBoundsException, which reaches the generic Exception handler and
            // gives -1000.
            char objectType = objectTypeTmp.charAt(0);
            // A non-numeric index throws NumberFormatException, which is reported as -1012 with no
            // description.
            int objectIndex = Integer.parseInt(objXMLParser.getValueOf("ObjectIndex"));

            cstmt = dbConn.prepareCall("exec PRTGetUserRights ?,?,?,?");
            cstmt.setInt(1, userID);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            // The type is bound as SQL NULL only when its first character is NUL.
            if (objectType != '\0') {
                cstmt.setString(3, String.valueOf(objectType));
            } else {
                cstmt.setNull(3, Types.CHAR);
            }
            // A negative index is sent as SQL NULL, so -1 becomes NULL while 0 is passed as 0.
            if (objectIndex >= 0) {
                cstmt.setInt(4, objectIndex);
            } else {
                cstmt.setNull(4, Types.INTEGER);
            }
            // The timeout is looked up per cabinet, using the request's CabinetName.
            cstmt.setQueryTimeout(
                    ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));
            boolean hasResultSet = cstmt.execute();

            ResultSet rs = null;
            int statusCode = 0;
            rs = null;
            sbOutXML = new StringBuffer(500);
            sbOutXML.append(objXMLGen.createOutputFile("NGOGetRights"));
            // Every status row writes its own Status element, and statusCode keeps the last row's
            // value; with no result set it stays 0, so the ACL list is still written.
            rs = cstmt.getResultSet();
            if (rs != null) {
                while (rs.next()) {
                    statusCode = rs.getInt(1);
                    sbOutXML.append(objXMLGen.writeValueOf("Status", String.valueOf(statusCode)));
                }
            }
            // Zero and positive statuses are treated as success here, unlike NGOGetRole, which
            // reports any nonzero status as an error.
            if (statusCode >= 0) {
                String strTemp = "";
                //first result set for specified user only; not group
                sbOutXML.append("<UserGroupACLs>\n");
                // Each getMoreResults call moves to the procedure's next result, so these three
                // reads must stay in user, group, role order to tag the rows correctly.
                hasResultSet = cstmt.getMoreResults();
                if (hasResultSet) {
                    rs = cstmt.getResultSet();
                    while (rs.next()) {
                        sbOutXML.append("<UserGroupACL>\n");
                        strTemp = rs.getString(1);
                        // wasNull must be checked right after getString and before trim; a SQL
                        // NULL name is passed to writeValueOf as null rather than trimmed.
                        sbOutXML.append(objXMLGen.writeValueOf("UserGroupName", rs.wasNull() ? null : strTemp.trim()));
                        // getInt returns 0 for a SQL NULL index.
                        sbOutXML.append(objXMLGen.writeValueOf("UserGroupIndex", String.valueOf(rs.getInt(2))));
                        sbOutXML.append(objXMLGen.writeValueOf("UserGroupType", "U"));
                        strTemp = rs.getString(3);
                        sbOutXML.append(objXMLGen.writeValueOf("Rights", rs.wasNull() ? null : strTemp.trim()));
                        sbOutXML.append("</UserGroupACL>\n");
                    }
                }
                //second result set for the groups of the specified user; not for user
                hasResultSet = cstmt.getMoreResults();
                if (hasResultSet) {
                    rs = cstmt.getResultSet();
                    while (rs.next()) {
                        sbOutXML.append("<UserGroupACL>\n");
                        strTemp = rs.getString(1);
                        sbOutXML.append(objXMLGen.writeValueOf("UserGroupName", rs.wasNull() ? null : strTemp.trim()));
                        sbOutXML.append(objXMLGen.writeValueOf("UserGroupIndex", String.valueOf(rs.getInt(2))));
                        sbOutXML.append(objXMLGen.writeValueOf("UserGroupType", "G"));
                        strTemp = rs.getString(3);
                        sbOutXML.append(objXMLGen.writeValueOf("Rights", rs.wasNull() ? null : strTemp.trim()));
                        sbOutXML.append("</UserGroupACL>\n");
                    }
                }
                //third result set for role under each group/user acl
                hasResultSet = cstmt.getMoreResults();
                if (hasResultSet) {
                    rs = cstmt.getResultSet();
                    while (rs.next()) {
                        sbOutXML.append("<UserGroupACL>\n");
                        strTemp = rs.getString(1);
                        sbOutXML.append(objXMLGen.writeValueOf("UserGroupName", rs.wasNull() ? null : strTemp.trim()));
                        sbOutXML.append(objXMLGen.writeValueOf("UserGroupIndex", String.valueOf(rs.getInt(2))));
                        sbOutXML.append(objXMLGen.writeValueOf("UserGroupType", "R"));
                        strTemp = rs.getString(3);
                        sbOutXML.append(objXMLGen.writeValueOf("Rights", rs.wasNull() ? null : strTemp.trim()));
                        sbOutXML.append("</UserGroupACL>\n");
                    }
                }
                sbOutXML.append("</UserGroupACLs>\n");
            }
            // Only negative statuses reach here, and the message is resolved through the
            // connection and the requesting user's id.
            if (statusCode < 0) {
                sbOutXML.append(objXMLGen.writeValueOf("Error", JTSDBError.getMessage(statusCode, dbConn, userID)));
            }
            sbOutXML.append(objXMLGen.closeOutputFile("NGOGetRights"));
            // Nulling after the close keeps the finally block from closing the statement a second
            // time.
            cstmt.close();
            cstmt = null;
        } //try
        catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1003;
            // With vendor code 0, only SQL state 08S01 gets a mapped description and any other
            // state leaves it null; a nonzero vendor code uses the driver's message.
            if (e.getErrorCode() == 0) {
                if (e.getSQLState().equalsIgnoreCase("08S01")) {
                    errorDescription = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
                }
            } else {
                errorDescription = e.getMessage();
            }
        } catch (NumberFormatException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1012;
        } catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1000;
            errorDescription = e.toString();
        } catch (Error e) {
            returnCode = -1000;
            errorDescription = e.toString();
        } finally {
            // Errors during close are swallowed so they cannot replace the outcome already
            // recorded in returnCode.
            try {
                if (cstmt != null) {
                    cstmt.close();
                    cstmt = null;
                }
            } catch (Exception e) {
            }
            if (returnCode != 0) {
                // Throwing from finally means the return below is reached only on success.
                throw new JTSException(returnCode, errorDescription);
            }
        }
        return sbOutXML.toString();
    }//execute()
}//NGOGetRights
