/*
 * Adds users to a role by sending each requested group/user pair to the database function
 * PRTAddUsersToRole inside one transaction, then turns the function's reply into an XML response.
 * The request gives a UserDBId, an optional RoleIndex and repeated Group elements, each with a
 * GroupIndex and a UserIndex; these are packed into one delimited string. When the PDBLicense flag
 * is "Y", each group and user index is also looked up by name. On a non-negative status, a pending
 * row is then written to PDBMakerCheckerInfo, holding the request XML and those lists. The reply's
 * status, added list and failed list become Status, Error, AddedUsers and FailedUsers elements.
 * Commit happens only on a non-negative status, and every exception becomes a JTSException with a
 * numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAddUsersToRole extends NGOServerInterface	
{
    
    /**
     * Returns the XML built in outputBuff; if any step fails, the catch blocks set an error code
     * and the finally block rolls back and throws instead of returning.
     */
    public String execute(Connection con, XMLParser ngoParser, XMLGenerator xmlBuilder) throws JTSException
    {
        StringBuffer outputBuff = null;
        PreparedStatement cStmt = null;
        int error = 0;
        String errorDescription = null;
        Statement stmt = null;
        ResultSet rs = null;
        // Stays -1 unless maker-checker is on and the MakerCheckerActionId sequence returns a
        // value.
        int iActionId = -1;
        int errorCode = 0;
        int userDBId = 0;
        //For the maker checker table
        String userName;
        String groupName;
        String roleName = "";
        StringBuffer userNameSBuff = new StringBuffer();
        StringBuffer groupNameSBuff = new StringBuffer();
        PreparedStatement cstmt2 = null;
        StringTokenizer st;
        // Defaults to "N", so if PDBLicense has no row the maker-checker lookups and insert are
        // all skipped.
        String makerCheckerEnabled = "N";
        try
        {
            StringBuffer data = new StringBuffer();
            String dummyData = "";
            StringBuffer groupIndices = null;
            groupIndices = new StringBuffer();
            StringBuffer userIndices = null;
            userIndices = new StringBuffer();
            // A non-numeric UserDBId throws NumberFormatException, reported as -1012. In
            // maker-checker mode this value is later matched against PDBConnection.RANDOMNUMBER
            // and replaced by that row's USERINDEX.
            userDBId = Integer.parseInt(ngoParser.getValueOf("UserDBId"));
            String RoleIndexStr = "";
            int roleIdx = -1;
            // The labelled block lets an empty RoleIndex skip parsing, leaving roleIdx at -1,
            // which becomes SQL NULL for the function's fourth parameter.
            RoleIndexStr:
            {
                RoleIndexStr = ngoParser.getValueOf("RoleIndex");
                if(RoleIndexStr.equals(""))
                {
                    break RoleIndexStr;
                }
                roleIdx = Integer.parseInt(RoleIndexStr);
            }
            // Both name lookups are prepared once and reused for every Group entry; they are
            // closed just before the main function call.
            cStmt = con.prepareStatement("SELECT GroupName FROM PDBGroup WHERE GroupIndex = ?");
            cstmt2 = con.prepareStatement("SELECT UserName FROM PDBUser WHERE UserIndex = ?");
            
            try
            {
                stmt = con.createStatement();
                // Only a value equal to "Y" (ignoring case) after trimming turns maker-checker on.
                rs = stmt.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
                if(rs.next())
                {
                    makerCheckerEnabled = rs.getString(1).trim();
                    rs.close();
                    stmt.close();
                }
            }catch(Exception ex)
            {
                rs.close();
                stmt.close();
            }
            stmt.close();
            
            // The first Group is read with getFirstValueOf and the rest with getNextValueOf, so
            // the loop below relies on the parser's cursor having started at this first entry.
            int noofgrpfields = ngoParser.getNoOfFields("Group");
            if(noofgrpfields>0)
            {
                XMLParser subparser = new XMLParser(ngoParser.getFirstValueOf("Group"));
                
                String groupIndex = subparser.getValueOf("GroupIndex");
                // In maker-checker mode every entry appends exactly one comma to each of the four
                // lists, so positions line up across index and name lists. An empty index or a
                // missing name still adds a bare comma. For example, groups "5" (named Sales) then
                // "" give groupIndices "5,," and names "Sales,,".
                if(makerCheckerEnabled.equalsIgnoreCase("Y"))
                {
                    //Maker Checker
                    if (!groupIndex.equalsIgnoreCase(""))
                    {
                        int groupIndexTemp = Integer.parseInt(groupIndex);
                        groupIndices.append( groupIndexTemp  + ",");
                        cStmt.setInt(1, groupIndexTemp);
                        ResultSet rs1 = cStmt.executeQuery();
                        if(rs1!=null && rs1.next())
                        {
                            groupName = rs1.getString(1).trim();
                            groupNameSBuff.append(groupName + ",");
                            rs1.close();
                        }
                        else
                        {
                            groupNameSBuff.append(",");
                        }
                    }else{
                        groupIndices.append(",");
                        groupNameSBuff.append(",");
                    }
                    
                }
                
                //For MakerChecker
                String members = subparser.getValueOf("UserIndex");
                
                // The user lists follow the same one-comma-per-entry rule as the group lists,
                // using the PDBUser name lookup.
                if(makerCheckerEnabled.equalsIgnoreCase("Y"))
                {
                    //Maker Checker
                    if (!members.equalsIgnoreCase(""))
                    {
                        
                        int intUserId=Integer.parseInt(members);
                        userIndices.append( intUserId + ",");
                        cstmt2.setInt(1, intUserId);
                        ResultSet rs2 = cstmt2.executeQuery();
                        if(rs2!=null && rs2.next())
                        {
                            userName = rs2.getString(1).trim();
                            userNameSBuff.append(userName + ",");
                            rs2.close();
                        }
                        else
                        {
                            userNameSBuff.append(",");
                        }
                    }else{
                        userIndices.append(",");
                        userNameSBuff.append(",");
                    }
                    
                }
                //End Maker Checker
                
                data.append(groupIndex);
                // Each entry is written as groupIndex, Char255, userIndex, Char252. For example,
                // pairs 5/7 and 6/8 give "5" Char255 "7" Char252 "6" Char255 "8" Char252. Indices
                // are passed as given, even when empty.
                data.append(JTSConstant.Char255);
                data.append(members);
                data.append(JTSConstant.Char252);
                
                // Starts at 1 because the first Group was handled above; each further entry
                // repeats the same lookup and packing steps.
                for(int i=1; i<noofgrpfields;i++)
                {
                    XMLParser row = new XMLParser(ngoParser.getNextValueOf("Group"));
                    String groupItem = row.getValueOf("GroupIndex");
                    //For MakerChecker
                    if(makerCheckerEnabled.equalsIgnoreCase("Y"))
                    {
                        //Maker Checker
                        if (!groupItem.equalsIgnoreCase(""))
                        {
                            int groupIndexTemp = Integer.parseInt(groupItem);
                            groupIndices.append( groupIndexTemp  + ",");
                            cStmt.setInt(1, groupIndexTemp);
                            ResultSet rs1 = cStmt.executeQuery();
                            if (rs1!=null && rs1.next())
                            {
                                groupName = rs1.getString(1).trim();
                                groupNameSBuff.append(groupName + ",");
                                rs1.close();
                            }
                            else
                            {
                                groupNameSBuff.append(",");
                            }
                        }else{
                            groupIndices.append(",");
                            groupNameSBuff.append(",");
                            
                        }
                        
                    }
                    //End Maker Checker
                    
                    String userItem = row.getValueOf("UserIndex");
                    
                    if(makerCheckerEnabled.equalsIgnoreCase("Y"))
                    {
                        //Maker Checker
                        if (!userItem.equalsIgnoreCase(""))
                        {
                            int userItemTemp = Integer.parseInt(userItem);
                            userIndices.append( userItemTemp + ",");
                            cstmt2.setInt(1, userItemTemp);
                            ResultSet rs3 = cstmt2.executeQuery();
                            if (rs3!=null && rs3.next())
                            {
                                userName = rs3.getString(1).trim();
                                userNameSBuff.append(userName + ",");
                                rs3.close();
                            }
                            else
                            {
                                userNameSBuff.append(",");
                            }
                            
                        }else{
                            userIndices.append(",");
                            userNameSBuff.append(",");
                            
                        }
                        //End Maker Checker
                    }
                    
                    data.append(groupItem);
                    data.append(JTSConstant.Char255);
                    data.append(userItem);
                    data.append(JTSConstant.Char252);
                    
                }
                
            }
            // cstmt2 is set to null so the finally block does not close it again; cStmt is reused
            // for the function call.
            cStmt.close();
            cstmt2.close();
            cstmt2 = null;
            
            // With auto-commit off, the function call and any maker-checker insert are committed
            // or rolled back together at the end.
            con.setAutoCommit(false);
            // Parameters are the user DB id, this server's host name, the packed entries (NULL
            // when no Group was sent) and the role index (NULL when none was given).
            cStmt = con.prepareStatement("select PRTAddUsersToRole(?,?,?,?)");
            cStmt.setInt(1, userDBId);
            cStmt.setString(2, DatabaseTransactionServer.hostName);
            if (data.toString().equals(""))
            {
                cStmt.setNull(3, Types.VARCHAR);
            }
            else
            {
                cStmt.setString(3, data.toString());
            }
            if ((RoleIndexStr.equals("")) || (roleIdx == -1))
            {
                cStmt.setNull(4, Types.INTEGER);
            }
            else
                cStmt.setInt(4, roleIdx);
            
            cStmt.execute();
            
            // Preset to -1 so that if the function returns no row, the transaction is rolled back.
            errorCode=-1;
            rs = cStmt.getResultSet();
            outputBuff = new StringBuffer(500);
            outputBuff.append(xmlBuilder.createOutputFile("NGOAddUsersToRole"));
            if (rs != null && rs.next())
            {
                // The reply is split on Char255: the first token is the status code, then
                // optionally the added list and the failed list.
                dummyData = rs.getString(1);
                if (!data.equals(""))
                {
                    
                    st = new StringTokenizer(dummyData, JTSConstant.Char255);
                    // A non-numeric status throws NumberFormatException, reported as -1012.
                    errorCode = Integer.parseInt(st.nextToken().trim());
                    outputBuff.append(xmlBuilder.writeValueOf("Status", String.valueOf(errorCode)));
                    if (errorCode != 0)
                        outputBuff.append(xmlBuilder.writeValueOf("Error", JTSDBError.getMessage(errorCode)));
                    
                    // A negative status skips maker-checker recording and both lists; the response
                    // then carries only Status and Error.
                    if (errorCode >= 0)
                    {
                        if(makerCheckerEnabled.equalsIgnoreCase("Y"))
                        {
                            //Maker Checker
                            try
                            {
                                String args;
                                String qry;
                                String strUserIndex = "";
                                String strUserName = "";
                                String strGroupIndex = "";
                                String strGroupName = "";
                                StringBuffer QueryBuf = new StringBuffer();

                                // If PDBConnection has no matching row, userDBId keeps the value
                                // from the request.
                                QueryBuf.append("SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = ");
                                QueryBuf.append(userDBId);
                                qry = QueryBuf.toString();

                                stmt = con.createStatement();
                                rs = stmt.executeQuery(qry);
                                if (rs.next())
                                {
                                    userDBId = rs.getInt(1);
                                    rs.close();
                                }

                                QueryBuf.setLength(0);
                                // The next sequence value becomes the action id, used as the key
                                // of the inserted row and returned as ActionId.
                                QueryBuf.append("SELECT NEXTVAL('MakerCheckerActionId')");
                                qry = QueryBuf.toString();

                                rs = stmt.executeQuery(qry);
                                if(rs.next())
                                {
                                    iActionId = rs.getInt(1);
                                    rs.close(); 
                                }

                                // Each list ends with a comma, which is cut off; for example,
                                // "7,8," becomes "7,8". A list left empty stays "" and is later
                                // written as NULL.
                                if (!userIndices.toString().equalsIgnoreCase(""))
                                {
                                    userIndices = new StringBuffer(userIndices.substring(0, userIndices.length() - 1));
                                    strUserIndex = userIndices.toString();
                                    userIndices = null;

                                    userNameSBuff = new StringBuffer(userNameSBuff.substring(0, userNameSBuff.length() - 1));
                                    strUserName = userNameSBuff.toString();
                                    userNameSBuff = null;
                                }
                                if (!groupIndices.toString().equalsIgnoreCase(""))
                                {
                                    groupIndices = new StringBuffer(groupIndices.substring(0, groupIndices.length() - 1));
                                    strGroupIndex = groupIndices.toString();
                                    groupIndices = null;

                                    groupNameSBuff = new StringBuffer(groupNameSBuff.substring(0, groupNameSBuff.length() - 1));
                                    strGroupName = groupNameSBuff.toString();
                                    groupNameSBuff = null;
                                }
                                //Role name for the maker checker entry
                                qry = "SELECT RoleName FROM PDBRoles WHERE RoleIndex = " + roleIdx;
                                // If no role matches roleIdx (for instance -1 when RoleIndex was
                                // empty), roleName stays "" and column 9 is written as NULL.
                                rs = stmt.executeQuery(qry);
                                if(rs.next()) {
                                    roleName = rs.getString(1);
                                    rs.close();
                                }
                                // String.valueOf on an int is never empty, so column 8 always gets
                                // a value, "-1" when no role was given.
                                String strRoleIndex = String.valueOf(roleIdx);
                                String strRoleName = roleName.trim();
                                stmt.close();
                                // Column order: action id, the constant 12, request XML, user
                                // index, two NULLs, status 'P', current time, NULL, then user
                                // indices, user names, group indices, group names, role index and
                                // role name.
                                String argQry = "INSERT INTO PDBMakerCheckerInfo VALUES (?, 12, ?, ?, NULL, NULL,'P',now(), NULL, ?, ?, ?, ?, ?, ?)";

                                cStmt.close();
                                cStmt =con.prepareStatement(argQry);
                                cStmt.setInt(1, iActionId);
                                // The stored request XML starts at its "<NGO" tag. Without that
                                // tag indexOf gives -1, substring throws, and the request
                                // fails.
                                args = ngoParser.toString();
                                int ePos = args.indexOf("<NGO");
                                cStmt.setString(2, (args.substring(ePos)));

                                cStmt.setInt(3, userDBId);

                                // Each optional list is bound as NULL when empty, so an empty
                                // string is never stored.
                                if(!strUserIndex.equalsIgnoreCase("") )
                                {
                                    cStmt.setString(4, strUserIndex);
                                    strUserIndex = "";
                                }
                                else
                                {
                                    cStmt.setNull(4, Types.VARCHAR);
                                }

                                if(!strUserName.equalsIgnoreCase("") )
                                {
                                    cStmt.setString(5, strUserName);
                                    strUserName = "";
                                }
                                else
                                {
                                    cStmt.setNull(5, Types.VARCHAR);
                                }
                                if(!strGroupIndex.equalsIgnoreCase("") )
                                {
                                    cStmt.setString(6, strGroupIndex);
                                    strGroupIndex = "";
                                }
                                else
                                {
                                    cStmt.setNull(6, Types.VARCHAR);
                                }
                                if(!strGroupName.equalsIgnoreCase("") )
                                {
                                    cStmt.setString(7, strGroupName);
                                    strGroupName = "";
                                }
                                else
                                {
                                    cStmt.setNull(7, Types.VARCHAR);
                                }
                                if(!strRoleIndex.equalsIgnoreCase("") ) {
                                    cStmt.setString(8, strRoleIndex);
                                    strRoleIndex = "";
                                } else {
                                    cStmt.setNull(8, Types.VARCHAR);
                                }
                                if(!strRoleName.equalsIgnoreCase("") ) {
                                    cStmt.setString(9, strRoleName);
                                    strRoleName = "";
                                } else {
                                    cStmt.setNull(9, Types.VARCHAR);
                                }
                                cStmt.executeUpdate();
                                cStmt.close();

                                // The action id of the new pending row is added to the response.
                                outputBuff.append(xmlBuilder.writeValueOf("ActionId", String.valueOf(iActionId)));
                            }
                            catch(Exception ex)
                            {
                                // The error is logged and rethrown; the outer catch maps it to a
                                // code, and the finally block rolls back the whole transaction.
                                DatabaseTransactionServer.errorlog.debug("", ex);
                                rs.close();
                                stmt.close();
                                throw ex;
                            }
                            //End Maker Checker
                        }

                        // The second reply token lists added entries separated by Char246, each
                        // written as "userIndex,groupIndex". For example, "7,5" produces a User
                        // with UserIndex 7 and GroupIndex 5.
                        if (st.hasMoreTokens())
                        {
                            String rowData = st.nextToken().trim();
                            StringTokenizer addedElements = new StringTokenizer(rowData, JTSConstant.Char246);
                            String rowElement, grpIndex, userIdx;
                            StringTokenizer elementFields;
                            outputBuff.append("<AddedUsers>\n");
                            while (addedElements.hasMoreTokens())
                            {
                                //Extract rowElement from Char246 separated data
                                //In rowElement, elements are separated by commas
                                rowElement = addedElements.nextToken().trim();
                                //Seperate out the elements in rowElement
                                elementFields = new StringTokenizer(rowElement, ",");
                                // An entry with a user field but no group field makes the second
                                // nextToken throw; the generic handler reports this as -1000.
                                if (elementFields.hasMoreTokens())
                                {
                                    outputBuff.append("<User>\n");
                                    userIdx = elementFields.nextToken();
                                    outputBuff.append(xmlBuilder.writeValueOf("UserIndex",userIdx));
                                    grpIndex = elementFields.nextToken();
                                    outputBuff.append(xmlBuilder.writeValueOf("GroupIndex",grpIndex));
                                    outputBuff.append("</User>\n");
                                }
                            }
                            outputBuff.append("</AddedUsers>\n");
                           
                        }
                        // The third reply token lists failed entries in the same layout plus a
                        // third field, "userIndex,groupIndex,statusCode", written as StatusCode.
                        if (st.hasMoreTokens())
                        {
                            String rowData = st.nextToken();
                            StringTokenizer failedElements = new StringTokenizer(rowData, JTSConstant.Char246);
                            String rowElement, grpIndex, userIdx, errCode;
                            StringTokenizer elementFields;
                            outputBuff.append("<FailedUsers>\n");
                            while (failedElements.hasMoreTokens())
                            {
                                //Extract rowElement from Char246 separated data
                                //In rowElement, elements are separated by commas
                                rowElement = failedElements.nextToken().trim();

                                //Seperate out the elements in rowElement
                                elementFields = new StringTokenizer(rowElement, ",");
                                if (elementFields.hasMoreTokens())
                                {
                                    outputBuff.append("<User>\n");
                                    userIdx = elementFields.nextToken();
                                    outputBuff.append(xmlBuilder.writeValueOf("UserIndex",userIdx));
                                    grpIndex = elementFields.nextToken();
                                    outputBuff.append(xmlBuilder.writeValueOf("GroupIndex",grpIndex));
                                    errCode = elementFields.nextToken();
                                    outputBuff.append(xmlBuilder.writeValueOf("StatusCode", errCode));
                                    outputBuff.append("</User>\n");
                                }
                            }
                            outputBuff.append("</FailedUsers>\n");
                        }
                    }
                }
            }
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
            outputBuff.append(xmlBuilder.closeOutputFile("NGOAddUsersToRole"));
            // A negative status still returns the built response, but all database changes are
            // rolled back.
            if (errorCode >= 0)
                con.commit();
            else
                con.rollback();
        }
        catch (SQLException sqlErr)
        {
            DatabaseTransactionServer.errorlog.debug("", sqlErr);
            // Error codes by cause: SQL failures -1003, bad numbers -1012, null references -1001,
            // anything else -1000.
            error = -1003;
            errorDescription = sqlErr.getMessage();
        }
        catch (NumberFormatException nullErr)
        {
            DatabaseTransactionServer.errorlog.debug("", nullErr);
            error = -1012;
            errorDescription = nullErr.getMessage();
        }
        catch (NullPointerException nullErr)
        {
            DatabaseTransactionServer.errorlog.debug("", nullErr);
            error = -1001;
            errorDescription = nullErr.getMessage();
        }
        catch (Exception err)
        {
            DatabaseTransactionServer.errorlog.debug("", err);
            error = -1000;
            errorDescription = err.getMessage();
        }
        catch (Error err)
        {
            DatabaseTransactionServer.errorlog.debug("", err);
            error = -1000;
            errorDescription = err.getMessage();
        }
        finally
        {
            try
            {
                // Rollback is attempted only once auto-commit has been turned off, that is, after
                // the function call was being set up.
                if (error != 0 && !con.getAutoCommit())
                    con.rollback();
                if (cStmt != null)
                {
                    cStmt.close();
                    cStmt = null;
                }
                if (cstmt2 != null)
                    cstmt2.close();
            }
            catch (Exception ex)
            {
                DatabaseTransactionServer.errorlog.debug("", ex);
                error = -1000;
                errorDescription = ex.toString();
            }
            // Throwing from finally discards the response built so far; the caller receives only
            // the code and message.
            if (error != 0)
                throw new JTSException(error, errorDescription);
        }
        return outputBuff.toString();
    }
}
