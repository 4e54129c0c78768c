/*
 * Fetches the properties of one global index by calling PRTGetGlobalIdProperty with the user DB
 * id, host name and index id, and returns them as XML. The first result set carries a status code.
 * If that code is not negative, each row of the next set becomes a Field element. Errors are
 * mapped to numeric codes and thrown as JTSException from finally, after the statement is closed.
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

public class NGOGetGlobalIndexProperty extends NGOServerInterface
{
	public String execute(Connection con, XMLParser ngoXMLParser,XMLGenerator ngoXMLGenerator) throws JTSException 
	{
		CallableStatement stmt=null;
		StringBuffer outputXml = null;
		int error = 0;
		String  errorDesc = null;
		try
		{
			
			int userDBId = Integer.parseInt(ngoXMLParser.getValueOf("UserDBId"));
			// Both ids are parsed as int; a non-numeric value leads to error -1012.
			int indexId = Integer.parseInt(ngoXMLParser.getValueOf("IndexId"));
			ResultSet rs=null;
			int status=0;			
			
			stmt = con.prepareCall("exec PRTGetGlobalIdProperty ?,?,?");
			stmt.setInt(1, userDBId);
			stmt.setString(2, DatabaseTransactionServer.hostName);
			stmt.setInt(3, indexId);
			
			// The query timeout is looked up per cabinet name.
			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(ngoXMLParser.getValueOf("CabinetName")));
	        stmt.execute();

	        ResultSet rsStatus=stmt.getResultSet();
	        if(rsStatus != null)
	        {		
	        // Only the last row's first column is kept; with no status set, status stays 0.
	        while(rsStatus.next())
				status=rsStatus.getInt(1);
	        }        
	        
			
			outputXml = new StringBuffer(500);
			String val ;
			
			outputXml.append(ngoXMLGenerator.createOutputFile("NGOGetGlobalIndexProperty"));
			// Status is written before the branch, and -50112 has no special handling here: it is
			// treated like any other negative code.
			outputXml.append(ngoXMLGenerator.writeValueOf("Status", String.valueOf(status)));
			if (status < 0) {
				// JTSDBError turns the negative code into Error text, using the connection and
				// user DB id.
				outputXml.append(ngoXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(status, con, userDBId)));
			}else {
				
				if(stmt.getMoreResults())
				{
					rs=stmt.getResultSet();				
					while(rs.next()){		
						outputXml.append("<Field>\n");
						val = rs.getString(1);
						// Every column, including the numeric id and length, is read as a string
						// and trimmed, and a NULL is passed on as null.
						outputXml.append(ngoXMLGenerator.writeValueOf("IndexId",(rs.wasNull() ? null : val.trim())));
						val = rs.getString(2);
						outputXml.append(ngoXMLGenerator.writeValueOf("IndexName",(rs.wasNull() ? null : val.trim())));
						val = rs.getString(3);
						outputXml.append(ngoXMLGenerator.writeValueOf("IndexType", (rs.wasNull() ? null : val.trim())));		
						val = rs.getString(4);
						outputXml.append(ngoXMLGenerator.writeValueOf("IndexLength", (rs.wasNull() ? null : val.trim())));
						val = rs.getString(5);
						outputXml.append(ngoXMLGenerator.writeValueOf("IndexFlag", (rs.wasNull() ? null : val.trim())));		
						val = rs.getString(6);
						// A NULL Pickable is written as '0'; otherwise only the first character of
						// the column is kept.
						outputXml.append(ngoXMLGenerator.writeValueOf("Pickable", String.valueOf(rs.wasNull() ? '0' : val.charAt(0))));		
						outputXml.append("</Field>\n");
					}
				}				
			}
			outputXml.append(ngoXMLGenerator.closeOutputFile("NGOGetGlobalIndexProperty"));
			// The statement is not closed here; finally closes it on both success and failure.
			rs=null;
			
		}catch (SQLException se) {
			
			DatabaseTransactionServer.errorlog.debug("", se);
			error=-1003;
			// Every SQLException with error code 0 gets the JTSSQLError message with its SQL state
			// appended, for example "(SQL State : 08S01)"; other codes use the driver's message.
			if(se.getErrorCode() == 0)
				errorDesc = (new JTSSQLError(se.getSQLState())).getMessage() + "(SQL State : " + se.getSQLState() + ")";
			else
				errorDesc = se.getMessage();
			
			
		}catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			error=-1012;
			
		}catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			error=-1001;
			
		}catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			error=-1000;
			errorDesc = e.toString();
			
		}
		catch (Error ee) {
			DatabaseTransactionServer.errorlog.debug("", ee);
			error=-1000;
			errorDesc = ee.toString();
			
		}finally{
			try {
				if(stmt!= null) {
					stmt.close();
					stmt= null;
				}
			}catch (Exception ex) {
			}
			// The code is thrown only after the close attempt, and close failures are ignored.
			if(error!=0)
			{
				throw new JTSException(error,errorDesc);
			}
		}
		return outputXml.toString();
	}

}
