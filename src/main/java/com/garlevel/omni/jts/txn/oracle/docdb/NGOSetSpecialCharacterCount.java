/*
 * Sets the minimum special-character count in PDBUserConfig for a request made by a member of
 * group 2 and echoes the stored value. PRTCheckUser validates the session, and a zero status then
 * requires group 2 membership, else -50012. Only a non-negative status reaches the update. Status
 * is appended in finally after the count or Error element.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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

/*****************************************************************************
*	Request DTD
*
*	<?xml version="1.0"?>
*	<NGOSetSpecialCharacterCount>
*		<UserDBId>i</UserDBId>
*		<SpecialCharacterCount>i</SpecialCharacterCount>
*	</NGOSetSpecialCharacterCount>
*
*	Response DTD
*
*	<?xml version="1.0"?>
*	<NGOSetSpecialCharacterCount>
*		<SpecialCharacterCount>i</SpecialCharacterCount>
*		[<Error>ResponseError</Error>]
*		<Status>i</Status>
*	</NGOSetSpecialCharacterCount>
*
*****************************************************************************/
public class NGOSetSpecialCharacterCount extends NGOServerInterface
{
	public	String	execute(Connection con,XMLParser input,XMLGenerator xmlGen) throws JTSException
	{
		StringBuffer 		outputXml=null;
		CallableStatement	cstmt=null;
		String				errMsg=null;
		int					exitCode=0;
		ResultSet           rs=null;
		Statement           stmt=null;
		
		int 				status=0;
		int 				userIndex;
		short				specialCharacterCount;	
		
		try
		{
			cstmt=con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			
			int 				userDBId = Integer.parseInt(input.getValueOf("UserDBId"));
			String				specialCharacterCountStr = (input.getValueOf("SpecialCharacterCount")).trim();
			// A blank value means 0, and other values must fit a short, so "abc" or "40000" raise
			// NumberFormatException and end as exit code -1012 before the procedure runs.
			specialCharacterCount = specialCharacterCountStr.equals("")?0:Short.parseShort(specialCharacterCountStr);
			
			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			cstmt.registerOutParameter(3,Types.INTEGER);
			cstmt.registerOutParameter(4,Types.INTEGER);
			cstmt.registerOutParameter(5,Types.INTEGER);
			cstmt.execute();
			
			userIndex=cstmt.getInt(3);
			// Output 3 is the user index checked below and output 5 is the status; output 4 is not
			// read.
			status=cstmt.getInt(5);
			
			outputXml= new StringBuffer(100);
			outputXml.append(xmlGen.createOutputFile("NGOSetSpecialCharacterCount"));
			stmt = con.createStatement(); 
			
			if(status==0)
			{
				// No membership row sets status -50012. The result set is closed here only when a
				// row exists; otherwise it is closed after the update branch or in finally.
				String userQuery2= "SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = " + userIndex + " AND GroupIndex = 2";
				 rs = stmt.executeQuery(userQuery2);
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
				outputXml.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
			else
			{					
				// The update has no WHERE clause, so every PDBUserConfig row receives the count.
				// The value sent back comes from the first row read afterwards, or stays the
				// requested value if the table has no rows.
				stmt.executeUpdate("Update PDBUserConfig set MinSpecialCharCount = "+specialCharacterCount);				
				String userConfigQuery = " SELECT MinSpecialCharCount FROM PDBUserConfig ";
				rs = stmt.executeQuery(userConfigQuery);
				
				if(rs.next())
				{
					specialCharacterCount = rs.getShort(1);
				}
				outputXml.append(xmlGen.writeValueOf("SpecialCharacterCount",String.valueOf(specialCharacterCount)));
			}
			
			errMsg=null;
			
			if(rs!=null)
				rs.close();
			if(stmt!=null)
				stmt.close();
			if(cstmt!=null)
				cstmt.close();
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1003;
			
			if(e.getErrorCode()==0)
				errMsg=new JTSSQLError(e.getSQLState()).getMessage()+ "(SQL State : "+ e.getSQLState()+")";
			else
				errMsg=e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1000;
			errMsg=e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1000;
			errMsg=e.toString();
		}
		finally
		{
			try
			{
				if(rs != null) rs.close();
				if(stmt!=null) stmt.close();
				if(cstmt != null) cstmt.close(); 
				// Status follows the body, matching the response DTD; exceptions here are ignored
				// so the exit code is kept.
				outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status)));		
				outputXml.append(xmlGen.closeOutputFile("NGOSetSpecialCharacterCount"));
			}
			catch(Exception e){}

			// On failure the response built so far is dropped, and only the JTSException with the
			// code and message reaches the caller.
			if(exitCode!=0)
				throw new JTSException(exitCode,errMsg);
		}
		return outputXml.toString();		
	}
}
