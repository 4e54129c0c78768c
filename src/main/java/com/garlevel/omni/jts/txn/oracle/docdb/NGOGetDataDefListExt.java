/*
 * Fetches one page of data definitions through PRTGetDataDefinitionList2 and renders them as XML.
 * Paging and filter fields from the request are bound as fifteen parameters, and empty or negative
 * values become SQL NULL. After execution, parameter 12 gives a status, 13 and 14 give fetched and
 * total counts, and 15 gives a cursor whose rows become DataDefinition elements. Failures are
 * logged and rethrown as a JTSException with a numeric code once the statement is closed.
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
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOGetDataDefListExt extends NGOServerInterface
{
	public String execute(Connection con,XMLParser sXMLParser, XMLGenerator sXMLGen) throws JTSException
	{
		int mainCode = 0;
		CallableStatement cstmt=null;
		String  errMsg =new String("");

		StringBuffer opBuffer=null;

		try
		{

			int userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId")) ;
			String flags = sXMLParser.getValueOf("Flag") ;
			// An empty Flag becomes the '\0' sentinel, which is later bound as NULL instead of a
			// character.
			char flag = (flags.equals("")? '\0':flags.charAt(0)); 
			// OrderBy must be a valid short, so an empty or non-numeric value ends the call with
			// code -1012.
			short orderBy = Short.parseShort(sXMLParser.getValueOf("OrderBy"));
			String sortOrder  = sXMLParser.getValueOf("SortOrder") ;
			// Only the first character of SortOrder is used, and it defaults to 'A' when empty.
			char oc = (sortOrder.equals("")? 'A':sortOrder.charAt(0)); 
			// PreviousIndex is required; a negative value is bound as NULL.
			int previousIndex = Integer.parseInt(sXMLParser.getValueOf("PreviousIndex")) ;
			String lastSortField = sXMLParser.getValueOf("LastSortField") ;
			// The value must fit a short, so anything above 32767 fails parsing with code -1012
			// before the cap below applies.
			short noOfRecsToFetch = Short.parseShort(sXMLParser.getValueOf("NoOfRecordsToFetch")) ;
			
			// fetch at most 500 records per call
			if(noOfRecsToFetch>500){
				noOfRecsToFetch=500;
			}
			
			String sgroup=sXMLParser.getValueOf("GroupId");
		    // An empty GroupId becomes -1, which is bound as NULL at parameter 11.
		    int groupid = (sgroup.equals("")?-1:Integer.parseInt(sgroup));
			String type = sXMLParser.getValueOf("Type"); 
			String sQuery = "{call PRTGetDataDefinitionList2(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
			cstmt=con.prepareCall(sQuery);
		    cstmt.setInt(1,userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			// The third argument is always the fixed string "* ".
			cstmt.setString(3,"* ");
			if(flag!='\0')
				cstmt.setString(4, String.valueOf(flag));
		    else	
		    	cstmt.setNull(4, java.sql.Types.CHAR);
			cstmt.setShort(5,orderBy);
			cstmt.setString(6,String.valueOf(oc));
			if(previousIndex >=0)
				cstmt.setInt(7,previousIndex);
			else
				cstmt.setNull(7,Types.INTEGER);
			if(!lastSortField.equals(""))		
		    	cstmt.setString(8, lastSortField);
			else	
		    	cstmt.setNull(8, java.sql.Types.CHAR);
		    if(noOfRecsToFetch > 0)
				cstmt.setShort(9, noOfRecsToFetch);
			else
				cstmt.setNull(9,Types.SMALLINT);
			if(!type.equals(""))
				cstmt.setString(10, type);
			else
				cstmt.setNull(10, java.sql.Types.CHAR);
			if(groupid >= 0)
				cstmt.setInt(11, groupid);
			else
				cstmt.setNull(11, Types.INTEGER);
			cstmt.registerOutParameter(12,Types.INTEGER); // MainCode
			// Parameters 13 and 14 return the number of rows fetched on this page and the total
			// count.
			cstmt.registerOutParameter(13,Types.SMALLINT);
			cstmt.registerOutParameter(14,Types.SMALLINT);
			cstmt.registerOutParameter(15,OracleTypes.CURSOR);
			String cabinetName = sXMLParser.getValueOf("CabinetName");
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cstmt.execute();

			String ddfName = null;
			String comment  = null;
			String logFlag = null;
			String type1 = null;


			int status = cstmt.getInt(12);

                    short noOfRecordsFetched = cstmt.getShort(13);
                short totalNoOfRecords = cstmt.getShort(14);
                opBuffer = new StringBuffer(500);
                opBuffer.append(sXMLGen.createOutputFile("NGOGetDataDefListExt"));
                if(status<0)
                {
        			// Status -50112 is reported as success with zero fetched and zero total
        			// records, and no Error element is written.
        			if(status == -50112){
                        opBuffer.append(sXMLGen.writeValueOf("Status","0"));
                        opBuffer.append(sXMLGen.writeValueOf("NoOfRecordsFetched","0"));
                        opBuffer.append(sXMLGen.writeValueOf("TotalNoOfRecords","0"));                        
        			}else{
	                        opBuffer.append(sXMLGen.writeValueOf("Status",String.valueOf(status)));
	                        opBuffer.append(sXMLGen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
					}
                }
                else
                {
			            opBuffer.append(sXMLGen.writeValueOf("Status", String.valueOf(status)));


				String dataDefIndex  = null;				
				String c = null;
				String sLoginUserRights = null;
                

				// Cursor columns 1, 2, 3, 5, 7, 8, 9 and 10 are read, and columns 4 and 6 are
				// skipped.
				ResultSet rs = (ResultSet)cstmt.getObject(15);
				if(rs != null)		
				{					
					opBuffer.append("<DataDefinitions>"+"\n");
					while(rs.next()){	
						opBuffer.append("<DataDefinition>"+"\n");
						dataDefIndex = rs.getString(1);
						opBuffer.append(sXMLGen.writeValueOf("DataDefIndex",rs.wasNull()?null:dataDefIndex.trim()));
						ddfName = rs.getString(2);
						opBuffer.append(sXMLGen.writeValueOf("DataDefName",rs.wasNull()?null:ddfName.trim()));
						comment = rs.getString(3);
						opBuffer.append(sXMLGen.writeValueOf("Comment",rs.wasNull()?null:comment.trim()));
						logFlag = rs.getString(5);
						opBuffer.append(sXMLGen.writeValueOf("EnableLogFlag", rs.wasNull()?null:logFlag.trim()));
						type1 = rs.getString(7);
						opBuffer.append(sXMLGen.writeValueOf("Type",rs.wasNull()?null:type1.trim()));
						String groupId=rs.getString(8);
						// GroupId is written as returned, with no null check or trim, unlike the
						// other columns.
						opBuffer.append(sXMLGen.writeValueOf("GroupId", groupId));
						c = rs.getString(9);
						opBuffer.append(sXMLGen.writeValueOf("Extra",rs.wasNull()?null:c.trim()));
						sLoginUserRights = rs.getString(10);
						opBuffer.append(sXMLGen.writeValueOf("LoginUserRights",rs.wasNull()?null:sLoginUserRights.trim()));
						opBuffer.append("</DataDefinition>"+"\n");						
					}
					opBuffer.append("</DataDefinitions>"+"\n");
                    // The counts are written after the list and only when the cursor is non-null.
                    opBuffer.append(sXMLGen.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecordsFetched)));
                    opBuffer.append(sXMLGen.writeValueOf("TotalNoOfRecords", String.valueOf(totalNoOfRecords)));					
					rs.close();
				}
			}
			opBuffer.append(sXMLGen.closeOutputFile("NGOGetDataDefListExt"));
		}
		catch(SQLException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode = -1003;
			// A zero vendor code means only a SQL state is available, so the message is built from
			// that state.
			if(ex.getErrorCode()==0){
				errMsg = new JTSSQLError(ex.getSQLState()).getMessage()+"(SQL State : "+ex.getSQLState()+")";
			} else{
				errMsg = ex.getMessage();
			}
		}
		catch(NumberFormatException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode = -1012;
		}
		catch(NullPointerException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode = -1001;
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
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
				if(cstmt!=null) cstmt.close();
			} catch(Exception ignored){}
			// Closing the statement happens first and its failures are ignored; a nonzero code
			// then replaces the normal return with a JTSException.
			if(mainCode != 0){
				throw(new JTSException(mainCode,errMsg));
			}
		}
		return(opBuffer.toString());
	}
}
