/*
 * Reads an object index and type, paging values, sort settings and a record count from the request
 * XML, runs the PRTGetGroupRoles stored procedure and renders its result sets into an XML
 * response. The result sets are consumed strictly in order: first a status row, then a row with
 * the fetched and total record counts, then a list. That list holds roles when the object type is
 * "G" and groups for any other type. A negative status skips the later sets and writes an Error
 * element instead. Failures map to server return codes that the finally block throws as a
 * JTSException after closing the statement.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOGetGroupRoles extends com.garlevel.omni.jts.txn.NGOServerInterface {
    public NGOGetGroupRoles() {}
  
    public String execute(Connection jtsCon, XMLParser inputXMLparser, XMLGenerator xmlGenerator) throws JTSException {
        int serverRetCode = 0;
        String errorMessage = null;
        String outputXMLString = null;
        StringBuffer outputXMLbuffer = null;
        CallableStatement stmt = null;
        int status = 0;
      
        String userDBId = null;
        String objectIndex = null;
        String objectType = null;
        String previousIndex = null;
        String previousName = null;
        String orderBy = null;
        String sortOrder = null;
        String numberOfRecordsToFetch = null;
      
        int iUserDBId = 0;
        int iObjectIndex = 0;
        String sObjectType = null;
        int iPreviousIndex = 0;
        String sPreviousName = null;
        // These defaults are overwritten below, since OrderBy and SortOrder get the same fallbacks
        // when their request values are empty.
        short sOrderBy = 1;
        char cSortOrder = 'A';
        short sNumberOfRecordsToFetch = 0;
      
        try {
            userDBId = inputXMLparser.getValueOf("UserDBId");
            objectIndex = inputXMLparser.getValueOf("ObjectIndex");
            objectType = inputXMLparser.getValueOf("ObjectType");
            previousIndex = inputXMLparser.getValueOf("PrevIndex");
            previousName = inputXMLparser.getValueOf("PreviousName");
            orderBy = inputXMLparser.getValueOf("OrderBy");
            sortOrder = inputXMLparser.getValueOf("SortOrder");
            numberOfRecordsToFetch = inputXMLparser.getValueOf("NoOfRecordsToFetch");
          //Variable Initialize
            iUserDBId = userDBId.equals("") ? 0 : Integer.parseInt(userDBId);
          
            // An empty ObjectIndex becomes 0, which the procedure later receives as SQL NULL
            // rather than 0.
            iObjectIndex = objectIndex.equals("") ? 0 : Integer.parseInt(objectIndex);
            // The type is trimmed and upper-cased, so a request value of " g " selects the role
            // branch later on.
            sObjectType = objectType.trim().toUpperCase();
            // An empty PrevIndex becomes 0, and 0 is still sent as a real value, because only a
            // negative index becomes NULL.
            iPreviousIndex = previousIndex.equals("") ? 0 : Integer.parseInt(previousIndex);
            sPreviousName = previousName;
            sOrderBy = orderBy.equals("") ? (short) 1 : Short.parseShort(orderBy);
            cSortOrder = sortOrder.equals("") ? 'A' : sortOrder.charAt(0);
            sNumberOfRecordsToFetch = numberOfRecordsToFetch.equals("") ? (short) 0 : 
        		Short.parseShort(numberOfRecordsToFetch);
            // Clamps the requested count to the configured batch size. With a batch size of 100, a
            // request for 250 or for -5 both become 100, while 0 is left as is and sent as NULL.
            if (sNumberOfRecordsToFetch > ServerProperty.getReference().getBatchSize() || sNumberOfRecordsToFetch < 0)
                
        	    sNumberOfRecordsToFetch = ServerProperty.getReference().getBatchSize();
            // SP to get Group Roles
            stmt = jtsCon.prepareCall("exec PRTGetGroupRoles ?,?,?,?,?,?,?,?,? ");
            // An empty UserDBId is sent as 0, not as NULL.
            stmt.setInt(1, iUserDBId);
            stmt.setString(2, com.garlevel.omni.jts.srvr.DatabaseTransactionServer.hostName);
          
            if (iObjectIndex > 0)
                stmt.setInt(3, iObjectIndex);
            else
                stmt.setNull(3, Types.INTEGER);
          
            // An empty type (after trimming) is sent as a VARCHAR NULL.
            if (!sObjectType.equals(""))
                stmt.setString(4, sObjectType);
            else
                stmt.setNull(4, Types.VARCHAR);
          
            if (iPreviousIndex >= 0)
                stmt.setInt(5, iPreviousIndex);
            else
                stmt.setNull(5, Types.INTEGER);
          
            // An empty previous name is sent as NULL, while any other text is passed through
            // untrimmed.
            if (!sPreviousName.equals(""))
                stmt.setString(6, sPreviousName);
            else
                stmt.setNull(6, Types.VARCHAR);
          
            stmt.setShort(7, sOrderBy);
            // Only the first character of SortOrder reaches the procedure, so "DESC" is sent as
            // "D".
            stmt.setString(8, String.valueOf(cSortOrder));
          
            if (sNumberOfRecordsToFetch > 0)
                stmt.setShort(9, sNumberOfRecordsToFetch);
            else
                stmt.setNull(9, Types.SMALLINT);
          
            // Asks the driver to fetch rows 50 at a time while reading the result sets.
            stmt.setFetchSize(50);
            stmt.setQueryTimeout(
          				 com.garlevel.omni.jts.srvr.ServerProperty.getReference().getQueryTimeout(inputXMLparser.getValueOf("CabinetName")));
            stmt.execute();
            outputXMLbuffer = new StringBuffer(500);
            outputXMLbuffer.append(xmlGenerator.createOutputFile("NGOGetGroupRoles"));
            ResultSet rs = null;
            rs = stmt.getResultSet();
            // Only the first row of the status set is read, and status stays 0 when the set is
            // missing or empty.
            if (rs != null && rs.next())
                status = rs.getInt(1);
            outputXMLbuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
            if (status < 0) {
                // The error text is looked up from the status code with the same connection and
                // user id.
                outputXMLbuffer.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status, jtsCon, iUserDBId)));
            } else {
                // Reads the second result set's first row as the fetched and total counts; these
                // are written before any list element.
                if (stmt.getMoreResults()) {
                    rs = stmt.getResultSet();
                    if (rs != null && rs.next()) {
                        int iNoOfRecordsFetched = rs.getInt(1);
                        int iTotalNoOfRecords = rs.getInt(2);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(iNoOfRecordsFetched)));
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(iTotalNoOfRecords)));
                    }
                }
                // The third result set is read only after the counts set, and its row layout
                // depends on the object type.
                if (stmt.getMoreResults()) {
                    rs = stmt.getResultSet();
                    if (rs != null) {
                        // Type "G" yields role rows of id, name and group-role id; every other
                        // type, including an empty one, yields group rows of the same three-column
                        // shape.
                        if (sObjectType.equalsIgnoreCase("G")) {
                            outputXMLbuffer.append("\n<RoleInfo>\n");
                            while (rs.next()) {
                                outputXMLbuffer.append("<Role>");
                                String sRoleId = rs.getString(1);
                                outputXMLbuffer.append(xmlGenerator.writeValueOf("RoleId", rs.wasNull() ? null : sRoleId.trim()));
                                String sRoleName = rs.getString(2);
                                outputXMLbuffer.append(xmlGenerator.writeValueOf("RoleName", rs.wasNull() ? null : sRoleName.trim()));
                                String sGroupRoleId = rs.getString(3);
                                outputXMLbuffer.append(xmlGenerator.writeValueOf("GroupRoleId", rs.wasNull() ? null : sGroupRoleId.trim()));
                                outputXMLbuffer.append("</Role>\n");
                            }
                            outputXMLbuffer.append("</RoleInfo>\n");
                        } else {
                            outputXMLbuffer.append("\n<GroupInfo>\n");
                            while (rs.next()) {
                                outputXMLbuffer.append("<Group>");
                                String sGroupId = rs.getString(1);
                                outputXMLbuffer.append(xmlGenerator.writeValueOf("GroupId", rs.wasNull() ? null : sGroupId.trim()));
                                String sGroupName = rs.getString(2);
                                outputXMLbuffer.append(xmlGenerator.writeValueOf("GroupName", rs.wasNull() ? null : sGroupName.trim()));
                                String sGroupRoleId = rs.getString(3);
                                outputXMLbuffer.append(xmlGenerator.writeValueOf("GroupRoleId", rs.wasNull() ? null : sGroupRoleId.trim()));
                                outputXMLbuffer.append("</Group>\n");
                            }
                            outputXMLbuffer.append("</GroupInfo>\n");
                        }
                        // Closing here and clearing rs keeps the check below from closing the same
                        // result set twice.
                        rs.close();
                        rs = null;
                    }
                }
            }
            // Closes a result set left open on paths that skip the close above, such as a negative
            // status or a missing third result set.
            if (rs != null) {
                rs.close();
                rs = null;
            }
            outputXMLbuffer.append(xmlGenerator.closeOutputFile("NGOGetGroupRoles"));
            outputXMLString = outputXMLbuffer.toString();
        } catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            serverRetCode = -1003;
            // With no vendor error code, the message comes from JTSSQLError for the SQL state,
            // with the state appended in parentheses.
            if (e.getErrorCode() == 0) {
                JTSSQLError error = new JTSSQLError(e.getSQLState());
                errorMessage = error.getMessage() + '(' + "SQL State : " + e.getSQLState() + ')';
            } else
                errorMessage = e.getMessage();
        } catch (NumberFormatException numberFormatEx) {
            DatabaseTransactionServer.errorlog.debug("", numberFormatEx);
            // A number format failure leaves errorMessage null, so the exception carries only the
            // code -1012.
            serverRetCode = -1012;
        } catch (NullPointerException nullException) {
            DatabaseTransactionServer.errorlog.debug("", nullException);
            serverRetCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            serverRetCode = -1000;
            errorMessage = e.toString();
        } catch (Error e) {
            // Errors are logged here as well before being mapped to the generic -1000 code.
            DatabaseTransactionServer.errorlog.debug("", e);
            serverRetCode = -1000;
            errorMessage = e.toString();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
                // nothing to do;
            }
            // Since all Exceptions and Errors are caught, this block is the only exit: it throws
            // when any handler set a code and otherwise returns the XML.
            if (serverRetCode != 0)
                throw new JTSException(serverRetCode, errorMessage);
            else
                return outputXMLString;
        }
    }
  
  
}
