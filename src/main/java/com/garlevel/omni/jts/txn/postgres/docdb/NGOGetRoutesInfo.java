/*
 * Calls the database function PRTGetRoutesInfo for one user, fetches the cursor it returns and
 * builds an XML response with the status, record counts and route info text. execute binds the
 * numeric UserDBId, the server host name and an optional Char255-delimited list of upper-cased
 * route names. It reads the cursor name from the function's row and fetches the cursor's rows in
 * the same transaction, reading only the first. A non-negative integer status commits, anything
 * else rolls back, and any exception is rolled back and rethrown as a JTSException with a numeric
 * code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

//This class is a child class of the "NGOServerInterface" class which is a part
//of the "com.garlevel.omni.jts.txn" package. By extending this class we need to
//override the execute() method

public class NGOGetRoutesInfo extends NGOServerInterface {

 public String execute(Connection con,XMLParser parser,XMLGenerator gen) throws JTSException {
 
  StringBuffer  	outputXML				=null;
  PreparedStatement prestmt    			=null;
  Statement			statement				=null;
  ResultSet			resultSet				=null;
  Reader 			routeInfo				=null;
  String 			temp					=null;
  int 				userDBId				=0,jtsException		 =0;
  String 			errorMessage			=new String();
  

  
  char[] chunk=new char[512]; 
  
//try block start  

  try {
	// Auto-commit is off so the cursor opened by the function stays open for the fetch, and the
	// commit or rollback below covers the whole call.
	con.setAutoCommit(false);
   
	prestmt 			= con.prepareStatement("Select PRTGetRoutesInfo(?,?,?)");
	userDBId			= Integer.parseInt(parser.getValueOf("UserDBId")); 
	prestmt.setInt(1,userDBId);
	prestmt.setString(2,DatabaseTransactionServer.hostName);
	int numOfRecords 		= parser.getNoOfFields("RouteName");

	if(numOfRecords>0)
	{
	 outputXML = new StringBuffer(500);
	 // For RouteName values "x" and " y" the argument is "(" + C + "X" + C + "," + C + "Y" + C +
	 // ")", with C being JTSConstant.Char255; a single name gives "(" + C + "X" + C + ")".
	 outputXML.append("("+JTSConstant.Char255+parser.getFirstValueOf("RouteName").trim().toUpperCase());
	 for(int index=1; index < numOfRecords ; index++)
	 {
	  outputXML.append(JTSConstant.Char255+","+JTSConstant.Char255+parser.getNextValueOf("RouteName").trim().toUpperCase());
	 }
	 outputXML.append(JTSConstant.Char255+")");
	 prestmt.setString(3,outputXML.toString()); 
	 outputXML = null;
	} 
	else
	{
	 prestmt.setNull(3,Types.CHAR); 
	}   

	prestmt.execute();

	// status returned by the database procedure
	int status = -1;
	outputXML = new StringBuffer(500);
	outputXML.append(gen.createOutputFile("NGOGetRoutesInfo"));

	resultSet = prestmt.getResultSet();

	if (resultSet != null) {
	 if (resultSet.next()) {
	  statement = con.createStatement();
	  // The first result set's column 1, the cursor name, is read before resultSet is replaced by
	  // the fetch result.
	  resultSet = statement.executeQuery("Fetch All In \""+ resultSet.getString(1)+ "\"");

	  if (resultSet != null) 
	  {
	   if (resultSet.next()) 
	   { 
		// Status is read as an integer column; a negative value becomes an Error element through
		// JTSDBError, and counts and route info are written only for zero or above.
		status = resultSet.getInt(1);
		outputXML.append(gen.writeValueOf("Status", String.valueOf(status)));

		if(status < 0)
		{ 
		 outputXML.append(gen.writeValueOf("Error",JTSDBError.getMessage(status)));
		}
		else
		{ 
		 outputXML.append(gen.writeValueOf("NoOfRecordsFetched",resultSet.getString(2).trim()));
		 outputXML.append(gen.writeValueOf("TotalNoOfRecords",resultSet.getString(3).trim()));
		 outputXML.append("<Routes>\n");  
	 
		 routeInfo			 =	resultSet.getCharacterStream(4);
		 temp				 =	new String();
		 StringBuffer strbuff = new StringBuffer();
		 outputXML.append("<RouteInfo>\n");
		 // wasNull reports whether column 4 was SQL NULL; in that case nothing is read and
		 // RouteInfo is written empty.
		 if(!resultSet.wasNull())
		 { 
		  int charsRead;
		  while((charsRead = routeInfo.read(chunk = new char[512]))!=-1)
		  { 
		   strbuff.append(chunk, 0, charsRead);
		   chunk=null;
		  }
		 }
		 if(routeInfo!=null)
		  routeInfo.close();
		 // trim() strips leading and trailing whitespace from the route info.
		 outputXML.append(gen.writeValueOf("RouteInfo", strbuff.toString().trim()));	
		 outputXML.append("</RouteInfo>\n");
		 outputXML.append("</Routes>\n");
		}
	   }	
	  }
	 }
	}
	outputXML.append(gen.closeOutputFile("NGOGetRoutesInfo")); 
	// A missing function row, an empty cursor or a negative status leaves status below zero, so
	// the transaction is rolled back.
	if(status>=0)
	 con.commit(); 
	else
	 con.rollback(); 
  }//try end

  //catch block start  
  catch(SQLException sqlex)
  { 
   DatabaseTransactionServer.errorlog.debug("",sqlex);
   // SQLException keeps the driver's message, the -1012 and -1001 cases use an empty message, and
   // any other Exception or Error becomes -1000 with its text.
   jtsException			 = -1003;
   errorMessage=sqlex.getMessage();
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
 
   finally
  {
   try
   {
	// Closing statement also closes the fetched result set, under JDBC rules.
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
	// A cleanup failure overrides any earlier code with -1000.
	jtsException			  = -1000;
	errorMessage			  = exp.toString();
   }

   if(jtsException != 0 )
	throw new JTSException(jtsException, errorMessage);
   return outputXML.toString();
  }
 //finally block end 
 }//execute end
}// class end
