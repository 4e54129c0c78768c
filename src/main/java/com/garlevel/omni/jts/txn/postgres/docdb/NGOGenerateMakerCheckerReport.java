/*
 * Runs the PRTGenerateMakerCheckerReport database function with filters taken from the request
 * XML, and turns its output into an XML reply that lists the column names and then the rows. The
 * fourteen parameters are bound in a fixed order, and each empty request value is sent as SQL
 * NULL. The function returns a cursor name. Fetching that cursor gives a status code and, on
 * success, a second cursor name whose rows hold the report. Every failure is logged, the
 * statements are closed, and the failure is rethrown as a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOGenerateMakerCheckerReport extends NGOServerInterface
{
	/**
	 * Returns the reply XML, or throws JTSException when any exception or Error was caught below.
	 */
	public String execute(Connection con,XMLParser objXMLParser,XMLGenerator objXMLGenerator)	throws JTSException
	{
		PreparedStatement pstmt=null;
		ResultSet objPendingTasks=null;
		String outputXml=null;
		String errDescription=null;
		ResultSet objColumns=null;
		ResultSet objStrings=null;
		Statement stmt=null;

	    String[] strColumnNames = null;
	    StringBuffer outputXmlBuffer=null;
	    int errCode=0;
 		try
		{
			// The cursors named by the function are fetched on this same connection, so the call
			// runs inside a transaction that is ended by the rollback or commit below.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select PRTGenerateMakerCheckerReport(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			
			// A missing or non-numeric UserDBId throws NumberFormatException, which becomes error
			// code -1012.
			int userDBId = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));

			// Each branch below advances index exactly once, so the parameter positions stay
			// aligned with the fourteen placeholders whichever branch runs.
			short index=1;
			pstmt.setInt(index++,userDBId);
			pstmt.setString(index++,DatabaseTransactionServer.hostName);
			
			String makerList = objXMLParser.getValueOf("MakersList");
			// An empty filter value is bound as a typed NULL rather than as an empty string.
			if(makerList.equals(""))
				pstmt.setNull(index++, java.sql.Types.VARCHAR);
			else
				pstmt.setString(index++,makerList);
			
			String checkerList = objXMLParser.getValueOf("CheckersList");
			if(checkerList.equals(""))
				pstmt.setNull(index++, java.sql.Types.VARCHAR);
			else
				pstmt.setString(index++,checkerList);
			
			String operationIdList = objXMLParser.getValueOf("OperationIdList");
			if(operationIdList.equals(""))
				pstmt.setNull(index++, java.sql.Types.VARCHAR);
			else
				pstmt.setString(index++,operationIdList);
			
			String makerOperation = objXMLParser.getValueOf("MakerOperation");
			if(makerOperation.equals(""))
				pstmt.setNull(index++, java.sql.Types.VARCHAR);
			else
				pstmt.setString(index++,makerOperation);
			
			String checkerOperation = objXMLParser.getValueOf("CheckerOperation");
			if(checkerOperation.equals(""))
				pstmt.setNull(index++, java.sql.Types.VARCHAR);
			else
				pstmt.setString(index++,checkerOperation);
			
			
			String requestDateFrom = objXMLParser.getValueOf("RequestDateFrom");
			if(!requestDateFrom.equals(""))	
				pstmt.setString(index++,requestDateFrom); 
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			String requestDateTo = objXMLParser.getValueOf("RequestDateTo");
			if(!requestDateTo.equals(""))	
				pstmt.setString(index++,requestDateTo); 
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			String actionDateFrom = objXMLParser.getValueOf("ActionDateFrom");
			if(!actionDateFrom.equals(""))	
				pstmt.setString(index++,actionDateFrom); 
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			String actionDateTo = objXMLParser.getValueOf("ActionDateTo");
			if(!actionDateTo.equals(""))	
				pstmt.setString(index++,actionDateTo); 
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			// NoOfDays must fit in a short: a value such as "40000" or "abc" throws
			// NumberFormatException and produces code -1012.
			String noOfDays=objXMLParser.getValueOf("NoOfDays");
			if(noOfDays.equalsIgnoreCase("")){
				pstmt.setNull(index++, java.sql.Types.SMALLINT);
			}
			else{
				pstmt.setShort(index++,Short.parseShort(noOfDays));			
			}
			
			String stateList = objXMLParser.getValueOf("StateList").replaceAll("'","'");
			if(stateList.equals(""))
				pstmt.setNull(index++, java.sql.Types.VARCHAR);
			else
				pstmt.setString(index++,stateList);
			
			String operator = objXMLParser.getValueOf("Operator");
			if(operator.equals(""))
				pstmt.setNull(index++, java.sql.Types.VARCHAR);
			else
				pstmt.setString(index++,operator);
			
			
			
			DatabaseTransactionServer.errorlog.debug("Query = "	+ pstmt.toString());

			pstmt.execute();
			outputXmlBuffer = new StringBuffer(500);

			// The single row's first column holds the name of the cursor that carries the status
			// row.
			objPendingTasks = pstmt.getResultSet();

			if (objPendingTasks != null && objPendingTasks.next())
			{
				stmt = con.createStatement();
				objStrings=stmt.executeQuery("FETCH ALL IN  \"" + objPendingTasks.getString(1).trim() + "\"");
				objStrings.next();
				// Column 1 of the status row is the return code; negative values mean failure.
				int intReturnCode = Integer.parseInt(objStrings.getString(1).trim());

				
				outputXmlBuffer.append(objXMLGenerator.createOutputFile("NGOGenerateMakerCheckerReport"));
				outputXmlBuffer.append(objXMLGenerator.writeValueOf("Status", String.valueOf(intReturnCode)));
				
				if (intReturnCode < 0)
				{
					// The error text is looked up from the code, the connection and the user id,
					// and the transaction is rolled back.
					outputXmlBuffer.append(objXMLGenerator.writeValueOf("Error",	JTSDBError.getMessage(intReturnCode, con,userDBId)));
					con.rollback();
				}
				else
				{	
				// Column 2 of the status row names the cursor that holds the report data.
				objColumns = stmt.executeQuery( "FETCH ALL IN  \"" + objStrings.getString(2).trim() + "\"" );
				outputXmlBuffer.append("<ReportData>");
				int i = 0;	
				ResultSetMetaData metaData=objColumns.getMetaData();
				int colCount = 0;
				colCount=metaData.getColumnCount();
				
							
				// The column names are written once and also kept in strColumnNames so that every
				// row value can be written under its column name.
				if(metaData!=null){
					outputXmlBuffer.append("<Columns>");
					strColumnNames=new String[colCount];
					for(i=0;i<colCount;i++){
						strColumnNames[i]	= metaData.getColumnName(i+1);
						outputXmlBuffer.append( objXMLGenerator.writeValueOf( "Column" , metaData.getColumnName(i+1)));						
					}
					outputXmlBuffer.append("</Columns>");
				}
				
				Object obj = ""; 
				
				
				while( objColumns.next() )
				{
					outputXmlBuffer.append("<Rows>");
					for(i=0;i<colCount;i++){
					
					// String.valueOf turns a SQL NULL into "null", which is then written as empty.
					// A stored text value of "NULL" in any case is emptied the same way.
					obj = String.valueOf(objColumns.getObject(i+1)).trim(); 
					String tmpString = obj.toString();
					if (tmpString.equalsIgnoreCase("null"))
					{
						tmpString = "";
					}
					else
						tmpString = tmpString.trim();
					
					outputXmlBuffer.append( objXMLGenerator.writeValueOf( strColumnNames[i] ,tmpString));
					}
					outputXmlBuffer.append("</Rows>");
				}
				
				outputXmlBuffer.append("</ReportData>");

			}
				con.commit();
			}
			// The closing tag is appended even when the function returned no row.
			outputXmlBuffer.append(objXMLGenerator.closeOutputFile("NGOGenerateMakerCheckerReport"));
			outputXml = outputXmlBuffer.toString();
			outputXmlBuffer = null;
			errDescription = null;
		}
		catch(SQLException sqlEx)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlEx);
			errCode	= -1003;
			// With vendor code 0, the message comes from the SQLState lookup and the state is
			// appended, for example "(SQL State : 42883)".
			if(sqlEx.getErrorCode()==0){
				errDescription = (new JTSSQLError(sqlEx.getSQLState())).getMessage() + "(SQL State : " + sqlEx.getSQLState() + ")"; 
			}else{
				errDescription	= sqlEx.getMessage();
			}
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errCode	= -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			errCode	= -1001;
			// A NullPointerException anywhere in the try block is reported as code -1001 with this
			// fixed text.
			errDescription	= "Invalid license information";
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			errCode	= -1000;
			errDescription	= ex.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1000;
			errDescription	= e.toString();
		}
		finally
		{
			// Close failures are ignored, so the code recorded in the catch blocks is what the
			// caller receives.
			try
			{
				if (objPendingTasks != null)
					objPendingTasks.close();
				if(objColumns!=null)
					objColumns.close();
				if(objStrings!=null)
					objStrings.close();				
				if (stmt != null)
					stmt.close();
				if (pstmt != null)
					pstmt.close();
							
			}
			catch(Exception e)
			{
			}
			if(errCode!=0)
				throw new JTSException(errCode,errDescription);
		}
		return(outputXml);
	}
}
