/*
 * Changes a folder's owner by calling PRTChangeFolderOwner with the user id, host name and five
 * optional inputs, then replies in XML with the integer status the function returns. Each optional
 * field that arrives as an empty string is sent as SQL NULL. Otherwise it is parsed as an int or
 * trimmed as text. Caught exceptions are mapped to error codes and rethrown as JTSException once
 * the statement is closed.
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

public class NGOChangeFolderOwner extends NGOServerInterface {

        public NGOChangeFolderOwner() {
        }

        public String execute(Connection con, XMLParser parser, XMLGenerator outputXML) throws JTSException {
        // Variable Initialization
        int errCode = 0, userDBId;
        String errDesc = null;
        int retCode = 0;
        PreparedStatement pstmt = null;
        StringBuffer strBuff = null;

        
        String inputBlock = null;
        try {
        // Autocommit is off, so the change is committed below only when the code is non-negative.
        con.setAutoCommit(false);
        String callProcedure = "Select PRTChangeFolderOwner(?,?,?,?,?,?,?)";
            pstmt = con.prepareStatement(callProcedure);
            userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            pstmt.setInt(1, userDBId);
            pstmt.setString(2, DatabaseTransactionServer.hostName);
            // An empty FolderIndex, NewOwner or OldOwner becomes SQL NULL. Any other value must
            // parse as an int, or NumberFormatException yields -1012. A field absent from the
            // input gives a null that ends as -1001.
            inputBlock = parser.getValueOf("FolderIndex");
			if(inputBlock.equalsIgnoreCase("")){
				pstmt.setNull(3, java.sql.Types.INTEGER);
			}else{
				pstmt.setInt(3, Integer.parseInt(inputBlock));
			}
			inputBlock = parser.getValueOf("NewOwner");
			if(inputBlock.equalsIgnoreCase("")){
				pstmt.setNull(4, java.sql.Types.INTEGER);
			}else{
				pstmt.setInt(4, Integer.parseInt(inputBlock));
			}
			inputBlock = parser.getValueOf("OldOwner");
			if(inputBlock.equalsIgnoreCase("")){
				pstmt.setNull(5, java.sql.Types.INTEGER);
			}else{
				pstmt.setInt(5, Integer.parseInt(inputBlock));
			}
			inputBlock = parser.getValueOf("OwnerInheritance");
			if(inputBlock.equalsIgnoreCase("")){
				pstmt.setNull(6, java.sql.Types.CHAR);
			}else{
				// The two flag fields are trimmed before sending. A value of only spaces is not
				// empty, so it goes through as an empty string.
				pstmt.setString(6, inputBlock.trim());
			}
			inputBlock = parser.getValueOf("RunAsJob");
			if(inputBlock.equalsIgnoreCase("")){
				pstmt.setNull(7, java.sql.Types.CHAR);
			}else{
				pstmt.setString(7, inputBlock.trim());
			}
            pstmt.execute();
            ResultSet rs = pstmt.getResultSet();
            if( rs != null && rs.next() ){
                // retCode stays 0 if the function returns no row.
                retCode = rs.getInt(1);
            }
            if( retCode >= 0 )
                con.commit();
            
            //Filling Output XML
            strBuff = new StringBuffer(500);
            strBuff.append(outputXML.createOutputFile("NGOChangeFolderOwner"));
            strBuff.append(outputXML.writeValueOf("Status", String.valueOf(retCode)));
            if(retCode<0)
                strBuff.append(outputXML.writeValueOf("Error",JTSDBError.getMessage(retCode,con,userDBId)));
            if( rs != null )
                rs.close();
            strBuff.append(outputXML.closeOutputFile("NGOChangeFolderOwner"));
        } catch (SQLException se) {
            DatabaseTransactionServer.errorlog.debug("",se);
            errCode = -1003;
            // When the vendor error code is 0, the description is built from the SQLState through
            // JTSSQLError, with the state appended, instead of using the exception message.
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
            if( errCode != 0 ) {
                throw new JTSException(errCode, errDesc);
            }
        }
        return strBuff.toString();
    }
}
