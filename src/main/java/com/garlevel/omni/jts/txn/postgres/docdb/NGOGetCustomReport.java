/*
 * Builds a custom report as XML from a PostgreSQL function that returns a cursor. Request fields
 * fill the eleven parameters of PRTGetCustomReport: empty fields are sent as SQL NULL, the
 * DataDefIndex list and the DataDefCriteria entries are packed into delimited strings, and
 * ReportDistribution defaults to T. The function's value names a cursor, which is fetched; its
 * first row holds a return code and, when that code is not negative, SQL text that is then run.
 * The rows of that result become CustomReport entries whose fields depend on ReportType and
 * ReportDistribution, and failures become a JTSException in the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOGetCustomReport extends NGOServerInterface{
	public NGOGetCustomReport()
	{
	}
	/**
	 * Returns the XML document, or throws a JTSException: -1003 for SQL errors, -1012 for a bad
	 * number such as UserDBId, -1001 for a null, and -1000 for anything else.
	 */
	public String execute(Connection con,XMLParser xmlParser,XMLGenerator xmlGen) throws JTSException
	{
	    StringBuffer strBuff=null;
	    PreparedStatement  stmt = null;
	    Statement stmt1 = null;
	    Statement reportStmt = null;
	    String strErrStr=	null;
	    ResultSet rs		=	null;
	    ResultSet fetchRs	= 	null;
	    ResultSet reportRs	= 	null;
	    int errCode=0;
	    try{
                // Auto-commit is turned off because a cursor returned by a PostgreSQL function
                // stays open only within the transaction that created it. With auto-commit on, the
                // FETCH below would not find the cursor.
                con.setAutoCommit(false);
	        String strCabName = xmlParser.getValueOf("CabinetName");
	        
                stmt = con.prepareStatement("Select PRTGetCustomReport(?,?,?,?,?,?,?,?,?,?,?)");
	        
                // UserDBId must be numeric; otherwise the request ends with -1012 before anything
                // is executed.
                int omniUserDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
                stmt.setInt(1, omniUserDBId);
                
                stmt.setString(2, DatabaseTransactionServer.hostName);
                
                String strReportType = xmlParser.getValueOf("ReportType");
                // Each optional text parameter is bound as SQL NULL when its request field is
                // empty, with CHAR or VARCHAR chosen per position.
                if(!strReportType.equals("")){
                    stmt.setString(3, strReportType);
                }
                else{
                    stmt.setNull(3,Types.CHAR);
                }
                
                String strLookInFold = xmlParser.getValueOf("LookInFolder");
                if(!strLookInFold.equals("")){
                    stmt.setString(4, strLookInFold);
                }
                else{
                    stmt.setNull(4,Types.VARCHAR);
                }
                
                String strIncldSubFld = xmlParser.getValueOf("IncludeSubFolder");
                if(!strIncldSubFld.equals("")){
                    stmt.setString(5, strIncldSubFld);
                }
                else{
                    stmt.setNull(5,Types.CHAR);
                }
                
                String strObjectType = xmlParser.getValueOf("ObjectType");
                if(!strObjectType.equals("")){
                    stmt.setString(6, strObjectType);
                }
                else{
                    stmt.setNull(6,Types.CHAR);
                }
                
                String strDateFrom1 = xmlParser.getValueOf("DateFrom");
                if(!strDateFrom1.equals("")){
                    stmt.setString(7, strDateFrom1);
                }
                else{
                    stmt.setNull(7,Types.VARCHAR);
                }
                
                String strDateTo1 = xmlParser.getValueOf("DateTo");
                if(!strDateTo1.equals("")){
                    stmt.setString(8, strDateTo1);
                }
                else{
                    stmt.setNull(8,Types.VARCHAR);
                }
                
                // DataDefinitions is parsed by its own parser, so its DataDefIndex values can be
                // walked with getFirstValueOf and then getNextValueOf, in that order.
                XMLParser xmlPrs=new XMLParser(xmlParser.getValueOf("DataDefinitions"));
                int ddfnListCount=xmlPrs.getNoOfFields("DataDefIndex");
                String strDataDefnList="";
		// Every index, including the last, is followed by Char255, so indexes 3 and 7 are packed
		// as 3, Char255, 7, Char255.
		if(ddfnListCount >0){
                    StringBuffer strBuffDDfndIndex = new StringBuffer();
                    strBuffDDfndIndex.append(xmlPrs.getFirstValueOf("DataDefIndex"));
                    strBuffDDfndIndex.append(JTSConstant.Char255);
                    for(int i = 1; i < ddfnListCount; i++){
                        strBuffDDfndIndex.append(xmlPrs.getNextValueOf("DataDefIndex"));
                        strBuffDDfndIndex.append(JTSConstant.Char255);
                    }
                    strDataDefnList = strBuffDDfndIndex.toString();
                }

                if(!strDataDefnList.equals("")){
                    // The packed list is sent as a character stream whose length is its count of
                    // chars.
                    stmt.setCharacterStream(9, new StringReader(strDataDefnList), strDataDefnList.length());
                }
                else{
                    stmt.setNull(9,Types.VARCHAR);
                }
	        
                int rootStartIndex = 0;
                int rootEndIndex = 0;
                int ddfnDataCount = 0;
                // The criteria are read from the main request by position. The DataDefCriterion
                // section bounds the search, and each DataDefCriteria block inside it gives one
                // entry.
                int dataDefCritStartIndex = xmlParser.getStartIndex("DataDefCriterion",rootStartIndex,rootEndIndex);
                int dataDefCrittEndIndex = 	xmlParser.getEndIndex("DataDefCriterion",dataDefCritStartIndex,rootEndIndex);
                int criteriaCount = xmlParser.getNoOfFields("DataDefCriteria",dataDefCritStartIndex,dataDefCrittEndIndex);
		StringBuffer strBuffDDFIndexCr = null;
                String strDataDefnCrit="";

                if(criteriaCount > 0){
                    strBuffDDFIndexCr = new StringBuffer(500);
                    // Each pass packs one block's DataDefIndex, IndexId and IndexValue, separated
                    // by Char255 and ended by Char252. Two criteria give d1, Char255, i1, Char255,
                    // v1, Char252, d2, Char255, i2, Char255, v2, Char252.
                    while(criteriaCount > 0){
                        int usrStartIndex = xmlParser.getStartIndex("DataDefCriteria",dataDefCritStartIndex,dataDefCrittEndIndex);
                        int usrEndIndex = xmlParser.getEndIndex("DataDefCriteria",usrStartIndex,dataDefCrittEndIndex);
                    
                        String strDDFIndex1 = xmlParser.getValueOf("DataDefIndex",usrStartIndex,usrEndIndex);
                        String strIndexId1 = xmlParser.getValueOf("IndexId",usrStartIndex,usrEndIndex);
                        String strIndexValue1 = xmlParser.getValueOf("IndexValue",usrStartIndex,usrEndIndex);

                        strBuffDDFIndexCr.append(strDDFIndex1).append(JTSConstant.Char255);
                        strBuffDDFIndexCr.append(strIndexId1).append(JTSConstant.Char255);
                        strBuffDDFIndexCr.append(strIndexValue1).append(JTSConstant.Char252);

                        // Moving the start to this block's end makes the next pass find the
                        // following block instead of the same one again.
                        dataDefCritStartIndex = usrEndIndex;
                        criteriaCount--;
                    }
                    strDataDefnCrit = strBuffDDFIndexCr.toString();
                }
                if(!strDataDefnCrit.equals("")){
                    stmt.setCharacterStream(10, new StringReader(strDataDefnCrit), strDataDefnCrit.length());
                }
                else{
                    stmt.setNull(10,Types.VARCHAR);
                }
                
                String strReportDistb = xmlParser.getValueOf("ReportDistribution");
                // An empty ReportDistribution becomes T, and the same value later picks which
                // columns are read from the report.
                if(strReportDistb.equals("")){
                    strReportDistb = "T";
                }
                stmt.setString(11,String.valueOf(strReportDistb));
                
                // The statement, as the driver renders it, is logged at debug level before it
                // runs.
                DatabaseTransactionServer.errorlog.debug("query := "+stmt.toString());
                stmt.execute();
	        
                strBuff=new StringBuffer(5000);
	        strBuff.append(xmlGen.createOutputFile("NGOGetCustomReport"));
	        
	        rs=stmt.getResultSet();
	        // If the function returns no row, nothing is fetched and the document holds only its
	        // opening and closing tags.
	        stmt1=con.createStatement();
                if(rs!=null && rs.next())
	        {
                    // The function's value is a cursor name. It is double-quoted in FETCH ALL IN
                    // so that its case is kept as PostgreSQL stores it.
                    String strCursor1 =	rs.getString(1).trim();
                    fetchRs	= stmt1.executeQuery("FETCH ALL IN "+" \""+strCursor1+"\"");

					if(fetchRs != null && fetchRs.next()){
						// Column 1 of the first fetched row is a return code. A negative code
						// writes Status and an Error message, and no report is run; a zero or
						// positive code writes no Status element.
						int retCode = fetchRs.getInt(1);

						if(retCode < 0){
							strBuff.append(xmlGen.writeValueOf("Status",String.valueOf(retCode)));
							strBuff.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(retCode,con,omniUserDBId)));

						}
						else
						{
						    // Column 2 holds the report's SQL text, which is executed as given; a
						    // null text produces no report section.
						    String strSqlStmt = fetchRs.getString(2);
						    if(strSqlStmt != null){
                                reportStmt = con.createStatement();
                                reportRs = reportStmt.executeQuery(strSqlStmt);
                                // Output columns depend on the report type and the report distribution
                                if(strReportType.equalsIgnoreCase("DDFNS")){
                                    // For DDFNS, D and T give each row's CreatedDateTime,
                                    // DataDefIndex and Count. W, M and Y put DateFrom and DateTo
                                    // bounds in place of the created time. Any other distribution
                                    // writes no CustomReport element.
                                    if(strReportDistb.equalsIgnoreCase("D") || strReportDistb.equalsIgnoreCase("T")){
					strBuff.append("<CustomReport>\n");
                                        while(reportRs.next()){
                                            String strCreatedDateTime = reportRs.getString(1);
                                            // wasNull tests the column just read, so a null column
                                            // gives writeValueOf a null value and trim is never
                                            // called on it.
                                            strBuff.append(xmlGen.writeValueOf("CreatedDateTime",reportRs.wasNull()?null:strCreatedDateTime.trim()));
                                            String strDataDefindx = reportRs.getString(2);
                                            strBuff.append(xmlGen.writeValueOf("DataDefIndex",reportRs.wasNull()?null:strDataDefindx.trim()));
                                            String strCount = reportRs.getString(3);
                                            strBuff.append(xmlGen.writeValueOf("Count",reportRs.wasNull()?null:strCount.trim()));
                                            strBuff.append("\n");
                                        }
					strBuff.append("</CustomReport>\n");	
									reportRs.close();
                                    }
                                    else if(strReportDistb.equalsIgnoreCase("W") || strReportDistb.equalsIgnoreCase("M") || strReportDistb.equalsIgnoreCase("Y")){
                                        strBuff.append("<CustomReport>\n");
                                        while(reportRs.next()){
                                            String strDatefrom = reportRs.getString(1);
                                            strBuff.append(xmlGen.writeValueOf("DateFrom",reportRs.wasNull()?null:strDatefrom.trim()));
                                            String strDateto = reportRs.getString(2);
                                            strBuff.append(xmlGen.writeValueOf("DateTo",reportRs.wasNull()?null:strDateto.trim()));
                                            String strDataDefindx = reportRs.getString(3);
                                            strBuff.append(xmlGen.writeValueOf("DataDefIndex",reportRs.wasNull()?null:strDataDefindx.trim()));
                                            String strCount = reportRs.getString(4);
                                            strBuff.append(xmlGen.writeValueOf("Count",reportRs.wasNull()?null:strCount.trim()));
                                            strBuff.append("\n");
                                        }
										strBuff.append("</CustomReport>\n");	
										reportRs.close();
                                    }
                                }
								else if(strReportType.equalsIgnoreCase("DDFCR")){
									// DDFCR adds IndexId and IndexValue to the DDFNS columns,
									// which moves Count to column 5 for D and T and to column 6
									// for W, M and Y.
									if(strReportDistb.equalsIgnoreCase("D") || strReportDistb.equalsIgnoreCase("T")){
										strBuff.append("<CustomReport>\n");
										while(reportRs.next()){
											String strCreatedDateTime = reportRs.getString(1);
											strBuff.append(xmlGen.writeValueOf("CreatedDateTime",reportRs.wasNull()?null:strCreatedDateTime.trim()));
												String strdatfDefindx = reportRs.getString(2);
											strBuff.append(xmlGen.writeValueOf("DataDefIndex",reportRs.wasNull()?null:strdatfDefindx.trim()));
												String strIndexid = reportRs.getString(3);
											strBuff.append(xmlGen.writeValueOf("IndexId",reportRs.wasNull()?null:strIndexid.trim()));
												String strIndexval = reportRs.getString(4);
											strBuff.append(xmlGen.writeValueOf("IndexValue",reportRs.wasNull()?null:strIndexval.trim()));
												String strCount = reportRs.getString(5);
											strBuff.append(xmlGen.writeValueOf("Count",reportRs.wasNull()?null:strCount.trim()));
											strBuff.append("\n");
										}
										strBuff.append("</CustomReport>\n");
										reportRs.close();
									}
									else if(strReportDistb.equalsIgnoreCase("W") || strReportDistb.equalsIgnoreCase("M") || strReportDistb.equalsIgnoreCase("Y")){
										strBuff.append("<CustomReport>\n");
										while(reportRs.next()){
											String strDatefrom = reportRs.getString(1);
											strBuff.append(xmlGen.writeValueOf("DateFrom",reportRs.wasNull()?null:strDatefrom.trim()));
											String strDateto = reportRs.getString(2);
											strBuff.append(xmlGen.writeValueOf("DateTo",reportRs.wasNull()?null:strDateto.trim()));
											String strdatfDefindx = reportRs.getString(3);
											strBuff.append(xmlGen.writeValueOf("DataDefIndex",reportRs.wasNull()?null:strdatfDefindx.trim()));
											 String strIndexid = reportRs.getString(4);
											strBuff.append(xmlGen.writeValueOf("IndexId",reportRs.wasNull()?null:strIndexid.trim()));
											 String strIndexval = reportRs.getString(5);
											strBuff.append(xmlGen.writeValueOf("IndexValue",reportRs.wasNull()?null:strIndexval.trim()));
											 String strCount = reportRs.getString(6);
											strBuff.append(xmlGen.writeValueOf("Count",reportRs.wasNull()?null:strCount.trim()));
											strBuff.append("\n");
										}
										strBuff.append("</CustomReport>\n");
										reportRs.close();
									}								
								}
								else if(strReportType.equalsIgnoreCase("NODDF")){
									// NODDF ignores the distribution and writes only a Count for
									// each row.
									strBuff.append("<CustomReport>\n");
									while(reportRs.next()){
										String strCount = reportRs.getString(1);
										strBuff.append(xmlGen.writeValueOf("Count",reportRs.wasNull()?null:strCount.trim()));
										strBuff.append("\n");
									}
									strBuff.append("</CustomReport>\n");
									reportRs.close();		
								}
							}
						}							
					}         
	        }
	        // The closing tag is written on every path that reaches here: after a negative return
	        // code, an empty cursor, or a report type other than DDFNS, DDFCR or NODDF, which
	        // writes nothing between the tags.
	        strBuff.append(xmlGen.closeOutputFile("NGOGetCustomReport"));
	        strErrStr=null;
	        // Result sets and the main statement are closed here on success. The finally block
	        // closes them again, along with stmt1 and reportStmt, and ignores any exception from
	        // closing.
	        if(rs!=null)
	        rs.close();
			if(fetchRs!=null)
			fetchRs.close();
			if(reportRs!=null)
			reportRs.close();
	        if(stmt!=null)
			stmt.close();
    	}
        catch(SQLException sqle)
        {
            DatabaseTransactionServer.errorlog.debug("",sqle);
            errCode=-1003;
            // When the driver error code is 0, the message comes from JTSSQLError for the SQL
            // state, with that state appended; any other code uses the driver's message.
            if(sqle.getErrorCode()==0) 
            {
                    strErrStr=new JTSSQLError(sqle.getSQLState()).getMessage()+"(SQL State : "+ sqle.getSQLState() + ")";
            }
            else
            {
                    strErrStr=sqle.getMessage();
            }
    
        }  
        catch(NumberFormatException ne)
        {
            DatabaseTransactionServer.errorlog.debug("",ne);
            errCode=-1012;
    	}
        catch(NullPointerException npe)
        {
            DatabaseTransactionServer.errorlog.debug("",npe);
            errCode=-1001;
        }		
        catch(Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode=-1000;
            strErrStr=e.toString();
        }
        catch(Error er)
        {
            DatabaseTransactionServer.errorlog.debug("",er);
            errCode=-1000;
            strErrStr=er.toString();
        }
        finally{
            try{
                if(rs!=null)
                rs.close();
				if(fetchRs!=null)
				fetchRs.close();
				if(reportRs!=null)
				reportRs.close();
                if(stmt!=null)
				stmt.close();
				if(stmt1!=null)
				stmt1.close();
				if(reportStmt!=null)
				reportStmt.close();

            }
            
            catch(Exception e){}
            // A nonzero errCode is thrown from finally, so the return below is reached only when
            // no exception was caught.
            if(errCode!=0) throw new JTSException(errCode,strErrStr);
        }

        return strBuff.toString();
	}
}
