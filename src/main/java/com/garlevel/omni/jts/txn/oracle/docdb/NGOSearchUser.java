/*
 * Searches users by calling the stored procedure PRTSearchUser and returns the matches as an XML
 * reply. `execute` first reads and parses every scalar filter from the request, then prepares the
 * call and binds 16 inputs. Optional data-definition criteria are packed into one delimited string
 * and bound alongside the user type. After execute it reads the status, the counts and a cursor of
 * user rows, writing each row as a User element. Some tags in each User depend on the row's
 * superior flag. Failures are mapped to numeric codes and rethrown as a JTSException after the
 * statement is closed.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOSearchUser extends NGOServerInterface {
	/**
	 * Returns the reply text. Any failure reaches the caller only as the JTSException thrown from
	 * the finally block, since every catch sets a non-zero errCode.
	 */
	public String execute(Connection con, XMLParser ngXmlParser, XMLGenerator ngXmlWriter)	throws JTSException {
		
		StringBuffer ngXmlInput = null;
		StringBuffer ngXmlOutput = null;
		CallableStatement cs = null;
		
		int errCode = 0, recordsFetched , totalRecords , status , startFrom , 
				noOfRecordsToFetch, inpCnt, parentGroupIndex, superiorIndex = 0;
		String errMsg=null, tmp, paramVal;
		short orderBy;
		// A userType of 0 means no UserType was given, and the procedure then receives NULL.
		char sortOrder, userType = 0;

		try	{
			
			//// Inputs
			int userDBId = Integer.parseInt(ngXmlParser.getValueOf("UserDBId"));
			
			
			int groupIndex = -1;
			tmp = ngXmlParser.getValueOf("GroupIndex");
			if (!tmp.equals("")){
				groupIndex = Integer.parseInt(tmp);
			}
						
			String userName = ngXmlParser.getValueOf("UserName");
			String personalName = ngXmlParser.getValueOf("PersonalName");
			String familyName = ngXmlParser.getValueOf("FamilyName");
			String creationDateTime = ngXmlParser.getValueOf("CreationDateTime");
			String expiryDateTime = ngXmlParser.getValueOf("ExpiryDateTime");
			
			orderBy = -1;
			tmp = ngXmlParser.getValueOf("OrderBy");
			if(!tmp.equals("")){
				orderBy = Short.parseShort(tmp);
			}
			
			sortOrder = 'A';
			tmp = ngXmlParser.getValueOf("SortOrder");
			if(!tmp.equals("")){
				sortOrder = tmp.charAt(0);
			}
			
			// StartFrom and NoOfRecordsToFetch have no empty check, so both are required. A
			// missing value throws NumberFormatException, reported as -1012. This happens before
			// prepareCall, so cs is still null and nothing is closed.
			startFrom = Integer.parseInt(ngXmlParser.getValueOf("StartFrom"));
			noOfRecordsToFetch = Integer.parseInt(ngXmlParser.getValueOf("NoOfRecordsToFetch"));
			// The row count is capped at the server batch size. With a batch size of 100, a
			// request for 250 binds 100.
			if(noOfRecordsToFetch < DatabaseTransactionServer.batchSize)
				inpCnt = noOfRecordsToFetch;
			else
				inpCnt = DatabaseTransactionServer.batchSize;
			
			tmp = ngXmlParser.getValueOf("UserType");
			// The value is trimmed and upper-cased before its first character is kept, so a value
			// of " guest" is stored as G.
			if (!tmp.equals(""))
				userType = tmp.trim().toUpperCase().charAt(0);
			
			///// Query
			cs = con.prepareCall("{call PRTSearchUser(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");		

			cs.setInt(1, userDBId);

			cs.setString(2,DatabaseTransactionServer.hostName);
			
			// Only a positive group index filters. A value of 0 or an absent one is sent as NULL.
			if (groupIndex > 0) {
				cs.setInt(3, groupIndex);
			}else {
				cs.setNull(3, java.sql.Types.INTEGER);
			}
			
			if (userName.equals("")){
				cs.setNull(4, java.sql.Types.CHAR);
			}else {
				// The three name filters are each passed through convertToSQLString, and each '*'
				// becomes '%'. For example, Jo* is sent as Jo%.
				cs.setString(4, ngXmlParser.convertToSQLString(userName).replace('*','%'));
			}
		
			if (personalName.equals("")){
				cs.setNull(5, java.sql.Types.CHAR);
			}else {
				cs.setString(5, ngXmlParser.convertToSQLString(personalName).replace('*','%'));
			}
		
			if (familyName.equals("")){
				cs.setNull(6, java.sql.Types.CHAR);
			}else {
				cs.setString(6, ngXmlParser.convertToSQLString(familyName).replace('*','%'));
			}
		
			if (creationDateTime.equals("")){
				cs.setNull(7, java.sql.Types.CHAR);
			}else {
				cs.setString(7, creationDateTime);
			}
		
			if (expiryDateTime.equals("")){
				cs.setNull(8, java.sql.Types.CHAR);
			}else {
				cs.setString(8, expiryDateTime);
			}		

			if (orderBy > 0) {
				cs.setShort(9, orderBy);
			}else {
				cs.setNull(9, java.sql.Types.SMALLINT);
			}
		
			// This is the first character of SortOrder, or A when the field is empty.
			cs.setString(10, String.valueOf(sortOrder));
			
			if (startFrom >= 0){
				cs.setInt(11, startFrom);
			}else {
				cs.setNull(11, java.sql.Types.INTEGER);
			}
		
			if (inpCnt >= 0){
				cs.setInt(12, inpCnt);
			}else {
				cs.setNull(12, java.sql.Types.INTEGER);
			}
		
			int roleId = -1;
			tmp = ngXmlParser.getValueOf("RoleId");
			if(!tmp.equals("")){
				roleId = Integer.parseInt(tmp);
			}
			// RoleId, SuperiorIndex and ParentGroupIndex all bind 0 as a real value. Only an
			// absent value (-1) or a negative one becomes NULL.
			if (roleId >= 0){
				cs.setInt(13, roleId);
			}else {
				cs.setNull(13, java.sql.Types.INTEGER);
			}		

				
			tmp = ngXmlParser.getValueOf("SuperiorIndex");
			superiorIndex = -1;
			if(!tmp.equals("")){
				superiorIndex = Integer.parseInt(tmp);
			}
			if (superiorIndex >= 0){
				cs.setInt(14, superiorIndex);
			}else {
				cs.setNull(14, java.sql.Types.INTEGER);
			}		
			
			tmp = ngXmlParser.getValueOf("SuperiorFlag");
			if(tmp.equals("")){
				cs.setNull(15, java.sql.Types.CHAR);
			}else {
				// SuperiorFlag is passed exactly as received, without trimming.
				cs.setString(15, tmp);
			}			
		
			parentGroupIndex = -1;
			tmp = ngXmlParser.getValueOf("ParentGroupIndex");
			if (!tmp.equals("")){
				parentGroupIndex = Integer.parseInt(tmp);
			}
			if (parentGroupIndex >= 0) {
				cs.setInt(16, parentGroupIndex);
			}else {
				cs.setNull(16, java.sql.Types.INTEGER);
			}
		
			// Index 17 receives the total matches, 18 the rows fetched, 19 the status and 20 the
			// cursor.
			cs.registerOutParameter(17, java.sql.Types.INTEGER);
			cs.registerOutParameter(18, java.sql.Types.INTEGER);
			cs.registerOutParameter(19, java.sql.Types.INTEGER);
			cs.registerOutParameter(20, oracle.jdbc.OracleTypes.CURSOR);										
			
			// The criteria are flattened into one string for parameter 21. Fields within a
			// criterion are separated by Char255, and each criterion ends with Char252. Two
			// criteria therefore produce DataDefIndex, IndexId, Operator, IndexValue and
			// JoinCondition twice, with a Char252 after each group, the last one included.
			int ccDataDefCriteria = ngXmlParser.getNoOfFields("DataDefCriteria");
			if (ccDataDefCriteria > 0){
				int start = 0, end = 0;
				ngXmlInput = new StringBuffer(255);
				//	LOOP-L1 : 
				for (int k=0;k<ccDataDefCriteria;k++) {
					// Each search for the next criterion starts at the previous criterion's end
					// index. This is how the loop moves forward through repeated DataDefCriteria
					// elements, and the field lookups stay within the current start and end.
					start = ngXmlParser.getStartIndex("DataDefCriteria",end,0);
					end = ngXmlParser.getEndIndex("DataDefCriteria",start,0);						
					paramVal = ngXmlParser.getValueOf("DataDefIndex",start,end);											
					ngXmlInput.append(paramVal);
					ngXmlInput.append(JTSConstant.Char255);
					paramVal = ngXmlParser.getValueOf("IndexId",start,end);
					ngXmlInput.append(paramVal);
					ngXmlInput.append(JTSConstant.Char255);
					paramVal = ngXmlParser.getValueOf("Operator",start,end);
					ngXmlInput.append(paramVal);					
					ngXmlInput.append(JTSConstant.Char255);
					paramVal = ngXmlParser.getValueOf("IndexValue",start,end);
					// Only IndexValue gets SQL conversion and '*' to '%' replacement. The other
					// fields are copied as they are.
					ngXmlInput.append(ngXmlParser.convertToSQLString(paramVal).replace('*','%'));
					ngXmlInput.append(JTSConstant.Char255);
					paramVal = ngXmlParser.getValueOf("JoinCondition",start,end);
					ngXmlInput.append(paramVal);					
					ngXmlInput.append(JTSConstant.Char252);
				}
				// } END : LOOP-L1
				cs.setString(21, ngXmlInput.toString());
			} else {
				cs.setNull(21, java.sql.Types.CHAR);
			}
			
			if (userType != 0){
				cs.setString(22,String.valueOf(userType));
			}else {
				cs.setNull(22, java.sql.Types.CHAR);
			}
			
			ngXmlInput=null;			
			
			// The timeout is looked up per cabinet and must be set before execute for it to apply.
			int timeout = ServerProperty.getReference().getQueryTimeout(ngXmlParser.getValueOf("CabinetName"));					
			cs.setQueryTimeout(timeout);
			
			cs.execute();

			ResultSet rs = null;
			
			// OUT values are available only after execute.
			status = cs.getInt(19);
			
			recordsFetched = cs.getInt(18);
			
			totalRecords = cs.getInt(17);
			
			rs = null;				
							
			ngXmlOutput = new StringBuffer(500);		
			ngXmlOutput.append(ngXmlWriter.createOutputFile("NGOSearchUser"));				
			// IF:1
			if (status < 0) {									
				// IF:2 ~ IF:2_ELSE
				// IF:2				
				if(status == (-50112))
				{
					// A status of -50112 is reported as an empty success: Status 0, both counts 0
					// and no Users element.
					ngXmlOutput.append(ngXmlWriter.writeValueOf("Status", "0"));					
					ngXmlOutput.append(ngXmlWriter.writeValueOf("NoOfRecordsFetched", "0"));
					ngXmlOutput.append(ngXmlWriter.writeValueOf("TotalNoOfRecords", "0"));
				}
				// IF:2_ELSE
				else
				{				
					ngXmlOutput.append(ngXmlWriter.writeValueOf("Status",String.valueOf(status)));
					// Any other negative status is returned with the error text that JTSDBError
					// looks up for this user.
					ngXmlOutput.append(ngXmlWriter.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
				}				
				// } END : IF:2 ~ IF:2_ELSE
			}
			// IF:1_ELSE
			else  {								
				ngXmlOutput.append(ngXmlWriter.writeValueOf("Status",String.valueOf(status)));
				ngXmlOutput.append(ngXmlWriter.writeValueOf("NoOfRecordsFetched",String.valueOf(recordsFetched)));
				ngXmlOutput.append(ngXmlWriter.writeValueOf("TotalNoOfRecords",String.valueOf(totalRecords)));
				// The cursor is read only when the status is not negative. A null cursor still
				// yields the counts but no Users element.
				rs = (ResultSet)cs.getObject(20);
				// IF:3 ~ IF:3_ELSE
				if(rs != null) {												
					ngXmlOutput.append("<Users>\n");						
					//	LOOP-L1 : 
					while(rs.next()) { //all Users					
						ngXmlOutput.append("<User>\n");						
						// getInt returns 0 for a NULL column, so the numeric tags here and for
						// Account, inbox, sent items and trash are always written as numbers.
						ngXmlOutput.append(ngXmlWriter.writeValueOf("UserIndex",String.valueOf(rs.getInt(1))));	
						// Each wasNull check refers to the getString call just before it. NULL
						// columns are written as null and others are trimmed.
						tmp = rs.getString(2);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("UserName",(rs.wasNull() == true) ? null : tmp.trim()));
						tmp = rs.getString(3);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("PersonalName",(rs.wasNull() == true) ? null : tmp.trim()));
						tmp = rs.getString(4);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("FamilyName",(rs.wasNull() == true) ? null : tmp.trim()));
						tmp = rs.getString(5);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("CreationdDateTime",(rs.wasNull() == true) ? null : tmp.trim()));
						tmp = rs.getString(6);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("ExpiryDateTime",(rs.wasNull() == true) ? null :tmp.trim()));
						tmp = rs.getString(7);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("Privileges",(rs.wasNull() == true) ? null :tmp.trim()));
						ngXmlOutput.append(ngXmlWriter.writeValueOf("Account",String.valueOf(rs.getInt(9))));
						tmp = rs.getString(10);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("Comment",(rs.wasNull() == true) ? null : tmp.trim()));
						tmp = rs.getString(11);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("DeletedDateTime",(rs.wasNull() == true) ? null :tmp.trim()));
						tmp = rs.getString(12);
						// A NULL UserAlive column is written as the digit '0'. Otherwise only its
						// first character is written.
						ngXmlOutput.append(ngXmlWriter.writeValueOf("UserAlive",String.valueOf((rs.wasNull() == true)? '0' :tmp.charAt(0))));								
						ngXmlOutput.append(ngXmlWriter.writeValueOf("UserInbox",String.valueOf(rs.getInt(13))));
						ngXmlOutput.append(ngXmlWriter.writeValueOf("UserSentItem",String.valueOf(rs.getInt(14))));
						ngXmlOutput.append(ngXmlWriter.writeValueOf("UserTrash",String.valueOf(rs.getInt(15))));
						tmp = rs.getString(16);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("ParentGroupIndex",(rs.wasNull() == true) ? null : tmp.trim()));
						tmp = rs.getString(17);
						// When the superior flag column is NULL, neither SuperiorFlag nor
						// SuperiorIndex is written for that user.
						if(rs.wasNull() == false)
						{
							ngXmlOutput.append(ngXmlWriter.writeValueOf("SuperiorFlag",tmp.trim()));
						
							// A flag of G, in either case after trimming, takes SuperiorIndex from
							// column 18 and GroupRoleIndex from column 19.
							if (tmp.trim().equalsIgnoreCase("G"))
							{
								tmp = rs.getString(18);
								ngXmlOutput.append(ngXmlWriter.writeValueOf("SuperiorIndex",(rs.wasNull() == true) ? null :tmp.trim()));
								tmp = rs.getString(19);
								ngXmlOutput.append(ngXmlWriter.writeValueOf("GroupRoleIndex",(rs.wasNull() == true) ? null :tmp.trim()));
							}
							else 
							{
								// For any other flag, SuperiorIndex is taken from column 19 and no
								// GroupRoleIndex is written.
								tmp = rs.getString(19);
								ngXmlOutput.append(ngXmlWriter.writeValueOf("SuperiorIndex",(rs.wasNull() == true) ? null :tmp.trim()));
							}
						}
						tmp = rs.getString(20);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("MailId",(rs.wasNull() == true) ? null : tmp.trim()));
						tmp = rs.getString(21);
						ngXmlOutput.append(ngXmlWriter.writeValueOf("UserType",(rs.wasNull() == true) ? null : tmp.trim()));
						ngXmlOutput.append("</User>\n");
					}
					// } END : LOOP-L1				
					ngXmlOutput.append("</Users>\n");							
					
					rs.close();
				}							
				// } END : IF:3 ~ IF:3_ELSE	
			}
			// } END : IF:1 ~ IF:1_ELSE
			ngXmlOutput.append(ngXmlWriter.closeOutputFile("NGOSearchUser"));
			rs=null;
		}
		catch(SQLException e) {
			DatabaseTransactionServer.errorlog.debug("",e); 
			
			// For SQL failures the code is -1003. When the driver gives no vendor error code, the
			// message is built from the SQLState.
			errCode = -1003;
			
			if (e.getErrorCode() == 0) {
			         errMsg = (new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")"; 
			} 
			else {
			        errMsg = e.getMessage();
			} 
		}
		catch(NumberFormatException e){			
			DatabaseTransactionServer.errorlog.debug("",e);
			// Number and null-pointer failures leave errMsg null, so the JTSException carries only
			// its code.
			errCode = -1012;
		}
		catch(NullPointerException e){			
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1001;
		}
		catch(Exception e){			
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errMsg = e.toString();
		}
		catch(Error e){			
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errMsg = e.toString();
		}finally{
			// Close failures are ignored. Any recorded error is thrown only after the close
			// attempt.
			try{
				if(cs != null)
					cs.close();
			}catch(Exception e){}
			if (errCode != 0)
					throw new JTSException(errCode, errMsg);
		}
		return ngXmlOutput.toString();
		
	}
}
