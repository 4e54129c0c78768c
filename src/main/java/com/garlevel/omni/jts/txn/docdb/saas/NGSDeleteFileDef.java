/*
 * Deletes a file definition's links from SDBRoleFileDefTable and its activities from
 * SDBActivityTable, after the user passes the PRTCheckUser check. Both deletes run in one
 * transaction. A negative check status reports an Error and deletes nothing.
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

public class NGSDeleteFileDef extends NGOServerInterface {

	/**
	 * Returns the NGODeleteFileDef_Output XML. Unlike the other transactions, a failure to turn
	 * off auto-commit is rethrown here rather than ignored.
	 */
	public String execute(Connection con, XMLParser sCommonParser , XMLGenerator output) throws JTSException 
	{
		PreparedStatement pstmt = null;
		int iDBId = 0, UserDbId = 0;
		String cName = "";
		String LocationId = "";
		String xIndex = "";
		StringBuffer sbSQL = new StringBuffer();
		
		CallableStatement cs = null;
		int flgAutoCommit = 0;
		int iOption = 0, iStatus = 0;
		ResultSet rsPdbAclList = null;
		int iXIndex =-1;
		try
		{
			if (!con.getAutoCommit()) {
				con.commit();
			} else {
				flgAutoCommit = 1;
				try {
					con.setAutoCommit(false);
				} catch (SQLException se) {
					throw new JTSException(se.getErrorCode(), se.getMessage());
				}
			}

			cName = sCommonParser.getValueOf("CabinetName", "", false);
			UserDbId = Integer.parseInt(sCommonParser.getValueOf("UserDBId","0", false));		
			xIndex = sCommonParser.getValueOf("FileDefId","", false);
			// FileDefId has no usable default. An empty or non-numeric value throws
			// NumberFormatException, reported as -1000. Because the id is parsed to an int, only
			// its numeric form is put into the DELETE statements.
			iXIndex = Integer.parseInt(xIndex);	
			String databaseType = ServerProperty.getReference().getDatabaseType(cName).toString();			

			if((databaseType.equalsIgnoreCase("mssql"))||(databaseType.equalsIgnoreCase("1")))
			{
				cs = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			}
			else if((databaseType.equalsIgnoreCase("Oracle"))||(databaseType.equalsIgnoreCase("2")))
			{
				cs = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			}
			else if((databaseType.equalsIgnoreCase("Postgres"))||(databaseType.equalsIgnoreCase("3")))
				cs = con.prepareCall("SELECT PRTCheckUser(?,?)");		
			
			cs.setInt(1,UserDbId);
			cs.setString(2, DatabaseTransactionServer.hostName);				
			
			// The Postgres branch is chosen by comparing the type string again, so "Postgres" and
			// "3" both skip the output parameters.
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
				rsPdbAclList = cs.getResultSet();
				String strStatus= new String();
				if (rsPdbAclList != null && rsPdbAclList.next())
				{
					String strXML = rsPdbAclList.getString(1);
					StringTokenizer st;

					rsPdbAclList.close();
					// An empty status string leaves iStatus at 0, which counts as success.
					if(!strXML.equals(""))
					{
						st = new StringTokenizer(strXML,JTSConstant.Char255);
						iStatus = Integer.parseInt(st.nextToken().trim());
					}
				}
			}	

			sbSQL.append("<NGODeleteFileDef_Output>");
			sbSQL.append(output.writeValueOf("Option","NGODeleteFileDef"));

			if(iStatus < 0) 
			{
				sbSQL.append(output.writeValueOf("Status", String.valueOf(iStatus)));
				sbSQL.append(output.writeValueOf("Error", JTSDBError.getMessage(iStatus, con, UserDbId)));
			}
			else 
			{
				// Removes the role links first, then the activities, both keyed by the same id. If
				// no rows match, the call is still reported as successful.
				pstmt = con.prepareStatement("delete from SDBRoleFileDefTable where " + " FileDefId=" + iXIndex);
				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;

				pstmt = con.prepareStatement("delete from SDBActivityTable where FileDefId=" + iXIndex);
				pstmt.executeUpdate();	
				pstmt.close();
				pstmt = null;
				sbSQL.append(output.writeValueOf("Status", String.valueOf(iStatus)));									
			}

			sbSQL.append("</NGODeleteFileDef_Output>");				

			con.commit();
		}  

		catch(SQLException e) 
		{
			// If the rollback itself fails, the original SQLException's code and message are
			// thrown in place of -1003.
			try {
				con.rollback();
			} catch (SQLException se) {
				throw new JTSException(e.getErrorCode(), e.getMessage());
			}
			DatabaseTransactionServer.errorlog.debug("", e);
			iStatus = -1003;
			String szError = e.getMessage();
			throw new JTSException(iStatus, szError);
		} 
		catch (Exception e) 
		{
			// Here, a failed rollback throws the rollback's own error, and the original exception
			// is neither logged nor reported.
			try 
			{
				con.rollback();
			}
			catch (SQLException se) 
			{
				throw new JTSException(se.getErrorCode(), se.getMessage());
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
				// Restores auto-commit only when this call turned it off.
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
