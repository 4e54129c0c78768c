/*
 * Lists the roles linked to a file definition, together with each role's activities for that
 * definition, as nested Roles/Role/Activities/Activity XML. PRTCheckUser is called first, and a
 * negative status yields an Error in place of the list. For each RoleId in SDBRoleFileDefTable,
 * the name is read from PDBRoles, and then the SDBActivityTable rows matching both the role and
 * the file definition are read. The transaction is committed even though nothing is written.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGSGetActivitiesOfFileDef extends NGOServerInterface{

	/**
	 * Returns the NGOGetActivitiesOfFileDef_Output XML. SQL errors become -1003 and other errors
	 * become -1000.
	 */
	public String execute(Connection con, XMLParser sCommonParser , XMLGenerator output) throws JTSException {
		PreparedStatement pstmt = null;
		PreparedStatement pstmtInner = null;
		int iDBId = 0, UserDbId = 0;
		String cName = "";
		String RoleId = "";
		String xIndex = "";
		String AppName = "";
		StringBuffer sbSQL = new StringBuffer();	
		CallableStatement cs = null;
		int flgAutoCommit = 0;
		// The status starts at -1 here, so on Postgres a missing row or an empty status string is
		// reported as a failure rather than a success.
		int iOption = 0, iStatus = -1;
		String szColumnName = null;
		String szDataType = null;
		String szDataLength = null;
		ResultSet rs = null;
		
		try
		{			
			if (!con.getAutoCommit()) {
				con.commit();
			} else {
				flgAutoCommit = 1;
				try {
					con.setAutoCommit(false);
				} catch (SQLException se) {
				}
			}			

			cName = sCommonParser.getValueOf("CabinetName", "", false);
			UserDbId = Integer.parseInt(sCommonParser.getValueOf("UserDBId","0", false));		
			// A missing FileDefId parses "" and throws, which is reported as -1000.
			int iXIndex = Integer.parseInt(sCommonParser.getValueOf("FileDefId","", false));

			String databaseType = ServerProperty.getReference().getDatabaseType(cName).toString();			

			if((databaseType.equalsIgnoreCase("mssql"))||(databaseType.equalsIgnoreCase("1")))
				cs = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			
			else if((databaseType.equalsIgnoreCase("Oracle"))||(databaseType.equalsIgnoreCase("2")))
				cs = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			
			else if((databaseType.equalsIgnoreCase("Postgres"))||(databaseType.equalsIgnoreCase("3")))
				cs = con.prepareCall("SELECT PRTCheckUser(?,?)");

			cs.setInt(1,UserDbId);
			cs.setString(2, DatabaseTransactionServer.hostName	);				

			if(!(databaseType.equalsIgnoreCase("Postgres"))&&!(databaseType.equalsIgnoreCase("3")))				
			{
				cs.registerOutParameter(3, Types.INTEGER );
				cs.registerOutParameter(4, Types.INTEGER );
				cs.registerOutParameter(5, Types.INTEGER );
			}

			cs.execute();							

			if(!(databaseType.equalsIgnoreCase("Postgres"))&&!(databaseType.equalsIgnoreCase("3")))			
				iStatus = cs.getInt(5);			
			else
			{
				rs = cs.getResultSet();
				String strStatus= new String();
				if (rs != null && rs.next())
				{
					String strXML = rs.getString(1);
					StringTokenizer st;

					rs.close();
					if(!strXML.equals(""))
					{
						st = new StringTokenizer(strXML,JTSConstant.Char255);
						iStatus = Integer.parseInt(st.nextToken().trim());
					}
				}
			}			
							

			sbSQL.append("<NGOGetActivitiesOfFileDef_Output>");
			sbSQL.append(output.writeValueOf("Option","NGOGetActivitiesOfFileDef"));

			if(iStatus < 0) 
			{
				sbSQL.append(output.writeValueOf("Status", String.valueOf(iStatus)));
				sbSQL.append(output.writeValueOf("Error", JTSDBError.getMessage(iStatus, con, UserDbId)));
			}

			else
			{
				sbSQL.append("<Roles>");
				// Each role found by this outer query triggers two more queries, one for its name
				// and one for its activities, while this result set stays open.
				pstmt = con.prepareStatement("Select RoleId From SDBRoleFileDefTable where FileDefId = " + iXIndex);
				pstmt.execute();
				rs = pstmt.getResultSet();

				while(rs.next())
				{

					// The int RoleId is turned into a string so it can be inserted into the inner
					// queries and the output.
					String roleId = rs.getInt(1) + "";		
					sbSQL.append("<Role>");
					pstmtInner = con.prepareStatement("select RoleName from PDBRoles where RoleIndex = "+ roleId);
					pstmtInner.execute();
					ResultSet result = pstmtInner.getResultSet();
					// A RoleId with no PDBRoles row is listed with an empty RoleName.
					String RoleName = result.next() ? result.getString("RoleName") : "";					

					sbSQL.append(output.writeValueOf("RoleID", String.valueOf(roleId)));
					sbSQL.append(output.writeValueOf("RoleName", RoleName));
					result.close();
					result = null;
					pstmtInner.close();
					sbSQL.append("<Activities>");	
					// Filtering on both RoleId and FileDefId keeps activities that the same role
					// has under other file definitions out of this list.
					pstmtInner = con.prepareStatement("select ActivityId,ActivityName,DesktopType,FileDefId,ActivityFolderId,ActivityType from SDBActivityTable where RoleId = " + roleId + " and FileDefId = " + iXIndex);	
					pstmtInner.execute();
					result = pstmtInner.getResultSet();	


					String ActivityId,ActivityName,DesktopType,ActivityFolderId,ActivityType;

					while(result.next())
					{
						ActivityId = result.getInt("ActivityId") + "";
						// Appending "" turns a SQL NULL into the text "null". ActivityType is
						// passed on exactly as returned, without this.
						ActivityName = result.getString("ActivityName") + "";
						DesktopType = result.getString("DesktopType")+ "";
						// Overwriting iXIndex is harmless, because the query filters on FileDefId,
						// so every row carries the same value and later role queries still use it.
						iXIndex = result.getInt("FileDefId");
						ActivityFolderId = result.getInt("ActivityFolderId")+ "";
						ActivityType = result.getString("ActivityType");

						sbSQL.append("<Activity>");
						sbSQL.append(output.writeValueOf("ActivityId", String.valueOf(ActivityId)));
						sbSQL.append(output.writeValueOf("ActivityName", String.valueOf(ActivityName)));
						sbSQL.append(output.writeValueOf("DesktopType", String.valueOf(DesktopType)));
						sbSQL.append(output.writeValueOf("FileDefId", String.valueOf(iXIndex)));
						sbSQL.append(output.writeValueOf("ActivityFolderId", String.valueOf(ActivityFolderId)));
						sbSQL.append(output.writeValueOf("ActivityType", ActivityType));
						sbSQL.append("</Activity>");
					}
					result.close();
					pstmtInner.close();
					sbSQL.append("</Activities>");
					sbSQL.append("</Role>");			
				}

				sbSQL.append("</Roles>");
				// Status is written after the role list, and on success it is the non-negative
				// PRTCheckUser value.
				sbSQL.append(output.writeValueOf("Status", String.valueOf(iStatus)));									
			}

			sbSQL.append("</NGOGetActivitiesOfFileDef_Output>");		

			con.commit();
		}  

		catch(SQLException e) 
		{
			try {
				con.rollback();
			} catch (SQLException se) {
			}
			DatabaseTransactionServer.errorlog.debug("", e);
			iStatus = -1003;
			String szError = e.getMessage();
			throw new JTSException(iStatus, szError);
		} 
		catch (Exception e) {
			try {
				con.rollback();
			} catch (SQLException se) {
			}
			DatabaseTransactionServer.errorlog.debug("", e);
			iStatus = -1000;
			String szError = e.toString();
			throw new JTSException(iStatus, szError);
		} 
		finally 
		{
			try 
			{
				// Only the statements and the call are closed here. Auto-commit is restored when
				// this call had disabled it.
				if (pstmtInner != null)
					pstmtInner.close();
				if (pstmt != null)
					pstmt.close();
				if (cs != null)
					cs.close();
				if (flgAutoCommit == 1)
					con.setAutoCommit(true);
			} 
			catch(SQLException se) 
			{
				throw new JTSException(se.getErrorCode(), se.getMessage());
			}
		}

		return sbSQL.toString();
	}
}
