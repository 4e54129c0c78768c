/*
 * Sets the STypeLogout value in PDBLICENSE for a request made by a member of group 2, then returns
 * the stored value. PRTCheckUser first validates the UserDBId session and yields the user index
 * and a status. A zero status leads to the group 2 membership check, which can replace it with
 * -50012. Only a non-negative status reaches the update; a negative one yields an Error element
 * instead, and Status and the closing tag are written in finally after either branch.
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

/******************************************************
	Request DTD
	<?xml version="1.0"?>
		<NGOSetSTypeLogout>
			<UserDBId>i</UserDBId>
			<EnableSTypeFlag>s</EnableSTypeFlag>
		</NGOSetSTypeLogout>

	Response DTD
	<?xml version="1.0"?>
		<NGOSetSTypeLogout>
			<EnableSTypeFlag>s</EnableSTypeFlag>
		      [<Error>ResponseError</Error>]
			<Status>i</Status>
		</NGOSetSTypeLogout>

*****************************************************/

/**
	This program manipulate STypeLogout field in PDBLicense
*/

public class NGOSetSTypeLogout extends NGOServerInterface
{
	/**
		@param	con is the Connection reference of the Server.
		@param	input is the XMLParser object containing the input values.
		@param	xmlGen is the XMLGenerator object to generate output xml.
		@return	outputXml the output xml string to be sent to the client.
		@throws	JTSException
	*/
	public	String	execute(Connection con,XMLParser input,XMLGenerator xmlGen) throws JTSException
	{
		StringBuffer 		outputXml= null;
		CallableStatement	cstmt= null;
		String				errMsg= null;
		int					exitCode= 0;
		ResultSet			rs= null;
		Statement           stmt= null;
		int  status=0;	
		int UserIndex;
		String UpdateLicense= null;
		try
		{
			// PRTCheckUser takes the session id and this server's host name; outputs 3 and 5 give
			// the user index and the status used below.
			cstmt= con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
		int userDBId = Integer.parseInt(input.getValueOf("UserDBId"));
	
	cstmt.setInt(1,userDBId);
	cstmt.setString(2,DatabaseTransactionServer.hostName);
	cstmt.registerOutParameter(3,Types.INTEGER);
	cstmt.registerOutParameter(4,Types.INTEGER);
	cstmt.registerOutParameter(5,Types.INTEGER);
	cstmt.execute();
	
	UserIndex = cstmt.getInt(3);
	cstmt.getInt(4);
	status = cstmt.getInt(5);
	 // Input is trimmed and upper-cased, and anything other than Y becomes N: " y " gives Y, while
	 // "yes" or an empty value gives N.
	 String STypeLogout = (input.getValueOf("EnableSTypeFlag")).trim().toUpperCase();
	  if(!STypeLogout.equalsIgnoreCase("Y")) STypeLogout = "N";
	
     	outputXml= new StringBuffer(100);
		outputXml.append(xmlGen.createOutputFile("NGOSetSTypeLogout"));	
	  
		
	stmt = con.createStatement();
		if(status == 0)
		{
		//Check For SuperUser
			String userQuery2 = " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + UserIndex ;
			  rs = stmt.executeQuery(userQuery2);
			if (!rs.next())
			{
					     status = -50012;
	 
			}
			if(rs!=null)
			rs.close();
		}	
		if(status < 0 ){
						outputXml.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));				     }
     	
		else
         	{
		
		// The update has no WHERE clause, so every PDBLICENSE row gets the new value; the value
		// echoed back is then read from the first row returned.
		UpdateLicense = "Update PDBLICENSE set STypeLogout = '"+STypeLogout+"'";
		stmt.executeUpdate(UpdateLicense);
		String LicenseQuery = " SELECT STypeLogout FROM PDBLICENSE ";
		rs = stmt.executeQuery(LicenseQuery);
		if(rs.next())
		{
	        STypeLogout = rs.getString(1);
		}
		outputXml.append(xmlGen.writeValueOf("EnableSTypeFlag",STypeLogout)+"\n");
		}
		errMsg = null;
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
				if(rs!=null)
				rs.close();
				if(stmt!=null)
				stmt.close();
				if(cstmt!=null)
				cstmt.close();
                // Status is appended here, after the Error or EnableSTypeFlag element, which
                // matches the response DTD order; any exception in this block is ignored.
                outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status))+"\n");

				outputXml.append(xmlGen.closeOutputFile("NGOSetSTypeLogout")); 

			}catch(Exception e){}
			
			// Thrown from finally, so on failure the partly built response is discarded and the
			// caller gets only the exit code and message.
			if(exitCode!=0)
				throw new JTSException(exitCode,errMsg);
		}
		return outputXml.toString(); 
	}
}
