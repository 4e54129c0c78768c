/*
 * Answers a paged request for rows of SDBLocationDetails of one LocType and returns them as an XML
 * string, optionally narrowed by extra integer column filters. The one execute method first checks
 * the user through the PRTCheckUser procedure, using the call syntax of the cabinet's database. A
 * negative status stops it with an Error element. Otherwise it counts the matches, reads the
 * column list from an empty query, and fetches up to the requested number of rows after or before
 * PreviousIndex by LocId. It then replaces each nonzero related-location column with that
 * location's name, and the finally block closes statements and restores auto-commit.
 */
package com.garlevel.omni.jts.txn.docdb.saas;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGSGetLocationDetailsList extends NGOServerInterface{

	public String execute(Connection con, XMLParser parser, XMLGenerator output) throws JTSException {

		int i = 0;
		int cols = 0;
		int startIndex=0;
		int endIndex = 0;
		String cabName						  = "";

		PreparedStatement st=null;
		PreparedStatement pst=null;
		StringBuffer fbuf=new StringBuffer();		
		StringBuffer buff=new StringBuffer();
		StringBuffer temp=new StringBuffer();
		StringBuffer sbuf=new StringBuffer();

		ResultSet rs = null;
		ResultSet rs1 = null;
		boolean autoClose = false;

		int totalRecords = 0;
		int          recordsFetched                                          =0;
		int userDbId=0;
		int previousIndex=0,locType=0,noOfRec=0;
		String sortOrder="";
		int j=0;
		String 		columnName="";
		String sqlquery="";
		String databaseType="";

		CallableStatement cst = null;
		int status = -1;

			try
			{
			// Auto-commit is turned off while the method runs, and autoClose records that finally
			// must turn it back on; if it was already off, pending work is committed first.
			if(con.getAutoCommit()){
				autoClose = true;
				try { con.setAutoCommit(false); } catch(SQLException sqle){}
			} else
				con.commit();

			cabName =	parser.getValueOf(					"CabinetName", "",						false);
			userDbId  =	Integer.parseInt(parser.getValueOf(	"UserDBId",		"0",     				false));	
			locType  =	Integer.parseInt(parser.getValueOf(	"LocType", "0", false));
			// NoOfRecordsToFetch defaults to 10, and any value of -1 or less is later widened to
			// the total match count.
			noOfRec =	Integer.parseInt(parser.getValueOf(	"NoOfRecordsToFetch","10",true));			
			sortOrder =	parser.getValueOf("SortOrder","A",true);
			// PreviousIndex is the LocId the page is measured from; with the default 0 and
			// ascending order, every positive LocId qualifies.
			previousIndex=	Integer.parseInt(parser.getValueOf(	"PreviousIndex","0",true));

			j=0;
			// Each Field element is searched for from the end of the previous one, held in j, so
			// the elements are visited in document order.
			for(i=0 ; i < parser.getNoOfFields("Field") ; i++)
		 	{
		 		startIndex = parser.getStartIndex("Field", j, 0);
				endIndex = parser.getEndIndex("Field", startIndex, 0);
				j = endIndex;

				// A Field with Type ParentLocId and Value 7 adds " and  ParentLocId=7" to both the
				// count and the page query; a Value that is not an int ends in a -1000
				// JTSException.
				String fieldType = parser.getValueOf("Type", startIndex, endIndex);
				// the field type is a column name and cannot be bound as a parameter
				if(!fieldType.trim().matches("\\w+"))
					throw new JTSException(-1000, "Invalid field type");
				fbuf.append(" and ");
				fbuf.append(" "+fieldType+"="); 	
				fbuf.append(Integer.parseInt(parser.getValueOf("Value", startIndex, endIndex)));
	
			}

			databaseType = ServerProperty.getReference().getDatabaseType(cabName).toString();
			boolean isPostgres = databaseType.equalsIgnoreCase("Postgres") || databaseType.equalsIgnoreCase("3");
			// The database type may arrive as a name or as its numeric code 1, 2 or 3, and each
			// dialect needs different call text.
			if(databaseType.equalsIgnoreCase("mssql") || databaseType.equalsIgnoreCase("1"))
				cst = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			else if(databaseType.equalsIgnoreCase("Oracle") || databaseType.equalsIgnoreCase("2"))
				cst = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			else if(isPostgres)
				cst = con.prepareCall("SELECT PRTCheckUser(?,?)");
			cst.setInt(1, userDbId);
			cst.setString(2, DatabaseTransactionServer.hostName);
			// For mssql and Oracle the procedure takes five parameters, of which 3 to 5 are
			// integer outputs and the fifth carries the status; the Postgres form takes only two.
			if(!isPostgres){
				cst.registerOutParameter(3, java.sql.Types.INTEGER);
				cst.registerOutParameter(4, java.sql.Types.INTEGER);
				cst.registerOutParameter(5, java.sql.Types.INTEGER);
			}
			cst.execute();

			if(!isPostgres)
				status = cst.getInt(5);
			else{
				// Postgres returns the status as the first token of the function result
				ResultSet checkRs = cst.getResultSet();
				// If the Postgres call yields no row or an empty string, status stays -1 and the
				// response carries an error.
				if(checkRs != null && checkRs.next()){
					String checkResult = checkRs.getString(1);
					checkRs.close();
					if(!checkResult.equals(""))
						status = Integer.parseInt(new StringTokenizer(checkResult, JTSConstant.Char255).nextToken().trim());
				}
			}
		
			buff.append("<NGOGetLocationDetailsList_Output>");
			buff.append(output.writeValueOf("Option", "NGOGetLocationDetailsList"));
			// With a negative status only Status and Error are written, and no location query is
			// run.
			if(status < 0){
				buff.append(output.writeValueOf("Status", String.valueOf(status)));
				buff.append(output.writeValueOf("Error", JTSDBError.getMessage(status,con,userDbId)));
			}
			else{				
				String countSql="";

							// The count ignores PreviousIndex and page size, so TotalNoOfRecords
							// reports every match for the LocType and field filters.
							countSql="Select count(*) from SDBLocationDetails where "				
						  		+" LocType="+locType+""+fbuf.toString();	
						  		//Get search count
						  	pst = con.prepareStatement(countSql);
							pst.execute();
							rs = pst.getResultSet();
							rs.next();
							totalRecords = rs.getInt(1);

								// The always-false condition returns no rows but still gives
								// metadata, so temp becomes the comma-separated list of all
								// columns and columnNames keeps the same order for the field loop
								// below.
								sqlquery="Select * from SDBLocationDetails where " 
						  			       		 +" 1=0";
						pst.close();
						pst = con.prepareStatement(sqlquery);
						pst.execute();
						rs = pst.getResultSet();
						
						ResultSetMetaData rsmd = rs.getMetaData();
						cols = rsmd.getColumnCount();	
						
						String columnNames[]=new String[cols];
						for(i=1;i<=cols;i++){
							if(i > 1)temp.append(',');
							temp.append( rsmd.getColumnName(i) );
							columnNames[i-1]=rsmd.getColumnName(i);
						}
						
						// For example, NoOfRecordsToFetch -1 with 42 matches becomes 42, which
						// then feeds Top, RowNum or limit and the fetch loop.
						if(noOfRec <= -1){
							noOfRec=totalRecords;
						}
						// Sort order "A" pages forward through LocId values greater than
						// PreviousIndex in ascending order; any other value pages backward through
						// smaller LocIds in descending order.
						if(sortOrder.equals("A")){			
							if(databaseType.equalsIgnoreCase("mssql") || databaseType.equalsIgnoreCase("1")) {	
								sqlquery="Select Top "+noOfRec+" "+temp+" from SDBLocationDetails where "
									+" LocType="+locType+fbuf.toString()+" and LocId > "+previousIndex+" order by  LocId Asc";
							}
							else if(databaseType.equalsIgnoreCase("Oracle") || databaseType.equalsIgnoreCase("2")) {	
								// Oracle applies RowNum before ORDER BY in the same query, so the
								// ordered select is wrapped and the row limit applied outside it.
								sqlquery="Select "+temp+" from (Select "+temp+" from SDBLocationDetails where "
									+" LocType="+locType+fbuf.toString()+" and LocId > "+previousIndex
									+" order by  LocId Asc) where RowNum <= "+noOfRec;
							}
							else if(isPostgres) {
								sqlquery="Select "+temp+" from SDBLocationDetails where "
									+" LocType="+locType+fbuf.toString()+" and LocId > "+previousIndex
									+" order by  LocId Asc"+" limit "+noOfRec;
							}
						}
						else{						   	     
							if(databaseType.equalsIgnoreCase("mssql") || databaseType.equalsIgnoreCase("1")) {	
								sqlquery="Select Top "+noOfRec+" "+temp+" from SDBLocationDetails where "
									+" LocType="+locType+fbuf.toString()+" and LocId < "+previousIndex+" order by  LocId Desc";
							}
							else if(databaseType.equalsIgnoreCase("Oracle") || databaseType.equalsIgnoreCase("2")) {								
								sqlquery="Select "+temp+" from (Select "+temp+" from SDBLocationDetails where "
									+" LocType="+locType+fbuf.toString()+" and LocId < "+previousIndex
									+" order by  LocId Desc) where RowNum <= "+noOfRec;
							}
							else if(isPostgres) {
								sqlquery="Select "+temp+" from SDBLocationDetails where "
									+" LocType="+locType+fbuf.toString()+" and LocId < "+previousIndex
									+" order by  LocId Desc"+" limit "+noOfRec;
							}
						}

							      	pst.close();
							      	pst = con.prepareStatement(sqlquery);
									pst.execute();
									rs = pst.getResultSet();
									j=0;
									recordsFetched =0;
									sbuf.append("<Locations>");
						            // The loop ends at noOfRec rows or when the result set runs
						            // out, so recordsFetched never exceeds noOfRec.
						            for(j=0;j<noOfRec;j++){
						                 if(rs.next()){
						                             sbuf.append("<Location>");
						                             sbuf.append(output.writeValueOf("LocId",String.valueOf(rs.getInt("LocId"))));
						                             sbuf.append(output.writeValueOf("LocName",rs.getString("LocName")));
						                             sbuf.append(output.writeValueOf("LocType",String.valueOf(rs.getInt("LocType"))));
						                             sbuf.append(output.writeValueOf("ParentLocId",rs.getString("ParentLocId")));
						                             sbuf.append(output.writeValueOf("Description",rs.getString("Description")));
						                             sbuf.append("<Fields>");
						                             // the columns after the first five hold ids of related locations
						 	                         for (i=5;i<cols ;i++ ){	                              
						 		                         // A column value of 0, which getInt also returns for
						 		                         // SQL NULL, is treated as empty and produces no
						 		                         // Field. A value such as 12 leads to a lookup of the
						 		                         // LocName of LocId 12, which is written as Value
						 		                         // with the column name as Type.
						 		                         columnName= Integer.valueOf(rs.getInt(columnNames[i])).intValue()==0?"":String.valueOf(rs.getInt(columnNames[i]));
						 		                         if(!columnName.equals("")){	
							 		                          sbuf.append("<Field>");				 		                         
							 		                          sbuf.append(output.writeValueOf("Type",columnNames[i]));

									                          String con2LocName="Select LocName from SDBLocationDetails where LocId="+Integer.parseInt(columnName);                            							 
									                          st = con.prepareStatement(con2LocName);
									                          st.execute();
									                          rs1 = st.getResultSet();
									                          rs1.next();
									                          columnName=rs1.getString("LocName");	
									                          
									                          rs1.close();
									                          st.close();

							 		                          sbuf.append(output.writeValueOf("Value",columnName));
							 		                          sbuf.append("</Field>");	
						 		                         }
							 		             }	
						 	                         sbuf.append("</Fields>");
								            	    recordsFetched++;
						                            sbuf.append("</Location>");
						                 }
							             else{
							                    break;
							             }
							    }
                                   sbuf.append("</Locations>");                                   
								   pst.close();
								   pst=null; 
								// Status and both counts are appended before the Locations
								// element, so they come first in the output.
								buff.append(output.writeValueOf("Status", String.valueOf(status)));
								buff.append(output.writeValueOf("NoOfRecordsFetched", String.valueOf(recordsFetched)));
								buff.append(output.writeValueOf("TotalNoOfRecords", String.valueOf(totalRecords)));
								buff.append(sbuf);
								
						}
					
						
			buff.append("</NGOGetLocationDetailsList_Output>");
				}					
			catch (SQLException e){
				// On failure the transaction is rolled back, ignoring any rollback error, and the
				// cause is logged. It is then rethrown as a JTSException with -1003 for SQL errors
				// or -1000 for anything else.
				try{
					con.rollback();					
				} catch(SQLException sqle){}
					DatabaseTransactionServer.errorlog.debug("", e);
					throw new JTSException(-1003, e.getMessage()); 
			}
			catch (Exception e){
					try { con.rollback(); } catch(SQLException sqle){}
					DatabaseTransactionServer.errorlog.debug("", e);
					throw new JTSException(-1000, e.toString()); 
						
			}
			finally{
					// Cursors and statements are closed before auto-commit is restored, and that
					// restore happens only when this method turned it off. A close failure is
					// rethrown with the driver's error code.
					try{
							if(rs != null){rs.close();rs = null;}	
							if(rs1 !=null){rs1.close();rs1 = null;}	
							if(st != null){st.close();}
							if(pst != null){pst.close();}
							if(cst != null){cst.close();}
							if(autoClose) con.setAutoCommit(true);
					}catch(SQLException sqle){						
							throw new JTSException(sqle.getErrorCode(),sqle.getMessage());
					}
			}

		return buff.toString();
	}//execute

}//NGSGetLocationDetailsList
