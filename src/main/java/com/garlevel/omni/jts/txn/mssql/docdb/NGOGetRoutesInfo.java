/*
 * Calls the PRTGetRoutesInfo stored procedure for the route names given in the request and returns
 * XML that embeds each route's character data as the procedure stores it. All names are joined
 * into one parenthesised list string and passed as a single parameter. The status comes from the
 * first result set, the route text from the second and the counts from the third; the second and
 * third are read only when the status is non-negative. Exceptions become negative codes and are
 * rethrown as JTSException after the statement is closed.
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

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOGetRoutesInfo extends NGOServerInterface {
    public String execute( Connection c, XMLParser p, XMLGenerator g) throws JTSException {
	CallableStatement cs = null;
	int eCode = 0;
        String eMsg = null;
        StringBuffer s = null;
	
        try {
            int userDBId;
			// UserDBId is required: an empty or missing value makes parseInt throw
			// NumberFormatException, reported as -1012.
			userDBId = Integer.parseInt(p.getValueOf("UserDBId"));
			int noOfFields = 0;
            String routeNameList = new String();
            
            // The field count drives the iteration, so getFirstValueOf must come before the
            // getNextValueOf calls.
            noOfFields = p.getNoOfFields("RouteName");
            if (noOfFields > 0) {
                String routeName = p.getFirstValueOf("RouteName");
                // Each name gets an N prefix and a Char255 on both sides, and names are separated
                // by " , ". With C as Char255, names A and B give "( NCAC , NCBC)".
                routeNameList = "( N" + JTSConstant.Char255 + routeName;
                
                for (int j = 1; j < noOfFields; j++) {
                    routeName = p.getNextValueOf("RouteName");
                    routeNameList = routeNameList + JTSConstant.Char255
                    + " , N" + JTSConstant.Char255 + routeName ;
                }
                
                routeNameList= routeNameList + JTSConstant.Char255
                		+ ")";
            }
            
			cs = c.prepareCall("exec PRTGetRoutesInfo ?,?,?");
            cs.setInt(1,userDBId);
            cs.setString(2,DatabaseTransactionServer.hostName);
            // With no RouteName elements, the list stays empty and the parameter is sent as NULL.
            if (!routeNameList.equals(""))
            	cs.setString(3, routeNameList);
            else
            	cs.setNull(3, java.sql.Types.CHAR);
            
            cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(p.getValueOf("CabinetName")));
            cs.execute();
            s = new StringBuffer(500);
            s.append(g.createOutputFile("NGOGetRoutesInfo"));
	
            ResultSet rs = null;
            int status = 0; 
            
            rs = cs.getResultSet();
            if (rs != null) {
                while (rs.next()) status = rs.getInt(1);
            }
            if(status >= 0){
            	s.append(g.writeValueOf("Status", String.valueOf(status)));
            	if (cs.getMoreResults()) {
                    rs = cs.getResultSet();
                    String chunk="";
                    s.append("<Routes>\n");
                    while (rs.next()) {
                    	s.append("<RouteInfo>\n");
                    	// Column 1 is read as a character stream in 512-character chunks and
                    	// appended without escaping, so its content becomes markup inside
                    	// RouteInfo as stored.
                    	Reader r = rs.getCharacterStream(1);
                    	if(r!=null){
                    		char c1[];
	                        while (true) {
	                        	c1=new char[512];
								  int read = r.read(c1);
								  if (read == -1) break;
								  // Only the count returned by read is copied, so a short final
								  // chunk does not carry stale characters.
								  chunk = new String(c1, 0, read);
								  s.append(chunk);
							 }
	                         r.close();
                            }
                            s.append("</RouteInfo>\n");
                    }
                    s.append("</Routes>\n");
            	}
            }
            
            if(status >= 0){
            	if (cs.getMoreResults()) {
            		ResultSet rst = cs.getResultSet();
            		if (rst.next()) {
            			// The counts are read as short values, so the procedure's figures must fit
            			// that range.
            			s.append(g.writeValueOf("NoOfRecordsFetched",	String.valueOf(rst.getShort(1))));
            			s.append(g.writeValueOf("TotalNoOfRecords",String.valueOf(rst.getShort(2))));
            		}
            	}
            }else{
            	// A negative status skips the route and count sets and writes Status and Error
            	// instead.
            	s.append(g.writeValueOf("Status", String.valueOf(status)));
            	s.append(g.writeValueOf("Error", JTSDBError.getMessage(status,c,userDBId)));
            }
            s.append(g.closeOutputFile("NGOGetRoutesInfo"));
            // The statement is closed on success as well; the finally block's second close is
            // covered by its ignored-exception guard.
            cs.close();
            cs=null;
        }catch (SQLException sqle) {
		DatabaseTransactionServer.errorlog.debug("", sqle);
		eCode = -1003;
            int sqlErrCode = sqle.getErrorCode();
            if (sqlErrCode == 0) {
                String sqlState = sqle.getSQLState();
                JTSSQLError sqle1 = new JTSSQLError(sqlState);
                eMsg = sqle1.getMessage() + "(SQL State : "
                + sqle.getSQLState() + ")";
            } else {
                // With a vendor error code present, the driver's own message is reported;
                // otherwise the SQL state is mapped through JTSSQLError.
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
        	// Any recorded code is rethrown after cleanup, so the return below runs only on
        	// success.
        	if (eCode != 0) {
            		throw new JTSException(eCode,eMsg);
        	}
        }
       return s.toString();
    }
}
