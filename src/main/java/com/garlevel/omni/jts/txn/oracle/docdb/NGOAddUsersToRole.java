/*
 * Adds users and groups to a role by packing the request's Group entries into one delimited string
 * for PRTAddUsersToRole. It then reports the procedure's status and the added and failed entries
 * from its two cursor out-parameters. Before the call it reads the maker-checker flag from
 * PDBLicense; when the flag is "Y", each group and user index is also gathered into comma lists
 * with names looked up in PDBGroup and PDBUser. If the status is not negative and the flag is on,
 * a pending row is inserted into PDBMakerCheckerInfo and its action id is written to the response.
 * Caught failures become negative codes, thrown as JTSException from finally.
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
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOAddUsersToRole extends NGOServerInterface {
    @SuppressWarnings("finally")
	public String execute(Connection conn, XMLParser reqXML, XMLGenerator resXML) throws JTSException {
        StringBuffer buff = null;
        ResultSet rsResult = null;
        CallableStatement stmt = null;
        int operationStatus = 0;
        String errorMessage = null;
        Statement stmt1 = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        ResultSet rsresults = null;
        int userDBIndex = 0;
        String temp = null;
        int actionId = -1;
        String requestXML;
        StringBuffer sbUserIndexes = new StringBuffer();
        StringBuffer sbUserNames = new StringBuffer();
        StringBuffer sbGroupIndexes = new StringBuffer();
        StringBuffer sbGroupNames = new StringBuffer();
        String roleName = new String();
        String roleIndex = "";
        String userName = "";
        String userIndex = "";
        String groupIndex = "";
        String groupName = "";
        try {
            StringBuffer sbGroup = new StringBuffer();
            userDBIndex = Integer.parseInt(reqXML.getValueOf("UserDBId"));
            roleIndex = reqXML.getValueOf("RoleIndex");
            int iRoleIndex = -1;
            // An empty RoleIndex becomes -1. The procedure then gets SQL NULL for parameter 4, and
            // -1 is also used as is in the later role-name query.
            if (roleIndex.equals("")) {
                iRoleIndex = -1;
            }
            else {
                iRoleIndex = Integer.parseInt(roleIndex);
            }
            int noOfGroup = reqXML.getNoOfFields("Group");
            String group = "";
            int groupIndices = 0;
            String retrivedGroupName = "";
            String retrivedUserName = "";
            int userIndices = 0;
            // Both lookups are prepared once and reused for every Group entry. They are closed
            // after the loop and closed again in finally.
            ps1 = conn.prepareStatement("SELECT GroupName FROM PDBGroup WHERE GroupIndex = ?");
            ps2 = conn.prepareStatement("SELECT UserName FROM PDBUser WHERE UserIndex = ?");
            // Get the Maker & Checker Enabled Or Disabled
            String tempMakerChecker = "N";
            // Only the first row is read, trimmed. The flag stays "N" when the table has no rows.
            try {
                stmt1 = conn.createStatement();
                rsresults = stmt1.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
                while (rsresults.next()) {
                    tempMakerChecker = rsresults.getString(1).trim();
                    rsresults.close();
                    stmt1.close();
                    break;
                }
                rsresults.close();
                stmt1.close();
            }
            catch (Exception ex) {
                rsresults.close();
                stmt1.close();
            }
            ResultSet rsGroup = null;
            // The first entry is read with getFirstValueOf and the loop from st = 1 reads the rest
            // with getNextValueOf, so all noOfGroup entries are read. Each entry adds GroupIndex,
            // Char255, UserIndex, Char252. Example: entries (5, empty) and (empty, 9) give 5 255
            // 252 255 9 252.
            if (noOfGroup > 0) {
                XMLParser xmlGroup = new XMLParser(reqXML.getFirstValueOf("Group"));
                groupIndex = xmlGroup.getValueOf("GroupIndex");
                sbGroup.append(groupIndex);
                if (tempMakerChecker.equalsIgnoreCase("Y")) {
                    // A non-empty index adds "n," to the index list and its name (or just "," when
                    // no row matches) to the name list. An empty index adds "," to both lists.
                    // Either way each entry adds one slot to each list, so the index and name
                    // lists stay aligned by position. Example: group indexes 5 then empty give
                    // "5,,".
                    if (!groupIndex.equalsIgnoreCase("")) {
                        groupIndices = Integer.parseInt(groupIndex);
                        sbGroupIndexes.append(groupIndices + ",");
                        // Get the GroupName from the specific GroupIndex
                        ps1.setInt(1, groupIndices);
                        rsGroup = ps1.executeQuery();
                        // The result set is closed here only when a row was found.
                        if (rsGroup != null && rsGroup.next()) {
                            groupName = rsGroup.getString(1);
                            retrivedGroupName = groupName.trim();
                            sbGroupNames.append(retrivedGroupName + ",");
                            rsGroup.close();
                        }
                        else {
                            sbGroupNames.append(",");
                        }
                    }
                    else {
                        sbGroupIndexes.append(",");
                        sbGroupNames.append(",");
                    }
                }
                sbGroup.append(JTSConstant.Char255);
                userIndex = xmlGroup.getValueOf("UserIndex");
                if (tempMakerChecker.equalsIgnoreCase("Y")) {
                    if (!userIndex.equalsIgnoreCase("")) {
                        userIndices = Integer.parseInt(userIndex);
                        sbUserIndexes.append(userIndices + ",");
                        // Get the UserName from specific UserIndex
                        ps2.setInt(1, userIndices);
                        rsGroup = ps2.executeQuery();
                        if (rsGroup != null && rsGroup.next()) {
                            userName = rsGroup.getString(1);
                            retrivedUserName = userName.trim();
                            sbUserNames.append(retrivedUserName + ",");
                            rsGroup.close();
                        }
                        else {
                            sbUserNames.append(",");
                        }
                    }
                    else {
                        sbUserIndexes.append(",");
                        sbUserNames.append(",");
                    }
                }
                sbGroup.append(JTSConstant.Char252);
                // Repeats the steps used for the first entry for each remaining entry.
                for (int st = 1; st < noOfGroup; st++) {
                    xmlGroup = new XMLParser(reqXML.getNextValueOf("Group"));
                    groupIndex = xmlGroup.getValueOf("GroupIndex");
                    sbGroup.append(groupIndex);
                    if (tempMakerChecker.equalsIgnoreCase("Y")) {
                        if (!groupIndex.equalsIgnoreCase("")) {
                            groupIndices = Integer.parseInt(groupIndex);
                            sbGroupIndexes.append(groupIndices + ",");
                            // Get the GroupName from the specific GroupIndex
                            ps1.setInt(1, groupIndices);
                            rsGroup = ps1.executeQuery();
                            if (rsGroup != null && rsGroup.next()) {
                                groupName = rsGroup.getString(1);
                                retrivedGroupName = groupName.trim();
                                sbGroupNames.append(retrivedGroupName + ",");
                                rsGroup.close();
                            }
                            else {
                                sbGroupNames.append(",");
                            }
                        }
                        else {
                            sbGroupIndexes.append(",");
                            sbGroupNames.append(",");
                        }
                    }
                    sbGroup.append(JTSConstant.Char255);
                    userIndex = xmlGroup.getValueOf("UserIndex");
                    if (tempMakerChecker.equalsIgnoreCase("Y")) {
                        if (!userIndex.equalsIgnoreCase("")) {
                            userIndices = Integer.parseInt(userIndex);
                            sbUserIndexes.append(userIndices + ",");
                            // Get the UserName from specific UserIndex
                            ps2.setInt(1, userIndices);
                            rsGroup = ps2.executeQuery();
                            if (rsGroup != null && rsGroup.next()) {
                                userName = rsGroup.getString(1);
                                retrivedUserName = userName.trim();
                                sbUserNames.append(retrivedUserName + ",");
                                rsGroup.close();
                            }
                            else {
                                sbUserNames.append(",");
                            }
                        }
                        else {
                            sbUserIndexes.append(",");
                            sbUserNames.append(",");
                        }
                    }
                    sbGroup.append(JTSConstant.Char252);
                }
                // group stays "" when there are no Group entries, so parameter 3 is sent as SQL
                // NULL.
                group = sbGroup.toString();
            }
            ps1.close();
            ps2.close();
            stmt = conn.prepareCall("{call PRTAddUsersToRole(?,?,?,?,?,?,?)}");
            stmt.setInt(1, userDBIndex);
            stmt.setString(2, DatabaseTransactionServer.hostName);
            if (group.equals("")) {
                stmt.setNull(3, Types.VARCHAR);
            }
            else {
                stmt.setString(3, group);
            }
            if (iRoleIndex != -1) {
                stmt.setInt(4, iRoleIndex);
            }
            else {
                stmt.setNull(4, Types.INTEGER);
            }
            // Parameter 5 returns the status. Parameters 6 and 7 are Oracle cursors read after the
            // status, holding the added users and the failed users.
            stmt.registerOutParameter(5, Types.INTEGER);
            stmt.registerOutParameter(6, OracleTypes.CURSOR);
            stmt.registerOutParameter(7, OracleTypes.CURSOR);
            stmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(reqXML.getValueOf("CabinetName")));
            stmt.execute();
            rsResult = null;
            int status = stmt.getInt(5);
            buff = new StringBuffer(500);
            buff.append(resXML.createOutputFile("NGOAddUsersToRole"));
            buff.append(resXML.writeValueOf("Status", String.valueOf(status)));
            // Any non-zero status adds an Error element. The maker-checker insert and the user
            // lists below need a status of zero or more, so a positive status gets both.
            if (status != 0) {
                buff.append(resXML.writeValueOf("Error", JTSDBError.getMessage(status, conn, userDBIndex)));
            }
            if (status >= 0) {
            if(tempMakerChecker.equalsIgnoreCase("Y"))
            {
            PreparedStatement psMaker = null;
	             // Maker Checker Process
	            try {
	            	 String tempUserIndnxes="";
	            	 String tempUserNames="";
	            	 String tempGroupIndexes ="";
	            	 String tempGroupNames="";
	                stmt1 = conn.createStatement();
	                // The session id is swapped for the USERINDEX of the PDBConnection row whose
	                // RANDOMNUMBER equals it. If no row matches, the session id itself is stored
	                // as the maker.
	                String strUsrIndex = "SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = " + userDBIndex;
	                rsResult = stmt1.executeQuery(strUsrIndex);
	    			// Resolve the user index of the current session
	                    while(rsResult.next())
	            	 	{
	            	 		userDBIndex = rsResult.getInt(1);
	            	 		rsResult.close();
	            	 		break;
	            	 	}
	    			// The action id comes from the MakerCheckerActionId sequence and stays -1 if
	    			// no row is returned.
	    			rsResult = stmt1.executeQuery("SELECT MakerCheckerActionId.NEXTVAL FROM DUAL");
	    			if(rsResult != null){
	    				while(rsResult.next()){
	    					actionId = rsResult.getInt(1);
	    					rsResult.close();
	    					break;
	    				}
	    			}
	    			// The trailing comma is dropped from each list, so "5,,7," becomes "5,,7". The
	    			// index and name lists are trimmed together because every entry appends to
	    			// both.
	    			if(!sbUserIndexes.toString().equalsIgnoreCase("")){
	    				tempUserIndnxes = sbUserIndexes.substring(0, sbUserIndexes.length()-1);
	    				tempUserNames = sbUserNames.substring(0, sbUserNames.length()-1);
	    			}
	    			if(!sbGroupIndexes.toString().equalsIgnoreCase("")){
	    				tempGroupIndexes = sbGroupIndexes.substring(0, sbGroupIndexes.length()-1);
	    				tempGroupNames = sbGroupNames.substring(0, sbGroupNames.length()-1);
	    			}
	    			// roleName keeps its empty initial value when no role matches, and parameter 9
	    			// then becomes NULL.
	    			rsResult = stmt1.executeQuery("SELECT RoleName FROM PDBRoles WHERE RoleIndex = "+ iRoleIndex);
	    			if(rsResult != null){
	    				while(rsResult.next()){
	    					roleName = rsResult.getString(1);
	    					rsResult.close();
	    					break;
	    				}
	    			}
	    			// A string made from an int is never empty, so parameter 8 is always set here.
	    			String roleIndx = String.valueOf(iRoleIndex);
	    			String retrivedRoleName = roleName.trim();
	    			stmt1.close();
	    			// The statement fixes the second column to 12, the status to 'P' and the time
	    			// to sysdate, leaving nine placeholders filled below.
	    			psMaker = conn.prepareStatement("INSERT INTO PDBMakerCheckerInfo VALUES (?, 12, ?, ?, NULL, NULL,'P',sysdate, NULL, ?, ?, ?, ?, ?, ?)");
	    			psMaker.setInt(1, actionId);
	                requestXML = reqXML.toString();
	                // Only the part of the request text from the first "<NGO" onward is stored.
	                requestXML = requestXML.substring(requestXML.indexOf("<NGO"));
	    			psMaker.setString(2, requestXML);
	    			psMaker.setInt(3, userDBIndex);
	    				if (!tempUserIndnxes.equalsIgnoreCase("")) {
	    					psMaker.setString(4, tempUserIndnxes);
	    				}
	    				else {
	    					psMaker.setNull(4, Types.VARCHAR);
	    				}
	    				if (!tempUserNames.equalsIgnoreCase("")) {
	    					psMaker.setString(5, tempUserNames);
	    				}
	    				else {
	    					psMaker.setNull(5, Types.VARCHAR);
	    				}
	    				if (!tempGroupIndexes.equalsIgnoreCase("")) {
	    					psMaker.setString(6, tempGroupIndexes);
	    				}
	    				else {
	    					psMaker.setNull(6, Types.VARCHAR);
	    				}
	    				if (!tempGroupNames.equalsIgnoreCase("")) {
	    					psMaker.setString(7, tempGroupNames);
	    				}
	    				else {
	    					psMaker.setNull(7, Types.VARCHAR);
	    				}
	    				if (!roleIndx.equalsIgnoreCase("")) {
	    					psMaker.setString(8, roleIndx);
	    				}
	    				else {
	    					psMaker.setNull(8, Types.VARCHAR);
	    				}
	    				if (!retrivedRoleName.equalsIgnoreCase("")) {
	    					psMaker.setString(9, retrivedRoleName);
	    				}
	    				else {
	    					psMaker.setNull(9, Types.VARCHAR);
	    				}
	    			psMaker.executeUpdate();
	    			psMaker.close();
	    			psMaker = null;
	    			// ActionId is written to the response only after the insert has succeeded.
	    			buff.append(resXML.writeValueOf("ActionId", String.valueOf(actionId)));
	    		} catch (Exception ex) {
	    			// A failure in this block is logged and rethrown after the cleanup, so the
	    			// request fails.
	    			DatabaseTransactionServer.errorlog.debug("", ex);
	    			if (psMaker != null) {
	    				psMaker.close();
	    			}
	    			rsResult.close();
					stmt1.close();
					throw ex;
	    		}
            }
            // Each row of the added-users cursor gives a UserIndex and a GroupIndex. A SQL NULL
            // column is written by passing null to writeValueOf, and other values are trimmed.
            rsResult = (ResultSet) stmt.getObject(6);
                if (rsResult != null) {
                    buff.append("<AddedUsers>\n");
                    while (rsResult.next()) {
                        buff.append("<User>\n");
                        temp = rsResult.getString(1);
                        buff.append(resXML.writeValueOf("UserIndex", rsResult.wasNull() ? null : temp.trim()));
                        temp = rsResult.getString(2);
                        buff.append(resXML.writeValueOf("GroupIndex", rsResult.wasNull() ? null : temp.trim()));
                        buff.append("</User>\n");
                    }
                    buff.append("</AddedUsers>\n");
                    rsResult.close();
                    rsResult = null;
                }
                
                // The failed-users cursor also carries a StatusCode per row. Its result set stays
                // open here and is closed after the status block.
                rsResult = (ResultSet) stmt.getObject(7);
                if (rsResult != null) {
                    buff.append("<FailedUsers>\n");
                    while (rsResult.next()) {
                        buff.append("<User>\n");
                        temp = rsResult.getString(1);
                        buff.append(resXML.writeValueOf("UserIndex", rsResult.wasNull() ? null : temp.trim()));
                        temp = rsResult.getString(2);
                        buff.append(resXML.writeValueOf("GroupIndex", rsResult.wasNull() ? null : temp.trim()));
                        temp = rsResult.getString(3);
                        buff.append(resXML.writeValueOf("StatusCode", rsResult.wasNull() ? null : temp.trim()));
                        buff.append("</User>\n");
                    }
                    buff.append("</FailedUsers>\n");
                }
            }
            
            if (rsResult != null) {
                rsResult.close();
                rsResult = null;
            }
            buff.append(resXML.closeOutputFile("NGOAddUsersToRole"));
        }
        catch (SQLException ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            operationStatus = -1003;
            // When the driver gives error code 0, the message is built from JTSSQLError for the
            // SQL state, with the state appended in brackets.
            if (ex.getErrorCode() == 0) {
                errorMessage = new JTSSQLError(ex.getSQLState()).getMessage() + "(SQL State : " + ex.getSQLState() + ")";
            }
            else {
                errorMessage = ex.getMessage();
            }
        }
        catch (NumberFormatException ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            operationStatus = -1012;
            errorMessage = null;
        }
        catch (NullPointerException ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            operationStatus = -1001;
            errorMessage = null;
        }
        catch (Exception ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            operationStatus = -1000;
            errorMessage = ex.toString();
        }
        catch (Error ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            operationStatus = -1000;
            errorMessage = ex.toString();
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (ps1 != null) {
                    ps1.close();
                }
                if (ps2 != null) {
                    ps2.close();
                }
            }
            catch (Exception ex1) {
                ;
            }
            // A throw from finally replaces the return, so buff is read only when no exception was
            // caught.
            if (operationStatus != 0) {
                throw new JTSException(operationStatus, errorMessage);
            }
            return buff.toString();
        }
    }
}
