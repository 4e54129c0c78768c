/*
 * Sets the AutoPassword flag on every row of PDBUserConfig to Y or N for a user who passes the
 * PRTCheckUser check and belongs to the required group, then returns the stored value in an XML
 * reply. The user check and the group query decide retStatus. A negative status writes an Error
 * element instead of updating. The Status element is appended in the finally block, so it closes
 * every reply that got as far as creating the buffer.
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSetAutoPassword extends NGOServerInterface
{
    public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
    {
        StringBuffer opBuffer = null;
        PreparedStatement pstmt = null;
        String errMsg = null, autoPassword = null;                                               
        ResultSet rs = null;
        Statement stmt = null;
        String sql;
        int errCode = 0;
        int retStatus = 0;
        int user = 0, groupIndex = 0;
                
        try 
        {               
            con.setAutoCommit(false);
            pstmt = con.prepareStatement("Select PRTCheckUser(?,?)");
            int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
            pstmt.setInt(1, userDBId);
            pstmt.setString(2, DatabaseTransactionServer.hostName);
            pstmt.execute();

            rs = pstmt.getResultSet();
            if(rs != null && rs.next())
            {
                String result = rs.getString(1);
                StringTokenizer st = null;
                if(!result.equals(""))
                {
                    st = new StringTokenizer(result, JTSConstant.Char255);
                    // The result holds a status followed by user and group index pairs, and the
                    // loop keeps the last pair. An odd number of trailing tokens makes nextToken
                    // throw, reported as -1000. With no row or an empty result, both the status
                    // and user stay 0.
                    retStatus = Integer.parseInt(st.nextToken().trim());
                    while(st.hasMoreTokens())
                    {
                        user = Integer.parseInt(st.nextToken().trim());
                        groupIndex = Integer.parseInt(st.nextToken().trim());
                    }
                }
            }

            autoPassword = xmlParser.getValueOf("AutoPassword").trim().toUpperCase();
            // Only "Y" in any case, after trimming, is kept; anything else, such as " yes ",
            // becomes "N".
            if(!autoPassword.equalsIgnoreCase("Y")) autoPassword = "N";

            opBuffer = new StringBuffer(100);
            opBuffer.append(xmlGen.createOutputFile("NGOSetAutoPassword"));              
            stmt = con.createStatement();
            
            // The group check runs only when PRTCheckUser reported success. An empty result there
            // sets -50012.
            if(retStatus == 0)
            {
                // the user must belong to group 2 to change this setting
                sql = " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + user;
                rs = stmt.executeQuery(sql);
                if(!rs.next()) 
                    retStatus = -50012;
                if(rs != null) rs.close();
            }

            if(retStatus < 0)                                           
                opBuffer.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(retStatus, con, userDBId)) );                                                                                
            else
            {
                // The update has no WHERE clause, so every row of PDBUserConfig takes the flag. It
                // is committed before the value is read back.
                sql = "Update PDBUserConfig set AutoPassword = '" + autoPassword + "'";
                stmt.executeUpdate(sql);
                con.commit(); 

                sql = " SELECT AutoPassword FROM PDBUserConfig ";
                rs = stmt.executeQuery(sql);
                // The reply echoes the first row's stored value. If the table has no row, the
                // normalized request value is sent instead.
                if(rs.next())
                    autoPassword = rs.getString(1);

                opBuffer.append(xmlGen.writeValueOf("AutoPassword", String.valueOf(autoPassword) ));
            }
            autoPassword = null;                                                    
            errMsg = null;                                                                        
            if(rs != null) rs.close();                                      
            if(stmt != null) stmt.close();                  
            if(pstmt != null) pstmt.close();        
        } catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1003;    
            // A vendor error code of 0 gives a message looked up from the SQL state, with the
            // state appended in parentheses; otherwise the driver's message is used.
            if (e.getErrorCode() == 0)
                errMsg = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
            else
                errMsg = e.getMessage();
        } catch (NumberFormatException e){
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1012;
        } catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;    errMsg = e.toString();
        } catch (Error e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;    errMsg = e.toString();
        } finally{
            try{
                if(rs != null) rs.close();                              
                if(stmt != null) stmt.close();                  
                if(pstmt != null) pstmt.close();                
                // Status goes last, after any Error or AutoPassword element. If the buffer was
                // never created, the resulting NullPointerException is swallowed by the empty
                // catch, and the JTSException below still carries the original code.
                opBuffer.append(xmlGen.writeValueOf("Status", String.valueOf(retStatus)));
                opBuffer.append(xmlGen.closeOutputFile("NGOSetAutoPassword"));
            } catch(Exception e){}
            // A nonzero code throws here, so the return below runs only when no exception was
            // caught.
            if(errCode != 0)
                throw new JTSException(errCode, errMsg);
        }
        return opBuffer.toString();
    }
}
