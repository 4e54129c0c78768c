/*
 * Stores and reads per-user mail account rows in the NDMail table, always keyed by UserName
 * together with CabinetId. Each query method borrows a connection from EWMapCabinet.ConnManager,
 * runs one statement, and hands the connection back through freeNConnection in a finally block, so
 * no connection is held between calls. Outcomes are mostly reported as status strings: an
 * SQLException during the query becomes "Database query failed", while an SQLException while
 * closing or releasing is rethrown as EWException. addUser picks one of two insert paths by
 * database type, and validateLoginUser is the only method that copies a row into the instance
 * fields.
 */
package com.garlevel.MailViewer;

import com.garlevel.eworkstyle.mapdb.EWMapCabinet;
import com.garlevel.eworkstyle.mapdb.EWNewConnection;
import com.garlevel.eworkstyle.supportbeans.EWException;
import com.garlevel.eworkstyle.supportbeans.EWSessionBean;
import com.garlevel.eworkstyle.supportbeans.EWUtility;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EWMail {
	/**
	 * These public fields are written only by validateLoginUser, which copies them from the first
	 * NDMail row matching the login name and cabinet; when no row matches they keep their earlier
	 * values.
	 */
	public int serverNo;
    public String userName = null;
    public short cabinetId;
    public int attachmentFolderId;
    public String serverIp = null;
    public String mailId = null;
    public String mailPassword = null;
    public int deleteMsgs;
    public int newMsgOnly;
    public String emailId = null;
    
    /**
     * Returns "1" when no NDMail row exists for the user in the cabinet, "User already exists"
     * when one does, and "Database query failed" on an SQLException, so "1" here means the name is
     * free.
     */
    public static String validateUser(String p_userName, short p_cabinetId)
            throws EWException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String m_sQuery = "";
        String m_sUserExists = "1";
        String returnString = "";
        EWNewConnection theConnection = null;
        try {
            theConnection = (EWNewConnection) EWMapCabinet.ConnManager
                    .getNConnection("EWMail: validateUser()");
            m_sQuery = "Select * from NDMail WHERE UserName=?"
                    + " AND CabinetId=?";
            stmt = theConnection.conn.prepareStatement(m_sQuery);
            stmt.setString(1, p_userName);
            stmt.setShort(2, p_cabinetId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                m_sUserExists = "User already exists";
            }

            rs.close();
            stmt.close();
            returnString = m_sUserExists;
        } catch (SQLException e) {
            returnString = "Database query failed";
        } finally {
            // Runs on every path, so the connection is released even after an SQLException; a
            // failure while closing or releasing surfaces as EWException instead of a status
            // string.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                EWMapCabinet.ConnManager.freeNConnection(theConnection);
                theConnection = null;
            } catch (SQLException e) {
                throw new EWException(e.getMessage());
            }
        }

        return returnString;
    }

    /**
     * Chooses the insert path from the DatabaseType ini value: "POSTGRES" in any letter case goes
     * to addUserPostGres, while any other value or a missing setting goes to addUserGeneral.
     */
    public static String addUser(String p_userName, short p_cabinetId,
            int p_serverNo, int p_attachmentFolderId) throws EWException {
    	String strDbType = EWSessionBean.getIniValue("DatabaseType");
		if (null != strDbType) {
			if(strDbType.equalsIgnoreCase("POSTGRES"))
				return addUserPostGres(p_userName, p_cabinetId, p_serverNo, p_attachmentFolderId);
			else
				return addUserGeneral(p_userName, p_cabinetId, p_serverNo, p_attachmentFolderId);
		}
		else
			return addUserGeneral(p_userName, p_cabinetId, p_serverNo, p_attachmentFolderId);
    }
    
    /**
     * Creates the account through the NDAddMailAccount database function, invoked with a SELECT so
     * its reply comes back as a one-column row. The reply starts with a numeric status: zero makes
     * the method return "1", a non-zero code becomes an EWException carrying
     * EWSessionBean.getMessage for that code, and a non-numeric prefix becomes an EWException with
     * the parse message.
     */
    public static String addUserPostGres(String p_userName, short p_cabinetId,
            int p_serverNo, int p_attachmentFolderId) throws EWException {
        EWNewConnection theConnection = null;
        PreparedStatement theStat = null;
        String m_sUserSuccess = "1";
        String sData = "";
        try {
            theConnection = (EWNewConnection) EWMapCabinet.ConnManager
                    .getNConnection("EWMail:: addUserPostGres()  ");
            // Ten placeholders, one fewer than the callable form in addUserGeneral because there
            // is no output slot, so the attachment folder id is the tenth argument here.
            theStat = theConnection.conn.prepareStatement("select NDAddMailAccount(?,?,?,?,?,?,?,?,?,?)");

            int argcount = 0;
            theStat.setString(++argcount, p_userName); 						//m_sMUserName
            theStat.setShort(++argcount, p_cabinetId);						//m_sCabinetId
            theStat.setInt(++argcount, p_serverNo); 							//m_sServerNo
            // Server IP, mail id, password and email id stay null until updatePOPAccForUser sets
            // them.
            theStat.setNull(++argcount, java.sql.Types.VARCHAR); 		//m_sServerIp
            theStat.setNull(++argcount, java.sql.Types.VARCHAR); 		//m_sMailId
            theStat.setNull(++argcount, java.sql.Types.VARCHAR); 		//m_sMPassword
            // Start position and new-messages-only flag are bound as strings here, whereas
            // addUserGeneral binds the same values as integers.
            theStat.setString(++argcount, "0"); 			//m_iStartPos
            theStat.setString(++argcount, "1"); 			//p_iNewMsgOnly
            theStat.setNull(++argcount, java.sql.Types.VARCHAR); 		//p_sEmailId
            theStat.setInt(++argcount, p_attachmentFolderId);				//p_iAttachmentFolderId
            
            theStat.execute();
            ResultSet rs = theStat.getResultSet();
            if(rs != null && rs.next())
            	sData = rs.getString(1);
            
            // The status code precedes the first (char)255 separator
            String strResult = sData.substring(0, sData.indexOf((char)255));
            // Example: a reply of "0" followed by (char)255 and more text gives strResult "0" and
            // result 0, so the method falls through and returns "1"; a reply starting "12" raises
            // EWException with the message for code 12.
            int result = Integer.parseInt(strResult);
    		// This EWException is not an SQLException, so it passes the catch blocks below and
    		// propagates after the finally block has released the connection.
    		if(0 != result)
    			throw new EWException(EWSessionBean.getMessage(result));

        } catch (SQLException e) {
            m_sUserSuccess = "Database query failed";
        } catch (NumberFormatException e) {
            throw new EWException(e.getMessage());
        } finally {
            try {
                if (null != theStat)
                    theStat.close();
                EWMapCabinet.ConnManager.freeNConnection(theConnection);
                theConnection = null;
            } catch (SQLException e) {
                throw new EWException(e.getMessage());
            }

        }
        return m_sUserSuccess;
    }

    /**
     * Creates the account by calling the NDAddMailAccount stored procedure through JDBC call
     * escape syntax; success is judged only by execute completing without an SQLException, in
     * which case "1" is returned.
     */
    public static String addUserGeneral(String p_userName, short p_cabinetId,
            int p_serverNo, int p_attachmentFolderId) throws EWException {
    	
        CallableStatement theStat = null;
        EWNewConnection theConnection = null;
        String returnString = "1";
        try {
            theConnection = (EWNewConnection) EWMapCabinet.ConnManager
                    .getNConnection("EWMail:: addUser()  ");
            
            // Eleven placeholders: position 10 is the INTEGER output registered below, which
            // pushes the attachment folder id to position 11.
            theStat = theConnection.conn.prepareCall("{call NDAddMailAccount(?,?,?,?,?,?,?,?,?,?,?)}");

            int argcount = 0;
            EWUtility.setJdbc20String(theStat, ++argcount, p_userName); 		//m_sMUserName
			theStat.setShort(++argcount,p_cabinetId);							//m_sCabinetId
			theStat.setInt(++argcount,p_serverNo); 								//m_sServerNo
			theStat.setNull(++argcount, java.sql.Types.VARCHAR); 				//m_sServerIp
			theStat.setNull(++argcount, java.sql.Types.VARCHAR); 				//m_sMailId
			theStat.setNull(++argcount, java.sql.Types.VARCHAR); 				//m_sMPassword
			theStat.setInt(++argcount, 0); 										//m_iStartPos
			theStat.setInt(++argcount, 1); 										//p_iNewMsgOnly
			theStat.setNull(++argcount, java.sql.Types.VARCHAR); 				//p_sEmailId
			theStat.registerOutParameter(++argcount, java.sql.Types.INTEGER);	//p_iIdentity
			theStat.setInt(++argcount, p_attachmentFolderId);					//p_iAttachmentFolderId

            theStat.execute();

        } catch (SQLException e) {
            returnString = "Database query failed";
        } finally {
            try {
                if (theStat != null) {
                    theStat.close();
                    theStat = null;
                }
				EWMapCabinet.ConnManager.freeNConnection(theConnection);
				theConnection = null;
            } catch (SQLException e) {
                throw new EWException(e.getMessage());
            }

        }
        return returnString;
    }

    /**
     * Looks up the login name in the cabinet and, on a hit, copies the first matching row into
     * this object's public fields and returns "true"; it returns "false" when nothing matches and
     * "Database query failed" on an SQLException.
     */
    public String validateLoginUser(String p_loginName, short p_cabinetId)
            throws EWException {
        String returnString = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String m_sQuery = "";
        EWNewConnection theConnection = null;
        String m_sUserExists = "false";
        try {
            theConnection = (EWNewConnection) EWMapCabinet.ConnManager
                    .getNConnection("EWMail:: validateLoginUser");
            m_sQuery = "SELECT * FROM NDMail WHERE UserName=?"
                    + " AND CabinetId=?";
            stmt = theConnection.conn.prepareStatement(m_sQuery);
            stmt.setString(1, p_loginName);
            stmt.setShort(2, p_cabinetId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                m_sUserExists = "true";
                // Columns are read by position from SELECT *, so these assignments hold only while
                // NDMail's first ten columns stay in this order.
                serverNo = rs.getInt(1);
                userName = rs.getString(2);
                cabinetId = rs.getShort(3);
                attachmentFolderId = rs.getInt(4);
                serverIp = rs.getString(5);
                mailId = rs.getString(6);
                mailPassword = rs.getString(7);
                deleteMsgs = rs.getInt(8);
                newMsgOnly = rs.getInt(9);
                emailId = rs.getString(10);
            }
            rs.close();
            stmt.close();
            returnString = m_sUserExists;

        } catch (SQLException e) {
            returnString = "Database query failed";
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                EWMapCabinet.ConnManager.freeNConnection(theConnection);
                theConnection = null;
            } catch (SQLException e) {
                throw new EWException(e.getMessage());
            }
        }

        return returnString;
    }
    
    /**
     * Walks every NDMail row for the user and cabinet and stops at the first whose ServerIp and
     * MailId both equal the arguments exactly, with null columns never matching. On a match it
     * returns "true" and writes that row's ServerNo into p_serverNo[0], so the caller must pass an
     * array of at least one element; otherwise it returns "false" and leaves the array untouched.
     */
    public static String checkAccount(String p_userName, String p_serverIp,
            String p_mailId, long[] p_serverNo, short p_cabinetId)
            throws EWException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String m_sQuery = "";
        String m_sAccExists = "false";
        EWNewConnection theConnection = null;
        String returnString = "";
        try {
            theConnection = (EWNewConnection) EWMapCabinet.ConnManager
                    .getNConnection("EWMail checkaccount()");
            String m_sServerIp, m_sMailId;
            m_sQuery = "Select ServerIp, MailId, ServerNo from NDMail WHERE UserName=?"
                    + " AND CabinetId=?";
            stmt = theConnection.conn.prepareStatement(m_sQuery);
            stmt.setString(1, p_userName);
            stmt.setShort(2, p_cabinetId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                m_sServerIp = rs.getString("ServerIp");
                m_sMailId = rs.getString("MailId");
                if (m_sServerIp != null && m_sServerIp.equals(p_serverIp)
                        && m_sMailId != null && m_sMailId.equals(p_mailId)) {
                    m_sAccExists = "true";
                    p_serverNo[0] = rs.getLong("ServerNo");
                    break;
                }
            }
            rs.close();
            stmt.close();
            returnString = m_sAccExists;

        } catch (SQLException e) {
            returnString = "Database query failed";
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                EWMapCabinet.ConnManager.freeNConnection(theConnection);
                theConnection = null;
            } catch (SQLException e) {
                throw new EWException(e.getMessage());
            }
        }

        return returnString;
    }

    
    /**
     * Updates the local (POP3) email account of an existing user.
     */
    public static String updatePOPAccForUser(String p_userName,
            String p_emailId, String p_serverIp, String p_mailId,
            String p_mailPassword, short p_cabinetId) throws EWException {
        // Overwrites the four account columns on every NDMail row for the user and cabinet,
        // returning "1" whenever executeUpdate completes, whether or not any row matched.
        String returnString = "";
        PreparedStatement stmt = null;
        EWNewConnection theConnection = null;
        try {

            theConnection = (EWNewConnection) EWMapCabinet.ConnManager
                    .getNConnection("EWMail updatePOPAccForUser()");
            String m_sQuery = "UPDATE NDMail SET " + "ServerIp=?"
                    + " ," + "MailId=?," + "MailPassword=?"
                    + " " + ",EmailId=? "
                    + "WHERE UserName=?" + " AND CabinetId=?";
            stmt = theConnection.conn.prepareStatement(m_sQuery);
            stmt.setString(1, p_serverIp);
            stmt.setString(2, p_mailId);
            stmt.setString(3, p_mailPassword);
            stmt.setString(4, p_emailId);
            stmt.setString(5, p_userName);
            stmt.setShort(6, p_cabinetId);
            stmt.executeUpdate();
            returnString = "1";
            stmt.close();
        } catch (SQLException e) {
            returnString = "Database query failed";
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                EWMapCabinet.ConnManager.freeNConnection(theConnection);
                theConnection = null;
            } catch (SQLException e) {
                throw new EWException(e.getMessage());
            }
        }
        return returnString;
    }
}
