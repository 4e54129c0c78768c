/*
 * Changes the dormant-user warning time and its flag in the shared user configuration, after
 * checking that the caller is a valid user who belongs to group 2. The new time is rejected when
 * it is not below a positive login period. After a successful update, existing dormant-user
 * reminders are moved by the change in warning time. The result XML always ends with the final
 * Status, which is written in the finally block.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/** A JTS Interface to set the Dormant Warning Time
 */

public class NGOSetDormantWarningTime extends NGOServerInterface
{
	public NGOSetDormantWarningTime()
	{
	}
	
	public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator) throws JTSException
	{
		StringBuffer strOutputXml = null;
		
		CallableStatement callStmt = null;
		
		String strErrMsg = null;
		
		int iErrCode = 0;
		
		ResultSet rs = null;
		
		int iStatus = 0, iUserIndex = -1;
		
		int iDormantWarnTime = 0, iLoginPeriod = 0, iOldDormantWarnTime = 0;
		
		Statement stmt = null;
		
		String strDormantWarnTimeFlag = null;
		String strTemp = null;
		
		try		
		{
			String strUserDbId = objParser.getValueOf("UserDBId");
			
			// PRTCheckUser returns Char255-separated tokens: first the status, then the caller's
			// user index.
			String strSQL = " Select PRTCheckUser(?,?)";
			
			callStmt = con.prepareCall(strSQL);
			
			int iTemp = Integer.parseInt(strUserDbId);
			callStmt.setInt(1,iTemp);
			callStmt.setString(2,DatabaseTransactionServer.hostName);
			
			callStmt.execute();
			
			rs = callStmt.getResultSet();
			
			if ( rs != null )
			{
				if(rs.next())
				{
					strTemp = rs.getString(1);
					rs.close();
					
					StringTokenizer st = new StringTokenizer(strTemp,JTSConstant.Char255);
					
					// Each token is parsed only if present. A missing row or token leaves iStatus
					// at 0 and iUserIndex at -1, so the membership query then runs for index -1.
					if(st.hasMoreTokens())
						iStatus = Integer.parseInt(st.nextToken().trim());
					
					if(st.hasMoreTokens())
						iUserIndex = Integer.parseInt(st.nextToken().trim());
				}
			}
			
			iDormantWarnTime = 0;
			
			// The value is trimmed first, and an empty value means 0. Non-numeric text throws and
			// is reported as -1012.
			strTemp = (objParser.getValueOf("DormantWarnTime")).trim();
			if (strTemp.equals(""))
				iDormantWarnTime = 0;
			else
				iDormantWarnTime = Integer.parseInt(strTemp);
			
			strDormantWarnTimeFlag = objParser.getValueOf("DormantWarnTimeFlag").trim();
			
			strOutputXml = new StringBuffer(100);
			strOutputXml.append(objGenerator.createOutputFile("NGOSetDormantWarningTime"));
			
			stmt = con.createStatement();
			
			if(iStatus == 0) // only a member of group 2 may change the setting
			{
				StringBuffer strSql = new StringBuffer();
			
				strSql.append("SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = ");
				strSql.append(iUserIndex);
				strSql.append(" AND GroupIndex = 2");
			
				// When no membership row exists the status becomes -50012 and the configuration is
				// left unchanged.
				rs = stmt.executeQuery(strSql.toString());
			
				if(rs.next() == false)
					iStatus = -50012;
				else
					rs.close();
			}
			// The message is resolved with the connection and the requesting user's id, so it can
			// depend on that user.
			if (iStatus < 0)
				strOutputXml.append(objGenerator.writeValueOf("Error",JTSDBError.getMessage(iStatus,con,iTemp)));
			else
			{
				// Only the first configuration row is read. If the table is empty, both values
				// stay 0 and the login-period check never rejects.
				rs = stmt.executeQuery(" SELECT LoginPeriod, DormantWarnTime FROM PDBUserConfig ");
				
				if(rs.next())
				{
					iLoginPeriod = rs.getInt(1);
					iOldDormantWarnTime = rs.getInt(2);
				}
				
				// The warning must come before the login period runs out. For example, with
				// LoginPeriod 30 a time of 30 gives -50074 and 29 is accepted; with LoginPeriod 0
				// any time is accepted.
				if((( iDormantWarnTime >= iLoginPeriod ) && (iLoginPeriod > 0)))
				{
					iStatus = -50074;
					strOutputXml.append(objGenerator.writeValueOf("Error",JTSDBError.getMessage(iStatus,con,iTemp)));
				}
				else
				{
					// There is no WHERE clause, so every configuration row gets the new values.
					// The statement is closed in its own finally even if the update fails.
					PreparedStatement pstmtUpdate = con.prepareStatement("Update PDBUserConfig set DormantWarnTime = ?,DormantWarnTimeFlag = ?");
					try
					{
						pstmtUpdate.setInt(1, iDormantWarnTime);
						pstmtUpdate.setString(2, strDormantWarnTimeFlag);
						pstmtUpdate.executeUpdate();
					}
					finally
					{
						pstmtUpdate.close();
					}
							
					// The values are read back so the response reports what is stored rather than
					// the request text.
					rs = stmt.executeQuery(" SELECT DormantWarnTime, DormantWarnTimeFlag FROM PDBUserConfig ");
					
					if (rs.next())
					{
						iDormantWarnTime = rs.getInt(1);
						strDormantWarnTimeFlag = rs.getString(2);
					}
					
					//update pdbreminder table
					StringBuffer strReminderComment = new StringBuffer("Reminder_Dormant_User");
					
					// Reminders are moved by the old time minus the new time. For example, old 5
					// and new 7 subtract 2 from each reminder's RemDateTime, making it earlier.
					// This happens only with a positive login period and flag Y.
					if(iLoginPeriod > 0 && strDormantWarnTimeFlag.equalsIgnoreCase("Y"))
						stmt.executeUpdate("Update PDBReminder set RemDateTime = RemDateTime + "+iOldDormantWarnTime+" - "+iDormantWarnTime+" where Commnt = \'"+ strReminderComment.toString()+"\'");
			
					strOutputXml.append(objGenerator.writeValueOf("DormantWarnTime",String.valueOf(iDormantWarnTime)));
					strOutputXml.append(objGenerator.writeValueOf("DormantWarnTimeFlag",strDormantWarnTimeFlag));
				}
			}
			
			strErrMsg = null;
			
			// close the result set and statement...
			if (rs != null)
				rs.close();

			if(stmt != null)
				stmt.close();

			if (callStmt != null)
				callStmt.close();
		}
		catch (SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);
			iErrCode = -1003;
			if (sqle.getErrorCode() == 0)
				strErrMsg = new JTSSQLError(sqle.getSQLState()).getMessage() + "(SQL State : " + sqle.getSQLState() + ")" ;
			else
				strErrMsg = sqle.getMessage();
		}
		catch (NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			iErrCode = -1012;
		}
		catch (NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			iErrCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			iErrCode = -1000;
			strErrMsg = e.toString();
		}
		catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			iErrCode = -1000;
			strErrMsg = e.toString();
		}
		finally
		{
			try
			{
				// close the result set and statement...
				if (rs != null)
					rs.close();

				if(stmt != null)
					stmt.close();

				if (callStmt != null)
					callStmt.close();
								
				// Status is appended here so it appears after any Error element. Exceptions in
				// this block are swallowed; for example, strOutputXml is still null when parsing
				// failed before 328.
				strOutputXml.append(objGenerator.writeValueOf("Status",String.valueOf(iStatus)));
				strOutputXml.append(objGenerator.closeOutputFile("NGOSetDormantWarningTime"));
				
			}
			catch(Exception e) { }			
	
			// Any recorded error code wins over the built XML and is raised to the caller.
			if (iErrCode != 0)
			{
				throw new JTSException(iErrCode, strErrMsg);
			}
		}
		
		return strOutputXml.toString();
	}
}
