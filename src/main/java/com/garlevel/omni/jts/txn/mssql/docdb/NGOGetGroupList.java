/*
 * Lists groups through PRTGetGroupList, which can be filtered by user index, start position and
 * group type, with the page size bounded by the configured batch size. Results are read in order:
 * a status set, the group rows, then a counts set. Status is always written, Error is added for
 * negative codes, and rows and counts are read only when the status is zero or positive.
 * Exceptions are mapped to numeric codes and thrown from finally as JTSException, after the
 * statement is closed.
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
import java.sql.Types;

public class NGOGetGroupList extends NGOServerInterface
{

	public String execute(Connection con, XMLParser ngoXMLParser,XMLGenerator ngoXMLGenerator) throws JTSException
	{
		StringBuffer outputXml = null;
		CallableStatement stmt=null;
		short maxbatchsize = 0;
		int error = 0;
		String errorDesc = null;
		short status = 0;
		short totalRecordsFetched=0;
		int totalNoOfRecords = 0;
		
		try
		{
			String cabinetName=ngoXMLParser.getValueOf("CabinetName");
			int userDBId=Integer.parseInt(ngoXMLParser.getValueOf("UserDBId"));
			int startPos=Integer.parseInt(ngoXMLParser.getValueOf("StartPos"));
			String groupTypeValue = ngoXMLParser.getValueOf("GroupType");
			// An empty GroupType becomes char 0, which sends SQL NULL as parameter 6; otherwise
			// only the first character is sent.
			char groupType = (groupTypeValue.equals("")?0:groupTypeValue.charAt(0));
			short noOfRecordsToFetch =Short.parseShort(ngoXMLParser.getValueOf("NoOfRecordsToFetch"));
			maxbatchsize = ServerProperty.getReference().getBatchSize();
			
			// With a batch size of 100, a request for 150 or -5 becomes 100, while 40 and 0 pass
			// through unchanged.
			if(noOfRecordsToFetch > maxbatchsize  || noOfRecordsToFetch <0 )
			{// Fall back to the configured batch size
				noOfRecordsToFetch = maxbatchsize;
			}
			int mainCode = 0;
			String query = "exec PRTGetGroupList ?,?,?,?,?,?";
			stmt = con.prepareCall(query);
			stmt.setInt(1,userDBId);
			
			stmt.setString(2,DatabaseTransactionServer.hostName);
			String userIndexStr = ngoXMLParser.getValueOf("UserIndex");
			// An empty UserIndex sends NULL. Otherwise the value is trimmed before parsing, so "
			// 12 " sends 12, and a non-numeric value leads to -1012.
			if(!userIndexStr.equals("")) 
				stmt.setInt(3,Integer.parseInt(userIndexStr.trim()));
			else
				stmt.setNull(3, Types.INTEGER);
			// A start position of zero or below is sent as NULL rather than as a number.
			if(startPos > 0)
				stmt.setInt(4, startPos);
			else
				stmt.setNull(4, Types.INTEGER);
			stmt.setShort(5, noOfRecordsToFetch);
	                if((groupType != 0))		
				stmt.setString(6, String.valueOf(groupType));
	                else
	                    stmt.setNull(6, Types.CHAR);
			
			stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
	        stmt.execute();
	        ResultSet rs=null;
			String val ;

		       rs=stmt.getResultSet();
		       outputXml = new StringBuffer(500);
		       outputXml.append(ngoXMLGenerator.createOutputFile("NGOGetGroupList"));
		       // Unlike the other lists, only the first row of the status set is read; with no set
		       // or no row, mainCode stays 0.
		       if(rs != null && rs.next()){
					mainCode=rs.getInt(1);
				}
				// -50112 is written as Status 0 and the rows are still read. Because
				// mainCode stays negative, an Error element is also written.
				if(mainCode == -50112){
					status=0;
				}else
					status = (short)Math.max(mainCode, Short.MIN_VALUE);
				
				outputXml.append(ngoXMLGenerator.writeValueOf("Status", String.valueOf(mainCode == -50112 ? 0 : mainCode)));
				if (mainCode < 0)
					outputXml.append(ngoXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(mainCode, con, userDBId)));

				// status is the short copy of mainCode. The Math.max floor keeps a code such as
				// -40000 at -32768, so the cast does not wrap it to the positive 25536 and this
				// test still fails for it.
				if (status >= 0) {
					
					 if(stmt.getMoreResults())
				       {			
				        // getMoreResults moves past the status set; the rows are expected before
				        // the counts set read below.
				        rs=stmt.getResultSet();
				        
					outputXml.append("<Groups>\n");
					while(rs.next())
					{
						outputXml.append("<Group>\n");
						// The two index columns are read as numbers, and the remaining text
						// columns are trimmed, with NULL passed on as null.
						outputXml.append(ngoXMLGenerator.writeValueOf("GroupIndex", String.valueOf(rs.getInt(1))));
						// MainGroupIndex is held apart from status, so the later status >= 0 test
						// still sees the procedure status.
						short mainGroupIndex=rs.getShort(2);
						outputXml.append(ngoXMLGenerator.writeValueOf("MainGroupIndex",String.valueOf(mainGroupIndex)));
						val = rs.getString(3);
						outputXml.append(ngoXMLGenerator.writeValueOf("GroupName",(rs.wasNull() ? null : val.trim())));
						val = rs.getString(4);
						outputXml.append(ngoXMLGenerator.writeValueOf("CreationDateTime",(rs.wasNull() ? null : val.trim())));
						val = rs.getString(5);
						outputXml.append(ngoXMLGenerator.writeValueOf("ExpiryDateTime",(rs.wasNull() ? null : val.trim())));
						val = rs.getString(6);
						outputXml.append(ngoXMLGenerator.writeValueOf("Privileges",(rs.wasNull() ? null : val.trim())));
						outputXml.append(ngoXMLGenerator.writeValueOf("OwnerIndex", String.valueOf(rs.getInt(7))));
						val = rs.getString(8);
						outputXml.append(ngoXMLGenerator.writeValueOf("Comment",(rs.wasNull() ? null : val.trim())));
						val = rs.getString(9);
						// A NULL GroupType is passed as null itself, like the other columns.
						outputXml.append(ngoXMLGenerator.writeValueOf("GroupType",(rs.wasNull() ? null : val.trim())));
						val = rs.getString(10);
						outputXml.append(ngoXMLGenerator.writeValueOf("OwnerName",(rs.wasNull() ? null : val.trim())));
						val = rs.getString(11);
						// ParentGroupIndex is read as a trimmed string, not as a number like
						// GroupIndex.
						outputXml.append(ngoXMLGenerator.writeValueOf("ParentGroupIndex",(rs.wasNull() ? null : val.trim())));
						outputXml.append("</Group>\n");
						
					}
					outputXml.append("</Groups>\n");
				       }
					 if(status >= 0){
						  
					       // The counts set is read only once. TotalNoOfRecords is read as int
					       // here, as in the global index list.
					       if(stmt.getMoreResults())
					       {
						      rs=stmt.getResultSet();
						      if(rs.next())
					          {				   
						      // NoOfRecordsFetched is read as a short, which fits because the page
						      // size is at most the configured batch size.
						      outputXml.append(ngoXMLGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(rs.getShort(1))));
						      outputXml.append(ngoXMLGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(rs.getInt(2))));
					          }
					       }
					 }
				}				
			outputXml.append(ngoXMLGenerator.closeOutputFile("NGOGetGroupList"));			
			// The statement stays open here and is closed in finally.
			rs=null;
		}catch (SQLException se) {
			
			DatabaseTransactionServer.errorlog.debug("", se);
			error=-1003;
			// Error code 0 gets the JTSSQLError message with the SQL state appended, so state
			// 08S01 ends with "(SQL State : 08S01)"; other codes use the driver's message.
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
			}catch (Exception exception) {
			}
			// The code is thrown after the close attempt, so a failed request returns no partial
			// XML.
			if(error!=0)
			{
				throw new JTSException(error,errorDesc);
			}
			
		}
		return outputXml.toString();
		
	}	    	
	
}
