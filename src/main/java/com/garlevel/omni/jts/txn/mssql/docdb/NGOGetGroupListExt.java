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

public class NGOGetGroupListExt extends com.garlevel.omni.jts.txn.NGOServerInterface {
    public NGOGetGroupListExt() {}
  
    public String execute(Connection jtsCon, XMLParser inputXMLparser, XMLGenerator xmlGenerator) throws JTSException {
        int serverRetCode = 0;
        String errorMessage = null;
        String outputXMLString = null;
        StringBuffer outputXMLbuffer = null;
        CallableStatement stmt = null;
        int status = 0;
      
        String userDBId = null;
        String userIndex = null;
        String orderBy = null;
        String sortOrder = null;
        String previousIndex = null;
        String lastSortField = null;
        String fetchSize = null;
        String mainGroupIndex = null;
        String groupType = null;
      
        int iUserDBId = 0;
        int iUserIndex = 0;
        short sOrderBy = 0;
        char cSortOrder = 0;
        int iPreviousIndex = 0;
        String sLastSortField = "";
        short sFetchSize = 0;
        short sNoOfRecordsToFetch = 0;
        short sMainGroupIndex = 0;
        char cGroupType = 0;
      
        try {
            userDBId = inputXMLparser.getValueOf("UserDBId");
            userIndex = inputXMLparser.getValueOf("UserIndex");
            orderBy = inputXMLparser.getValueOf("OrderBy");
            sortOrder = inputXMLparser.getValueOf("SortOrder");
            previousIndex = inputXMLparser.getValueOf("PreviousIndex");
            lastSortField = inputXMLparser.getValueOf("LastSortField");
            fetchSize = inputXMLparser.getValueOf("NoOfRecordsToFetch");
            mainGroupIndex = inputXMLparser.getValueOf("MainGroupIndex");
            groupType = inputXMLparser.getValueOf("GroupType");
          //Variable Initialize
            iUserDBId = Integer.parseInt(userDBId);
            iUserIndex = userIndex.equals("") ? 0 : Integer.parseInt(userIndex);
            sOrderBy = Short.parseShort(orderBy);
            cSortOrder = sortOrder.equals("") ? 'A' : sortOrder.charAt(0);
            iPreviousIndex = Integer.parseInt(previousIndex);
            sLastSortField = lastSortField;
            sNoOfRecordsToFetch = Short.parseShort(fetchSize);
            sFetchSize = (short) (sNoOfRecordsToFetch < com.garlevel.omni.jts.srvr.DatabaseTransactionServer.batchSize ? (int) 
                sNoOfRecordsToFetch : com.garlevel.omni.jts.srvr.DatabaseTransactionServer.batchSize);
            sMainGroupIndex = mainGroupIndex.equals("") ? 0 : Short.parseShort(mainGroupIndex);
            cGroupType = groupType.equals("") ? '\u0000' : groupType.charAt(0);
            // SP to get Group List
            stmt = jtsCon.prepareCall("exec PRTGetGroupList2 ?,?,?,?,?,?,?,?,?,?");
            stmt.setInt(1, iUserDBId);
            stmt.setString(2, com.garlevel.omni.jts.srvr.DatabaseTransactionServer.hostName);
          
            if (iUserIndex > 0)
                stmt.setInt(3, iUserIndex);
            else
                stmt.setNull(3, Types.INTEGER);
          
  	  
            stmt.setShort(4, sOrderBy);
            stmt.setString(5, String.valueOf(cSortOrder));
          
            if (iPreviousIndex >= 0)
                stmt.setInt(6, iPreviousIndex);
            else
                stmt.setNull(6, Types.INTEGER);
          
            stmt.setString(7, sLastSortField);
          
            if (sFetchSize > 0)
                stmt.setShort(8, sFetchSize);
            else
                stmt.setNull(8, Types.SMALLINT);
          
            stmt.setShort(9, sMainGroupIndex);
          
            if (cGroupType != 0)
                stmt.setString(10, String.valueOf(cGroupType));
            else
                stmt.setNull(10, Types.CHAR);
          
            stmt.setFetchSize(50);
            stmt.setQueryTimeout(
          				 com.garlevel.omni.jts.srvr.ServerProperty.getReference().getQueryTimeout(inputXMLparser.getValueOf("CabinetName")));
            stmt.execute();
            ResultSet rs = null;
          
            rs = stmt.getResultSet();
            if (rs != null)
                while (rs.next()) {
                    status = rs.getInt(1);
                    // status -50112 is reported as success
                    if (status == -50112) {
                        status = 0;
                    }
                }
            outputXMLbuffer = new StringBuffer(500);
            outputXMLbuffer.append(xmlGenerator.createOutputFile("NGOGetGroupListExt"));
            outputXMLbuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
            if (status >= 0 && stmt.getMoreResults()) { // returnvalues
                rs = stmt.getResultSet();
                outputXMLbuffer.append("<Groups>\n");
                while (rs.next()) {
                    outputXMLbuffer.append("<Group>\n");
                
                    int iGroupIndex = rs.getInt(1);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("GroupIndex", String.valueOf(iGroupIndex)));	                
                
                    short iMainGroupIndex = rs.getShort(2);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("MainGroupIndex", String.valueOf(iMainGroupIndex)));
                
                    String sGroupName = rs.getString(3);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("GroupName", rs.wasNull() ? null : sGroupName.trim()));
                        
                    String sCreationDateTime = rs.getString(4);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("CreationDateTime", rs.wasNull() ? null : sCreationDateTime.trim()));
                		
