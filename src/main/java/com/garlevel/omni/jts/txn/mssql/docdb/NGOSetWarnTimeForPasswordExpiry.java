/*
 * Sets the password-expiry warning time in PDBUserConfig and returns the value that is stored.
 * PRTCheckUser first resolves UserDBId to a user index and a status. For status 0 the user must
 * also belong to group index 2. On success every PDBUserConfig row is updated and the value is
 * read back. The Status and the closing tag are written in finally, so they come after either the
 * Error or the ExpiryWarnTime element.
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

public class NGOSetWarnTimeForPasswordExpiry extends NGOServerInterface
{
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int mainCode = 0;
		int status = 0;
		String subCode = null;
		ResultSet rs = null;
		Statement stmt = null;

		try
		{
			cstmt = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			cstmt.registerOutParameter(3,java.sql.Types.INTEGER);
			cstmt.registerOutParameter(4,java.sql.Types.INTEGER);
			cstmt.registerOutParameter(5,java.sql.Types.INTEGER);

			cstmt.execute();

			int userId = cstmt.getInt(3);
			int procId = cstmt.getInt(4);
			status = cstmt.getInt(5);
			String expiryWarnTime = parser.getValueOf("ExpiryWarnTime");
			// An empty ExpiryWarnTime means 0; a non-numeric value gives code -1012 before
			// anything is written.
			int WarnTime = expiryWarnTime.equals("") ? 0 : Integer.parseInt(expiryWarnTime);

			/* Generate Output XML */
			outputXML = new StringBuffer(100);
			outputXML.append(generator.createOutputFile("NGOSetWarnTimeForPasswordExpiry"));
			stmt = con.createStatement();

			// Only status 0 triggers the group check; a positive status skips it and still reaches
			// the update branch below.
			if(status == 0)
			{
				rs = stmt.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + userId);

				if( !rs.next())
				{
					// A user who is not a member gets status -50012, which selects the Error
					// branch below, so no update is run.
					status = -50012;
				}
				if(rs!=null)
					rs.close();
			}

			if ( status < 0 ) {
				outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
			}
			else
			{
			    // WarnTime is an int, so only digits and an optional sign enter the SQL. With no
			    // WHERE clause, every row in the table is set.
			    stmt.executeUpdate("Update PDBUserConfig set PasswordExpiryWarnTime = " + WarnTime );
				rs = stmt.executeQuery(" SELECT PasswordExpiryWarnTime FROM PDBUserConfig ");
				// The reply reports the value read from the first row returned; if the table has
				// no rows, the parsed input is echoed.
				if( rs.next() )
				{
					WarnTime = rs.getInt(1);
				}
				outputXML.append(generator.writeValueOf("ExpiryWarnTime", String.valueOf (WarnTime)));
			}
			if(rs != null)
				rs.close();
			if(stmt != null)
				stmt.close();
			if(cstmt != null)
				cstmt.close();
		}
		catch(SQLException sqlexception)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlexception);
			mainCode = -1003;
			if(sqlexception.getErrorCode() == 0)
				subCode = new JTSSQLError(sqlexception.getSQLState()).getMessage() + "(SQL State : "+sqlexception.getSQLState()+")";
			else
				subCode = sqlexception.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			mainCode = -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			mainCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subCode = e.toString();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			mainCode = -1000;
			subCode = er.toString();
		}
		finally
		{
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
				if(cstmt!=null)
				{
				cstmt.close();
				cstmt = null;
				}
				// Exceptions here are swallowed. A failure that happens before outputXML is built
				// therefore still ends in the JTSException below.
				outputXML.append(generator.writeValueOf("Status", String.valueOf (status)));
				outputXML.append(generator.closeOutputFile("NGOSetWarnTimeForPasswordExpiry"));
			}catch(Exception e){}

			if(mainCode != 0)
				throw new JTSException(mainCode, subCode);
		}
		return outputXML.toString();
	}

}
