/*
 * Sends a raw query text from the input to PRTUserSQLEx together with the user id and host name,
 * and returns the procedure's status. When the status is non-negative, the result cursor's columns
 * are described by name, type name and display size, and then every row's values are written.
 * Values go under generic Value elements in the same order as the Columns list, unlike NGOUserSQL,
 * which names each element after its column. The cursor and the statement are closed again in
 * finally.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Class : <code>NGOUserSQLEx</code>
 * Handles :
 * 1. Execute query
 */
public class NGOUserSQLEx extends NGOServerInterface
{    
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		int errorCode = 0;
		String errorDescription = null;

		StringBuffer outputXML = null;
		ResultSet rs = null;
	    CallableStatement callableStatement = null;
		try
		{
	       ResultSetMetaData rsTableMetaData = null;
	            
	       // Read the parser
	       int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
	       String query = parser.getValueOf("Query");
	       callableStatement = con.prepareCall("{call PRTUserSQLEx(?,?,?,?,?)}");
	       callableStatement.setInt(1, userDBId);
	       callableStatement.setString(2, DatabaseTransactionServer.hostName);
	       // An empty query is sent as a NULL CHAR.
	       if(query.equals(""))
	    	   callableStatement.setNull(3, java.sql.Types.CHAR);
	       else
	    	   callableStatement.setString(3, query);
	       callableStatement.registerOutParameter(4, java.sql.Types.INTEGER);
	       callableStatement.registerOutParameter(5, oracle.jdbc.OracleTypes.CURSOR);		// Oracle cursor
	       String cabinetName = parser.getValueOf("CabinetName");
	       callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
	       
	       callableStatement.execute();
	
	       int mainCode = callableStatement.getInt(4);
	       outputXML = new StringBuffer(500);
	       outputXML.append(generator.createOutputFile("NGOUserSQLEx"));
	       outputXML.append(generator.writeValueOf("Status", String.valueOf(mainCode)));
	
	       if (mainCode < 0)
	          //Error text from database
	          outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(mainCode,con,userDBId)));
	       else {
		      // Every non-negative status reads the cursor. If it comes back null, getMetaData
		      // raises NullPointerException, which is reported as -1001.
		      rs = (ResultSet) callableStatement.getObject(5);
		      rsTableMetaData =  rs.getMetaData();
			  outputXML.append("<Columns>\n");
		      // Columns are numbered from 1, and Length is the JDBC display size.
		      for(int colCount=1;colCount <= rsTableMetaData.getColumnCount(); colCount++)
		    	  {
				  	outputXML.append("<Column>\n");
				  	outputXML.append(generator.writeValueOf("Name",rsTableMetaData.getColumnName(colCount)));
				  	outputXML.append(generator.writeValueOf("Type",rsTableMetaData.getColumnTypeName(colCount)));
				  	outputXML.append(generator.writeValueOf("Length",String.valueOf(rsTableMetaData.getColumnDisplaySize(colCount))));
				  	outputXML.append("</Column>\n");
		    	  }
		      outputXML.append("</Columns>\n");
		      // Each result row opens its own Rows element containing one Row per column. For
		      // example, 2 rows of 3 columns give 2 Rows elements with 3 Row elements each.
		      while (rs.next()) {
		    	  outputXML.append("<Rows>\n");
		    	  for(int colCount=1;colCount <= rsTableMetaData.getColumnCount(); colCount++) {
			    	  outputXML.append("<Row>\n");
			    	  // For SQL NULL, String.valueOf gives "null", and the wasNull branch also
			    	  // writes "null". NULL therefore appears as the text "null", never as an
			    	  // empty value.
			    	  String strTemp = String.valueOf(rs.getObject(colCount));
			    	  outputXML.append(generator.writeValueOf("Value",rs.wasNull()? "null" : strTemp.trim()));
			    	  outputXML.append("</Row>\n");    		  
		    	  }
		    	  outputXML.append("</Rows>\n");
		      }
	       }
	       if(rs != null) { 
	    	   rs.close(); 
	    	   rs = null;
	       }
	       
	       outputXML.append(generator.closeOutputFile("NGOUserSQLEx"));
	       rsTableMetaData = null;
		   query = null;
		}
		catch (SQLException sqle) 
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);	
			errorCode = -1003;
			if (sqle.getErrorCode() == 0)
				errorDescription = (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
			else
				errorDescription = sqle.getMessage();
		}
		catch (NumberFormatException nfe) 
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errorCode = -1012;
		}
		catch (NullPointerException npe) 
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			errorCode = -1001;
		}		
		catch (Exception e) 
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			errorDescription = e.toString();
		}
		catch (Error er) 
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			errorCode = -1000;
			errorDescription = er.toString();
		}
		finally
		{
			try
			{
		        // Cleaning up
				if (rs != null)
					try { rs.close(); } catch(Exception e) { ; }
				if (callableStatement != null)
					callableStatement.close();
			}
			catch(Exception e)
			{
				;			
			}
			// The description is null for -1012 and -1001; other codes carry the SQL, exception or
			// error text.
			if(errorCode != 0)
				throw new JTSException(errorCode, errorDescription);
		}
		return outputXML.toString();
	}
}
