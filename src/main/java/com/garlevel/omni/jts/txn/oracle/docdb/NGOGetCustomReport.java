/*
 * Runs a stored procedure that counts documents for a custom report and turns its result into an
 * XML response. Request fields are read from the parser and bound to thirteen call parameters,
 * where empty fields become SQL NULL or a default. Data definitions and criteria are packed into
 * delimited strings. After execution, output parameter 12 holds a status and parameter 13 a
 * cursor. The cursor's columns are written as XML, with a row layout chosen by ReportType and
 * ReportDistribution. Any failure is logged and rethrown as a JTSException with a numeric code
 * once the statement and cursor are closed.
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

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOGetCustomReport extends NGOServerInterface
{
	/**
	 * Returns the complete response XML; if anything fails, it throws a JTSException whose code
	 * identifies the kind of failure instead of returning.
	 */
	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGen) throws JTSException
	{
		StringBuffer opBuffer=null;
		CallableStatement cstmt=null;
		int mainCode=0;
		String errMsg=null;
	    String sProcName="PRTGetCustomReport";
		int userDBId=0;
		String reportType = null;
		String subFolder = null;
		ResultSet rsReport = null;
		
		try
		{
			String cabinetName = sXMLParser.getValueOf("CabinetName");
			// Parameters 1 to 11 are inputs, 12 is the integer status out parameter and 13 is the
			// report cursor out parameter.
			String sQuery = "{call "+sProcName+"(?,?,?,?,?,?,?,?,?,?,?,?,?)}";
			cstmt = con.prepareCall(sQuery);
			// A non-numeric UserDBId throws NumberFormatException, which ends the call with code
			// -1012 before anything is executed.
			userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));

			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			//Setting the Parameters
			reportType = sXMLParser.getValueOf("ReportType");
			// An empty ReportType is bound as NULL, but the same string still selects the output
			// branch after execution, so an empty type writes no report rows.
			if( !reportType.equals("") )
				cstmt.setString(3,reportType);
			else
				cstmt.setNull(3,Types.CHAR);

			// Unlike the other optional fields, an empty LookInFolder is sent as "0" rather than
			// NULL.
			subFolder = sXMLParser.getValueOf("LookInFolder");
			if ( subFolder.equals("") )
				subFolder = "0";
			cstmt.setString(4,subFolder);
			// The variable is reused for IncludeSubFolder; the folder value is already bound to
			// parameter 4, so overwriting it here is harmless.
			subFolder = sXMLParser.getValueOf("IncludeSubFolder");
			if(!subFolder.equals(""))
				cstmt.setString(5,subFolder);
			else
				cstmt.setNull(5,Types.CHAR);
			String objectType = sXMLParser.getValueOf("ObjectType");
			if(!objectType.equals(""))
				cstmt.setString(6,objectType);
			else
				cstmt.setNull(6,Types.CHAR);
			String dateFrom = sXMLParser.getValueOf("DateFrom");
			if(!dateFrom.equals(""))
				cstmt.setString(7,dateFrom);
			else
				cstmt.setNull(7,Types.VARCHAR);
			String dateTo = sXMLParser.getValueOf("DateTo");
			if(!dateTo.equals(""))
				cstmt.setString(8,dateTo);
			else
				cstmt.setNull(8,Types.VARCHAR);
			// DataDefIndex values, each followed by Char255
			String dataDefIndex = null;
			// DataDefinitions holds a nested fragment, so it gets its own parser to count and walk
			// its DataDefIndex entries in order.
			XMLParser sdataDefParser = new XMLParser(sXMLParser.getValueOf("DataDefinitions"));
			int noOfDataDefIndex = sdataDefParser.getNoOfFields("DataDefIndex");
			StringBuffer tempBuffer = null;
			// Each index is followed by Char255, including the last one; for example, indexes 5
			// and 9 give "5" + Char255 + "9" + Char255.
			if(noOfDataDefIndex > 0){
				tempBuffer = new StringBuffer();
				tempBuffer.append(sdataDefParser.getFirstValueOf("DataDefIndex"));
				tempBuffer.append(JTSConstant.Char255);
				for(int i=1; i<noOfDataDefIndex; i++ )
				{
					tempBuffer.append(sdataDefParser.getNextValueOf("DataDefIndex"));
					tempBuffer.append(JTSConstant.Char255);
				}
				dataDefIndex = tempBuffer.toString();
			}else{
				dataDefIndex = "";
			}
			// The packed list is sent as a character stream of its exact length, and an empty list
			// is sent as NULL VARCHAR.
			if(!dataDefIndex.equals(""))
				cstmt.setCharacterStream(9,new StringReader(dataDefIndex),dataDefIndex.length());
			else
				cstmt.setNull(9,Types.VARCHAR);
			// Each criteria: DataDefIndex, IndexId and IndexValue separated by Char255, ended by Char252
			int groupStartIndex = 0;
			int groupEndIndex = 0;
			int currentIndex = 0;
			int noOfFields = 0;
			// The DataDefCriterion group is located first, so the count and every DataDefCriteria
			// lookup below are limited to that group's range.
			groupStartIndex = sXMLParser.getStartIndex("DataDefCriterion",currentIndex,groupEndIndex);
			groupEndIndex = sXMLParser.getEndIndex("DataDefCriterion",groupStartIndex,groupEndIndex);
			noOfFields = sXMLParser.getNoOfFields("DataDefCriteria",groupStartIndex,groupEndIndex);
			currentIndex = groupStartIndex;
			String ddfCriteria = null;      
			if( noOfFields > 0 )
			{
				StringBuffer buffer = new StringBuffer(500);
				// Each search starts at currentIndex, which moves to the end of the criteria just
				// read, so the next iteration finds the following criteria instead of the same one
				// again.
				for(int i=0;i<noOfFields;i++)
				{
					int criteriaStartIndex = sXMLParser.getStartIndex("DataDefCriteria",currentIndex,groupEndIndex);
					int criteriaEndIndex = sXMLParser.getEndIndex("DataDefCriteria",criteriaStartIndex,groupEndIndex);
					String ddfIndex = sXMLParser.getValueOf("DataDefIndex",criteriaStartIndex,criteriaEndIndex);
					String indexID = sXMLParser.getValueOf("IndexId",criteriaStartIndex,criteriaEndIndex);
					String indexValue = sXMLParser.getValueOf("IndexValue",criteriaStartIndex,criteriaEndIndex);
					buffer.append(ddfIndex);
					buffer.append(JTSConstant.Char255);
					buffer.append(indexID);
					buffer.append(JTSConstant.Char255);
					buffer.append(indexValue);
					// For example, criteria (1, 2, "A") and (1, 3, "B") pack as
					// "1"+Char255+"2"+Char255+"A"+Char252+"1"+Char255+"3"+Char255+"B"+Char252.
					buffer.append(JTSConstant.Char252);
					currentIndex = criteriaEndIndex;
				}
				ddfCriteria = buffer.toString();
			}else{
				ddfCriteria = "";
			}
			if(!ddfCriteria.equals(""))
				cstmt.setCharacterStream(10,new StringReader(ddfCriteria), ddfCriteria.length());
			else
				cstmt.setNull(10,Types.VARCHAR);
			String reportDistribution = sXMLParser.getValueOf("ReportDistribution");
			// An empty ReportDistribution defaults to "T", which later takes the same output
			// layout as "D".
			if(reportDistribution.equals("")) reportDistribution = "T";
			cstmt.setString(11,String.valueOf(reportDistribution));
			cstmt.registerOutParameter(12,Types.INTEGER);
			cstmt.registerOutParameter(13,OracleTypes.CURSOR);
			// The query timeout is looked up per cabinet from the server properties.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cstmt.execute();
			//Processing the Output
			opBuffer = new StringBuffer(500);
			opBuffer.append(sXMLGen.createOutputFile("NGOGetCustomReport"));
			int status = cstmt.getInt(12);
			opBuffer.append(sXMLGen.writeValueOf("Status",String.valueOf(status)));
			// A negative status writes only an Error message resolved from the status code, and
			// the cursor is never read.
			if(status < 0){
				opBuffer.append(sXMLGen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
			}else{
				// The cursor's column layout depends on ReportType and ReportDistribution. A
				// distribution other than D, T, W, M or Y under DDFNS or DDFCR, or any other
				// ReportType, writes no CustomReport element.
				rsReport = (ResultSet)cstmt.getObject(13);
				if(reportType.equalsIgnoreCase("DDFNS")){
					// For D or T, each DDFNS row has three columns: creation time, data definition
					// index and count.
					if(reportDistribution.equalsIgnoreCase("D") || reportDistribution.equalsIgnoreCase("T")){
						if(rsReport!=null){
							opBuffer.append("<CustomReport>"+"\n");
							while(rsReport.next())
							{
								dateFrom = rsReport.getString(1);
								// wasNull is checked right after each getString, so a NULL column
								// is written as null instead of being trimmed. The local variables
								// that held request values are only reused as scratch here.
								opBuffer.append(sXMLGen.writeValueOf("CreatedDateTime",rsReport.wasNull()?null:dateFrom.trim()));
								dataDefIndex = rsReport.getString(2);
								opBuffer.append(sXMLGen.writeValueOf("DataDefIndex",rsReport.wasNull()?null:dataDefIndex.trim()));
								String noOfDocuments = rsReport.getString(3);
								opBuffer.append(sXMLGen.writeValueOf("Count",rsReport.wasNull()?null:noOfDocuments.trim()));
								opBuffer.append("\n");
							}	
							opBuffer.append("</CustomReport>"+"\n");
							rsReport.close();
						}	  	  
					}else
					if(reportDistribution.equalsIgnoreCase("W") || reportDistribution.equalsIgnoreCase("M") || reportDistribution.equalsIgnoreCase("Y")){
						if(rsReport!=null){
							opBuffer.append("<CustomReport>"+"\n");
							while(rsReport.next())
							{
								dateFrom = rsReport.getString(1);
								opBuffer.append(sXMLGen.writeValueOf("DateFrom",rsReport.wasNull()?null:dateFrom.trim()));
								dateTo = rsReport.getString(2);
								opBuffer.append(sXMLGen.writeValueOf("DateTo",rsReport.wasNull()?null:dateTo.trim()));
								dataDefIndex = rsReport.getString(3);
								opBuffer.append(sXMLGen.writeValueOf("DataDefIndex",rsReport.wasNull()?null:dataDefIndex.trim()));
								String noOfDocuments = rsReport.getString(4);
								opBuffer.append(sXMLGen.writeValueOf("Count",rsReport.wasNull()?null:noOfDocuments.trim()));
								opBuffer.append("\n");
							}	
							opBuffer.append("</CustomReport>"+"\n");
							rsReport.close();
						}		
					}
				}
				else if(reportType.equalsIgnoreCase("DDFCR")){
					// DDFCR rows add IndexId and IndexValue after the data definition index, which
					// gives five columns for D or T and six for W, M or Y.
					if(reportDistribution.equalsIgnoreCase("D") || reportDistribution.equalsIgnoreCase("T")){
						if(rsReport!=null){					
							opBuffer.append("<CustomReport>"+"\n");
							while(rsReport.next())
							{
								dateFrom = rsReport.getString(1);
								opBuffer.append(sXMLGen.writeValueOf("CreatedDateTime",rsReport.wasNull()?null:dateFrom.trim()));
								dataDefIndex = rsReport.getString(2);
								opBuffer.append(sXMLGen.writeValueOf("DataDefIndex",rsReport.wasNull()?null:dataDefIndex.trim()));
								String indexID = rsReport.getString(3);
								opBuffer.append(sXMLGen.writeValueOf("IndexId",rsReport.wasNull()?null:indexID.trim()));
								String indexValue = rsReport.getString(4);
								opBuffer.append(sXMLGen.writeValueOf("IndexValue",rsReport.wasNull()?null:indexValue.trim()));
								String noOfDocuments = rsReport.getString(5);
								opBuffer.append(sXMLGen.writeValueOf("Count",rsReport.wasNull()?null:noOfDocuments.trim()));
								opBuffer.append("\n");
							}	
							opBuffer.append("</CustomReport>"+"\n");
							rsReport.close();
						}	  	  
					}else
					if(reportDistribution.equalsIgnoreCase("W") || reportDistribution.equalsIgnoreCase("M") || reportDistribution.equalsIgnoreCase("Y")){
						if(rsReport!=null){
							opBuffer.append("<CustomReport>"+"\n");
							while(rsReport.next())
							{
								dateFrom = rsReport.getString(1);
								opBuffer.append(sXMLGen.writeValueOf("DateFrom",rsReport.wasNull()?null:dateFrom.trim()));
								dateTo = rsReport.getString(2);
								opBuffer.append(sXMLGen.writeValueOf("DateTo",rsReport.wasNull()?null:dateTo.trim()));
								dataDefIndex = rsReport.getString(3);
								opBuffer.append(sXMLGen.writeValueOf("DataDefIndex",rsReport.wasNull()?null:dataDefIndex.trim()));
								String indexID = rsReport.getString(4);
								opBuffer.append(sXMLGen.writeValueOf("IndexId",rsReport.wasNull()?null:indexID.trim()));
								String indexValue = rsReport.getString(5);
								opBuffer.append(sXMLGen.writeValueOf("IndexValue",rsReport.wasNull()?null:indexValue.trim()));
								String noOfDocuments = rsReport.getString(6);
								opBuffer.append(sXMLGen.writeValueOf("Count",rsReport.wasNull()?null:noOfDocuments.trim()));
								opBuffer.append("\n");
							}	
							opBuffer.append("</CustomReport>"+"\n");
							rsReport.close();
						}		
					}	 
				}
				else if(reportType.equalsIgnoreCase("NODDF")){
					if(rsReport!=null){
						opBuffer.append("<CustomReport>"+"\n");
						while(rsReport.next())
						{
							String noOfDocuments = rsReport.getString(1);
							opBuffer.append(sXMLGen.writeValueOf("Count",rsReport.wasNull()?null:noOfDocuments.trim()));
							opBuffer.append("\n");
						}	
						opBuffer.append("</CustomReport>"+"\n");
						rsReport.close();
					}	
				}
			}
			opBuffer.append(sXMLGen.closeOutputFile("NGOGetCustomReport"));
			// The cursor and statement are also closed in the finally block, so a failure while
			// writing the output still releases them.
			if(rsReport!=null) rsReport.close();
			if(cstmt!=null) cstmt.close();
		}
		catch(SQLException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			// A zero vendor error code means the driver supplied only a SQL state, so the message
			// is built from that state; otherwise the driver's message is used.
			mainCode = -1003;
			if(ex.getErrorCode()==0){
				errMsg = new JTSSQLError(ex.getSQLState()).getMessage()+"(SQL State : "+ex.getSQLState()+")";
			} else{
				errMsg = ex.getMessage();
			}
		}
		catch(NumberFormatException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			// A number format failure carries no message, only code -1012.
			mainCode = -1012;
		}
		catch(NullPointerException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			// A null pointer failure maps to code -1001 with no message.
			mainCode = -1001;
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			// Any other exception or Error maps to -1000 and carries its toString text.
			mainCode = -1000;
			errMsg = ex.toString();
		}
		catch(Error ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode = -1000;
			errMsg = ex.toString();
		}
		finally
		{
			try
			{
				if(rsReport!=null) rsReport.close();
				if(cstmt!=null) cstmt.close();
			} catch(Exception ignored){}
			// The exception is raised only after the close attempts, whose own failures are
			// ignored; on success mainCode stays 0 and the built XML is returned.
			if(mainCode != 0){
				throw(new JTSException(mainCode,errMsg));
			}
		}	
		return(opBuffer.toString());
	}
}
