/*
 * Packs the address lists and their members from the request XML into one delimited string, passes
 * it to the PRTAddMembersToLists stored procedure, and returns an XML response with the
 * procedure's status. The parser is walked forward one list at a time, and each list's start and
 * end indexes bound the reads of its index, name and members. The procedure also receives the
 * session id and the host name. A caught exception or error becomes a negative operation status,
 * which the finally block throws as a JTSException after closing the statement.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOAddMembersToLists extends NGOServerInterface {
    public String execute(Connection conn, XMLParser reqXML, XMLGenerator resXML) throws JTSException {
        int operationStatus = 0;
        String errorMessage = null;
        StringBuffer buff = null;
        int userDBId = 0;
        CallableStatement stmt = null;
        try {
            stmt = conn.prepareCall("{call PRTAddMembersToLists(?,?,?,?)}");
            userDBId = Integer.parseInt(reqXML.getValueOf("UserDBId"));
            stmt.setInt(1, userDBId);
            stmt.setString(2, DatabaseTransactionServer.hostName);
            int noOfLists = reqXML.getNoOfFields("AddressListMembers");
            buff = new StringBuffer(50);
            int listStart = 0;
            int listEnd = 0;
            // Serialize each list and its members into one delimited string for the procedure
            for (int i = 0; i < noOfLists; i++) {
                // The search starts at the previous list's end index, so each pass finds the next
                // AddressListMembers block. On the first pass listEnd is 0, so the search starts
                // at the beginning.
                listStart = reqXML.getStartIndex("AddressListMembers", listEnd, 0);
                listEnd = reqXML.getEndIndex("AddressListMembers", listStart, 0);
                buff.append(reqXML.getValueOf("ListIndex", listStart, listEnd));
                // Char255 separates fields within a record, Char248 ends the list header, Char252
                // ends each member and Char246 ends each list. Example: a list with two members
                // becomes index 255 name 248 type 255 index 255 name 252 type 255 index 255 name
                // 252 246.
                buff.append(JTSConstant.Char255);
                buff.append(reqXML.getValueOf("ListName", listStart, listEnd));
                buff.append(JTSConstant.Char248);
                int noOfMembers = reqXML.getNoOfFields("Member", listStart, listEnd);
                // The first member is read from listStart. getNextValueOf then continues from that
                // position, which is why the loop below runs noOfMembers - 1 times. This read runs
                // only when the list has at least one Member.
                if (noOfMembers > 0) {
                    buff.append(reqXML.getFirstValueOf("ObjectType", listStart));
                    buff.append(JTSConstant.Char255);
                    buff.append(reqXML.getFirstValueOf("ObjectIndex", listStart));
                    buff.append(JTSConstant.Char255);
                    buff.append(reqXML.getFirstValueOf("ObjectName", listStart));
                    buff.append(JTSConstant.Char252);
                }
                for (int j = 0; j < noOfMembers - 1; j++) {
                    buff.append(reqXML.getNextValueOf("ObjectType"));
                    buff.append(JTSConstant.Char255);
                    buff.append(reqXML.getNextValueOf("ObjectIndex"));
                    buff.append(JTSConstant.Char255);
                    buff.append(reqXML.getNextValueOf("ObjectName"));
                    buff.append(JTSConstant.Char252);
                }
                buff.append(JTSConstant.Char246);
            }
            // The buffer is empty only when the request has no AddressListMembers. The procedure
            // then gets SQL NULL rather than an empty stream.
            if (buff.length() == 0) {
                stmt.setNull(3, Types.LONGVARCHAR);
            }
            else {
                // The length passed is the string's character count, which matches what the
                // StringReader supplies.
                stmt.setCharacterStream(3, new StringReader(buff.toString()), buff.toString().length());
            }
            stmt.registerOutParameter(4, Types.INTEGER);
            // The timeout depends on the cabinet named in the request.
            stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(reqXML.getValueOf("CabinetName")));
            stmt.execute();
            int status = stmt.getInt(4);
            // The request buffer is no longer needed, so buff is reused to build the response.
            buff = new StringBuffer(100);
            buff.append(resXML.createOutputFile("NGOAddMembersToLists"));
            buff.append(resXML.writeValueOf("Status", String.valueOf(status)));
            // Only a negative status adds an Error element. Its text comes from JTSDBError for
            // that status and session.
            if (status < 0) {
                buff.append(resXML.writeValueOf("Error", JTSDBError.getMessage(status, conn, userDBId)));
            }
            buff.append(resXML.closeOutputFile("NGOAddMembersToLists"));
        }
        catch (SQLException ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            // Codes: -1003 for SQL errors, -1012 for a non-numeric UserDBId, -1001 for a null
            // dereference, and -1000 for anything else.
            operationStatus = -1003;
            errorMessage = ex.getMessage();
        }
        catch (NumberFormatException ex) {
            operationStatus = -1012;
            errorMessage = null;
        }
        catch (NullPointerException ex) {
            operationStatus = -1001;
            errorMessage = null;
        }
        catch (Exception ex) {
            operationStatus = -1000;
            errorMessage = ex.toString();
        }
        catch (Error ex) {
            operationStatus = -1000;
            errorMessage = ex.toString();
        }
        finally {
            // Close failures are ignored so that they cannot replace the status gathered above.
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            }
            catch (Exception ex1) {
                ;
            }
            // A throw from finally replaces the return, so buff is read only when no exception was
            // caught.
            if (operationStatus != 0) {
                throw new JTSException(operationStatus, errorMessage);
            }
            return buff.toString();
        }
    }
}
