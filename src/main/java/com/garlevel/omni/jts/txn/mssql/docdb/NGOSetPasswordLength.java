/*
 * Handles the NGOSetPasswordLength request. It resolves the calling user through PRTCheckUser and,
 * when that call returns status 0, checks that the user belongs to group 2 in PDBGroupMember. It
 * then writes the requested password length into PDBUserConfig and reports the stored value. The
 * response is built in outputXML, which is opened before any status check, so both the Error
 * branch and the PasswordLength branch append to it. The Status element and the closing tag are
 * added in finally. Every caught failure becomes an error code and is rethrown from finally as a
 * JTSException.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOSetPasswordLength extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXML		= null;
		
		CallableStatement cstmt		= null; 
		String errMsg				= null;
		Statement stmt				= null;
		ResultSet rs				= null;
		int errCode					= 0;
		int status					= 0;

		try
		{
			cstmt = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");

			// UserDBId must be numeric; a non-numeric value raises NumberFormatException, which
			// becomes error code -1012.
			int userDBId		= Integer.parseInt(parser.getValueOf("UserDBId"));//Mandatory

			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			cstmt.registerOutParameter(3,Types.INTEGER);
			cstmt.registerOutParameter(4,Types.INTEGER);
			cstmt.registerOutParameter(5,Types.INTEGER);
			cstmt.execute();

			// Out parameter 3 is the user index used in the group query, and parameter 5 is the
			// status that decides which branch runs next.
			int userIndex = cstmt.getInt(3);
			@SuppressWarnings("unused")
			int groupIndex = cstmt.getInt(4); //No need to use this variable in this method.
			status = cstmt.getInt(5);

			String passwordLengthStr	= parser.getValueOf("PasswordLength");
			// An empty value becomes 8, and so does an explicit 0 below. A value outside the short
			// range, such as 40000, fails to parse and yields error -1012.
			short passwordLength		= (passwordLengthStr.equals("") ? 8 : Short.parseShort(passwordLengthStr));

			if(passwordLength == 0)//No check if < 0.
			{
				passwordLength = 8;
			}

			outputXML = new StringBuffer(100);
			outputXML.append(generator.createOutputFile("NGOSetPasswordLength"));		

			stmt = con.createStatement();

			// Only status 0 runs the group 2 membership check. A positive status goes straight to
			// the update without it, and a negative status goes straight to the Error element.
			if(status == 0)
			{
				rs = stmt.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = "+userIndex);

				if (! rs.next())
				{
					// If the user has no group 2 row, the status becomes -50012, which the next
					// branch turns into an Error element.
					status = -50012;
				}
				//Close Resultset
				if(rs != null)
				{
					rs.close();
				}
			}

			if(status < 0)
			{			
				outputXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
			}
			else
			{
				// There is no WHERE clause, so the new length is written into every PDBUserConfig
				// row.
				stmt.executeUpdate("Update PDBUserConfig"+
								" set PasswordLen = "+passwordLength);


				// The stored value is read back from the first returned row and replaces the
				// requested one in the reply; if no row comes back, the requested length is
				// reported.
				rs = stmt.executeQuery(" SELECT PasswordLen FROM PDBUserConfig ");
				if (rs.next())
				{
					passwordLength = rs.getShort(1);
				}
				outputXML.append(generator.writeValueOf("PasswordLength", String.valueOf(passwordLength)));
			}
			parser = null;
			errMsg = null;

			//Close Resultset and Statement.
			if(rs != null)
			{
				rs.close();
			}
			if(stmt != null)
			{
				stmt.close();
			}
			if(cstmt != null)
			{
				cstmt.close();
			}
		}
		catch(SQLException sqlExc)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlExc);
			errCode		= -1003;
			// Error code 0 means the driver gave no vendor code, so the message is built from the
			// SQL state; otherwise the driver's own message is used.
			if(sqlExc.getErrorCode() == 0)
			{
				errMsg = new JTSSQLError(sqlExc.getSQLState()).getMessage()+"(SQL State : "+sqlExc.getSQLState()+")";
			}
			else
			{
				errMsg		= sqlExc.getMessage();
			}
		}
		catch(NumberFormatException numExc)
		{
			DatabaseTransactionServer.errorlog.debug("",numExc);
			errCode		= -1012;
		}
		catch(NullPointerException nullExc)
		{
			DatabaseTransactionServer.errorlog.debug("",nullExc);
			errCode		= -1001;
		}		
		catch(Exception allExc)
		{
			DatabaseTransactionServer.errorlog.debug("",allExc);
			errCode		= -1000;
			errMsg = allExc.toString();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			errCode		= -1000;
			errMsg		= err.toString();
		}
		finally//Finally should not return anything.
		{
			try
			{
				//Close Resultset and Statement.
				if(rs != null)
				{
					rs.close();
				}
				if(stmt != null)
				{
					stmt.close();
				}
				if(cstmt!= null)
				{
					cstmt.close();
				}
				// Status is written here so that it follows the Error or PasswordLength element on
				// both branches.
				outputXML.append(generator.writeValueOf("Status",String.valueOf(status)));
				outputXML.append(generator.closeOutputFile("NGOSetPasswordLength"));
			}
			catch(Exception exp)
			{}
			
			if (errCode != 0)
			{
				// Throwing here replaces the return below, so a caller gets either the finished
				// XML or a JTSException carrying errCode and errMsg.
				throw new JTSException(errCode,errMsg);
			}
		}
		return outputXML.toString();
	}
}
