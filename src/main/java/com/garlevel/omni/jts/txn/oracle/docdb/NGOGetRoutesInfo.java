/*
 * Runs the PRTGetRoutesInfo stored procedure for the session's user database and turns its result
 * into an output XML document. execute reads UserDBId, CabinetName and any RouteName values from
 * the session parser and binds them as inputs. It registers three integer outputs and a cursor,
 * then executes the call. Output 4 is the status: a negative status adds an error message, and
 * otherwise each cursor row's CLOB is streamed into a RouteInfo element. Failures become numeric
 * codes, which the finally block rethrows as JTSException after closing the statement.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOGetRoutesInfo extends NGOServerInterface
{
	 public NGOGetRoutesInfo()
	{
		super();
	}
	 public String execute(Connection con, XMLParser sessionParser,XMLGenerator sessionGenerator)throws JTSException
	{
		 int mErrorCode=0;
		 String mErrorDescription=null; 
		 StringBuffer inputXMLBuffer=null; 
		 CallableStatement callableStatement = null;
		 try
		 {	
			 // Seven placeholders: parameters 1 to 3 are inputs, and 4 to 7 are outputs registered
			 // further down.
			 callableStatement = con.prepareCall("{call PRTGetRoutesInfo(?,?,?,?,?,?,?)}"); 
			 // A missing or non-numeric UserDBId raises NumberFormatException, which maps to code
			 // -1012.
			 int DBId = Integer.parseInt(sessionParser.getValueOf("UserDBId"));
			 //Input
			 callableStatement.setInt(1,DBId);      
			 callableStatement.setString(2, DatabaseTransactionServer.hostName);
			 int noofFields=sessionParser.getNoOfFields("RouteName");
			 
			 if(noofFields>0)
			 {
				 inputXMLBuffer = new StringBuffer(500);
				 // Each RouteName is trimmed, upper-cased and wrapped on both sides in
				 // JTSConstant.Char255, with the whole list in parentheses. For example, " a " and
				 // "b" give "( " + C + "A" + C + ", " + C + "B" + C + " )", where C stands for the
				 // constant.
				 inputXMLBuffer.append("( "+JTSConstant.Char255+sessionParser.getFirstValueOf("RouteName").trim().toUpperCase());
				 // The loop starts at 1 because getFirstValueOf already took the first value, and
				 // getNextValueOf walks through the rest.
				 for(int i=1;i<noofFields;i++)
				 {
					 inputXMLBuffer.append(JTSConstant.Char255+", "+JTSConstant.Char255+sessionParser.getNextValueOf("RouteName").trim().toUpperCase());
				 }
				 inputXMLBuffer.append(JTSConstant.Char255+" )");
				 callableStatement.setString(3, inputXMLBuffer.toString());
				 inputXMLBuffer = null;
			}
			else
			{
				// With no RouteName fields, parameter 3 is bound as SQL NULL.
				callableStatement.setNull(3,Types.CHAR);
			}
			 //Output
			 callableStatement.registerOutParameter(4,Types.INTEGER);
			 // Outputs 5 and 6 are registered to match the procedure's parameter list but are not
			 // read here.
			 callableStatement.registerOutParameter(5,Types.INTEGER);
			 callableStatement.registerOutParameter(6,Types.INTEGER);
			 callableStatement.registerOutParameter(7,OracleTypes.CURSOR);
			 callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sessionParser.getValueOf("CabinetName")));
			 callableStatement.execute();
			 
			 // Only this status decides whether the cursor in output 7 is read.
			 int mStatus = callableStatement.getInt(4);
			 
			inputXMLBuffer = new StringBuffer(500);
			
			//Output XML
			inputXMLBuffer.append(sessionGenerator.createOutputFile("NGOGetRoutesInfo"));
			inputXMLBuffer.append(sessionGenerator.writeValueOf("Status",String.valueOf(mStatus)));
			// On a negative status, the error text is looked up by status, connection and DBId,
			// and no Routes element or counts are written.
			if(mStatus < 0)
				inputXMLBuffer.append(sessionGenerator.writeValueOf("Error", JTSDBError.getMessage(mStatus,con,DBId)));
			else
			{
				ResultSet rs=(ResultSet)callableStatement.getObject(7);
				// i counts cursor rows and is reported as both the fetched and the total count. It
				// stays 0 when the cursor is null.
				int i=0;
				if(rs != null)
				{
					inputXMLBuffer.append("<Routes>\n");
					while(rs.next())
					{
						i++;
						inputXMLBuffer.append("<RouteInfo>\n");
						 Clob clob = rs.getClob(1); 
		                 // The CLOB text goes into the document without escaping.
		                 Reader reader = clob.getCharacterStream();      
			               // copy the route data into the output
			               if(reader!=null)
			               {    
		                    while(true)                                  
		                    {                                    
			                     // Text is read in 512-char chunks until read returns -1. Only len
			                     // chars of each chunk are appended, since a read can fill the
			                     // array partly.
			                     char[] Byte = new char[512];                             
			                     int len = reader.read(Byte);                             
			                     if(len==-1)                                         
			                        break;                                          
			                     inputXMLBuffer.append(new String(Byte,0,len));                                   
		                     }  
		                    reader.close();     
			              }                                    
					inputXMLBuffer.append("</RouteInfo>\n");
				}
					inputXMLBuffer.append("</Routes>\n");
					rs.close(); 
				}
				inputXMLBuffer.append(sessionGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(i)));
				inputXMLBuffer.append(sessionGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(i)));	        
			}
			 inputXMLBuffer.append(sessionGenerator.closeOutputFile("NGOGetRoutesInfo"));
			 // Nulling the reference after closing keeps the finally block from closing it again.
			 callableStatement.close();
			 callableStatement = null;
		 }
		 catch(SQLException  e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mErrorCode=-1003;
				// A vendor error code of 0 means the message is built from the SQLState through
				// JTSSQLError.
				if(e.getErrorCode()==0)
				{
					JTSSQLError sqlerror=new JTSSQLError(e.getSQLState());
					mErrorDescription=sqlerror.getMessage()+"(SQL State : "+e.getSQLState()+")";
					sqlerror=null;
				}
				else
					mErrorDescription=e.getMessage();
			}
			catch (NumberFormatException e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mErrorCode=-1012;
				mErrorDescription=e.toString();
			}
			catch(NullPointerException e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mErrorCode=-1001;
				mErrorDescription=e.toString();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mErrorCode=-1000;
				mErrorDescription=e.toString();
			}
			catch(Error e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mErrorCode=-1000;
				mErrorDescription=e.toString();
			}
			finally
			{
				try
				{
					if(callableStatement!=null)
					{
						callableStatement.close();
						callableStatement=null;
					}
				}
				catch(Exception ignored) { }
				// On error, throwing here replaces the return; on success the built XML is
				// returned.
				if(mErrorCode!=0)
					throw new JTSException(mErrorCode,mErrorDescription);
				return inputXMLBuffer.toString();
			}	 	
	}
}
