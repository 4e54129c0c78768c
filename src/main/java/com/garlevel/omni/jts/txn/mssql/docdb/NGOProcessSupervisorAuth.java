/*
 * Runs the PRTProcessSupervisorAuth stored procedure for one user and wraps its outcome in an XML
 * reply. The request supplies UserDBId and an optional AuthorizationFlag. The flag travels in an
 * in/out parameter, so the reply reports whatever value the procedure writes back. A negative
 * return code yields an Error element instead of the flag. SQL, parsing and other failures become
 * a JTSException with a numeric code, thrown after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOProcessSupervisorAuth extends NGOServerInterface
{
	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlGen) throws JTSException
	{
		CallableStatement cStmt = null;
		String authFlag = null;
		
		int UserDBId = 0;
		int retCode = 0;
		
		String Error = null;
				
		StringBuffer sOutputBuffer = null;
		
		int mainCode = 0;

		try
		{
			UserDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			authFlag = xmlParser.getValueOf("AuthorizationFlag");
			
			cStmt = con.prepareCall("exec PRTProcessSupervisorAuth ?,?,?,?");
			
			cStmt.setInt(1,UserDBId);
			cStmt.setString(2,DatabaseTransactionServer.hostName);

			// An empty flag is sent as SQL NULL rather than an empty string. The same slot is then
			// registered as output, so parameter 3 carries data both ways.
			if(authFlag.equals(""))
			   cStmt.setNull(3, Types.CHAR);
			else 
			   cStmt.setString(3,authFlag);

			cStmt.registerOutParameter(3,Types.CHAR);
			
			cStmt.registerOutParameter(4,Types.INTEGER);
			
			cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));

			cStmt.execute();
			
			// Parameter 4 holds the procedure's return code, which becomes Status. A negative code
			// such as -5 gives Status -5 plus the matching Error text, while 0 returns the flag.
			retCode = cStmt.getInt(4);

			sOutputBuffer = new StringBuffer(500);
			sOutputBuffer.append(xmlGen.createOutputFile("NGOProcessSupervisorAuth"));
			
			sOutputBuffer.append(xmlGen.writeValueOf("Status",String.valueOf(retCode)));
			
			if(retCode < 0)
			{
				sOutputBuffer.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(retCode,con,UserDBId)));
			}
			
			else
			{
				sOutputBuffer.append(xmlGen.writeValueOf("AuthorizationFlag",cStmt.getString(3)));
			}
			sOutputBuffer.append(xmlGen.closeOutputFile("NGOProcessSupervisorAuth"));
			
		}

		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1003;
			// A zero vendor error code means the driver supplied only a SQL state, so the message
			// is looked up from that state and the state is appended. Otherwise the driver's own
			// message is used.
			if(e.getErrorCode() == 0)
			{
				Error = new JTSSQLError(e.getSQLState()).getMessage();
				Error = Error + "(SQL State : " + e.getSQLState() + ")";
			}
			else
			{
				Error = e.getMessage();
			}
		}

		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1012;
		}

		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1001;
		}

		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			Error = e.toString();
		}
		
		catch (java.lang.Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1000;
			Error = err.toString();
		}

		finally
		{
			try
			{
				if(cStmt!=null)
				{
					cStmt.close();
					cStmt=null;
				}
			}

			catch(Exception ignored)
			{}

			// Throwing after the close means the caller never receives a partial buffer. The
			// return below is reached only when no failure was recorded.
			if(mainCode != 0)
			{
				throw new JTSException(mainCode,Error);
			}
		}
		
		return sOutputBuffer.toString();		
	}
}
