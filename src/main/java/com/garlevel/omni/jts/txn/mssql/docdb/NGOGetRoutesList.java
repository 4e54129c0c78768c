/*
 * Lists the route names available to a user by calling the PRTGetRoutesList stored procedure, and
 * returns them as RouteName elements inside Routes together with the fetched and total counts. The
 * first result set gives a status. Status -50188 is reported as an empty success with zero counts,
 * and other negative statuses produce an Error element. The second and third result sets are read
 * only for a non-negative status.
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

public class NGOGetRoutesList extends NGOServerInterface {
    public String execute( Connection c, XMLParser p, XMLGenerator g) throws JTSException {
        int eCode = 0;
        String eMsg = null;
        CallableStatement cs = null;
        StringBuffer s = null;
		
        try {
            int userDBId;
	    userDBId = Integer.parseInt(p.getValueOf("UserDBId"));
            // Only the user id and the server host name are bound; no filter or paging parameters
            // are passed.
            cs = c.prepareCall("exec PRTGetRoutesList ?,?");
            cs.setInt(1,userDBId);
    	    cs.setString(2,DatabaseTransactionServer.hostName);
            cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(p.getValueOf("CabinetName")));
            cs.execute();
            s = new StringBuffer(500);
            s.append(g.createOutputFile("NGOGetRoutesList"));
	
            ResultSet rs = null;
            int status = 0; 
            String routeName = new String();
			
            rs = cs.getResultSet();
            // The status is taken only if the first set has a row; otherwise it stays 0 and the
            // lists below are read.
            if(rs!=null && rs.next()){
                 status=rs.getInt(1);
                 if (status < 0){
                 	// -50188 is written as Status 0 with zero counts, but the local status stays
                 	// negative, so the blocks below are skipped and no Routes element appears.
                 	if (status == -50188){
                 		s.append(g.writeValueOf("Status","0"));
                 		s.append(g.writeValueOf("NoOfRecordsFetched","0"));
                 		s.append(g.writeValueOf("TotalNoOfRecords","0"));		
                    }else{
                         s.append(g.writeValueOf("Status",String.valueOf(status)));
			s.append(g.writeValueOf("Error", JTSDBError.getMessage(status,c,userDBId)));	
                    }
                }
            }
            if(status >= 0){
		s.append(g.writeValueOf("Status",String.valueOf(status)));
		if (cs.getMoreResults()) {
                    rs = cs.getResultSet();
                    s.append("<Routes>\n");
                     while (rs.next()) {
                          // Names are trimmed before writing; a NULL name would throw
                          // NullPointerException, reported as -1001.
                          routeName=rs.getString(1).trim();
                          s.append(g.writeValueOf("RouteName", routeName));
                          }
                    s.append("</Routes>\n");
		}
            }
            if(status >= 0){
		// The third result set holds fetched and total counts in columns 1 and 2, read as short
		// values.
		if (cs.getMoreResults()){
		    rs = cs.getResultSet();
                    if (rs.next()) {
		        short noOfRecords=rs.getShort(1);
                        short totalNoOfRecords=rs.getShort(2);
                        s.append(g.writeValueOf("NoOfRecordsFetched",String.valueOf(noOfRecords)));
			s.append(g.writeValueOf("TotalNoOfRecords",String.valueOf(totalNoOfRecords)));							
                    }
                  }
             }
             s.append(g.closeOutputFile("NGOGetRoutesList"));
             cs.close();
             cs=null;
         } catch (SQLException sqle) {
		DatabaseTransactionServer.errorlog.debug("", sqle);
		eCode = -1003;
            int sqlErrCode = sqle.getErrorCode();
            if (sqlErrCode == 0) {
                String sqlState = sqle.getSQLState();
                	// With no vendor error code, only SQL state 08S01 is mapped through
                	// JTSSQLError; any other state falls back to the driver's message.
                	if ("08S01".equalsIgnoreCase(sqlState))
                	{
                		JTSSQLError sqle1 = new JTSSQLError(sqlState);
                    	eMsg = sqle1.getMessage() + "(SQL State : "
						+ sqle.getSQLState() + ")";
                	}
                	else
                	{
                		eMsg = sqle.getMessage();
                	}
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
	 		eCode = -1000;
	 		eMsg = err.toString();
        }finally {
        	   try{
        		  if(cs!=null)cs.close();
        		  cs=null;
        	    }catch(Exception ignoreException){}
		           // The code is rethrown only after the statement is closed, so a failed call
		           // never returns the partly built buffer.
		           if (eCode != 0) {
		         	  throw new JTSException(eCode,eMsg);
         	       }
        		 
        }
          return s.toString();
     }
}
