/*
 * Unregisters a user by passing the request's user name, four required indexes, and optional
 * superior details to PRTUnRegisterUser. The reply reports the status found in the procedure's
 * result set. That status is the first column of the last row, or 0 if no rows come back. Failures
 * are thrown as a JTSException carrying a code.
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
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOUnregisterUser extends NGOServerInterface
{
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int mainCode = 0;
		String subCode = null;
		ResultSet rs;
		
		try
		{
			String userName = parser.getValueOf("UserName");
			// All four indexes are required; an empty or non-numeric value gives code -1012 before
			// the procedure runs.
			int		userIndex = Integer.parseInt( parser.getValueOf("UserIndex"));
			int		mainGroupIndex = Integer.parseInt( parser.getValueOf("MainGroupIndex"));
			int		homeFolderIndex = Integer.parseInt( parser.getValueOf("HomeFolderIndex"));
			int		startFolderIndex = Integer.parseInt( parser.getValueOf("StartFolderIndex"));
			
			cstmt = con.prepareCall( "exec PRTUnRegisterUser ?,?,?,?,?,?,?" );
			cstmt.setString(1,userName + " ");
			cstmt.setInt(2,userIndex);
			cstmt.setInt(3,mainGroupIndex);
			cstmt.setInt(4,homeFolderIndex);
			cstmt.setInt(5,startFolderIndex);

			String str = parser.getValueOf("SuperiorIndex");
			// An empty SuperiorIndex becomes -1. Any value of 0 or below is sent as NULL, so "0"
			// and "" both give NULL.
			int superiorIndex = str.equals("") ? -1 : Integer.parseInt(str);
			if(superiorIndex > 0)
				cstmt.setInt(6,superiorIndex);
			else
				cstmt.setNull(6,java.sql.Types.INTEGER);
				
			// An empty SuperiorFlag is sent as NULL; otherwise the text is passed unchanged.
			str = parser.getValueOf("SuperiorFlag");
			if(str.equals(""))
				cstmt.setNull(7,java.sql.Types.CHAR);
			else
				cstmt.setString(7, str);

			int nTimeOut = ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName"));
			cstmt.setQueryTimeout( nTimeOut );
			cstmt.execute();
			
			/* Generate Output XML */
			int status = 0;
			rs = cstmt.getResultSet();
			
			if(rs != null)
			{
				// Each row overwrites status, so only the last row counts: rows holding 0 and then
				// a negative value report the negative one.
				while(rs.next())
				{
					status = rs.getInt(1);
				}
			}
			
			outputXML = new StringBuffer();
			outputXML.append(generator.createOutputFile("NGOUnregisterUser"));
			outputXML.append(generator.writeValueOf("Status",String.valueOf (status)));
			if( status < 0 )
			{
				// The error text is looked up from the status alone, without the connection or the
				// user.
				outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage( status) ));
			}

			if(rs != null)
				rs.close();
			rs = null;
			
			outputXML.append(generator.closeOutputFile("NGOUnregisterUser"));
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
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subCode = e.toString();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("",er);
			mainCode = -1000;
			subCode = er.toString();
		}
		finally
		{
			try
			{
				if(cstmt!=null)
				{
				cstmt.close();
				cstmt = null;
				}
					
			}catch(Exception e){}

			if(mainCode != 0)
					throw new JTSException(mainCode, subCode);
		}
		
		return outputXML.toString();
	}
}
