/*
 * Reads role-rights query parameters from the request XML, calls the PRTGetRoleRights stored
 * procedure and turns its result sets into an XML response string. Empty request values fall back
 * to defaults, and values that mean "no filter" are sent to the procedure as SQL NULL. The first
 * result set carries a status; only when it is non-negative are a second set (fetched and total
 * counts) and a third set (one RoleACL element per row) read. Any exception is turned into a
 * negative code and rethrown as JTSException from the finally block, after the statement is
 * closed.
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

public class NGOGetRoleRights extends NGOServerInterface {
    public String execute( Connection c, XMLParser p, XMLGenerator g) throws JTSException {
        StringBuffer s = null;
        CallableStatement cs = null;
        int eCode = 0;
        String eMsg = null;
        ResultSet rs = null;
        int status = 0;
        try {
	    int userDBId;
            String userDBIdS = p.getValueOf("UserDBId");
            // An empty UserDBId becomes 0, while a non-numeric value throws NumberFormatException,
            // which is caught below and reported as -1012.
            userDBId = (userDBIdS.equals("")) ? 0 : Integer.parseInt(userDBIdS);
            short roleIndex;
            String roleIndexS = p.getValueOf("RoleIndex");
            roleIndex = (roleIndexS.equals("")) ? 0 : Short.parseShort(roleIndexS);
            String objectType = p.getValueOf("ObjectType");
            // Trimming and upper-casing means any casing of the object type reaches the procedure
            // in one form; a null value here would throw NullPointerException, reported as -1001.
            objectType = objectType.trim().toUpperCase();
            
            short prevIndex;
            String prevIndexS = p.getValueOf("PrevIndex");
            // An empty PrevIndex becomes 0, and 0 is still bound as a value below because that
            // check is ">= 0", not "> 0".
            prevIndex = (prevIndexS.equals("")) ? 0 : Short.parseShort(prevIndexS);
            
            String prevName;
            prevName = p.getValueOf("PreviousName");
                    
            short orderBy;
            String orderByS = p.getValueOf("OrderBy");
            // OrderBy defaults to 1 and SortOrder to 'A'; only the first character of SortOrder is
            // kept, so "Descending" is sent as "D".
            orderBy = (orderByS.equals("")) ? 1 : Short.parseShort(orderByS);
            
            char sortOrder;
            String sortOrderS = p.getValueOf("SortOrder");
            sortOrder = (sortOrderS.equals("")) ? 'A' : sortOrderS.charAt(0) ;

            short batchSize;
            String batchSizeS = p.getValueOf("NoOfRecordsToFetch");
            batchSize = (batchSizeS.equals("")) ? 0 : Short.parseShort(batchSizeS);
            // Requests above the server batch size, and negative requests, are replaced by it:
            // with a limit of 100, both 500 and -5 become 100, while 0 stays 0 and is bound as
            // NULL below. Values beyond the short range fail in parseShort with -1012.
            if(batchSize > ServerProperty.getReference().getBatchSize() || batchSize < 0)
                batchSize = ServerProperty.getReference().getBatchSize() ;
                      
            // The nine positional parameters are, in order: user id, host name, role index, object
            // type, previous index, previous name, order-by, sort order and batch size.
            cs = c.prepareCall("exec PRTGetRoleRights ?,?,?,?,?,?,?,?,?");
            
	    cs.setInt(1,userDBId);
            cs.setString(2,DatabaseTransactionServer.hostName);
            // A role index of zero or less is sent as NULL.
            if(roleIndex > 0)
                cs.setShort(3,roleIndex);
            else
                cs.setNull(3,Types.SMALLINT);
            
            if(!objectType.equals(""))
                cs.setString(4,objectType);
            else
                cs.setNull(4,Types.VARCHAR);
            // Only an explicitly negative PrevIndex is sent as NULL.
            if(prevIndex >= 0)
                cs.setShort(5,prevIndex);
            else
                cs.setNull(5,Types.SMALLINT);
            if(!prevName.equals(""))
                cs.setString(6,prevName);
            else
                cs.setNull(6,Types.VARCHAR);
            cs.setShort(7,orderBy);
            cs.setString(8,String.valueOf(sortOrder));
            if(batchSize > 0)
                cs.setShort(9,batchSize);
            else
                cs.setNull(9,Types.SMALLINT);
            cs.setFetchSize(50);
            // Set the query time out for this SP.
            cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(p.getValueOf("CabinetName")));
            cs.execute();
            rs = null;
            s = new StringBuffer(500);
            s.append(g.createOutputFile("NGOGetRoleRights"));

            // The first result set holds the status in column 1 of its first row; if it has no
            // rows, status stays 0 and is treated as success.
            rs = cs.getResultSet();
            if (rs != null) {
                if (rs.next()) {
                    status = rs.getInt(1);
                }
                rs.close();
                rs = null;
            }
            s.append(g.writeValueOf("Status", String.valueOf(status)));

            // On a negative status, JTSDBError supplies the error text for that status and user,
            // and the remaining result sets are not read.
            if (status < 0) {
                s.append(g.writeValueOf("Error", JTSDBError.getMessage(status,c,userDBId)));
            } else{
                // getMoreResults moves to the next result set and, by JDBC default, closes the
                // current one; the count set must be consumed before the ACL set.
                if (cs.getMoreResults()) {
                    rs = cs.getResultSet();
                    if (rs != null) {
                        if (rs.next()) {
                            s.append(g.writeValueOf("NoOfRecordsFetched",String.valueOf(rs.getInt(1))));
                            s.append(g.writeValueOf("TotalNoOfRecords",String.valueOf(rs.getInt(2))));
                        }
                        rs.close();
                        rs = null;
                    }

                 }
                 if (cs.getMoreResults()) {
                        rs = cs.getResultSet();
                        if (rs != null) {
                            s.append("\n<RoleACLS>\n");
                            while (rs.next()) {
                                s.append("<RoleACL>");
                                
                                String roleIdx = rs.getString(1);
                                // wasNull must be checked right after getString on the same
                                // column, so a SQL NULL is written as null instead of being
                                // trimmed.
                                s.append(g.writeValueOf("RoleIndex", (rs.wasNull()) ? null 
                                        : roleIdx.trim()));
                                
                                String name = rs.getString(2);
       				s.append(g.writeValueOf("ObjectName", (rs.wasNull()) ? null 
                                        : name.trim()));
                                
                                 String objType = rs.getString(3);
				s.append(g.writeValueOf("ObjectType", (rs.wasNull()) ? null : objType.trim()));
                                
                                String objIndex = rs.getString(4);
				s.append(g.writeValueOf("ObjectIndex", (rs.wasNull()) ? null : objIndex.trim()));
                                
                                String rights = rs.getString(5);
				s.append(g.writeValueOf("Rights", (rs.wasNull()) ? null : rights.trim()));
								
                                s.append("</RoleACL>\n");
                           }
                           s.append("</RoleACLS>\n");
                           rs.close();
                           rs = null;
                        }
                 }
           }            
                 if(rs!=null){
                      rs.close();
                      rs=null;
                 }
              // The closing element is appended only on the success path, after any Error, counts
              // and RoleACLS content.
              s.append(g.closeOutputFile("NGOGetRoleRights"));
              g=null;
        } catch (SQLException sqle) {
	    DatabaseTransactionServer.errorlog.debug("", sqle);
            // SQL failures become -1003; when the driver gives no vendor error code (0), the
            // message comes from JTSSQLError for the SQL state, with the state appended.
            eCode = -1003;
            int sqlErrCode = sqle.getErrorCode();
            if (sqlErrCode == 0) {
                String sqlState = sqle.getSQLState();
                JTSSQLError sqle1 = new JTSSQLError(sqlState);
                eMsg = sqle1.getMessage() + "(SQL State : "
                        + sqle.getSQLState() + ")";
            } else {
                eMsg = sqle.getMessage();
            }


        } catch (NumberFormatException numberFormatException) {
	    DatabaseTransactionServer.errorlog.debug("", numberFormatException);
            eCode = -1012;
        } catch (NullPointerException ne) {
	    DatabaseTransactionServer.errorlog.debug("", ne);
            eCode = -1001;
        }catch (Exception e) {
	    DatabaseTransactionServer.errorlog.debug("", e);
            eCode = -1000;
            eMsg = e.toString();
        } catch (Error err) {
	    DatabaseTransactionServer.errorlog.debug("", err);
            eCode = -1000;
            eMsg = err.toString();
        } finally{
        	try{
        		if(cs != null)cs.close();
        		cs = null;
        	}catch(Exception ignoreException){}
        	
        	// After the statement is closed, a non-zero code is rethrown, so callers never receive
        	// a partial XML string.
        	if (eCode != 0) {
                throw new JTSException(eCode,eMsg);
            } 	
        }
        
        // Reached only when no exception occurred, so s is always set here.
        return s.toString();
    }
}
