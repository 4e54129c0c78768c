/*
 * Looks up one row of SDBLocationDetails by its LocName and returns its properties as an XML
 * string. The one execute method first checks the user through PRTCheckUser in the cabinet's
 * database dialect and writes only an Error element on a negative status. Otherwise it reads the
 * column list from an empty query and selects the row with the name bound as a parameter. It
 * writes the first five values and resolves each nonzero related-location column to that
 * location's name. The name of the first zero-valued column is reported as LocTypeName, and a name
 * with no row raises a -1000 JTSException.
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

public class NGSGetLocationPropertyByName extends NGOServerInterface{

	public String execute(Connection con, XMLParser parser, XMLGenerator output) throws JTSException {

		int i = 0;
		int cols = 0;
		String cabName						  = "";

		PreparedStatement st=null;
		PreparedStatement pst=null;
		StringBuffer fbuf=new StringBuffer();		
		StringBuffer buff=new StringBuffer();
		StringBuffer temp=new StringBuffer();
		StringBuffer ltypebuf=new StringBuffer();

		ResultSet rs = null;
		ResultSet rs1 = null;
		boolean autoClose = false;

		int userDbId=0;
		
		String 		columnName="";
		String databaseType="";

		CallableStatement cst = null;
		int status = -1;

			try{
			// Auto-commit is turned off for the call, and autoClose makes finally restore it; if
			// auto-commit was already off, pending work is committed.
			if(con.getAutoCommit()){
				autoClose = true;
				try { con.setAutoCommit(false); } catch(SQLException sqle){}
			} else
				con.commit();

			cabName =		parser.getValueOf(					"CabinetName", "",						false);
			userDbId   =Integer.parseInt(parser.getValueOf(	"UserDBId",		"0",     				false));			
			// When LocName is absent, the default "0" is searched for literally as a name.
			String locName=parser.getValueOf(	"LocName", "0", false);

			databaseType = ServerProperty.getReference().getDatabaseType(cabName).toString();
			boolean isPostgres = databaseType.equalsIgnoreCase("Postgres") || databaseType.equalsIgnoreCase("3");
			// The database type may be a name or its code 1, 2 or 3; mssql and Oracle read the
			// status from output parameter 5, while Postgres parses the first token of the
			// function result.
			if(databaseType.equalsIgnoreCase("mssql") || databaseType.equalsIgnoreCase("1"))
				cst = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			else if(databaseType.equalsIgnoreCase("Oracle") || databaseType.equalsIgnoreCase("2"))
				cst = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			else if(isPostgres)
				cst = con.prepareCall("SELECT PRTCheckUser(?,?)");
			cst.setInt(1, userDbId);
			cst.setString(2, DatabaseTransactionServer.hostName);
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
				if(checkRs != null && checkRs.next()){
					String checkResult = checkRs.getString(1);
					checkRs.close();
					if(!checkResult.equals(""))
						status = Integer.parseInt(new StringTokenizer(checkResult, JTSConstant.Char255).nextToken().trim());
				}
			}
		
			buff.append("<NGOGetLocationPropertyByName_Output>");
			buff.append(output.writeValueOf("Option", "NGOGetLocationPropertyByName"));
			if(status < 0){
				buff.append(output.writeValueOf("Status", String.valueOf(status)));
				buff.append(output.writeValueOf("Error", JTSDBError.getMessage(status,con,userDbId)));
			}
			else {	
						// The always-false condition yields metadata only, giving the full column
						// list in temp and the same order in columnNames.
						String selectTags="Select * from SDBLocationDetails where" 
						  			    +" 1=0";
					    pst = con.prepareStatement(selectTags);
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
							
						// The name is bound as a parameter, unlike the numeric LocId lookups
						// below, which are concatenated.
						String con2TagName="Select "+temp+" from SDBLocationDetails where "
						  			    +" LocName=?";				
								rs.close();
								pst.close();
								pst = con.prepareStatement(con2TagName);
								pst.setString(1, locName);
							    pst.execute();
							    rs = pst.getResultSet();	

							 // When several rows share the name, only the first returned is used.
							 if(!rs.next()){
							 	throw new JTSException(-1000, " Location Id Does not Exist");
							 }
							 fbuf.append(output.writeValueOf("LocId",String.valueOf(rs.getInt("LocId"))));
							 fbuf.append(output.writeValueOf("LocName",rs.getString("LocName")));
							 fbuf.append(output.writeValueOf("LocType",String.valueOf(rs.getInt("LocType"))));
							 fbuf.append(output.writeValueOf("ParentLocId",rs.getString("ParentLocId")));
							 fbuf.append(output.writeValueOf("Description",rs.getString("Description")));
							 fbuf.append("<Fields>");
						                                         
							 String columnVal="";
							 boolean isStatus=false;	
							 // the columns after the first five hold ids of related locations; the first empty one names the location type
			 	             for (i=5;i<cols ;i++ ){	                              
						     		 // For example, with trailing columns A=3, B=0 and C=0, a
						     		 // Field is written for A holding the name of LocId 3, and
						     		 // LocTypeName becomes "B". If no column is zero, LocTypeName
						     		 // is empty.
						     		 columnName= Integer.valueOf(rs.getInt(columnNames[i])).intValue()==0?"":String.valueOf(rs.getInt(columnNames[i]));	
									 if(columnName.equals("")){
									 	if(!isStatus){
									 		columnVal=columnNames[i];
									 		isStatus=true;
										}
									 }
									 else{
			 		                      fbuf.append("<Field>");				 		                         
						 		          fbuf.append(output.writeValueOf("Type",columnNames[i]));	
								
							                          String con2LocName="Select LocName from SDBLocationDetails where LocId="+Integer.parseInt(columnName);                            							 
							                          // Each nonzero column prepares a new statement, so
							                          // the previous one is closed first; the last one is
							                          // closed in finally.
							                          if(st != null) st.close();
							                          st = con.prepareStatement(con2LocName);
							                          st.execute();
							                          rs1 = st.getResultSet();
							                          rs1.next();
							                          columnName=rs1.getString("LocName");	
							                          rs1.close();

	 		                              fbuf.append(output.writeValueOf("Value",columnName));
	 		                              fbuf.append("</Field>");	
									}
					      }	
			 	         fbuf.append("</Fields>");
			 	         
			 	         // LocTypeName is appended after the Fields element, so it follows the
			 	         // field list in the output.
			 	         ltypebuf.append(output.writeValueOf("LocTypeName",String.valueOf(columnVal)));
			 	         fbuf.append(ltypebuf);
						pst.close();
                        pst=null;
						buff.append(output.writeValueOf("Status", String.valueOf(status)));
						buff.append(fbuf);
			}
				buff.append("</NGOGetLocationPropertyByName_Output>");
		}
		catch (SQLException e){
				// On failure the transaction is rolled back and the error logged, then rethrown as
				// -1003 for SQL errors or -1000 otherwise.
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
					// Closes cursors and statements, then restores auto-commit only when this
					// method disabled it; a close failure is rethrown with the driver's error
					// code.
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

}//NGSGetLocationPropertyByName
