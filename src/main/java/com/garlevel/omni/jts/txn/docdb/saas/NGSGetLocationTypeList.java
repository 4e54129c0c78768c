/*
 * Checks the caller's session, then returns an XML reply listing location types. execute reads
 * CabinetName and UserDBId, calls PRTCheckUser in the dialect of the cabinet's database type and
 * takes its return code. A negative code yields Status and Error; otherwise, if the catalog shows
 * an SDBLocationType table, each of its rows becomes a Location element. Failures roll back and
 * surface as JTSException.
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

public class NGSGetLocationTypeList extends NGOServerInterface {

	public String execute(Connection con, XMLParser parser,XMLGenerator generator) throws JTSException {

		PreparedStatement pstmt = null;
		int i = 0;

		String cabinetName = "";
		String strParentCreatedDateTime = "";
		String strParentCreatedUserName = "";
		StringBuffer locationTypeList = new StringBuffer();
		StringBuffer strBuff = new StringBuffer();
		CallableStatement cstmt = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		boolean AutoCommit = false;
		int rtnCode = -1;

		try {
			// Auto-commit is switched off so the catch blocks can roll back this call's work;
			// AutoCommit records the original setting for the finally block to restore.
			if (con.getAutoCommit()) {
				AutoCommit = true;
				try {
					con.setAutoCommit(false);
				} catch (SQLException e) {
				}
			} else {
				// In manual mode, earlier pending work is committed first so a later rollback
				// undoes only this call.
				con.commit();
			}

			cabinetName = parser.getValueOf("CabinetName", "", false);
			// A missing UserDBId becomes 0; a non-numeric one throws and is reported as -1000 by
			// the generic catch.
			int userDbId = Integer.parseInt(parser.getValueOf("UserDBId","0",false));

			String dbType = ServerProperty.getReference().getDatabaseType(cabinetName).toString();

			// validate the user session through PRTCheckUser
			if (dbType.equalsIgnoreCase("mssql") || dbType.equalsIgnoreCase("1")) {
				// MSSQL and Oracle take five parameters, the last three integer outputs; Postgres
				// takes the two inputs and returns its result as a row. The type may be a name or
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
				// The first token of the returned string, split on JTSConstant.Char255 and
				// trimmed, is the return code; with no row or an empty string rtnCode stays -1 and
				// the error branch is taken.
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
			
			strBuff.append("<NGOGetLocationTypeList_Output>");
			strBuff.append(generator.writeValueOf("Option","NGOGetLocationTypeList"));
			
			// A negative code means the session check failed; the reply then carries Status and
			// the JTSDBError message but no Locations element.
			if( rtnCode < 0){
				strBuff.append(generator.writeValueOf("Status",(String.valueOf(rtnCode))));
				strBuff.append(generator.writeValueOf("Error",JTSDBError.getMessage(rtnCode, con,userDbId)));
			}else{
				locationTypeList.append("<Locations>");
				String sQuery="";
					
					// An unrecognised database type throws here and reaches the caller as -1000
					// through the generic catch.
					if (dbType.equalsIgnoreCase("mssql") || dbType.equalsIgnoreCase("1")) {
						sQuery = "SELECT name FROM   sysobjects  WHERE  name = N'SDBLocationType' AND type = 'U'";
					} else if (dbType.equalsIgnoreCase("Oracle") || dbType.equalsIgnoreCase("2")) {
						sQuery = "SELECT TABLE_NAME FROM USER_TABLES  WHERE UPPER(RTRIM(TABLE_NAME)) ='SDBLOCATIONTYPE'";
					} else if (dbType.equalsIgnoreCase("Postgres") || dbType.equalsIgnoreCase("3")) {
						sQuery = "select tablename from pg_tables WHERE UPPER(RTRIM(TABLENAME)) ='SDBLOCATIONTYPE'";
					} else {
						throw new JTSException(-1000, "Database Type not properly handled");
					}
					
					pstmt = con.prepareStatement(sQuery);
					pstmt.execute();
					rs = pstmt.getResultSet();
					// If the table is absent, the reply still carries an empty Locations element
					// after Status.
					if (rs.next()) {
						pstmt.close();
						pstmt = null;
					sQuery = "Select LocId,LocLevel,LocTypeName from SDBLocationType";
					
					pstmt = con.prepareStatement(sQuery);
					pstmt.execute();
					rs = pstmt.getResultSet();
					while (rs.next()) {
				
						locationTypeList.append("<Location>");
						
						// getInt turns a SQL NULL into 0, so such LocId or LocLevel values appear
						// as 0.
						locationTypeList.append(generator.writeValueOf("LocId", String.valueOf(rs.getInt("LocId"))));
						locationTypeList.append(generator.writeValueOf("LocLevel", String.valueOf(rs.getInt("LocLevel"))));
						locationTypeList.append(generator.writeValueOf("LocTypeName", rs.getString("LocTypeName")));
						
						locationTypeList.append("</Location>");
					}
					
					}
				locationTypeList.append("</Locations>");
				pstmt.close();
				pstmt = null;
				
				strBuff.append(generator.writeValueOf("Status",(String.valueOf(rtnCode))));
				strBuff.append(locationTypeList);
			}
			
			strBuff.append("</NGOGetLocationTypeList_Output>");
                           
		} catch (SQLException sqlExp) {
			// SQL failures roll back and rethrow as -1003 with the driver message; a failed
			// rollback is ignored so the original error is reported.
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
			// An SQLException during cleanup is rethrown with the vendor error code and replaces
			// any exception already leaving the try block.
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