                    String sExpiryDateTime = rs.getString(5);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("ExpiryDateTime", rs.wasNull() ? null : sExpiryDateTime.trim()));
                		
                    String sPrivileges = rs.getString(6);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("Privileges", rs.wasNull() ? null : sPrivileges.trim()));
                		
                    int iOwnerIndex = rs.getInt(7);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("OwnerIndex", String.valueOf(iOwnerIndex)));
                		
                    String sGroupType = rs.getString(8);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("GroupType", rs.wasNull() || sGroupType.length() == 0 ? null : String.valueOf(sGroupType.charAt(0))));
                		
                    String sComment = rs.getString(9);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("Comment", rs.wasNull() ? null: sComment.trim()));
                		
                    String sOwnerName = rs.getString(10);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("OwnerName", rs.wasNull() ? null : sOwnerName.trim()));
                		
                    String sParentGroupIndex = rs.getString(11);
                    outputXMLbuffer.append(xmlGenerator.writeValueOf("ParentGroupIndex", rs.wasNull() ? null : sParentGroupIndex.trim()));
	                
                    outputXMLbuffer.append("</Group>\n");
                }
                outputXMLbuffer.append("</Groups>\n");
            }
            
            if (status >= 0) {
                if (stmt.getMoreResults()) {
                    rs = stmt.getResultSet();
                    while (rs.next()) {
                        short iNoOfRecordsFetched = rs.getShort(1);
                        int iTotalNoOfRecords = rs.getInt(2);
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(iNoOfRecordsFetched)));
                        outputXMLbuffer.append(xmlGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(iTotalNoOfRecords)));
                    }
                }
            } else {
                outputXMLbuffer.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status, jtsCon, iUserDBId)));
            }
            outputXMLbuffer.append(xmlGenerator.closeOutputFile("NGOGetGroupListExt"));
            outputXMLString = outputXMLbuffer.toString();
            stmt.close();
            stmt = null;
        } catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            serverRetCode = -1003;
            if (e.getErrorCode() == 0) {
                if (e.getSQLState().equalsIgnoreCase("08S01")) {
                    JTSSQLError error = new JTSSQLError(e.getSQLState());
                    errorMessage = error.getMessage() + '(' + "SQL State : "
                                   + e.getSQLState() + ')';
                }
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
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
        if (serverRetCode != 0)
            throw new JTSException(serverRetCode, errorMessage);
        else
            return outputXMLString;
    }
  
  
}
