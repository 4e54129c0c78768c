/*
 * Maintains the NDMessageUidList table, which links a server number and document id to a message
 * UID: one method inserts a link, one collects every UID stored for a server into a caller's
 * Vector, and one deletes a document's rows for a server. Each call borrows a connection from
 * EWMapCabinet.ConnManager, builds its SQL by string concatenation, and releases the connection in
 * a finally block.
 */
package com.garlevel.MailViewer;

import com.garlevel.MailViewer.util.UtilityFunctions;
import com.garlevel.eworkstyle.mapdb.EWMapCabinet;
import com.garlevel.eworkstyle.mapdb.EWNewConnection;
import com.garlevel.eworkstyle.supportbeans.EWException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class EWMessageUidList {
	
	/**
	 * Returns "1" after the insert, or "Database query failed:" followed by the driver message on
	 * an SQLException.
	 */
	public static String updateDbForMsgList
	(long p_serverNo, int p_docId, String p_msgUid) throws EWException {
		Statement stmt = null;
		EWNewConnection theConnection = null;
		String returnString = "";  
		// Single quotes are doubled so the UID fits inside the quoted SQL literal below; for
		// example a'b is written as 'a''b'.
		p_msgUid = UtilityFunctions.replaceString(p_msgUid, "'", "''");
		try {
			theConnection = (EWNewConnection) EWMapCabinet.ConnManager
				.getNConnection("EWMessageUidList updateDbForMsgList");
			String insert = "INSERT INTO NDMessageUidList " + 
											"(ServerNo,DocId,MsgUid) values (" + p_serverNo + "," + 
											p_docId + ",'" + p_msgUid + "')";
			stmt = theConnection.conn.createStatement();
			stmt.executeUpdate(insert);
			returnString = "1";
			stmt.close();
		} catch (SQLException e) {
			returnString = "Database query failed:" + e.getMessage();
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
	 * Appends to p_uidList without clearing it, so earlier entries remain, including any added
	 * before an SQLException.
	 */
	public static String getAllMessageIds
	(long p_serverNo, Vector p_uidList) throws EWException {
		Statement stmt = null;
		ResultSet rs = null;
		EWNewConnection theConnection = null;
		String returnString = "";  
		try {
			theConnection = (EWNewConnection) EWMapCabinet.ConnManager
			.getNConnection("EWMessageUidList:: getAllMesageIds()");
			String m_sQuery = "Select MsgUid from NDMessageUidList " + 
								"where ServerNo=" + p_serverNo;
			stmt = theConnection.conn.createStatement();
			rs = stmt.executeQuery(m_sQuery);
			while (rs.next()) {
				p_uidList.addElement(rs.getString("MsgUid"));
			}
			rs.close();
			stmt.close();
			p_uidList.trimToSize();
			
		} catch (SQLException e) {
			// The finally block still runs before this early return hands back "0".
			returnString = "0";
			return returnString;
		}
		finally {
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
		// Reached only when the query succeeded, including when it found no rows and the Vector is
		// unchanged.
		returnString = "1";
		return returnString;
	}
	
	/**
	 * Removes every row matching both the document id and server number, returning "1" even when
	 * no row matched.
	 */
	public static String deleteMsgIdFromDb(int p_docId, int p_serverNo) 
	throws EWException {
		Statement stmt = null;
		EWNewConnection theConnection = null;
		String returnString = "";  
		try {
			theConnection = (EWNewConnection) EWMapCabinet.ConnManager
				.getNConnection("EWMessageUidList : deleteMsgIdFromDb");
			String m_sDelMsg = "Delete From NDMessageUidList " +
									"Where DocId=" + p_docId + 
									" AND ServerNo=" + p_serverNo;
			stmt = theConnection.conn.createStatement();
			stmt.executeUpdate(m_sDelMsg);
			returnString = "1";
			stmt.close();
		} catch (SQLException e) {
			returnString = "Database query failed:" + e.getMessage();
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
 }
