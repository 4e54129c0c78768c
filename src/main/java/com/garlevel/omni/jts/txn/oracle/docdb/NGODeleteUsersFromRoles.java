/*
 * Removes users or groups from roles through the PRTDeleteUsersFromRoles stored procedure and
 * reports which removals succeeded and which failed. execute first reads the maker-checker flag
 * from PDBLicense. It then walks every Role element of the request and packs each element's group,
 * user and role indexes into one delimited string for parameter 3. When the flag is Y, it also
 * collects comma lists of those indexes, with names looked up through three prepared statements.
 * After the call, a non-negative status leads to one PDBMakerCheckerInfo insert built from those
 * lists (if the flag is Y), and then the two returned cursors are written as DeletedRoles and
 * FailedRoles. Errors become a JTSException with a numeric code once all statements are closed.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGODeleteUsersFromRoles extends NGOServerInterface {
	public String execute(Connection con,XMLParser sXMLParser,XMLGenerator sXMLGen) throws JTSException {
		StringBuffer output = null;
		CallableStatement cs           = null;
		int    nError                  = 0;                                     
		int    nUserDBId               = 0;
		String  sError                  = null;
		ResultSet resultSet = null;
		PreparedStatement pst1 = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sAttributeName = null;
		String sAttVal = null;
		int nActionId = -1;
		Object objAtt = null;
		// The index and name buffers are filled in pairs. Each Role adds exactly one comma to an
		// index list and one to its matching name list, so positions in the two stay aligned.
		StringBuffer strAttrIndex = new StringBuffer();
		StringBuffer strAttrName = new StringBuffer();
		StringBuffer strRoleIndex = new StringBuffer();
		StringBuffer strRoleName = new StringBuffer();
		// Holds the index just parsed and is reused for the group, user and role lookups.
		int i=0;
		StringBuffer strBuffUserId = new StringBuffer();
		StringBuffer strUserNameStr = new StringBuffer();
		PreparedStatement pstGroupNames = null;
		PreparedStatement pstUserNames = null;
		PreparedStatement pstRoleNames = null;
		try {

			sXMLParser.getValueOf("CabinetName");
			nUserDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
			
			// The three lookups are prepared once and reused for every Role. They are closed after
			// the loop, and again in finally in case an exception skipped that.
			pstGroupNames = con.prepareStatement( "SELECT GroupName FROM PDBGroup WHERE GroupIndex = ?");
			
			pstUserNames  = con.prepareStatement( "SELECT UserName FROM PDBUser WHERE UserIndex = ?");
			
			pstRoleNames = con.prepareStatement( "SELECT RoleName FROM PDBRoles WHERE RoleIndex = ?");
            
			cs = con.prepareCall("{call PRTDeleteUsersFromRoles(?,?,?,?,?,?)}");
			cs.setInt(1,nUserDBId);
			cs.setString(2, DatabaseTransactionServer.hostName);
			// Number of Role elements. Zero sends NULL as parameter 3 and leaves every list empty.
			int nRecordCnt = sXMLParser.getNoOfFields("Role");
			//Getting Group,User and Role Names
			String sMakerCheckerEnabled = "N"; 
			// The flag is read before the call because the Role loop needs it to decide whether to
			// look up names. A failed query or an empty table leaves N.
			try{
				stmt = con.createStatement();
				rs = stmt.executeQuery("select IsMakerCheckerEnabled from PDBLicense"); 
				if(rs.next()){
					sMakerCheckerEnabled = rs.getString(1).trim();
					rs.close();}
			}catch(Exception e) {
				DatabaseTransactionServer.errorlog.debug("",e);
				if (rs != null)
					rs.close(); 
			}
			// Closed outside the inner try so the statement is released whether or not the query
			// failed.
			if (stmt != null)
				stmt.close();
			if (nRecordCnt>0) 
			{
				StringBuffer ssTmp = new StringBuffer();				
			    // getFirstValueOf must come before the getNextValueOf calls in the loop, which
			    // step through the remaining Role elements; this is why the loop starts at 1.
			    XMLParser sMainXMLParser = new XMLParser(sXMLParser.getFirstValueOf("Role"));
				String groupIndex = sMainXMLParser.getValueOf("GroupIndex");
				//-----group---//
				if(sMakerCheckerEnabled.equalsIgnoreCase("Y")){
				if(!groupIndex.equalsIgnoreCase("")){
					// Indexes are parsed only when the flag is Y, so a non-numeric index fails
					// with -1012 only then. Otherwise the raw text goes straight into the packed
					// string.
					i = Integer.parseInt(groupIndex);
					// The list keeps the parsed number, so "05" appears here as 5 while the packed
					// string keeps "05".
					strAttrIndex.append(i + ",");
					pstGroupNames.setInt(1,i);
					rs = pstGroupNames.executeQuery();
					// A group with no row adds only a comma to the name list, keeping it aligned
					// with the index list. A null name makes trim throw, which ends in the -1001
					// code.
					if(rs != null && rs.next()) {
						sAttributeName = rs.getString(1).trim();
						strAttrName.append(sAttributeName + ",");
						rs.close();
					}
					else{
						strAttrName.append(",");
					}
				}else{
					strAttrIndex.append(",");
					strAttrName.append(",");
					}
				}
				//-----user---//
				String userIndex = sMainXMLParser.getValueOf("UserIndex");
				if(sMakerCheckerEnabled.equalsIgnoreCase("Y")){
				if(!userIndex.equalsIgnoreCase("")){
					i = Integer.parseInt(userIndex);
					strBuffUserId.append(i + ",");
					pstUserNames.setInt(1,i);
					rs = pstUserNames.executeQuery();
					if(rs != null && rs.next()) {
						sAttributeName = rs.getString(1).trim();
						strUserNameStr.append(sAttributeName + ",");
						rs.close();
					}
					else{
						strUserNameStr.append(",");
					}
				}else{
					strBuffUserId.append(",");
					strUserNameStr.append(",");
				}
				}
				//-----role---//
				String roleIndex = sMainXMLParser.getValueOf("RoleIndex");
				if(sMakerCheckerEnabled.equalsIgnoreCase("Y")){
				if(!roleIndex.equalsIgnoreCase("")){
				    i = Integer.parseInt(roleIndex);
					strRoleIndex.append(i + ",");
					pstRoleNames.setInt(1,i);
					rs = pstRoleNames.executeQuery();
					if(rs != null && rs.next()) {
						sAttributeName = rs.getString(1).trim();
						strRoleName.append(sAttributeName + ",");
						rs.close();
					}
					else{
						strRoleName.append(",");
					}
				}
				else{
					strRoleIndex.append(",");
					strRoleName.append(",");
				}						
			}
				
				// Each entry is group, Char255, user, Char255, role, Char252, and empty indexes
				// stay as empty fields. For example, two roles give group1 Char255 user1 Char255
				// role1 Char252 group2 Char255 user2 Char255 role2 Char252.
				ssTmp.append(groupIndex);//group
				ssTmp.append(JTSConstant.Char255);
				ssTmp.append(userIndex);//user
				ssTmp.append(JTSConstant.Char255);
				ssTmp.append(roleIndex);//role
				ssTmp.append(JTSConstant.Char252);				              
				for(int nLoop = 1; nLoop < nRecordCnt; nLoop++) 
                {
					// Does the same per-Role work as the first element above. A change to one copy
					// must be made in the other as well, or the lists and the packed string will
					// disagree.
					sMainXMLParser = new XMLParser(sXMLParser.getNextValueOf("Role"));
					String nextGroupIndex = sMainXMLParser.getValueOf("GroupIndex");
//-----group---//
					if(sMakerCheckerEnabled.equalsIgnoreCase("Y")){
					if(!nextGroupIndex.equalsIgnoreCase("")){
						i = Integer.parseInt(nextGroupIndex);
						strAttrIndex.append(i + ",");
						pstGroupNames.setInt(1,i);
						rs = pstGroupNames.executeQuery();
						if(rs != null && rs.next()) {
							sAttributeName = rs.getString(1).trim();
							strAttrName.append(sAttributeName + ",");
							rs.close();
						}
						else{
							strAttrName.append(",");
						}
					}else{
						strAttrIndex.append(",");
						strAttrName.append(",");
						}
					}
//-----user---//	
					String nextUserIndex = sMainXMLParser.getValueOf("UserIndex");
					if(sMakerCheckerEnabled.equalsIgnoreCase("Y")){					
					if(!nextUserIndex.equalsIgnoreCase("")){
						i = Integer.parseInt(nextUserIndex);
						strBuffUserId.append(i + ",");
						pstUserNames.setInt(1,i);
						rs = pstUserNames.executeQuery();
						if(rs != null && rs.next()) {
							sAttributeName = rs.getString(1).trim();
							strUserNameStr.append(sAttributeName + ",");
							rs.close();
						}
						else{
							strUserNameStr.append(",");
						}
					}else{
						strBuffUserId.append(",");
						strUserNameStr.append(",");
					}
					}
//-----role---//
					String nextRoleIndex = sMainXMLParser.getValueOf("RoleIndex");
					if(sMakerCheckerEnabled.equalsIgnoreCase("Y")){
					if(!nextRoleIndex.equalsIgnoreCase("")){
						i = Integer.parseInt(nextRoleIndex);
						strRoleIndex.append(i + ",");
						pstRoleNames.setInt(1,i);
						rs = pstRoleNames.executeQuery();
						if(rs != null && rs.next()) {
							sAttributeName = rs.getString(1).trim();
							strRoleName.append(sAttributeName + ",");
							rs.close();
						}
						else{
							strRoleName.append(",");
						}
					}else{
						strRoleIndex.append(",");
						strRoleName.append(",");
						}						
					}	
				
					ssTmp.append(nextGroupIndex);
					ssTmp.append(JTSConstant.Char255);
					ssTmp.append(nextUserIndex);
					ssTmp.append(JTSConstant.Char255);
					ssTmp.append(nextRoleIndex);
					ssTmp.append(JTSConstant.Char252);
				} 
				cs.setString(3, ssTmp.toString());
			}
			else 
				cs.setNull(3, java.sql.Types.CHAR); 
                
			// Closed here once the names are no longer needed. Closing them again in finally has
			// no effect on a closed statement.
			pstGroupNames.close();
			pstUserNames.close();
			pstRoleNames.close();

			cs.registerOutParameter(4, java.sql.Types.INTEGER);
			// Parameters 5 and 6 are Oracle cursor outputs, read after the call with getObject and
			// cast to ResultSet.
			cs.registerOutParameter(5, oracle.jdbc.OracleTypes.CURSOR);
			cs.registerOutParameter(6, oracle.jdbc.OracleTypes.CURSOR); 
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName")));

			cs.execute();
			int nStatus  = cs.getInt(4);
			output  = new StringBuffer(500);
			output.append(sXMLGen.createOutputFile("NGODeleteUsersFromRoles"));
			output.append(sXMLGen.writeValueOf("Status", String.valueOf(nStatus))); 
			if(nStatus < 0)
				output.append(sXMLGen.writeValueOf("Error", JTSDBError.getMessage(nStatus,con,nUserDBId)));
			else
			{
				if(sMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{	
					String groupIndex = "";
					String groupName = "";
					String userIndex = "";
					String userName = "";
					String roleIndex = "";
					String roleName = "";
					try{
						stmt = con.createStatement();
						// The request's UserDBId is looked up as RANDOMNUMBER. A match replaces it
						// with that USERINDEX for the maker column; otherwise the request value
						// stays.
						rs = stmt.executeQuery("SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = " + nUserDBId);
						if (rs.next()) {
							nUserDBId = rs.getInt(1);
							rs.close();
						}	
						rs = stmt.executeQuery("SELECT MakerCheckerActionId.NEXTVAL FROM DUAL");
						if (rs.next()) {
							nActionId = rs.getInt(1);
							rs.close();
						}
										
						// Index and name lists grow together, so checking the index list is
						// enough, and cutting one character drops the trailing comma. For example,
						// groups 5 (named Admins), empty, and 7 (not found) give "5,,7," and
						// "Admins,,,", which become "5,,7" and "Admins,,".
						if(!strAttrIndex.toString().equalsIgnoreCase("")){
							groupIndex = strAttrIndex.substring(0,strAttrIndex.length() - 1);
							groupName = strAttrName.substring(0,strAttrName.length() - 1);
						}
						if(!strBuffUserId.toString().equalsIgnoreCase("")){
							userIndex = strBuffUserId.substring(0,strBuffUserId.length() - 1);
							userName = strUserNameStr.substring(0,strUserNameStr.length() - 1);
						}
						if(!strRoleIndex.toString().equalsIgnoreCase("")){
							roleIndex = strRoleIndex.substring(0,strRoleIndex.length() - 1);
							roleName = strRoleName.substring(0,strRoleName.length() - 1);
						}					
						stmt.close();						
									
						// This is a positional insert with literals 11, 'P' and sysdate.
						// Parameters 4 to 9 carry the user, group and role lists in that order,
						// each bound as NULL when its list is empty.
						pst1=con.prepareStatement("INSERT INTO PDBMakerCheckerInfo VALUES (?, 11, ?, ?, NULL, NULL,'P',sysdate, NULL, ?, ?, ?, ?, ?, ?)");						
						pst1.setInt(1,nActionId);
						objAtt=sXMLParser.toString();
						sAttVal=(String)objAtt;
						// Keeps the request text from its first "<NGO" onward. Without that
						// marker, substring throws and the request ends in the -1000 code.
						sAttVal=sAttVal.substring(sAttVal.indexOf("<NGO"));
						pst1.setString(2,sAttVal);
						pst1.setInt(3,nUserDBId);
						if(!userIndex.equalsIgnoreCase("")){
							pst1.setString(4, userIndex);
						}else{
							pst1.setNull(4,java.sql.Types.VARCHAR);
						}
						if(!userName.equalsIgnoreCase("")){
							pst1.setString(5, userName);
						}else{
							pst1.setNull(5,java.sql.Types.VARCHAR);
						}
						if(!groupIndex.equalsIgnoreCase("")){
							pst1.setString(6, groupIndex);
						}else{
							pst1.setNull(6,java.sql.Types.VARCHAR);
						}
						if(!groupName.equalsIgnoreCase("")){
							pst1.setString(7, groupName);
						}else{
							pst1.setNull(7,java.sql.Types.VARCHAR);
						}
						if(!roleIndex.equalsIgnoreCase("")){
							pst1.setString(8, roleIndex);
						}else{
							pst1.setNull(8,java.sql.Types.VARCHAR);
						}
						if(!roleName.equalsIgnoreCase("")){
							pst1.setString(9, roleName);
						}else{
							pst1.setNull(9,java.sql.Types.VARCHAR);
						}
						pst1.executeUpdate();
						pst1.close();
						// ActionId is written only after the insert succeeds. On any failure the
						// catch below closes what it can and rethrows, so the request fails after
						// the procedure has already run.
						output.append(sXMLGen.writeValueOf("ActionId",String.valueOf(nActionId)));
					}catch(Exception e)
					{
				DatabaseTransactionServer.errorlog.debug("",e);
				if (rs != null)
					rs.close();
				if (pst1 != null)
					pst1.close();
				stmt.close();
				throw e;
					}
				}
				// Cursor 5 lists the removals that succeeded, three columns per row: group, user
				// and role index.
				resultSet = (ResultSet)cs.getObject(5);  
				output.append("<DeletedRoles>\n");
				while (resultSet.next()) {
					output.append("<Role>\n");
					output.append(sXMLGen.writeValueOf("GroupIndex", resultSet.getString(1)));
					output.append(sXMLGen.writeValueOf("UserIndex", resultSet.getString(2)));
					output.append(sXMLGen.writeValueOf("RoleIndex", resultSet.getString(3)));
					output.append("</Role>\n"); 
				}
				output.append("</DeletedRoles>\n");
				// Cursor 6 lists the removals that failed, with a fourth column holding the status
				// code. rs is reused for it, so it is closed at the end along with the other
				// cursor.
				rs = (ResultSet)cs.getObject(6); 
				output.append("<FailedRoles>\n");
				while (rs.next()) {
					output.append("<Role>\n");
					output.append(sXMLGen.writeValueOf("GroupIndex", rs.getString(1)));
					output.append(sXMLGen.writeValueOf("UserIndex", rs.getString(2)));
					output.append(sXMLGen.writeValueOf("RoleIndex", rs.getString(3)));
					output.append(sXMLGen.writeValueOf("StatusCode", rs.getString(4))); 
					output.append("</Role>\n");
				} 
				output.append("</FailedRoles>\n");				
			}
			output.append(sXMLGen.closeOutputFile("NGODeleteUsersFromRoles"));	
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError	= -1003;
			if(e.getErrorCode() == 0){
				JTSSQLError errs	= new JTSSQLError(e.getSQLState());
				sError       = errs.getMessage() + "(SQL State : " + e.getSQLState() + ")";
			}
			else
				sError = e.getMessage();	
		}
		catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError      = -1012;
		}
		catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError      = -1001;
		}
		catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError      = -1000;
			sError      = e.toString();
		}
		catch (Error e) { 
			DatabaseTransactionServer.errorlog.debug("",e);
			nError = -1000;
			sError      = e.toString();
        }	
		finally {
			try {
				if(cs != null)
					cs.close();
			}
			catch(Exception e) {}
			// Each close has its own try, so one failure does not stop the rest.
			try { if(pstGroupNames != null) pstGroupNames.close(); } catch(Exception e) {}
			try { if(pstUserNames != null) pstUserNames.close(); } catch(Exception e) {}
			try { if(pstRoleNames != null) pstRoleNames.close(); } catch(Exception e) {}
			// Every handler sets a nonzero code, so the return below runs only when output was
			// fully built.
			if (nError != 0)
				throw new JTSException(nError,sError);
		}
		return output.toString();
	}	
}
