/*
 * Checks that the requesting user belongs to group 2 and, if so, stores UserGroupPreviledgeFlag in
 * PDBUserConfig and echoes the stored value back as XML. PRTCheckUser supplies the user index and
 * a return code, and the membership query runs only when that code is 0. Any negative code yields
 * an Error element instead of the update. The finally block appends Status and closes the reply,
 * then throws JTSException if a catch block set a main code.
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

public class NGOSeparateUserGroupPriviledges extends NGOServerInterface 
{

public  String  execute(Connection con,XMLParser objXmlParser, XMLGenerator objXmlGenerator) throws JTSException 
{
    StringBuffer sBuffOutput = null;
    CallableStatement cstmt = null;
	String sSubject = null;
    String sValue = null;

	ResultSet rs= null;
	Statement stmt= null;
    char cUserGroupFlag;
		
	int mMainCode=0;	
	int mProcReturn=0;	
	
	try
	{
		// Out parameter 3 holds the user index used in the membership query and out parameter 5
		// the return code; parameter 4 is read and discarded.
		cstmt = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
		int userDBId = Integer.parseInt(objXmlParser.getValueOf("UserDBId"));
		cstmt.setInt(1,userDBId);
		cstmt.setString(2,DatabaseTransactionServer.hostName);
		
		cstmt.registerOutParameter(3, Types.INTEGER);
		cstmt.registerOutParameter(4, Types.INTEGER);
		cstmt.registerOutParameter(5, Types.INTEGER);

		cstmt.execute();
		int userIndex = cstmt.getInt(3);
		cstmt.getInt(4);
		mProcReturn = cstmt.getInt(5);

        sValue = objXmlParser.getValueOf("UserGroupPreviledgeFlag");
        // Only the first character is stored; a blank value defaults to 'N'.
        cUserGroupFlag = sValue.equals("") ? 'N' : sValue.charAt(0);
		
        sBuffOutput = new StringBuffer(100);
		sBuffOutput.append(objXmlGenerator.createOutputFile("NGOSeparateUserGroupPriviledges"));

        stmt = con.createStatement( );
        
        if (mProcReturn == 0)
        {
            // the user must be a member of group 2
            rs = stmt.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + userIndex);
            // No membership row sets -50012, which sends the reply down the error branch below.
            if(!rs.next( ))
            {
                mProcReturn = -50012;
            }
            if(rs!=null)
                rs.close();
        }
		if (mProcReturn < 0)
        {
			sBuffOutput.append(objXmlGenerator.writeValueOf("Error",JTSDBError.getMessage(mProcReturn,con,userDBId)));
		}
		else
		{
            // The update has no WHERE clause, so every PDBUserConfig row gets the flag; the SELECT
            // then reads back the first row returned.
            stmt.executeUpdate("Update PDBUserConfig set UserGroupPreviledgeFlag = '" + cUserGroupFlag + "'");
			rs = stmt.executeQuery(" SELECT UserGroupPreviledgeFlag FROM PDBUserConfig ");
			if (rs.next())
            {
                sValue = rs.getString(1);
			}
            // A NULL stored flag is written as the character '\0'.
            sBuffOutput.append(objXmlGenerator.writeValueOf("UserGroupPreviledgeFlag", String.valueOf(rs.wasNull()?'\0':sValue.charAt(0))));
		}
		sValue = null;
        sSubject = null;
		if(rs!=null)
			rs.close();
		if(stmt!=null)
			stmt.close();
		if(cstmt!=null)
			cstmt.close();
			
    }
	 catch (SQLException e) 
	{
	 	DatabaseTransactionServer.errorlog.debug("",e);
	 	mMainCode = -1003;
	 	if(e.getErrorCode() == 0) 
	 		sSubject = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : "+ e.getSQLState() +")";
	 	else 
	 		sSubject = e.getMessage();
	}
	catch (java.lang.NumberFormatException e) 
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		mMainCode = -1012;
	}
	catch (java.lang.NullPointerException e) 
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		mMainCode = -1001;
	}
	catch (java.lang.Exception e) 
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		mMainCode = -1000;
		sSubject = e.toString();
	}
	catch (java.lang.Error e) 
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		mMainCode = -1000;
		sSubject = e.toString();
	}
	finally
	{
		try
		{
			if(rs!=null)
				rs.close();
			if(stmt!=null)
				stmt.close();
			if(cstmt!=null)
				cstmt.close();
	
			// Status is appended here so the same code appears after success, an error code or an
			// exception; if the buffer was never created, the failed append is swallowed.
			sBuffOutput.append(objXmlGenerator.writeValueOf("Status",String.valueOf(mProcReturn)));
			sBuffOutput.append(objXmlGenerator.closeOutputFile("NGOSeparateUserGroupPriviledges"));
		}
		catch (Exception ex)
		{
		}
		if(mMainCode !=0)
		{
			// Thrown after the resources are closed, so a set main code replaces the reply.
			throw new JTSException(mMainCode,sSubject);
		}
	}
	return sBuffOutput.toString();
}
}
