/*
 * Runs PRTChangeFolderVolume with the user id, host name, old and new image volume indexes and
 * RunAsJob, and reports its integer status as XML. When the move is done here, PDBFolder rows are
 * updated range by range. The walk starts at the smallest folder index on the old volume and ends
 * once a range reaches the largest folder index in PDBFolder. Caught exceptions map to error codes
 * and are rethrown as JTSException after all three statements are closed quietly.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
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
import java.util.Locale;

/**
 * Calls PRTChangeFolderVolume. Unless RunAsJob is "Y" or the procedure answers a negative status, it
 * also moves folders from the old image volume to the new one here, in committed batches of 1000
 * folder indexes.
 */
public class NGOChangeFolderVolume extends NGOServerInterface {

        public NGOChangeFolderVolume() {
        }

        public String execute(Connection con, XMLParser parser, XMLGenerator outputXML) throws JTSException {
        // Variable Initialization
        int errCode = 0, userDBId = 0;
        String errDesc = null;
        int retCode = 0;
        PreparedStatement pstmt = null;
        PreparedStatement pstmt1 = null, pstmt2 = null;
        ResultSet rs1,rs2;
        Statement st = null;
        // flag is the RunAsJob value that leaves the move to the job instead of this method.
        String eng_result = null ,flag="Y";
        String query1,query2;
        int maxIndex = 0, startIndex = 0, endIndex = 0;
        // increment is the width of each FolderIndex range updated and committed in one step.
        int increment = 1000;
        String inputBlock = null;
        StringBuffer strBuff = null;
        try {
        // st is used only for the MAX(FolderIndex) query.
        st = con.createStatement();
        String callProcedure = "Select PRTChangeFolderVolume(?,?,?,?,?)";
            pstmt = con.prepareStatement(callProcedure);
          
            userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            pstmt.setInt(1, userDBId);
            pstmt.setString(2, DatabaseTransactionServer.hostName);
            inputBlock = parser.getValueOf("OldImageVolIndex");
            if(inputBlock.equalsIgnoreCase("")){
                pstmt.setNull(3, java.sql.Types.INTEGER);
            }else{
                pstmt.setInt(3, Integer.parseInt(inputBlock));
            }
            inputBlock = parser.getValueOf("NewImageVolIndex");
            if(inputBlock.equalsIgnoreCase("")){
                pstmt.setNull(4, java.sql.Types.INTEGER);
            }else{
                pstmt.setInt(4, Integer.parseInt(inputBlock));
            }
            inputBlock = parser.getValueOf("RunAsJob");
            if(inputBlock.equalsIgnoreCase("")){
                pstmt.setNull(5, java.sql.Types.CHAR);
            }else{
                pstmt.setString(5, inputBlock.trim());
            }
            
            pstmt.execute();
            ResultSet rs = pstmt.getResultSet();
            if( rs != null && rs.next() ){
                // retCode stays 0 if the function returns no row.
                retCode = rs.getInt(1);
            }
            // inputBlock still holds RunAsJob here. It is upper-cased with the English locale and
            // then trimmed, so " y " becomes "Y" and matches flag.
            if(inputBlock != null)
                eng_result = inputBlock.toUpperCase(Locale.ENGLISH).trim();
            else
                eng_result = "N";
                
           // Unless run as a job or refused by the procedure, move the folders here in batches of 'increment'
           if(retCode >= 0 && !(eng_result.equals(flag)))
            {
                int ino=0;
            
            // The largest folder index over all folders, not only those on the old volume, bounds
            // the loop; with no folders ino stays 0.
            String sql = "SELECT MAX(FolderIndex) " + " FROM PDBFolder";
            rs1= st.executeQuery(sql);
            if(rs1 != null && rs1.next())
            ino = rs1.getInt(1);
            if (rs1 != null) 
                  rs1.close();
                
           // The batches need both indexes as numbers. Empty values were sent as NULL to the
           // procedure above, which refuses them, so they do not reach here.
           int oldVolIndex = Integer.parseInt(parser.getValueOf("OldImageVolIndex"));
           int newVolIndex = Integer.parseInt(parser.getValueOf("NewImageVolIndex"));
           // When no folder is on the old volume, MIN is NULL and getInt reads it as 0.
           query2="select MIN(FolderIndex) from PDBFolder where imagevolumeindex = ?";
                    pstmt2 = con.prepareStatement(query2);
                    pstmt2.setInt(1, oldVolIndex);
                    rs2=pstmt2.executeQuery();
                    if(rs2 != null && rs2.next())
                    {
                        startIndex=rs2.getInt(1);
                        
                    }
           
           if (rs2 != null) 
                  rs2.close();
           pstmt2.close();
           // Autocommit is turned off only now, after the procedure call, so that each range
           // update below is committed separately.
           con.setAutoCommit(false);
           query1= "UPDATE PDBFolder " +
                            "SET ImageVolumeIndex = ?" + 
                            " WHERE ImageVolumeIndex = ?" +
                            " AND FolderIndex BETWEEN ?" + 
                            " AND ?";
           pstmt1 = con.prepareStatement(query1);
                
             // With startIndex 1 and ino 2500, the ranges are 1-1000, 1001-2000 and 2001-3000.
             // After the third, endIndex 3000 is not below 2500 and the loop stops. If ino is 0,
             // no update runs.
             while(endIndex<ino)
             {
              endIndex=startIndex+increment-1;      
                    pstmt1.setInt(1, newVolIndex);
                    pstmt1.setInt(2, oldVolIndex);
                    pstmt1.setInt(3, startIndex);
                    pstmt1.setInt(4, endIndex);
                             
                    // The WHERE clause limits each update to folders still on the old volume, so
                    // indexes in the range that belong to other volumes are left unchanged.
                    pstmt1.executeUpdate();
                    
                      startIndex = endIndex + 1;
                  
                    // Committing each range keeps the ranges already moved in place if a later
                    // range fails.
                    con.commit();
                    
            }//end of while loop
            pstmt1.close();
            
        }
            //Filling Output XML
            strBuff = new StringBuffer(500);
            strBuff.append(outputXML.createOutputFile("NGOChangeFolderVolume"));
            strBuff.append(outputXML.writeValueOf("Status", String.valueOf(retCode)));
            if(retCode<0)
                strBuff.append(outputXML.writeValueOf("Error",JTSDBError.getMessage(retCode,con,userDBId)));
            if( rs != null )
                rs.close();
            strBuff.append(outputXML.closeOutputFile("NGOChangeFolderVolume"));
        } catch (SQLException se) {
            DatabaseTransactionServer.errorlog.debug("",se);
            errCode = -1003;
            if(se.getErrorCode() == 0)
            {
                JTSSQLError sqlError = new JTSSQLError(se.getSQLState());
                errDesc = sqlError.getMessage()+"(SQL State : "+se.getSQLState()+")";
            }
            else            
                errDesc = se.getMessage();
        } catch (NumberFormatException ne) {
            DatabaseTransactionServer.errorlog.debug("",ne);
            errCode = -1012;
        } catch (NullPointerException ne) {
            DatabaseTransactionServer.errorlog.debug("",ne);
            errCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1000;
            errDesc = e.toString();
        } catch (Error err) {
            DatabaseTransactionServer.errorlog.debug("",err);
            errCode = -1000;
            errDesc = err.toString();
        } finally {
            try {
                if(pstmt != null)
                    pstmt.close();
            } catch (Exception e) {
            }
            // The remaining statements are closed and close errors are ignored, so the pending
            // JTSException is still thrown.
            closeQuietly(st);
            closeQuietly(pstmt1);
            closeQuietly(pstmt2);
            if( errCode != 0 ) {
                throw new JTSException(errCode, errDesc);
            }
        }
        return strBuff.toString();
    }

    /**
     * Closes s when it is non-null and swallows any exception from close.
     */
    private static void closeQuietly(Statement s) {
        try {
            if (s != null)
                s.close();
        } catch (Exception e) {
        }
    }
}
