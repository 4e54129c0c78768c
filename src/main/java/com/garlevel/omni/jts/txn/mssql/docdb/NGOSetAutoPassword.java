/*
 * Sets AutoPassword to Y or N in PDBUserConfig and replies with the stored value and a status.
 * execute first calls PRTCheckUser to get the user index and a status. If that status is 0, the
 * user must also belong to group 2 before the update runs and the value is read back. Status is
 * appended in the finally block, so it comes after either Error or AutoPassword.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOSetAutoPassword extends NGOServerInterface{
	public NGOSetAutoPassword(){
		
	}
	
	public String execute(Connection con,XMLParser parser,XMLGenerator gen) throws JTSException {
		StringBuffer outputXmlString=null;
        CallableStatement stmt=null;
        String errString=null;
        Object object=null;
        ResultSet res=null;
        Statement genstmt=null;
        int errCode=0,status=0;
		
        try{
        	// Out parameter 3 gives the user index, parameter 4 is read and discarded, and
        	// parameter 5 gives the status that decides the rest of the method.
        	stmt=con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
        	String autoPwd=null;
        	int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
        	stmt.setInt(1,userDBId);
        	stmt.setString(2,DatabaseTransactionServer.hostName);
        	stmt.registerOutParameter(3,java.sql.Types.INTEGER);
        	stmt.registerOutParameter(4,java.sql.Types.INTEGER);
        	stmt.registerOutParameter(5,java.sql.Types.INTEGER);
        	stmt.execute();
        	
	        int UserIndex=stmt.getInt(3);
	        stmt.getInt(4);
	        status=stmt.getInt(5);
	        
	        // After trimming, any value other than Y in any case becomes N, so " y " gives "Y" and
	        // "yes" gives "N". Only these two letters reach the update.
	        autoPwd=parser.getValueOf("AutoPassword").trim().toUpperCase();
	        if(!autoPwd.equalsIgnoreCase("Y")){
	        	autoPwd="N";
	        }
	        
        	outputXmlString=new StringBuffer(100);
        	outputXmlString.append(gen.createOutputFile("NGOSetAutoPassword"));
        	genstmt=con.createStatement();
 
        	// only members of group 2 may change the setting
        	if(status==0){
        		res=genstmt.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = "+ UserIndex);
        		if(!res.next()){
        			// -50012 is reported when the user index is not found in group 2. A non-zero
        			// status from PRTCheckUser skips this check: a positive one still reaches the
        			// update, and a negative one is reported as an error.
        			status=-50012;
        		}
        		if(res!=null){
    				res.close();
    			}
        	}
        	
        	
        	if(status<0){
        		outputXmlString.append(gen.writeValueOf("Error", JTSDBError.getMessage(status,con,userDBId)));
        	}else{
        		// The update has no WHERE clause, so it sets every row. The value is then read
        		// back from the first row returned, and it stays the requested letter if no row
        		// comes back.
        		genstmt.executeUpdate("Update PDBUserConfig set AutoPassword = '"+autoPwd+"'");
        		res=genstmt.executeQuery(" SELECT AutoPassword FROM PDBUserConfig ");
	        	if(res.next()){
	        		autoPwd=res.getString(1);
	        	}
        		outputXmlString.append(gen.writeValueOf("AutoPassword", String.valueOf(autoPwd)));
        	}

        	autoPwd=null;
        	errString=null;
        	// These closes are repeated in finally; closing a JDBC statement or result set that is
        	// already closed has no effect.
        	if ( res != null)
        		res.close();
        	if ( genstmt != null)
        		genstmt.close();
        	if ( stmt != null)
        		stmt.close();
        }  catch (SQLException sqle) {
            DatabaseTransactionServer.errorlog.debug("",sqle);
            errCode = -1003;
            if(sqle.getErrorCode()==0){
            	errString = new JTSSQLError(sqle.getSQLState()).getMessage()+"(SQL State : "+sqle.getSQLState()+")";
            }
            else{
                errString = sqle.getMessage();
            }
        } catch (NumberFormatException nfe) {
            // NumberFormatException, for example from a non-numeric UserDBId, maps to -1012.
            DatabaseTransactionServer.errorlog.debug("",nfe);
            errCode = -1012;
        } catch (NullPointerException npe) {
            DatabaseTransactionServer.errorlog.debug("",npe);
            errCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1000;
            errString = e.toString();
        } catch (Error e) {
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1000;
            errString = e.toString();
        } finally {
            try {
                if ( res != null)
                    res.close();
                if ( genstmt != null)
                    genstmt.close();
                if ( stmt != null)
                    stmt.close();
                // Status is written here, after the closes. Any exception in this block is
                // swallowed, so a pending JTSException is still thrown.
                outputXmlString.append(gen.writeValueOf("Status", String.valueOf(status)));
                outputXmlString.append(gen.closeOutputFile("NGOSetAutoPassword"));
            } catch (Exception mexc) {
            }
            if (errCode != 0)
                throw new JTSException(errCode, errString);
        }
        
        return outputXmlString.toString();

	}
	
	
}
