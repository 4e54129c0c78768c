/*
 * Runs the summary-report database function for one user and turns its output into an XML reply.
 * execute reads each filter from the request and sends an empty value as SQL NULL, except
 * LookInFolder and Level, which become 0. It packs the repeated global-index and data-definition
 * criteria into delimited strings. The function returns a cursor name; fetching that cursor gives
 * a status and the name of a second cursor, whose columns and rows become the ReportData section.
 * Any caught exception is turned into a negative code and rethrown as JTSException from the
 * finally block, so a string is returned only on success.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOGenerateSummaryReport extends NGOServerInterface
{
public NGOGenerateSummaryReport()
{
}

public String execute(Connection con,XMLParser inputParser,XMLGenerator outputGenerator) throws JTSException
{
	StringBuffer buffer=null;
	PreparedStatement pstmt=null;
	int errorCode=0, userDBId=0;
	String errorDescription=null;
	ResultSet rsStatus=null,rsCategoryList=null,rsFolderList=null;
	Statement stmt = null;
	ServerProperty.getReference();
	 
	 int j = 0;
	 String[] colName=null;
	int colindex=0;
	try
	{
		inputParser.getValueOf("CabinetName");
		// Autocommit is switched off because PostgreSQL keeps the cursors returned by the function
		// open only inside the current transaction; the FETCH statements below must run before
		// commit or rollback.
		con.setAutoCommit(false);
		pstmt=con.prepareStatement("Select PRTGenerateSummaryReport(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		// An empty or non-numeric UserDBId throws NumberFormatException, which is reported as
		// -1012.
		userDBId=Integer.parseInt(inputParser.getValueOf("UserDBId"));
		pstmt.setInt(1,userDBId);
		pstmt.setString(2,DatabaseTransactionServer.hostName);
		String from=inputParser.getValueOf("DateFrom");
		// Empty means not supplied: the parameter is sent as SQL NULL rather than as an empty
		// string.
		if(!from.equals(""))
			pstmt.setString(3,from);
		else
			pstmt.setNull(3,Types.CHAR);
		String to=inputParser.getValueOf("DateTo");
		if(!to.equals(""))
			pstmt.setString(4,to);
		else
			pstmt.setNull(4,Types.CHAR);
		String object=inputParser.getValueOf("ObjectType");
		if(!object.equals(""))
			pstmt.setString(5,object);
		else
			pstmt.setNull(5,Types.CHAR);
		String lookInFolderValue=inputParser.getValueOf("LookInFolder");
		// A missing folder is sent as 0, not NULL.
		if(!lookInFolderValue.equals(""))
			pstmt.setInt(6,Integer.parseInt(lookInFolderValue));
        else
            pstmt.setInt(6,0);
		String folderSearchSubFolders=inputParser.getValueOf("IncludeSubFolder");
		if(folderSearchSubFolders.equals(""))
			pstmt.setNull(7,Types.CHAR);
		else
			pstmt.setString(7,folderSearchSubFolders);
		// The criteria are searched only between the bounds of the GlobalIndexCriterion element,
		// and noOfFields is the number of GlobalIndexCriteria entries inside it.
		int startIndex=inputParser.getStartIndex("GlobalIndexCriterion", 0, 0);
		int endIndex=inputParser.getEndIndex("GlobalIndexCriterion", 0, 0);
		int noOfFields=inputParser.getNoOfFields("GlobalIndexCriteria",startIndex,endIndex);
		if(noOfFields>0)
		{
	       int startIndexCount=0;
	       buffer=new StringBuffer(255);
		   // Each entry is written as IndexType=IndexId, Char255, Operator, Char255, value,
		   // Char248, JoinCondition, Char252. In the value a '*' wildcard becomes the SQL '%', so
		   // a search value ab* is sent as ab%.
		   while(noOfFields-->0 )
		   {
			   startIndexCount=inputParser.getStartIndex("GlobalIndexCriteria",startIndex,endIndex);
			   int endIndexCount=inputParser.getEndIndex("GlobalIndexCriteria",startIndexCount,endIndex);
			   buffer.append(inputParser.getValueOf("IndexType",startIndexCount,endIndexCount));
			   buffer.append("=");
			   buffer.append(inputParser.getValueOf("IndexId",startIndexCount,endIndexCount));
			   buffer.append(JTSConstant.Char255);
			   buffer.append(inputParser.getValueOf("Operator",startIndexCount,endIndexCount));
			   buffer.append(JTSConstant.Char255);
			   buffer.append(inputParser.convertToSQLString(inputParser.getValueOf("IndexValue",startIndexCount,endIndexCount)).replace('*','%'));
			   buffer.append(JTSConstant.Char248);
			   buffer.append(inputParser.getValueOf("JoinCondition",startIndexCount,endIndexCount));
			   buffer.append(JTSConstant.Char252);
			   // Moves the search start past the entry just read so that the next getStartIndex
			   // finds the following entry rather than the same one.
			   startIndex=endIndexCount;
		   }
		   pstmt.setString(8,buffer.toString());
		}
		else{
            			pstmt.setNull(8,Types.CHAR);
        }
		
		String dataDefIndex1 = inputParser.getValueOf("DataDefIndex");
		
		if(dataDefIndex1.equals(""))
        {
            			pstmt.setNull(9,Types.INTEGER);
        }
        else
        {
        	pstmt.setInt(9,Integer.parseInt(dataDefIndex1.trim()));
        }
		
		
		int startDataDef=0,endDataDef=0;
		
		startDataDef=inputParser.getStartIndex("DataDefCriterion", 0, 0);
		endDataDef=inputParser.getEndIndex("DataDefCriterion", 0, 0);
		// The data-definition parameter is built only when a DataDefCriterion element with a
		// non-empty range exists; otherwise parameter 10 is NULL.
		if ( endDataDef > startDataDef)
		{
			noOfFields=inputParser.getNoOfFields("DataDefCriteria",startDataDef, endDataDef);
			buffer=new StringBuffer(500);
			if(noOfFields>0)
			{
				 // This encoding differs from the global one: all five fields (DataDefIndex,
				 // IndexId, Operator, value, JoinCondition) are separated by Char255, with no '='
				 // or Char248, and each entry ends with Char252.
				 while(noOfFields-->0)
				 {
					 startDataDef=inputParser.getStartIndex("DataDefCriteria",startDataDef, endDataDef);
					 int endDataDefCount=inputParser.getEndIndex("DataDefCriteria",startDataDef, endDataDef);
					 buffer.append(inputParser.getValueOf("DataDefIndex",startDataDef, endDataDefCount));
					 buffer.append(JTSConstant.Char255);
					 buffer.append(inputParser.getValueOf("IndexId",startDataDef, endDataDefCount));
					 buffer.append(JTSConstant.Char255);
					 buffer.append(inputParser.getValueOf("Operator",startDataDef, endDataDefCount));
					 buffer.append(JTSConstant.Char255);
					 buffer.append(inputParser.convertToSQLString(inputParser.getValueOf("IndexValue",startDataDef, endDataDefCount)).replace('*','%'));
					 buffer.append(JTSConstant.Char255);
					 buffer.append(inputParser.getValueOf("JoinCondition",startDataDef, endDataDefCount));
					 buffer.append(JTSConstant.Char252);
					 startDataDef=endDataDefCount;
				 }
			}
			// The buffer is empty when the element holds no DataDefCriteria, and in that case NULL
			// is sent.
			if(buffer.length()>0)
		         pstmt.setString(10,buffer.toString());
		      else{
		            pstmt.setNull(10,Types.CHAR);
		        }
		        
		}
		else
		{
			pstmt.setNull(10,Types.CHAR);
		}
		
		String includeLeafFlag=inputParser.getValueOf("IncludeLeafFlag");
		if(!includeLeafFlag.equals(""))
			pstmt.setString(11,includeLeafFlag);
		else
			pstmt.setNull(11,Types.CHAR);
		String folderPathFlag=inputParser.getValueOf("FolderPathFlag");
		if(!folderPathFlag.equals(""))
			pstmt.setString(12,folderPathFlag);
		else
			pstmt.setNull(12, Types.CHAR);
		String reportType=inputParser.getValueOf("ReportType");
		if(!reportType.equals(""))
			pstmt.setString(13,reportType);
		else
			pstmt.setNull(13,Types.CHAR);
		String levelValue=inputParser.getValueOf("Level");
		// Level defaults to 0 when empty; any other non-numeric text fails with -1012.
		pstmt.setInt(14,Integer.parseInt(levelValue.equals("")?"0":levelValue));
		String groupList=inputParser.getValueOf("GroupList");
		if(!groupList.equals(""))
			pstmt.setString(15,groupList);
		else
			pstmt.setNull(15, Types.CHAR);
		
		pstmt.execute();
		buffer=new StringBuffer(500);
		// The function's single result row holds the name of a refcursor, which is read with FETCH
		// ALL IN and the quoted name.
		rsStatus=pstmt.getResultSet();
		if(rsStatus!=null && rsStatus.next()){
			stmt=con.createStatement(); 
			//cursor returned by the procedure
			rsFolderList=stmt.executeQuery("FETCH ALL IN  \"" + rsStatus.getString(1).trim() + "\"");
			rsFolderList.next();
			// The first row of the outer cursor holds the status in column 1 and, on success, the
			// name of the cursor with the report rows in column 2.
			errorCode=Integer.parseInt(rsFolderList.getString(1).trim());
			
		
			buffer.append(outputGenerator.createOutputFile("NGOGenerateSummaryReport"));
			buffer.append(outputGenerator.writeValueOf("Status", String.valueOf(errorCode)));
			// A negative status is reported in the XML with its database message and is not
			// thrown, so the caller still receives a reply.
			if(errorCode<0)
			{
				buffer.append(outputGenerator.writeValueOf("Error", JTSDBError.getMessage(errorCode, con, userDBId)));
				con.rollback();
			}
			else
			{ 

				rsCategoryList=stmt.executeQuery("FETCH ALL IN  \"" + rsFolderList.getString(2).trim() + "\"");
				
				buffer.append("<ReportData>");
				// The column names read here are reused below as the element names for each row's
				// values.
				ResultSetMetaData rsmd =  rsCategoryList.getMetaData();	//column header name
				colindex = 0;
				colindex = rsmd.getColumnCount();
				if(rsmd!=null)
				{
					buffer.append("<Columns>");
					colName = new String[colindex];
					for(int c=0; c<colindex; c++)
					{
						colName[c]=rsmd.getColumnName(c+1);
						buffer.append(outputGenerator.writeValueOf("Column", rsmd.getColumnName(c+1)));
					}
					buffer.append("</Columns>");
				}
				String field_value = "";
				while(rsCategoryList.next())
				{
					buffer.append("<Rows>");
					for(j=0;j<colindex;j++){
						// String.valueOf turns a SQL NULL into the text "null", which is then
						// written as empty. A stored value that is literally "null" in any case
						// also becomes empty.
						field_value = String.valueOf(rsCategoryList.getObject(j+1)).trim();
						if(field_value.equalsIgnoreCase("null")) 
							field_value = "" ;
						else
							field_value = field_value.trim();
						
					    buffer.append(outputGenerator.writeValueOf(colName[j], field_value));
					    }
					buffer.append("</Rows>");
				}
				buffer.append("</ReportData>");
				
			}
			// The commit also closes both cursors, so nothing more can be fetched from them after
			// this line.
			con.commit();
		}
		buffer.append(outputGenerator.closeOutputFile("NGOGenerateSummaryReport"));
	}
	catch(SQLException e)
	{
		try
		{
			con.rollback();
		}
		catch(Exception ignored)
		{
		}
		DatabaseTransactionServer.errorlog.debug("",e);	
		// Maps a database failure to -1003. When the driver gives error code 0, the description
		// comes from JTSSQLError for the SQL state, with the state appended.
		errorCode=-1003;
		if (e.getErrorCode() == 0)
			errorDescription=new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
		else
			errorDescription=e.getMessage();
	}
	catch(NumberFormatException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		// Number and null-pointer failures set only a code, so the thrown JTSException carries a
		// null description.
		errorCode=-1012;
	}
	catch(NullPointerException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		errorCode=-1001;
	}
	catch(Exception e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		errorCode=-1000;
		errorDescription=e.toString();
	}
	catch(Error e)
    {
		DatabaseTransactionServer.errorlog.debug("",e);
        errorCode=-1000;
        errorDescription=e.toString();
    }
	finally
	{
		try
		{
			 if(rsStatus!=null)
	                rsStatus.close();
	         if(rsFolderList!=null)
	                rsStatus.close();
	         if(rsCategoryList!=null)
	                rsStatus.close();
	         if(stmt!=null)
		           stmt.close();
			if(pstmt!=null)
				pstmt.close();
		}
		catch(Exception ignored){}
		// Throwing here, after the statements are closed, replaces the return value for every
		// caught failure.
		if(errorCode!=0)
			throw new JTSException(errorCode, errorDescription);
	}
	return buffer.toString();
}


}
