/*
 * Changes the owner of a folder through the PRTChangeFolderOwner stored procedure and reports the
 * resulting status as XML. execute binds the user id, the host name and five optional request
 * values to the first seven parameters, runs the call with a per-cabinet timeout, and reads the
 * status from output parameter 8. It wraps that status, plus an Error message when the status is
 * negative, in the generator's open and close tags. Failures are logged, mapped to numeric codes,
 * and thrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOChangeFolderOwner extends com.garlevel.omni.jts.txn.NGOServerInterface
{
	public String execute(Connection con,com.garlevel.omni.jts.cmgr.XMLParser objXMLParser, com.garlevel.omni.jts.cmgr.XMLGenerator objXMLGen)throws JTSException
	{
		StringBuffer strBufChangeFolderOwner=null;
		CallableStatement csChangeFolderOwner=null;
		ResultSet rsChangeFolderOwner=null;
		int mainCode=0;

		String subject=null;

		int intUserDBId=0;

		try
		{

			csChangeFolderOwner=con.prepareCall("exec PRTChangeFolderOwner ?,?,?,?,?,?,?,?");
			java.lang.String strTemp=null;
			//Input Values
			intUserDBId=Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
			csChangeFolderOwner.setInt(1, intUserDBId);
			csChangeFolderOwner.setString(2, com.garlevel.omni.jts.srvr.DatabaseTransactionServer.hostName);
			// Each optional value follows the same rule: an empty string is sent as SQL NULL.
			// Numeric values are parsed, so text such as "abc" raises NumberFormatException and
			// gives -1012. The flag values are trimmed before binding.
			strTemp=objXMLParser.getValueOf("FolderIndex");
			if(strTemp.equalsIgnoreCase(""))
				csChangeFolderOwner.setNull(3, Types.INTEGER);
			else
				csChangeFolderOwner.setInt(3, Integer.parseInt(strTemp));
			strTemp=objXMLParser.getValueOf("NewOwner");
			if(strTemp.equalsIgnoreCase(""))
				csChangeFolderOwner.setNull(4, Types.INTEGER);
			else
				csChangeFolderOwner.setInt(4, Integer.parseInt(strTemp));
			strTemp=objXMLParser.getValueOf("OldOwner");
			if(strTemp.equalsIgnoreCase(""))
				csChangeFolderOwner.setNull(5, Types.INTEGER);
			else
				csChangeFolderOwner.setInt(5, Integer.parseInt(strTemp));
			strTemp=objXMLParser.getValueOf("OwnerInheritance");
			if(strTemp.equalsIgnoreCase(""))
				csChangeFolderOwner.setNull(6, Types.CHAR);
			else
				csChangeFolderOwner.setString(6, strTemp.trim());
			strTemp=objXMLParser.getValueOf("RunAsJob");
			if(strTemp.equalsIgnoreCase(""))
				csChangeFolderOwner.setNull(7, Types.CHAR);
			else
				csChangeFolderOwner.setString(7, strTemp.trim());
			//Register OutPut Parameter
			csChangeFolderOwner.registerOutParameter(8, Types.INTEGER);
			//Set The Querytimeout before Executing
			csChangeFolderOwner.setQueryTimeout(com.garlevel.omni.jts.srvr.ServerProperty.getReference().getQueryTimeout(objXMLParser.getValueOf("CabinetName")));

			//Execute The Procedure
			csChangeFolderOwner.execute();

			// Any result set is not read; it is only closed further down.
			rsChangeFolderOwner=csChangeFolderOwner.getResultSet();
			//Get The Output Parameter Value
			int intStatus=csChangeFolderOwner.getInt(8);
			strBufChangeFolderOwner=new StringBuffer(500);
			strBufChangeFolderOwner.append(objXMLGen.createOutputFile("NGOChangeFolderOwner"));
			strBufChangeFolderOwner.append(objXMLGen.writeValueOf("Status",String.valueOf(intStatus)));
			if(intStatus<0)
			{
				strBufChangeFolderOwner.append(objXMLGen.writeValueOf("Error",JTSDBError.getMessage(intStatus,con,intUserDBId)));
			}
			if(rsChangeFolderOwner!=null)
				rsChangeFolderOwner.close();
			strBufChangeFolderOwner.append(objXMLGen.closeOutputFile("NGOChangeFolderOwner"));
		}catch(SQLException sqlExec)
		{
			com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("",sqlExec);
			mainCode=-1003;
			// Every SQLException with error code 0 takes its message from JTSSQLError for its SQL
			// state, whatever that state is. Nonzero codes use the driver's message.
			if(sqlExec.getErrorCode()==0)
				subject=new JTSSQLError(sqlExec.getSQLState()).getMessage()+"(SQL State : "+sqlExec.getSQLState()+")";
			else
				subject=sqlExec.getMessage();
		}catch(NumberFormatException nfe)
		{
			com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("",nfe);
			mainCode=-1012;
		}catch(NullPointerException npe)
		{
			com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("",npe);
			mainCode=-1001;
		}catch(Exception e)
		{
			com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("",e);
			mainCode=-1000;
			subject=e.toString();
		}catch(Error Err)
		{
			mainCode=-1000;
			subject=Err.toString();
		}finally
		{
			try
			{
				if(csChangeFolderOwner!=null)
					csChangeFolderOwner.close();
			}catch(Exception e){}
			// Throwing here skips the return below, so the XML is returned only when no error code
			// was set.
			if(mainCode!=0)
				throw new JTSException(mainCode,subject);
		}
		return strBufChangeFolderOwner.toString();
	}
}
