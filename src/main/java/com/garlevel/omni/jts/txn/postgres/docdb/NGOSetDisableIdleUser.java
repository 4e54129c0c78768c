/*
 * Sets the DisableIdleUser flag and LoginPeriod in PDBUserConfig and returns the stored pair as
 * XML. Like the other setters it first runs PRTCheckUser and splits its Char255-delimited result
 * into a status and a user index. Two checks can then fail the request: enabling with a login
 * period of 0 gives -50074, and a user outside group 2 gives -50012. The update runs inside one
 * transaction that the finally block commits only when the status is non-negative and no exception
 * occurred, rolling back otherwise.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSetDisableIdleUser extends NGOServerInterface{

	 public String execute(
	      Connection con,
	      XMLParser parser,
	      XMLGenerator xmlGen)
	      throws JTSException
	      {
	        StringBuffer outputXML = null;
	        CallableStatement cstmt = null;
	        String errMsg = null;
	        ResultSet rs = null;
	        Statement stmt1 = null;
	        int rflag = 0;
	        int dbStatus = 0;
	        
	        int sessionId = 0;
	        StringTokenizer strToken;
	        String str = "";
	        String userIndexStr = null;
	        int userIndex = 0;

	        try{
	        	
	      	  	con.setAutoCommit(false);
		        cstmt = con.prepareCall("select PRTCheckUser(?,?)");
				sessionId = Integer.parseInt(parser.getValueOf("UserDBId"));		
				// Trimmed and upper-cased; any value other than Y becomes N.
				String DIDUser = parser.getValueOf("DisableIdleUser").trim().toUpperCase();		
				if(!DIDUser.equalsIgnoreCase("Y"))
					DIDUser = "N";
				// An empty LoginPeriod counts as 0 and non-numeric text fails with -1012;
				// disabling forces the period to 0, so N with 30 stores 0.
				String LoginP=parser.getValueOf("LoginPeriod");
				if(LoginP.equals(""))
					LoginP="0";
				int LP=Integer.parseInt(LoginP);
				if(DIDUser.equalsIgnoreCase("N"))
					LP=0;	
				cstmt.setInt(1,sessionId);
				cstmt.setString(2,DatabaseTransactionServer.hostName);
	
			    // Execute
			    cstmt.execute();
			    rs = cstmt.getResultSet();
	
			    outputXML = new StringBuffer(100);
			    outputXML.append(xmlGen.createOutputFile("NGOSetDisableIdleUser"));
	
			    if(rs != null && rs.next()){
			      str = rs.getString(1);
			      if(!str.equals(""))
			      {
			        strToken = new StringTokenizer(str,JTSConstant.Char255);
			        if(strToken.hasMoreTokens()){
			          // A negative status writes its Error here with the single-argument lookup
			          // and leaves userIndexStr null, which the later steps rely on.
			          dbStatus = Integer.parseInt(strToken.nextToken().trim());
			          if(dbStatus<0){
			            outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(dbStatus)));
			          }else{
			            // The second token is the user index; the third is read and discarded, and
			            // if it is missing nextToken throws and the request fails with -1000.
			            if(strToken.hasMoreTokens()){
			              userIndexStr = strToken.nextToken();
			              strToken.nextToken();
			            }
			          }
			        }
			      }
			    }
				// Enabling the idle user check requires a login period
				if(dbStatus == 0 && DIDUser.equalsIgnoreCase("Y") && LP==0)
					dbStatus = -50074;
	
	        	// This runs only when the status is not negative. If the result held no user token, it
	        	// throws and the request fails with -1001.
	        	if(dbStatus >= 0)
	        		userIndex = Integer.parseInt(userIndexStr.trim());
	
	        	stmt1 = con.createStatement();
        	 if(dbStatus == 0){
          		// Same group 2 membership check as the other setters; with no row the status
          		// becomes -50012.
          		String sql1 = "SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = "+userIndex+" AND GroupIndex = 2";
          		rs = stmt1.executeQuery(sql1);
          		if (!rs.next())
          		{
          	  		dbStatus = -50012;
          	  	}
          	  	else{
          	  		rs.close();
          	  	}
        	  }
			  if(dbStatus < 0){
			    // A failed session check wrote its Error above and left userIndexStr null.
			    if(userIndexStr != null)
			      outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(dbStatus,con,sessionId)));
			  }else{
		        // No WHERE clause, so every PDBUserConfig row is updated; for example Y with 30
		        // sets DisableIdleUser to 'Y' and LoginPeriod to 30.
		        String sql = "Update PDBUserConfig set DisableIdleUser = '"+DIDUser+"'"+","+ "LoginPeriod="+LP;
	
		        stmt1.executeUpdate(sql);		
		        String query=" SELECT DisableIdleUser,LoginPeriod FROM PDBUserConfig ";
		        // The response reports the values read back from the first row rather than the
		        // request values.
		        rs=stmt1.executeQuery(query);
		        if (rs.next()){	
		          DIDUser = rs.getString(1);
		          LP = rs.getInt(2);
		        }
	
		        outputXML.append(xmlGen.writeValueOf("DisableIdleUser",String.valueOf(DIDUser)));		        
		        outputXML.append(xmlGen.writeValueOf("LoginPeriod",String.valueOf(LP)));	  	
			  }
			  
			  errMsg = null;
			  if (rs != null) 
				  rs.close();
			  if (stmt1 != null) 
				  stmt1.close();
			  if (cstmt != null) 
				  cstmt.close();
        }
        catch(SQLException sqle){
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

        finally{
	      try{
	        if (rs != null) 
	        	rs.close();
	        if (stmt1 != null) 
	        	stmt1.close();
	        if (cstmt != null) 
	        	cstmt.close();
	        
	        // A non-negative dbStatus with no error commits; anything else rolls back.
	        if(dbStatus >= 0 && rflag == 0){
	          // Committing here rather than inside the try means any exception thrown after the
	          // update is undone by the rollback branch.
	          con.commit();
			  outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(dbStatus)));
			  outputXML.append(xmlGen.closeOutputFile("NGOSetDisableIdleUser"));
	        }else{
	          con.rollback();
			  // On the rollback path no Status element is written, only the closing element.
			  outputXML.append(xmlGen.closeOutputFile("NGOSetDisableIdleUser"));
	        }	        
	      }
	      catch(Exception e){
	        DatabaseTransactionServer.errorlog.debug("",e);
	        // A failure while closing or committing becomes the reported error only if nothing had
	        // failed before.
	        if(rflag == 0 && dbStatus >= 0){
	          rflag = -1000;
	          errMsg = e.toString();
	        }
	      }

	      // A nonzero rflag discards the XML and throws; a negative dbStatus alone still returns
	      // the XML with its Error element.
	      if(rflag!= 0)
	        throw new JTSException(rflag,errMsg);
	      else
	        return outputXML.toString();

	    }
	  }
}
