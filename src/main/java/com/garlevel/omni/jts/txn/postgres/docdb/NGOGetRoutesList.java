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
import java.sql.Statement;

//This class is a child class of the "NGOServerInterface" class which is a part
//of the "com.garlevel.omni.jts.txn" package. By extending this class we need to
//override the execute() method

public class NGOGetRoutesList extends NGOServerInterface {

 public String execute(Connection con,XMLParser parser,XMLGenerator gen) throws JTSException {
 
  StringBuffer  	 outputXML			=null;
  PreparedStatement prestmt    		=null;
  Statement			statement			=null;
  ResultSet			resultSet			=null;
  
  int 				userDBId			=0,jtsException		 =0;
  String 			errorMessage		=new String();
  
  
  //try block start 
  
  try {
  
con.setAutoCommit(false);
   // Takes only the cabinet id and host name. The procedure returns the name of a cursor that is
   // fetched below in the same transaction.
   prestmt 			= con.prepareStatement("Select PRTGetRoutesList(?,?)");
   userDBId		= Integer.parseInt(parser.getValueOf("UserDBId")); 
   prestmt.setInt(1,userDBId);
   prestmt.setString(2,DatabaseTransactionServer.hostName);
   
   prestmt.execute();
   resultSet = null;
   outputXML = null;
   // status returned by the database procedure
   int status = -1;
   resultSet = prestmt.getResultSet();
   outputXML = new StringBuffer(500);
   outputXML.append(gen.createOutputFile("NGOGetRoutesList"));  
   
  if (resultSet!= null)
  {
	if(resultSet.next()) {
   
	 statement = con.createStatement();
	 boolean hasMoreRows = true;
	 // Fetches every row of the returned cursor. Each row repeats the status and counts in columns
	 // 1 to 3 and carries one route name in column 4.
	 resultSet = statement.executeQuery("Fetch All In \"" + resultSet.getString(1)+ "\"");
   
	 if (resultSet != null) 
	 {
	  if (resultSet.next()) 
	  {
	   status = resultSet.getInt(1);
	   if(status<0)
	   {
		// -50188 is reported as an empty list, Status 0 with zero counts, not as an error, and it
		// is committed below.
		if(status == -50188)
		{ 
		 outputXML.append(gen.writeValueOf("Status", "0"));
		 outputXML.append(gen.writeValueOf("NoOfRecordsFetched","0"));
		 outputXML.append(gen.writeValueOf("TotalNoOfRecords","0"));  
		}  
		else 
		{ 
		 outputXML.append(gen.writeValueOf("Status", String.valueOf(status)));
		 outputXML.append(gen.writeValueOf("Error",JTSDBError.getMessage(status)));
		}
	   }
	   // Status, NoOfRecordsFetched and TotalNoOfRecords are taken from the first row only.
	   if(status >=0)
	   {
		outputXML.append(gen.writeValueOf("Status", String.valueOf(status)));
		outputXML.append(gen.writeValueOf("NoOfRecordsFetched",resultSet.getString(2).trim()));
		outputXML.append(gen.writeValueOf("TotalNoOfRecords",resultSet.getString(3).trim()));
		outputXML.append("<Routes>\n");  
		// hasMoreRows is true while the cursor is on a row. The first row is already current from
		// the next() above, and the loop ends when next() returns false.
		while(hasMoreRows) 
		{
		 // A NULL route name makes trim() throw, which is reported as -1001.
		 outputXML.append(gen.writeValueOf("RouteName", resultSet.getString(4).trim()));
		 hasMoreRows			 =	resultSet.next();
		}
		outputXML.append("</Routes>\n");
	   }
	  }
	 }
	}
  }

outputXML.append(gen.closeOutputFile("NGOGetRoutesList"));
 
  // Both a non-negative status and -50188 commit, and every other negative status rolls back.
  if(status >= 0  || status == -50188 )
   con.commit(); 
  else
   con.rollback(); 
 }



 //catch block start
  catch(SQLException sqlex)
  { 
   DatabaseTransactionServer.errorlog.debug("",sqlex);
   jtsException			 = -1003;
   errorMessage			 = sqlex.getMessage();
  }
  catch(NumberFormatException nfe)
  { //null pointer or number format exception
  DatabaseTransactionServer.errorlog.debug("",nfe);
  jtsException = -1012;
  }

  catch(NullPointerException nptxn)
  { //null pointer or number format exception
   DatabaseTransactionServer.errorlog.debug("",nptxn);
   jtsException = -1001;
  }
  catch(Exception ex)
  { 
   DatabaseTransactionServer.errorlog.debug("",ex);
   jtsException			 = -1000;
   errorMessage			 = ex.toString();
  }
  catch(Error err)
  { 
   DatabaseTransactionServer.errorlog.debug("",err);
   jtsException			 = -1000;
   errorMessage			 = err.toString();
  }
 
 //finally block start  
  finally
  {
   try
   {
	if(jtsException != 0 )
	 con.rollback();

	if (statement != null)
	 statement.close();

	if (prestmt != null)
	 prestmt.close();
   }
   catch(Exception exp)
   {
	DatabaseTransactionServer.errorlog.debug("",exp);
	jtsException			 = -1000;
	errorMessage			 = exp.toString();
   }

   if(jtsException != 0 )
	throw new JTSException(jtsException, errorMessage);
   return outputXML.toString();
  }
  //finally block end
 }//execute end
}// class end
