/*
 * Runs the stored function PRTGetUsersForGroupAndRole and turns its result into an XML response.
 * The function returns a cursor name. That cursor's single row gives the status, the group and
 * role details and, optionally, the name of a second cursor listing the users. Both cursors are
 * read with FETCH ALL and closed on the same Statement. The transaction is committed only for a
 * non-negative status. Any caught exception is mapped to a fixed code, the transaction is rolled
 * back, and a JTSException is thrown.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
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

public class NGOGetUsersForGroupAndRole extends NGOServerInterface {
	
	public NGOGetUsersForGroupAndRole() {}
	
	public String execute(Connection con, XMLParser objParser, XMLGenerator objGen) throws JTSException {
		
		// Both statements are declared outside the try so that the finally block can close them
		// whichever path is taken.
		PreparedStatement stmt = null;
		Statement cursorStatement = null;
		
		String strStatus = ""; 
		String strError = "";		
		StringBuffer outputXML = null;
		
		String strUserDBId = "";
		String strGroupIndex = "";
		String strRoleIndex = "";
		String strGroupName = "";
		String strRoleName = "";
		String strCursorName = "";
		String strUserIndex = "";
		String strUserName = "";
		String strUserGroupFlag = "";
		String strGroupRoleIndex = ""; 
		String strSuperiorIndex = "";
		
		String strGroupRoleFlag = "";
		String strDataAlsoFlag = "";
		String strRoleGroupCursorName = ""; 
		
		String outParamString = "";
		int intStatus = 0;
		int intErrorCode = 0;
		
		try {
		    // PostgreSQL refcursors returned by a function stay open only inside the transaction,
		    // so the FETCH and CLOSE statements below need auto-commit off.
		    con.setAutoCommit(false);
		    stmt = con.prepareStatement("Select PRTGetUsersForGroupAndRole(?,?,?,?,?,?,?)");	
			
			strUserDBId = objParser.getValueOf("UserDBId");
			// UserDBId is required: an empty or non-numeric value makes parseInt throw, which maps
			// to error code -1012.
			stmt.setInt(1, Integer.parseInt(strUserDBId));
			
			stmt.setString(2, DatabaseTransactionServer.hostName);
			
			strGroupIndex = objParser.getValueOf("GroupIndex");
			// An empty GroupIndex or RoleIndex is sent as SQL NULL. These values are parsed
			// without trimming, so a value such as " 5" raises NumberFormatException (-1012).
			if (!strGroupIndex.equals("")) {
				stmt.setInt(3, Integer.parseInt(strGroupIndex));
			} else {
				stmt.setNull(3, Types.INTEGER);
			}
			
			strRoleIndex = objParser.getValueOf("RoleIndex");
			if (!strRoleIndex.equals("")) {
				stmt.setInt(4, Integer.parseInt(strRoleIndex));
			} else {
				stmt.setNull(4, Types.INTEGER);
			}
			
			strGroupRoleFlag = objParser.getValueOf("GroupRoleFlag");
			if (!strGroupRoleFlag.equals("")) {
				stmt.setString(5, strGroupRoleFlag.trim());
			} else {
				stmt.setNull(5, Types.CHAR);
			}
			
			// GroupRoleIndex and DataAlsoFlag are trimmed before the emptiness test, so a value
			// made only of spaces is treated as absent.
			strGroupRoleIndex = objParser.getValueOf("GroupRoleIndex").trim();
			if (!strGroupRoleIndex.equals("")) {
				stmt.setInt(6, Integer.parseInt(strGroupRoleIndex));
			} else {
				stmt.setNull(6, Types.INTEGER);
			}
			
			strDataAlsoFlag = objParser.getValueOf("DataAlsoFlag").trim();
			if (!strDataAlsoFlag.equals("")) {
				stmt.setString(7, strDataAlsoFlag.trim());
			} else {
				stmt.setNull(7, Types.CHAR);
			}
			
			stmt.execute();
			
			outParamString = "";		
			// The -1 default means that if the cursor yields no row, nothing is written for Status
			// and the transaction is rolled back at the end.
			intStatus = -1;
			outputXML = new StringBuffer(500);
			// Opens the response envelope; closeOutputFile at the end closes it on every
			// non-exception path.
			outputXML.append(objGen.createOutputFile("NGOGetUsersForGroupAndRole"));
		
			ResultSet rs = stmt.getResultSet();
			cursorStatement = con.createStatement();
			ResultSet cursorResultSet = null;					
			ResultSet userResultSet = null;
			
			// The function's single result row carries only the name of the status cursor, in
			// column 1.
			if ((rs != null)) {
				if (rs.next()) {										
					//Retrieve cursor name
					strCursorName = rs.getString(1).trim();
					
					// fetch status
					cursorResultSet = cursorStatement.executeQuery("FETCH ALL IN  \"" + strCursorName + "\"");					
					// The cursor row holds, in order, the status, group index, role index, group
					// name, role name and the name of the user cursor.
					if ((cursorResultSet != null)) {
						if (cursorResultSet.next()){
							intStatus = cursorResultSet.getInt(1);
							
							outputXML.append(objGen.writeValueOf("Status" , String.valueOf(intStatus)));
							
							// A negative status writes only Status and Error. The rollback for it
							// happens after the envelope is closed.
							if (intStatus < 0) {
								outputXML.append(objGen.writeValueOf("Error" ,	JTSDBError.getMessage(intStatus)));
							}
							else {
								strGroupIndex = cursorResultSet.getString(2);
								// wasNull must be checked straight after getString, because it
								// reports only on the column read last.
								if (cursorResultSet.wasNull())
									strGroupIndex = null;
								else
									strGroupIndex = strGroupIndex.trim();
								outputXML.append(objGen.writeValueOf("GroupIndex" ,strGroupIndex));
								
								strRoleIndex = cursorResultSet.getString(3);
								if (cursorResultSet.wasNull())
									strRoleIndex = null;
								else
									strRoleIndex = strRoleIndex.trim();
								outputXML.append(objGen.writeValueOf("RoleIndex" ,strRoleIndex));
								
								strGroupName = cursorResultSet.getString(4);
								if (cursorResultSet.wasNull())
									strGroupName = null;
								else
									strGroupName = strGroupName.trim();
								outputXML.append(objGen.writeValueOf("GroupName" ,strGroupName));
								
								strRoleName = cursorResultSet.getString(5);
								if (cursorResultSet.wasNull())
									strRoleName = null;
								else
									strRoleName = strRoleName.trim();
								outputXML.append(objGen.writeValueOf("RoleName" ,strRoleName));
								
								// The Users block is written only when DataAlsoFlag is Y, in
								// either case. With any other flag the user cursor named in column
								// 6 is never fetched.
								if (strDataAlsoFlag.equalsIgnoreCase("Y")) {
									outputXML.append("<Users>\n");
								
								    strRoleGroupCursorName = cursorResultSet.getString(6);
								    // A NULL cursor name still produces an empty Users element.
								    if (strRoleGroupCursorName != null) {
								    	strRoleGroupCursorName = strRoleGroupCursorName.trim();	
								    	
								    	// Fetch User Details.
						                userResultSet = cursorStatement.executeQuery("FETCH ALL IN  \"" + strRoleGroupCursorName + "\"");
									    
							    		while ((userResultSet != null) && (userResultSet.next())) {
								    		outputXML.append("<User>\n");
								    		
								    		//1 User Index
								    		int intUserIndex = userResultSet.getInt(1);
								    		// getInt returns 0 for SQL NULL, so wasNull is what
								    		// tells a stored 0 apart from a missing index. For
								    		// example, NULL gives a null UserIndex, while a stored
								    		// 0 gives "0".
								    		strUserIndex = userResultSet.wasNull() ? null : String.valueOf(intUserIndex);
								    		outputXML.append(objGen.writeValueOf("UserIndex",strUserIndex));
								    		
								    		//2 User Name
								    		strUserName = userResultSet.getString(2);
								    		strUserName = userResultSet.wasNull() ? null : strUserName.trim();
								    		outputXML.append(objGen.writeValueOf("UserName", strUserName));
								    		
								    		//3 User Group Flag
								    		strUserGroupFlag = userResultSet.getString(3);
								    		// SuperiorFlag and the superior fields are written
								    		// only when column 3 is non-NULL.
								    		if (!userResultSet.wasNull()) {         
								    			strUserGroupFlag = userResultSet.wasNull() ? null : strUserGroupFlag.trim();
								    			outputXML.append(objGen.writeValueOf("SuperiorFlag", strUserGroupFlag));
								    			
								    			// For flag G, columns 4 and 5 are written as
								    			// SuperiorIndex and GroupRoleIndex. For any other
								    			// flag, only column 4 is written.
								    			if (strUserGroupFlag.trim().equalsIgnoreCase("G")) {
									    			//Get Superior Index (Group Id)
								    				int intSuperiorIndex = userResultSet.getInt(4);
								    				strSuperiorIndex = userResultSet.wasNull() ? null : String.valueOf(intSuperiorIndex);
									    			outputXML.append(objGen.writeValueOf("SuperiorIndex", strSuperiorIndex));
									    			
									    			//5 GroupRoleIndex
									    			int intGroupRoleIndex = userResultSet.getInt(5);
									    			strGroupRoleIndex = userResultSet.wasNull() ? null : String.valueOf(intGroupRoleIndex);
									    			outputXML.append(objGen.writeValueOf("GroupRoleIndex", strGroupRoleIndex));
								    			}
								    			else {
									    			//Get Superior Index (User Id)
								    				int intSuperiorIndex = userResultSet.getInt(4);
								    				strSuperiorIndex = userResultSet.wasNull() ? null : String.valueOf(intSuperiorIndex);
									    			outputXML.append(objGen.writeValueOf("SuperiorIndex", strSuperiorIndex));
								    			}
								    			
								    		}
								    		
								    		outputXML.append("</User>\n");
							    		}
								    	// The user cursor is closed before the outer one, because
								    	// both are read and closed through the same
								    	// cursorStatement.
								    	userResultSet.close();
								    	cursorStatement.execute("CLOSE \"" + strRoleGroupCursorName + "\"");
								    }
								    outputXML.append("</Users>\n");
								}
							}
						}
						// cursorStatement is also closed again in finally. Under JDBC, closing an
						// already closed Statement has no effect.
						cursorResultSet.close();
						cursorStatement.execute("CLOSE \"" + strCursorName + "\"");
						cursorStatement.close();
					}					
				}				
			}
			
			outputXML.append(objGen.closeOutputFile("NGOGetUsersForGroupAndRole"));
			
			// A commit happens only when a non-negative status was read.
			if (intStatus >= 0) {
				con.commit();
			}
			else {
				con.rollback();
			}
			if (rs != null) {
				rs.close();
			}
		}

		catch (SQLException e) {
		    // Each exception type maps to a fixed code: SQL -1003, number format -1012, null
		    // pointer -1001, anything else -1000.
		    DatabaseTransactionServer.errorlog.debug("", e);
			intErrorCode = -1003;
			strError = e.getMessage();
		}

		catch (NumberFormatException e) {
		    DatabaseTransactionServer.errorlog.debug("", e);
			intErrorCode = -1012;
		}

		catch (NullPointerException e) {
		    DatabaseTransactionServer.errorlog.debug("", e);
			intErrorCode = -1001;
		}

		catch (Exception e) {
		    DatabaseTransactionServer.errorlog.debug("", e);
			intErrorCode = -1000;
			strError = e.toString();
		}

		catch (Error e) {
		    DatabaseTransactionServer.errorlog.debug("", e);
		    intErrorCode = -1000;
			strError = e.toString();
		}
		
		finally {
			// If closing or rolling back fails here, the error code is overwritten with -1000.
			try {
			    if (intErrorCode != 0)
			        con.rollback();
				if (cursorStatement != null)
					cursorStatement.close();
				if (stmt != null)
					stmt.close();
			}

			catch (Exception ex) {
			    DatabaseTransactionServer.errorlog.debug("", ex);
				intErrorCode = -1000;
				strError = ex.toString();
			}
			
			// When an error code is set, the exception replaces the return, so the partial XML is
			// never returned.
			if (intErrorCode != 0)
			    throw new JTSException(intErrorCode, strError);

			return (outputXML.toString());
		}
	}
}
