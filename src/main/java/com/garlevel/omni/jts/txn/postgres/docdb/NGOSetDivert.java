/*
 * Passes divert settings from the request to the PRTSetDivert stored function and reports the
 * integer status it returns. Empty index fields and empty trimmed text fields are bound as SQL
 * NULL, so the function receives nulls rather than empty strings or parse errors. A nonzero status
 * adds an Error element. A negative status rolls back and anything else commits. Exceptions are
 * mapped to rflag codes, rolled back in the finally block and rethrown as a JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOSetDivert extends NGOServerInterface{

	 public String execute(
	      Connection con,
	      XMLParser parser,
	      XMLGenerator xmlGen)
	      throws JTSException
	      {
	    int rflag = 0;
	    String errMsg = null;
	    StringBuffer outputXML = null;
	    ResultSet rs = null;
	    PreparedStatement cstmt = null;
	    try{

	      con.setAutoCommit(false);
	      cstmt = con.prepareStatement("select PRTSetDivert(?,?,?,?,?,?,?,?,?,?,?,?)");

	      
	      // Parameters 1 and 2 carry the session id and the host name; a non-numeric UserDBId
	      // fails with -1012.
	      cstmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
	      cstmt.setString(2,DatabaseTransactionServer.hostName);

	      // Each of the three index fields becomes SQL NULL when empty and must otherwise parse as
	      // an int.
	      String tmp = parser.getValueOf("UserIndex");
	      if(!tmp.equals(""))
	        cstmt.setInt(3,Integer.parseInt(tmp));
	      else
	    	cstmt.setNull(3,java.sql.Types.INTEGER);

	      tmp = parser.getValueOf("DataDefIndex");
	      if(!tmp.equals(""))
	        cstmt.setInt(4,Integer.parseInt(tmp));
	      else
	    	cstmt.setNull(4,java.sql.Types.INTEGER);

	      tmp = parser.getValueOf("DivertedUserIndex");
	      if(!tmp.equals(""))
	        cstmt.setInt(5,Integer.parseInt(tmp));
	      else
	    	cstmt.setNull(5,java.sql.Types.INTEGER);
	      
	      // DurationFlag is bound as given, without trimming and without a NULL substitute.
	      cstmt.setString(6,parser.getValueOf("DurationFlag"));
	      // Because the value is trimmed first, a whitespace-only field is also sent as NULL.
	      tmp = parser.getValueOf("FromDate").trim();
	      if(!tmp.equals(""))
	        cstmt.setString(7,tmp);
	      else
	    	cstmt.setNull(7,java.sql.Types.CHAR);

	      tmp = parser.getValueOf("ToDate").trim();
	      if(!tmp.equals(""))
	        cstmt.setString(8,tmp);
	      else
	    	cstmt.setNull(8,java.sql.Types.CHAR);
	      tmp = parser.getValueOf("IncludeCurrent").trim();
	      if(!tmp.equals(""))
	        cstmt.setString(9,tmp);
	      else
	    	cstmt.setNull(9,java.sql.Types.CHAR);
	      tmp = parser.getValueOf("LeaveCopy").trim();
	      if(!tmp.equals(""))
	        cstmt.setString(10,tmp);
	      else
	    	cstmt.setNull(10,java.sql.Types.CHAR);
	      tmp = parser.getValueOf("Confidential").trim();
	      if(!tmp.equals(""))
	        cstmt.setString(11,tmp);
	      else
	    	cstmt.setNull(11,java.sql.Types.CHAR);
	      tmp = parser.getValueOf("InformByEmail").trim();
	      if(!tmp.equals(""))
	        cstmt.setString(12,tmp);
	      else
	    	cstmt.setNull(12,java.sql.Types.CHAR);

	      //Execute
	      cstmt.execute();

	      outputXML = new StringBuffer(100);
	      outputXML.append(xmlGen.createOutputFile("NGOSetDivert"));
		  // If the function returns no row, the status stays -1, no Status element is written, and
		  // the transaction is rolled back.
		  int dbStatus = -1;
		  rs = cstmt.getResultSet();
	      if(rs != null){
     		if (rs.next()) {
     			dbStatus = rs.getInt(1);
     			outputXML.append(xmlGen.writeValueOf("Status", String.valueOf(dbStatus)));
	          	// A positive status such as 5 still writes an Error element but is committed,
	          	// since only values below zero roll back.
	          	if(dbStatus!= 0){
					outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(dbStatus)));
	          	}
     		}
	      }
		  // The closing element is written before the commit, so a commit failure discards this
		  // XML through the -1003 path.
		  outputXML.append(xmlGen.closeOutputFile("NGOSetDivert"));

	      if(dbStatus < 0){
		        con.rollback();
	      }else{
		        con.commit();
	      }
	      if(rs != null){
	        rs.close();
	        rs = null;
	      }
	    }
	    catch(SQLException sqle){
	      DatabaseTransactionServer.errorlog.debug("",sqle);
	      rflag = -1003;
	      // Unlike the other setters, the raw driver message is used without the SQLState lookup.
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
	        // This rollback covers the exception paths; the status-based rollback or commit
	        // already ran inside the try.
	        if(rflag != 0)
	          con.rollback();
	        if(cstmt != null)
	          cstmt.close();
	      }
	      catch(Exception e){
	        DatabaseTransactionServer.errorlog.debug("",e);
	        // A failure during rollback or close overrides any earlier code and message with
	        // -1000.
	        rflag = -1000;
	        errMsg = e.toString();
	      }
	      if(rflag!= 0)
	        throw new JTSException(rflag,errMsg);
	      else
	        return outputXML.toString();

	    }
	  }
}
