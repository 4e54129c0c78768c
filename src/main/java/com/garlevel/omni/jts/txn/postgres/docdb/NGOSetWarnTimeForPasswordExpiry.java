/*
 * Sets the password-expiry warning time in PDBUserConfig and reports the stored value back. First
 * PRTCheckUser1 validates the session and yields a user index. A status of exactly 0 also requires
 * membership of group 2. The UPDATE runs only for a non-negative status. The try block writes
 * Error or ExpiryWarnTime into the response. The finally block closes resources, then either
 * commits and appends Status or rolls back, and always appends the closing tag.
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

public class NGOSetWarnTimeForPasswordExpiry extends NGOServerInterface
{
	
	@Override
	  public String execute(Connection con, XMLParser xmlParser, XMLGenerator gen)
		throws JTSException
	  {
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		String subCode = null;
		ResultSet rs = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		int mainCode = 0;
		int status = 0;
		String userIndex=null;
		String flag="";
		try
		{
			con.setAutoCommit(false);
			ps=con.prepareStatement("select PRTCheckUser1(?,?)");
			int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			// A blank ExpiryWarnTime is stored as 0; non-numeric text fails with -1012.
			String strExpiryWarnTime=xmlParser.getValueOf("ExpiryWarnTime").trim();
			int expiryWarnTime = 0;
			if (strExpiryWarnTime.equals("")) {
				expiryWarnTime = 0;
			} else {
				expiryWarnTime = Integer.parseInt(strExpiryWarnTime);
			}
			ps.setInt(1, userDBId);
			
			ps.setString(2, DatabaseTransactionServer.hostName);
			
			ps.execute();
			 rs= ps.getResultSet();
			// The response is started before the user check so the finally block can always close
			// it. An exception earlier than this, such as a bad UserDBId, leaves it null.
			// Appending in finally then throws, but the earlier mainCode is kept.
			outputXML = new StringBuffer(100);
			outputXML.append(gen.createOutputFile("NGOSetWarnTimeForPasswordExpiry"));
			if(rs != null && rs.next())
			{
				String strOutput=rs.getString(1);
				if(!strOutput.equals(""))
				{
					StringTokenizer strTokens = new StringTokenizer(strOutput, JTSConstant.Char255);
					flag="";
					if (strTokens.hasMoreTokens()) {
						status = Integer.parseInt(strTokens.nextToken().trim());
					}
					// A failed user check writes its Error here with the one-argument message
					// lookup.
					if (status < 0) {
						outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
					} else if (strTokens.hasMoreTokens()) {
						userIndex = strTokens.nextToken();
						// A third field must follow the user index, or nextToken throws and the
						// call fails with -1000.
						flag=strTokens.nextToken();
					}
				}
			}
			// If the procedure returned no row, userIndex is still null and this line throws,
			// giving -1001. A negative status leaves intuserIndex 0.
			int intuserIndex=status<0 ? 0 : Integer.parseInt(userIndex.trim().toString());
			stmt=con.createStatement();
			// A positive status skips the group check and goes straight to the update.
			if(status==0)
			{
				rs=stmt.executeQuery("SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = " + intuserIndex + " AND GroupIndex = 2");
				if (!rs.next())
				{
					status = -50012;
				}
				else
				{
					rs.close();
				}
			}
			if(status<0)
			{
				// A failed user check wrote its Error above and left userIndex null.
				if(userIndex != null)
					outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			}
			else
			{
				// The UPDATE has no WHERE clause, so every PDBUserConfig row gets the new value.
				stmt.executeUpdate("Update PDBUserConfig set PasswordExpiryWarnTime = "+expiryWarnTime);

				rs=stmt.executeQuery(" SELECT PasswordExpiryWarnTime FROM PDBUserConfig ");
				// The value read back from the first row replaces the requested one. If the table
				// is empty, the requested value is echoed.
				if(rs.next())
				{
					expiryWarnTime=rs.getInt(1);
				}
				outputXML.append(gen.writeValueOf("ExpiryWarnTime", String.valueOf(expiryWarnTime)));
			}
			subCode = null;
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (cstmt != null) {
				cstmt.close();
			}
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1003;
			if (e.getErrorCode() == 0) {
				subCode = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			} else {
				subCode = e.getMessage();
			}
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1012;
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subCode=e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subCode=e.toString();
		}
		finally
		{
			try
			{
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (cstmt != null) {
					cstmt.close();
				}
				if (ps != null) {
					ps.close();
				}
				// Status is written only on commit. A rolled-back call returns Error and the
				// closing tag but no Status element.
				if(status>=0 && mainCode == 0)
				{
					con.commit();
					outputXML.append(gen.writeValueOf("Status", String.valueOf(status)));
					outputXML.append(gen.closeOutputFile("NGOSetWarnTimeForPasswordExpiry"));
				}
				else
				{
					con.rollback();
					outputXML.append(gen.closeOutputFile("NGOSetWarnTimeForPasswordExpiry"));
				}
			}
			catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("",e);
				// A cleanup failure only sets the code when no earlier error was recorded, so the
				// first cause is what gets thrown.
				if (mainCode == 0) {
					mainCode = -1000;
					subCode = e.toString();
				}
			}
			if (mainCode != 0) {
				throw new JTSException(mainCode, subCode);
			}
		}
		return outputXML.toString();
	  }
	}
