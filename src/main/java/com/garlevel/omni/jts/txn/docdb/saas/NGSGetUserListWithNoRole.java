/*
 * Checks the caller's session, then returns an XML reply listing users who hold no group role.
 * execute reads CabinetName and UserDBId, calls PRTCheckUser in the dialect of the cabinet's
 * database type and takes its return code. A negative code yields Status and Error; otherwise each
 * qualifying user becomes a User element. Failures roll back and surface as JTSException.
 */
package com.garlevel.omni.jts.txn.docdb.saas;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGSGetUserListWithNoRole extends NGOServerInterface {

	public String execute(Connection con, XMLParser parser,XMLGenerator generator) throws JTSException {

		PreparedStatement pstmt = null;
		int i = 0;

		String cabinetName = "";
		String strParentCreatedDateTime = "";
		String strParentCreatedUserName = "";
		StringBuffer userList = new StringBuffer();
		StringBuffer strBuff = new StringBuffer();
		CallableStatement cstmt = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		boolean AutoCommit = false;
		int rtnCode = -1;

		try {
			// Auto-commit is turned off so failures can be rolled back; AutoCommit remembers
			// whether to turn it back on in the finally block.
			if (con.getAutoCommit()) {
				AutoCommit = true;
				try {
					con.setAutoCommit(false);
				} catch (SQLException e) {
				}
			} else {
				// Committing first keeps a later rollback from undoing work done before this call.
				con.commit();
			}

			cabinetName = parser.getValueOf("CabinetName", "", false);
			// Defaults to 0 when absent; a non-numeric value ends up as error -1000.
			int userDbId = Integer.parseInt(parser.getValueOf("UserDBId","0",false));

			String dbType = ServerProperty.getReference().getDatabaseType(cabinetName).toString();

			// validate the user session through PRTCheckUser
			if (dbType.equalsIgnoreCase("mssql") || dbType.equalsIgnoreCase("1")) {
				// MSSQL and Oracle calls have three integer outputs after the two inputs; the
				// Postgres function returns its result as a row instead. The type may be a name or
				// the code 1, 2 or 3.
				cstmt = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			} else if (dbType.equalsIgnoreCase("Oracle") || dbType.equalsIgnoreCase("2")) {
				cstmt = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			} else if (dbType.equalsIgnoreCase("Postgres") || dbType.equalsIgnoreCase("3")) {
				cstmt = con.prepareCall("SELECT PRTCheckUser(?,?)");
			}
			
			cstmt.setInt(1, userDbId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);

			if (dbType.equalsIgnoreCase("Postgres") || dbType.equalsIgnoreCase("3")) {
			} else {
				cstmt.registerOutParameter(3, java.sql.Types.INTEGER);
				cstmt.registerOutParameter(4, java.sql.Types.INTEGER);
				cstmt.registerOutParameter(5, java.sql.Types.INTEGER);
			}
			cstmt.execute();
			if (dbType.equalsIgnoreCase("Postgres") || dbType.equalsIgnoreCase("3")) {
				// The return code is the trimmed first token of the returned string split on
				// JTSConstant.Char255; no row or an empty string leaves it at -1, an error.
				ResultSet rs2 = cstmt.getResultSet();
				String retStr = new String();
				if (rs2 != null) {
					if (rs2.next()) {
						retStr = rs2.getString(1);
						rs2.close();
						if (!retStr.equals(""))
							rtnCode = Integer.parseInt(new StringTokenizer(retStr, JTSConstant.Char255).nextToken().trim());
					}
				}
			} else {
				rtnCode = cstmt.getInt(5);
			}

			/***** START FORMING OUTPUT XML ******/
			
			strBuff.append("<NGOGetUserListWithNoRole_Output>");
			strBuff.append(generator.writeValueOf("Option","NGOGetUserListWithNoRole"));
			
			// Negative codes report the JTSDBError message and omit the Users element.
			if( rtnCode < 0){
				strBuff.append(generator.writeValueOf("Status",(String.valueOf(rtnCode))));
				strBuff.append(generator.writeValueOf("Error",JTSDBError.getMessage(rtnCode, con,userDbId)));
			}else{
				userList.append("<Users>");
					
				// Joins each user to its parent group and keeps only users whose index never
				// appears in pdbgrouproles; order by 1 sorts on UserIndex. No such users gives an
				// empty Users element.
				String sQuery = "select a.UserIndex,a.UserName,g.GroupName from pdbuser a, pdbgroup g where a.parentGroupindex=g.groupindex and userindex not in(select distinct(userindex) from pdbgrouproles) order by 1";
				
				pstmt = con.prepareStatement(sQuery);
				pstmt.execute();
				rs = pstmt.getResultSet();
				while (rs.next()) {
				
					userList.append("<User>");
					
					userList.append(generator.writeValueOf("UserIndex", String.valueOf(rs.getInt("UserIndex"))));
					userList.append(generator.writeValueOf("UserName", rs.getString("UserName")));
					userList.append(generator.writeValueOf("GroupName", rs.getString("GroupName")));
					
					userList.append("</User>");
				}
				userList.append("</Users>");
				pstmt.close();
				pstmt = null;
				
				strBuff.append(generator.writeValueOf("Status",(String.valueOf(rtnCode))));
				strBuff.append(userList);
			}
			
			strBuff.append("</NGOGetUserListWithNoRole_Output>");
                           
		} catch (SQLException sqlExp) {
			// SQL failures roll back and become -1003 with the driver message; other failures
			// become -1000 with the exception text.
			try {
				con.rollback();
			} catch (SQLException e) {
			}
			DatabaseTransactionServer.errorlog.debug("", sqlExp);
			int errCode = -1003;
			String errDesc = sqlExp.getMessage();
			throw new JTSException(errCode, errDesc);
		} catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException e1) {
			}
			DatabaseTransactionServer.errorlog.debug("", e);
			int errCode = -1000;
			String errDesc = e.toString();
			throw new JTSException(errCode, errDesc);
		} finally {
			// Cleanup runs on every exit; an SQLException here replaces any exception already
			// leaving the try block.
			try {
				if (rs != null) {
					rs.close();
                    rs = null;
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (cstmt != null) {
					cstmt.close();
				}
				if(AutoCommit){
					con.setAutoCommit(true) ;
				}
			} catch (SQLException ex) {
				int errCode=ex.getErrorCode();
				String errDesc=ex.getMessage();	      	  
				throw new JTSException(errCode,errDesc);
			}
		}
		return strBuff.toString();
	}
}
