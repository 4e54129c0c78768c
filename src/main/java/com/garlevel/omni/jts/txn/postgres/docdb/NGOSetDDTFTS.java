/*
 * Sets the DDTFTS column of PDBLICENSE from the request and returns the stored value as XML. It
 * first calls PRTCheckUser with the session id and the server host name, then splits the returned
 * string on the Char255 delimiter into a status, a user index and a main group index. The user
 * must also be a member of group 2. Only while the status stays non-negative does it update the
 * table, commit and read the value back. The finally block appends Status and the closing element,
 * and throws a JTSException when a caught exception set rflag.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSetDDTFTS extends NGOServerInterface{

	 public String execute(Connection con,XMLParser parser,XMLGenerator xmlGen)
	  throws JTSException
	  {
	    StringBuffer outputXML = null;
	    PreparedStatement cstmt = null;
	    String errMsg = null;
	    ResultSet rs = null;
	    Statement stmt1 = null;
	    int rflag=0;
	    int dbStatus = 0;
	    int sessionId = 0;
	    try{
	      con.setAutoCommit(false);
	      cstmt = con.prepareStatement("Select PRTCheckUser(?,?)");

	      // UserDBId must be numeric; any other text raises NumberFormatException and the request
	      // fails with -1012.
	      sessionId = Integer.parseInt(parser.getValueOf("UserDBId"));
	      cstmt.setInt(1,sessionId);
	      cstmt.setString(2,DatabaseTransactionServer.hostName);

	      // Execute
	      cstmt.execute();
	      rs = cstmt.getResultSet();
	      String checkUserResult = null;
	      // The value is trimmed and upper-cased, and anything other than Y becomes N, so " y "
	      // stores Y while "yes" stores N.
	      String DdTfTs = parser.getValueOf("EnableDDTFTS").trim().toUpperCase();
	      if(!DdTfTs.equalsIgnoreCase("Y"))
	    	  DdTfTs = "N";
	      outputXML = new StringBuffer(100);
	      outputXML.append(xmlGen.createOutputFile("NGOSetDDTFTS"));
	      int mainGroupIndex=0;
	      int userIndex=0;
	      if(rs != null){
	        if(rs.next()){
	          checkUserResult = rs.getString(1);
	          if(!checkUserResult.equals(""))
	          {
	        	// The first token is the status and the rest come in pairs, so the loop keeps the
	        	// last user index and main group index; an odd leftover token makes nextToken
	        	// throw, and the request fails with -1000.
	        	StringTokenizer strtok =  new StringTokenizer(checkUserResult,JTSConstant.Char255);
	        	dbStatus = Integer.parseInt(strtok.nextToken().trim());
	            while(strtok.hasMoreTokens())
	            {
	            	userIndex = Integer.parseInt(strtok.nextToken().trim());
	            	mainGroupIndex = Integer.parseInt(strtok.nextToken().trim());
	            }
	          }
	        }
	      }
	      
	      stmt1 = con.createStatement();
	      if(dbStatus == 0)
	      {
	        	// Group 2 membership is required; with no matching row the status becomes -50012
	        	// and the update below is skipped.
	        	rs = stmt1.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + userIndex);
	        	if (!rs.next()) {
	        		dbStatus = -50012;
		        	DatabaseTransactionServer.errorlog.debug("dbstatus = " + dbStatus);
	        	}
		        if(rs != null)
		        	rs.close();
	      }
          if (stmt1 != null) 
        	  stmt1.close();
          
	      if(dbStatus < 0)
	      {
			        // The error text is looked up with the connection and session id, and nothing
			        // is written to the table.
			        outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(dbStatus,con,sessionId)));
	      }
	      else
	      {		
		        stmt1 = con.createStatement();
		        // The statement has no WHERE clause, so every PDBLICENSE row receives the flag.
		        String sql = "Update PDBLICENSE set DDTFTS = '" + DdTfTs + "'";		    	
		        stmt1.executeUpdate(sql);		        
		        // Auto-commit was switched off at the start, so the update only persists through
		        // this explicit commit.
		        con.commit();
		        String query=" SELECT DDTFTS FROM PDBLICENSE ";
		        rs=stmt1.executeQuery(query);
		        if (rs.next()){
		          DdTfTs = rs.getString(1);
		        }
			    // The output carries the value read back from the table; if the table has no row
			    // it falls back to the normalized request value.
			    outputXML.append(xmlGen.writeValueOf("EnableDDTFTS",DdTfTs) + "\n");
	      }
	      errMsg = null;
	      if (rs != null) 
	    	  rs.close();
	      if (stmt1 != null) 
	    	  stmt1.close();
	      if (cstmt != null) 
	    	  cstmt.close();
	      

	    }catch(SQLException sqle){
	      DatabaseTransactionServer.errorlog.debug("",sqle);
	      rflag = -1003;
	      if(sqle.getErrorCode() == 0)
	        errMsg = (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : "+sqle.getSQLState() + ")";
	      else
	        errMsg = sqle.getMessage();
	    }
	    catch(NumberFormatException nfe){
	      DatabaseTransactionServer.errorlog.debug("",nfe);
	      rflag = -1012;
	    }
	    catch(NullPointerException npe){
	      DatabaseTransactionServer.errorlog.debug("",npe);
	      rflag = -1001;
	    }
	    catch(Exception e){
	      DatabaseTransactionServer.errorlog.debug("",e);
	      rflag = -1000;
	      errMsg = e.toString();
	    }
	    catch(Error error){
	      DatabaseTransactionServer.errorlog.debug("",error);
	      rflag = -1000;
	      errMsg = error.toString();
	    }

	    finally
	    {
	      try{
    	    if (rs != null) 
    	    	rs.close();
    	    if (stmt1 != null) 
    	    	stmt1.close();
    	    if (cstmt != null) 
    	    	cstmt.close();
    
    	    // Status is written on the error paths too, and stays 0 if an exception came before
    	    // the PRTCheckUser result was parsed.
    	    outputXML.append(xmlGen.writeValueOf("Status", String.valueOf(dbStatus)) + "\n");
    	    outputXML.append(xmlGen.closeOutputFile("NGOSetDDTFTS"));
	      }catch(Exception e)
	      {		
	      }
	      // A nonzero rflag throws away the XML built so far and reports only the code and
	      // message.
	      if(rflag!= 0)
	        throw new JTSException(rflag,errMsg);
	      else
	        return outputXML.toString();

	    }
	  }
}
