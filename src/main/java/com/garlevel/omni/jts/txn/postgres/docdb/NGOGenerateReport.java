/*
 * Builds a report by calling PRTGenerateReport with twelve parameters taken from the request XML.
 * It then runs the SQL query that the function returns and writes the rows to a CSV file in a
 * SystemReports folder under the working directory. Repeated request blocks (data-definition
 * criteria, output IndexId fields and global-index criteria) are flattened into single strings
 * that use JTSConstant separator characters. The function's one result string holds four parts
 * separated by Char255: a status code, the CSV header, the query text and the column count. The
 * reply XML gives the status and, on success, the file path and the number of rows written. Any
 * failure is rethrown as a JTSException with a code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;
import java.util.Stack;
import java.util.StringTokenizer;

public class NGOGenerateReport extends NGOServerInterface
{
	/**
	 * Returns the reply XML. Any exception or Error caught below is turned into a JTSException
	 * once the cleanup has run.
	 */
	public String execute(Connection con,XMLParser objXMLParser,XMLGenerator objXMLGenerator)
	throws JTSException
	{
		PreparedStatement pstmt=null;
		Statement stmt=null;
		ResultSet objResultSet=null,objResultSet1=null;
		String outputXml=null;
		String errDescription=null;
		ServerProperty.getReference();
	    
	    int errCode=0;
		BufferedWriter fp 	= null;
		int iBufferSize = 10000;
		StringBuffer stTmp = null;
		// One stack serves every criterion. Each matched date pushes exactly three tokens and pops
		// exactly three, so the stack is empty again before the next criterion.
		Stack sDate = new Stack();
		try
		{
			objXMLParser.getValueOf("CabinetName"); 
			pstmt = con.prepareStatement("Select PRTGenerateReport(?,?,?,?,?,?,?,?,?,?,?,?)");
			
			// Parameters are bound strictly in order through index. Each branch below advances it
			// exactly once, keeping the twelve positions aligned.
			int userDBId = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));

			short index=1;
			pstmt.setInt(index++,userDBId);
			pstmt.setString(index++,DatabaseTransactionServer.hostName);
			
			String objectType = objXMLParser.getValueOf("ObjectType");
			if(!objectType.equals(""))	
				pstmt.setString(index++,objectType); 
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			// DataDefIndex is trimmed before parsing; a non-numeric value gives code -1012.
			String dataDefIndex = objXMLParser.getValueOf("DataDefIndex");
			if(dataDefIndex.equals(""))	
				pstmt.setNull(index++, java.sql.Types.INTEGER); 
			else
				pstmt.setInt(index++,Integer.parseInt(dataDefIndex.trim())); 

			int index1 = 0, index2 = 0;
			int dataDefCriteriaIndex=0, noOfdataDefCriteria=0;
			// The start and end offsets bound the DataDefCriterion element. An end offset greater
			// than the start offset is taken to mean the element exists.
			index1 = objXMLParser.getStartIndex("DataDefCriterion",0,0);
			index2 = objXMLParser.getEndIndex("DataDefCriterion",0,0);			
			if (index2 > index1)
			{
				noOfdataDefCriteria = objXMLParser.getNoOfFields("DataDefCriteria",index1,index2);
				if (noOfdataDefCriteria > 0)
				{
					stTmp = new StringBuffer(500);
				
					//Int noOfdataDefCriteria is used as the counter.
					while(noOfdataDefCriteria-- > 0)
					{
						// Each pass searches from index1, which is then moved to the end of the
						// block just read, so repeated DataDefCriteria blocks are consumed in
						// document order.
						dataDefCriteriaIndex=objXMLParser.getStartIndex("DataDefCriteria", index1, index2);
						int dataDefCriteriaEnd=objXMLParser.getEndIndex("DataDefCriteria", dataDefCriteriaIndex, index2);
						
						// Dates given as d/m/yyyy are passed on as yyyy/m/d
						String indexValue = objXMLParser.getValueOf("IndexValue",dataDefCriteriaIndex,dataDefCriteriaEnd);
						
						// The pattern allows only three slash-separated parts, and popping
						// reverses their order: "5/3/2021" becomes "2021/3/5".
						if (indexValue.matches("\\d{1,2}/\\d{1,2}/\\d{4}")){
							
							StringTokenizer tokenizer = new StringTokenizer(indexValue,"/");
							
							while(tokenizer.hasMoreTokens()){
								sDate.push(tokenizer.nextToken());
							}
							indexValue = null;
							if(!(sDate.empty())){
								indexValue = sDate.pop() + "/" + sDate.pop() + "/" + sDate.pop();
							}
						}
						
						// Each criterion becomes DataDefIndex, IndexId, Operator, the SQL-escaped
						// value and JoinCondition. Char255 separates these fields and Char252 ends
						// the criterion.
						stTmp.append(objXMLParser.getValueOf("DataDefIndex", dataDefCriteriaIndex,dataDefCriteriaEnd));
						stTmp.append(JTSConstant.Char255);
						stTmp.append(objXMLParser.getValueOf("IndexId", dataDefCriteriaIndex,dataDefCriteriaEnd));
						stTmp.append(JTSConstant.Char255);
						stTmp.append(objXMLParser.getValueOf("Operator", dataDefCriteriaIndex,dataDefCriteriaEnd));
						stTmp.append(JTSConstant.Char255);
						stTmp.append(objXMLParser.convertToSQLString(indexValue));
						stTmp.append(JTSConstant.Char255);
						stTmp.append(objXMLParser.getValueOf("JoinCondition", dataDefCriteriaIndex,dataDefCriteriaEnd));
						stTmp.append(JTSConstant.Char252);
						
						index1=dataDefCriteriaEnd;
					}
					
				}
				// stTmp stays null when the element holds no DataDefCriteria, and the parameter is
				// then bound as NULL.
				if (stTmp != null && stTmp.length() > 0)
					pstmt.setString(index++,stTmp.toString());
				else
					pstmt.setNull(index++,java.sql.Types.CHAR);
			}
			else
				pstmt.setNull(index++,java.sql.Types.CHAR);
			
			index1=0;
			index2=0;
			
			// Check Output Fields
			index1 = objXMLParser.getStartIndex("OutputFields",0,0);
			index2 = objXMLParser.getEndIndex("OutputFields",0,0);
			
			if (index2 > index1)
			{
				// Assign value to stTmp
				stTmp = new StringBuffer(500);
				// The first IndexId is read with getFirstValueOf and the rest with getNextValueOf.
				// With three fields the loop runs twice (3>1, 2>1), and every id is followed by
				// Char255.
				int noOfOutputFields = objXMLParser.getNoOfFields("IndexId",index1,index2);
				if (noOfOutputFields > 0)
				{
					stTmp.append(objXMLParser.getFirstValueOf("IndexId",index1));
					stTmp.append(JTSConstant.Char255);
					
					//Int noOfOutputFields is used as the counter.
					while(noOfOutputFields-- > 1)
					{
						stTmp.append(objXMLParser.getNextValueOf("IndexId"));
						stTmp.append(JTSConstant.Char255);
					}
				}
				// An OutputFields element with no IndexId leaves stTmp empty, so NULL is bound.
				if (stTmp.length() > 0)
					pstmt.setString(index++,stTmp.toString());
				else
					pstmt.setNull(index++,java.sql.Types.CHAR);
			}
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			String dateFrom = objXMLParser.getValueOf("DateFrom");
			if(!dateFrom.equals(""))	
				pstmt.setString(index++,dateFrom); 
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			String dateTo = objXMLParser.getValueOf("DateTo");
			if(!dateTo.equals(""))	
				pstmt.setString(index++,dateTo); 
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			String lookInFolder = objXMLParser.getValueOf("LookInFolder");
			if(!lookInFolder.equals(""))	
				pstmt.setString(index++,lookInFolder); 
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			String includeSubFolder = objXMLParser.getValueOf("IncludeSubFolder");
			if(includeSubFolder.equals(""))	
				pstmt.setNull(index++, java.sql.Types.CHAR); 
			else
				pstmt.setString(index++,includeSubFolder); 
			
			String reportType = objXMLParser.getValueOf("ReportType");
			if(!reportType.equals(""))	
				pstmt.setString(index++,reportType); 
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			
		
			// Assignment of GlobalIndexCriteria starts Here
			
			
			index1=0;
			index2=0;
			int globalIndexCriteriaIndex=0, noOfglobalIndexCriteria = 0;
			index1 = objXMLParser.getStartIndex("GlobalIndexCriterion",0,0);
			index2 = objXMLParser.getEndIndex("GlobalIndexCriterion",0,0);
			// Unlike the earlier criterion element, there is no start/end check here; only the
			// count decides whether the string is built.
			noOfglobalIndexCriteria = objXMLParser.getNoOfFields("GlobalIndexCriteria",index1,index2);
			
			if(noOfglobalIndexCriteria>0){
				
				stTmp = new StringBuffer(255);
				
				//Int noOfglobalIndexCriteria is used as the counter.
				while(noOfglobalIndexCriteria-- > 0)
				{
					globalIndexCriteriaIndex=objXMLParser.getStartIndex("GlobalIndexCriteria", index1, index2);
					int globalIndexCriteriaEnd=objXMLParser.getEndIndex("GlobalIndexCriteria", globalIndexCriteriaIndex, index2);
					
					// Each global criterion becomes IndexType=IndexId, Char255, Operator, Char255,
					// the escaped value, Char248, JoinCondition and Char252. Asterisks in the
					// value become '%', so "ab*" is sent as "ab%".
					stTmp.append(objXMLParser.getValueOf("IndexType", globalIndexCriteriaIndex,globalIndexCriteriaEnd));
					stTmp.append("=");
					stTmp.append(objXMLParser.getValueOf("IndexId", globalIndexCriteriaIndex,globalIndexCriteriaEnd));
					stTmp.append(JTSConstant.Char255);
					stTmp.append(objXMLParser.getValueOf("Operator", globalIndexCriteriaIndex,globalIndexCriteriaEnd));
					stTmp.append(JTSConstant.Char255);
					stTmp.append(objXMLParser.convertToSQLString( objXMLParser.getValueOf("IndexValue", globalIndexCriteriaIndex,globalIndexCriteriaEnd)).replace('*','%'));					
					stTmp.append(JTSConstant.Char248);
					stTmp.append(objXMLParser.getValueOf("JoinCondition", globalIndexCriteriaIndex,globalIndexCriteriaEnd));
					stTmp.append(JTSConstant.Char252);
					
					index1=globalIndexCriteriaEnd;
				}
				
				pstmt.setString(index++,stTmp.toString());
			}
			else
				pstmt.setNull(index++, java.sql.Types.CHAR);
			
			pstmt.execute();
			outputXml = null;
			stTmp = new StringBuffer(500);
			
			
			// The opening tag is written before the result is read, and the closing tag is added
			// on every path that finishes without an exception.
			stTmp.append(objXMLGenerator.createOutputFile("NGOGenerateReport"));
			objResultSet = pstmt.getResultSet();
			if((objResultSet != null) && (objResultSet.next()))
			{
			
				String reportQuery = objResultSet.getString(1);
				// An empty result string gives a reply with only the opening and closing tags and
				// no Status.
				if (reportQuery.equals(""))
				{
					// Do nothing
				}
				else
				{	
					// The tokens are read in order: return code, CSV header, query text, column
					// count. StringTokenizer skips empty tokens, so an empty part would shift the
					// later ones.
					StringTokenizer sArray = new StringTokenizer(reportQuery, JTSConstant.Char255);
					int iReturnCode = Integer.parseInt(sArray.nextToken().trim());
				
					stTmp.append(objXMLGenerator.writeValueOf("Status", String.valueOf(iReturnCode)));
					if (iReturnCode < 0)
					{
						// Write Error
						stTmp.append(objXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(iReturnCode)));
					}
					else
					{
							String reportFileName = null;
							StringBuffer tmpValue = new StringBuffer();
							String tmpString = "";
							File fR = null;
							// The SystemReports folder is created under user.dir if it is absent;
							// mkdir creates only that one level.
							String fSeprator = System.getProperty("user.dir");
							tmpValue.append(fSeprator); 
							fR = new File(tmpValue.toString(),"SystemReports");
							if(!fR.exists())
								fR.mkdir();
							fR=null;
							fSeprator = null;
							fSeprator = File.separatorChar + "SystemReports" + File.separatorChar;
							tmpValue.append(fSeprator);					
							GregorianCalendar greCal = new GregorianCalendar();
							// The fields are YEAR, MONTH (zero-based, hence the +1), DAY_OF_MONTH,
							// HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, none of them
							// zero-padded. Together with the user id they make the file name.
							tmpString = greCal.get(1)+"-"+ (greCal.get(2) + 1) + "-" + greCal.get(5) + "-" +  greCal.get(11)	+"-"	+greCal.get(12)	+"-"	+ greCal.get(13) + "-" + greCal.get(14);
							reportFileName = tmpValue.toString() + "Omni_Report_"+tmpString + "_" + userDBId +".csv";		
							
							// The file is encoded with the server's configured charset and written
							// through a 10000-character buffer.
							fp = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFileName),DatabaseTransactionServer.charSet), iBufferSize);
							
							if(fp !=null)
							{
								// The header is written without a line break. Each data row starts
								// with newLine, so the header becomes the first line of the file.
								String strHeader = sArray.nextToken();
								fp.write(strHeader, 0, strHeader.length());
								fp.flush();
								String strTmp = sArray.nextToken();
								stmt = con.createStatement();
								// The query text from the function is run unchanged on a new
								// statement.
								objResultSet1 = stmt.executeQuery(strTmp);
								
								int columns = Integer.parseInt(sArray.nextToken().trim());												
								
								int i = 0;
								int count1 = 0;
																
								while( objResultSet1.next() )
								{
									fp.newLine();
									
									count1++;
									// Columns 1 to columns-1 are each followed by a comma, and the
									// last column is written after the loop with no comma. A NULL
									// becomes an empty field. Any other value is trimmed and
									// quoted, with inner quotes doubled: a"b becomes "a""b".
									for(i=1;i<columns;i++)
									{
										tmpString = objResultSet1.getString(i);
										if(objResultSet1.wasNull())
										{
											fp.write("");
											fp.write(",");
										}
										else 
										{
											fp.write("\"");
											fp.write(tmpString.trim().replace("\"", "\"\""));
											fp.write("\"");
											fp.write(",");
										}
									}								
									tmpString = objResultSet1.getString(columns);
									if(objResultSet1.wasNull())
									{
										fp.write("");
									}
									else
									{
										fp.write("\"");
										fp.write(tmpString.trim().replace("\"", "\"\""));
										fp.write("\"");
									}
								}
								// The file ends with a line break. fp is set to null after closing
								// so the finally block does not close it again.
								fp.newLine();
								objResultSet1.close();
								fp.flush();
								fp.close();
								fp = null;
										
								stTmp.append(objXMLGenerator.writeValueOf("ReportFileName", reportFileName));									
								// count1 is the number of data rows written, not counting the
								// header.
								stTmp.append(objXMLGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(count1)));																		
							}							
						}
				}
			}
			else
			{
				
			}
			
			stTmp.append(objXMLGenerator.closeOutputFile("NGOGenerateReport"));
			outputXml = stTmp.toString();
			stTmp = null;
			errDescription = null;
			// These are closed again in finally; JDBC close on an already closed object has no
			// effect.
			if(objResultSet!=null)
			objResultSet.close();
			if(pstmt!=null)
			pstmt.close();			
			if(stmt!=null)
			stmt.close();
			if(objResultSet1!=null)
					objResultSet1.close();

		}
		catch(SQLException sqlEx)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlEx);
			errCode	= -1003;
			// Every SQLException becomes code -1003 with the driver's message.
			errDescription	= sqlEx.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errCode	= -1012;
			errDescription	= nfe.getMessage();
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			errCode	= -1001;
			errDescription	= npe.getMessage();
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			errCode	= -1000;
			errDescription	= ex.getMessage();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			
			errCode	= -1000;
			errDescription	= e.getMessage();
		}
		finally
		{
			// Close failures are swallowed, so the code recorded by a catch block is what is
			// thrown to the caller.
			try
			{
				if(objResultSet!=null)
					objResultSet.close();
		
				if(stmt!=null)
					stmt.close();
				if(pstmt!=null)
					pstmt.close();
				if(objResultSet1!=null)
					objResultSet1.close();
				if(fp != null)
				{
					fp.close();
					fp = null;
				}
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
